/*
 * Queries one content provider URI for the OAID and takes the value column of the first row. The
 * result is stored in the static MainActivity.baidu_oaid and also passed to the callback, in that
 * order. A missing provider, an empty cursor or a null value all leave the empty string, and the
 * callback still runs once.
 */
package com.mk.zwjh;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Reads the device's OAID from the identifier provider that phones publish, into MainActivity.baidu_oaid.
 * A device without that provider gives an empty OAID.
 */
public class OaidHelper {

    private static final String TAG = "h5gamecnApp_TAG";
    private static final Uri OAID_URI = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

    private final AppIdsUpdater mCallback;

    public OaidHelper(AppIdsUpdater callback) {
        mCallback = callback;
    }

    public void getDeviceIds(Context context) {
        String oaid = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OAID_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("value"));
                if (value != null) {
                    oaid = value;
                }
            }
        } catch (Exception e) {
            // Caught so that a device without the provider, or a cursor without a value column,
            // still reaches the callback with an empty OAID.
            Log.d(TAG, "getDeviceIds: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        MainActivity.baidu_oaid = oaid;
        mCallback.onIdsValid(oaid);
    }

    public interface AppIdsUpdater {
        void onIdsValid(String ids);
    }
}

/*
 * A process-wide singleton that asks Android only for the permissions not yet held and reports the
 * outcome to the last registered IPermissionsResult. chekPermissions must run first, because it
 * stores the callback that onRequestPermissionsResult uses later. A second check made before the
 * first answer arrives replaces that callback. When everything is already granted, passPermissons
 * fires at once and no request is made.
 */
package com.mk.zwjh;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and answers the caller's IPermissionsResult once they are granted or refused.
 */
public class PermissionsUtils {

    /**
     * onRequestPermissionsResult ignores results carrying any other request code.
     */
    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils permissionsUtils;
    private IPermissionsResult mPermissionsResult;

    public static synchronized PermissionsUtils getInstance() {
        if (permissionsUtils == null) {
            permissionsUtils = new PermissionsUtils();
        }
        return permissionsUtils;
    }

    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        mPermissionsResult = permissionsResult;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionsResult.passPermissons();
        } else {
            // Only the missing permissions are requested, so grantResults later matches this
            // shorter list.
            ActivityCompat.requestPermissions(context, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty answer means the request was cancelled: that counts as refused.
        boolean granted = grantResults.length > 0;
        // One denial is enough: results {GRANTED, DENIED} leave the flag false, so
        // forbitPermissons runs.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            mPermissionsResult.passPermissons();
        } else {
            mPermissionsResult.forbitPermissons();
        }
    }

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}

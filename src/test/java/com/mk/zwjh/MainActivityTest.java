/*
 * Robolectric tests of MainActivity's start-up. They cover the wake lock, the READ_PHONE_STATE
 * request and its saved refusal, and the portal URL with its query parameters. They also cover
 * IMEI joining, the channel read from the APK's signing block and the OAID read from a content
 * provider. One test builds the activity by hand so it can inspect the request before answering
 * it; the others use start from AppTestBase.
 */
package com.mk.zwjh;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, its permission answer, IMEI, channel and OAID. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsThePortalWithTheBridgeAndFullScreen() {
        // Built by hand instead of with start, so the pending request can be checked before it is
        // answered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The wake lock is held once the activity is up, and destroy must release it, as checked
        // at the end.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(shadowOf(activity).getLastRequestedPermission(), true);
        idle();

        assertNotNull(bridge());
        // uniId is the ANDROID_ID. With no IMEI set, reallyImei is empty, and with no provider
        // answering, oaid is empty too.
        assertTrue(lastUrl(), lastUrl().startsWith(DEFAULT_URL + "vc=26&uniId=a1b2c3d4e5f60718&isChangeIcon=no&reallyImei="));
        assertTrue(lastUrl(), lastUrl().endsWith("&appHasJiguang=1&appHasYinsi=1&androidid=a1b2c3d4e5f60718&oaid="));
        assertEquals(activity.uiFlag19, activity.getWindow().getDecorView().getSystemUiVisibility());

        View progressBar = activity.findViewById(R.id.myProgressBar);
        // Progress below 100 shows the bar, and 100 hides it.
        shadowOf(systemWebView()).getWebChromeClient().onProgressChanged(systemWebView(), 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(systemWebView()).getWebChromeClient().onProgressChanged(systemWebView(), 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());

        // Tearing down through pause, stop and destroy releases the wake lock.
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void refusedPermissionStillStartsAndIsNotAskedAgain() {
        // Refusing stores yesCancell and leaves reallyImei empty, but the portal still loads.
        start(false);
        assertTrue(lastUrl(), lastUrl().contains("&reallyImei=&"));
        assertEquals("yesCancell", new MkSharedHelper(app).read().get("isCancellPermissions"));

        // A second start reads the saved refusal, makes no request, and still loads the portal.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTrue(lastUrl().startsWith(DEFAULT_URL + "vc=26"));
    }

    @Test
    public void imeiOfEverySlotIsJoined() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // With two slots, each IMEI is read and they are joined with an underscore, slot 0 first.
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setImei(0, "861234567890123");
        shadowOf(telephony).setImei(1, "861234567890456");
        start(true);
        assertTrue(lastUrl(), lastUrl().contains("&reallyImei=861234567890123_861234567890456&"));
    }

    @Test
    public void channelBlockOfTheApkBecomesThePrefix() throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        Files.write(apk.toPath(), apkWithChannelBlock("{\"channel\":\"huawei\",\"gid\":\"42\"}"));
        // Pointing sourceDir at the temporary file makes the app read its own APK from there.
        app.getApplicationInfo().sourceDir = apk.getPath();
        start(true);
        // The gid from the channel JSON comes first in the query as ?gid=42, and start-up logs an
        // init report.
        assertTrue(lastUrl(), lastUrl().startsWith(DEFAULT_URL + "?gid=42&vc=26"));
        assertTrue(logged("数据上报：init===="));

        // With no channel entry in the block, the URL starts directly with vc=26.
        Files.write(apk.toPath(), apkWithChannelBlock(null));
        start(true);
        assertTrue(lastUrl(), lastUrl().startsWith(DEFAULT_URL + "vc=26"));
    }

    @Test
    public void oaidFromTheIdentifierProviderReachesTheUrl() {
        // Registers OaidProvider under the authority that OaidHelper queries.
        Robolectric.setupContentProvider(OaidProvider.class, "com.vivo.vms.IdProvider");
        start(true);
        assertEquals("oaid-5f3e", MainActivity.baidu_oaid);
        assertTrue(lastUrl(), lastUrl().endsWith("&oaid=oaid-5f3e"));
    }

    public static class OaidProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            // Only the OAID path gets a row. Any other path gets an empty cursor, which OaidHelper
            // treats as having no OAID.
            if (uri.getPath().equals("/IdentifierId/OAID")) {
                cursor.addRow(new Object[]{"oaid-5f3e"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A zip with no entries whose APK Signing Block holds the channel JSON under ID 0x71777777 (none when null). */
    static byte[] apkWithChannelBlock(String json) {
        byte[] value = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // Without JSON, an empty pair under the other ID is written, so the block exists but holds
        // no channel entry.
        int pairId = json == null ? 0x7109871a : 0x71777777;
        ByteBuffer pair = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
        // A pair is an 8-byte length, a 4-byte ID and the value, and the length counts the ID plus
        // the value, so it is 4 + value.length.
        pair.putLong(4 + value.length).putInt(pairId).put(value);
        // The size counts the pair, the trailing 8-byte size copy and the 16-byte magic, but not
        // the leading size field. For a 10-byte value: pair 22, blockSize 46, whole array 8 + 46 +
        // 22 = 76 bytes.
        long blockSize = pair.capacity() + 8 + 16;
        ByteBuffer out = ByteBuffer.allocate((int) (8 + blockSize) + 22).order(ByteOrder.LITTLE_ENDIAN);
        out.putLong(blockSize).put(pair.array()).putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The end record gives this offset as the start of the central directory. With zero
        // entries, that is the record itself, and the signing block sits just before it.
        int centralDir = out.position();
        // The 22-byte ZIP end-of-central-directory record: signature, disk numbers, zero entries,
        // zero size, the offset above and an empty comment.
        out.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(centralDir).putShort((short) 0);
        return out.array();
    }
}

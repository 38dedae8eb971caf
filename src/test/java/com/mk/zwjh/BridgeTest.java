/*
 * Robolectric tests of what the page can ask through WXWK and of how the WebView clients route
 * links and downloads. Each test starts MainActivity, calls the bridge or a client method, and
 * checks the javascript: URL loaded back, started intents, toasts, logs, component states or saved
 * files. The carrier login tests rely on a token settable on JVerificationInterface, which is
 * reset after every test.
 */
package com.mk.zwjh;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The page's calls on WXWK and the WebView's clients. */
public class BridgeTest extends AppTestBase {

    @After
    public void noCarrier() {
        // Reset so that a token set by one test does not make another test's carrier login
        // succeed.
        JVerificationInterface.setCarrierToken(null);
    }

    @Test
    public void carrierLoginWithoutCarrierAnswersCode2() {
        start(true);
        bridge().getJiguangToken();
        // Without a carrier token, the callback reports code 2 at once. The 7001 UI call follows
        // only after the looper runs.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:appAndroidJiguangCallback('{\"code\":2,"));
        idle();
        assertEquals("javascript:appAndroidShowUI('7001')", lastUrl());
    }

    @Test
    public void carrierLoginHandsTheTokenAndTheOtherLoginButtonCallsThePage() {
        JVerificationInterface.setCarrierToken("carrier-token-1");
        start(true);
        bridge().getJiguangToken();
        // With a token, the callback carries code 0 and that token. The 7000 UI call again waits
        // for the looper.
        assertEquals("javascript:appAndroidJiguangCallback('{\"code\":0,\"jiGuangToken\":\"carrier-token-1\",\"msg\":\"获得token成功\"}')", lastUrl());
        idle();
        assertEquals("javascript:appAndroidShowUI('7000')", lastUrl());

        // The first custom view of the login UI is the other-login button, and clicking it hands
        // control back to the page.
        JVerificationInterface.getCustomUIConfig().getCustomViews().get(0).performClick();
        assertEquals("javascript:appAndroidOtherLoginBtn()", lastUrl());
    }

    @Test
    public void logOutLoadsThePortalWithOut() {
        start(true);
        // The reload is posted, so the URL is checked only after idling. The portal loads again
        // with ?out=1 appended.
        bridge().logOut();
        idle();
        assertEquals(DEFAULT_URL + "?out=1", lastUrl());
    }

    @Test
    public void quitAndSecondBackPressEndTheApp() {
        start(true);
        // The first back press only shows the press-again toast. The second asks for
        // System.exit(0) and finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertExitAsked(() -> activity.onBackPressed());
        assertTrue(activity.isFinishing());

        // A fresh activity, so quit is checked without the earlier back presses.
        start(true);
        assertExitAsked(() -> bridge().quit());
        assertTrue(activity.isFinishing());
    }

    @SuppressWarnings("removal")
    private static void assertExitAsked(Runnable action) {
        // The current manager is kept and restored in finally, so later tests and Robolectric run
        // unaffected.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so the action runs normally; only exit is turned into
            // an exception that carries its status.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            // Reached only when the action returned without asking for System.exit.
            fail("System.exit was not asked for");
        } catch (SecurityException expected) {
            // The message is exit followed by the status, so this checks for status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void screenshotIsSavedAndScannedOrRefused() {
        start(true);
        bridge().caputureImage();
        // The screenshot waits on the storage permission request, and granting it lets the save
        // run.
        answer(shadowOf(activity).getLastRequestedPermission(), true);
        // Exactly one non-empty .jpg is expected in rxsc2Capture on external storage.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "rxsc2Capture").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
        // The last broadcast must be a media scan for that file, which makes it visible to the
        // gallery.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shots[0]), scan.getData());
        assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast());

        // Revoking the permission makes the next caputureImage ask again, and refusing then shows
        // the failure toast.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge().caputureImage();
        answer(shadowOf(activity).getLastRequestedPermission(), false);
        assertEquals("未获取到权限，截图失败，请手动截图", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsRunForEachAction() {
        start(true);
        // Logs are cleared so that logged sees only the two reports below.
        ShadowLog.clear();
        bridge().sendInfo("createRole", "role-7");
        bridge().sendInfo("register", "");
        assertTrue(logged("数据上报：createRole====role-7"));
        // An empty value still produces a report line, ending with the separator.
        assertTrue(logged("数据上报：register===="));
        // Reports only write to the log and never show a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void iconSwitchesBetweenAliases() {
        PackageManager pm = app.getPackageManager();
        ComponentName defaultAlias = new ComponentName(app, "com.mk.zwjh.DefaultAlias");
        ComponentName newAlias = new ComponentName(app, "com.mk.zwjh.NewActivity1");
        start(true);
        // changeIcon disables DefaultAlias and enables NewActivity1. The next start then sends
        // isChangeIcon=yes.
        bridge().changeIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(defaultAlias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(newAlias));
        start(true);
        assertTrue(lastUrl(), lastUrl().contains("&isChangeIcon=yes&"));

        // changeToDefault reverses both states, and the next start sends isChangeIcon=no.
        bridge().changeToDefault();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(defaultAlias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(newAlias));
        start(true);
        assertTrue(lastUrl(), lastUrl().contains("&isChangeIcon=no&"));
    }

    @Test
    public void linksOpenWeChatPayForeignSitesOtherSchemesAndDownloadsOutside() {
        start(true);
        android.webkit.WebViewClient client = shadowOf(systemWebView()).getWebViewClient();
        // Links on the portal host stay in the WebView, so the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(systemWebView(), "https://buyercdn.example/next"));

        // weixin: links leave the WebView and open with ACTION_VIEW, the link unchanged.
        assertTrue(client.shouldOverrideUrlLoading(systemWebView(), "weixin://wap/pay?prepayid=wx1"));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepayid=wx1", pay.getDataString());

        String portal = lastUrl();
        // Other hosts and other schemes also go to the system, and the WebView keeps the portal
        // URL it had before.
        for (String outside : new String[]{"https://other.example/page", "about:blank#game"}) {
            assertTrue(client.shouldOverrideUrlLoading(systemWebView(), outside));
            assertEquals(outside, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertEquals(portal, lastUrl());

        // A download started in the page opens the file URL with ACTION_VIEW instead of
        // downloading it inside the app.
        shadowOf(systemWebView()).getDownloadListener().onDownloadStart(
                "https://buyercdn.example/app.apk", "ua", "", "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://buyercdn.example/app.apk", download.getDataString());
    }
}

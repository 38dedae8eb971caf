/*
 * Shared Robolectric setup for the tests. Each test gets the Application with an ANDROID_ID set,
 * and start() builds MainActivity, answers its permission request, runs the main looper and clears
 * the intents started so far. The helpers reach the system WebView through the static
 * MainActivity.webView and the JavaScript interface registered as WXWK. idleUntil polls for work
 * that finishes on other threads.
 */
package com.mk.zwjh;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android does and plays the page's part through the bridge WXWK. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Tests expect every portal URL the app loads to begin with this string, followed by its query
     * parameters.
     */
    static final String DEFAULT_URL = "https://buyercdn.example/portal/index.html#/";

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Every device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Starts MainActivity and, when it asks for READ_PHONE_STATE, answers as the user would. */
    MainActivity start(boolean allowPhoneState) {
        // setup() runs create, start and resume and makes the activity visible, and any permission
        // request made during that is read straight after.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // No request appears when there is nothing to ask, for example after a refusal was saved
        // on an earlier start.
        if (request != null) {
            answer(request, allowPhoneState);
        }
        idle();
        // Clears intents started during start-up, so getNextStartedActivity returns only what the
        // test itself triggers.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    void answer(ShadowActivity.PermissionsRequest request, boolean allow) {
        // Grant results start at 0, which is PERMISSION_GRANTED, so allowing only needs the
        // permissions granted on the app. Refusing writes PERMISSION_DENIED into every slot.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // The activity's handler is called directly, because Robolectric does not answer
        // permission requests by itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    MainActivity.JavaScriptInterface bridge() {
        // The cast fails if anything other than MainActivity.JavaScriptInterface is registered
        // under WXWK.
        return (MainActivity.JavaScriptInterface) shadowOf(systemWebView()).getJavascriptInterface("WXWK");
    }

    android.webkit.WebView systemWebView() {
        return (android.webkit.WebView) MainActivity.webView.getView();
    }

    String lastUrl() {
        return shadowOf(systemWebView()).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app logged this message under its tag. */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("h5gamecnApp_TAG").stream().anyMatch(l -> l.msg.equals(message));
    }

    /** Runs the main looper with the clock moving until the condition holds, for work done on other threads. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 10 ms real sleep plus 50 ms of looper time, which is about 4 s
        // real and 20 s on the looper clock. It returns false instead of failing when the
        // condition never holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    /** Installs WeChat (com.tencent.mm) with the signature the WeChat SDK checks for. */
    void installWeChat() throws Exception {
        // Reads the signature that the SDK compares against through reflection, so the installed
        // package passes the SDK's check.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        // WeChat names its pay entry in its meta-data; the SDK sends a PayReq there.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}

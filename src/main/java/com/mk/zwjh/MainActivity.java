/*
 * Hosts an X5 WebView that loads a remote H5 page and exposes native services to it through a
 * JavaScript bridge named WXWK: WeChat and Alipay payments, WeChat login, one-tap phone-number
 * login through the JVerification SDK, APK download and install, launcher-icon alias switching and
 * screenshots. Startup runs onCreate, then a phone-state permission request whose pass or fail
 * callback calls initSDK. initSDK registers the SDKs, gathers channel, version and device
 * identifiers into initParam, configures the WebView and posts SDK_INIT to mainHandler, which
 * loads DEFAULT_URL plus initParam. Native results go back to the page by loading javascript: URLs
 * that call page functions such as loginCallback, apkSendProgress and appAndroidJiguangCallback.
 * Blocking work and SDK callbacks reach the UI through mainHandler or webView.post, and the static
 * webView, api and payMoney fields are shared across these paths.
 */
package com.mk.zwjh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.alipay.sdk.app.PayTask;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OaidHelper.AppIdsUpdater {

    /**
     * WeChat application id, used both to create the IWXAPI and to register the app; the refresh
     * receiver in regToWx registers it again.
     */
    public static final String APP_ID = "YOUR_WX_APP_ID";


    /**
     * Immersive sticky full-screen flags that doAdapter applies on API 19 and later when no notch
     * is detected; sticky mode lets the user swipe the bars in for a moment, and the visibility
     * listener set in onResume then reapplies these flags.
     */
    final int uiFlag19 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Fallback for API 14 to 18, which only hides the navigation bar because the immersive flags
     * above need API 19.
     */
    private final int uiFlag14 = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private final String TAG = "APPLOG";
    private final String h5gamecnApp_TAG = "h5gamecnApp_TAG";
    /**
     * Message codes that mainHandler switches on: SDK_INIT loads the start page, and PAY_FLAG
     * carries an Alipay result map.
     */
    private static final int SDK_INIT = 0;
    private static final int PAY_FLAG = 1;
    public PowerManager.WakeLock powerlock;
    public SharedPreferences gsp;
    /**
     * Parsed by strToInt from the part after the & in the page's payAction, so "ali&600" stores
     * 600; it is static so the Alipay result handler can read it after the payment thread
     * finishes.
     */
    public static int payMoney;  //点击支付时候的钱
    /**
     * Boxed so that null can mean never set; only a value above zero enables the reporting branch
     * in _sendInfo, and nothing in this class resets it after a payment.
     */
    public static Integer finalReportMoney;   //点击支付时候 要上报阿里多少钱
    /**
     * Static so that stopWaiting, startWaiting and onDestroy all share one dialog reference.
     */
    public static ProgressDialog mAutoLoginWaitingDlg;
    /**
     * Read when initParam is built and sent to the page as the oaid parameter; it starts empty.
     */
    public static String baidu_oaid = "";
    /**
     * Filled by the download completed callback and consumed by h5InstallApk; while it is empty,
     * installAPK finds no such file and shows its failure toast.
     */
    public String alreadyPath = "";  //apk的路径
    /**
     * Set by getPhoneImei during initSDK; empty when READ_PHONE_STATE is not granted, otherwise on
     * API 23 and later the slot ids joined by underscores.
     */
    public String reallyImei = "";  //完全正确的imei code

    /**
     * Base of every page load: LoadDefaultUrl appends its argument directly, and
     * shouldOverrideUrlLoading keeps only http or https links on this URL's host inside the
     * WebView.
     */
    private static final String DEFAULT_URL = "https://buyercdn.example/portal/index.html#/";
    /**
     * Static and set only in regToWx; checkWx dereferences it. This works because the WXWK bridge,
     * which triggers payment and login, is registered in initWebView after regToWx inside initSDK.
     */
    public static IWXAPI api;
    /**
     * Query string built in initSDK and loaded when mainHandler handles SDK_INIT.
     */
    private String initParam;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; it must exist
     * before initSDK runs, because initSDK posts SDK_INIT to it.
     */
    Handler mainHandler;
    /**
     * Kept so that onDestroy can unregister it; it stays null if initSDK never ran.
     */
    private BroadcastReceiver wxRefreshReceiver;


    /**
     * Creates the WeChat API object and registers the app with it, then listens for the WeChat
     * refresh broadcast and registers the app id again each time that broadcast arrives.
     */
    private void regToWx() {
        // 通过APP_ID 把应用注册到微信
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // 将应用的AppId注册到微信。
        api.registerApp(APP_ID);
        registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将应用的AppId注册到微信。
                api.registerApp(APP_ID);
                Log.d(TAG, "onReceive:");

            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }


    /**
     * Gate for every WeChat call: when WeChat is not installed it shows a toast and returns false,
     * and the caller returns without sending a request.
     */
    protected boolean checkWx() {
        if (!api.isWXAppInstalled()) {
            showToastTips("请先安装微信");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Parses the page's JSON order into a PayReq; every key is read with getString, so a missing
     * key throws JSONException, which the catch turns into a toast, and no request is sent. This
     * method does not wait for the payment outcome.
     */
    public void _wxPay(String wxPackage) {
        Log.d(h5gamecnApp_TAG, "==开始调用微信支付 _wxPay==");
        if(!checkWx()){
            return;
        }
        try {
            JSONObject payParams = new JSONObject(wxPackage);
            PayReq request = new PayReq();
            request.appId = payParams.getString("appid");
            request.partnerId = payParams.getString("partnerid");
            request.prepayId = payParams.getString("prepayid");
            request.nonceStr = payParams.getString("noncestr");
            request.timeStamp = payParams.getString("timestamp");
            request.packageValue = payParams.getString("package");
            request.sign = payParams.getString("sign");
            api.sendReq(request);
        } catch (Exception e) {
            showToastTips("异常：" + e.getMessage());
        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread; the result map goes to
     * mainHandler as PAY_FLAG so that reporting and toasts happen on the main thread.
     */
    public void _aliPay(final String aliPayPackage) {
        Log.d(h5gamecnApp_TAG, "==开始调用ali支付 _aliPay==");
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                Map<String, String> result = alipay.payV2(aliPayPackage, true);
                Message msg = new Message();
                msg.what = PAY_FLAG;
                msg.obj = result;
                mainHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //微信登陆回调
    public void onResp(BaseResp resp) {
        // Only logs the response; nothing is forwarded to the page from here.
        Log.d(TAG, "resp:" + resp.toString());
    }

    /**
     * Walle channel name, set in initSDK only when channel info exists and otherwise left null;
     * ttInit only logs it.
     */
    private String channel;

    //加载默认页面
    public void LoadDefaultUrl(final String url) {
        // The concatenation is plain: an initParam of "?from=a&vc=5..." gives DEFAULT_URL followed
        // by that text, and _logOut's "?out=1" gives DEFAULT_URL + "?out=1".
        try {
            //到主线程中去 修改主线程的UI,否则不起作用
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(h5gamecnApp_TAG, "LoadDefaultUrl: " + DEFAULT_URL + url);
                    webView.loadUrl(DEFAULT_URL + url);
                }
            });
        } catch (Exception e) {
            sendResult("异常：" + e.getMessage());
        }
    }

    //把版本信息加到网址中
    protected int getVersionCode() {
        // Returns the package versionCode, or 0 on any exception; getActivityInfo returns null
        // when the component is not found, calling toString on that null in the log line then
        // throws NullPointerException, and this catch turns that into 0 as well.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
            Log.d(h5gamecnApp_TAG, "getVersionCode: " + packageInfo.packageName);
            Log.d(h5gamecnApp_TAG, "getVersionCode appName: " + getActivityInfo(MainActivity.this).toString());
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The wake lock is created before _getScreenOn so that _setScreenOn can acquire it; the
        // stored preference defaults to true, so on first launch the lock is acquired without a
        // timeout and held until onDestroy releases it.
        PowerManager pw = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        //FULL_WAKE_LOCK 保持屏幕和键盘灯常亮
        powerlock = pw.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        Boolean ifOn = _getScreenOn();
        if (ifOn) {
            _setScreenOn(ifOn);
        }

        // Handles messages from initSDK and from the Alipay thread; case 123 saves a whole-page X5
        // snapshot into the app's files directory under the name capturePassword.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SDK_INIT: {
                        Log.d(h5gamecnApp_TAG, "载入页面：" + initParam);
                        LoadDefaultUrl(initParam);
                    }
                    break;
                    case PAY_FLAG: {
                        @SuppressWarnings("unchecked")
                        Map<String, String> result = (Map<String, String>) msg.obj;
                        String resultInfo = result.get("result");
                        Log.d(h5gamecnApp_TAG, "支付宝支付: " + resultInfo.toString());
                        String resultStatus = result.get("resultStatus");
                        // resultStatus 为 9000 表示支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // On success the reported data is "money&ali&" plus payMoney, for
                            // example money&ali&600; _sendInfo splits it and reads the amount from
                            // the third part.
                            _sendInfo("pay_app_ali", "money" + "&" + "ali" + "&" + payMoney);
                        } else {
                            // Any other status shows the SDK's memo text to the user.
                            showToastTips(result.get("memo"));
                        }
                        break;
                    }

                    case 123:
                        saveBitmap("capturePassword", captureWebView(webView), MainActivity.this);
                        break;
                    default:
                        showToastTips("未知消息：" + msg.what);
                        break;
                }
            }
        };

        // x5内核初始化接口
        QbSdk.initX5Environment(MainActivity.this,  new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean b) {
                //x5内核初始化完成的回调
                Log.d(h5gamecnApp_TAG, "x5 onViewInitFinished: " + b);
            }
        });

        // TBS 优化设置
        HashMap<String, Object> map = new HashMap<>();
        // Loader flags for the X5 core, handed over in one map through initTbsSettings.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        // FileDownloader must be set up before downLoad calls FileDownloader.getImpl().
        FileDownloader.setup(getApplicationContext());

        // webView must be assigned before initSDK runs, because initSDK uses it in initWebView and
        // in LoadDefaultUrl, and the first branch below calls initSDK at once.
        webView = findViewById(R.id.myView);
        webView.setBackgroundColor(Color.TRANSPARENT); // 透明背景

        Log.d(TAG, "初始化");
        sh = new MkSharedHelper(this);
        // The value is written by forbitPermissons through sh.save; when it equals "yesCancell",
        // the permission prompt is skipped and startup goes straight to initSDK.
        String isCancellPermissionsValue = sh.read().get("isCancellPermissions");
        Log.d(TAG, "---->onCreate isCancellStr:" + isCancellPermissionsValue);
        if (isCancellPermissionsValue.equals("yesCancell")) {
            Log.d(h5gamecnApp_TAG, "已经拒绝权限,不要再弹申请主动权限,直接初始化");
            initSDK();
        } else {
            Log.d(h5gamecnApp_TAG, "没有拒绝,走默认申请权限的流程");
            // Both callbacks of permissionsResult end in initSDK, so the page loads whether or not
            // the permission is granted.
            String[] permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
            };
            //调用动态权限请求
            PermissionsUtils.getInstance().chekPermissions(this, permissions, permissionsResult);
        }
    }

    private MkSharedHelper sh;

    /**
     * Both outcomes start the SDKs; the denied branch also stores the marker so that later
     * launches skip the prompt.
     */
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            Log.d(h5gamecnApp_TAG, "权限通过，可以做其他事情!");
            initSDK();
        }

        @Override
        public void forbitPermissons() {
            initSDK();
            sh.save("yesCancell");
            Log.d(h5gamecnApp_TAG, "权限不通过!");
        }
    };

    @Override
    //重写onRequestPermissionsResult
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result so that PermissionsUtils can call the pending
        // IPermissionsResult; this is how initSDK and the captureScreen save are reached after the
        // user answers.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public void myOaidInit() {
        // The helper reports back through onIdsValid, because this activity is its AppIdsUpdater.
        OaidHelper oaidHelper = new OaidHelper(this);
        oaidHelper.getDeviceIds(this);
    }

    //在权限回调中初始化
    public void initSDK() {

        // Order matters: the SDKs and the WeChat api are set up first, then identifiers are
        // gathered into initParam, initWebView registers the bridge, and only then is SDK_INIT
        // posted, so the page never loads before WXWK exists. Posting through mainHandler also
        // defers the load until the current main-thread work returns.
        myOaidInit();

        //极光初始化
        jiguangInit();
        //注册微信APPID
        regToWx();

        //初始化渠道

        String prefix = "";
        // get channel info
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(this.getApplicationContext());
        // Without channel info the prefix stays empty and initParam starts with "vc="; with extras
        // {from=a} it starts with "?from=a&vc=".
        if (channelInfo != null) {
            channel = channelInfo.getChannel();
            prefix = makeParam(channelInfo.getExtraInfo());
            _sendInfo("init");
        }

        getPhoneImei();
        Log.d(h5gamecnApp_TAG, "reallyImei: " + reallyImei);

        Log.d(h5gamecnApp_TAG, "initSDK params:" + prefix);
        // Example result: ?from=a&vc=12&uniId=<android
        // id>&isChangeIcon=no&reallyImei=&appHasJiguang=1&appHasYinsi=1&androidid=<android
        // id>&oaid= ; the values are appended without URL encoding.
        initParam = prefix +
                "vc=" + getVersionCode() +
                "&uniId=" + getOnlyId() +
                "&isChangeIcon=" + getIsChangeIcon() +
                "&reallyImei=" + reallyImei +
                "&appHasJiguang=" + "1" +
                "&appHasYinsi=" + appHasYinsi +
                "&androidid=" + getAndroidId(MainActivity.this) +
                "&oaid=" + MainActivity.baidu_oaid
                ;
        Log.d(h5gamecnApp_TAG, "initSDK initParam:" + initParam);
        ttInit();
        initWebView();
        mainHandler.sendEmptyMessage(SDK_INIT);  // 通知主线程加载页面
    }

    public void ttInit() {
        // Only logs; getOnlyId reads ANDROID_ID again here.
        Log.d(h5gamecnApp_TAG, "ttInit channel:" + channel);

        Log.d(h5gamecnApp_TAG, "ttInit getOnlyId: " + getOnlyId());
    }


    //把渠道附加信息拼成 URL 参数
    private String makeParam(Map<String, String> params) {
        // Builds "?" followed by key=value& for each entry in the map's iteration order, so
        // {from=a, sub=b} gives "?from=a&sub=b&" and an empty map gives just "?"; the trailing &
        // lets initSDK append vc= directly. Nothing is URL-encoded.
        String paramStr = "?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramStr += entry.getKey() + "=" + entry.getValue() + "&";

        }
        return paramStr;
    }



    //安卓传递给网页
    public void loginCallback(String token) {
        // Calls the page's loginCallback with the token placed verbatim inside single quotes;
        // onNewIntent supplies the token.
        webView.loadUrl("javascript:loginCallback('" + token + "')");
    }


    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getJiguangToken() {
            // Starts phone-number pre-login; the outcome reaches the page through appAndroidShowUI
            // and appAndroidJiguangCallback, not as a return value.
            Log.d(h5gamecnApp_TAG, "==h5 to getJiguangToken==");
            sdkJiguangPreLogin();

        }


        @JavascriptInterface
        public void pay(String payAction, String payPackage) {
            // payAction has the form "channel&amount", for example "wx&600": flags[0] picks the
            // channel and flags[1] becomes payMoney. Without an &, flags[1] throws
            // ArrayIndexOutOfBoundsException, and a non-numeric amount throws
            // NumberFormatException, both before any payment starts. Unknown channels do nothing.
            String[] flags = payAction.split("&");
            payMoney = strToInt(flags[1]);
            Log.d(TAG, "拉起支付：" + payAction + "====" + payPackage);
            switch (flags[0]) {
                case "wx":
                    //微信支付
                    _wxPay(payPackage);
                    break;
                case "ali":
                    //支付宝支付
                    _aliPay(payPackage);
                    break;
                default:break;
            }
        }

        @JavascriptInterface
        public void pay3(String payAction, String payPackage,String r) {
            // Works like pay, but first reads reportMoney from the JSON in r into
            // finalReportMoney; a parse failure only logs and toasts, so the payment still goes
            // ahead with whatever finalReportMoney held before.
            String[] flags = payAction.split("&");
            payMoney = strToInt(flags[1]);
            Log.d(h5gamecnApp_TAG, "拉起支付pay3：" + payAction + "====" + payPackage);
            try {
                JSONObject reportjson = new JSONObject(r);
                finalReportMoney = reportjson.getInt("reportMoney");
                Log.d(h5gamecnApp_TAG, "pay3 finalReportMoney: " + finalReportMoney);
            } catch (JSONException e) {
                Log.d(h5gamecnApp_TAG, "pay3: " + e.getMessage());
                Toast.makeText(MainActivity.this, "ReportMoney 异常" + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            switch (flags[0]) {
                case "wx":
                    //微信支付
                    _wxPay(payPackage);
                    break;
                case "ali":
                    //支付宝支付
                    _aliPay(payPackage);
                    break;
                default:break;
            }
        }
        @JavascriptInterface
        public void logIn() {
            Log.d(h5gamecnApp_TAG, "==h5开始调用微信登陆==");
            // The switch is on a constant, so it always takes the wxLogin branch.
            switch ("wxLogin") {
                case "wxLogin":
                    _wxLogin();
                    break;
            }
        }

        @JavascriptInterface
        public void logOut() {
            _logOut();
        }

        @JavascriptInterface
        public void quit() {
            quitApp();
        }

        @JavascriptInterface
        public void caputureImage() {
            // Saves a screenshot of the decor view through captureScreen after a storage
            // permission check.
            captureScreen();
        }

        @JavascriptInterface
        public void sendInfo(String actionId, String actionData) {
            // Only the actions createRole, register and pay_app_ali have a branch in _sendInfo;
            // any other action is logged and ignored.
            _sendInfo(actionId, actionData);
        }

        //切换icon
        @JavascriptInterface
        public void changeIcon(){
            Log.d(h5gamecnApp_TAG, "==切换 changeIcon==");
            // Switches the launcher entry to the NewActivity1 alias; getIsChangeIcon reports this
            // as yes at the next initSDK.
            setAlias1();
        }

        //下载apk 更新
        @JavascriptInterface
        public void updateApk(String downPath,String apkversion){
            Log.d(h5gamecnApp_TAG, "updateApk: "+apkversion);
            // Starts an APK download whose progress and completion call apkSendProgress and
            // apkSendFinish on the page.
            downLoad(downPath,apkversion);
        }

        //删除本地下载的apk
        @JavascriptInterface
        public void deleteLocalApk(String fileVersionCode){
            Log.d(h5gamecnApp_TAG, "deleteLocalApk apkName: "+fileVersionCode);
            // Deletes the file that downLoad would have written for this version, together with
            // its temp file.
            doDeleteLocalApk(fileVersionCode);
        }

        //安装已下载的apk
        @JavascriptInterface
        public void h5InstallApk(){
            Log.d(TAG, "h5InstallApk: "+alreadyPath);
            // Installs the file from the last completed download; before any download completes,
            // alreadyPath is empty and installAPK shows a failure toast.
            installAPK(MainActivity.this, alreadyPath);  //alreadyPath  本地apk路径
        }

        @JavascriptInterface
        public void changeToDefault(){
            Log.d(h5gamecnApp_TAG, "==默认 changeToDefault==");
            // Returns the launcher entry to DefaultAlias, the inverse of changeIcon.
            setDefaultAlias();
        }

    }

    //微信登陆
    protected void _wxLogin() {
        // Sends an authorization request with the snsapi_userinfo scope; onNewIntent forwards an
        // intent of type loginCode to the page through loginCallback.
        Log.d(h5gamecnApp_TAG, "==_wxLogin==");
        if(!checkWx()){
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    //退出 接口
    public void _logOut() {
        // Reloads the start page with ?out=1 appended directly to DEFAULT_URL, so initParam is not
        // part of this URL.
        LoadDefaultUrl("?out=1");
    }

    //退出游戏
    public void quitApp() {
        // System.exit ends the process right after finish is requested.
        finish();
        System.exit(0);
    }


    private int strToInt(String stringMoney) {
        // Parses as a float and then truncates toward zero: "12.9" gives 12 and "-1.5" gives -1;
        // empty or non-numeric text throws NumberFormatException.
        return (int) Float.parseFloat(stringMoney);
    }

    protected void _sendInfo(String action) {
        // The one-argument form passes empty data, as initSDK does with "init", which has no
        // branch and is only logged.
        _sendInfo(action, "");
    }

    protected void _sendMy(String dataKey,String[]... keyValuePairs){
        // Each vararg element is a key/value pair; an element with fewer than two entries throws
        // ArrayIndexOutOfBoundsException, which the catch shows as a toast.
        try {
            JSONObject extraData = new JSONObject();
            for (int i = 0; i < keyValuePairs.length; i++) {
                extraData.put(keyValuePairs[i][0], keyValuePairs[i][1]);
            }

        } catch (Exception e) {
            showToastTips("异常：" + e.getMessage());
        }
    }


    protected void _sendInfo(String action, String data) {
        Log.d(h5gamecnApp_TAG, "数据上报：" + action + "====" + data);
        // Dispatches on the action name; createRole passes data to _sendMy as the gamerole_id pair
        // under create_gamerole.
        switch (action) {
            case "createRole":
                _sendMy("create_gamerole", new String[][]{new String[]{"gamerole_id", data}});
                break;

            case "register": {
                JSONObject extraData = new JSONObject();
                try {
                    extraData.put("REGISTER", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            // 支付宝支付成功后的上报
            case "pay_app_ali":
            {
                // data is "money&ali&<amount>" from the PAY_FLAG handler, so slist[2] is the
                // amount; for "money&ali&600", m is 600 and the logged m / 100 is 6 by integer
                // division.
                String[] slist = data.split("&");
                Log.d(h5gamecnApp_TAG, "_sendInfo slist:" + slist.toString());
                int m = strToInt(slist[2]);
                Log.d(h5gamecnApp_TAG, "_sendInfo m:" + m);
                Log.d(h5gamecnApp_TAG, "_sendInfo money:" + m / 100);

                Log.d(h5gamecnApp_TAG, "==支付宝上报 _sendInfo==");
                // 只有 pay3 会设置上报金额
                if (finalReportMoney != null && finalReportMoney > 0) {
                    Log.d(h5gamecnApp_TAG, "==支付宝上报finalReportMoney==" + finalReportMoney);
                    JSONObject extraData = new JSONObject();
                    try {
                        extraData.put("value", finalReportMoney);
                        extraData.put("name", "ali");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;

            default:break;
        }
    }

    public void getPhoneImei(){
        // Picks the reader by API level: below 23 a single device id, 23 to 25 getDeviceId for
        // each slot, 26 and up getImei for each slot; each reader returns empty text without
        // READ_PHONE_STATE.
        int buildversion = Build.VERSION.SDK_INT;
        Log.d(h5gamecnApp_TAG, "getPhoneImei: Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);
        if(buildversion < Build.VERSION_CODES.M ){
            reallyImei = getPhoneImei_low();
        }else if(buildversion >= Build.VERSION_CODES.M && buildversion < Build.VERSION_CODES.O){
            reallyImei = getPhoneImei_middle();
        }else if(buildversion >= Build.VERSION_CODES.O){
            reallyImei = getPhoneImei_hight();
        }
    }

    //获取imei的函数
    public String getPhoneImei_low(){

        if(ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            Log.d(h5gamecnApp_TAG, "==getPhoneImei_low: 没有权限==");
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The value from getDeviceId is returned as is, so a null becomes the text null once it is
        // concatenated into initParam.
        String imei = telephonyManager.getDeviceId();
        Log.d(h5gamecnApp_TAG, "getPhoneImei_low: imei:"+imei);
        return imei;
    }

    public String getPhoneImei_middle(){
        int hasPhonePermisson = ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
        if(hasPhonePermisson != PackageManager.PERMISSION_GRANTED){
            Log.d(h5gamecnApp_TAG, "==getPhoneImei_middle: 没有权限==");
            return "";
        }

        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = "";
        // Slots are joined with underscores: two slots with ids A and B give "A_B"; a slot that
        // returns null adds the word null, and zero slots leave an empty string.
        for (int i = 0; i < mTelephonyMgr.getPhoneCount(); i++) {
            imei += mTelephonyMgr.getDeviceId(i);
            if (i < mTelephonyMgr.getPhoneCount() - 1) {
                imei += "_";
            }
        }
        Log.d(h5gamecnApp_TAG, "getPhoneImei_middle: imei:" + imei);
        return imei;
    }

    public String getPhoneImei_hight(){
        int hasPhonePermisson = ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
        if(hasPhonePermisson != PackageManager.PERMISSION_GRANTED){
            Log.d(h5gamecnApp_TAG, "==getPhoneImei_hight: 没有权限==");
            return "";
        }
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = "";
        // Same joining as getPhoneImei_middle, but through getImei, which needs API 26 and later.
        for (int i = 0; i < mTelephonyMgr.getPhoneCount(); i++) {
            imei += mTelephonyMgr.getImei(i);
            if (i < mTelephonyMgr.getPhoneCount() - 1) {
                imei += "_";
            }
        }
        Log.d(h5gamecnApp_TAG, "getPhoneImei_hight: imei:" + imei);
        return imei;
    }

    @Override
    public void onIdsValid(String ids) {
        // Receives the id string from OaidHelper and only logs it.
        Log.d(h5gamecnApp_TAG, "onIdsValid: " + ids);
    }

    public void oaidInit(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
    }


    private static String getAndroidId(Context context) {
        // Static reader of ANDROID_ID, used for the androidid parameter; getOnlyId returns the
        // same value.
        return Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getOnlyId(){
        // A null ANDROID_ID makes getBytes throw NullPointerException; the checked encoding
        // exception is rethrown unchecked.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            UUID.nameUUIDFromBytes(androidID.getBytes("utf8"));
            return androidID;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getRandomString(int length){
        // Draws length characters uniformly, with repeats allowed, from the 62 digits and ASCII
        // letters; a length of 0 or less gives an empty string.
        String str="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuffer buffer=new StringBuffer(str);
        StringBuffer sb=new StringBuffer();
        Random r=new Random();
        int range=buffer.length();
        for(int i=0;i<length;i++){
            sb.append(buffer.charAt(r.nextInt(range)));
        }
        return sb.toString();
    }

    public String getMD5(String sStr) {
        // Hex-encodes the 16-byte digest as 32 lowercase characters: a byte of -1 is shifted to
        // 255 and written ff, and a byte of 5 gets a leading zero and becomes 05. The input is
        // encoded with the platform default charset; on failure the method shows a toast and
        // returns "Error".
        String sMd5 = "Error";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sStr.getBytes());
            byte digest[] = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int value = digest[i];
                if (value < 0)
                    value += 256;
                if (value < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(value));
            }
            sMd5 = sb.toString();
        } catch (Exception ex) {
            Toast.makeText(this, "MD5加密出现错误：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return sMd5;
    }

    private static ActivityInfo getActivityInfo(Activity activity) {
        // Returns null when the activity's component cannot be found, after printing the stack
        // trace.
        PackageManager packageManger = activity.getPackageManager();
        try {
            return packageManger.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void showToastTips(String sText) {
        Toast.makeText(this, sText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the text in a plain dialog; LoadDefaultUrl uses it to report exceptions.
     */
    public void sendResult(String sText) {
        (new AlertDialog.Builder(this)).setMessage(sText).show();
    }

    public Boolean _getScreenOn() {
        // Must run before _setScreenOn, which edits through the gsp assigned here; a missing key
        // reads as true.
        gsp = getSharedPreferences("screenOn", MODE_PRIVATE);
        return gsp.getBoolean("ifOn", true);
    }

    public void _setScreenOn(Boolean ifOn) {
        // Stores the choice synchronously with commit, then acquires or releases the lock to match
        // it.
        SharedPreferences.Editor gspe = gsp.edit();
        gspe.putBoolean("ifOn", ifOn);
        gspe.commit();
        if (ifOn) {
            powerlock.acquire();
        } else {
            powerlock.release();
        }
    }

    public void stopWaiting() {
        // Does nothing when the dialog is null or not showing; it runs on the UI thread because
        // the dialog is touched there.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
                    mAutoLoginWaitingDlg.dismiss();
                }
            }
        });
    }

    public void startWaiting(final String tStr) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // This runnable already runs on the UI thread, so the runOnUiThread inside
                // stopWaiting executes at once, against the dialog just created and not yet shown.
                mAutoLoginWaitingDlg = new ProgressDialog(MainActivity.this);
                stopWaiting();
                mAutoLoginWaitingDlg.setTitle(tStr);
                mAutoLoginWaitingDlg.show();
            }
        });
    }

    /**
     * Static; assigned from the layout in onCreate and used by every native-to-page callback.
     */
    public static WebView webView;

    /**
     * Enables remote debugging of WebView contents on API 19 and later.
     */
    private void setWebContentsDebuggingEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void initWebView() {
        // Called from initSDK before SDK_INIT is posted, so the settings, clients and bridge are
        // in place when the page loads.
        Log.d(h5gamecnApp_TAG, "x5 initWebView webview: " + webView.toString());

        WebSettings webSetting = webView.getSettings(); //获得应用当前的WebSettings成员

        // 是否使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

        // DOM storage lets the page keep localStorage data between loads.
        webSetting.setDomStorageEnabled(true);
        // 设置Application Cache的最大空间
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);

        // 设置Application Cache 的使用路径
        webSetting.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        // 允许访问文件
        webSetting.setAllowFileAccess(true);
        // 启用 Application Cache
        webSetting.setAppCacheEnabled(true);
        // 允许JavaScript脚本在webView运行，允许JavaScript打开新窗口
        webSetting.setJavaScriptEnabled(true);
        // Together with JavaScript enabled, this lets page scripts open windows without a user
        // gesture.
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Media may start playing without a tap.
        webSetting.setMediaPlaybackRequiresUserGesture(false);

        WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((url.startsWith("http:") || url.startsWith("https:"))
                        && Uri.parse(DEFAULT_URL).getHost().equals(Uri.parse(url).getHost())) {
                    return false;
                }

                // WeChat H5 payment links go to whichever app handles the weixin scheme.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                //其他网站和协议交给系统打开，不在持有 WXWK 的 WebView 里加载
                try {
                    // A failure here, such as no app for the scheme, is only printed, and
                    // returning true still keeps the WebView from loading the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        });

        // webview 加载进度条
        myProgressBar = findViewById(R.id.myProgressBar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again and sets the progress,
                // so each new load makes it visible.
                if (newProgress == 100) {
                    myProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == myProgressBar.getVisibility()) {
                        myProgressBar.setVisibility(View.VISIBLE);
                    }
                    myProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // Downloads started by the page are opened by the system through ACTION_VIEW instead of
        // being fetched here; only updateApk uses FileDownloader.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 支持向h5页面进行暴露接口
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        // Pages reach the bridge as window.WXWK; it is added before SDK_INIT loads the page, so
        // the object is there for the first script.
        webView.addJavascriptInterface(jsInterface, "WXWK");

    }

    private ProgressBar myProgressBar;

    public void captureScreen() {
        // Storage permissions are requested first; the save runs only in passPermissons.
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
        };
        //调用动态权限请求
        PermissionsUtils.getInstance().chekPermissions(this, permissions, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissons() {
                View dView = getWindow().getDecorView();
                // Enabling and building the drawing cache makes getDrawingCache return the current
                // screen as a bitmap; a null bitmap would throw inside the try below and be shown
                // as a toast.
                dView.setDrawingCacheEnabled(true);
                dView.buildDrawingCache();
                Bitmap bmp = dView.getDrawingCache();
                //获取系统文件夹路径
                File file = Environment.getExternalStorageDirectory();
                String path = file.getAbsolutePath() + File.separator + "rxsc2Capture";
                File fileCache = new File(path);
                if (!fileCache.exists()) {
                    fileCache.mkdir();//创建文件夹
                }
                // Millisecond timestamps keep file names distinct between captures.
                String fileName = System.currentTimeMillis() + ".jpg";
                File capturePic = new File(fileCache, fileName);
                try {
                    FileOutputStream fos = new FileOutputStream(capturePic);
                    // JPEG quality 60; the success toast depends on compress returning true, while
                    // the scan broadcast is sent either way.
                    boolean comp = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                    fos.flush();
                    fos.close();
                    // 发送系统广播更新媒体库
                    Uri uri = Uri.fromFile(capturePic);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    if (comp) {
                        showToastTips("截图已保存到相册");
                    }
                } catch (Exception e) {
                    showToastTips(e.getMessage());
                }
            }

            @Override
            public void forbitPermissons() {
                showToastTips("未获取到权限，截图失败，请手动截图");
            }
        });
    }


    /**
     * Time of the last back press that showed the toast; starting at 0 means the first press
     * always shows it.
     */
    private long firstTime = 0;

    @Override
    public void onBackPressed() {
        long second = System.currentTimeMillis();
        // Two presses within 2000 ms exit: a press at t shows the toast, one at t+1500 quits, and
        // one at t+2500 shows the toast again and starts a new window.
        if (second - firstTime > 2000) {
            showToastTips("再按一次退出程序");
            firstTime = second;
        } else {
            quitApp();
        }
    }

    /**
     * On devices that report a notch, only the fullscreen window flag is cleared, so the status
     * bar stays; elsewhere the immersive flags hide both bars.
     */
    public void doAdapter() {
        //判断是什么手机 做相应的修改
        if (hasNotchInHuawei(this) || hasNotchInOppo(this) || hasNotchInVivo(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag19);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag14);
            }
        }
    }

    /**
     * 检查华为是否有刘海屏
     */
    public static boolean hasNotchInHuawei(Context context) {
        // Loads a vendor utility class by name and invokes its static no-argument method; on
        // devices without that class the exception is printed and false is returned.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 检查oppo是否有刘海屏
     */
    public static boolean hasNotchInOppo(Context context) {
        // Reports a notch when the package manager lists the vendor feature string, with no
        // reflection.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 检查vivo是否有刘海屏
     */
    public static boolean hasNotchInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            // Scans the declared methods for isFeatureSupport, ignoring case, and invokes the
            // first match statically with the flag below; no match or any exception leaves the
            // result false.
            Method[] methods = FtFeature.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method get = methods[i];
                    if (get != null&& get.getName().equalsIgnoreCase("isFeatureSupport")) {
                        //0x00000020:是否有凹槽
                        ret = (boolean) get.invoke(FtFeature, 0x00000020);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //注意：点击或者锁屏，页面会调用onWindowFocusChanged方法。
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after unlocking, reapplies the bar settings that the system
        // may have reset.
        if (hasFocus) {
            doAdapter();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(h5gamecnApp_TAG, "onNewIntent: "+ intent.toString());
        // setIntent makes later getIntent calls return this intent. A missing type extra becomes
        // the text "null" through the concatenation and falls into the default branch.
        setIntent(intent);
        String pType = "" + intent.getStringExtra("type");

        switch (pType) {
            case "loginCode": {
                // p0 holds the login code and is forwarded to the page unchanged; a missing p0
                // sends the text null.
                String pLoginCode = intent.getStringExtra("p0");
                loginCallback(pLoginCode);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the bar layout on every resume, and the listener reapplies it whenever the
        // system bars change visibility, so bars revealed by a swipe are hidden again.
        doAdapter();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        doAdapter();
                    }
                });

        Log.d(h5gamecnApp_TAG, "onResume api:"+api);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases what onCreate and initSDK acquired: the waiting dialog, the wake lock only if
        // it is held, and the WeChat receiver only if regToWx registered it.
        if (mAutoLoginWaitingDlg != null) {
            mAutoLoginWaitingDlg.cancel();
        }
        if (powerlock.isHeld()) {
            powerlock.release();
        }
        if (wxRefreshReceiver != null) {
            unregisterReceiver(wxRefreshReceiver);
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 当前是否启用了 NewActivity1 图标别名
     */
    public String getIsChangeIcon(){
        // Only the NewActivity1 state decides the result: yes when that alias is explicitly
        // enabled; the default state reads as no. The DefaultAlias state is only logged.
        PackageManager pm = this.getPackageManager();
        //alias 1
        ComponentName alias = new ComponentName(this, getPackageName() + ".DefaultAlias");
        int enabledState = pm.getComponentEnabledSetting(alias);
        Log.d(h5gamecnApp_TAG, "getName DefaultAlias:"+enabledState);
        //alias 2
        ComponentName alias1 = new ComponentName(this, getPackageName() + ".NewActivity1");
        enabledState = pm.getComponentEnabledSetting(alias1);
        Log.d(h5gamecnApp_TAG, "getName NewActivity1:"+enabledState);
        return enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED? "yes":"no";
    }

    public void setDefaultAlias() {
        Toast.makeText(this, "已切换到默认别名，大概10秒后生效", Toast.LENGTH_SHORT).show();
        PackageManager pm = this.getPackageManager();
        // Leaves exactly DefaultAlias enabled and NewActivity1 disabled; DONT_KILL_APP keeps the
        // process running while the launcher updates.
        ComponentName alias = new ComponentName(this, getPackageName() + ".DefaultAlias");
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        ComponentName alias1 = new ComponentName(this, getPackageName() + ".NewActivity1");
        pm.setComponentEnabledSetting(alias1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }

    public void setAlias1() {
        Toast.makeText(this, "正在更新，大概10秒后生效", Toast.LENGTH_SHORT).show();
        PackageManager pm = this.getPackageManager();
        // Mirror image of setDefaultAlias: DefaultAlias is disabled and NewActivity1 enabled.
        ComponentName alias = new ComponentName(this, getPackageName() + ".DefaultAlias");
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        ComponentName alias1 = new ComponentName(this, getPackageName() + ".NewActivity1");
        pm.setComponentEnabledSetting(alias1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * The save path is FileDownloader's default root, then tmpdir1, then the last path segment of
     * ApkVersionCode plus .apk, so "105" and "x/105" both give tmpdir1/105.apk; doDeleteLocalApk
     * builds the same path, so the two formulas must stay identical.
     */
    public void downLoad(String downPath,String ApkVersionCode) {
        //下载好的apk保存路径
        String apkPath = FileDownloadUtils.getDefaultSaveRootPath() +File.separator +"tmpdir1"+File.separator + new File(ApkVersionCode).getName() + ".apk";  //本地路径
        Log.d(h5gamecnApp_TAG, "开始下载downLoad:"+ downPath);
        Log.d(h5gamecnApp_TAG,"finalPath:"+apkPath);
        FileDownloader.getImpl().create(downPath).setPath(apkPath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }
                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d(h5gamecnApp_TAG, "progress: "+soFarBytes+"/"+totalBytes);
                        // Reports progress to the page as bytes so far over the total, for example
                        // apkSendProgress('524288/1048576').
                        String backStr = soFarBytes + "/" + totalBytes;
                        webView.loadUrl("javascript:apkSendProgress('"+ backStr +"')");
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.d(h5gamecnApp_TAG, "completed getTargetFilePath:"+task.getTargetFilePath());
                        // Records where the finished file is for h5InstallApk, then tells the page
                        // it can install.
                        alreadyPath = task.getPath();
                        webView.loadUrl("javascript:apkSendFinish('yes')");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Failures are only logged; the page gets no error callback, and
                        // alreadyPath keeps its previous value.
                        Log.d(TAG, "error: "+e.toString());
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                    }

                }).start();

    }

    private void installAPK(Context context, String s) {

        // A missing file, including the empty path before any download, shows the failure toast
        // instead of starting an install.
        File apkFile = new File(s);
        //判断文件是否存在
        if (apkFile.exists()) {
            openFile(apkFile, context);
        } else {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void openFile(File file, Context context) {
        Log.d(h5gamecnApp_TAG, "openFile: "+file);
        Intent intent = new Intent();
        // NEW_TASK allows starting from the passed context even when it is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置intent的Action属性
        intent.setAction("android.intent.action.VIEW");
        //Android 7.0 及以上需要通过 FileProvider 提供 Uri
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //参数1:上下文;参数2:xml文件配置的provider组件的authority属性值;参数3:需要授权使用的文件对象file;
            Uri apkUri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".provider",file);
            // The read grant lets the installing app open the content URI; the authority, package
            // name plus ".provider", must match the provider declared in the manifest.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, context.getContentResolver().getType(apkUri));
        }else{
            // Older versions pass the file URI directly, with a MIME type taken from the
            // extension.
            intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
        }

        try {
            // When no app matches, the exception is caught and a toast is shown.
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }
    }

    public String getMIMEType(File file) {
        String fileName = file.getName();
        // Takes the text after the last dot, lowercased, so app.APK gives apk; a name without a
        // dot uses the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        // Unknown extensions give null.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    public void doDeleteLocalApk(String fileVersionCode){  //要删除的文件的版本号
        //用FileDownloadUtils来获取文件所在路径
        String llsApkFilePath = FileDownloadUtils.getDefaultSaveRootPath() +File.separator +"tmpdir1"+File.separator + new File(fileVersionCode).getName() + ".apk";
        Log.d(h5gamecnApp_TAG, "doDeleteLocalApk llsApkFilePath: "+llsApkFilePath);
        // The toast appears before the deletions and regardless of their results; File.delete
        // failures are ignored.
        Toast.makeText(MainActivity.this,"删除成功！",Toast.LENGTH_SHORT).show();
        File llsApkFile = new File(llsApkFilePath);
        llsApkFile.delete();
        //用FileDownloadUtils.getTempPath来获取文件对应的临时路径
        String llsTmpFilePath = FileDownloadUtils.getTempPath(llsApkFilePath);
        // FileDownloader keeps partial data in a separate temp file derived from the target path,
        // so both files are removed to discard a partial download.
        File llsTmpFile = new File(llsTmpFilePath);
        llsTmpFile.delete();
    }

    /**
     * Always "1" and sent as appHasYinsi in initParam.
     */
    private String appHasYinsi = "1";

    /**
     * 保存到内部存储目录 images 下
     */
    public  void saveBitmap(String bitName, Bitmap mBitmap, Context context) {

        // Writes to filesDir/images/, which fileIsExist creates on demand; if creating it fails,
        // nothing is written. The file name is bitName with no extension added, and the JPEG
        // quality is 80.
        Log.d(h5gamecnApp_TAG, "saveBitmap: "+bitName);

        Log.d(h5gamecnApp_TAG, "Ready to save picture");
        String path = context.getFilesDir() + "/images/";
        Log.d(h5gamecnApp_TAG, "Save Path=" + path);

        //判断指定文件夹的路径是否存在
        if (!fileIsExist(path)) {
            Log.d(h5gamecnApp_TAG, "TargetPath isn't exist");
        } else {
                File f = new File(path, bitName);
                try {
                    FileOutputStream fOut = new FileOutputStream(f);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.flush();
                    fOut.close();

                    Log.d(h5gamecnApp_TAG, "The picture is save to your phone!");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * 保存图片到相册目录并通知媒体库
     */
    public void saveBitmap(Bitmap mBitmap, String bitName){
        // Writes a JPEG at quality 90 into DCIM, or into DCIM/Camera when Build.BRAND equals the
        // literal below; an existing file with the same name is deleted first.
        Log.d(h5gamecnApp_TAG,"==start to saveBitmap=="+":"+mBitmap.toString());
        String path = "";
        if (Build.BRAND.equals("Xiaomi")) { // 小米手机
            path = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/";
        } else {
            path = Environment.getExternalStorageDirectory().getPath()+"/DCIM/";
        }
        File filet = new File(path + bitName);
        if(filet.exists()){
            filet.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(filet);
            if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                fos.flush();
                fos.close();
                // insertImage adds a copy to the media store with bitName as its title; this runs
                // only when compress succeeded.
                MediaStore.Images.Media.insertImage(getContentResolver(), filet.getAbsolutePath(), bitName, null);
                Log.d(h5gamecnApp_TAG,"saveBitmap sccess ");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(h5gamecnApp_TAG,"saveBitmap fail: "+e.toString());

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(h5gamecnApp_TAG,"saveBitmap fail: "+e.toString());

        }
        // The scan broadcast is sent even when writing failed.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path + bitName)));
    }
    public  boolean fileIsExist(String strFile) {
        // Returns true when the path exists; otherwise it tries to create the path with all
        // parents and returns whether that worked.
        File f = new File(strFile);
        if (f.exists()) {
            return true;
        }
        return f.mkdirs();
    }

    /**
     * 截取整个网页
     **/
    private Bitmap captureWebView(WebView webView) {
        Log.d(h5gamecnApp_TAG, "===captureWebView===");
        // Sizes the bitmap to the full scroll range, then scales the canvas by range over content
        // size; for example, a range of 1080 with a content width of 360 gives a scale of 3.
        int widthx = webView.computeHorizontalScrollRange();
        int heightx =webView.computeVerticalScrollRange();

        Bitmap bmp = Bitmap.createBitmap(widthx, heightx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        final float scale = widthx / (float) webView.getContentWidth();
        final float scaley = heightx / (float) webView.getContentHeight();
        canvas.scale(scale, scaley);

        // When getX5WebViewExtension returns null, the method returns null instead of a bitmap, so
        // callers receive null in that case.
        if (webView.getX5WebViewExtension() == null) {
            Log.d(h5gamecnApp_TAG, "===getX5WebViewExtension null===");
            return null;
        }
        // snapshotWholePage draws the entire page, not only the visible part, into the scaled
        // canvas.
        webView.getX5WebViewExtension().snapshotWholePage(canvas, false, false);

        Log.d(h5gamecnApp_TAG, "captureWebView: "+bmp.toString());
        return bmp;
    }

    public void jiguangInit() {
        // Turns on JVerification debug logging, starts init, and logs the result code and the time
        // init took in milliseconds; nothing waits for this callback.
        JVerificationInterface.setDebugMode(true);//开启debug模式
        final long start = System.currentTimeMillis();
        JVerificationInterface.init(this, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String result) {
                long consists = (System.currentTimeMillis() - start);
                Log.d(h5gamecnApp_TAG, "[jiguang init] code = " + code + " result = " + result + " consists = " + consists);
            }
        });
    }
    //返回极光数据给网页端
    public void sendJiguangDataToH5(int code,String jiGuangToken,String msg){
        // Wraps code, token and message as JSON and passes its text inside single quotes to
        // appAndroidJiguangCallback. Codes sent from this class: 0 token obtained, 1 token
        // failure, 2 verification unavailable, 99 authorization page starting.
        JSONObject extraData = new JSONObject();
        try {
            extraData.put("code", code);
            extraData.put("jiGuangToken", jiGuangToken);
            extraData.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webView.loadUrl("javascript:appAndroidJiguangCallback('" + extraData.toString() + "')");

    }

    public void jiguangInitAgain() {
        Log.d(h5gamecnApp_TAG, "==jiguangInitAgain==");

        // Retries init and goes on to sdkJiguangToken only for result code 8000; any other code
        // sends code 2 to the page.
        JVerificationInterface.init(this, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String result) {
                Log.d(h5gamecnApp_TAG, "极光[init] code = " + code + " result = " + result + " consists = ");
                if (code == 8000){
                    Log.d(h5gamecnApp_TAG, "==再次初始化成功==");
                    sdkJiguangToken();
                }else {
                    Log.d(h5gamecnApp_TAG, "==再次初始化失败==");
                    sendJiguangDataToH5(2,"当前网络环境不支持认证","当前网络环境不支持认证2");
                }
            }
        });
    }


    public void sdkJiguangPreLogin() {
        // Pre-login with a 5000 ms timeout. Every result code is first posted to the page through
        // appAndroidShowUI; then 2002 retries init, 7000 goes straight to token retrieval, and any
        // other code clears the pre-login cache and then retrieves the token anyway.
        JVerificationInterface.preLogin(this, 5000, new PreLoginListener() {
            @Override
            public void onResult(final int code, String message){
                Log.d(h5gamecnApp_TAG, "preLogin1 ["+code+"]message="+message);
                // webView.post runs the loadUrl on the UI thread, whichever thread delivers this
                // result.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:appAndroidShowUI('" + code + "')");
                    }
                });

                if (code == 2002) {
                    //初始化失败应该再来一次 初始化
                    Log.d(h5gamecnApp_TAG, "code1:" + code);
                    Log.d(h5gamecnApp_TAG, "==初始化失败，再次初始化==");
                    jiguangInitAgain();
                } else if (code == 7000) {  //预取号成功
                    Log.d(h5gamecnApp_TAG, "code2:" + code);
                    sdkJiguangToken();
                } else {
                    Log.d(h5gamecnApp_TAG, "code3:" + code);
                    JVerificationInterface.clearPreLoginCache();
                    sdkJiguangToken();

                }
            }
        });
    }



    public void sdkJiguangToken() {
        Log.d(h5gamecnApp_TAG, "==sdkJiguangToken==");

        // Stops early with code 2 when the SDK reports that verification is not available.
        if (!JVerificationInterface.checkVerifyEnable(this)) {
            Log.d(h5gamecnApp_TAG, "sdkJiguangToken 当前网络环境不支持认证");
            sendJiguangDataToH5(2,"当前网络环境不支持认证","当前网络环境不支持认证");
            return;
        }

        /**** 设置UI界面 ****/
        setUIConfig(true);

        // Code 99 tells the page that the authorization page is about to open, before any result
        // arrives.
        sendJiguangDataToH5(99,"","开始拉起极光登录");

        JVerificationInterface.loginAuth(this, null, new VerifyListener() {
            /**
             * @param code          返回码
             * @param token         成功时为token，失败时为错误信息
             * @param operator      运营商信息
             */
            @Override
            public void onResult(int code, String token, String operator) {
                // 6000 sends the token with code 0; 6002 is only logged and nothing goes to the
                // page; every other code sends the SDK's message in the token slot with code 1.
                if (code == 6000) {
                    Log.d(h5gamecnApp_TAG, "loginAuth code=" + code + ", token=" + token + " ,operator=" + operator);
                    sendJiguangDataToH5(0,token,"获得token成功");

                } else if (code == 6002) {
                    Log.d(h5gamecnApp_TAG, "loginAuth code=" + code + ", message=" + token);
                } else {
                    Log.d(h5gamecnApp_TAG, "loginAuth code=" + code + ", message=" + token);
                    sendJiguangDataToH5(1,token,"获取token失败");
                }
            }
        });
    }


    private void setUIConfig(boolean isPortrait) {
        // Installs the layout built by getPortraitConfig for the next authorization page;
        // sdkJiguangToken calls it before loginAuth.
        JVerificationInterface.setCustomUIWithConfig(getPortraitConfig(isPortrait));
    }

    private JVerifyUIConfig getPortraitConfig(boolean isPortrait) {
        // The builder is styled only when isPortrait is true; with false an unstyled config is
        // built. sdkJiguangToken always passes true.
        JVerifyUIConfig.Builder configBuilder = new JVerifyUIConfig.Builder();

        Button custButton = new Button(this);
        custButton.setText("其他登录方式");
        custButton.setTextColor(0xFF999999);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                dp2Pix(this, 230),
                dp2Pix(this, 35));

        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // The button is 230 by 35 dp, centered horizontally, with a top margin of 300 - 70 = 230
        // dp, converted to pixels by dp2Pix.
        lp2.setMargins(dp2Pix(this, 0), dp2Pix(this,- 70+300),
                dp2Pix(this, 0), dp2Pix(this, 0));

        // 设置按钮样式：
        custButton.setBackgroundResource(R.drawable.mk_morelogin_xml);
        custButton.setLayoutParams(lp2);



        // loading view
        ImageView iv = new ImageView(getApplicationContext());
        // Image centered in its parent and animated by umcsdk_anim_loading; it is passed to
        // setLoadingView.
        iv.setImageResource(R.drawable.umcsdk_load_dot_white);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        iv.setLayoutParams(params);
        Animation operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.umcsdk_anim_loading);

        if (isPortrait) {
            configBuilder.setAuthBGImgPath("mk_bg")  //设置授权页的背景图片
                    .setNumberColor(0xff333333)          // 设置手机号码字体颜色
                    .setLogBtnText("本机号码一键登录")         //设置登录按钮文字
                    .setLogBtnTextColor(0xffffffff)         //设置登录按钮文字颜色
                    .setLogBtnImgPath("mk_login_xml")   //设置登录按钮图片
                    .setAppPrivacyColor(0xff999999, 0xffffa003) //设置协议文字颜色
                    .setPrivacyTextCenterGravity(true)
                    .setPrivacyCheckboxSize(14)

                    .setPrivacyTextSize(11)

                    .setPrivacyState(false) //设置在授权页自定义协议的勾选框是否默认勾选
                    .setPrivacyNavColor(0xffffa003) //设置在授权页上自定义协议网页的标题栏背景颜色

                    .setUncheckedImgPath("mk_privacy_unselected") //设置未选中状态的Checkbox

                    .setCheckedImgPath("mk_privacy_selected") //设置选中状态的Checkbox
                    .setSloganTextColor(0xff999999)  //设置slogan文字颜色

                    .setLogoOffsetY(25)
                    .setLogoImgPath("mk_logo")
                    .setLogoWidth(130)
                    .setLogoHeight(52)
                    .setSloganOffsetY(130)
                    .setLogBtnOffsetY(175)
                    .setLogBtnWidth(230)
                    .setNumberSize(22)

                    .setNumberColor(0xff656565)

                    .setNumberTextBold(true)

                    .setNumFieldOffsetY(100)

                    .setNavTransparent(false)
                    .setPrivacyOffsetY(15) //设置隐私条款的偏移值y
                    .setNeedCloseAnim(true)
                    .setNeedStartAnim(true)
                    .overridePendingTransition(R.anim.activity_slide_enter_bottom, R.anim.activity_slide_exit_bottom)
                    .setDialogTheme(320, 330, 0, 0, false)
                    .setLoadingView(iv,operatingAnim)
                    .enableHintToast(true, Toast.makeText(getApplicationContext(), "请先勾选同意认证服务条款", Toast.LENGTH_SHORT))
                    .addCustomView(custButton, true, new JVerifyUIClickCallback() {
                        @Override
                        public void onClicked(Context context, View view) {
                            // The extra button hands control back to the page through
                            // appAndroidOtherLoginBtn.
                            Log.d(h5gamecnApp_TAG, "onClicked 更多登录方式 ");
                            webView.loadUrl("javascript:appAndroidOtherLoginBtn()");
                        }
                    });
        }
        return configBuilder.build();
    }


    private int dp2Pix(Context context, float dpValue) {
        // Multiplies by the display density and adds 0.5 before truncating, so positive results
        // round to the nearest pixel: 35 dp at density 2.625 is 91.875, plus 0.5 gives 92. If
        // reading the density throws, the dp value is returned unscaled.
        float scale = 0f;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpValue;
        }

        return (int) (dpValue * scale + 0.5f);
    }

}

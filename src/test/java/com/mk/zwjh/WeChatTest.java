/*
 * Robolectric tests of WeChat login, pay and WeChat's incoming requests. installWeChat makes the
 * SDK treat WeChat as present, and outgoing requests are read as intents started toward
 * com.tencent.mm. fromWeChat builds replies through the SDK's own MMessageActV2, and the resulting
 * intent is given to WXEntryActivity or WXPayEntryActivity. The static report amount is cleared
 * after each test.
 */
package com.mk.zwjh;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.mk.zwjh.wxapi.WXEntryActivity;
import com.mk.zwjh.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat login, pay and WeChat's own requests, with WeChat's part played by the test. */
public class WeChatTest extends AppTestBase {

    @After
    public void noReport() {
        MainActivity.finalReportMoney = null;
    }

    @Test
    public void loginCodeComesBackToThePage() throws Exception {
        // WeChat must be installed first, or logIn only shows a toast, as the next test shows.
        installWeChat();
        start(true);
        bridge().logIn();
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code-9";
        // The reply intent is given to WXEntryActivity by hand, and the entry must finish at once
        // after handling it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp::toBundle, null)).setup().get();
        assertTrue(entry.isFinishing());
        Intent back = shadowOf(entry).getNextStartedActivity();
        // The entry forwards the code with type loginCode. Delivering that intent through
        // newIntent makes MainActivity call the page's loginCallback with it.
        assertEquals("loginCode", back.getStringExtra("type"));
        controller.newIntent(back);
        assertEquals("javascript:loginCallback('auth-code-9')", lastUrl());
    }

    @Test
    public void withoutWeChatNothingIsSent() {
        start(true);
        bridge().logIn();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        // Without WeChat, only the toast appears and no intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payRequestIsSentOrItsBadJsonShown() throws Exception {
        installWeChat();
        start(true);
        // A complete pay JSON becomes a PayReq sent to WeChat, and its prepayid travels in the
        // intent extras.
        bridge().pay("wx&1999", "{\"appid\":\"" + MainActivity.APP_ID + "\",\"partnerid\":\"p1\",\"prepayid\":\"wx20261215\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1765843200\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("wx20261215", toWeChat.getStringExtra("_wxapi_payreq_prepayid"));

        // JSON without the other fields shows the exception toast and sends nothing.
        bridge().pay("wx&1999", "{\"appid\":\"" + MainActivity.APP_ID + "\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payResultReportsOnlyWithAReportAmountAndAlwaysFinishes() throws Exception {
        installWeChat();
        start(true);
        // payMoney 1999 is logged as money:19, which is 1999 divided by 100 with the remainder
        // dropped.
        MainActivity.payMoney = 1999;
        PayResp resp = new PayResp();
        resp.errCode = 0;
        WXPayEntryActivity plain = Robolectric.buildActivity(WXPayEntryActivity.class, payResult(resp)).setup().get();
        assertTrue(plain.isFinishing());
        assertTrue(logged("_sendInfo money:19"));
        // With finalReportMoney null, the WeChat report line is absent even though the pay report
        // runs.
        assertFalse(logged("==微信支付数据上报finalReportMoney==500"));

        // Setting a report amount adds the WeChat report line with that amount.
        MainActivity.finalReportMoney = 500;
        WXPayEntryActivity reported = Robolectric.buildActivity(WXPayEntryActivity.class, payResult(resp)).setup().get();
        assertTrue(reported.isFinishing());
        assertTrue(logged("==微信支付数据上报finalReportMoney==500"));

        // errCode -2 produces no pay report, but the entry still finishes.
        resp.errCode = -2;
        ShadowLog.clear();
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, payResult(resp)).setup().get().isFinishing());
        assertFalse(logged("_sendInfo money:19"));
    }

    @Test
    public void weChatRequestsOpenTheApp() throws Exception {
        installWeChat();
        start(true);
        GetMessageFromWX.Req get = new GetMessageFromWX.Req();
        get.transaction = "wx-transaction-4";
        // A GetMessageFromWX request opens MainActivity with the transaction passed on in the
        // extras.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(get::toBundle, null)).setup().get();
        assertTrue(entry.isFinishing());
        Intent opened = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("wx-transaction-4", opened.getStringExtra("_wxapi_basereq_transaction"));

        WXAppExtendObject ext = new WXAppExtendObject();
        ext.extInfo = "level=3";
        WXMediaMessage message = new WXMediaMessage(ext);
        message.title = "邀请";
        message.description = "来玩";
        message.thumbData = new byte[]{1, 2, 3};
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = message;
        entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(show::toBundle, null)).setup().get();
        assertTrue(entry.isFinishing());
        opened = shadowOf(entry).getNextStartedActivity();
        // The show request opens MainActivity with type showMsg, the title as p0 and a text that
        // includes the extInfo as p1.
        assertEquals("showMsg", opened.getStringExtra("type"));
        assertEquals("邀请", opened.getStringExtra("p0"));
        assertTrue(opened.getStringExtra("p1").contains("extInfo: level=3"));
        // The thumbnail bytes {1, 2, 3} arrive as their Base64 text in p2.
        assertEquals("AQID", opened.getStringExtra("p2"));
    }

    @Test
    public void refreshBroadcastRegistersTheAppAgain() throws Exception {
        installWeChat();
        start(true);
        // Broadcasts are counted beforehand, so the check needs the refresh plus at least one
        // broadcast sent in reply.
        int before = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        idle();
        Intent register = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(shadowOf(app).getBroadcastIntents().size() > before + 1);
        // The app answers the refresh by sending the register broadcast, which is the last one
        // sent.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
    }

    private Intent payResult(PayResp resp) {
        // Pay replies name WXPayEntryActivity as their target, while login replies and requests
        // pass null.
        return fromWeChat(resp::toBundle, WXPayEntryActivity.class.getName());
    }

    /** The intent WeChat sends back to this app, made with the WeChat SDK's own channel. */
    private Intent fromWeChat(Consumer<Bundle> message, String targetClassName) {
        Bundle bundle = new Bundle();
        message.accept(bundle);
        // A context reporting com.tencent.mm as its package makes the message go out under
        // WeChat's package name.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // The SDK's message token is put in the bundle next to the payload.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = targetClassName;
        args.bundle = bundle;
        // The content names this app's APP_ID.
        args.content = "weixin://sendresp?appid=" + MainActivity.APP_ID;
        MMessageActV2.send(weChat, args);
        // send starts an activity on the app, and that intent is returned for the test to deliver.
        return shadowOf(app).getNextStartedActivity();
    }
}

/*
 * Receives the WeChat SDK callbacks for login and for messages WeChat opens the app with, and
 * forwards them to MainActivity as new intents. The shared static MainActivity.api must already be
 * set, because both onCreate and onNewIntent pass the incoming intent to it, and it calls back
 * onReq or onResp on this activity. Each forwarded intent carries a "type" extra plus payload
 * extras "p0", "p1" and so on. Both callbacks finish the activity afterwards.
 */
package com.mk.zwjh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.mk.zwjh.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private final String TAG = "APPLOG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Any exception from handleIntent, such as a null api, is caught here, so the first launch
		// logs it instead of crashing.
		try{
			Intent intent = getIntent();
			MainActivity.api.handleIntent(intent, this);
		}catch (Exception e) {
			e.printStackTrace();
		}	
	
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "intent");
		// Replacing the stored intent makes later getIntent calls, like the extras copy in
		// goToGetMsg, use this newest intent.
		setIntent(intent);
        MainActivity.api.handleIntent(intent, this);
	}
	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "req:" + req.getType());
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			goToGetMsg();
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
		// Finishes for every request type, including the ones the switch ignores.
		finish();
	}
	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	
	@Override
	public void onResp(BaseResp res) {
		// Stays empty for ERR_OK and is only written to the log in the non-login branch.
		String result = "";
		switch (res.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "用户取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "拒绝";
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = "不支持";
			break;
		default:
			result = "未知：" + res.errCode;
			break;
		}
		// A login response is forwarded whatever its errCode is.
		if (res.getType() == ConstantsAPI.COMMAND_SENDAUTH) {// 登录
			SendAuth.Resp authResp = (SendAuth.Resp) res;
			sendBack("loginCode", authResp.code);
			Log.d(TAG, "loginCode, " + authResp.code);
		} else {
			Log.d(TAG, result + ", type=" + res.getType());
		}
		finish();
	}
	private void sendBack(String state, String... datas) {
		Log.d(TAG, "sendBack="+state);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("type", state);
		// Example: sendBack("showMsg", title, text, thumb) sets p0=title, p1=text and p2=thumb.
		for (int i = 0; i < datas.length; i++) {
			intent.putExtra("p" + i, datas[i]);
		}
		startActivity(intent);
	}
	private void goToGetMsg() {
		Log.d(TAG, "goToGetMsg");
		Intent intent = new Intent(this, MainActivity.class);
		// Copies every extra of the WeChat launch intent into the MainActivity intent.
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;		
		// Requires the message's media object to be a WXAppExtendObject, or the cast throws.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		
		StringBuffer msg = new StringBuffer();
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);
	
		// NO_WRAP keeps the Base64 thumbnail on a single line inside one string extra.
		sendBack("showMsg", wxMsg.title, msg.toString(),
				Base64.encodeToString(wxMsg.thumbData, Base64.NO_WRAP));
		Log.d(TAG, "showMsg, " + wxMsg.title + ", " + msg.toString() + ", "
				+ wxMsg.thumbData.toString());
		finish();
	}
}

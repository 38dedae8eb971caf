/*
 * Receives the WeChat payment result through the shared static MainActivity.api and reads amounts
 * that MainActivity keeps in static fields. Only a successful pay response touches those amounts.
 * It logs the result and builds a report object. Every response ends by finishing the activity.
 */
package com.mk.zwjh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mk.zwjh.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private final String TAG = "APPLOG";
	private final String h5gamecnApp_TAG = "h5gamecnApp_TAG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "微信支付onCreate: ");
		// Unlike onCreate in the login entry activity, this call has no try/catch, so a null api
		// would throw here.
		MainActivity.api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        MainActivity.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are only logged and do not finish the activity.
		Log.d(TAG, "微信支付onReq: "+req.getType()+"====="+req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(h5gamecnApp_TAG, "微信支付resp: "+ resp.getType() +"==="+resp.errCode + "===" + resp.errStr);
		// Only a pay response with ERR_OK reaches the reporting branch; everything else just finishes.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			switch(resp.errCode){
			case BaseResp.ErrCode.ERR_OK:
				Log.d(h5gamecnApp_TAG, "onResp m:"+MainActivity.payMoney);
				// Integer division drops the remainder, so payMoney 1999 gives 19. The value is
				// used only in the next log line.
				int charge = MainActivity.payMoney/100;
				Log.d(h5gamecnApp_TAG, "_sendInfo money:"+charge);
				Log.d(h5gamecnApp_TAG, "==微信支付数据上报==");
				// The report JSON is built only for a positive amount; unset (only pay3 sets it), zero or negative skips it.
				if(MainActivity.finalReportMoney != null && MainActivity.finalReportMoney > 0){
					Log.d(h5gamecnApp_TAG, "==微信支付数据上报finalReportMoney=="+MainActivity.finalReportMoney);
					JSONObject json = new JSONObject();
					try {
						json.put("value", MainActivity.finalReportMoney);
						json.put("name", "wx");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		// Runs for every response type and error code, so the activity never stays open after a
		// callback.
		finish();
	}
}

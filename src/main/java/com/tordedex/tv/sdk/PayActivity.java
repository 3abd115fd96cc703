/*
 * Starts one TV payment when the screen opens and closes the screen once the payment reaches an
 * end state. onCreate initialises the payment library, goes full screen and posts STAGE_PAY to a
 * handler. That handler builds the order on a worker thread and passes it to TVPayment.create. The
 * status callback stores the outcome in the static jo object and the static isEnd flag, then posts
 * STAGE_RESULT back to the same handler, which finishes the activity. Other code can read jo and
 * isEnd after the screen has closed.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.tordedex.tv.sdk.utils.NetHander;
import com.xmxgame.pay.PayInfo;
import com.xmxgame.pay.TVPayment;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {
	MessageHandler messageHandler;
	/**
	 * Static, so it outlives the activity. Cancel, success, failure and the result stage set it to
	 * true, and onCreate resets it to false.
	 */
	public static boolean isEnd = false;
	Activity activity;

	/**
	 * Holds payResult ("true" or "false" as a string) and payResultInfo once a status ends the
	 * flow. onCreate replaces it, so each payment starts with an empty object.
	 */
	public static JSONObject jo;
	
	private final String TAG = "shafa";
	
	public boolean isDownLoad = false;
	public final static int STAGE_PAY = 0;
	public final static int STAGE_RESULT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TVPayment.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = this;
		isEnd = false;
		isDownLoad = false;
		jo = new JSONObject();
		// Created here on the main thread, so the handler is bound to the main looper.
		// STAGE_RESULT therefore runs on the main thread even though the payment thread sends it.
		messageHandler = new MessageHandler();

		Message message = Message.obtain();
		message.what = STAGE_PAY;
		messageHandler.sendMessage(message);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent paramKeyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isDownLoad){
				activity.finish();
				isEnd = true;
			}
			// The back key is consumed without calling super, so it does not close the screen
			// unless isDownLoad is set.
			return false;
		} else {
			if(isDownLoad){
				activity.finish();
				isEnd = true;
			}
			return super.onKeyDown(keyCode, paramKeyEvent);
		}
	}
	class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case STAGE_PAY:
					new Thread() {
						@Override
						public void run() {
							// Gives the worker thread its own message queue before the payment
							// call. Looper.loop below keeps the thread running that queue after
							// create returns.
							Looper.prepare();
							// 创建支付对象
							PayInfo payInfoShafa = new PayInfo();

							JSONObject object = new JSONObject();
							try {
								object.put("name", "SJ");
								object.put("orderId", NetHander.threeRdOrderCode);// 自定义订单号
							} catch (JSONException e) {
								e.printStackTrace();
							}
							payInfoShafa.setCustomData(object);
							payInfoShafa.setNotifyUrl(NetHander.sdkNotifyUrl);
							System.out.println("setNotifyUrl:"+NetHander.sdkNotifyUrl);

							payInfoShafa.setName(NetHander.productName);// 计费点名称，可以是商品名称，如道具名称等
							payInfoShafa.setQuantity(1);
							payInfoShafa.setPrice(NetHander.threeRdprice / 100);

				            TVPayment.create(payInfoShafa, new TVPayment.Callback() {
								@Override
								public void onStatusChanged(int result,PayInfo info) {
									String szPayReturnInfo = "";
									boolean IsPaySuccess = false;
									// With a non-null info, only -1, 11 and 12 set isEnd. Codes 1
									// and 2 only log, and unlisted codes are ignored, so the
									// screen stays open until a later status ends the flow.
									switch (result) {
									case -1:{
										if(info != null){
											szPayReturnInfo = " 订单取消: 订单号 " + info.getCallbackOrderID();
											Log.d(TAG, szPayReturnInfo);
											isEnd = true;
											IsPaySuccess = false;
										}
									}break;
									case 1:{
										if(info != null){
											szPayReturnInfo = "订单创建成功 " + info.getCallbackOrderID();
											Log.d(TAG, szPayReturnInfo);
										}
									}break;
									case 2:{
										if(info != null){
											szPayReturnInfo = "订单信息请求出错 ";
											Log.d(TAG, szPayReturnInfo);
										}
									}break;
									case 11:{
										if(info != null){
											Log.d(TAG, "支付成功 订单号" + info.getCallbackOrderID());
											szPayReturnInfo = "pay success";
											Log.d(TAG, szPayReturnInfo);
											IsPaySuccess = true;
									        // On success, the order with this code is passed to
									        // TVSDKClient.deleteOrder before the result is
									        // reported.
									        TVSDKClient.deleteOrder(NetHander.threeRdOrderCode);
											isEnd =true;
										}
									}break;
									case 12:{
										if(info != null){
											szPayReturnInfo = " 支付失败 订单号 " + info.getCallbackOrderID();
											isEnd =true;
											Log.d(TAG, szPayReturnInfo);
										}
									}break;
									default:
										break;
									}


									// The result is written into jo before STAGE_RESULT is posted,
									// so it is already present when the activity finishes.
									// IsPaySuccess is true only for code 11.
									if(isEnd)
									{
										try {
											jo.put("payResult",IsPaySuccess + "");
											jo.put("payResultInfo",szPayReturnInfo);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										Message message = Message.obtain();
										message.what = STAGE_RESULT;
										messageHandler.sendMessage(message);
									}
								}
							});
							Looper.loop();
						};
					}.start();
					break;
				// Handled on the main thread, where the activity is finished.
				case STAGE_RESULT:{
					activity.finish();
					isEnd = true;
				}
				break;	
			}
		}

	}
	
}

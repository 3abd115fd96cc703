/*
 * Drives login, payment and a local order log through static fields on NetHander, which init fills
 * and later calls read, so init must run before login, pay or close. pay copies the request into
 * NetHander, maps productId to a list index for the matching product data, places the order with
 * topupOrder and, if that succeeds, logs its code with addOrder, opens PayActivity and polls until
 * PayActivity.isEnd, then turns PayActivity.jo into a payResult/payResultInfo JSON string. The
 * order log is one JSON array string in sdkShafaRms under "sdk"+payWay+gameId, shared by addOrder,
 * deleteOrder and getUnfinshOrders.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;
import com.tordedex.tv.sdk.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSDKClient 
{
	private final String TAG = "shafa";
	
	
	private boolean bIsAddLoop = false; //是否已经增加消息循环接收
	
	private String szShaFaReturn = "";
	private boolean bIsPayEnd = false;
	
	public TVSDKClient()
	{
		
	}
	
	public void login()
	{
		NetHander.netHander.login();
		NetHander.netHander.get3rdConfig();
		NetHander.intent = new Intent(NetHander.activity,TVSDKShowActivity.class); // 启动logo的进度条
		NetHander.showLogo();
		NetHander.startHeartBeat();
		NetHander.sleep(100);
	}
	
	/**
	 * Static and created at class load, so all instances share one order store.
	 */
	private static ShafaRmsAdapter sdkShafaRms=ShafaRmsAdapter.getInstance();//shafa接口的rms
	/**
	 * get history order info
	 * @param payWay
	 * @param gameId
	 * @return the stored history orders
	 */
	protected static String getCurrentOrders(String payWay, String gameId)
	{
		return sdkShafaRms.getString("sdk"+payWay+gameId, 0);
	}

	/**
	 * query the status of the stored orders, then clear them
	 * @return the order status returned by the server
	 */
	
	public String getUnfinshOrders() {
		// Stays empty when no orders are stored; otherwise the server's status reply is returned
		// and the whole store is emptied, not just this key.
		String szRet = "";
		// Uses the same "sdk"+payWay+gameId key that addOrder and deleteOrder write.
		String current = getCurrentOrders(NetHander.payWay, NetHander.gameId);
		System.out.println("current:" + current);
		if (current != null && !current.equals("")) {
			//查询订单状态
			szRet = NetHander.netHander.getOrderStatus(current);
			//清空本地订单记录
			sdkShafaRms.removeAll();
		}
		System.out.println("getUnfinshOrders:"+szRet);
		return szRet;
	}
    
	
	public String pay(HashMap<String, String> p) {
		String ret = "";
		NetHander.productId = p.get("productId");
		NetHander.notifyUrl = p.get("notifyUrl");
		NetHander.gameExtend = p.get("gameExtend");
		NetHander.orderCode = p.get("orderCode");
		NetHander.userId = p.get("userId");
		System.out.println("productId:" + NetHander.productId);
		// Holds -1 until productId equals an entry of productIdList; that same position then picks
		// from the parallel threeRd, price, name and info lists.
		int index = -1;
		for (int i = 0; i < NetHander.productIdList.length; i++) {
			if (NetHander.productId.equals(NetHander.productIdList[i])) {
				index = i;
				break;
			}
		}
		// With no match the threeRd and product fields keep whatever an earlier pay call set, and
		// topupOrder runs with them.
		if (index >= 0) { // 对应上productId
			NetHander.threeRdProductId = NetHander.threeRdProductIdList[index];
			NetHander.threeRdprice = NetHander.threeRdpriceList[index];
			NetHander.productName = NetHander.productNameList[index];
			NetHander.productInfo = NetHander.productInfoList[index];
		} else {
			System.out.println("get product index is null");
		}
		if (NetHander.netHander.topupOrder()) {
			// Cleared before PayActivity starts so the wait loop below ends only when this pay
			// screen sets it; a true left from an earlier payment would end the wait at once.
			PayActivity.isEnd = false;
			addOrder(NetHander.threeRdOrderCode);
			Intent intent = new Intent(NetHander.activity, PayActivity.class);
			NetHander.activity.startActivity(intent);
			System.out.println("isEnd:" + PayActivity.isEnd);
			// 等待支付界面结束
			while (!PayActivity.isEnd) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "analysis begin");
			// If PayActivity left jo null, ret stays empty, new JSONObject("") throws, and the
			// caller receives the text "pay Exception..." instead of JSON.
			if (PayActivity.jo != null) {
				ret = PayActivity.jo.toString();
			}
			System.out.println("ShaFaPayReturn:" + ret);
			try {
				JSONObject jo = new JSONObject(ret);
				NetHander.threeRdReturnPayResult = jo.getString("payResult");
				// A true payResult is confirmed with topupResult; a false there replaces ret with
				// payResultInfo "topupResult false", otherwise ret keeps PayActivity's JSON.
				if (NetHander.threeRdReturnPayResult.equals("true")) {
					String get = jo.getString("payResultInfo");
					if (get != null && !get.equals("")) {
						NetHander.threeRdReturnPayInfo = get;
					} else {
						NetHander.threeRdReturnPayInfo = "return null";
					}
					if (!NetHander.netHander.topupResult()) {
						JSONObject joRe = new JSONObject();
						joRe.put("payResult", "false");
						joRe.put("payResultInfo", "topupResult false");
						ret = joRe.toString();
					}
				} else {
					// For example a payResult of "false" yields payResultInfo "startPay:false".
					JSONObject joRe = new JSONObject();
					joRe.put("payResult", "false");
					joRe.put("payResultInfo", "startPay:"
							+ NetHander.threeRdReturnPayResult);
					ret = joRe.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// This text is not JSON, so MainActivity.Pay's parse fails and it reports "-1".
				ret = "pay Exception" + e.toString();
			}
		} else {
			JSONObject jo = new JSONObject();
			try {
				jo.put("payResult", "false");
				jo.put("payResultInfo", "toupOrder false");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret = jo.toString();
		}
		return ret;
	}

	public void close() {
		NetHander.netHander.logOut();
	}	
	
	public static int[] getKeyCodes() {
		// Returns a fresh array of seven zeros.
		return new int[7];
	}
	
    protected static Activity rmsActivity;
    
	public String init(HashMap<String, String> initInfo, Activity activity_) {
		NetHander.activity = activity_;
		rmsActivity = activity_;
		NetHander.key = initInfo.get("key");
		NetHander.cpId = initInfo.get("cpId");
		NetHander.gameId = initInfo.get("gameId");
		NetHander.gameVersion = NetHander.getVersionName();
		NetHander.deviceId = initInfo.get("deviceId");
		NetHander.userId = initInfo.get("userId");
		// bossId and payWay come from the net config properties, not from initInfo, and payWay
		// becomes part of the order-log key.
		NetHander.bossId = Utils.getNetConfigProperties(NetHander.activity)
				.getProperty("platformId");
		NetHander.payWay = Utils.getNetConfigProperties(NetHander.activity)
				.getProperty("paywayId");
		NetHander.threeRdUserId = "";
		NetHander.netHander = new NetHander(NetHander.key);
		/*
		 * 查看本地rms有没sdkUserId，如果没有，就用mac地址md5生成一个并存到本地rms
		 */
		NetHander.sdkUserId = NetHander.rms.getString("tvsdk" + NetHander.cpId
				+ NetHander.gameId, 0);
		System.out.println("sdkUserId:" + NetHander.sdkUserId);
		// The id stored under "tvsdk"+cpId+gameId is reused; only when it is missing or empty is
		// one derived as the md5 of the MAC address and then stored, if non-empty.
		if (null == NetHander.sdkUserId || NetHander.sdkUserId.equals("")) {
			NetHander.sdkUserId = "";
			String mac = NetHander.getLocalMacAddressFromBusybox();
			NetHander.sdkUserId = NetHander.md5s(mac);
			NetHander.netHander.getUserIdFromServer(NetHander.mac);
			if (null != NetHander.sdkUserId && !NetHander.sdkUserId.equals("")) {
				NetHander.rms.put("tvsdk" + NetHander.cpId + NetHander.gameId,
						NetHander.sdkUserId, 0);
			}
		}
		if (null == NetHander.userId || NetHander.userId.equals("")) {
			// 用户没有传入userid，就用自己的
			NetHander.userId = NetHander.sdkUserId;
		}

		JSONObject jo = new JSONObject();
		try {
			// The reply always carries sdkUserId as userId, even when the caller passed its own
			// userId, plus a fixed maxPrice of "10000"; MainActivity stores these as account and
			// maxPrice.
			jo.put("userId", NetHander.sdkUserId);
			jo.put("bossId", NetHander.bossId);
			jo.put("maxPrice", "10000");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("init end-----------");
		TVSDKClient.rmsActivity = NetHander.activity;
		return jo.toString();
	}		
	
	public static void onResume(Activity context){
		
	}
	public static void onPause(Activity context){
		
	}
	
	/**
	 * Rewrites the log without every entry equal to order_; a missing key or an unparseable array
	 * leaves the store unchanged.
	 */
	protected static void deleteOrder(String order_) {
		String current = sdkShafaRms.getString("sdk" + NetHander.payWay
				+ NetHander.gameId, 0);
		if (null != current && !current.equals("")) {
			try {
				JSONArray ja = new JSONArray(current);
				Vector<String> cur = new Vector<String>();
				int i = 0;
				for (i = 0; i < ja.length(); i++) {
					if (!ja.getString(i).equals(order_)) {
						cur.addElement(ja.getString(i));
					}
				}
				JSONArray ja1 = new JSONArray();
				for (i = 0; i < cur.size(); i++) {
					ja1.put(cur.elementAt(i));
				}
				sdkShafaRms.put("sdk" + NetHander.payWay + NetHander.gameId,
						ja1.toString(), 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	
	protected static void addOrder(String order_) {
		/*
		 * 将产生的订单存入本地rms，最多保留20条，超出时去掉最早的一条
		 */
		String current = sdkShafaRms.getString("sdk" + NetHander.payWay
				+ NetHander.gameId, 0);
		System.out.println(NetHander.payWay + "gameid" + NetHander.gameId);
		JSONArray jo = null;
		if (null != current && !current.equals("")) {
			try {
				jo = new JSONArray(current);
				boolean isContain = false;
				for (int i = 0; i < jo.length(); i++) {
					if (jo.getString(i).equals(order_)) {
						isContain = true;
						break;
					}
				}
				// An order code already in the log returns without writing, so the log holds no
				// duplicates added here.
				if (isContain) {
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			jo = new JSONArray();
		}
		// At 20 or more entries the first is dropped before appending, so a full log stays at 20:
		// orders 1..20 plus order 21 become 2..21.
		if (jo.length() >= 20) {
			Vector<String> vec = new Vector<String>();
			for (int i = 0; i < jo.length(); i++) {
				try {
					vec.addElement(jo.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			vec.removeElementAt(0);
			vec.addElement(order_);
			JSONArray ja = new JSONArray();
			for (int i = 0; i < vec.size(); i++) {
				ja.put(vec.elementAt(i));
			}
			sdkShafaRms.put("sdk" + NetHander.payWay + NetHander.gameId,
					ja.toString(), 0);
		} else {
			jo.put(order_);
			sdkShafaRms.put("sdk" + NetHander.payWay + NetHander.gameId,
					jo.toString(), 0);
		}
	}
	
	
}

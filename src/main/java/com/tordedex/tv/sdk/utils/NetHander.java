package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.tordedex.tv.sdk.ShafaRmsAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state and its client of the SDK's server. Each server call is one POST of form fields
 * to Utils.serverUrl + its path; the server answers JSON whose "code" is 0 when it took the call.
 */
public class NetHander {
	public static Activity activity;
	public static Intent intent;
	public static NetHander netHander;
	// 本地rms: keeps the SDK's device id, apart from the orders' "ShafaSdkOrders" store
	public static ShafaRmsAdapter rms = new ShafaRmsAdapter("TVSDKUser");

	/**
	 * These are set by other code before the calls; a null one is sent as an empty value, not left
	 * out.
	 */
	public static String key, cpId, gameId, gameVersion, deviceId, userId, sdkUserId, bossId, payWay;
	public static String mac = "";
	public static String threeRdUserId = "";
	// 当前订单
	public static String productId, notifyUrl, gameExtend, orderCode;
	// 商品表, filled by get3rdConfig
	public static String[] productIdList = new String[0];
	public static String[] threeRdProductIdList = new String[0];
	public static int[] threeRdpriceList = new int[0]; // in hundredths
	public static String[] productNameList = new String[0];
	public static String[] productInfoList = new String[0];
	public static String threeRdProductId = "";
	public static int threeRdprice;
	public static String productName = "";
	public static String productInfo = "";
	public static String threeRdOrderCode = "";
	public static String sdkNotifyUrl = "";
	public static String threeRdReturnPayResult = "";
	public static String threeRdReturnPayInfo = "";

	// true游戏控制, false sdk控制
	private static boolean isController = false;
	/**
	 * Volatile because the heartbeat thread reads it on every round; logOut clearing it is how
	 * that thread learns to stop.
	 */
	private static volatile Thread heartBeat;

	private final String appKey;

	public NetHander(String key) {
		appKey = key;
	}

	public void login() {
		call("login", "userId", userId, "sdkUserId", sdkUserId, "deviceId", deviceId, "gameVersion",
				gameVersion, "bossId", bossId, "payWay", payWay);
	}

	/** 获取商品表 for this game and payWay, and the payment client's notify url. */
	public void get3rdConfig() {
		JSONObject jo = call("config", "payWay", payWay);
		if (jo == null) {
			return;
		}
		try {
			JSONArray ja = jo.getJSONArray("products");
			int n = ja.length();
			// Rows go into fresh arrays and are published only after every row parsed, so one bad
			// row keeps the previous tables whole.
			String[] ids = new String[n], threeRdIds = new String[n], names = new String[n], infos = new String[n];
			int[] prices = new int[n];
			for (int i = 0; i < n; i++) {
				JSONObject p = ja.getJSONObject(i);
				ids[i] = p.getString("productId");
				threeRdIds[i] = p.getString("threeRdProductId");
				prices[i] = p.getInt("price");
				names[i] = p.getString("name");
				infos[i] = p.getString("info");
			}
			productIdList = ids;
			threeRdProductIdList = threeRdIds;
			threeRdpriceList = prices;
			productNameList = names;
			productInfoList = infos;
			// Read last: when "notifyUrl" is missing, the lists are already replaced but
			// sdkNotifyUrl keeps its old value.
			sdkNotifyUrl = jo.getString("notifyUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 下单: true when the server took the order; its code is kept as threeRdOrderCode. */
	public boolean topupOrder() {
		JSONObject jo = call("order", "productId", productId, "threeRdProductId", threeRdProductId, "price",
				"" + threeRdprice, "userId", userId, "orderCode", orderCode, "notifyUrl", notifyUrl,
				"gameExtend", gameExtend);
		if (jo == null) {
			return false;
		}
		// A missing code still counts as taken and leaves "".
		threeRdOrderCode = jo.optString("threeRdOrderCode");
		return true;
	}

	/** 上报支付结果: true when the server confirms the order paid. */
	public boolean topupResult() {
		JSONObject jo = call("result", "threeRdOrderCode", threeRdOrderCode, "payResult",
				threeRdReturnPayResult, "payInfo", threeRdReturnPayInfo);
		// Both a refusal and any status other than "paid" give false.
		return jo != null && "paid".equals(jo.optString("status"));
	}

	/** orders is a JSON array of order codes; gives the server's answer as it came. */
	public String getOrderStatus(String orders) {
		// No "code" check here; a failed request gives "".
		return request("status", "orders", orders);
	}

	public void getUserIdFromServer(String mac) {
		JSONObject jo = call("device", "mac", mac, "sdkUserId", sdkUserId);
		if (jo != null) {
			threeRdUserId = jo.optString("threeRdUserId");
		}
	}

	public boolean gamePropNotify(int code) {
		return call("prop", "userId", userId, "code", "" + code) != null;
	}

	public void logOut() {
		// Cleared before the call, so the heartbeat loop ends; a call already under way may still
		// finish once after logout.
		heartBeat = null;
		call("logout", "sdkUserId", sdkUserId);
	}

	private JSONObject call(String path, String... fields) {
		String answer = request(path, fields);
		try {
			JSONObject jo = new JSONObject(answer);
			// A missing "code" throws too, so an empty answer, bad JSON and a refusal all give
			// null.
			if (jo.getInt("code") == 0) {
				return jo;
			}
			System.out.println(path + " refused:" + jo.optString("msg"));
		} catch (JSONException e) {
			System.out.println(path + " unreadable:" + answer);
		}
		return null;
	}

	/** One request; "" when it fails. */
	private String request(String path, String... fields) {
		try {
			// Every request starts with cpId, gameId and key. Fields are name/value pairs: an odd
			// last name is dropped, and names are not encoded, so they must be URL-safe.
			StringBuilder body = new StringBuilder("cpId=" + encode(cpId) + "&gameId=" + encode(gameId)
					+ "&key=" + encode(appKey));
			for (int i = 0; i + 1 < fields.length; i += 2) {
				body.append("&" + fields[i] + "=" + encode(fields[i + 1]));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(Utils.serverUrl + path).openConnection();
			// A server that hangs costs at most about 5 s to connect plus 10 s per read.
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			// Writing a body makes this a POST.
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status but 200 gives "", and the body is not read.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.out.println(path + " error:" + con.getResponseCode());
				return "";
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			in.close();
			System.out.println(path + ":" + text.toString("UTF-8"));
			return text.toString("UTF-8");
		} catch (Exception e) {
			System.out.println(Utils.serverUrl + path + " failed:" + e);
			return "";
		}
	}

	private static String encode(String s) throws java.io.UnsupportedEncodingException {
		// URLEncoder throws on null, so null becomes an empty value.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	public static void setControlMode(boolean isController) {
		NetHander.isController = isController;
	}

	/** 显示logo, only while the SDK has control. */
	public static void showLogo() {
		if (!isController) {
			// activity and intent must be set first.
			activity.startActivity(intent);
		}
	}

	/** 心跳: one daemon thread tells the server every five seconds that the user is there, until logOut. */
	public static synchronized void startHeartBeat() {
		// With the lock, at most one heartbeat thread runs; a second call while one runs does
		// nothing.
		if (heartBeat != null) {
			return;
		}
		heartBeat = new Thread() {
			@Override
			public void run() {
				// Ends once logOut clears heartBeat or a later thread replaces it, after at most
				// one more call and a 5 s sleep.
				while (heartBeat == this) {
					// netHander must be set. A refused or failed call is only logged, and the loop
					// goes on.
					netHander.call("heartbeat", "sdkUserId", sdkUserId);
					NetHander.sleep(5000);
				}
			}
		};
		// Daemon, so the thread never keeps the process alive.
		heartBeat.setDaemon(true);
		heartBeat.start();
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String getVersionName() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The first HWaddr that "busybox ifconfig" prints, kept in mac; "" when there is none. */
	public static String getLocalMacAddressFromBusybox() {
		// Reset first, so a failed run leaves "".
		mac = "";
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "busybox", "ifconfig" });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// The whole output is read, not just the first match, so the process is not left
			// blocked on a full pipe before waitFor.
			for (String line; (line = in.readLine()) != null;) {
				int at = line.indexOf("HWaddr ");
				if (at >= 0 && mac.equals("")) {
					// 7 is the length of "HWaddr ": "eth0 Link encap:Ethernet  HWaddr
					// 00:11:22:33:44:55" gives "00:11:22:33:44:55".
					mac = line.substring(at + 7).trim();
				}
			}
			in.close();
			p.waitFor();
		} catch (Exception e) {
			System.out.println("busybox ifconfig failed:" + e);
		}
		return mac;
	}

	/** Lowercase hex MD5, or "" when hashing fails. */
	public static String md5s(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns each byte into 0..255, so it gives exactly two digits: 16 bytes
				// give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// A null plain also ends here with "".
			return "";
		}
	}
}

/*
 * Bridges a Unity game to TVSDKClient. Init fills an info map from the id fields, calls tvsdk.init
 * and parses the returned JSON into platformId, account and maxPrice. Login and Pay first call
 * EnsureInited, then run the blocking SDK call on a new thread and report back through
 * UnityPlayer.UnitySendMessage to the named game object and method. JSON parse errors are kept in
 * lastError, which the game reads and clears with PopError. tvsdk is static, so all instances
 * share one client.
 */
package com.brivador.dmbear;

import android.content.Intent;
import android.os.Bundle;

import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.TVSDKGlobe;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	public static TVSDKClient tvsdk;
	
	public String cpId = "YOUR_CP_ID";
	public String gameId = "YOUR_GAME_ID";
	public String key = "YOUR_SDK_KEY";
	
	/**
	 * Pay looks up productId[index], so index must be 0 to 7, and the position, not the code,
	 * selects the product.
	 */
	public String[] productId = { "tvp100019001","tvp100019002","tvp100019007","tvp100019003","tvp100019004","tvp100019005","tvp100019008","tvp100019006"};
	
	
	public String platformId = "";
	public String account = "";
	public String maxPrice = "";
	
	protected String lastError = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * A missing bossId or userId in the reply leaves account unchanged, so after a failed first
	 * Init it stays empty and EnsureInited runs Init again on the next Login or Pay.
	 */
	public String Init(String deviceId,String userId) 
	{
		tvsdk= new TVSDKClient();
		HashMap<String,String> info =new HashMap<String, String>();
		info.put("key", key); 
		info.put("cpId", cpId);
		info.put("gameId", gameId);
		info.put("isNetGame", "false"); 
		info.put("deviceId", deviceId);
		info.put("userId", userId);
		String userInfo = tvsdk.init(info,this);
		System.out.println("userInfo::::"+userInfo);
		try {
			JSONObject jo = new JSONObject(userInfo);
			platformId = jo.getString("bossId");
			account = jo.getString("userId");
			maxPrice = jo.getString("maxPrice");
		} catch (JSONException e) {
			PushError(e);
		}
		return account;
	}
	
	/**
	 * Runs Init with an empty deviceId whenever no client exists or account is still empty.
	 */
	protected void EnsureInited(String userId)
	{
		if (tvsdk==null || "".equals(account))
		{
			Init("",userId);
		}
	}
       
	public void  Login (String userId,final String unityGo, final String unityMethod)
	{
		EnsureInited(userId);
		new Thread() {
			@Override
			public void run() {
				tvsdk.login();
				UnityPlayer.UnitySendMessage(unityGo, unityMethod, "");
			}
		}.start();
	}
	
	public void Logout (int quitFlag) 
	{
		if (tvsdk != null)
		{
			tvsdk.close();
		}
		if(quitFlag>0) Quit();
	}
	
	public void Quit()
	{
		System.exit(0);
	}
	public String PopError() 
	{
		String s = "";
		if (lastError != ""){
			s = lastError;
			lastError = "";
		}
		return s;
	}
	protected void PushError(JSONException e)
	{
		e.printStackTrace();
		lastError = e.toString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TVSDKClient.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TVSDKClient.onPause(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		TVSDKGlobe.onNewIntent(intent);
	}
	
	public void Pay(String userId,final int index,final String orderId,final String notifyUrl,final String gameExtend,final String unityGo, final String unityMethod)
	{
		EnsureInited(userId);
		new Thread() {
			@Override
			public void run() {
				HashMap<String,String> pay = new HashMap<String,String>();  
				pay.put("productId",productId[index]);  
				pay.put("notifyUrl", notifyUrl);  
				pay.put("gameExtend", gameExtend);  
				if(orderId==null || orderId.isEmpty())
				{
					pay.put("orderCode",getOnlyID());  
				}
				else
				{
					pay.put("orderCode", orderId); 
				}
				
				pay.put("userId", account);
				String result = tvsdk.pay(pay);
				System.out.println("result:::::::::"+result);
				String unityArg;
				// The message argument is "0" on success, the SDK's payResultInfo on a reported
				// failure, and "-1" when the result is null or not parseable JSON.
				if(result!=null)
				{
					try {
						JSONObject jo = new JSONObject(result);
						if(jo.getString("payResult").equals("true"))
						{
							unityArg = "0";
						}
						else 
						{
							unityArg = jo.getString("payResultInfo");
						}
					} catch (JSONException e) {
						PushError(e);
						unityArg = "-1";
					}
				}
				else
				{
					unityArg = "-1";
				}
				UnityPlayer.UnitySendMessage(unityGo, unityMethod, unityArg);
			}
		}.start();
	}
	private String getOnlyID(){
		// Joins account, the current milliseconds and a number from 0 to 999 with no separators.
		return account+System.currentTimeMillis()+getRandom(1000);
	}
	
	private int getRandom(int limit){
		int m = new Random().nextInt();
		// Java's % keeps the sign of the dividend, so adding limit and taking % again maps into
		// 0..limit-1: nextInt -2503 gives -503, then 497, then 497, while 1234 gives 234, 1234,
		// 234.
		m = m%limit;
		m+=limit;
		m = m%limit;
		return m;
	}
	
}

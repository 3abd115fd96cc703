package com.tordedex.tv.sdk;

import android.content.Intent;

import com.tordedex.tv.sdk.utils.NetHander;

//这个类的功能是设置 sdk 程序控制状态 ，true游戏控制 ，false sdk控制 
public class TVSDKGlobe {
	//设置程序控制状态 ，true游戏控制 ，false sdk控制 
	// 在游戏中调用
	public static void setControlMode(boolean isController) {		
		// true hands control to the game, false to the SDK.
		NetHander.setControlMode(isController);
	}
	public static void openManager() {		
	}
	//通知道具解锁结果
	public static boolean gamePropNotify(boolean isUnLocked) {		
		// Unlocked maps to 1, locked to 0.
		return NetHander.netHander.gamePropNotify(isUnLocked ? 1:0);
	}
	
	
	public static void  onNewIntent( Intent intent )
	{
	}
}

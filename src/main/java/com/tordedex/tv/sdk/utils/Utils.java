package com.tordedex.tv.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils {
	// 服务器地址: the SDK's server. The settings fill it only while it is unset, so a host can
	// point the SDK elsewhere first.
	public static String serverUrl;

	/**
	 * The SDK's settings from the assets: platformId, paywayId and serverUrl.
	 */
	public static Properties getNetConfigProperties(Context context) {
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open("netconfig.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			// A missing file gives empty properties.
			e.printStackTrace();
		}
		// A missing key leaves serverUrl null.
		if (serverUrl == null) {
			serverUrl = properties.getProperty("serverUrl");
		}
		return properties;
	}
}

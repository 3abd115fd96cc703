package com.xmxgame.pay;

import org.json.JSONObject;

/** Stand-in for the box's payment client's order (a billing service, not rebuilt here). */
public class PayInfo {
	JSONObject customData;
	String notifyUrl;
	String name;
	int quantity;
	int price;

	public void setCustomData(JSONObject customData) {
		this.customData = customData;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	/** The order id that the game put in its custom data, reported back with each status. */
	public String getCallbackOrderID() {
		return customData == null ? "" : customData.optString("orderId");
	}
}

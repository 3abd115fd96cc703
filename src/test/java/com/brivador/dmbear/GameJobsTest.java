/*
 * Each test starts a fresh server stub and MainActivity through GameHost, drives the game's
 * Unity-facing methods, then checks what Unity was sent, which activity the SDK started,
 * NetHander's shared static state and what the stub recorded. Payments end through the TVPayment
 * stub, whose final status answerNext sets.
 */
package com.brivador.dmbear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.tordedex.tv.sdk.PayActivity;
import com.tordedex.tv.sdk.ShafaRmsAdapter;
import com.tordedex.tv.sdk.TVSDKGlobe;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;
import com.xmxgame.pay.TVPayment;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's jobs, called as its scripts call them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	private MainActivity game;

	/**
	 * GameHost sets Utils.serverUrl before MainActivity exists, so the settings file leaves it
	 * pointing at this test's stub.
	 */
	@Before
	public void startGame() throws Exception {
		game = GameHost.start();
		TVSDKGlobe.setControlMode(false);
	}

	@After
	public void stopServer() {
		GameHost.server.stop();
	}

	/** Logs in; gives the activity that Login started. */
	private Intent login() throws Exception {
		game.Login("u1", "GameManager", "OnLogin");
		// A successful login answers Unity with an empty string.
		assertEquals("", GameHost.awaitMessage());
		return GameHost.nextStarted();
	}

	private String pay(int index, String orderId) throws Exception {
		game.Pay("u1", index, orderId, "", "", "GameManager", "OnPay");
		GameHost.open(PayActivity.class);
		return GameHost.awaitMessage();
	}

	private static String keptOrders() {
		return ShafaRmsAdapter.getInstance().getString("sdk" + NetHander.payWay + NetHander.gameId, 0);
	}

	@Test
	public void initGivesTheStoredDeviceAccount() {
		String account = game.Init("", "");
		// The account is the lowercase hex MD5 of the MAC that busybox gives, hence 32 characters.
		assertEquals(NetHander.md5s(NetHander.getLocalMacAddressFromBusybox()), account);
		assertEquals(32, account.length());
		assertEquals("1001", game.platformId);
		assertEquals("10000", game.maxPrice);
		assertEquals(account, NetHander.userId);
		assertTrue(GameHost.server.devices.containsKey(NetHander.mac));

		// A value stored under "tvsdk" + cpId + gameId is what Init then returns, while userId
		// takes the user passed in.
		NetHander.rms.put("tvsdk" + game.cpId + game.gameId, "stored", 0);
		assertEquals("stored", game.Init("", "u1"));
		assertEquals("u1", NetHander.userId);
	}

	@Test
	public void loginSignsInLoadsProductsAndShowsTheLogo() throws Exception {
		Intent started = login();
		assertTrue(GameHost.server.signedIn.containsKey(game.account));
		// Eight products, the rows of the stub's products.csv.
		assertEquals(8, NetHander.productIdList.length);
		assertEquals(TVSDKShowActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void controlModeGameOpensNoLogo() throws Exception {
		TVSDKGlobe.setControlMode(true);
		assertNull(login());
	}

	@Test
	public void payUnpaidThenPaid() throws Exception {
		login();
		// Without answerNext the payment stub ends on 12, so the order stays "created" on the
		// server.
		assertEquals("startPay:false", pay(0, ""));
		String unpaid = NetHander.threeRdOrderCode;
		assertTrue(NetHander.orderCode.matches(game.account + "\\d+"));
		assertEquals("created", GameHost.server.orders.get(unpaid));

		// Status 11 reports the second order paid; only the first, unpaid code stays in the local
		// list, as a JSON array.
		TVPayment.answerNext(11);
		assertEquals("0", pay(2, "o2"));
		assertEquals("paid", GameHost.server.orders.get(NetHander.threeRdOrderCode));
		assertEquals("[\"" + unpaid + "\"]", keptOrders());
	}

	@Test
	public void unknownProductIsRefused() throws Exception {
		login();
		HashMap<String, String> pay = new HashMap<String, String>();
		pay.put("productId", "tvp0");
		// The server refuses this productId, so pay gives the refusal JSON.
		assertEquals("{\"payResult\":\"false\",\"payResultInfo\":\"toupOrder false\"}", MainActivity.tvsdk.pay(pay));
	}

	@Test
	public void popErrorAfterAnUnreadablePayResult() throws Exception {
		login();
		// Status 2 is neither paid nor the stub's default; after a back press Unity gets "-1", and
		// PopError gives the error once, then "".
		TVPayment.answerNext(2);
		game.Pay("u1", 1, "o1", "", "", "GameManager", "OnPay");
		PayActivity screen = GameHost.open(PayActivity.class);
		screen.isDownLoad = true;
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("-1", GameHost.awaitMessage());
		assertTrue(game.PopError().startsWith("org.json.JSONException"));
		assertEquals("", game.PopError());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		login();
		game.Logout(0);
		assertFalse(GameHost.server.signedIn.containsKey(game.account));
	}

	@Test
	public void unfinishedOrdersAreQueriedThenCleared() throws Exception {
		login();
		pay(3, "o3");
		// The kept codes go to the server's status call and are then cleared, so a second query
		// with none kept gives "".
		String status = MainActivity.tvsdk.getUnfinshOrders();
		assertTrue(status, status.contains("{\"orderCode\":\"" + NetHander.threeRdOrderCode + "\",\"status\":\"created\"}"));
		assertNull(keptOrders());
		assertEquals("", MainActivity.tvsdk.getUnfinshOrders());
	}

	@Test
	public void propNoticeReachesTheServer() throws Exception {
		game.Init("", "u1");
		// true reaches the server as code 1, recorded as "u1:1".
		assertTrue(TVSDKGlobe.gamePropNotify(true));
		assertTrue(GameHost.server.propNotices.contains("u1:1"));
	}
}

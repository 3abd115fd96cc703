/*
 * Plays one full session: Init, Login with its logo screen, a Pay answered by the payment stub, a
 * prop notice, the unfinished-order query, PopError and Logout. Each result is printed rather than
 * asserted, then the server stub stops.
 */
package com.brivador.dmbear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordedex.tv.sdk.PayActivity;
import com.tordedex.tv.sdk.TVSDKGlobe;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's scripts against MainActivity, as Unity would, with the server
 * stand-in on a free loopback port. -Dgame.user, -Dgame.product (index 0..7), -Dgame.order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void play() throws Exception {
		// Defaults when a property is not given: user player1, product 1, and no order id.
		String user = System.getProperty("game.user", "player1");
		int product = Integer.parseInt(System.getProperty("game.product", "1"));
		String order = System.getProperty("game.order", "");
		MainActivity game = GameHost.start();

		System.out.println("Init -> " + game.Init("", user));
		TVSDKGlobe.setControlMode(false);
		game.Login(user, "GameManager", "OnLogin");
		System.out.println("Login -> \"" + GameHost.awaitMessage() + "\"");
		TVSDKShowActivity logo = GameHost.open(TVSDKShowActivity.class);
		// Three seconds of idle main looper outlast the logo's two seconds of ticks, so
		// isFinishing should print true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println("logo screen closed itself: " + logo.isFinishing());

		game.Pay(user, product, order, "", "level=3", "GameManager", "OnPay");
		GameHost.open(PayActivity.class);
		System.out.println("Pay -> \"" + GameHost.awaitMessage() + "\"");
		System.out.println("gamePropNotify -> " + TVSDKGlobe.gamePropNotify(true));
		System.out.println("getUnfinshOrders -> " + MainActivity.tvsdk.getUnfinshOrders());
		System.out.println("PopError -> \"" + game.PopError() + "\"");
		game.Logout(0);
		System.out.println("Logout -> signed in now: " + GameHost.server.signedIn.keySet());
		GameHost.server.stop();
	}
}

package com.brivador.dmbear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tordedex.tv.sdk.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServerStub;

/**
 * Unity's side, for the start and the tests: starts the server stand-in and MainActivity, opens
 * the activities that the SDK starts, as Android would, and waits for Unity's messages.
 */
class GameHost {
	static SdkServerStub server;

	static MainActivity start() throws Exception {
		server = new SdkServerStub();
		Utils.serverUrl = "http://localhost:" + server.start() + "/";
		// Drops messages left from an earlier run.
		UnityPlayer.messages.clear();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The activity that the SDK starts next, or null when it starts none within a second. */
	static Intent nextStarted() throws InterruptedException {
		// 100 tries 10 ms apart make about one second.
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** Opens the activity that the SDK started next. */
	static <T extends Activity> T open(Class<T> type) throws InterruptedException {
		Intent intent = nextStarted();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("the SDK did not start " + type.getSimpleName() + ": " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Unity's next message's argument, idling the main looper while the game's thread works. */
	static String awaitMessage() throws InterruptedException {
		// Up to 2000 polls of 10 ms, about 20 s. Each one idles the main looper so posted work,
		// such as payment statuses, runs.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String[] message = UnityPlayer.messages.poll(10, TimeUnit.MILLISECONDS);
			if (message != null) {
				// Index 2 is the argument; 0 and 1 are the game object and method.
				return message[2];
			}
		}
		throw new AssertionError("Unity got no message");
	}
}

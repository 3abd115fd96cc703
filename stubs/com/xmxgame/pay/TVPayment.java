package com.xmxgame.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the box's payment client (a billing service, not rebuilt here). create posts its
 * statuses to the calling thread's Looper: 1 (order created), then 12 (payment failed): it answers
 * unpaid. Only a test's own call to answerNext changes the final status of the next order.
 */
public class TVPayment {
	public interface Callback {
		void onStatusChanged(int status, PayInfo info);
	}

	private static int nextAnswer = 12;

	/** The stand-in needs nothing from the activity. */
	public static void init(Activity activity) {
	}

	/** For tests only: the final status of the next order, e.g. 11 (paid) or -1 (cancelled). */
	public static void answerNext(int status) {
		nextAnswer = status;
	}

	public static void create(final PayInfo info, final Callback callback) {
		final int answer = nextAnswer;
		nextAnswer = 12;
		System.out.println("TVPayment: " + info.quantity + " x " + info.name + " for " + info.price
				+ ", notify " + info.notifyUrl);
		Handler handler = new Handler(Looper.myLooper());
		handler.post(() -> callback.onStatusChanged(1, info));
		handler.post(() -> callback.onStatusChanged(answer, info));
	}
}

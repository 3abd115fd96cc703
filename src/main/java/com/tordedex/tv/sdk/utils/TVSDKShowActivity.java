/*
 * Builds its view in code: a black vertical layout centred on the logo from the assets, with a
 * 400-pixel-wide horizontal bar below it. onCreate posts step once, and step reposts itself on the
 * main looper until the bar is full.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's logo screen that login opens: the logo above a progress bar that fills in two
 * seconds, after which the screen closes itself.
 */
public class TVSDKShowActivity extends Activity {
	private ProgressBar progressBar;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			// Each tick adds 5 of the maximum of 100 set at 325, so the bar fills after 20 ticks:
			// 20 × 100 ms is the two seconds before finish.
			progressBar.incrementProgressBy(5);
			if (progressBar.getProgress() < progressBar.getMax()) {
				handler.postDelayed(this, 100);
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		ImageView logo = new ImageView(this);
		// A missing or unreadable asset is only printed, so the screen still opens, with an empty
		// ImageView.
		try {
			InputStream in = getAssets().open("tvsdk_logo.png");
			logo.setImageDrawable(Drawable.createFromStream(in, "tvsdk_logo"));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		layout.addView(logo);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		layout.addView(progressBar, new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		handler.postDelayed(step, 100);
	}
}

/*
 * Shows a full-screen image from the launching intent for about 2.5 seconds, then opens the home
 * screen and closes itself. If the intent also carries a non-blank url, tapping the image opens
 * that page in a web screen instead. The tap sets a volatile flag that the timer thread reads
 * after its sleep, so the home screen is not started as well. onDestroy interrupts the timer
 * thread, which ends the sleep early and skips both the home launch and finish.
 */
package com.jalrarex.chufaba.moudles.welcome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.product.RecommendWebActivity;
import com.jalrarex.chufaba.util.StringUtils2;

public class NextShanpingActivity extends Activity{

	private BaseSimpleDraweeView coverImage;

	/**
	 * Written by the click handler on the UI thread and read by the timer thread, which is why it
	 * is volatile.
	 */
	private volatile boolean adClicked = false;

	private Thread delayThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.next_welcome_ac);
		coverImage = (BaseSimpleDraweeView) findViewById(R.id.img);
		final String url = getIntent().getStringExtra("url");
		final String title = getIntent().getStringExtra("title");
		String img = getIntent().getStringExtra("img");
		if(!TextUtils.isEmpty(img)){
			coverImage.setImageURI(Uri.parse(img));
		}
		// With a blank or missing url no listener is attached, so the image does nothing when
		// tapped and the timer always leads to the home screen.
		if(!StringUtils2.isBlank(url)){
			coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NextShanpingActivity.this,RecommendWebActivity.class);

					intent.putExtra("title", title);
					intent.putExtra("url", url);
					intent.putExtra("breakHome",true);
					startActivity(intent);
					adClicked = true;
				}
			});
		}


		delayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2500);
					
					if(!adClicked && !Thread.currentThread().isInterrupted()){
						startActivity(new Intent(NextShanpingActivity.this, HomeActivity.class));
						NextShanpingActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
					// finish runs whether or not the ad was tapped, so this screen is closed after
					// the delay in both cases.
					NextShanpingActivity.this.finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		delayThread.start();
	}

	@Override
	protected void onDestroy() {
		if (delayThread != null) {
			delayThread.interrupt();
		}
		super.onDestroy();
	}
}

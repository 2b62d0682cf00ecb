/*
 * Activity that only hands onCreate to BaseActivity, adding no behavior.
 */
package com.jalrarex.chufaba.moudles.location;

import android.os.Bundle;

import com.jalrarex.chufaba.moudles.base.BaseActivity;

public class LocationListBaseActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}

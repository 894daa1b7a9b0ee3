/*
 * Shows the activity_miss layout, adding no behaviour beyond what BaseActivity provides.
 */
package com.velnodor.suregna.controler.history;

import android.os.Bundle;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;

public class MissActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_miss);
	}
}

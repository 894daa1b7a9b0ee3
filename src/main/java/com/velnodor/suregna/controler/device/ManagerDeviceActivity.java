/*
 * Shows the device management menu with a title and a back icon, and hides the more button. In the
 * click switch, only a tap on the change-device row has an action. It opens BindDeviceActivity
 * with sign set to "changDevice", which hides the skip link there and makes back return to the
 * previous screen.
 */
package com.velnodor.suregna.controler.device;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;

/**
 * 设备管理界面
 */
public class ManagerDeviceActivity extends BaseActivity implements View.OnClickListener {
	
	// UI
	private Button deviceChange;
	private Button deviceSelfInspection;
	
	private RelativeLayout deviceChangeLayout;// 设备更换
	private RelativeLayout deviceSelfInspectionLayout;// 设备自检
	
	private ImageButton cancelButton;
	private ImageButton morebutton;
	
	private TitleFragment titleFragment;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);
		initFindViewById();
	}

	private void initFindViewById() {
		// 功能模块选择
		deviceChangeLayout = (RelativeLayout) findViewById(R.id.device_change_layout);
		deviceSelfInspectionLayout = (RelativeLayout) findViewById(R.id.device_self_inspection_layout);
		
		// title 
		titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(
				R.id.title);
		titleFragment.setTitleContent(getString(R.string.mine_device));
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton = (ImageButton) findViewById(R.id.morebutton);
		// The more button is unused on this screen, so it is removed from the layout.
		morebutton.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached on each resume, and each call replaces the earlier one.
		setListener();
	}
	
	private void setListener() {
		deviceChangeLayout.setOnClickListener(this);
		/***
		 * 设备自检
		 */
		deviceSelfInspectionLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.device_change_layout:
			Bundle bundle = new Bundle();
			// The value must equal the exact "changDevice" string that BindDeviceActivity compares
			// against, or that screen offers skipping and sends back to TestHomeActivity.
			bundle.putString("sign", "changDevice");
			gotoNextActivity(ManagerDeviceActivity.class.getName(),
					BindDeviceActivity.class.getName(), bundle);
			break;
		
		default:
			break;
		}
		
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}

/*
 * Shows how many trial days the user has left and offers to buy more through the shop screen or to
 * give days to someone else. The count is read from the application's user info on every resume as
 * maximum minus used days. The give button opens the giving screen only when that count is above
 * zero. A web purchase path asks the server for shop auth values, stores them in the activity's
 * fields through AuthCallBack, and then opens a configured page with them appended as query
 * parameters.
 */
package com.velnodor.suregna.controler.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.SuregnaShopActivity;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.other.HuanXinService;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 剩余天数显示 并提供购买和赠送功能
 * 
 */
public class DayRemainingActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView textDay;

	private ApiRest apiRest;

	/**
	 * Filled from the shop auth reply by AuthCallBack and read by gotoDeviceBuyPage; null until
	 * that reply arrives.
	 */
	private String unionId;
	private String token;
	private String phone;
	private String auth;
	private String timestamp;
	private AuthCallBack authCallBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day_remaining);
		TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.mine_shop));

		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);

		ImageButton morebutton = (ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);

		textDay = (TextView) findViewById(R.id.textView_days);

		findViewById(R.id.button_buy).setOnClickListener(this);
		findViewById(R.id.button_give).setOnClickListener(this);

		apiRest = new ApiRest(getApplicationContext());
		authCallBack = new AuthCallBack(this);

		if (BaseApplication.getUser_2() != null) {
			new HuanXinService(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recomputed on every resume, so returning from another screen shows the current stored
		// count. For example, 30 maximum and 12 used shows "18 天". Without user info, the text
		// keeps its layout value.
		if (BaseApplication.getUserInfo() != null) {
			int remaningDays = BaseApplication.getUserInfo().getTestMaxDay()
					- BaseApplication.getUserInfo().getTestUsedDay();
			textDay.setText(remaningDays + " 天");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_give:
			gotoGivePage();
			break;
		case R.id.button_buy:
			// Buy always opens the shop with request type 98, passed as the "request_type" extra.
			gotoShop(98);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击购买按钮响应，跳转到购买界面
	 * 
	 * @param requestType 请求类型
	 */
	private void gotoShop(int requestType) {
		Intent intent = new Intent();
		intent.setClass(this, SuregnaShopActivity.class);
		intent.putExtra("request_type", requestType);
		startActivity(intent);
	}

	/**
	 * 点击赠送按钮响应
	 */
	private void gotoGivePage() {
		// Same difference as in onResume. Above zero opens the giving screen, exactly zero shows a
		// toast, and a negative value does nothing.
		int remaningDays = BaseApplication.getUserInfo().getTestMaxDay()
				- BaseApplication.getUserInfo().getTestUsedDay();
		if (remaningDays > 0) {
			// Passes this screen's class name and the target's class name to the BaseActivity
			// helper.
			gotoNextActivity(DayRemainingActivity.class.getName(),
					DaysGiveActivity.class.getName());
		} else if (remaningDays == 0) {
			Toast.makeText(DayRemainingActivity.this, "您没有剩余天数可以赠送",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void prepareBuyDeviceParam() {
		// The reply lands in authCallBack, which fills the five parameter fields and then opens
		// the purchase page.
		apiRest.getShopAuth(BaseApplication.getUser_2().getToken(),
				authCallBack);
	}

	private void gotoDeviceBuyPage() {
		String buy_device_url = BaseApplication.getAppConfigResponse()
				.getTestDayGoodUrl();
		// A null or empty URL shows a toast instead of opening anything.
		if (buy_device_url != null && !buy_device_url.isEmpty()) {
			Intent intent = new Intent();
			StringBuilder sb = new StringBuilder();
			// Parameters are joined with "&", so the configured URL must already carry a query
			// part; a URL ending in "?id=1" becomes "?id=1&ser_auth=...&ser_unionId=..." and so
			// on. A field that is still null is appended as the text "null".
			sb.append(buy_device_url);
			sb.append("&ser_auth=").append(auth);
			sb.append("&ser_unionId=").append(unionId);
			sb.append("&ser_token=").append(token);
			sb.append("&ser_phone=").append(phone);
			sb.append("&ser_timestamp=").append(timestamp);
			// ACTION_VIEW hands the built URL to whichever app handles viewing it.
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(sb.toString());
			intent.setData(content_url);
			startActivity(intent);
		} else {
			Toast.makeText(DayRemainingActivity.this, "未找到充值链接",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inner class that keeps the activity through a weak reference. It must set all five fields
	 * before calling gotoDeviceBuyPage, which reads them.
	 */
	class AuthCallBack extends ApiRestCallBack<Map<String, ?>> {

		private WeakReference<DayRemainingActivity> activity;

		protected AuthCallBack(DayRemainingActivity activity) {
			super(activity);
			this.activity = new WeakReference<DayRemainingActivity>(activity);
		}

		@Override
		public void onSuccess(BaseResBean<Map<String, ?>> resBean) {
			super.onSuccess(resBean);
			Map<String, ?> map = (Map<String, ?>) resBean.getResultObj();
			// A null result map leaves the fields unchanged and opens no page.
			if (map != null) {
				this.activity.get().unionId = ((String) map.get("unionId"));
				this.activity.get().token = ((String) map.get("token"));
				this.activity.get().phone = ((String) map.get("phone"));
				this.activity.get().auth = ((String) map.get("auth"));
				this.activity.get().timestamp = ((String) map.get("timestamp"));
				activity.get().gotoDeviceBuyPage();
			}
		}
	}

	/**
	 * 与服务器同步用户信息
	 * 
	 * @return 同步是否成功
	 */
	private boolean synchronizeUserInfo() {
		// Syncs the client info with the session token and returns whether the sync succeeded;
		// SynUserInfoThread runs it on its own thread.
		SynchronizeService synchronizeService = new SynchronizeService(this);
		return synchronizeService.executeSyncClientInfo(BaseApplication
				.getUser_2().getToken(), false);
	}

	private class SynUserInfoThread extends Thread {
		@Override
		public void run() {
			synchronizeUserInfo();
		}
	}
}

/*
 * Lets the user give some of the remaining trial days to another person, identified by a phone
 * number. The click checks the day count and the number, refuses more days than remain, and then
 * sends the gift through ApiRest with GiveCallback while a progress dialog shows. When the server
 * answers with code 200 or 201, the dialog text changes and SynUser syncs the user info on a
 * separate thread. SynUser then posts 1 or 0 to the handler, which closes the dialog and either
 * redraws the remaining days or shows a sync-failed toast.
 */
package com.velnodor.suregna.controler.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 天数赠送功能
 * 
 */
public class DaysGiveActivity extends BaseActivity implements View.OnClickListener {

	private EditText dayEdit, phoneEdit;
	private TextView dayText;
	private SynchronizeService synchronizeService;
	private ApiRest apiRest;
	private ProgressDialog progressDialog;
	/**
	 * Remaining days as last computed by showLastDays; this is the upper bound for a gift.
	 */
	private int day = 0;

	/**
	 * Created with the activity, so its messages run on that activity's thread. 1 means the sync
	 * succeeded, 0 that it failed, and other values are ignored; both handled paths close the
	 * dialog made in doDaysGive.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:// 成功
				progressDialog.dismiss();
				showLastDays();
				break;
			case 0:// 失败
				progressDialog.dismiss();
				Toast.makeText(DaysGiveActivity.this, "同步用户信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day_give);
		TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.mine_shop));

		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);

		ImageButton morebutton = (ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);

		dayEdit = (EditText) findViewById(R.id.editText_day);
		phoneEdit = (EditText) findViewById(R.id.editText_phone);
		dayText = (TextView) findViewById(R.id.textView_days);
		findViewById(R.id.button_give).setOnClickListener(this);

		// 显示剩余天数
		showLastDays();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.button_give:
			Editable day_edit = dayEdit.getText();
			Editable phone_edit = phoneEdit.getText();

			// 校验user输入的数据
			if (day_edit == null || day_edit.toString().isEmpty()) {
				Toast.makeText(DaysGiveActivity.this, "请检查赠送天数是否输入正确",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The phone number must have at least 11 characters: 10 digits are refused and 12
			// pass. Only the length is checked.
			if (phone_edit == null || phone_edit.toString().isEmpty()
					|| phone_edit.toString().length() < 11) {
				Toast.makeText(DaysGiveActivity.this, "请检查手机号是否输入正确",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Integer.decode also accepts hex such as "0x10" (16) and reads a leading 0 as octal,
			// so "010" gives 8. Text that is not a number throws NumberFormatException.
			int days = Integer.decode(day_edit.toString());
			// For example, with 18 days remaining, 20 is refused and 18 is allowed.
			if (days > day) {
				Toast.makeText(DaysGiveActivity.this, "赠送天数不能大于剩余天数",
						Toast.LENGTH_SHORT).show();
				return;
			}
			doDaysGive(phone_edit.toString(), days);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showLastDays() {
		// For example, a maximum of 30 and 12 used gives 18, shown as "剩余：18天" and prefilled as
		// the amount to give.
		day = BaseApplication.getUserInfo().getTestMaxDay()
				- BaseApplication.getUserInfo().getTestUsedDay();
		dayText.setText("剩余：" + day + "天");
		dayEdit.setText("" + day);
	}

	private class SynUser extends Thread {
		@Override
		public void run() {
			
			// Reports the result only through the handler, because views must be changed on the
			// thread that owns them.
			boolean result = synchronizeUserInfo();
			if (result) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * 与服务器同步用户信息
	 * 
	 * @return 同步是否成功
	 */
	private boolean synchronizeUserInfo() {
		SynchronizeService synchronizeService = new SynchronizeService(this);
		return synchronizeService.executeSyncClientInfo(BaseApplication
				.getUser_2().getToken(), false);
	}

	private void doDaysGive(String phone, int days) {
		// ApiRest and the dialog are made on first use and reused for later gifts.
		if (apiRest == null) {
			apiRest = new ApiRest(getApplication());
		}
		if (progressDialog == null) {
			progressDialog = ToolUtil
					.showProgressDialog(
							this,
							getString(R.string.dialog_title_process),
							getString(R.string.days_give_dialog_message));
		}
		progressDialog.show();
		GiveCallback callback = new GiveCallback(this);
		// The same dialog is handed to the callback through its base class.
		callback.setProgressDialog(progressDialog);
		apiRest.buildDaysGive(phone, days,
				BaseApplication.getUser_2().getToken(), callback);
	}

	private static class GiveCallback extends
			VolleyCallBackImpl<Map<String, ?>> {
		private WeakReference<DaysGiveActivity> activity;

		public GiveCallback(DaysGiveActivity activity) {
			super();
			this.activity = new WeakReference<DaysGiveActivity>(activity);
		}

		@Override
		public void onSuccess(BaseResBean<Map<String, ?>> resBean) {
			super.onSuccess(resBean);
			Map<String, ?> map = (Map<String, ?>) resBean.getResultObj();
			if (map != null) {
				// The cast requires the code to be a Double, so the check compares values such as
				// 200.0. A code of 200 or 201 counts as success and starts the sync; any other
				// code closes the dialog and shows the server's message.
				double code = (Double) map.get("code");
				String msg = (String) map.get("message");
				if (code == 200 || code == 201) {
					activity.get().onGiveSuccess(msg);
				} else {
					activity.get().progressDialog.dismiss();
					Toast.makeText(activity.get(), msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				activity.get().progressDialog.dismiss();
				Toast.makeText(activity.get(), "转赠失败", Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> resBean) {
			// After the base class runs, each error path shows the same "转赠失败" toast.
			super.onFailure(resBean);
			Toast.makeText(activity.get(), "转赠失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onServerException(
				BaseResBean<Map<String, String>> resBean) {
			super.onServerException(resBean);
			Toast.makeText(activity.get(), "转赠失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetWorkException() {
			super.onNetWorkException();
			Toast.makeText(activity.get(), "转赠失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog stays open with a new message while SynUser runs; the handler closes it when the
	 * sync ends.
	 */
	private void onGiveSuccess(String msg) {
		Toast.makeText(DaysGiveActivity.this, msg, Toast.LENGTH_SHORT).show();
		// 转赠成功后，重新同步用户信息
		progressDialog.setMessage("正在同步用户信息");
		new SynUser().start();

	}
}

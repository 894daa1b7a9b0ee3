/*
 * Lets the signed-in user change the account password. The save click checks the three fields,
 * builds a request bean with the stored username and the new and old passwords, shows a progress
 * dialog and hands the bean to ApiRest with PwdHandler as the callback. PwdHandler reaches the
 * screen only through a weak reference, saves the new password for the stored user on success, and
 * dismisses the dialog the click opened. The new password is kept in a static field between the
 * click and the reply, so the reply reads the value typed at the latest click.
 */
package com.velnodor.suregna.controler.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangePassWordReqBean;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ChangePasswordActivity extends BaseActivity {

	/**
	 * Callback for the change request; made once in onCreate and passed with every request.
	 */
	private PwdHandler pwdHandler;
	private UserService userservice;
	/**
	 * Made anew on each valid save click and closed by PwdHandler; null until the first request.
	 */
	private ProgressDialog progressDialog;
	private ApiRest api;
	private EditText oldPassword, newPassword, againPassword;
	private TextView savepassword;
	private TitleFragment titleFragment;
	private ImageButton cancelButton,morebutton;
	/**
	 * Static so the static PwdHandler can read it in onSucceed; each click overwrites it, so a
	 * reply uses whatever the latest click stored.
	 */
	private static String newPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);
		
		// Gives the stored user's name for the request and saves the changed user after a
		// successful reply.
		userservice = new UserService(this);// 用户信息
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		againPassword = (EditText) findViewById(R.id.again_password);
		savepassword = (TextView) findViewById(R.id.save_password);
		
		pwdHandler = new PwdHandler(this);
		api = new ApiRest(this);

		titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.setting_modify_password));

		
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		
		morebutton = (ImageButton)findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set in onResume, so each return to the screen replaces the listener with a new one.
		savepassword.setOnClickListener(buildSavepasswordClick());
	}

	private View.OnClickListener buildSavepasswordClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPwd = oldPassword.getText().toString();
				newPwd = newPassword.getText().toString();
				String againPwd = againPassword.getText().toString();
				// Checks run in order and stop at the first hit: empty old password, then empty
				// new password, then a mismatch. For example, old "a", new "b", again "c" shows
				// only the mismatch alert, and an empty confirmation with a non-empty new password
				// also ends there.
				if (oldPwd.equals("")) {
					ToolUtil.buildAlertDialog(ChangePasswordActivity.this, 
							getString(R.string.dialog_title_hint), 
							getString(R.string.change_password_oldpwd_null)).show();
				} else if (newPwd.equals("")) {
					ToolUtil.buildAlertDialog(ChangePasswordActivity.this, 
							getString(R.string.dialog_title_hint), 
							getString(R.string.change_password_newpwd_null)).show();
				} else if (!newPwd.equals(againPwd)) {
					ToolUtil.buildAlertDialog(ChangePasswordActivity.this, 
							getString(R.string.dialog_title_hint), 
							getString(R.string.change_password_pwd_error)).show();
				} else {
					// The username comes from the stored user, not from any field on this screen.
					String account = userservice.getAllUser().getUsername();
					ChangePassWordReqBean resbean = buildChangePasswordRequestBean(
							account, newPwd, oldPwd);
					progressDialog = ToolUtil
							.buildProgressDialog(ChangePasswordActivity.this);
					progressDialog.show();
					// The first argument is an empty string; the reply arrives on PwdHandler.
					api.buildChangePassword("", resbean, pwdHandler);
				}
			}
		};
	}

	/**
	 * Copies the three values into a new bean; the new password goes into the bean's password
	 * field.
	 */
	private ChangePassWordReqBean buildChangePasswordRequestBean(String account,
			String newPwd, String oldPwd) {
		ChangePassWordReqBean resbean = new ChangePassWordReqBean();
		resbean.setOldPassword(oldPwd);
		resbean.setUsername(account);
		resbean.setPassword(newPwd);
		return resbean;
	}

	/**
	 * Static with a weak reference, so a pending request does not keep a closed screen alive; each
	 * callback first checks that the activity still exists.
	 */
	private static class PwdHandler extends ApiRestCallBack<Map<String, ?>> {
		
		private WeakReference<ChangePasswordActivity> mActivity;
		
		protected PwdHandler(ChangePasswordActivity activity) {
			super(activity);
			mActivity = new WeakReference<ChangePasswordActivity>(activity);
			
		}

		@Override
		public void onSucceed(BaseResBean<Map<String, ?>> resBean) {
			// The application's user gets the new password before the activity check, so this
			// in-memory change happens even when the screen is gone; saving through UserService
			// needs the activity.
			User user = BaseApplication.getUser_2();
			user.setPassword(newPwd);
			ChangePasswordActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.userservice.modifyUser(user);
			// The save above still runs for a finishing screen; only the dialog work is skipped.
			if (activity.isFinishing()) {
				return;
			}
			if(activity.progressDialog != null && activity.progressDialog.isShowing() ) {
				activity.progressDialog.dismiss();
			}
			ToolUtil.buildAlertDialog((Context) activity, 
					activity.getString(R.string.dialog_title_hint), 
					activity.getString(R.string.change_password_success)).show();
			
		}

		@Override
		public void onFailure(BaseResBean<Map<String,String>> resBean) {
			super.onFailure(resBean);
			ChangePasswordActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Here the dialog is closed before the finishing check, so it is closed even while the
			// screen finishes.
			if(activity.progressDialog != null && activity.progressDialog.isShowing() ) {
				activity.progressDialog.dismiss();
			}
			if (activity.isFinishing()) {
				return;
			}
			// Code 401 is shown as a wrong old password. Any other code is shown as a general
			// failure with the code appended; for example, 500 gives the failure text followed by
			// "(500)".
			if(resBean.getCode() == 401) {
				ToolUtil.buildAlertDialog((Context) activity, 
						activity.getString(R.string.dialog_title_hint), 
						activity.getString(R.string.change_password_oldpwd_error)).show();
			} else {
				ToolUtil.buildAlertDialog((Context) activity, 
						activity.getString(R.string.dialog_title_hint), 
						activity.getString(R.string.change_password_failure) + 
						"(" + resBean.getCode() + ")").show();
			}
		}

		@Override
		public void onServerException(BaseResBean<Map<String, String>> resBean) {
			// The base class handles the error first; this only closes the dialog if the activity
			// and a showing dialog remain.
			super.onServerException(resBean);
			ChangePasswordActivity activity = mActivity.get();
			if(activity != null && activity.progressDialog != null && activity.progressDialog.isShowing() ) {
				activity.progressDialog.dismiss();
			}
		}

		@Override
		public void onNetWorkException() {
			super.onNetWorkException();
			ChangePasswordActivity activity = mActivity.get();
			if(activity != null && activity.progressDialog != null && activity.progressDialog.isShowing() ) {
				activity.progressDialog.dismiss();
			}
		}
	}

}

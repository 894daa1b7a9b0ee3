/*
 * Runs a forgotten-password flow in which the user proves control of a phone number and then sets
 * a new password. A captcha image is loaded under a random id. The SMS button checks the phone and
 * captcha, verifies the captcha with the server, then requests an SMS code; a successful send
 * starts a 60-second countdown on that button. The save button validates the form, then sends the
 * phone, new password and SMS code, and PwdHandler turns the reply into a dialog. The captcha id
 * in cellidImage is shared between image loading and verification, so the id verified is always
 * the one of the image last loaded.
 */
package com.velnodor.suregna.controler.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangePassWordReqBean;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;
import com.selledor.service.api.home.resbean.PhoneNumberResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.manager.BaseMangerService;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

public class ForgetPasswordActivity extends BaseActivity {

	/**
	 * One ApiRest instance serves both the SMS request and the password change; each reply goes to
	 * the handler passed with the call.
	 */
	private ApiRest api;

	private Button getSms;
	private Button forgetSave;

	private EditText phone;
	private EditText sms;
	private EditText newForgetpassword;
	private EditText againForgetpassword;
	private TitleFragment titleFragment;
	private ImageButton cancelButton,morebutton;
	private ImageView imageCap;
	private EditText editCap;
	private SendSMSReqBean ssr;
	private GetSmsHandler getSmsHandler;
	private PwdHandler pwdHandler;
	private String fromClassString;
	/**
	 * Set only by GetSmsHandler after a successful SMS send, so it stays null until then.
	 */
	private CountDownTimer countDownTimer;
	private static final String PHONE_ERROR = "手机号输入有误！";
	private static final String NULLPHONE = "手机号不能为空！";
	private static final String NULLSMSCODE = "验证码不能为空！";
	private static final String NULLPASSWORD = "密码不能为空！";
	private static final String NULLTPASSWORDAGAIN = "再次确认密码不能为空！";
	private static final String PASSWORD_ERROR = "再次确认密码错误！";
	/**
	 * Id of the captcha image currently shown; it is empty until onCreate loads the first image.
	 */
	String cellidImage="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		getSmsHandler = new GetSmsHandler(this);
		pwdHandler = new PwdHandler(this);
		this.api = new ApiRest(this);
		getSms = (Button) findViewById(R.id.get_sms);
		forgetSave = (Button) findViewById(R.id.forget_save);
		phone = (EditText) findViewById(R.id.phone);
		sms = (EditText) findViewById(R.id.sms);
		newForgetpassword = (EditText) findViewById(R.id.new_forgetpassword);
		againForgetpassword = (EditText) findViewById(R.id.again_forgetpassword);
		titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.forget_password));
		cancelButton=(ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton=(ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
		imageCap = (ImageView) findViewById(R.id.capImage);
		editCap = (EditText) findViewById(R.id.cap_edit);
		// Tapping the image loads a new captcha under a new id, so text typed for the previous
		// image will fail verification.
		loadImage(imageCap);
		imageCap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				loadImage(imageCap);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// onDestroy cancels the timer so its ticks stop changing the button once the activity is
		// gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	// Each load uses a fresh captcha id, later sent along with the typed captcha for verification.
	private void loadImage(ImageView image) {
		cellidImage = UUID.randomUUID().toString();
		Log.e("kzq", "load cap image");

		// The id is sent as a query parameter so the server can pair this image with the later
		// verifyCaptcha call; Glide loads it asynchronously, tied to this activity.
		Glide.with(this).
				load("https://api.service.example/api/v4/get_captcha?cellid="+cellidImage).into(image);


	}

	@Override
	protected void onResume() {
		super.onResume();

		Bundle bundle = this.getIntent().getExtras();
		// Null when the intent carries no extras; it is read again on every resume.
		fromClassString = (bundle != null ? bundle.getString("fromClassString") : null);

		forgetSave.setOnClickListener(buildSaveButtonClick());
		// 获取验证码。
		getSms.setOnClickListener(buildForgetSmsClick());
	}

	/**
	 * Returns a listener that behaves like the back key.
	 */
	public OnClickListener buildCancleButtonClick() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
	}

	private OnClickListener buildSaveButtonClick() {
		return new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order and only the first failure is shown. For example, a 10-digit
				// phone shows PHONE_ERROR even if every other field is blank.
				if (TextUtils.isEmpty(phone.getText().toString())) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint), NULLPHONE).show();
				} else if (!phone.getText().toString().equals("")
						&& phone.getText().toString().length() != 11) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint), PHONE_ERROR).show();

				}else if (sms.getText().toString().equals("")) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint), NULLSMSCODE).show();
				} else if (TextUtils.isEmpty(newForgetpassword.getText()
						.toString().trim())) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint), NULLPASSWORD).show();
				} else if (againForgetpassword.getText().toString().equals("")) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint), NULLTPASSWORDAGAIN).show();
				} else if ((!againForgetpassword.getText().toString()
						.equals(""))
						&& (!newForgetpassword.getText().toString().equals(""))
						&& (!newForgetpassword.getText().toString()
								.equals(againForgetpassword.getText()
										.toString()))) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint), PASSWORD_ERROR).show();

				} else {
					// The phone is sent as the username and the password untrimmed; the SMS code
					// goes as a separate argument, and the reply arrives in pwdHandler.
					ChangePassWordReqBean reqBean = buildChangePasswordReqBean(
							phone.getText().toString(), newForgetpassword
									.getText().toString());
					api.buildChangePassword(sms.getText().toString(), reqBean, pwdHandler);

				}
			}

		};
	}

	/**
	 * Builds the same bean as buildChangePasswordReqBean; the save click uses the private variant.
	 */
	protected ChangePassWordReqBean buildChangePassWordReqBean(String username, String password) {
		ChangePassWordReqBean changePassWordReqBean = new ChangePassWordReqBean();
		changePassWordReqBean.setUsername(username);
		changePassWordReqBean.setPassword(password);
		return changePassWordReqBean;
	}

	private OnClickListener buildForgetSmsClick() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the save path, this path validates the phone with
				// BaseMangerService.isPhone instead of a length check.
				if (TextUtils.isEmpty(phone.getText().toString())) {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint),
							getString(R.string.register_phone_null)).show();
					return;
				} else if (BaseMangerService.isPhone(phone.getText()
						.toString())) {



					// 获取验证码
					String cap=editCap.getText().toString().trim();
					// Exactly five characters after trimming are required; any other length shows
					// a hint and makes no network call.
					if (cap.length()!=5){
						ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
								getString(R.string.dialog_title_hint),
								getString(R.string.write_cap)).show();
						return;
					}
					// Verification uses whatever cellidImage holds at click time, so it must match
					// the image on screen.
					HttpClient4Server.verifyCaptcha(cellidImage, cap, new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							Log.e("kzq",result);
							// Any response body that contains "true" passes, and anything else
							// shows the captcha error; cancel and finish are ignored.
							if (result.contains("true")) {
								getSmsCode();

							} else {
								capError();

							}

						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							capError();
						}

						@Override
						public void onCancelled(Callback.CancelledException cex) {

						}

						@Override
						public void onFinished() {

						}
					});
				} else {
					ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
							getString(R.string.dialog_title_hint),
							getString(R.string.register_phone_not)).show();
				}
			}
		};
	}

	/**
	 * The same image and id stay in place, so a retry is checked against the same captcha unless
	 * the user taps the image.
	 */
	private void capError() {
		ToolUtil.buildAlertDialog(ForgetPasswordActivity.this,
				getString(R.string.dialog_title_hint),
				getString(R.string.error_cap)).show();
	}

	/**
	 * Called after captcha success and from PhoneVerifyHandler; each call rebuilds ssr from the
	 * current phone field.
	 */
	protected void getSmsCode() {
		ssr = buildGetSmsRequestBean(phone.getText().toString());
		api.sendSMS(ssr, getSmsHandler);
	}

	private SendSMSReqBean buildGetSmsRequestBean(String phone) {
		SendSMSReqBean ssr = new SendSMSReqBean();
		ssr.setUsername(phone);
		// The captcha is read again from the field here, so edits made while verification was
		// pending go into the SMS request.
		ssr.setCaptcha(editCap.getText().toString().trim());
		return ssr;
	}
	private ChangePassWordReqBean buildChangePasswordReqBean(String username, String password) {
		ChangePassWordReqBean changePassWordReqBean = new ChangePassWordReqBean();
		changePassWordReqBean.setUsername(username);
		changePassWordReqBean.setPassword(password);
		return changePassWordReqBean;
	}

	/**
	 * Holds the activity through a WeakReference, and also keeps it as a plain Context captured at
	 * construction for the success dialog.
	 */
	private static class PwdHandler extends ApiRestCallBack<Map<String, ?>>{
		Context context;
		protected PwdHandler(ForgetPasswordActivity activity) {
			super(activity);
			mActivity = new WeakReference<ForgetPasswordActivity>(activity);
			context = mActivity.get();
		}
		WeakReference<ForgetPasswordActivity> mActivity;

		@Override
		public void onSucceed(BaseResBean<Map<String, ?>> resObj) {
			// Only code 200 shows the success dialog, and any other code reaching onSucceed is
			// ignored. Confirming the dialog dismisses it and backs out of this screen.
			if(200 == resObj.getCode()){
				new AlertDialog.Builder(context)
						.setMessage("密码修改成功")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mActivity.get().onBackPressed();
							}
						}).show();
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> resObj) {
			ForgetPasswordActivity fpa = mActivity.get();
			// Only 401, 402 and 404 get a fixed message (wrong password, wrong verification code,
			// unknown user); every other code is only logged.
			int code = resObj.getCode();
			Log.e("!!!!!!!!!!!!!!",code+"");
			if(401 == code)
				ToolUtil.buildAlertDialog(mActivity.get(), mActivity.get().getString(R.string.dialog_title_hint),"密码错误").show();
			else if(402 == code)
				ToolUtil.buildAlertDialog(mActivity.get(), mActivity.get().getString(R.string.dialog_title_hint),"验证码错误").show();
			else if(404 == code)
				ToolUtil.buildAlertDialog(mActivity.get(), mActivity.get().getString(R.string.dialog_title_hint),"用户不存在").show();
		}
	}

	/**
	 * Continues to the SMS request only when the reply code is 200 and the result status is 110;
	 * any other status shows the server's code description.
	 */
	private static class PhoneVerifyHandler extends ApiRestCallBack<PhoneNumberResponse>{
		private WeakReference<ForgetPasswordActivity> activity;
		private PhoneVerifyHandler(ForgetPasswordActivity Activity){
			super(Activity);
			activity = new WeakReference<ForgetPasswordActivity>(Activity);
		}

		@Override
		public void onSucceed(BaseResBean<PhoneNumberResponse> resObj) {
			if(resObj.getCode() == 200){
				if(110 == resObj.getResultObj().getStatus()){
					activity.get().getSmsCode();
				}else {
					ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint),resObj.getCodeDescription()).show();
				}
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> resObj) {
			// Among failures, only 409 is shown to the user, with the server's description.
			if(resObj.getCode() == 409){
				ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint),resObj.getCodeDescription()).show();
			}
		}
	}

	/**
	 * GetSmsHandler is a non-static inner class, unlike the other handlers, and reaches the
	 * activity's button and timer through mActivity.
	 */
	private class GetSmsHandler extends ApiRestCallBack<Map<String, ?>>{

		private GetSmsHandler(ForgetPasswordActivity Activity) {
			super(Activity);
			mActivity = new WeakReference<ForgetPasswordActivity>(Activity);
			context  = mActivity.get();
		}

		WeakReference<ForgetPasswordActivity> mActivity;
		Context context;
		@Override
		public void onSucceed(BaseResBean<Map<String, ?>> resObj) {
			// 60000 ms with 1000 ms ticks; the label shows whole seconds by integer division, for
			// example 59999 / 1000 gives "59秒". The button stays disabled while ticking and is
			// re-enabled with a resend label when the timer finishes.
			mActivity.get().countDownTimer = new CountDownTimer(60000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					mActivity.get().getSms.setText(millisUntilFinished / 1000 + "秒");
					mActivity.get().getSms.setTextColor(Color.parseColor("#999999"));
					mActivity.get().getSms.setEnabled(false);
				}

				@Override
				public void onFinish() {
					mActivity.get().getSms.setEnabled(true);
					mActivity.get().getSms.setText("重新发送");
					mActivity.get().getSms.setTextColor(Color.parseColor("#ff6671"));

				}
			};
			mActivity.get().countDownTimer.start();
		}

		/**
		 * A failed send leaves the button enabled and shows nothing, so the user can press it
		 * again at once.
		 */
		@Override
		public void onFailure(BaseResBean<Map<String, String>> resObj) {
		}
	}
}

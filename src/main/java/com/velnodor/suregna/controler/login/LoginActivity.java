/*
 * Signs a user in by phone number with either an SMS code or a password, chosen by a toggle held
 * in btnTypeSms. Getting an SMS code first needs a five-character image captcha. The captcha image
 * URL carries a random cellidImage, which is later sent to HttpClient4Server.verifyCaptcha; only a
 * passing check leads to the SMS request and a 60-second resend countdown. The login button builds
 * a LoginReqBean from the phone, the code or password, and the country code picked in
 * CountryCodeListActivity, and ApiRest.login reports to LoginCallBack. On success that callback
 * saves the user with its token and runs three sync steps off the UI thread before navigating to
 * fromActivity.
 */
package com.velnodor.suregna.controler.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.setting.ForgetPasswordActivity;
import com.velnodor.suregna.culab.activity.CountryCodeListActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.CityModel;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.entity.vo.PersonRegisterVo;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private EditText username;
	private EditText password;
	private TitleFragment titleFragment;
	private TextView register;
	private TextView fp;
	private Button login;
	private EditText editCap;
	private ApiRest api;
	// 所在页面
	private  String fromActivity;
	private LoginCallBack loginCallBack;
	private UserService userService;
	private GetSmsCallBack getSmsCallBack;
	/**
	 * Progress dialog for the login request; LoginCallBack dismisses it, and onFailure also clears
	 * the field.
	 */
	private ProgressDialog processDialog;
	/**
	 * Progress dialog for the SMS request, which GetSmsCallBack dismisses.
	 */
	private ProgressDialog dialog;
	private Button getSMSCode;
	private EditText sms_edit;
	private PersonRegisterVo personRegisterVo;
	private RelativeLayout layoutCap;
	private RelativeLayout layoutSms;
	private TextView btnLoginType;
	private TextView btnChangePsw;
	private ImageButton cancelButton;
	private ImageButton cancelButon;
	private ImageButton morebutton;
	private CityModel cityModel;
	private final static Context context = null;
	private TextView textCountryCode;
	private ImageView imageCap;
	/**
	 * Countdown for the resend button, kept as a field so onDestroy can cancel it.
	 */
	private CountDownTimer timer;
	/**
	 * Id appended to the captcha image URL and regenerated on every loadImage, so the captcha
	 * check always uses the id of the most recently loaded image.
	 */
	String cellidImage = "";
	/**
	 * True means SMS-code mode, which is the starting mode, and false means password mode. It
	 * picks which field is read for login, which bean setter is used, and which validation branch
	 * runs.
	 */
	private boolean btnTypeSms = true;
	private static final String NULLPHONE="手机号不能为空";
	private static final String NULLPWD="密码不能为空";
	private static final String NOTPHONE="您输入的不是手机号！";
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persionlogin);
		cityModel = new CityModel("中国", "+86");
		imageCap = findViewById(R.id.capImage);
		editCap = findViewById(R.id.cap_edit);
		layoutCap = findViewById(R.id.layout_captcha);
		username=(EditText)findViewById(R.id.username);
		password=(EditText)findViewById(R.id.password);
		fp=(TextView)findViewById(R.id.fp);
		register=(TextView)findViewById(R.id.register);
		textCountryCode = findViewById(R.id.county_code);
		login=(Button)findViewById(R.id.login);
		layoutSms = findViewById(R.id.sms_ra);
		btnLoginType = findViewById(R.id.btnLoginType);
		btnChangePsw = findViewById(R.id.btnChangePassword);
		
		// Each tap flips the mode. Going to password mode hides the SMS and captcha rows, shows
		// the password field and the change-password link, and sets the label to login_type_2_sms.
		// The next tap reverses all of this and sets login_type_2_password.
		btnLoginType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(btnTypeSms){
					btnLoginType.setText(R.string.login_type_2_sms);
					layoutSms.setVisibility(View.GONE);
					password.setVisibility(View.VISIBLE);
					btnChangePsw.setVisibility(View.VISIBLE);
					layoutCap.setVisibility(View.GONE);
				}else{
					btnLoginType.setText(R.string.login_type_2_password);
					layoutSms.setVisibility(View.VISIBLE);
					password.setVisibility(View.GONE);
					btnChangePsw.setVisibility(View.GONE);
					layoutCap.setVisibility(View.VISIBLE);
				}
				btnTypeSms = ! btnTypeSms;
			}
		});
		btnChangePsw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoChangePassword();				
			}
		});
		
		// The spaces separate the country name from its dialing code inside one TextView;
		// onActivityResult writes the same format.
		textCountryCode.setText(cityModel.getCityName()+"                    "+cityModel.getAreaCode());
		titleFragment=(TitleFragment)getSupportFragmentManager().findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.login_title));
		cancelButton=(ImageButton)this.findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton=(ImageButton)this.findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
		loginCallBack = new LoginCallBack(this);
		userService = new UserService(this);
		api = new ApiRest(this);
		personRegisterVo = new PersonRegisterVo();
		getSMSCode = (Button)findViewById(R.id.getSMSCode);
		sms_edit = (EditText)findViewById(R.id.sms_edit);
		getSmsCallBack = new GetSmsCallBack(this);
		// fromActivity is where a successful login navigates to; without an extras bundle it stays
		// null.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			fromActivity = bundle.getString("fromActivity");
		}
		getSMSCode.setOnClickListener(this);
		textCountryCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoCityListActivity();
			}
		});
		
		// A captcha image is fetched at start, and tapping the image fetches a new one under a new
		// id.
		loadImage(imageCap);
		imageCap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadImage(imageCap);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stopping the countdown keeps its ticks from touching the button after the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	private void gotoChangePassword(){
		gotoNextActivity(this.getClass().getName(), ForgetPasswordActivity.class.getName());
	}
	
	private void loadImage(ImageView image){
		// A fresh random UUID is made for each load, and Glide then fetches the captcha image for
		// that id into the view.
		cellidImage = UUID.randomUUID().toString();
		Log.e("kzq", "load cap image");
		Glide.with(this)
        .load("https://api.service.example/api/v4/get_captcha?cellid="+cellidImage)
        .into(image);
	}

	@Override
	public void onResume(){
		super.onResume();
		// These listeners are set on every resume, and each time new instances replace the
		// previous ones.
		login.setOnClickListener(buildLoginButtonClick());
		fp.setOnClickListener(buildFpButtonClick());
		register.setOnClickListener(buildRegisterButtonClick());
	}
	
	@Override	
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 0x1234 matches the request code used by gotoCityListActivity.
		switch (requestCode) {
			case 0x1234:
				if (data != null) {
					String cityName = data.getStringExtra("name");
					String cityAreaCode = data.getStringExtra("code");
					// The chosen country replaces the current one only when both the name and the
					// code came back; otherwise the previous choice stays.
					if(cityName != null && cityAreaCode !=null) {
						cityModel = new CityModel(cityName, cityAreaCode);
						textCountryCode.setText(cityModel.getCityName()+"                    "+cityModel.getAreaCode());
					}
				}
				break;
		}
	}
	
	private void gotoCityListActivity(){
		Intent intent = new Intent();
		intent.setClass(this, CountryCodeListActivity.class);
		this.startActivityForResult(intent, 0x1234);
	}
	
	private View.OnClickListener buildRegisterButtonClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				gotoNextActivity(LoginActivity.class.getName(), RegisterActivity.class.getName());
			}	
		};
	}
	
	private View.OnClickListener buildFpButtonClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				gotoNextActivity(LoginActivity.class.getName(), ForgetPasswordActivity.class.getName());
			}	
		};
	}
	
	private View.OnClickListener buildLoginButtonClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String countryCode = cityModel.getAreaCode();
				// +86 numbers go through validateMessage and all others through validateMessage1.
				// Both check that the phone is filled in and that the SMS code or password, per
				// mode, is not empty. Only after that is the progress dialog shown and handed to
				// LoginCallBack before the request is sent.
				if(countryCode.equalsIgnoreCase("+86")){
					
					boolean result = validateMessage();
					if(result){
						processDialog = ToolUtil.buildProgressDialog(LoginActivity.this);
						processDialog.show();
						// The second argument is the SMS code in SMS mode and the password
						// otherwise.
						LoginReqBean bean = buildPersonLoginRequestBean(username.getText().toString(), btnTypeSms?sms_edit.getText().toString():password.getText().toString());
						loginCallBack.setProgressDialog(processDialog);
						
						
						
						api.login(bean, loginCallBack);
					}
					
				}else{
					boolean result = validateMessage1();
					if(result){
						processDialog = ToolUtil.buildProgressDialog(LoginActivity.this);
						processDialog.show();
						LoginReqBean bean = buildPersonLoginRequestBean(username.getText().toString(), btnTypeSms?sms_edit.getText().toString():password.getText().toString());
						loginCallBack.setProgressDialog(processDialog);
						
						
						
						api.login(bean, loginCallBack);
					}
				}
			}	
		};
	}
	
	/**
	 * 组装登录请求参数.
	 * @param username
	 * @param password
	 * @return
	 * 			登录请求参数
	 */
	private LoginReqBean buildPersonLoginRequestBean(String username,String password){
		// The second argument goes to setSmsCode in SMS mode or to setPassword in password mode,
		// so only one of them is filled. The country code comes from the current cityModel, "+86"
		// by default.
		LoginReqBean bean = new LoginReqBean();
		bean.setUsername(username);
		if(btnTypeSms){
			bean.setSmsCode(password);
		}else{
			bean.setPassword(password);
		}
		bean.setCountryCode(cityModel.getAreaCode());
		return bean;
	}

	@Override
	public void onClick(View v) {
		// The checks before any SMS goes out, in order, are: the phone is not empty, the trimmed
		// captcha has exactly five characters, then a server captcha check using cellidImage. For
		// example, "abcd" has length 4 and only shows the write_cap hint. A server result
		// containing "true" leads to doGetSms; any other result, or a network error, shows the
		// captcha error dialog.
		if(v.getId() == R.id.getSMSCode ){
			if(TextUtils.isEmpty(username.getText().toString().trim())){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
						getString(R.string.register_phone_null)).show();
			}else{
				String cap = editCap.getText().toString().trim();
				if(cap.length() != 5){
					ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
							getString(R.string.write_cap)).show();
				}else{
					HttpClient4Server.verifyCaptcha(cellidImage, cap, new org.xutils.common.Callback.CommonCallback<String>() {

						@Override
						public void onSuccess(String result) {
							Log.e("kzq", result);
							if(result.contains("true")){
								doGetSms();
							}else{
								capError();
							}
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							capError();
								
						}

						@Override
						public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
						}

						@Override
						public void onFinished() {
						}
					});
				}
			}

		} 
	}
	
	private void capError(){
		ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
				getString(R.string.error_cap)).show();
	}
	
	private void doGetSms(){
		String countryCode = cityModel.getAreaCode();		
			// For +86, verifyOpt checks the phone and also stores it in personRegisterVo; other
			// countries get only the empty-phone check. Either way the SMS progress dialog is
			// created before getSmsCode, which passes it to GetSmsCallBack.
			if(countryCode.equalsIgnoreCase("+86")){
				
				boolean result = verifyOpt(R.id.getSMSCode);
				if(result){
					dialog = ToolUtil.buildProgressDialog(this);
					dialog.show();
					getSmsCode();
				}	
			}else{
				if(TextUtils.isEmpty(username.getText().toString().trim())){
					ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
							getString(R.string.register_phone_null)).show();
				} else{					
					dialog = ToolUtil.buildProgressDialog(this);
					dialog.show();
					getSmsCode();
				}
			}
	}
	
	/**
	 * 发送短信验证码
	 */
	public void  getSmsCode(){
		
		// A 60 s countdown ticking each second disables the button and shows the whole seconds
		// left; for example, 58999 ms becomes 58. onFinish re-enables the button with the resend
		// label. The timer starts before the request is sent, so the button stays locked whatever
		// the send result.
		timer = new CountDownTimer(60*1000, 1*1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				getSMSCode.setText(millisUntilFinished/1000 + "秒");
				getSMSCode.setTextColor(Color.parseColor("#999999"));
				getSMSCode.setEnabled(false);
			}

			@Override
			public void onFinish() {
				getSMSCode.setEnabled(true);
				getSMSCode.setText(R.string.login_text_resend);
				getSMSCode.setTextColor(Color.parseColor("#ff6671"));
			}
		};
		timer.start();
				// The request carries the trimmed phone and the same captcha text that was just
				// verified.
				SendSMSReqBean registerReqBean = new SendSMSReqBean();
				registerReqBean.setUsername(username.getText().toString().trim());
				registerReqBean.setCaptcha(editCap.getText().toString().trim());
				getSmsCallBack.setProgressDialog(dialog);
				api.sendSMS(registerReqBean, getSmsCallBack);
		
	}
	
	/**
	 * 注册/验证短信发送进行验证
	 * @param buttonId
	 */
	private boolean verifyOpt(int buttonId){
		// In this class verifyOpt is only called with getSMSCode, which needs just the phone; any
		// other id also requires a non-empty SMS code. A true result also records the phone in
		// personRegisterVo.
		if(buttonId == R.id.getSMSCode){
			if(TextUtils.isEmpty(username.getText().toString().trim())){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
						getString(R.string.register_phone_null)).show();
				return false;
			}else{
				personRegisterVo.setPhone(username.getText().toString().trim());
				return true;
			}
		}else{
			if(TextUtils.isEmpty(username.getText().toString().trim())){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
						getString(R.string.register_phone_null)).show();
				return false;
			}else if(TextUtils.isEmpty(sms_edit.getText().toString().trim())){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
						getString(R.string.register_sms_null)).show();
				return false;
			}else{
				personRegisterVo.setPhone(username.getText().toString().trim());
				return true;
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	/**
	 * 内部类.用户登录回调方法.
	 *
	 */
	private static class LoginCallBack extends ApiRestCallBack<Map<String, String>>{
		/**
		 * 弱引用,持有上下文(避免内存泄露)
		 */
		private WeakReference<LoginActivity> activityWeak;
		
		private LoginCallBack(LoginActivity activity){
			super(activity);
			activityWeak = new WeakReference<LoginActivity>(activity);
		}
		@Override
		public void onSucceed(BaseResBean<Map<String, String>> baseResBean) {
			final Map<String, String> map = baseResBean.getResultObj();
			// The work runs on the global thread pool because it writes the local user and
			// performs network syncs. The dialog dismiss and the navigation are called from that
			// thread, while the error dialog is posted back through runOnUiThread.
			GlobalThreadPoolUtil.execute( new Runnable(){
				@Override
				public void run() {
					String token = map.get("token");
					User user = new User();
					user.setUsername(activityWeak.get().username.getText().toString());
					// The stored password is whatever the active field held: the SMS code in SMS
					// mode, the password otherwise.
					user.setPassword((activityWeak.get().btnTypeSms? activityWeak.get().sms_edit : activityWeak.get().password).getText().toString());
					user.setToken(token);
					activityWeak.get().userService.createUser(user);
					SynchronizeService synchronizeService = new SynchronizeService((Context)activityWeak.get());
					// The sync steps form a chain: app config runs only after the full sync
					// succeeds, and papers info only after config succeeds. The first failure
					// leaves result false and skips the remaining steps.
					boolean result = synchronizeService.executeSyncAll(user.getToken());
					if(result){
						result = synchronizeService.executeSyncAppConfigInfo(user.getToken());
					}
					if(result){
						result=synchronizeService.executeSyncPapersInfo();
					}
					
					activityWeak.get().processDialog.dismiss();
					// On success, UnicornUtil.setUserInfo runs and the app navigates to
					// fromActivity; otherwise a server-error dialog with an OK button is shown.
					if(result){
						UnicornUtil.setUserInfo();
						activityWeak.get().gotoNextActivity(LoginActivity.class.getName(), activityWeak.get().fromActivity);
					}else{
						final LoginActivity activity = activityWeak.get();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToolUtil.buildAlertDialog((Context)activity, activity.getString(R.string.dialog_title_error),
										activity.getString(R.string.launcher_text_server_error),activity.getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												arg0.dismiss();
											}
										}).show();
							}
						});
					}
				}
			});
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
			// The dialog is dismissed and cleared only if it is still showing. Only code 401 shows
			// the login error dialog; other failure codes show nothing here.
			if(activityWeak.get().processDialog!=null&&activityWeak.get().processDialog.isShowing()){
				activityWeak.get().processDialog.dismiss();
				activityWeak.get().processDialog=null;
			}
			int code = baseResBean.getCode();
			if(code==401){
				ToolUtil.buildAlertDialog((Context)activityWeak.get(),activityWeak.get().getString(R.string.dialog_title_hint),activityWeak.get().getString(R.string.login_text_error)).show();
			}
		}
	}
	
	/**
	 * 获取短信验证码回调函数
	 *
	 */
	private class GetSmsCallBack extends ApiRestCallBack<Map<String, ?>>{
		private WeakReference<LoginActivity> activity;
		protected GetSmsCallBack(LoginActivity context) {
			super(context);
			activity = new WeakReference<LoginActivity>(context);
		}

		@Override
		public void onSucceed(BaseResBean<Map<String, ?>> baseResBean) {
			// The SMS progress dialog is closed and focus moves to the code field for typing the
			// received code.
			LoginActivity.this.cancleDialog(activity.get().dialog);
			sms_edit.setFocusable(true);
			sms_edit.requestFocus();
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
			// The countdown started in getSmsCode keeps running after a failed send; only the
			// dialog closes and a failure alert appears.
			LoginActivity.this.cancleDialog(activity.get().dialog);
			ToolUtil.buildAlertDialog(LoginActivity.this, getString(R.string.register_dialog_title),
					getString(R.string.register_sms_failure)).show();
		}
		
	}
	
	/**
	 * Returns true only when the phone is non-empty and the field for the current mode is
	 * non-empty; each failing case shows a hint dialog and returns false. For example, SMS mode
	 * with an empty code field shows register_pwd_null, and password mode with an empty password
	 * shows register_pwd_null2.
	 */
	public boolean validateMessage() {
		String usernameValue = username.getText().toString();
		String passwordValue = password.getText().toString();
		boolean flag = false;
		if(usernameValue == null ||usernameValue.length() == 0||usernameValue.equals("")) {
			flag = false;
			ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
					getString(R.string.register_phone_null))
					.show();
		}else{
			if(btnTypeSms){
				if(sms_edit==null || sms_edit.getText().length() ==0|| sms_edit.getText().toString().equals("")) {
					flag = false;
					ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
							getString(R.string.register_pwd_null))
							.show();
				} else {
					flag = true;
				}
			}
			if(!btnTypeSms){
				if(passwordValue == null ||passwordValue.length() == 0||passwordValue.equals("")) {
					flag = false;
					ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
							getString(R.string.register_pwd_null2))
							.show();
				} else {
					flag = true;
				}
			}
		}
		return flag;
	}
	/**
	 * Used for non-+86 numbers; it runs the same checks and shows the same dialogs as
	 * validateMessage.
	 */
	public boolean validateMessage1() {
		String usernameValue = username.getText().toString();
		String passwordValue = password.getText().toString();
		boolean flag = false;
		if(usernameValue == null ||usernameValue.length() == 0||usernameValue.equals("")) {
			flag = false;
			ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
					getString(R.string.register_phone_null))
					.show();
		}else{
			if(btnTypeSms){
				if(sms_edit==null || sms_edit.getText().length() ==0|| sms_edit.getText().toString().equals("")) {
					flag = false;
					ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
							getString(R.string.register_pwd_null))
							.show();
				} else {
					flag = true;
				}
			}
			if(!btnTypeSms){
				if(passwordValue == null ||passwordValue.length() == 0||passwordValue.equals("")) {
					flag = false;
					ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint),
							getString(R.string.register_pwd_null2))
							.show();
				} else {
					flag = true;
				}
			}
		}
		return flag;
	}
}

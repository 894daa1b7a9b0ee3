/*
 * Screen where the user enters a longest and a shortest cycle length, a last period date, a test
 * start date and a preferred daily test time, then starts a new cycle. Pressing the confirm button
 * checks the inputs and asks for confirmation. On confirmation modifyPerson uploads the client
 * info, and its success callback saves the values locally and calls eventReport. When that event
 * upload succeeds, a background thread syncs the test plan and test data, and a handler then
 * either opens the test home screen or exits the app. Picking a last period date while the start
 * date is empty asks the server for a default start date.
 */
package com.velnodor.suregna.controler.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.api.home.resbean.TestStartTimeResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.EntityStaticSource;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;

public class NewPeriodActivity extends BaseActivity implements View.OnClickListener{
	private EditText longCycle;
	private EditText shortCycle;
	private Button startNewPeriod;
	private UserInfoService userInfoService;
	private ApiRest api;//网络请求api
	private EventCallBack eventCallBack;
	/**
	 * Shared by the default start date request and the submit chain. The confirm button replaces
	 * it with a fresh dialog, while showData reuses the existing one when it is non-null.
	 */
	private ProgressDialog progressDialog;
	private TextView lastCycle;//最近一次例假
	private TextView startTestTime;//试管开始时间

	private TitleFragment titleFragment;
	private ImageButton cancelButton;
	private ImageButton morebutton;
	private ClientInfoCallBack clientInfoCallBack;
	//偏好测试时间部分
	private TextView testTime;//设置时间，用于提醒时间

	private TestStartTimeCallback testStartTimeCallback;

	private LinearLayout changeTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_period);
		longCycle = (EditText) findViewById(R.id.long_period_edit);
		shortCycle = (EditText) findViewById(R.id.short_period_edit);
		startNewPeriod = (Button) findViewById(R.id.yes);
		// 加载网络链接对象
		api = new ApiRest(this);
		eventCallBack = new EventCallBack(this);
		clientInfoCallBack = new ClientInfoCallBack(this);
		testStartTimeCallback = new TestStartTimeCallback(this);
		
		titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.mine_new_period));
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		lastCycle = (TextView) findViewById(R.id.new_period_edit);
		startTestTime = (TextView) findViewById(R.id.new_start_test_time);
		cancelButton.setImageResource(R.drawable.returnbutton);
		morebutton = (ImageButton) findViewById(R.id.morebutton);
		morebutton.setVisibility(View.GONE);
		testTime = (TextView) findViewById(R.id.test_time);
		changeTime = (LinearLayout) findViewById(R.id.change_time);

		// The stored preferred time is turned into the same text form that showTimeDialog writes,
		// so modifyPerson can convert it back with getHoreTimeReturnMinuteVal.
		if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getPreferTestTime() != null){
			long preferTestTime = BaseApplication.getUserInfo().getPreferTestTime();
			testTime.setText(ToolUtil.minuteValGetHoreTime((int)preferTestTime));
		}
		
		userInfoService = new UserInfoService(this);
		// Fills the cycle fields from the locally cached user record, and only for values that are
		// present.
		UserInfo userInfo = userInfoService.queryUserInfo();// 加载本地缓存数据
		if(userInfo.getMaxCycle() != null){
			longCycle.setText(userInfo.getMaxCycle().toString());
		}
		if(userInfo.getMinCycle() != null){
			shortCycle.setText(userInfo.getMinCycle().toString());
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are registered on each resume; setOnClickListener replaces the previous
		// listener, so repeated resumes do not stack handlers.
		startNewPeriod.setOnClickListener(this);
		lastCycle.setOnClickListener(this);
		startTestTime.setOnClickListener(this);
		changeTime.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 开启新的大例假周期
		case R.id.yes:
			// Checks run in order and stop at the first failure: longest not empty, shortest not
			// empty, longest not below shortest, last period chosen, then confirmation. For
			// example, longest 30 and shortest 28 gives s = 2 and passes; 26 and 28 gives -2 and
			// is rejected; equal values pass.
			if(longCycle.getText() == null || longCycle.getText().toString().isEmpty()){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "最长例假时间不能为空！").show();
				break;
			}
			if(shortCycle.getText() == null || shortCycle.getText().toString().isEmpty()){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "最短例假时间不能为空！").show();
				break;
			}
			int s = Integer.parseInt(longCycle.getText().toString()) - Integer.parseInt(shortCycle.getText().toString());
			if(s < 0){
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "最长例假周期不能小于最短例假周期").show();
				break;
			}
					
			// The field counts as unset when it is blank or still shows the R.string.menstruation
			// text, which showData writes back when a date is rejected as too old.
			if (lastCycle.getText().toString().trim().equals("") || lastCycle.getText().toString().trim().equals(getString(R.string.menstruation).trim())) {// 判断数据为空

				ToolUtil.buildAlertDialog(NewPeriodActivity.this, getString(R.string.dialog_title_hint), getString(R.string.menstruation_null)).show();
				break;
			}

			buildExectedDataDialog(getString(R.string.exceedDateShowDialogMsgComfirm));
			break;
		case R.id.new_period_edit:// 末次大例假时间
			showData();
			break;
		case R.id.new_start_test_time:// 本次大例假周期和第一次试管开始时间
			showStartTime();
			break;
		case R.id.change_time:// 设置偏好测试时间
			showTimeDialog();
			break;
		}

	}

	/**
	 * 提示用户继续还是暂时不用试管
	 */
	private void buildExectedDataDialog(String content) {
		// The negative button only dismisses. The positive button shows a new progress dialog,
		// which stays up until MenstruationSynHandler cancels it at the end of the chain.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_hint))
				.setMessage(content)
				.setNegativeButton(getString(R.string.temporarilyTimeNoTest),	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getString(R.string.continuteTimeTest),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = ToolUtil.buildProgressDialog(NewPeriodActivity.this);
						progressDialog.show();
						modifyPerson();
					}
				});
		builder.show();

	}
	
	/**
	 * 修改最近一次例假、和请求时间
	 */
	protected void modifyPerson() {
		// Converts the "HH:mm" text held by testTime into the int value the request carries.
		int Bleeding = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString());

		ChangeClientInfoReqBean modifyClientInfoReq = new ChangeClientInfoReqBean();
		
		modifyClientInfoReq.setLastBleeding(lastCycle.getText().toString().trim());//例假时间上报
		modifyClientInfoReq.setPreferTestTime(Bleeding);//请求时间
		
		clientInfoCallBack.setProgressDialog(progressDialog);
		api.modifyClientInfo(BaseApplication.getUser_2().getToken(), modifyClientInfoReq, clientInfoCallBack);			
	}


	/**
	 * Handles the client info update. On success it copies the screen's values into the
	 * application's cached UserInfo, persists it, and only then reports the event. loginSuccess
	 * re-runs modifyPerson, as the log text marks it as the token error path.
	 */
	private class ClientInfoCallBack extends ApiRestCallBack<ClientInfoResponse> {
		WeakReference<NewPeriodActivity> activity;

		protected ClientInfoCallBack(NewPeriodActivity activity) {
			super(activity);
			this.activity = new WeakReference<NewPeriodActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<ClientInfoResponse> baseRes) {
			// The last period text is parsed to a date, converted with fromBeijingZone, and turned
			// back into a timestamp for setLastCycle.
			String lastCyle = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(lastCycle.getText().toString())));
			//时间转换
			int preferTestTime = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString().trim());

			UserInfo userInfo = BaseApplication.getUserInfo();
			userInfo.setLastCycle(TimeUtil.getDateTime(lastCyle));//末次例假时间
			userInfo.setPreferTestTime((long)preferTestTime);
			// These fields passed the empty and ordering checks in onClick before the request was
			// sent.
			userInfo.setMaxCycle(Long.parseLong(longCycle.getText().toString()));
			userInfo.setMinCycle(Long.parseLong(shortCycle.getText().toString()));

			UserInfoService userInfoService = new UserInfoService(NewPeriodActivity.this);
			userInfoService.modifyUserInfo(userInfo);
			//上报事件
			eventReport();//请求检测接口
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseRes) {
			super.onFailure(baseRes);
		}

		@Override
		public void loginSuccess() {
			super.loginSuccess();
			Log.i("NewPeriodActivity", "开始新周期token error");
			modifyPerson();
		}
	}

	/**
	 * Builds the "bleeding" event with id "1". It carries the zone-converted last period date as
	 * createTime, the zone-converted start test date, both cycle lengths and the two test stages
	 * from EntityStaticSource, and posts it with the current token.
	 */
	private void eventReport() {
		String lastCyle = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(lastCycle.getText().toString())));
		String startTime = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(startTestTime.getText().toString())));
		String duaration = lastCycle.getText().toString();

		EventRequest eventRequest = new EventRequest();
		eventRequest.setEventId("1");
		eventRequest.setEventName("bleeding");//事件类型
		eventRequest.setCreateTime(lastCyle);//例假时间
		eventRequest.setStartTestDate(startTime);//试管开始时间
		eventRequest.setMinCycle(Integer.parseInt(shortCycle.getText().toString()));
		eventRequest.setMaxCycle(Integer.parseInt(longCycle.getText().toString()));
		String[] testTypes = {EntityStaticSource.TEST_STAGE_LAYEGG,EntityStaticSource.TEST_STAGE_EMBRYO};//检测阶段
		eventRequest.setTestTypes(testTypes);
		eventCallBack.setProgressDialog(progressDialog);
		api.buildEvent(BaseApplication.getUser_2().getToken(), eventRequest, eventCallBack);

	}

	/**
	 * On success it starts the sync thread, passing a handler built from the weakly held activity.
	 * loginSuccess repeats eventReport.
	 */
	private class EventCallBack extends ApiRestCallBack<UploadPictureResponse> {
		private WeakReference<NewPeriodActivity> activity;

		protected EventCallBack(NewPeriodActivity activity) {
			super(activity);
			this.activity = new WeakReference<NewPeriodActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<UploadPictureResponse> baseRes) {
			//同步测试计划到本地
			new MenstruationSynThread(activity.get(), new MenstruationSynHandler(activity.get())).start();
			String response = baseRes.getResult();
			LogUtil.e("事件上报response = ",response);
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseRes) {
			super.onFailure(baseRes);
		}

		@Override
		public void loginSuccess() {
			super.loginSuccess();
			Log.e("NewPeriodActivity", "事件上报token error");
			eventReport();
		}
	}

	/**
	 * Runs both sync calls one after the other, off the main thread, with the same token. The
	 * second call runs even when the first fails.
	 */
	private class MenstruationSynThread extends Thread {
		private Handler handler;
		private SynchronizeService synchronizeService;
		private Context context;
		public MenstruationSynThread(Context context, Handler handler) {
			this.synchronizeService = new SynchronizeService(context);
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			boolean boo1 = synchronizeService.executeSyncTestPlan(BaseApplication.getUser_2().getToken());
			boolean boo2 = synchronizeService.executeSyncTestData(BaseApplication.getUser_2().getToken());
			// arg1 is 0 only when both the plan sync and the data sync return true; any failure
			// sends 1.
			Message message = new Message();
			if(boo1 && boo2){
				message.arg1 = 0;//同步计划和检测数据成功
			}else{
				message.arg1 = 1;//同步失败
			}

			handler.sendMessage(message);
		}
	}
	/**
	 * Sends the converted last period string to the server. TestStartTimeCallback writes the
	 * returned date into startTestTime and hides progressDialog.
	 */
	protected void getDefaultStartTestTime(String lastCycle) {

		testStartTimeCallback.setProgressDialog(progressDialog);
		api.getDefaultStartTestTime(BaseApplication.getUser_2().getToken(), lastCycle, testStartTimeCallback);

	}
	/**
	 * Receives the sync result. It first cancels the progress dialog, then on 0 sets the alarm and
	 * moves from this screen to TestHomeActivity. On any other value it exits the app.
	 */
	@SuppressLint("HandlerLeak")
	private class MenstruationSynHandler extends Handler {

		WeakReference<NewPeriodActivity> activity;

		public MenstruationSynHandler(NewPeriodActivity activity) {
			this.activity = new WeakReference<NewPeriodActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			cancleDialog(progressDialog);
			int arg1 = msg.arg1;
			if(arg1 == 0){
				ToolUtil.sendAlarm(activity.get());
				gotoNextActivity(NewPeriodActivity.class.getName(), TestHomeActivity.class.getName());
			}else{
				exitAPP();
			}
		}

	}

	/**
	 * The empty onStop override replaces DatePickerDialog's own stop handling, so nothing from the
	 * parent runs when the dialog stops.
	 */
	private class MyDatePickerDialog extends DatePickerDialog {

		public MyDatePickerDialog(Context context, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onStop() {
		}
	}

	/**
	 * Opens a date picker starting at today's date. A pick is accepted only if it is later than
	 * now minus EGG_QUALITY_TIMEOUT_FLAG days and not after the start of today.
	 */
	private void showData() {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new MyDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {// 注册一个获取结果的监听器
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						long outTime = AppConfig.EGG_QUALITY_TIMEOUT_FLAG * DateUtils.DAY_IN_MILLIS;
						// monthOfYear is zero-based and nothing is zero-padded, so month 0, day 7
						// gives "...-1-7".
						String dateString = year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth;
						long chooiceTime = ToolUtil.getDateTolong(dateString);
						if (chooiceTime > System.currentTimeMillis() - outTime) {
							// Builds today's midnight timestamp, so any pick after the start of
							// the current day is refused as a future date.
							String nowTimeStr = ToolUtil.getDateToString(System.currentTimeMillis()) + " 00:00:00";
							long now = TimeUtil.getDateTime(nowTimeStr);
							if (chooiceTime > now) {
								Toast.makeText(getApplicationContext(), "不能选择未来时间",Toast.LENGTH_SHORT).show();
								return;
							}

							lastCycle.setText(dateString);
							lastCycle.setTextColor(Color.BLACK);
							// The default start date is requested only while the start test field
							// is empty, so a date the user already chose is never overwritten.
							if (null == startTestTime.getText() || startTestTime.getText().toString().isEmpty()) {
								if (progressDialog == null) {
									progressDialog = ToolUtil.buildProgressDialog(NewPeriodActivity.this);
								}
								progressDialog.show();
								String lastCyle = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(dateString)));
								getDefaultStartTestTime(lastCyle);
							}

						} else {
							// Restoring the placeholder makes onClick treat the last period as
							// unset.
							lastCycle.setText(getString(R.string.menstruation));
							Toast.makeText(getApplicationContext(), "末次例假时间太过久远",Toast.LENGTH_SHORT).show();
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),

				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Unlike showData, it applies no range check; any picked date is written as year-month-day
	 * with the month shifted from zero-based.
	 */
	private void showStartTime() {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new MyDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						long outTime = AppConfig.EGG_QUALITY_TIMEOUT_FLAG * DateUtils.DAY_IN_MILLIS;
						String dateString = year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth;

							startTestTime.setText(dateString);
							startTestTime.setTextColor(Color.BLACK);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 初始化时间选择器
	 */
	protected void showTimeDialog(){

		// The 24-hour picker starts at the current time. Each part is zero-padded, so hour 7 and
		// minute 5 give "07:05".
		final Calendar calendar = Calendar.getInstance();
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				testTime.setText(new StringBuilder().append((hour < 10) ? "0" + hour : hour).append(":").append((minute < 10) ? "0" + minute : minute));
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		timePickerDialog.setCanceledOnTouchOutside(false);

		timePickerDialog.setTitle("设置时间");
		timePickerDialog.show();
	}

	/**
	 * Receives the server's default start date. A non-empty result is cut at the first space,
	 * which keeps only the date part in startTestTime. The progress dialog is hidden on both
	 * success and failure.
	 */
	private class TestStartTimeCallback extends ApiRestCallBack<TestStartTimeResponse> {
		WeakReference<NewPeriodActivity> activity;

		protected TestStartTimeCallback(NewPeriodActivity activity) {
			super(activity);
			this.activity = new WeakReference<NewPeriodActivity>(activity);
		}

		@Override
		public void onSuccess(BaseResBean<TestStartTimeResponse> baseRes) {
			super.onSuccess(baseRes);
			TestStartTimeResponse res = baseRes.getResultObj();
			if(res != null && !res.getStartTestDate().isEmpty()){
				String time = res.getStartTestDate().split(" ")[0];
				activity.get().startTestTime.setText(time);
			}
			// hide keeps the same dialog object in progressDialog, so showData can show it again
			// on the next default start date request.
			activity.get().progressDialog.hide();
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseRes) {
			super.onFailure(baseRes);
			activity.get().progressDialog.hide();
		}

	}
}

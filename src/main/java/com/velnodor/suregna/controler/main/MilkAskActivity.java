/*
 * Collects a last-cycle date and a preferred daily test time, asks the user to confirm, then
 * reports a "born" event and syncs test data before opening the test home screen. initView reads
 * the milk test type and fills in the preferred time from the stored user info, and onResume
 * attaches the click listeners. On confirm, one shared progressDialog passes through the event
 * callback into a background sync thread and its handler. The handler dismisses it, then either
 * schedules the alarm and opens TestHomeActivity or exits the app. A second path, modifyPerson,
 * saves client info remotely and locally, then reports a "bleeding" event through the same event
 * callback.
 */
package com.velnodor.suregna.controler.main;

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
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.EntityStaticSource;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * All screen state lives in fields shared by click handlers, picker dialogs and the inner callback
 * classes; those inner classes are non-static, so they read and write these fields directly as
 * well as through their weak references.
 */
public class MilkAskActivity extends BaseActivity implements View.OnClickListener {
	private ClientInfoCallBack clientInfoCallBack;
	private ApiRest apiRest;
	private TextView testTime;
	private EditText lastCycle;
	private LinearLayout time;
	private Button confirm;
	private ImageView Close;
	private EventCallBack eventCallBack;
	private TitleFragment titleFragment;
	private ImageButton closeButton;
	private ImageButton morebutton;
	private ImageButton cancelButton;
	private ImageButton seekingButton;

	private List<TestPlanResult> resultPlans;
	private BaseTestType testType;
	private TextView startTestTime;
	private TestStartTimeCallback testStartTimeCallback;
	/**
	 * Created when the user confirms, handed to each callback before its request is sent, and
	 * dismissed and set to null by the sync handler once syncing finishes.
	 */
	private ProgressDialog progressDialog;
	private TextView OocyTime;
	private TextView ovuTime;

	private boolean isSyncAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oocytes);
		initView();
	}
	 @Override
	protected void onResume() {
		super.onResume();
		setListener();
	}

	private void setListener() {
		time.setOnClickListener(this);
		startTestTime.setOnClickListener(this);
		lastCycle.setOnClickListener(this);
		confirm.setOnClickListener(this);
		Close.setOnClickListener(this);
	}

	/**
	 * Assigns every view that setListener uses, so it must run first; onCreate calls it before the
	 * activity reaches onResume.
	 */
	private void initView() {
		apiRest = new ApiRest(this);
		eventCallBack = new EventCallBack(this);
		clientInfoCallBack = new ClientInfoCallBack(this);
		// The home card's milk entry opens this screen.
		testType = BaseApplication.getTestTypeMap().get("milk");

		Close = (ImageView) findViewById(R.id.close);
		testTime = (TextView) findViewById(R.id.test_time);
		startTestTime = (TextView) findViewById(R.id.menstruation_test_time);
		lastCycle = (EditText) findViewById(R.id.menstruation);
		time = (LinearLayout) findViewById(R.id.change_time);
		confirm = (Button) findViewById(R.id.ok_btn);
		OocyTime = (TextView) findViewById(R.id.oocy_time);
		ovuTime = (TextView) findViewById(R.id.ovu_time);
		// The stored preferred time is an int minute value that ToolUtil turns into display text;
		// with no user info or no stored time the layout's default text stays, and modifyPerson
		// later converts the shown text back to minutes.
		if (BaseApplication.getUserInfo() != null
				&& BaseApplication.getUserInfo().getPreferTestTime() != null) {
			long time = BaseApplication.getUserInfo().getPreferTestTime();
			String dateForGenerateSerial = ToolUtil
					.minuteValGetHoreTime((int) time);
			testTime.setText(dateForGenerateSerial);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_time:
			showTimeDialog();
			break;

		case R.id.menstruation_test_time:
			showStartTime();
			break;
		case R.id.close:
			onBackPressed();
			break;
		case R.id.menstruation:
			showData();
			break;

		case R.id.ok_btn:
			// trim makes a whitespace-only field count as empty, so the alert shows and no request
			// is made.
			if (lastCycle.getText().toString().trim().equals("")) {
				ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getString(R.string.menstruation_null_milk)).show();
				return;
			}
			// No network work starts here; everything waits for the positive button of the
			// confirmation dialog.
			buildExectedDataDialog(getString(R.string.exceedDateShowDialogMsgComfirm1));
			break;

		default:
			break;
		}
	}
	
	private void buildExectedDataDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_hint))
				.setMessage(msg)
				.setNegativeButton(getString(R.string.temporarilyTimeNoTest), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getString(R.string.continuteTimeTest), new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The progress dialog must exist before reportBornEvent, because that method hands
    			// it to eventCallBack for the whole request.
    			progressDialog = ToolUtil.buildProgressDialog(MilkAskActivity.this);
    			progressDialog.show();
    			reportBornEvent();
    		}
    	});
    	builder.show();
	}

	/**
	 * Reads the displayed "HH:mm" text back into minutes, the reverse of the conversion in
	 * initView, and sends the picker's date text unchanged as the last bleeding value.
	 */
	protected void modifyPerson() {
		int testTime = ToolUtil.getHoreTimeReturnMinuteVal(this.testTime.getText()
				.toString());
		ChangeClientInfoReqBean requestBody = new ChangeClientInfoReqBean();
		requestBody.setLastBleeding(lastCycle.getText().toString().trim());
		requestBody.setPreferTestTime(testTime);
		clientInfoCallBack.setProgressDialog(progressDialog);
		apiRest.modifyClientInfo(BaseApplication.getUser_2().getToken(),
				requestBody, clientInfoCallBack);
	}

	protected void reportBornEvent() {
		// Appending midnight turns the picked date into a full timestamp string that TimeUtil can
		// parse to milliseconds, which is then formatted back as the event's create time.
		String milkDate = lastCycle.getText().toString().trim() + " 00:00:00";
		long lastCycleTime = TimeUtil.getDateTime(milkDate);
		EventRequest eventRequest = new EventRequest();
		eventRequest.setEventId("1");
		eventRequest.setEventName("born");
		eventRequest.setCreateTime(TimeUtil.getDateTime(lastCycleTime));
		// The same six test stages are sent by the "bleeding" event in ClientInfoCallBack.
		eventRequest.setTestTypes(new String[] { EntityStaticSource.TEST_STAGE_SPERM,
				EntityStaticSource.TEST_STAGE_MALE_FSH,
				EntityStaticSource.TEST_STAGE_EGG_QUALITY,
				EntityStaticSource.TEST_STAGE_LAYEGG,
				EntityStaticSource.TEST_STAGE_PREGNANT,
				EntityStaticSource.TEST_STAGE_EMBRYO });
		eventCallBack.setProgressDialog(progressDialog);
		apiRest.buildEvent(BaseApplication.getUser_2().getToken(),eventRequest, eventCallBack);
	}

	protected void showTimeDialog() {
		Calendar calendar = Calendar.getInstance();
		TimePickerDialog time = new TimePickerDialog(this,
				R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Pads single digits, so hour 7 and minute 5 become "07:05" while 14 and
						// 30 give "14:30", matching what getHoreTimeReturnMinuteVal later parses.
						testTime.setText((hourOfDay < 10 ? "0" + hourOfDay
								: hourOfDay)
								+ ":"
								+ (minute < 10 ? "0" + minute : minute));

					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		time.setCanceledOnTouchOutside(false);
		time.setTitle("设置时间");
		time.show();
	}

	private void showData() {
		Calendar calendar = Calendar.getInstance();
		MyDatePickerDialog myDatePickerDialog = new MyDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, hence the +1; month and day are not padded,
						// so index 2 and day 5 give "Y-3-5".
						String genderTime = year + "-" + (monthOfYear + 1)
								+ "-" + dayOfMonth;
						long dateToLong = ToolUtil.getDateTolong(genderTime);
						// Today's date at midnight is the cutoff: any day after today is rejected
						// with a toast, while today and earlier days are accepted.
						long currentTime = TimeUtil.getDateTime(ToolUtil
								.getDateToString(System.currentTimeMillis())
								+ " 00:00:00");
						if (dateToLong > currentTime) {
							Toast.makeText(getApplicationContext(), "不能选择未来时间", Toast.LENGTH_SHORT).show();
						} else {
							lastCycle.setText(genderTime);
							lastCycle.setTextColor(Color.BLACK);
						}
					}
				}, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH),
				calendar.get(calendar.DATE));
		myDatePickerDialog.setCanceledOnTouchOutside(false);
		myDatePickerDialog.show();
	}

	/**
	 * Sends the milk date to the server; TestStartTimeCallback then writes the returned default
	 * start date into startTestTime.
	 */
	protected void getDefaultStartTestTime(String milkDate) {
		testStartTimeCallback.setProgressDialog(progressDialog);
		apiRest.getDefaultStartTestTime(BaseApplication.getUser_2().getToken(), milkDate, testStartTimeCallback);
	}

	private void showStartTime() {
		Calendar calendar = Calendar.getInstance();
		MyDatePickerDialog myDatePickerDialog = new MyDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						
						int EGG_QUALITY_TIMEOUT_FLAG = AppConfig.EGG_QUALITY_TIMEOUT_FLAG;
						
						// Unlike showData, this picker writes the chosen date with no future-date
						// check.
						String startT = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						startTestTime.setText(startT);
						startTestTime.setTextColor(Color.BLACK);

					}
				}, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH),
				calendar.get(calendar.DATE));
		myDatePickerDialog.setCanceledOnTouchOutside(false);
		myDatePickerDialog.show();
	}

	/**
	 * Parses the given day, moves it forward one day for the "egg_quality" test type or seven days
	 * otherwise, and returns it as yyyy-MM-dd. Calendar is lenient by default, so day 28 plus 7
	 * rolls over into the next month instead of failing.
	 */
	public String getSpecifiedDayAfter(String specifiedDay) {
		Calendar c = Calendar.getInstance();
		Date date = null;
		try {
			date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.setTime(date);
		int day = c.get(Calendar.DATE);
		if (testType.getTestTypeEnName().equals("egg_quality")) {
			c.set(Calendar.DATE, day + 1);
		} else {
			c.set(Calendar.DATE, day + 7);
		}

		String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		return dayAfter;
	}

	/**
	 * Holds the activity through a weak reference for its own use, while also handing the activity
	 * to the base callback.
	 */
	private class EventCallBack extends
			ApiRestCallBack<UploadPictureResponse> {
		private WeakReference<MilkAskActivity> activity;

		protected EventCallBack(MilkAskActivity activity) {
			super(activity);
			this.activity = new WeakReference<MilkAskActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<UploadPictureResponse> result) {
			// The sync runs on a new thread, and its result comes back through a handler, which
			// keeps the progress dialog on screen until the handler dismisses it.
			new MenstruationSynThread(activity.get(),new MenstruationSynHandler(activity.get())).start();
			LogUtil.e("事件上报response = ", result.getResult());
		}
	}

	private class ClientInfoCallBack extends ApiRestCallBack<ClientInfoResponse> {
		WeakReference<MilkAskActivity> activity;

		protected ClientInfoCallBack(MilkAskActivity activity) {
			super(activity);
			this.activity = new WeakReference<MilkAskActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<ClientInfoResponse> responseBean) {
			// Recomputes the last-cycle timestamp and minute value from the current field text,
			// not from the values sent in modifyPerson.
			String milkDate = lastCycle.getText().toString().trim() + " 00:00:00";
			Long lastCycleTime = TimeUtil.getDateTime(milkDate);
			String testTimes = testTime.getText().toString().trim();
			int hoursVal = ToolUtil.getHoreTimeReturnMinuteVal(testTimes);
			
			// When global user info exists, that same object is changed and saved; otherwise a new
			// UserInfo carrying only these two fields is saved.
			UserInfo userInfo = null;
			if (BaseApplication.getUserInfo() != null) { 
				userInfo = BaseApplication.getUserInfo(); 
			}else {
				userInfo = new UserInfo();
			}
			userInfo.setLastCycle(lastCycleTime);
			userInfo.setPreferTestTime(Long.valueOf(hoursVal));
			UserInfoService userinfoService = new UserInfoService(MilkAskActivity.this);
			if (BaseApplication.getUserInfo() != null) { 
				BaseApplication.getUserInfo().getLastCycle();
			}
			userinfoService.modifyUserInfo(userInfo);

			long value = TimeUtil.getDateTime(milkDate);
			String strdateStr = startTestTime.getText().toString();
			// The start date text is parsed and re-formatted through TimeUtil before being
			// converted with fromBeijingZone for the request.
			strdateStr = TimeUtil.getDateTime(TimeUtil.getDate(strdateStr));
			long startTime = TimeUtil.getDateTime(strdateStr);
			String startTimes = TimeUtil.fromBeijingZone(startTime);

			// 立即上报新事件
			EventRequest eventRequest = new EventRequest();
			eventRequest.setEventId("1");
			eventRequest.setEventName("bleeding");
			eventRequest.setCreateTime(TimeUtil.getDateTime(value));
			eventRequest.setStartTestDate(startTimes);
			eventRequest.setTestTypes(new String[] { EntityStaticSource.TEST_STAGE_SPERM,
					EntityStaticSource.TEST_STAGE_MALE_FSH,
					EntityStaticSource.TEST_STAGE_EGG_QUALITY,
					EntityStaticSource.TEST_STAGE_LAYEGG,
					EntityStaticSource.TEST_STAGE_PREGNANT,
					EntityStaticSource.TEST_STAGE_EMBRYO });
			eventCallBack.setProgressDialog(progressDialog);
			apiRest.buildEvent(BaseApplication.getUser_2().getToken(),eventRequest, eventCallBack);
		}
	}

	/**
	 * Keeps the context it gets from EventCallBack, which may be null if the activity was already
	 * collected by then.
	 */
	private class MenstruationSynThread extends Thread {
		private Context context;
		private SynchronizeService synchronizeService;
		private Handler handler;

		public MenstruationSynThread(Context context,Handler handler) {
			synchronizeService = new SynchronizeService(context);
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			/**
			 * 同步成功 arg1 为0，失败为1
			 */
			boolean sync1 = synchronizeService.executeSyncTestData(BaseApplication.getUser_2().getToken());

			// Only the result flag travels in the message; all UI work happens in
			// MenstruationSynHandler.
			Message msg = new Message();
			if (sync1 == true) {
				msg.arg1 = 0;
			}else {
				msg.arg1 = 1;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so messages are delivered on the looper of
	 * the thread that creates it inside EventCallBack.onSucceed.
	 */
	private class MenstruationSynHandler extends Handler {
		WeakReference<MilkAskActivity> activity;

		public MenstruationSynHandler(MilkAskActivity activity) {
			this.activity = new WeakReference<MilkAskActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Setting the field to null after dismissal means a later confirm builds a fresh
			// dialog instead of reusing this one.
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (msg.arg1 == 0) {
				//设置定时器
				ToolUtil.sendAlarm(activity.get());
				//跳转到测试页面
				gotoNextActivity(MilkAskActivity.class.getName(), TestHomeActivity.class.getName());
			}else {
				exitAPP();
			}
		}
	}

	private class TestStartTimeCallback extends
			ApiRestCallBack<TestStartTimeResponse> {
		WeakReference<MilkAskActivity> activity;

		protected TestStartTimeCallback(MilkAskActivity activity) {
			super(activity);
			this.activity = new WeakReference<MilkAskActivity>(activity);
		}

		@Override
		public void onSuccess(BaseResBean<TestStartTimeResponse> resBean) {
			super.onSuccess(resBean);
			TestStartTimeResponse resultObj = resBean.getResultObj();
			// The server date may carry a time part after a space; only the first token is kept,
			// so "D T" shows as "D".
			if (resultObj != null && !resultObj.getStartTestDate().isEmpty()) {
				String defaultStartTestTime = resultObj.getStartTestDate();
				String[] split = defaultStartTestTime.split(" ");
				String defaultTime = split[0];
				activity.get().startTestTime.setText(defaultTime);
			}
			// The dialog is hidden, not dismissed, on both success and failure.
			activity.get().progressDialog.hide();
		}
		@Override
		public void onFailure(BaseResBean<Map<String, String>> resBean) {
			super.onFailure(resBean);
			activity.get().progressDialog.hide();
		}
	}

	/**
	 * Overrides onStop with an empty body, so none of the base DatePickerDialog's onStop work runs
	 * when these pickers stop.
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
}

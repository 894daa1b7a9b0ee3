/*
 * Collects the last period start date, a preferred daily test time, the cycle length and a
 * confirmation checkbox, then validates them and shows two confirmation dialogs in turn.
 * Confirming the second dialog posts a "pregnant" event through ApiRest. When the post succeeds, a
 * background thread syncs the test plan, test data and client info. A handler then dismisses the
 * progress dialog and either schedules alarms and opens TestHomeActivity or exits the app. The
 * shared dialog field carries one progress dialog from the request that shows it to the handler
 * that dismisses it.
 */
package com.velnodor.suregna.controler.main;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.activity.DialogHcgMsgConfirm;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.dialog.DialogHcgFirstTest;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.EntityStaticSource;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PregnantAskActivity extends BaseActivity implements View.OnClickListener{

	private CheckBox checkbox;
	private TextView testTime;
	private TextView changeTestTime;
	private Button ok;
	private EditText lastCycle;
	private EditText menstrualCycleDays;
	private ImageView close;

	
	private ApiRest apiRest;
	/**
	 * Progress dialog shown while a request runs. It is replaced on each upload, handed to the
	 * callbacks, and cleared by MenstruationSynHandler after dismissal.
	 */
	private ProgressDialog dialog;
	private EventCallBack eventCallBack;
	private ClientInfoCallBack clientInfoCallBack;
	private SynchronizeService synchronizeService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_embryo_ask_2_6_8);
		TitleFragment titleFragment = (TitleFragment) this.getSupportFragmentManager().findFragmentById(R.id.title);
		titleFragment.setTitleContent(getString(R.string.embryo_ask_title));
		titleFragment.setBackground(R.color.embryo_title_color);
		ImageButton btn = (ImageButton) findViewById(R.id.morebutton);
		btn.setVisibility(View.GONE);
		ok = (Button) findViewById(R.id.ok);
		testTime = (TextView) findViewById(R.id.test_time);
		lastCycle = (EditText) findViewById(R.id.menstruation);
		menstrualCycleDays = (EditText) findViewById(R.id.menstrual_cycle);
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		apiRest = new ApiRest(this);
		eventCallBack = new EventCallBack(this);
		clientInfoCallBack = new ClientInfoCallBack(this);
		ok.setOnClickListener(this);
		lastCycle.setOnClickListener(this);
		testTime.setOnClickListener(this);
		synchronizeService = new SynchronizeService(this);
	}
	
	/**
	 * Shakes the checkbox to draw attention to it. It moves 20 px sideways over 500 ms, and
	 * CycleInterpolator(3) turns that into three back-and-forth swings ending at the start
	 * position.
	 */
	private void showCheckAnimation(){
		TranslateAnimation mAnimation = new TranslateAnimation(0, +20, 0, 0);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new CycleInterpolator(3));
		checkbox.startAnimation(mAnimation);
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ok:
			// Checks run in a fixed order, and only the first missing field gets a toast: last
			// period date, then test time, then cycle length.
			if(lastCycle.getText()==null||lastCycle.getText().toString().isEmpty()){
				Toast.makeText(this, R.string.embryo_ask_toast_1, Toast.LENGTH_SHORT).show();
			}else if(testTime.getText()==null||testTime.getText().toString().isEmpty()){
				Toast.makeText(this, R.string.embryo_ask_toast_2, Toast.LENGTH_SHORT).show();
			}else if(menstrualCycleDays.getText()==null||menstrualCycleDays.getText().toString().isEmpty()){
				Toast.makeText(this, R.string.embryo_ask_toast_3, Toast.LENGTH_SHORT).show();
			}
			else{
				// The checkbox must be ticked before anything is sent; otherwise the user gets a
				// shake and a toast.
				if(!checkbox.isChecked()){
					showCheckAnimation();
					Toast.makeText(this, R.string.embryo_ask_toast_6, Toast.LENGTH_SHORT).show();
				}
				else{
					String menstrualCycle = menstrualCycleDays.getText().toString();
					if(menstrualCycle==null||menstrualCycle.isEmpty()){
						Toast.makeText(this, R.string.embryo_ask_toast_3, Toast.LENGTH_SHORT).show();
						break;
					}
					int menstrualVal = Integer.parseInt(menstrualCycle);
					// Accepts cycle lengths from 16 to 99 days inclusive. For example, 28 passes
					// and 15 or 100 shows the same toast as an empty field.
					if(menstrualVal<16||menstrualVal>99){
						Toast.makeText(this, R.string.embryo_ask_toast_3, Toast.LENGTH_SHORT).show();
						break;
					}
					showHcgConfirmDialog();
				}
			}	
			break;
			case R.id.menstruation:
				showData();
			break;
		case R.id.test_time:
			showTimeDialog();
			break;
		default:
			break;
		}
		
	}

	private void showHcgConfirmDialog() {
		// Computes the pregnancy age in days from the cycle length, the stored last-period date
		// and the current time.
		int days = UserUtil.getDaysOfPregnancyByCycle(Integer.parseInt(menstrualCycleDays.getText()
				.toString().trim()), new Date(TimeUtil.getDate(lastCycle.getText()
				.toString())), new Date());
		// Splits the day count into weeks and remaining days. For example, 38 days is shown as 5
		// and 3.
		String msg=String.format(getString(R.string.embryo_ask_dialog_text_days), days / 7,days % 7);
		boolean isEnable = true;
		// Below 25 days the confirm text is disabled, so the flow cannot reach the next dialog.
		if(days<25)isEnable=false;
		new DialogHcgMsgConfirm(this).setTitle(msg).enableConfirmText(isEnable)
                .setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showHcgFirstTestDialog();
			}
		}).show();
	}
	
	private void showHcgFirstTestDialog() {
        new DialogHcgFirstTest(this).setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uploadInfo();
			}
		}).show();
	}
	
	@SuppressWarnings("deprecation")
	public int getTimeDistance(Date beginDate, Date endDate) {
		Calendar beginCalendar = Calendar.getInstance();
		beginCalendar.setTime(beginDate);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(endDate);

		long beginTimeLong = beginCalendar.getTime().getTime();
		long endTimeLong = endCalendar.getTime().getTime();
		long diff = endTimeLong - beginTimeLong;
		int days = (int) (diff / (1000 * 60 * 60 * 24));

		// Example: a begin at 10:00 on the 1st and an end at 09:00 on the 3rd differ by about 1.96
		// days, which truncates to 1. Moving the end back 2 days lands on the 1st, so the method
		// returns 2. With an end at 12:00, the difference truncates to 2, stepping back 3 days
		// misses the 1st, and the method still returns 2.
		endCalendar.add(Calendar.DATE, -days);
		endCalendar.add(Calendar.DATE, -1);

		if (beginCalendar.get(Calendar.DAY_OF_MONTH) == endCalendar.get(Calendar.DAY_OF_MONTH)) {
			days += 1;
		} else {
			days += 0;
		}
		return days;
	}

	private void showData() {
		Calendar c=Calendar.getInstance();
		DatePickerDialog datePickerDialog = new MyDatePickerDialog(PregnantAskActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, hence the +1. The string is built without zero
				// padding, as year-month-day.
				String date=year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
				long dateTolong = ToolUtil.getDateTolong(date);
				// The chosen date must fall within the last 270 days. The L suffix makes the
				// product long, because 270 days in milliseconds (23,328,000,000) exceeds the int
				// range.
				if(dateTolong>System.currentTimeMillis()-270*24*60*60*1000L){
					// A date after the start of today is rejected with its own toast. Any date
					// earlier today or before is written into the field.
					if(dateTolong>TimeUtil.getDateTime(ToolUtil.getDateToString(System.currentTimeMillis())+" 00:00:00")){
						Toast.makeText(getApplicationContext(), R.string.embryo_ask_toast_4, Toast.LENGTH_SHORT).show();
					}else{
						lastCycle.setText(date);
					}
				}else{
					Toast.makeText(getApplicationContext(), R.string.embryo_ask_toast_5, Toast.LENGTH_SHORT).show();
				}
				
				
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setCanceledOnTouchOutside(false);
		datePickerDialog.show();
	}
	
/**
 * Date dialog used for the period date. Its onStop is replaced by an empty body, so nothing from
 * DatePickerDialog.onStop runs when it stops.
 */
private class MyDatePickerDialog extends DatePickerDialog {

		public MyDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onStop() {
		}
	}
	
	/**
	 * Opens a 24-hour time picker that starts at the current time.
	 */
	protected void showTimeDialog() {
		Calendar calendar=Calendar.getInstance();
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker arg0, int h, int m) {
				// Zero-pads both parts, so hour 7 and minute 5 become "07:05". The test time is
				// later parsed back from this text.
				testTime.setText((h<10?"0"+h:h)+":"+(m<10?"0"+m:m));
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.setTitle(R.string.embryo_ask_dialog_title_time);
        timePickerDialog.show();
	}
	
	/**
	 * Sends the event request built from the form. The progress dialog is shown here and passed to
	 * eventCallBack, which closes it through the sync path.
	 */
	private void uploadInfo() {
		dialog = ToolUtil.buildProgressDialog(this);
		dialog.show();
		String lastCycleStr = lastCycle.getText().toString();
		// Parses the period date text, converts it to a time value, and passes that through
		// TimeUtil.fromBeijingZone before it becomes the event's create time.
		String lastCycleBeijingStr = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil
				.getDate(lastCycleStr)));
		// Converts the "HH:mm" test time into a single value using ToolUtil.
		int horeTime = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString());
		EventRequest eventRequest = new EventRequest();
		eventRequest.setEventId("2");
		eventRequest.setEventName("pregnant");
		eventRequest.setCreateTime(lastCycleBeijingStr);
		eventRequest.setCommonCycle(Integer.parseInt(menstrualCycleDays.getText().toString()));
		// The regular-period flag is copied only when local user info exists; otherwise the
		// request leaves it unset.
		if(BaseApplication.getUserInfo()!=null){
			eventRequest.setRegularPeriod(BaseApplication.getUserInfo().isRegularPeriod());
		}
		// Asks for both test stages in this event.
		eventRequest.setTestTypes(new String[] { EntityStaticSource.TEST_STAGE_LAYEGG,
				EntityStaticSource.TEST_STAGE_EMBRYO });
		eventCallBack.setProgressDialog(dialog);
		Log.e("HTTW", "uploadInfo: " + JSON.toJSONString(eventRequest));
		apiRest.buildEvent(BaseApplication.getUser_2().getToken(), eventRequest, horeTime,
				eventCallBack);
	}
	
	/**
	 * Sends only the preferred test time as a client-info change. Its success continues in
	 * ClientInfoCallBack, which then builds the event.
	 */
	private void createTestPlan() {
		dialog = ToolUtil.buildProgressDialog(this);
		dialog.show();
		int horeTime = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString());
		ChangeClientInfoReqBean changeClientInfoReqBean = new ChangeClientInfoReqBean();
		changeClientInfoReqBean.setPreferTestTime(horeTime);
		clientInfoCallBack.setProgressDialog(dialog);
		apiRest.modifyClientInfo(BaseApplication.getUser_2().getToken(), changeClientInfoReqBean,
				clientInfoCallBack);
	}
	
	/**
	 * Runs on the looper of the thread that created it and receives the outcome of
	 * MenstruationSynThread.
	 */
	private class MenstruationSynHandler extends Handler {
		WeakReference<PregnantAskActivity> activity;

		public MenstruationSynHandler(PregnantAskActivity activity) {
			this.activity = new WeakReference<PregnantAskActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Closes and clears the progress dialog before acting on the result, so a later
			// request starts with a fresh one.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// An arg1 of 0 means the client-info sync succeeded: alarms are scheduled and the app
			// moves on to TestHomeActivity. Any other value exits the app.
			if (msg.arg1 == 0) {
				ToolUtil.sendAlarm(activity.get());
				gotoNextActivity(PregnantAskActivity.class.getName(), TestHomeActivity.class.getName());
			} else {
				exitAPP();
			}
		}
	}

	/**
	 * Runs the network syncs off the UI thread and reports the result to the handler.
	 */
	private class MenstruationSynThread extends Thread {

		private SynchronizeService synchronizeService;
		private Context context;
		private Handler handler;

		public MenstruationSynThread(Context context, Handler handler) {
			this.synchronizeService = new SynchronizeService(context);
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run() {
			// Test data is synced only when the test-plan sync returns true.
			if(synchronizeService.executeSyncTestPlan(BaseApplication.getUser_2()
					.getToken())){
				synchronizeService.executeSyncTestData(BaseApplication.getUser_2()
						.getToken());
			}
			// The reported result depends only on this client-info sync, not on the two syncs
			// before it.
			boolean isSync = synchronizeService.executeSyncClientInfo(BaseApplication.getUser_2()
					.getToken(), true);
			
			Message message = new Message();
			if (isSync) {
				// Exceptions from clearing calendar entries are swallowed, so a failure there
				// still reports success.
				try {
					ToolUtil.calendarDeleteAll(context);
				} catch (Exception e) {
				}
				message.arg1 = 0;
			} else {
				message.arg1 = 1;
			}
			handler.sendMessage(message);
		}
	}

	private class EventCallBack extends ApiRestCallBack<UploadPictureResponse> {

		private WeakReference<PregnantAskActivity> activity;

		protected EventCallBack(PregnantAskActivity context) {
			super(context);
			activity = new WeakReference<PregnantAskActivity>(context);
		}

		@Override
		public void onSucceed(BaseResBean<UploadPictureResponse> result) {
			MenstruationSynThread menstruationSynThread = new MenstruationSynThread(activity.get(),
					new MenstruationSynHandler(activity.get()));
			menstruationSynThread.start();
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> result) {
			super.onFailure(result);
		}

	}

	private class ClientInfoCallBack extends ApiRestCallBack<ClientInfoResponse> {

		WeakReference<PregnantAskActivity> activity;

		protected ClientInfoCallBack(PregnantAskActivity context) {
			super(context);
			activity = new WeakReference<PregnantAskActivity>(context);
		}

		@Override
		public void onSucceed(BaseResBean<ClientInfoResponse> result) {
			int horeTime = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString()
					.trim());
			UserInfo userInfo2 = BaseApplication.getUserInfo();
			userInfo2.setPreferTestTime((long) horeTime);
			new UserInfoService(activity.get()).modifyUserInfo(userInfo2);
			String statTime = lastCycle.getText().toString().trim() + " 00:00:00";
			long dateTime = TimeUtil.getDateTime(statTime);
			EventRequest eventRequest = new EventRequest();
			eventRequest.setEventId("2");
			eventRequest.setEventName("pregnant");
			eventRequest.setCreateTime(TimeUtil.getDateTime(dateTime));
			if(BaseApplication.getUserInfo()!=null){
				// Stores the same midnight time value as the local last-cycle value when user info
				// is present.
				BaseApplication.getUserInfo().setLastCycle(dateTime);
			}
			Map<String, Object> extraMap = new HashMap<String, Object>();
			// Records the checkbox state as the extra flag "pregnantPositive".
			extraMap.put("pregnantPositive", checkbox.isChecked());
			eventRequest.extra.add(extraMap);
			// Reuses eventCallBack so this path also ends in the sync thread and the shared dialog
			// being dismissed.
			eventCallBack.setProgressDialog(dialog);
			int menstrualCycle = Integer.parseInt(menstrualCycleDays.getText().toString());
			apiRest.buildEvent(BaseApplication.getUser_2().getToken(), eventRequest, horeTime,
					menstrualCycle, eventCallBack);
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> result) {

			super.onFailure(result);
		}

	}
}

/*
 * Lets the user pick a date, which also shows the date seven days later, and a preferred daily
 * test time, then on confirmation runs a chain of server calls ending in a sync. createTestPlan
 * sends the test time through modifyClientInfo, and ClientInfoCallBack on success saves that time
 * locally and posts the picked date as an event. EventCallBack on success starts
 * MenstruationSynThread, whose result reaches MenstruationSynHandler, which opens the test home or
 * exits. The progressDialog field is created at the start, handed to both callbacks and dismissed
 * by the handler. onCreate decides once, from local data, whether the sync is full or plan-only.
 */
package com.velnodor.suregna.controler.main;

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

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IntercourseAskActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton cancelButton;
    private ImageButton seeking;
    private ImageButton morebutton;
    private ImageButton close;
    private TitleFragment titleFragment;
    private TextView pregna_time;

    private EditText tfTime;
    private ProgressDialog progressDialog;
    private TextView testTime;
    private LinearLayout modityTime;

    private Button ok;
    private ImageView ImaClose;
    /**
     * The single ApiRest instance used for both the client-info request and the event request.
     */
    private ApiRest apiRest;

    private EventCallBack eventCallBack;
    private ClientInfoCallBack clientInfoCallBack;

    //判断是否全量或者增量更新
    private boolean isSyncAll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pregnancy);
        initView();
        //查询是否需要全量更新
        HomeService service = new HomeService(this);
        // A local plan result whose reagent English name is "HCG_LOW" switches to full sync; the
        // stage-data scan below runs only if none was found.
        if (!isSyncAll) {
            List<TestPlanResult> testPlanResultList = service.getResultPlanAll();
            for (TestPlanResult testPlanResult : testPlanResultList) {
                //存在HCG_LOW试剂的计划结果
                if ("HCG_LOW".equals(testPlanResult.getBaseReagent().getReagentEnName())) {
                    isSyncAll = true;
                    break;
                }
            }
        }
        // Likewise, any stage record whose test type English name is "embryo" switches to full
        // sync; with neither found, only the test plan is synced.
        if (!isSyncAll) {
            List<TestDataStage> testDataStageList = service.getStageDataAll();
            for (TestDataStage testDataStage : testDataStageList) {
                //存在embryo类型的阶段数据
                if ("embryo".equals(testDataStage.getBaseTestType().getTestTypeEnName())) {
                    isSyncAll = true;
                    break;
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setListener();
    }

    private void setListener() {
        tfTime.setOnClickListener(this);
        modityTime.setOnClickListener(this);
        ok.setOnClickListener(this);
        ImaClose.setOnClickListener(this);
    }

    private void initView() {
        ImaClose = (ImageView) findViewById(R.id.close);
        pregna_time = (TextView) findViewById(R.id.pregna_time);
        tfTime = (EditText) findViewById(R.id.became);
        testTime = (TextView) findViewById(R.id.test_time);
        //测试时间模块
        modityTime = (LinearLayout) findViewById(R.id.change_time);
        ok = (Button) findViewById(R.id.ok_btn);
        // The stored time is shown only when user info exists and getPreferTestTime is non-null;
        // otherwise the layout's default text stays and is what createTestPlan sends.
        if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getPreferTestTime() != null) {
            long value = BaseApplication.getUserInfo().getPreferTestTimeAm();
            testTime.setText(ToolUtil.minuteValGetHoreTime((int) value));
        }
        // The callbacks are built once and reused on every confirm; the current progressDialog is
        // attached to each of them just before its request.
        apiRest = new ApiRest(this);
        eventCallBack = new EventCallBack(this);
        clientInfoCallBack = new ClientInfoCallBack(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.became:
            showDate();
            break;
        case R.id.change_time:
            showTimeDialog();
            break;
        case R.id.ok_btn:
            // The request chain starts only after the user confirms this dialog, which is
            // dismissed before createTestPlan shows the progress dialog.
            ToolUtil.buildAlertDialogSimple(
                    IntercourseAskActivity.this,getString(R.string.exceedDateShowDialogMsgComfirm1),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            createTestPlan();
                        }
                    },false).show();
            break;
        case R.id.close:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    private void createTestPlan(){
        progressDialog = ToolUtil.buildProgressDialog(this);
        progressDialog.show();
        // The displayed "HH:mm" text is converted to the integer sent as the morning test time;
        // ClientInfoCallBack repeats the same conversion to store it locally.
        int time = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString());
        ChangeClientInfoReqBean req = new ChangeClientInfoReqBean();
        req.setPreferTestTimeAm(time);
        clientInfoCallBack.setProgressDialog(progressDialog);
        // Uses the logged-in user's token from BaseApplication; the chain continues in
        // ClientInfoCallBack.onSucceed.
        apiRest.modifyClientInfo(BaseApplication.getUser_2().getToken(),req,clientInfoCallBack);
    }

    private void showDate() {
        Calendar calendar = Calendar.getInstance();
        MyDatePickerDialog dialog = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Month index plus one with no zero padding, so month index 0 and day 9 end in
                // "-1-9"; tfTime keeps this date while pregna_time shows the date seven days
                // later.
                String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                String time = getSpecifiedDayAfter(date);
                tfTime.setText(date);
                tfTime.setTextColor(Color.BLACK);
                pregna_time.setText(time);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 获取指定日期七天后的日期
     *
     * @param time 日期字符串
     * @return 七天后的日期，格式为yyyy-MM-dd
     */
    public String getSpecifiedDayAfter(String time) {
        // Adds seven to the day of month and relies on Calendar's lenient rollover: day 27 of a
        // 31-day month becomes 34 and is normalised to the 3rd of the next month, carrying the
        // year when needed, then it is formatted as zero-padded yyyy-MM-dd.
        Calendar now = Calendar.getInstance();
        Date date = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
            date = simpleDateFormat.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        now.setTime(date);
        int day = now.get(Calendar.DATE);
        now.set(Calendar.DATE, day + 7);

        String dateOk = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
        return dateOk;
    }

    protected void showTimeDialog() {
        Calendar calendar = Calendar.getInstance();
        // Opens at the current time in 24-hour mode, the final true argument.
        TimePickerDialog dialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                StringBuilder time = new StringBuilder();
                // Pads hour and minute to two digits, so 9:05 shows as "09:05", the form that
                // createTestPlan and ClientInfoCallBack convert.
                if (hourOfDay < 10) {
                    time.append("0" + hourOfDay);
                } else {
                    time.append(hourOfDay);
                }
                time.append(":");
                if (minute < 10) {
                    time.append("0" + minute);
                } else {
                    time.append(minute);
                }
                testTime.setText(time);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("设置时间");
        dialog.show();
    }

    /**
     * Receives the sync result from MenstruationSynThread through sendMessage, so dialog and
     * navigation work run on the handler's thread rather than the sync thread.
     */
    private class MenstruationSynHandler extends Handler {
        WeakReference<IntercourseAskActivity> activity;

        public MenstruationSynHandler(IntercourseAskActivity activity) {
            this.activity = new WeakReference<IntercourseAskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Closes the progress dialog shared by the whole request chain and clears the field so
            // a later run creates a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // arg1 of 0 means success: alarms are set through ToolUtil.sendAlarm and the test home
            // opens; any failed sync step gives 1 and calls exitAPP.
            if (msg.arg1 == 0) {
                ToolUtil.sendAlarm(activity.get());
                gotoNextActivity(IntercourseAskActivity.class.getName(), TestHomeActivity.class.getName());
            } else {
                exitAPP();
            }
        }
    }

    private class MyDatePickerDialog extends DatePickerDialog {

        public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            // 不调用父类实现
        }

    }

    /**
     * Runs the blocking sync calls off the caller's thread and reports only a pass or fail flag to
     * the handler.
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
            boolean status;
            // Full sync runs the plan sync first and the data sync only if that succeeded, so
            // status is false if either step fails.
            if (isSyncAll) {
                //全量更新
                status = synchronizeService.executeSyncTestPlan(BaseApplication.getUser_2().getToken());
                //测试计划同步成功后再同步测试数据，完成后再发送给主线程
                if (status) {
                    status = synchronizeService.executeSyncTestData(BaseApplication.getUser_2().getToken());
                }
            } else {
                //同步测试计划状态
                status = synchronizeService.executeSyncTestPlan(BaseApplication.getUser_2().getToken());
            }
            // Only arg1 is used: 0 for success, 1 for failure, matching the check in
            // MenstruationSynHandler.
            Message msg = new Message();
            if (status) {
                msg.arg1 = 0;
            } else {
                msg.arg1 = 1;
            }
            handler.sendMessage(msg);
        }
    }

    private class EventCallBack extends ApiRestCallBack<UploadPictureResponse>{
        //上下文
        private WeakReference<IntercourseAskActivity> activity;

        protected EventCallBack(IntercourseAskActivity context) {
            super(context);
            activity = new WeakReference<IntercourseAskActivity>(context);
        }

        @Override
        public void onSucceed(BaseResBean<UploadPictureResponse> result) {
            // Each successful upload creates a new sync thread and handler; the response itself is
            // only logged.
            new MenstruationSynThread(activity.get(), new MenstruationSynHandler(activity.get())).start();
            LogUtil.e("事件上报response = ", result.getResult());
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> errorResult) {
            // Failures are left to ApiRestCallBack; the chain stops here and no sync starts.
            super.onFailure(errorResult);
        }
    }

    private class ClientInfoCallBack extends ApiRestCallBack<ClientInfoResponse> {
        WeakReference<IntercourseAskActivity> activity;
        protected ClientInfoCallBack(IntercourseAskActivity context) {
            super(context);
            activity = new WeakReference<IntercourseAskActivity>(context);
        }

        @Override
        public void onSucceed(BaseResBean<ClientInfoResponse> result) {
            //将测试时间更新到本地
            int time = ToolUtil.getHoreTimeReturnMinuteVal(testTime.getText().toString().trim());
            // The time is read again from testTime when the response arrives and saved into the
            // cached UserInfo and the local store; without user info, only the event step runs.
            UserInfo userInfo = BaseApplication.getUserInfo();
            if (userInfo != null) {
                userInfo.setPreferTestTimeAm((long) time);
                new UserInfoService(activity.get()).modifyUserInfo(userInfo);
            }

            EventRequest eventRequest = new EventRequest();
            eventRequest.setEventId("2");
            eventRequest.setEventName("havingsex");
            // The event time comes from the picked date in tfTime, converted through
            // TimeUtil.getDate and getDateTime.
            eventRequest.setCreateTime(TimeUtil.getDateTime(TimeUtil.getDate(tfTime.getText().toString().trim())));
            // eventCallBack receives the same dialog, so it stays up until MenstruationSynHandler
            // dismisses it.
            eventCallBack.setProgressDialog(progressDialog);
            apiRest.buildEvent(BaseApplication.getUser_2().getToken(),eventRequest,eventCallBack);
        }
    }
}

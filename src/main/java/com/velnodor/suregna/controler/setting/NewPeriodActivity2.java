/*
 * Collects the user's last bleeding date, preferred test time, cycle length, bleeding days and
 * regularity, and submits them as a "bleeding" event. onCreate wires the buttons to onClick,
 * prefills fields from the stored user info, and, if isHcg finds an active embryo test with
 * results, shows a dialog whose cancel button finishes the screen. The pickers only write into the
 * text views; the confirm button runs checkOK, asks for confirmation, shows a progress dialog and
 * calls uploadInfo. On success EventCallBack starts UpdateTask, which syncs in the background and
 * then calls showReadDialog. showReadDialog may set calendar reminders, then shows the plan-time
 * dialog that leads to TestHomeActivity; the progressDialog field is shared along this whole
 * chain.
 */
package com.velnodor.suregna.controler.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.view.ScrollPickerDialog;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.dialog.DialogHcgHadTest;
import com.velnodor.suregna.framework.ui.dialog.DialogNewPeriodRead;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.EntityStaticSource;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

//添加事件---经期信息页面
public class NewPeriodActivity2 extends BaseActivity implements View.OnClickListener {
    /**
     * Created only when the confirmation dialog's positive button is pressed, replaced on every
     * confirmation, handed to EventCallBack in uploadInfo, and dismissed either by UpdateTask
     * after syncing or by EventCallBack.onFailure.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreate and reused for every upload; it holds this activity only through a
     * WeakReference.
     */
    private EventCallBack eventCallBack;
    private ApiRest api;
    private TextView textLastBleedDate;//上次经期时间
    private TextView textTestTime;//化验时间
    private TextView textBleedLength;//经期周期
    private TextView textBleedTotalDay;//经期天数
    private TextView textBleedStatus;//月经规律
    private CheckBox checkBleedStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_period2);
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.mine_new_period));
        ((ImageButton) (findViewById(R.id.cancelButton))).setImageResource(R.drawable.return_lucency);
        findViewById(R.id.morebutton).setVisibility(View.GONE);
        titleFragment.setBackground(R.color.layegg);

        textLastBleedDate = (TextView) findViewById(R.id.textLastBleedDate);
        textTestTime = (TextView) findViewById(R.id.textTestTime);
        textBleedLength = (TextView) findViewById(R.id.textBleedLength);
        textBleedTotalDay = (TextView) findViewById(R.id.textBleedTotalDay);
        textBleedStatus  = (TextView) findViewById(R.id.textBleedStatus);
        checkBleedStatus = (CheckBox) findViewById(R.id.checkBleedStatus);

        findViewById(R.id.btnBleedLength).setOnClickListener(this);
        findViewById(R.id.btnBleedStatus).setOnClickListener(this);
        findViewById(R.id.btnBleedTotalDay).setOnClickListener(this);
        findViewById(R.id.btnLastBleedDate).setOnClickListener(this);
        findViewById(R.id.btnTestTime).setOnClickListener(this);
        findViewById(R.id.btnYes).setOnClickListener(this);

        //初始化网络
        api = new ApiRest(this);
        eventCallBack = new EventCallBack(this);

        // Keeps the yes/no label in step with the checkbox; it also fires on the programmatic
        // setChecked calls in the prefill below and in the btnBleedStatus toggle, so the label is
        // right in every case.
        checkBleedStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    textBleedStatus.setText(R.string.setting_user_text_yes);
                }else {
                    textBleedStatus.setText(R.string.setting_user_text_no);
                }
            }
        });
        //初始化界面配置
        UserInfo userInfo = BaseApplication.getUserInfo();
        // Prefills only when stored user info exists; the last bleeding date is not set here, so
        // it keeps whatever the layout gives it until the user picks one.
        if(userInfo != null) {
            // The stored preferred test time is in minutes and is shown as hour text; uploadInfo
            // converts the text back to minutes with getHoreTimeReturnMinuteVal.
            textTestTime.setText(ToolUtil.minuteValGetHoreTime(userInfo.getPreferTestTime().intValue()));
            checkBleedStatus.setChecked(userInfo.isRegularPeriod());
            textBleedTotalDay.setText(userInfo.getBleedingDays()+"");
            textBleedLength.setText(userInfo.getOfenCycle().toString());
        }

        // Runs a synchronous local query; when it finds results, the dialog's cancel button closes
        // this screen instead of letting a new period be entered.
        if(isHcg()){
            DialogHcgHadTest dialogHcgHadTest = new DialogHcgHadTest(this);
            dialogHcgHadTest.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).show();
        }
    }

    @Override
    public void onClick(View view) {
        // The picker handlers only change text views; nothing is sent until btnYes passes checkOK
        // and the user confirms.
        switch(view.getId()){
            case R.id.btnLastBleedDate:
                showLastBleedDateSelectDialog();
                break;
            case R.id.btnTestTime:
                showTestTimeSelectDialog();
                break;
            case R.id.btnBleedLength:
                showBleedCycleSelectDialog();
                break;
            case R.id.btnBleedTotalDay:
                showBleedDaysSelectDialog();
                break;
            case R.id.btnBleedStatus:
                // Flipping the checkbox fires the listener registered in onCreate, which updates
                // textBleedStatus.
                checkBleedStatus.setChecked(!checkBleedStatus.isChecked());
                break;
            case R.id.btnYes:
                if(checkOK())
                    buildExectedDataDialog(getString(R.string.exceedDateShowDialogMsgComfirm2));
                break;
            default:
                break;
        }
    }
    /**
     * 上次经期时间
     */
    private void showLastBleedDateSelectDialog() {
        Calendar c = Calendar.getInstance();
        DatePickerDialog numberPicker = new DatePickerDialog(NewPeriodActivity2.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The window is EGG_QUALITY_TIMEOUT_FLAG days long; a chosen date at or before now
                // minus that span is rejected with embryo_ask_toast_5.
                long longDate = AppConfig.EGG_QUALITY_TIMEOUT_FLAG * DateUtils.DAY_IN_MILLIS;
                // DatePicker months are zero-based, hence the +1; for example month 0 and day 7
                // give the unpadded text year-1-7.
                long selectData = ToolUtil.getDateTolong(year + "-" + (month + 1) + "-" + (dayOfMonth));
                if(selectData > System.currentTimeMillis() - longDate) {
                    // currentTime is midnight at the start of today, so a date after today is
                    // rejected with embryo_ask_toast_4 while today itself is accepted.
                    long currentTime = TimeUtil.getDateTime(ToolUtil.getDateToString(System.currentTimeMillis()) + " 00:00:00");
                    if(selectData > currentTime) {
                        Toast.makeText(getApplicationContext(), R.string.embryo_ask_toast_4, Toast.LENGTH_SHORT).show();
                    } else {
                        // Stored in the same unpadded year-month-day form that uploadInfo and
                        // showReadDialog later parse with TimeUtil.getDate.
                        textLastBleedDate.setText(year + "-" + (month + 1) + "-" + (dayOfMonth));
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.embryo_ask_toast_5, Toast.LENGTH_SHORT).show();
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Tapping outside does not dismiss the picker; only its own buttons close it.
        numberPicker.setCanceledOnTouchOutside(false);
        numberPicker.show();
    }
    /**
     * 化验时间
     */
    protected void showTestTimeSelectDialog() {
        Calendar c = Calendar.getInstance();
        final TimePickerDialog tpd = new TimePickerDialog(NewPeriodActivity2.this,
                R.style.Translucent_TimeNoTitle,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Zero-pads both parts to HH:mm; for example hour 8 and minute 5 give
                        // "08:05", and 14 and 30 give "14:30".
                        textTestTime.setText(new StringBuilder().append((hourOfDay < 10) ? ("0" + hourOfDay) : hourOfDay).append(":").append((minute < 10) ? ("0" + minute) : minute));
                    }
                }, c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), true);
        tpd.setCanceledOnTouchOutside(false);
        tpd.setTitle(R.string.embryo_ask_dialog_title_time);
        tpd.show();
    }
    /**
     * 经期周期
     */
    private void showBleedCycleSelectDialog() {
        // The chosen value goes straight into textBleedLength, which uploadInfo later reads with
        // Integer.parseInt as the common cycle.
        new ScrollPickerDialog(NewPeriodActivity2.this)
                .setTitle(getString(R.string.embryo_ask_toast_3))
                .setData(20, 90, 28)
                .setOnItemClickListener(new ScrollPickerDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(String selectedData) {
                        textBleedLength.setText(selectedData);
                    }
                }).show();
    }
    /**
     * 经期天数
     */
    private void showBleedDaysSelectDialog() {
        // The chosen value goes into textBleedTotalDay, which uploadInfo and the no-user-info
        // branch of showReadDialog parse with Integer.parseInt.
        new ScrollPickerDialog(NewPeriodActivity2.this)
                .setTitle(getString(R.string.bleed_setting_toast_4))
                .setData(2, 10, 5)
                .setOnItemClickListener(new ScrollPickerDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(String selectedData) {
                        textBleedTotalDay.setText(selectedData);
                    }
                }).show();
    }

    /**
     * Checks the four fields in order and stops at the first empty one, with one toast per field;
     * regularity is not checked because the checkbox always has a value.
     */
    private boolean checkOK() {
        if(getText(textLastBleedDate) == null) {
            showToast(R.string.bleed_setting_toast_1);
            return false;
        }
        if(getText(textTestTime) == null) {
            showToast(R.string.bleed_setting_toast_2);
            return false;
        }
        if(getText(textBleedLength) == null) {
            showToast(R.string.bleed_setting_toast_3);
            return false;
        }
        if(getText(textBleedTotalDay) == null) {
            showToast(R.string.bleed_setting_toast_4);
            return false;
        }
        return true;
    }
    /**
     * Builds the event with fixed id "1", name "bleeding" and both the layegg and embryo test
     * types. createTime comes from the last bleeding date passed through TimeUtil.fromBeijingZone.
     * The test time goes to buildEvent as a separate minute count rather than inside the request.
     * progressDialog must already exist, because it is handed to the callback here, and
     * non-numeric cycle or day text makes Integer.parseInt throw.
     */
    private void uploadInfo() {
        String createTime = TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(textLastBleedDate.getText().toString())));
        int delayMinutes = ToolUtil.getHoreTimeReturnMinuteVal(textTestTime.getText().toString());
        textLastBleedDate.getText().toString();
        EventRequest request = new EventRequest();
        request.setEventId("1");
        request.setEventName("bleeding");
        request.setCreateTime(createTime);
        request.setCommonCycle(Integer.parseInt(textBleedLength.getText().toString()));
        request.setBleedingDays(Integer.parseInt(textBleedTotalDay.getText().toString()));
        request.setRegularPeriod(checkBleedStatus.isChecked());
        request.setTestTypes(new String[]{EntityStaticSource.TEST_STAGE_LAYEGG, EntityStaticSource.TEST_STAGE_EMBRYO});
        // Because progressDialog is replaced on each confirmation, the callback gets the dialog
        // for this upload.
        eventCallBack.setProgressDialog(progressDialog);
        Log.e("HTTW", "uploadInfo: "+JSON.toJSONString(request));
        api.buildEvent(BaseApplication.getUser_2().getToken(), request,delayMinutes,  eventCallBack);
    }

    /**
     * Returns the trimmed text, or null when the view, its text, or the text length is empty; the
     * length is checked before trimming, so whitespace-only text passes as non-null.
     */
    private String getText(TextView view) {
        if(view != null && view.getText() != null && view.getText().toString().length() != 0)
            return view.getText().toString().trim();
        return null;
    }
    /**
     * 事件上报成功
     */
    public class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<NewPeriodActivity2> activity;
        public UpdateTask(WeakReference<NewPeriodActivity2> weakReference) {
            activity = weakReference;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            return new SynchronizeService(activity.get()).executeSyncAll(BaseApplication.getUser_2().getToken());
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cancleDialog(progressDialog);
            showReadDialog();
        }
    }
    /**
     * onSucceed keeps the progress dialog up and starts UpdateTask, onFailure dismisses the dialog
     * and shows bleed_setting_toast_5, and loginSuccess only adds a log line to the parent
     * behaviour.
     */
    private class EventCallBack extends ApiRestCallBack<UploadPictureResponse> {
        private WeakReference<NewPeriodActivity2> activity;
        protected EventCallBack(NewPeriodActivity2 mActivity) {
            super(mActivity);
            activity = new WeakReference<>(mActivity);
        }
        @Override
        public void onSucceed(BaseResBean<UploadPictureResponse> baseResBean) {
            LogUtil.e("事件上报response = ", baseResBean.getResult());
            // Wraps the same activity in a fresh WeakReference for the task.
            new UpdateTask(new WeakReference<>(activity.get())).execute();
        }
        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            super.onFailure(baseResBean);
            cancelDialog(progressDialog);
            showToast(R.string.bleed_setting_toast_5);
        }
        @Override
        public void loginSuccess() {
            super.loginSuccess();
            Log.e("NewPeriodActivity", "事件上报token error");
        }
    }

    /**
     * The negative button only dismisses. The positive one must create and show the progress
     * dialog before calling uploadInfo, since uploadInfo passes the progressDialog field to the
     * callback.
     */
    private void buildExectedDataDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_hint))
                .setMessage(msg)
                .setNegativeButton(getString(R.string.temporarilyTimeNoTest), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getString(R.string.continuteTimeTest), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = ToolUtil.buildProgressDialog(NewPeriodActivity2.this);
                progressDialog.show();
                uploadInfo();
            }
        });
        builder.show();
    }

    /**
     * Has three paths, and every one ends in DialogNewPeriodRead, whose completion goes to
     * TestHomeActivity. With user info and calendar write permission, reminders are set first.
     * With user info but no permission, an explanation dialog offers to request it or to continue
     * without reminders. Without user info, the plan time is computed from the screen's own fields
     * instead of the stored first test day.
     */
    public void showReadDialog() {
        UserInfo userInfo = BaseApplication.getUserInfo();
        if(userInfo != null) {
            // With user info, the plan time shown is the stored first must-test day, not anything
            // entered on this screen.
            final String finalPlanTime = TimeUtil.getDateTime(userInfo.getFirstMustTestDay());
            RxPermissions rxPermissions = new RxPermissions(this);
            if(rxPermissions.isGranted(Manifest.permission.WRITE_CALENDAR)) {
                setRemindNewPeriod(userInfo, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS);
                new DialogNewPeriodRead(this)
                        .setOnComplete(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoNextActivity(NewPeriodActivity2.class.getName(), TestHomeActivity.class.getName());
                            }
                        }).setPlanTime(finalPlanTime).show();
            } else {
                final UserInfo finalUserInfo = userInfo;
                ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_warning),
                        "经期提醒服务，需要申请日历日程读写权限,请允许系统授权",
                        getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionRemindNewPeriod(finalUserInfo, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, finalPlanTime);
                            }
                        }, "拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new DialogNewPeriodRead(NewPeriodActivity2.this)
                                        .setOnComplete(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                gotoNextActivity(NewPeriodActivity2.class.getName(), TestHomeActivity.class.getName());
                                            }
                                        }).setPlanTime(finalPlanTime).show();
                            }
                        }).show();
            }
        } else {
            // Bleeding days of 5 or fewer become 4, while larger values stay; for example 3
            // becomes 4, 5 becomes 4 and 7 stays 7.
            int bleedDays = Integer.parseInt(textBleedTotalDay.getText().toString());
            if(bleedDays <= 5)
                bleedDays = 4;
            // The plan time is the start date plus bleedDays * 86400000 plus the test time in minutes
            // * 60000. For example, 7 days adds 604800000, and a test time worth 510 minutes adds
            // 30600000.
            long planTime = TimeUtil.getDate(textLastBleedDate.getText().toString())
                    + bleedDays * DateUtils.DAY_IN_MILLIS + ToolUtil.getHoreTimeReturnMinuteVal(textTestTime.getText().toString()) * 60000;
            // Logs the same formatted plan time that the dialog below displays.
            Log.e("ALARM", "getFirstMustTestDay: " + TimeUtil.getDateTime(planTime));
            String finalPlanTime = TimeUtil.getDateTime(planTime);
            new DialogNewPeriodRead(this)
                    .setOnComplete(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoNextActivity(NewPeriodActivity2.class.getName(), TestHomeActivity.class.getName());
                        }
                    }).setPlanTime(finalPlanTime).show();
        }
    }

    /**
     * Requests write and read calendar together; RxPermissions emits one Boolean that is true only
     * when both are granted. Reminders are set only then, but the plan-time dialog is shown either
     * way. onError is empty, so if the request errors no dialog appears.
     */
    void permissionRemindNewPeriod(final UserInfo userInfo, final long cycleTime, final long remindBeforTime, final String finalPlanTime) {
        new RxPermissions(this)
                .request(Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.READ_CALENDAR)
                .safeSubscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if(aBoolean) {
                            setRemindNewPeriod(userInfo, cycleTime, remindBeforTime);
                        }
                        new DialogNewPeriodRead(NewPeriodActivity2.this)
                                .setOnComplete(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gotoNextActivity(NewPeriodActivity2.class.getName(), TestHomeActivity.class.getName());
                                    }
                                }).setPlanTime(finalPlanTime).show();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Schedules the plan-time alarm, then adds three calendar reminders keyed calendarPeriod1 to
     * calendarPeriod3 at getLastCycle() + (ofenCycle + k) * cycleTime + 10 * remindBeforTime for k
     * = 0, 1, 2. With the callers' day and hour values and ofenCycle 28, that is lastCycle plus
     * 28, 29 and 30 days, each plus 10 hours. Any exception is swallowed, so the dialog that
     * follows still shows.
     */
    void setRemindNewPeriod(UserInfo userInfo, long cycleTime, long remindBeforTime) {
        try {
            ToolUtil.sendAlarmByPlanTime(getApplicationContext());
            ToolUtil.calendarRemindNewPeriod(getApplicationContext(), userInfo.getLastCycle() + userInfo.getOfenCycle() * cycleTime + remindBeforTime * 10, "calendarPeriod1");
            ToolUtil.calendarRemindNewPeriod(getApplicationContext(), userInfo.getLastCycle() + (userInfo.getOfenCycle() + 1L) * cycleTime + remindBeforTime * 10, "calendarPeriod2");
            ToolUtil.calendarRemindNewPeriod(getApplicationContext(), userInfo.getLastCycle() + (userInfo.getOfenCycle() + 2L) * cycleTime + remindBeforTime * 10, "calendarPeriod3");
        } catch (Exception e) {
        }
    }

    /**
     * Accepts null and cancels only a dialog that is currently showing, so calling it twice or
     * before any upload does nothing.
     */
    public void cancelDialog(Dialog dialog) {
        if(dialog != null) {
            if(dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }

    /**
     * Scans all local stage data, skipping entries whose status is not 1, and for each embryo-type
     * entry (matched case-insensitively) queries its results. It returns true at the first one
     * with a non-empty result list and false otherwise, including when there is no stage data.
     */
    public boolean isHcg(){
        HomeService homeService = new HomeService(this);
        TestingService testingService = new TestingService(this);
        List<TestDataStage> testingList = homeService.getStageDataAll();
        for (TestDataStage testData : testingList) {
            if(testData.getStatus() != 1){
                continue;
            }
            if(testData.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("embryo")){
                LogUtil.i("isHcg","判断是否有HCG数据"+JSON.toJSONString(testData));
                List testDataMotions = testingService.queryResultData(testData);//返回某检测下的结果
                if(testDataMotions != null && testDataMotions.size() > 0){
                    LogUtil.i("isHcg","判断是否有HCG数据"+JSON.toJSONString(testDataMotions));
                    return true;
                }
            }
        }
        return false;
    }
}

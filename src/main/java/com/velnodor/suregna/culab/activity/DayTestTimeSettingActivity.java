/*
 * Lets the user choose a preferred "pre", morning and evening test time with 24-hour time pickers,
 * then saves them to the server and syncs local data. initView fills the pre and morning fields
 * from the cached user info. Each field opens its own TimePickerDialog, which writes the result as
 * zero-padded "HH:mm" text. The OK button runs createTestPlan, which converts each non-empty field
 * through ToolUtil and sends a ChangeClientInfoReqBean together with ClientInfoCallBack. On
 * success the callback stores the pre time locally and starts UpdateThread for a full sync; the
 * thread then posts message 11 so the handler can dismiss the shared progressDialog and show a
 * toast.
 */
package com.velnodor.suregna.culab.activity;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class  DayTestTimeSettingActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private EditText ePre, eMor, eEve;
    private ApiRest apiRest;
    /**
     * A new dialog is created on each OK press in createTestPlan, handed to the callback, and
     * dismissed by the handler once the background sync has finished.
     */
    private ProgressDialog progressDialog;
    private ClientInfoCallBack clientInfoCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_time_setting);
        initView();
    }

    private void initView() {
        ((TitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.title)).setTitleContent(getString(R.string.bleed_setting_title_2));
        ImageButton button = (ImageButton) findViewById(R.id.cancelButton);
        button.setImageResource(R.drawable.returnbutton);
        ImageButton morebutton = (ImageButton) findViewById(R.id.morebutton);
        morebutton.setVisibility(View.GONE);
        ePre = (EditText) findViewById(R.id.editText_pre_time);
        eMor = (EditText) findViewById(R.id.editText_morning_time);
        eEve = (EditText) findViewById(R.id.editText_evening_time);
        findViewById(R.id.button_ok).setOnClickListener(this);
        eMor.setOnClickListener(this);
        eEve.setOnClickListener(this);
        ePre.setOnClickListener(this);
        // ePre also gets a touch listener because onClick has no case for editText_pre_time, so
        // only onTouch opens the pre-time picker.
        ePre.setOnTouchListener(this);

        apiRest = new ApiRest(getApplicationContext());
        clientInfoCallBack = new ClientInfoCallBack(this);

        // Prefill runs only when a pre time is cached, and the morning field is filled in the same
        // branch. The evening field is never prefilled here and stays empty until the user picks a
        // value.
        if (BaseApplication.getUserInfo() != null
                && BaseApplication.getUserInfo().getPreferTestTime() != null) {
            long amTime = BaseApplication.getUserInfo().getPreferTestTimeAm();
            // The stored values are longs, narrowed to int for ToolUtil's formatter.
            eMor.setText(ToolUtil.minuteValGetHoreTime((int) amTime));
            long preTime = BaseApplication.getUserInfo().getPreferTestTime();
            ePre.setText(ToolUtil.minuteValGetHoreTime((int) preTime));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok: {
                createTestPlan();
                break;
            }
            case R.id.editText_morning_time: {
                showMorningTimeDialog();
                break;
            }
            case R.id.editText_evening_time: {
                showEveningTimeDialog();
                break;
            }
            default:
                break;
        }
    }

    protected void showMorningTimeDialog() {
        // The picker starts at the current clock time, not at the time already shown in the field;
        // the final true argument selects the 24-hour view.
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads each part to two digits. For example, hour 7 and minute 5 give "07:05", and
                // 14:30 stays "14:30". The ternary yields either a String or an Integer, and both
                // are appended through append(Object).
                DayTestTimeSettingActivity.this.eMor.setText(new StringBuilder().append(hourOfDay < 10 ? "" + "0"
                        + hourOfDay : hourOfDay).append(":")
                        .append(minute < 10 ? "" + "0" + minute : minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        // Touching outside does not dismiss the dialog, so it closes only through its own buttons.
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.setTitle(R.string.embryo_ask_dialog_title_time);
        timePickerDialog.show();
    }

    protected void showEveningTimeDialog() {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                DayTestTimeSettingActivity.this.eEve.setText(new StringBuilder().append(hourOfDay < 10 ? "" + "0"
                        + hourOfDay : hourOfDay).append(":")
                        .append(minute < 10 ? "" + "0" + minute : minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.setTitle(R.string.embryo_ask_dialog_title_time);
        timePickerDialog.show();
    }

    /**
     * Same picker as the morning and evening ones, but the result goes into ePre. It is reached
     * only from onTouch.
     */
    protected void showPreTimeDialog() {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                DayTestTimeSettingActivity.this.ePre.setText(new StringBuilder().append(hourOfDay < 10 ? "" + "0"
                        + hourOfDay : hourOfDay).append(":")
                        .append(minute < 10 ? "" + "0" + minute : minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.setTitle(R.string.embryo_ask_dialog_title_time);
        timePickerDialog.show();
    }

    private void createTestPlan() {
        progressDialog = ToolUtil.buildProgressDialog(this);
        progressDialog.show();
        ChangeClientInfoReqBean reqBean = new ChangeClientInfoReqBean();
        // Empty fields are skipped, so their request fields stay unset; clearing a field does not
        // send a cleared value.
        if (null != ePre.getText()
                && !ePre.getText().toString().isEmpty()) {
            reqBean.setPreferTestTime(ToolUtil
                    .getHoreTimeReturnMinuteVal(ePre.getText().toString()));
        }
        if (null != eEve.getText()
                && !eEve.getText().toString().isEmpty()) {
            reqBean.setPreferTestTimeOther(ToolUtil
                    .getHoreTimeReturnMinuteVal(eEve.getText().toString()));
        }
        if (null != eMor.getText()
                && !eMor.getText().toString().isEmpty()) {
            reqBean.setPreferTestTimeAm(ToolUtil
                    .getHoreTimeReturnMinuteVal(eMor.getText().toString()));
        }
        // The callback gets the dialog shown above before the request is started.
        clientInfoCallBack.setProgressDialog(progressDialog);
        apiRest.modifyClientInfo(BaseApplication.getUser_2().getToken(), reqBean, clientInfoCallBack);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Opening only on ACTION_UP means one tap shows one dialog, instead of one per DOWN or
        // MOVE event. Returning false lets the EditText still process the touch itself.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showPreTimeDialog();
        }
        return false;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. This field is
     * initialised while the activity is constructed on the main thread, so handleMessage runs
     * where dismissing dialogs and showing toasts is allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // What 11 is sent by UpdateThread only, after the sync returns.
                case 11:
                    progressDialog.dismiss();
                    Toast.makeText(DayTestTimeSettingActivity.this, "修改测试时间成功", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Being a non-static inner class, the callback reads ePre from the enclosing activity
     * directly. The weak reference is used only to build UserInfoService.
     */
    private class ClientInfoCallBack extends ApiRestCallBack<ClientInfoResponse> {
        WeakReference<DayTestTimeSettingActivity> activity;

        protected ClientInfoCallBack(DayTestTimeSettingActivity activity) {
            super(activity);
            this.activity = new WeakReference<DayTestTimeSettingActivity>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<ClientInfoResponse> resBean) {
            UserInfoService userInfoService = new UserInfoService(activity.get());
            UserInfo userInfo = BaseApplication.getUserInfo();
            // Only the pre time is copied into the cached UserInfo. The morning and evening values
            // go to the server but are not written here.
            if (null != ePre.getText()
                    && !ePre.getText().toString().isEmpty()) {
                userInfo.setPreferTestTime((long) ToolUtil.getHoreTimeReturnMinuteVal(ePre.getText().toString().trim()));
            }
            // The updated user info is persisted first, and the full sync runs after it on a
            // separate thread.
            userInfoService.modifyUserInfo(userInfo);
            new UpdateThread().start();
        }
    }

    private class UpdateThread extends Thread {
        @Override
        public void run() {
            // The sync uses the application context rather than the activity.
            SynchronizeService synchronizeService = new SynchronizeService(DayTestTimeSettingActivity.this.getApplicationContext());
            synchronizeService.executeSyncAll(BaseApplication.getUser_2().getToken());
            // The message is posted once executeSyncAll returns, with no check of its outcome, so
            // the success toast appears either way.
            handler.sendEmptyMessage(11);
        }
    }
}

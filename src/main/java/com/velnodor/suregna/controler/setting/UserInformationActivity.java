/*
 * Shows and edits the signed-in user's profile and cycle settings, then sends them to the server
 * and stores them locally. onCreate first wires the views and helpers in initView and then fills
 * them from the locally stored UserInfo in listInformation. The text views and the checkbox hold
 * the working state: the picker and nickname dialogs write into them, buildChangeClientInfoReqBean
 * reads them to build the request, and ClientInfoHandler reads the same views again once the
 * server answers. On success the values are saved through UserInfoService and the app moves on to
 * TestHomeActivity.
 */
package com.velnodor.suregna.controler.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.view.ScrollPickerDialog;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.bramefen.generalutil.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;

/**
 * Clicks are routed through onClick by view id, and any id that has no case there is ignored.
 */
public class UserInformationActivity extends BaseActivity implements View.OnClickListener {

    private TextView information_nick_textView;
    private TextView information_phone_textView;
    private RelativeLayout information_nick_layout;
    private TextView information_lastCycle_textView;
    private RelativeLayout information_lastCycle_layout;
    private TextView information_boyBirthday_textView;
    private RelativeLayout information_boyBirthday_layout;
    private TextView information_girlBirthday_textView;
    private RelativeLayout information_girlBirthday_layout;
    private TextView information_minCycle_textView;
    private TextView information_longCycle_textView;
    private CheckBox information_ofenCycle_textView2;

    private RelativeLayout information_minCycle_layout;
    private long nowPreferTestTime;
    private RelativeLayout information_testTime_layout;
    private TextView information_testTime_textView;
    private TitleFragment titleFragment;
    private UserInfo userInfo;
    private TextView text_bleed_status;
    private TextView ofen;
    private ImageButton morebutton;
    private ImageButton cancelButton;
    private Button save;
    /**
     * Created once in initView, so every date picker opens on the date the screen was created, not
     * the date of the click.
     */
    private Calendar c;
    private TextView longest;
    private Button go;
    private UserInfoService userInfoService;
    /**
     * Filled only when a preferred test time is stored, so it stays 0 otherwise and the success
     * handler then writes 0L back.
     */
    private int time;
    private ClientInfoHandler clientInfoHandler;
    /**
     * Set by the nickname dialog, but the save path reads the nickname from
     * information_nick_textView instead.
     */
    private String newname;


    /**
     * Created in initView and used by saveButtonClick to send the modify request.
     */
    private ApiRest api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
        // Must run before listInformation, which uses userInfoService and the views assigned here.
        initView();
        listInformation();
    }

    private void initView() {
        api = new ApiRest(this);
        information_nick_textView = (TextView) findViewById(R.id.information_nick_textView);
        information_phone_textView = (TextView) findViewById(R.id.information_phone_textView);
        information_nick_layout = (RelativeLayout) findViewById(R.id.information_nick_layout);
        information_lastCycle_textView = (TextView) findViewById(R.id.information_lastCycle_textView);
        information_lastCycle_layout = (RelativeLayout) findViewById(R.id.information_lastCycle_layout);
        information_boyBirthday_textView = (TextView) findViewById(R.id.information_boyBirthday_textView);
        information_boyBirthday_layout = (RelativeLayout) findViewById(R.id.information_boyBirthday_layout);
        information_girlBirthday_textView = (TextView) findViewById(R.id.information_girlBirthday_textView);
        information_girlBirthday_layout = (RelativeLayout) findViewById(R.id.information_girlBirthday_layout);
        information_minCycle_textView = (TextView) findViewById(R.id.information_minCycle_textView);
        information_longCycle_textView = (TextView) findViewById(R.id.information_longCycle_textView);
        information_ofenCycle_textView2 = (CheckBox) findViewById(R.id.information_ofenCycle_textView2);

        information_minCycle_layout = (RelativeLayout) findViewById(R.id.information_minCycle_layout);
        text_bleed_status = (TextView) findViewById(R.id.text_bleed_status);
        // This reuses the checkbox's id. The cast succeeds because CheckBox is a TextView
        // subclass.
        ofen = (TextView) findViewById(R.id.information_ofenCycle_textView2);
        save = (Button) findViewById(R.id.save);
        // The save and more buttons start hidden.
        save.setVisibility(View.GONE);
        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.information_user));
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setImageResource(R.drawable.returnbutton);
        morebutton = (ImageButton) findViewById(R.id.morebutton);
        morebutton.setVisibility(View.GONE);
        userInfoService = new UserInfoService(this);
        clientInfoHandler = new ClientInfoHandler(this);
        c = Calendar.getInstance();
    }

    private void listInformation() {
        // A null result skips all filling, so the views keep their layout defaults and time stays
        // 0.
        userInfo = userInfoService.queryUserInfo();
        if (userInfo != null) {
            // The phone line shows the username of the application's current user, not a field of
            // userInfo.
            information_phone_textView.setText(BaseApplication.getUser_2().getUsername());
            if (userInfo.getBoyBirthday() != null) {
                information_boyBirthday_textView.setText(TimeUtil.getDate(userInfo.getBoyBirthday()));
            } else {
                information_boyBirthday_textView.setText("");
            }
            if (userInfo.getGirlBirthday() != null) {
                information_girlBirthday_textView.setText(TimeUtil.getDate(userInfo.getGirlBirthday()));
            } else {
                information_girlBirthday_textView.setText("");
            }
            // A null cycle leaves the view's layout text in place, and that text is later sent and
            // parsed as the cycle.
            if (userInfo.getOfenCycle() != null) {
                information_minCycle_textView.setText(userInfo.getOfenCycle().toString());
            }
            // Appending an empty string turns the count into text, so 5 becomes "5". Both save
            // paths parse it back with Integer.parseInt.
            information_longCycle_textView.setText(userInfo.getBleedingDays() + "");
            information_ofenCycle_textView2.setChecked(userInfo.isRegularPeriod());
            text_bleed_status.setText(userInfo.isRegularPeriod()
                    ? getString(R.string.setting_user_text_yes) : getString(R.string.setting_user_text_no));
            if (userInfo.getNickName() == null) {
                information_nick_textView.setText(R.string.selledor);
            } else {
                information_nick_textView.setText(userInfo.getNickName());
            }
            // onSucceed appends " 00:00:00" to this text and parses it with TimeUtil.getDateTime,
            // so the displayed form has to stay readable that way.
            information_lastCycle_textView.setText(TimeUtil.getDate(userInfo.getLastCycle()));
            // This screen does not edit the preferred test time, so a save writes back the stored
            // one.
            if (userInfo.getPreferTestTime() != null) {
                time = userInfo.getPreferTestTime().intValue();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Both cycle cases match the text views' own ids, while the birthday and nickname cases
        // match their layouts.
        switch (v.getId()) {
            case R.id.information_boyBirthday_layout:
                setDatePickerDialog(information_boyBirthday_textView);
                break;
            case R.id.information_girlBirthday_layout:
                setDatePickerDialog(information_girlBirthday_textView);
                break;
            case R.id.information_longCycle_textView:
                showBleedDaysSelectDialog();
                break;
            case R.id.information_minCycle_textView:
                showBleedCycleSelectDialog();
                break;
            case R.id.information_nick_layout:
                changeNick();
                break;
            case R.id.save:
                saveButtonClick();
                break;
        }
    }

    private void showBleedCycleSelectDialog() {
        // The chosen value arrives as a String and goes into the view unchanged. onSucceed later
        // reads it with Long.parseLong.
        new ScrollPickerDialog(this)
                .setTitle(getString(R.string.bleed_setting_toast_3))
                .setData(20, 90, 28)
                .setOnItemClickListener(new ScrollPickerDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(String value) {
                        information_minCycle_textView.setText(value);
                    }
                }).show();
    }

    /**
     * The chosen value is stored as text, and both buildChangeClientInfoReqBean and onSucceed
     * parse it with Integer.parseInt.
     */
    private void showBleedDaysSelectDialog() {
        new ScrollPickerDialog(this)
                .setTitle(getString(R.string.bleed_setting_toast_4))
                .setData(2, 10, 5)
                .setOnItemClickListener(new ScrollPickerDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(String value) {
                        information_longCycle_textView.setText(value);
                    }
                }).show();
    }

    /**
     * OK copies the typed text into newname and the nickname view, so an empty entry saves an
     * empty nickname. Cancel has a null listener and only closes the dialog.
     */
    public void changeNick() {
        final EditText inputServer = new EditText(this);
        inputServer.setBackground(null);
        inputServer.setHint("塑孕用户");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("昵称").setIcon(android.R.drawable.ic_dialog_info)
                .setView(inputServer)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newname = inputServer.getText().toString();
                        information_nick_textView.setText(newname);
                    }
                }).setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * The request is built from the views at the moment of the click, and the answer arrives later
     * through clientInfoHandler.
     */
    public void saveButtonClick() {
        String token = BaseApplication.getUser_2().getToken();
        ChangeClientInfoReqBean reqBean = buildChangeClientInfoReqBean();
        api.modifyClientInfo(token, reqBean, clientInfoHandler);
    }

    /**
     * Fields the user did not touch resend whatever listInformation displayed. If the
     * bleeding-days text is not a plain integer, parseInt throws NumberFormatException before any
     * request is made.
     */
    public ChangeClientInfoReqBean buildChangeClientInfoReqBean() {
        ChangeClientInfoReqBean bean = new ChangeClientInfoReqBean();
        bean.setNickname(information_nick_textView.getText().toString());
        bean.setBoyBirthday(information_boyBirthday_textView.getText().toString());
        bean.setGirlBirthday(information_girlBirthday_textView.getText().toString());
        bean.setLastBleeding(information_lastCycle_textView.getText().toString());
        bean.setCommonCycle(information_minCycle_textView.getText().toString());
        bean.setBleedingDays(Integer.parseInt(information_longCycle_textView.getText().toString()));
        bean.setRegularPeriod(information_ofenCycle_textView2.isChecked());
        return bean;
    }

    public void setDatePickerDialog(final TextView option) {
        // Fixes the date format the success handler parses.
        DatePickerDialog dialog = new MyDatePickerDialog(UserInformationActivity.this,
                R.style.Translucent_TimeNoTitle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the +1. For monthOfYear 2 and dayOfMonth 5 the
                // text ends in "-3-5", with no zero padding.
                option.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    protected void showTimeDialog() {
        Calendar now = Calendar.getInstance();
        // The true flag selects a 24-hour clock. The listener pads single digits, so 7 and 5
        // become "07:05" and 14 and 30 become "14:30".
        TimePickerDialog dialog = new TimePickerDialog(this, R.style.Translucent_TimeNoTitle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                information_testTime_textView.setText(new StringBuilder().append(hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
                        .append(":").append(minute < 10 ? "0" + minute : minute));
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
        // Only the dialog's buttons close it, not a touch outside.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.bleed_setting_toast_4);
        dialog.show();
    }

    /**
     * As an inner class it reads the activity's views and fields directly. The weak reference is
     * used only for navigation.
     */
    private class ClientInfoHandler extends ApiRestCallBack<ClientInfoResponse> {

        WeakReference<UserInformationActivity> activity;

        protected ClientInfoHandler(UserInformationActivity host) {
            super(host);
            activity = new WeakReference<UserInformationActivity>(host);
        }

        @Override
        public void onSucceed(BaseResBean<ClientInfoResponse> bean) {
            // Reusing the application's UserInfo keeps fields this screen does not show, such as
            // ones outside the edited set. A new object starts empty.
            UserInfo userInfo = null;
            if (BaseApplication.getUserInfo() != null) {
                userInfo = BaseApplication.getUserInfo();
            } else {
                userInfo = new UserInfo();
            }
            userInfo.setNickName(information_nick_textView.getText().toString());
            userInfo.setPreferTestTime(Long.valueOf(time));
            // The "Y-M-D" text gains " 00:00:00", so each stored date becomes midnight of that
            // day.
            userInfo.setLastCycle(TimeUtil.getDateTime(information_lastCycle_textView.getText().toString() + " 00:00:00"));
            userInfo.setOfenCycle(Long.parseLong(information_minCycle_textView.getText().toString()));
            userInfo.setBleedingDays(Integer.parseInt(information_longCycle_textView.getText().toString()));
            userInfo.setRegularPeriod(information_ofenCycle_textView2.isChecked());
            userInfo.setBoyBirthday(TimeUtil.getDateTime(information_boyBirthday_textView.getText().toString() + " 00:00:00"));
            userInfo.setGirlBirthday(TimeUtil.getDateTime(information_girlBirthday_textView.getText().toString() + " 00:00:00"));
            // The record is saved before leaving the screen, so TestHomeActivity can read the
            // updated values through the same service.
            userInfoService.modifyUserInfo(userInfo);
            // gotoNextActivity receives the class names of this screen and TestHomeActivity.
            activity.get().gotoNextActivity(UserInformationActivity.class.getName(), TestHomeActivity.class.getName());
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> bean) {
            // Failure is handled by the base callback alone, and the views keep the user's edits
            // so the save can be tried again.
            super.onFailure(bean);
        }
    }

    /**
     * A DatePickerDialog that also shows the calendar view.
     */
    public class MyDatePickerDialog extends DatePickerDialog {


        public MyDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
            super(context, theme, listener, year, monthOfYear, dayOfMonth);
            getDatePicker().setCalendarViewShown(true);

        }

        @Override
        protected void onStop() {
            // Intentionally does not call super.onStop()
        }


    }
}

/*
 * Runs the account tab of the home screen: it shows the user's name and the bound device number,
 * and sends each tapped row to another screen. Most rows check for a logged-in user through
 * BaseApplication.getUser_2() and send everyone else to the login screen. Binding a device goes
 * openScan, then onActivityResult, then deviceVerifyByHttp, then isDeviceUseful, then saveDevice.
 * saveDevice stores the device, updates the saved user record and starts or stops the TCP and BLE
 * clients. The activity field is set in initView and used by every later step, so initView must
 * run before any listener or callback fires.
 */
package com.velnodor.suregna.controler.main;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.AppConfigResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.factory.DeviceTestActivity;
import com.velnodor.suregna.Esp32.activity.DeviceWifiSettingEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.history.HistoryActivity;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.setting.DayRemainingActivity;
import com.velnodor.suregna.controler.setting.SettingActivity;
import com.velnodor.suregna.controler.setting.UserInformationActivity;
import com.velnodor.suregna.culab.activity.DeviceWifiSettingActivity2;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.activity.DeviceScanActivity;
import com.velnodor.suregna.framework.ui.activity.DiscountActivity;
import com.velnodor.suregna.framework.ui.activity.WeChatOAuthActivity;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.testmain.TestHomeService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

/**
 * The host must be a TestHomeActivity, because initView and onClick cast getActivity() to it and
 * call its gotoNextActivity.
 */
public class MoreFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout deviceLayout;
    private RelativeLayout setLayout;
    private RelativeLayout practiceLayout;
    private RelativeLayout userinfoLayout;
    private RelativeLayout newsLayout;
    private RelativeLayout reportLayout;
    private TextView userinfo;
    private ImageButton userinfoImageButton;
    private ImageView image20;
    private View view;
    private TestHomeService testHomeService;
    private ProgressDialog progressDialog;
    private TestHomeActivity activity;
    private RelativeLayout layoutWxOAuth;
    private TextView shareDeviceText;
    private RelativeLayout factoryTestLayout;
    /**
     * Screen width in pixels, read on each onCreateView and used to size the user header.
     */
    private int width2;

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        // The inflated root is kept in a field because initView finds every child view through it,
        // so inflation has to come first.
        view = inflater.inflate(R.layout.activity_fragment_more, null);

        // Order matters: initPage and setListener use view fields that initView assigns, and would
        // throw on null references if called earlier.
        initView();
        initPage();
        setListener();

        // Worked example: a 1080 px wide screen gives a 576 px header (1080 * 8 / 15). A 1000 px
        // screen gives 533, because the integer division drops the fraction.
        width2 = getResources().getDisplayMetrics().widthPixels;

        // Header height is 8/15 of the screen width
        RelativeLayout.LayoutParams imagelogo = new RelativeLayout.LayoutParams(width2, width2 * 8 / 15);
        imagelogo.addRule(RelativeLayout.ABOVE, 1);
        userinfoLayout.setLayoutParams(imagelogo);

        // The share row shows the label, four spaces, then the device number. onSuccess in
        // deviceVerifyByHttp rebuilds the same text after a new device is accepted. With no
        // device, the layout's default text stays.
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if(null != deviceFromServer){
            shareDeviceText.setText(getString(R.string.more_text_share)
                    + "    " + deviceFromServer.getDeviceNo());
        }

        return view;
    }

    /**
     * Only these rows go through onClick. The image20 view and the mine_quit_layout row get their
     * own listeners in initView.
     */
    private void setListener () {
        userinfoLayout.setOnClickListener( this );
        newsLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        setLayout.setOnClickListener(this);
        userinfoImageButton.setOnClickListener(this);
        layoutWxOAuth.setOnClickListener(this);
    }

    @Override
    public void onResume () {
        super.onResume();
        AppConfigResponse configResponse = BaseApplication.getAppConfigResponse();
        if(null != configResponse){
            configResponse.isShowTestDay();
        }
        // The news row is only made visible here, for a Wi-Fi device. It is hidden again only in
        // saveDevice, when a non-Wi-Fi device is bound.
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer != null) {
            if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI) {
                newsLayout.setVisibility(View.VISIBLE);
            }
        }
        // Refreshes the name on every return to this tab, so a login or nickname change made on
        // another screen shows up without recreating the view.
        initPage();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    private void initView () {
        userinfoLayout = view.findViewById(R.id.mine_userinfo_layout);
        newsLayout = view.findViewById(R.id.mine_news_layout);
        reportLayout = view.findViewById(R.id.mine_report_layout);
        deviceLayout = view.findViewById(R.id.mine_device_layout);
        practiceLayout = view.findViewById(R.id.mine_practice_layout);
        setLayout = view.findViewById(R.id.mine_set_layout);
        layoutWxOAuth = view.findViewById(R.id.layout_wx_oauth);
        userinfo = view.findViewById(R.id.userinfoView);
        userinfoImageButton = view.findViewById(R.id.mine_userinfo_imageButton);
        // The cast fixes the host type. Any other host activity throws ClassCastException here,
        // before any listener is attached.
        activity = (TestHomeActivity) getActivity();
        testHomeService = new TestHomeService(activity);
        shareDeviceText = view.findViewById(R.id.mine_quit_textView);

        view.findViewById(R.id.image20).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDiscountShare();
            }
        });
        // Tapping this row shares the device number through shareDeviceCode; it does not open the
        // device test screen.
        factoryTestLayout = view.findViewById(R.id.mine_quit_layout);
        factoryTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDeviceCode();
            }
        } );
    }

    private void gotoDiscountShare() {
        Intent intent = new Intent();
        intent.setClass(activity, DiscountActivity.class);
        startActivity(intent);
    }

    /**
     * The device number is copied to the clipboard and also sent as an ACTION_SEND text extra,
     * plus a "Kdescription" extra, to one fixed external app component. FLAG_ACTIVITY_NEW_TASK is
     * set on that send intent. With no device in BaseApplication, only a short toast appears.
     */
    private void shareDeviceCode() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (null != deviceFromServer) {
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(deviceFromServer.getDeviceNo());
            Intent shareIntent = new Intent();
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, deviceFromServer.getDeviceNo());
            shareIntent.putExtra("Kdescription", deviceFromServer.getDeviceNo());
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(shareIntent);
        }else {
            Toast.makeText(activity, "\u672a\u67e5\u8be2\u5230\u53ef\u5206\u4eab\u7684\u5206\u6790\u4eea\u8bc6\u522b\u7801", Toast.LENGTH_SHORT).show();
        }
    }

    private void gotoFactoryActivity() {
        Intent intent = new Intent();
        intent.setClass(activity, DeviceTestActivity.class);
        startActivity(intent);
    }

    /**
     * The name is set only when getUser_2() is non-null. A null or empty nickname falls back to
     * R.string.selledor. With no user, the text is left unchanged.
     */
    private void initPage () {
        // The outer check uses getUser_2(), while the nickname comes from getUserInfo(). A
        // logged-in user with no UserInfo therefore gets the fallback string.
        if( null != BaseApplication.getUser_2() ) {
            if( null != BaseApplication.getUserInfo()
                    && null != BaseApplication.getUserInfo().getNickName()
                    && !"".equals( BaseApplication.getUserInfo().getNickName() ) ) {
                userinfo.setText( BaseApplication.getUserInfo().getNickName() );
            } else {
                userinfo.setText( R.string.selledor );
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the host again on every click instead of using the field; both hold the same
        // TestHomeActivity cast.
        TestHomeActivity activity = (TestHomeActivity) getActivity();
        // Each gated case follows one pattern: with a getUser_2() user it opens the target screen.
        // Without one it opens LoginActivity and records fragment flag 3 on the activity through
        // ToolUtil.setFragmentFlag.
        switch (v.getId()){
            case R.id.layout_wx_oauth: {
                gotoWxOAuthActivity();
            }
            break;
            case R.id.mine_news_layout:
                // Not gated here; gotoDeviceWifiStatusActivity does its own checks.
                gotoDeviceWifiStatusActivity();
                break;
            case R.id.mine_report_layout:
                if( null != BaseApplication.getUser_2() ) {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), HistoryActivity.class.getName() );
                } else {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), LoginActivity.class.getName() );
                    ToolUtil.setFragmentFlag( activity, 3 );
                }
                break;
            case R.id.mine_practice_layout:
                if( null != BaseApplication.getUser_2() ) {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), DayRemainingActivity.class.getName() );
                } else {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), LoginActivity.class.getName() );
                    ToolUtil.setFragmentFlag( activity, 3 );
                }

                break;
            case  R.id.mine_device_layout:
                if( null != BaseApplication.getUser_2() ) {
                    // Starts the scan instead of a screen; the result arrives in onActivityResult
                    // with request code 0.
                    openScan();
                } else {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), LoginActivity.class.getName() );
                    ToolUtil.setFragmentFlag( activity, 3 );
                }
                break;
            case R.id.mine_set_layout:
                if( null != BaseApplication.getUser_2() ) {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), SettingActivity.class.getName() );
                } else {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), LoginActivity.class.getName() );
                    ToolUtil.setFragmentFlag( activity, 3 );
                }
                break;
            case R.id.mine_userinfo_imageButton: {
                if( null != BaseApplication.getUser_2() ) {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), UserInformationActivity.class.getName() );
                } else {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), LoginActivity.class.getName() );
                    ToolUtil.setFragmentFlag( activity, 3 );
                }
                break;
            }
            default:
                break;
        }
    }

    private void gotoWxOAuthActivity() {
        // Unlike the other navigation calls, this one passes this fragment's class name as the
        // source name, not TestHomeActivity's.
        activity.gotoNextActivity(getClass().getName(), WeChatOAuthActivity.class.getName());
    }

    public void gotoDeviceWifiStatusActivity () {

        // The test-record check applies only when the host reports BLE mode. A current record with
        // status 13 shows a warning dialog and stops before the login and device checks. A null
        // record falls through.
        if(activity.isBle()){
            TestRecord testRecord = TestRecordManager.getTestRecord();
            if(testRecord != null){
                if(testRecord.getRecordTestStatus() == 13){
                    ToolUtil.buildAlertDialog(getContext(), getString( R.string.dialog_title_warning ), getString( R.string.dialog_text_1 ),
                            getString( R.string.dialog_button_known ), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }
            }
        }

        // Checks run in this order: user info, then bound device, then device family. A logged-in
        // user with no device gets a warning instead of a settings screen. ESP32 devices go to
        // their own Wi-Fi settings activity.
        if( null != BaseApplication.getUserInfo() ) {
            if( null == BaseApplication.getDeviceFromServer() ) {
                ToolUtil.buildAlertDialog( getContext(), getString( R.string.dialog_title_warning ),
                        getString( R.string.device_scan_text_1 ) ).show();
            } else {
                if( BaseApplication.isEsp32() ) {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), DeviceWifiSettingEsp32Activity.class.getName() );
                } else {
                    activity.gotoNextActivity( TestHomeActivity.class.getName(), DeviceWifiSettingActivity2.class.getName() );
                }
            }
        } else {
            activity.gotoNextActivity( TestHomeActivity.class.getName(), LoginActivity.class.getName() );
            ToolUtil.setFragmentFlag( activity, 3 );
        }
    }

    /**
     * Request code 0 is the only code onActivityResult acts on. The boolean "scanType" extra is
     * read by DeviceScanActivity.
     */
    public void openScan() {
        Intent intent = new Intent();
        intent.setClass(activity, DeviceScanActivity.class);
        intent.putExtra("scanType", true);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, from openScan, is handled; any other code is only logged.
        if (requestCode == 0) {
            // A cancelled or empty scan returns null data and gets the same "no device" toast as a
            // missing deviceCode extra.
            if (data == null) {
                LogUtil.i("MOREFRAGMENT", "onActivityResult: \u672a\u626b\u63cf\u5230\u8bbe\u5907\u7801");
                Toast.makeText(activity, R.string.toast_device_none_text_1, Toast.LENGTH_SHORT).show();
            } else {
                String deviceCode = (String) data.getSerializableExtra("deviceCode");
                LogUtil.i("MOREFRAGMENT", "onActivityResult:" + deviceCode);
                if (deviceCode == null) {
                    Toast.makeText(activity, R.string.toast_device_none_text_1, Toast.LENGTH_SHORT).show();
                } else {
                    // Comparing with the last saved device number only chooses a log message; the
                    // server check runs whether the code is new or the same.
                    String lastDeviceNo = DeviceRecordManager.getLastDeviceNo(getActivity().getApplicationContext());
                    if (!deviceCode.equalsIgnoreCase(lastDeviceNo)) {
                        LogUtil.i("MOREFRAGMENT", "onActivityResult: deviceCode is different" + ":" + lastDeviceNo + "|" + deviceCode);
                    } else {
                        LogUtil.i("MOREFRAGMENT", "onActivityResult: deviceCode is same" + ":" + deviceCode);
                    }
                    deviceVerifyByHttp(deviceCode);
                }
            }
        } else {
            LogUtil.i("MOREFRAGMENT", "onActivityResult: requestCode is different");
        }
    }

    private void deviceVerifyByHttp(final String deviceCode) {
        // Needs a non-null getUser_2() for the token. That holds when the scan was started from
        // the gated device row.
        java.util.Map<String, String> header = PhoneUtils.getHeader(activity.getApplicationContext(), null,
                BaseApplication.getUser_2().getToken(), deviceCode);
        // Callbacks arrive after the request completes and use the activity and shareDeviceText
        // fields. They assume the fragment's views still exist at that point.
        HttpClient4Server.getDeviceStatus(header, deviceCode, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp \uff1agetDeviceStatus success\uff1a " + result);
                DeviceFromServer deviceFromServer = null;
                // If the response does not parse, deviceFromServer stays null. isDeviceUseful then
                // returns false and the callback ends with no message.
                try {
                    deviceFromServer = JSON.parseObject(result, DeviceFromServer.class);
                } catch (Exception e) {

                }
                if (!isDeviceUseful(deviceFromServer)) {
                    return;
                }
                if (deviceFromServer != null) {
                    int connType = deviceFromServer.getDeviceConnType();
                    // Only the Wi-Fi, BT and ESP32 connection types are saved. Any other type gets
                    // the server_device_none text with the scanned code appended.
                    if (connType == UserInfo.DEVICE_CONN_TYPE_WIFI || connType == UserInfo.DEVICE_CONN_TYPE_BT || connType == UserInfo.DEVICE_CONN_TYPE_ESP32) {
                        // Saves the server record first, then updates the share label, then
                        // saveDevice stores the number and switches the clients, then a
                        // confirmation toast appears.
                        DeviceRecordManager.setDeviceFromServer(activity.getApplicationContext(), deviceFromServer);
                        shareDeviceText.setText(activity.getString(R.string.more_text_share)
                                + "    " + deviceFromServer.getDeviceNo());
                        saveDevice(connType, deviceFromServer.getDeviceNo(), deviceFromServer.getDeviceSubConnType());
                        Toast.makeText(activity,
                                R.string.toast_device_save_text, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity,
                                activity.getString(R.string.server_device_none) + deviceCode, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.server_device_none) + deviceCode, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp \uff1agetDeviceStatus onError\uff1a " + throwable.getMessage());
                // Matches "401" anywhere in the throwable's string form, so any error text
                // containing those digits opens the login screen instead of the failure toast.
                if(throwable.toString().contains("401")){
                    goToLoginActivity();
                }else {
                    Toast.makeText(activity, R.string.server_failure, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Checks whether the scanned device can be used by the current account and shows a hint if not.
     * @param deviceFromServer
     */
    private boolean isDeviceUseful(DeviceFromServer deviceFromServer) {
        if(deviceFromServer == null){
            return false;
        }
        int deviceType = deviceFromServer.getDeviceConnType();
        int deviceSubType = deviceFromServer.getDeviceSubConnType();
        UserInfo userInfo = BaseApplication.getUserInfo();
        if(userInfo == null){
            return false;
        }
        // Use status 4, 410 or 420 blocks the device and names its number in the hint, whatever
        // its connection type.
        if (deviceFromServer.getUseStatus() == 4
                || deviceFromServer.getUseStatus() == 410
                || deviceFromServer.getUseStatus() == 420) {
            String message = String.format(getResources().getString(R.string.test_home_tip_can_not_use),
                    deviceFromServer.getDeviceNo());
            ToolUtil.buildAlertDialog( activity,
                    getString( R.string.dialog_title_hint ), message, getString( R.string.dialog_ok ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
            return false;
        }

        // All three must hold to block: the server marks the device available, its type is 20 (or
        // 30 with sub type 0), and the user has no days left. Example: max 30 and used 30 gives 0,
        // so the device is blocked; used 29 leaves 1, so it passes.
        if (deviceFromServer.isAvailable()
                && ((deviceType == 30 && deviceSubType == 0)
                || deviceType == 20)
                && ((userInfo.getTestMaxDay() - userInfo.getTestUsedDay()) <= 0)) {
            ToolUtil.buildAlertDialog( activity,
                    getString( R.string.dialog_title_hint ), "\u5206\u6790\u4eea\u7248\u672c\u8f83\u4f4e\uff0c\u4ec5\u652f\u6301\u539f\u6fc0\u6d3b\u8d26\u53f7\u4f7f\u7528\uff0c\u5176\u4ed6\u8d26\u53f7\u65e0\u6cd5\u6d4b\u8bd5", getString( R.string.dialog_ok ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
            return false;
        }
        return true;
    }

    /**
     * Opens LoginActivity directly with an Intent, not through gotoNextActivity, so no fragment
     * flag is recorded.
     */
    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Stores the device and starts or stops the TCP/BLE clients for its connection type.
     *
     * @param connType
     */
    private void saveDevice(int connType, String deviceNo, int subConnType) {
        // The news row follows the connection type of the newly bound device, so binding a
        // non-Wi-Fi device hides the row that onResume shows for Wi-Fi.
        if (connType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            newsLayout.setVisibility(View.VISIBLE);
        } else {
            newsLayout.setVisibility(View.GONE);
        }

        // This stored number is what onActivityResult compares the next scanned code against.
        DeviceRecordManager.setLastDeviceNo(activity, deviceNo);

        // The connection types are written to the saved user record only when one exists;
        // otherwise the step is skipped and the clients still switch.
        UserInfoService userInfoService = new UserInfoService(activity.getApplicationContext());
        UserInfo userInfo = userInfoService.queryUserInfo();
        if (userInfo != null) {
            userInfo.setDeviceConnType(connType);
            userInfo.setDeviceSubConnType(subConnType);
            userInfoService.modifyUserInfo(userInfo);
        }
        // TCP is started for every Wi-Fi device, whatever its sub type; this method never stops
        // it.
        if (connType == UserInfo.DEVICE_CONN_TYPE_WIFI) {
            TcpClientImpl.getInstance(activity.getApplicationContext()).start(deviceNo);
        }
        // Outcomes: Wi-Fi with sub type 1 runs both TCP and BLE; other Wi-Fi sub types run TCP
        // only; ESP32 restarts BLE only; BT and any other type stop BLE. Each restart calls stop
        // before start.
        if (connType == UserInfo.DEVICE_CONN_TYPE_WIFI && subConnType == 1) {
            BleClientImpl.getInstance(activity.getApplicationContext()).stop();
            BleClientImpl.getInstance(activity.getApplicationContext()).start(deviceNo);
        }else if(connType == UserInfo.DEVICE_CONN_TYPE_ESP32){
            BleClientImpl.getInstance(activity.getApplicationContext()).stop();
            BleClientImpl.getInstance(activity.getApplicationContext()).start(deviceNo);
        }else {
            BleClientImpl.getInstance(activity.getApplicationContext()).stop();
        }
    }
}

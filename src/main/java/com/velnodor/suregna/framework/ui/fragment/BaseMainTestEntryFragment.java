/*
 * A base fragment for the main test entry screen. It checks login, then sends taps to three
 * places: starting a new period, resuming or starting a test, or opening records. gotoTestActivity
 * reads the saved test record. If a test is in progress, it opens the waiting-result screen or the
 * test manager, picking the ESP32 or the other variant. If no test is in progress, it calls the
 * checkStep hook, guarded by isNotPressed. checkStep2 either calls gotoNextTestActivity when
 * BaseApplication already holds a server device, or opens the scanner. The scanned code is
 * verified over HTTP, vetted by isDeviceUseful and stored, and the success dialog then re-enters
 * gotoTestActivity. checkStep, gotoNextTestActivity and gotoRecordActivity are empty here, left
 * for subclasses.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.Esp32.activity.TestManagerEsp32Activity;
import com.velnodor.suregna.Esp32.activity.TestWaitingResultEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.BaseFragment;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.controler.setting.NewPeriodActivity2;
import com.velnodor.suregna.culab.activity.DeviceSaveSuccessDialog;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.culab.activity.TestWaitingResultActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;
import com.velnodor.suregna.util.ToolUtil;

import org.xutils.common.Callback;

public class BaseMainTestEntryFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Stops repeated taps from running checkStep more than once. It is cleared before checkStep
     * runs and set back to true in checkStep2, or by a subclass once its dialog is shown or on
     * resume.
     */
    protected boolean isNotPressed = true;

    protected LinearLayout layoutRecord;
    protected TextView textTitle, textPlanTime;
    protected ImageView btnNewPeriod, imageRight, imageLeft;
    protected ConstraintLayout layoutParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Caches the views in fields. onViewCreated attaches listeners to imageLeft, layoutRecord
        // and btnNewPeriod, so these must be set first.
        View view = inflater.inflate(R.layout.fragment_main_test_entry, container, false);
        layoutParent = view.findViewById(R.id.layoutParent);
        layoutRecord = view.findViewById(R.id.layout1);
        textTitle = view.findViewById(R.id.titleTestType);
        textPlanTime = view.findViewById(R.id.textPlanTime);
        btnNewPeriod = view.findViewById(R.id.btnNewPeriod);
        imageRight = view.findViewById(R.id.imageRight);
        imageLeft = view.findViewById(R.id.imageLeft);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only these three views use this fragment as their listener, so onClick's switch needs
        // cases for just their ids.
        this.imageLeft.setOnClickListener(this);
        this.layoutRecord.setOnClickListener(this);
        this.btnNewPeriod.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every tap checks login first. When the user is not logged in, LoginActivity opens and no
        // id is handled.
        if(!isLogin()){
            gotoActivity(LoginActivity.class);
            return;
        }

        switch (v.getId()){
            case R.id.btnNewPeriod:
                // A new period is refused with a toast while the countdown testing service runs.
                // The service is found by a class-name string, so that string must match the
                // service class.
                if (ToolUtil.isServiceRunning(activity, "com.velnodor.suregna.service.CountDownTestingService")) {
                    Toast.makeText(activity, getString(R.string.test_testing), Toast.LENGTH_SHORT).show();
                } else {
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), NewPeriodActivity2.class.getName());
                }
                break;
            case R.id.imageLeft:
                gotoTestActivity();
                break;
            case R.id.layout1:
                gotoRecordActivity();
                break;
        }
    }

    protected void checkStep(){
    }

    protected void gotoTestActivity(){
        TestRecord record = TestRecordManager.getTestRecord();
        // A null or empty record, or a status of 14 or more, counts as no test in progress and
        // leads to checkStep instead of resuming.
        if(record == null || record.isEmpty() || record.getRecordTestStatus() >= 14){
            // The flag is cleared before checkStep so a second tap during the check does nothing,
            // until checkStep2 or a subclass sets it back.
            if(isNotPressed){
                isNotPressed = false;
                checkStep();
            }
            return;
        }

        int status = record.getRecordTestStatus();
        // A record with a status below 14 but no test type only shows a hint dialog.
        if(record.getTestType() != null){
            // Status is already below 14 here. For example, 13 opens the waiting-result screen and
            // 12 opens the test manager, so the else-if branch covers every remaining status.
            if(status >= 13){
                if(BaseApplication.isEsp32()){
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), TestWaitingResultEsp32Activity.class.getName(), null);
                }else{
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), TestWaitingResultActivity.class.getName(), null);
                }

            }else if(status < 13){
                if(BaseApplication.isEsp32()){
                    // Both variants pass the saved testing parameters and reagent response under
                    // the keys "testingParam" and "reagentResponse"; only the target activity
                    // differs.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("testingParam", record.getTestingParamVo());
                    bundle.putSerializable("reagentResponse", record.getReagentResponse());
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), TestManagerEsp32Activity.class.getName(), bundle);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("testingParam", record.getTestingParamVo());
                    bundle.putSerializable("reagentResponse", record.getReagentResponse());
                    activity.gotoNextActivity(TestHomeActivity.class.getName(), TestManagerActivity.class.getName(), bundle);
                }

            }
        }else{
            showTestErrorDialog();
        }

    }

    protected void gotoNextTestActivity() {
    }

    protected void initPlanTime(TestPlanResult res){
        // A null plan clears the label so an earlier plan's time is not left on screen.
        if(res == null){
            textPlanTime.setText("");
        }else{
            textPlanTime.setText(ToolUtil.getTimestampTochainString(res.getPlanTime()));
        }
    }

    protected void gotoRecordActivity(){

    }

    private void showTestErrorDialog(){
        ToolUtil.buildAlertDialog(getActivity(), getString(R.string.dialog_title_hint)
                , getString(R.string.dialog_text_is_testing), getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    protected void checkStep2(){
        // Re-enables taps before branching, so a later tap can run checkStep again.
        isNotPressed = true;
        // If BaseApplication already holds a device from the server, the scan is skipped and the
        // next test screen is entered directly.
        boolean isNeedVerify = isNeedVerifyDevice();
        if(isNeedVerify){
            openScan();
        }else{
            gotoNextTestActivity();
        }
    }

    /**
     * 判断是否需要验证device
     */
    private boolean isNeedVerifyDevice(){
        return BaseApplication.getDeviceFromServer() == null;
    }

    /**
     * 打开扫描界面
     */
    public void openScan(){
        Intent intent = new Intent();
        intent.setClass(activity, CaptureActivity.class);
        intent.putExtra("scanType", true);
        // Request code 0 routes the scanner result to the case 0 branch of onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // A scan with no result data and a result without a "deviceCode" extra both end
                // with the same not-found toast and make no HTTP call.
                if(data == null){
                    Toast.makeText(activity, R.string.device_text_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                String code = (String) data.getSerializableExtra("deviceCode");
                if (code == null) {
                    Toast.makeText(activity, R.string.device_text_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                deviceVerifyByHttp(code);
                break;
        }
    }


    private boolean isDeviceUseful(DeviceFromServer device){
        // Returns false when the device must not be used, showing a dialog in two of those cases.
        // Otherwise it returns true.
        if(device == null) return false;

        int connType = device.getDeviceConnType();
        int subConnType = device.getDeviceSubConnType();
        UserInfo info = BaseApplication.getUserInfo();

        // Without user info the device is rejected without any message.
        if(info == null){
            return false;
        }

        // A use status of 4, 410 or 420 blocks the device with a dialog naming its device number.
        // The dialog's button listener is empty.
        if(device.getUseStatus() == 4 ||
                device.getUseStatus() == 410 ||
                device.getUseStatus() == 420){
            String hint = String.format(getResources().getString(R.string.test_home_tip_can_not_use), device.getDeviceNo());
            ToolUtil.buildAlertDialog(activity, getString(R.string.dialog_title_hint)
                    , hint, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return false;
        }

        if(device.isAvailable()){
            // Applies only to an available device with connection type 30 and sub type 0, or type
            // 20. The user is refused when max test days minus used days is zero or less. For
            // example, 30 and 30 give 0, so the dialog shows and false is returned.
            if((connType == 30 && subConnType == 0) || connType == 20){
                boolean hoursPlan = info.getTestMaxDay() - info.getTestUsedDay() <= 0;
                if(hoursPlan){
                    ToolUtil.buildAlertDialog(activity, getString(R.string.dialog_title_hint)
                            , "分析仪版本较低，仅支持原激活账号使用，其他账号无法测试", getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    return false;
                }
            }
        }


        return true;
    }


    private void deviceVerifyByHttp(String code){
        // Builds headers from the app context, the user's token and the scanned code, then queries
        // the device status asynchronously. The callback runs after this method has returned.
        java.util.Map<String, String> header = PhoneUtils.getHeader(activity.getApplicationContext(), null, BaseApplication.getUser_2().getToken(), code);
        HttpClient4Server.getDeviceStatus(header, code, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String obj) {
                LogUtil.i("MOREFRAGMENT", "deviceVerifyByHttp ：getDeviceStatus success： " + obj);
                // The response is parsed as JSON. isDeviceUseful shows its own dialogs for
                // rejected devices, so returning here adds no toast.
                DeviceFromServer device= JSON.parseObject(obj, DeviceFromServer.class);
                if(!isDeviceUseful(device)) return;
                if(device != null){
                    final int connType = device.getDeviceConnType();
                    // Only the WiFi, Bluetooth and ESP32 connection types are accepted. The device
                    // is recorded through DeviceRecordManager before saveDevice stores its number
                    // and types.
                    if(connType == UserInfo.DEVICE_CONN_TYPE_WIFI || connType == UserInfo.DEVICE_CONN_TYPE_BT
                            || connType == UserInfo.DEVICE_CONN_TYPE_ESP32){
                        DeviceRecordManager.setDeviceFromServer(activity.getApplicationContext(), device);
                        saveDevice(connType, device.getDeviceNo(),device.getDeviceSubConnType());

                    }else{
                        Toast.makeText(activity, R.string.device_text_not_found, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(activity, R.string.device_text_not_found, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An error whose text contains 401 sends the user to LoginActivity; any other
                // error shows the not-found toast.
                if(ex.toString().contains("401")){
                    gotoActivity(LoginActivity.class);
                }else{
                    Toast.makeText(activity, R.string.device_text_not_found, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void saveDevice(int connType, String deviceNo, int subConnType){
        // Remembers the device number, then writes both connection types into the stored user info
        // when one exists. The success dialog is shown either way.
        DeviceRecordManager.setLastDeviceNo(getContext(), deviceNo);

        UserInfoService service = new UserInfoService(activity.getApplicationContext());
        UserInfo info = service.queryUserInfo();

        if(info != null){
            info.setDeviceConnType(connType);
            info.setDeviceSubConnType(subConnType);
            service.modifyUserInfo(info);
        }
        showDeviceSaveSuccessDialog();
    }
    private void showDeviceSaveSuccessDialog(){
        DeviceSaveSuccessDialog dialog = new DeviceSaveSuccessDialog(activity);
        // Tapping the dialog re-runs gotoTestActivity, which again resumes an in-progress test or
        // goes through checkStep.
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTestActivity();
            }
        });
        dialog.show();
    }
}

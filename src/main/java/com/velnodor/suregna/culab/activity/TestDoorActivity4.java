/*
 * Shows the step-by-step instructions for a reagent test in an auto-captioned ViewPager, keeps
 * polling whether the chosen device is reachable, and, when the user presses start, gets a test
 * token from the server and hands the task to the device. A single Handler drives the whole flow.
 * Button clicks, HTTP callbacks and background checker threads all post message codes to it, and
 * it ignores every message while the activity is paused. A BLE device with a usable link gets the
 * task in two Bluetooth writes, a command header and then the content. If any Bluetooth step fails
 * it falls back to issuing the task through the server and polling the task status. The shared
 * fields hasStartTest, startWaitingTime, taskTokenResponseBle and progressDialog hold the state of
 * one start attempt, and a successful attempt stores the task records and moves on to
 * TestWaitingActivity3.
 */
package com.velnodor.suregna.culab.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.bean.StepResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.DeviceVirtualShoppingActivity;
import com.velnodor.suregna.controler.test.adapter.TestHomeViewPagerAdapter;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.http.DeviceUrl;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceInfo;
import com.velnodor.suregna.culab.mode.TaskIssueBaseResponse;
import com.velnodor.suregna.culab.mode.TaskIssueRequest;
import com.velnodor.suregna.culab.mode.TaskIssueResponse;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.NetStateReceiver;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TaskRecordManager;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.StringReplaceUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.bramefen.generalutil.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.relex.circleindicator.CircleIndicator;

import org.xutils.x;

/**
 * Implements View.OnClickListener only for the start button; the hidden title button is also wired
 * here, but onClick reacts only to the start button's id.
 */
public class TestDoorActivity4 extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private final int USER_NO_TEST_DAYS = 18;
    private final int DEVICE_OTHER = 19;
    /**
     * These request codes are sent both as the "request_type" extra and as the
     * startActivityForResult code of the screens they open.
     */
    public static final int REQUEST_DEVICE_BUY = 96;
    public static final int REQUEST_DEVICE_ACTIVE = 97;
    public static final int REQUEST_DAYS_BUY = 98;
    private ImageButton titleScanButton;
    private BleClientImpl bleClientImpl;
    private TcpClientImpl tcpClientImpl;
    private TestingService testingService;
    /**
     * Index of the step page being shown. The page-change listener and the auto-advance message
     * both update it, so the two stay in step.
     */
    int currentItem = 0;
    /**
     * Device number read once from DeviceRecordManager. It goes into every request header, the
     * status texts and the BLE client restart.
     */
    private String currentDeviceCode;
    private BaseTestType testType;
    /**
     * Only the first plan from the launching parameters is used, and it may stay null.
     * goToTestingActivity replaces it with the result of startWomanTest.
     */
    private TestPlanResult testPlanResult;
    private TestingParamVo testingParamVo;
    private ReagentResponse reagentResponse;
    /**
     * Holds either the diluted or the plain Wi-Fi step list, whichever initViewPager chose through
     * isNeedDiluted.
     */
    private LinkedList<StepResponse> stepList;

    private ViewPager viewPager;
    private TextView stepTitle;
    private TextView stepDescription;
    private Button btnStart;
    /**
     * Set only by startPagerLoop and cleared by stopPagerLoop, so at most one page timer exists at
     * a time.
     */
    private Timer mTimer;
    private ImageView warningImage;        //警告图片
    private RelativeLayout warningLayout; //警告背景
    private TextView warningMessage;      //警告文字
    private TextView warningHuanXin;

    /**
     * Barcode sent to the server for verification. It is later copied into the DeviceTestModel
     * when the test starts.
     */
    private String barcode2Server = null;
    /**
     * Created non-cancelable in initView and shown once per start attempt by getBarcodeRemote.
     * Each terminal branch of the flow dismisses it.
     */
    private ProgressDialog progressDialog;
    public void onCloseWarning() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_test_wifi);
        // initParam must run before initView, because initView reads testType, reagentResponse and
        // testPlanResult.
        initParam();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets the handler process messages again after a pause.
        isPaused = false;
        // onPause dropped all queued messages, including any pending MSG_WAITING poll. An attempt
        // still marked as started is therefore ended here, which resets the flag and shows the
        // failure toast.
        if(hasStartTest){
            dismissProgressDialog();
        }
        // Restarts status polling, and for BLE devices the permission check, because onPause
        // removed the self-rescheduling MSG_ACTION_STATE message.
        checkDeviceType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Stops the periodic status checks and any task-status polling. Messages posted later
        // while paused are also dropped through isPaused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // The BLE client is a shared instance, so it is released only when this screen still holds
        // it.
        if (bleClientImpl.isAcquired()){
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void initParam(){

        currentDeviceCode = DeviceRecordManager.getLastDeviceNo(getApplicationContext());
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        // Both clients come from getInstance, so their connection state persists beyond this
        // activity.
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());

        testingService = new TestingService(getApplicationContext());

        // Assumes the launching intent carries extras with "testingParam" and "reagentResponse".
        // getExtras returns null when there are none, and the next line would then throw.
        Bundle bundle = getIntent().getExtras();
        testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
        reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");
        if(testingParamVo != null){
            testType = testingParamVo.getTestType();
            List<TestPlanResult> testPlanResults = testingParamVo.getResultPlans();
            // An empty or null plan list leaves testPlanResult null. paperVerifyByHttp then uses
            // the current time as the plan time.
            if(testPlanResults != null && testPlanResults.size() > 0){
                testPlanResult = testPlanResults.get(0);
            }
        }
    }

    private void initView(){
        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        // Requires reagentResponse and its paper info to be present, since the title is taken from
        // the paper's short title.
        titleFragment.setTitleContent(reagentResponse.getPaperInfo().getShortTitle());
        titleFragment.setBackground(testType);
        titleFragment.setCancleButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears queued handler messages before finishing, so no status check or task poll
                // runs against a closing screen.
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        });

        titleScanButton = (ImageButton) findViewById(R.id.morebutton);
        // The title's extra button is hidden on this screen even though it gets an image and a
        // listener.
        titleScanButton.setVisibility(View.GONE);
        titleScanButton.setImageResource(R.drawable.spance);
        titleScanButton.setOnClickListener(this);
        warningImage = (ImageView) findViewById(R.id.warningImage);
        warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
        warningMessage = (TextView) findViewById(R.id.warningMessage);
        warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);
        warningHuanXin.setVisibility(View.GONE);
        btnStart = (Button) findViewById(R.id.button_test_start);
        btnStart.setOnClickListener(this);
        //设置开始测试按钮颜色
        if("layegg".equals(testType.getTestTypeEnName())){
            btnStart.setBackgroundResource(R.color.layegg_down);
        }else if("pregnant".equals(testType.getTestTypeEnName())){
            btnStart.setBackgroundResource(R.color.pregnant_down);
        }else if("embryo".equals(testType.getTestTypeEnName())){
            btnStart.setBackgroundResource(R.color.embryo_down);
        }else if("milk".equals(testType.getTestTypeEnName())){
            btnStart.setBackgroundResource(R.color.egg_quality_down);
        }

        // When dilution is needed, the diluted row is made INVISIBLE, which keeps its space, and a
        // dialog explains the dilution. Its OK button ticks the hidden checkbox.
        if(isNeedDiluted()){
            ((RelativeLayout)findViewById(R.id.diluted)).setVisibility(View.INVISIBLE);
            dilutedBox = (CheckBox)findViewById(R.id.chooseDiluted);
            ToolUtil.buildAlertDialog(this,
                    getString(R.string.dialog_title_hint),  "本次测试需要对尿液进行稀释",
                    getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dilutedBox.setChecked(true);
                        }
                    }).show();
        }

        //======== viewpager - start ==============================================================
        stepTitle = (TextView) findViewById(R.id.textView_operation_title);
        stepDescription = (TextView) findViewById(R.id.textView_operation_des);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps up to four pages on each side of the current one alive, so step images already
        // bound are not reloaded while swiping.
        viewPager.setOffscreenPageLimit(4);
        CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.circleIndicator);
        initViewPager();
        // Attached after initViewPager, so the adapter, when one was set, is already on the pager.
        circleIndicator.setViewPager(viewPager);
        //========= viewpager - end ===============================================================

        setScanningText();

        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so the user cannot dismiss the dialog while a task is being issued. Only
        // the code paths in the flow close it.
        progressDialog.setCancelable(false);
    }

    private CheckBox dilutedBox;
    /**
     * Only the embryo type can need dilution. The current plan is checked first. Without a flagged
     * plan, the stored plans for the embryo type are queried through HomeService, and only the
     * first one counts. This runs again on each call, including on every page change and
     * auto-advance tick.
     */
    private boolean isNeedDiluted(){
        if("embryo".equals(testType.getTestTypeEnName())) {
            if(testPlanResult != null && testPlanResult.isNeedDiluted()) {
                return true;
            }
            HomeService homeService = new HomeService(this);
            List<TestPlanResult> testPlanResults = homeService.queryResultPlan(BaseApplication.getTestTypeMap().get("embryo"));
            if(testPlanResults != null && testPlanResults.size() > 0 && testPlanResults.get(0).isNeedDiluted()){
               return true;
            }
        }
        return false;

    }
    private void initViewPager(){
        if(isNeedDiluted()) {
            // The diluted and plain variants come from separate Wi-Fi test methods of the same
            // paper info.
            stepList = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps();
        }else{
            stepList = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps();
        }
        List<View> mDatas = new LinkedList<>();
        // Fixed device title used to fill the {{device_title}} placeholder in step texts.
        String sample_device_title = "佳测分析仪";
        StringReplaceUtil replaceUtil = new StringReplaceUtil();
        replaceUtil.put("{{device_title}}", sample_device_title);
        replaceUtil.put("{{sample_name}}",reagentResponse.getPaperInfo().getShortTitle());
        // Integer division, then plus two, then concatenation. For example, a reactive time of 900
        // gives 900/60 = 15, plus 2 = 17, rendered as "17分钟"; a value under 60 gives "2分钟".
        replaceUtil.put("{{total_get_result_time}}", reagentResponse.getReactiveTime()/60+2 + "分钟");

        // With a null or empty step list, no adapter is set and the title and description keep
        // their layout text.
        if (stepList != null && stepList.size() > 0){
            String realTitle = stepList.get(0).getTitle();
            String realDesc = stepList.get(0).getMemo();
            stepDescription.setText(replaceUtil.replace(realDesc));
            stepTitle.setText(replaceUtil.replace(realTitle));

            // One ImageView page per step, in step order, so page index pos matches step index
            // pos.
            for (int i = 0; i < stepList.size(); i++){
                String imageUrl = stepList.get(i).getImageUrl();
                ImageView view = new ImageView(this);
                view.setImageResource(R.drawable.teststep_loading_default);
                // Each page shows the loading placeholder until xUtils binds the remote image.
                // Steps without a URL keep the placeholder.
                if (imageUrl != null) {
                    x.image().bind(view, imageUrl);
                }
                mDatas.add(view);
            }
            TestHomeViewPagerAdapter viewPagerAdapter = new TestHomeViewPagerAdapter(mDatas);
            viewPager.setAdapter(viewPagerAdapter);
        }

        //ViewPager滑动事件
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int pos) {
            }
            @Override
            public void onPageSelected(int pos) {
                StringReplaceUtil replaceUtil = new StringReplaceUtil();
                String sample_device_title = "佳测分析仪";
                replaceUtil.put("{{device_title}}", sample_device_title);
                replaceUtil.put("{{sample_name}}",reagentResponse.getPaperInfo().getShortTitle());
                replaceUtil.put("{{total_get_result_time}}", reagentResponse.getReactiveTime()/60+2 + "分钟");
                // Stores the selected page so the auto-advance tick continues from where the user
                // swiped.
                currentItem = pos;

                String realTitle = "";
                String realDesc = "";
                // The text is re-read from reagentResponse using the same dilution choice as
                // initViewPager, so pos indexes the same list that produced the pages.
                if(isNeedDiluted()){
                    realTitle = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(pos).getTitle();
                    realDesc = reagentResponse.getPaperInfo().getTestMethodWifiDilute().getSteps().get(pos).getMemo();
                }else {
                     realTitle = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(pos).getTitle();
                     realDesc = reagentResponse.getPaperInfo().getTestMethodWifi().getSteps().get(pos).getMemo();
                }
                stepDescription.setText(replaceUtil.replace(realDesc));
                stepTitle.setText(replaceUtil.replace(realTitle));
            }
        });
    }
    /**
     * Cancels any previous timer first. The new one fires after 3 seconds and then every second,
     * posting MSG_UPDATE_IMAGE so the page change itself runs on the handler's thread.
     */
    private void startPagerLoop(){
        stopPagerLoop();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_UPDATE_IMAGE);
            }
        }, 3000, 1000);
    }

    private void stopPagerLoop(){
        if(mTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the reference is dropped and
            // startPagerLoop creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void setScanningText() {
        // The string resource takes the device code as its format argument. The same pattern is
        // used by the other status text setters.
        String textInfo = String.format(getResources().getString(R.string.test_home_tip_scanning2),currentDeviceCode);
        warningHuanXin.setVisibility(View.GONE);
        warningMessage.setText(textInfo);
        // Removes any click target left by the "not found" variants, so the banner is inert while
        // scanning.
        warningLayout.setOnClickListener(null);
    }

    private void setConnectedText() {
        String textInfo = String.format(getResources().getString(R.string.test_home_tip_scanned2),currentDeviceCode);
        warningHuanXin.setVisibility(View.GONE);
        warningMessage.setText(textInfo);
        warningLayout.setOnClickListener(null);
    }

    /**
     * Used for BLE devices. The banner becomes a link to the device problem screen and shows the
     * warningHuanXin label.
     */
    private void setScanNoneText() {
        String textInfo = String.format(getResources().getString(R.string.test_home_tip_device_not_founded2),currentDeviceCode);
        warningMessage.setText(textInfo);
        warningHuanXin.setVisibility(View.VISIBLE);
        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDeviceProblemActivity();
            }
        });
    }
    /**
     * Used for non-BLE devices after a minute offline. The label reads "设置网络 >" and the banner
     * opens the Wi-Fi setting screen.
     */
    private void setScanNoneTextNoBle() {
        String textInfo = String.format(getResources().getString(R.string.test_home_tip_device_not_founded2),currentDeviceCode);
        warningMessage.setText(textInfo);
        warningHuanXin.setVisibility(View.VISIBLE);
        warningHuanXin.setText("设置网络 >");
        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDeviceSettingActivity();
            }
        });
    }



    private void gotoDeviceProblemActivity() {
        // gotoNextActivity from BaseActivity receives this class name as the origin and the target
        // class name, with no extras.
        gotoNextActivity(this.getClass().getName(),
                DeviceProblemActivity.class.getName(), null);
    }
    private void gotoDeviceSettingActivity() {
        gotoNextActivity(this.getClass().getName(),
                DeviceWifiSettingActivity2.class.getName(), null);
    }
    private void goToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(TestDoorActivity4.this, LoginActivity.class);
        startActivity(intent);
    }
    private void gotoDeviceActiveActivity(String deviceNo,boolean secondHand) {
        Intent intent = new Intent();
        intent.setClass(TestDoorActivity4.this, DeviceActiveActivity.class);
        intent.putExtra("request_type", REQUEST_DEVICE_ACTIVE);
        intent.putExtra("device_code", deviceNo);
        intent.putExtra("secondHand", secondHand);
        // The result is handled in onActivityResult, where resultCode is compared with
        // MSG_ACTIVE_SUCCESS and MSG_ACTIVE_FAILURE.
        startActivityForResult(intent, REQUEST_DEVICE_ACTIVE);
    }

    private void gotoDaysBuyActivity() {
        Intent intent = new Intent();
        intent.setClass(TestDoorActivity4.this, DeviceVirtualShoppingActivity.class);
        intent.putExtra("request_type", REQUEST_DAYS_BUY);
        startActivityForResult(intent, REQUEST_DAYS_BUY);
    }


    /**
     * 进入另一个Activity
     * @param taskId
     */
    private void goToTestingActivity(TaskTokenResponse taskTokenResponse,int taskId) {
        // The current time divided by 1000 and narrowed to an int becomes the test time of the
        // model.
        int time=Long.valueOf(TimeUtil.getCurrentTime()/1000).intValue();
        DeviceTestModel deviceTestModel = new DeviceTestModel();
        deviceTestModel.setTestTime(time);
        deviceTestModel.setFromNow(0);
        deviceTestModel.setCount(1);
        deviceTestModel.setInteral(0);
        deviceTestModel.setExposureAbsolute(0);
        deviceTestModel.setBarCode(barcode2Server);
        // startWomanTest returns the plan used from here on. The following lines read it directly,
        // so it must not be null.
        testPlanResult = testingService.startWomanTest(testType, testPlanResult, deviceTestModel);
        // When the plan has no reagent, one is picked from the application's reagent map by test
        // type. Milk uses the same key as pregnant.
        if(testPlanResult.getBaseReagent() == null){
            if(testType.getTestTypeEnName().equals("layegg")){
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("LH"));
            }else if(testType.getTestTypeEnName().equals("embryo")){
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_LOW"));
            }else if(testType.getTestTypeEnName().equals("pregnant")){
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));
            }else if(testType.getTestTypeEnName().equals("milk")){
                testPlanResult.setBaseReagent(BaseApplication.getReagentMap().get("HCG_HIGH"));
            }
        }
        // The start time, the task record, the task id and the reagent with its dilution flag are
        // all stored before navigation, so the waiting screen can read them.
        testPlanResult.setStartTestTime(new Date().getTime());
        TaskRecordManager.setTaskRecord(getApplicationContext(), taskTokenResponse, testPlanResult);
        TaskRecordManager.setTaskId(getApplicationContext(),taskId);
        TaskRecordManager.setTaskReagent(getApplicationContext(),reagentResponse,isNeedDiluted());
        gotoNextActivity(this.getClass().getName(), TestWaitingActivity3.class.getName(), null);
        // Finishing removes this screen, so going back from the waiting screen does not return to
        // the start page.
        finish();
    }

    /**
     * The shared end of a failed attempt. It closes the dialog if showing, clears hasStartTest so
     * a new start is allowed, and always shows the failure toast, including when called from
     * onResume.
     */
    private void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        hasStartTest = false;
        showToast("下发任务失败，请重试。");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the activation result is acted on. Request code 0 and the days-purchase result fall
        // through without any action.
        switch(requestCode) {
            case 0:
                break;
            case REQUEST_DEVICE_ACTIVE:  {
                switch(resultCode){
                    case MSG_ACTIVE_SUCCESS:
                        break;
                    case MSG_ACTIVE_FAILURE:
                        Toast.makeText(this,"设备未激活",Toast.LENGTH_SHORT).show();
                        break;
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 17 is the request code used by showDialogTipUserRequestPermission. A first grant result
        // of 0 (PERMISSION_GRANTED) moves on to the Bluetooth check. Otherwise the permission
        // check is retried after 5 seconds, which shows the dialog again.
        if(requestCode == 17){
            if(grantResults != null && grantResults.length > 0 && grantResults[0] == 0){
                handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
            }else{
                handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_PERMISSION,5000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Posting instead of acting directly sends the start through the handler, so it is ignored
        // while paused like every other step.
        if(v.getId() == R.id.button_test_start){
            handler.sendEmptyMessage(MSG_START_TEST);
        }
    }

    /**
     * Message codes for the handler. MSG_ACTIVE_SUCCESS and MSG_ACTIVE_FAILURE are also used as
     * activity result codes in onActivityResult.
     */
    protected final int MSG_UPDATE_IMAGE = 33;

    private final int MSG_START_TEST = 34;
    private final int MSG_PAPER_VERIFY_HTTP = 35;
    private final int MSG_WAITING = 36;
    private final int MSG_PAPER_VERIFY_HTTP_SUCCESS = 37;
    private final int MSG_BLE_ACTION_CHECK_PERMISSION = 38;
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 39;
    private final int MSG_BLE_ACTION_TASK_CMD = 40;
    private final int MSG_BLE_ACTION_TASK_CMD_SUCCESS = 41;
    private final int MSG_BLE_ACTION_TASK_CMD_FAILURE = 42;
    private final int MSG_BLE_ACTION_TASK_CONTENT = 43;
    private final int MSG_BLE_ACTION_TASK_CONTENT_SUCCESS = 44;
    private final int MSG_BLE_ACTION_TASK_CONTENT_FAILURE = 45;
    private final int MSG_BLE_ACTION_NOT_SUPPORT = 46;
    private final int MSG_ACTION_STATE = 47;
    private final int MSG_ACTIVE_SUCCESS = 144;
    private final int MSG_ACTIVE_FAILURE = 145;
    private final int MSG_DAYS_BUY_SUCCESS = 147;
    /**
     * Set in onPause and cleared in onResume. The handler drops every message while it is true.
     */
    private boolean isPaused = false;

    /**
     * Created during construction on the main thread, so the no-argument Handler uses the main
     * looper. The checker threads and HTTP callbacks post here so UI work stays on that thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while paused are discarded, not deferred. Steps are
            // re-triggered by onResume.
            if(isPaused){
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    // Advances one page and wraps to the first at the step count. With 4 steps,
                    // pages go 3 then 0.
                    currentItem++;
                    if(isNeedDiluted()){
                        if(currentItem >= reagentResponse.getPaperInfo().getTestMethodDilute().getSteps().size()) {
                            currentItem = 0;
                        }
                    }else{
                      if(currentItem >= reagentResponse.getPaperInfo().getTestMethod().getSteps().size()) {
                            currentItem = 0;
                        }
                    }
                    viewPager.setCurrentItem(currentItem);
                    break;

                case MSG_START_TEST:
                    // Local checks on network and device reachability come first. Only if they
                    // pass is the device status fetched from the server.
                    if(assertTestRemote()){
                        getDeviceStateByServer();
                    }
                    break;
                case MSG_PAPER_VERIFY_HTTP:
                    paperVerifyByHttp((String)msg.obj);
                    break;
                case MSG_WAITING:
                    // The first poll, 5 seconds after the task was issued, records the start time.
                    // Later polls continue until more than 60000 ms have passed since then, after
                    // which the attempt fails. With 5-second spacing, that is about a dozen status
                    // queries.
                    if(startWaitingTime ==-1){
                        startWaitingTime = new Date().getTime();
                        getAddTaskState(lastTaskTokenResponse,lastTaskId);
                    }else if(new Date().getTime()-startWaitingTime >1000*60){
                        dismissProgressDialog();
                    }else {
                        getAddTaskState(lastTaskTokenResponse,lastTaskId);
                    }
                    break;
                case MSG_PAPER_VERIFY_HTTP_SUCCESS:
                    TaskTokenResponse taskTokenResponse = null;
                    if(msg.obj!=null){
                        taskTokenResponse = (TaskTokenResponse) msg.obj;
                    }
                    // For a BLE device with a usable link, the task goes over Bluetooth. Without a
                    // usable link it goes through the server if the device is online, or the
                    // attempt fails. Non-BLE devices always go through the server.
                    if(taskTokenResponse != null){
                        if(isBle()) {
                            if(BleManager.isUseful()){
                                Log.e(TAG, "handleMessage: MSG_PAPER_VERIFY_HTTP_SUCCESS  "+"蓝牙可用" );
                                Message message = new Message();
                                message.what = MSG_BLE_ACTION_TASK_CMD;
                                message.obj = taskTokenResponse;
                                sendMessage(message);
                            }else if (tcpClientImpl.isOnline()){
                                Log.e(TAG, "handleMessage: MSG_PAPER_VERIFY_HTTP_SUCCESS  "+"蓝牙不可用，网络在线" );
                                addTask2DeviceRemote(taskTokenResponse);
                            }else {
                                dismissProgressDialog();
                            }
                        }else {
                            Log.e(TAG, "handleMessage: MSG_PAPER_VERIFY_HTTP_SUCCESS  "+"网络在线" );
                            addTask2DeviceRemote(taskTokenResponse);
                        }
                    }else {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_BLE_ACTION_CHECK_PERMISSION:
                    checkBlePermission();
                    break;
                case MSG_BLE_ACTION_CHECK_IS_OPENED:
                    checkBluetooth();
                    break;
                case MSG_BLE_ACTION_TASK_CMD:
                    if(msg.obj!=null){
                        // Kept in a field because the content send and every fallback after a
                        // Bluetooth failure need the same token.
                        taskTokenResponseBle = (TaskTokenResponse)msg.obj;
                    }else {
                        taskTokenResponseBle = null;
                    }
                    if(taskTokenResponseBle!=null) {
                        preSendTaskCommand(taskTokenResponseBle);
                    }else {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_BLE_ACTION_TASK_CMD_SUCCESS:
                    // The device acknowledged the command header, so the JSON content is sent
                    // next.
                    sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT);
                    break;
                case MSG_BLE_ACTION_TASK_CMD_FAILURE:
                    try {
                        // Each Bluetooth failure releases the client and retries through the
                        // server when the device is online and a token exists. Otherwise the
                        // attempt ends.
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if(tcpClientImpl.isOnline() && taskTokenResponseBle!=null){
                        addTask2DeviceRemote(taskTokenResponseBle);
                    }else {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT:
                    sendTaskContent(taskTokenResponseBle);
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT_SUCCESS:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if(progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    hasStartTest = false;
                    // Task id 0 is stored because a Bluetooth-delivered task has no server task
                    // id.
                    goToTestingActivity(taskTokenResponseBle,0);
                    break;
                case MSG_BLE_ACTION_TASK_CONTENT_FAILURE:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if( tcpClientImpl.isOnline() && taskTokenResponseBle!=null){
                        addTask2DeviceRemote(taskTokenResponseBle);
                    }else {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_BLE_ACTION_NOT_SUPPORT:
                    try {
                        bleClientImpl.release();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if(tcpClientImpl.isOnline()&& taskTokenResponseBle!=null){
                        addTask2DeviceRemote(taskTokenResponseBle);
                    }else {
                        dismissProgressDialog();
                    }
                    break;
                case MSG_ACTION_STATE:
                        // checkDeviceStatus reposts this message itself, so one post keeps the
                        // status loop running until the messages are removed.
                        checkDeviceStatus();
                    break;
            }
        }
    };
    /**
     * Start of the current offline period for non-BLE devices, or -1 when the device was last seen
     * online.
     */
    private long startQueryOnline = -1;
    /**
     * Reset to -1 by each start attempt, then set by the first MSG_WAITING of that attempt.
     */
    private long startWaitingTime = -1;
    /**
     * Guards getBarcodeRemote against a second start while one attempt is in progress. Each
     * terminal branch of the flow clears it.
     */
    private boolean hasStartTest = false;
    private int lastTaskId;
    private TaskTokenResponse lastTaskTokenResponse;
    /**
     * The permission and Bluetooth chain is started only for BLE devices. The status loop runs for
     * both kinds.
     */
    private void checkDeviceType() {
        if(isBle()){
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_PERMISSION);
        }
        handler.sendEmptyMessage(MSG_ACTION_STATE);
    }

    private void checkDeviceStatus() {
        boolean isOnline = tcpClientImpl.isOnline();
        if(isBle()){
            Log.e(TAG, "checkDeviceStatus: "+isOnline+"|"+bleClientImpl.getBleState());
            // restart the BLE client when it reports state 1024
            if(bleClientImpl.getBleState() == 1024){
                bleClientImpl.stop();
                bleClientImpl.start(currentDeviceCode);
            }

            // When the BLE state is 1026 and the server reports offline, the not-found text is
            // shown. Any other state except 1031 while offline shows the scanning text.
            if(bleClientImpl.getBleState() == 1026 && !isOnline){
                setScanNoneText();
            }else if(bleClientImpl.getBleState() != 1031 && !isOnline){
                setScanningText();
            }

            // When the BLE state is 1031 or the device is online, the connected text is shown and
            // the next check is 15 seconds away. Otherwise the check repeats every 5 seconds.
            if(bleClientImpl.getBleState() == 1031 || isOnline) {
                setConnectedText();
                handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 15000);
            }else {
                handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 5000);
            }
        }else{
            if(startQueryOnline ==-1){
                startQueryOnline = new Date().getTime();
            }
            if(isOnline){
                startQueryOnline = -1;
                setConnectedText();
                handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 15000);
            }else if(new Date().getTime()-startQueryOnline >1000*60){
                setScanNoneTextNoBle();
                handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 5000);
            }else {
                setScanningText();
                handler.sendEmptyMessageDelayed(MSG_ACTION_STATE, 5000);
            }
        }
    }

    TaskTokenResponse taskTokenResponseBle = null;
    /**
     * The BLE client must be acquired before writing. If acquiring fails or throws, the task goes
     * through the server when the device is online, or the attempt ends.
     */
    private void preSendTaskCommand(TaskTokenResponse taskTokenResponse) {
        if(taskTokenResponse == null){
            dismissProgressDialog();
            return;
        }

        try {
            if(bleClientImpl.acquire()){
                sendTaskCommand(taskTokenResponse);
            }else {
                if(tcpClientImpl.isOnline()){
                    addTask2DeviceRemote(taskTokenResponse);
                }else {
                    dismissProgressDialog();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            if (tcpClientImpl.isOnline()){
                addTask2DeviceRemote(taskTokenResponse);
            }else {
                dismissProgressDialog();
            }
        }

    }


    /**
     * 预校验远程的。
     *
     */
    private boolean assertTestRemote() {
        //assert network
        if (!NetStateReceiver.getNetWorkState(getApplicationContext())) {
            Toast.makeText(TestDoorActivity4.this, R.string.test_home_tip_network_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(isBle()){
            if(tcpClientImpl.isOnline()||1031== bleClientImpl.getBleState()){

            }else {
                Toast.makeText(TestDoorActivity4.this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if(tcpClientImpl.isOnline()){

            }else {
                Toast.makeText(TestDoorActivity4.this, R.string.test_home_tip_device_not_founded, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        if (BaseApplication.getUserInfo()!=null){
            if (BaseApplication.getUserInfo().getUserUuid()!=null) {
                Properties properties = new Properties();
                properties.setProperty(BaseApplication.getUserInfo().getUserUuid(), "");

            }
        }
        return true;
    }

    /**
     * The server's device record decides what happens next. A record with connection type 0 or no
     * app password stops silently. Usage status 4, 410 or 420 shows a "cannot use" toast. A device
     * that is not available opens activation. No remaining test days on a charged paper opens the
     * days purchase. Only the remaining case proceeds to getBarcodeRemote.
     */
    private void getDeviceInfo(final String deviceNo) {
        Map<String, String> header = PhoneUtils.getHeader(getApplicationContext(), null, BaseApplication.getUser_2().getToken(),deviceNo);

        HttpClient4Server.getDeviceStatus(header, deviceNo, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "startDeviceScanRemoteById ：getDeviceStatus success");
                DeviceInfo deviceInfo = JSON.parseObject(result, DeviceInfo.class);
                if(deviceInfo != null ){
                    // progressDialog is dismissed directly here, while the other branches first
                    // check that it is showing.
                    if(deviceInfo.getDeviceConnType()==0 || deviceInfo.getAppConnPassword() == null){
                        progressDialog.dismiss();
                        return;
                    }

                    if ( deviceInfo.getUseStatus() == 4 || deviceInfo.getUseStatus()==410  || deviceInfo.getUseStatus() ==420 ){
                        String textInfo = String.format(getResources().getString(R.string.test_home_tip_can_not_use),deviceInfo.getDeviceNo());
                        showToast(textInfo);
                        if(progressDialog!=null&&progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        return;
                    }

                    if (!deviceInfo.isAvailable()){
                        if(progressDialog!=null&&progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        gotoDeviceActiveActivity(deviceInfo.getDeviceNo(), deviceInfo.isSecondHand());
                    } else if (BaseApplication.getUserInfo().getTestMaxDay() - BaseApplication.getUserInfo().getTestUsedDay() <= 0
                            && reagentResponse.getPaperInfo().isCharge()) {
                        if(progressDialog!=null&&progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        gotoDaysBuyActivity();
                    } else {
                        getBarcodeRemote();
                    }
                }else {
                    if(progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "startDeviceScanRemoteById ：getDeviceStatus onError： " + ex.toString());
                // An authorization failure is detected by "401" appearing in the exception text,
                // which sends the user to login. Other errors just close the dialog.
                if (ex.toString().contains("401")) {
                    if(progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    goToLoginActivity();
                }
                else{
                    if(progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void getDeviceStateByServer() {
            getDeviceInfo(currentDeviceCode);
    }
    /**
     * Returns at once if an attempt is already running, so repeated taps cannot issue two tasks.
     * Otherwise it marks the attempt as started and resets the wait timer before showing the
     * dialog.
     */
    private void getBarcodeRemote() {
        if(hasStartTest){
            return;
        }

        startWaitingTime = -1;
        hasStartTest = true;
        progressDialog.setTitle(getString(R.string.dialog_title_process));
        progressDialog.setMessage(getString(R.string.startTest_test_dialog_message));
        progressDialog.show();

        // Only papers that need no batch barcode scan proceed, using the barcode from the reagent
        // response. Otherwise the attempt ends and the user is asked to rescan.
        if (!reagentResponse.getPaperInfo().getScanBatchBarcode()){
            barcode2Server = reagentResponse.getBarcode();
            Message message = new Message();
            message.obj = reagentResponse.getBarcode();
            message.what = MSG_PAPER_VERIFY_HTTP;
            handler.sendMessage(message);
        }else {
            dismissProgressDialog();
            Toast.makeText(this,"请重新扫描试剂",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Requests a test token for the device, barcode and test type. The token reaches the handler
     * as MSG_PAPER_VERIFY_HTTP_SUCCESS.
     */
    private void paperVerifyByHttp(String barcode) {
        Map<String, String> header = PhoneUtils.getHeader(this, null,
                BaseApplication.getUser_2().getToken(),
                currentDeviceCode);

        String currentTime = null;
        String planTime = null;
        try {
            // Both times are formatted through TimeUtil and URL-encoded as GBK. The plan time
            // falls back to the current time when there is no plan.
            currentTime = URLEncoder.encode(TimeUtil.fromBeijingZone( TimeUtil.getDateTime(new Date().getTime())),"GBK");
            if(testPlanResult != null){
                planTime = URLEncoder.encode(TimeUtil.fromBeijingZone( TimeUtil.getDataTime(testPlanResult.getPlanTime())),"GBK");
            }else {
                planTime = currentTime;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpClient4Server.getTestToken(header, currentDeviceCode, barcode, testType.getTestTypeEnName(),currentTime,planTime,isNeedDiluted(), new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "paperVerifyByHttp ：getTestToken ：onSuccess");
                try{
                    // Parsing happens inside the try, so malformed JSON ends the attempt. A null
                    // parse result is passed on, and the handler turns it into a failure.
                    TaskTokenResponse taskTokenResponse = JSON.parseObject(result, TaskTokenResponse.class);
                    Message message = new Message();
                    message.obj = taskTokenResponse;
                    message.what = MSG_PAPER_VERIFY_HTTP_SUCCESS;
                    handler.sendMessage(message);

                } catch (Exception e){
                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "paperVerifyByHttp ：getTestToken ：onError:" + ex.toString());
                dismissProgressDialog();
                if(ex.toString().contains("401")){
                    goToLoginActivity();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }
    /**
     * Asks the server to push the task to the device, using the TEST_ACCELERATE action with the
     * token as option. Only a 200 code with a task starts status polling.
     */
    private void addTask2DeviceRemote(final TaskTokenResponse taskTokenResponse) {
        TaskIssueRequest taskAddRequest = new TaskIssueRequest();
        taskAddRequest.setAction(DeviceUrl.TEST_ACCELERATE);
        taskAddRequest.setDeviceNo(currentDeviceCode);
        taskAddRequest.setOption(taskTokenResponse);

        Map<String, String> header = PhoneUtils.getHeader(this, null,
                BaseApplication.getUser_2().getToken(),
                currentDeviceCode);

        HttpClient4Server.issueTask(header, taskAddRequest, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "issueTask：" + result);
                try {
                    TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                    if (taskIssueBaseResponse.getCode() == 200) {
                        if(taskIssueBaseResponse.getTask()!=null) {
                            // The token and task id are kept in fields because MSG_WAITING carries
                            // no payload and reads them from there.
                            lastTaskTokenResponse = taskTokenResponse;
                            lastTaskId = taskIssueBaseResponse.getTask().getTaskId();
                            // The first status poll is 5 seconds later, through MSG_WAITING, which
                            // enforces the 60-second limit.
                            handler.sendEmptyMessageDelayed(MSG_WAITING,5000);
                        }else {
                            dismissProgressDialog();
                        }
                    }else {
                        dismissProgressDialog();
                    }
                }catch (Exception e){
                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "deviceVerifyByHttp ：getDeviceStatus onError： " + ex.toString());
                dismissProgressDialog();
                if(ex.toString().contains("401")){
                    goToLoginActivity();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Checks the server status of the issued task. Status 16, as noted below, finishes the start,
     * while status 1 or a missing task schedules another poll in 5 seconds. Any other status, a
     * non-200 code, an empty body or a parse error ends the attempt without the failure toast.
     */
    private void getAddTaskState(final TaskTokenResponse taskTokenResponse,final int taskId) {
        Map<String, String> header = PhoneUtils.getHeader(this, null,
                BaseApplication.getUser_2().getToken(),
                currentDeviceCode);

        HttpClient4Server.getIssueTaskStatus(header, taskId,currentDeviceCode, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getIssueTaskStatus：" + result);
                if(result != null && !result.isEmpty()) {
                    try {
                        TaskIssueBaseResponse taskIssueBaseResponse = JSON.parseObject(result, TaskIssueBaseResponse.class);
                        if (taskIssueBaseResponse.getCode() == 200) {
                            TaskIssueResponse  taskIssueResponse = taskIssueBaseResponse.getTask();
                            if(taskIssueResponse!=null) {
                                int testStatus = taskIssueResponse.getTestStatus();
                                // 16: test started on the device, 1: still waiting
                                if (testStatus == 16) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    hasStartTest = false;
                                    goToTestingActivity(taskTokenResponse,taskId);
                                } else if (1 == testStatus) {
                                    handler.sendEmptyMessageDelayed(MSG_WAITING, 5000);
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    hasStartTest = false;
                                }
                            }else {
                                handler.sendEmptyMessageDelayed(MSG_WAITING,5000);
                            }
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            hasStartTest = false;
                        }
                    } catch (Exception e) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        hasStartTest = false;
                    }
                }else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    hasStartTest = false;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hasStartTest = false;
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if(ex.toString().contains("401")){
                    goToLoginActivity();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }



    private void showDialogTipUserRequestPermission() {

        // The dialog's only button sends the permission request with code 17, which
        // onRequestPermissionsResult handles.
        ToolUtil.buildAlertDialog(this,
                "提示",  "蓝牙需要定位权限才能够正常工作，请允许",
                "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(TestDoorActivity4.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},17);
                    }
                }).show();
    }
    private void checkBlePermission() {
        int result = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION);

        if(result != PackageManager.PERMISSION_GRANTED){
            LogUtil.i(TAG,"checkBlePermission："+"塑孕APP没有定位权限");
            // Always true inside this branch, so the explanation dialog is shown whenever coarse
            // location is not granted.
            if(result != PackageManager.PERMISSION_GRANTED) {//没有权限

                showDialogTipUserRequestPermission();
            }
        }else{
            handler.sendEmptyMessage(MSG_BLE_ACTION_CHECK_IS_OPENED);
        }
    }
    /**
     * Asks the system to turn Bluetooth on and checks again every 5 seconds until it is on. Once
     * it is on, the chain stops.
     */
    private void checkBluetooth(){
        if(!bleClientImpl.getBluetoothClient().isBluetoothOpened()){
            LogUtil.i(TAG,"checkBluetooth："+"手机蓝牙未打开！");
            bleClientImpl.getBluetoothClient().openBluetooth();
            handler.sendEmptyMessageDelayed(MSG_BLE_ACTION_CHECK_IS_OPENED,5000);
        }
    }
    /**
     * volatile because the notify callbacks write these replies while the checker threads read
     * them.
     */
    private volatile String bleTaskCmdResult = null;
    private volatile String bleTaskContentResult = null;
    /**
     * The 8-byte command is ASCII "ADDT" followed by the four bytes Culab.intToBytes gives for the
     * JSON length in bytes. For example, a 300-byte token JSON puts the encoding of 300 in bytes 4
     * to 7, so the device knows how much content follows.
     */
    private void sendTaskCommand(final TaskTokenResponse tTaskTokenResponse) {
        // Clearing the previous reply first keeps an earlier answer from being read as this
        // command's result.
        bleTaskCmdResult = null;
        String cmd = JSON.toJSONString(tTaskTokenResponse);
        byte[] command = new byte[8];
        System.arraycopy("ADDT".getBytes(), 0, command, 0, 4);
        System.arraycopy(Culab.intToBytes(cmd.getBytes().length), 0, command, 4, 4);
        // Rechecked here because the link may have dropped since the handler checked it. The
        // fallback is the same as for the other Bluetooth failures.
        if(!BleManager.isUseful()){
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if(tcpClientImpl.isOnline()){
                addTask2DeviceRemote(tTaskTokenResponse);
            }else {
                dismissProgressDialog();
            }
            return;
        }
        // Unnotify, write and notify are issued in this order on the same service and
        // characteristic. Their callbacks are empty, so only the notify text read by the checker
        // thread decides the outcome.
        bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress()
                , BleManager.getBleGattService().getUUID()
                , BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
        bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress()
                ,BleManager.getBleGattService().getUUID()
                ,BleManager.getBleGattCharacter().getUuid()
                ,command, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
        bleClientImpl.getBluetoothClient().notify(BleManager.getSearchResult().getAddress()
                , BleManager.getBleGattService().getUUID()
                , BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, final byte[] value) {
                bleTaskCmdResult = new String(value);
                Log.e(TAG, "onNotify: "+bleTaskCmdResult);
            }

            @Override
            public void onResponse(int code) {

            }
        });

        // A background thread waits for the reply, so the main thread is not blocked.
        new BleTaskCmdCheckThread().start();
    }
    /**
     * Checks the reply every 50 ms for up to 10 seconds. "ADDTOK" means success and "NOCOMMAND"
     * means not supported. Any other reply ends the wait at once as a failure, as does the
     * timeout.
     */
    private class BleTaskCmdCheckThread extends Thread{
        @Override
        public void run() {
            super.run();
            long startTime = new Date().getTime();
            Log.e(TAG, "BleTaskCmdCheckThread : "+startTime);
            while (new Date().getTime()-startTime <1000 * 10){
                Log.e(TAG, "BleTaskCmdCheckThread run: "+bleTaskCmdResult);
                if(bleTaskCmdResult!= null && bleTaskCmdResult.contains("ADDTOK")){
                    handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_SUCCESS);
                    return;
                }else if(bleTaskCmdResult!= null && bleTaskCmdResult.contains("NOCOMMAND")){
                    handler.sendEmptyMessage(MSG_BLE_ACTION_NOT_SUPPORT);
                    return;
                }else if(bleTaskCmdResult!=null){
                    break;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CMD_FAILURE);
        }
    }

    /**
     * Sends the same JSON the command header announced, so the header's length and this content
     * must come from the same token.
     */
    private void sendTaskContent(final TaskTokenResponse tTaskTokenResponse) {
        bleTaskContentResult = null;
        String content = JSON.toJSONString(tTaskTokenResponse);
        byte[] contentBytes = content.getBytes();
        if(!BleManager.isUseful()){
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if(tcpClientImpl.isOnline()){
                addTask2DeviceRemote(tTaskTokenResponse);
            }else {
                dismissProgressDialog();
            }
            return;
        }
        bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress()
                , BleManager.getBleGattService().getUUID()
                , BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
        // The content is written in chunks of at most 20 bytes. For example, 45 bytes go out as
        // 20, 20 and 5.
        for(int i = 0;i<contentBytes.length;i = i+20){
            // The last chunk takes whatever is left when fewer than 20 bytes remain.
            int currentLength = contentBytes.length - i <20?contentBytes.length-i:20;

            byte[] currentByte = new byte[currentLength];
            System.arraycopy(contentBytes, i, currentByte, 0, currentLength);

            bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress()
                    ,BleManager.getBleGattService().getUUID()
                    ,BleManager.getBleGattCharacter().getUuid()
                    ,currentByte, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });
        }

        // Listening starts only after all chunk writes are issued, and the reply lands in
        // bleTaskContentResult for the checker thread.
        bleClientImpl.getBluetoothClient().notify(BleManager.getSearchResult().getAddress()
                , BleManager.getBleGattService().getUUID()
                , BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, final byte[] value) {
                bleTaskContentResult = new String(value);
                Log.e(TAG, "onNotify: "+bleTaskContentResult);
            }

            @Override
            public void onResponse(int code) {

            }
        });

        new BleTaskContentCheckThread().start();
    }
    /**
     * Checks the reply every 50 ms for up to 10 seconds. Only a reply containing "TASK200" counts
     * as success. Any other reply, or no reply in time, posts the content failure and its
     * fallback.
     */
    private class BleTaskContentCheckThread extends Thread{
        @Override
        public void run() {
            super.run();
            long startTime = new Date().getTime();
            Log.e(TAG, "BleTaskContentCheckThread : "+startTime);
            while (new Date().getTime()-startTime <1000 * 10){
                Log.e(TAG, "BleTaskContentCheckThread run: "+bleTaskContentResult);
                if(bleTaskContentResult!= null && bleTaskContentResult.contains("TASK200")){
                    handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_SUCCESS);
                    return;
                }else if(bleTaskContentResult!=null){
                    break;
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            handler.sendEmptyMessage(MSG_BLE_ACTION_TASK_CONTENT_FAILURE);
        }
    }
}

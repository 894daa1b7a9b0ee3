/*
 * Shows the test strip scanned for the current test type and sends the user on to the test screen
 * that matches the bound device. initView reads the TestingParamVo and ReagentResponse extras and
 * styles the screen by test type, including LH record checks and HCG dilution dialogs. It then
 * asks the server for strip parameters through PaperParamCallback1, which refreshes the strip
 * views on every failure and on codes 0, 200, 401 and 500. Tapping start may open a sheet to pick
 * between two strip barcodes; picking a different one re-queries the server through
 * PaperParamCallback before navigating. The change-strip area opens the scanner, and the isPressed
 * flag, cleared in onResume, blocks repeated starts.
 */
package com.velnodor.suregna.framework.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.google.zxing.activity.CaptureActivity;
import com.velnodor.suregna.Esp32.activity.DiluteDialog;
import com.velnodor.suregna.Esp32.activity.TestManagerEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.test.HomeTestActivity;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.activity.CommonConfirmDialog;
import com.velnodor.suregna.culab.activity.DeviceFoundNoneActivity;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.culab.activity.TestWaitingActivity3;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.TaskRecordManager;
import com.velnodor.suregna.culab.view.VelnodorConfirmDialog;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.base.BaseNewVcActivity;
import com.velnodor.suregna.framework.ui.dialog.DialogLhMustRead;
import com.velnodor.suregna.framework.utils.HcgUtils;
import com.velnodor.suregna.framework.utils.LhTestDataMissUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ReagentActivity extends BaseNewVcActivity implements View.OnClickListener {

    /**
     * Test type taken from the testingParam extra. showCode, initColor, the paper-parameter
     * requests and the bind calls all dereference it, so the extra must carry a TestingParamVo
     * that has a test type.
     */
    private BaseTestType testType;
    /**
     * Strip currently shown. It starts as the reagentResponse extra and is replaced by a server
     * answer with code 200 or by a scan result; the start button, show1 and every next-step screen
     * read it.
     */
    private ReagentResponse reagentResponse;
    /**
     * LH result records. They are seeded from the testingParam extra and overwritten in checkLh by
     * the first active layegg stage found in storage.
     */
    private List<TestDataResult> resultDatas;

    /**
     * Guards gotoNextActivity against opening the next screen twice. It is set when navigation
     * begins and cleared in onResume, or at once when the device type is unusable.
     */
    private boolean isPressed = false;

    /**
     * Whole test parameter object, passed unchanged to the scanner and to the next screens.
     */
    private TestingParamVo testingParamVo;

    /**
     * Latest plan result, i.e. the last entry of the plan list. It stays null when no plan has
     * been tested yet, and initHcg hands it to HcgUtils.
     */
    private TestPlanResult testPlanResult;
    /**
     * Loaded only when no plan result exists.
     */
    private TestPlanStage testPlanStage;

    private ApiRest apiRest;
    private BleClientImpl bleClientImpl;
    private TcpClientImpl tcpClientImpl;

    private ImageView ivReagent;
    private TextView tvTitle1;
    private TextView tvWarning;
    private LinearLayout layoutReagentDilute;
    private LinearLayout layoutReagentCode;
    private Button btnStart;
    private View lineName;
    private TextView labelName;
    private TextView textName;
    private View lineCode;
    private TextView labelCode;
    private TextView textCode;
    private TextView textDilute;

    // 稀释测试浓度
    private Integer diluteMethod = 0;

    @Override
    protected int layoutId() {
        return R.layout.activity_reagent_2_6_6;
    }

    @Override
    protected void initView() {
        // Order matters here. initData must fill testType and reagentResponse before any view code
        // uses them, the views must be looked up before initColor and showCode touch them, and
        // initColor must set diluteMethod before startPaperParam1 sends it.
        initData();

        TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
        titleFragment.setTitleContent(getString(R.string.test_home_pre_title));
        titleFragment.setBackground(testType);
        findViewById(R.id.layoutChangeReagent).setOnClickListener(this);
        findViewById(R.id.button_start).setOnClickListener(this);

        ivReagent = findViewById(R.id.ivReagent);
        tvTitle1 = findViewById(R.id.tvTitle1);
        tvWarning = findViewById(R.id.tvWarning);
        layoutReagentDilute = findViewById(R.id.layoutReagentDilute);
        layoutReagentCode = findViewById(R.id.layoutReagentCode);
        btnStart = findViewById(R.id.button_start);
        lineName = findViewById(R.id.lineName);
        labelName = findViewById(R.id.labelName);
        textName = findViewById(R.id.textName);
        lineCode = findViewById(R.id.lineCode);
        labelCode = findViewById(R.id.labelCode);
        textCode = findViewById(R.id.textCode);
        textDilute = findViewById(R.id.textDilute);

        // Lets a long warning text scroll inside its fixed area.
        tvWarning.setMovementMethod(ScrollingMovementMethod.getInstance());

        initColor();
        showCode();
        // The strip name, code and image are filled only when this request answers, through
        // PaperParamCallback1 calling setReagentView.
        startPaperParam1(reagentResponse.getBarcode());
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when no extras were set, so this screen has to be started with
        // both keys present.
        testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
        reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");

        if (testingParamVo != null) {
            testType = testingParamVo.getTestType();
            resultDatas = testingParamVo.getResultDatas();
            List<TestPlanResult> testPlanResults = testingParamVo.getResultPlans();
            if (testPlanResults != null && testPlanResults.size() > 0) {
                // Picks the last plan result; with three plans, the one at index 2.
                testPlanResult = testPlanResults.get(testPlanResults.size() - 1);
            }
        }

        // 未检测时，通过获取测试方案阶段数据
        if (testPlanResult == null) {
            HomeService service = new HomeService(this);
            testPlanStage = service.getTestStagePlan(testType);
        }


        apiRest = new ApiRest(getApplicationContext());
        // Shared connection clients, polled in gotoNextActivity to decide whether the device can
        // be reached.
        bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
        tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
    }

    // 排卵和胚胎试纸按试纸编码显示编码区域
    private void showCode() {
        // Only layegg and embryo change visibility; for other types the code area keeps its layout
        // default. setReagentView calls this again because a new strip may carry a different paper
        // code.
        if ("layegg".equals(testType.getTestTypeEnName())) {
            // 出现验证码
            if (reagentResponse.getPaperInfo().getCode().contains("jc")) {
                layoutReagentCode.setVisibility(View.VISIBLE);
            } else {
                layoutReagentCode.setVisibility(View.GONE);
            }
        } else if ("embryo".equals(testType.getTestTypeEnName())) {
            if (reagentResponse.getPaperInfo().getCode().contains("sy")) {
                layoutReagentCode.setVisibility(View.VISIBLE);
            } else {
                layoutReagentCode.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads LH history, preferring the records of the first stored stage that has status 1 and
     * type layegg (case-insensitive) over the records passed in. A must-read dialog appears when
     * there are no records or when none has server code 132, and checkLhOther then runs only after
     * that dialog completes; otherwise checkLhOther runs at once.
     */
    private void checkLh() {
        HomeService service = new HomeService(BaseApplication.getApplication());
        TestingService testingService = new TestingService(BaseApplication.getApplication());
        List<TestDataStage> testDataStages = service.getStageDataAll();
        for (TestDataStage testDataStage : testDataStages) {
            if (testDataStage.getStatus() == 1 && testDataStage.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("layegg")) {
                resultDatas = service.getResultDataList(testDataStage);
                break;
            }
        }

        if (resultDatas == null || resultDatas.size() == 0) {
            new DialogLhMustRead(this).setOnComplete(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkLhOther();
                }
            }).show();
            return;
        }

        // 判断是否加测
        boolean isAddBefore = true;
        for (TestDataResult resultData : resultDatas) {
            if (resultData.getServerCode() == 132) {
                isAddBefore = false;
                break;
            }
        }

        int sign = resultDatas.get(0).getServerCode();

        if (isAddBefore) {
            new DialogLhMustRead(this).setOnComplete(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkLhOther();
                }
            }).show();
            return;
        }

        checkLhOther();
    }

    /**
     * Asks LhTestDataMissUtil whether records are missing for the signed-in user and, if so, shows
     * the missing-data dialog; otherwise nothing happens.
     */
    private void checkLhOther() {
        // 检查缺失
        LhTestDataMissUtil missUtil = new LhTestDataMissUtil(resultDatas);
        if (missUtil.isMissed(BaseApplication.getUserInfo())) {
            VelnodorConfirmDialog dialog = new VelnodorConfirmDialog(this, R.layout.dialog_test_miss);
            dialog.show();
        }
    }

    // 根据测试类型改变不同的界面风格
    private void initColor() {
        Log.e("PP", "initColor: " + reagentResponse.getPaperInfo().getCode());
        if ("layegg".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.layegg_down);
            checkLh();
        } else if ("pregnant".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.pregnant_down);
            tvTitle1.setTextColor(getResources().getColor(R.color.pregnant_down));
            lineCode.setBackgroundResource(R.color.pregnant_down);
            lineName.setBackgroundResource(R.color.pregnant_down);
            labelCode.setTextColor(getResources().getColor(R.color.pregnant_down));
            labelName.setTextColor(getResources().getColor(R.color.pregnant_down));
            tvWarning.setVisibility(View.INVISIBLE);
        } else if ("embryo".equals(testType.getTestTypeEnName())) {
            btnStart.setBackgroundResource(R.color.embryo_down);

            // Same rule as showCode: the code area stays visible only for paper codes containing
            // sy.
            if (!reagentResponse.getPaperInfo().getCode().contains("sy")) {
                layoutReagentCode.setVisibility(View.GONE);
            }

            tvTitle1.setTextColor(getResources().getColor(R.color.embryo_down));
            lineCode.setBackgroundResource(R.color.embryo_down);
            lineName.setBackgroundResource(R.color.embryo_down);
            labelCode.setTextColor(getResources().getColor(R.color.embryo_down));
            labelName.setTextColor(getResources().getColor(R.color.embryo_down));

            initHcg();
        }
    }

    // HCG 判断稀释
    private void initHcg() {
        // Shows the dilution row and the HCG warning, then picks the dilution text from what
        // HcgUtils returns for the latest plan result.
        layoutReagentDilute.setVisibility(View.VISIBLE);

        tvWarning.setText(R.string.reagent_text_warn_hcg);

        // 读取稀释方案
        diluteMethod = HcgUtils.getDiluteMethodText(getApplicationContext(), testPlanResult);
        // null, 0 and -2 all mean no dilution and also pop a confirmation, and -1 shows the normal
        // method. Any other value is shown modulo 100, so 310 gives 10, and the same number goes
        // to DiluteDialog.
        if (diluteMethod == null || diluteMethod == 0 || diluteMethod == -2) {
            textDilute.setText(R.string.reagent_text_dilute_no_need);
            CommonConfirmDialog.builder
                    .asConfirm("", getString(R.string.hcg_no_need_dilute_label), "知道了")
                    .setBackground(R.drawable.bg_dialog).build(this, 3, null).show();
        } else if (diluteMethod == -1) {
            textDilute.setText(R.string.hcg_dilute_method_normal);
        } else {
            textDilute.setText(diluteMethod % 100 + getString(R.string.reagent_text_dilute_need));
            DiluteDialog diluteDialog = new DiluteDialog(this);
            diluteDialog.setNumber(diluteMethod % 100, 3).show();
        }
    }

    //通过服务器解析获取试纸参数
    private void startPaperParam1(String barcode) {
        // Falls back to an unknown connection type and sub type 1 when no server-side device is
        // bound.
        int deviceConnType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
        int deviceSubConnType = 1;

        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();

        if (deviceFromServer != null) {
            deviceConnType = deviceFromServer.getDeviceConnType();
            deviceSubConnType = deviceFromServer.getDeviceSubConnType();
        }

        PaperParamCallback1 paperParamCallback1 = new PaperParamCallback1(this);
        // Unlike startPaperParam, this also sends diluteMethod, and its callback only refreshes
        // the views and never navigates.
        apiRest.getPaperParamHcg(
                deviceConnType,
                barcode,
                testType.getTestTypeEnName(),
                diluteMethod,
                deviceSubConnType,
                paperParamCallback1);
    }

    //通过服务器解析获取试纸参数
    private void startPaperParam(String barcode) {
        // Used when the user picks a different barcode in show1. On code 200, PaperParamCallback
        // goes on to gotoNextActivity.
        int deviceConnType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
        int deviceSubConnType = 1;

        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();

        if (deviceFromServer != null) {
            deviceConnType = deviceFromServer.getDeviceConnType();
            deviceSubConnType = deviceFromServer.getDeviceSubConnType();
        }

        PaperParamCallback paperParamCallback = new PaperParamCallback(this);
        apiRest.getPaperParam(
                deviceConnType,
                barcode,
                testType.getTestTypeEnName(),
                deviceSubConnType,
                paperParamCallback);
    }

    private void setReagentView() {
        // Fills name, barcode and picture from reagentResponse. The image is skipped when its URL
        // is null, and Glide shows the loading placeholder until the picture arrives.
        String name = reagentResponse.getPaperInfo().getTitle();
        textName.setText(name);
        textCode.setText(reagentResponse.getBarcode());

        String imageUrl = reagentResponse.getPaperInfo().getImageUrl();
        if (imageUrl != null) {
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.reagent_loading_default)
                    .into(ivReagent);
        }

        showCode();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_start) {
            // An empty barcode blocks the start. Barcodes containing either listed value open
            // show1 when TaskRecordManager reports no task and go to the waiting screen otherwise;
            // any other barcode goes to gotoNextActivity.
            if (reagentResponse.getBarcode() == null || reagentResponse.getBarcode().isEmpty()) {
                Toast.makeText(this, R.string.toast_paper_text_1, Toast.LENGTH_LONG).show();
            } else if (reagentResponse.getBarcode().contains("6938444900027") || reagentResponse.getBarcode().contains("6938444970594")) {
                if (TaskRecordManager.isEmpty(getApplicationContext())) {
                    show1();
                } else {
                    gotoNextActivity(getClass().getName(), TestWaitingActivity3.class.getName(), null);
                }
            } else {
                gotoNextActivity();
            }
        } else if (v.getId() == R.id.layoutChangeReagent) {
            gotoScan();
        }
    }

    private void gotoScan() {
        // The scanner gets the current test parameters and isGoNext false; its answer comes back
        // in onActivityResult under REQUEST_CODE.
        Bundle bundle = new Bundle();
        bundle.putSerializable("testingParam", testingParamVo);
        bundle.putBoolean("isGoNext", false);
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void show1() {
        // Bottom sheet that offers the two strip barcodes as two radio buttons.
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_david, null);
        RadioButton rLh = contentView.findViewById(R.id.radio_lh);
        RadioButton rSemiLh = contentView.findViewById(R.id.radio_semi_lh);
        // Each listener unticks the other button, so at most one option is checked.
        rLh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rSemiLh.setChecked(false);
                }
            }
        });
        rSemiLh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rLh.setChecked(false);
                }
            }
        });
        Button buttonOk = contentView.findViewById(R.id.button_ok);

        dialog.setContentView(contentView);
        // Reads the params attached by setContentView, then stretches the sheet to the full screen
        // width.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        // Pre-selects the option matching the current barcode; when neither matches, nothing is
        // checked.
        if (reagentResponse.getBarcode().contains("6938444900027")) {
            rLh.setChecked(true);
        } else if (reagentResponse.getBarcode().contains("6938444970594")) {
            rSemiLh.setChecked(true);
        }

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the first option is unchecked, including when neither is checked, the
                // second barcode is used.
                if (rLh.isChecked()) {
                    gotoNextActivity("6938444900027");
                } else {
                    gotoNextActivity("6938444970594");
                }
            }
        });
    }

    private void gotoNextActivity(String barcode) {
        // A barcode that differs from the current one, ignoring case, is sent to the server before
        // navigating; the same barcode navigates at once.
        if (!reagentResponse.getBarcode().equalsIgnoreCase(barcode)) {
            startPaperParam(barcode);
        } else {
            gotoNextActivity();
        }
    }

    private void gotoNextActivity() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        // Does nothing when already pressed or when no device is bound. Wi-Fi needs an online TCP
        // client or BLE state 1031 to open TestManagerActivity, Bluetooth goes straight to
        // HomeTestActivity, and ESP32 needs BLE state 1031 to open TestManagerEsp32Activity. An
        // unreachable device leads to DeviceFoundNoneActivity, and each screen gets the test
        // parameters and the current strip.
        if (isPressed == false && deviceFromServer != null) {
            if (isPressed) {
                showToast(R.string.reagent_change_text);
                return;
            }

            // Set before any screen starts, so a second tap before this screen resumes is ignored.
            isPressed = true;

            if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI) {
                if (tcpClientImpl.isOnline() || bleClientImpl.getBleState() == 1031) {
                    Intent intent = new Intent();
                    intent.setClass(this, TestManagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("testingParam", testingParamVo);
                    bundle.putSerializable("reagentResponse", reagentResponse);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    //时间线
                    gotoNextActivity(ReagentActivity.class.getName(), TestManagerActivity.class.getName(), bundle);


                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, DeviceFoundNoneActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("testingParam", testingParamVo);
                    bundle.putSerializable("reagentResponse", reagentResponse);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_BT) {
                Intent intent = new Intent();
                intent.setClass(this, HomeTestActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("testingParam", testingParamVo);
                bundle.putSerializable("reagentResponse", reagentResponse);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32) {
                if (bleClientImpl.getBleState() == 1031) {
                    Intent intent = new Intent();
                    intent.setClass(this, TestManagerEsp32Activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("testingParam", testingParamVo);
                    bundle.putSerializable("reagentResponse", reagentResponse);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    //时间线
                    gotoNextActivity(ReagentActivity.class.getName(), TestManagerEsp32Activity.class.getName(), bundle);


                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, DeviceFoundNoneActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("testingParam", testingParamVo);
                    bundle.putSerializable("reagentResponse", reagentResponse);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else {
                // No screen is opened, so the flag is released to allow another try.
                showToast(R.string.dialog_device_unavailable);
                isPressed = false;
            }
        }
    }

    /**
     * Handles the answer to startPaperParam1. Code 200 replaces and binds the strip before
     * refreshing; codes 0, 401 and 500 and every failure refresh the views from the strip already
     * held, so a failed request still fills the screen. Other codes leave the views untouched.
     */
    private static class PaperParamCallback1 extends ApiRestCallBack<ReagentResponse> {

        /**
         * Held weakly so that a pending request does not keep a closed activity from being
         * collected.
         */
        private WeakReference<ReagentActivity> activity;

        public PaperParamCallback1(ReagentActivity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<ReagentResponse> baseResBean) {
            ReagentResponse reagentResponse = baseResBean.getResultObj();

            int code = reagentResponse.getCode();

            if (code == 0) {
                activity.get().setReagentView();
            } else if (code == 200) {
                activity.get().reagentResponse = reagentResponse;

                // 绑定试纸
                BaseApplication.setReagentResponse(reagentResponse, activity.get().testType.getTestTypeEnName());

                activity.get().setReagentView();
            } else if (code == 401 || code == 500) {
                activity.get().setReagentView();
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            activity.get().setReagentView();
        }

        @Override
        public void onServerException(BaseResBean<Map<String, String>> baseResBean) {
            activity.get().setReagentView();
        }

        @Override
        public void onNetWorkException() {
            activity.get().setReagentView();
        }

    }

    /**
     * Handles the answer to startPaperParam from show1. Code 200 replaces and binds the strip,
     * refreshes the views and navigates; code 0 and each failure show a server or network message;
     * 401 and 500 show the server's own message.
     */
    private static class PaperParamCallback extends ApiRestCallBack<ReagentResponse> {

        private WeakReference<ReagentActivity> activity;

        public PaperParamCallback(ReagentActivity activity) {
            super(activity);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onSucceed(BaseResBean<ReagentResponse> baseResBean) {
            ReagentResponse reagentResponse = baseResBean.getResultObj();

            int code = reagentResponse.getCode();

            if (code == 0) {
                activity.get().showAlertDialog(activity.get().getString(R.string.server_failure));
            } else if (code == 200) {
                activity.get().reagentResponse = reagentResponse;

                // 绑定试纸
                BaseApplication.setReagentResponse(reagentResponse, activity.get().testType.getTestTypeEnName());

                activity.get().setReagentView();

                activity.get().gotoNextActivity();
            } else if (code == 401 || code == 500) {
                String msg = reagentResponse.getMessage();
                activity.get().showAlertDialog(msg);
            }
        }

        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            activity.get().showAlertDialog(activity.get().getString(R.string.server_failure));
        }

        @Override
        public void onServerException(BaseResBean<Map<String, String>> baseResBean) {
            activity.get().showAlertDialog(activity.get().getString(R.string.network_exception));
        }

        @Override
        public void onNetWorkException() {
            activity.get().showAlertDialog(activity.get().getString(R.string.network_exception));
        }

    }

    /**
     * Simple alert whose button does nothing beyond closing, used by PaperParamCallback for every
     * error.
     */
    private void showAlertDialog(String msg) {
        ToolUtil.buildAlertDialogSimple(this, msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, true).show();
    }

    /**
     * Request code for the scanner, checked first in onActivityResult.
     */
    private int REQUEST_CODE = 0x0001;
    /**
     * The scanner's result code (CaptureActivity.RESULT_SCAN, 0xA1 = 161). The scan result matches
     * only this code, not Activity.RESULT_OK (-1).
     */
    private int RESULT_SCAN = CaptureActivity.RESULT_SCAN;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two request codes are handled: REQUEST_CODE for the scanner and 0 for a device-code
        // result.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_SCAN) {
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("qr_scan_result");

                //将扫描出的信息显示出来
                ReagentResponse reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");

                // A scan without a strip object only shows a toast. Otherwise the strip is
                // replaced and bound the same way a code-200 server answer would do it, without a
                // new server request.
                if (reagentResponse != null) {
                    this.reagentResponse = reagentResponse;

                    // 绑定试纸
                    BaseApplication.setReagentResponse(reagentResponse, testType.getTestTypeEnName());

                    setReagentView();

                    if (BaseApplication.getUserInfo() != null
                            && BaseApplication.getUserInfo().getUserUuid() != null) {
                        Properties props = new Properties();
                        props.setProperty(BaseApplication.getUserInfo().getUserUuid(), reagentResponse.getBarcode());
                    }
                } else {
                    Toast.makeText(this, R.string.toast_paper_text_2, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 0) {
            if (data != null) {
                String code = (String) data.getSerializableExtra("deviceCode");
                if (code != null) {
                    // Device codes of 11 or more characters give connection type 20, shorter ones
                    // 30; a 12-character code gives 20 and a 10-character one gives 30. The value
                    // is saved on the stored user info when one exists.
                    int deviceType = 30;
                    if (code.length() >= 11) {
                        deviceType = 20;
                    }
                    UserInfoService service = new UserInfoService(ReagentActivity.this);
                    UserInfo userInfo = service.queryUserInfo();
                    if (userInfo != null) {
                        userInfo.setDeviceConnType(deviceType);
                        service.modifyUserInfo(userInfo);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the double-start guard when the user comes back from the next screen.
        isPressed = false;
    }
}

/*
 * Shows the pre-test screen for one reagent pack and sends the user on to the test screen that
 * fits the connected device. It reads the test parameters and the current ReagentResponse from the
 * intent extras. On create it asks the server for the paper parameters; each outcome of that
 * request ends in setView, which fills the screen. For the embryo test type it also works out the
 * dilution from the test plan and shows a matching dialog. The start button checks the reagent and
 * then routes by device connection type, and the change link opens the scanner, whose result
 * replaces the reagent. initParam must run before initView and initColor, because both read
 * testType, testPlanResult and reagentResponse.
 */
package com.velnodor.suregna.controler.test;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.utils.LogUtil;
import com.google.zxing.activity.CaptureActivity;
import com.velnodor.suregna.Esp32.activity.DiluteDialog;
import com.velnodor.suregna.Esp32.activity.TestManagerEsp32Activity;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.activity.CommonConfirmDialog;
import com.velnodor.suregna.culab.activity.DeviceFoundNoneActivity;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.culab.activity.TestWaitingActivity3;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.culab.util.TaskRecordManager;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves as the click listener for both the start button and the change text view; onClick tells
 * them apart by view id.
 */
public class HomePreTestActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built from the runtime simple class name and used as the LogUtil tag.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Comes from the "testingParam" extra and is passed on unchanged in every bundle to the
	 * scanner and the next screens.
	 */
	private TestingParamVo testingParamVo;
	/**
	 * The first entry of the parameter object's result plans, or null when that list is null or
	 * empty; initView then queries plans through HomeService instead.
	 */
	private TestPlanResult testPlanResult;
	private ImageView reagentImage;
	private TextView timeText;
	private TextView titleText;
	private TextView codeText;
	private TextView tipText;
	private Button btnStart;
	private BaseTestType testType;
	private List<TestDataResult> resultDatas;
	/**
	 * Set in initParam to the number of earlier results plus one: 2 results give 3, and a null
	 * list gives 1.
	 */
	private int times = 0;

	/**
	 * Replaced by a scan result and by any callback that gets code 200; setView, onClick and the
	 * routing all dereference it, so it must not be null.
	 */
	private ReagentResponse reagentResponse;

	private ApiRest apiRest;

	/**
	 * All three callbacks are created once in initParam, before initColor sends the first request,
	 * and each holds the activity only weakly.
	 */
	private PaperParamCallback paperParamCallback;
	private PaperParamCallback1 paperParamCallback1;
	private PaperParamCallbackHcg paperParamCallbackHcg;
	/**
	 * Scanner request code; onActivityResult tells it apart from request code 0, which openScan
	 * uses.
	 */
	private int REQUEST_CODE = 0x01;
	/**
	 * The scanner's result code (CaptureActivity.RESULT_SCAN, 0xA1). onActivityResult only accepts
	 * a scanner result with this code, not Activity.RESULT_OK (-1).
	 */
	private int RESULT_SCAN = CaptureActivity.RESULT_SCAN;
	private BleClientImpl bleClientImpl;
	private TcpClientImpl tcpClientImpl;
	/**
	 * Blocks a second launch of the next screen; gotoNextActivity sets it, and onResume or an
	 * unknown device type clears it.
	 */
	private boolean isPressed = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_pre_test);
		// Order matters: initView and initColor dereference testType, testPlanResult and
		// reagentResponse set here, and initColor uses the apiRest created in initView.
		initParam();
		initView();
		initColor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from a launched screen re-enables the start button.
		isPressed = false;
	}

	private void initView() {
		// Must exist before initColor, which sends the first paper-parameter request through it.
		apiRest = new ApiRest(this);
		TitleFragment title = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
		title.setTitleContent(getString(R.string.test_home_pre_title));
		title.setBackground(testType);
		btnStart = (Button) findViewById(R.id.button_start);
		btnStart.setOnClickListener(this);
		findViewById(R.id.textView_change).setOnClickListener(this);
		timeText = (TextView) findViewById(R.id.textView_time);
		titleText = (TextView) findViewById(R.id.textView_title);
		tipText = (TextView) findViewById(R.id.textView_tip);
		codeText = (TextView) findViewById(R.id.textView_code);
		reagentImage = (ImageView) findViewById(R.id.imageView_package);
			// Both need-dilution views are hidden for every test type; only the embryo branch
			// reads the title view again.
			findViewById(R.id.textView_need_tip).setVisibility(View.GONE);
			findViewById(R.id.textView_need_title).setVisibility(View.GONE);

		if ("embryo".equals(testType.getTestTypeEnName())) {
			LogUtil.i(TAG, "------TEST_TYPE_EMBTYO");
			TextView needTitle = (TextView) findViewById(R.id.textView_need_title);
			needTitle.setVisibility(View.GONE);
			DeviceFromServer device = BaseApplication.getDeviceFromServer();
			// Without a device, no dilution dialog is shown.
			if (device == null) {
				return;
			}
			Integer diluteMethod = null;
			String needNormal = null;
			// Devices that are not ESP32, and not WiFi with sub type 1, use only a yes/no dilution
			// flag. ESP32 devices and WiFi devices with sub type 1 take the numeric dilute method
			// in the else branch.
			if (device.getDeviceConnType() != UserInfo.DEVICE_CONN_TYPE_ESP32
					&& (device.getDeviceConnType() != UserInfo.DEVICE_CONN_TYPE_WIFI
					|| device.getDeviceSubConnType() != 1)) {
				boolean isNeedDiluted = false;
				if (testPlanResult != null) {
					isNeedDiluted = testPlanResult.isNeedDiluted();
					// When isBeforePlan holds for the plan time and timeout, the stage flag
					// replaces the plan's own flag when the plan has a stage.
					final boolean isBeforePlan = PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(), testPlanResult.getTimeOut());
					if (isBeforePlan && testPlanResult.getTestPlanStage() != null) {
						isNeedDiluted = testPlanResult.getTestPlanStage().isNeedDiluted();
					}

				}else {
					// No plan came with the parameters, so the first stored plan for the embryo
					// type is used. The list itself is assumed non-null.
					HomeService homeService = new HomeService(this);
					BaseTestType baseTestType = BaseApplication.getTestTypeMap().get("embryo");
					List<TestPlanResult> testPlanResultList = homeService.queryResultPlan(baseTestType);
					if(testPlanResultList.size()>0 && null!= testPlanResultList.get(0)){
						isNeedDiluted = testPlanResultList.get(0).isNeedDiluted();
						final boolean isBeforePlan = PhoneUtils.isBeforePlan(testPlanResultList.get(0).getPlanTime(), testPlanResultList.get(0).getTimeOut());
						if (isBeforePlan && testPlanResultList.get(0).getTestPlanStage() != null) {
							isNeedDiluted = testPlanResultList.get(0).getTestPlanStage().isNeedDiluted();
						}
					}
				}
				// Only needNormal is set on this path and diluteMethod stays null, so the plain
				// confirm dialog below is chosen.
				if (isNeedDiluted) {
					LogUtil.i(TAG, "------not DEVICE_CONN_TYPE_WIFI");
					needTitle.setTextColor(getResources().getColor(R.color.hcg_red));
					needNormal = getString(R.string.hcg_dilute_method_normal);
				}

			} else {
				// Rule: if the stage has a dilute change time, the stage's dilute method applies
				// while isBeforePlan(changeTime) holds and its to-dilute method applies after.
				// With no change time, the stage method replaces the plan's own only when
				// isBeforePlan(planTime, timeOut) holds and a stage exists.
				if(testPlanResult!= null){
					diluteMethod = testPlanResult.getDiluteMethod();
					boolean metaDiluteTimeOut = false;
					if(testPlanResult.getTestPlanStage() != null && testPlanResult.getTestPlanStage().getDiluteChangeTime() != null){
						metaDiluteTimeOut = PhoneUtils.isBeforePlan(testPlanResult.getTestPlanStage().getDiluteChangeTime());
						if(metaDiluteTimeOut){
							diluteMethod = testPlanResult.getTestPlanStage().getDiluteMethod();
						}else{
							diluteMethod = testPlanResult.getTestPlanStage().getToDiluteMethod();
						}
					} else {
						final boolean isBeforePlan = PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(), testPlanResult.getTimeOut());
						if (isBeforePlan && testPlanResult.getTestPlanStage() != null) {
							diluteMethod = testPlanResult.getTestPlanStage().getDiluteMethod();
						}
					}
				}else{
					// Same selection as above, applied to the first plan queried for the embryo
					// type.
					HomeService homeService = new HomeService(this);
					BaseTestType baseTestType = BaseApplication.getTestTypeMap().get("embryo");
					List<TestPlanResult> testPlanResultList = homeService.queryResultPlan(baseTestType);
					if(testPlanResultList.size()>0 && null!= testPlanResultList.get(0)){
						diluteMethod = testPlanResultList.get(0).getDiluteMethod();
						boolean metaDiluteTimeOut = false;
						if(testPlanResultList.get(0).getTestPlanStage() != null && testPlanResultList.get(0).getTestPlanStage().getDiluteChangeTime() != null){
							metaDiluteTimeOut = PhoneUtils.isBeforePlan(testPlanResultList.get(0).getTestPlanStage().getDiluteChangeTime());
							if(metaDiluteTimeOut){
								diluteMethod = testPlanResultList.get(0).getTestPlanStage().getDiluteMethod();
							}else{
								diluteMethod = testPlanResultList.get(0).getTestPlanStage().getToDiluteMethod();
							}
						} else {
							final boolean isBeforePlan = PhoneUtils.isBeforePlan(testPlanResultList.get(0).getPlanTime(), testPlanResultList.get(0).getTimeOut());
							if (isBeforePlan && testPlanResultList.get(0).getTestPlanStage() != null) {
								diluteMethod = testPlanResultList.get(0).getTestPlanStage().getDiluteMethod();
							}
						}
					}
				}
				// Values of 1 or more produce a message. For example, 5 uses the first format with
				// 5, and 105 uses the second format with 105 - 100 = 5. Zero, negative or null
				// values leave needNormal null.
				if (diluteMethod != null && diluteMethod >= 1) {
					needNormal = String.format(getString(R.string.test_diluteMethod_text_1), diluteMethod);
					if (diluteMethod > 100) {
						final int dilute = diluteMethod - 100;
						needNormal = String.format(getString(R.string.test_diluteMethod_text_2), dilute);
					}
					needTitle.setTextColor(getResources().getColor(R.color.hcg_blue));
					// Sends the raw method (for example 105, not 5) with the current barcode. The
					// response lands in PaperParamCallbackHcg, which refreshes the screen.
					startPaperParamHcg(reagentResponse.getBarcode(), diluteMethod);
				}
			}
			if (needNormal != null) {

				// On the numeric path the dilute dialog shows diluteMethod % 100, so 5 and 105
				// both display 5.
				if (diluteMethod != null) {
					DiluteDialog diluteDialog = new DiluteDialog(this);
					diluteDialog.setNumber(diluteMethod % 100, 3).show();

				} else {
					CommonConfirmDialog.builder
							.asConfirm("", needNormal, "知道了")
							.setBackground(R.drawable.bg_dialog)
							.build(this, 3, null)
							.show();
				}
			} else {
				// Shown whenever needNormal stayed null, on either device path, including a
				// numeric method below 1.
				CommonConfirmDialog.builder
						.asConfirm("", getString(R.string.hcg_no_need_dilute_label), "知道了")
						.setBackground(R.drawable.dialog_hcg_dilute_none)
						.build(this, 3, null)
						.show();
			}

		}
	}

	/**
	 * Types other than the four listed keep the layout's default colors.
	 */
	private void initColor() {
		// 根据测试类型确定页面主色调
		if ("layegg".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.layegg_down);
			titleText.setTextColor(getResources().getColor(R.color.layegg_down));
			findViewById(R.id.textView_warning).setVisibility(View.VISIBLE);
		} else if ("pregnant".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.pregnant_down);
			titleText.setTextColor(getResources().getColor(R.color.pregnant_down));
		} else if ("embryo".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.embryo_down);
			titleText.setTextColor(getResources().getColor(R.color.embryo_down));
		} else if ("milk".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.egg_quality_down);
			titleText.setTextColor(getResources().getColor(R.color.egg_quality_down));
		}
		timeText.setVisibility(View.GONE);
		// The intent's reagent must be non-null here. Every outcome of this request, success code
		// or failure, calls setView.
		startPaperParam1(reagentResponse.getBarcode());
	}

	/**
	 * Reads the current reagentResponse, whose paper info must not be null. The image loads
	 * asynchronously; with no URL the default image is shown at once.
	 */
	private void setView() {
		String title = reagentResponse.getPaperInfo().getTitle();
		titleText.setText(title);
		tipText.setText(reagentResponse.getPaperInfo().getShortMemo());
		codeText.setText(getString(R.string.paper_text_2) + reagentResponse.getBarcode());
		String imageUrl = reagentResponse.getPaperInfo().getImageUrl();
		if (imageUrl != null) {
			apiRest.getImageByHttp(imageUrl, new ImageDownloadListener(this));
		} else {
			reagentImage.setImageResource(R.drawable.reagent_loading_default);
		}
	}


	/**
	 * 初始化参数
	 */
	private void initParam() {
		// The extras are dereferenced directly, so starting this activity without extras fails
		// here.
		Bundle bundle = this.getIntent().getExtras();
		testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
		reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");  //当前试剂包信息

		// Created before initColor fires the first request, which uses paperParamCallback1.
		paperParamCallback = new PaperParamCallback(this);
		paperParamCallback1 = new PaperParamCallback1(this);
		paperParamCallbackHcg = new PaperParamCallbackHcg(this);
		if (testingParamVo != null) {
			testType = testingParamVo.getTestType();
			resultDatas = testingParamVo.getResultDatas();
			if (resultDatas == null) {
				times = 1;
			} else {
				times = resultDatas.size() + 1;
			}
			List<TestPlanResult> resultPlans = testingParamVo.getResultPlans();
			if (resultPlans != null && resultPlans.size() > 0) {
				testPlanResult = resultPlans.get(0);

			}

		}
		// Singletons are taken from the application context, so they never hold this activity.
		bleClientImpl = BleClientImpl.getInstance(getApplicationContext());
		tcpClientImpl = TcpClientImpl.getInstance(getApplicationContext());
	}

	/**
	 * Passes isGoNext false with the parameters; the scanner replies under REQUEST_CODE with a
	 * RESULT_SCAN result.
	 */
	private void gotoScan() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("testingParam", testingParamVo);
		bundle.putBoolean("isGoNext", false);
		Intent intent = new Intent(this, CaptureActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE);
	}


	@Override
	public void onClick(View v) {
		// Checks run in this order: an empty barcode shows a toast; two specific barcodes go to
		// the choice path; an embryo test that needs dilution must have a test method for its
		// device family; anything else goes straight to routing.
		if (v.getId() == R.id.button_start) {
			if (reagentResponse.getBarcode() == null || reagentResponse.getBarcode().isEmpty()) {
				LogUtil.i("kzq", "需要更换试剂  1");
				Toast.makeText(this, R.string.toast_paper_text_1, Toast.LENGTH_LONG).show();
				return;
			}
			// For these two barcodes, the bottom choice dialog opens when the task record store is
			// empty. Otherwise the base class's three-argument gotoNextActivity moves to
			// TestWaitingActivity3.
			if (reagentResponse.getBarcode().contains("6938444900027") || reagentResponse.getBarcode().contains("6938444970594")) {
				if (TaskRecordManager.isEmpty(getApplicationContext())) {
					show1();

				} else {
					gotoNextActivity(this.getClass().getName(), TestWaitingActivity3.class.getName(), null);
				}
				return;
			}
			if ("embryo".equals(testType.getTestTypeEnName())) {
				DeviceFromServer device = BaseApplication.getDeviceFromServer();
				// Only the plan's own isNeedDiluted flag is read here; the stage flag and the
				// queried plans used in initView play no part.
				if (device != null && testPlanResult!= null&& testPlanResult.isNeedDiluted() ) {

					// Uses the same device split as initView: the first family needs a dilute test
					// method, the second needs a WiFi test method. A null method makes the user
					// change the reagent.
					if (device.getDeviceConnType() != UserInfo.DEVICE_CONN_TYPE_ESP32
							&& (device.getDeviceConnType() != UserInfo.DEVICE_CONN_TYPE_WIFI
							|| device.getDeviceSubConnType() != 1)) {
						if (reagentResponse.getPaperInfo().getTestMethodDilute() == null) {
							LogUtil.i("kzq", "需要更换试剂  3");
							Toast.makeText(this, R.string.toast_paper_text_1, Toast.LENGTH_LONG).show();
							return;
						}
					}else {
						if (reagentResponse.getPaperInfo().getTestMethodWifi() == null) {
							LogUtil.i("kzq", "需要更换试剂  2");
							Toast.makeText(this, R.string.toast_paper_text_1, Toast.LENGTH_LONG).show();
							return;
						}
					}
				}

			}

			gotoNextActivity();
		} else if (v.getId() == R.id.textView_change) {
			gotoScan();
		}

	}

	/**
	 * A bottom sheet with two radio buttons. Each listener unchecks the other, so at most one
	 * stays checked, and the barcode picks which one is checked first.
	 */
	private void show1() {
		final Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
		View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_david, null);
		final RadioButton rLh = (RadioButton) contentView.findViewById(R.id.radio_lh);
		final RadioButton rSemiLh = (RadioButton) contentView.findViewById(R.id.radio_semi_lh);
		rLh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rSemiLh.setChecked(false);
				}
			}
		});
		rSemiLh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rLh.setChecked(false);
				}
			}
		});
		Button btnOK = (Button) contentView.findViewById(R.id.button_ok);

		bottomDialog.setContentView(contentView);
		// Stretches the sheet to the full screen width before it is docked at the bottom.
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		params.width = getResources().getDisplayMetrics().widthPixels;
		contentView.setLayoutParams(params);
		bottomDialog.setCanceledOnTouchOutside(true);
		bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
		bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
		bottomDialog.show();
		if(reagentResponse.getBarcode().contains("6938444900027")){
			rLh.setChecked(true);
		}else if(reagentResponse.getBarcode().contains("6938444970594")){
			rSemiLh.setChecked(true);
		}

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the first radio is not checked, including when neither is checked, the
				// second code is used.
				if (rLh.isChecked()) {
					gotoNextActivity("6938444900027");
				} else {
					gotoNextActivity("6938444970594");
				}

			}
		});

	}

	/**
	 * When the chosen code differs (ignoring case) from the current barcode, new paper parameters
	 * are fetched first. PaperParamCallback then replaces the reagent and routes on code 200; an
	 * equal code routes at once.
	 */
	private void gotoNextActivity(String code) {
		if (!reagentResponse.getBarcode().equalsIgnoreCase(code)) {
			startPaperParam(code);
		} else {
			gotoNextActivity();
		}
	}

	/**
	 * Routes by device connection type. With no device, or after a press has already been taken,
	 * nothing happens. WiFi goes to the test manager unless TCP is offline and the BLE state is
	 * not 1031. Bluetooth goes to HomeTestActivity. ESP32 needs BLE state 1031, or else the
	 * no-device screen opens.
	 */
	private void gotoNextActivity() {
		DeviceFromServer device = BaseApplication.getDeviceFromServer();
		if (!isPressed && device != null) {
			if (isPressed) {
				showToast(R.string.reagent_change_text);
				return;
			}
			// Set before any launch, so a repeated tap while the next screen opens is ignored.
			isPressed = true;
			if (device.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI) {
				if (!tcpClientImpl.isOnline() && bleClientImpl.getBleState() != 1031) {
					Intent intent = new Intent();
					intent.setClass(this, DeviceFoundNoneActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("testingParam", testingParamVo);
					bundle.putSerializable("reagentResponse", reagentResponse);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {

					Intent intent = new Intent();
					intent.setClass(this, TestManagerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("testingParam", testingParamVo);
					bundle.putSerializable("reagentResponse", reagentResponse);
					intent.putExtras(bundle);
					startActivity(intent);
					// Besides the plain startActivity above, this also passes the bundle to the
					// base class's three-argument navigation.
					gotoNextActivity(HomePreTestActivity.class.getName(), TestManagerActivity.class.getName(), bundle);
				}

			} else if (device.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_BT) {
				Intent intent = new Intent();
				intent.setClass(this, HomeTestActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("testingParam", testingParamVo);
				bundle.putSerializable("reagentResponse", reagentResponse);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (device.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32) {
				if (bleClientImpl.getBleState() == 1031) {
					Intent intent = new Intent();
					intent.setClass(this, TestManagerEsp32Activity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("testingParam", testingParamVo);
					bundle.putSerializable("reagentResponse", reagentResponse);
					intent.putExtras(bundle);
					startActivity(intent);
					gotoNextActivity(HomePreTestActivity.class.getName(), TestManagerEsp32Activity.class.getName(), bundle);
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
				// An unknown connection type launches nothing, so the flag is cleared to allow a
				// retry.
				showToast(R.string.dialog_device_unavailable);
				isPressed = false;
			}
		}
	}

	/**
	 * Uses request code 0, which onActivityResult handles in its device-code branch.
	 */
	public void openScan() {
		Intent intent = new Intent();
		intent.setClass(this, com.velnodor.suregna.controler.scan.CaptureActivity.class);
		intent.putExtra("scanType", true);
		startActivityForResult(intent, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE) {
			// A RESULT_SCAN result is assumed to carry extras. A non-null reagent is stored both
			// here and in BaseApplication under the current test type, then shown; a null reagent
			// gives a toast.
			if (resultCode == RESULT_SCAN) {
				Bundle bundle = data.getExtras();
				bundle.getString("qr_scan_result");
				ReagentResponse reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");  //当前试剂包信息
				if (reagentResponse != null) {
					this.reagentResponse = reagentResponse;
					BaseApplication.setReagentResponse(reagentResponse, testType.getTestTypeEnName());
					setView();
					if (BaseApplication.getUserInfo() != null && BaseApplication.getUserInfo().getUserUuid() != null) {
						Properties properties = new Properties();
						properties.setProperty(BaseApplication.getUserInfo().getUserUuid(), reagentResponse.getBarcode());
					}

				} else {
					Toast.makeText(this, R.string.toast_paper_text_2, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 0) {
			// Codes of 11 or more characters count as Bluetooth and shorter ones as WiFi: a
			// 12-character code gives BT and an 8-character code gives WIFI. The type is saved
			// only when a stored user exists.
			if (data != null) {
				String deviceCode = (String) data.getSerializableExtra("deviceCode");
				if (deviceCode != null) {
					int deviceConnType;
					if (deviceCode.length() >= 11) {
						deviceConnType = UserInfo.DEVICE_CONN_TYPE_BT;
					} else {
						deviceConnType = UserInfo.DEVICE_CONN_TYPE_WIFI;
					}
					UserInfoService userInfoService = new UserInfoService(this);
					UserInfo user = userInfoService.queryUserInfo();
					if (user != null) {
						user.setDeviceConnType(deviceConnType);
						userInfoService.modifyUserInfo(user);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void gotoShareActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ShareActivity.class);
		startActivity(intent);
	}

	private void startPaperParam1(String reagentCode) {
		// Falls back to the unknown connection type when no user is stored; the same rule applies
		// to the two request methods below.
		int deviceConnType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
		UserInfo userInfo = BaseApplication.getUserInfo();
		if (userInfo != null) {
			deviceConnType = userInfo.getDeviceConnType();
		}
		apiRest.getPaperParam(deviceConnType, reagentCode, testType.getTestTypeEnName(), paperParamCallback1);
	}

	/**
	 * Adds the dilute method to the request; its callback also caches the returned paper info.
	 */
	private void startPaperParamHcg(String reagentCode, int diluteMethod) {
		int deviceConnType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
		UserInfo userInfo = BaseApplication.getUserInfo();
		if (userInfo != null) {
			deviceConnType = userInfo.getDeviceConnType();
		}
		apiRest.getPaperParamHcg(deviceConnType, reagentCode, testType.getTestTypeEnName(), diluteMethod, paperParamCallbackHcg);
	}

	/**
	 * Its callback shows alerts on errors and routes onward on code 200, unlike the two requests
	 * above, which only refresh the screen.
	 */
	private void startPaperParam(String reagentCode) {
		int deviceConnType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
		UserInfo userInfo = BaseApplication.getUserInfo();
		if (userInfo != null) {
			deviceConnType = userInfo.getDeviceConnType();
		}
		apiRest.getPaperParam(deviceConnType, reagentCode, testType.getTestTypeEnName(), paperParamCallback);
	}

	private void showAlertDialog(String message) {
		// The listener does nothing itself; the dialog only shows the message.
		DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		Dialog dialog = ToolUtil.buildAlertDialogSimple(this, message, sureListener, true);
		dialog.show();
	}

	/**
	 * Code 200 replaces the reagent, stores it in BaseApplication, caches its paper info under the
	 * paper code and refreshes. Codes 0, 401 and 500 and every failure path refresh with the old
	 * reagent, and any other code does nothing. activity.get() is used without a null check.
	 */
	private static class PaperParamCallbackHcg extends ApiRestCallBack<ReagentResponse> {

		private WeakReference<HomePreTestActivity> activity;

		public PaperParamCallbackHcg(HomePreTestActivity activity) {
			super(activity);
			this.activity = new WeakReference<HomePreTestActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<ReagentResponse> baseResBean) {
			ReagentResponse reagentResponse = baseResBean.getResultObj();
			int errorCode = reagentResponse.getCode();
			switch (errorCode) {
				case 0: {
					activity.get().setView();
				}
				break;
				case 200: {
					activity.get().reagentResponse = reagentResponse;
					BaseApplication.setReagentResponse(reagentResponse, activity.get().testType.getTestTypeEnName());
					BaseApplication.putPaper(reagentResponse.getPaperInfo().getCode(), reagentResponse.getPaperInfo());
					activity.get().setView();
				}
				break;
				case 401:
				case 500: {
					activity.get().setView();
				}
				break;
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
			activity.get().setView();
		}

		@Override
		public void onServerException(BaseResBean<Map<String, String>> baseResBean) {
			activity.get().setView();
		}

		@Override
		public void onNetWorkException() {
			activity.get().setView();
		}
	}

	/**
	 * Behaves like the HCG callback, except that code 200 does not cache the paper info.
	 */
	private static class PaperParamCallback1 extends ApiRestCallBack<ReagentResponse> {

		private WeakReference<HomePreTestActivity> activity;

		public PaperParamCallback1(HomePreTestActivity activity) {
			super(activity);
			this.activity = new WeakReference<HomePreTestActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<ReagentResponse> baseResBean) {
			ReagentResponse reagentResponse = baseResBean.getResultObj();
			int errorCode = reagentResponse.getCode();
			switch (errorCode) {
				case 0: {
					activity.get().setView();
				}
				break;
				case 200: {
					activity.get().reagentResponse = reagentResponse;
					BaseApplication.setReagentResponse(reagentResponse, activity.get().testType.getTestTypeEnName());
					activity.get().setView();
				}
				break;
				case 401:
				case 500: {
					activity.get().setView();
				}
				break;
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
			activity.get().setView();
		}

		@Override
		public void onServerException(BaseResBean<Map<String, String>> baseResBean) {
			activity.get().setView();
		}

		@Override
		public void onNetWorkException() {
			activity.get().setView();
		}
	}

	/**
	 * Code 200 swaps in the reagent, refreshes and routes on. Code 0 and failures show a
	 * server-failure alert, 401 and 500 show the server's message, and exceptions show a network
	 * alert.
	 */
	private static class PaperParamCallback extends ApiRestCallBack<ReagentResponse> {

		private WeakReference<HomePreTestActivity> activity;

		public PaperParamCallback(HomePreTestActivity activity) {
			super(activity);
			this.activity = new WeakReference<HomePreTestActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<ReagentResponse> baseResBean) {
			ReagentResponse reagentResponse = baseResBean.getResultObj();
			int errorCode = reagentResponse.getCode();
			switch (errorCode) {
				case 0: {
					activity.get().showAlertDialog(activity.get().getString(R.string.server_failure));
				}
				break;
				case 200: {
					activity.get().reagentResponse = reagentResponse;
					BaseApplication.setReagentResponse(reagentResponse, activity.get().testType.getTestTypeEnName());
					activity.get().setView();
					activity.get().gotoNextActivity();
				}
				break;
				case 401:
				case 500: {
					String message = reagentResponse.getMessage();
					activity.get().showAlertDialog(message);
				}
				break;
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
	 * A null bitmap leaves the current image in place; the activity is held only weakly.
	 */
	private static class ImageDownloadListener implements Response.Listener<Bitmap> {

		private WeakReference<HomePreTestActivity> activity;

		public ImageDownloadListener(HomePreTestActivity activity) {
			this.activity = new WeakReference<HomePreTestActivity>(activity);
		}

		@Override
		public void onResponse(Bitmap bitmap) {
			if (bitmap != null) {
				activity.get().reagentImage.setImageBitmap(bitmap);
			}

		}
	}

}

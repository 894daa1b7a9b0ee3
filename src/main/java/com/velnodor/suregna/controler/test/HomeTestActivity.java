/*
 * Runs the screen shown before a test: it reads the test parameters and reagent info passed in,
 * shows the reagent's step pictures in an auto-scrolling pager, and then either finds and connects
 * to the analyzer over Bluetooth or, when AppConfig.IS_USE_DEVICE is false, takes a typed debug
 * value. Bluetooth and HTTP callbacks run in static nested classes that hold the activity weakly
 * and report back by posting numbered messages to handler, which drives scan, device-status check
 * and connect in that order. Pressing start asks the device for the card barcode;
 * DeviceCallBack.barcodeResponse picks the barcode, paperVerifyByHttp checks it, and
 * PaperParamCallback opens the testing screen. The fields dsr, userDeviceStatus and progressDialog
 * are shared by all these steps. Purchase and activation screens return through request codes 96,
 * 97 and 98.
 */
package com.velnodor.suregna.controler.test;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.bluetooth.domuscope.DomuscopeFactory;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.bean.StepResponse;
import com.selledor.service.api.home.reqbean.DeviceStatusRequest;
import com.selledor.service.api.home.resbean.DeviceStatusResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.controler.test.adapter.TestHomeViewPagerAdapter;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.manager.DeviceService;
import com.velnodor.suregna.process.testing.DeviceCallBackService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.CommonUtil;
import com.velnodor.suregna.util.StringReplaceUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * 测试首页 (扫描、连接)
 */
public class HomeTestActivity extends BaseActivity implements View.OnClickListener, DeviceCallBackService.DeviceCallBackServiceListener,
		IBluetoothScanResponse, IBluetoothConnectResponse {
	/**
	 * Debug-mode file that createTestPic writes the image name into; in debug mode the start
	 * button only moves on when this file exists.
	 */
	private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "images/image.txt";
	private ViewPager viewPager;
	private TextView stepDescription, stepTitle;// 步骤标题,步骤描述

	/**
	 * Log tag, taken from the runtime class name.
	 */
	public final String TAG = this.getClass().getSimpleName();

	// 测试业务相关对象
	private TestingService testingService;
	private BaseTestType testType;
	private TestingParamVo testingParamVo;
	private TestPlanResult testPlanResult;
	private List<TestDataResult> resultDatas;
	private ReagentResponse reagentResponse;// 关联返回信息
	/**
	 * Number of this test: 1 when there are no earlier results, otherwise earlier results plus
	 * one, e.g. two stored results give 3.
	 */
	private int times = 0;// 第n次测试.

	// 设备相关对象
	private TextView deviceCodeText;
	/**
	 * Manual device-code entry panel, made visible whenever scanning or device verification does
	 * not produce a usable device.
	 */
	public RelativeLayout deviceCodeLayout;
	private TextView textNoDevice;// 未连接设备
	public EditText deviceText;
	public ImageButton deviceScan;
	private TextView textTip;// 提示信息
	private ProgressDialog progressDialog;
	private ImageButton titleScanButton;
	/**
	 * Last device-status reply, set by GetDeviceStatusCallback before it posts its message and
	 * cleared to null on any failure; the verification tips, activation screen and heartbeat
	 * handling all read it.
	 */
	private DeviceStatusResponse dsr;// 设备状态信息

	/**
	 * Only assigned when isNeedDiluted is true; goToTestingActivity treats null as not diluted.
	 */
	private CheckBox dilutedBox;

	// 告警信息
	private RelativeLayout warningLayout;
	private TextView warningMessage;
	private TextView warningHuanXin;

	// 测试相关对象
	private Button btnStart;
	/**
	 * Bluetooth channel to the analyzer, built in initBluetooth with deviceCallBack as its
	 * listener.
	 */
	private BluetoothDomuscopeProcess btProcess;
	/**
	 * Set true only in onConnectSuccess when a stored device exists, and false in
	 * onConnectException; the start button needs it to be true.
	 */
	private boolean isBluetoothConnected = false;// 蓝牙连接状态
	private EditText numberEdit;// 输入框
	/**
	 * Device-read barcode used to name the test image; may differ from barcode2Server for milk
	 * tests or when the batch barcode is not scanned.
	 */
	private String barcode4ImageName = null;// 测试卡的条码,保存图片使用
	private String barcode2Server = null;// 需要上传的条码,使用测试卡条码活用途条码都有可能
	private ApiRest apiRest;

	private DeviceService deviceService;
	/**
	 * The three callbacks are built once in initBluetooth and reused for every request.
	 */
	private DeviceCallBack deviceCallBack;
	private GetDeviceStatusCallback getDeviceStatusCallback;
	private PaperParamCallback paperParamCallback;

	/**
	 * Values of userDeviceStatus; each one makes the start button open a different purchase or
	 * activation screen instead of testing.
	 */
	private final int DEVICE_NO_BUY = 0x10;
	private final int DEVICE_NO_ACTIVE = 0x11;
	private final int USER_NO_TEST_DAYS = 0x12;
	private final int DEVICE_OTHER = 0x13;

	private TestPlanResultDao testPlanResultDao;
	/**
	 * Set by the goto methods and reset to DEVICE_OTHER by handler when activation or day purchase
	 * reports back; only DEVICE_OTHER lets a test start.
	 */
	private int userDeviceStatus = DEVICE_OTHER;// 第一次默认走正常流程

	// 步骤图片
	private LinkedList<StepResponse> stepList;

	/**
	 * Order matters: initParam sets reagentResponse, testType and testPlanResult that initView
	 * reads, and initView finds the views that initBluetooth and the handler messages update.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_test);
		initParam();
		initView();
		initBluetooth();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Drops queued scan and retry messages so onScanStart does not run after the screen is gone,
	 * and cancels the pager timer.
	 */
	@Override
	protected void onDestroy() {
		handler.removeMessages(16);
		handler.removeMessages(17);
		stopPagerLoop();
		if (AppConfig.IS_USE_DEVICE) {
			btProcess.isConnected();
		}
		super.onDestroy();
	}

	/**
	 * When a connection was reported, sends device status 40 (closed) once and clears the flag so
	 * it is not sent again, then calls removeCallback on the Bluetooth channel before leaving.
	 */
	@Override
	public void onBackPressed() {
		if (AppConfig.IS_USE_DEVICE) {
			if (CommonUtil.UPLOAD_CLOSE_DEVICE) {
				// 上送设备状态:关闭
				DeviceStatusRequest deviceStatusRequest = new DeviceStatusRequest();
				deviceStatusRequest.setStatus(40);
				deviceStatusRequest.setDeviceNo(BaseApplication.getDevice().getBtName());
				deviceStatusRequest.setUpdateDate(TimeUtil.getDateTime(TimeUtil.getCurrentTime()));
				deviceStatusRequest.setCellId(ApiRest.CELLID.toString());
				apiRest.putDeviceStatus(BaseApplication.getUser_2().getToken(), BaseApplication.getDevice().getDeviceCode(), deviceStatusRequest,
						null);
				CommonUtil.UPLOAD_CLOSE_DEVICE = false;
			}
			btProcess.removeCallback();
		}
		super.onBackPressed();
	}

	/**
	 * Device mode branches on userDeviceStatus, and only DEVICE_OTHER with a live connection
	 * reaches the test. Remaining days are max minus used, e.g. 30 minus 30 gives 0, which opens
	 * day purchase when the paper is charged. Otherwise a progress dialog is shown and the barcode
	 * is requested; the flow continues in DeviceCallBack.barcodeResponse.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_test_start) {
			if (AppConfig.IS_USE_DEVICE) {
				if (userDeviceStatus == DEVICE_NO_BUY) {
					gotoDeviceBuyActivity();
				} else if (userDeviceStatus == DEVICE_NO_ACTIVE) {
					gotoDeviceActiveActivity();
				} else if (userDeviceStatus == USER_NO_TEST_DAYS) {
					gotoDaysBuyActivity();
				} else {
					if (isBluetoothConnected) {
						int testMaxDay = BaseApplication.getUserInfo().getTestMaxDay();// 总测试天数
						int testUsedDay = BaseApplication.getUserInfo().getTestUsedDay();// 已使用天数
						int laftDay = testMaxDay - testUsedDay;// 总剩余测试次数
						if (laftDay <= 0 && reagentResponse.getPaperInfo().isCharge()) {
							gotoDaysBuyActivity();
						} else {
							// 拍照前检查
							progressDialog = ToolUtil.showProgressDialog(this, getString(R.string.dialog_title_process),
									getString(R.string.startTest_test_dialog_message));
							// The callback dismisses this dialog when barcode reading gives up,
							// and PaperParamCallback dismisses it on every HTTP outcome.
							deviceCallBack.setProcessDialog(progressDialog);// 需要主动关闭
							// Resetting here gives each press its own full set of barcode retries.
							deviceCallBack.verifyBarcodeCount = 0;// 每次开始测试重置条码重试次数
							btProcess.getCommand().sendGetBarCode();
						}
					} else {
						Toast.makeText(this, "佳测分析仪未连接", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Debug path: writes the image-name file and then moves on only when a value was
				// typed and the file exists.
				photographSuccessAfterDebug();
				// 未输入测试值或图片名称文件未写入时不跳转
				if (!"".equals(numberEdit.getText().toString()) && new File(filePath).exists()) {
					goToTestingActivity();
				}
			}
		} else if (v.getId() == R.id.textNoDevice) {
		}
	}

	/**
	 * Request 0 is the barcode scanner: a missing result or code shows the manual entry panel, and
	 * a code is posted as message 18 so it goes through the same status check as a found device.
	 * For requests 97 and 98 the result code itself is posted as the message, so it only acts when
	 * it equals one of the MSG_ constants that handler matches.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {// 扫描完毕后跳转
			if (data == null) {
				deviceCodeLayout.setVisibility(View.VISIBLE);
				return;
			}
			String deviceCode = (String) data.getSerializableExtra("deviceCode");
			if (deviceCode == null) {
				deviceCodeLayout.setVisibility(View.VISIBLE);
				return;
			} else {
				deviceCodeLayout.setVisibility(View.GONE);
			}
			// 验证设备码
			Message msg = new Message();
			msg.what = 18;
			msg.obj = deviceCode;
			handler.sendMessage(msg);
		} else if (requestCode == 97 || requestCode == 98) {
			// 激活或购买天数的结果交给handler处理
			handler.sendEmptyMessage(resultCode);
		} else if (requestCode == 96) {
			// Coming back from the device shop keeps the no-device state but sets notGoShopping
			// again, so gotoDeviceBuyActivity may open the shop once more.
			userDeviceStatus = DEVICE_NO_BUY;
			notGoShopping = true;
		}
	}

	/**
	 * Only when isShowHuanXin is true does the warning bar get a click listener that opens
	 * gotoHuanXinActivity; onCloseWarning removes it again.
	 */
	@Override
	public void onOpenWarning(String message, boolean isShowHuanXin) {
		if (isShowHuanXin) {
			warningHuanXin.setVisibility(View.VISIBLE);
			warningLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoHuanXinActivity();
				}
			});
		}
		warningMessage.setText(message);
		warningLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCloseWarning() {
		warningMessage.setText("");
		warningLayout.setVisibility(View.GONE);
		warningLayout.setOnClickListener(null);
	}

	// -----------------------------------私有方法------------------------------------------------

	// 参数初始化
	private void initParam() {
		// 获取传递参数
		Bundle bundle = getIntent().getExtras();
		// Same keys that goToTestingActivity writes for the next screen.
		testingParamVo = (TestingParamVo) bundle.getSerializable("testingParam");
		reagentResponse = (ReagentResponse) bundle.getSerializable("reagentResponse");
		if (testingParamVo != null) {
			testType = testingParamVo.getTestType();
			resultDatas = testingParamVo.getResultDatas();
			if (resultDatas == null) {// 第一次测试
				times = 1;
			} else {// 获得测试次数,需要+1
				times = resultDatas.size() + 1;
			}
			List<TestPlanResult> resultPlanList = testingParamVo.getResultPlans();
			// Only the first result plan is used; an empty or missing list leaves testPlanResult
			// null.
			if (resultPlanList != null && resultPlanList.size() > 0) {
				testPlanResult = resultPlanList.get(0);
			}
		}
		// Created here because initView and the later callbacks both use apiRest.
		apiRest = new ApiRest(this);
		testingService = new TestingService(this);
		testPlanResultDao = new TestPlanResultDao(this);
	}

	// 界面初始化
	private void initView() {
		// Title shows the paper's short title and a background chosen from the test type.
		TitleFragment title = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title);
		title.setTitleContent(reagentResponse.getPaperInfo().getShortTitle());
		title.setBackground(testType);
		titleScanButton = (ImageButton) findViewById(R.id.morebutton);
		// The title's extra button is hidden and its image cleared, but it still gets this
		// activity as its click listener.
		titleScanButton.setVisibility(View.GONE);// 隐藏该按钮
		titleScanButton.setImageResource(R.drawable.spance);// 清空图片
		titleScanButton.setOnClickListener(this);

		// 告警信息
		warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
		warningMessage = (TextView) findViewById(R.id.warningMessage);
		warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);

		// 测试对象
		textTip = (TextView) findViewById(R.id.textView_tip);
		btnStart = (Button) findViewById(R.id.button_test_start);
		btnStart.setOnClickListener(this);
		textNoDevice = (TextView) findViewById(R.id.textNoDevice);
		textNoDevice.setOnClickListener(this);

		// Start button colour follows the test type's English name; other names keep the layout's
		// default background.
		if ("layegg".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.layegg_down);
		} else if ("pregnant".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.pregnant_down);
		} else if ("embryo".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.embryo_down);
		} else if ("milk".equals(testType.getTestTypeEnName())) {
			btnStart.setBackgroundResource(R.color.egg_quality_down);
		}
		// 供调试使用
		numberEdit = (EditText) findViewById(R.id.testValueEditTemp);
		// 设备信息对象
		deviceCodeText = (TextView) findViewById(R.id.device_code_text);
		deviceCodeLayout = (RelativeLayout) findViewById(R.id.deviceCodeLayout);
		deviceScan = (ImageButton) findViewById(R.id.device_scan);
		deviceText = (EditText) findViewById(R.id.device_text);
		deviceText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Six characters is the same limit the scan button uses to choose between querying
				// the typed code and opening the scanner.
				if (s.length() >= 6) {
					deviceScan.setImageResource(R.drawable.connection_button);
				} else {
					deviceScan.setImageResource(R.drawable.spance);
				}
			}
		});
		// With six or more characters, the panel is hidden and the code goes straight to the
		// device-status query; otherwise the camera scanner opens.
		deviceScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = deviceText.getText().toString();
				if (code.length() >= 6) {
					deviceCodeLayout.setVisibility(View.GONE);
					// 根据设备码查询设备
					apiRest.getDeviceStatusForCode(BaseApplication.getUser_2().getToken(), code, getDeviceStatusCallback);
				} else {
					openScan();
				}
			}
		});

		// Dilution hint: on a WiFi connection with sub type 1 and a plan whose dilute method is 1
		// or more, the message names that tube count, e.g. 2; all other cases get the general
		// dilution message. Confirming the dialog ticks dilutedBox.
		if (this.isNeedDiluted()) {
			// 调整布局
			RelativeLayout testDiluted = (RelativeLayout) findViewById(R.id.diluted);
			testDiluted.setVisibility(View.INVISIBLE);
			dilutedBox = (CheckBox) findViewById(R.id.chooseDiluted);
			// 提示
			UserInfo userInfo = BaseApplication.getUserInfo();
			String msg;
			if (userInfo != null && userInfo.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && userInfo.getDeviceSubConnType() == 1
					&& testPlanResult != null) {
				// 设置了已经稀释过的
				Integer methodType = testPlanResult.getDiluteMethod();
				if (methodType != null && methodType >= 1) {
					msg = "本次测试需要先用" + methodType + "管尿液稀释";
				} else {
					msg = "本次测试需要对尿液进行稀释";
				}
			} else {
				msg = "本次测试需要对尿液进行稀释";
			}
			ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), msg, getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dilutedBox.setChecked(true);
						}
					}).show();
		}

		// 测试步骤信息
		stepTitle = (TextView) findViewById(R.id.textView_operation_title);
		stepDescription = (TextView) findViewById(R.id.textView_operation_des);

		// pager页
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Keeps up to four pages on each side of the current one alive, so the step images are not
		// reloaded while paging.
		viewPager.setOffscreenPageLimit(4);
		CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circleIndicator);
		// 初始化pager
		initViewPager();
		// Bound after initViewPager because the indicator needs the adapter already set.
		indicator.setViewPager(viewPager);
	}

	// 是否需要稀释
	private boolean isNeedDiluted() {
		// Only embryo tests can need dilution. The plan passed in wins, otherwise the first stored
		// result plan for the embryo type decides. The local testPlanResult below shadows the
		// field, so the field is not changed.
		if ("embryo".equals(testType.getTestTypeEnName())) {// 只有胚胎测试有稀释步骤
			if(testPlanResult != null && testPlanResult.isNeedDiluted()) {
				return true;
			}
			
			// 查找是否指定了计划
			HomeService homeService = new HomeService(this);
			BaseTestType baseTestType = BaseApplication.getTestTypeMap().get("embryo");
			List<TestPlanResult> testPlanResultList = homeService.queryResultPlan(baseTestType);
			if (testPlanResultList != null && testPlanResultList.size() > 0) {// 存在结果计划
				TestPlanResult testPlanResult = testPlanResultList.get(0);
				return testPlanResult.isNeedDiluted();
			}
		}
		return false;
	}

	// 初始化测试步骤
	private void initViewPager() {
		// The same isNeedDiluted choice is made again in onPageSelected and mHandler, so page
		// indices line up with this list.
		if (this.isNeedDiluted()) {
			stepList = reagentResponse.getPaperInfo().getTestMethodDilute().getSteps();
		} else {
			stepList = reagentResponse.getPaperInfo().getTestMethod().getSteps();
		}

		LinkedList<View> imageList = new LinkedList<View>();

		StringReplaceUtil testHomeTextReplace = new StringReplaceUtil();
		testHomeTextReplace.put("{{device_title}}", "佳测分析仪");
		testHomeTextReplace.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
		// Total time is reaction seconds divided by 60 with integer division, plus 2 minutes, e.g.
		// 630 seconds gives 10 + 2 = "12分钟".
		testHomeTextReplace.put("{{total_get_result_time}}", reagentResponse.getReactiveTime() / 60 + 2 + "分钟");

		// 获取首页说明信息
		String title = null;
		String content = null;
		// With no steps, no adapter is set and the step texts stay as in the layout.
		if (stepList != null && stepList.size() > 0) {
			title = stepList.get(0).getTitle();
			content = stepList.get(0).getMemo();
			// 替换文本
			stepDescription.setText(testHomeTextReplace.replace(content));
			stepTitle.setText(testHomeTextReplace.replace(title));
			for (int i = 0; i < stepList.size(); i++) {
				String imageURL = stepList.get(i).getImageUrl();
				// 从网络获取图片添加,默认(不存在图片)也需要添加
				NetworkImageView imageView = new NetworkImageView(this);
				imageView.setImageResource(R.drawable.teststep_loading_default);
				if (imageURL != null) {// 网络图片
					apiRest.getImageByHttp(imageView, imageURL);
				}
				imageList.add(imageView);
			}
			TestHomeViewPagerAdapter viewAdapter = new TestHomeViewPagerAdapter(imageList);
			viewPager.setAdapter(viewAdapter);
		}
		// Page changes refresh the step text and store the page in currentItem, so auto-scrolling
		// continues from the page the user picked.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				StringReplaceUtil testHomeTextReplace = new StringReplaceUtil();
				testHomeTextReplace.put("{{device_title}}", "佳测分析仪");
				testHomeTextReplace.put("{{sample_name}}", reagentResponse.getPaperInfo().getShortTitle());
				testHomeTextReplace.put("{{total_get_result_time}}", reagentResponse.getReactiveTime() / 60 + 2 + "分钟");
				String title = null;
				String content = null;
				currentItem = arg0;
				if (isNeedDiluted()) {
					title = reagentResponse.getPaperInfo().getTestMethodDilute().getSteps().get(arg0).getTitle();
					content = reagentResponse.getPaperInfo().getTestMethodDilute().getSteps().get(arg0).getMemo();
				} else {
					title = reagentResponse.getPaperInfo().getTestMethod().getSteps().get(arg0).getTitle();
					content = reagentResponse.getPaperInfo().getTestMethod().getSteps().get(arg0).getMemo();
				}
				// 替换文本
				stepDescription.setText(testHomeTextReplace.replace(content));
				stepTitle.setText(testHomeTextReplace.replace(title));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// The loop starts only once the pager settles to idle and stops while the user
				// drags.
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {// 空闲状态
					startPagerLoop();
				} else if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {// 拖动状态
					stopPagerLoop();
				}
			}

		});
	}

	// 初始化蓝牙
	private void initBluetooth() {
		// Callbacks must exist before buildBtHandler, which receives deviceCallBack.
		deviceService = new DeviceService(this);
		deviceCallBack = new DeviceCallBack(this);
		getDeviceStatusCallback = new GetDeviceStatusCallback(this);
		paperParamCallback = new PaperParamCallback(this);
		// 实例化蓝牙通信接口（不同的类型）
		btProcess = DomuscopeFactory.buildBtHandler(getApplicationContext(), deviceCallBack);
		// 根据类型来选择显示
		if (AppConfig.IS_USE_DEVICE) {
			// 通过获取用户界面上的设备来连接设备,然后做蓝牙连接
			if (btProcess.isConnected()) {// 已经连接
				Message msg = new Message();
				msg.what = 34;
				msg.obj = null;
				handler.sendMessage(msg);
			} else {// 开始扫描设备
				handler.sendEmptyMessage(16);
			}
		} else {// 调试版本
			// Debug build shows the value box and hides the device tip.
			numberEdit.setVisibility(View.VISIBLE);
			textTip.setVisibility(View.GONE);
		}
	}

	// 打开扫描
	public void openScan() {
		// Request code 0 is handled in onActivityResult.
		Intent intent = new Intent();
		intent.setClass(HomeTestActivity.this, CaptureActivity.class);
		startActivityForResult(intent, 0);
	}

	// 测试图片拍照成功(图片在SD)(供调试使用)
	private void photographSuccessAfterDebug() {
		long serverTime = TimeUtil.getServerTime();
		int time = Long.valueOf(serverTime / 1000).intValue();
		int fromNow = AppConfig.OTHER_FROMNOW;
		DeviceTestModel deviceTestModel = new DeviceTestModel();
		deviceTestModel.setTestTime(time);
		deviceTestModel.setFromNow(fromNow);
		deviceTestModel.setCount(1);
		deviceTestModel.setInteral(0);
		deviceTestModel.setExposureAbsolute(0);

		String barCode = reagentResponse.getPaperInfo().getBarcode();
		String number = numberEdit.getText().toString();// 原始值 0.0~5.0
		String testType2 = testType.getTestTypeEnName();
		// An empty value shows a hint and returns before any plan update or file write.
		if (number == null || "".equals(number)) {
			ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), "请输入要测试的值").show();
			return;
		}
		// 更新渐变结果计划状态
		if (testPlanResult != null) {
			testPlanResult.setStatus(1);
			testPlanResultDao.update(testPlanResult);
		}
		// Name format is DEBUG__value__type__, e.g. value 2.5 for embryo gives
		// "DEBUG__2.5__embryo__".
		String imageName = "DEBUG__" + number + "__" + testType2 + "__";
		// 保存图片
		createTestPic(imageName);
	}

	// 保存图片
	private void createTestPic(String imageName) {
		// Creates the images folder and overwrites the file with just the name. On an IO error the
		// file is deleted, so the exists check in onClick blocks moving on.
		try {
			LogUtil.i("image.txt", imageName);
			ToolUtil.createFile("images");
			FileWriter writer = new FileWriter(filePath);
			try {
				writer.write(imageName, 0, imageName.length());
				writer.flush();
			} finally {
				// Closed in finally so the writer is released even when write or flush throws.
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			new File(filePath).delete();
		}
	}

	// ---------------------------ViewPager自动滚动----------------------------------------
	private Timer mTimer;
	/**
	 * Sent by the pager timer from its background thread to mHandler.
	 */
	protected final int MSG_UPDATE_IMAGE = 0x21;
	/**
	 * Shared by onPageSelected and mHandler; always an index into the current step list.
	 */
	int currentItem = 0;

	/**
	 * Timer ticks land here, so setCurrentItem runs on the handler's thread. Pending duplicate
	 * ticks are dropped first so a backlog advances only one page. The index wraps, e.g. with 4
	 * steps it goes 3 to 4 and back to 0.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (hasMessages(MSG_UPDATE_IMAGE)) {
				removeMessages(MSG_UPDATE_IMAGE);
			}
			switch (msg.what) {
			case MSG_UPDATE_IMAGE:
				currentItem++;
				if (isNeedDiluted()) {
					if (currentItem >= reagentResponse.getPaperInfo().getTestMethodDilute().getSteps().size()) {// 索引从0开始
						currentItem = 0;
					}
				} else {
					if (currentItem >= reagentResponse.getPaperInfo().getTestMethod().getSteps().size()) {// 索引从0开始
						currentItem = 0;
					}
				}
				viewPager.setCurrentItem(currentItem);
				break;
			}
		};
	};

	// ---------------------------设备扫描、验证及连接消息----------------------------------------
	private final int MSG_ACTIVE_SUCCESS = 144;
	private final int MSG_ACTIVE_FAILURE = 145;
	private final int MSG_ACTIVE_NULL = 146;
	private final int MSG_DAYS_BUY_SUCCESS = 147;

	/**
	 * Runs the device flow one message at a time: scan (16/17), one or many devices found (18/19),
	 * verification outcomes (20-25, 50), no device (26), connect (33), connected (34) and
	 * connection error (36). The MSG_ cases update userDeviceStatus after purchase or activation.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 16:// 开始扫描
			// Message 17 is the retry posted by onScanStart after an exception, one second later and
			// until the screen is destroyed.
			case 17:
				onScanStart();
				break;
			case 18:// 扫描到一个设备
				onScanFoundOne((String) msg.obj);
				break;
			case 19:// 扫描到多个设备
				onScanFoundMany();
				break;
			case 20:
				onScanVerificationFailure();
				break;
			// A verified device first updates the tip, then the same response is posted as message
			// 33 to start connecting.
			case 21: {// 设备验证成功,开始连接
				onScanVerificationSuccess((DeviceStatusResponse) msg.obj);
				Message connectMsg = new Message();
				connectMsg.obj = msg.obj;
				connectMsg.what = 33;
				sendMessage(connectMsg);
				break;
			}
			case 22:
				onScanVerificationUnavailable();
				break;
			case 23:
				onScanVerificationFault();
				break;
			case 24:
				onScanVerificationServerError();
				break;
			case 25:
				onScanVerificationNetworkError();
				break;
			// Posted by DeviceCallBack.foundDeviceFailureMany.
			case 26:// 未找到设备
				gotoDeviceBuyActivity();
				break;
			case 33:
				onConnectStart((DeviceStatusResponse) msg.obj);
				break;
			case 34:
				onConnectSuccess();
				break;
			case 36:
				onConnectException();
				break;
			case 50:
				onScanDeviceNotActive();
				break;
			case MSG_DAYS_BUY_SUCCESS:
				userDeviceStatus = DEVICE_OTHER;
				break;
			// After activation the whole scan starts over from message 16.
			case MSG_ACTIVE_SUCCESS:// 激活成功,重新扫描
				userDeviceStatus = DEVICE_OTHER;
				sendEmptyMessage(16);
				break;
			// Even without activation, the flow goes on as if verified when the paper is free or
			// days remain, e.g. 10 max and 4 used leaves 6, so dsr is posted as message 21.
			case MSG_ACTIVE_FAILURE: {
				Toast.makeText(HomeTestActivity.this, "设备未激活", Toast.LENGTH_SHORT).show();
				int leftDay = BaseApplication.getUserInfo().getTestMaxDay() - BaseApplication.getUserInfo().getTestUsedDay();
				// 不收费或者还有剩余天数时继续连接
				if (!reagentResponse.getPaperInfo().isCharge() || leftDay > 0) {
					userDeviceStatus = DEVICE_OTHER;
					Message successMsg = new Message();
					successMsg.what = 21;
					successMsg.obj = dsr;
					handler.sendMessage(successMsg);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Cancelling first means repeated idle events never leave two timers running.
	 */
	private void startPagerLoop() {
		stopPagerLoop();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_UPDATE_IMAGE);
			}
		}, 3000, 1000);// 延迟3秒后每1秒轮播一次
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so it is dropped and startPagerLoop builds a
	 * new one.
	 */
	private void stopPagerLoop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	// -------------------跳转到下一个页面---------------------------
	private void goToTestingActivity() {
		// Hands everything the next screen needs over, including both barcodes set by
		// DeviceCallBack.barcodeResponse.
		Bundle bundle = new Bundle();
		bundle.putSerializable("testingParam", testingParamVo);
		bundle.putSerializable("reagentResponse", reagentResponse);
		bundle.putString("barcode4ImageName", barcode4ImageName);
		bundle.putString("barcode2Server", barcode2Server);

		if (dilutedBox == null) {
			bundle.putBoolean("diluted", false);
		} else {
			bundle.putBoolean("diluted", dilutedBox.isChecked());
		}

		// This screen finishes, so going back from the testing screen does not return here.
		gotoNextActivity(this.getClass().getName(), TestPrepareAndDoingActivity.class.getName(), bundle);
		this.finish();
	}

	// ---------------------条形码校验及信息(HTTP)---------------------
	private void paperVerifyByHttp(String barcode) {
		// Connection type stays unknown when no user info is stored.
		int connType = Culab.DEVICE_CONN_TYPE_UNKNOWN;
		UserInfo userInfo = BaseApplication.getUserInfo();
		if (userInfo != null) {
			connType = userInfo.getDeviceConnType();
		}
		apiRest.getPaperParam(connType, barcode, testType.getTestTypeEnName(), paperParamCallback);
	}

	// --------------------实现回调接口获取设备反馈信息----------------------
	@Override
	public void onScanStart() {
		// Any exception from searchDevice schedules message 17, which calls this method again.
		textTip.setText(getResources().getString(R.string.test_home_tip_scanning));
		try {
			btProcess.searchDevice();
		} catch (Exception e) {
			e.printStackTrace();
			// 重新开始扫描, a second later, so a search that keeps failing does not hold the UI thread
			handler.sendEmptyMessageDelayed(17, 1000);
		}
	}

	/**
	 * The device code, from the scanner or from a single found device's Bluetooth name, is checked
	 * on the server; the answer arrives in GetDeviceStatusCallback.
	 */
	@Override
	public void onScanFoundOne(String bluetoothName) {
		// 蓝牙名称和设备编码相同
		apiRest.getDeviceStatusForCode(BaseApplication.getUser_2().getToken(), bluetoothName, getDeviceStatusCallback);
	}

	/**
	 * With several devices in range, the barcode scanner lets the user pick one by its code.
	 */
	@Override
	public void onScanFoundMany() {
		openScan();
	}

	@Override
	public void onScanFoundNothing() {

	}

	/**
	 * Shows which device passed verification before the connection attempt starts.
	 */
	@Override
	public void onScanVerificationSuccess(DeviceStatusResponse dsr) {
		String tip = String.format(getResources().getString(R.string.test_home_tip_scanned), dsr.getDeviceCode());
		textTip.setText(tip);
	}

	/**
	 * dsr is non-null here because GetDeviceStatusCallback stores it before posting message 22;
	 * the same holds for 23 and 50.
	 */
	@Override
	public void onScanVerificationUnavailable() {
		// 不可用信息
		ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getResources().getString(R.string.dialog_device_unavailable))
				.show();
		// 提示用户输入设备码
		deviceCodeLayout.setVisibility(View.VISIBLE);
		String tip = String.format(getResources().getString(R.string.test_home_tip_can_not_use), dsr.getDeviceCode());
		textTip.setText(tip);
	}

	@Override
	public void onScanVerificationFault() {
		// 故障信息
		ToolUtil.buildAlertDialog(this, getString(R.string.dialog_title_hint), getResources().getString(R.string.dialog_device_fault)).show();
		// 提示用户输入设备码
		deviceCodeLayout.setVisibility(View.VISIBLE);
		String tip = String.format(getResources().getString(R.string.test_home_tip_device_error), dsr.getDeviceCode());
		textTip.setText(tip);
	}

	/**
	 * Messages 20, 24 and 25 all reopen manual code entry; only the tip text differs.
	 */
	@Override
	public void onScanVerificationFailure() {
		// 提示用户输入设备码
		deviceCodeLayout.setVisibility(View.VISIBLE);
		textTip.setText(R.string.test_home_tip_server_error);
	}

	@Override
	public void onScanVerificationServerError() {
		// 提示用户输入设备码
		deviceCodeLayout.setVisibility(View.VISIBLE);
		textTip.setText(R.string.test_home_tip_server_error);
	}

	@Override
	public void onScanVerificationNetworkError() {
		// 提示用户输入设备码
		deviceCodeLayout.setVisibility(View.VISIBLE);
		textTip.setText(R.string.test_home_tip_network_error);
	}

	/**
	 * Opens the activation screen, which reads the device code from dsr.
	 */
	@Override
	public void onScanDeviceNotActive() {
		// 未激活信息
		String tip = String.format(getResources().getString(R.string.test_home_tip_not_active), dsr.getDeviceCode());
		gotoDeviceActiveActivity();
	}

	/**
	 * Connects using the device number as Bluetooth name and the BLE password. Exceptions are only
	 * logged; the outcome comes back through deviceCallBack as a heartbeat or connectException.
	 */
	@Override
	public void onConnectStart(DeviceStatusResponse dsr) {
		String btName = dsr.getDeviceNo();
		String btPin = dsr.getBlePassword();
		try {
			btProcess.connectDevice(btName, btPin);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, e.getMessage());
		}
	}

	/**
	 * Without a stored device the scan restarts. With one, the tip and flags are updated, status
	 * 20 (connected) is sent, and UPLOAD_CLOSE_DEVICE is set so onBackPressed reports the close.
	 * Charged paper with no days left, e.g. 5 max and 5 used, opens day purchase.
	 */
	@Override
	public void onConnectSuccess() {
		Device device = BaseApplication.getDevice();

		if (device == null) {
			handler.sendEmptyMessage(16);
		} else {
			String tip = String.format(getResources().getString(R.string.test_home_tip_connected), device.getDeviceCode());
			textTip.setText(tip);
			isBluetoothConnected = true;
			textNoDevice.setVisibility(View.GONE);

			// 上送设备状态:连接
			DeviceStatusRequest deviceStatusRequest = new DeviceStatusRequest();
			deviceStatusRequest.setStatus(20);
			deviceStatusRequest.setDeviceNo(device.getBtName());
			deviceStatusRequest.setUpdateDate(TimeUtil.getDateTime(TimeUtil.getCurrentTime()));
			deviceStatusRequest.setCellId(ApiRest.CELLID.toString());
			apiRest.putDeviceStatus(BaseApplication.getUser_2().getToken(), device.getDeviceCode(), deviceStatusRequest, null);
			CommonUtil.UPLOAD_CLOSE_DEVICE = true;
			// 连接成功之后,我们需要检测天数
			int testMaxDay = BaseApplication.getUserInfo().getTestMaxDay();// 总测试天数
			int testUsedDay = BaseApplication.getUserInfo().getTestUsedDay();// 已使用天数
			int laftDay = testMaxDay - testUsedDay;// 总剩余测试次数
			if (laftDay <= 0 && reagentResponse.getPaperInfo().isCharge()) {
				gotoDaysBuyActivity();
			}
		}
	}

	/**
	 * Names the device in the tip when a status reply is known; either way the start button is
	 * blocked again.
	 */
	@Override
	public void onConnectException() {
		if (dsr == null) {
			textTip.setText(getResources().getString(R.string.test_home_tip_device_not_founded));
		} else {
			String tip = String.format(getResources().getString(R.string.test_home_tip_disconnect), dsr.getDeviceCode());
			textTip.setText(tip);
		}
		isBluetoothConnected = false;
	}

	@Override
	public void onConnectFailure() {

	}

	// 是否可以跳转到设备购买页面
	private boolean notGoShopping = true;

	/**
	 * Always marks the user as having no device, but opens the shop only when notGoShopping allows
	 * it, then blocks it until request 96 returns.
	 */
	private void gotoDeviceBuyActivity() {
		userDeviceStatus = DEVICE_NO_BUY;
		if (notGoShopping) {
			Intent intent = new Intent();
			intent.setClass(this, DeviceVirtualShoppingActivity.class);
			intent.putExtra("request_type", 96);
			startActivityForResult(intent, 96);
			notGoShopping = false;
		}
	}

	/**
	 * Needs dsr, since the device code to activate is passed to the shop screen.
	 */
	private void gotoDeviceActiveActivity() {
		userDeviceStatus = DEVICE_NO_ACTIVE;
		Intent intent = new Intent();
		intent.setClass(this, DeviceVirtualShoppingActivity.class);
		intent.putExtra("request_type", 97);
		intent.putExtra("device_code", dsr.getDeviceCode());
		startActivityForResult(intent, 97);
	}

	// 主机没有次数了
	private void gotoDaysBuyActivity() {
		// Request 98 comes back through onActivityResult to handler.
		userDeviceStatus = USER_NO_TEST_DAYS;
		Intent intent = new Intent();
		intent.setClass(this, DeviceVirtualShoppingActivity.class);
		intent.putExtra("request_type", 98);
		startActivityForResult(intent, 98);
	}

	// 静态内部类接收设备状态接口事件
	private static class DeviceCallBack extends DeviceCallBackService {
		/**
		 * Reset on each start press. After a "0" reading, the barcode is requested again while the
		 * count is below AppConfig.VERIFY_BARCODE; if that limit were 3, there would be four reads
		 * in all.
		 */
		private int verifyBarcodeCount = 0;// 条码读取重试次数
		private WeakReference<HomeTestActivity> activity;

		public DeviceCallBack(HomeTestActivity activity) {
			super(activity);
			this.activity = new WeakReference<HomeTestActivity>(activity);
		}

		/**
		 * The Bluetooth name is used as the device code for the status lookup.
		 */
		@Override
		protected void foundDeviceOneSucceed(int size) {
			super.foundDeviceOneSucceed(size);

			String bluetoothName = btclient.getBtName();
			LogUtil.i("DeviceCallBackService", "扫描到一个可用设备：" + bluetoothName);
			// 获取设备状态
			activity.get().apiRest.getDeviceStatus(BaseApplication.getUser_2().getToken(), bluetoothName, activity.get().getDeviceStatusCallback);
		}

		@Override
		protected void foundDeviceManySucceed(int size) {
			super.foundDeviceManySucceed(size);
			activity.get().handler.sendEmptyMessage(19);
		}

		/**
		 * The first heartbeat after connecting saves the verified device: it is created if none is
		 * stored, or updated from dsr if one is. Message 34 is posted either way; with dsr null
		 * nothing is saved.
		 */
		@Override
		protected void heartbeatResponseSucceed(BtCallBackBean bean) {
			super.heartbeatResponseSucceed(bean);
			if (BaseApplication.getDevice() == null && activity.get().dsr != null) {
				Device device = new Device();
				// 蓝牙名称和设备编码相同
				device.setBtName(activity.get().dsr.getDeviceNo());
				device.setBtPin(activity.get().dsr.getBlePassword());
				device.setDeviceCode(activity.get().dsr.getDeviceCode());
				device.setUser(BaseApplication.getUser_2());
				activity.get().deviceService.createDevice(device);
			} else {
				if (BaseApplication.getDevice() != null && activity.get().dsr != null) {
					Device device = BaseApplication.getDevice();
					// 蓝牙名称和设备编码相同
					device.setBtName(activity.get().dsr.getDeviceNo());
					device.setBtPin(activity.get().dsr.getBlePassword());
					device.setDeviceCode(activity.get().dsr.getDeviceCode());
					activity.get().deviceService.modifyDevice(device);
				}
			}
			activity.get().handler.sendEmptyMessage(34);
		}

		/**
		 * Message 36 leads to onConnectException.
		 */
		@Override
		protected void connectException() {
			super.connectException();
			activity.get().handler.sendEmptyMessage(36);
		}

		@Override
		protected void connectFailedMany() {
			super.connectFailedMany();
		}

		/**
		 * Message 26 opens the device shop.
		 */
		@Override
		protected void foundDeviceFailureMany() {
			super.foundDeviceFailureMany();
			activity.get().handler.sendEmptyMessage(26);
		}

		/**
		 * Milk tests keep the device barcode only for the image name and always check the
		 * reagent's barcode. Other tests treat "0" as no reading and retry up to the limit.
		 * Otherwise the card barcode is checked when the paper asks for a batch scan, and the
		 * reagent barcode when it does not.
		 */
		@Override
		protected void barcodeResponse(BtCallBackBean bean) {
			super.barcodeResponse(bean);
			String barCode = bean.getResponseStr();
			// 判断是否是牛奶的数据采集
			if (activity.get().testType.getTestTypeEnName().equals("milk")) {
				// 不处理条码检测部分 组装图片名称
				activity.get().barcode4ImageName = barCode;
				activity.get().barcode2Server = activity.get().reagentResponse.getBarcode();
				activity.get().paperVerifyByHttp(activity.get().reagentResponse.getBarcode());// 校验条码
			} else {// 不是牛奶
				if ("0".equals(barCode)) {// 读取不到条码
					if (verifyBarcodeCount < AppConfig.VERIFY_BARCODE) {// 读取不到条码之后,重试
						verifyBarcodeCount++;
						btclient.getCommand().sendGetBarCode();
					} else {
						// 取消对话框
						if (activity.get().progressDialog != null && activity.get().progressDialog.isShowing()) {
							activity.get().progressDialog.dismiss();
						}
						// 提示
						ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_error),
								activity.get().getString(R.string.startTest_dialog_reagent_exception)).show();
					}
				} else {
					// 组装图片名称
					activity.get().barcode4ImageName = barCode;
					// 判断是否扫描试纸条码
					if (activity.get().reagentResponse.getPaperInfo().getScanBatchBarcode()) {
						// 走校验条码请求
						activity.get().barcode2Server = barCode;
						activity.get().paperVerifyByHttp(barCode);// 校验条码
					} else {
						// 走校验条码请求
						activity.get().barcode2Server = activity.get().reagentResponse.getBarcode();
						activity.get().paperVerifyByHttp(activity.get().reagentResponse.getBarcode());// 校验条码
					}
				}
			}
		}
	}

	// 获取设备信息回调
	private static class GetDeviceStatusCallback extends ApiRestCallBack<DeviceStatusResponse> {
		/**
		 * Weak reference, so a pending request does not keep the activity alive.
		 */
		private WeakReference<HomeTestActivity> activity;

		protected GetDeviceStatusCallback(HomeTestActivity activity) {
			super(activity);
			this.activity = new WeakReference<HomeTestActivity>(activity);
		}

		/**
		 * Stores dsr before posting, so every handler step can read it. For an available device,
		 * use status 200, 1, 2 or 3 posts 21 (connect), 4 or 5 posts 22 (unavailable) and any
		 * other value posts 23 (fault); an unavailable device posts 50 (not active).
		 */
		@Override
		public void onSucceed(BaseResBean<DeviceStatusResponse> bean1) {
			super.onSucceed(bean1);
			DeviceStatusResponse resultObj = bean1.getResultObj();
			activity.get().dsr = resultObj;
			if (resultObj.isAvailable()) {// 设备可用
				// 可用状态
				if (200 == resultObj.getUseStatus() || 1 == resultObj.getUseStatus() || 2 == resultObj.getUseStatus()
						|| 3 == resultObj.getUseStatus()) {
					Message msg = new Message();
					msg.what = 21;
					msg.obj = resultObj;
					activity.get().handler.sendMessage(msg);
				} else {
					if (resultObj.getUseStatus() == 5 || resultObj.getUseStatus() == 4) {// 提醒用户使用其他设备
						activity.get().handler.sendEmptyMessage(22);
					} else {// 故障
						activity.get().handler.sendEmptyMessage(23);
					}
				}
			} else {
				activity.get().handler.sendEmptyMessage(50);
			}
		}

		/**
		 * Each failure clears dsr so later tips and heartbeat handling do not use an old device.
		 */
		@Override
		public void onFailure(BaseResBean<Map<String, String>> arg0) {
			super.onFailure(arg0);
			activity.get().dsr = null;
			activity.get().handler.sendEmptyMessage(20);
		}

		@Override
		public void onServerException(BaseResBean<Map<String, String>> arg0) {
			super.onServerException(arg0);
			activity.get().dsr = null;
			activity.get().handler.sendEmptyMessage(24);
		}

		@Override
		public void onNetWorkException() {
			super.onNetWorkException();
			activity.get().dsr = null;
			activity.get().handler.sendEmptyMessage(25);
		}
	};

	// 获取试纸参数
	private static class PaperParamCallback extends ApiRestCallBack<ReagentResponse> {
		private WeakReference<HomeTestActivity> activity;

		public PaperParamCallback(HomeTestActivity activity) {
			super(activity);
			this.activity = new WeakReference<HomeTestActivity>(activity);
		}

		/**
		 * The progress dialog from the start button is closed on every outcome. Code 0 shows a
		 * server error, 200 copies the returned reaction time into reagentResponse and opens the
		 * testing screen, and 401 or 500 shows the server's message. Any other code only closes
		 * the dialog.
		 */
		@Override
		public void onSucceed(BaseResBean<ReagentResponse> bean1) {
			ReagentResponse data = bean1.getResultObj();
			int code = data.getCode();
			// 取消对话框
			if (activity.get().progressDialog != null && activity.get().progressDialog.isShowing()) {
				activity.get().progressDialog.dismiss();
			}
			switch (code) {
			case 0:
				ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint),
						activity.get().getString(R.string.server_exception)).show();
				break;
			case 200:
				// 更新反应时间
				activity.get().reagentResponse.setReactiveTime(data.getReactiveTime());
				// 跳转页面
				activity.get().goToTestingActivity();
				break;
			case 401:
			case 500:
				String msg = data.getMessage();
				ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint), msg).show();
				break;
			}
		}

		/**
		 * Failure, server error and network error all close the dialog and show a hint; only the
		 * network case uses a different text.
		 */
		@Override
		public void onFailure(BaseResBean<Map<String, String>> bean) {
			if (activity.get().progressDialog != null && activity.get().progressDialog.isShowing()) {
				activity.get().progressDialog.dismiss();
			}
			ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint),
					activity.get().getString(R.string.server_exception)).show();
		};

		@Override
		public void onServerException(BaseResBean<Map<String, String>> bean) {
			if (activity.get().progressDialog != null && activity.get().progressDialog.isShowing()) {
				activity.get().progressDialog.dismiss();
			}
			ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint),
					activity.get().getString(R.string.server_exception)).show();
		};

		@Override
		public void onNetWorkException() {
			if (activity.get().progressDialog != null && activity.get().progressDialog.isShowing()) {
				activity.get().progressDialog.dismiss();
			}
			ToolUtil.buildAlertDialog(activity.get(), activity.get().getString(R.string.dialog_title_hint),
					activity.get().getString(R.string.network_exception)).show();
		}
	};
}

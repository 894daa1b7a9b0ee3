/*
 * Runs one strip test from barcode scan to server result, keeping the screen awake through a wake
 * lock held from onCreate to onDestroy. With AppConfig.IS_USE_DEVICE set, the Bluetooth callbacks
 * drive the flow in this order: barcodeResponse calls startPhotograph, then photographResponse
 * calls sendGetPhotoCommand, and getPhotoResponse calls receivePhotoSucceed. Without it,
 * startPhotographDebug reads the image bytes from a file instead. receivePhotoSucceed saves the
 * bytes into the current TestImage and uploads them. SendImageCallback then hands the server reply
 * to SynchronizeService, and sendNotification posts a notification and opens
 * CountDownTestingActivity. The flow steps share testPlanResult, currentTestImage, the two barcode
 * fields and curImageName, and the progress ring marks each stage.
 */
package com.velnodor.suregna.controler.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.bluetooth.domuscope.DomuscopeFactory;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.reqbean.UploadImageRequest;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.testing.CountDownTestingActivity;
import com.velnodor.suregna.controler.testing.RoundProgressBar;
import com.velnodor.suregna.db.dao.TestImageDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestImage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.manager.DeviceService;
import com.velnodor.suregna.process.testing.DeviceCallBackService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 倒计时测试进行页面
 */
public class TestDoingActivity extends BaseActivity implements
		View.OnClickListener, DeviceCallBackService.DeviceCallBackServiceListener {

	// 列表
	private List<TestPlanResult> planResultList = new ArrayList<TestPlanResult>();

	// 用于显示尿林试纸测试结果显示的圆环
	private RoundProgressBar progressBar;
	/**
	 * Shows the number passed to changeProgressBar; initColor tints it and its percent sign by
	 * test type.
	 */
	private TextView countdownPercent;
	private TextView countdownPercentSign;
	// 进行中文字
	private TextView countdownText;
	// 警告框
	private RelativeLayout warningLayout;
	/**
	 * The warning widgets are shown and filled by onOpenWarning and hidden again by
	 * onCloseWarning.
	 */
	private TextView warningMessage;
	private TextView warningHuanXin;
	private TextView countdownHint;
	private TextView countdownInfo;

	// 试剂条信息
	private ReagentResponse reagentResponse;

	// 当前测试的数据
	private TestingParamVo testingParamVo;

	// 参数
	private BaseTestType testType;
	/**
	 * Starts as the first plan from the extras, is replaced by the value startWomanTest returns,
	 * and is later passed to SynchronizeService and used for the upload's plan time.
	 */
	private TestPlanResult testPlanResult;
	private List<TestDataResult> resultDatas;
	// 设备回调
	private DeviceCallBack deviceCallBack;
	/**
	 * Built in initBluetooth around deviceCallBack; every device command on this screen goes
	 * through its getCommand().
	 */
	private BluetoothDomuscopeProcess btProcess;

	private ApiRest apiRest;
	// 同步处理类
	private SynchronizeService syncService;
	// 设备相关逻辑类
	private DeviceService deviceService;
	// 蓝牙测试相关
	private TestingService testingService;

	// 界面当前的次数：1.2.3
	private int times = 0;

	// 图片对象.
	private TestImageDao testImageDao;
	/**
	 * The image row of the plan that startWomanTest returns. receivePhotoSucceed writes the bytes
	 * into it, and network retries re-send them from here.
	 */
	private TestImage currentTestImage;
	private SendImageCallback sendImageCallback;

	/**
	 * Starts as the reagent title. A scanned string replaces it only when the paper info says a
	 * batch barcode is scanned, and the debug path replaces it with the paper barcode plus "1234".
	 * It goes into the test model and the upload.
	 */
	private String barcode = null;// 批次号
	/**
	 * Set to every non-"0" scanned string, whatever the batch setting; startPhotograph uses it to
	 * build the picture name.
	 */
	private String barcode4ImageName = null;

	/**
	 * Counts how many times a "0" barcode reply triggered a new request; it is compared with
	 * AppConfig.VERIFY_BARCODE.
	 */
	private int verifyBarcodeCount = 0;
	/**
	 * Read from the "diluted" extra (default false) and sent unchanged with the upload.
	 */
	private boolean diluted;// 是否使用稀释的方式试纸。true 为使用

	/**
	 * Set by startPhotograph or startPhotographDebug. sendGetPhotoCommand asks the device for this
	 * name, so it must be set before the photo is requested.
	 */
	String curImageName = null;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * Acquired first in onCreate and released in onDestroy, so the device stays awake for the
	 * whole test.
	 */
	private PowerManager.WakeLock mWakeLock;// 保持锁
	/**
	 * Read by sendGetPhotoCommand in place of a device photo when AppConfig.IS_USE_DEVICE is off.
	 */
	private final static String filePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "images" + "/" + "image.txt";// 保存的图片路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_doing);
		mWakeLock=ToolUtil.acquireWakeLock(this);
		// initParam must run first because initView and initColor read testType. initBluetooth
		// runs last because it creates the services and may start the debug upload at once, which
		// needs the views.
		initParam();
		initView();
		initColor();
		init();
		initBluetooth();
	}

	private void initParam() {
		// The extras must carry "reagentResponse", because its title gives the starting barcode.
		Bundle extras = getIntent().getExtras();
		testingParamVo = (TestingParamVo) extras.getSerializable("testingParam");
		reagentResponse = (ReagentResponse) extras
				.getSerializable("reagentResponse");
		diluted = extras.getBoolean("diluted", false);
		barcode = reagentResponse.getTitle();
		if (testingParamVo != null) {
			testType = testingParamVo.getTestType();
			resultDatas = testingParamVo.getResultDatas();
			if (resultDatas == null) {
				// times is 1 when no earlier results were passed, otherwise one more than their
				// count, e.g. two results give 3.
				times = 1;
			} else {
				times = resultDatas.size() + 1;
			}
			List<TestPlanResult> resultPlans = testingParamVo.getResultPlans();
			// Only the first plan is used; with a null or empty list testPlanResult stays null
			// when it reaches startWomanTest.
			if (resultPlans != null && resultPlans.size() > 0) {
				testPlanResult = resultPlans.get(0);
			}
		}
	}

	private void initView() {
		TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);

		titleFragment.setTitleContent(getString(R.string.test_doing_title));
		ImageButton returnButton = (ImageButton) findViewById(R.id.cancelButton);
		returnButton.setImageResource(R.drawable.returnbutton);
		titleFragment.setBackground(testType);
		// With the return button hidden and onBackPressed only showing a toast, the quit button's
		// confirm dialog is the only way out.
		returnButton.setVisibility(View.GONE);
		findViewById(R.id.quit_test_button).setOnClickListener(this);
		progressBar = (RoundProgressBar) this
				.findViewById(R.id.countdown_progressBar);
		countdownPercent = (TextView) this.findViewById(R.id.countdown_percent);
		countdownPercentSign = (TextView) this
				.findViewById(R.id.countdown_percent_sign);
		countdownText = (TextView) this.findViewById(R.id.countdown_text);
		// 测试过程提示文字
		countdownInfo = (TextView) this.findViewById(R.id.countdown_info);
		countdownHint = (TextView) this.findViewById(R.id.countdown_hint);
		warningLayout = (RelativeLayout) this.findViewById(R.id.warningLayout);
		warningMessage = (TextView) this.findViewById(R.id.warningMessage);
		warningHuanXin = (TextView) this.findViewById(R.id.warningHuanXin);
	}

	private void initColor() {

		// Picks the ring and percent colors by the English type name; names other than the three
		// listed keep the layout's colors.
		if (testType.getTestTypeEnName()
				.equals("layegg")) {
			countdownPercent.setTextColor(getResources().getColor(
					R.color.layegg));
			countdownPercentSign.setTextColor(getResources().getColor(
					R.color.layegg));
			progressBar.setCricleProgressColor(getResources().getColor(
					R.color.layegg));
		} else if (testType.getTestTypeEnName().equals(
				"pregnant")) {
			countdownPercent.setTextColor(getResources().getColor(
					R.color.pregnant));
			countdownPercentSign.setTextColor(getResources().getColor(
					R.color.pregnant));
			progressBar.setCricleProgressColor(getResources().getColor(
					R.color.pregnant));
		} else if (testType.getTestTypeEnName().equals(
				"embryo")) {
			countdownPercent.setTextColor(getResources().getColor(
					R.color.embryo));
			countdownPercentSign.setTextColor(getResources().getColor(
					R.color.embryo));
			progressBar
					.setCricleProgressColor(getResources().getColor(
							R.color.embryo));
		}
	}

	private void initBluetooth() {

		// Both callback objects keep only weak references to this activity.
		apiRest = new ApiRest(this);
		syncService = new SynchronizeService(this);
		deviceService = new DeviceService(this);
		testingService = new TestingService(this);
		testImageDao = new TestImageDao(this);
		deviceCallBack = new DeviceCallBack(this);
		sendImageCallback = new SendImageCallback(this);

		btProcess = DomuscopeFactory.buildBtHandler(TestDoingActivity.this,
				deviceCallBack);

		// Device mode shows 10 and asks for the barcode, whose reply arrives in
		// DeviceCallBack.barcodeResponse; otherwise the debug path runs the whole capture and
		// upload straight away.
		if (AppConfig.IS_USE_DEVICE) {
			changeProgressBar(10);
			btProcess.getCommand().sendGetBarCode();
		} else {
			startPhotographDebug();
		}
	}

	private void init() {
		testingPageShow();
		// changeProgressBar(1) writes the same text again and also sets the ring.
		countdownPercent.setText(1 + "");
		changeProgressBar(1);
	}

	/** 检测页面显示和状态定义 */
	private void testingPageShow() {
		// The countdown text is formatted with the fixed value "1".
		String string = getResources().getString(R.string.countDownTest_text);
		String text = String.format(string, Integer.toString(1));
		// 设置选中项目的倒计时数字,并设置用时
		countdownText.setText(text);
	}

	/**
	 * 用于显示尿林试纸测试结果显示的圆环百分比
	 * 
	 * @param progress
	 */
	private void changeProgressBar(int progress) {
		// Progress stages on this screen are 1 at start, 10 barcode requested, 20 photo taken, 60
		// photo requested, 95 photo received and 100 server result.
		progressBar.setProgress(progress);
		countdownPercent.setText(""+progress);
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, "正在测试，请勿离开", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.quit_test_button) {
			// The confirm button stops the test through BluetoothDialogOkListener; cancel only
			// closes the dialog.
			ToolUtil.buildAlertDialog(
					this,
					getString(R.string.countDownTest_button_stop),
					getString(R.string.countDownTest_button_stop_waining),
					getString(R.string.countDownTest_button_stop_quit),
					new BluetoothDialogOkListener(),
					getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.dismiss();
						}
					}).show();
		}
	}
	@Override
	protected void onDestroy() {
		mWakeLock.release();
		super.onDestroy();
	}
	private void stopTest() {
		// planResultList holds each plan started on this screen; after stopping them it opens the
		// home screen and closes this one.
		testingService.stopTest(planResultList);
		// 跳转到第一页
		gotoNextActivity(this.getClass().getName(), TestHomeActivity.class
				.getName());
		finish();
	}

	// 退出测试
	private class BluetoothDialogOkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			stopTest();
		}
	}

	// 打开警告框
	@Override
	public void onOpenWarning(String message, boolean isHuanxin) {
		// With isHuanxin the extra text shows and a tap on the whole warning opens
		// gotoHuanXinActivity. Otherwise the listener is cleared so that an earlier tap handler
		// does not remain.
		if (isHuanxin) {
			warningHuanXin.setVisibility(View.VISIBLE);
			warningLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoHuanXinActivity();
				}
			});
		} else {
			warningHuanXin.setVisibility(View.GONE);
			warningLayout.setOnClickListener(null);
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

	/**
	 * 拍照，获取条码后执行
	 */
	private void startPhotograph() {
		changeProgressBar(20);
		// The current time divided by 1000 is one value used as the photo sequence, the picture
		// name part, the model's test time and the photograph command's id, so the device photo
		// and the plan record match; e.g. 5000 gives 5.
		int imageSeq = Long.valueOf(TimeUtil.getCurrentTime() / 1000)
				.intValue() + 0 + 0;
		curImageName = ToolUtil.buildPicName(imageSeq, barcode4ImageName);
		// 构建测试的模型
		DeviceTestModel deviceTestModel = new DeviceTestModel();
		// Describes a single immediate shot: count 1, no delay, no interval, exposure 0.
		deviceTestModel.setTestTime(imageSeq);
		deviceTestModel.setFromNow(0);
		deviceTestModel.setCount(1);
		deviceTestModel.setInteral(0);
		deviceTestModel.setExposureAbsolute(0);
		deviceTestModel.setBarCode(barcode);
		// 进行测试
		testPlanResult = testingService.startWomanTest(testType,
				testPlanResult, deviceTestModel);
		// 添加测试记录
		planResultList.add(testPlanResult);
		// 获取到当前的图片信息
		currentTestImage = testPlanResult.getTestImage();
		// 发送拍照的指令
		btProcess.getCommand().sendPhotographOther(imageSeq, 0, (byte) 1, 0);
	}

	private void startPhotographDebug() {
		changeProgressBar(20);
		// The debug path builds its barcode and picture name from the paper barcode plus "1234"
		// instead of a scan.
		barcode = reagentResponse.getPaperInfo().getBarcode() + "1234";
		int imageSeq = Long.valueOf(TimeUtil.getCurrentTime() / 1000)
				.intValue() + 0 + 0;
		curImageName = ToolUtil.buildPicName(imageSeq, barcode);
		// 构建测试的模型
		DeviceTestModel deviceTestModel = new DeviceTestModel();
		deviceTestModel.setTestTime(imageSeq);
		deviceTestModel.setFromNow(0);
		deviceTestModel.setCount(1);
		deviceTestModel.setInteral(0);
		deviceTestModel.setExposureAbsolute(0);
		deviceTestModel.setBarCode(barcode);
		// 进行测试
		testPlanResult = testingService.startWomanTest(testType,
				testPlanResult, deviceTestModel);
		// 添加测试记录
		planResultList.add(testPlanResult);
		// 获取到当前的图片信息
		currentTestImage = testPlanResult.getTestImage();
		// 获取图片
		sendGetPhotoCommand();
	}

	// 发送获取图片的命令
	private void sendGetPhotoCommand() {
		// Called from photographResponse, from getPhotoNullResponse retries and from the debug
		// path.
		changeProgressBar(60);
		if (AppConfig.IS_USE_DEVICE) {
			int imageSeq = Long.valueOf(TimeUtil.getCurrentTime() / 1000)
					.intValue() + 0 + 0; // 秒级时间戳+0+0
			String image = ToolUtil.buildPicName(imageSeq, barcode4ImageName);// 构建图片名称
			// Requests the photo by curImageName, the name set when the shot was taken.
			btProcess.getCommand().sendGetPhoto(curImageName);
		} else {
			// Debug mode feeds the file's bytes to receivePhotoSucceed as if the device had sent
			// them.
			byte[] readByteArr = ToolUtil.readTxtFile(filePath);
			receivePhotoSucceed(readByteArr);
		}
	}

	// 保存图片并发送给服务器
	private void receivePhotoSucceed(byte[] picBuff) {
		changeProgressBar(95);
		// 添加信息到数据库中
		currentTestImage.setImageData(picBuff);

		// The bytes are stored before the upload, so onNetWorkException can re-send them from
		// currentTestImage.
		testImageDao.update(currentTestImage);
		// 发送图片
		sendPicToServer(picBuff);
	}

	// 发送图片给服务器
	private void sendPicToServer(byte[] picBuff) {

		UploadImageRequest uploadImageRequest = new UploadImageRequest();
		uploadImageRequest.setTransportType(1);
		uploadImageRequest.setPicByte(picBuff);
		uploadImageRequest.setBarCode(barcode);
		uploadImageRequest.setTestType(testType.getTestTypeEnName());
		String testTime = null;
		String planTime = null;
		// Both times are converted with fromBeijingZone and URL-encoded as GBK; if encoding fails
		// they stay null and are sent as null.
		try {
			testTime = URLEncoder.encode(
					TimeUtil.fromBeijingZone(TimeUtil.getDateTime(new Date()
							.getTime())), "GBK");
			planTime = URLEncoder.encode(
					TimeUtil.fromBeijingZone(TimeUtil.getDataTime(testPlanResult
							.getPlanTime())), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		uploadImageRequest.setTestTime(testTime);
		uploadImageRequest.setPlanTime(planTime);

		// The debug flag is the inverse of AppConfig.IS_USE_DEVICE.
		if (AppConfig.IS_USE_DEVICE) {
			uploadImageRequest.setDebug(false);
		} else {
			uploadImageRequest.setDebug(true);
		}
		uploadImageRequest.setDiluted(diluted);
		// Uses the current user's token and the device's Bluetooth name; the reply goes to
		// sendImageCallback.
		apiRest.sendImage(uploadImageRequest, BaseApplication.getUser_2()
				.getToken(), BaseApplication.getDevice().getBtName(),
				sendImageCallback);
		countdownInfo.setText("服务器正在分析数据，请耐心等待。。。");
	}

	/**
	 * 回调接口，包括连接蓝牙设备和发送指令
	 */
	private class DeviceCallBack extends DeviceCallBackService {
		/**
		 * The callbacks reach the activity's fields and methods through this reference.
		 */
		private WeakReference<TestDoingActivity> weakActivity;
		// 是否准备好测试
		private boolean isReadyTest = true;
		/**
		 * Counts empty photo replies. It retries while the count is at most 3, which gives four
		 * retries, so the fifth empty reply shows the warning. A successful photo resets it to 0.
		 */
		private int getPicNum;

		public DeviceCallBack(TestDoingActivity activity) {
			super(activity);
			weakActivity = new WeakReference<TestDoingActivity>(activity);
		}

		/**
		 * 发现一个设备就返回的方法
		 * 
		 * @param responseInt
		 *            查找到的设备数量
		 */
		@Override
		protected void foundDeviceOneSucceed(int responseInt) {
			super.foundDeviceOneSucceed(responseInt);
		}

		/***
		 * 查找到指定数量设备后，进行后续处理的方法
		 * 
		 * @param responseInt
		 *            设备数量
		 */
		@Override
		protected void foundDeviceManySucceed(int responseInt) {
			super.foundDeviceManySucceed(responseInt);
		}

		@Override
		protected void heartbeatResponseSucceed(BtCallBackBean btCallBackBean) {
			super.heartbeatResponseSucceed(btCallBackBean);
		}

		/** 扫描条码回调方法 */
		@Override
		protected void barcodeResponse(BtCallBackBean btCallBackBean) {
			super.barcodeResponse(btCallBackBean);

			String barcodeStr = btCallBackBean.getResponseStr();
			// "0" means no barcode was read. The device is asked again until verifyBarcodeCount
			// reaches AppConfig.VERIFY_BARCODE; with 3, there are three re-requests and the fourth
			// "0" leads to a dialog. A retry from the hint dialog does not reset the count, so the
			// next "0" goes straight back to the dialog.
			if ("0".equals(barcodeStr)) {
				if (weakActivity.get().verifyBarcodeCount < AppConfig.VERIFY_BARCODE) {
					weakActivity.get().verifyBarcodeCount++;
					btclient.getCommand().sendGetBarCode();
				} else if (AppConfig.VERIFY_BARCODE_HINT) {
					// 防止没获取到条码
					ToolUtil.buildAlertDialog(weakActivity.get(),
							weakActivity.get().getString(R.string.dialog_title_hint),
							weakActivity.get().getString(R.string.startTest_dialog_reagent_hint),
							weakActivity.get().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									btProcess.getCommand().sendGetBarCode();
								}
							}, weakActivity.get().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									stopTest();
								}
							}).show();
				} else {
					ToolUtil.buildAlertDialog(weakActivity.get(),
							weakActivity.get().getString(R.string.dialog_title_error),
							weakActivity.get().getString(R.string.startTest_dialog_reagent_exception))
							.show();
					stopTest();
				}
			} else {
				// 扫描的是否为批次号
				if (reagentResponse.getPaperInfo().getScanBatchBarcode()) {
					weakActivity.get().barcode = barcodeStr; // 设置批次号
				}
				weakActivity.get().barcode4ImageName = barcodeStr;
				// 获取条码后开始拍照
				weakActivity.get().startPhotograph();

			}

		}

		@Override
		protected void photographResponse(BtCallBackBean btCallBackBean) {
			// Requests the bytes of the photo just taken.
			super.photographResponse(btCallBackBean);
			// 发送获取照片指令
			weakActivity.get().sendGetPhotoCommand();
		}

		/***
		 * 拍照指令响应异常，执行warning方法
		 */
		@Override
		protected void photographResponseFailure(BtCallBackBean btCallBackBean) {
			super.photographResponseFailure(btCallBackBean);
			// The warning is opened in its clickable form, so a tap leads to gotoHuanXinActivity.
			weakActivity.get().onOpenWarning("照相指令异常,您可以尝试重启设备或者联系我们的客服人员", true);
		}

		/** 拍照指令后，已经拍了照，但是返回的字节数据为空 */
		@Override
		protected void getPhotoNullResponse(BtCallBackBean btCallBackBean) {
			super.getPhotoNullResponse(btCallBackBean);
			LogUtil.i("DeviceCallBackService", "getPicNum: "+getPicNum);
			if(getPicNum<=3){
				getPicNum++;
				weakActivity.get().sendGetPhotoCommand();
			}else{
				weakActivity.get().onOpenWarning("没有可用的图片,您可以尝试重启设备或者联系我们的客服人员", true);
			}
		}

		@Override
		protected void getPhotoResponse(BtCallBackBean btCallBackBean) {
			super.getPhotoResponse(btCallBackBean);
			// These bytes go straight to receivePhotoSucceed for saving and upload.
			byte[] responseByte = btCallBackBean.getResponseByte();
			//标志变量恢复
			getPicNum=0;

			weakActivity.get().receivePhotoSucceed(responseByte);
		}

		@Override
		protected void connectException() {
			super.connectException();
		}

		@Override
		protected void connectFailedMany() {
			super.connectFailedMany();
		}

		@Override
		protected void foundDeviceFailureMany() {
			super.foundDeviceFailureMany();
		}
	}

	private class SendImageCallback extends
			ApiRestCallBack<UploadPictureResponse> {
		private int networkErrorTimes = 0;
		private List<TestDataResult> testDataResultList = new ArrayList<TestDataResult>();
		private WeakReference<TestDoingActivity> serviceWeak;

		public SendImageCallback(TestDoingActivity context) {
			super(context);
			serviceWeak = new WeakReference<TestDoingActivity>(context);
		}

		@Override
		public void onSucceed(BaseResBean<UploadPictureResponse> baseRes) {
			// Codes 500, 501, 502, 504 and 201 mark the plan for retest. For embryo tests, 301
			// does the same through the two-argument processReTest. Any other code stores the
			// result and notifies with 300. Every branch ends the screen; with a null or empty
			// list no branch runs and the screen stays open.
			UploadPictureResponse uploadPictureResponse = baseRes
					.getResultObj();
			List<TestResultResponse> testResultList = uploadPictureResponse
					.getTestResult();
			if (testResultList != null && testResultList.size() > 0) {
				for (TestResultResponse testResultResponse : testResultList) {
					int code = testResultResponse.getCode();
					testResultResponse.getTestPaper();
					// The ring reaches 100 before the reply is processed, whichever branch
					// follows.
					serviceWeak.get().changeProgressBar(100);
					if (500 == code
							|| 501 == code
							|| 502 == code
							|| 504 == code
							|| 201 == code) {

						serviceWeak.get().syncService
								.processReTest(serviceWeak.get().testPlanResult);
						serviceWeak.get().sendNotification(null, code);
						serviceWeak.get().finish();
					} else if (301 == code
							&& "embryo"
									.equals(serviceWeak.get().testType.getTestTypeEnName())) {
						// 胚胎测试返回301时按重测处理
						serviceWeak.get().syncService
								.processReTest(serviceWeak.get().testPlanResult, true);
						serviceWeak.get().sendNotification(null, code);
						serviceWeak.get().finish();
					} else {
						TestResultProcessBean testResultProcessBean = serviceWeak.get().syncService
								.processTestResultWoman(serviceWeak.get().testPlanResult,
										uploadPictureResponse);
						serviceWeak.get().sendNotification(testResultProcessBean,
								300);
						serviceWeak.get().finish();
					}
					// The first result decides the outcome, and the processor stores the whole
					// list.
					break;
				}
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> baseRes) {
			// 失败
			baseRes.getCode();
			// A failed upload closes the screen without a notification or retry.
			serviceWeak.get().finish();
		}

		/***
		 * 服务器出现异常时执行的方法
		 * 
		 * @param baseRes
		 */
		@Override
		public void onServerException(
				BaseResBean<Map<String, String>> baseRes) {
			// 失败
			serviceWeak.get().finish();
		}

		@Override
		public void onNetWorkException() {
			super.onNetWorkException();
			// Counts 0 to 10 pass, so up to eleven re-sends, each after a one-second sleep on a
			// new thread; the re-send itself runs on the UI thread, as it updates the screen. The
			// counter belongs to the single SendImageCallback, so it is shared by all uploads from
			// this screen and is never reset.
			if (networkErrorTimes <= 10) {
				networkErrorTimes++;
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						final TestDoingActivity activity = serviceWeak.get();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.sendPicToServer(activity.currentTestImage.getImageData());
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * A null result gives the retest title and an empty message. Otherwise the title comes from
	 * the first result's reagent, and the message names the next planned test time when one
	 * exists. The same bundle goes into the notification's intent and the direct jump to
	 * CountDownTestingActivity.
	 */
	private void sendNotification(TestResultProcessBean testResultProcessBean,
			int serverCode) {
		CurrentPeriodTestDataService periodTestDataService = new CurrentPeriodTestDataService(
				this);
		List<TestDataResult> testDataResultList = null;
		String title = "";
		String message = "";
		String nextTime = "";
		TestPlanResult nextTestPlanResult;
		Intent intent = null;
		if (testResultProcessBean == null) {
			title = "请立即重新测试";
		} else {
			testDataResultList = testResultProcessBean.getTestDataResultList();
			if (testDataResultList != null && testDataResultList.size() > 0) {
				TestDataResult testDataResult = testDataResultList.get(0);
				title = testDataResult.getReagentBaseReagent()
						.getReagentTitle() + " 测试完毕";
				// 获取下次时间
				nextTestPlanResult = periodTestDataService
						.getNextTestPlanResult(testDataResult
								.getStorgeTestDataStage().getBaseTestType());
				if (nextTestPlanResult != null) {
					// 如果存在下次时间则通知消息为下次测试时间
					nextTime = "下次测试时间：";
					message = nextTime
							+ TimeUtil.getDataTime(nextTestPlanResult.getPlanTime());
				}
			}
		}

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		try {
			// Class.forName is given the class's own name, so it resolves to
			// CountDownTestingActivity.
			intent = new Intent(this,
					Class.forName(CountDownTestingActivity.class.getName()));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// CLEAR_TOP reuses an existing CountDownTestingActivity in the back stack instead of
		// stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		// 测试完成信息
		bundle.putSerializable("testFinishVo",
				periodTestDataService.buildTestFinishVo(testType,
						testDataResultList, serverCode));
		intent.putExtras(bundle);
		// R.string.app_name serves as both request code and notification id. Each new result
		// therefore replaces the previous notification, and FLAG_UPDATE_CURRENT refreshes its
		// extras.
		PendingIntent notificationDetailIntent = PendingIntent.getActivity(
				this, R.string.app_name, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = builder.setContentTitle(title).setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(notificationDetailIntent)
				.setWhen(TimeUtil.getCurrentTime()).getNotification();
		// The notification shows the title as ticker text, plays the default sound and clears
		// itself when tapped.
		n.icon = R.drawable.ic_launcher;
		n.tickerText = title;
		n.defaults = Notification.DEFAULT_SOUND;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(R.string.app_name, n);
		// 跳转到倒计时测试页面
		gotoNextActivity(this.getClass().getName(),
				CountDownTestingActivity.class.getName(), bundle);
	}
}

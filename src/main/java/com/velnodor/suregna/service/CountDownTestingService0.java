/*
 * An Android service that runs one test: it waits until a photo is due, gets the image from a
 * Bluetooth device (or from a local text file when no device is used), saves it and uploads it to
 * the server, then acts on the server's verdict. Control runs onStartCommand, initParam,
 * NewThread, then either connectDevice, whose first heartbeat callback calls readyTest, or
 * readyTest directly; that leads to onceTest or onceSpermTest, then sendGetPhotoCommand, the
 * device callbacks, receivePhotoSucceed, sendPicToServer and finally SendImageCallback. Thread,
 * handler and callbacks share location, currentPlanResult, currentTestImage, spermStep and
 * isQuitTest. Progress and errors go out as broadcasts carrying a sign and a value, and each
 * outcome that ends the test stops the service.
 */
package com.velnodor.suregna.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.bluetooth.domuscope.DomuscopeFactory;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.DeviceStatusRequest;
import com.selledor.service.api.home.reqbean.UploadImageRequest;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.testing.CountDownTestingActivity;
import com.velnodor.suregna.db.dao.TestImageDao;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestImage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.testing.DeviceCallBackService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.CommonUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 后台运行，直到完成当前检测才销毁该Service
 * 多次检测时发送广播
 */
public class CountDownTestingService0 extends Service {

	private static final String TAG = "CountDownTestingService";
	private NewThread newThread;
	private final int frequency = 1;
	/** 送检停止的进度 */
	private final int endProgressNum = 95;
	private final int reportServer = 98;
	private final int testFinish = 100;
	/** semen 下的量的循环变量 */
	private int spermStep = 0;
	/**
	 * Acquired in onCreate and released in releaseResource, so the CPU stays awake while the test
	 * waits for its photo time.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * One intent is reused for every broadcast; sendBroadcast rewrites all four extras each time,
	 * so no value from an earlier broadcast is left behind.
	 */
	private Intent cdtsIntent;
	private TestingParamVo testingParam;
	/**
	 * For ordinary tests only element 0 is used; for sperm tests each element is one step, run in
	 * list order.
	 */
	private List<TestPlanResult> planResultList;
	private TestPlanResult currentPlanResult;// 当前的检测
	private TestImage currentTestImage;// 当前的图片
	private BaseTestType testType;
	private BluetoothDomuscopeProcess btProcess;
	private ApiRest apiRest;
	/**
	 * A single instance for the service's life, so its result list can gather the results of every
	 * sperm step.
	 */
	private SendImageCallback sendImageCallback;
	private SynchronizeService syncService;
	private DeviceCallBack deviceCallBack;
	private TestingService testingService;
	private Bundle bundle;
	private TestImageDao testImageDao;
	/** 该次测试是否中断 */
	private boolean isQuitTest = false;
	/** 本地调试用的仿真图片文件路径 */
	private final static String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "images/image.txt";

	/**
	 * 现在的阶段 位置，位置对应的值表示如下：
	 * 0： 未发起测试 
	 * 1： 准备就绪，开始测试
	 * 2： 已发送取图片命令
	 * 3： 已接收到图片
	 */
	private int location = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i(TAG, "onCreate");
		init();
		// 获取电源管理器对象
		mWakeLock = ToolUtil.acquireWakeLock(this);
		// 初始化意图
		cdtsIntent = new Intent("com.ahead.selledor.service.testing");
	}

	private void init() {
		// The device callback must exist before buildBtHandler, which receives it.
		deviceCallBack = new DeviceCallBack(this);
		btProcess = DomuscopeFactory.buildBtHandler(this, deviceCallBack);
		sendImageCallback = new SendImageCallback(this);
		apiRest = new ApiRest(this);
		syncService = new SynchronizeService(this);
		testingService = new TestingService(this);
		testImageDao = new TestImageDao(this);
	}

	/**
	 * Turns Bluetooth events into service actions through a weak reference, and reports most
	 * failures as broadcasts with sign 3 without stopping the service.
	 */
	private static class DeviceCallBack extends DeviceCallBackService {

		private WeakReference<CountDownTestingService0> serviceWeak;
		/**
		 * Counts consecutive empty photo replies; it is reset to 0 when a photo arrives.
		 */
		private int getPicNum;
		/** 测试起始只可以调一次 */
		private boolean isReadyTest = true;

		public DeviceCallBack(CountDownTestingService0 service) {
			super(service);
			this.serviceWeak = new WeakReference<CountDownTestingService0>(service);
		}

		@Override
		protected void heartbeatResponseSucceed(BtCallBackBean bean) {
			boolean regisAlarmAndHandler = false;
			// 当不是普通心跳时候，证明产生了异常
			if (this.exceptionReSend) {
				regisAlarmAndHandler = true;
			}
			super.heartbeatResponseSucceed(bean);
			// 发送设备连接成功的消息
			serviceWeak.get().sendBroadcast(3, 610.0F);
			// 根据标志，来判断是需要发送命令或接收消息。isReadyTest只可以调一次
			if (isReadyTest) {
				// On the first heartbeat with no test started, readyTest runs on a new thread
				// because onceTest sleeps in a loop until the photo is due; if a get-photo command
				// was already sent (location 2), the command is simply sent again after
				// reconnecting.
				if (serviceWeak.get().location == 0) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							serviceWeak.get().location = 1;
							serviceWeak.get().readyTest();
						}
					}.start();
				} else if (serviceWeak.get().location == 2) {
					serviceWeak.get().sendGetPhotoCommand();
				}
				// 标志改为不可以向设备发送命令。
				isReadyTest = false;
			}
		}

		@Override
		protected void photographResponse(BtCallBackBean bean) {
			super.photographResponse(bean);
			// Once the device confirms it took the photo, the image is requested at once.
			serviceWeak.get().sendGetPhotoCommand();
		}

		@Override
		protected void photographResponseFailure(BtCallBackBean bean) {
			super.photographResponseFailure(bean);
			serviceWeak.get().sendBroadcast(3, 616.0F);
		}

		@Override
		protected void getPhotoResponse(BtCallBackBean bean) {
			super.getPhotoResponse(bean);
			byte[] picByte = bean.getResponseByte();
			// Marks the photo as received and resets the empty-reply count, so a later empty reply
			// starts counting from 0 again.
			serviceWeak.get().location = 3;
			getPicNum = 0;
			serviceWeak.get().sendBroadcast(3, 617.0F);
			serviceWeak.get().receivePhotoSucceed(picByte);
		}

		/** 没有图片的情况 */
		@Override
		protected void getPhotoNullResponse(BtCallBackBean bean) {
			super.getPhotoNullResponse(bean);

			LogUtil.i("DeviceCallBackService", "getPicNum: " + getPicNum);
			// Trace of repeated empty replies: the 1st and 2nd resend the request, the 3rd orders
			// a new photograph, the 4th resends once more, and from the 5th on only a 618
			// broadcast is sent and no further command goes out.
			if (getPicNum < 2) {
				getPicNum++;
				serviceWeak.get().sendGetPhotoCommand();
			} else if (getPicNum == 2) {
				getPicNum++;
				// 重新Semen拍照
				if ("sperm".equals(serviceWeak.get().testType.getTestTypeEnName())) {
					serviceWeak.get().picSpermNull();
				}// 重新拍照
				else {
					serviceWeak.get().picNull();
				}
			} else if (getPicNum <= 3) {
				getPicNum++;
				serviceWeak.get().sendGetPhotoCommand();
			} else {
				serviceWeak.get().sendBroadcast(3, 618.0F);
			}

		}

		/**
		 * 与设备连接出现了异常
		 */
		@Override
		protected void connectException() {
			super.connectException();
			// These overrides call super first and then send their own value; connectFailed and
			// devicePairFailure only delegate.
			serviceWeak.get().sendBroadcast(3, 142.0F);
		}

		/**
		 * 与设备连接失败
		 */
		@Override
		protected void connectFailed(int resId) {
			super.connectFailed(resId);
		}

		/**
		 * 发现该设备但配对多次都没有成功（连续心跳多次无响应）
		 */
		@Override
		protected void connectFailedMany() {
			super.connectFailedMany();
			serviceWeak.get().sendBroadcast(3, 612.0F);
		}

		/**
		 * 与设备配对并发送命令后，多次获取命令响应异常 -- 中断重新测试
		 */
		@Override
		protected void deviceDataTimeOutMany() {
			super.deviceDataTimeOutMany();
			serviceWeak.get().sendBroadcast(3, 615.0F);
		}

		/**
		 * deviceService发现配对超时。（但不是多次超时）
		 */
		@Override
		protected void deviceDataTimeOut() {
			super.deviceDataTimeOut();
			serviceWeak.get().sendBroadcast(3, 601.0F);
		}

		/**
		 * 配对该设备时，多次出现错误
		 */
		@Override
		protected void foundDeviceFailureMany() {
			super.foundDeviceFailureMany();
			serviceWeak.get().sendBroadcast(3, 614.0F);
		}

		/**
		 * 配对该设备时，出现错误
		 */
		@Override
		protected void foundDeviceFailure(int resId) {
			super.foundDeviceFailure(resId);
			serviceWeak.get().sendBroadcast(3, 125.0F);
		}

		/**
		 * 发送配对命令失败
		 */
		@Override
		protected void devicePairFailure(int resId) {
			super.devicePairFailure(resId);
		}

	}

	/**
	 * Handles the upload reply: a retest, a finished test or the next sperm step on success, and a
	 * sign 4 broadcast followed by stopping the service on failure.
	 */
	private static class SendImageCallback extends ApiRestCallBack<UploadPictureResponse> {

		private WeakReference<CountDownTestingService0> serviceWeak;
		/**
		 * Collects the first TestDataResult of each sperm step until the last step is done.
		 */
		private List<TestDataResult> testDataResultList = new ArrayList<TestDataResult>();

		public SendImageCallback(CountDownTestingService0 service) {
			super(service);
			this.serviceWeak = new WeakReference<CountDownTestingService0>(service);
		}

		@Override
		public void onSucceed(BaseResBean<UploadPictureResponse> contentResBean) {
			// 得到检测结果
			UploadPictureResponse uploadImageResponse = contentResBean.getResultObj();
			List<TestResultResponse> testResultList = uploadImageResponse.getTestResult();
			// A null or empty result list does nothing, so the service keeps running without a
			// verdict.
			if (testResultList != null && testResultList.size() > 0) {
				for (TestResultResponse testResultResponse : testResultList) {
					int code = testResultResponse.getCode();
					String reagentRessId = testResultResponse.getTestPaper();
					// Entries whose test paper has no reagent in the application's reagent map are
					// skipped, so the first entry that has one decides the outcome.
					if (BaseApplication.getReagentMap().get(reagentRessId) == null) {
						continue;
					}

					// 错误的几种情况
					if (500 == code || 501 == code || 502 == code || 504 == code || 201 == code) {
						LogUtil.i(TAG, "测试完成，重新测试！！");
						serviceWeak.get().syncService.processReTest(serviceWeak.get().currentPlanResult);
						serviceWeak.get().sendBroadcast(2, code);
						serviceWeak.get().sendNotification(null, code);
						serviceWeak.get().finish();
					}// 只在embryo测试的时候有效
					else if ((301 == code) && "embryo".equals(serviceWeak.get().testType.getTestTypeEnName())) {
						serviceWeak.get().syncService.processReTest(serviceWeak.get().currentPlanResult, true);
						serviceWeak.get().sendBroadcast(2, code);
						serviceWeak.get().sendNotification(null, code);
						serviceWeak.get().finish();
					}// 其它的正常的测试结果
					else {
						// 处理测试结果
						TestResultProcessBean testResultProcessBean = serviceWeak.get().syncService.processTestResultWoman(
								serviceWeak.get().currentPlanResult, uploadImageResponse);

						// 精子液化的情况
						if ("sperm".equals(serviceWeak.get().testType.getTestTypeEnName())) {
							// spermStep counts the steps started so far; with 3 plans, the upload
							// for step 3 meets spermStep == 3 and finishes, while after steps 1
							// and 2 onceSpermTest(spermStep) runs the next index.
							if (serviceWeak.get().spermStep == serviceWeak.get().planResultList.size()) {
								LogUtil.i(TAG, "精子液化测试全部完成！！");
								// The last step's result is added and the whole collected list
								// replaces the bean's list, so the notification and broadcast
								// carry every step.
								testDataResultList.add(testResultProcessBean.getTestDataResultList().get(0));
								testResultProcessBean.setTestDataResultList(testDataResultList);

								serviceWeak.get().sendAlarm();
								// Notification 可点击发送报告到主页面
								serviceWeak.get().sendNotification(testResultProcessBean, 300);
								// 发送测试成功的广播，带上testResultProcessBean
								serviceWeak.get().sendBroadcast(2, 300.0F, testResultProcessBean);

								serviceWeak.get().finish();
							} else {
								LogUtil.i(TAG, "精子液化 " + serviceWeak.get().spermStep + " 次测试");
								testDataResultList.add(testResultProcessBean.getTestDataResultList().get(0));
								serviceWeak.get().onceSpermTest(serviceWeak.get().spermStep);
							}
							// Leaves the loop so the ordinary completion path below is not run for
							// sperm tests.
							break;
						}

						/********** 处理普通情况 ********/
						LogUtil.i(TAG, "一次测试完成，成功！！");
						// Schedules the reminder for the next planned test before the notification
						// is posted.
						serviceWeak.get().sendAlarm();
						// 处理非精子液化的测试，发送报告
						serviceWeak.get().sendNotification(testResultProcessBean, 300);
						// 发送测试成功的广播，带上testResultProcessBean
						serviceWeak.get().sendBroadcast(2, 300.0F, testResultProcessBean);

						serviceWeak.get().finish();

					}
					// The first known result decides the outcome, and the processor stores the
					// whole list.
					break;
				}
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> contentMap) {
			// The server's failure code becomes the broadcast value.
			int result = contentMap.getCode();
			serviceWeak.get().sendBroadcast(4, result);
			serviceWeak.get().finish();
		}

		@Override
		public void onServerException(BaseResBean<Map<String, String>> contentMap) {
			serviceWeak.get().sendBroadcast(4, 500.0F);
			serviceWeak.get().finish();
		}

		@Override
		public void onNetWorkException() {
			// A network error is reported with sign 4 and value 0, and the upload is retried 2
			// seconds later on a background thread; each further network error schedules another
			// retry.
			serviceWeak.get().sendBroadcast(4, 0.0F);

			// 网络问题处理：
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 检查该service是否还在运行，是则重新发送图片
					String serviceId = CountDownTestingService0.class.getName();
					// The retry is sent only if the service is still running, so a test stopped in
					// the meantime is not resent.
					boolean isRuning = ToolUtil.isServiceRunning(serviceWeak.get(), serviceId);
					if (isRuning) {
						CountDownTestingService0 service = serviceWeak.get();
						// Resends the image bytes that receivePhotoSucceed stored on the current
						// image.
						service.sendPicToServer(service.currentTestImage.getImageData());
					}

				}
			}.start();

		}

	}

	/** 接受start传来的参数 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.i(TAG, "onStartCommand");

		// When no test type has been set, for example because the very first start came with a
		// null intent, the service stops right away.
		initParam(intent);
		if (testType != null) {
			newThread = new NewThread();
			newThread.setDaemon(true);
			newThread.start();
		} else {
			Log.e(TAG, "onStartCommand: BBBBBBBBBBBBBBBBB");
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void initParam(Intent intent) {
		if (intent != null) {
			bundle = intent.getExtras();
			// Assumes the start intent has extras containing testingParam.
			testingParam = (TestingParamVo) bundle.getSerializable("testingParam");
			testType = testingParam.getTestType();
			// Defaults to false and is forwarded unchanged in the upload request.
			diluted = bundle.getBoolean("diluted", false);
			planResultList = testingParam.getResultPlans();
		}
	}

	private boolean diluted = false;

	/**
	 * Daemon thread that starts the test; an ordinary test whose image data is already stored
	 * skips the device and goes straight to upload.
	 */
	private class NewThread extends Thread {

		@Override
		public void run() {
			super.run();

			if (!("sperm".equals(testType.getTestTypeEnName()))) {
				currentPlanResult = planResultList.get(0);
				currentTestImage = currentPlanResult.getTestImage();

				if (currentTestImage.getImageData() != null) {
					location = 3;
					receivePhotoSucceed(currentTestImage.getImageData());
					return;
				}
			}

			// With a device and no test started, the thread only connects, and the heartbeat
			// callback later calls readyTest; otherwise readyTest runs on this thread.
			if (location == 0 && AppConfig.IS_USE_DEVICE) {
				Device device = BaseApplication.getDevice();
				try {
					btProcess.connectDevice(device.getBtName(), device.getBtPin());
				} catch (Exception e) {
					e.printStackTrace();
					// A connect exception sends the same value as the connectException callback
					// and stops the service.
					sendBroadcast(3, 142.0F);
					finish();
				}
			} else {
				readyTest();
			}

		}

	}

	private void readyTest() {
		if ("sperm".equals(testType.getTestTypeEnName())) {
			spermTest();
		}// 普通检测
		else {
			onceTest();
		}
	}

	/** 精子液化测试 */
	private void spermTest() {
		sendBroadcast(0, (AppConfig.SPERM_COUNT - planResultList.size()) / AppConfig.SPERM_COUNT * 100);
		if (planResultList.size() > 0) {
			onceSpermTest(0);
		}
	}

	/**
	 * Progress is the share of SPERM_COUNT already covered; if SPERM_COUNT were 4 with 3 plans in
	 * the list, i = 0 gives 25 and i = 2 gives 75.
	 */
	private void onceSpermTest(int i) {
		if (isQuitTest) {
			return;
		}
		// 下次检测的计数
		spermStep = i + 1;
		// 进度的计算
		int progress = (int) ((AppConfig.SPERM_COUNT - (planResultList.size() - i)) / (float) AppConfig.SPERM_COUNT * 100);
		LogUtil.e(TAG, Integer.toString(progress));
		sendBroadcast(0, progress);
		currentPlanResult = planResultList.get(i);
		currentTestImage = currentPlanResult.getTestImage();

		// Stored image data is uploaded at once; otherwise the request waits for the photo time.
		if (currentTestImage.getImageData() != null) {
			receivePhotoSucceed(currentTestImage.getImageData());
		} else {
			Long picTime = getPicTime(currentTestImage.getImageName());
			Long nowSecond = TimeUtil.getCurrentTime();
			// Waits until 3 seconds after the photo time: a photo due in 60 s gives 63 s, while a
			// photo time 10 s past gives -7 s, so the request is posted at once.
			int delayTime = (int) ((picTime - nowSecond) / 1000) + 3;
			// mhandler is built on the thread that constructs the service, so the delayed request
			// runs there and not on this worker thread.
			mhandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The service may have been destroyed during the delay, so the flag is checked
					// again.
					if (isQuitTest) {
						return;
					}
					sendGetPhotoCommand();
				}
			}, delayTime * 1000);
		}
	}

	/**
	 * 普通检测处理过程
	 */
	private void onceTest() {
		/* 测试起始 */
		currentPlanResult = planResultList.get(0);
		// Broadcasts progress once a second and requests the photo when it reaches 95; the loop
		// ends early on interruption, as from releaseResource on NewThread, or when isQuitTest is
		// set.
		currentTestImage = currentPlanResult.getTestImage();

		while (true) {
			int progress = getProgressNum();
			LogUtil.e(TAG, Integer.toString(progress));
			sendBroadcast(0, progress);
			if (progress >= endProgressNum) {
				sendGetPhotoCommand();
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			if (isQuitTest) {
				break;
			}
		}

	}

	/**
	 * 取图片时间来计算进度
	 * 
	 * @return
	 */
	private int getProgressNum() {
		// Example: testFromNow 600 and photo time 300 s after the adjusted clock give progressNum
		// 300 and progress 300/600*95 = 47; a photo time already past gives 95, and a missing or
		// unparsable name gives 0.
		TestPlanResult testPlanResult = planResultList.get(0);
		String imageName = testPlanResult.getTestImage().getImageName();
		int testInteral = testPlanResult.getTestImage().getTestFromNow();
		// 图片时间
		Long picTimeLong = getPicTime(imageName);
		// 本地时间
		Long localTime = TimeUtil.getCurrentTime();
		// 服务器时间
		Long systemTime = TimeUtil.getDateTime(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(localTime)));

		float progressNum = 0;
		if (picTimeLong != null) {
			// Long division, so the remaining time is in whole seconds before it is subtracted
			// from the interval.
			progressNum = testInteral - (picTimeLong - systemTime) / 1000;
		}

		float progressTotal = testInteral;
		int progress = 0;
		if (progressNum < progressTotal) {
			progress = (int) (progressNum / progressTotal * endProgressNum);
		} else {
			progress = endProgressNum;
		}
		return progress;
	}

	private void sendGetPhotoCommand() {
		// Set before sending, so a reconnect heartbeat knows to repeat this request.
		location = 2;
		if (AppConfig.IS_USE_DEVICE) {
			LogUtil.i(TAG, "picName: " + currentTestImage.getImageName());
			// The device answers through getPhotoResponse or getPhotoNullResponse.
			btProcess.getCommand().sendGetPhoto(currentTestImage.getImageName());
		} else {
			// 取文件夹下图片（仿真图片）
			receivePhotoSucceed(ToolUtil.readTxtFile(filePath));
		}
	}

	/** 接收照片成功 */
	private void receivePhotoSucceed(byte[] picByte) {
		// The 98 broadcast goes out only for non-sperm tests; the bytes are set on the image and
		// saved before upload, so a later restart or network retry can reuse them.
		LogUtil.i(TAG, "发送图片到服务器");
		// 非精子液化的时候发这个
		if (!"sperm".equals(testType.getTestTypeEnName())) {
			sendBroadcast(1, 98.0F);
		}
		currentTestImage.setImageData(picByte);
		// 保存本地
		testImageDao.update(currentTestImage);
		sendPicToServer(picByte);
	}

	/** 发送图片到服务器 */
	private void sendPicToServer(byte[] picByte) {
		UploadImageRequest uploadImageRequest = new UploadImageRequest();
		uploadImageRequest.setTransportType(1);
		uploadImageRequest.setPicByte(picByte);

		// 取值
		String testTimeStr = null;
		String planTimeStr = null;
		// 测试码
		String barCode = "";
		// A missing barcode, or one equal to "0", is replaced by one built from the plan's
		// reagent.
		if (currentTestImage.getImageBarcode() == null || currentTestImage.getImageBarcode().equals("0")) {
			barCode = ToolUtil.getAutoBarCode(currentPlanResult.getBaseReagent());
		} else {
			barCode = currentTestImage.getImageBarcode();
		}

		// This local variable hides the field and is read from the plan's stage.
		String testType = currentPlanResult.getTestPlanStage().getBaseTestType().getTestTypeEnName();
		try {
			// testTime is stored in seconds and scaled to milliseconds; both times go through
			// fromBeijingZone and GBK URL encoding, and an encoding failure leaves them null.
			testTimeStr = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(new Long(currentTestImage.getTestTime()) * 1000)), "GBK");
			planTimeStr = URLEncoder.encode(TimeUtil.fromBeijingZone(TimeUtil.getDataTime(currentPlanResult.getPlanTime())), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		uploadImageRequest.setBarCode(barCode);
		uploadImageRequest.setTestType(testType);
		uploadImageRequest.setTestTime(testTimeStr);
		uploadImageRequest.setPlanTime(planTimeStr);
		// The debug flag is true only in simulation mode.
		if (AppConfig.IS_USE_DEVICE) {
			uploadImageRequest.setDebug(false);
		} else {
			uploadImageRequest.setDebug(true);
		}
		uploadImageRequest.setDiluted(diluted);
		// The reply arrives in sendImageCallback.
		apiRest.sendImage(uploadImageRequest, BaseApplication.getUser_2().getToken(), BaseApplication.getDevice().getDeviceCode(), sendImageCallback);
	}

	/** 返回照片空 semen开始 */
	private void picSpermNull() {
		// Spreads the remaining sperm photos evenly from now up to the last planned photo time:
		// with the last photo 600 s ahead, 4 plans and spermStep 2, three photos at now, now+200
		// and now+400 replace the plans at indices 1 to 3.
		LogUtil.i(TAG, "没有图片数据，重新照相Sperm");
		TestPlanResult lastTestPlanResult = planResultList.get(planResultList.size() - 1);
		TestImage lastTestImage = lastTestPlanResult.getTestImage();
		String imageName = lastTestImage.getImageName();
		String barCode = lastTestImage.getImageBarcode();

		// 图片时间
		Long picTimeLong = getPicTime(imageName);
		// 本地时间
		Long systemTime = TimeUtil.getCurrentTime();
		// 毫秒数转换为秒数
		long picTime = (picTimeLong - systemTime) / 1000;
		int timeNow = new Long(TimeUtil.getCurrentTime() / 1000l).intValue();

		// 下次测试计划数量
		int nextTestPlanNum = planResultList.size() - spermStep + 1;
		// 时间间隔
		int testInteral = 1;
		// If the last photo time has passed, the photos are spaced 1 second apart.
		if (picTime > 0) {
			testInteral = (int) (picTime / nextTestPlanNum);
		}

		// 重新拍照
		String[] picNames = new String[nextTestPlanNum];
		for (int i = 0; i < nextTestPlanNum; i++) {
			picNames[i] = ToolUtil.buildPicName(timeNow + 0 + i * testInteral, barCode);
			TestImage testImage = planResultList.get(spermStep - 1 + i).getTestImage();
			testImage.setImageName(picNames[i]);
			testImage.setTestFromNow(0);
			testImage.setTestCount(nextTestPlanNum);
			testImage.setTestInteral(testInteral);
			// 保存
			testImageDao.update(testImage);
			planResultList.get(spermStep - 1 + i).setTestImage(testImage);
			// The first rescheduled image becomes current, so the next get-photo request uses its
			// new name.
			if (i == 0) {
				currentPlanResult = planResultList.get(spermStep - 1);
				currentTestImage = testImage;
			}
		}
		// One command schedules all the photos; the count is cast to a byte.
		btProcess.getCommand().sendPhotographSperm(timeNow, 0, (byte) nextTestPlanNum, testInteral);
	}

	/** 返回照片空 重新拍照 */
	private void picNull() {
		// Orders one photo now and saves the new name and test time, so the next request and the
		// upload use them.
		LogUtil.i(TAG, "没有图片数据，重新照相");
		// 重新拍照
		int num = 1;
		int timeNow = new Long(TimeUtil.getCurrentTime() / 1000l).intValue();
		btProcess.getCommand().sendPhotographOther(timeNow, 0, (byte) num, 0);
		String photoName = ToolUtil.buildPicName(timeNow, currentTestImage.getImageBarcode());
		currentTestImage.setTestTime(timeNow);
		currentTestImage.setTestFromNow(0);
		currentTestImage.setImageName(photoName);
		testImageDao.update(currentTestImage);
		LogUtil.i(TAG, "新的图片名称：" + photoName);
	}

	/** 发送反馈信息，简写方法 */
	private void sendBroadcast(int sign, float intValue) {
		sendBroadcast(sign, intValue, null);
	}

	/** 发送反馈信息 ,里面包含了上次的检测情况，送检界面可能会用到 */
	private void sendBroadcast(int sign, float intValue, TestResultProcessBean testResultProcessBean) {
		// testResultProcessBean may be null; testingParam is added to every broadcast.
		Bundle bundle = new Bundle();
		bundle.putInt("sign", sign);
		bundle.putFloat("intValue", intValue);
		bundle.putSerializable("testResultProcessBean", testResultProcessBean);
		bundle.putSerializable("testingParam", testingParam);
		cdtsIntent.putExtras(bundle);
		sendBroadcast(cdtsIntent);
	}

	/**
	 * 送检完成，发送通知报告，根据不同的code进行不同的显示通知提醒
	 */
	private void sendNotification(TestResultProcessBean processBean, int code) {
		// A null bean gives a retest title; for a result, MOCK, SEMEN and MFSH reagents get no
		// detail text, FSH gets a fixed instruction, and any other reagent shows the next planned
		// test time when one exists.
		CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(this);
		// 得到结果中包含的TestDataResultList对象
		List<TestDataResult> testDataResultList = null;
		String title = "";
		TestDataResult testDataResult = null;
		BaseReagent baseReagent = null;
		String descTxt = "";

		if (processBean == null) {
			title = "请立即重新测试";
		} else {
			testDataResultList = processBean.getTestDataResultList();
			if (testDataResultList != null && testDataResultList.size() > 0) {
				testDataResult = testDataResultList.get(0);
				baseReagent = testDataResult.getReagentBaseReagent();
				title = baseReagent.getReagentTitle() + " 测试完毕";
			}

			if (baseReagent == null || !(baseReagent.getReagentEnName().equals("MOCK") || baseReagent.getReagentEnName().equals("SEMEN")||baseReagent.getReagentEnName().equals("MFSH"))) {
				if (baseReagent != null && baseReagent.getReagentEnName().equals("FSH")) {
					descTxt = "请立即进行1D测试";
				} else if (testDataResult != null) {
					BaseTestType baseTestType = testDataResult.getStorgeTestDataStage().getBaseTestType();
					TestPlanResult testPlanResult = currentPeriodTestDataService.getNextTestPlanResult(baseTestType);
					if (testPlanResult != null) {
						descTxt = "下次测试时间：" + TimeUtil.getDataTime(testPlanResult.getPlanTime());
					}
				}
			}

		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// 实例化自定义的通知栏
		android.app.Notification.Builder builder = new Notification.Builder(this);
		Intent intent = null;
		try {
			intent = new Intent(this, Class.forName(CountDownTestingActivity.class.getName()));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = new Bundle();
		bundle.putSerializable("testFinishVo", currentPeriodTestDataService.buildTestFinishVo(testType, testDataResultList, code));
		intent.putExtras(bundle);

		// The request code and the notification id are both R.string.app_name, so each new
		// notification replaces the last and FLAG_UPDATE_CURRENT refreshes the extras of the
		// pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		android.app.Notification tmp = builder.setContentTitle(title).setContentText(descTxt).setSmallIcon(R.drawable.ic_launcher).setContentIntent(pendingIntent)
				.setWhen(TimeUtil.getCurrentTime()).getNotification();
		/* 手动设置 icon 和 tickerText */
		tmp.icon = R.drawable.ic_launcher;
		tmp.tickerText = title;

		// 提示音；FLAG_AUTO_CANCEL 点击后通知自动消失
		tmp.defaults = android.app.Notification.DEFAULT_SOUND;
		tmp.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		/* 发送通知 */
		notificationManager.notify(R.string.app_name, tmp);

	}

	/**
	 * 根据下次测试计划的时间设置提醒闹钟
	 */
	private void sendAlarm() {
		// Sets a wake-up alarm ALARM_TIME seconds before the next planned test; the same request
		// code and intent mean it replaces an earlier alarm, and with no next plan no alarm is
		// set.
		CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(this);

		TestPlanResult testPlanResult = currentPeriodTestDataService.getNextTestPlanResult();
		Timestamp testPlanTimestamp = null;
		if (testPlanResult != null) {
			testPlanTimestamp = testPlanResult.getPlanTime();
		}
		// 创建启动参数
		PendingIntent pi = PendingIntent.getBroadcast(this, R.string.app_name, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am;
		// 获取闹钟管理的实例
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 设置闹钟
		if (testPlanTimestamp != null) {
			long testPlanTime = TimeUtil.getDataTimeToLong(testPlanTimestamp) - (AppConfig.ALARM_TIME * 1000);// 提前发报警
			LogUtil.i(TAG, "提醒时间:" + TimeUtil.getDateTime(testPlanTime));
			am.set(AlarmManager.RTC_WAKEUP, testPlanTime, pi);
		}

	}

	/**
	 * 结束该Service
	 */
	private void finish() {
		// stopSelf leads to onDestroy, which ends all pending work.
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The flag is set before releasing resources so that pending delayed requests and the
		// progress loop stop.
		LogUtil.i(TAG, "on destory");
		// 停止中断该次测试所有任务
		isQuitTest = true;
		// 清除资源
		releaseResource();
		super.onDestroy();
	}

	/** 释放资源 */
	private void releaseResource() {
		if (newThread != null) {
			newThread.interrupt();
		}
		// 清除连接
		if (AppConfig.IS_USE_DEVICE) {
			if (btProcess != null) {
				btProcess.close();
			}
			// Device status 40 is reported, and the flag is then cleared so later destroys skip
			// the report unless it is set true again.
			if (CommonUtil.UPLOAD_CLOSE_DEVICE) {
				DeviceStatusRequest deviceStatusRequest = new DeviceStatusRequest();
				deviceStatusRequest.setStatus(40);
				deviceStatusRequest.setDeviceNo(BaseApplication.getDevice().getBtName());
				deviceStatusRequest.setUpdateDate(TimeUtil.getDateTime(TimeUtil.getCurrentTime()));
				deviceStatusRequest.setCellId(ApiRest.CELLID.toString());
				apiRest.putDeviceStatus(BaseApplication.getUser_2().getToken(), BaseApplication.getDevice().getDeviceCode(), deviceStatusRequest, null);
				CommonUtil.UPLOAD_CLOSE_DEVICE = false;
			}
		}
		// 释放资源
		ToolUtil.releaseWakeLock(mWakeLock);
	}

	/**
	 * 根据图片的名字获取该图片的时间
	 * 
	 * @param picName
	 *            格式如：20130625231938_aaa
	 * @return
	 */
	public static Long getPicTime(String picName) {
		// The text before the first underscore is parsed as yyyyMMddHHmmss in the default time
		// zone; a name with no underscore is parsed whole, and a parse failure returns null.
		if (null == picName) {
			return null;
		}
		String[] picDateArr = picName.split("_");
		String picDate = picDateArr[0];

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			return sdf.parse(picDate).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Used only to post delayed runnables; messages are passed straight to the base handler.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

}

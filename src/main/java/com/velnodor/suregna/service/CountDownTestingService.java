/*
 * Runs one timed test as an Android service. A bound activity calls startTest; with a device, the
 * service counts down the reagent's reaction time once per second on the main handler, then asks
 * the Bluetooth device to take a photo and fetch it. Without a device, it reads image bytes from a
 * local file instead. The bytes are stored on the test image record and uploaded through ApiRest,
 * and the upload callback turns the first server result into a retest or a stored result, raises a
 * notification and stops the service. Progress, countdown, warnings and the final code reach the
 * UI only through the listener held by TestBinder. onStartCommand must deliver the intent extras
 * before startTest is called.
 */
package com.velnodor.suregna.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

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
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.controler.test.TestPrepareAndDoingActivity;
import com.velnodor.suregna.db.dao.TestImageDao;
import com.velnodor.suregna.db.entity.BaseReagent;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestImage;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.DeviceTestModel;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.testing.DeviceCallBackService;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CountDownTestingService extends Service {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Steps reported through onTestStepChange: STEP_FIRST during the countdown and STEP_SECOND
     * once the photo step begins. startTestNow returns 0 instead of starting again once the step
     * has moved past STEP_FIRST.
     */
    public static final int STEP_FIRST = 0;
    public static final int STEP_SECOND = 1;
    /**
     * Source of the image bytes on the no-device path. The path is built from external storage
     * when the service object is created.
     */
    private final String filePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "images/image.txt";
    /**
     * Progress values passed to onPercentChange: the countdown fills 0 to 94, the photo step
     * reports 95, a received photo 98 and a successful upload 100.
     */
    private final int endProgressNum = 95;
    private final int reportServer = 98;
    private final int testFinish = 100;


    private TestImageDao testImageDao;
    private TestPlanResult currentPlanResult;
    private TestImage currentTestImage;
    private BluetoothDomuscopeProcess btProcess;// 蓝牙连接处理
    private DeviceCallBack deviceCallBack;
    private ApiRest apiRest;
    private SendImageCallback sendImageCallback;
    private TestingService testingService;
    private SynchronizeService syncService;
    /**
     * Remaining seconds, decremented once per countdown tick. The reagent total below is kept as
     * the divisor for the percentage; both stay -1 until initTest sets them.
     */
    private int reactiveTime = -1; // 反应计时
    private int reagentReactiveTime = -1; // 试剂反应总时间
    private int testStep = STEP_FIRST;
    private TestBinder testBinder = new TestBinder();
    private TestingParamVo testingParam;
    private BaseTestType testType;
    /**
     * Every photo attempt started by startPhotograph or startPhotographDebug appends the plan
     * result it produced, so a second photograph adds a second entry.
     */
    private List<TestPlanResult> planResultList = new ArrayList<TestPlanResult>();
    private ReagentResponse mReagentResponse;
    private boolean diluted = false;// 是否稀释

    /**
     * barcode goes into the upload request, while barcode4ImageName goes into the device model
     * used to name the image; barcodeResponse can overwrite either one.
     */
    private String barcode = null; // 批次号码 传送给服务器
    private String barcode4ImageName = null;// 图片名字使用
    /**
     * Gates both the end of the countdown and startTestNow. While it is false, the countdown polls
     * every second and startTestNow returns 1.
     */
    private boolean isBarcodeGot = true; // 产品批次号是否已经得到
    /**
     * Set by finish and stopTest. sendPicToServer and the heartbeat photo poll check it, so
     * setting it ends upload retries and photo requests.
     */
    private boolean isStop = false; // 是否已停止

    /**
     * Acquired in init and released in onDestroy if it is still held.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        super.onCreate();
        // init runs once per service instance, before any onStartCommand or onBind can read the
        // objects it creates.
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        // Each start command re-reads the extras, so a later start replaces the parameters of an
        // earlier one.
        initParam(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        // Every bind returns the same TestBinder, so all clients share one listener slot and one
        // test state.
        return testBinder;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "on destory");
        // Only the wake lock is released here. Handler messages are cleared by stopTest, and the
        // Bluetooth callback is removed by finish or stopTest.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }


    /**
     * 初始化数据
     */
    private void init() {
        // The callback must exist before buildBtHandler, because the Bluetooth handler reports
        // every device event to it.
        deviceCallBack = new DeviceCallBack(this);
        btProcess = DomuscopeFactory.buildBtHandler(getApplicationContext(),
                deviceCallBack);
        sendImageCallback = new SendImageCallback(this);
        apiRest = new ApiRest(this);
        syncService = new SynchronizeService(this);
        testingService = new TestingService(this);
        testImageDao = new TestImageDao(this);

        // 获取电源锁
        mWakeLock = ToolUtil.acquireWakeLock(this);
    }

    /**
     * 获取相关初始化参数
     *
     * @param intent
     */
    private void initParam(Intent intent) {
        if (intent != null) {


            // A non-null intent is expected to carry the testingParam extra, since getTestType is
            // called on it without a check.
            Bundle extras = intent.getExtras();
            testingParam = (TestingParamVo) extras
                    .getSerializable("testingParam");
            testType = testingParam.getTestType();
            barcode4ImageName = extras.getString("barcode4ImageName");
            barcode = extras.getString("barcode2Server");
            diluted = extras.getBoolean("diluted", false);

            // The first plan result becomes currentPlanResult; startWomanTest later receives it,
            // and its return value replaces it. This local list is separate from the
            // planResultList field.
            List<TestPlanResult> planResultList = testingParam
                    .getResultPlans();
            if (planResultList != null && planResultList.size() > 0) {
                currentPlanResult = planResultList.get(0);
            }
            // Reagent data is read only when a test type is present. Otherwise mReagentResponse
            // keeps its earlier value, and startTest refuses to start if that value is null.
            if(testType != null)
            {
                mReagentResponse = (ReagentResponse) extras
                        .getSerializable("reagentResponse");
            }
        }
    }

    /**
     * 初始化检测
     */
    private void initTest() {
        if (AppConfig.IS_USE_DEVICE) {
            // In device mode both counters start at the reagent's reaction time.
            reactiveTime = mReagentResponse.getReactiveTime();
            reagentReactiveTime = mReagentResponse.getReactiveTime();
            // Outside the standard build the reaction time is forced to 60 seconds, so the
            // countdown lasts one minute.
            if (AppConfig.VERSION_STANDARD == false) {
                reagentReactiveTime = 60;
                reactiveTime = 60;
            }
            // The listener is called without a null check, so setOnCountDownListener must have run
            // before startTest.
            testBinder.onCountDownListener.onTestStepChange(testStep);
            // Posting with no delay makes the first tick run at once, reporting the full time and
            // 0 percent.
            mHandler.post(CountDownRunnable);
            // A connection is attempted only when none exists. A thrown exception is printed and
            // the countdown keeps running, while later device errors arrive through
            // DeviceCallBack.
            if (btProcess.isConnected() == false) {
                Device device = BaseApplication.getDevice();
                try {
                    btProcess.connectDevice(device.getBtName(),
                            device.getBtPin());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Without a device there is no countdown: startTestNow posts MSG_START_PHOTO straight
            // away.
            testBinder.startTestNow();
        }
    }


    /**
     * 处理拍照及开始检测消息
     */
    private Handler mHandler = new Handler() {
        // The handler binds to the looper of the thread that creates the service, so the
        // countdown, the step changes and initTest all run on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Moving to STEP_SECOND before photographing makes later startTestNow calls return
                // 0. It also lets heartbeats poll for the photo.
                case MSG_START_PHOTO:
                    testStep = STEP_SECOND;
                    testBinder.onCountDownListener
                            .onTestStepChange(testStep);
                    testBinder.onCountDownListener
                            .onPercentChange(endProgressNum);
                    sendTakePhotoCommand();
                    break;
                // Posted by TestBinder.startTest; initTest then runs on the handler thread rather
                // than in the caller's binder call.
                case MSG_TEST_START:// 直接进行检测
                    initTest();
                    break;
            }
        }
    };
    private static final int MSG_START_PHOTO = 0x110;
    private static final int MSG_TEST_START = 0x111;

    /**
     * With a device, a real photograph is requested; without one, the local file stands in for the
     * device's photo.
     */
    private void sendTakePhotoCommand() {
        if (AppConfig.IS_USE_DEVICE) {
            startPhotograph();
        } else {
            startPhotographDebug();
        }
    }

    /**
     * Last retry on the empty-photo ladder. It resends the photograph command with a fresh time
     * and rewrites the existing test image's time, offset and name, so the next
     * sendGetPhotoCommand asks for the new name. No new plan result is created here.
     */
    private void reStartPhotograph() {
        LogUtil.i(TAG, "没有图片数据，重新照相");
        // The current time from TimeUtil, divided by 1000 and narrowed to int, is the timestamp
        // sent to the device.
        int from_now = Long.valueOf((TimeUtil.getCurrentTime() / 1000))
                .intValue();
        int interval = 0;
        int count = 0;
        int exposure = mReagentResponse.getPaperInfo().getExposure();
        btProcess.getCommand().sendPhotograph(from_now, interval, (byte) 1,
                count, (byte) 0x55, exposure);

        // interval and count are both 0, so the name key is just from_now; for example, from_now
        // 1000 gives buildPicName(1000, "0").
        String picName = ToolUtil.buildPicName(from_now + interval + count, "0");

        currentTestImage.setTestTime(from_now);
        currentTestImage.setTestFromNow(interval);
        currentTestImage.setImageName(picName);
        // The updated record is persisted at once, so the stored name matches the one later
        // requested from the device.
        testImageDao.update(currentTestImage);
        LogUtil.i(TAG, "没有图片数据，重新照相：" + picName);

    }


    /**
     * 测试拍照
     */
    private void startPhotograph() {
        // Used for the first photo and again as the middle retry on the empty-photo ladder. Each
        // call creates a new plan result and image through startWomanTest and appends it to
        // planResultList.
        int from_now = Long.valueOf((TimeUtil.getCurrentTime() / 1000))
                .intValue();
        int interval = 0;
        int count = 0;


        // One shot with no interval and zero absolute exposure. The barcode taken from the device
        // or the intent is what names the image.
        DeviceTestModel deviceTestModel = new DeviceTestModel();
        deviceTestModel.setTestTime(from_now);
        deviceTestModel.setFromNow(interval);
        deviceTestModel.setCount(1);
        deviceTestModel.setInteral(0);
        deviceTestModel.setExposureAbsolute(0);
        deviceTestModel.setBarCode(barcode4ImageName);
        currentPlanResult = testingService.startWomanTest(testType,
                currentPlanResult, deviceTestModel);
        planResultList.add(currentPlanResult);
        // currentTestImage now names the picture that sendGetPhotoCommand will request.
        currentTestImage = currentPlanResult.getTestImage();

        int exposure = mReagentResponse.getPaperInfo().getExposure();
        // The device acknowledges through photographResponse, which immediately asks for the
        // photo.
        btProcess.getCommand().sendPhotograph(from_now, interval, (byte) 1,
                count, (byte) 0x55, exposure);

        LogUtil.i(TAG, "第一次拍照图片名称：" + currentTestImage.getImageName()
                + "曝光时间：" + exposure);

    }

    /**
     * 无设备时的调试拍照，读取本地图片数据
     */
    private void startPhotographDebug() {
        // In debug mode the upload barcode comes from the reagent data rather than from the intent
        // or the device.
        barcode = mReagentResponse.getBarcode();
        String scanBatchBarcode = mReagentResponse.getPaperInfo().getBarcode();
        // A fixed suffix is appended to the paper barcode, and the result is used as the image
        // barcode in the device model.
        scanBatchBarcode += "1234";


        int from_now = Long.valueOf((TimeUtil.getCurrentTime() / 1000))
                .intValue();
        int interval = 0;
        int count = 0;

        ToolUtil.buildPicName(from_now + interval + count, scanBatchBarcode);


        DeviceTestModel deviceTestModel = new DeviceTestModel();
        deviceTestModel.setTestTime(from_now);
        deviceTestModel.setFromNow(interval);
        deviceTestModel.setCount(1);
        deviceTestModel.setInteral(0);
        deviceTestModel.setExposureAbsolute(0);
        deviceTestModel.setBarCode(scanBatchBarcode);
        currentPlanResult = testingService.startWomanTest(testType,
                currentPlanResult, deviceTestModel);
        planResultList.add(currentPlanResult);
        currentTestImage = currentPlanResult.getTestImage();


        // The file bytes are handed straight to receivePhotoSucceed, so the debug path skips the
        // device round trip and the empty-photo ladder.
        byte[] picData = ToolUtil.readTxtFile(filePath);
        receivePhotoSucceed(picData);

    }

    private void receivePhotoSucceed(byte[] picData) {
        // Reports 98 before the image is stored and uploaded.
        testBinder.onCountDownListener.onPercentChange(reportServer);

        // The bytes are saved on the image record before upload, because every upload retry reads
        // them back from currentTestImage.
        currentTestImage.setImageData(picData);
        testImageDao.update(currentTestImage);
        sendPicToServer(picData);
    }

    /**
     * 发送图片
     */
    private void sendPicToServer(byte[] picData) {
        UploadImageRequest uploadImageRequest = new UploadImageRequest();
        uploadImageRequest.setTransportType(1);
        uploadImageRequest.setPicByte(picData);
        uploadImageRequest.setBarCode(barcode);
        // testType comes from the intent and is dereferenced here, so it must be set before any
        // upload.
        uploadImageRequest.setTestType(testType.getTestTypeEnName());

        String encodeTestTime = null;
        String encodePlanTime = null;
        // Test time is now and plan time comes from currentPlanResult. Both pass through
        // fromBeijingZone and are URL-encoded as GBK; if encoding throws, the fields are sent as
        // null.
        try {
            encodeTestTime = URLEncoder.encode(
                    TimeUtil.fromBeijingZone(TimeUtil.getDateTime(new Date()
                            .getTime())), "GBK");
            encodePlanTime = URLEncoder.encode(
                    TimeUtil.fromBeijingZone(TimeUtil
                            .getDataTime(currentPlanResult.getPlanTime())),
                    "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        uploadImageRequest.setTestTime(encodeTestTime);
        uploadImageRequest.setPlanTime(encodePlanTime);
        // The debug flag is true exactly when no device is in use.
        if (AppConfig.IS_USE_DEVICE) {
            uploadImageRequest.setDebug(false);
        } else {
            uploadImageRequest.setDebug(true);
        }
        uploadImageRequest.setDiluted(diluted); // 是否稀释 false：不稀释 true：稀释
        // Once isStop is set no request is made, which also ends any retry chain started by
        // SendImageCallback.
        if (isStop == false) {
            // Uses the user token and the device's Bluetooth name held by BaseApplication; the
            // result arrives in sendImageCallback.
            apiRest.sendImage(uploadImageRequest, BaseApplication.getUser_2()
                            .getToken(), BaseApplication.getDevice().getBtName(),
                    sendImageCallback);
        }
    }

    /**
     * 检测倒计时
     */
    private Runnable CountDownRunnable = new Runnable() {

        @Override
        public void run() {
            // At zero the bar is held at 94. The photo step starts only when the barcode is known;
            // otherwise the runnable checks again every second.
            if (reactiveTime <= 0) {
                // The listener is null-checked here, unlike in most other paths.
                if (testBinder.onCountDownListener != null) {
                    testBinder.onCountDownListener
                            .onPercentChange(endProgressNum - 1);
                }
                if (isBarcodeGot == true) {
                    testBinder.startTestNow();
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            } else {
                // Example: with a total of 300 and 150 left, the display shows 2:30 and the bar
                // 150*94/300 = 47. With 1 left it shows 299*94/300 = 93, because integer division
                // floors. The divisor is nonzero here, since both counters start equal and this
                // branch needs reactiveTime > 0.
                int minute = reactiveTime / 60;
                int second = reactiveTime % 60;
                int percent = (reagentReactiveTime - reactiveTime) * (endProgressNum - 1)
                        / reagentReactiveTime;
                if (testBinder.onCountDownListener != null) {
                    testBinder.onCountDownListener.onCountDown(minute, second);
                    testBinder.onCountDownListener.onPercentChange(percent);
                }
                // Decrement, then reschedule one second later, so a 300-second reaction takes 300
                // ticks before the zero branch runs.
                reactiveTime--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Turns device events into service actions through a weak reference to the service. getPicNum
     * counts empty photo replies and is set to -1 once a photo arrives; verifyBarcodeCount counts
     * barcode retries.
     */
    private class DeviceCallBack extends DeviceCallBackService {
        private int getPicNum = 0;
        private int verifyBarcodeCount = 0;
        private WeakReference<CountDownTestingService> serviceWeak;

        public DeviceCallBack(CountDownTestingService service) {
            super(service);
            serviceWeak = new WeakReference<CountDownTestingService>(service);
        }

        /**
         * 返回批次号
         */
        @Override
        protected void barcodeResponse(BtCallBackBean btCallBackBean) {
            super.barcodeResponse(btCallBackBean);
            String curBarcode = btCallBackBean.getResponseStr();

            // A response of "0" means no barcode. The request is resent up to
            // AppConfig.VERIFY_BARCODE times; after that the error is reported and the countdown
            // is removed, so the test does not advance.
            if ("0".equals(curBarcode)) {
                if (verifyBarcodeCount < AppConfig.VERIFY_BARCODE) {
                    verifyBarcodeCount++;
                    // btclient is inherited from DeviceCallBackService.
                    btclient.getCommand().sendGetBarCode();
                } else {
                    serviceWeak.get().testBinder.onCountDownListener
                            .onGetBarCodeError();
                    serviceWeak.get().mHandler
                            .removeCallbacks(serviceWeak.get().CountDownRunnable);
                }
            } else {
                // The upload barcode is replaced only when the paper info's scan-batch flag is
                // set, while the image-name barcode is always replaced.
                if ((serviceWeak.get().mReagentResponse.getPaperInfo().getScanBatchBarcode())) {
                    serviceWeak.get().barcode = curBarcode;
                }
                serviceWeak.get().barcode4ImageName = curBarcode;
                serviceWeak.get().isBarcodeGot = true;
            }
        }

        @Override
        protected void heartbeatResponseSucceed(BtCallBackBean btCallBackBean) {
            super.heartbeatResponseSucceed(btCallBackBean);

            // Each successful heartbeat clears any warning shown, such as one raised after a
            // disconnect.
            serviceWeak.get().testBinder.onCountDownListener.onCloseWarning();
            // During the photo step, each heartbeat requests the photo again, so heartbeats act as
            // a fetch poll until a photo has arrived or the service stops.
            if (serviceWeak.get().testStep == STEP_SECOND
                    && serviceWeak.get().isStop == false
                    && getPicNum != -1
                    ) {
                serviceWeak.get().sendGetPhotoCommand();
            }
        }

        @Override
        protected void photographResponse(BtCallBackBean btCallBackBean) {
            super.photographResponse(btCallBackBean);
            // The device has accepted the photograph, so the photo is requested at once under the
            // current image name.
            serviceWeak.get().sendGetPhotoCommand();

        }

        @Override
        protected void photographResponseFailure(BtCallBackBean btCallBackBean) {
            super.photographResponseFailure(btCallBackBean);
            serviceWeak.get().testBinder.onCountDownListener
                    .onOpenWarning(
                            "照相指令异常,您可以尝试重启设备或者联系我们的客服人员",
                            true);
        }

        @Override
        protected void getPhotoResponse(BtCallBackBean btCallBackBean) {
            super.getPhotoResponse(btCallBackBean);

            // Setting getPicNum to -1 before handing over the bytes stops both the heartbeat poll
            // and the empty-reply ladder from requesting again.
            serviceWeak.get().testBinder.onCountDownListener.onCloseWarning();
            byte[] picBytes = btCallBackBean.getResponseByte();
            getPicNum = -1;
            serviceWeak.get().receivePhotoSucceed(picBytes);
        }

        @Override
        protected void getPhotoNullResponse(BtCallBackBean btCallBackBean) {
            super.getPhotoNullResponse(btCallBackBean);
            // Trace from 0: the first two empty replies refetch (counter 1, 2); the third takes a
            // new photograph (3); the fourth and fifth refetch (4, 5); the sixth reuses the image
            // with reStartPhotograph (6). Every later empty reply shows the warning, and the
            // counter stays at 6.
            if (getPicNum == -1) {
                return;
            } else if (getPicNum < 2) {
                getPicNum++;
                serviceWeak.get().sendGetPhotoCommand();
            } else if (getPicNum == 2) {
                getPicNum++;
                serviceWeak.get().startPhotograph();
            } else if (getPicNum <= 4) {
                getPicNum++;
                serviceWeak.get().sendGetPhotoCommand();
            } else if (getPicNum == 5) {
                getPicNum++;
                serviceWeak.get().reStartPhotograph();
            } else {
                serviceWeak.get().testBinder.onCountDownListener
                        .onOpenWarning(
                                "没有可用的图片,您可以尝试重启设备或者联系我们的客服人员",
                                true);
            }
        }

        @Override
        protected void connectException() {
            super.connectException();
            serviceWeak.get().testBinder.onCountDownListener
                    .onOpenWarning(
                            "设备已经断开,正在尝试重新连接,请将手机尽可能靠近设备",
                            false);
        }

        /**
         * Single connection failures and data timeouts are left to the base class; only the
         * repeated-failure callbacks warn the user.
         */
        @Override
        protected void connectFailed(int taskType) {
            super.connectFailed(taskType);

        }

        @Override
        protected void connectFailedMany() {
            super.connectFailedMany();
            serviceWeak.get().testBinder.onCountDownListener
                    .onOpenWarning(
                            "设备多次连接失败,您可以尝试重启设备或者联系我们的客服人员",
                            true);
        }

        @Override
        protected void deviceDataTimeOut() {
            super.deviceDataTimeOut();

        }

        @Override
        protected void deviceDataTimeOutMany() {
            super.deviceDataTimeOutMany();
            serviceWeak.get().testBinder.onCountDownListener
                    .onOpenWarning(
                            "数据传输多次超时,您可以尝试重启设备或者联系我们的客服人员！",
                            true);
        }

        @Override
        protected void foundDeviceFailure(int taskType) {
            super.foundDeviceFailure(taskType);
            serviceWeak.get().testBinder.onCountDownListener
                    .onOpenWarning(
                            "请您确认设备已经通电，并开启！并尽可能的将手机靠近设备！",
                            false);
        }

        @Override
        protected void foundDeviceFailureMany() {
            super.foundDeviceFailureMany();
            serviceWeak.get().testBinder.onCountDownListener
                    .onOpenWarning(
                            "设备多次没有找到,您可以尝试重启设备或者联系我们的客服人员！",
                            true);
        }


    }

    /**
     * 请求图片命令
     */
    private void sendGetPhotoCommand() {
        // currentTestImage must already be set by a photo start; its name tells the device which
        // picture to return.
        LogUtil.i(TAG, "获取图片名称：" + currentTestImage.getImageName());
        btProcess.getCommand().sendGetPhoto(currentTestImage.getImageName());
    }

    /**
     * Handles the upload result through a weak reference to the service. Success finishes the
     * test, and each failure kind warns the user and schedules another upload.
     */
    private class SendImageCallback extends
            ApiRestCallBack<UploadPictureResponse> {
        private WeakReference<CountDownTestingService> serviceWeak;
        private List<TestDataResult> testDataResultList = new ArrayList<TestDataResult>();
        private int networkErrorTimes = 0;

        public SendImageCallback(CountDownTestingService service) {
            super(service);

            serviceWeak = new WeakReference<CountDownTestingService>(service);
        }

        @Override
        public void onSucceed(BaseResBean<UploadPictureResponse> baseResBean) {
            // 100 percent is reported and warnings are closed before the results are read, even
            // when the result list turns out empty.
            serviceWeak.get().testBinder.onCountDownListener
                    .onPercentChange(testFinish);

            serviceWeak.get().testBinder.onCountDownListener.onCloseWarning();

            UploadPictureResponse uploadPictureResponse = baseResBean
                    .getResultObj();
            List<TestResultResponse> testResultList = uploadPictureResponse
                    .getTestResult();
            // An empty or null result list returns without onTestFinish or finish, so the service
            // keeps running.
            if (testResultList == null || testResultList.size() <= 0) {
                return;
            }
            for (TestResultResponse testResultResponse : testResultList) {
                int code = testResultResponse.getCode();
                String promt = testResultResponse.getTestPaper();
                // These codes mark the current plan for retest, report the code with no bean, show
                // the retest notification and stop the service.
                if (500 == code
                        || 501 == code
                        || 502 == code
                        || 504 == code) {
                    LogUtil.i(TAG, "测试完成，重新测试！！");

                    serviceWeak.get().syncService
                            .processReTest(serviceWeak.get().currentPlanResult);
                    serviceWeak.get().testBinder.onCountDownListener
                            .onTestFinish(code, null);

                    serviceWeak.get().sendNotification(null, code);
                    finish();
                } else if (201 == code) {
                    LogUtil.i(TAG, "测试完成，重新测试！！并传递错误信息");

                    TestResultProcessBean bean = new TestResultProcessBean();
                    bean.setComment(testResultResponse.getComment());
                    serviceWeak.get().syncService
                            .processReTest(serviceWeak.get().currentPlanResult);
                    serviceWeak.get().testBinder.onCountDownListener
                            .onTestFinish(code, bean);

                    serviceWeak.get().sendNotification(bean, code);
                    finish();
                } else if (301 == code
                        && "embryo".equals(serviceWeak.get().testType
                        .getTestTypeEnName())) {
                    serviceWeak.get().syncService
                            .processReTest(serviceWeak.get().currentPlanResult,
                                    true);
                    serviceWeak.get().testBinder.onCountDownListener
                            .onTestFinish(code, null);

                    serviceWeak.get().sendNotification(null, code);
                    finish();
                } else if ("sy_fat".equals(promt) || "sy_cal".equals(promt)
                        || "sy_protein".equals(promt)) {
                    TestResultProcessBean bean = serviceWeak.get().syncService
                            .processTestResultMilk(
                                    serviceWeak.get().currentPlanResult,
                                    uploadPictureResponse);

                    if (bean != null) {
                        bean.setReagentResponse(serviceWeak.get().mReagentResponse);
                    }
                    LogUtil.i(TAG, "一次测试完成-母乳分析，成功！！");
                    // The alarm is scheduled before the notification, and both use the stored
                    // results.
                    serviceWeak.get().sendAlarm();
                    serviceWeak.get().sendNotificationMilk(bean,
                            300);

                    serviceWeak.get().testBinder.onCountDownListener
                            .onTestFinish(300, bean);
                    finish();
                } else {
                    TestResultProcessBean bean = serviceWeak.get().syncService
                            .processTestResultWoman(
                                    serviceWeak.get().currentPlanResult,
                                    uploadPictureResponse);
                    LogUtil.i(TAG, "一次测试完成，成功！！");
                    if (bean != null) {
                        bean.setReagentResponse(serviceWeak.get().mReagentResponse);
                    }
                    serviceWeak.get().sendAlarm();

                    serviceWeak.get().sendNotification(bean,
                            300);

                    serviceWeak.get().testBinder.onCountDownListener
                            .onTestFinish(300, bean);
                    finish();
                }
                // The first result decides the outcome, and the processors store the whole list.
                break;
            }

        }

        /**
         * Warns, then on a pool thread waits 2 seconds and resends the stored image bytes. Each
         * failure schedules one more attempt, and the chain ends on success or once isStop is set.
         */
        @Override
        public void onFailure(BaseResBean<Map<String, String>> baseResBean) {
            serviceWeak.get().testBinder.onCountDownListener.onOpenWarning(
                    "服务器通信异常", true);

            GlobalThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    serviceWeak.get().sendPicToServer(
                            serviceWeak.get().currentTestImage.getImageData());
                }
            });

        }

        /**
         * Same retry as onFailure: warn, wait 2 seconds off the main thread, then resend the
         * stored image.
         */
        @Override
        public void onServerException(
                BaseResBean<Map<String, String>> baseResBean) {
            serviceWeak.get().testBinder.onCountDownListener.onOpenWarning(
                    "服务器通信异常", true);

            GlobalThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    serviceWeak.get().sendPicToServer(
                            serviceWeak.get().currentTestImage.getImageData());
                }
            });

        }

        /**
         * Same 2-second resend as the other failures, but the warning is raised with false as its
         * second argument.
         */
        @Override
        public void onNetWorkException() {
            serviceWeak.get().testBinder.onCountDownListener.onOpenWarning(
                    "网络连接不可用，请检查网络设置", false);

            GlobalThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    serviceWeak.get().sendPicToServer(
                            serviceWeak.get().currentTestImage.getImageData());
                }
            });

        }

    }

    /**
     * Builds the completion notification, which opens TestFinishResultActivity. The title and text
     * come from the processed results, or a retest prompt when bean is null.
     */
    private void sendNotification(TestResultProcessBean bean, int code) {
        CurrentPeriodTestDataService currentTestService = new CurrentPeriodTestDataService(
                CountDownTestingService.this);
        // 通知
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        Intent resultIntent = null;
        try {
            resultIntent = new Intent(this, Class
                    .forName(TestFinishResultActivity.class.getName()));
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }

        String contentText = "";
        String tickerText = "";
        List<TestDataResult> testDataResultList = null;
        // Result details are shown only when both result lists are present; otherwise the title
        // asks for an immediate retest, and the activity receives a null data list.
        if (bean != null && bean.getTestDataResultList() != null
                && bean.getTestPlanResultList() != null) {
            testDataResultList = bean.getTestDataResultList();

            TestDataResult testDataResult = null;
            BaseReagent reagent = null;
            if (testDataResultList != null && testDataResultList.size() > 0) {
                testDataResult = testDataResultList.get(0);
            }
            if (testDataResult != null) {
                reagent = testDataResult.getReagentBaseReagent();
                tickerText = reagent.getReagentTitle() + " 测试完毕";
            }
            // Milk reagents get no follow-up text. FSH asks for an immediate follow-up test, and
            // any other reagent shows the next planned time for its own test type.
            if (reagent != null
                    && (reagent.getReagentEnName().equals("sy_cal")
                    || reagent.getReagentEnName().equals(
                    "sy_protein") || reagent.getReagentEnName()
                    .equals("sy_fat"))) {
                // 母乳分析不提示下次测试时间
            } else if (reagent != null
                    && reagent.getReagentEnName().equals("FSH")) {
                contentText = "请立即进行1D测试";
            } else if (testDataResult != null) {
                // Looks up the next plan for the test type of the stored stage; if there is none,
                // the content text stays empty.
                TestPlanResult nextPlanResult = currentTestService
                        .getNextTestPlanResult(testDataResult
                                .getStorgeTestDataStage().getBaseTestType());
                if (nextPlanResult != null) {
                    contentText = "下次测试时间："
                            + TimeUtil.getDataTime(nextPlanResult
                            .getPlanTime());
                }
            }

        } else {
            tickerText = "请立即重新测试";

        }

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        // The activity's data is built from testType, the data list (null on a retest) and the
        // code; the bean adds the server comment and the reagent data.
        TestFinishVo testResultVo = currentTestService.buildTestFinishVo(
                testType, testDataResultList, code);
        if (bean != null) {
            testResultVo.setComment(bean.getComment());
            testResultVo.setReagentResponse(bean.getReagentResponse());
        }
        bundle.putSerializable("testFinishVo", testResultVo);
        resultIntent.putExtras(bundle);

        // The request code and the notify id are both R.string.app_name, so each new notification
        // replaces the last and FLAG_UPDATE_CURRENT refreshes the extras of the pending intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                R.string.app_name, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = builder.setContentTitle(tickerText)
                .setContentText(contentText).setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .setWhen(TimeUtil.getCurrentTime()).getNotification();
        notification.icon = R.mipmap.ic_launcher;
        notification.tickerText = tickerText;
        notification.defaults = Notification.DEFAULT_SOUND;
        // 点击后自动清除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        nm.notify(R.string.app_name, notification);
    }

    /**
     * Same construction as sendNotification, but only the data list is required and the content
     * text is always empty, so no next-test time is shown.
     */
    private void sendNotificationMilk(TestResultProcessBean bean, int code) {
        CurrentPeriodTestDataService currentTestService = new CurrentPeriodTestDataService(
                CountDownTestingService.this);
        // 通知
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        Intent resultIntent = null;
        try {
            resultIntent = new Intent(this, Class
                    .forName(TestFinishResultActivity.class.getName()));
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }

        String contentText = "";
        String tickerText = "";
        List<TestDataResult> testDataResultList = null;
        if (bean != null && bean.getTestDataResultList() != null) {
            testDataResultList = bean.getTestDataResultList();
            TestDataResult testDataResult = null;
            if (testDataResultList != null && testDataResultList.size() > 0) {
                testDataResult = testDataResultList.get(0);
            }
            if (testDataResult != null) {
                BaseReagent reagent = testDataResult.getReagentBaseReagent();
                tickerText = reagent.getReagentTitle() + " 测试完毕";
            }
        } else {
            tickerText = "请立即重新测试";

        }

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        TestFinishVo testResultVo = currentTestService.buildTestFinishVo(
                testType, testDataResultList, code);
        if (bean != null) {
            testResultVo.setComment(bean.getComment());
            testResultVo.setReagentResponse(bean.getReagentResponse());
        }
        bundle.putSerializable("testFinishVo", testResultVo);
        resultIntent.putExtras(bundle);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                R.string.app_name, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = builder.setContentTitle(tickerText)
                .setContentText(contentText).setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .setWhen(TimeUtil.getCurrentTime()).getNotification();
        notification.icon = R.mipmap.ic_launcher;
        notification.tickerText = tickerText;
        notification.defaults = Notification.DEFAULT_SOUND;
        // 点击后自动清除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        nm.notify(R.string.app_name, notification);
    }

    /**
     * 发送提醒信息
     */
    private void sendAlarm() {
        // Uses the no-argument overload of getNextTestPlanResult, so the alarm follows the next
        // plan across test types.
        CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(
                this);
        TestPlanResult mTestPlanResult = currentPeriodTestDataService
                .getNextTestPlanResult();
        Timestamp planTime = null;
        if (mTestPlanResult != null) {
            planTime = mTestPlanResult.getPlanTime();
        }

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction(com.velnodor.suregna.framework.utils.NotificationUtil.NOTIFICATION_ACTION);
        // The fixed request code and FLAG_UPDATE_CURRENT yield the same pending intent each time,
        // so setting the alarm replaces any earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Without a next plan time no alarm is set, and an earlier alarm stays in place.
        if (planTime != null) {
            // AppConfig.ALARM_TIME is multiplied by 1000 before subtraction; for example, 600
            // moves the trigger 600000 earlier than the plan time.
            long triggerAtTime = (TimeUtil.getDataTimeToLong(planTime) - AppConfig.ALARM_TIME * 1000);
            LogUtil.i(TAG, "提醒时间:" + TimeUtil.getDateTime(triggerAtTime));
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime,
                    pendingIntent);
        }
    }

    /**
     * 停止服务
     */
    private void finish() {
        // isStop is set first so that pending upload retries and heartbeat polls stop. The
        // Bluetooth callback is then removed, and stopSelf ends the started service.
        isStop = true;
        btProcess.removeCallback();
        stopSelf();
    }

    /**
     * The only interface for the bound activity: it registers the listener, starts the test,
     * forces the photo step early and stops the test.
     */
    public class TestBinder extends Binder {
        /**
         * Most paths call this listener without a null check, so it must be registered before
         * startTest.
         */
        private TestPrepareAndDoingActivity.OnCountDownListener onCountDownListener;

        /**
         * 立即开始测试
         *
         * @return 1：仍在等待批次号 0：重复启动 2：开始检测
         */
        public int startTestNow() {
            // Return codes in order: 1 while the barcode is unknown, 0 once the photo step has
            // begun, otherwise 2 after the photo step is queued.
            if (isBarcodeGot == false) {
                return 1;
            }
            if (testStep > STEP_FIRST) {
                return 0;
            }
            // Removing the countdown first stops it from calling startTestNow a second time; the
            // photo step then runs on the handler thread.
            mHandler.removeCallbacks(CountDownRunnable);
            mHandler.sendEmptyMessage(MSG_START_PHOTO);
            return 2;
        }

        /**
         * 初始化检测 根据配置文件决定
         *
         * @return 是否已有试剂信息
         */
        public boolean startTest() {
            // Without reagent data there is no reaction time or exposure, so the start is refused.
            if (mReagentResponse == null) {
                return false;
            }
            mHandler.sendEmptyMessage(MSG_TEST_START);
            return true;
        }

        /**
         * 注册监听事件
         *
         * @param listener
         */
        public void setOnCountDownListener(
                TestPrepareAndDoingActivity.OnCountDownListener listener) {
            onCountDownListener = listener;
        }

        /**
         * 停止检测
         */
        public void stopTest() {
            // Clears every pending handler message, including the countdown and a queued photo
            // step, then detaches from Bluetooth and blocks further uploads. Unlike finish, it
            // does not call stopSelf.
            mHandler.removeCallbacksAndMessages(null);
            btProcess.removeCallback();
            isStop = true;
        }
    }
}

/*
 * Runs one test session as a singleton remote service. startTest loads the stored test record and,
 * going by its saved status, either starts a once-a-second elapsed-time ticker or goes straight to
 * fetching results. All steps run as messages on a main-looper Handler, which shares fields
 * (testStatus, testRecord and image download progress) with worker threads, BLE callbacks and HTTP
 * callbacks. When the test time runs out, status 13 starts two paths side by side: polling the
 * server every five seconds while it reports "ongoing", and, for devices that isBle accepts,
 * pulling an image over BLE in CRC-checked blocks and then uploading it. stop() drops every
 * pending message and, for an unfinished record, stops the test plan and clears the stored record.
 */
package com.velnodor.suregna.test;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.Culab;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.mode.TestStatusResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.image.ImageInfo;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.db.entity.UserInfo;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import velnodor.suregna.test.IOnBleDownload;
import velnodor.suregna.test.IOnTimer;
import velnodor.suregna.test.ITestManagerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import org.xutils.common.Callback;

/**
 * Remote clients call the ITestManagerService methods on binder threads, while every message this
 * object queues is processed here on the main thread through Handler.Callback.
 */
public class TestManagerServiceImpl extends ITestManagerService.Stub implements Handler.Callback {

    /**
     * Created on the first getInstance call and then reused for the process.
     */
    private static TestManagerServiceImpl _instance;
    private final String TAG = this.getClass().getSimpleName();

    private TestRecord testRecord;
    /**
     * Starts at 10, and stopTest resets it to 10. checkTestRecord copies 11, 12 or 13 from the
     * record, finishTest sets 14 after a successful result, and finishTestNone sets 15 when no
     * usable result arrived. getTestStatus reports it to clients.
     */
    private int testStatus = 10;
    /**
     * While true, handleMessage consumes and ignores every message. stop sets it, and startTest
     * and startTimer clear it.
     */
    private boolean isStopTest = false;
    /**
     * Both checkTestRecord and TimerRunnable can send MSG_GetResult. This flag makes preGetResult
     * run at most once per startTest, so HTTP polling and the BLE image path are not started
     * twice.
     */
    private boolean isTestGettingResult = false;
    private Handler mHandler;
    private IOnTimer mIOnTimer;
    private IOnBleDownload mIOnBleDownload;


    /**
     * The null check is repeated inside the lock so two threads racing on the first call still
     * create just one instance.
     */
    public static TestManagerServiceImpl getInstance() {
        if (_instance == null) {
            synchronized (TestManagerServiceImpl.class) {
                if (_instance == null) {
                    _instance = new TestManagerServiceImpl();
                }
            }
        }
        return _instance;
    }


    /**
     * The codes start at 101. Each case in handleMessage below names which step its code drives.
     */
    private final int MSG_NONE = 100;
    private final int MSG_StartTimer = MSG_NONE + 1;
    private final int MSG_GetResult = MSG_NONE + 2;
    private final int MSG_CheckTestRecord = MSG_NONE + 3;
    private final int MSG_Task = MSG_NONE + 4;
    private final int MSG_GetResult_Http = MSG_NONE + 5;
    private final int MSG_BLE_START_GET_IMAGE = MSG_NONE + 6;
    private final int MSG_BLE_START_GET_IMAGE_FILE = MSG_NONE + 7;
    private final int MSG_BLE_UPLOAD_IMAGE = MSG_NONE + 8;

    private TestManagerServiceImpl() {
        // Binding to the main looper means every message runs one at a time on the main thread,
        // whichever thread sends it.
        mHandler = new Handler(Looper.getMainLooper(), this);
        mImageDownloadManager = ImageDownloadManager.getInstance();
        bleClientImpl = BleClientImpl.getInstance();
    }


    /**
     * Maps the stored status to its next step: 11 sends MSG_Task, 12 sends MSG_StartTimer (both
     * start the ticker) and 13 sends MSG_GetResult. A null or empty record, or any other status,
     * returns false without scheduling anything, and startTest hands that value back to the
     * caller. Example: a stored status of 12 sets testStatus to 12, and the timer starts one
     * second later.
     */
    private boolean checkTestRecord() {
        if (testRecord == null || testRecord.isEmpty()) {
            return false;
        }
        Log.e(TAG, "checkTestRecord: " + testRecord.getRecordTestStatus());
        if (testRecord.getRecordTestStatus() == 11) {
            testStatus = 11;
            mHandler.sendEmptyMessage(MSG_Task);
        } else if (testRecord.getRecordTestStatus() == 12) {
            testStatus = 12;
            mHandler.sendEmptyMessage(MSG_StartTimer);
        } else if (testRecord.getRecordTestStatus() == 13) {
            testStatus = 13;
            mHandler.sendEmptyMessage(MSG_GetResult);
        } else {
            return false;
        }

        return true;

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that were queued or posted from callbacks after stop() are swallowed here, so
        // pending retry loops die out.
        if (isStopTest) {
            return true;
        }
        switch (msg.what) {

            // Uploads once the downloaded image has a path. Otherwise it goes back to asking the
            // device for the image length.
            case MSG_BLE_UPLOAD_IMAGE:
                if (imageinfo != null && imageinfo.getImagePath() != null) {
                    uploadTaskImage2Server(new File(imageinfo.getImagePath()), 200);
                } else {
                    //发送一个请求获取图片消息
                    mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
                }

                break;
            case MSG_BLE_START_GET_IMAGE_FILE:
                // Only one block request may be in flight. The flag is cleared by CheckImageFile
                // when it ends, or by any branch below that does not start a request.
                if (isGettingImage) {
                    break;
                }
                isGettingImage = true;

                // When the download manager has no current image info, the whole length request is
                // repeated after five seconds.
                imageinfo = mImageDownloadManager.getImageInfo();
                if (imageinfo == null) {
                    isGettingImage = false;
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 5 * 1000);
                    break;
                }
                gotSize = imageinfo.getSavedLength();
                Log.e(TAG, "imageinfo: " + gotSize + "|" + fileLength);

                // Asks for at most blockSize bytes and trims the last block to what remains.
                // Example: fileLength 10000, gotSize 8192 and blockSize 4096 give tryLength 1808.
                if (gotSize < fileLength) {

                    int tryLength = blockSize;
                    if (gotSize + tryLength > fileLength) {
                        tryLength = fileLength - gotSize;
                    }
                    if (mIOnBleDownload != null) {
                        try {
                            // Integer division gives whole percent. Example: 8192 * 100 / 10000
                            // reports 81.
                            mIOnBleDownload.onPrecent(gotSize * 100 / fileLength);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // acquire gates exclusive use of the BLE client. Once it succeeds,
                        // getImageData's early returns or CheckImageFile release it. A failed
                        // acquire or a RemoteException retries the same block after two seconds.
                        if (bleClientImpl.acquire()) {
                            getImageData(tryLength);
                        } else {
                            isGettingImage = false;
                            Log.e(TAG, "handleMessage: MSG_BLE_START_GET_IMAGE_FILE acquire false");
                            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE_FILE, 2 * 1000);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(TAG, "handleMessage: MSG_BLE_START_GET_IMAGE_FILE " + e.getMessage());
                        isGettingImage = false;
                        mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE_FILE, 2 * 1000);
                    }

                } else {
                    // Every byte has been saved, so the image moves on to upload.
                    isGettingImage = false;
                    mHandler.sendEmptyMessage(MSG_BLE_UPLOAD_IMAGE);
                }
                break;
            case MSG_BLE_START_GET_IMAGE:
                // The image path only runs in the result phase. Once testStatus leaves 13, the
                // length request loop stops rescheduling itself.
                if (testStatus == 13) {
                    doGetImageLength();
                }

                break;
            case MSG_CheckTestRecord:
                checkTestRecord();

                break;
            case MSG_GetResult_Http:
                getResultFromServer();
                break;
            case MSG_GetResult:
                // The guard is set before preGetResult so a second MSG_GetResult that arrives
                // later is ignored.
                if (!isTestGettingResult) {
                    isTestGettingResult = true;
                    preGetResult();
                }
                break;
            case MSG_StartTimer:
                // MSG_StartTimer and MSG_Task both start the same ticker one second from now.
                mHandler.postDelayed(TimerRunnable, 1000);
                break;
            case MSG_Task:
                mHandler.postDelayed(TimerRunnable, 1000);

                break;

        }
        return false;
    }

    @Override
    public boolean stop() throws RemoteException {
        // The flag is set before the queue is cleared, so callbacks still in flight that post new
        // messages have them dropped when they are handled.
        isStopTest = true;
        mHandler.removeCallbacksAndMessages(null);
        // A stored status below 14 means no result was finished, so the test plan is stopped and
        // the stored record is cleared.
        if (testRecord != null && testRecord.getRecordTestStatus() < 14) {
            stopTest();
        }

        return true;
    }

    @Override
    public boolean startTest() throws RemoteException {
        // Clears stale messages and the result guard, then reloads the stored record, so a restart
        // resumes from whatever status was saved.
        mHandler.removeCallbacksAndMessages(null);
        isStopTest = false;
        isTestGettingResult = false;
        testRecord = TestRecordManager.getTestRecord();
        return checkTestRecord();

    }


    @Override
    public boolean startTimer() throws RemoteException {
        // Only clears the stop flag. It does not schedule the ticker.
        isStopTest = false;
        return true;
    }


    @Override
    public int getTestStatus() throws RemoteException {
        return testStatus;
    }

    @Override
    public void setOnTimerListener(IOnTimer onTimer) throws RemoteException {
        mIOnTimer = onTimer;
    }

    @Override
    public void setOnImageDownload(IOnBleDownload onImageDownload) throws RemoteException {
        mIOnBleDownload = onImageDownload;
    }

    /**
     * Computes whole seconds elapsed since getStartTestTime (in milliseconds), reports them as
     * minutes and seconds, and reposts itself every second. Once the elapsed time reaches
     * getTotalTestTime, compared as seconds, it saves status 13 and sends MSG_GetResult. Example:
     * 754 seconds elapsed is reported as 12:34. A null record stops the ticker without reposting.
     */
    private Runnable TimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (testRecord != null) {
                long time = testRecord.getStartTestTime();
                Date date = new Date();
                long current = date.getTime();
                long subTime = (current - time) / 1000;
                Log.e(TAG, "run: " + subTime + "|" + testRecord.getTotalTestTime());
                int minute = (int) (subTime / 60);
                int second = (int) (subTime % 60);
                Log.e(TAG, "run: " + minute + ":" + second);
                if (mIOnTimer != null) {
                    try {
                        mIOnTimer.onTimeChange(minute, second);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (subTime >= testRecord.getTotalTestTime()) {
                    testStatus = 13;
                    testRecord.setRecordTestStatus(13);
                    TestRecordManager.setTestRecord(testRecord);
                    mHandler.sendEmptyMessage(MSG_GetResult);

                } else {
                    mHandler.postDelayed(this, 1000);
                }

            }


        }
    };


    /**
     * Returns true only when the server-side device has the WIFI connection type and sub-type 1. A
     * missing device returns false, which skips the BLE image path.
     */
    private boolean isBle() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer == null) {
            return false;
        }

        if (deviceFromServer.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI
                && deviceFromServer.getDeviceSubConnType() == 1) {
            return true;
        }
        return false;

    }


    /**
     * Saves status 11 on the record.
     */
    private void preUploadTask() {
        testRecord.setRecordTestStatus(11);
        TestRecordManager.setTestRecord(testRecord);
        isBle();
    }

    /**
     * Saves status 13 before branching, so a restart resumes in the result phase. HTTP polling
     * always starts, and the BLE image request starts first for devices that isBle accepts.
     */
    private void preGetResult() {
        testRecord.setRecordTestStatus(13);
        TestRecordManager.setTestRecord(testRecord);
        if (isBle()) {
            if (mImageDownloadManager == null) {
                mImageDownloadManager = ImageDownloadManager.getInstance();
            }

            mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
        }
        Log.e(TAG, "preGetResult: ");
        mHandler.sendEmptyMessage(MSG_GetResult_Http);
    }

    //获取测试状态
    private void getResultFromServer() {
        // Without a task token nothing is requested and no retry is scheduled.
        if (testRecord == null || testRecord.getTaskTokenResponse() == null) {
            return;
        }
        Log.e(TAG, "getResultFromServer: ");
        HttpClient4Server.getTestStatus(BaseApplication.getHeader(), testRecord.getTaskTokenResponse().getToken(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getResultFromServer ：getTestStatus：onSuccess:" + result);
                try {
                    TestStatusResult testStatus = JSON.parseObject(result, TestStatusResult.class);
                    // Code 200 with "ongoing" polls again after five seconds. "done", whatever the
                    // code, saves the result. Any other status ends polling. A parse failure or a
                    // null field throws into the catch below, which also retries.
                    if (testStatus.getCode() == 200 && testStatus.getData().getStatus().equals("ongoing")) {
                        mHandler.sendEmptyMessageDelayed(MSG_GetResult_Http, 5 * 1000);

                    } else if (testStatus.getData().getStatus().equals("done")) {
                        synchronized (this) {
                            List<TestResultResponse> testResultResponseList = testStatus.getTestResult();
                            doSaveResult(testResultResponseList);
                        }
                    }

                } catch (Exception e) {
                    e.fillInStackTrace();
                    mHandler.sendEmptyMessageDelayed(MSG_GetResult_Http, 5 * 1000);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "getResultFromServer ：getTestStatus：onError:" + ex.toString());
                // Network errors retry every five seconds. The isStopTest check in handleMessage
                // ends the loop after stop().
                mHandler.sendEmptyMessageDelayed(MSG_GetResult_Http, 5 * 1000);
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
     * The first entry with a paper type or display info decides the outcome, and the whole list is
     * stored once. A null or empty list counts as a failed test and ends with status 15.
     */
    private void doSaveResult(List<TestResultResponse> testResultResponseList) {
        // The whole list is wrapped once and handed to the result processors, whichever entry
        // triggers them.
        UploadPictureResponse uploadPictureResponse = new UploadPictureResponse();
        uploadPictureResponse.setTestResult(testResultResponseList);
        if (testResultResponseList != null && testResultResponseList.size() > 0) {
            for (TestResultResponse testResultResponse : testResultResponseList) {
                int code = testResultResponse.getCode();


                String type = testResultResponse.getTestPaper();
                // After status 15 is set, the loop continues, so a later entry that has data can
                // still be processed.
                if (type == null && testResultResponse.getShowInfo() == null) {
                    //测试失败
                    List<TestPlanResult> testPlanResultList = new ArrayList<>();
                    testPlanResultList.add(testRecord.getTestPlanResult());
                    TestDatabaseManager.getTestingService().stopTest(testPlanResultList);
                    finishTestNone();
                    continue;
                }

                // For these codes the plan is marked for a retest, a notification and finishTest
                // are sent with no process bean, and the sync runs on the thread pool, which then
                // sets status 14.
                if (500 == code || 501 == code || 502 == code || 504 == code) {
                    LogUtil.i(TAG, "测试完成，重新测试！！");
                    TestDatabaseManager.getSyncService().processReTest(testRecord.getTestPlanResult());
                    TestDatabaseManager.sendNotification(null, code, testRecord.getTestType());
                    TestDatabaseManager.finishTest(null, code, testRecord.getTestType());
                    GlobalThreadPoolUtil.execute(syncThreadRunnable);
                } else if (201 == code) {
                    LogUtil.i(TAG, "测试完成，重新测试！！并传递错误信息");
                    TestResultProcessBean processBean = new TestResultProcessBean();
                    processBean.setComment(testResultResponse.getComment());
                    TestDatabaseManager.getSyncService().processReTest(testRecord.getTestPlanResult());
                    TestDatabaseManager.sendNotification(processBean, code, testRecord.getTestType());
                    TestDatabaseManager.finishTest(null, code, testRecord.getTestType());
                    GlobalThreadPoolUtil.execute(syncThreadRunnable);
                } else if (301 == code && "embryo".equals(testRecord.getTestType().getTestTypeEnName())) {
                    //胚胎异常
                    TestDatabaseManager.getSyncService().processReTest(testRecord.getTestPlanResult(), true);
                    // Reached for code 301 when the test type's English name is "embryo". The
                    // retest call passes true.
                    TestDatabaseManager.sendNotification(null, code, testRecord.getTestType());
                    TestDatabaseManager.finishTest(null, code, testRecord.getTestType());
                    GlobalThreadPoolUtil.execute(syncThreadRunnable);
                } else {
                    // These three paper types go to the milk processor, and every other type goes
                    // to the woman processor. Both send notification code 300 while finishTest
                    // receives the entry's own code, and both attach the record's reagent response
                    // when a bean is returned.
                    if ("sy_fat".equals(type) || "sy_cal".equals(type) || "sy_protein".equals(type)) {


                        TestResultProcessBean processBean = TestDatabaseManager.getSyncService().processTestResultMilk(testRecord.getTestPlanResult(), uploadPictureResponse);

                        if (processBean != null) {
                            processBean.setReagentResponse(testRecord.getReagentResponse());
                        }

                        LogUtil.i(TAG, "一次测试完成-母乳分析，成功！！");
                        TestDatabaseManager.sendAlarm();
                        TestDatabaseManager.sendNotificationMilk(processBean, 300, testRecord.getTestType());
                        TestDatabaseManager.finishTest(processBean, code, testRecord.getTestType());
                        GlobalThreadPoolUtil.execute(syncThreadRunnable);
                    } else {
                        TestResultProcessBean processBean = TestDatabaseManager.getSyncService().processTestResultWoman(testRecord.getTestPlanResult(), uploadPictureResponse);
                        LogUtil.i(TAG, "一次测试完成，成功！！");
                        Log.e(TAG, "doSaveResult: " + processBean);

                        if (processBean != null) {
                            processBean.setReagentResponse(testRecord.getReagentResponse());
                        }
                        TestDatabaseManager.sendAlarm();
                        TestDatabaseManager.sendNotification(processBean, 300, testRecord.getTestType());
                        TestDatabaseManager.finishTest(processBean, code, testRecord.getTestType());
                        GlobalThreadPoolUtil.execute(syncThreadRunnable);
                    }
                }
                // Stops after the first entry that gets past the null check.
                break;
            }
        } else {
            //测试失败
            List<TestPlanResult> testPlanResultList = new ArrayList<>();
            testPlanResultList.add(testRecord.getTestPlanResult());
            TestDatabaseManager.getTestingService().stopTest(testPlanResultList);
            finishTestNone();
        }
    }


    /**
     * Requires a non-null testRecord. stop() calls it only after checking this. It clears both
     * stored record and result and resets testStatus to 10.
     */
    private void stopTest() {
        List<TestPlanResult> testPlanResultList = new ArrayList<>();
        testPlanResultList.add(testRecord.getTestPlanResult());
        TestDatabaseManager.getTestingService().stopTest(testPlanResultList);
        TestRecordManager.clearTestRecord();
        TestRecordManager.clearTestResult();
        testRecord = null;
        testStatus = 10;
    }

    /**
     * Runs on a worker thread through syncThreadRunnable. Taking a local copy means a stop() that
     * nulls the field between the check and its use cannot cause a null dereference.
     */
    private void finishTest() {
        TestRecord record = testRecord;
        if (record == null) {
            return;
        }
        record.setRecordTestStatus(14);
        TestRecordManager.setTestRecord(record);
        testStatus = 14;
    }

    /**
     * Requires a non-null testRecord. Its only callers are in doSaveResult, which already uses the
     * record.
     */
    private void finishTestNone() {
        testRecord.setRecordTestStatus(15);
        TestRecordManager.setTestRecord(testRecord);
        testStatus = 15;
    }

    /**
     * Runs on the global thread pool so the sync does not block the main thread. finishTest then
     * sets status 14 whether or not syncTestPlan reported success.
     */
    private Runnable syncThreadRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isOk = TestDatabaseManager.syncTestPlan();
            Log.e(TAG, "run: " + isOk);
            finishTest();
        }
    };


    //BLE

    private BleClientImpl bleClientImpl;

    /**
     * A missing client, a failed acquire or a RemoteException all retry the length request after
     * five seconds.
     */
    private void doGetImageLength() {
        if (bleClientImpl == null) {
            bleClientImpl = BleClientImpl.getInstance();
        }
        if (bleClientImpl == null) {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 5000);
            return;
        }

        boolean isSuccess = false;
        try {
            isSuccess = bleClientImpl.acquire();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (isSuccess) {
            doGetImageLengthBle();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 5000);
        }


    }

    /**
     * Volatile because the BLE notify callback writes it and the CheckImageLength thread polls it.
     */
    private volatile byte[] valueImageLength = null;

    /**
     * Expects the BLE client to be acquired. Each early return releases it, and on the send path
     * CheckImageLength releases it later. It clears the last reply, drops any earlier notify
     * subscription, writes the ASCII command "GETF", subscribes again and starts a five-second
     * wait thread. The status is checked again because it can change between queueing the message
     * and handling it.
     */
    private void doGetImageLengthBle() {
        valueImageLength = null;
        if (testStatus != 13) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (!BleManager.isUseful()) {
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2 * 1000);
            Log.e(TAG, "doGetImageLength:isUseful ");
            return;
        }
        bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
        bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), "GETF".getBytes(), new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
            }
        });
        bleClientImpl.getBluetoothClient().notify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                Log.e("BLEK", "onNotify: sss?");
                if (value != null && value.length > 0) {

                    for (int i = 0; i < value.length; i++) {
                        Log.e("BLEK", "onNotify:" + value[i]);
                    }
                }
                // Any reply is stored. CheckImageLength accepts only an 8-byte one.
                valueImageLength = value;
            }

            @Override
            public void onResponse(int code) {
                Log.e("BLEK", "onNotify:onResponse:" + code);
            }
        });
        new CheckImageLength().start();

    }

    /**
     * Set from the image info's total length after each length reply.
     */
    public int fileLength;

    /**
     * Bytes already saved. It advances only after a block passes its CRC check.
     */
    public int gotSize;
    /**
     * Largest block, in bytes, asked for in one request.
     */
    public int blockSize = 4 * 1024;
    private boolean isGettingImage = false;
    private byte[] fileResponse = null;
    private int responseLength = 0;
    /**
     * Volatile because the notify callback sets it and the CheckImageFile thread polls it.
     */
    private volatile boolean isGetImageDataOk = false;

    /**
     * Builds an 8-byte request made of the offset and then the length, each encoded by
     * Culab.intToBytes. The reply buffer has 4 more bytes than the data, for the trailing CRC.
     * Each early return releases the client and clears isGettingImage, because no CheckImageFile
     * thread is started to do so.
     */
    private void getImageData(int tryLength) {
        isGetImageDataOk = false;
        int offSet = gotSize;//已经保存的长度
        byte[] data = new byte[8];
        int i = tryLength;//将要发送的长度
        byte[] intByte = Culab.intToBytes(offSet);
        System.arraycopy(intByte, 0, data, 0, 4);
        byte[] intByte1 = Culab.intToBytes(i);
        System.arraycopy(intByte1, 0, data, 4, 4);
        fileResponse = new byte[tryLength + 4];
        responseLength = 0;
        if (testStatus != 13) {
            Log.e(TAG, "getImageData: 1 MSG_BLE_START_GET_IMAGE_FILE");
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            isGettingImage = false;
            return;
        }
        if (!BleManager.isUseful()) {
            Log.e(TAG, "getImageData: 2 MSG_BLE_START_GET_IMAGE_FILE");
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            isGettingImage = false;
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE_FILE, 2 * 1000);
            return;
        } else {
            Log.e(TAG, "getImageData: 000");
            bleClientImpl.getBluetoothClient().unnotify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {

                }
            });
            bleClientImpl.getBluetoothClient().write(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), data, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
            bleClientImpl.getBluetoothClient().notify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                boolean isLog = true;

                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {
                    // Notify chunks are appended until the buffer fills exactly. The anonymous
                    // callback's isLog logs only the first chunk.
                    if (responseLength + value.length < tryLength + 4) {
                        System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                        responseLength += value.length;
                        if (isLog) {
                            isLog = false;
                            Log.e(TAG, "getImageData: 111");
                        }
                    } else if (responseLength + value.length == tryLength + 4) {
                        Log.e(TAG, "getImageData:  MSG_BLE_START_GET_IMAGE_FILE ====");
                        System.arraycopy(value, 0, fileResponse, responseLength, value.length);
                        responseLength += value.length;
                        // the last 4 bytes carry the CRC32 of the block
                        CRC32 crc32 = new CRC32();
                        crc32.update(fileResponse, 0, tryLength);
                        long crc = crc32.getValue();
                        long fileCrc = Culab.bytesToInt(fileResponse, tryLength);

                        if ((int) crc == (int) fileCrc) {
                            gotSize += tryLength;
                            mImageDownloadManager.saveImage(fileResponse, tryLength);
                        }
                        responseLength = 0;
                        isGetImageDataOk = true;
                    } else {
                        Log.e(TAG, "getImageData:  MSG_BLE_START_GET_IMAGE_FILE >>>>");
                        isGetImageDataOk = true;
                    }
                }

                @Override
                public void onResponse(int code) {
                }
            });

        }
        // Waits up to 20 seconds for the block. Reached only after the request has been sent.
        new CheckImageFile().start();
    }

    /**
     * Polls every 50 ms for up to five seconds. Bytes 4 to 7 of an 8-byte reply form a
     * little-endian length, and bytes 0 to 3 are ignored. Example: bytes 4 to 7 equal to 0x10,
     * 0x27, 0, 0 give 10000. A length of zero or less keeps it waiting. Its messages go to the
     * main-looper handler, so the next step runs on the main thread.
     */
    private class CheckImageLength extends Thread {

        @Override
        public void run() {
            super.run();
            Date date = new Date();
            long curent = date.getTime();
            while (true) {
                Date now = new Date();
                if (now.getTime() - curent >= 5 * 1000) {
                    break;
                }
                if (valueImageLength != null && valueImageLength.length == 8) {
                    int length = (valueImageLength[4] & 0xFF) |
                            (valueImageLength[5] & 0xFF) << 8 |
                            (valueImageLength[6] & 0xFF) << 16 |
                            (valueImageLength[7] & 0xFF) << 24;
                    if (length > 0) {
                        Log.e(TAG, "run: " + length);
                        try {
                            bleClientImpl.release();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // Passes the task token and the reported length to the download manager.
                        // When image info comes back, the first block request is sent, otherwise
                        // the length request is retried after two seconds.
                        imageinfo = mImageDownloadManager.getImageInfo(testRecord.getTaskTokenResponse().getToken(), length);
                        if (imageinfo != null) {
                            fileLength = imageinfo.getTotalLength();
                            mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE_FILE);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2 * 1000);
                        }
                        return;
                    }
                }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // On timeout the client is released and the length request is retried after two
            // seconds.
            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2 * 1000);
        }
    }

    /**
     * Whether the block was saved, failed its CRC check or timed out, it releases the client and
     * sends MSG_BLE_START_GET_IMAGE. That message asks for the length again before the next block,
     * so each block costs a fresh length round trip.
     */
    private class CheckImageFile extends Thread {

        @Override
        public void run() {
            super.run();
            Date date = new Date();
            long curent = date.getTime();
            while (true) {
                Date now = new Date();
                if (now.getTime() - curent >= 20 * 1000) {
                    break;
                }
                if (!isGetImageDataOk) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "run: MSG_BLE_START_GET_IMAGE_FILE true");
                    break;
                }
            }

            try {
                bleClientImpl.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "run: " + this.getId());
            Log.e(TAG, "run: MSG_BLE_START_GET_IMAGE_FILE end");
            isGettingImage = false;
            mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);

        }
    }

    /**
     * Runs the same sync-then-finish sequence as syncThreadRunnable, on its own thread.
     */
    private class SyncThread extends Thread {

        @Override
        public void run() {
            super.run();
            boolean isOk = TestDatabaseManager.syncTestPlan();
            Log.e(TAG, "run: " + isOk);
            finishTest();
        }
    }

    /**
     * Written both by the main thread and by the CheckImageLength thread.
     */
    private ImageInfo imageinfo ;
    private ImageDownloadManager mImageDownloadManager ;


    //上传图片
    private void uploadTaskImage2Server(File file, int type) {
        // Called from the handler with type 200. Success only logs, which ends the BLE path. An
        // error retries after five seconds through MSG_BLE_UPLOAD_IMAGE, which checks the image
        // path again first.
        LogUtil.i(TAG, "uploadTaskImage2Server:" + type);
        HttpClient4Server.uploadTaskImage(BaseApplication.getHeader(), testRecord.getTaskTokenResponse().getToken(), file, type, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e(TAG, "onSuccess: " + result);
                LogUtil.i(TAG, "uploadTaskImage2Server:" + result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mHandler.sendEmptyMessageDelayed(MSG_BLE_UPLOAD_IMAGE, 5 * 1000);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

}

/*
 * Runs one device test from start to finish. Everything runs through a handler on the main thread,
 * and stages advance by posting messages to it. A saved test record is resumed at the stage its
 * status says: a one-second timer runs until the test time is up. Then two chains start at once.
 * One pulls the captured image from the device over BLE in 2048-byte chunks and uploads it, or
 * uploads an error code instead. The other polls the server for the result and writes it to the
 * database. The failure counters and retry flag are shared by the BLE callbacks and decide when
 * the device is reconnected and when the download gives up. startTest must run first so that
 * testRecord is loaded, and stop clears everything queued on the handler.
 */
package com.velnodor.suregna.Esp32.test;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.blekit.BleKitCmdUtil;
import com.velnodor.suregna.blekit.bean.BleImageDataRequest;
import com.velnodor.suregna.blekit.bean.BleImageDataResult;
import com.velnodor.suregna.blekit.bean.BleImageLengthResult;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.mode.TestStatusResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.framework.utils.GlobalThreadPoolUtil;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.image.ImageInfo;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.test.TestDatabaseManager;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import velnodor.suregna.test.IOnBleDownload;
import velnodor.suregna.test.IOnTimer;
import velnodor.suregna.test.ITestManagerService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;

/**
 * Binder stub whose remote calls and handler messages share the fields below. handleMessage
 * returns true only while stopped and false on every other path.
 */
public class TestEsp32ManagerServiceImpl extends ITestManagerService.Stub implements Handler.Callback {
    /**
     * Single instance, created on the first getInstance call with double-checked locking.
     */
    private static TestEsp32ManagerServiceImpl _insetance;
    private final String TAG = getClass().getSimpleName();
    private IOnTimer mIOnTimer;
    private TestRecord testRecord;
    /**
     * Current stage, mirrored from the record. 10 means idle (the initial value, and what stopTest
     * sets), 11 testing, 12 timing, 13 fetching the result, 14 finished with a result, and 15
     * finished with no result.
     */
    private int testStatus = 10;
    /**
     * Set by stop and cleared by startTest and startTimer. While it is set, handleMessage drops
     * every message.
     */
    private boolean isStopTest = false;
    /**
     * Makes MSG_GetResult start preGetResult only once per startTest, because it is reset only
     * there.
     */
    private boolean isTestGettingResult = false;
    private ImageDownloadManager mImageDownloadManager;
    /**
     * Total length of the image being downloaded, set when the length query succeeds.
     */
    public int fileLength;
    private BleClientImpl bleClientImpl;

    //消息类型
    private final int MSG_NONE = 100;
    private final int MSG_StartTimer = 101;
    private final int MSG_GetResult = 102;
    private final int MSG_CheckTestRecord = 103;
    private final int MSG_Task = 104;
    private final int MSG_GetResult_Http = 105;
    private final int MSG_BLE_START_GET_IMAGE = 106;
    private final int MSG_BLE_START_GET_IMAGE_FILE = 107;
    private final int MSG_BLE_UPLOAD_IMAGE = 108;
    private final int MSG_BLE_CAMERA_ERROR = 109;
    private final int MSG_BLE_CAMERA_ERROR2 = 110;

    /**
     * Counts consecutive BLE failures. It is reset by a good length or chunk reply, by
     * restartDevice, and by the upload and error messages. The length step reconnects above 10 and
     * the chunk step above 20. Once isReTry is set, they give up above 5 and above 10.
     */
    private int getFileTimeoutCount = 0;
    /**
     * Set by restartDevice after a reconnect. It lowers the give-up thresholds, so a second round
     * of failures ends with code 303 instead of another reconnect.
     */
    private boolean isReTry = false;
    /**
     * Counts length replies whose result is 0, meaning no image is ready yet. More than 16 of them
     * end the download with code 303.
     */
    private int lengthResult0Count = 0;
    private ImageInfo imageinfo;
    /**
     * Bound to the main looper with this class as callback. All messages, TimerRunnable ticks and
     * sync follow-ups therefore run on the main thread.
     */
    private Handler mHandler;

    private TestEsp32ManagerServiceImpl() {
        mHandler = new Handler(Looper.getMainLooper(), this);
        mImageDownloadManager = ImageDownloadManager.getInstance();
        bleClientImpl = BleClientImpl.getInstance();
    }

    public static TestEsp32ManagerServiceImpl getInstance() {
        if (_insetance == null) {
            synchronized (TestEsp32ManagerServiceImpl.class) {
                if (_insetance == null) {
                    _insetance = new TestEsp32ManagerServiceImpl();
                }
            }
        }
        return _insetance;
    }

    /**
     * Maps the saved status to testStatus and posts the matching step. It returns false for a
     * missing or empty record, or for any status other than 11, 12 or 13, so the caller knows
     * nothing was started. Statuses 11 and 12 both lead into TimerRunnable after one second.
     */
    private boolean checkTestRecord() {
        //1、状态检验
        if (testRecord == null || testRecord.isEmpty()) return false;
        if (testRecord.getRecordTestStatus() == 11) {//正在进行测试
            testStatus = 11;
            mHandler.sendEmptyMessage(MSG_Task);
            return true;
        } else if (testRecord.getRecordTestStatus() == 12) {//该计时了
            testStatus = 12;
            mHandler.sendEmptyMessage(MSG_StartTimer);
            return true;
        } else if (testRecord.getRecordTestStatus() == 13) {//该取结果了
            testStatus = 13;
            mHandler.sendEmptyMessage(MSG_GetResult);
            return true;
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // stop already cleared the queue, but BLE and HTTP callbacks can still post later. Those
        // messages are dropped here.
        if (isStopTest) return true;

        switch (msg.what) {
            case MSG_NONE:

                break;
            case MSG_StartTimer:
                mHandler.postDelayed(TimerRunnable, 1000);
                break;
            case MSG_GetResult:
                // A second MSG_GetResult, for example from a repeated timer tick, does nothing
                // once the fetch has begun.
                if (!isTestGettingResult) {
                    isTestGettingResult = true;
                    LogUtil.i(TAG, "正在获取数据，开始获取数据");
                    preGetResult();
                }

                break;
            case MSG_CheckTestRecord:
                checkTestRecord();
                break;
            case MSG_Task:
                mHandler.postDelayed(TimerRunnable, 1000);
                break;
            case MSG_GetResult_Http:
                getResultFromServer();
                break;
            case MSG_BLE_START_GET_IMAGE:
                // The length query runs only in stage 13; in any other stage the message ends the
                // chain. Example: eleven failed length queries make getFileTimeoutCount 11, so
                // restartDevice reconnects and sets isReTry. Six more failures (count 6 > 5) then
                // post MSG_BLE_CAMERA_ERROR2, which uploads code 303.
                if (testStatus == 13) {
                    //重新获取结果
                    if ((getFileTimeoutCount > 5 && isReTry) || lengthResult0Count > 16) {
                        //通知结果处理
                        mHandler.sendEmptyMessage(MSG_BLE_CAMERA_ERROR2);

                    } else {
                        if (getFileTimeoutCount > 10) restartDevice(MSG_BLE_START_GET_IMAGE, 10000);
                        else doGetImageLength();
                    }

                }
                break;
            case MSG_BLE_START_GET_IMAGE_FILE:
                // Only one chunk request may be outstanding at a time. The flag is cleared by the
                // chunk callbacks and on each early exit below.
                if (isGettingImage) return false;//正在获取图片
                isGettingImage = true;

                //获取图片信息
                imageinfo = mImageDownloadManager.getImageInfo();
                if (imageinfo == null) {
                    isGettingImage = false;
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 5000);
                    return false;
                }

                // The chunk step tolerates more failures than the length step. Eleven failures
                // after a reconnect give up with 303. Before any reconnect, 21 failures trigger a
                // reconnect and a retry in 10 seconds.
                if (getFileTimeoutCount > 10 && isReTry) {
                    isGettingImage = false;
                    //通知结果处理
                    mHandler.sendEmptyMessage(MSG_BLE_CAMERA_ERROR2);


                } else {
                    if (getFileTimeoutCount > 20) {
                        isGettingImage = false;
                        restartDevice(MSG_BLE_START_GET_IMAGE_FILE, 10000);
                    } else {
                        downLoadImage();
                    }
                }

                break;
            case MSG_BLE_UPLOAD_IMAGE:
                // Counters are reset so the next download, or a retried upload, starts without
                // earlier failures counted against it.
                isReTry = false;
                getFileTimeoutCount = 0;
                lengthResult0Count = 0;
                //Upload Image Data 200
                if (imageinfo == null || imageinfo.getImagePath() == null) {
                    mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
                } else {
                    uploadTaskImage2Server(new File(imageinfo.getImagePath()), 200);
                }

                break;
            case MSG_BLE_CAMERA_ERROR:
                isReTry = false;
                getFileTimeoutCount = 0;
                lengthResult0Count = 0;
                //Camera Error 203
                uploadTaskNoImage2Server(203);
                break;
            case MSG_BLE_CAMERA_ERROR2:
                isReTry = false;
                getFileTimeoutCount = 0;
                lengthResult0Count = 0;
                //上传图片处理超时: code=303
                uploadTaskNoImage2Server(303);
                break;
        }

        return false;
    }

    /**
     * Resets both counters, marks a retry, and reconnects the device. It then re-posts the given
     * message after the delay, so the failed step starts again on the new connection.
     */
    private void restartDevice(int msg, int delay) {
        LogUtil.i(TAG, "restartDevice：" + msg);
        getFileTimeoutCount = 0;
        lengthResult0Count = 0;
        isReTry = true;
        //重新连接设备
        reConnect();
        mHandler.sendEmptyMessageDelayed(msg, delay);
    }

    /**
     * Stops and restarts the BLE client with the device number the application holds. If no device
     * is known, nothing is restarted, but restartDevice still re-posts its message.
     */
    private void reConnect() {
        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        if (deviceFromServer != null) {
            bleClientImpl.stop();
            bleClientImpl.start(deviceFromServer.getDeviceNo());
        }
    }

    /**
     * Ticks once per second. Elapsed time comes from the record's start time, not from counting
     * ticks, so late ticks do not drift. Example: a start 125,000 ms ago gives totalTime 125,
     * reported as 2 minutes 5 seconds.
     */
    private Runnable TimerRunnable = new Runnable() {
        @Override
        public void run() {
            // stopTest sets the record to null, which ends the tick loop.
            if (testRecord == null) return;

            long starttime = testRecord.getStartTestTime();
            long intervaltime = new Date().getTime() - starttime;
            long totalTime = intervaltime / 1000;

            int minutes = (int) (totalTime / 60);
            int seconds = (int) (totalTime % 60);

            if (mIOnTimer != null) {
                try {
                    mIOnTimer.onTimeChange(minutes, seconds);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // The comparison uses whole elapsed seconds. Status 13 is saved before the result is
            // requested, so a restart resumes at the fetch instead of timing again.
            if (totalTime >= testRecord.getTotalTestTime()) {//该取结果了
                testStatus = 13;
                testRecord.setRecordTestStatus(13);
                TestRecordManager.setTestRecord(testRecord);
                mHandler.sendEmptyMessage(MSG_GetResult);
            } else {//继续计时
                mHandler.postDelayed(this, 1000);
            }


        }
    };
    private IOnBleDownload mIOnBleDownload;
    /**
     * True while a chunk request is waiting for its reply.
     */
    private boolean isGettingImage = false;

    /**
     * Requests at most 2048 bytes from offset savedLength. Example: with total 5000 and saved
     * 4096, curCount is 904 and the progress is 81 percent. Once the saved length reaches the
     * total, the upload is posted. The handler checks that image info exists before calling this
     * method.
     */
    public void downLoadImage() {
        imageinfo = mImageDownloadManager.getImageInfo();
        int totalLength = imageinfo.getTotalLength();
        int savedLength = imageinfo.getSavedLength();

        LogUtil.i(TAG, "正在获取数据，开始获取图片数据：" + savedLength + "|" + totalLength);
        if (savedLength < totalLength) {

            int curCount = (savedLength + 2048 > totalLength) ? (totalLength - savedLength) : 2048;

            if (mIOnBleDownload != null) {
                try {
                    // Integer division rounds the percentage down, so 100 is never reported here.
                    // Completion is only logged.
                    int m = savedLength * 100 / totalLength;
                    mIOnBleDownload.onPrecent(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            getImageData(new BleImageDataRequest(savedLength, curCount));

        } else {
            isGettingImage = false;
            mHandler.sendEmptyMessage(MSG_BLE_UPLOAD_IMAGE);
            LogUtil.i(TAG, "正在获取数据，开始获取图片数据：100%");
        }
    }

    /**
     * Every reply clears isGettingImage and posts the next chunk pass. Result 200 saves the data
     * and resets the failure count, with the next pass after 500 ms. Any other result counts a
     * failure and saves nothing, so the next pass starts from whatever saved length the manager
     * reports. A transport error counts a failure and waits 2 seconds.
     */
    private void getImageData(BleImageDataRequest bleImageDataRequest) {
        BleKitCmdUtil.getImageData(bleImageDataRequest).safeSubscribe(new Observer<BleImageDataResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleImageDataResult bleImageDataResult) {
                isGettingImage = false;
                if (bleImageDataResult.getResult() == 200) {
                    getFileTimeoutCount = 0;
                    mImageDownloadManager.saveImage(bleImageDataResult.getData(), bleImageDataResult.getLength());
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE_FILE, 500);
                } else {
                    getFileTimeoutCount++;
                    LogUtil.e(TAG, "开始分包获取数据，失败：" + bleImageDataResult.getResult());
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE_FILE, 500);
                }

            }

            @Override
            public void onError(Throwable e) {
                getFileTimeoutCount++;
                LogUtil.i(TAG, "开始分包获取数据，超时");
                isGettingImage = false;
                mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE_FILE, 2000);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sets the stop flag and clears the queue. A record below status 14 is discarded through
     * stopTest; a finished record is left in place. It returns true in every case.
     */
    @Override
    public boolean stop() throws RemoteException {
        isStopTest = true;
        mHandler.removeCallbacksAndMessages(null);

        if (testRecord != null && testRecord.getRecordTestStatus() < 14) {
            stopTest();
        }

        return true;
    }

    /**
     * Clears pending work and both flags, then loads the saved record. Its result is whether
     * checkTestRecord started a stage.
     */
    @Override
    public boolean startTest() throws RemoteException {
        mHandler.removeCallbacksAndMessages(null);
        isStopTest = false;
        isTestGettingResult = false;
        testRecord = TestRecordManager.getTestRecord();
        return checkTestRecord();
    }

    /**
     * Only clears the stop flag and schedules nothing. Timing starts through startTest and a
     * record in status 11 or 12.
     */
    @Override
    public boolean startTimer() throws RemoteException {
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
    public void setOnImageDownload(IOnBleDownload imageDownload) throws RemoteException {
        mIOnBleDownload = imageDownload;
    }

    /**
     * Saves status 13, then starts two chains at once: the BLE image fetch and server result
     * polling.
     */
    private void preGetResult() {

        testRecord.setRecordTestStatus(13);
        TestRecordManager.setTestRecord(testRecord);
        if (mImageDownloadManager == null){
            mImageDownloadManager = ImageDownloadManager.getInstance();
        }
        mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE);
        mHandler.sendEmptyMessage(MSG_GetResult_Http);
    }

    /**
     * Polls the task status by token. Code 200 with "ongoing" polls again in 5 seconds, and "done"
     * saves the result. Any other status stops polling. A missing record or token ends polling
     * without a message.
     */
    private void getResultFromServer() {
        if (testRecord == null || testRecord.getTaskTokenResponse() == null) return;

        HttpClient4Server.getTestStatus(BaseApplication.getHeader(), testRecord.getTaskTokenResponse().getToken(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "getResultFromServer ：getTestStatus：onSuccess:" + result);
                try {
                    TestStatusResult testStatusResult = JSON.parseObject(result, TestStatusResult.class);
                    // A null data field throws inside the try block, so it is retried after 5
                    // seconds like a parse failure.
                    if (testStatusResult.getCode() == 200 && testStatusResult.getData().getStatus().equals("ongoing")) {
                        //服务端：正在进行中
                        mHandler.sendEmptyMessageDelayed(MSG_GetResult_Http, 5000);
                    } else if (testStatusResult.getData().getStatus().equals("done")) {
                        synchronized (this) {
                            List<TestResultResponse> testResultList = testStatusResult.getTestResult();
                            //修改本地测试表的记录
                            doSaveResult(testResultList);

                        }
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    mHandler.sendEmptyMessageDelayed(MSG_GetResult_Http, 5000);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "getResultFromServer ：getTestStatus：onError:" + ex.toString());
                mHandler.sendEmptyMessageDelayed(MSG_GetResult_Http, 5000);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The whole list is wrapped once so the milk and normal processors receive every entry. A null
     * or empty list closes the progress entry and sets status 15 without a sync.
     */
    private void doSaveResult(List<TestResultResponse> testResultList) {
        UploadPictureResponse uploadPictureResponse = new UploadPictureResponse();
        uploadPictureResponse.setTestResult(testResultList);

        if (testResultList == null || testResultList.size() <= 0){
            List<TestPlanResult> list = new ArrayList<>();
            list.add(testRecord.getTestPlanResult());
            TestDatabaseManager.getTestingService().stopTest(list);
            finishTestNone();
            return;
        }

        // The first entry decides the outcome, and the whole list is stored once. Codes 500, 501,
        // 502 and 504 mean retest, 201 means retest with a comment, and 301 on an embryo test
        // means retest with the extra flag. The paper names sy_fat, sy_cal and sy_protein are milk
        // results, and everything else is a normal result.
        for (TestResultResponse testResultResponse : testResultList) {
            int info_code = testResultResponse.getCode();
            String testPaper = testResultResponse.getTestPaper();

            // An entry with neither a paper name nor show info is treated like an empty result:
            // status 15 and no sync.
            if (testPaper == null && testResultResponse.getShowInfo() == null) {
                List<TestPlanResult> list = new ArrayList<>();
                list.add(testRecord.getTestPlanResult());
                TestDatabaseManager.getTestingService().stopTest(list);
                finishTestNone();
            } else if (500 == info_code || 501 == info_code || 502 == info_code || 504 == info_code) {//重新测试
                LogUtil.i(TAG, "测试完成，重新测试！！");
                //进行同步操作
                TestDatabaseManager.getSyncService().processReTest(testRecord.getTestPlanResult());
                // Retest paths pass a null result bean to the notification and to finishTest.
                // Status 14 is set later by doSyncThread.
                TestDatabaseManager.sendNotification(null, info_code, testRecord.getTestType());
                TestDatabaseManager.finishTest(null, info_code, testRecord.getTestType());
                doSyncThread();
            } else if (201 == info_code) {//重新测试
                LogUtil.i(TAG, "测试完成，重新测试！！并传递错误信息");
                TestResultProcessBean testResultProcessBean = new TestResultProcessBean();
                testResultProcessBean.setComment(testResultResponse.getComment());
                //进行同步操作
                TestDatabaseManager.getSyncService().processReTest(testRecord.getTestPlanResult());
                TestDatabaseManager.sendNotification(testResultProcessBean, info_code, testRecord.getTestType());
                TestDatabaseManager.finishTest(null, info_code, testRecord.getTestType());
                doSyncThread();
            } else if (301 == info_code && "embryo".equals(testRecord.getTestType().getTestTypeEnName())) {
                //进行同步操作
                TestDatabaseManager.getSyncService().processReTest(testRecord.getTestPlanResult(), true);
                TestDatabaseManager.sendNotification(null, info_code, testRecord.getTestType());
                TestDatabaseManager.finishTest(null, info_code, testRecord.getTestType());
                doSyncThread();
            } else { //sy_milk -> code = 300
                if ("sy_fat".equals(testPaper) //乳脂肪分析
                        || "sy_cal".equals(testPaper)
                        || "sy_protein".equals(testPaper)) {//乳类测试结果

                    // The processor may return null, so the reagent is attached only when there is
                    // a bean. The notification always uses code 300, while finishTest receives the
                    // server's code.
                    TestResultProcessBean testResultProcessBean = TestDatabaseManager.getSyncService().processTestResultMilk(testRecord.getTestPlanResult(), uploadPictureResponse);
                    if (testResultProcessBean != null) {
                        testResultProcessBean.setReagentResponse(testRecord.getReagentResponse());
                    }
                    LogUtil.i(TAG, "一次测试完成-母乳分析，成功！！");
                    TestDatabaseManager.sendAlarm();
                    TestDatabaseManager.sendNotificationMilk(testResultProcessBean, 300, testRecord.getTestType());
                    TestDatabaseManager.finishTest(testResultProcessBean, info_code, testRecord.getTestType());
                    doSyncThread();
                } else { //代表正常的测试结果
                    TestResultProcessBean testResultProcessBean = TestDatabaseManager.getSyncService().processTestResultWoman(testRecord.getTestPlanResult(),
                            uploadPictureResponse);
                    LogUtil.i(TAG, "一次测试完成，成功！！");

                    if (testResultProcessBean != null) {
                        testResultProcessBean.setReagentResponse(testRecord.getReagentResponse());
                    }
                    TestDatabaseManager.sendNotification(testResultProcessBean, 300, testRecord.getTestType());
                    //本次测试完成
                    TestDatabaseManager.finishTest(testResultProcessBean, info_code, testRecord.getTestType());
                    doSyncThread();

                }
            }
            break;
        }
    }

    /**
     * Closes the progress entry, clears the saved record and result, then drops the in-memory
     * record, so TimerRunnable and the sync follow-up stop. The caller must have checked that
     * testRecord is not null.
     */
    private void stopTest() {
        //1、关闭当前进度
        List<TestPlanResult> list = new ArrayList<>();
        list.add(testRecord.getTestPlanResult());
        TestDatabaseManager.getTestingService().stopTest(list);
        //2、清除测试记录
        TestRecordManager.clearTestRecord();
        //3、清除结果保存
        TestRecordManager.clearTestResult();
        testRecord = null;

        testStatus = 10;
    }


    /**
     * Status 14 is saved, so startTest no longer resumes this record and stop no longer discards
     * it.
     */
    private void finishTest() {
        TestDatabaseManager.sendAlarm();
        testRecord.setRecordTestStatus(14);
        TestRecordManager.setTestRecord(testRecord);
        testStatus = 14;
    }

    /**
     * Status 15 marks a test finished without a result. No alarm is raised and no sync runs.
     */
    private void finishTestNone() {
        testRecord.setRecordTestStatus(15);
        TestRecordManager.setTestRecord(testRecord);
        testStatus = 15;
    }



    //=====================================同步操作===============================================
    private void doSyncThread() {
        // Syncs on a pool thread. Status 14 is set only after the sync returns, and it is written
        // back on the main thread, skipped if the test was stopped meanwhile.
        GlobalThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                TestDatabaseManager.syncTestPlan();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (testRecord != null) finishTest();
                    }
                });
            }
        });
    }


    /**
     * Syncs and marks the test finished, both on its own thread.
     */
    private class SyncThread extends Thread {
        @Override
        public void run() {
            super.run();

            TestDatabaseManager.syncTestPlan();
            finishTest();
        }
    }

    /**
     * Asks the device for the image length. A reply code other than 200 retries in 2 seconds
     * without counting a failure. Result 200 with a positive length prepares image info and starts
     * the chunk loop. Result 0 counts a not-ready reply. Any other result reports camera error
     * 203. A transport error counts a failure and retries in 2 seconds.
     */
    private void doGetImageLength() {
        LogUtil.i(TAG, "正在获取数据，开始获取图片长度");
        BleKitCmdUtil.getImageLength().safeSubscribe(new Observer<BleImageLengthResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BleImageLengthResult bleImageLengthResult) {
                // The task token both names the image in the download manager and identifies the
                // upload.
                final String token = testRecord.getTaskTokenResponse().getToken();//上传图片使用的唯一标识

                LogUtil.i(TAG, "正在获取数据，开始获取图片长度：" + JSON.toJSONString(bleImageLengthResult) + "/" + token + "/" + getFileTimeoutCount);

                if (bleImageLengthResult.getCode() != 200) {
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2000);
                    return;
                }

                // Any reply with code 200 resets the failure count, including not-ready replies,
                // which are counted separately in lengthResult0Count.
                getFileTimeoutCount = 0;
                if (bleImageLengthResult.getResult() == 200 && bleImageLengthResult.getLength() > 0) {//数据正常
                    imageinfo = mImageDownloadManager.getImageInfo(token, bleImageLengthResult.getLength());

                    if (imageinfo != null) {
                        fileLength = imageinfo.getTotalLength();
                        LogUtil.i(TAG, "获取Image长度成功，准备下载图片");
                        lengthResult0Count = 0;
                        isReTry = false;
                        mHandler.sendEmptyMessage(MSG_BLE_START_GET_IMAGE_FILE);
                    } else {
                        LogUtil.i(TAG, "获取Image长度成功，准备图片下载信息失败");
                        mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2000);
                    }

                } else if (bleImageLengthResult.getResult() == 0) {
                    lengthResult0Count++;
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2000);
                } else {
                    //Camera Error 203
                    mHandler.sendEmptyMessage(MSG_BLE_CAMERA_ERROR);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.i(TAG, "正在获取数据，开始获取图片长度  错误：" + e.getMessage() + "/" + getFileTimeoutCount);
                getFileTimeoutCount++;
                mHandler.sendEmptyMessageDelayed(MSG_BLE_START_GET_IMAGE, 2000);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Uploads the image with its code under the task token and deletes the file on success. On
     * failure it re-posts MSG_BLE_UPLOAD_IMAGE after 5 seconds, which checks the image path again
     * before retrying.
     */
    private void uploadTaskImage2Server(final File file, int code) {
        LogUtil.i(TAG, "开始上传数据 ，code=" + code);
        HttpClient4Server.uploadTaskImage(BaseApplication.getHeader(), testRecord.getTaskTokenResponse().getToken(), file, code, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "uploadTaskImage2Server:" + result);
                if (file != null) {
                    file.delete();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "开始上传数据 ，失败:" + ex.getMessage());

                mHandler.sendEmptyMessageDelayed(MSG_BLE_UPLOAD_IMAGE, 5000);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Reports an error code with no file attached. On failure the same code is sent again every 5
     * seconds until an upload succeeds or the test is stopped.
     */
    private void uploadTaskNoImage2Server(int code) {
        LogUtil.i(TAG, "uploadTaskNoImage2Server:" + code);
        HttpClient4Server.uploadTaskImage(BaseApplication.getHeader(), testRecord.getTaskTokenResponse().getToken(), null, code, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.i(TAG, "uploadTaskNoImage2Server:" + result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.i(TAG, "开始上传数据 ，code=201 :" + ex.getMessage());
                // A failed no-image upload is retried with the same code.
                mHandler.sendEmptyMessageDelayed(code == 303 ? MSG_BLE_CAMERA_ERROR2 : MSG_BLE_CAMERA_ERROR, 5000);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}

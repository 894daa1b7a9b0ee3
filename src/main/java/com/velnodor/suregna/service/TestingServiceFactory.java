/*
 * Starts and stops CountDownTestingService with a bundle of test parameters, keeping the last
 * created intent so the instance stop can reuse it. Start and stop first check by class name
 * whether the service is running. Static helpers register and unregister a TestingBroadcast for
 * the testing action. computePastTime returns a progress value: for the sperm type it counts the
 * remaining results, otherwise it uses the photo time encoded in each image name, capped at 95.
 */
package com.velnodor.suregna.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.broadcast.TestingBroadcast;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.util.AppConfig;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class TestingServiceFactory {

    private static final String TAG = "TestingServiceFactory";

    /**
     * Set by createIntent and cleared by a successful instance stop; it stays null if start was
     * skipped because the service was already running.
     */
    private Intent serviceIntent;

    /**
     * Ceiling for time-based progress, so elapsed time alone never reports 100.
     */
    private static final int endProgressNum = 95;

    /**
     * isMid is stored under "diluted", barcode under the image-name key and customerUUID under the
     * server key; the intent is also kept in the field.
     */
    private Intent createIntent(Context context, TestingParamVo testingParam, boolean isMid, String barcode, String customerUUID, ReagentResponse reagentResponse) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, CountDownTestingService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("testingParam", testingParam);
        bundle.putSerializable("reagentResponse", reagentResponse);
        bundle.putBoolean("diluted", isMid);
        bundle.putString("barcode4ImageName", barcode);
        bundle.putString("barcode2Server", customerUUID);
        serviceIntent.putExtras(bundle);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.serviceIntent = serviceIntent;
        return serviceIntent;
    }

    public Intent startCountDownTestingService(Context context, TestingParamVo testingParam, boolean isMid, String barcode, String customerUUID, ReagentResponse reagentResponse) {
        // Matches the running service by its fully qualified name, so renaming or moving the
        // service class breaks this check.
        if (ToolUtil
                .isServiceRunning(context, "com.velnodor.suregna.service.CountDownTestingService")) {
            LogUtil.i(TAG, "测试服务正在运行，不能重复开启!!");
        } else {
            serviceIntent = createIntent(context, testingParam, isMid, barcode, customerUUID, reagentResponse);
            context.startService(serviceIntent);
            LogUtil.i(TAG, "测试服务已经成功开启...");
        }
        // Returns the stored intent, which is null when the service was already running and no
        // earlier start by this instance recorded one.
        return serviceIntent;
    }

    public boolean stopCountDownTestingService(Context context) {
        if (ToolUtil
                .isServiceRunning(context, "com.velnodor.suregna.service.CountDownTestingService")) {
           // Without a stored intent, a fresh intent for the same class is built, which is enough
           // because stopService matches by component.
           if(serviceIntent != null) {
               boolean resultState = context.stopService(serviceIntent);

               // Cleared so the next start builds a new intent.
               serviceIntent = null;
               LogUtil.e(TAG, "测试服务已经成功关闭1...");
               return resultState;
           }
           else{
               Intent serviceIntent = new Intent();
               serviceIntent.setClass(context, CountDownTestingService.class);
               serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               boolean resultState = context.stopService(serviceIntent);
               LogUtil.e(TAG, "测试服务已经成功关闭2...");
               return resultState;
           }
        } else {
            LogUtil.e(TAG, "测试服务没有开启，不需要关闭 !!");
            return false;
        }
    }

    /**
     * No running check is done; the caller must supply an intent for the service, for example one
     * from getServiceIntent.
     */
    public static boolean stopCountDownTestingService(Context context, Intent serviceIntent) {
        boolean resultState = context.stopService(serviceIntent);
        LogUtil.e(TAG, "测试服务已经成功关闭...");
        return resultState;
    }

    /**
     * A null receiver is ignored. unregisterTestingReceiver has no such guard and throws
     * IllegalArgumentException for a receiver that was never registered, so calls must pair.
     */
    public static void registerTestingReceiver(Context context, TestingBroadcast broadcast) {
        if (broadcast == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ahead.selledor.service.testing");
        context.registerReceiver(broadcast, intentFilter);
    }

    public static void unregisterTestingReceiver(Context context, TestingBroadcast broadcast) {
        context.unregisterReceiver(broadcast);
    }

    public Intent getServiceIntent() {
        return serviceIntent;
    }


    public static int computePastTime(BaseTestType testingType,List<TestPlanResult> testPlanResults){
        int progressTime = 0;
        if(testingType.getTestTypeEnName().equals("sperm")){
            // Progress is the share of the sperm count already consumed. With a count of 10 and 4
            // results left, (10 - 4) / 10 * 100 gives 60, and an empty list gives 100.
            progressTime = (int) ((float)(AppConfig.SPERM_COUNT - testPlanResults.size()) / AppConfig.SPERM_COUNT * 100);
        }else{
            // Each iteration overwrites progressTime, so the last result with a parseable image
            // time decides the value, and an empty list returns 0.
            for (TestPlanResult testPlanResult : testPlanResults) {
                int needTime = testPlanResult.getTestImage().getTestFromNow();
                Long sampleTime = getPicTime(testPlanResult.getTestImage().getImageName());
                if (sampleTime == null) {
                    continue;
                }
                // The current time is passed through TimeUtil's Beijing-zone conversion and back
                // to milliseconds before being compared with the photo time.
                long distanceTime = TimeUtil.getDateTime(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getCurrentTime())));
                // The long subtraction is divided by 1000 before the float conversion, so the
                // seconds are truncated. With needTime 600 and a photo time 300 s ahead, 600 - 300
                // gives 300, and 300 / 600 * 95 truncates to 47.
                float resultMilliSecond = needTime - (sampleTime - distanceTime) / 1000;
                // Once the photo time has passed, the value reaches needTime or more and progress
                // is pinned at 95.
                progressTime = resultMilliSecond < needTime ? (int) (resultMilliSecond / needTime * endProgressNum) : endProgressNum;
            }
        }
        return progressTime;
    }

    // 获取拍照时间
    public static Long getPicTime(String imgName) {
        // Parses the text before the first underscore as yyyyMMddHHmmss in the device's default
        // time zone. It returns null for a null name or when parsing throws, and callers skip such
        // results.
        if (imgName == null) {
            return null;
        }
        String times = imgName.split("_")[0];
        Long time = null;
        SimpleDateFormat sfd = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            time = sfd.parse(times).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }
}

/*
 * Holds process-wide static services for testing and sync, and turns a finished or upcoming test
 * into output the system shows or stores. init builds the single instance once, and its
 * constructor fills the static context, TestingService and SynchronizeService fields that every
 * other static method reads, so init must run before any of them. sendAlarm schedules a wake-up
 * broadcast ahead of the next planned test. sendNotification and sendNotificationMilk post a
 * tappable notification carrying a TestFinishVo, while finishTest stores the same kind of value
 * through TestRecordManager. syncTestPlan pushes test data and then the test plan with the current
 * user's token.
 */
package com.velnodor.suregna.test;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.testing.TestingService;
import com.velnodor.suregna.service.AlarmReceiver;
import com.velnodor.suregna.util.AppConfig;
import com.bramefen.generalutil.TimeUtil;

import java.sql.Timestamp;
import java.util.List;

public class TestDatabaseManager {
    /**
     * Set only by the constructor and read by every static method below, so these fields reflect
     * the context given to the first init call.
     */
    private static Context mContext;
    private static TestDatabaseManager _instance;
    private static TestingService testingService;
    private static SynchronizeService syncService;


    private TestDatabaseManager(Context context){
        mContext = context;
        testingService = new TestingService(context);
        syncService = new SynchronizeService(context);
    }

    /**
     * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads from both constructing it. Later calls ignore
     * their context argument and return the first instance.
     */
    public static TestDatabaseManager init(Context context){
        if(_instance == null){
            synchronized (TestDatabaseManager.class){
                if(_instance == null){
                    _instance = new TestDatabaseManager(context);
                }
            }
        }
        return _instance;
    }

    public static TestingService getTestingService() {
        return testingService;
    }

    public static SynchronizeService getSyncService() {
        return syncService;
    }

    /**
     * Schedules a wake-up broadcast to AlarmReceiver ahead of the next planned test. The lead time
     * is ALARM_TIME seconds: for example, a plan at 10:00:00 with a value of 600 subtracts 600 000
     * ms and triggers at 09:50:00.
     */
    public static void sendAlarm(){
        CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(mContext);
        TestPlanResult testPlanResult = currentPeriodTestDataService.getNextTestPlanResult();
        Timestamp timestamp = null;
        if(testPlanResult != null){
            timestamp = testPlanResult.getPlanTime();
        }
        Intent intent = new Intent(
                mContext,
                AlarmReceiver.class);
        intent.setAction(com.velnodor.suregna.framework.utils.NotificationUtil.NOTIFICATION_ACTION);
        // A fixed request code with FLAG_UPDATE_CURRENT makes every call reuse the same
        // PendingIntent, so AlarmManager.set replaces the earlier alarm instead of adding another
        // one.
        PendingIntent sender = PendingIntent.getBroadcast(
                mContext,
                R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // With no next plan, no alarm is set, and any alarm already registered stays as it was.
        if(timestamp != null){
            am.set(
                    AlarmManager.RTC_WAKEUP,
                    TimeUtil.getDataTimeToLong(timestamp) - AppConfig.ALARM_TIME * 1000, sender);
        }
    }

    /**
     * Posts a notification whose tap opens TestFinishResultActivity with a TestFinishVo built from
     * the results. The title is the first result's reagent title plus a completion suffix. When
     * the bean or its list is null, the title asks for an immediate retest. With a non-null but
     * empty list, the title stays blank.
     */
    public static void sendNotification(TestResultProcessBean testResultProcessBean,int resultStatus,BaseTestType baseTestType) {
        CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(mContext);
        List<TestDataResult> testDataResultBeanList = null;
        String reagentTitle = "";
        if(testResultProcessBean != null && testResultProcessBean.getTestDataResultList() != null){
            testDataResultBeanList = testResultProcessBean.getTestDataResultList();
            if(testDataResultBeanList != null && testDataResultBeanList.size() > 0){
                TestDataResult testDataResultBean = testDataResultBeanList.get(0);
                reagentTitle = testDataResultBean.getReagentBaseReagent().getReagentTitle() + " 测试完毕";
            }

        }else {
            // 此处如果测试完成数据异常走此流程，需要重测
            reagentTitle =  "请立即重新测试";
        }

        //获取 Notification的管理类对象
        NotificationManager manager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        Intent mIntent = null;
        try{
            mIntent= new Intent(mContext, Class.forName(TestFinishResultActivity.class.getName()));
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // CLEAR_TOP makes a tap bring back an existing TestFinishResultActivity in the task and
        // finish the activities above it, instead of stacking another copy.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        // The list is null when the bean or its list was null. The comment and reagent response
        // are copied only when a bean exists.
        TestFinishVo testFinishVo = currentPeriodTestDataService.buildTestFinishVo(baseTestType,testDataResultBeanList,resultStatus);
        if(testResultProcessBean != null){
            testFinishVo.setComment(testResultProcessBean.getComment());
            testFinishVo.setReagentResponse(testResultProcessBean.getReagentResponse());
        }
        bundle.putSerializable("testFinishVo",testFinishVo);
        mIntent.putExtras(bundle);

        // The same request code with FLAG_UPDATE_CURRENT updates any earlier pending tap intent
        // with these extras, so a tap always opens the newest result.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, R.string.app_name, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(reagentTitle);//设置通知栏的标题内容
        mBuilder.setContentText("");//设置通知栏显示的内容
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        //设置点击过后要跳转的界面
        mBuilder.setContentIntent(mPendingIntent);
        mBuilder.setWhen(TimeUtil.getCurrentTime());
        Notification notification  = mBuilder.getNotification();
        notification.icon = R.mipmap.ic_launcher;
        notification.tickerText = reagentTitle;
        notification.defaults = Notification.DEFAULT_SOUND;
        //设置点击通知后通知消失
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting under the fixed id replaces any notification already shown with it, so only the
        // latest finished test is visible.
        manager.notify(R.string.app_name, notification);

    }

    /**
     * Builds and posts the same notification as sendNotification, step for step and under the same
     * id, so each of the two replaces the other's notification.
     */
    public static void sendNotificationMilk(TestResultProcessBean testResultProcessBean,int resultStatus,BaseTestType baseTestType) {
        CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(mContext);
        List<TestDataResult> testDataResultBeanList = null;
        String reagentTitle = "";
        if(testResultProcessBean != null && testResultProcessBean.getTestDataResultList() != null){
            testDataResultBeanList = testResultProcessBean.getTestDataResultList();
            if(testDataResultBeanList != null && testDataResultBeanList.size() > 0){
                TestDataResult testDataResultBean = testDataResultBeanList.get(0);
                reagentTitle = testDataResultBean.getReagentBaseReagent().getReagentTitle() + " 测试完毕";
            }

        }else {
            // 此处如果测试完成数据异常走此流程，需要重测
            reagentTitle =  "请立即重新测试";
        }

        //获取 Notification的管理类对象
        NotificationManager manager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        Intent mIntent = null;
        try{
            mIntent= new Intent(mContext, Class.forName(TestFinishResultActivity.class.getName()));
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        TestFinishVo testFinishVo = currentPeriodTestDataService.buildTestFinishVo(baseTestType,testDataResultBeanList,resultStatus);
        if(testResultProcessBean != null){
            testFinishVo.setComment(testResultProcessBean.getComment());
            testFinishVo.setReagentResponse(testResultProcessBean.getReagentResponse());
        }
        bundle.putSerializable("testFinishVo",testFinishVo);
        mIntent.putExtras(bundle);

        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, R.string.app_name, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(reagentTitle);//设置通知栏的标题内容
        mBuilder.setContentText("");//设置通知栏显示的内容
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        //设置点击过后要跳转的界面
        mBuilder.setContentIntent(mPendingIntent);
        mBuilder.setWhen(TimeUtil.getCurrentTime());
        Notification notification  = mBuilder.getNotification();
        notification.icon = R.mipmap.ic_launcher;
        notification.tickerText = reagentTitle;
        notification.defaults = Notification.DEFAULT_SOUND;
        //设置点击通知后通知消失
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(R.string.app_name, notification);

    }


    /**
     * Persists the finish value instead of showing it, so a later screen can read it back with
     * TestRecordManager.getTestResult. If TestRecordManager.init has not run, the value is dropped
     * and setTestResult's false result goes unchecked here.
     */
    public static void finishTest(TestResultProcessBean testResultProcessBean,int resultStatus,BaseTestType baseTestType){
        CurrentPeriodTestDataService currentPeriodTestDataService = new CurrentPeriodTestDataService(mContext);
        TestFinishVo testFinishVo = currentPeriodTestDataService.buildTestFinishVo(baseTestType,testResultProcessBean != null ? testResultProcessBean.getTestDataResultList() : null,resultStatus);
        if(testResultProcessBean != null){
            testFinishVo.setComment(testResultProcessBean.getComment());
            testFinishVo.setReagentResponse(testResultProcessBean.getReagentResponse());
        }
        TestRecordManager.setTestResult(testFinishVo);
    }



    /**
     * Test data is synced before the plan. The data sync's outcome is discarded, and only the plan
     * sync's result is returned.
     */
    public  static boolean syncTestPlan(){
        syncService.executeSyncTestData(BaseApplication.getUser_2().getToken());
        return syncService.executeSyncTestPlan(BaseApplication.getUser_2().getToken());
    }
}

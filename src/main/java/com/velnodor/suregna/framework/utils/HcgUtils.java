/*
 * Chooses a dilution method value for a test plan, based on the connected device type from
 * BaseApplication. getDiluteMethodFromPlan reports the plan's own method only for push devices
 * (ESP32, or WIFI with sub type 1). getDiluteMethodText returns -1 or -2 for other known devices.
 * For push devices or no device, it uses the plan's method or picks between a stage's diluteMethod
 * and toDiluteMethod by timing checks from PhoneUtils. When no plan is given, the current "embryo"
 * stage plan from HomeService stands in for it.
 */
package com.velnodor.suregna.framework.utils;

import android.content.Context;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.TestPlanStage;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.db.entity.UserInfo;

public class HcgUtils {


    /**
     * Returns the plan's dilute method only when a device is known, that device is ESP32 or WIFI
     * with sub conn type 1, and the plan is non-null; every other case yields null.
     */
    public static Integer getDiluteMethodFromPlan(TestPlanResult testPlanResult){
        DeviceFromServer deviceConn = BaseApplication.getDeviceFromServer();
        if (deviceConn == null) {
            return null;
        }
        Integer method = null;
        if ((deviceConn.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_ESP32 || (deviceConn.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI&&deviceConn.getDeviceSubConnType() ==1))
                && testPlanResult != null) {
            //是PUSH设备时，看稀释方式
            method = testPlanResult.getDiluteMethod();
        }else{
            method = null;
        }
        return method;

    }
    /**
     * 向后台提供稀释方式
     * @param context
     * @param testPlanResult
     * @return
     */
    public static Integer getDiluteMethodText(Context context,TestPlanResult testPlanResult ){
        //非PUSH设备：需要稀释返回-1，否则返回-2；PUSH设备返回稀释方式
        boolean  isAllDilute = false;
        // Stays 0 when nothing below assigns it, for example with no plan and no embryo stage plan
        // on the push path.
        Integer method = 0;
        DeviceFromServer deviceConn = BaseApplication.getDeviceFromServer();
        // Only a known non-push device takes this branch; a null device falls through to the push
        // logic below.
        if(deviceConn != null&&deviceConn.getDeviceConnType() !=UserInfo.DEVICE_CONN_TYPE_ESP32&&!(deviceConn.getDeviceConnType() ==UserInfo.DEVICE_CONN_TYPE_WIFI&&deviceConn.getDeviceSubConnType() ==1)){
            method = -2;
            //非PUSH设备时，只看是否需要稀释
            if(testPlanResult!= null){
                //看看之前检测过没有
                if(testPlanResult.isNeedDiluted()){
                    isAllDilute = true;
                }
                // While isBeforePlan holds for the plan time and timeout, the stage's flag
                // replaces the plan's own isNeedDiluted when the plan has a stage.
                if(PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(),testPlanResult.getTimeOut())){
                    TestPlanStage testPlanStage = testPlanResult.getTestPlanStage();
                    if(testPlanStage != null){
                        isAllDilute = testPlanStage.isNeedDiluted();
                    }
                }
            }else{
                //没有计划结果时，看当前阶段计划
                HomeService homeService = new HomeService(context);
                // Stage plan for the test type mapped under "embryo"; a null stage leaves
                // isAllDilute false, which gives -2.
                TestPlanStage testPlanStage = homeService.getTestStagePlan(BaseApplication.getTestTypeMap().get("embryo"));
                if(testPlanStage != null){
                    isAllDilute = testPlanStage.isNeedDiluted();
                }
            }
            // -1 when dilution is needed, otherwise the -2 set above.
            if(isAllDilute){
                method = -1;
            }
            return method;
        }
        // Starts from the plan's own method, which stands only when the plan has no stage.
        if(testPlanResult != null){
            method = testPlanResult.getDiluteMethod();
            if(testPlanResult.getTestPlanStage() == null){

            }else{
                // With a dilute change time, the stage's diluteMethod applies while isBeforePlan
                // holds for that time, and toDiluteMethod applies after it. Without a change time,
                // the plan time and timeout decide the same choice.
                if(testPlanResult.getTestPlanStage().getDiluteChangeTime()!=null){
                    if(PhoneUtils.isBeforePlan(testPlanResult.getTestPlanStage().getDiluteChangeTime())){
                        method = testPlanResult.getTestPlanStage().getDiluteMethod();
                    }else{
                        method = testPlanResult.getTestPlanStage().getToDiluteMethod();

                    }
                }else{
                    if(PhoneUtils.isBeforePlan(testPlanResult.getPlanTime(),testPlanResult.getTimeOut())){
                        method = testPlanResult.getTestPlanStage().getDiluteMethod();
                    }else{
                        method = testPlanResult.getTestPlanStage().getToDiluteMethod();

                    }
                }
            }

        }else{
            // Without a plan, the same rule is applied to the embryo stage plan, except that a
            // missing change time goes straight to toDiluteMethod.
            HomeService homeService = new HomeService(context);
            TestPlanStage testPlanStage = homeService.getTestStagePlan(BaseApplication.getTestTypeMap().get("embryo"));
            if(testPlanStage == null){

            }else{
                if(testPlanStage.getDiluteChangeTime()!=null){
                    if(PhoneUtils.isBeforePlan(testPlanStage.getDiluteChangeTime())) {
                        method = testPlanStage.getDiluteMethod();
                    }else{
                        method = testPlanStage.getToDiluteMethod();

                    }
                }else{
                    method = testPlanStage.getToDiluteMethod();
                }
            }
        }
        return method;
    }


}

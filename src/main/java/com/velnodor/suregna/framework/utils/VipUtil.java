/*
 * Decides what a user and device may do and returns either int result codes or a VipStatus value,
 * using the user's service status and expiry date, the device's usage flags and a stored phone id;
 * it also starts related screens. Expiry dates are parsed with TimeUtil's default pattern and
 * compared with the current time, and each method handles an unparsable date as its own case.
 * isPhoneChanged works with SpUtil, caching a matched cell id under SpUtil.CEIIID. getDes reads
 * test stages and results through HomeService and TestingService to choose a pregnancy or cycle
 * description.
 */
package com.velnodor.suregna.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.mode.DeviceInfo;
import com.velnodor.suregna.culab.util.UserUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataStage;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.activity.VipActiveActivity;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.testing.TestingService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 *
 * Vip状态 --Vip是否可用
 */
public class VipUtil {

    /**
     * Each constant carries a code, a label and a vipLevel that ranks the statuses, VIP highest at
     * 10 and UNKNOWN_VIP lowest at -1; the setters change the single shared constant for every
     * caller.
     */
    public enum VipStatus{

        VIP(0, "VIP", 10),
        NON_VIP(1, "非", 0),
        NON_CERTIFIED_VIP(2, "待认证", 5),
        EXPIRED_VIP(3, "过期", 2),
        ERROR_VIP(4, "异常", 1),
        UNKNOWN_VIP(5, "未登录", -1);

        private int code;
        private String text;

        private int vipLevel;

        VipStatus(int code, String text, int vipLevel) {
            this.code = code;
            this.text = text;
            this.vipLevel = vipLevel;
        }

        /***
         *  用于判断当前VIP状态的等级
         ***/
        public int getVipLevel(){
            return vipLevel;
        }

        public void setVipLevel(int vipLevel) {
            this.vipLevel = vipLevel;
        }


        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Result codes returned by phraseDevice and isPhoneChanged.
     */
    public static final int CODE_PARAM_NULL = 1;//参数异常  为null
    public static final int CODE_TEST_ALL = 2;//可以测试全部项目
    public static final int CODE_TEST_SUREGNA = 3;//只能检测塑孕
    public static final int CODE_TEST_NONE = 4;//仪器不可测
    public static final int CODE_DEVICE_NEED_ACTIVE = 5;//仪器未激活
    public static final int CODE_VIP_NONE = 6;//VIP未开通
    public static final int CODE_VIP_ERROR = 7;//VIP异常

    public static final int CODE_NOT_LOGIN = 8;//未登录


    public static final int CODE_BY_PASS = 9;//该取码忽略了


    public static final int CODE_PHONE_CHANGE = 10;//更换手机
    public static final int CODE_VIP_NON_CERTIFIED = 11;//未认证的VIP
    public static final int CODE_VIP = 12;//全面有效的VIP


    public static final int CODE_VIP_EXPIRED = 12;//过期的VIP


    /**
     * 用户与设备的适配度
     *
     */
    public static int  phraseDevice(UserInfo user, DeviceInfo deviceInfo){
        // Checks run in a fixed order and the first match wins: null input, a blocked use status,
        // an inactive device, then the expiry rules.
        if(user == null || deviceInfo == null){
            return CODE_PARAM_NULL;
        }
        // Zero or negative once used days reach or pass the maximum; for example max 7 and used 7
        // gives 0.
        int leftTestTimes = user.getTestMaxDay() - user.getTestUsedDay();/*剩余的测试次数/天数*/

        if(deviceInfo.getUseStatus() == 4 || deviceInfo.getUseStatus() == 410 || deviceInfo.getUseStatus() == 420){
            return CODE_TEST_NONE;//取码非法
        }

        // Continues only when the device is second-hand or available; any other device needs
        // activation.
        if(deviceInfo.isSecondHand() || deviceInfo.isAvailable() ) {

        }else {
            return CODE_DEVICE_NEED_ACTIVE; //仪器就需要激活
        }

        Date vipEndTime = TimeUtil.getTime(user.getServiceExpireDate(), null);//VIP到期的时间 用于判断是否过期vip
        // With no parseable expiry date, the result depends only on the remaining quota: 0 left
        // gives CODE_TEST_SUREGNA and 3 left gives CODE_TEST_ALL.
        if(vipEndTime == null){ // VIP非法
            if(leftTestTimes <= 0){
                return CODE_TEST_SUREGNA;//没有剩余名额  可使用塑孕
            }else{
                return CODE_TEST_ALL; //当前有剩余名额  可使用全部功能
            }
        }else if(user.getServiceStatus() == 0){// VIP非法
            return CODE_VIP_NONE; //用户是非VIP
        }else if(user.getServiceStatus() == 4){// VIP非法
            return CODE_VIP_ERROR; //VIP异常
        }else if(vipEndTime.getTime() - new Date().getTime() > 0){ //VIP判定条件 -- VIP 是活的
            return CODE_TEST_ALL; //可使用全部功能
        }else { //VIP判定条件 -- VIP 是死的
            return CODE_VIP_NONE;
        }
    }

    /**
     * 该手机Vip 是否允许更换手机
     */
    public static int isPhoneChanged(UserInfo user){
        if(user == null){
            return CODE_NOT_LOGIN; //未登录
        }

        // Only status 2 is checked for a phone change; every other status passes.
        if(user.getServiceStatus() != 2){
            return CODE_BY_PASS; //无忧 直接放行
        }

        Date vipEndTime = TimeUtil.getTime(user.getServiceExpireDate(), null);//VIP到期的时间 用于判断是否过期vip
        if(vipEndTime == null){ //VIP 非法 无法判断过期时间
            return CODE_VIP_ERROR; // -VIP异常
        }

        // An expired date passes, because the phone check applies only while the service is
        // running.
        if(vipEndTime.getTime() - new Date().getTime() < 0){
            return CODE_BY_PASS;// 已经过期了 忽略手机验证
        }

        if(user.getCellId() == null){
            return CODE_PHONE_CHANGE;//更换手机--初次登录此账号
        }

        // Comparing with the cached id first avoids the telephony lookup on later checks from the
        // same phone.
        if(user.getCellId().equalsIgnoreCase(SpUtil.getString(SpUtil.CEIIID))){
            return CODE_BY_PASS; //该设备是登录此VIP的设备 -放行
        }

        String cellId = getCellId();
        if(user.getCellId().equalsIgnoreCase(cellId)){
            // The id is cached only on a match, so the next call takes the shortcut above.
            SpUtil.putString(SpUtil.CEIIID, cellId);
            return CODE_BY_PASS; // 该设备就是登录此VIP的设备哦
        }else {
            return CODE_PHONE_CHANGE;//更换手机流程
        }
    }

    /**
     * Returns the telephony device id. It falls back to a random UUID when that call throws, for
     * example without phone-state permission, or returns null. The UUID differs on each call, so
     * it will not equal an id stored earlier.
     */
    public static String getCellId(){
        String cellId = null;
        try {
            cellId = ((TelephonyManager) BaseApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }catch (Exception e){}
        if(cellId == null){
           cellId = UUID.randomUUID().toString();
        }
        return cellId;
    }


    public static void gotoBrowser(Context context , String uri){
        if(context != null && uri != null){
            Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(uri));
            // NEW_TASK lets a non-activity context, such as the application, start the browser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * 获取用户的vip状态
     * @param user
     * @return
     */
    public static VipStatus getVipStatus(UserInfo user){
        if(user == null){
            return VipStatus.UNKNOWN_VIP;
        }

        // Statuses 0, 1 and 4 map directly. Every other status, including 2 and 3, is settled by
        // the expiry date alone: unparsable gives ERROR_VIP, a future date gives VIP, and anything
        // else gives EXPIRED_VIP.
        if(user.getServiceStatus() == 0 ){//服务结果：0未开通VIP；1已开通VIP待认证；2已开通VIP；3已过期；4已开通VIP异常；
            return VipStatus.NON_VIP;
        }else if(user.getServiceStatus() == 1){
            return VipStatus.NON_CERTIFIED_VIP;
        }else if(user.getServiceStatus() == 4){
            return VipStatus.ERROR_VIP;
        }

        Date vipEndTime = TimeUtil.getTime(user.getServiceExpireDate(), null);//VIP到期的时间 用于判断是否过期vip
        if(vipEndTime == null){ //VIP 非法 无法判断过期时间
            return VipStatus.ERROR_VIP; // -VIP异常
        }

        if(vipEndTime.getTime() - new Date().getTime() > 0){ //VIP 是活的
            return VipStatus.VIP;
        }else { //VIP 是死的
            return VipStatus.EXPIRED_VIP;
        }
    }

    /**
     * 获取描述  如"孕6周0天"  "周期30天第5天"
     * @param user
     * @return
     */
    public static String getDes(Context context, UserInfo user){

        if(user == null || context == null){
            return "";
        }
        HomeService homeService = new HomeService(context);
        TestingService testingService = new TestingService(context);

        List<TestDataStage> testDataStageList = homeService.getStageDataAll();
        boolean isExistEmbryo = false;
        // Stops at the first stage with status 1 and test type embryo (ignoring case) that has at
        // least one result.
        loop:
        for (TestDataStage item : testDataStageList) {
            if (item.getStatus() == 1 &&
                    item.getBaseTestType().getTestTypeEnName().equalsIgnoreCase("embryo")) {
                List<TestDataResult> list = testingService.queryResultData(item);
                if(list != null && list.size() > 0){
                    isExistEmbryo = true;
                    break loop;
                }

            }
        }

        if(isExistEmbryo){
            int day = UserUtil.getDaysOfPregnancy(user);
            // Splits the pregnancy day count into weeks and days; for example day 44 gives 孕6周2天.
            return "孕"+day/7 + "周" + day%7 +"天";
        }else{
            int day = UserUtil.getDaysOfMenstruation(user);
            // Shows the cycle length and the current day of the cycle; for example a 30-day cycle
            // on day 5 gives 周期30天第5天.
            return "周期"+user.getOfenCycle() + "天" + "第"+day+"天";
        }
    }

    public static void gotoVipActiveActivity(Context context){

        if(context == null){
            return;
        }
        Intent intent = new Intent();

        DeviceFromServer deviceFromServer = BaseApplication.getDeviceFromServer();
        // A missing server device, or one that is available or second-hand, goes to the scanner
        // with scanType and fromVip set; only a known device that is neither goes to
        // VipActiveActivity.
        if(deviceFromServer == null ||
                deviceFromServer.isAvailable() ||
                deviceFromServer.isSecondHand()){

            intent.setClass(context, CaptureActivity.class);
            intent.putExtra("scanType", true);
            intent.putExtra("fromVip", true);
            context.startActivity(intent);
        }else{
            intent.setClass(context, VipActiveActivity.class);
            context.startActivity(intent);
        }

    }
}

/*
 * Builds and sends the app's HTTP requests to one remote REST API, with one method per endpoint.
 * Each method builds a URL by joining query parameters onto a fixed path, gets headers from
 * buildHeaderMap, and passes both, plus an optional body, to the shared VolleyWrap instance.
 * Methods that take a VolleyCallBackImpl return nothing and deliver the reply through that
 * callback. The others return a BaseResBean directly and tell the wrapper how to parse the reply
 * with a Gson TypeToken or a class. Every header map reads the Context given to the constructor
 * for locale, app version and network state.
 */
package com.selledor.service.api.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.VolleyWrap;
import com.selledor.service.api.home.bean.PapersResponse;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.reqbean.AppInfoRequest;
import com.selledor.service.api.home.reqbean.BindDeviceRequest;
import com.selledor.service.api.home.reqbean.ChangeClientInfoReqBean;
import com.selledor.service.api.home.reqbean.ChangePassWordReqBean;
import com.selledor.service.api.home.reqbean.DeviceStatusRequest;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.reqbean.LoginReqBean;
import com.selledor.service.api.home.reqbean.RegisterReqBean;
import com.selledor.service.api.home.reqbean.SMSVerifyReqBean;
import com.selledor.service.api.home.reqbean.SendSMSReqBean;
import com.selledor.service.api.home.reqbean.UploadImageRequest;
import com.selledor.service.api.home.resbean.AppConfigResponse;
import com.selledor.service.api.home.resbean.ClientInfoResponse;
import com.selledor.service.api.home.resbean.DeviceActiveResponse;
import com.selledor.service.api.home.resbean.DeviceStatusResponse;
import com.selledor.service.api.home.resbean.FinishTestResponse;
import com.selledor.service.api.home.resbean.PhoneNumberResponse;
import com.selledor.service.api.home.resbean.ReportMissedTestResponse;
import com.selledor.service.api.home.resbean.StageAdviceResponse;
import com.selledor.service.api.home.resbean.SuggestTestResponse;
import com.selledor.service.api.home.resbean.SyncMilkResultResponse;
import com.selledor.service.api.home.resbean.SyncPlanResponse;
import com.selledor.service.api.home.resbean.SyncResultResponse;
import com.selledor.service.api.home.resbean.TestStartTimeResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.api.home.resbean.VersionResponse;
import com.selledor.service.utils.PhoneUtil;
import com.google.gson.reflect.TypeToken;
import com.bramefen.generalutil.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 主要的Rest访问
 */
public class ApiRest {

    /**
     * Generated once when the class loads, so every request in one process that passes CELLID
     * sends the same identifier, and each process start makes a new one. Methods that take a
     * cellId argument, such as register, send the caller's value instead.
     */
    public static final UUID CELLID = UUID.randomUUID();
    private VolleyWrap volleyWrap;
    /**
     * Kept so that buildHeaderMap and getNetInfo can read resources, the app version and system
     * services on every request.
     */
    private Context context;

    public ApiRest(Context context) {
        // The wrapper comes from a static lookup on the context rather than a constructor call.
        // Every request this instance makes goes through it.
        volleyWrap = VolleyWrap.getVolleyWrap(context);
        this.context = context;
    }

    public void login(LoginReqBean reqBean, VolleyCallBackImpl<Map<String, String>> volleyCallBack) {
        // Login carries CELLID but no token or device id, and the reply is parsed as a map of
        // strings.
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        String path = "https://api.service.example/api/v4/login";
        volleyWrap.postHttpBase(path, headMap, reqBean, volleyCallBack);
    }

    public void versionUpdate(VolleyCallBackImpl<VersionResponse> volleyCallBack) {
        // All three header arguments are null, so this GET carries only the common app, device and
        // network headers. The package query value is fixed in the path.
        Map<String, String> headMap = buildHeaderMap(null, null, null);
        String path = "https://api.service.example/api/v4/app_info?package=com.velnodor.suregna";
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public void register(RegisterReqBean reqBean, String verifyCode, String cellId, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        // verifyCode goes into the query string unchanged. The cellId header comes from the caller
        // rather than from CELLID.
        String path = "https://api.service.example/api/v4/register?verify_code=" + verifyCode;
        Map<String, String> headMap = buildHeaderMap(cellId, null, null);
        volleyWrap.postHttpBase(path, headMap, reqBean, volleyCallBack);
    }

    public void sendImage(UploadImageRequest p, String token, String deviceId, VolleyCallBackImpl<UploadPictureResponse> volleyCallBack) {
        // Example: barcode B1, test type t and test time x give
        // upload_test_pic/B1?test_type=t&test_date=x. Each later parameter is appended with & only
        // when its condition holds.
        String path = "https://api.service.example/api/v4/upload_test_pic/" + p.getBarCode()
                + "?test_type=" + p.getTestType() + "&test_date=" + p.getTestTime();
        if (p.getPlanTime() != null)
            path += "&plan_date=" + p.getPlanTime();
        if (p.isDebug())
            path += "&debug_mode=true";

        // 是否稀释采集
        if (p.isDiluted()) {
            // The options value is a small JSON object literal and is appended last. With every
            // flag set, the query ends &plan_date=P&debug_mode=true&options={"diluted":true}.
            path += "&options={\"diluted\":true}";
        }
        // Like reportMissTest, this upload passes a device id, which buildHeaderMap puts in the
        // deviceId header next to the token.
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, deviceId);
        // Sends the picture data from the request bean as a multipart body. buildPutAvatar and
        // buildUploadDeviceLog use the overload that takes a path string.
        volleyWrap.multipartHttpBaseJson(path, p.getPicByte(), headMap, volleyCallBack);
    }

    /**
     * 用户名验证
     *
     * @param username
     * @param volleyCallBack
     */
    public void phoneVerify(String username, VolleyCallBackImpl<PhoneNumberResponse> volleyCallBack) {
        try {
            // Java requires every runtime to support UTF-8, so the catch is not expected to run.
            // If it did, the username would be sent unencoded.
            username = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "https://api.service.example/api/v4/username_verify" + "?username=" + username;
        Map<String, String> headMap = buildHeaderMap(null, null, null);
        // A POST with a null body, so the username travels only in the query string.
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    /**
     * 发红短信请求
     *
     * @param sendSMSReqBean
     */
    public void sendSMS(SendSMSReqBean sendSMSReqBean, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        // The captcha is copied from the bean into the query, and the whole bean is also sent as
        // the body. reset_password=true is fixed for every call.
        String path = "https://api.service.example/api/v4/send_sms?reset_password=true&captcha=" + sendSMSReqBean.getCaptcha();
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.postHttpBase(path, headMap, sendSMSReqBean, volleyCallBack);
    }

    /**
     * 短信验证码验证
     *
     * @param smsVerifyReqBean
     */
    public void verifySMS(SMSVerifyReqBean smsVerifyReqBean, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        // The verification details go only in the body. The path carries no query.
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        String path = "https://api.service.example/api/v4/sms_verify";
        volleyWrap.postHttpBase(path, headMap, smsVerifyReqBean, volleyCallBack);
    }

    /**
     * 客户端信息修改
     *
     * @param token
     * @param clientInfoBean
     * @param volleyCallBack
     */
    public void modifyClientInfo(String token, ChangeClientInfoReqBean clientInfoBean, VolleyCallBackImpl<ClientInfoResponse> volleyCallBack) {
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        String path = "https://api.service.example/api/v4/clientinfo";
        volleyWrap.postHttpBase(path, headMap, clientInfoBean, volleyCallBack);
    }

    /**
     * Same endpoint, headers and body as modifyClientInfo, except that the caller supplies the
     * cellId header instead of CELLID.
     */
    public void weChatCertifiedClientInfo(String token, String cellId, ChangeClientInfoReqBean clientInfoBean, VolleyCallBackImpl<ClientInfoResponse> volleyCallBack) {
        Map<String, String> headMap = buildHeaderMap(cellId, token, null);
        String path = "https://api.service.example/api/v4/clientinfo";
        volleyWrap.postHttpBase(path, headMap, clientInfoBean, volleyCallBack);
    }

    /**
     * 得到推荐的受孕测试开始时间
     *
     * @param token
     * @param eventDate
     * @param volleyCallBack
     */
    public void getDefaultStartTestTime(String token, String eventDate, VolleyCallBackImpl<TestStartTimeResponse> volleyCallBack) {
        try {
            // eventDate is percent-encoded as GBK before it joins the query. If that charset were
            // unavailable, the raw value would be sent. The event parameter is fixed to bleeding.
            eventDate = URLEncoder.encode(eventDate, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "https://api.service.example/api/v4/get_start_test_date?event=bleeding&event_date=" + eventDate;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    public void buildChangePassword(String verify_code, ChangePassWordReqBean changePassWordReqBean, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        // verify_code goes in the query and the password bean in the body. No token is sent, so
        // the verification code is the only proof carried in the URL.
        String path = "https://api.service.example/api/v4/change_password?verify_code=" + verify_code;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.postHttpBase(path, headMap, changePassWordReqBean, volleyCallBack);
    }

    public void buildStageAdvice(VolleyCallBackImpl<StageAdviceResponse> volleyCallBack) {
        // A GET with no identifying headers beyond the common set. The reply is parsed as
        // StageAdviceResponse.
        String path = "https://api.service.example/api/v4/code_string";
        Map<String, String> headMap = buildHeaderMap(null, null, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    /**
     * 上报app的安装信息
     *
     * @param token
     * @param appInfoRequest
     */
    public void buildReportAppInfo(String token, AppInfoRequest appInfoRequest, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/app_clientappinfo";
        // The token header ties the reported install information to the signed-in user.
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, appInfoRequest, volleyCallBack);
    }

    public void getShopAuth(String token, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/get_shop_auth";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // A POST with a null body, so the token header is the only input.
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    public void buildDaysGive(String to_user, int days, String token, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        // Both values go in the query and the body is null. Example: to_user u and days 3 give
        // transfer_test_day?to_user=u&days=3. Because days is an int, it always prints as plain
        // decimal digits.
        String path = "https://api.service.example/api/v4/transfer_test_day?to_user=" + to_user + "&days=" + days;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    public void buildCheckToken(String token, VolleyCallBackImpl<Map<String, Boolean>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/check_token";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // The token to check travels as a header, not in the body. The reply is read as a map of
        // boolean values.
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    /**
     * 得到客户端数据
     *
     * @param token
     * @param volleyCallBack
     */
    public void buildGetClientInfo(String token, VolleyCallBackImpl<ClientInfoResponse> volleyCallBack) {
        String path = "https://api.service.example/api/v4/clientinfo";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // POSTs with no body and delivers the reply by callback. getClientInfo reads the same path
        // with getHttpSync and returns the result instead.
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    /**
     * 绑定设备
     *
     * @param token
     * @param bindDeviceRequest
     * @param volleyCallBack
     */
    public void buildBindDevice(String token, BindDeviceRequest bindDeviceRequest, VolleyCallBackImpl<Map<String, String>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/bind_device";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, bindDeviceRequest, volleyCallBack);
    }

    /**
     * 下经过，上报用户行为事件
     *
     * @param token
     * @param eventRequest
     * @param volleyCallBack
     */
    public void buildEvent(String token, EventRequest eventRequest, VolleyCallBackImpl<UploadPictureResponse> volleyCallBack) {
        // All three buildEvent overloads post the same EventRequest body to the event path with
        // merge_layegg_data=true and differ only in extra query parameters. This one adds none.
        String path = "https://api.service.example/api/v4/event?merge_layegg_data=true";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, eventRequest, volleyCallBack);
    }

    /**
     * 下经过，上报用户行为事件
     *
     * @param token
     * @param eventRequest
     * @param tempTestTime
     * @param volleyCallBack
     */
    public void buildEvent(String token, EventRequest eventRequest, int tempTestTime, VolleyCallBackImpl<UploadPictureResponse> volleyCallBack) {
        // Adds test_time. Example: tempTestTime 480 gives
        // event?merge_layegg_data=true&test_time=480.
        String path = "https://api.service.example/api/v4/event?merge_layegg_data=true&test_time=" + tempTestTime;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, eventRequest, volleyCallBack);
    }

    /**
     * @param token
     * @param eventRequest
     * @param morningTestTime
     * @param cycle
     * @param volleyCallBack
     */
    public void buildEvent(String token, EventRequest eventRequest, int morningTestTime, int cycle, VolleyCallBackImpl<UploadPictureResponse> volleyCallBack) {
        // Adds morningTestTime and cycle, with the parameter name in camel case as written.
        // Example: 420 and 28 give ...&morningTestTime=420&cycle=28.
        String path = "https://api.service.example/api/v4/event?merge_layegg_data=true&morningTestTime=" + morningTestTime + "&cycle=" + cycle;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, eventRequest, volleyCallBack);
    }

    /**
     * 上传用户头像
     *
     * @param picturePath
     * @param token
     * @param volleyCallBack
     */
    public void buildPutAvatar(String picturePath, String token, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/avatar";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // Sends the image at picturePath as a multipart upload. The reply is parsed as a generic
        // map.
        volleyWrap.multipartHttpBaseJson(path, picturePath, headMap, volleyCallBack);
    }

    public void buildSuggestTest(String token, VolleyCallBackImpl<SuggestTestResponse> volleyCallBack) {
        String path = "https://api.service.example/api/v4/suggest_tests";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // A POST with a null body. The token header alone selects whose suggested tests are
        // returned.
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    public void buildGetDeviceName(String deviceCode, VolleyCallBackImpl<Map<String, String>> volleyCallBack) {
        // The device name is looked up by code alone. Only CELLID is sent, with no token.
        String path = "https://api.service.example/api/v4/device_name?device_code=" + deviceCode;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    public void buildUploadDeviceLog(String token, String logFilePath, VolleyCallBackImpl<Map<String, String>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/upload_app_log/";
        Environment.getExternalStorageDirectory().getAbsolutePath();
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // Sends the file at logFilePath as a multipart upload with the token header.
        volleyWrap.multipartHttpBaseJson(path, logFilePath, headMap, volleyCallBack);
    }

    public void buildSentFinishTest(String token, String testType, VolleyCallBackImpl<FinishTestResponse> volleyCallBack) {
        // The callback form of finish_test. The overload below sends the identical URL and headers
        // and returns the result.
        String path = "https://api.service.example/api/v4/finish_test?test_type=" + testType;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.postHttpBase(path, headMap, null, volleyCallBack);
    }

    public BaseResBean<FinishTestResponse> buildSentFinishTest(String token, String testType) {
        String path = "https://api.service.example/api/v4/finish_test?test_type=" + testType;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // The plain class FinishTestResponse.class is enough here because the response type is not
        // generic, unlike the List types that need a TypeToken.
        return volleyWrap.postHttpSync(path, headMap, null, FinishTestResponse.class);
    }

    public BaseResBean<ReportMissedTestResponse> reportMissTest(String token, String deviceCode, String testType, int planTime, Long curTime) {
        // planTime becomes a path segment and testType a query parameter. plan_date is computed at
        // call time from new Date() through TimeUtil.
        String path = "https://api.service.example/api/v4/report_missed_test/" + planTime + "?test_type=" + testType + "&plan_date=" + TimeUtil.fromBeijingZone(TimeUtil.getDateTime(new Date()));
        // deviceCode fills the deviceId header next to the token.
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, deviceCode);
        // Runs after the whole path is built, so any space, such as one in the formatted date,
        // becomes %20. Every other character is left as it is.
        path = path.replaceAll(" ", "%20");
        return volleyWrap.postHttpSync(path, headMap, null, ReportMissedTestResponse.class);
    }

    /**
     * 同步用户数据
     *
     * @param token
     * @param beginData
     * @param endData
     * @param volleyCallBack
     */
    public void syncTestData(String token, String beginData, String endData, VolleyCallBackImpl<List<SyncResultResponse>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/test_data";
        // The first parameter present starts with ? and later ones with &. Example: begin null and
        // end E give test_data?end_data=E. B and E give ?begin_data=B&end_data=E. Both null give
        // no query at all.
        if (beginData != null) {
            path += ("?begin_data=" + beginData);
        }
        if (endData != null) {
            path += ((path.contains("?") ? "&" : "?") + "end_data=" + endData);
        }
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public BaseResBean<PapersResponse> syncPapersData() {
        String path = "https://api.service.example/api/v4/test_papers";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        // The anonymous TypeToken subclass keeps the full target type at runtime so Gson can parse
        // into it. This matters most for the generic List types further down.
        Type type = new TypeToken<PapersResponse>() {
        }.getType();
        return volleyWrap.getHttpSync(path, headMap, type);
    }

    /**
     * 同步用户数据
     *
     * @param token
     * @param beginData
     * @param endData
     */
    public BaseResBean<List<SyncResultResponse>> syncTestData(String token, String beginData, String endData) {
        String path = "https://api.service.example/api/v4/test_data";
        if (beginData != null) {
            path += ("?begin_data=" + beginData);
        }
        if (endData != null) {
            path += ((path.contains("?") ? "&" : "?") + "end_data=" + endData);
        }
        // show_invalid=false and show_hide=true are always added here, joined with & or ?
        // depending on whether a date was already appended. The callback form of syncTestData does
        // not send them.
        if (path.contains("?")) {
            path += "&show_invalid=false&show_hide=true";
        } else {
            path += "?show_invalid=false&show_hide=true";
        }
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        Type type = new TypeToken<List<SyncResultResponse>>() {
        }.getType();
        // The List type token makes the wrapper produce a list of SyncResultResponse rather than
        // untyped maps.
        return volleyWrap.getHttpSync(path, headMap, type);
    }

    /**
     * 同步牛奶数据
     *
     * @param token
     * @param limit
     * @param offset
     * @return
     */
    public BaseResBean<SyncMilkResultResponse> syncMilkData(String token, int limit, int offset) {
        // Pages the milk results by limit and offset, both printed as ints. Example: limit 20 and
        // offset 40 give test_type=milk&limit=20&offset=40.
        String path = "https://api.service.example/api/v4/get_other_test_data?test_type=milk&limit=" + limit + "&offset=" + offset;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        Type type = new TypeToken<SyncMilkResultResponse>() {
        }.getType();
        return volleyWrap.getHttpSync(path, headMap, type);
    }

    /**
     * 同步检测 计划表
     *
     * @param token
     * @param beginData
     * @param endData
     * @param volleyCallBack
     */
    public void syncTestPlan(String token, String beginData, String endData, VolleyCallBackImpl<List<SyncPlanResponse>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/test_schedule";
        if (beginData != null) {
            // This callback form names its parameters begin_data and end_data, using the same ?
            // and & joining as syncTestData.
            path += ("?begin_data=" + beginData);
        }
        if (endData != null) {
            path += ((path.contains("?") ? "&" : "?") + "end_data=" + endData);
        }
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    /**
     * 同步检测 计划表
     *
     * @param token
     */
    public BaseResBean<List<SyncPlanResponse>> syncTestPlan(String token, String beginData, String endData) {
        String path = "https://api.service.example/api/v4/test_schedule";
        if (beginData != null) {
            // This synchronous form uses begin_date, my_date and end_date, and my_date repeats the
            // begin value. Example: B and E give test_schedule?begin_date=B&my_date=B&end_date=E.
            path = path + "?begin_date=" + beginData + "&my_date=" + beginData;
        }
        if (endData != null) {
            path += ((path.contains("?") ? "&" : "?") + "end_date=" + endData);
        }
        Log.e("ALARM", "syncTestPlan: " + path);
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        Type type = new TypeToken<List<SyncPlanResponse>>() {
        }.getType();
        return volleyWrap.getHttpSync(path, headMap, type);
    }

    /**
     * 得到客户端数据
     *
     * @param token
     */
    public BaseResBean<ClientInfoResponse> getClientInfo(String token) {
        String path = "https://api.service.example/api/v4/clientinfo";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        Type type = new TypeToken<ClientInfoResponse>() {
        }.getType();
        // A GET to the same clientinfo path that buildGetClientInfo POSTs to, returning the parsed
        // result directly.
        return volleyWrap.getHttpSync(path, headMap, type);
    }

    /**
     * 分享app
     *
     * @param token
     */
    public BaseResBean<ClientInfoResponse> shareApp(String token) {
        // type=test_count is fixed in the query, and the reply is parsed as ClientInfoResponse.
        String path = "https://api.service.example/api/v4/share_app?type=test_count";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        Type type = new TypeToken<ClientInfoResponse>() {
        }.getType();
        return volleyWrap.getHttpSync(path, headMap, type);
    }

    /**
     * 一键绑定
     *
     * @param token
     */
    public BaseResBean<DeviceActiveResponse> deviceActive(String token, String deviceNo) {
        String path = "https://api.service.example/api/v4/take_device_owner";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        Type type = new TypeToken<DeviceActiveResponse>() {
        }.getType();
        // The body is a map with a single entry. The deviceNo argument is stored under the key
        // deviceCode.
        Map<String, String> parms = new HashMap<>();
        parms.put("deviceCode", deviceNo);
        return volleyWrap.postHttpSync(path, headMap, parms, type);
    }

    /**
     * 得到app的配置信息
     */
    public BaseResBean<AppConfigResponse> getAppConfigInfo(String token) {
        String path = "https://api.service.example/api/v4/get_app_config/";
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // The reply is first parsed as a raw string-keyed map, and the typed AppConfigResponse is
        // then filled field by field from it.
        Type type = new TypeToken<Map<String, ?>>() {
        }.getType();
        BaseResBean<Map<String, ?>> obj = volleyWrap.getHttpSync(path, headMap, type);
        BaseResBean<AppConfigResponse> returnObj = new BaseResBean<>();
        // A config object is built only when the code is nonzero and a result map exists.
        // Otherwise the returned bean gets just the code and no result object, so callers must
        // check getResultObj before using it.
        if (obj.getCode() != 0 && obj.getResultObj() != null) {
            Map<String, ?> s = obj.getResultObj();
            // Each value is cast to the type its setter expects. An absent key yields null, but a
            // value of another JSON type, such as a number where a String is expected, throws
            // ClassCastException.
            String csoAppKey = (String) s.get("cso_app_key");
            String csoCert = (String) s.get("cso_cert");
            String csoName = (String) s.get("cso_name");
            Boolean useHx = (Boolean) s.get("use_hx");
            String csoUsername = (String) s.get("cso_username");
            String csoPassword = (String) s.get("cso_password");
            String buyTestCountUrl = (String) s.get("buyTestCountUrl");
            String buyDeviceUrl = (String) s.get("buyDeviceUrl");
            // This list cast is unchecked. Element types are not verified until each element is
            // read as a String.
            ArrayList<String> bleDevicePrefix = (ArrayList<String>) s.get("bleDevicePrefix");
            String share4TestCountUrl = (String) s.get("share4TestCountUrl");
            String shopUrl = (String) s.get("shopUrl");
            String testDayGoodUrl = (String) s.get("testDayGoodUrl");
            String faqUrl = (String) s.get("faqUrl");
            String introUrl = (String) s.get("introUrl");
            Boolean showTestDay = (Boolean) s.get("showTestDay");
            Boolean allowImmediateTest = (Boolean) s.get("allowImmediateTest");
            Boolean forceCheckWifiBeforeTest = (Boolean) s.get("forceCheckWifiBeforeTest");
            Boolean autoUploadDeviceLog = (Boolean) s.get("autoUploadDeviceLog");
            AppConfigResponse appConfigResponse = new AppConfigResponse();
            appConfigResponse.setCsoAppKey(csoAppKey);
            appConfigResponse.setCsoCert(csoCert);
            appConfigResponse.setCsoName(csoName);
            appConfigResponse.setUseHx(useHx);
            appConfigResponse.setCsoUsername(csoUsername);
            appConfigResponse.setCsoPassword(csoPassword);
            appConfigResponse.setBuyDeviceUrl(buyDeviceUrl);
            appConfigResponse.setBuyTestCountUrl(buyTestCountUrl);
            appConfigResponse.setBleDevicePrefix(bleDevicePrefix);
            appConfigResponse.setShare4TestCountUrl(share4TestCountUrl);
            appConfigResponse.setAllowImmediateTest(allowImmediateTest);
            appConfigResponse.setShopUrl(shopUrl);
            appConfigResponse.setIntroUrl(introUrl);
            appConfigResponse.setFaqUrl(faqUrl);
            appConfigResponse.setShowTestDay(showTestDay);
            appConfigResponse.setTestDayGoodUrl(testDayGoodUrl);
            appConfigResponse.setForceCheckWifiBeforeTest(forceCheckWifiBeforeTest);
            appConfigResponse.setAutoUploadDeviceLog(autoUploadDeviceLog);
            // Code, result and description are copied across, so the typed bean matches the raw
            // one except for its result object.
            returnObj.setResultObj(appConfigResponse);
            returnObj.setCode(obj.getCode());
            returnObj.setResult(obj.getResult());
            returnObj.setCodeDescription(obj.getCodeDescription());
            return returnObj;
        } else {
            returnObj.setCode(obj.getCode());
        }
        return returnObj;
    }

    /**
     * 得到系数信息
     */
    public void getPaperParam(int deviceType, String barcode, String testType, VolleyCallBackImpl<ReagentResponse> volleyCallBack) {
        // Six overloads hit the same paperparam path, and none of them sends a token. This one
        // sends barcode, test_type and deviceType.
        String path = "https://api.service.example/api/v4/paperparam?barcode=" + barcode + "&test_type=" + testType + "&" + "deviceType=" + deviceType;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public void getPaperParamHcg(int deviceType, String barcode, String testType, int diluted_method, VolleyCallBackImpl<ReagentResponse> volleyCallBack) {
        // Adds dilute_method from the caller to the three base parameters.
        String path = "https://api.service.example/api/v4/paperparam?barcode=" + barcode + "&test_type=" + testType + "&" + "deviceType=" + deviceType + "&dilute_method=" + diluted_method;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public void getPaperParamHcg(int deviceType, String barcode, String testType, int diluteMethod, int subDeviceType, VolleyCallBackImpl<ReagentResponse> volleyCallBack) {
        // Adds both dilute_method and subDeviceType from the caller.
        String path = "https://api.service.example/api/v4/paperparam?barcode=" + barcode + "&test_type=" + testType + "&" + "deviceType=" + deviceType + "&dilute_method=" + diluteMethod + "&subDeviceType=" + subDeviceType;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public void getPaperParam(int deviceType, String barcode, String testType, int subDeviceType, VolleyCallBackImpl<ReagentResponse> volleyCallBack) {
        // Same query as the six-argument getPaperParamHcg, but with dilute_method fixed at 0.
        // Example: deviceType 2, barcode X, test type t and subDeviceType 1 give
        // paperparam?barcode=X&test_type=t&deviceType=2&dilute_method=0&subDeviceType=1.
        String path = "https://api.service.example/api/v4/paperparam?barcode=" + barcode + "&test_type=" + testType + "&" + "deviceType=" + deviceType + "&dilute_method=" + 0 + "&subDeviceType=" + subDeviceType;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public void getImageByHttp(String bindCode, Response.Listener<Bitmap> imageListener) {
        // Passes straight to the wrapper's image loader, which delivers a Bitmap to the listener.
        // No headers are built for it.
        volleyWrap.getHttpImage(bindCode, imageListener);
    }

    public void getImageByHttp(NetworkImageView networkImageView, String defaultImageId) {
        // Hands the view and its default image id to the wrapper, with no headers built here.
        volleyWrap.getHttpImageByNetwork(networkImageView, defaultImageId);
    }

    public void getPaperParam(String barcode, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        // Only the barcode is sent, and the reply is read as a plain map rather than
        // ReagentResponse.
        String path = "https://api.service.example/api/v4/paperparam?barcode=" + barcode;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), null, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    /**
     * @param token
     * @param deviceNo
     * @param volleyCallBack DeviceStatusResponse
     */
    public void getDeviceStatus(String token, String deviceNo, VolleyCallBackImpl<DeviceStatusResponse> volleyCallBack) {
        // Queries device_status by deviceNo. getDeviceStatusForCode queries the same path by
        // deviceCode, and putDeviceStatus posts to it.
        String path = "https://api.service.example/api/v4/device_status" + "?deviceNo=" + deviceNo;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    public void getDeviceStatusForCode(String token, String deviceCode, VolleyCallBackImpl<DeviceStatusResponse> volleyCallBack) {
        String path = "https://api.service.example/api/v4/device_status?deviceCode=" + deviceCode;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        volleyWrap.getHttpBase(path, headMap, volleyCallBack);
    }

    /**
     * @param token
     * @param deviceCode
     * @param request
     * @param volleyCallBack Map<String, ?>
     */
    public void putDeviceStatus(String token, String deviceCode, DeviceStatusRequest request, VolleyCallBackImpl<Map<String, ?>> volleyCallBack) {
        String path = "https://api.service.example/api/v4/device_status" + "?deviceCode=" + deviceCode;
        Map<String, String> headMap = buildHeaderMap(CELLID.toString(), token, null);
        // POSTs the status bean as the body, with deviceCode in the query.
        volleyWrap.postHttpBase(path, headMap, request, volleyCallBack);
    }

    /**
     * Builds a new map on each call. A null argument leaves its header out entirely. Example:
     * cellId C, null token and null device on an English locale give ten entries: Accept-Language,
     * APPCODE, os, appversion, osversion, deviceversion, cellinfo, secondFromGMT, cellId and
     * NETINFO.
     */
    public Map<String, String> buildHeaderMap(String cellId, String token, String deviceCode) {
        Map<String, String> map = new HashMap<>();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Any language code containing zh leaves this header unset. Every other language asks for
        // en-US, whatever its region.
        if (language != null && !language.contains("zh")) {
            map.put("Accept-Language", "en-US");
        }

        map.put("APPCODE", "suregna");
        map.put("os", "android");
        map.put("appversion", PhoneUtil.getVersionName(context));
        map.put("osversion", Build.VERSION.RELEASE);
        map.put("deviceversion", "");
        // Manufacturer and model are joined by one space.
        map.put("cellinfo", Build.MANUFACTURER + " " + Build.MODEL);
        map.put("secondFromGMT", PhoneUtil.getTimeDifference() + "");
        if (cellId != null) {
            map.put("cellId", cellId);
        }
        if (token != null) {
            map.put("token", token);
        }
        if (deviceCode != null) {
            map.put("deviceId", deviceCode);
        }
        // Computed on every call, so the header reflects connectivity when the request is built.
        map.put("NETINFO", getNetInfo(context)); //上报网络状态，子内容分别为:1) 网络类型 2) 路由器mac地址 3) 路由器ssid 4) 本机wifi ip地址
        return map;
    }

    public String getNetInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is inspected. Mobile data, no connection at all, or Wi-Fi
        // connected with no WifiInfo all fall through to the data value below.
        NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String netInfo = null;
        if (network.isConnected()) { //wifi
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String mac = wifiInfo.getMacAddress(); // 无用
                // Four fields separated by semicolons: the type, BSSID, SSID, and the IP as the
                // int returned by getIpAddress rather than dotted text.
                netInfo = "wifi;" + wifiInfo.getBSSID() + ";" + wifiInfo.getSSID() + ";" + wifiInfo.getIpAddress();
            }
        }
        if (netInfo == null) {
            // Keeps the same four-field shape with three empty fields, so splitting on ; gives the
            // same field count in both cases.
            netInfo = "data;;;";
        }
        return netInfo;
    }
}

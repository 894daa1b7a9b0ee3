/*
 * Lists server endpoints as string constants, each formed by appending a path, and sometimes a
 * query string, to BASE_URL. Because every piece is a constant, each concatenation is a
 * compile-time constant inlined into the classes that use it, so a change to BASE_URL reaches
 * callers only when they are recompiled. Values ending in a query key with '=', such as
 * FINISH_TEST and RESPONSE_TEST_QUESTION, or in a bare '?', such as DAYS_GIVE, expect the caller
 * to append the rest. GET_Consult and CHANGE_Consult, GET_CLIENTIFFO and CHANGE_CLIENTIFFO, and
 * UPLOAD_AVATAR and DOWNLOAD_AVATAR share one URL per pair, so the constant alone does not tell
 * the two requests apart.
 */
package com.selledor.service.api.home;

/**
 * 所有用到的Api地址
 *
 */
public class ApiUrl {

    // 基础URL
    public static final String BASE_URL = "https://backend.example/api/v4/";

    // 应用默认配置信息
    public static final String APP_CONFIG = BASE_URL + "get_app_config/";
    // 登录
    public static final String LOGIN = BASE_URL + "login";
    // 手机号验证
    public static final String PHONE_VERIFY = BASE_URL + "username_verify";
    // 注册
    public static final String REGISTER = BASE_URL + "register";
    // 注册绑定手机app
    public static final String REGISTER_BIND = BASE_URL + "app_register_bind";
    // 发送验证码
    public static final String SEND_SMS = BASE_URL + "send_sms?reset_password=true";
    // 手机验证码验证
    public static final String SMS_VERIFY = BASE_URL + "sms_verify";
    // 获取主机当前时间
    public static final String SERVER_TIME = BASE_URL + "server_time";
    // 获取客户当天的检测计划及完成情况
    public static final String TEST_SCHEDULE = BASE_URL + "test_schedule";
    // 获取当前阶段提示
    public static final String STAGE_ADVICE = BASE_URL + "code_string";
    // 获取带测试的新检测
    public static final String GET_TEST_SET = BASE_URL + "test_set";
    // 终止测试接口
    public static final String FINISH_TEST = BASE_URL + "finish_test?test_type=";
    // 退出登录接口
    public static final String LOGOUT = BASE_URL + "logout";
    // 排卵测试接口
    public static final String TEST_DATA = BASE_URL + "test_data";
    // 上传测试图片接口
    public static final String UPLOAD_TEST = BASE_URL + "upload_test_pic/";
    // 试纸数据
    public static final String PAPER_PARAM = BASE_URL + "paperparam";
    // 版本更新
    public static final String VERSION_UPDATE = BASE_URL + "app_info?package=com.velnodor.suregna";
    // 上传app日志接口
    public static final String UPLOAD_APP_LOG = BASE_URL + "upload_app_log/";
    // 改密码
    public static final String CHANGE_PASSWORD = BASE_URL + "change_password";
    // 获取新闻内容
    public static final String GET_Consult = BASE_URL + "consult";
    // 更改新闻内容
    public static final String CHANGE_Consult = BASE_URL + "consult";
    // 获取用户信息
    public static final String GET_CLIENTIFFO = BASE_URL + "clientinfo";
    // 更改用户信息
    public static final String CHANGE_CLIENTIFFO = BASE_URL + "clientinfo";

    // 绑定设备
    public static final String BIND_DEVICE = BASE_URL + "bind_device";
    // 查询设备状态
    public static final String DEVICE_STATUS = BASE_URL + "device_status";
    // 获取设备所有权
    public static final String DEVICE_ACTIVE = BASE_URL + "take_device_owner";

    // 设置设备名称
    public static final String DEVICE_NAME = BASE_URL + "device_name";

    // 用户选项
    public static final String USER_OPTION = BASE_URL + "user_option";

    // 应用信息，应用编号等
    public static final String GET_APPINFO = BASE_URL + "app_info";

    // 获取乳汁检测数据
    public static final String MILK_GET = BASE_URL + "get_other_test_data?test_type=milk";
    // 默认检测列表
    public static final String SUGGEST_TESTS = BASE_URL + "suggest_tests";
    // 获取试纸详细信息
    public static final String TEST_PAPERS = BASE_URL + "test_papers";
    // 验证token是否可用
    public static final String CHECK_TOKEN = BASE_URL + "check_token";
    // 上传 其他测试（保存图片）
    public static final String UPLOAD_MTEST_PIC = BASE_URL + "upload_mtest_pic/";

    // 上传条码接口
    public static final String UPLOAD_BARCODE = BASE_URL + "upload_barcode_pic/";

    // 应用相关接口
    // 第三方上报APP激活
    public static final String REPORT_APP_INFO = BASE_URL + "app_clientappinfo";
    // 分享获得装置赠送天数
    public static final String SHARE_APP = BASE_URL + "share_app?type=test_count";//分享次数天数
    // 领取装置赠送天数
    public static final String DAYS_GIVE = BASE_URL + "transfer_test_day?";
    // 获取商城授权码
    public static final String SHOP_AUTH = BASE_URL + "get_shop_auth";
    // 上传头像
    public static final String UPLOAD_AVATAR = BASE_URL + "avatar";
    //头像获取地址
    public static final String DOWNLOAD_AVATAR = BASE_URL + "avatar";
    //获取13天前测试
    public static final String GET_PRE13TEST = BASE_URL + "get_pre13test";
    //获取问卷
    public static final String GET_QUESTIONS = BASE_URL + "get_questions";

    //其他检测上传图片（上传成功时）
    public static final String UPLOAD_UNKNOWN_PIC = BASE_URL + "upload_unknown_pic";
    //获取测试问卷
    public static final String GET_TEST_QUESTIONS = BASE_URL + "test_questions";
    //上报测试问卷答案
    public static final String RESPONSE_TEST_QUESTION = BASE_URL + "response_test_question?test_type=";
    //获取开始测试日期
    public static final String GET_START_TEST_TIME = BASE_URL + "get_start_test_date?event=bleeding";
    //上报出血日期
    public static final String NOTIFY_BLEEDING = BASE_URL + "notify_event_date?event=bleeding";
    //事件（合并产蛋数据）
    public static final String YJ_EVENT = BASE_URL + "event?merge_layegg_data=true";
    //事件
    public static final String TF_EVENT = BASE_URL + "event";

    //上报错过测试时间
    public static final String REPORT_MISSED_TEST_TESTTYPE = "?test_type=";
    /**
     * These query fragments carry no BASE_URL, and their '?' and '&' prefixes fix the order: test
     * type first, plan date second. The values placed after each '=' are not encoded by these
     * constants.
     */
    public static final String REPORT_MISSED_TEST_PLANDATE = "&plan_date=";
    /**
     * Combined as REPORT_MISSED_TEST + REPORT_MISSED_TEST_TESTTYPE + type +
     * REPORT_MISSED_TEST_PLANDATE + date. With type milk, the result ends in
     * report_missed_test/?test_type=milk&plan_date= followed by the date.
     */
    public static final String REPORT_MISSED_TEST = BASE_URL + "report_missed_test/";

}

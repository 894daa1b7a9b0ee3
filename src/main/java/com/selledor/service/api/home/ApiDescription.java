/*
 * Holds int result codes and string type keys as constants shared by the API layer.
 * RESPONSE_CODE_SUCCEED is the code RequestFutureWrap.onResponse writes into every successful
 * BaseResBean, while onErrorResponse writes the raw HTTP status into the same field. Several
 * values repeat: 200 appears in RESPONSE_CODE_SUCCEED, RESPONSE_CODE_200 and
 * STAGE_CODE_FINISH_NORMAL, and 500 appears in RESPONSE_CODE_SERVER_EXCEPTION and RESULT_CODE_500.
 * Two such names can't both be case labels in one switch, and what a code means depends on which
 * endpoint returned it. Being static final primitives and strings, they are inlined into callers
 * at compile time, so a changed value reaches users only when they are recompiled.
 */
package com.selledor.service.api.home;

/**
 * 已知的api相关常量
 *
 */
public final class ApiDescription {

    /**========================Volley回调类常量==========================*/
    // 服务器异常码
    public static final int RESPONSE_CODE_SERVER_EXCEPTION = 500;
    // 网络异常码
    public static final int RESPONSE_CODE_NETWORK_EXCEPTION = 0;
    // 回调成功码
    public static final int RESPONSE_CODE_SUCCEED = 200;

    /**========================API结果返回码==========================*/
    /** 登录结果相关码 */
    // 登录成功码
    public static final int RESPONSE_CODE_200 = 200;
    // 用户未注册码
    public static final int RESPONSE_CODE_201 = 201;
    // 密码错误码
    public static final int RESPONSE_CODE_202 = 202;
    // 新用户注册码
    public static final int RESPONSE_CODE_100 = 100;

    // 密码重置成功码
    public static final int RESPONSE_CODE_101 = 101;
    // 手机号未注册
    public static final int RESPONSE_CODE_102 = 102;
    // 手机验证码正确
    public static final int RESPONSE_CODE_103 = 103;
    // 手机验证码错误
    public static final int RESPONSE_CODE_104 = 104;

    // 用户尚未绑定设备码
    public static final int RESPONSE_CODE_110 = 110;

    /** 版本更新 */
    public static final int RESPONSE_CODE_301 = 301;

    /** 获取阶段文字码 */
    // 检测正常,无妊娠风险
    public static final int STAGE_CODE_FINISH_NORMAL = 200;
    /**
     * Stage codes step by ten: the hundreds digit gives finished (2xx) or unfinished (3xx), and
     * the tens digit grades the result as 0 normal, 10 warning, 20 error or 30 unknown. For
     * example, unfinished with an error is 300 + 20 = 320.
     */
    public static final int STAGE_CODE_FINISH_WARNING = 210;
    public static final int STAGE_CODE_FINISH_ERROR = 220;
    public static final int STAGE_CODE_FINISH_UNKNOWN = 230;
    // 检测正常,必需检测此项目
    public static final int STAGE_CODE_UNFINISH_NORMAL = 300;
    public static final int STAGE_CODE_UNFINISH_WARNING = 310;
    public static final int STAGE_CODE_UNFINISH_ERROR = 320;
    /**
     * This ends the unfinished ladder at 330; STAGE_CODE_UNTEST sits at 350, outside both ladders.
     */
    public static final int STAGE_CODE_UNFINISH_UNKNOWN = 330;
    // 暂未检测
    public static final int STAGE_CODE_UNTEST = 350;

    /** 上传测孕图片码 */
    // 上传成功码
    public static final int RESPONSE_CODE_120 = 120;
    // 一次测试被上传了多张图片,或该测试不存在
    public static final int RESPONSE_CODE_121 = 121;
    // 上传失败码
    public static final int RESPONSE_CODE_122 = 122;

    /** 获取新建测试 */
    // 新建成功码
    public static final int RESPONSE_CODE_130 = 130;
    // 当日暂无可用检测任务
    public static final int RESPONSE_CODE_131 = 131;
    // 已存在同样条件的进行中测试，返回已建测试
    public static final int RESPONSE_CODE_132 = 132;
    // 结束上次测试后才能新建测试
    public static final int RESPONSE_CODE_133 = 133;
    // 暂未填写完整的女性资料
    public static final int RESPONSE_CODE_134 = 134;
    // 目前无新的检测计划
    public static final int RESPONSE_CODE_135 = 135;

    /** 结束测试码 */
    // 结束测试成功码
    public static final int RESPONSE_CODE_140 = 140;
    // 没有正在检测的试纸
    public static final int RESPONSE_CODE_141 = 141;
    // 测试类型错误
    public static final int RESPONSE_CODE_142 = 142;
    // 尚未完成检测(暂未使用)
    public static final int RESPONSE_CODE_143 = 143;

    /** 检测数据码 */
    // 测试成功码
    public static final int RESPONSE_CODE_151 = 151;
    // 检测点枚举错误
    public static final int RESPONSE_CODE_152 = 152;
    // 非法的检测点位置
    public static final int RESPONSE_CODE_153 = 153;
    // 非法的检测模式
    public static final int RESPONSE_CODE_154 = 154;
    // 测试数据已存在
    public static final int RESPONSE_CODE_155 = 155;

    /**获取其他测试提交数据*/
    public static final int RESPONSE_CODE_161 = 161;
    /**
     * Like 161, this code has no meaning in this class beyond its group. The codes after it reuse
     * HTTP status numbers such as 401, 404, 408 and 500, which RequestFutureWrap.onErrorResponse
     * also stores as the BaseResBean code. A code alone therefore can't tell a result in a
     * response body from an HTTP error.
     */
    public static final int RESPONSE_CODE_162 = 162;

    /** 比较试纸条码码 */
    // 匹配成功
    public static final int RESPONSE_CODE_401 = 401;
    // 条码不匹配
    public static final int RESPONSE_CODE_402 = 402;

    /** 获取应用日志 */
    // 返回成功
    public static final int RESPONSE_CODE_404 = 404;

    /** 获取版本更新 */
    // 返回失败
    public static final int RESPONSE_CODE_408 = 408;
    // 返回成功
    public static final int RESPONSE_CODE_409 = 409;

    /** 获取试纸配置 **/
    // 返回成功
    public static final int RESULT_CODE_500 = 500;
    // 没有可用的条码
    public static final int RESULT_CODE_501 = 501;
    // 未知的试纸
    public static final int RESULT_CODE_502 = 502;

    /** 未测试 **/
    public static final int RESULT_CODE_UNTEST = 503;
    // 没用对应的测试记录
    public static final int RESULT_CODE_504 = 504;


    /**=========================特定检测类型常量===========================*/
    // 模拟测试
    public static final String TEST_TYPE_MOCK = "mock_test";
    // 精液检测
    public static final String TEST_TYPE_SPERM = "sperm";
    // 胚胎检测
    public static final String TEST_TYPE_EMBTYO = "embryo";
    // 雄性促性腺检测
    public static final String TEST_TYPE_MFSH = "male_fsh";
    // 蛋品质检测
    public static final String TEST_TYPE_EGGQUALITY = "egg_quality";
    // 乳汁检测
    public static final String TEST_TYPE_MILK = "milk";
    // 验孕检测
    public static final String TEST_TYPE_PREGNANT = "pregnant";
    // 产蛋检测
    public static final String TEST_TYPE_LAYEGG = "layegg";

    // 模拟测试试纸
    public static final String REAGENT_TYPE_MOCK = "MOCK";
    // 促黄体生成素试纸
    public static final String REAGENT_TYPE_LH = "LH";
    // 促性腺激素释放激素试纸
    public static final String REAGENT_TYPE_WLH = "WLH";
    // 雄性促性腺激素试纸
    public static final String REAGENT_TYPE_MFSH = "MFSH";
    // 人绒毛膜促性腺激素水平检测试纸
    public static final String REAGENT_TYPE_HCG_HIGH = "HCG_HIGH";
    // 13天人绒毛膜促性腺激素水平检测试纸
    public static final String REAGENT_TYPE_HCG_LOW = "HCG_LOW";
    // 精液试纸
    public static final String REAGENT_TYPE_SPERM = "SEMEN";
    // 精子密度/精子尾数检测试纸
    public static final String REAGENT_TYPE_CAL = "sy_cal";
    // 精液脂肪检测试纸
    public static final String REAGENT_TYPE_FAT = "sy_fat";
    // 精液蛋白检测试纸
    public static final String REAGENT_TYPE_PROTEIN = "sy_protein";
    // 促卵泡激素试纸
    public static final String REAGENT_TYPE_FSH = "FSH";
    // 黄体生成素与促卵泡激素之比试纸
    public static final String REAGENT_TYPE_FSH_LH_RATIO = "FSH_LH_RATIO";

}

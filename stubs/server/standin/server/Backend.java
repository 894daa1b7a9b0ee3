/*
 * The stand-in's /api/v4 endpoints (api.service.example for ApiRest, api.vendor.example for HttpClient4Server)
 * and their in-memory state: accounts, tokens, SMS and captcha codes, devices, periods, stages, plans, results,
 * test tokens, device tasks and uploaded logs. Times are Beijing wall time, as the app sends them.
 * Accounts and devices start unpaid and without VIP; only StandInServer's static controls change that.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.server.StandInServer.Request;
import standin.server.StandInServer.Response;

final class Backend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Random RANDOM = new SecureRandom();

    /** Result codes the app acts on: code, test type, text, comment, colour. */
    static final Object[][] CODES = {
            {131, "layegg", "低值", "LH处于低水平，请按计划继续检测", "3FA9F5"},
            {132, "layegg", "上升", "LH正在上升，建议增加检测频次", "F7931E"},
            {133, "layegg", "峰值", "检测到LH峰值，预计24-36小时内排卵", "FF6671"},
            {156, "pregnant", "阴性", "未检出HCG", "3FA9F5"},
            {159, "pregnant", "疑似", "HCG弱阳性，请2天后复测", "F7931E"},
            {157, "pregnant", "阳性", "检出HCG", "FF6671"},
            {200, "milk", "完成", "检测完成", "3FA9F5"}};

    /** Stage codes, as the period report reads them (200/300 ended normally, 210-330 otherwise): code, test type, advice. */
    static final Object[][] STAGE_CODES = {
            {300, "layegg", "本周期检测到LH峰值"}, {310, "layegg", "本周期未检测到LH峰值"},
            {300, "pregnant", "检出HCG，可能已怀孕"}, {320, "pregnant", "HCG弱阳性，请复测"}, {310, "pregnant", "未检出HCG"},
            {300, "embryo", "检出HCG，可能已怀孕"}, {320, "embryo", "HCG弱阳性，请复测"}, {310, "embryo", "未检出HCG"},
            {200, "milk", "检测完成"}};

    static final Paper[] PAPERS = {
            new Paper("6938444900027", "lh_jc", "LH排卵检测试剂卡", "LH", "layegg", "LH", 300, true, false, "mIU/mL", 15, 25, 60),
            new Paper("6938444970594", "lh_semi", "LH半定量排卵试纸", "半定量LH", "layegg", "LH", 300, false, true, "mIU/mL", 15, 25, 60),
            new Paper("6938444900034", "hcg", "HCG早孕检测试剂卡", "HCG", "pregnant", "HCG_LOW", 300, false, false, "mIU/mL", 5, 25, 200),
            new Paper("6938444900041", "hcg_sy", "HCG定量检测试剂卡", "定量HCG", "embryo", "HCG_HIGH", 600, true, false, "mIU/mL", 25, 25, 10000),
            new Paper("6938444900058", "sy_protein", "母乳蛋白质检测卡", "蛋白质", "milk", "MILK", 180, true, false, "g/L", 8, 15, 20),
            new Paper("6938444900072", "sy_fat", "母乳脂肪检测卡", "脂肪", "milk", "MILK", 180, true, false, "g/L", 25, 45, 60),
            new Paper("6938444900089", "sy_cal", "母乳钙检测卡", "钙", "milk", "MILK", 180, true, false, "mg/L", 200, 300, 400),
            new Paper("6938444900065", "mock", "操作练习卡", "练习", "mock_test", "MOCK", 60, false, false, "", 0, 1, 1)};

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, String> sms = new HashMap<>();
    static final Map<String, String> captchas = new HashMap<>();
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Map<String, TestToken> testTokens = new LinkedHashMap<>();
    static final List<Task> tasks = new ArrayList<>();
    static final List<Map<String, Object>> appLogs = new ArrayList<>(), deviceLogs = new ArrayList<>(), offlineReports = new ArrayList<>();
    static final Map<String, Object> config = new LinkedHashMap<>();
    static String appVersion;
    static int firmware, nextNum;

    static {
        reset();
    }

    static synchronized void reset() {
        accounts.clear();
        tokens.clear();
        sms.clear();
        captchas.clear();
        devices.clear();
        testTokens.clear();
        tasks.clear();
        appLogs.clear();
        deviceLogs.clear();
        offlineReports.clear();
        appVersion = null;
        firmware = 0;
        nextNum = 1001;
        config.clear();
        config.putAll(map("cso_app_key", "standin-cso", "cso_cert", "standin", "cso_name", "Suregna客服", "use_hx", false,
                "cso_username", "", "cso_password", "", "buyTestCountUrl", "https://www.shop.example/days?shop=suregna",
                "buyDeviceUrl", "https://www.shop.example/device?shop=suregna", "bleDevicePrefix", Arrays.asList("SureBox"),
                "share4TestCountUrl", "https://www.shop.example/share?shop=suregna", "shopUrl", "https://www.shop.example/?shop=suregna",
                "testDayGoodUrl", "https://www.shop.example/days?shop=suregna", "faqUrl", "https://static.vendor.example/html/faq.html",
                "introUrl", "https://static.vendor.example/html/intro.html", "showTestDay", true, "allowImmediateTest", false,
                "forceCheckWifiBeforeTest", false, "autoUploadDeviceLog", false, "wechatName", "Suregna"));
    }

    static synchronized Response api(Request r) {
        String p = r.path.substring("/api/v4/".length());
        String name = p.contains("/") ? p.substring(0, p.indexOf('/')) : p;
        String arg = p.substring(name.length()).replaceAll("^/|/$", "");
        Response open = open(name, r);
        if (open != null) return open;
        Account a = account(r);
        if (a == null) return error(401, "token无效，请重新登录");
        switch (name) {
            case "clientinfo":
                JsonObject b = body(r);
                if ("POST".equals(r.method) && b.size() > 0) merge(a, b);
                return ok(clientInfo(a));
            case "share_app":
                return ok(clientInfo(a));
            case "event":
                return event(a, r);
            case "get_start_test_date": {
                LocalDate day = date(r.q("event_date"));
                return ok(map("startTestDate", DATE_TIME.format(at(a, (day == null ? today() : day).plusDays(lhStart(a))))));
            }
            case "app_clientappinfo":
                a.appInfo = r.text();
                return ok(map("success", "true"));
            case "get_shop_auth": {
                String ts = String.valueOf(System.currentTimeMillis() / 1000);
                return ok(map("unionId", a.wechatUnionID == null ? "" : a.wechatUnionID, "token", r.header("token"), "phone", a.username,
                        "auth", md5(a.username + ts + r.header("token")), "timestamp", ts));
            }
            case "transfer_test_day":
                return transferDays(a, r.q("to_user"), integer(r.q("days")));
            case "bind_device":
                return bindDevice(a, string(body(r), "deviceCode"));
            case "take_device_owner":
                return ok(takeOwner(a, devices.get(string(body(r), "deviceCode"))));
            case "unbind_device": {
                Device d = devices.get(r.q("device_code"));
                if (d == null) return ok(map("code", 404, "message", "设备不存在"));
                if (d.code.equals(a.deviceNo)) a.deviceNo = null;
                if (a.username.equals(d.owner)) {
                    d.owner = null;
                    d.secondHand = true;
                }
                return ok(map("code", 200, "message", "ok"));
            }
            case "avatar":
                a.headImgUrl = "https://static.vendor.example/avatar/" + a.userNo + ".png";
                return ok(map("headImgUrl", a.headImgUrl));
            case "upload_app_log":
                appLogs.add(map("username", a.username, "data", picture(r)));
                return ok(map("success", "true"));
            case "suggest_tests":
                return ok(map("testTypes", a.stages.stream().filter(s -> s.status == 1).map(s -> s.testType).distinct().collect(Collectors.toList()),
                        "pregnant", a.pregnant));
            case "finish_test": {
                Stage s = a.stages.stream().filter(x -> x.status == 1 && x.testType.equals(r.q("test_type"))).findFirst().orElse(null);
                if (s == null) return ok(map("code", 404, "comment", "没有进行中的检测"));
                close(a, s);
                return ok(map("code", s.code, "comment", s.comment));
            }
            case "report_missed_test":
                return ok(map("success", a.plans.stream().anyMatch(x -> String.valueOf(x.num).equals(arg))));
            case "test_schedule": {
                LocalDate from = date(first(r.q("begin_date"), r.q("begin_data"))), to = date(first(r.q("end_date"), r.q("end_data")));
                return ok(a.plans.stream().filter(x -> within(x.time, from, to)).sorted(Comparator.comparing(x -> x.time))
                        .map(x -> plan(a, x)).collect(Collectors.toList()));
            }
            case "test_data": {
                LocalDate from = date(r.q("begin_data")), to = date(r.q("end_data"));
                return ok(a.results.stream().filter(x -> !"milk".equals(x.testType) && within(x.testDate, from, to))
                        .map(x -> result(a, x)).collect(Collectors.toList()));
            }
            case "get_other_test_data": {
                List<Map<String, Object>> all = a.results.stream().filter(x -> x.testType.equals(r.q("test_type")))
                        .map(x -> result(a, x)).collect(Collectors.toList());
                int offset = Math.min(all.size(), Math.max(0, integer(r.q("offset")))), limit = integer(r.q("limit"));
                return ok(map("testData", all.subList(offset, limit > 0 ? Math.min(all.size(), offset + limit) : all.size())));
            }
            case "get_app_config":
                return ok(new LinkedHashMap<>(config));
            case "upload_test_pic":
                return uploadPicture(a, r, arg);
            case "get_test_token":
                return testToken(a, r);
            case "cancel_test_token": {
                TestToken t = testTokens.get(r.q("test_token"));
                if (t == null) return error(404, "测试不存在");
                if (!"done".equals(t.status)) t.status = "cancelled";
                return ok(map("code", 200, "message", "ok"));
            }
            case "app_upload_testtoken_pic":
                return uploadTokenPicture(a, r);
            case "get_paper_test_status": {
                String id = r.q("test_token");
                TestToken t = id != null ? testTokens.get(id) : testTokens.values().stream().filter(x -> x.username.equals(a.username))
                        .reduce((x, y) -> y).orElse(null);
                if (t == null) return ok(map("code", 404, "data", map("status", "none")));
                return ok(map("code", 200, "data", map("status", t.status), "testResult", t.testResult));
            }
            case "issue_device_task": {
                JsonObject t = body(r);
                Device d = devices.get(string(t, "deviceNo"));
                if (d == null) return ok(map("code", 404, "message", "设备不存在"));
                Task task = new Task(nextNum++, d.code, string(t, "action"), t.get("option"));
                tasks.add(task);
                return ok(map("code", 200, "message", "ok", "task", map("taskId", task.id, "testStatus", 1)));
            }
            case "get_device_task":
            case "cancel_device_task": {
                Task t = tasks.stream().filter(x -> String.valueOf(x.id).equals(r.q("taskId"))).findFirst().orElse(null);
                if (t == null) return ok(map("code", 404, "message", "任务不存在"));
                if (name.startsWith("cancel")) t.cancelled = true;
                int status = t.cancelled ? 3 : t.taken ? 16 : 1; // 16: the box took it
                return ok(map("code", 200, "message", "ok", "task", map("taskId", t.id, "testStatus", status)));
            }
            case "unregister":
                if (!take(sms, a.username, r.q("smsCode"))) return ok(map("code", 204, "message", "验证码错误"));
                accounts.remove(a.username);
                tokens.values().removeIf(a.username::equals);
                devices.values().stream().filter(d -> a.username.equals(d.owner)).forEach(d -> d.owner = null);
                return ok(map("code", 200, "message", "ok"));
            case "change_test_data": {
                JsonObject b2 = body(r);
                boolean removed = "paper_data".equals(string(b2, "action"))
                        && a.results.removeIf(x -> String.valueOf(x.num).equals(string(b2, "num")));
                return ok(map("code", removed ? 200 : 404));
            }
            default:
                return error(404, "no such api: " + name);
        }
    }

    /** The endpoints that take no token. */
    private static Response open(String name, Request r) {
        switch (name) {
            case "login": {
                JsonObject b = body(r);
                Account a = accounts.get(string(b, "username"));
                String password = string(b, "password");
                boolean ok = a != null && (password != null ? password.equals(a.password) : take(sms, a.username, string(b, "smsCode")));
                if (!ok) return error(401, "用户名或密码错误");
                return ok(map("token", newToken(a), "userNo", a.userNo));
            }
            case "register": {
                JsonObject b = body(r);
                String username = string(b, "username");
                if (username == null || string(b, "password") == null) return error(400, "用户名和密码不能为空");
                if (accounts.containsKey(username)) return error(409, "用户已存在");
                if (!take(sms, username, r.q("verify_code"))) return error(402, "短信验证码错误");
                Account a = new Account(username, string(b, "password"), nextNum++);
                a.countryCode = string(b, "countryCode");
                a.wechat = string(b, "wechat");
                a.wechatUnionID = string(b, "wechatUnionID");
                accounts.put(username, a);
                return ok(map("token", newToken(a), "userNo", a.userNo));
            }
            case "username_verify":
                return ok(map("status", accounts.containsKey(r.q("username")) ? 111 : 110));
            case "send_sms": {
                String username = string(body(r), "username"), captcha = r.q("captcha");
                if (captcha != null && !captcha.isEmpty() && !"null".equals(captcha) && !captchas.containsValue(captcha)) {
                    return error(402, "图形验证码错误");
                }
                if (username == null || !username.matches("\\d{5,15}")) return error(400, "手机号码错误");
                sms.put(username, digits(6));
                return ok(map("success", "true"));
            }
            case "sms_verify": {
                JsonObject b = body(r);
                String code = sms.get(string(b, "username"));
                return ok(map("success", String.valueOf(code != null && code.equals(first(string(b, "smsCode"), string(b, "code"))))));
            }
            case "change_password": {
                JsonObject b = body(r);
                Account a = accounts.get(string(b, "username"));
                if (a == null) return error(404, "用户不存在");
                String code = r.q("verify_code");
                if (code != null && !code.isEmpty()) {
                    if (!take(sms, a.username, code)) return error(402, "验证码错误");
                } else if (!a.password.equals(string(b, "oldPassword"))) {
                    return error(401, "原密码错误");
                }
                if (string(b, "password") == null) return error(400, "密码不能为空");
                a.password = string(b, "password");
                return ok(map("success", "true"));
            }
            case "check_token":
                return ok(map("success", account(r) != null));
            case "app_info": {
                String v = appVersion != null ? appVersion : first(r.header("appversion"), "1.0.0");
                return ok(map("version", v, "description", "Suregna " + v, "fileUrl", "https://apk.vendor.example/res/suregna-" + v + ".apk"));
            }
            case "code_string": {
                Map<String, Object> codes = new LinkedHashMap<>();
                for (Object[] c : CODES) codes.put(String.valueOf(c[0]), map(c[1], map("desc", c[3])));
                for (Object[] c : STAGE_CODES) {
                    ((Map<String, Object>) codes.computeIfAbsent(String.valueOf(c[0]), k -> new LinkedHashMap<>())).put((String) c[1], map("desc", c[2]));
                }
                return ok(map("typeCodes", codes));
            }
            case "paperparam": {
                Paper p = paper(r.q("barcode"));
                if (p == null) return error(404, "无法识别的试纸");
                return ok(map("code", 200, "message", "ok", "barcode", r.q("barcode"), "reactiveTime", p.reactiveTime, "title", p.title,
                        "paperInfo", p.json()));
            }
            case "test_papers":
                return ok(map("testPapers", Arrays.stream(PAPERS).map(Paper::json).collect(Collectors.toList())));
            case "device_name": {
                Device d = devices.get(r.q("device_code"));
                return d == null ? error(404, "设备不存在") : ok(map("name", d.name));
            }
            case "device_status": {
                Device d = devices.get(first(r.q("deviceCode"), r.q("deviceNo")));
                if (d == null) return error(404, "设备不存在");
                if ("POST".equals(r.method)) {
                    JsonObject b = body(r);
                    d.status = integer(string(b, "status"));
                    d.updateDate = first(string(b, "updateDate"), DATE_TIME.format(now()));
                    return ok(map("success", "true"));
                }
                return ok(d.json());
            }
            case "device_upgrade": {
                String software = first(r.q("software"), "0").replaceAll("\\D", "");
                if (firmware <= integer(software)) return ok(map("code", 204, "message", "已是最新版本"));
                return ok(map("code", 200, "upgradeInfo", map("url", "https://apk.vendor.example/res/firmware-" + firmware + ".bin",
                        "versionInt", firmware)));
            }
            case "upload_devlog":
                deviceLogs.add(map("device_no", r.q("device_no"), "username", r.q("username"), "code", r.q("code"), "data", picture(r)));
                return ok(map("code", 200, "message", "ok"));
            case "log_info":
                return ok(map("msg", nextNum++));
            case "captcha_verify": {
                String code = captchas.get(r.q("cellid"));
                return ok(map("success", code != null && code.equalsIgnoreCase(r.q("captcha"))));
            }
            case "get_captcha": {
                String code = digits(5);
                captchas.put(first(r.q("cellid"), ""), code);
                return new Response(200, "image/png", Pages.png(code, 120, 40));
            }
            default:
                return null;
        }
    }

    private static Response event(Account a, Request r) {
        JsonObject b = body(r);
        LocalDateTime created = dateTime(string(b, "createTime"));
        LocalDate day = created == null ? today() : created.toLocalDate();
        Integer cycle = first(integerOrNull(r.q("cycle")), integerOrNull(string(b, "commonCycle")));
        Integer minutes = first(integerOrNull(r.q("test_time")), integerOrNull(r.q("morningTestTime")));
        if (minutes != null) a.preferTimes.put("preferTestTime", minutes);
        if (cycle != null && cycle > 0) a.cycle = a.commonCycle = cycle;
        if (integerOrNull(string(b, "minCycle")) != null) a.minCycle = integer(string(b, "minCycle"));
        if (integerOrNull(string(b, "maxCycle")) != null) a.maxCycle = integer(string(b, "maxCycle"));
        if (integerOrNull(string(b, "bleedingDays")) != null) a.bleedingDays = integer(string(b, "bleedingDays"));
        if (string(b, "regularPeriod") != null) a.regularPeriod = Boolean.parseBoolean(string(b, "regularPeriod"));
        String name = first(string(b, "eventName"), "");
        switch (name) {
            case "bleeding": {
                a.lastBleeding = day;
                a.pregnant = false;
                Period period = newPeriod(a, day);
                // LH daily from cycle-17 days after the period's start; hCG once the next period is late.
                schedule(a, period, "layegg", "LH", day.plusDays(lhStart(a)), 10, 1, 720);
                schedule(a, period, "pregnant", "HCG_LOW", day.plusDays(a.commonCycle + 1), 3, 2, 1440);
                break;
            }
            case "pregnant": {
                a.pregnant = true;
                a.lastBleeding = day;
                a.stages.stream().filter(s -> s.status == 1).collect(Collectors.toList()).forEach(s -> close(a, s));
                LocalDate late = day.plusDays(a.commonCycle + 1);
                schedule(a, currentPeriod(a, day), "embryo", "HCG_HIGH", late.isAfter(today()) ? late : today(), 5, 2, 1440);
                break;
            }
            case "born":
                a.pregnant = false;
                schedule(a, newPeriod(a, day), "milk", "sy_protein", today(), 7, 1, 1440);
                break;
            default:
                break;
        }
        return ok(map("testResult", new ArrayList<>()));
    }

    private static Response uploadPicture(Account a, Request r, String barcode) {
        Paper p = paper(barcode);
        if (p == null) return error(404, "无法识别的试纸");
        String type = first(r.q("test_type"), p.testType);
        LocalDateTime tested = first(dateTime(r.q("test_date")), now());
        String refused = refusal(a, p, device(r.header("deviceId")), tested.toLocalDate());
        if (refused != null) return error(403, refused);
        Double reading = reading(picture(r));
        if (reading == null) return ok(map("testResult", Arrays.asList(map("code", 201, "comment", "图片无法识别")))); // retest, with the reason
        JsonObject options = options(r.q("options"));
        Result res = store(a, p, type, reading, tested, dateTime(r.q("plan_date")), options.has("diluted") && options.get("diluted").getAsBoolean(),
                options.has("diluteMethod") ? options.get("diluteMethod").getAsInt() : 0);
        return ok(map("testResult", Arrays.asList(res.response())));
    }

    private static Response testToken(Account a, Request r) {
        Device d = devices.get(r.q("device_no"));
        if (d == null) return error(404, "设备不存在");
        Paper p = paper(r.q("barcode"));
        if (p == null) return error(404, "无法识别的试纸");
        TestToken t = new TestToken(UUID.randomUUID().toString().replace("-", ""), a.username, d.code, p, first(r.q("test_type"), p.testType));
        t.start = first(dateTime(first(r.q("test_date"), r.q("start_time"))), now());
        t.plan = dateTime(r.q("plan_date"));
        String refused = refusal(a, p, d, t.start.toLocalDate());
        if (refused != null) return error(403, refused);
        t.options = options(r.q("options"));
        testTokens.put(t.token, t);
        Map<String, Object> option = map("xclk", 20, "greenGain", 16, "redGain", 16, "blueGain", 16, "imageSize", 5, "compressionMode", 0,
                "imageType", 1, "ledOn", 1, "exposure", 20, "quality", 12, "a", Arrays.asList(p.reactiveTime));
        return ok(map("token", t.token, "steps", Arrays.asList(map("time", p.reactiveTime, "option", option)), "testStatus", 0));
    }

    private static Response uploadTokenPicture(Account a, Request r) {
        TestToken t = testTokens.get(r.q("test_token"));
        if (t == null || !t.username.equals(a.username)) return error(404, "测试不存在");
        measure(t, integer(r.q("code")), picture(r));
        return ok(map("code", 200, "message", "ok"));
    }

    /** The picture sent for a test token (by the app, or by the box itself) with its image code is measured: the token is done. */
    static void measure(TestToken t, int code, byte[] picture) {
        Double reading = code == 200 ? reading(picture) : null;
        if (reading == null) {
            t.testResult = Arrays.asList(map("code", code == 200 ? 201 : code, "comment", code == 203 ? "仪器摄像头异常" : code == 303 ? "图片下载超时" : "图片无法识别"));
        } else {
            boolean diluted = t.options.has("diluted") && t.options.get("diluted").getAsBoolean();
            int method = t.options.has("diluteMethod") ? t.options.get("diluteMethod").getAsInt() : 0;
            t.testResult = Arrays.asList(store(accounts.get(t.username), t.paper, t.testType, reading, t.start, t.plan, diluted, method).response());
        }
        t.status = "done";
    }

    /**
     * Reads a strip's picture: the control line is the darkest band of its right half, the test line lies 60 pixels left of
     * it and the paper between them. Returns the test line's darkness against the control line's (0 to 1, in steps of
     * 0.05, which the camera's noise and JPEG leave intact), or null when the bytes are no picture of a strip.
     */
    static Double reading(byte[] picture) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (image == null || image.getWidth() < 160) return null;
        double[] column = new double[image.getWidth()];
        for (int x = 0; x < column.length; x++) {
            for (int y = image.getHeight() / 6; y < image.getHeight() * 5 / 6; y++) {
                int p = image.getRGB(x, y);
                column[x] += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
            }
        }
        int control = column.length / 2;
        for (int x = control; x < column.length - 7; x++) if (band(column, x) < band(column, control)) control = x;
        double paper = band(column, control - 30), line = paper - band(column, control);
        if (line <= 0) return null;
        return Math.max(0, Math.min(20, Math.round((paper - band(column, control - 60)) / line * 20))) / 20.0;
    }

    /** The brightness of 15 columns around x. */
    private static double band(double[] column, int x) {
        double sum = 0;
        for (int i = x - 7; i <= x + 7; i++) sum += column[i];
        return sum;
    }

    /** Why a test may not run: a blocked device, or a charged paper without an activated device or test days. */
    private static String refusal(Account a, Paper p, Device d, LocalDate day) {
        if (d != null && (d.useStatus == 4 || d.useStatus == 410 || d.useStatus == 420)) return "设备不可用";
        if (!p.charge) return null;
        if (d != null && !d.available && !d.secondHand) return "设备未激活";
        if (!vip(a) && !a.chargedDays.contains(day) && a.testMaxDay - a.testUsedDay <= 0) return "测试天数不足";
        return null;
    }

    /** Keeps a result (the reading's share of the paper's range), files it under its plan or the open stage and counts the day. */
    private static Result store(Account a, Paper p, String type, double reading, LocalDateTime tested, LocalDateTime planned, boolean diluted, int method) {
        Result res = new Result(nextNum++, p, type, Math.round(reading * p.max * 10) / 10.0, tested);
        // The plan tested: the one at plan_date, else that day's plan of the type.
        List<Plan> open = a.plans.stream().filter(x -> x.stage.testType.equals(type) && result(a, x) == null).collect(Collectors.toList());
        res.plan = planned == null ? null : open.stream().filter(x -> Math.abs(ChronoUnit.SECONDS.between(x.time, planned)) < 60).findFirst()
                .orElse(open.stream().filter(x -> x.time.toLocalDate().equals(planned.toLocalDate())).findFirst().orElse(null));
        res.planDate = res.plan != null ? res.plan.time : first(planned, tested);
        res.stage = res.plan != null ? res.plan.stage : openStage(a, currentPeriod(a, tested.toLocalDate()), type);
        res.diluted = diluted;
        res.diluteMethod = method;
        double v = res.value;
        res.code = "layegg".equals(type) ? (v < p.low ? 131 : v < p.high ? 132 : 133)
                : "pregnant".equals(type) ? (v < p.low ? 156 : v < p.high ? 159 : 157)
                : "embryo".equals(type) ? (v < p.low ? 156 : 157) : 200;
        a.results.add(res);
        a.testUsedCount++;
        a.testTotalUsedCount++;
        if (p.charge && !vip(a) && a.chargedDays.add(tested.toLocalDate())) a.testUsedDay++;
        return res;
    }

    private static Period newPeriod(Account a, LocalDate day) {
        Period open = a.periods.stream().filter(x -> x.status == 1).findFirst().orElse(null);
        if (open != null && open.begin.equals(day)) return open;
        if (open != null) {
            open.status = 2;
            open.end = day.minusDays(1);
            a.stages.stream().filter(s -> s.period == open && s.status == 1).collect(Collectors.toList()).forEach(s -> close(a, s));
        }
        Period p = new Period(nextNum++, day, day.plusDays(a.commonCycle - 1));
        a.periods.add(p);
        return p;
    }

    private static Period currentPeriod(Account a, LocalDate day) {
        Period open = a.periods.stream().filter(x -> x.status == 1).findFirst().orElse(null);
        return open != null ? open : newPeriod(a, day);
    }

    private static Stage openStage(Account a, Period period, String type) {
        Stage s = a.stages.stream().filter(x -> x.status == 1 && x.period == period && x.testType.equals(type)).findFirst().orElse(null);
        if (s == null) {
            s = new Stage(nextNum++, period, type, now());
            a.stages.add(s);
        }
        return s;
    }

    /** (Re)plans a stage: count tests every `every` days from `from` at the account's preferred time. */
    private static void schedule(Account a, Period period, String type, String reagent, LocalDate from, int count, int every, int timeOut) {
        Stage s = openStage(a, period, type);
        a.plans.removeIf(x -> x.stage == s && result(a, x) == null);
        for (int k = 0; k < count; k++) {
            a.plans.add(new Plan(nextNum++, s, reagent, at(a, from.plusDays((long) k * every)), timeOut));
        }
    }

    /** Ends a stage: untested plans go, and its code and comment are computed from its results. */
    private static void close(Account a, Stage s) {
        s.status = 2;
        a.plans.removeIf(x -> x.stage == s && result(a, x) == null);
        Set<Integer> codes = a.results.stream().filter(x -> x.stage == s).map(x -> x.code).collect(Collectors.toSet());
        int code = "layegg".equals(s.testType) ? (codes.contains(133) ? 300 : 310)
                : "pregnant".equals(s.testType) || "embryo".equals(s.testType) ? (codes.contains(157) ? 300 : codes.contains(159) ? 320 : 310) : 200;
        s.code = code;
        s.span = span(a, s);
        s.comment = Arrays.stream(STAGE_CODES).filter(c -> (int) c[0] == code && c[1].equals(s.testType)).map(c -> (String) c[2])
                .findFirst().orElse("检测完成");
    }

    private static Response bindDevice(Account a, String code) {
        Device d = devices.get(code);
        if (d == null) return Response.json(404, map("code", "4", "msg", "设备不存在"));
        if (d.owner != null && !d.owner.equals(a.username) && !d.secondHand) return Response.json(409, map("code", "6", "msg", "设备已被其他账号使用"));
        a.deviceNo = d.code;
        return ok(map("code", "200", "deviceCode", d.code, "blePassword", d.blePassword, "name", d.name));
    }

    private static Map<String, Object> takeOwner(Account a, Device d) {
        if (d == null) return map("success", false, "msg", "设备不存在");
        if (d.owner != null && !d.owner.equals(a.username)) return map("success", false, "msg", "设备已被其他账号激活");
        if (!d.paid && !d.available) return map("success", false, "msg", "设备未购买，请先购买");
        d.owner = a.username;
        d.available = true;
        d.secondHand = false;
        a.deviceNo = d.code;
        return map("success", true, "msg", "激活成功");
    }

    private static Response transferDays(Account a, String to, int days) {
        Account target = accounts.get(to);
        if (target == null || target == a) return ok(map("code", 404, "message", "接收账号不存在"));
        if (days <= 0 || a.testMaxDay - a.testUsedDay < days) return ok(map("code", 400, "message", "可转赠天数不足"));
        a.testMaxDay -= days;
        target.testMaxDay += days;
        return ok(map("code", 200, "message", "转赠成功"));
    }

    /** Takes over the fields of a ChangeClientInfoReqBean that a client may change; the VIP state only to 4 (abnormal). */
    private static void merge(Account a, JsonObject b) {
        if (string(b, "nickname") != null) a.nickname = string(b, "nickname");
        if (string(b, "girlBirthday") != null) a.girlBirthday = string(b, "girlBirthday");
        if (string(b, "boyBirthday") != null) a.boyBirthday = string(b, "boyBirthday");
        if (string(b, "headImgUrl") != null) a.headImgUrl = string(b, "headImgUrl");
        if (string(b, "wechatUnionID") != null) a.wechatUnionID = string(b, "wechatUnionID");
        if (date(string(b, "lastBleeding")) != null) a.lastBleeding = date(string(b, "lastBleeding"));
        if (integerOrNull(string(b, "cycle")) != null) a.cycle = integer(string(b, "cycle"));
        if (integerOrNull(string(b, "commonCycle")) != null) a.commonCycle = integer(string(b, "commonCycle"));
        if (integerOrNull(string(b, "minCycle")) != null) a.minCycle = integer(string(b, "minCycle"));
        if (integerOrNull(string(b, "maxCycle")) != null) a.maxCycle = integer(string(b, "maxCycle"));
        if (integerOrNull(string(b, "bleedingDays")) != null) {
            a.bleedingDays = integer(string(b, "bleedingDays"));
            a.regularPeriod = Boolean.parseBoolean(string(b, "regularPeriod"));
        }
        for (String key : b.keySet()) {
            if (key.startsWith("preferTestTime") && integerOrNull(string(b, key)) != null) a.preferTimes.put(key, integer(string(b, key)));
        }
        if (integer(string(b, "deviceConnType")) > 0) a.deviceConnType = integer(string(b, "deviceConnType"));
        if (integer(string(b, "serviceStatus")) == 4 && a.serviceStatus == 2) a.serviceStatus = 4;
    }

    static Map<String, Object> clientInfo(Account a) {
        Device d = a.deviceNo == null ? null : devices.get(a.deviceNo);
        Map<String, Object> m = map("userUuid", a.uuid, "userNo", a.userNo, "username", a.username, "phone", a.username,
                "nickname", a.nickname, "headImgUrl", a.headImgUrl, "wechat", a.wechat, "wechatUnionid", a.wechatUnionID,
                "wechatUnionID", a.wechatUnionID, "girlBirthday", a.girlBirthday, "boyBirthday", a.boyBirthday,
                "lastBleeding", a.lastBleeding == null ? null : DATE.format(a.lastBleeding), "cycle", a.cycle, "minCycle", a.minCycle,
                "maxCycle", a.maxCycle, "commonCycle", a.commonCycle, "bleedingDays", a.bleedingDays, "regularPeriod", a.regularPeriod,
                "status", a.pregnant ? "pregnant" : "normal", "hcgNewUi", a.hcgNewUi, "cellId", a.cellId,
                "bindedDeviceNo", a.deviceNo, "deviceNo", a.deviceNo, "deviceCode", a.deviceNo, "blePassword", d == null ? null : d.blePassword,
                "deviceConnType", d == null ? a.deviceConnType : d.connType, "connectionType", d == null ? a.deviceConnType : d.connType,
                "deviceSubConnType", d == null ? 0 : d.subConnType, "expectedDeviceConnType", a.deviceConnType,
                "testMaxDay", a.testMaxDay, "testUsedDay", a.testUsedDay, "freeMaxDay", 0, "freeUsedDay", 0,
                "testMaxCount", a.testMaxCount, "testUsedCount", a.testUsedCount, "testTotalUsedCount", a.testTotalUsedCount,
                "serviceStatus", a.serviceStatus, "serviceSource", a.serviceSource, "wechatBindMode", 0,
                "serviceBeginDate", a.serviceBegin == null ? null : DATE_TIME.format(a.serviceBegin),
                "serviceExpireDate", a.serviceExpire == null ? null : DATE_TIME.format(a.serviceExpire));
        m.putAll(a.preferTimes);
        return m;
    }

    static Map<String, Object> plan(Account a, Plan x) {
        Map<String, Object> m = stage(a, x.stage);
        m.putAll(map("num", x.num, "reagent", x.reagent, "planDate", DATE_TIME.format(x.time), "timeOut", x.timeOut, "ptype", "normal",
                "diluteMethod", 0, "needDiluted", false, "status", result(a, x) == null ? 0 : 2, "stageDiluteMethod", 0,
                "stageToDiluteMethod", 0, "stageNeedDiluted", false));
        return m;
    }

    static Map<String, Object> result(Account a, Result x) {
        Map<String, Object> m = stage(a, x.stage);
        Period p = x.stage.period;
        m.putAll(map("num", x.num, "reagent", x.paper.reagent, "testPaper", x.paper.code, "value", x.value, "originalValue", x.value,
                "curveValue", x.value, "planDate", DATE_TIME.format(x.planDate), "testDate", DATE_TIME.format(x.testDate), "code", x.code,
                "status", 2, "comment", x.comment(), "showInfo", x.showInfo(), "resultText", x.text(), "textColor", x.color(),
                "backgroundColor", "FFFFFF", "rateText", x.text(), "rateTextColor", x.color(), "rateBackgroundColor", "FFFFFF",
                "diluted", x.diluted, "diluteMethod", x.diluteMethod, "valid", true, "overflow", x.value >= x.paper.max,
                "stageCode", x.stage.code, "stageComment", x.stage.comment, "periodNum", p.num, "periodBeginDate", DATE.format(p.begin),
                "periodEndDate", DATE.format(p.end), "periodStatus", p.status));
        return m;
    }

    /** A stage spans its plans and results (its start when it has neither); an ended stage keeps the span it ended with. */
    private static List<LocalDateTime> span(Account a, Stage s) {
        if (s.span != null) return s.span;
        List<LocalDateTime> times = a.plans.stream().filter(x -> x.stage == s).map(x -> x.time).collect(Collectors.toList());
        a.results.stream().filter(x -> x.stage == s).forEach(x -> times.add(x.testDate));
        if (times.isEmpty()) times.add(s.begin);
        return times;
    }

    private static Map<String, Object> stage(Account a, Stage s) {
        List<LocalDateTime> times = span(a, s);
        return map("stageNum", s.num, "testType", s.testType, "stageBeginDate", DATE_TIME.format(Collections.min(times)),
                "stageEndDate", DATE_TIME.format(Collections.max(times)), "stageStatus", s.status);
    }

    private static Result result(Account a, Plan plan) {
        return a.results.stream().filter(x -> x.plan == plan).findFirst().orElse(null);
    }

    static boolean vip(Account a) {
        return a.serviceStatus == 2 && a.serviceExpire != null && a.serviceExpire.isAfter(now());
    }

    static synchronized List<Map<String, Object>> testData(String username) {
        Account a = accounts.get(username);
        return a == null ? new ArrayList<>() : a.results.stream().map(x -> result(a, x)).collect(Collectors.toList());
    }

    static synchronized List<Map<String, Object>> schedule(String username) {
        Account a = accounts.get(username);
        return a == null ? new ArrayList<>() : a.plans.stream().sorted(Comparator.comparing(x -> x.time)).map(x -> plan(a, x))
                .collect(Collectors.toList());
    }

    static synchronized Map<String, Object> config() {
        return new LinkedHashMap<>(config);
    }

    /** The account behind the shop link's ser_* parameters when its auth is the one get_shop_auth gave. */
    static synchronized Map<String, Object> shopUser(String phone, String timestamp, String token, String auth) {
        Account a = phone == null ? null : accounts.get(phone);
        boolean ok = a != null && timestamp != null && phone.equals(tokens.get(token)) && md5(phone + timestamp + token).equals(auth);
        return ok ? clientInfo(a) : null;
    }

    static synchronized boolean isOnline(String code) {
        Device d = devices.get(code);
        return d != null && d.online;
    }

    static synchronized boolean reportOffline(String code) {
        offlineReports.add(map("deviceCode", code, "time", DATE_TIME.format(now())));
        return devices.containsKey(code);
    }

    /** A device by its code or, as the SPP upload sends it, by its Bluetooth name. */
    private static Device device(String id) {
        return devices.values().stream().filter(d -> d.code.equals(id) || d.name.equals(id)).findFirst().orElse(null);
    }

    static Account account(Request r) {
        String user = tokens.get(r.header("token"));
        return user == null ? null : accounts.get(user);
    }

    private static String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.username);
        return token;
    }

    /** A code matches the last one sent to this key and is used up by matching. */
    private static boolean take(Map<String, String> codes, String key, String code) {
        return code != null && !code.isEmpty() && code.equals(codes.get(key)) && codes.remove(key) != null;
    }

    static Paper paper(String barcode) {
        if (barcode == null) return null;
        return Arrays.stream(PAPERS).filter(p -> barcode.startsWith(p.barcode) || barcode.equals(p.code)).findFirst().orElse(null);
    }

    private static int lhStart(Account a) {
        return Math.max(a.commonCycle - 17, a.bleedingDays);
    }

    private static LocalDateTime at(Account a, LocalDate day) {
        return day.atStartOfDay().plusMinutes(a.preferTimes.getOrDefault("preferTestTime", 480));
    }

    static LocalDateTime now() {
        return LocalDateTime.now(BEIJING).withNano(0);
    }

    static LocalDate today() {
        return LocalDate.now(BEIJING);
    }

    private static boolean within(LocalDateTime t, LocalDate from, LocalDate to) {
        return (from == null || !t.toLocalDate().isBefore(from)) && (to == null || !t.toLocalDate().isAfter(to));
    }

    static LocalDateTime dateTime(String s) {
        if (s == null || s.trim().length() < 10) return null;
        s = s.trim().replace('T', ' ');
        try {
            return s.length() >= 19 ? LocalDateTime.parse(s.substring(0, 19), DATE_TIME) : LocalDate.parse(s.substring(0, 10), DATE).atStartOfDay();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDate date(String s) {
        LocalDateTime t = dateTime(s);
        return t == null ? null : t.toLocalDate();
    }

    private static JsonObject body(Request r) {
        try {
            JsonElement e = JsonParser.parseString(r.text());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject options(String json) {
        try {
            JsonElement e = json == null ? null : JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static byte[] picture(Request r) {
        return r.parts().values().stream().findFirst().orElse(new byte[0]);
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Integer integerOrNull(String s) {
        try {
            return s == null ? null : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int integer(String s) {
        Integer i = integerOrNull(s);
        return i == null ? 0 : i;
    }

    @SafeVarargs
    static <T> T first(T... values) {
        for (T v : values) if (v != null) return v;
        return null;
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static Response ok(Object value) {
        return Response.json(200, value);
    }

    /** Errors are a non-200 status with a JSON object of strings, which VolleyWrap reads as Map<String,String>. */
    private static Response error(int status, String message) {
        return Response.json(status, map("code", String.valueOf(status), "message", message, "msg", message));
    }

    static final class Account {
        final String username, userNo, uuid = UUID.randomUUID().toString();
        String password, countryCode, nickname, headImgUrl, wechat, wechatUnionID, girlBirthday, boyBirthday, cellId, deviceNo, appInfo;
        LocalDate lastBleeding;
        int cycle = 28, minCycle = 28, maxCycle = 28, commonCycle = 28, bleedingDays = 5, deviceConnType;
        boolean regularPeriod = true, pregnant, hcgNewUi = true;
        final Map<String, Integer> preferTimes = new LinkedHashMap<>();
        int testMaxDay, testUsedDay, testMaxCount, testUsedCount, testTotalUsedCount, serviceStatus, serviceSource;
        LocalDateTime serviceBegin, serviceExpire;
        final Set<LocalDate> chargedDays = new HashSet<>();
        final List<Period> periods = new ArrayList<>();
        final List<Stage> stages = new ArrayList<>();
        final List<Plan> plans = new ArrayList<>();
        final List<Result> results = new ArrayList<>();

        Account(String username, String password, int number) {
            this.username = username;
            this.password = password;
            this.userNo = "U" + number;
            this.nickname = username;
            preferTimes.put("preferTestTime", 480);
        }
    }

    static final class Device {
        final String code, blePassword, name;
        final int connType, subConnType;
        boolean paid, available, secondHand, online;
        String owner, updateDate;
        int useStatus = 200, status; // 200: in normal use (the type-20 screen takes 200, 1, 2, 3 as usable)

        Device(String code, int connType, int subConnType, String blePassword, String name) {
            this.code = code; this.connType = connType; this.subConnType = subConnType; this.blePassword = blePassword; this.name = name;
        }

        Map<String, Object> json() {
            return map("deviceNo", code, "deviceCode", code, "blePassword", blePassword, "useStatus", useStatus, "available", available,
                    "secondHand", secondHand, "online", online, "owner", owner, "ocuppied", false, "deviceConnType", connType,
                    "deviceSubConnType", subConnType, "status", status, "updateDate", updateDate, "schema", "suregna", "paid", paid,
                    "existTasks", tasks.stream().anyMatch(t -> t.deviceNo.equals(code) && !t.cancelled));
        }
    }

    static final class Paper {
        final String barcode, code, title, shortTitle, testType, reagent, unit;
        final int reactiveTime;
        final boolean charge, qualitative;
        final double low, high, max;

        Paper(String barcode, String code, String title, String shortTitle, String testType, String reagent, int reactiveTime,
              boolean charge, boolean qualitative, String unit, double low, double high, double max) {
            this.barcode = barcode; this.code = code; this.title = title; this.shortTitle = shortTitle; this.testType = testType;
            this.reagent = reagent; this.reactiveTime = reactiveTime; this.charge = charge; this.qualitative = qualitative;
            this.unit = unit; this.low = low; this.high = high; this.max = max;
        }

        Map<String, Object> json() {
            String minutes = reactiveTime / 60 + "分钟";
            Map<String, Object> steps = map("steps", Arrays.asList(step("准备", "取出试剂卡，平放在桌面上"), step("加样", "滴加3滴样本到加样孔"),
                    step("检测", "将试剂卡插入分析仪，等待" + minutes)));
            Map<String, Object> dilute = map("steps", Arrays.asList(step("稀释", "按说明书稀释样本"), step("加样", "滴加3滴稀释后的样本"),
                    step("检测", "将试剂卡插入分析仪，等待" + minutes)));
            return map("code", code, "charge", charge, "title", title, "shortTitle", shortTitle, "unit", unit, "isQualitative", qualitative,
                    "qualitative", qualitative, "memo", "反应时间" + minutes + "，检测中请勿移动试剂卡", "shortMemo", "反应" + minutes,
                    "imageUrl", "https://static.vendor.example/img/" + code + ".png", "barcode", barcode, "scanBatchBarcode", false,
                    "exposure", 20, "sampleTypeTitle", "milk".equals(testType) ? "母乳" : "尿液", "duration", reactiveTime,
                    "limitLow", low, "limitHigh", high, "titleEn", code.toUpperCase(), "testMethod", steps, "testMethodDilute", dilute,
                    "testMethodWifi", steps, "testMethodWifiDilute", dilute, "testMethodWifiDilute2", dilute, "testMethodWifiDilute3", dilute);
        }

        private static Map<String, Object> step(String title, String memo) {
            return map("title", title, "memo", memo);
        }
    }

    static final class Period {
        final int num;
        final LocalDate begin;
        LocalDate end;
        int status = 1;

        Period(int num, LocalDate begin, LocalDate end) {
            this.num = num; this.begin = begin; this.end = end;
        }
    }

    static final class Stage {
        final int num;
        final Period period;
        final String testType;
        final LocalDateTime begin;
        int status = 1;
        Integer code;
        String comment;
        List<LocalDateTime> span;

        Stage(int num, Period period, String testType, LocalDateTime begin) {
            this.num = num; this.period = period; this.testType = testType; this.begin = begin;
        }
    }

    static final class Plan {
        final int num, timeOut;
        final Stage stage;
        final String reagent;
        final LocalDateTime time;

        Plan(int num, Stage stage, String reagent, LocalDateTime time, int timeOut) {
            this.num = num; this.stage = stage; this.reagent = reagent; this.time = time; this.timeOut = timeOut;
        }
    }

    static final class Result {
        final int num;
        final Paper paper;
        final String testType;
        final double value;
        final LocalDateTime testDate;
        LocalDateTime planDate;
        Stage stage;
        Plan plan;
        int code, diluteMethod;
        boolean diluted;

        Result(int num, Paper paper, String testType, double value, LocalDateTime testDate) {
            this.num = num; this.paper = paper; this.testType = testType; this.value = value; this.testDate = testDate;
        }

        private Object[] row() {
            return Arrays.stream(CODES).filter(c -> (int) c[0] == code).findFirst().orElse(CODES[CODES.length - 1]);
        }

        String text() {
            return (String) row()[2];
        }

        String comment() {
            return (String) row()[3];
        }

        String color() {
            return (String) row()[4];
        }

        Map<String, Object> showInfo() {
            return map("title", paper.title, "subtitle", text(), "brief", map("text", value + " " + paper.unit, "exp", comment()),
                    "hint", "参考值 " + paper.low + "-" + paper.high + " " + paper.unit, "range", paper.low + "-" + paper.high,
                    "message", comment(), "resultType", code);
        }

        /** As TestResultResponse. */
        Map<String, Object> response() {
            return map("code", code, "testPaper", paper.code, "comment", comment(), "showInfo", showInfo(), "value", value, "num", num);
        }
    }

    static final class TestToken {
        final String token, username, deviceNo, testType;
        final Paper paper;
        LocalDateTime start, plan;
        JsonObject options = new JsonObject();
        String status = "ongoing";
        List<Map<String, Object>> testResult = new ArrayList<>();

        TestToken(String token, String username, String deviceNo, Paper paper, String testType) {
            this.token = token; this.username = username; this.deviceNo = deviceNo; this.paper = paper; this.testType = testType;
        }
    }

    static final class Task {
        final int id;
        final String deviceNo, action;
        final JsonElement option;
        boolean cancelled, taken;

        Task(int id, String deviceNo, String action, JsonElement option) {
            this.id = id; this.deviceNo = deviceNo; this.action = action; this.option = option;
        }
    }
}

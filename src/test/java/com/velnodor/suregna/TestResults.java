package com.velnodor.suregna;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bramefen.generalutil.TimeUtil;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.reqbean.UploadImageRequest;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.test.TestDatabaseManager;
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.test.TestManagerServiceImpl;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;

import standin.device.Boxes;
import standin.server.StandInServer;

/**
 * Results made as the app makes them for a logged-in user: an event reported, pictures of strips uploaded (a strip's
 * level is the share of its paper's range that the stand-in reads from its picture, in steps of 5), then the app's sync.
 */
public final class TestResults {
    public static final String LH = "6938444970594", HCG = "6938444900034", HCG_SY = "6938444900041";
    public static final long DAY = 24 * 3600 * 1000L;

    private TestResults() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String token() {
        return BaseApplication.getUser_2().getToken();
    }

    /** "bleeding" or "pregnant" at local midnight that many days ago, as NewPeriodActivity2 and PregnantAskActivity report it. */
    public static void event(String name, int daysAgo) {
        EventRequest event = new EventRequest();
        event.setEventId("1");
        event.setEventName(name);
        event.setCreateTime(TimeUtil.fromBeijingZone(TimeUtil.getDate(TimeUtil.getDate(System.currentTimeMillis() - daysAgo * DAY))));
        event.setCommonCycle(28);
        event.setBleedingDays(5);
        event.setRegularPeriod(true);
        AtomicReference<Object> done = new AtomicReference<>();
        new ApiRest(context()).buildEvent(token(), event, 480, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                done.set(res);
            }
        });
        assertTrue(name, AppDriver.waitUntil(() -> done.get() != null, 20000));
        sync();
    }

    /** A box's picture of a strip at this level, as a box takes it. */
    public static byte[] photo(String barcode, int level) {
        return Boxes.photo(barcode + level, barcode, level, 20);
    }

    /** A picture of a strip at this level tested at testTime, uploaded as CountDownTestingService uploads it. */
    public static void upload(String barcode, String testType, long testTime, int level) throws Exception {
        UploadImageRequest request = new UploadImageRequest();
        request.setPicByte(photo(barcode, level));
        request.setBarCode(barcode);
        request.setTestType(testType);
        request.setTestTime(URLEncoder.encode(TimeUtil.fromBeijingZone(testTime), "GBK"));
        request.setPlanTime(request.getTestTime());
        AtomicReference<Object> done = new AtomicReference<>();
        new ApiRest(context()).sendImage(request, token(), null, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                done.set(res);
            }
        });
        assertTrue("uploaded", AppDriver.waitUntil(() -> done.get() != null, 20000));
    }

    /** The app's full sync (SynchronizeService), as the home screen's sync runs it. */
    public static void sync() {
        assertTrue("synced", LoggedInUser.sync(() -> new SynchronizeService(context()).executeSyncAll(token())));
        BaseApplication.setUserInfo(null);
    }

    /** The earliest plan of a test type in the local tables. */
    public static TestPlanResult firstPlan(String testType) {
        return new TestPlanResultDao(context()).queryForAll().stream()
                .filter(p -> testType.equals(p.getTestPlanStage().getBaseTestType().getTestTypeEnName()))
                .min(Comparator.comparing(TestPlanResult::getPlanTime)).get();
    }

    /**
     * A box test of this plan whose countdown is over, as TestManagerActivity leaves it (test token, record at 13); the
     * box's picture uploaded with its image code, as the box service does; then TestManager fetches the result (the app
     * in a new process: its singletons made again). Returns the status TestManager ends with (14 done, 15 failed).
     */
    public static int finishTest(TestPlanResult plan, String barcode, byte[] picture, int imageCode) throws Exception {
        countdownOver(plan, barcode, picture, imageCode);
        TestManagerServiceImpl manager = TestManagerServiceImpl.getInstance();
        assertTrue(manager.startTest());
        int[] status = new int[1];
        assertTrue("result fetched", AppDriver.waitUntil(() -> (status[0] = testStatus(manager)) >= 14, 60000));
        return status[0];
    }

    /**
     * A box test of this plan whose countdown is over, as TestManagerActivity leaves it (test token, record at 13), and
     * the box's picture uploaded with its image code, as the box service does; the app in a new process: its singletons
     * made again, TestManager's service idle (10) and not yet bound.
     */
    public static void countdownOver(TestPlanResult plan, String barcode, byte[] picture, int imageCode) throws Exception {
        for (Class<?> c : new Class<?>[]{TestDatabaseManager.class, TestManagerServiceImpl.class, TestManager.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        TestDatabaseManager.init(context());
        StandInServer.addDevice("CB30901", 30, 0);
        String type = plan.getTestPlanStage().getBaseTestType().getTestTypeEnName();
        String time = URLEncoder.encode(TimeUtil.fromBeijingZone(System.currentTimeMillis()), "GBK");
        String planTime = URLEncoder.encode(TimeUtil.fromBeijingZone(plan.getPlanTime().getTime()), "GBK");
        AtomicReference<String> answer = new AtomicReference<>();
        HttpClient4Server.getTestToken(BaseApplication.getHeader(), "CB30901", barcode, type, time, planTime, false, -1, done(answer));
        assertTrue("test token", AppDriver.waitUntil(() -> answer.get() != null, 20000));
        TestRecord record = new TestRecord();
        record.setTaskTokenResponse(com.alibaba.fastjson.JSON.parseObject(answer.get(), TaskTokenResponse.class));
        record.setReagentResponse(new ReagentResponse());
        record.setTestPlanResult(plan);
        record.setTestType(plan.getTestPlanStage().getBaseTestType());
        record.setStartTestTime(System.currentTimeMillis() - 2000);
        record.setTotalTestTime(1);
        record.setRecordTestStatus(13);
        assertTrue(TestRecordManager.setTestRecord(record));
        File file = File.createTempFile("picture", ".jpg");
        Files.write(file.toPath(), picture);
        answer.set(null);
        HttpClient4Server.uploadTaskImage(BaseApplication.getHeader(), record.getTaskTokenResponse().getToken(), file, imageCode, done(answer));
        assertTrue("picture uploaded", AppDriver.waitUntil(() -> answer.get() != null, 20000));
    }

    private static int testStatus(TestManagerServiceImpl manager) {
        try {
            return manager.getTestStatus();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Callback.CommonCallback<String> done(AtomicReference<String> answer) {
        return new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                answer.set(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                answer.set("error " + ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        };
    }
}

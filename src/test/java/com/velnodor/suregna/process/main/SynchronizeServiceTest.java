/*
 * Runs executeSyncAll several times against StandInServer, changing test data between runs. It
 * checks that plans and results land in the local tables and that later syncs update rows rather
 * than replace them. The test registers a user, buys test days and reports a period start twelve
 * days back through ApiRest.buildEvent to get a schedule. It then uploads strip photos through
 * ApiRest.sendImage. Plans are compared through a map from server num to local id, so an unchanged
 * map after a sync shows each plan kept its row, and results are matched to the server's test data
 * by num, code and value.
 */
package com.velnodor.suregna.process.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bramefen.generalutil.TimeUtil;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.reqbean.UploadImageRequest;
import com.selledor.service.api.home.resbean.TestResultResponse;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.StandInAccounts;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import standin.server.StandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeServiceTest extends DaoTestBase {
    private static final String PHONE = "13800138001";
    /**
     * The bar code used for both the photo and the request in every upload.
     */
    private static final String LH_CARD = "6938444900027";
    /**
     * 24 * 3600 * 1000L is 86,400,000 ms; the L on the last factor makes that product, and every
     * later multiplication by DAY, long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void syncFillsPlansAndResultsAndLaterSyncsUpdateThem() throws Exception {
        String token = StandInAccounts.register(context, PHONE, "pw1234");
        User user = new User();
        user.setUsername(PHONE);
        user.setToken(token);
        new UserService(context).createUser(user);
        StandInServer.addTestDays(PHONE, 3); // the LH card is charged: days bought
        reportPeriod(token, TimeUtil.getDate(System.currentTimeMillis() - 12 * DAY));
        SynchronizeService service = new SynchronizeService(context);
        TestPlanResultDao planDao = new TestPlanResultDao(context);
        TestDataResultDao resultDao = new TestDataResultDao(context);

        assertTrue(sync(service, token));
        List<Map<String, Object>> schedule = StandInServer.schedule(PHONE);
        // Thirteen plans are expected from the reported period and its two test types.
        assertEquals(13, schedule.size());
        Map<Integer, Integer> planIds = idsByServerNum(planDao.queryForAll());
        // The local plans carry exactly the server schedule's set of nums, and no results exist
        // yet.
        assertEquals(nums(schedule), planIds.keySet());
        assertEquals(0, resultDao.queryForAll().size());

        String today = TimeUtil.getDate(System.currentTimeMillis());
        // Picks today's LH plan so that the first upload is tied to a real plan time.
        TestPlanResult plan = planDao.queryForAll().stream()
                .filter(p -> "LH".equals(p.getBaseReagent().getReagentEnName()) && today.equals(TimeUtil.getDate(p.getPlanTime())))
                .findFirst().orElse(null);
        assertNotNull(plan);
        // The plan time goes through fromBeijingZone, the same conversion upload applies to the
        // test time, and the strip is pictured at level 20.
        TestResultResponse first = upload(token, TimeUtil.fromBeijingZone(TimeUtil.getDataTime(plan.getPlanTime())), 20);

        assertTrue(sync(service, token));
        assertEquals(planIds, idsByServerNum(planDao.queryForAll()));
        // Uploading against the plan makes its status finished after the next sync, while every
        // plan keeps its local id.
        assertEquals(Integer.valueOf(TestPlanResult.PLAN_RESULT_FINISH), planDao.queryForId(plan.getId()).getStatus());
        List<TestDataResult> results = resultDao.queryForAll();
        assertEquals(1, results.size());
        assertEquals(StandInServer.testData(PHONE).get(0).get("num"), results.get(0).getServerNum());
        // The local result keeps the server's num and the code the upload returned, and it is
        // filed under paper code lh_jc.
        assertEquals(Integer.valueOf(first.getCode()), results.get(0).getServerCode());
        assertEquals("lh_jc", results.get(0).getPaperCode());
        Integer firstId = results.get(0).getId();

        // The second upload has no plan time and a higher level.
        TestResultResponse second = upload(token, null, 50);
        assertTrue(sync(service, token));
        results = resultDao.queryForAll();
        assertEquals(2, results.size());
        // The first result keeps its local id, so the sync added one row rather than rewriting
        // both.
        assertTrue(results.stream().anyMatch(r -> r.getId().equals(firstId)));
        Set<Double> serverValues = StandInServer.testData(PHONE).stream().map(r -> (Double) r.get("value")).collect(Collectors.toSet());
        assertEquals(serverValues, results.stream().map(TestDataResult::getValue).collect(Collectors.toSet()));
        // The two levels must produce different brief texts.
        assertNotEquals(first.getShowInfo().getBrief().getText(), second.getShowInfo().getBrief().getText());
        assertEquals(planIds, idsByServerNum(planDao.queryForAll()));
        UserInfo info = new UserInfoService(context).queryUserInfo();
        // Three bought days and one used day, although two tests were uploaded and both carried
        // the current time as their test time.
        assertEquals(3, info.getTestMaxDay());
        assertEquals(1, info.getTestUsedDay());
    }

    private void reportPeriod(String token, String localDate) {
        EventRequest event = new EventRequest();
        event.setEventId("1");
        event.setEventName("bleeding");
        // createTime is the start of localDate converted with fromBeijingZone. The period is
        // reported as regular, with a 28-day cycle and 5 bleeding days, for both test types.
        event.setCreateTime(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(localDate))));
        event.setCommonCycle(28);
        event.setBleedingDays(5);
        event.setRegularPeriod(true);
        event.setTestTypes(new String[]{"layegg", "embryo"});
        // Only onSuccess stores the response, so a failed call shows up as the 20000 ms wait
        // running out.
        AtomicReference<Object> done = new AtomicReference<>();
        new ApiRest(context).buildEvent(token, event, 480, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                done.set(res);
            }
        });
        assertTrue(AppDriver.waitUntil(() -> done.get() != null, 20000));
    }

    /** Uploads a picture of a strip at this level as CountDownTestingService does and returns the server's answer. */
    private TestResultResponse upload(String token, String planTime, int level) throws Exception {
        UploadImageRequest request = new UploadImageRequest();
        request.setTransportType(1);
        request.setPicByte(TestResults.photo(LH_CARD, level));
        request.setBarCode(LH_CARD);
        request.setTestType("layegg");
        // Both times are URL-encoded with GBK before being set, and a null planTime stays null.
        request.setTestTime(URLEncoder.encode(TimeUtil.fromBeijingZone(System.currentTimeMillis()), "GBK"));
        request.setPlanTime(planTime == null ? null : URLEncoder.encode(planTime, "GBK"));
        AtomicReference<UploadPictureResponse> answer = new AtomicReference<>();
        new ApiRest(context).sendImage(request, token, null, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                answer.set(res.getResultObj());
            }
        });
        assertTrue(AppDriver.waitUntil(() -> answer.get() != null, 20000));
        // Only the first test result in the answer is returned.
        return answer.get().getTestResult().get(0);
    }

    private static boolean sync(SynchronizeService service, String token) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // executeSyncAll runs on a new thread while the test thread polls up to 60000 ms for its
        // result. If the sync never finishes, the assertion fails before the Boolean is unboxed.
        new Thread(() -> done.set(service.executeSyncAll(token))).start();
        assertTrue(AppDriver.waitUntil(() -> done.get() != null, 60000));
        return done.get();
    }

    private static Map<Integer, Integer> idsByServerNum(List<TestPlanResult> plans) {
        Map<Integer, Integer> ids = new HashMap<>();
        // If a server num repeats, the map keeps the id of the last plan with that num.
        for (TestPlanResult p : plans) ids.put(p.getServerNum(), p.getId());
        return ids;
    }

    private static Set<Integer> nums(List<Map<String, Object>> items) {
        Set<Integer> nums = new HashSet<>();
        // Each server map's "num" must be an Integer, or the cast throws.
        for (Map<String, Object> item : items) nums.add((Integer) item.get("num"));
        return nums;
    }
}

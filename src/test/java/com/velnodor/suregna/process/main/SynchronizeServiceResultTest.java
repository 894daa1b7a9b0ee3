/*
 * Tests two SynchronizeService methods against canned JSON instead of a live server. setUp builds
 * a Volley queue whose Network answers any URL containing "/<key>" from the answers map and throws
 * a 404 ServerError otherwise. It then puts that queue into the VolleyWrap instance by reflection,
 * so every request the service makes is answered from the map. stopQueue undoes this after each
 * test. Tests fill answers before calling the service.
 */
package com.velnodor.suregna.process.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.NoCache;
import com.selledor.service.api.VolleyWrap;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.dao.TestPlanStageDao;
import com.velnodor.suregna.db.entity.TestPlanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SynchronizeServiceResultTest extends DaoTestBase {

    /** Server answers by path segment, e.g. "test_schedule". */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Held so stopQueue can stop the network thread this test started.
     */
    private RequestQueue queue;
    private SynchronizeService service;

    @Before
    public void setUp() throws Exception {
        LogUtil.init(context);
        Network network = request -> {
            String url = request.getUrl();
            // When more than one key matches, the pick follows HashMap iteration order, which is
            // unspecified.
            for (Map.Entry<String, String> answer : answers.entrySet()) {
                if (url.contains("/" + answer.getKey())) {
                    return new NetworkResponse(200, answer.getValue().getBytes(StandardCharsets.UTF_8),
                            Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
                }
            }
            throw new ServerError(new NetworkResponse(404, new byte[0], Collections.emptyMap(), false));
        };
        // The queue has one network thread and no cache, and ExecutorDelivery(Runnable::run) runs
        // callbacks directly on that thread instead of posting them to the main looper.
        queue = new RequestQueue(new NoCache(), network, 1, new ExecutorDelivery(Runnable::run));
        queue.start();
        // mQueue is private, so reflection replaces it on the instance that getVolleyWrap(context)
        // returns.
        Field field = VolleyWrap.class.getDeclaredField("mQueue");
        field.setAccessible(true);
        field.set(VolleyWrap.getVolleyWrap(context), queue);
        service = new SynchronizeService(context);
    }

    @After
    public void stopQueue() throws Exception {
        queue.stop();
        // Later tests in this JVM get a VolleyWrap with the real network again.
        Field instance = VolleyWrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void retestWithDilutionMarksPlanAndStage() {
        // The sync receives one plan with server num 11 and status 1 from the test_schedule path,
        // and that is the only row read back.
        answers.put("test_schedule", "[" + plan(11, 1) + "]");
        service.executeSyncTestPlan("token");
        TestPlanResult plan = new TestPlanResultDao(context).queryForAll().get(0);
        // Passing true asks for dilution; after a reload both the plan and its stage must record
        // it, with the plan set to retest.
        service.processReTest(plan, true);
        TestPlanResult stored = new TestPlanResultDao(context).queryForId(plan.getId());
        assertEquals(Integer.valueOf(TestPlanResult.PLAN_RESULT_RETEST), stored.getStatus());
        assertTrue(stored.isNeedDiluted());
        assertTrue(new TestPlanStageDao(context).queryForAll().get(0).isNeedDiluted());
    }

    @Test
    public void plansTimeOutWhenNoWindowIsOpen() {
        TestPlanResult past = new TestPlanResult();
        past.setPlanTime(new Timestamp(System.currentTimeMillis() - 3600000L));
        past.setTimeOut(10);
        TestPlanResult coming = new TestPlanResult();
        coming.setPlanTime(new Timestamp(System.currentTimeMillis() + 3600000L));
        // A plan one hour past with time-out 10 counts as timed out on its own. Adding a plan one
        // hour ahead makes the list not timed out, and null counts as not timed out.
        assertTrue(service.isDataTimeOut(Collections.singletonList(past)));
        assertFalse(service.isDataTimeOut(Arrays.asList(past, coming)));
        assertFalse(service.isDataTimeOut(null));
    }

    private static String plan(int num, int status) {
        // The plan date's day is num % 9 + 1, which is 1 to 9 for non-negative num, so the single
        // digit after "-0" stays valid; for example, num 11 gives day 3.
        return "{\"testType\":\"layegg\",\"stageNum\":5,\"stageBeginDate\":\"2024-05-01 08:00:00\",\"num\":" + num
                + ",\"reagent\":\"LH\",\"planDate\":\"2024-05-0" + (num % 9 + 1) + " 09:00:00\",\"timeOut\":120,\"ptype\":\"normal\",\"status\":" + status + "}";
    }
}

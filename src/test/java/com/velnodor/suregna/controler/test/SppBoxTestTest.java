/*
 * Runs pregnancy and LH tests on a type-20 SPP box, from the box's test screen to the screen shown
 * after its picture was analysed. The setup logs the user in, registers the box with an HCG strip
 * in it, saves it and enables Bluetooth. started waits for the test screen to show the box
 * connected, taps start and builds the countdown screen through testScreen, which creates, starts
 * and binds CountDownTestingService by hand. afterCountdown lets the 300 s reaction time pass on
 * the main looper and returns the next started activity. Tests change the box (garble, noise,
 * cameraFault, insertStrip) or the server's device status and check the server's test data, the
 * local DAOs and the screens.
 */
package com.velnodor.suregna.controler.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.BoxOwner;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.framework.ui.activity.LhTestResultActivity;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.service.CountDownTestingService;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** A pregnancy or LH test on the type-20 SPP box, from the box's test screen to the result screen. */
@RunWith(RobolectricTestRunner.class)
public class SppBoxTestTest extends DaoTestBase {
    /**
     * BOX is the box code saved in the setup and shown as "已连接设备" + BOX once connected. HCG is the
     * strip code inserted first and sent to getPaperParam.
     */
    private static final String PHONE = "13900000111", BOX = "adx20111", HCG = "6938444900034";

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * box is kept so tests can change its strip or inject faults mid-test. doing is the countdown
     * activity, and countdown is its controller, kept so a test can drive it to destroy.
     */
    private Box box;
    private Activity doing;
    private ActivityController<TestPrepareAndDoingActivity> countdown;

    @Before
    public void herBoxIsSaved() throws Exception {
        BoxOwner.logIn(context, PHONE, 30); // test days, for the LH card's charged paper
        box = BoxOwner.box(context, Boxes.Kind.SPP, BOX);
        box.insertStrip(HCG);
        BoxOwner.saved(context, BOX);
        // Without an enabled adapter the test screen could not search for and connect to the box.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The pregnancy card's strip confirmed on the reagent screen, the box found and connected, the test started. */
    private void testStartedOnHerBox() throws Exception {
        doing = started(AppDriver.launch(HomeTestActivity.class, reagentScreensIntent()));
        // The countdown starts in the reagent reaction stage with five minutes left, which
        // afterCountdown's 300 s then uses up.
        assertTrue(AppDriver.screen(doing).contains("试剂反应阶段\n剩余时间：05:00"));
    }

    @Test
    public void thePictureTakenOverSppIsUploadedAndItsResultShown() throws Exception {
        testStartedOnHerBox();
        Activity shown = AppDriver.follow(afterCountdown(TestFinishResultActivity.class));
        AppDriver.idle(300);
        Map<String, Object> result = StandInServer.testData(PHONE).get(0); // the backend measured the uploaded picture
        assertEquals("pregnant", result.get("testType"));
        assertEquals(100.0, result.get("value")); // the strip's level, 50, of the paper's 200
        String screen = AppDriver.screen(shown);
        // Besides the heading, the screen must show the value as BaseUtil formats it with "mIU/mL"
        // and the server's showInfo subtitle followed by a newline, so the text comes from the
        // backend's answer.
        assertTrue(screen, screen.contains("检测结果\n") && screen.contains(BaseUtil.formatTestValue((Double) result.get("value")) + " mIU/mL")
                && screen.contains(((Map<?, ?>) result.get("showInfo")).get("subtitle") + "\n"));
        // Exactly one local row holds the measured value, so the result is saved once.
        assertEquals(1, new TestDataResultDao(context).queryForAll().stream().filter(r -> result.get("value").equals(r.getValue())).count());
    }

    @Test
    public void theCountdownScreenLetsGoOfTheRunningTestWhenItIsDestroyed() throws Exception {
        testStartedOnHerBox();
        // Reads the activity's private "connection" field by reflection, to compare it with the
        // context's bound connections before and after the activity is destroyed.
        Object connection = ReflectionHelpers.getField(doing, "connection");
        assertTrue(shadowOf(context).getBoundServiceConnections().contains(connection));
        countdown.pause().stop().destroy();
        // Destroying the countdown screen must unbind its connection from the service.
        assertFalse(shadowOf(context).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void aCommandTheBoxDidNotKnowIsSentAgain() throws Exception {
        testStartedOnHerBox();
        // A new strip at level 10 replaces the first one before the photograph is taken.
        box.insertStrip(HCG, 10);
        box.garble(1); // the photograph command
        // The garbled command is retried, so the test still ends on the result screen with a
        // single upload.
        assertEquals(TestFinishResultActivity.class.getName(), afterCountdown(TestFinishResultActivity.class).getComponent().getClassName());
        assertEquals(1, StandInServer.testData(PHONE).size());
        assertEquals(20.0, StandInServer.testData(PHONE).get(0).get("value")); // a weaker strip: 10 of the paper's 200
    }

    @Test
    public void aDamagedRequestIsAnsweredCrceAndSentAgain() throws Exception {
        testStartedOnHerBox();
        box.noise(1); // the link damages the next request, the photograph command: the box answers CRCE
        assertEquals(TestFinishResultActivity.class.getName(), afterCountdown(TestFinishResultActivity.class).getComponent().getClassName());
        // The log line under that tag, starting "照相指令CRCE", shows that the app received the CRCE
        // answer to the photograph command before resending it.
        assertTrue(ShadowLog.getLogsForTag("BtDomuscopeCallBackImpl").stream().anyMatch(l -> l.msg.startsWith("照相指令CRCE")));
        assertEquals(1, StandInServer.testData(PHONE).size());
    }

    @Test
    public void aRefusedUploadIsWarnedAboutWithTheChatAtHandAndTriedAgain() throws Exception {
        testStartedOnHerBox();
        // The server is given device use status 4 for the box before the reaction time ends, and
        // 200 again once the warning has been checked.
        StandInServer.setDeviceUseStatus(BOX, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        // Once the reaction time has passed, the countdown screen shows the warning with its
        // customer-service prompt instead of moving on.
        assertTrue(BoxDriver.until(() -> AppDriver.screen(doing).contains("联系客服\n服务器通信异常"), 30000));
        // Tapping the warning must open a new chat: openedChat returns a different ConsultSource
        // object than before the tap.
        ConsultSource before = Unicorn.openedChat();
        doing.findViewById(R.id.warningLayout).performClick();
        assertTrue(Unicorn.openedChat() != before);
        assertEquals(0, StandInServer.testData(PHONE).size());
        StandInServer.setDeviceUseStatus(BOX, 200);
        // After the status is put back, another 300 s leads to the result screen, and the single
        // upload arrives only now.
        assertEquals(TestFinishResultActivity.class.getName(), afterCountdown(TestFinishResultActivity.class).getComponent().getClassName());
        assertEquals(1, StandInServer.testData(PHONE).size());
    }

    @Test
    public void anLhStripTheBackendCannotReadEndsOnTheRetestScreen() throws Exception {
        TestResults.upload(TestResults.LH, "layegg", System.currentTimeMillis() - 2 * TestResults.DAY, 20); // a low LH, 12.0, two days ago
        // The earlier LH result is uploaded and synced before the test starts, so it is the one
        // row already on the server and in local data.
        TestResults.sync();
        box.insertStrip(HomeCard.LH_STRIP);
        box.cameraFault(true);
        // The LH flow through the home card needs the camera permission granted up front.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        started(HomeCard.start(HomeCard.reagent(HomeCard.home(context), HomeCard.LH_STRIP)));
        Activity retest = AppDriver.follow(afterCountdown(BaseCurrentTestResultActivity.class));
        assertEquals("图片无法识别\n", AppDriver.text(retest.findViewById(R.id.textErrorMsg)));
        assertEquals(1, StandInServer.testData(PHONE).size()); // the earlier one only
        // The unreadable strip adds no local result with a null value. Instead, exactly one plan
        // is marked PLAN_RESULT_RETEST.
        assertTrue(new TestDataResultDao(context).queryForAll().stream().allMatch(r -> r.getValue() != null));
        assertEquals(1, new TestPlanResultDao(context).queryForAll().stream().filter(p -> p.getStatus() == TestPlanResult.PLAN_RESULT_RETEST).count());

        // btnYes on the retest screen goes back to home, whose second fragment's start_test_more
        // opens the LH results.
        retest.findViewById(R.id.btnYes).performClick();
        Activity home = AppDriver.follow(next(TestHomeActivity.class));
        AppDriver.idle(300);
        home.findViewById(R.id.fragment_two).findViewById(R.id.start_test_more).performClick();
        Activity lh = AppDriver.follow(next(LhTestResultActivity.class));
        AppDriver.idle(300);
        // The LH results still show the earlier 12.0 with two decimals, because the failed test
        // added nothing.
        assertTrue(AppDriver.screen(lh).contains("12.00"));

        box.cameraFault(false); // a readable strip afterwards gives its value
        started(HomeCard.start(HomeCard.reagent(HomeCard.home(context), HomeCard.LH_STRIP)));
        afterCountdown(BaseCurrentTestResultActivity.class);
        assertEquals(2, StandInServer.testData(PHONE).size());
        assertEquals(30.0, StandInServer.testData(PHONE).get(1).get("value")); // the strip's level, 50, of the paper's 60
    }

    /** The box found and connected on its test screen, the test started: the countdown screen. */
    private Activity started(Activity home) {
        // Waits up to 60 s for the test screen to show this box as connected before tapping start.
        assertTrue(BoxDriver.until(() -> AppDriver.screen(home).contains("已连接设备" + BOX), 60000));
        home.findViewById(R.id.button_test_start).performClick();
        return testScreen(next(TestPrepareAndDoingActivity.class));
    }

    /** HomeTestActivity as the reagent screen opens it for a type-20 box: the card's test type and the strip's paper. */
    private Intent reagentScreensIntent() {
        // Builds what the reagent screen would pass: the "pregnant" test type with its result
        // plans from HomeService, and the paper parameters the server returns for box type 20 and
        // strip HCG.
        BaseTestType pregnant = BaseApplication.getTestTypeMap().get("pregnant");
        TestingParamVo param = new TestingParamVo();
        param.setTestType(pregnant);
        param.setResultPlans(new HomeService(context).queryResultPlan(pregnant));
        AtomicReference<ReagentResponse> paper = new AtomicReference<>();
        // Only onSuccess is overridden, so a failed request leaves paper null and the wait below
        // fails after 20 s. The AtomicReference carries the answer out of the callback.
        new ApiRest(context).getPaperParam(20, HCG, "pregnant", 0, new VolleyCallBackImpl<ReagentResponse>() {
            @Override
            public void onSuccess(BaseResBean<ReagentResponse> res) {
                paper.set(res.getResultObj());
            }
        });
        assertTrue(AppDriver.waitUntil(() -> paper.get() != null, 20000));
        return new Intent(context, HomeTestActivity.class).putExtra("testingParam", param).putExtra("reagentResponse", paper.get());
    }

    /** The countdown screen, with CountDownTestingService started and bound as Android does: created, started, then bound. */
    private Activity testScreen(Intent intent) {
        // The service is only created here. Its onStartCommand runs once the activity has asked
        // for it.
        CountDownTestingService service = Robolectric.buildService(CountDownTestingService.class).create().get();
        // Robolectric does not create services for bindService by itself, so the binder of this
        // service instance is registered for the service's intent and component.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, CountDownTestingService.class),
                new ComponentName(context, CountDownTestingService.class), service.onBind(null));
        // Only create() runs here. The loop below takes the start request it queued.
        countdown = Robolectric.buildActivity(TestPrepareAndDoingActivity.class, intent).create();
        Intent start;
        // Drops queued service starts until the one carrying "testingParam". If none is queued,
        // getNextStartedService returns null and hasExtra throws.
        while (!(start = shadowOf(context).getNextStartedService()).hasExtra("testingParam")) {
        }
        // Delivers that intent to the already created service with flags 0 and start id 1, before
        // the activity's start and resume.
        service.onStartCommand(start, 0, 1);
        return countdown.start().resume().visible().get();
    }

    /** The reaction time passes; the screen the app opens once the box's picture was analysed. */
    private Intent afterCountdown(Class<? extends Activity> screen) {
        // 300 s is the five-minute reaction time the countdown began with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        return next(screen);
    }

    private Intent next(Class<? extends Activity> screen) {
        // peekNextStartedActivity does not consume the intent, so the wait leaves it in the queue
        // for nextStarted to take.
        assertTrue(BoxDriver.until(() -> shadowOf(context).peekNextStartedActivity() != null, 60000));
        Intent next = AppDriver.nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}

/*
 * Runs the LH strip test on an ESP32 box under Robolectric, from the home card through to the
 * result or a cancel. Each test starts with a logged-in user who has test days and a connected
 * box, and the test screen already open. The tests check the plain test and its picture upload,
 * the timed test's countdown and its stop, a picture that never arrives, and a stop from the
 * waiting screen. They check what the screens show, the app's records and database, and what the
 * StandInServer records.
 */
package com.velnodor.suregna.Esp32.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bramefen.generalutil.TimeUtil;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.BoxOwner;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.http.HttpClient4Server;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** A test on the ESP32 box (conn type 40), started from the LH home card. */
@RunWith(RobolectricTestRunner.class)
public class TestManagerEsp32ActivityTest extends DaoTestBase {
    private static final String PHONE = "13900000101", BOX = "SB400101";

    /**
     * The rule gives each test a running server; the timeout test stops it and starts another.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private Box box;
    private ActivityController<TestHomeActivity> home;
    private TestManagerEsp32Activity screen;

    /**
     * Order matters: the box must exist and be saved before connecting. The services are bound
     * before connect, so the app's binds during connect reach them.
     */
    @Before
    public void atTheBoxsTestScreen() throws Exception {
        BoxOwner.logIn(context, PHONE, 30);
        box = BoxOwner.box(context, Boxes.Kind.ESP32, BOX);
        BoxOwner.saved(context, BOX);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        BoxDriver.bindServices();
        assertTrue(BoxDriver.connect(BOX));
        home = HomeCard.home(context);
        screen = (TestManagerEsp32Activity) HomeCard.start(HomeCard.reagent(home, HomeCard.LH_STRIP));
    }

    @Test
    public void testNowPullsThePictureOverBleEvenPastADamagedReplyAndShowsTheResult() throws Exception {
        // The server measures a level of the strip's 60 as level*60/100, so 50 gives 30.0 and 20
        // gives 12.0.
        for (int level : new int[]{50, 20}) { // two strips, each read as its level of the paper's 60
            box.insertStrip(HomeCard.LH_STRIP, level);
            if (level == 20) {
                // The second strip needs a fresh home screen and test screen, because the first
                // run leaves for the result screen.
                home.restart().resume();
                screen = (TestManagerEsp32Activity) HomeCard.start(HomeCard.reagent(home, HomeCard.LH_STRIP));
            }
            screen.findViewById(R.id.button_test_start).performClick();
            AppDriver.dialog().findViewById(R.id.btnYes).performClick();
            // Within 30 seconds the app must start the waiting screen, once the box has taken the
            // task.
            Activity waiting = AppDriver.follow(HomeCard.next(30000));
            assertTrue(waiting instanceof TestWaitingResultEsp32Activity);
            box.noise(2); // the link damages the next replies: their CRC does not match

            // The result screen must come within 120 seconds, even though replies are damaged on
            // the way.
            Intent shown = HomeCard.next(120000);
            assertEquals(BaseCurrentTestResultActivity.class.getName(), shown.getComponent().getClassName());
            // The server keeps results in upload order: index 0 for the first strip and 1 for the
            // second.
            Map<String, Object> result = StandInServer.testData(PHONE).get(level == 50 ? 0 : 1); // the backend measured the uploaded picture
            assertEquals(level * 60 / 100.0, result.get("value"));
            // Exactly one stored row has both the server's number and value, so the result is
            // saved once, not twice.
            assertEquals(1, new TestDataResultDao(context).queryForAll().stream()
                    .filter(r -> result.get("num").equals(r.getServerNum()) && result.get("value").equals(r.getValue())).count());
            // After the result is shown, no current test record is left.
            assertNull(TestRecordManager.getTestRecord());
        }
    }

    @Test
    public void aTimedTestCountsDownInItsDialogAndOnTheHomeCardWhoseStopCancelsTheToken() throws Exception {
        screen.findViewById(R.id.button_test_timer).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        assertTrue(BoxDriver.until(() -> AppDriver.dialog() instanceof TimerEsp32Dialog, 30000));
        TextView count = AppDriver.dialog().findViewById(R.id.textView_second);
        // Waits until the dialog shows its countdown as a value from 00:01 to 00:09.
        assertTrue(BoxDriver.until(() -> count.getText().toString().matches("00:0[1-9]"), 10000));
        AppDriver.dialog().findViewById(R.id.dialog_dismiss).performClick();
        // The token is read now, while the record still exists; the stop clears it later.
        String token = TestRecordManager.getTestRecord().getTaskTokenResponse().getToken();

        screen.onBackPressed();
        assertEquals(TestHomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        home.restart().resume();
        AppDriver.idle(300);
        HomeTestStatusEsp32Timer card = (HomeTestStatusEsp32Timer) home.get().getSupportFragmentManager().findFragmentById(R.id.fragment_test_manager);
        // The home card shows the test-in-progress text with its five-minute estimate.
        assertTrue(AppDriver.text(card.getView()).contains("检测进行中，约需5分钟出结果"));
        TextView seconds = card.getView().findViewById(R.id.textView_second);
        String shown = seconds.getText().toString();
        // A changing seconds field shows that the card's countdown keeps running after the test
        // screen was left.
        assertTrue(BoxDriver.until(() -> !shown.equals(seconds.getText().toString()), 10000));

        card.getView().findViewById(R.id.layout).performClick();
        TestManagerEsp32Activity running = (TestManagerEsp32Activity) AppDriver.follow(AppDriver.nextStarted());
        // Opened from the card while the timer runs, the screen offers to stop the test, and the
        // timer button now stops it.
        assertTrue(AppDriver.screen(running).contains("停止检测"));
        running.findViewById(R.id.button_test_timer).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(running.isFinishing());
        assertNull(TestRecordManager.getTestRecord());
        // Stopping must cancel the task token on the server, not only clear the local record.
        assertEquals("cancelled", HomeCard.testToken(token).getJSONObject("data").getString("status"));
    }

    @Test
    public void aPictureThatNeverComesIsReportedAsADownloadTimeoutAgainWhenTheReportFails() throws Exception {
        TestRecord record = countdownOverWithoutTask();
        // Stopping the server makes every report of the missing picture fail.
        standIn.server().stop();
        assertTrue(TestEsp32Manager.getInstance(context).start());
        // The 60-second limit gives the manager time to give up on the picture and then fail at
        // least twice to report it.
        assertTrue(BoxDriver.until(() -> reports().size() >= 2, 60000)); // the box never has a picture; the report fails and is sent again
        // Each report carries code 303, both the first one and every one sent again.
        assertTrue(reports().stream().allMatch(r -> r.endsWith(":303")));
        StandInServer again = new StandInServer();
        again.start();
        try {
            // With a server back up, the report goes through and the manager reaches status 15.
            assertTrue(BoxDriver.until(() -> TestEsp32Manager.getInstance(context).getTestStatus() == 15, 60000));
            assertEquals(303, HomeCard.testToken(record.getTaskTokenResponse().getToken()).getJSONArray("testResult").getJSONObject(0).getIntValue("code"));
        } finally {
            // The second server is stopped even when an assertion fails, so it does not outlive
            // the test.
            again.stop();
        }
    }

    @Test
    public void theWaitingScreensStopCancelsTheToken() throws Exception {
        // The task was never sent to the box, so the app can only wait for a result until it is
        // stopped.
        String token = countdownOverWithoutTask().getTaskTokenResponse().getToken();
        screen.finish();
        home.restart().resume();
        AppDriver.idle(300);
        home.get().findViewById(R.id.fragment_test_manager).findViewById(R.id.layout).performClick(); // the result card
        Activity waiting = AppDriver.follow(AppDriver.nextStarted());
        assertTrue(waiting instanceof TestWaitingResultEsp32Activity);
        waiting.findViewById(R.id.countdown_close).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(waiting.isFinishing());
        assertEquals("cancelled", HomeCard.testToken(token).getJSONObject("data").getString("status"));
    }

    /** A test whose countdown is over, as TestManagerEsp32Activity leaves it, but the box never got its task (it was restarted). */
    private TestRecord countdownOverWithoutTask() throws Exception {
        // The server is given both times in Beijing time, URL-encoded as GBK.
        String time = URLEncoder.encode(TimeUtil.fromBeijingZone(System.currentTimeMillis()), "GBK");
        String token = HomeCard.answer(done -> HttpClient4Server.getTestToken(BaseApplication.getHeader(), BOX, HomeCard.LH_STRIP, "layegg", time, time, false, -1, done));
        TestRecord record = new TestRecord();
        record.setTaskTokenResponse(JSON.parseObject(token, TaskTokenResponse.class));
        record.setReagentResponse(BaseApplication.getReagentResponse("layegg"));
        record.setTestPlanResult(TestResults.firstPlan("layegg"));
        record.setTestType(record.getTestPlanResult().getTestPlanStage().getBaseTestType());
        // A start two seconds ago, a total time of 1 and status 13 give the record the state that
        // BoxDriver.waitingForResult also builds for a finished countdown.
        record.setStartTestTime(System.currentTimeMillis() - 2000);
        record.setTotalTestTime(1);
        record.setRecordTestStatus(13);
        assertTrue(TestRecordManager.setTestRecord(record));
        return record;
    }

    private static List<String> reports() {
        // Only messages with this prefix count, one per attempt to report the missing picture.
        return ShadowLog.getLogsForTag("TestEsp32ManagerServiceImpl").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("uploadTaskNoImage2Server:")).collect(Collectors.toList());
    }
}

/*
 * Drives the app from login through a finished test to BaseCurrentTestResultActivity, then checks
 * what that screen shows and where its buttons lead. The @Before logs a user in and records a
 * bleeding event, which gives TestResults.firstPlan a layegg plan to run. finishTest runs the test
 * and returns the record status. open() then starts the home screen and follows whatever activity
 * it launches. Displayed values are compared with the records StandInServer received, so screen
 * and upload must agree.
 */
package com.velnodor.suregna.framework.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.stream.Collectors;

import standin.server.StandIn;
import standin.server.StandInServer;

/** The result of the test just finished, as the home screen opens it once TestManager has it. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTestResultTest extends DaoTestBase {
    private static final String PHONE = "13900000131";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void periodWithPlans() {
        HomeScreen.logIn(context, PHONE);
        TestResults.event("bleeding", 12);
    }

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void phoneZoneBack() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void lhPeakShowsItsValueAndNextPlanAndFinishOpensTheLhResults() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // a phone outside the server's zone
        // A readable LH photo gives status 14; the same call with bytes that are not a picture
        // gives 15 in the last test.
        assertEquals(14, TestResults.finishTest(TestResults.firstPlan("layegg"), TestResults.LH, TestResults.photo(TestResults.LH, 50), 200));
        // The first active notification is the one posted when the test finished.
        Notification done = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification();
        assertTrue(done.extras.getString(Notification.EXTRA_TITLE).endsWith(" 测试完毕"));

        Activity result = open(BaseCurrentTestResultActivity.class);
        String screen = AppDriver.screen(result);
        assertTrue(screen, screen.contains("峰值") && screen.contains("LH半定量排卵试纸"));
        // The screen's value must equal the first server record's value after
        // BaseUtil.formatTestValue, so display and upload format the same number the same way.
        assertEquals(BaseUtil.formatTestValue((Double) StandInServer.testData(PHONE).get(0).get("value")), text(result, R.id.text_finish_value));
        assertEquals(StandInServer.testData(PHONE).get(0).get("rateText"), text(result, R.id.text_pregnancy_rate)); // 结果
        assertEquals(View.VISIBLE, result.findViewById(R.id.text_next_plan_time).getVisibility());
        // The next plan time must match some stored plan formatted with the same pattern, whatever
        // the default zone is.
        assertTrue(new TestPlanResultDao(context).queryForAll().stream().map(p -> TimeUtil.getTime(p.getPlanTime(), "yyyy-MM-dd HH:mm"))
                .collect(Collectors.toSet()).contains(text(result, R.id.text_next_plan_time)));
        AlertDialog calendar = (AlertDialog) AppDriver.dialog(); // reminders need the calendar: refused
        calendar.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The assertion requires the tap to find the button; after it, the screen starts the LH
        // results and finishes itself.
        assertTrue(AppDriver.tap(result.getWindow().getDecorView(), "完成"));
        Intent lh = AppDriver.nextStarted();
        assertEquals(LhTestResultActivity.class.getName(), lh.getComponent().getClassName());
        // The LH results screen receives the test type as a serializable extra, not only its name.
        assertEquals("layegg", ((BaseTestType) lh.getSerializableExtra("testType")).getTestTypeEnName());
        assertTrue(result.isFinishing());
        // the synced result in the list: the server's time is the test's start, seconds before the result screen's
        LocalDateTime tested = LocalDateTime.parse(text(result, R.id.text_finish_tip), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        Activity list = AppDriver.follow(lh);
        AppDriver.idle(300);
        String listed = AppDriver.screen(list);
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        // A list time one minute earlier is also accepted, because the server time is the test's
        // start. For example, a start at 10:00:58 with the result shown at 10:01:03 is listed as
        // 10:00.
        assertTrue(listed, listed.contains(tested.format(shown)) || listed.contains(tested.minusMinutes(1).format(shown)));
    }

    @Test
    public void withNoStoredResultTheNoResultScreenLeadsHome() throws Exception {
        TestRecord record = new TestRecord(); // finished, but its result was not kept
        record.setRecordTestStatus(14);
        TestRecordManager.setTestRecord(record);
        // Clearing the result leaves a status-14 record with nothing to show, which yields the
        // no-result screen with an empty error message.
        TestRecordManager.clearTestResult();
        Activity none = open(BaseCurrentTestResultActivity.class);
        assertEquals("", text(none, R.id.textErrorMsg));
        none.findViewById(R.id.btnYes).performClick();
        assertEquals(TestHomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertTrue(none.isFinishing());
    }

    @Test
    public void anUnreadablePictureEndsAsAnInvalidTest() throws Exception {
        assertEquals(15, TestResults.finishTest(TestResults.firstPlan("layegg"), TestResults.LH, "no picture".getBytes(), 200));
        JSONObject answer = HomeCard.testToken(null).getJSONArray("testResult").getJSONObject(0);
        assertEquals(201, answer.getIntValue("code")); // a retest, for its reason
        assertEquals("图片无法识别", answer.getString("comment"));
        HomeScreen.open(context);
        AppDriver.idle(300);
        // No activity is started; the home screen shows the retest dialog instead.
        assertNull(AppDriver.nextStarted());
        assertEquals(context.getString(R.string.home_man_retest_text), shadowOf((AlertDialog) AppDriver.dialog()).getMessage());
        // The invalid test never reaches the server.
        assertTrue(StandInServer.testData(PHONE).isEmpty());
    }

    /**
     * Idles 300 ms twice: the first time so the home screen can start its next activity, and the
     * second so the followed screen can load its data.
     */
    private Activity open(Class<?> expected) throws Exception {
        HomeScreen.open(context);
        AppDriver.idle(300);
        Intent next = AppDriver.nextStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity a = AppDriver.follow(next);
        AppDriver.idle(300);
        return a;
    }

    /**
     * Assumes the id belongs to a TextView; any other view fails with a ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

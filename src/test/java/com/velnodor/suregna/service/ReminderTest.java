/*
 * Checks the reminders the app derives from synced test plans: the alarm for the next plan, the
 * new-period alarm set by the home screen, calendar events written through the content resolver
 * and the finished-test notification. periodStarted logs a user in, reports a period start some
 * days back and syncs, so the local plan table holds plans. fire() then delivers the single
 * scheduled alarm, and notifications() reads what was posted. Each test begins with a rebuilt
 * TestDatabaseManager.
 */
package com.velnodor.suregna.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.CalendarContract;

import com.bramefen.generalutil.TimeUtil;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.framework.utils.SpUtil;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.process.main.CurrentPeriodTestDataService;
import com.velnodor.suregna.test.TestDatabaseManager;
import com.velnodor.suregna.util.ToolUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandIn;

/** The plan's alarm and the new-period alarm become notifications; calendar reminders; the test-finished notification. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends DaoTestBase {
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public final StandIn standIn = new StandIn();

    /** The app made TestDatabaseManager once for this process: here each test is a new app. */
    @Before
    public void freshTestDatabaseManager() throws Exception {
        // The private static _instance is nulled by reflection before init runs again with this
        // test's context.
        Field instance = TestDatabaseManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestDatabaseManager.init(context);
    }

    @Test
    public void afterATestTheNextPlansAlarmAndTheFinishedTestBecomeNotifications() throws Exception {
        periodStarted("13800138260", 12);
        TestPlanResult next = new CurrentPeriodTestDataService(context).getNextTestPlanResult();
        // Twelve days after the start, a next plan must exist.
        assertNotNull(next);
        TestDatabaseManager.sendAlarm();
        TestDatabaseManager.sendNotification(null, 500, next.getTestPlanStage().getBaseTestType());

        // The finished-test notification is posted with R.string.app_name as its id and titled
        // "请立即重新测试". It opens TestFinishResultActivity with a testFinishVo extra.
        Notification finished = notifications().getNotification(R.string.app_name);
        assertEquals("请立即重新测试", finished.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TestFinishResultActivity.class.getName(), shadowOf(finished.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(shadowOf(finished.contentIntent).getSavedIntent().getSerializableExtra("testFinishVo"));
        // The only scheduled alarm is set for the next plan's time, and firing it posts
        // notification 1000, which opens the splash screen.
        ShadowAlarmManager.ScheduledAlarm alarm = fire();
        assertEquals(next.getPlanTime().getTime(), alarm.triggerAtTime);
        Notification reminder = notifications().getNotification(1000);
        assertEquals("到了检测排卵的时间啦，请开始检测吧", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void homeAfterTheExpectedPeriodSetsTheNewPeriodReminder() throws Exception {
        // Twenty-nine days is one day past the reported 28-day cycle, so the expected period has
        // passed when home opens.
        periodStarted("13800138261", 29);
        HomeScreen.open(context);
        // Firing the one alarm that home set posts notification 1001, which asks the user to
        // record the period.
        fire();
        assertEquals("来月经请记录经期", notifications().getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theCalendarReminderNeedsTheCalendarPermission() throws Exception {
        periodStarted("13800138262", 12);
        // Without calendar permission the call shows a failure toast and inserts no event.
        ToolUtil.sendAlarmByPlanTime(context);
        assertEquals("用户未允许权限，设置测试提醒失败", ShadowToast.getTextOfLatestToast());
        assertTrue(events().isEmpty());

        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // One calendar row with _ID 7 is served for the Calendars URI, so the app finds a
        // calendar.
        RoboCursor calendar = new RoboCursor(); // the phone has the app's calendar
        calendar.setColumnNames(List.of(CalendarContract.Calendars._ID));
        calendar.setResults(new Object[][]{{7L}});
        shadowOf(context.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendar);
        // With permission and a calendar, the call shows a success toast and inserts exactly one
        // event.
        ToolUtil.sendAlarmByPlanTime(context);
        assertEquals("设置测试提醒成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events().size());
        ShadowContentResolver.InsertStatement event = events().get(0);
        assertEquals("塑孕提醒您，到了检测排卵的时间啦，请开始检测吧", event.getContentValues().getAsString(CalendarContract.Events.TITLE));
        // The expected start is the earliest plan time at most one day in the past, future plans
        // included; a plan 23 hours ago counts, but one 25 hours ago does not.
        long earliestDue = new TestPlanResultDao(context).queryForAll().stream().mapToLong(p -> p.getPlanTime().getTime())
                .filter(t -> System.currentTimeMillis() - t <= DAY).min().getAsLong();
        assertEquals(earliestDue, (long) event.getContentValues().getAsLong(CalendarContract.Events.DTSTART));
        // A value must have been saved under "calendarTest".
        assertNotNull(SpUtil.getString("calendarTest"));
    }

    /** A logged-in user whose period began this many days ago, with the plans it gives synced. */
    private void periodStarted(String phone, int daysAgo) {
        HomeScreen.logIn(context, phone);
        // The token from logIn is used for both the event and the sync.
        String token = BaseApplication.getUser_2().getToken();
        EventRequest event = new EventRequest();
        event.setEventId("1");
        event.setEventName("bleeding");
        // The start of the day daysAgo days back; daysAgo * DAY is computed as long because DAY is
        // long, so it cannot overflow int.
        event.setCreateTime(TimeUtil.fromBeijingZone(TimeUtil.getDateTime(TimeUtil.getDate(TimeUtil.getDate(System.currentTimeMillis() - daysAgo * DAY)))));
        event.setCommonCycle(28);
        event.setBleedingDays(5);
        event.setRegularPeriod(true);
        // Only the layegg test type is requested.
        event.setTestTypes(new String[]{"layegg"});
        AtomicReference<Object> done = new AtomicReference<>();
        new ApiRest(context).buildEvent(token, event, 480, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                done.set(res);
            }
        });
        assertTrue(AppDriver.waitUntil(() -> done.get() != null, 20000));
        // The sync must succeed once the event response has arrived.
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncAll(token)));
        // Cleared after the sync, so BaseApplication holds no UserInfo from it when the test
        // continues.
        BaseApplication.setUserInfo(null);
    }

    /** Android delivers the one alarm the app set. */
    private ShadowAlarmManager.ScheduledAlarm fire() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm must be pending; after it fires, idling 100 ms lets the work it
        // triggers run.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        alarms.fireAlarm(alarm);
        AppDriver.idle(100);
        return alarm;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<ShadowContentResolver.InsertStatement> events() {
        List<ShadowContentResolver.InsertStatement> events = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(context.getContentResolver()).getInsertStatements()) {
            // Only inserts into the Events URI count, and any other insert the app makes is
            // skipped.
            if (s.getUri().equals(CalendarContract.Events.CONTENT_URI)) events.add(s);
        }
        return events;
    }
}

/*
 * Drives the settings screen and the pages it opens under Robolectric, from a user who is already
 * logged in and sitting on SettingActivity. The setup reaches that screen through the home
 * screen's My tab. Each test then chains screens with open, which clicks a view, checks which
 * activity was started and follows it. Results are checked in three places: StandInServer's
 * records, the local tables read through the services and DAOs, and the text of screens, dialogs
 * and toasts. The two account-deletion tests share unregisterForm, which leaves the second
 * deletion screen with an SMS code already requested for PHONE.
 */
package com.velnodor.suregna.controler.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.SplashScreenActivity;
import com.velnodor.suregna.controler.login.PoliceInfoActivity;
import com.velnodor.suregna.controler.login.ServiceInfoActivity;
import com.velnodor.suregna.controler.login.UnregisterInfoActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.activity.DayTestTimeSettingActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.UserInfo;
import com.velnodor.suregna.framework.ui.activity.AboutActivity;
import com.velnodor.suregna.framework.ui.activity.UnregisterActivity1;
import com.velnodor.suregna.framework.ui.activity.UnregisterActivity2;
import com.velnodor.suregna.process.manager.UserInfoService;
import com.velnodor.suregna.process.manager.UserService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

import standin.server.StandIn;
import standin.server.StandInServer;

/** The settings screen's rows, opened from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends DaoTestBase {
    /**
     * The one account of this class: it logs in with it, and the server lookups clientInfo,
     * lastSms and the uploaded log's username are all keyed by the same number.
     */
    private static final String PHONE = "13900000221";

    /**
     * JUnit builds a new test instance for every test method, so every test gets its own rule
     * instance.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The SettingActivity the setup opened; each test starts its open chains from it.
     */
    private Activity settings;

    @Before
    public void loggedInOnSettings() throws Exception {
        HomeScreen.logIn(context, PHONE);
        TestHomeActivity home = HomeScreen.open(context);
        home.findViewById(R.id.my).performClick();
        // Lets the tab switch settle for 200 ms, so that mine_set_layout can be found and clicked
        // in the My tab's views.
        AppDriver.idle(200);
        settings = open(home, R.id.mine_set_layout, SettingActivity.class);
    }

    @Test
    public void dailyTestTimesReachTheServerAndTheLocalInfo() throws Exception {
        Activity times = open(settings, R.id.isFLEX, DayTestTimeSettingActivity.class);
        // The click opens a TimePickerDialog for the morning time, which pick then fills in and
        // confirms.
        times.findViewById(R.id.editText_morning_time).performClick();
        pick(7, 15);
        EditText pre = times.findViewById(R.id.editText_pre_time);
        // The evening field gets a synthetic ACTION_DOWN and then an ACTION_UP at (1,1), both
        // stamped with the same uptime, instead of performClick, so its second picker is opened
        // through the field's touch handling.
        long now = SystemClock.uptimeMillis();
        pre.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pre.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        pick(20, 45);
        times.findViewById(R.id.button_ok).performClick();
        // Waits up to 60 s for the success toast, because the save goes to the server before the
        // local row is written.
        assertTrue(AppDriver.waitUntil(() -> "修改测试时间成功".equals(ShadowToast.getTextOfLatestToast()), 60000));

        Map<String, Object> server = StandInServer.clientInfo(PHONE);
        // Times travel as minutes since midnight: 20:45 is 20*60+45 = 1245 and 07:15 is 7*60+15 =
        // 435. The server map holds Integers, while the local UserInfo holds Longs, hence
        // Long.valueOf below.
        assertEquals(20 * 60 + 45, server.get("preferTestTime"));
        assertEquals(7 * 60 + 15, server.get("preferTestTimeAm"));
        UserInfo info = new UserInfoService(context).queryUserInfo();
        assertEquals(Long.valueOf(20 * 60 + 45), info.getPreferTestTime());
        assertEquals(Long.valueOf(7 * 60 + 15), info.getPreferTestTimeAm());
        times = open(settings, R.id.isFLEX, DayTestTimeSettingActivity.class); // shown back as entered
        // Reopening the screen formats the stored 435 minutes back as zero-padded "07:15" and 1245
        // as "20:45".
        assertEquals("07:15", ((EditText) times.findViewById(R.id.editText_morning_time)).getText().toString());
        assertEquals("20:45", ((EditText) times.findViewById(R.id.editText_pre_time)).getText().toString());
    }

    @Test
    public void uploadLogSendsTheZippedLog() throws Exception {
        Activity upload = open(settings, R.id.mine_error_layout, UploadLogActivity.class);
        upload.findViewById(R.id.error_relayout).performClick();
        // The upload is complete once an AlertDialog containing dialog_text_3 is shown, so the
        // test waits up to 30 s for that dialog before it reads the server's log list.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() instanceof AlertDialog
                && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains(upload.getString(R.string.dialog_text_3)), 30000));
        // Takes the first log recorded on the server. Its "data" is the raw upload, a zip archive
        // whose first entry must be named LogUtil.ALL_LOG_NAME.
        Map<String, Object> log = StandInServer.appLogs().get(0);
        assertEquals(PHONE, log.get("username"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) log.get("data")))) {
            assertEquals(LogUtil.ALL_LOG_NAME, zip.getNextEntry().getName());
        }
    }

    @Test
    public void aboutAgreementPrivacyAndDeletionNoticePagesShowTheirText() throws Exception {
        // The About page is only checked for the word "版本". The agreement, privacy and notice
        // pages go through showsText, so they must start with their title.
        assertTrue(AppDriver.screen(open(settings, R.id.deviceUpgrade, AboutActivity.class)).contains("版本"));
        showsText(open(settings, R.id.isFastTest, ServiceInfoActivity.class), "用户服务协议");
        showsText(open(settings, R.id.userPolice, PoliceInfoActivity.class), "隐私政策");
        // The deletion notice is reached from the first deletion screen's checkboxUrl link, not
        // from a settings row.
        Activity first = open(settings, R.id.countDelete, UnregisterActivity1.class);
        showsText(open(first, R.id.checkboxUrl, UnregisterInfoActivity.class), "账号注销须知");
    }

    /** The page shows its title and, below it, a body that names what the app keeps. */
    private static void showsText(Activity page, String title) {
        // The whole screen text serves as the assertion message, so a failure prints what the page
        // actually showed.
        String screen = AppDriver.screen(page);
        assertTrue(screen, screen.startsWith(title + "\n") && screen.contains("检测图片和检测结果"));
    }

    @Test
    public void logOutClearsLocalDataAndGoesToTheSplash() {
        // The quit row asks for confirmation first, and only the dialog's positive button logs the
        // user out.
        settings.findViewById(R.id.setting_quit_layout).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(200);
        // After logging out, the next started activity is the splash, not the login screen.
        assertEquals(SplashScreenActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Logging out empties the local data: no user row, no user info and no test plan results
        // are left.
        assertNull(new UserService(context).getAllUser());
        assertNull(new UserInfoService(context).queryUserInfo());
        assertEquals(0, new TestPlanResultDao(context).queryForAll().size());
    }

    @Test
    public void deleteAccountWithItsSmsCode() throws Exception {
        Activity second = unregisterForm();
        ((EditText) second.findViewById(R.id.sms_edit)).setText(StandInServer.lastSms(PHONE));
        // The SMS code unregisterForm requested is read back from the server and submitted on the
        // second deletion screen.
        second.findViewById(R.id.login).performClick();
        // A one-element array lets the polling lambda keep the intent it took, because a lambda
        // may only capture effectively final locals and nextStarted hands each intent out once.
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 20000));
        assertEquals(SplashScreenActivity.class.getName(), next[0].getComponent().getClassName());
        // The server no longer knows the phone after a successful deletion.
        assertNull(StandInServer.clientInfo(PHONE));
        // Locally the user row still exists, unlike after logging out, but its token is cleared.
        assertNull(new UserService(context).getAllUser().getToken());
    }

    @Test
    public void deleteAccountNeedsTheTickAndTheRightCode() throws Exception {
        Activity first = open(settings, R.id.countDelete, UnregisterActivity1.class);
        // Without the tick on the notice, btn only shows the hint_count_delete dialog and starts
        // no activity.
        first.findViewById(R.id.btn).performClick();
        assertTrue(AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains(first.getString(R.string.hint_count_delete)));
        assertNull(AppDriver.nextStarted());

        // The code typed next is chosen to differ from the one the server sent: "111111" if that
        // code was "000000", otherwise "000000".
        Activity second = unregisterForm();
        ((EditText) second.findViewById(R.id.sms_edit)).setText("000000".equals(StandInServer.lastSms(PHONE)) ? "111111" : "000000");
        second.findViewById(R.id.login).performClick();
        // A wrong code ends on this toast. The account stays on the server and the app does not
        // navigate anywhere.
        assertTrue(AppDriver.waitUntil(() -> "验证码错误，注销账号失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNotNull(StandInServer.clientInfo(PHONE));
        assertNull(AppDriver.nextStarted());
    }

    /** Ticks the notice, goes on, enters the phone and gets an SMS code. */
    private Activity unregisterForm() throws Exception {
        Activity first = open(settings, R.id.countDelete, UnregisterActivity1.class);
        ((CheckBox) first.findViewById(R.id.checkbox)).setChecked(true);
        // With the checkbox ticked, the same btn that only showed the hint now opens
        // UnregisterActivity2.
        Activity second = open(first, R.id.btn, UnregisterActivity2.class);
        ((EditText) second.findViewById(R.id.username)).setText(PHONE);
        second.findViewById(R.id.getSMSCode).performClick();
        // A recorded code on its own is not enough: the test also waits until no dialog is shown,
        // so the screen has finished its request before the caller types into it.
        assertTrue(AppDriver.waitUntil(() -> StandInServer.lastSms(PHONE) != null && AppDriver.dialog() == null, 20000));
        return second;
    }

    /**
     * Clicks the view row on from, asserts that the next started intent targets expected, follows
     * it into a running activity and idles 100 ms. If nothing was started, next is null and
     * getComponent throws.
     */
    private static Activity open(Activity from, int row, Class<?> expected) throws Exception {
        from.findViewById(row).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity a = AppDriver.follow(next);
        AppDriver.idle(100);
        return a;
    }

    /**
     * Works on whatever dialog is currently shown and casts it to a TimePickerDialog. The hour is
     * on a 24-hour clock, so pick(20, 45) later reads back as "20:45".
     */
    private static void pick(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) AppDriver.dialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }
}

/*
 * Tests the two home-card forms: the LH card's new-period form and the hCG card's pregnancy form.
 * Before each test the account is logged in and TestHomeActivity opened. openFromCard taps a
 * card's introduction button, and pickDate and pickTime drive the platform picker dialogs. The
 * checks read the server records for the phone, the local TestPlanResultDao rows and which
 * fragment each home card holds. When a flow restarts the home screen, home is replaced by the new
 * one so that card reads current fragments.
 */
package com.velnodor.suregna.controler.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.PregnantAskActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.setting.NewPeriodActivity2;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestPlanResultDao;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.framework.ui.dialog.DialogNewPeriodRead;
import com.velnodor.suregna.process.manager.UserInfoService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.server.StandIn;
import standin.server.StandInServer;

/** A new period from the LH home card, a pregnancy from the hCG home card. */
@RunWith(RobolectricTestRunner.class)
public class NewPeriodAndPregnancyTest extends DaoTestBase {
    /**
     * Phone for this class's account; the server's client info and schedule are looked up by it.
     */
    private static final String PHONE = "13900000061";

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Current home screen; openFromCard and card use it, so tests swap it for each newly started
     * home.
     */
    private TestHomeActivity home;

    @Before
    public void loggedInAtHome() {
        HomeScreen.logIn(context, PHONE);
        home = HomeScreen.open(context);
    }

    @Test
    public void newPeriodFromTheLhCardPlansTestsAndTurnsTheCard() throws Exception {
        // Three days ago is a valid past date, unlike the future date that
        // periodFormRefusesAMissingOrFutureDate checks.
        LocalDate day = LocalDate.now().minusDays(3);
        recordPeriodFromTheLhCard(day);
        // Saving the period ends on DialogNewPeriodRead; its textNext button carries on to a new
        // home screen.
        assertTrue(AppDriver.dialog() instanceof DialogNewPeriodRead);
        AppDriver.dialog().findViewById(R.id.textNext).performClick();

        // The server keeps the last bleed as the date's ISO text, the same form that
        // LocalDate.toString gives.
        assertEquals(day.toString(), StandInServer.clientInfo(PHONE).get("lastBleeding"));
        assertFalse(StandInServer.schedule(PHONE).isEmpty());
        // The sets compare plan numbers without regard to order: each server plan must exist
        // locally, with none extra.
        assertEquals(serverNums(), localNums());
        // The local user info keeps the last cycle as the value TimeUtil.getDate gives for the
        // same date text.
        assertEquals(Long.valueOf(com.bramefen.generalutil.TimeUtil.getDate(day.toString())),
                new UserInfoService(context).queryUserInfo().getLastCycle());
        home = (TestHomeActivity) AppDriver.follow(AppDriver.nextStarted());
        AppDriver.idle(300);
        // The LH card swaps its introduction fragment for HomeStartTestFragment, which shows the
        // planned-test text.
        assertTrue(card(R.id.fragment_two) instanceof HomeStartTestFragment);
        assertTrue(AppDriver.text(home.findViewById(R.id.fragment_two)).contains(home.getString(R.string.start_test_text_plan)));
    }

    @Test
    public void theLhCardsStartShowsTheBleedWarningAgainAfterThePersonBacksOutOfIt() throws Exception {
        recordPeriodFromTheLhCard(LocalDate.now().minusDays(40)); // the next period is due
        AppDriver.dialog().findViewById(R.id.textNext).performClick();
        home = (TestHomeActivity) AppDriver.follow(AppDriver.nextStarted());
        AppDriver.idle(300);
        // Two taps show that the warning comes back after backing out, not only on the first tap.
        for (int tap = 0; tap < 2; tap++) {
            home.findViewById(R.id.fragment_two).findViewById(R.id.start_test_button).performClick();
            assertTrue("warning on tap " + (tap + 1), AppDriver.dialog() instanceof BleedWarningDialog);
            // Backing out dismisses the warning without starting a test.
            AppDriver.dialog().onBackPressed();
        }
    }

    /** From the LH card: the last bleed on this day, the test time, confirmed, no calendar access. */
    private void recordPeriodFromTheLhCard(LocalDate day) throws Exception {
        Activity period = openFromCard(R.id.fragment_two, NewPeriodActivity2.class);
        pickDate(period, R.id.btnLastBleedDate, day);
        pickTime(period, R.id.btnTestTime);
        // Yes asks for confirmation. Its positive button saves, a progress dialog shows while the
        // plan is made, and the next non-progress dialog is awaited for up to 60 seconds.
        period.findViewById(R.id.btnYes).performClick();
        AppDriver.idle(100);
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() != null && !(AppDriver.dialog() instanceof ProgressDialog), 60000));
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no calendar access
        AppDriver.idle(100);
    }

    @Test
    public void pregnancyFromTheHcgCardPlansEmbryoTests() throws Exception {
        Activity ask = openFromCard(R.id.fragment_three, PregnantAskActivity.class);
        // A last period 40 days ago with a 28-day cycle.
        fillPregnancy(ask, 40);
        ask.findViewById(R.id.ok).performClick();
        AppDriver.idle(100);
        AppDriver.dialog().findViewById(R.id.btnOk).performClick(); // "you are 5 weeks 6 days pregnant"
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the first-test notice's button wakes up
        AppDriver.dialog().findViewById(R.id.btnOk).performClick();
        Intent[] next = new Intent[1];
        // The array lets the lambda store the started intent, since a lambda may only capture
        // effectively final locals.
        assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 60000));

        // The server marks the account pregnant, and every planned test is an embryo test.
        assertEquals("pregnant", StandInServer.clientInfo(PHONE).get("status"));
        assertTrue(StandInServer.schedule(PHONE).stream().allMatch(p -> "embryo".equals(p.get("testType"))));
        assertEquals(serverNums(), localNums());
        home = (TestHomeActivity) AppDriver.follow(next[0]);
        AppDriver.idle(300);
        // The hCG card now offers the test, while the LH card falls back to its introduction.
        assertTrue(card(R.id.fragment_three) instanceof HomeStartTestFragment);
        assertTrue(card(R.id.fragment_two) instanceof HomeIntroductionFramgent);
    }

    @Test
    public void periodFormRefusesAMissingOrFutureDate() throws Exception {
        Activity period = openFromCard(R.id.fragment_two, NewPeriodActivity2.class);
        // The picker refuses tomorrow with embryo_ask_toast_4, and Yes then shows
        // bleed_setting_toast_1 instead of confirming.
        pickDate(period, R.id.btnLastBleedDate, LocalDate.now().plusDays(1));
        assertEquals(period.getString(R.string.embryo_ask_toast_4), ShadowToast.getTextOfLatestToast());
        period.findViewById(R.id.btnYes).performClick();
        assertEquals(period.getString(R.string.bleed_setting_toast_1), ShadowToast.getTextOfLatestToast());
        // No dialog opened, and no plan was made on the server.
        assertNull(AppDriver.dialog());
        assertTrue(StandInServer.schedule(PHONE).isEmpty());
    }

    @Test
    public void pregnancyFormNeedsTheTickAndTwentyFiveDays() throws Exception {
        Activity ask = openFromCard(R.id.fragment_three, PregnantAskActivity.class);
        // Twenty days ago is under the 25 days the test name sets; the tick box is cleared first
        // to get its toast.
        fillPregnancy(ask, 20);
        ((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(false);
        ask.findViewById(R.id.ok).performClick();
        // Without the tick, OK gives embryo_ask_toast_6 and nothing else.
        assertEquals(ask.getString(R.string.embryo_ask_toast_6), ShadowToast.getTextOfLatestToast());
        ((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(true);
        ask.findViewById(R.id.ok).performClick();
        AppDriver.idle(100);
        Dialog confirm = AppDriver.dialog();
        // With too few days, the confirm dialog hides its OK button and leaves only No, so the
        // status stays normal.
        assertEquals(View.INVISIBLE, confirm.findViewById(R.id.btnOk).getVisibility());
        confirm.findViewById(R.id.btnNo).performClick();
        assertEquals("normal", StandInServer.clientInfo(PHONE).get("status"));
    }

    private Activity openFromCard(int card, Class<?> expected) throws Exception {
        // Lets the home cards attach before their buttons are looked up.
        AppDriver.idle(300);
        home.findViewById(card).findViewById(R.id.introduction_button).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return AppDriver.follow(next);
    }

    private void fillPregnancy(Activity ask, int daysAgo) {
        // Fills in the last period date, the test time, a 28-day cycle and the tick, so only OK is
        // left to press.
        pickDate(ask, R.id.menstruation, LocalDate.now().minusDays(daysAgo));
        pickTime(ask, R.id.test_time);
        ((EditText) ask.findViewById(R.id.menstrual_cycle)).setText("28");
        ((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(true);
    }

    private static void pickDate(Activity a, int row, LocalDate day) {
        a.findViewById(row).performClick();
        DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
        // DatePickerDialog counts months from 0 while LocalDate counts from 1, so March (3) goes
        // in as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    private static void pickTime(Activity a, int row) {
        a.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) AppDriver.dialog();
        // Every form gets 9:30 as the test time.
        picker.updateTime(9, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    private androidx.fragment.app.Fragment card(int id) {
        // The fragment now in the card's container; its type shows which state the card is in.
        return home.getSupportFragmentManager().findFragmentById(id);
    }

    private static Set<Object> serverNums() {
        // The "num" field of each plan in the server schedule.
        return StandInServer.schedule(PHONE).stream().map(p -> p.get("num")).collect(Collectors.toSet());
    }

    private Set<Object> localNums() {
        // The server number stored on each local plan row, for comparison with serverNums.
        return new TestPlanResultDao(context).queryForAll().stream().map(TestPlanResult::getServerNum).collect(Collectors.toSet());
    }
}

/*
 * Drives the app under Robolectric through the result history. Each test logs in, builds a cycle
 * by recording bleeding events and uploading results to StandInServer, then walks from the home
 * screen's "my" tab to the history list and into one stage's results. finishedPeriod builds the
 * ended cycle and opens its summary, stage opens one stage's result list from that summary, and
 * row, frame and text read or tap what those screens show. Rows added after a load must get a
 * frame before row can find them.
 */
package com.velnodor.suregna.controler.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.controler.test.TestResultTapActivity;
import com.velnodor.suregna.controler.testing.StageFinishedActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.framework.ui.activity.BaseResultDetailActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;
import standin.server.StandInServer;

/** More → 检测历史, a finished period, its stages' results (list, chart, delete) and advice; milk results. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends DaoTestBase {
    /**
     * Account phone number; the server keys the client info and the uploaded results under it.
     */
    private static final String PHONE = "13900000161";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aFinishedPeriodItsLhResultsAsListChartAndDetailAndTheStageAdvice() throws Exception {
        Activity period = finishedPeriod();
        // With an LH peak found, the ovulation stage's status shows the history_finish_text_5
        // string.
        assertEquals(period.getString(R.string.history_finish_text_5), text(period, R.id.stageLayeggStatus));
        Activity lh = stage(period, R.id.stageLayeggLayout);
        String list = AppDriver.screen(lh);
        // The whole screen text is the failure message; both results are listed, 30.00 marked as
        // peak (峰值) and 12.00 as low value (低值).
        assertTrue(list, list.contains("30.00") && list.contains("峰值") && list.contains("12.00") && list.contains("低值"));

        // The chart button toggles the view: the first tap puts a LineChart in as the list's first
        // child, and the second brings the rows back.
        lh.findViewById(R.id.chara_button).performClick();
        assertTrue(((ViewGroup) lh.findViewById(R.id.list)).getChildAt(0) instanceof LineChart);
        lh.findViewById(R.id.chara_button).performClick();
        // The rows come back only after a frame, and row needs them laid out to find "30.00".
        frame();
        row(lh, "30.00").performClick();
        Intent detail = AppDriver.nextStarted();
        assertEquals(BaseResultDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen, launched from the tapped row's intent, says an LH peak was found and
        // ovulation is expected within 24 to 36 hours.
        assertTrue(AppDriver.screen(AppDriver.follow(detail)).contains("检测到LH峰值，预计24-36小时内排卵"));

        lh.findViewById(R.id.suggest_rela).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(StageFinishedActivity.class.getName(), next.getComponent().getClassName());
        Activity advice = AppDriver.follow(next);
        assertEquals("本周期检测到LH峰值", text(advice, R.id.stageresult));
        // The advice body fills in later than its heading, so it is polled for up to 20 seconds.
        assertTrue(AppDriver.waitUntil(() -> text(advice, R.id.suggest).contains("本周期检测到LH峰值"), 20000));
    }

    @Test
    public void aPregnancyTestOfThePeriodOpensOnItsOwnPage() throws Exception {
        Activity pregnant = stage(finishedPeriod(), R.id.stagePregnantLayout);
        // The zero hCG result is listed as 阴性 (negative), and its row opens the tap screen rather
        // than the shared detail page.
        row(pregnant, "阴性").performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(TestResultTapActivity.class.getName(), next.getComponent().getClassName());
        String shown = AppDriver.screen(AppDriver.follow(next));
        // The tap screen reports the value as below the detection range, beside the reference
        // range 5.0-25.0.
        assertTrue(shown, shown.contains("低于检测范围") && shown.contains("参考范围：5.0-25.0"));
    }

    @Test
    public void aDeletedResultLeavesTheServerAndTheListAfterTheSync() throws Exception {
        Activity lh = stage(finishedPeriod(), R.id.stageLayeggLayout);
        ((ViewGroup) row(lh, "30.00").getParent()).findViewById(R.id.btnDelete).performClick();
        // The delete button sits beside the row in the row's parent; after the tap a dialog stays
        // up while the deletion syncs.
        AppDriver.idle(100);
        assertTrue(AppDriver.dialog() != null);
        // Each poll advances the main looper 200 ms so the delayed reload can run; the wait gives
        // up after 30 seconds.
        assertTrue(AppDriver.waitUntil(() -> { // the list reloads a second after the sync
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return AppDriver.dialog() == null;
        }, 30000));
        // finishedPeriod uploads three results (two LH, one hCG); after one is deleted, the server
        // holds two.
        assertEquals(2, StandInServer.testData(PHONE).size());
        frame();
        String list = AppDriver.screen(lh);
        // Only the deleted 30.00 row is gone; the 12.00 row remains.
        assertTrue(list, !list.contains("30.00") && list.contains("12.00"));
    }

    @Test
    public void withoutAFinishedPeriodTheHistoryIsEmpty() throws Exception {
        HomeScreen.logIn(context, PHONE);
        // A single bleeding event 12 days ago starts a cycle but ends none, so the history shows
        // its empty notice and no period rows.
        TestResults.event("bleeding", 12);
        Activity history = history();
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_history).getVisibility());
        assertEquals(0, ((ViewGroup) history.findViewById(R.id.periodListLayout)).getChildCount());
    }

    @Test
    public void milkResultsShowByStripAsChartOrList() throws Exception {
        HomeScreen.logIn(context, PHONE);
        StandInServer.addTestDays(PHONE, 2); // milk strips are charged: days bought
        // Two milk strips are uploaded, one a day ago with value 20 and one now with 10, and then
        // synced before the screen opens.
        TestResults.upload("6938444900058", "milk", System.currentTimeMillis() - TestResults.DAY, 20);
        TestResults.upload("6938444900072", "milk", System.currentTimeMillis(), 10);
        TestResults.sync();
        Intent intent = new Intent(context, TestResultActivity.class) // as a milk test's result screen opens it
                .putExtra("fromActivity", TestFinishResultActivity.class.getName())
                .putExtra("testType", BaseApplication.getTestTypeMap().get("milk"));
        Activity milk = AppDriver.launch(TestResultActivity.class, intent);
        AppDriver.idle(100);
        // The milk screen opens as a chart, so here the chart button switches it to the list rows.
        assertTrue(((ViewGroup) milk.findViewById(R.id.list)).getChildAt(0) instanceof LineChart);
        milk.findViewById(R.id.chara_button).performClick();
        frame();
        row(milk, "4.00").performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(TestResultTapActivity.class.getName(), next.getComponent().getClassName());
        // The tap screen shows the milk result with its g/L unit.
        assertTrue(AppDriver.screen(AppDriver.follow(next)).contains("4.00 g/L"));
    }

    /** A period 40 days ago with a low LH and a peak, then no hCG found; a new period five days ago ends it. */
    private Activity finishedPeriod() throws Exception {
        HomeScreen.logIn(context, PHONE);
        TestResults.event("bleeding", 40);
        // Bleeding 40 days ago makes the app plan tests; the first planned LH and hCG times are
        // read back so the results land on planned days.
        long lh = TestResults.firstPlan("layegg").getPlanTime().getTime();
        // Two LH results a day apart, 20 then 50, give the low value and the peak that the list
        // shows.
        TestResults.upload(TestResults.LH, "layegg", lh, 20);
        TestResults.upload(TestResults.LH, "layegg", lh + TestResults.DAY, 50);
        TestResults.upload(TestResults.HCG, "pregnant", TestResults.firstPlan("pregnant").getPlanTime().getTime(), 0);
        TestResults.event("bleeding", 5);
        Activity history = history();
        ViewGroup periods = history.findViewById(R.id.periodListLayout);
        // The finished period is taken as the last row of the period list.
        periods.getChildAt(periods.getChildCount() - 1).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(TestPeriodFinishActivity.class.getName(), next.getComponent().getClassName());
        return AppDriver.follow(next);
    }

    private Activity history() throws Exception {
        // The idle waits let the home tabs and then the "my" page load before their views are
        // clicked.
        Activity home = HomeScreen.open(context);
        AppDriver.idle(300);
        home.findViewById(R.id.my).performClick();
        AppDriver.idle(200);
        home.findViewById(R.id.mine_report_layout).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        return AppDriver.follow(next);
    }

    private static Activity stage(Activity period, int row) throws Exception {
        // Opens the result list behind a stage row of the period summary and gives it 100 ms to
        // load before the caller reads it.
        period.findViewById(row).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(TestResultActivity.class.getName(), next.getComponent().getClassName());
        Activity results = AppDriver.follow(next);
        AppDriver.idle(100);
        return results;
    }

    /** The result row (its clickable part) showing this text. */
    private static View row(Activity a, String shown) {
        View v = AppDriver.find(a.getWindow().getDecorView(), shown);
        while (v.getId() != R.id.resultLayout) v = (View) v.getParent();
        return v;
    }

    /** Lets the next frame lay out views added since the last one. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity a, int id) {
        // The view under this id must be a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

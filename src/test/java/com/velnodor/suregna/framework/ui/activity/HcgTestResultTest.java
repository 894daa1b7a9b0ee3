/*
 * Checks the hCG result screens reached from the third home card's more button. The server's
 * new-UI flag for the phone decides between HcgTestResultChartActivity and the older
 * TestResultActivity. openFromTheHcgCard builds the same data every time: a pregnancy event, three
 * uploaded hCG results and a sync. It then opens the home screen, taps the card and follows the
 * started activity. The list assertions rely on that data: two positive values and one test that
 * found no hCG, shown as a dash.
 */
package com.velnodor.suregna.framework.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.history.TestResultActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;
import standin.server.StandInServer;

/** The hCG results of a pregnancy from the home card's "more": new chart and list screens, or the old one. */
@RunWith(RobolectricTestRunner.class)
public class HcgTestResultTest extends DaoTestBase {
    private static final String PHONE = "13900000151";

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void chartListDetailAndMissedTests() throws Exception {
        Activity chart = openFromTheHcgCard(true, HcgTestResultChartActivity.class);
        // textValue holds the figure alone; elsewhere the screen shows it with one decimal and the
        // mIU/mL unit.
        assertEquals("7000", ((TextView) chart.findViewById(R.id.textValue)).getText().toString());
        assertTrue(AppDriver.screen(chart).contains("7000.0 mIU/mL"));
        // Non-null chart data means the chart was filled from the synced results.
        assertNotNull(((CombinedChart) chart.findViewById(R.id.chart)).getData());

        chart.findViewById(R.id.btnList).performClick();
        Activity list = AppDriver.follow(AppDriver.nextStarted());
        AppDriver.idle(100);
        String rows = AppDriver.screen(list);
        // The dash between line breaks matches a text that is exactly a dash, not a minus sign
        // inside another number.
        assertTrue(rows, rows.contains("7000.00") && rows.contains("\n-\n") && rows.contains("5000.00"));
        row(list, 1).findViewById(R.id.resultLayout).performClick(); // the test that found no hCG
        Activity detail = AppDriver.follow(AppDriver.nextStarted());
        assertEquals("-", ((TextView) detail.findViewById(R.id.text_finish_value)).getText().toString());
        // The detail screen of a no-value result shows a dash and the matching warning string.
        assertEquals(detail.getString(R.string.hcg_result_no_value_warnning_1), ((TextView) detail.findViewById(R.id.textImportant)).getText().toString());

        ((Switch) list.findViewById(R.id.switchMiss)).setChecked(true);
        AppDriver.idle(100);
        row(list, 1).findViewById(R.id.resultLayout).performClick();
        Intent miss = AppDriver.nextStarted();
        assertEquals(HcgTestMissActivity.class.getName(), miss.getComponent().getClassName());
        assertTrue(AppDriver.screen(AppDriver.follow(miss)).contains("测试间隔较长"));
    }

    @Test
    public void aDeletedResultLeavesTheServerAndTheListAfterTheSync() throws Exception {
        Activity chart = openFromTheHcgCard(true, HcgTestResultChartActivity.class);
        chart.findViewById(R.id.btnList).performClick();
        Activity list = AppDriver.follow(AppDriver.nextStarted());
        AppDriver.idle(100);
        // Row 0 holds the 7000 result; deleting it must remove it from the server and from the
        // list.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        // Waits up to 30 s for the progress dialog to close, which marks the end of the delete and
        // its sync; the server then keeps 2 of 3 records.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() == null, 30000));
        assertEquals(2, StandInServer.testData(PHONE).size());
        String rows = AppDriver.screen(list);
        assertTrue(rows, !rows.contains("7000.00") && rows.contains("5000.00"));
    }

    @Test
    public void withoutTheNewUiTheCardOpensTheOldResultScreen() throws Exception {
        // With the new-UI flag off, the same card opens TestResultActivity over the same data.
        Activity old = openFromTheHcgCard(false, TestResultActivity.class);
        String screen = AppDriver.screen(old);
        assertTrue(screen, screen.contains(old.getString(R.string.Embryo)));
        old.findViewById(R.id.chara_button).performClick(); // the chart shows first: to the list
        AppDriver.idle(100);
        String list = AppDriver.screen(old);
        assertTrue(list, list.contains("7000.00") && list.contains("\n-\n") && list.contains("5000.00"));
    }

    /** A pregnancy 40 days after the last period: positive hCG six days ago and now, none found four days ago. */
    private Activity openFromTheHcgCard(boolean newUi, Class<?> expected) throws Exception {
        HomeScreen.logIn(context, PHONE);
        StandInServer.setHcgNewUi(PHONE, newUi);
        StandInServer.addTestDays(PHONE, 3); // the quantitative hCG card is charged: days bought
        TestResults.event("pregnant", 40);
        // Results are placed relative to now, six and four days back and today, within the 40-day
        // pregnancy.
        long now = System.currentTimeMillis();
        TestResults.upload(TestResults.HCG_SY, "embryo", now - 6 * TestResults.DAY, 50);
        TestResults.upload(TestResults.HCG_SY, "embryo", now - 4 * TestResults.DAY, 0);
        TestResults.upload(TestResults.HCG_SY, "embryo", now, 70);
        TestResults.sync();
        Activity home = HomeScreen.open(context);
        AppDriver.idle(300);
        // Each card has its own start_test_more view with the same id, so the button is looked up
        // inside fragment_three.
        home.findViewById(R.id.fragment_three).findViewById(R.id.start_test_more).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity a = AppDriver.follow(next);
        AppDriver.idle(300);
        return a;
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so callers
     * idle first and use only visible positions.
     */
    private static View row(Activity list, int position) {
        return ((RecyclerView) list.findViewById(R.id.resultList)).findViewHolderForAdapterPosition(position).itemView;
    }
}

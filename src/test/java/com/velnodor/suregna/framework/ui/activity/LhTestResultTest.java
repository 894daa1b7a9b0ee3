/*
 * Checks LhTestResultActivity, opened from the second home card's more button, with its list and
 * chart tabs, the detail and missed-test screens, and the two tips pages. The @Before logs in and
 * records a bleeding event so the period has layegg plans. twoResults uploads two LH results
 * around the first plan and syncs them. One test runs without them to cover the empty case. row()
 * reads a laid-out list row so buttons inside it can be clicked.
 */
package com.velnodor.suregna.framework.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestDataResultDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIn;
import standin.server.StandInServer;

/** The LH results from the home card's "more": list and chart, a result's detail, missed tests, the tips pages. */
@RunWith(RobolectricTestRunner.class)
public class LhTestResultTest extends DaoTestBase {
    private static final String PHONE = "13900000141";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void periodWithPlans() {
        HomeScreen.logIn(context, PHONE);
        TestResults.event("bleeding", 12);
    }

    @Test
    public void listChartDetailMissedTestsAndTips() throws Exception {
        twoResults();
        Activity lh = openFromTheLhCard();
        // The list tab is the one visible when the screen opens.
        assertEquals(View.VISIBLE, lh.findViewById(R.id.layoutList).getVisibility());
        String list = AppDriver.screen(lh);
        // Both results appear with their labels, together with missed-test rows.
        assertTrue(list, list.contains("21.00") && list.contains("上升") && list.contains("12.00") && list.contains("低值") && list.contains("漏测"));
        assertEquals(0xFFF7931E, ((TextView) row(lh, 1).findViewById(R.id.textSuggest)).getCurrentTextColor()); // the server's colour

        // Row 1 is the rising result: its detail repeats the value, the label and the advice text.
        row(lh, 1).findViewById(R.id.resultLayout).performClick();
        Intent detail = AppDriver.nextStarted();
        assertEquals(BaseResultDetailActivity.class.getName(), detail.getComponent().getClassName());
        String shown = AppDriver.screen(AppDriver.follow(detail));
        assertTrue(shown, shown.contains("21.00") && shown.contains("上升") && shown.contains("LH正在上升，建议增加检测频次"));

        ((Switch) lh.findViewById(R.id.switchMiss)).setChecked(true);
        AppDriver.idle(100);
        row(lh, 0).findViewById(R.id.resultLayout).performClick();
        Intent miss = AppDriver.nextStarted();
        assertEquals(LhTestMissActivity.class.getName(), miss.getComponent().getClassName());
        assertTrue(AppDriver.screen(AppDriver.follow(miss)).contains("漏测"));

        ((TabLayout) lh.findViewById(R.id.tabLayout)).getTabAt(0).select();
        assertEquals(View.VISIBLE, lh.findViewById(R.id.layoutChart).getVisibility());
        assertEquals(2, ((LineDataSet) ((LineChart) lh.findViewById(R.id.chart)).getData().getDataSets().get(0)).getValues().size());

        // Each title opens a tips page; the second one's screen text names the HTML page it loads.
        lh.findViewById(R.id.titleTestValue).performClick();
        assertTrue(AppDriver.screen(AppDriver.follow(AppDriver.nextStarted())).contains("LH值"));
        lh.findViewById(R.id.titleTestForecast).performClick();
        assertTrue(AppDriver.screen(AppDriver.follow(AppDriver.nextStarted())).contains("layegg_phase.html"));
    }

    @Test
    public void aDeletedResultLeavesTheServerAndTheListAfterTheSync() throws Exception {
        twoResults();
        Activity lh = openFromTheLhCard();
        // A dialog shows while the delete runs; once it closes, both the server and the local
        // TestDataResultDao hold one result, and 21.00 is gone.
        row(lh, 1).findViewById(R.id.btnDelete).performClick();
        assertTrue(AppDriver.dialog() != null);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() == null, 30000));
        assertEquals(1, StandInServer.testData(PHONE).size());
        assertEquals(1, new TestDataResultDao(context).queryForAll().size());
        String list = AppDriver.screen(lh);
        assertTrue(list, list.contains("12.00") && !list.contains("21.00"));

        ((Switch) lh.findViewById(R.id.switchMiss)).setChecked(true); // a missed test is no result: nothing to delete
        AppDriver.idle(100);
        row(lh, 0).findViewById(R.id.btnDelete).performClick();
        // The toast refuses the delete, and the server count stays at 1.
        assertEquals("漏测数据不可删除", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StandInServer.testData(PHONE).size());
    }

    @Test
    public void withNoResultsOnlyMissedTestsAndAnEmptyChartShow() throws Exception {
        Activity lh = openFromTheLhCard();
        String list = AppDriver.screen(lh);
        // With no results, only missed-test rows are listed and no row offers a delete.
        assertTrue(list, list.contains("漏测") && !list.contains("删除"));
        ((TabLayout) lh.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Chart data stays null rather than holding an empty set.
        assertNull(((LineChart) lh.findViewById(R.id.chart)).getData());
    }

    /** A low LH (12.0 of 60) the day before the first plan, a rising one (21.0) at the first plan (yesterday morning): missed tests since, listed first. */
    private void twoResults() throws Exception {
        // Both uploads are timed from the first layegg plan: one a day before it, one at it.
        long plan = TestResults.firstPlan("layegg").getPlanTime().getTime();
        TestResults.upload(TestResults.LH, "layegg", plan - TestResults.DAY, 20);
        TestResults.upload(TestResults.LH, "layegg", plan, 35);
        TestResults.sync();
    }

    private Activity openFromTheLhCard() throws Exception {
        Activity home = HomeScreen.open(context);
        AppDriver.idle(300);
        // The LH card is in fragment_two, whose start_test_more shares its id with the other
        // cards.
        home.findViewById(R.id.fragment_two).findViewById(R.id.start_test_more).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(LhTestResultActivity.class.getName(), next.getComponent().getClassName());
        Activity lh = AppDriver.follow(next);
        AppDriver.idle(300);
        return lh;
    }

    /**
     * Returns null for positions not laid out; the callers idle after each change before reading
     * rows.
     */
    private static View row(Activity lh, int position) {
        return ((RecyclerView) lh.findViewById(R.id.resultList)).findViewHolderForAdapterPosition(position).itemView;
    }
}

package com.velnodor.suregna.culab.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.BoxOwner;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.DeviceVirtualShoppingActivity;
import com.velnodor.suregna.culab.view.TimerDialog;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestDataResultDao;
import com.velnodor.suregna.entity.vo.TestFinishVo;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.test.TestRecordManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** Job 9: a test on the Bluetooth/Wi-Fi box (conn type 30), started from the LH home card. */
@RunWith(RobolectricTestRunner.class)
public class TestManagerActivityTest extends DaoTestBase {
    private static final String PHONE = "13900000091", BOX = "CB300091";

    @Rule
    public final StandIn standIn = new StandIn();

    private TestManagerActivity screen;

    @Before
    public void atTheBoxsTestScreen() throws Exception {
        BoxOwner.logIn(context, PHONE, 30);
        BoxOwner.box(context, Boxes.Kind.BLE30, BOX);
        BoxOwner.saved(context, BOX);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        BoxDriver.bindServices();
        assertTrue(BoxDriver.connect(BOX));
        screen = (TestManagerActivity) HomeCard.start(HomeCard.reagent(HomeCard.home(context), HomeCard.LH_STRIP));
    }

    @Test
    public void testNowPullsThePictureOverBleAndShowsTheStoredResult() throws Exception {
        screen.findViewById(R.id.button_test_start).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        Activity waiting = AppDriver.follow(HomeCard.next(30000));
        assertTrue(waiting instanceof TestWaitingResultActivity);
        assertTrue(AppDriver.screen(waiting).contains("等待结果(" + BOX + ")"));

        Intent shown = HomeCard.next(120000);
        assertEquals(BaseCurrentTestResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("layegg", ((TestFinishVo) shown.getSerializableExtra("testFinishVo")).getTestType().getTestTypeEnName());
        Map<String, Object> result = StandInServer.testData(PHONE).get(0); // the backend measured the uploaded picture
        assertEquals(1, new TestDataResultDao(context).queryForAll().stream()
                .filter(r -> result.get("num").equals(r.getServerNum()) && result.get("value").equals(r.getValue())).count());
        assertNull(TestRecordManager.getTestRecord());
    }

    @Test
    public void aTimedTestCountsDownInItsDialogAndStopCancelsTheToken() throws Exception {
        screen.findViewById(R.id.button_test_timer).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        assertTrue(BoxDriver.until(() -> AppDriver.dialog() instanceof TimerDialog, 30000));
        TextView count = AppDriver.dialog().findViewById(R.id.textView_second);
        assertTrue(BoxDriver.until(() -> count.getText().toString().matches("00:0[1-9]"), 10000));
        AppDriver.dialog().findViewById(R.id.dialog_dismiss).performClick();
        String token = TestRecordManager.getTestRecord().getTaskTokenResponse().getToken();

        screen.findViewById(R.id.button_test_timer).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(screen.isFinishing());
        assertNull(TestRecordManager.getTestRecord());
        assertEquals("cancelled", HomeCard.testToken(token).getJSONObject("data").getString("status"));
    }

    @Test
    public void theWaitingScreensStopCancelsTheToken() throws Exception {
        screen.findViewById(R.id.button_test_start).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        Activity waiting = AppDriver.follow(HomeCard.next(30000));
        String token = TestRecordManager.getTestRecord().getTaskTokenResponse().getToken();
        waiting.findViewById(R.id.countdown_close).performClick(); // before the box's picture is ready
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(waiting.isFinishing());
        assertEquals("cancelled", HomeCard.testToken(token).getJSONObject("data").getString("status"));
    }

    @Test
    public void aBoxWhoseDaysAreUsedUpIsSentToBuyDays() throws Exception {
        StandInServer.addTestDays(PHONE, -30);
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncClientInfo(BaseApplication.getUser_2().getToken())));
        screen.findViewById(R.id.button_test_start).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        assertEquals(DeviceVirtualShoppingActivity.class.getName(), HomeCard.next(20000).getComponent().getClassName());
        assertEquals("none", HomeCard.testToken(null).getJSONObject("data").getString("status")); // no test token was asked for
    }
}

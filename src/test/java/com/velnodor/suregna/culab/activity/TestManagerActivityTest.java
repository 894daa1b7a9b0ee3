package com.velnodor.suregna.culab.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.velnodor.suregna.ble.TcpClientImpl;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** A test on the Bluetooth/Wi-Fi box (conn type 30, over Bluetooth or, set up by QR code, its network), started from the LH home card. */
@RunWith(RobolectricTestRunner.class)
public class TestManagerActivityTest extends DaoTestBase {
    private static final String PHONE = "13900000091", BOX = "CB300091", QR_BOX = "CQ300092";

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Set either by atTheBoxsTestScreen or inside the QR test's loop. Each test uses it only after
     * one of these has run.
     */
    private TestManagerActivity screen;

    @Before
    public void loggedIn() throws Exception {
        BoxOwner.logIn(context, PHONE, 30);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The box services are bound here, before any test calls BoxDriver.connect or starts a
        // test.
        BoxDriver.bindServices();
    }

    /** Her Bluetooth box connected, its test screen opened from the LH card. */
    private void atTheBoxsTestScreen() throws Exception {
        BoxOwner.box(context, Boxes.Kind.BLE30, BOX);
        BoxOwner.saved(context, BOX);
        assertTrue(BoxDriver.connect(BOX));
        // Follows the home screen to the LH strip's reagent card and starts it. That must open
        // TestManagerActivity, or the cast fails.
        screen = (TestManagerActivity) HomeCard.start(HomeCard.reagent(HomeCard.home(context), HomeCard.LH_STRIP));
    }

    @Test
    public void testNowPullsThePictureOverBleAndShowsTheStoredResult() throws Exception {
        atTheBoxsTestScreen();
        screen.findViewById(R.id.button_test_start).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        Activity waiting = AppDriver.follow(HomeCard.next(30000));
        assertTrue(waiting instanceof TestWaitingResultActivity);
        // The waiting screen's title names the box the task went to.
        assertTrue(AppDriver.screen(waiting).contains("等待结果(" + BOX + ")"));

        Intent shown = HomeCard.next(120000);
        assertEquals(BaseCurrentTestResultActivity.class.getName(), shown.getComponent().getClassName());
        // The result intent carries a TestFinishVo whose test type is layegg, the type behind the
        // LH card.
        assertEquals("layegg", ((TestFinishVo) shown.getSerializableExtra("testFinishVo")).getTestType().getTestTypeEnName());
        Map<String, Object> result = StandInServer.testData(PHONE).get(0); // the backend measured the uploaded picture
        assertEquals(30.0, result.get("value")); // the strip's level, 50, of the paper's 60
        // Exactly one local row has the server's record number and value, so the result was stored
        // once and matches what the server measured.
        assertEquals(1, new TestDataResultDao(context).queryForAll().stream()
                .filter(r -> result.get("num").equals(r.getServerNum()) && result.get("value").equals(r.getValue())).count());
        // After the result, the current test record is cleared, so a new test can start.
        assertNull(TestRecordManager.getTestRecord());
    }

    @Test
    public void aBoxSetUpByQrCodeTakesTheTaskOverItsNetworkAndUploadsItsPicture() throws Exception {
        Box box = BoxOwner.box(context, Boxes.Kind.QR, QR_BOX);
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the phone's notification sound
        // The screen draws a QR code from these Wi-Fi details, and box.look reads it from the
        // window's view. A non-null answer means the box found a code on screen.
        Activity qr = AppDriver.launch(DeviceConfigSecondLandspaceActivity.class, new Intent(context, DeviceConfigSecondLandspaceActivity.class)
                .putExtra("ssid", "StandIn-WiFi").putExtra("password", "12345678"));
        assertNotNull(box.look(qr.getWindow().getDecorView()));
        qr.finish();
        BoxOwner.saved(context, QR_BOX);
        TcpClientImpl tcp = TcpClientImpl.getInstance(context); // started as the app does once a type-30 box's code is scanned
        // The second wait runs only if the first succeeds: start must succeed within 5 s, then the
        // client must report online within 20 s.
        assertTrue(BoxDriver.until(() -> tcp.start(QR_BOX), 5000) && BoxDriver.until(tcp::isOnline, 20000));
        ActivityController<TestHomeActivity> home = HomeCard.home(context);
        for (int level : new int[]{20, 70}) { // two strips, each read as its level of the paper's 60
            box.insertStrip(HomeCard.LH_STRIP, level);
            // Before the second strip, the home screen goes through restart and resume, and the
            // card is opened again from that screen.
            if (level == 70) home.restart().resume();
            // A new test screen is opened each round, so the screen field always points at the
            // current run.
            screen = (TestManagerActivity) HomeCard.start(HomeCard.reagent(home, HomeCard.LH_STRIP));
            screen.findViewById(R.id.button_test_start).performClick();
            AppDriver.dialog().findViewById(R.id.btnYes).performClick();
            assertTrue(AppDriver.follow(HomeCard.next(30000)) instanceof TestWaitingResultActivity); // the box took the task

            assertEquals(BaseCurrentTestResultActivity.class.getName(), HomeCard.next(120000).getComponent().getClassName());
            // 20 gives 20 * 60 / 100.0 = 12.0 and 70 gives 42.0. Each upload is the next entry in
            // the server's list, index 0 then 1.
            assertEquals(level * 60 / 100.0, StandInServer.testData(PHONE).get(level == 20 ? 0 : 1).get("value")); // its own upload
            // Cleared after each run, which lets the second round start a new test.
            assertNull(TestRecordManager.getTestRecord());
        }
    }

    @Test
    public void aTimedTestCountsDownInItsDialogAndStopCancelsTheToken() throws Exception {
        atTheBoxsTestScreen();
        // The timer button needs a confirm too, then up to 30 s until the countdown dialog
        // replaces it.
        screen.findViewById(R.id.button_test_timer).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        assertTrue(BoxDriver.until(() -> AppDriver.dialog() instanceof TimerDialog, 30000));
        TextView count = AppDriver.dialog().findViewById(R.id.textView_second);
        // Matches 00:01 to 00:09, so the countdown is running with seconds still left.
        assertTrue(BoxDriver.until(() -> count.getText().toString().matches("00:0[1-9]"), 10000));
        // Dismissing only hides the dialog. The record and its token stay, so the token can be
        // read on the next line.
        AppDriver.dialog().findViewById(R.id.dialog_dismiss).performClick();
        String token = TestRecordManager.getTestRecord().getTaskTokenResponse().getToken();

        // Pressing the timer button again during a timed test asks to stop, and the positive
        // button confirms.
        screen.findViewById(R.id.button_test_timer).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(screen.isFinishing());
        assertNull(TestRecordManager.getTestRecord());
        // The server's record for that token now shows cancelled, so the stop reached the backend
        // as well as the screen.
        assertEquals("cancelled", HomeCard.testToken(token).getJSONObject("data").getString("status"));
    }

    @Test
    public void theWaitingScreensStopCancelsTheToken() throws Exception {
        atTheBoxsTestScreen();
        screen.findViewById(R.id.button_test_start).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        Activity waiting = AppDriver.follow(HomeCard.next(30000));
        String token = TestRecordManager.getTestRecord().getTaskTokenResponse().getToken();
        waiting.findViewById(R.id.countdown_close).performClick(); // before the box's picture is ready
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // The stop finishes the waiting screen itself, and the server marks the token cancelled.
        assertTrue(waiting.isFinishing());
        assertEquals("cancelled", HomeCard.testToken(token).getJSONObject("data").getString("status"));
    }

    @Test
    public void aBoxWhoseDaysAreUsedUpIsSentToBuyDays() throws Exception {
        atTheBoxsTestScreen();
        // Takes 30 test days off the account on the server. The client-info sync then brings the
        // used-up balance into the app before the start is pressed.
        StandInServer.addTestDays(PHONE, -30);
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncClientInfo(BaseApplication.getUser_2().getToken())));
        screen.findViewById(R.id.button_test_start).performClick();
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        // With no days left, start leads to the shop for days instead of a waiting screen.
        assertEquals(DeviceVirtualShoppingActivity.class.getName(), HomeCard.next(20000).getComponent().getClassName());
        assertEquals("none", HomeCard.testToken(null).getJSONObject("data").getString("status")); // no test token was asked for
    }
}

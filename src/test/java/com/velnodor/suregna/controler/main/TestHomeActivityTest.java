/*
 * Exercises TestHomeActivity's three-page pager: the cards page, the help web page and the more
 * page. A user is logged in through HomeScreen before each test. The tests cover the must-read
 * dialog shown on first entry only, back handling on the help page, the status card that changes
 * with the status of TestRecordManager's record, the waiting screen that leads on to a result
 * screen, and the location and Bluetooth prompts for a Bluetooth analyser. Activities started by
 * taps are mostly only inspected through AppDriver.nextStarted; a test follows one only where the
 * next screen itself is under test.
 */
package com.velnodor.suregna.controler.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.Esp32.activity.HelpWebFragment;
import com.velnodor.suregna.Esp32.activity.HomeTestStatusEsp32Timer;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.home.HomeFragmentNew;
import com.velnodor.suregna.controler.home.HomeTestStatusResult;
import com.velnodor.suregna.controler.home.HomeTestStatusTimer;
import com.velnodor.suregna.controler.history.HistoryActivity;
import com.velnodor.suregna.controler.setting.SettingActivity;
import com.velnodor.suregna.controler.setting.UserInformationActivity;
import com.velnodor.suregna.culab.activity.DialogMustRead;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.culab.activity.TestWaitingResultActivity;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.culab.util.SpUtil;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.framework.ui.activity.BaseCurrentTestResultActivity;
import com.velnodor.suregna.framework.ui.activity.DeviceScanActivity;
import com.velnodor.suregna.framework.ui.activity.WeChatOAuthActivity;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TestHomeActivityTest extends DaoTestBase {
    private static final String PHONE = "13800138010";
    /**
     * HELP is the page the help tab must load; the first test also opens this URL itself and
     * expects the manual's title text in the response.
     */
    private static final String HELP = "https://api.vendor.example/static/manual/main.html";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void user() {
        HomeScreen.logIn(context, PHONE);
    }

    @Test
    public void firstEntryShowsMustReadThenTheTabsShowCardsHelpAndMoreRows() throws Exception {
        TestHomeActivity home = HomeScreen.open(context);
        // All dialogs shown since the test began are searched, because home may show others
        // besides the must-read dialog.
        DialogMustRead mustRead = (DialogMustRead) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DialogMustRead).findFirst().orElse(null);
        assertTrue(mustRead.isShowing());
        assertTrue(AppDriver.text(mustRead.getWindow().getDecorView()).contains("检测前请仔细阅读操作说明"));
        // Three seconds of main-looper time pass before the yes button is tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        mustRead.findViewById(R.id.btnYes).performClick();
        assertFalse(mustRead.isShowing());
        // Confirming records in SpUtil that the dialog was shown. Because of that, reopening home
        // at the end adds no second DialogMustRead, and the count stays at 1.
        assertTrue(SpUtil.isDialogShown(home));
        ViewPager pager = home.findViewById(R.id.pager);
        // Home opens on page index 1, the help page, before any tab is tapped.
        assertEquals(1, pager.getCurrentItem());

        WebView help = (WebView) home.getMapFragment().get(HelpWebFragment.class.getName()).getView();
        assertEquals(HELP, shadowOf(help).getLastLoadedUrl());
        try (InputStream in = new URL(HELP).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("使用说明"));
        }

        home.findViewById(R.id.egu).performClick();
        assertEquals(0, pager.getCurrentItem());
        // The cards page must show both plan cards, the start button and the userNo the server
        // assigned at login.
        String cards = AppDriver.text(home.getMapFragment().get(HomeFragmentNew.class.getName()).getView());
        assertTrue(cards, cards.contains("排卵预测") && cards.contains("胚胎监测") && cards.contains("开始检测")
                && cards.contains((String) StandInServer.clientInfo(PHONE).get("userNo")));

        home.findViewById(R.id.my).performClick();
        assertEquals(2, pager.getCurrentItem());
        View more = home.getMapFragment().get(MoreFragment.class.getName()).getView();
        // Each row pairs a view id on the more page with the activity class its tap must start;
        // they are checked in this order, one started intent per tap.
        Object[][] rows = {{R.id.mine_userinfo_imageButton, UserInformationActivity.class}, {R.id.mine_report_layout, HistoryActivity.class},
                {R.id.layout_wx_oauth, WeChatOAuthActivity.class}, {R.id.mine_set_layout, SettingActivity.class},
                {R.id.mine_device_layout, DeviceScanActivity.class}};
        for (Object[] row : rows) {
            more.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), AppDriver.nextStarted().getComponent().getClassName());
        }
        more.findViewById(R.id.mine_quit_layout).performClick();
        assertEquals("未查询到可分享的分析仪识别码", ShadowToast.getTextOfLatestToast());

        // Opening home a second time is only checked against the must-read flag saved above.
        HomeScreen.open(context);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DialogMustRead).count());
    }

    @Test
    public void onTheHelpTabBackGoesBackInThePagesThenAsksBeforeLeaving() {
        TestHomeActivity home = HomeScreen.open(context);
        home.findViewById(R.id.help).performClick();
        WebView help = (WebView) home.getMapFragment().get(HelpWebFragment.class.getName()).getView();
        shadowOf(help).pushEntryToHistory(HELP); // the page shown, then a link in it followed
        shadowOf(help).pushEntryToHistory("https://api.vendor.example/static/manual/case.html");

        // With two history entries, the first back returns the WebView to HELP and shows no toast.
        home.onBackPressed();
        assertEquals(HELP, help.getUrl());
        assertNull(ShadowToast.getLatestToast());
        // Once the WebView cannot go back, a back press shows the exit prompt and keeps home open;
        // the next back press finishes it.
        home.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aRunningTestShowsItsTimerCardThenTheResultCard() {
        // The record needs a reagent with a titled paper, a total time, a start time and a plan
        // result. A total time of 900 s is 15 minutes, which is the duration the timer card
        // states.
        TestRecord record = new TestRecord();
        ReagentResponse reagent = new ReagentResponse();
        reagent.setPaperInfo(new PaperResponse());
        reagent.getPaperInfo().setTitle("LH排卵试纸");
        record.setReagentResponse(reagent);
        record.setTotalTestTime(900);
        record.setStartTestTime(System.currentTimeMillis() / 1000);
        record.setTestPlanResult(new TestPlanResult());
        // Status 11 is set before home opens, so the cards page builds a timer card for it.
        record.setRecordTestStatus(11);
        TestRecordManager.setTestRecord(record);
        TestHomeActivity home = HomeScreen.open(context);
        // AppDriver.idle lets the cards fragment attach its status card before it is looked up.
        AppDriver.idle(300);
        View status = home.findViewById(R.id.fragment_test_manager);
        assertEquals(View.VISIBLE, status.getVisibility());
        HomeFragmentNew cards = (HomeFragmentNew) home.getMapFragment().get(HomeFragmentNew.class.getName());
        // The status card is a child fragment in fragment_test_manager, found through
        // HomeFragmentNew's fragment manager, not the activity's.
        HomeTestStatusTimer timer = (HomeTestStatusTimer) cards.getFragmentManager().findFragmentById(R.id.fragment_test_manager);
        assertTrue(AppDriver.text(status).contains("LH排卵试纸\n") && AppDriver.text(status).contains("检测进行中，约需15分钟出结果"));
        timer.getView().findViewById(R.id.layout).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(TestManagerActivity.class.getName(), next.getComponent().getClassName());
        // The timer card hands the record's reagent to TestManagerActivity as a serializable
        // extra, so the title survives the trip.
        assertEquals("LH排卵试纸", ((ReagentResponse) next.getSerializableExtra("reagentResponse")).getPaperInfo().getTitle());

        // The record is saved again with status 13, and five seconds of looper time let home
        // notice the change and swap in HomeTestStatusResult.
        record.setRecordTestStatus(13);
        TestRecordManager.setTestRecord(record);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        HomeTestStatusResult result = (HomeTestStatusResult) cards.getFragmentManager().findFragmentById(R.id.fragment_test_manager);
        result.getView().findViewById(R.id.layout).performClick();
        assertEquals(TestWaitingResultActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        // Status 12 gives the ESP32 timer card only once an ESP32 box is installed and its server
        // device record is stored. The JSON round trip turns StandInServer's device object into a
        // DeviceFromServer.
        Boxes.install(Boxes.Kind.ESP32, "SB0101");
        DeviceRecordManager.setDeviceFromServer(context, JSON.parseObject(JSON.toJSONString(StandInServer.device("SB0101")), DeviceFromServer.class));
        record.setRecordTestStatus(12);
        TestRecordManager.setTestRecord(record);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(cards.getFragmentManager().findFragmentById(R.id.fragment_test_manager) instanceof HomeTestStatusEsp32Timer);
    }

    @Test
    public void theResultCardsWaitingScreenStartsTheTestThenOpensItsResult() throws Exception {
        // TestResults leaves a finished LH countdown on the first layegg plan as the current test
        // record, with a bleeding event logged beforehand.
        TestResults.event("bleeding", 12);
        TestResults.countdownOver(TestResults.firstPlan("layegg"), TestResults.LH, TestResults.photo(TestResults.LH, 50), 200);
        TestRecord record = TestRecordManager.getTestRecord(); // its strip's paper, as the reagent screen gave it
        // The saved record is given a titled paper before it is saved back.
        record.getReagentResponse().setPaperInfo(new PaperResponse());
        record.getReagentResponse().getPaperInfo().setTitle("LH排卵试纸");
        TestRecordManager.setTestRecord(record);
        BoxDriver.bindServices();
        // HomeCard.home returns the controller rather than the activity, so home can be paused and
        // stopped as it would be when the waiting screen covers it.
        ActivityController<TestHomeActivity> home = HomeCard.home(context);
        HomeFragmentNew cards = (HomeFragmentNew) home.get().getMapFragment().get(HomeFragmentNew.class.getName());
        cards.getFragmentManager().findFragmentById(R.id.fragment_test_manager).getView().findViewById(R.id.layout).performClick();
        Intent next = AppDriver.nextStarted();
        home.pause().stop();
        Activity waiting = AppDriver.follow(next);
        assertTrue(waiting instanceof TestWaitingResultActivity);

        // HomeCard.next allows up to 60 s for the waiting screen to open the result screen, and
        // the waiting screen must finish as it does.
        assertEquals(BaseCurrentTestResultActivity.class.getName(), HomeCard.next(60000).getComponent().getClassName());
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void withABleBoxHomeAsksForLocationThenTurnsBluetoothOn() throws Exception {
        Boxes.install(Boxes.Kind.ESP32, "SB0102");
        // Home is built directly, not through HomeScreen, so that its controller can pause and
        // resume it later.
        ActivityController<TestHomeActivity> controller = Robolectric.buildActivity(TestHomeActivity.class).setup();
        TestHomeActivity home = controller.get();
        View more = home.getMapFragment().get(MoreFragment.class.getName()).getView();
        more.findViewById(R.id.mine_device_layout).performClick();
        // The device row's started activity is answered with RESULT_OK and the code in a
        // deviceCode extra, the way the scan screen returns it; home then saves the device through
        // the backend.
        shadowOf(home).receiveResult(AppDriver.nextStarted(), Activity.RESULT_OK, new Intent().putExtra("deviceCode", "SB0102"));
        assertTrue(AppDriver.waitUntil(() -> "设备保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Connection type 40 is what the backend reports for the ESP32 box installed above.
        assertEquals(40, DeviceRecordManager.getDeviceFromServer(context).getDeviceConnType());

        // With Bluetooth off, a pause and resume makes home check again, and it asks for location
        // access before turning Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) AppDriver.dialog();
        assertTrue(AppDriver.text(ask.getWindow().getDecorView()).contains("塑孕需要定位权限才能搜索设备，请允许"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The permission request is read from the shadow. The grant is then delivered by calling
        // onRequestPermissionsResult directly with that request's code and a granted result.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(home).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        // Only after the location grant does home enable the default Bluetooth adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}

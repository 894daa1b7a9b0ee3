package com.velnodor.suregna.culab.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.activity.BreastCaptureActivity;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.BoxOwner;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.LoggedInUser;
import com.velnodor.suregna.R;
import com.velnodor.suregna.TestResults;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.test.TestFinishResultActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.db.dao.TestDataResultMilkDao;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.framework.ui.activity.ReagentActivity;
import com.velnodor.suregna.process.home.HomeService;
import com.velnodor.suregna.process.main.SynchronizeService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** A breast-milk test, from the milk card's choice of test (BreastSelectActivity) to its result. */
@RunWith(RobolectricTestRunner.class)
public class BreastSelectActivityTest extends DaoTestBase {
    private static final String PHONE = "13900000121", FAT = "6938444900072";

    @Rule
    public final StandIn standIn = new StandIn();

    /** A mother who recorded her baby's birth: the milk card, as HomeStartTestFragment opens BreastSelectActivity for it. */
    private Activity select;

    @Before
    public void milkCardOpened() throws Exception {
        // Logs in first: the event request below needs the logged-in user's token.
        BoxOwner.logIn(context, PHONE, 30);
        EventRequest born = new EventRequest();
        born.setEventId("1");
        born.setEventName("born");
        // 86400000 ms is 24 hours, so the birth is recorded as one day before now.
        born.setCreateTime(com.bramefen.generalutil.TimeUtil.getDateTime(System.currentTimeMillis() - 86400000L));
        // The request answers on another thread, so success only sets this flag, and the test
        // polls it for up to 20 s instead of reading a return value.
        AtomicBoolean recorded = new AtomicBoolean();
        new ApiRest(context).buildEvent(BaseApplication.getUser_2().getToken(), born, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                recorded.set(true);
            }
        });
        assertTrue(AppDriver.waitUntil(recorded::get, 20000));
        // Runs after the event is stored, so the full sync already sees the recorded birth.
        assertTrue(LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncAll(BaseApplication.getUser_2().getToken())));
        BaseTestType milk = BaseApplication.getTestTypeMap().get("milk");
        TestingParamVo param = new TestingParamVo();
        param.setTestType(milk);
        param.setResultPlans(new HomeService(context).queryResultPlan(milk));
        // The first plan's reagent name must carry the sy_ prefix, which proves that
        // queryResultPlan returned milk plans before the screen opens.
        assertTrue(param.getResultPlans().get(0).getBaseReagent().getReagentEnName().startsWith("sy_")); // a milk reagent
        // The screen reads its test type and plans from the testingParam extra, so the key must
        // match what the activity expects.
        select = AppDriver.launch(BreastSelectActivity.class, new Intent(context, BreastSelectActivity.class).putExtra("testingParam", param));
    }

    @Test
    public void theFatStripIsScannedTestedOnTheBoxAndItsResultShownAndKept() throws Exception {
        // Level 10 is the strip reading that the server later turns into 6.0.
        BoxOwner.box(context, Boxes.Kind.BLE30, "CB300121").insertStrip(FAT, 10);
        BoxOwner.saved(context, "CB300121");
        // Camera is needed for the barcode capture, and coarse location for Bluetooth scanning.
        // Both must be granted before bindServices and connect.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        BoxDriver.bindServices();
        assertTrue(BoxDriver.connect("CB300121"));

        select.findViewById(R.id.layout2_start_test).performClick(); // 母乳脂肪检测
        // The capture screen must be the next screen started within a second of the click.
        BreastCaptureActivity capture = (BreastCaptureActivity) AppDriver.follow(next(1000));
        Camera camera = Camera.open();
        // Calls the preview callback directly with a frame built to hold FAT as EAN-13, just as
        // the opened camera would deliver it.
        capture.onPreviewFrame(HomeCard.frame(FAT, BarcodeFormat.EAN_13, camera), camera);
        ReagentActivity reagent = (ReagentActivity) AppDriver.follow(next(20000));
        // Waits up to 20 s for the reagent screen to list the fat card's name and the scanned
        // code.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screen(reagent).contains("母乳脂肪检测卡\n试纸条码\n" + FAT), 20000));
        reagent.findViewById(R.id.button_start).performClick();
        Intent manager = next(5000);
        for (Intent again; (again = AppDriver.nextStarted()) != null; ) manager = again; // the screen is asked for twice: the last one stays
        // Only the last started copy of the test screen is followed, so the clicks below reach the
        // instance that stays.
        Activity screen = AppDriver.follow(manager);
        screen.findViewById(R.id.button_test_start).performClick();
        // Confirms the start dialog; the waiting screen must then start within 30 s.
        AppDriver.dialog().findViewById(R.id.btnYes).performClick();
        assertTrue(AppDriver.follow(next(30000)) instanceof TestWaitingResultActivity);
        // Up to 120 s for the box result to be stored as a row in the local milk table. The server
        // is stopped only after that row exists.
        assertTrue(BoxDriver.until(() -> !new TestDataResultMilkDao(context).queryForAll().isEmpty(), 120000));
        standIn.server().stop(); // the phone is offline once the result is kept: the sync after it fails

        Intent shown = next(120000);
        assertEquals(TestFinishResultActivity.class.getName(), shown.getComponent().getClassName());
        Activity result = AppDriver.follow(shown);
        AppDriver.idle(300);
        // The server keeps the phone's test records in a list; index 0 is this single test.
        Map<String, Object> measured = StandInServer.testData(PHONE).get(0); // the backend measured the uploaded picture
        assertEquals("sy_fat", measured.get("testPaper"));
        assertEquals(6.0, measured.get("value")); // the strip's level, 10, of the paper's 60
        // Formats the value with the same utility the app uses, so the text match below holds
        // whatever decimal format it picks.
        String value = BaseUtil.formatTestValue((Double) measured.get("value"));
        assertTrue(AppDriver.screen(result).contains("母乳脂肪检测卡\n" + value + " g/L"));
        // The kept local row carries the same paper code the server measured.
        assertEquals("sy_fat", new TestDataResultMilkDao(context).queryForAll().get(0).getPaperCode());

        result.findViewById(R.id.button_start).performClick(); // the milk results, before a sync and after one
        // This one intent is opened twice by fatResults: once now, offline, and once after the
        // server is back and a sync has run. The value must appear both times.
        Intent milkResults = AppDriver.nextStarted();
        assertTrue(fatResults(milkResults).contains(value));
        standIn.server().start();
        // The server must be started again first, or the sync would fail like the one that
        // followed the result.
        TestResults.sync();
        assertTrue(fatResults(milkResults).contains(value));
    }

    @Test
    public void aBoxWithoutMilkAnalysisKeepsTheChoiceOpen() throws Exception {
        BoxOwner.box(context, Boxes.Kind.SPP, "adx20122");
        BoxOwner.saved(context, "adx20122");
        // layout1 is the other milk card choice; the SPP box saved above is the one it checks
        // against.
        select.findViewById(R.id.layout1_start_test).performClick();
        assertEquals("分析仪暂不支持母乳分析功能", ShadowToast.getTextOfLatestToast());
        // Null means no screen was started, so the user stays on the selection screen.
        assertNull(AppDriver.nextStarted());
    }

    /** The fat tab of the milk results: its chart, then its list. */
    private static String fatResults(Intent milkResults) throws Exception {
        // Each call opens a new instance from the intent, so the second call shows data reloaded
        // after the sync.
        Activity milk = AppDriver.follow(milkResults);
        AppDriver.idle(100);
        ((TabLayout) milk.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The chart button toggles the tab's view; idle lets the layout redraw before the text is
        // read.
        milk.findViewById(R.id.chara_button).performClick();
        AppDriver.idle(100);
        return AppDriver.screen(milk);
    }

    /**
     * The lambda cannot assign a local, so the one-slot array carries the intent out of
     * BoxDriver.until. The assert fails if no activity starts within ms, so callers never get
     * null.
     */
    private static Intent next(long ms) {
        Intent[] next = new Intent[1];
        assertTrue(BoxDriver.until(() -> (next[0] = AppDriver.nextStarted()) != null, ms));
        return next[0];
    }
}

/*
 * Checks ReagentActivity, where a scanned strip is confirmed before a test, and which test screen
 * HomeCard.start leads to for each kind of saved box. The @Before logs in a box owner, grants the
 * camera and binds the box services. Each test registers boxes, marks one as saved and opens the
 * reagent screen, either from the home card or through reagentFor. reagentFor fetches the strip's
 * paper parameters from the server first and passes them in the launch intent.
 */
package com.velnodor.suregna.framework.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.BoxOwner;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.Esp32.activity.TestManagerEsp32Activity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.test.HomeTestActivity;
import com.velnodor.suregna.culab.activity.DeviceFoundNoneActivity;
import com.velnodor.suregna.culab.activity.TestManagerActivity;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.entity.vo.TestingParamVo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Boxes;
import standin.server.StandIn;

/** The strip confirmed on the reagent screen, then the box's own test screen. */
@RunWith(RobolectricTestRunner.class)
public class ReagentActivityTest extends DaoTestBase {
    private static final String PHONE = "13900000081";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void ownerWithBox() throws Exception {
        BoxOwner.logIn(context, PHONE, 30);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        BoxDriver.bindServices();
    }

    @Test
    public void theHomeCardScansTheStripAndOpensTheType30TestScreen() throws Exception {
        BoxOwner.box(context, Boxes.Kind.BLE30, "CB300081");
        BoxOwner.saved(context, "CB300081");
        // The BLE30 box is connected before the reagent screen opens, which is why start reaches
        // TestManagerActivity.
        assertTrue(BoxDriver.connect("CB300081"));
        ReagentActivity reagent = HomeCard.reagent(HomeCard.home(context), HomeCard.LH_STRIP);
        assertTrue(AppDriver.screen(reagent).contains("LH排卵检测试剂卡"));
        // Scanning the strip also fills BaseApplication's reagent response for the layegg type.
        assertEquals("LH排卵检测试剂卡", BaseApplication.getReagentResponse("layegg").getPaperInfo().getTitle());
        assertTrue(HomeCard.start(reagent) instanceof TestManagerActivity);
    }

    @Test
    public void theBoxKindOrItsAbsenceDecidesTheNextScreen() throws Exception {
        BoxOwner.box(context, Boxes.Kind.ESP32, "SB400082");
        BoxOwner.box(context, Boxes.Kind.SPP, "DS200082");
        BoxOwner.box(context, Boxes.Kind.BLE30, "CB300082");
        assertEquals(DeviceFoundNoneActivity.class, HomeCard.start(reagentFor("CB300082")).getClass()); // not in reach, not online
        // The SPP box leads to HomeTestActivity without a connect call.
        assertEquals(HomeTestActivity.class, HomeCard.start(reagentFor("DS200082")).getClass());
        // The ESP32 box reaches its own test screen only after it is connected.
        assertTrue(BoxDriver.connect("SB400082"));
        assertEquals(TestManagerEsp32Activity.class, HomeCard.start(reagentFor("SB400082")).getClass());
    }

    @Test
    public void anHcgStripIsToldWhetherToDilute() throws Exception {
        BoxOwner.box(context, Boxes.Kind.ESP32, "SB400083");
        // An hCG barcode for the embryo type: the dialog gives the dilution advice, and the screen
        // repeats it.
        ReagentActivity reagent = reagentFor("SB400083", "embryo", "6938444900041");
        assertTrue(AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("本次检测无需稀释，请直接检测"));
        assertTrue(AppDriver.screen(reagent).contains("无需稀释"));
    }

    private ReagentActivity reagentFor(String box) {
        return reagentFor(box, "layegg", HomeCard.LH_STRIP);
    }

    /** The reagent screen as the app opens it for a home card of this test type, with this box saved and this strip scanned. */
    private ReagentActivity reagentFor(String box, String testType, String barcode) {
        BoxOwner.saved(context, box);
        AtomicReference<ReagentResponse> paper = new AtomicReference<>();
        // getPaperParam answers asynchronously, so the AtomicReference carries the result out of
        // the callback. Only onSuccess is overridden, so on failure paper stays null and the 20 s
        // wait fails the test.
        new ApiRest(context).getPaperParam(30, barcode, testType, 1, new VolleyCallBackImpl<ReagentResponse>() {
            @Override
            public void onSuccess(BaseResBean<ReagentResponse> res) {
                paper.set(res.getResultObj());
            }
        });
        assertTrue(AppDriver.waitUntil(() -> paper.get() != null, 20000));
        // The card has an empty plan list and the test type taken from BaseApplication's map.
        // fromActivity names TestHomeActivity so the screen opens as if from the home screen.
        TestingParamVo card = new TestingParamVo();
        card.setTestType(BaseApplication.getTestTypeMap().get(testType));
        card.setResultPlans(new ArrayList<>());
        return AppDriver.launch(ReagentActivity.class, new Intent(context, ReagentActivity.class).putExtra("testingParam", card)
                .putExtra("reagentResponse", paper.get()).putExtra("fromActivity", TestHomeActivity.class.getName()));
    }
}

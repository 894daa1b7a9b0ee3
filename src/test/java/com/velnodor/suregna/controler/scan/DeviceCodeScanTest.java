/*
 * Feeds an analyser code to home and checks what home stores once the backend has checked it. The
 * code comes through two scan screens: CaptureActivity, opened from the LH card or the VIP offer,
 * and DeviceScanActivity, opened from the more page's device row. It is either typed in through
 * typeIn or supplied as a camera preview frame. answered() passes the finished scan screen's
 * result back to home, which then asks the backend. An unknown code ends in a failure toast. A
 * known code is stored through DeviceRecordManager and confirmed by a dialog or a toast, depending
 * on the path.
 */
package com.velnodor.suregna.controler.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxOwner;
import com.velnodor.suregna.HomeCard;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.MoreFragment;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.activity.DeviceSaveSuccessDialog;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.framework.ui.activity.DeviceScanActivity;
import com.velnodor.suregna.framework.ui.dialog.NonVipDialog;
import com.velnodor.suregna.process.manager.UserInfoService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Boxes;
import standin.server.StandIn;

/** The analyser's code, typed in or held to the camera on the scan screens, checked with the backend. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodeScanTest extends DaoTestBase {
    /**
     * BOX is registered to the owner as a BLE30 box in setup; XB000000 serves as a code the
     * backend does not know.
     */
    private static final String PHONE = "13900000071", BOX = "CB300071";

    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The controller is kept so a test can destroy home while a backend request is still in
     * flight.
     */
    private ActivityController<TestHomeActivity> homeScreen;
    private TestHomeActivity home;

    @Before
    public void ownerAtHome() throws Exception {
        BoxOwner.logIn(context, PHONE, 0);
        BoxOwner.box(context, Boxes.Kind.BLE30, BOX);
        // The camera permission is granted up front so the scan screens open the camera without
        // asking.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        homeScreen = HomeScreen.controller(context);
        home = homeScreen.get();
        // A short idle lets home finish its startup work, such as showing the VIP offer, before
        // each test begins.
        AppDriver.idle(300);
    }

    @Test
    public void theLhCardAsksForTheCodeAndKeepsTheBoxTheBackendKnows() throws Exception {
        home.findViewById(R.id.fragment_two).findViewById(R.id.start_test_button).performClick();
        typeIn(CaptureActivity.class, "XB000000");
        // From the LH card, an unknown code shows device_text_not_found and leaves no device
        // stored.
        assertTrue(AppDriver.waitUntil(() -> home.getString(R.string.device_text_not_found).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(DeviceRecordManager.getDeviceFromServer(context));

        home.findViewById(R.id.fragment_two).findViewById(R.id.start_test_button).performClick();
        typeIn(CaptureActivity.class, BOX);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() instanceof DeviceSaveSuccessDialog, 20000));
        assertEquals(BOX, DeviceRecordManager.getDeviceFromServer(context).getDeviceNo());
        assertTrue(DeviceRecordManager.getDeviceFromServer(context).isAvailable());
        // The connection type, 30 for a BLE30 box, is saved in the user info as well as in the
        // device record.
        assertEquals(30, new UserInfoService(context).queryUserInfo().getDeviceConnType());
        assertEquals(BOX, DeviceRecordManager.getLastDeviceNo(context));
    }

    @Test
    public void theMoreTabsDeviceRowTakesTheCodeOnTheHmsScreen() throws Exception {
        home.findViewById(R.id.my).performClick();
        home.getMapFragment().get(MoreFragment.class.getName()).getView().findViewById(R.id.mine_device_layout).performClick();
        typeIn(DeviceScanActivity.class, "XB000000");
        // Through the more page's scan screen, the same unknown code shows the server_failure
        // message instead.
        assertTrue(AppDriver.waitUntil(() -> home.getString(R.string.server_failure).equals(ShadowToast.getTextOfLatestToast()), 20000));

        home.getMapFragment().get(MoreFragment.class.getName()).getView().findViewById(R.id.mine_device_layout).performClick();
        typeIn(DeviceScanActivity.class, BOX);
        assertTrue(AppDriver.waitUntil(() -> "设备保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(BOX, DeviceRecordManager.getDeviceFromServer(context).getDeviceNo());
    }

    @Test
    public void aCodeFromTheMoreTabIsKeptWhenHomeClosesBeforeTheBackendAnswers() throws Exception {
        home.findViewById(R.id.my).performClick();
        home.getMapFragment().get(MoreFragment.class.getName()).getView().findViewById(R.id.mine_device_layout).performClick();
        typeIn(DeviceScanActivity.class, BOX);
        // Home is destroyed right after it receives the code, before the backend has answered. The
        // device must still be saved and the success toast still shown.
        homeScreen.pause().stop().destroy();
        assertTrue(AppDriver.waitUntil(() -> "设备保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(BOX, DeviceRecordManager.getLastDeviceNo(context));
    }

    @Test
    public void theLhCardsScannerReadsTheCodeHeldToTheCameraAndWaitsOnAFrameWithout() throws Exception {
        home.findViewById(R.id.fragment_two).findViewById(R.id.start_test_button).performClick();
        Intent asked = AppDriver.nextStarted();
        CaptureActivity scan = (CaptureActivity) AppDriver.follow(asked);
        Camera camera = Camera.open();
        // A frame with no code in it leaves the scanner open and waiting.
        scan.previewCb.onPreviewFrame(HomeCard.frame(null, null, camera), camera);
        assertFalse(scan.isFinishing());
        // A CODE_128 frame holding BOX makes the scanner finish with that code as its result.
        scan.previewCb.onPreviewFrame(HomeCard.frame(BOX, BarcodeFormat.CODE_128, camera), camera);
        answered(asked, scan);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() instanceof DeviceSaveSuccessDialog, 20000));
        assertEquals(BOX, DeviceRecordManager.getLastDeviceNo(context));
    }

    @Test
    public void theVipOffersIHaveABoxScannerKeepsTheBoxItReads() throws Exception {
        // The NonVipDialog is already showing after setup; its "我有仪器" text is tapped to open the
        // scanner.
        Dialog offer = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NonVipDialog).findFirst().get();
        AppDriver.tap(offer.getWindow().getDecorView(), "我有仪器");
        Intent asked = AppDriver.nextStarted();
        assertTrue(asked.getBooleanExtra("fromVip", false));
        CaptureActivity scan = (CaptureActivity) AppDriver.follow(asked);
        Camera camera = Camera.open();
        scan.previewCb.onPreviewFrame(HomeCard.frame(BOX, BarcodeFormat.QR_CODE, camera), camera);
        // Here no result is handed to home; the device is expected to be stored by the time the
        // scanner has finished.
        assertTrue(AppDriver.waitUntil(scan::isFinishing, 20000));
        assertEquals(BOX, DeviceRecordManager.getDeviceFromServer(context).getDeviceNo());
        assertEquals(30, new UserInfoService(context).queryUserInfo().getDeviceConnType());
        assertEquals(BOX, DeviceRecordManager.getLastDeviceNo(context));
    }

    @Test
    public void theMoreTabsDeviceScanReadsTheCodeHeldToTheCamera() throws Exception {
        home.findViewById(R.id.my).performClick();
        home.getMapFragment().get(MoreFragment.class.getName()).getView().findViewById(R.id.mine_device_layout).performClick();
        Intent asked = AppDriver.nextStarted();
        Activity scan = AppDriver.follow(asked);
        // DeviceScanActivity's camera is read by reflection from the camera field of the second
        // child of the rim view. The shadow then fires its preview callback with a QR frame.
        Camera camera = ReflectionHelpers.getField(((ViewGroup) scan.findViewById(R.id.rim)).getChildAt(1), "camera");
        shadowOf(camera).invokePreviewCallback(HomeCard.frame(BOX, BarcodeFormat.QR_CODE, camera));
        answered(asked, scan);
        assertTrue(AppDriver.waitUntil(() -> "设备保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(BOX, DeviceRecordManager.getDeviceFromServer(context).getDeviceNo());
    }

    /** On the scan screen the camera finds nothing, so the person types the code and confirms it. */
    private void typeIn(Class<? extends Activity> screen, String code) throws Exception {
        // The started intent must target the expected scan screen before it is followed and the
        // code is typed in.
        Intent asked = AppDriver.nextStarted();
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        Activity scan = AppDriver.follow(asked);
        ((EditText) scan.findViewById(R.id.editTextDevice)).setText(code);
        scan.findViewById(R.id.textOk).performClick();
        answered(asked, scan);
    }

    /** The scan screen closes with the code, and home gets it. */
    private void answered(Intent asked, Activity scan) {
        // Waits up to 20 s for the scan screen to finish, then gives home its result code and
        // intent, as the system would for an activity started for a result.
        assertTrue(AppDriver.waitUntil(scan::isFinishing, 20000));
        shadowOf(home).receiveResult(asked, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }
}

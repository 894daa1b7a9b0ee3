/*
 * Checks box activation and the purchase of test days. The @Before logs in a user, puts an ESP32
 * box in reach with Boxes.install and binds the box services. Two tests reach VipActiveActivity
 * from the home screen's NonVipDialog and grant location by replaying the activity's own
 * permission request. The others launch DeviceActiveActivity and DeviceVirtualShoppingActivity
 * directly and read the result codes they set. StandInServer.payDevice decides whether activation
 * succeeds, and clientInfo shows whether the server recorded the box.
 */
package com.velnodor.suregna.framework.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.controler.test.DeviceVirtualShoppingActivity;
import com.velnodor.suregna.controler.test.SuregnaShopActivity;
import com.velnodor.suregna.culab.activity.DeviceActiveActivity;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.db.dao.DaoTestBase;
import com.velnodor.suregna.framework.ui.dialog.NonVipDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** Activating a box and buying test days. */
@RunWith(RobolectricTestRunner.class)
public class VipActiveActivityTest extends DaoTestBase {
    private static final String PHONE = "13800138040";
    private static final String BOX = "SB0201";

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void user() {
        HomeScreen.logIn(context, PHONE);
        Boxes.install(Boxes.Kind.ESP32, BOX);
        BoxDriver.bindServices();
    }

    @Test
    public void fromHomeIHaveABoxFindsTheBoughtBoxAndActivatesIt() throws Exception {
        // Once the box is marked as bought, activation succeeds and the server records it as the
        // client's deviceNo.
        StandInServer.payDevice(BOX);
        VipActiveActivity active = openFromHome();
        grantLocation(active);
        // The activate button is pressed only after the BLE client state passes 1026.
        assertTrue(BoxDriver.until(() -> BleClientImpl.getInstance(context).getBleState() > 1026, 20000));
        active.findViewById(R.id.button).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() instanceof AlertDialog
                && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("激活设备（" + BOX + "）成功"), 20000));
        assertEquals(BOX, StandInServer.clientInfo(PHONE).get("deviceNo"));
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The next activity starts from a main-looper task, so the looper is idled before
        // nextStarted is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(WeChatOAuthActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusedLocationIsAskedAgainAndAnUnboughtBoxIsNotActivated() throws Exception {
        VipActiveActivity active = openFromHome();
        // The request code is taken from the activity's own last request, so the denial matches
        // what it asked for.
        int asked = shadowOf(active).getLastRequestedPermission().requestCode;
        active.onRequestPermissionsResult(asked, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未允许权限，可能会搜索不到佳测分析仪", ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time let the activity ask for location again before it is granted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        grantLocation(active);
        assertTrue(BoxDriver.until(() -> BleClientImpl.getInstance(context).getBleState() > 1026, 20000));
        active.findViewById(R.id.button).performClick();
        // Without payDevice the server refuses, and the client's deviceNo stays null.
        assertTrue(AppDriver.waitUntil(() -> "设备激活失败:设备未购买，请先购买".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(null, StandInServer.clientInfo(PHONE).get("deviceNo"));
    }

    @Test
    public void buyingDaysOpensTheShopPageForThisUser() throws Exception {
        Intent intent = new Intent(context, DeviceVirtualShoppingActivity.class).putExtra("request_type", 98);
        DeviceVirtualShoppingActivity buy = AppDriver.launch(DeviceVirtualShoppingActivity.class, intent);
        assertTrue(AppDriver.screen(buy).contains("检测天数已用完，购买后可继续检测"));
        AppDriver.tap(buy.getWindow().getDecorView(), "购买天数");
        Intent shopIntent = AppDriver.nextStarted();
        // The shop intent carries the same request_type, 98, that the buying screen received.
        assertEquals(98, shopIntent.getIntExtra("request_type", 0));
        SuregnaShopActivity shop = (SuregnaShopActivity) AppDriver.follow(shopIntent);
        WebView page = shop.findViewById(R.id.webView);
        // The WebView loads asynchronously; the URL carries the user's phone as ser_phone.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 20000));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.shop.example/days?shop=suregna&ser_auth=") && url.contains("&ser_phone=" + PHONE));
    }

    @Test
    public void activationScreensTellTheirCallerWhetherTheBoxWasActivated() {
        Intent intent = new Intent(context, DeviceActiveActivity.class).putExtra("request_type", 97).putExtra("device_code", BOX)
                .putExtra("secondHand", false);
        DeviceActiveActivity active = AppDriver.launch(DeviceActiveActivity.class, intent);
        // The box is not bought yet, so activation fails; cancelling then sets result code 145.
        active.findViewById(R.id.button).performClick();
        assertTrue(AppDriver.waitUntil(() -> "设备激活失败，请重试".equals(ShadowToast.getTextOfLatestToast()), 20000));
        active.findViewById(R.id.cancelButton).performClick();
        assertEquals(145, shadowOf(active).getResultCode());

        StandInServer.payDevice(BOX);
        intent = new Intent(context, DeviceVirtualShoppingActivity.class).putExtra("request_type", 97).putExtra("device_code", BOX);
        DeviceVirtualShoppingActivity shopping = AppDriver.launch(DeviceVirtualShoppingActivity.class, intent);
        AppDriver.tap(shopping.getWindow().getDecorView(), "激活设备");
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() != null
                && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("设备激活成功"), 20000));
        // After payDevice, activation from the shopping screen succeeds and sets 144 instead.
        assertEquals(144, shadowOf(shopping).getResultCode());
    }

    private VipActiveActivity openFromHome() throws Exception {
        DeviceRecordManager.setLastDeviceNo(context, BOX); // the box was scanned before
        // Bluetooth is enabled so the home screen goes on to ask the server about the last scanned
        // box.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeScreen.open(context);
        assertTrue(AppDriver.waitUntil(() -> DeviceRecordManager.getDeviceFromServer(context) != null, 20000));
        // The test assumes a NonVipDialog is shown; get() throws if none is.
        Dialog offer = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NonVipDialog).findFirst().get();
        AppDriver.tap(offer.getWindow().getDecorView(), "我有仪器");
        return (VipActiveActivity) AppDriver.follow(AppDriver.nextStarted());
    }

    private static void grantLocation(Activity active) {
        // Idles first so the activity has made its location request before the grant is delivered.
        shadowOf(getMainLooper()).idle();
        int asked = shadowOf(active).getLastRequestedPermission().requestCode;
        // The grant goes to the shadow as well as to the callback, so a later permission check
        // also sees it.
        shadowOf(active).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        active.onRequestPermissionsResult(asked, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
    }
}

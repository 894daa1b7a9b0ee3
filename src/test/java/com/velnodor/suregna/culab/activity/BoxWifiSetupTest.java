/*
 * Covers setting up a box's Wi-Fi from home's More tab for Bluetooth (BLE30), QR-code and ESP32
 * boxes, plus the cases of no bound box and of refused location access. wifiRowOfMore logs in,
 * binds the box either by passing a scanned code back to the More tab or by waiting for the
 * server's device record, then taps the Wi-Fi row and follows whichever screen the app picks. The
 * setup screens finish with a result, and the test hands that result back with receiveResult
 * because Robolectric does not deliver it on its own. Checks compare the status line, the SSID the
 * box keeps and the server's online flag.
 */
package com.velnodor.suregna.culab.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnodor.suregna.AppDriver;
import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.HomeScreen;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.main.MoreFragment;
import com.velnodor.suregna.Esp32.activity.DeviceConfigEsp32Activity;
import com.velnodor.suregna.Esp32.activity.DeviceWifiSettingEsp32Activity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.db.dao.DaoTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandIn;
import standin.server.StandInServer;

/** Setting up a box's Wi-Fi from home's More tab. */
@RunWith(RobolectricTestRunner.class)
public class BoxWifiSetupTest extends DaoTestBase {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void bluetoothBoxTakesATypedNetworkThenAScannedOneThenForgetsIt() throws Exception {
        Box box = Boxes.install(Boxes.Kind.BLE30, "CB3017");
        // Location is granted before the screen opens, so it goes straight to the box's status
        // without asking.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceWifiSettingActivity2 setting = (DeviceWifiSettingActivity2) wifiRowOfMore("13800138170", "CB3017");
        assertStatus(setting, setting.getString(R.string.wifi_setting_no_network));

        // the box keeps no network yet: the app asks for one by hand
        setting.findViewById(R.id.layout_wifi_add).performClick();
        // A box with no network leads to the hand-entry screen, DeviceNetworkActivity.
        Intent typed = next(DeviceNetworkActivity.class);
        Activity manual = AppDriver.follow(typed);
        ((EditText) manual.findViewById(R.id.edit_ssid)).setText("OldRouter");
        ((EditText) manual.findViewById(R.id.edit_pwd)).setText("1234");
        // A four-character password is refused with the "密码长度不够" toast, and nothing is sent to the
        // box.
        manual.findViewById(R.id.button_next).performClick();
        assertEquals("密码长度不够", ShadowToast.getTextOfLatestToast());
        ((EditText) manual.findViewById(R.id.edit_pwd)).setText("oldpass12");
        manual.findViewById(R.id.button_next).performClick();
        // The typed network is passed back to the setting screen as its result.
        shadowOf(setting).receiveResult(typed, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        assertStatus(setting, setting.getString(R.string.wifi_setting_waiting, "100"));
        // The box keeps "OldRouter", yet the server still reports the box offline while the status
        // reads waiting with "100".
        assertEquals("OldRouter", box.ssid());
        assertEquals(false, StandInServer.device("CB3017").get("online"));

        // now it keeps one: the app shows the box's own scan
        setting.findViewById(R.id.layout_wifi_add).performClick();
        // Once the box keeps a network, the same add row opens the box's own scan list,
        // DeviceWifiScanResultActivity, instead.
        Intent scanned = next(DeviceWifiScanResultActivity.class);
        Activity list = AppDriver.follow(scanned);
        ListView networks = list.findViewById(R.id.listView);
        assertTrue(AppDriver.text(networks).contains("StandIn-WiFi"));
        // Taps the first network in the list, at position 0, which opens the password dialog.
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        Dialog password = AppDriver.dialog();
        ((EditText) password.findViewById(R.id.editText_pwd)).setText("12345678");
        password.findViewById(R.id.btn_ok).performClick();
        shadowOf(setting).receiveResult(scanned, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // With the scanned network and its password the status reaches wifi_setting_200, and the
        // server marks the box online.
        assertStatus(setting, setting.getString(R.string.wifi_setting_200));
        assertEquals("StandIn-WiFi", box.ssid());
        assertEquals(true, StandInServer.device("CB3017").get("online"));

        // Removing asks for confirmation first. After that the box is back to no network and
        // offline on the server.
        setting.findViewById(R.id.layout_wifi_remove).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertStatus(setting, setting.getString(R.string.wifi_setting_no_network));
        assertEquals(false, StandInServer.device("CB3017").get("online"));
        setting.findViewById(R.id.layout_wifi_help).performClick();
        assertEquals(DeviceWifiHelpActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void qrCodeBoxReadsTheCodeAndReportsToThePhone() throws Exception {
        Box box = Boxes.install(Boxes.Kind.QR, "CQ3018");
        Activity setting = wifiRowOfMore("13800138180", "CQ3018");
        // Before any setup, a QR box's status shows wifi_setting_device2.
        assertEquals(setting.getString(R.string.wifi_setting_device2), ((TextView) setting.findViewById(R.id.text_device_status)).getText().toString());
        setting.findViewById(R.id.layout_wifi_add).performClick();
        Activity first = AppDriver.follow(next(DeviceConfigFirstActivity.class));
        // The more button opens the help page, while the first screen stays usable for typing.
        first.findViewById(R.id.morebutton).performClick();
        assertEquals(DeviceConfigFirstHelpActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        ((EditText) first.findViewById(R.id.edit_ssid)).setText("StandIn-WiFi");
        ((EditText) first.findViewById(R.id.edit_pwd)).setText("12345678");
        first.findViewById(R.id.button_next).performClick();
        // MediaInfo(500, 0) describes a 500 ms sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the phone's notification sound
        Activity qr = AppDriver.follow(next(DeviceConfigSecondLandspaceActivity.class));
        // The box reads the network name from the QR code drawn on the landscape screen's views.
        assertTrue(box.look(qr.getWindow().getDecorView()).contains("StandIn-WiFi"));
        // Waits up to 20 s for the dialog reporting that the box connected.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialog() != null
                && AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("连接无线网络成功"), 20000));
        assertEquals(true, StandInServer.device("CQ3018").get("online"));
    }

    @Test
    public void esp32BoxTakesANetworkOverBle() throws Exception {
        Box box = Boxes.install(Boxes.Kind.ESP32, "SB4019");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceRecordManager.setLastDeviceNo(context, "SB4019"); // the box this phone was bound to before
        // A null code makes the helper wait for the server's record of the box instead of scanning
        // one.
        Activity setting = wifiRowOfMore("13800138190", null);
        // For an ESP32 box the Wi-Fi row opens DeviceWifiSettingEsp32Activity.
        assertTrue(setting instanceof DeviceWifiSettingEsp32Activity);
        assertStatus(setting, setting.getString(R.string.wifi_setting_no_network));
        setting.findViewById(R.id.layout_wifi_add).performClick();
        Intent asked = next(DeviceConfigEsp32Activity.class);
        Activity config = AppDriver.follow(asked);
        ((EditText) config.findViewById(R.id.edit_ssid)).setText("StandIn-WiFi");
        ((EditText) config.findViewById(R.id.edit_pwd)).setText("12345678");
        config.findViewById(R.id.button_next).performClick();
        shadowOf(setting).receiveResult(asked, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertStatus(setting, setting.getString(R.string.wifi_setting_200));
        // The network is sent over BLE. Success shows this toast, the box keeps the SSID and the
        // server marks it online.
        assertEquals("发送网络信息成功", ShadowToast.getTextOfLatestToast());
        assertEquals("StandIn-WiFi", box.ssid());
        assertEquals(true, StandInServer.device("SB4019").get("online"));
    }

    @Test
    public void withoutABoundBoxTheWifiRowAsksToScanOne() throws Exception {
        HomeScreen.logIn(context, "13800138171");
        TestHomeActivity home = HomeScreen.open(context);
        home.findViewById(R.id.my).performClick();
        // Finds the row by its label in the More fragment's views and clicks the label's parent,
        // the row layout.
        View row = AppDriver.find(home.getMapFragment().get(MoreFragment.class.getName()).getView(), "分析仪WiFi设置");
        ((View) row.getParent()).performClick();
        // With no bound box the row only shows a dialog asking to scan the box's QR code, and
        // starts nothing.
        assertTrue(AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains("请先扫描设备上的二维码绑定设备"));
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void refusedLocationIsAskedAgainAndASwitchedOffBoxIsOnlySearchedFor() throws Exception {
        StandInServer.addDevice("CB3172", 30, 1); // registered, but switched off
        DeviceWifiSettingActivity2 setting = (DeviceWifiSettingActivity2) wifiRowOfMore("13800138172", "CB3172");
        // Without location access the status shows wifi_setting_no_permission together with a
        // dialog.
        String ask = setting.getString(R.string.wifi_setting_no_permission);
        assertStatus(setting, ask);
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the permission request queued by the dialog's button reach the activity.
        AppDriver.idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(setting).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        setting.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Right after the denial no dialog is shown. The condition never holds, so until simply
        // waits 6 s, after which the dialog with the same request is back.
        assertNull(AppDriver.dialog());
        BoxDriver.until(() -> false, 6000);
        assertTrue(AppDriver.text(AppDriver.dialog().getWindow().getDecorView()).contains(ask));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is granted, the screen starts searching over Bluetooth.
        setting.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertStatus(setting, setting.getString(R.string.wifi_setting_ble_searching));
        BoxDriver.until(() -> false, 12000);
        // Twelve seconds later the status still reads searching, because this box is only
        // registered on the server and no box is installed to answer.
        assertEquals(setting.getString(R.string.wifi_setting_ble_searching), ((TextView) setting.findViewById(R.id.text_device_status)).getText().toString());
    }

    @Test
    public void aQrCodeWithTheWrongPasswordLeavesTheBoxOffline() throws Exception {
        Box box = Boxes.install(Boxes.Kind.QR, "CQ3181");
        wifiRowOfMore("13800138181", "CQ3181").findViewById(R.id.layout_wifi_add).performClick();
        Activity first = AppDriver.follow(next(DeviceConfigFirstActivity.class));
        ((EditText) first.findViewById(R.id.edit_ssid)).setText("StandIn-WiFi");
        ((EditText) first.findViewById(R.id.edit_pwd)).setText("wrong-one");
        first.findViewById(R.id.button_next).performClick();
        Activity qr = AppDriver.follow(next(DeviceConfigSecondLandspaceActivity.class));
        // The wrong password is what the box reads from the QR code.
        assertTrue(box.look(qr.getWindow().getDecorView()).contains("wrong-one"));
        AppDriver.idle(1000);
        // After a second, none of the dialogs shown so far reports a successful connection, and
        // the server still has the box offline.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> AppDriver.text(d.getWindow().getDecorView()).contains("连接无线网络成功")));
        assertEquals(false, StandInServer.device("CQ3181").get("online"));
    }

    /**
     * A logged-in user on home's More tab, with the box bound by scanning it there (code) or known from before
     * (null), taps the box's Wi-Fi row.
     */
    private Activity wifiRowOfMore(String phone, String code) throws Exception {
        // The phone number also picks the account, so each test starts with a user of its own.
        HomeScreen.logIn(context, phone);
        BoxDriver.bindServices();
        TestHomeActivity home = HomeScreen.open(context);
        home.findViewById(R.id.my).performClick();
        View more = home.getMapFragment().get(MoreFragment.class.getName()).getView();
        if (code != null) {
            more.findViewById(R.id.mine_device_layout).performClick();
            // The scanned box code is handed back as the result of the screen the device row
            // started, under the "deviceCode" extra.
            shadowOf(home).receiveResult(AppDriver.nextStarted(), Activity.RESULT_OK, new Intent().putExtra("deviceCode", code));
            assertTrue(AppDriver.waitUntil(() -> "设备保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
        } else {
            // Without a code, the test waits until the app has loaded the box the server knows for
            // this phone.
            assertTrue(AppDriver.waitUntil(() -> DeviceRecordManager.getDeviceFromServer(context) != null, 20000));
        }
        View row = AppDriver.find(more, "分析仪WiFi设置");
        assertNotNull("the Wi-Fi row is shown", row);
        ((View) row.getParent()).performClick();
        // next(null) accepts any screen, because which setting screen opens depends on the kind of
        // box.
        return AppDriver.follow(next(null));
    }

    private static Intent next(Class<?> expected) {
        // The reference keeps the first intent found, so polls after a hit don't take a second one
        // from the queue.
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue(BoxDriver.until(() -> {
            if (next.get() == null) next.set(AppDriver.nextStarted());
            return next.get() != null;
        }, 30000));
        // With expected null, the class of the started screen is not checked.
        if (expected != null) assertEquals(expected.getName(), next.get().getComponent().getClassName());
        return next.get();
    }

    private static void assertStatus(Activity screen, String want) {
        TextView status = screen.findViewById(R.id.text_device_status);
        // Polls up to 60 s. contentEquals compares the String with the view's CharSequence, and
        // the message shows the status as it was when the assertion was built.
        assertTrue("status " + status.getText(), BoxDriver.until(() -> want.contentEquals(status.getText()), 60000));
    }
}

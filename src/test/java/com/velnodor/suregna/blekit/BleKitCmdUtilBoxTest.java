package com.velnodor.suregna.blekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.blekit.bean.BleNetworkAddRequest;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleVoltageResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandInServer;

/** The ESP32 box over BLE, through BleClientImpl's connection and BleKitCmdUtil's commands. */
@RunWith(RobolectricTestRunner.class)
public class BleKitCmdUtilBoxTest {
    private static final String CODE = "SB40001";
    private Box box;

    @Before
    public void connect() {
        StandInServer.reset();
        box = Boxes.install(Boxes.Kind.ESP32, CODE);
        BoxDriver.bindServices();
        assertTrue("box found and connected", BoxDriver.connect(CODE));
    }

    @Test
    public void commandsAreAnsweredAndParsed() {
        BleDeviceInfoResult info = (BleDeviceInfoResult) BoxDriver.await(BleKitCmdUtil.getDeviceInfo());
        assertEquals(CODE, info.getDeviceCode());
        assertEquals(10, info.getSoftware());

        BleResult added = (BleResult) BoxDriver.await(BleKitCmdUtil.addNetwork(new BleNetworkAddRequest("StandIn-WiFi", "12345678")));
        assertEquals(200, added.getResult());
        BleNetworkInfoResult network = (BleNetworkInfoResult) BoxDriver.await(BleKitCmdUtil.getNetworkInfo());
        assertEquals(200, network.getResult());
        assertEquals("StandIn-WiFi", network.getSsid());
        assertEquals(true, StandInServer.device(CODE).get("online"));

        BoxDriver.await(BleKitCmdUtil.addNetwork(new BleNetworkAddRequest("StandIn-WiFi", "wrong-pass")));
        network = (BleNetworkInfoResult) BoxDriver.await(BleKitCmdUtil.getNetworkInfo());
        assertEquals(100, network.getResult());
        assertEquals(false, StandInServer.device(CODE).get("online"));

        assertEquals(4020, ((BleVoltageResult) BoxDriver.await(BleKitCmdUtil.getVoltage())).getVoltage());
    }

    @Test
    public void damagedReplyAndUnknownCommandEndInError() {
        box.noise(1);
        assertTrue(BoxDriver.await(BleKitCmdUtil.getDeviceInfo()) instanceof Throwable);
        assertTrue(BoxDriver.await(BleKitCmdUtil.getBleResult("ABCD")) instanceof Throwable);
        assertFalse(BoxDriver.await(BleKitCmdUtil.getDeviceInfo()) instanceof Throwable);
    }
}

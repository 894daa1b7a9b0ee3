package com.velnodor.suregna.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.ble.BleManager;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandInServer;

/** TestManager's result step pulls the type-30 box's picture raw (GETF, then blocks with their CRC). */
@RunWith(RobolectricTestRunner.class)
public class TestManagerBoxTest {

    @After
    public void stopService() {
        // the service would go on uploading into the next test's app; stop() sets its stop flag first, then
        // cancels the plan, which the record made up here hasn't got
        try {
            TestManager.getInstance(RuntimeEnvironment.getApplication()).stopTest();
        } catch (NullPointerException noPlan) {
        }
    }

    @Test
    public void pictureIsPulledWholeAndADamagedBlockIsAskedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.reset();
        Box box = Boxes.install(Boxes.Kind.BLE30, "CB30001");
        DeviceFromServer device = new DeviceFromServer();
        device.setDeviceConnType(30);
        device.setDeviceSubConnType(1);
        DeviceRecordManager.setDeviceFromServer(app, device);
        BoxDriver.bindServices();
        assertTrue(BoxDriver.connect("CB30001"));
        // the task as TestManagerActivity sends it: ADDT with the length, then the JSON in 20-byte writes
        byte[] json = "{\"token\":\"task-30-1\",\"steps\":[{\"time\":1,\"option\":{\"exposure\":20}}]}".getBytes();
        write(ByteBuffer.allocate(8).put("ADDT".getBytes()).putInt(json.length).array());
        for (int i = 0; i < json.length; i += 20) write(java.util.Arrays.copyOfRange(json, i, Math.min(json.length, i + 20)));

        BoxDriver.waitingForResult("task-30-1");
        box.noise(1);
        assertTrue(BoxDriver.until(() -> TestManager.getInstance(app).start(), 5000));
        byte[] picture = BoxDriver.downloaded("task-30-1");
        assertTrue(picture.length > 4096);
        assertArrayEquals(box.picture("task-30-1"), picture);
    }

    private static void write(byte[] value) {
        assertTrue(BleManager.write(value, code -> { }));
        BoxDriver.until(() -> false, 100);
    }
}

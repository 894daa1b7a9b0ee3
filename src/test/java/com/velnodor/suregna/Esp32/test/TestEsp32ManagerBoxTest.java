package com.velnodor.suregna.Esp32.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnodor.suregna.BoxDriver;
import com.velnodor.suregna.blekit.BleKitCmdUtil;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleTaskRequest;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandInServer;

/** TestEsp32Manager's result step pulls the picture the ESP32 box took for the task (IMGL, then GIMG blocks). */
@RunWith(RobolectricTestRunner.class)
public class TestEsp32ManagerBoxTest {

    @After
    public void stopService() {
        // the service would go on uploading into the next test's app; stop() sets its stop flag first, then
        // cancels the plan, which the record made up here hasn't got
        try {
            TestEsp32Manager.getInstance(RuntimeEnvironment.getApplication()).stopTest();
        } catch (NullPointerException noPlan) {
        }
    }

    @Test
    public void pictureOfTheTaskIsPulledWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.reset();
        Box box = Boxes.install(Boxes.Kind.ESP32, "SB40002");
        BoxDriver.bindServices();
        assertTrue(BoxDriver.connect("SB40002"));
        BleTaskRequest task = new BleTaskRequest();
        task.setToken("task-esp32-1");
        task.setTime(1);
        task.setExposure(20);
        assertEquals(200, ((BleResult) BoxDriver.await(BleKitCmdUtil.addTask(task))).getResult());

        BoxDriver.waitingForResult("task-esp32-1");
        assertTrue(BoxDriver.until(() -> TestEsp32Manager.getInstance(app).start(), 5000));
        byte[] picture = BoxDriver.downloaded("task-esp32-1");
        assertTrue(picture.length > 2048);
        assertArrayEquals(box.picture("task-esp32-1"), picture);
    }
}

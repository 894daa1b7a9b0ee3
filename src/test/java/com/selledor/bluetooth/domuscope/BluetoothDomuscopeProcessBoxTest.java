package com.selledor.bluetooth.domuscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.BoxDriver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandInServer;

/** The SPP box found, paired and connected by BluetoothDomuscopeProcess, answering DomuscopeCommand's requests. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDomuscopeProcessBoxTest {
    private static final String STRIP = "6938444900034";

    /** Records what the app's callback handled, on the main thread as the app's handler delivers it. */
    private static class Seen extends BtDomuscopeCallBackImpl {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile byte[] photo;

        @Override
        public void onCallBackResult(com.selledor.bluetooth.BluetoothCenter center, BtCallBackBean bean) {
            events.add(bean.getMessageCode() + ":" + bean.getResponseStr());
            super.onCallBackResult(center, bean);
        }

        @Override
        protected void getPhotoResponse(BtCallBackBean bean) {
            super.getPhotoResponse(bean);
            photo = bean.getResponseByte();
        }

        boolean saw(String event) {
            return events.contains(event);
        }
    }

    @Test
    public void commandsPhotoCrcAndUnknownCommand() throws Exception {
        StandInServer.reset();
        // the process is one per app: an earlier test's would still hold that app's Bluetooth link
        for (java.lang.reflect.Field f : BluetoothDomuscopeProcess.class.getDeclaredFields()) {
            if (f.getType() == BluetoothDomuscopeProcess.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        Box box = Boxes.install(Boxes.Kind.SPP, "adx20001");
        box.insertStrip(STRIP);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Seen seen = new Seen();
        BluetoothDomuscopeProcess process = DomuscopeFactory.buildBtHandler(RuntimeEnvironment.getApplication(), seen);
        process.connectDevice(box.name(), box.pin());
        assertTrue("found, paired, connected, heartbeat answered", BoxDriver.until(() -> seen.saw("4:OK"), 30000));
        assertTrue(seen.saw("124:null") && seen.saw("131:null"));

        process.getCommand().sendGetBarCode();
        assertTrue(BoxDriver.until(() -> seen.saw("7:" + STRIP), 10000));

        int now = (int) (System.currentTimeMillis() / 1000);
        process.getCommand().sendPhotograph(now, 0, (byte) 1, 0, (byte) 0x55, 20);
        assertTrue(BoxDriver.until(() -> seen.saw("1:OK"), 10000));
        String name = BaseUtil.buildPicName(now, STRIP);
        box.noise(1);
        process.getCommand().sendGetPhoto(name);
        assertTrue("CRCE answered, request sent again, picture received", BoxDriver.until(() -> seen.photo != null, 30000));
        assertTrue(seen.events.stream().anyMatch(e -> e.startsWith("31:")));
        assertArrayEquals(box.picture(name), seen.photo);

        process.getCommand().sendData("ABCD", false);
        assertTrue("unknown command: EROR, the app's 604", BoxDriver.until(() -> seen.saw("604:"), 10000));
        process.quit();
    }
}

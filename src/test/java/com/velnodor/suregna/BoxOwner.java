package com.velnodor.suregna;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.EventRequest;
import com.selledor.service.api.home.resbean.UploadPictureResponse;
import com.velnodor.suregna.Esp32.test.TestEsp32Manager;
import com.velnodor.suregna.Esp32.test.TestEsp32ManagerServiceImpl;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleServiceImpl;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.DeviceRecordManager;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.process.main.SynchronizeService;
import com.velnodor.suregna.test.TestDatabaseManager;
import com.velnodor.suregna.test.TestManager;
import com.velnodor.suregna.test.TestManagerServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.device.Box;
import standin.device.Boxes;
import standin.server.StandInServer;

/** A logged-in user with her period recorded (LH card ready), test days bought and a box of her own, as the new-period, code-scan and activation tests leave her. */
public final class BoxOwner {
    private BoxOwner() {
    }

    public static void logIn(Context context, String phone, int testDays) throws Exception {
        newProcess(context);
        HomeScreen.logIn(context, phone);
        if (testDays > 0) StandInServer.addTestDays(phone, testDays);
        EventRequest period = new EventRequest();
        period.setEventId("1");
        period.setEventName("bleeding");
        period.setCreateTime(com.bramefen.generalutil.TimeUtil.getDateTime(System.currentTimeMillis() - 10 * 86400000L));
        period.setCommonCycle(28);
        period.setBleedingDays(5);
        period.setRegularPeriod(true);
        AtomicBoolean recorded = new AtomicBoolean();
        new ApiRest(context).buildEvent(token(), period, new VolleyCallBackImpl<UploadPictureResponse>() {
            @Override
            public void onSuccess(BaseResBean<UploadPictureResponse> res) {
                recorded.set(true);
            }
        });
        assertTrue("period recorded", AppDriver.waitUntil(recorded::get, 20000));
        assertTrue("synced", LoggedInUser.sync(() -> new SynchronizeService(context).executeSyncAll(token())));
    }

    /** Her box: made, bought, activated by the app's one-key binding, and joined to a network. */
    public static Box box(Context context, Boxes.Kind kind, String code) {
        Box box = Boxes.install(kind, code);
        box.insertStrip("6938444900027");
        StandInServer.payDevice(code);
        assertTrue("activated", LoggedInUser.sync(() -> new ApiRest(context).deviceActive(token(), code).getResultObj().isSuccess()));
        StandInServer.setOnline(code, true);
        return box;
    }

    /** The box as the app keeps it once its code was scanned. */
    public static void saved(Context context, String code) {
        DeviceRecordManager.setDeviceFromServer(context, JSON.parseObject(JSON.toJSONString(StandInServer.device(code)), DeviceFromServer.class));
    }

    /** Each test is the app in a new process: the singletons it made once (holding the last test's app and database) are made again. */
    private static void newProcess(Context context) throws Exception {
        if (BleClientImpl.getInstance() != null) BleClientImpl.getInstance().stop(); // the last run's Bluetooth link ends with it
        for (Class<?> c : new Class<?>[]{TestDatabaseManager.class, ImageDownloadManager.class, TestManager.class, TestManagerServiceImpl.class,
                TestEsp32Manager.class, TestEsp32ManagerServiceImpl.class, BluetoothDomuscopeProcess.class, BleClientImpl.class, BleServiceImpl.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        BaseApplication.setDevice(null);
        TestDatabaseManager.init(context);
        ImageDownloadManager.getInstance(context);
        BleClientImpl.getInstance(context);
    }

    private static String token() {
        return BaseApplication.getUser_2().getToken();
    }
}

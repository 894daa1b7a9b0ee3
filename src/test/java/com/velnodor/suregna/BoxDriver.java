package com.velnodor.suregna;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selledor.service.api.home.bean.ReagentResponse;
import com.velnodor.suregna.Esp32.test.TestEsp32ManagerService;
import com.velnodor.suregna.ble.BleClientImpl;
import com.velnodor.suregna.ble.BleService;
import com.velnodor.suregna.ble.TcpService;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.mode.TaskTokenResponse;
import com.velnodor.suregna.db.entity.TestPlanResult;
import com.velnodor.suregna.db.entity.User;
import com.velnodor.suregna.image.ImageDownloadManager;
import com.velnodor.suregna.image.ImageInfo;
import com.velnodor.suregna.test.TestManagerService;
import com.velnodor.suregna.test.TestRecord;
import com.velnodor.suregna.test.TestRecordManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app with the device stand-ins: binds its services as Android would and lets time pass. */
public final class BoxDriver {
    private BoxDriver() {
    }

    /** Lets the app's own services bind, as Android does when they are declared in the manifest. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : Arrays.asList(BleService.class, TcpService.class, TestManagerService.class, TestEsp32ManagerService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClass(app, c), new ComponentName(app, c),
                    Robolectric.setupService(c).onBind(null));
        }
    }

    /** Runs the main looper and lets the phone's clock move on (100 ms a step) until the condition holds. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The phone's Bluetooth on, then the app's BLE service finds and connects the box: true once it is available. */
    public static boolean connect(String deviceCode) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleClientImpl client = BleClientImpl.getInstance(RuntimeEnvironment.getApplication());
        return until(() -> client.stop() == BleClientImpl.SERVICE_SUCCESS && client.start(deviceCode) == BleClientImpl.SERVICE_SUCCESS, 5000)
                && until(() -> client.getBleState() == 1031, 20000);
    }

    /** The single result of an app Observable, or the error it ended with. */
    public static Object await(Observable<?> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object o) {
                result.compareAndSet(null, o);
            }

            @Override
            public void onError(Throwable e) {
                result.compareAndSet(null, e);
            }

            @Override
            public void onComplete() {
            }
        });
        until(() -> result.get() != null, 30000);
        return result.get();
    }

    /** A test whose countdown is over, waiting for its picture: what TestManagerEsp32Activity leaves behind. */
    public static void waitingForResult(String token) {
        User user = new User();
        user.setUsername("13800138000");
        user.setToken("token-of-the-user");
        BaseApplication.setUser(user);
        TaskTokenResponse task = new TaskTokenResponse();
        task.setToken(token);
        TestRecord record = new TestRecord();
        record.setTaskTokenResponse(task);
        record.setReagentResponse(new ReagentResponse());
        record.setTestPlanResult(new TestPlanResult());
        record.setStartTestTime(System.currentTimeMillis() - 2000);
        record.setTotalTestTime(1);
        record.setRecordTestStatus(13);
        assertTrue(TestRecordManager.setTestRecord(record));
    }

    /** The picture of this task, once the app holds all of it. */
    public static byte[] downloaded(String token) throws Exception {
        ImageInfo[] info = new ImageInfo[1];
        assertTrue("picture downloaded", until(() -> {
            info[0] = ImageDownloadManager.getInstance().getImageInfo();
            return info[0] != null && token.equals(info[0].getToken()) && info[0].getSavedLength() == info[0].getTotalLength();
        }, 60000));
        return Files.readAllBytes(new File(info[0].getImagePath()).toPath());
    }
}

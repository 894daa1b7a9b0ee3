/*
 * Stand-in for a BLE test box's radio (an outside device): advertises its name to the phone's LE scanner, takes
 * GATT connections (service fff0, characteristic fff4 for write and notify), hands each write to the box and
 * sends its answers as 20-byte notifications. It sits on the far end of Robolectric's Bluetooth shadows
 * (ShadowBluetoothLeScanner, ShadowBluetoothDevice's connection interceptor, ShadowBluetoothGatt).
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

abstract class BleBox extends Box {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int MTU = 20;

    final String mac;
    private final ScheduledExecutorService radio = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "box radio");
        t.setDaemon(true);
        return t;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback phone;
    private volatile BluetoothGattCharacteristic characteristic;

    BleBox(Boxes.Kind kind, String code, String name, String pin) {
        super(kind, code, name, pin);
        int h = code.hashCode();
        mac = String.format("C4:4F:33:%02X:%02X:%02X", h >> 16 & 255, h >> 8 & 255, h & 255);
    }

    /** Advertises: the phone's LE scanner will report this device with the box's name. */
    @Override
    void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
        // the scanner exists only while the adapter is on; it is made once and kept by the adapter
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        boolean on = adapter.isEnabled();
        shadowAdapter.setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowAdapter.setEnabled(on);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[n.length + 2];
        record[0] = (byte) (n.length + 1);
        record[1] = 0x09;
        System.arraycopy(n, 0, record, 2, n.length);
        shadowOf(scanner).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -48, SystemClock.elapsedRealtimeNanos()));
    }

    /** Switched off with the app run it served: it goes silent. */
    @Override
    void stop() {
        super.stop();
        gatt = null;
        radio.shutdownNow();
    }

    /** A phone opened a GATT connection: offer the service, listen on the link, then connect. */
    private void connected(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(c);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link(phone));
        characteristic = c;
        gatt = g;
        linkUp();
        radio.schedule(() -> shadow.notifyConnection(mac), 5, TimeUnit.MILLISECONDS);
    }

    /** A new link: the box forgets any half-received request. */
    abstract void linkUp();

    /** One write from the phone, on the box's radio thread. */
    abstract void received(byte[] value);

    /** Sends bytes to the phone as notifications of at most 20 bytes, after a short radio delay. */
    void send(byte[] data) {
        BluetoothGatt g = gatt;
        if (g == null) return;
        radio.schedule(() -> {
            for (int i = 0; i < data.length && gatt == g; i += MTU) {
                phone.onCharacteristicChanged(g, characteristic, Arrays.copyOfRange(data, i, Math.min(data.length, i + MTU)));
            }
        }, 10, TimeUnit.MILLISECONDS);
    }

    /** The box drops the link (as when it restarts). */
    void dropLink() {
        BluetoothGatt g = gatt;
        if (g == null) return;
        radio.schedule(() -> {
            gatt = null;
            shadowOf(g).notifyDisconnection(mac);
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Passes every event on to the phone's callback and keeps what the phone writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            radio.execute(() -> received(value));
            to.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }
    }
}

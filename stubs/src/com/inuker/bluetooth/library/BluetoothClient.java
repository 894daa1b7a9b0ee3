// Stand-in for BluetoothKit's com.inuker.bluetooth.library.BluetoothClient: BLE search, connect, notify and
// write over Android's BluetoothLeScanner and BluetoothGatt. GATT work runs in order on one thread per
// client; every response and listener call is delivered on the main thread.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one Connection per MAC address in a map that is read and changed only inside runnables on
 * the worker thread, where the platform scan and GATT callbacks also post their work. A Connection
 * opens GATT, waits for the connected state, discovers services and builds the profile, and
 * reopens through retryOrFail while connectTries is within the options. Notify, unnotify and write
 * become Request objects in a FIFO queue with one in flight; Finish, the request timeout or
 * failQueue ends it and starts the next. Closing a connection, including by disconnect, fails
 * every request still queued.
 */
public class BluetoothClient {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_TIMEOUT = 10000;

    private final Context context;
    private final Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private ScanCallback scanCallback;
    private SearchResponse searchResponse;
    private final Runnable searchEnd = new Runnable() {
        @Override
        public void run() {
            endSearch(false);
        }
    };

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("BluetoothClient");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean openBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.enable();
    }

    /**
     * Scans duration × times ms, reporting each device once; ends with onSearchStopped, or
     * onSearchCanceled after stopSearch.
     */
    public void search(final SearchRequest request, final SearchResponse response) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                endSearch(true);
                searchResponse = response;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        response.onSearchStarted();
                    }
                });
                BluetoothAdapter adapter = adapter();
                final BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    endSearch(false);
                    return;
                }
                final Set<String> found = new HashSet<>();
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        final ScanCallback self = this;
                        worker.post(new Runnable() {
                            @Override
                            public void run() {
                                if (scanCallback != self || !found.add(result.getDevice().getAddress())) {
                                    return;
                                }
                                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                                if (name == null) {
                                    try {
                                        name = result.getDevice().getName();
                                    } catch (SecurityException e) {
                                        name = null;
                                    }
                                }
                                final SearchResult searchResult = new SearchResult(result.getDevice(), name);
                                deliver(new Runnable() {
                                    @Override
                                    public void run() {
                                        response.onDeviceFounded(searchResult);
                                    }
                                });
                            }
                        });
                    }
                };
                try {
                    scanner.startScan(scanCallback);
                } catch (SecurityException e) {
                    endSearch(false);
                    return;
                }
                worker.postDelayed(searchEnd, (long) request.getDuration() * Math.max(1, request.getTimes()));
            }
        });
    }

    public void stopSearch() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                endSearch(true);
            }
        });
    }

    private void endSearch(boolean canceled) {
        worker.removeCallbacks(searchEnd);
        final SearchResponse response = searchResponse;
        if (response == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            try {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            } catch (RuntimeException e) {
                // the adapter was turned off meanwhile
            }
        }
        scanCallback = null;
        searchResponse = null;
        deliver(canceled ? new Runnable() {
            @Override
            public void run() {
                response.onSearchCanceled();
            }
        } : new Runnable() {
            @Override
            public void run() {
                response.onSearchStopped();
            }
        });
    }

    public void registerConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                List<BleConnectStatusListener> list = statusListeners.get(mac);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    statusListeners.put(mac, list);
                }
                if (listener != null && !list.contains(listener)) {
                    list.add(listener);
                }
            }
        });
    }

    public void unregisterConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                List<BleConnectStatusListener> list = statusListeners.get(mac);
                if (list != null) {
                    list.remove(listener);
                }
            }
        });
    }

    /**
     * Connects and discovers services, each try limited by the options' timeout and repeated up to
     * its retry count; an already connected device answers at once.
     */
    public void connect(final String mac, final BleConnectOptions options, final BleConnectResponse response) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(mac);
                if (connection == null) {
                    connection = new Connection(mac);
                    connections.put(mac, connection);
                }
                if (connection.profile != null) {
                    respond(response, Code.REQUEST_SUCCESS, connection.profile);
                    return;
                }
                connection.response = response;
                connection.options = options;
                connection.connectTries = 0;
                if (connection.gatt == null) {
                    connection.openGatt();
                }
            }
        });
    }

    public void disconnect(final String mac) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.remove(mac);
                if (connection != null) {
                    connection.close();
                    if (connection.connected) {
                        connection.connected = false;
                        broadcast(mac, Constants.STATUS_DISCONNECTED);
                    }
                }
            }
        });
    }

    /**
     * Drops the notify, unnotify and write requests still waiting for this device.
     */
    public void clearRequest(final String mac, int type) {
        // The type argument is ignored in this stub: the running request and every queued one
        // fail. BluetoothKit instead clears only the request kinds that the type selects, and
        // clears all of them when the type is 0.
        worker.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(mac);
                if (connection != null) {
                    connection.failQueue();
                }
            }
        });
    }

    public void notify(final String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(mac);
                if (connection == null) {
                    respond(response, Code.REQUEST_FAILED);
                    return;
                }
                connection.notifyResponses.put(service + "/" + character, response);
                connection.enqueue(new Request(service, character, null, true, response));
            }
        });
    }

    public void unnotify(final String mac, final UUID service, final UUID character, final BleUnnotifyResponse response) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(mac);
                if (connection == null) {
                    respond(response, Code.REQUEST_FAILED);
                    return;
                }
                connection.notifyResponses.remove(service + "/" + character);
                connection.enqueue(new Request(service, character, null, false, response));
            }
        });
    }

    public void write(final String mac, final UUID service, final UUID character, final byte[] value, final BleWriteResponse response) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(mac);
                if (connection == null) {
                    respond(response, Code.REQUEST_FAILED);
                    return;
                }
                connection.enqueue(new Request(service, character, value, false, response));
            }
        });
    }

    private void broadcast(final String mac, final int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            return;
        }
        for (final BleConnectStatusListener listener : list) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectStatusChanged(mac, status);
                }
            });
        }
    }

    private void deliver(Runnable runnable) {
        main.post(runnable);
    }

    private void respond(final Object response, final int code) {
        respond(response, code, null);
    }

    private void respond(final Object response, final int code, final BleGattProfile profile) {
        if (response == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                if (response instanceof BleConnectResponse) {
                    ((BleConnectResponse) response).onResponse(code, profile);
                } else if (response instanceof BleNotifyResponse) {
                    ((BleNotifyResponse) response).onResponse(code);
                } else if (response instanceof BleUnnotifyResponse) {
                    ((BleUnnotifyResponse) response).onResponse(code);
                } else if (response instanceof BleWriteResponse) {
                    ((BleWriteResponse) response).onResponse(code);
                }
            }
        });
    }

    /**
     * A write when value is set, else a notify switch (on or off).
     */
    private static class Request {
        final UUID service;
        final UUID character;
        final byte[] value;
        final boolean enable;
        final Object response;

        Request(UUID service, UUID character, byte[] value, boolean enable, Object response) {
            this.service = service;
            this.character = character;
            this.value = value;
            this.enable = enable;
            this.response = response;
        }
    }

    private class Connection extends BluetoothGattCallback {
        final String mac;
        BluetoothGatt gatt;
        BleConnectOptions options;
        BleConnectResponse response;
        BleGattProfile profile;
        boolean connected;
        int connectTries;
        int discoverTries;
        final Map<String, BleNotifyResponse> notifyResponses = new HashMap<>();
        final LinkedList<Request> queue = new LinkedList<>();
        Request current;
        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                close();
                retryOrFail();
            }
        };
        final Runnable discoverTimeout = new Runnable() {
            @Override
            public void run() {
                discover();
            }
        };
        final Runnable requestTimeout = new Runnable() {
            @Override
            public void run() {
                finish(Code.REQUEST_FAILED);
            }
        };

        Connection(String mac) {
            this.mac = mac;
        }

        void openGatt() {
            BluetoothAdapter adapter = adapter();
            try {
                BluetoothDevice device = adapter.getRemoteDevice(mac);
                gatt = Build.VERSION.SDK_INT >= 23
                        ? device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
                        : device.connectGatt(context, false, this);
            } catch (RuntimeException e) {
                gatt = null;
            }
            if (gatt == null) {
                retryOrFail();
                return;
            }
            worker.postDelayed(connectTimeout, options.getConnectTimeout());
        }

        void retryOrFail() {
            if (response == null) {
                return;
            }
            if (connectTries++ < options.getConnectRetry()) {
                openGatt();
            } else {
                respond(response, Code.REQUEST_FAILED);
                response = null;
            }
        }

        void discover() {
            if (discoverTries++ > options.getServiceDiscoverRetry() || gatt == null || !gatt.discoverServices()) {
                close();
                retryOrFail();
                return;
            }
            worker.postDelayed(discoverTimeout, options.getServiceDiscoverTimeout());
        }

        void close() {
            worker.removeCallbacks(connectTimeout);
            worker.removeCallbacks(discoverTimeout);
            if (gatt != null) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (RuntimeException e) {
                    // already gone
                }
                gatt = null;
            }
            profile = null;
            failQueue();
        }

        void failQueue() {
            worker.removeCallbacks(requestTimeout);
            if (current != null) {
                respond(current.response, Code.REQUEST_FAILED);
                current = null;
            }
            for (Request request : queue) {
                respond(request.response, Code.REQUEST_FAILED);
            }
            queue.clear();
        }

        void enqueue(Request request) {
            queue.add(request);
            if (current == null) {
                next();
            }
        }

        void next() {
            current = queue.poll();
            if (current == null) {
                return;
            }
            if (!start(current)) {
                finish(Code.REQUEST_FAILED);
                return;
            }
            worker.postDelayed(requestTimeout, REQUEST_TIMEOUT);
        }

        @SuppressWarnings("deprecation")
        boolean start(Request request) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(request.service);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.character);
            if (characteristic == null) {
                return false;
            }
            try {
                if (request.value != null) {
                    int type = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                            ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                    if (Build.VERSION.SDK_INT >= 33) {
                        return gatt.writeCharacteristic(characteristic, request.value, type) == 0;
                    }
                    characteristic.setValue(request.value);
                    characteristic.setWriteType(type);
                    return gatt.writeCharacteristic(characteristic);
                }
                boolean set = gatt.setCharacteristicNotification(characteristic, request.enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null) {
                    // nothing to write: the switch alone decides
                    worker.post(new Finish(set ? Code.REQUEST_SUCCESS : Code.REQUEST_FAILED));
                    return true;
                }
                byte[] value = !request.enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                if (Build.VERSION.SDK_INT >= 33) {
                    return gatt.writeDescriptor(descriptor, value) == 0;
                }
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            } catch (SecurityException e) {
                return false;
            }
        }

        void finish(int code) {
            worker.removeCallbacks(requestTimeout);
            if (current != null) {
                respond(current.response, code);
                current = null;
            }
            next();
        }

        private class Finish implements Runnable {
            final int code;

            Finish(int code) {
                this.code = code;
            }

            @Override
            public void run() {
                if (current != null) {
                    finish(code);
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        worker.removeCallbacks(connectTimeout);
                        connected = true;
                        discoverTries = 0;
                        discover();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        boolean wasConnected = connected;
                        connected = false;
                        close();
                        if (response != null) {
                            retryOrFail();
                        }
                        if (wasConnected) {
                            broadcast(mac, Constants.STATUS_DISCONNECTED);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt || response == null && profile != null) {
                        return;
                    }
                    worker.removeCallbacks(discoverTimeout);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        discover();
                        return;
                    }
                    List<BleGattService> services = new ArrayList<>();
                    for (BluetoothGattService service : g.getServices()) {
                        services.add(new BleGattService(service));
                    }
                    profile = new BleGattProfile(services);
                    respond(response, Code.REQUEST_SUCCESS, profile);
                    response = null;
                    broadcast(mac, Constants.STATUS_CONNECTED);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            worker.post(new Finish(status == BluetoothGatt.GATT_SUCCESS ? Code.REQUEST_SUCCESS : Code.REQUEST_FAILED));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            worker.post(new Finish(status == BluetoothGatt.GATT_SUCCESS ? Code.REQUEST_SUCCESS : Code.REQUEST_FAILED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        private void changed(final BluetoothGattCharacteristic characteristic, byte[] data) {
            final byte[] value = data == null ? new byte[0] : data.clone();
            worker.post(new Runnable() {
                @Override
                public void run() {
                    final UUID service = characteristic.getService() == null ? null : characteristic.getService().getUuid();
                    final BleNotifyResponse listener = notifyResponses.get(service + "/" + characteristic.getUuid());
                    if (listener != null) {
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNotify(service, characteristic.getUuid(), value);
                            }
                        });
                    }
                }
            });
        }
    }
}

/*
 * Connects this process to a remote IPC service. It binds an Android service, attaches a binder
 * wrapper that carries its ServiceInfo and a client binder, and routes incoming messages to
 * registered service keepers. start builds the BinderWrapper and binds; onServiceConnected
 * converts the IBinder into an IPCServer and calls attach, whose callback sets attached and calls
 * onAttached on each listener still alive. On an unexpected disconnect it detaches, clears the
 * server and wrapper, and binds again. destroy detaches, unbinds and clears the keepers. Incoming
 * messages arrive at clientBinder.onReceive, which asks every keeper for a proxy by unique id and
 * delivers the message to each MessageReceiver found.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.qiyukf.android.extension.util.CollectionUtil;
import com.qiyukf.android.extension.util.ObjectUtil;
import com.qiyukf.android.extension.log.Logger;
import com.qiyukf.android.extension.servicekeeper.service.ipc.keeper.message.MessageReceiver;
import com.qiyukf.android.extension.servicekeeper.service.ipc.keeper.ServiceKeeper;
import com.qiyukf.android.extension.servicekeeper.service.ipc.keeper.ServiceProxy;
import com.qiyukf.android.extension.servicekeeper.service.ipc.listener.ServiceListener;
import com.qiyukf.android.extension.servicekeeper.service.ipc.aidl.BinderWrapper;
import com.qiyukf.android.extension.servicekeeper.service.ipc.aidl.IPCMessage;
import com.qiyukf.android.extension.servicekeeper.service.ipc.aidl.IPCServer;
import com.qiyukf.android.extension.servicekeeper.service.ipc.aidl.ServiceInfo;
import com.qiyukf.android.extension.servicekeeper.service.ipc.aidl.client.ClientBinderStub;
import com.qiyukf.android.extension.servicekeeper.service.ipc.aidl.callback.AttachCallback;
import com.qiyukf.android.extension.servicekeeper.service.ipc.server.IPCCommunicationAndroidService;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServiceClient implements ClientApi {

    private static final String TAG = "b";

    private Context context;
    private ServiceInfo serviceInfo;
    /**
     * Stays null until addListener first runs; the entries are weak, so listeners the rest of the
     * app drops can disappear from iteration.
     */
    private Set<WeakReference<ServiceListener>> listeners;

    private IPCServer ipcServer;
    /**
     * Set true on connection, and false on detach, disconnect or destroy.
     */
    private boolean connected;
    /**
     * Becomes true only inside the server's attach callback, so it can lag behind connected.
     */
    private boolean attached;
    private BinderWrapper binderWrapper;

    /**
     * Insertion-ordered and free of duplicates by equals, so onReceive asks keepers in the order
     * they were added.
     */
    private Set<ServiceKeeper> serviceKeepers = new LinkedHashSet<>();

    public ServiceClient(Context context, ServiceInfo serviceInfo) {
        this.context = context;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void start() {
        bind();
    }

    private void bind() {
        // Must be created before binding, because onServiceConnected throws if the wrapper is
        // null; a fresh wrapper is built on every bind, including reconnects.
        binderWrapper = new BinderWrapper(serviceInfo, clientBinder);
        // The result arrives asynchronously through serviceConnection.
        IPCCommunicationAndroidService.bind(context, serviceConnection);
    }

    @Override
    public final void addServiceKeeper(ServiceKeeper receiver) {
        serviceKeepers.add(receiver);
    }

    @Override
    public final void removeServiceKeeper(ServiceKeeper receiver) {
        serviceKeepers.remove(receiver);
    }

    private void detach() throws RemoteException {
        // Returns early if the client never connected or has already detached, so repeated calls
        // are harmless.
        if (ipcServer == null || binderWrapper == null) {
            return;
        }

        Logger.debug("[IPCClientBinder]detach...");
        connected = false;
        try {
            ipcServer.detach(serviceInfo, binderWrapper, new AttachCallback() {

                @Override
                public void onAttached() throws RemoteException {
                    attached = false;
                    if (!CollectionUtil.isEmpty(listeners)) {
                        for (WeakReference<ServiceListener> listener : listeners) {
                            if (listener == null) {
                                continue;
                            }
                            listener.get();
                        }
                    }
                }
            });
        } catch (Throwable t) {
            Logger.error("[IPCClientBinder]detach, ipcServer.detach error: ", t);
        } finally {
            ipcServer = null;
            binderWrapper = null;
        }
    }

    protected final void notifyAttached() {
        if (!CollectionUtil.isEmpty(listeners)) {
            for (WeakReference<ServiceListener> listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.get();
            }
        }
    }

    /**
     * Listeners are notified before binding again with a new wrapper.
     */
    protected final void reconnect2() {
        Logger.info("[IPCClientBinder]onServiceDisconnectedException, reconnect()...");
        notifyDetached();
        bind();
    }

    private void notifyDetached() {
        if (Logger.isDebug()) {
            Logger.debug("[IPCClientBinder]onServiceDisconnected...");
        }
        if (!CollectionUtil.isEmpty(listeners)) {
            for (WeakReference<ServiceListener> listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.get();
            }
        }
    }

    @Override
    public final void destroy() {
        try {
            // detach clears binderWrapper, so a later onServiceDisconnected returns early instead
            // of reconnecting.
            detach();
            IPCCommunicationAndroidService.unbind(context, serviceConnection);
            connected = false;
            notifyDetached();
        } catch (Throwable t) {
            Logger.error("[IIPCClientBinder]destroy, detach error, e: ", t);
        }
        // Runs after the try, so keepers are cleared even when detaching or unbinding throws.
        serviceKeepers.clear();
    }

    @Override
    public final IPCServer getIpcServer() {
        return ipcServer;
    }

    @Override
    public final ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            connected = true;
            // Reset here and set true only once the server confirms the attach.
            attached = false;

            ipcServer = IPCServer.Stub.asInterface(service);
            Logger.debug("[IPCClientBinder]serviceConnection.onServiceConnected, ipcServer: " + ipcServer);

            // bind creates the wrapper before binding, so this fires only when a connection
            // arrives after detach has cleared it.
            if (binderWrapper == null) {
                throw new IllegalArgumentException("[" + TAG + "]serviceConnection.onServiceConnected, binderWrapper is null !");
            }

            notifyAttached();

            try {
                if (ipcServer != null) {
                    // The server calls back through AttachCallback; only then are listeners told
                    // of the attach.
                    ipcServer.attach(serviceInfo, binderWrapper, new AttachCallback() {
                        @Override
                        public void onAttached() throws RemoteException {
                            attached = true;
                            if (!CollectionUtil.isEmpty(listeners)) {
                                for (WeakReference<ServiceListener> listener : listeners) {
                                    if (listener == null) {
                                        continue;
                                    }
                                    ServiceListener serviceListener = listener.get();
                                    // Skips listeners whose weak reference has already been
                                    // cleared.
                                    if (serviceListener == null) {
                                        continue;
                                    }
                                    serviceListener.onAttached();
                                }
                            }
                        }
                    });
                }
            } catch (RemoteException e) {
                Logger.error("[" + TAG + "]serviceConnection.onServiceConnected error: ", e);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Logger.debug("[IPCClientBinder]serviceConnection, onServiceDisconnected, name: " + name);

            connected = false;
            attached = false;

            // After destroy or a prior detach the wrapper is null, so the client neither detaches
            // nor rebinds.
            if (binderWrapper == null) {
                Logger.warn("[" + TAG + "]serviceConnection.onServiceDisconnected, binderWrapper is null !");
                return;
            }

            try {
                // Failures are only logged so that reconnect2 still runs.
                detach();
            } catch (Throwable t) {
                Logger.error("[" + TAG + "]serviceConnection.onServiceDisconnected detach error: ", t);
            }

            reconnect2();
        }
    };

    private final IBinder clientBinder = new ClientBinderStub() {
        @Override
        public final void onReceive(String uniqueId, IPCMessage p) throws RemoteException {
            Logger.debug("[IPCClientBinder]clientBinder, onReceive, type: " + uniqueId + ", p: " + p + ", pid: " + android.os.Process.myPid());
            if (CollectionUtil.isEmpty(serviceKeepers)) {
                return;
            }

            // Records whether any keeper had a receiving proxy; with several keepers, each
            // matching proxy gets the same message.
            boolean flag = false;
            for (ServiceKeeper serviceKeeper : serviceKeepers) {
                ServiceProxy proxy = serviceKeeper.findService(uniqueId);
                if (proxy instanceof MessageReceiver) {
                    flag = true;
                    ((MessageReceiver) proxy).onReceive(p);
                }
            }
            if (!flag) {
                Logger.warn("[IPCClientBinder]binder.onReceive, the service uniqueId[" + uniqueId + "] not found !, bindServiceKeepers.size: " + serviceKeepers.size());
            }
        }
    };

    public final void addListener(ServiceListener listener) {
        if (listeners == null) {
            listeners = new LinkedHashSet<>();
        }
        // Duplicates are detected by comparing referents with ObjectUtil.isEqual; entries whose
        // referent has been collected are not removed.
        for (WeakReference<ServiceListener> keyListener : listeners) {
            ServiceListener existing = keyListener.get();
            if (ObjectUtil.isEqual(existing, listener)) {
                return;
            }
        }
        // A weak reference, so the client does not keep the listener alive.
        listeners.add(new WeakReference<>(listener));
    }

}

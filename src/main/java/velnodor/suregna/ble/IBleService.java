/*
 * Defines a cross-process Binder contract with six calls for a BLE-related service, together with
 * a server-side Stub, a client-side Proxy and a do-nothing Default. A caller turns an IBinder into
 * an IBleService through Stub.asInterface. Calls on a Proxy are packed into Parcels and sent with
 * transact. The remote Stub.onTransact unpacks them and dispatches each one to the concrete
 * subclass. Both sides must agree on the descriptor token, the transaction codes and the order in
 * which arguments and results are written and read.
 */
package velnodor.suregna.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call made through a Proxy crosses a process
 * boundary, while a Stub subclass in the same process is called directly.
 */
public interface IBleService extends IInterface {
    void start(String address) throws RemoteException;

    void stop() throws RemoteException;

    void notify(String cmd) throws RemoteException;

    boolean acquire() throws RemoteException;

    void release() throws RemoteException;

    /**
     * The meaning of the returned int is decided by the implementing Stub subclass; Default
     * returns 0.
     */
    int getBleState() throws RemoteException;

    /**
     * On the server side, a concrete service subclasses Stub and implements the six methods, and
     * the Binder framework hands each incoming call to onTransact.
     */
    abstract class Stub extends Binder implements velnodor.suregna.ble.IBleService {
        /**
         * This interface token is written first into every request and checked by
         * enforceInterface, so it must be identical on both sides.
         */
        private static final String DESCRIPTOR = "velnodor.suregna.ble.IBleService";
        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's position, so start is
         * FIRST_CALL_TRANSACTION and getBleState is FIRST_CALL_TRANSACTION + 5. The Proxy and
         * onTransact must use the same numbers, or calls land on the wrong method.
         */
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_notify = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_acquire = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getBleState = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when the caller and the service share a process.
         */
        public Stub() {this.attachInterface(this, DESCRIPTOR);}

        /**
         * Returns null for a null binder, the object itself when the binder holds a local
         * IBleService, and otherwise a new Proxy that marshals each call, so callers need not know
         * whether the service is remote.
         */
        public static IBleService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof IBleService)) {
                return (IBleService)iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {return this;}

        /**
         * Unpacks one request and writes the reply. Returning true marks the code as handled, and
         * codes not listed here are passed on to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query with the token, without reading anything from data.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_start:
                    // enforceInterface rejects a request whose leading token is not DESCRIPTOR
                    // before any argument is read. After that, the reads must follow the Proxy's
                    // write order.
                    data.enforceInterface(DESCRIPTOR);
                    this.start(data.readString());
                    // writeNoException must come before any result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notify:
                    data.enforceInterface(DESCRIPTOR);
                    this.notify(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_acquire:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.acquire();
                    reply.writeNoException();
                    // The boolean goes over the wire as an int, 1 for true and 0 for false, and
                    // the Proxy turns any non-zero value back into true.
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                case TRANSACTION_release:
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBleState:
                    data.enforceInterface(DESCRIPTOR);
                    int state = this.getBleState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }


        /**
         * On the client side, this class wraps a remote IBinder and turns each method into one
         * synchronous transact call with flags 0, which waits for the reply.
         */
        private static class Proxy implements velnodor.suregna.ble.IBleService {

            private IBinder mRemote;

            Proxy(IBinder remote) {mRemote = remote;}

            /**
             * Returns the remote binder rather than this Proxy, so passing it on hands over the
             * real connection.
             */
            public IBinder asBinder() {return mRemote;}

            public String getInterfaceDescriptor() {return DESCRIPTOR;}


            @Override
            public void start(String address) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    $_data.writeString(address);
                    // transact returns false when the remote side did not handle the code. Only in
                    // that case, and only if a default implementation was registered, is the call
                    // served locally instead.
                    boolean status = mRemote.transact(TRANSACTION_start, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.IBleService.Stub.getDefaultImpl() != null) {
                        velnodor.suregna.ble.IBleService.Stub.getDefaultImpl().start(address);
                        return;
                    }
                    // Rethrows here any exception the remote side recorded in the reply header in
                    // place of writeNoException.
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_stop, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.IBleService.Stub.getDefaultImpl() != null) {
                        velnodor.suregna.ble.IBleService.Stub.getDefaultImpl().stop();
                        return;
                    }
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public void notify(String cmd) throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    $_data.writeString(cmd);
                    boolean status = mRemote.transact(TRANSACTION_notify, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.IBleService.Stub.getDefaultImpl() != null) {
                        velnodor.suregna.ble.IBleService.Stub.getDefaultImpl().notify(cmd);
                        return;
                    }
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public boolean acquire() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_acquire, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.IBleService.Stub.getDefaultImpl() != null) {
                        return velnodor.suregna.ble.IBleService.Stub.getDefaultImpl().acquire();
                    }
                    $_reply.readException();
                    // Any non-zero int reads as true, matching the 1 or 0 written by onTransact.
                    return ($_reply.readInt() != 0);
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_release, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.IBleService.Stub.getDefaultImpl() != null) {
                        velnodor.suregna.ble.IBleService.Stub.getDefaultImpl().release();
                        return;
                    }
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public int getBleState() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getBleState, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.IBleService.Stub.getDefaultImpl() != null) {
                        return velnodor.suregna.ble.IBleService.Stub.getDefaultImpl().getBleState();
                    }
                    $_reply.readException();
                    return ($_reply.readInt());
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            /**
             * This is the process-wide fallback used by every Proxy when transact returns false.
             * It stays null until Stub.setDefaultImpl stores a value.
             */
            public static velnodor.suregna.ble.IBleService sDefaultImpl;
        }

        /**
         * Accepts only the first non-null implementation. It returns true when the implementation
         * is stored, and false when impl is null or one is already set, so a later call can never
         * replace it.
         */
        public static boolean setDefaultImpl(velnodor.suregna.ble.IBleService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static velnodor.suregna.ble.IBleService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }
    /**
     * A no-op implementation: the void methods do nothing, acquire returns false, getBleState
     * returns 0 and asBinder returns null, so it has no Binder of its own and can be given to
     * setDefaultImpl.
     */
    class Default implements velnodor.suregna.ble.IBleService {

        @Override
        public void start(String address) throws RemoteException { }

        @Override
        public void stop() throws RemoteException { }

        @Override
        public void notify(String cmd) throws RemoteException { }

        @Override
        public boolean acquire() throws RemoteException { return false; }

        @Override
        public void release() throws RemoteException { }

        @Override
        public int getBleState() throws RemoteException { return 0; }

        @Override
        public IBinder asBinder() { return null; }

    }
}

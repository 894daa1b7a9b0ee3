/*
 * Defines a four-call Binder contract for a service that is started with a device code, stopped,
 * asked whether it is online and asked for its current device code. Stub.asInterface yields either
 * the local object or a Proxy. A Proxy writes the token and the arguments into a Parcel, and
 * transact carries it to the remote Stub.onTransact. That side reads them in the same order, calls
 * the subclass, and writes back an exception header followed by any result.
 */
package velnodor.suregna.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITcpService extends IInterface {

    void start(String deviceCode) throws RemoteException;

    void stop() throws RemoteException;

    boolean isOnLine() throws RemoteException;

    /**
     * May return null, which passes through writeString and readString unchanged.
     */
    String getDeviceCode() throws RemoteException;


    abstract class Stub extends Binder implements velnodor.suregna.ble.ITcpService {
        /**
         * This token is checked on every request, so changing it on only one side makes
         * enforceInterface reject the other side's calls.
         */
        private static final String DESCRIPTOR = "velnodor.suregna.ble.ITcpService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, with start through
         * getDeviceCode at offsets 0 to 3. The same constants drive both the Proxy and onTransact.
         */
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isOnLine = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDeviceCode = (IBinder.FIRST_CALL_TRANSACTION + 3);


        /**
         * Attaching under DESCRIPTOR lets asInterface return this object directly to callers in
         * the same process.
         */
        public Stub() {this.attachInterface(this, DESCRIPTOR);}

        /**
         * A null binder gives null, and a local ITcpService is returned as it is. Anything else is
         * wrapped in a new Proxy on every call.
         */
        public static ITcpService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof ITcpService)) {
                return (ITcpService)iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {return this;}

        /**
         * Each branch checks the token, reads the arguments in the Proxy's write order, runs the
         * subclass method, and writes the exception header before the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    this.start(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isOnLine:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isOnLine();
                    reply.writeNoException();
                    // The isOnLine result is sent as 1 or 0.
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                case TRANSACTION_getDeviceCode:
                    data.enforceInterface(DESCRIPTOR);
                    String deviceCode = this.getDeviceCode();
                    reply.writeNoException();
                    // Written after writeNoException because the Proxy reads the header first and
                    // then the string.
                    reply.writeString(deviceCode);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }


        /**
         * Marshals every call synchronously, with flags 0, through the one IBinder it holds.
         */
        private static class Proxy implements velnodor.suregna.ble.ITcpService {

            private IBinder mRemote;

            Proxy(IBinder remote) {mRemote = remote;}

            public IBinder asBinder() {return mRemote;}

            public String getInterfaceDescriptor() {return DESCRIPTOR;}


            @Override
            public void start(String deviceCode) throws RemoteException {
                // The pooled Parcels are returned in finally on every path, including the early
                // return to the default implementation and any thrown exception.
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    $_data.writeString(deviceCode);
                    // A false status means the code was not handled remotely. With a registered
                    // default the call is redirected there; otherwise execution falls through to
                    // readException.
                    boolean status = mRemote.transact(TRANSACTION_start, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl() != null) {
                        velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl().start(deviceCode);
                        return;
                    }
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
                    if (!status && velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl() != null) {
                        velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl().stop();
                        return;
                    }
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public boolean isOnLine() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_isOnLine, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl() != null) {
                        return velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl().isOnLine();
                    }
                    $_reply.readException();
                    // Non-zero is read as true.
                    return ($_reply.readInt() != 0);
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public String getDeviceCode() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getDeviceCode, $_data, $_reply, 0);
                    if (!status && velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl() != null) {
                        return velnodor.suregna.ble.ITcpService.Stub.getDefaultImpl().getDeviceCode();
                    }
                    $_reply.readException();
                    return ($_reply.readString());
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            /**
             * This is the shared fallback for all ITcpService Proxies, and it is null until
             * setDefaultImpl stores one.
             */
            public static velnodor.suregna.ble.ITcpService sDefaultImpl;
        }

        /**
         * The first non-null value wins: it returns false and keeps the existing value when impl
         * is null or one is already stored.
         */
        public static boolean setDefaultImpl(velnodor.suregna.ble.ITcpService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static velnodor.suregna.ble.ITcpService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }
    /**
     * An inert implementation that returns false, null and a null binder, suitable as the fallback
     * given to setDefaultImpl.
     */
    class Default implements velnodor.suregna.ble.ITcpService {


        @Override
        public void start(String deviceCode) throws RemoteException { }

        @Override
        public void stop() throws RemoteException { }

        @Override
        public boolean isOnLine() throws RemoteException { return false; }

        @Override
        public String getDeviceCode() throws RemoteException { return null; }

        @Override
        public IBinder asBinder() { return null; }

    }
}

/*
 * Defines a binder interface for a test manager and the two halves that carry its calls between
 * processes. A caller gets an object from Stub.asInterface: the local implementation when the
 * binder is in the same process, otherwise a Proxy. The Proxy writes the interface token and any
 * listener binder into a parcel and sends it with a transaction code. Stub.onTransact checks the
 * token, calls the matching method on the implementation and writes back an exception marker and
 * any result. Both sides must use the same codes and the same read and write order for each
 * method.
 */
package velnodor.suregna.test;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITestManagerService extends IInterface {
    boolean startTest() throws RemoteException;

    boolean stop() throws RemoteException;

    boolean startTimer() throws RemoteException;

    int getTestStatus() throws RemoteException;

    void setOnTimerListener(IOnTimer onTimer) throws RemoteException;

    void setOnImageDownload(IOnBleDownload onImageDownload) throws RemoteException;

    abstract class Stub extends Binder implements velnodor.suregna.test.ITestManagerService {
        /**
         * Written first into every request and checked by enforceInterface, so a parcel meant for
         * another interface is rejected before any method runs.
         */
        private static final String DESCRIPTOR = "velnodor.suregna.test.ITestManagerService";
        /**
         * The codes are numbered from FIRST_CALL_TRANSACTION in the order of the methods; Proxy
         * and onTransact share these constants, so reordering them on only one side sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_startTest = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startTimer = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getTestStatus = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setOnTimerListener = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setOnImageDownload = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it and skip the Proxy within the same process.
         */
        public Stub() {this.attachInterface(this, DESCRIPTOR);}

        public static ITestManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof ITestManagerService)) {
                return (ITestManagerService)iInterface;
            }
            // A binder from another process has no local interface, so every call on the result
            // goes through transact.
            return new Proxy(binder);
        }

        public IBinder asBinder() {return this;}

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor and reads no token,
                // unlike the method codes below.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startTest:
                    data.enforceInterface(DESCRIPTOR);
                    boolean startTestResult = this.startTest();
                    reply.writeNoException();
                    // Booleans go over the wire as an int, 1 or 0, and the Proxy reads any
                    // non-zero value back as true.
                    reply.writeInt(((startTestResult) ? 1 : 0));
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    boolean stopResult = this.stop();
                    reply.writeNoException();
                    reply.writeInt(((stopResult) ? 1 : 0));
                    return true;
                case TRANSACTION_startTimer:
                    data.enforceInterface(DESCRIPTOR);
                    boolean startTimerResult = this.startTimer();
                    reply.writeNoException();
                    reply.writeInt(((startTimerResult) ? 1 : 0));
                    return true;
                case TRANSACTION_getTestStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int getTestStatusResult = this.getTestStatus();
                    reply.writeNoException();
                    reply.writeInt(getTestStatusResult);
                    return true;
                case TRANSACTION_setOnTimerListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a raw binder and is wrapped again as an IOnTimer, so
                    // the implementation receives a callback it can call across processes.
                    this.setOnTimerListener(IOnTimer.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setOnImageDownload:
                    data.enforceInterface(DESCRIPTOR);
                    this.setOnImageDownload(IOnBleDownload.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's own handling instead of being claimed here.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements velnodor.suregna.test.ITestManagerService {
            /**
             * The remote binder every call is sent through; asBinder returns it, not the Proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {mRemote = remote;}

            public IBinder asBinder() {return mRemote;}

            @Override
            public boolean startTest() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call, so transact waits and the reply holds the
                    // remote result.
                    mRemote.transact(TRANSACTION_startTest, $_data, $_reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply, and it has
                    // to come before reading the result so the result is read from the right
                    // place.
                    $_reply.readException();
                    return ($_reply.readInt() != 0);
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public boolean stop() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, $_data, $_reply, 0);
                    $_reply.readException();
                    return ($_reply.readInt() != 0);
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public boolean startTimer() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_startTimer, $_data, $_reply, 0);
                    $_reply.readException();
                    return ($_reply.readInt() != 0);
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public int getTestStatus() throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTestStatus, $_data, $_reply, 0);
                    $_reply.readException();
                    return ($_reply.readInt());
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public void setOnTimerListener(IOnTimer onTimer) throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, so the remote side can be asked to
                    // drop its callback.
                    $_data.writeStrongBinder(((onTimer != null)) ? (onTimer.asBinder()) : (null));
                    mRemote.transact(TRANSACTION_setOnTimerListener, $_data, $_reply, 0);
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }

            @Override
            public void setOnImageDownload(IOnBleDownload onImageDownload) throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    $_data.writeStrongBinder(((onImageDownload != null)) ? (onImageDownload.asBinder()) : (null));
                    mRemote.transact(TRANSACTION_setOnImageDownload, $_data, $_reply, 0);
                    $_reply.readException();
                } finally {
                    $_reply.recycle();
                    $_data.recycle();
                }
            }
        }
    }
}

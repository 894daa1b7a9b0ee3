/*
 * Binder IPC contract that passes a minute and second pair across processes. An implementer
 * subclasses Stub and writes onTimeChange, and onTransact unpacks each incoming parcel into that
 * call. asInterface returns the local Stub when the binder is in the same process, and otherwise a
 * Proxy that writes both ints and transacts synchronously. Proxy writes the two values and
 * onTransact reads them in the same order.
 */
package velnodor.suregna.test;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnTimer extends IInterface {
    void onTimeChange(int minute, int second) throws RemoteException;

    abstract class Stub extends Binder implements velnodor.suregna.test.IOnTimer {
        /**
         * Must match on both sides: Proxy writes it as the token and enforceInterface rejects a
         * parcel carrying any other value.
         */
        private static final String DESCRIPTOR = "velnodor.suregna.test.IOnTimer";
        static final int TRANSACTION_onTimeChange = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {this.attachInterface(this, DESCRIPTOR);}

        public static IOnTimer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A binder in the same process is used directly, with no marshalling.
            if (iInterface != null && (iInterface instanceof IOnTimer)) {
                return (IOnTimer)iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {return this;}

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onTimeChange:
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel reads must follow Proxy's write order, minute then second; for
                    // example, 2 and 30 arrive as onTimeChange(2, 30).
                    int minute = data.readInt();
                    this.onTimeChange(minute, data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements velnodor.suregna.test.IOnTimer {
            private IBinder mRemote;

            Proxy(IBinder remote) {mRemote = remote;}

            public IBinder asBinder() {return mRemote;}

            @Override
            public void onTimeChange(int minute, int second) throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    $_data.writeInt(minute);
                    $_data.writeInt(second);
                    // A blocking call; if the remote side threw, readException rethrows it here.
                    mRemote.transact(TRANSACTION_onTimeChange, $_data, $_reply, 0);
                    $_reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool whether or not the
                    // transaction succeeds.
                    $_reply.recycle();
                    $_data.recycle();
                }
            }
        }
    }
}

/*
 * Binder IPC contract that passes one integer progress value across processes. Stub is the
 * receiving side: an implementer subclasses it and writes onPrecent, and onTransact unpacks
 * incoming parcels into that call. asInterface turns an IBinder into a usable callback. It returns
 * the Stub itself when the binder lives in the same process, and otherwise a Proxy that writes the
 * int into a parcel and makes a blocking transaction.
 */
package velnodor.suregna.test;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnBleDownload extends IInterface {
    void onPrecent(int precent) throws RemoteException;

    abstract class Stub extends Binder implements velnodor.suregna.test.IOnBleDownload {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both sides must use this same string.
         */
        private static final String DESCRIPTOR = "velnodor.suregna.test.IOnBleDownload";
        static final int TRANSACTION_onPrecent = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {this.attachInterface(this, DESCRIPTOR);}

        public static IOnBleDownload asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the local object is returned directly and no parcels are used.
            if (iInterface != null && (iInterface instanceof IOnBleDownload)) {
                return (IOnBleDownload)iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {return this;}

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION lets a caller ask which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPrecent:
                    data.enforceInterface(DESCRIPTOR);
                    this.onPrecent(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements velnodor.suregna.test.IOnBleDownload {
            private IBinder mRemote;

            Proxy(IBinder remote) {mRemote = remote;}

            public IBinder asBinder() {return mRemote;}

            @Override
            public void onPrecent(int precent) throws RemoteException {
                Parcel $_data = Parcel.obtain();
                Parcel $_reply = Parcel.obtain();
                try {
                    $_data.writeInterfaceToken(DESCRIPTOR);
                    $_data.writeInt(precent);
                    // Flags 0 makes this a blocking two-way call, and readException rethrows any
                    // exception the remote side wrote into the reply.
                    mRemote.transact(TRANSACTION_onPrecent, $_data, $_reply, 0);
                    $_reply.readException();
                } finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    $_reply.recycle();
                    $_data.recycle();
                }
            }
        }
    }
}

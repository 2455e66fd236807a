/*
 * Carries connection-state notifications across a Binder boundary. On the sending side, the Proxy
 * writes a ConnectionState into a Parcel after an interface token and an int presence flag. It
 * sends this as a one-way transaction with code 1. On the receiving side, the Stub checks the
 * token, rebuilds the state or null, and passes it to stateChanged.
 */
package com.lanlevio.basevpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanlevio.basevpn.state.ConnectionState;

public interface IConnectionStateListener extends IInterface {
    abstract class Stub extends Binder implements IConnectionStateListener {
        @Override
        public final IBinder asBinder() {
            return this;
        }

        public final static String DESCRIPTOR = "com.lanlevio.basevpn.IConnectionStateListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process queryLocalInterface lookup
            // with that descriptor returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case Binder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag written by Proxy.stateChanged: 0 means null was
                    // sent, and any other value means the ConnectionState's fields follow for its
                    // CREATOR to read.
                    ConnectionState state = data.readInt() != 0
                            ? (ConnectionState) ConnectionState.CREATOR.createFromParcel(data)
                            : null;
                    stateChanged(state);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static final class Proxy implements IConnectionStateListener {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public final IBinder asBinder() {
                return remote;
            }
            @Override
            public final void stateChanged(ConnectionState state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (state != null) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way with no reply parcel, so the caller does not wait for stateChanged
                    // to run and gets back no exception thrown by the receiver.
                    remote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void stateChanged(ConnectionState state) throws RemoteException;
}

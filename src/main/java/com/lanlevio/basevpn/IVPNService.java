/*
 * Defines the remote control surface of a VPN service over Binder: starting, stopping, and adding
 * or removing a connection-state listener. Each Proxy method writes the interface token, plus a
 * listener binder where one is needed, and transacts with one of four codes. The Stub's onTransact
 * checks the token and calls the abstract method matching that code. Only stopVPN blocks and
 * carries a reply parcel. The other three calls are one-way, so their callers neither wait nor see
 * exceptions thrown by the service.
 */
package com.lanlevio.basevpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVPNService extends IInterface {
    abstract class Stub extends Binder implements IVPNService {
        public final static String DESCRIPTOR = "com.lanlevio.basevpn.IVPNService";
        public Stub() {
           
        }
        /**
         * Both Stub and Proxy switch on these same constants, so each code must map to the same
         * method on both sides.
         */
        public final static int TRANSACTION_start = FIRST_CALL_TRANSACTION;
        public final static int TRANSACTION_stop = FIRST_CALL_TRANSACTION + 1;
        public final static int TRANSACTION_registerCallback = FIRST_CALL_TRANSACTION + 2;
        public final static int TRANSACTION_unregisterCallback = FIRST_CALL_TRANSACTION + 3;

        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    startVPN();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    stopVPN();
                    // Only stop writes this, because it is the one two-way call; Proxy.stopVPN
                    // reads it back with readException, and the one-way callers read no reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each call wraps the incoming binder in a new Proxy, and Proxy does not
                    // override equals. Registering and later unregistering the same listener
                    // therefore hands the implementation two distinct objects, which can only be
                    // matched through asBinder().
                    registerCallback(listener(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(listener(data.readStrongBinder()));
                    return true;
                }
            }
            // Codes outside the four handled here, including INTERFACE_TRANSACTION, go to Binder's
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }

        // A listener arrives as a strong binder, null when null was sent.
        private static IConnectionStateListener listener(IBinder binder) {
            return binder != null ? new IConnectionStateListener.Stub.Proxy(binder) : null;
        }
     

        public static final class Proxy implements IVPNService {
            public IBinder remote;
            public Proxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public final IBinder asBinder() {
                return remote;
            }
            @Override
            public final void startVPN() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_start, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void stopVPN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this call block until the service's onTransact returns.
                    // readException then rethrows any exception the service reported, or returns
                    // normally after writeNoException.
                    remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public final void registerCallback(IConnectionStateListener cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub's listener() turns
                    // back into null.
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(TRANSACTION_registerCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            @Override
            public final void unregisterCallback(IConnectionStateListener cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(TRANSACTION_unregisterCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void startVPN() throws RemoteException;
    void stopVPN() throws RemoteException;
    void registerCallback(IConnectionStateListener cb) throws RemoteException;
    void unregisterCallback(IConnectionStateListener cb) throws RemoteException;
}

/*
 * Google Play's in-app billing (API v3) service interface, written by hand in the form the AIDL
 * tool generates (Stub, Proxy). Only the calls the app makes are declared; their transaction codes
 * follow their places in Google's interface (isBillingSupported 1st, getBuyIntent 3rd,
 * getPurchases 4th). No service comes with the app: see UnpaidBillingService.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, else a proxy that calls it
         * through the binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBillingSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getBuyIntent(data.readInt(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getPurchases(data.readInt(), data.readString(), data.readString(),
                            data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                default:
                    // Only three call codes are dispatched here. The codes that Google's full
                    // interface gives its other calls (FIRST_CALL_TRANSACTION + 1, and + 4
                    // onwards) fall through to Binder.onTransact. For such codes that method
                    // returns false, so a client built on the full interface gets no answer to
                    // them. The real generated Stub would run the matching method instead.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static void writeBundle(Parcel reply, Bundle bundle) {
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        private static Bundle readBundle(Parcel reply) {
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    remote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);
                    remote.transact(TRANSACTION_getPurchases, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Client-side implementation of ISdkService for a binder in another process. Every getter follows
 * one pattern: obtain request and reply parcels, write the interface token, transact with the
 * getter's code, rethrow any remote exception, read the result, and recycle both parcels in
 * finally. The codes must match the cases in ISdkService.Stub.onTransact.
 */
package app.eldalia.sdk.external;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SdkServiceProxy implements ISdkService {
    /**
     * The binder received in onServiceConnected. asBinder returns this same object, which is what
     * makes the proxy usable as an IInterface.
     */
    public final IBinder remote;

    public SdkServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getDeviceId() throws RemoteException {
        // Parcels come from a pool, so both are returned with recycle in finally, even when
        // transact or readException throws; skipping that would leak pooled parcels.
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The receiving side checks this token with enforceInterface before the getter runs.
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // Code 2 selects getDeviceId in the stub's switch. Flags of 0 make the call wait for
            // the reply, since a one-way call would leave the reply empty.
            this.remote.transact(2, parcel, reply, 0);
            // Reads the header the stub writes with writeNoException. If the remote side reported
            // an exception instead, it is rethrown here and readString is never reached.
            reply.readException();
            // readString may return null, for example when the remote getter returned null.
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getDeviceSerial() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            this.remote.transact(3, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getDeviceTitle() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // transact throws RemoteException, for example DeadObjectException once the service
            // process has died, before anything is read from reply.
            this.remote.transact(4, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String[] getDeviceTags() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // Code 5 returns an array, so the reply is read with createStringArray to match the
            // stub's writeStringArray; a null array comes back as null.
            this.remote.transact(5, parcel, reply, 0);
            reply.readException();
            return reply.createStringArray();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getOrgId() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            this.remote.transact(6, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getOrgTitle() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            this.remote.transact(7, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getOrgSlug() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // The organization values all share one shape: a single string read after the
            // exception header.
            this.remote.transact(8, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getMacAddressFixed() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            this.remote.transact(9, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getMacAddressRandom() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            this.remote.transact(10, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getIsAuthenticated() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // The authentication flag is read with readString, matching the stub, which writes it
            // as a String rather than a boolean.
            this.remote.transact(11, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getAccessToken() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // Token strings travel as plain parcel strings; the proxy does nothing beyond the
            // remote exception check.
            this.remote.transact(12, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getRefreshToken() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            this.remote.transact(13, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getExpiresDateUtc() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // The expiry comes back as a String exactly as the service sends it; any parsing is
            // left to the caller.
            this.remote.transact(14, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getIsInitialized() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // Code 16 maps to getIsInitialized in the stub's switch, so the two numbers must be
            // changed together.
            this.remote.transact(16, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }

    @Override
    @SuppressWarnings("RemoteException")
    public final String getFingerprint() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(ISdkService.DESCRIPTOR);
            // Like every other getter here, this blocks the calling thread until the remote
            // service replies, so a call from the main thread waits on the other process.
            this.remote.transact(17, parcel, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            parcel.recycle();
        }
    }
}

package com.google.android.gms.internal.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxies: builds request parcels and sends transactions to the remote binder.
 */
public class a implements IInterface {
    private final String b;
    private final IBinder a_4;

    protected a(IBinder iBinder, String str) {
        this.a_4 = iBinder;
        this.b = str;
    }

    @Override
    public IBinder asBinder() {
        return this.a_4;
    }

    protected void c(int descriptor, Parcel data) throws RemoteException {
        try {
            // One-way call: no reply parcel and no wait, so remote exceptions cannot be reported
            // back.
            a_4.transact(descriptor, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    protected void b(int descriptor, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            a_4.transact(descriptor, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected Parcel a(int descriptor, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            a_4.transact(descriptor, data, reply, 0);
            reply.readException();
        } catch(RuntimeException e) {
            // A RuntimeException from readException means no reply is returned, so it is recycled
            // here; on success the caller owns and must recycle the reply.
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is always recycled, even on failure, so callers must not reuse it
            // after this call.
            data.recycle();
        }
        return reply;
    }

    protected Parcel s() {
        Parcel parcel = Parcel.obtain();
        // Every request starts with the interface token so the remote side can check it.
        parcel.writeInterfaceToken(this.b);
        return parcel;
    }
}

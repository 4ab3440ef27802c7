/*
 * Wraps a remote IBinder and sends numbered transactions to it. s() starts a request parcel
 * stamped with the descriptor token. c sends that parcel one-way, b waits and rethrows any remote
 * exception, and a hands the reply back to the caller. All three send methods recycle the request
 * parcel.
 */
package com.google.android.gms.internal.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxies: builds request parcels and sends transactions to the remote binder.
 */
public class a implements IInterface {
    private final String descriptor;
    private final IBinder remote;

    protected a(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected void c(int code, Parcel data) throws RemoteException {
        try {
            // One-way call with no reply parcel, so it returns without waiting for the remote
            // side.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    protected void b(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The caller owns the returned reply and must recycle it. A RuntimeException from
     * readException recycles the reply before rethrowing.
     */
    protected Parcel a(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch(RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected Parcel s() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }
}

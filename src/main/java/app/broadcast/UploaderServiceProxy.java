/*
 * Client-side binder proxy for UploaderService2. Each call writes the interface token and its
 * arguments into a pooled Parcel, transacts on remote synchronously, and lets reply.readException
 * rethrow any exception the service reported. Both Parcels are recycled in finally, even when the
 * call throws.
 */
package app.broadcast;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;

public final class UploaderServiceProxy implements UploaderService2 {
    /**
     * Must be set before any call; asBinder returns it as is.
     */
    public IBinder remote;

    @Override
    public final void uploadActivity(String filePath, Accounts accounts, int type, String name, boolean flag, int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.fenmeno.cycling.service.IUploaderService");
            data.writeString(filePath);
            // Non-null marker that binder readers expect before a Parcelable; a null accounts
            // throws NullPointerException at writeToParcel instead of being sent as null.
            data.writeInt(1);
            accounts.writeToParcel(data, 0);
            data.writeInt(type);
            data.writeString(name);
            data.writeInt(flag ? 1 : 0);
            data.writeInt(value);
            // The receiving side dispatches on this code, here FIRST_CALL_TRANSACTION + 1 against
            // plain FIRST_CALL_TRANSACTION for the appendix call, so the two must not be swapped.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void uploadActivityWithAppendix(String filePath, Accounts accounts, int type, String name, boolean flag, Appendix appendix) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.fenmeno.cycling.service.IUploaderService");
            data.writeString(filePath);
            data.writeInt(1);
            accounts.writeToParcel(data, 0);
            data.writeInt(type);
            data.writeString(name);
            data.writeInt(flag ? 1 : 0);
            data.writeInt(1);
            appendix.writeToParcel(data, 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}

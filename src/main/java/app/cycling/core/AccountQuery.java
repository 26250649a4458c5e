/*
 * Holds one upload request of type, payload and flags that a service runs through invoke, which
 * reads the stored accounts and whether the units setting equals 1 and passes all of them to
 * uploadActivity. Either constructor fills the request, and set later overwrites every field.
 */
package app.cycling.core;

import android.os.RemoteException;

import com.fenmeno.cycling.type.Accounts;

import app.trip2.AppPreferences;
import app.trip2.SettingsStore;
import app.broadcast.UploaderService2;
import app.broadcast.ServiceTask;

public final class AccountQuery implements ServiceTask
{
    public int type;
    public Object payload;
    public int flags;

    public AccountQuery(int type, int index, int flags) {
        this.type = type;
        // index must lie within CodeType.values, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        this.payload = app.calendar.CodeType.values[index];
        this.flags = flags;
    }

    @Override
    public final void invoke(final UploaderService2 uploaderService2) throws RemoteException {
        final Accounts accounts = AppPreferences.INSTANCE.getAccounts();
        final boolean equals = SettingsStore.INSTANCE.getUnits() == 1;
        final int type = this.type;
        uploaderService2.uploadActivity((String)this.payload, accounts, type, null, equals, this.flags);
    }

    public void set(final int type, final int flags, final String payload) {
        this.type = type;
        this.flags = flags;
        this.payload = payload;
    }

    public AccountQuery() {
    }

}

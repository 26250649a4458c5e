/*
 * Declares two binder upload calls that take a file path, accounts, type, name and flag, ending
 * with either an int or an Appendix.
 */
package app.broadcast;

import android.os.IInterface;
import android.os.RemoteException;

import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;

public interface UploaderService2 extends IInterface {
    void uploadActivity(String path, Accounts accounts, int type, String name, boolean flag, int value) throws RemoteException;

    void uploadActivityWithAppendix(String path, Accounts accounts, int type, String name, boolean flag, Appendix appendix) throws RemoteException;
}

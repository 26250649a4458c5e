/*
 * Binder for the uploader interface: onTransact unpacks two call codes in the order the caller
 * wrote them and hands them to uploadActivity or uploadActivityWithAppendix. Each upload throws
 * when no service is set, and it starts a new thread only when the calling pid is this process's
 * own; other callers get a normal return with nothing started. The service field also drives
 * isBinderAlive, pingBinder and unlinkToDeath.
 */
package app.broadcast;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;

/**
 * Binder stub for the uploader service interface.
 * Uploads are only started for calls coming from the same process.
 */
public final class UploaderStub extends Binder implements UploaderService2 {

	public static final int baseCode = 0;
	
	/**
	 * Null means detached: uploads then throw IllegalStateException and the liveness checks return
	 * false.
	 */
	public UploaderService service;
	public DeathRecipient deathRecipient;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean isBinderAlive() {
        return service != null;
    }

    @Override
    public final void linkToDeath( DeathRecipient delegate, int unused ) {
    	// Only stores the recipient; the flags argument is ignored.
    	deathRecipient = delegate;
    }

    @Override
    public final boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
    	
        // Only call codes are checked against the descriptor token, and enforceInterface throws
        // SecurityException on a mismatch.
        if( code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION ) {
            data.enforceInterface( "com.fenmeno.cycling.service.IUploaderService" );
        }

        switch(code) {
	        case INTERFACE_TRANSACTION:
	        	reply.writeString( "com.fenmeno.cycling.service.IUploaderService" );
	        	return true;
	        	
	        // Reads must follow the writer's order: a path, a presence flag with Accounts, an int,
	        // a string, a boolean sent as an int, then the app type int.
	        case FIRST_CALL_TRANSACTION + 1:
	        	String s = data.readString();
	        	Accounts tm;
		        if ( data.readInt() != 0 ) {
		            tm = (Accounts) Accounts.CREATOR.createFromParcel( data );
		        } else {
		            tm = null;
		        }
		        int i = data.readInt();
		        String str = data.readString();
		        int _arg5 = data.readInt();
		        this.uploadActivity( s, tm, i, str, (_arg5 == 0) ? false : true, data.readInt() );
		        reply.writeNoException();
		    	return true;
		    	
	       // Same order as above, except that the last value is a presence flag followed by an
	       // Appendix.
	       case FIRST_CALL_TRANSACTION:
	        	String s2 = data.readString();
	        	Accounts tm2;
		        if ( data.readInt() != 0 ) {
		            tm2 = (Accounts) Accounts.CREATOR.createFromParcel( data );
		        } else {
		            tm2 = null;
		        }
		        Appendix appendix;
		        int j = data.readInt();
		        String str2 = data.readString();
		        boolean _arg4 = data.readInt() != 0;
		        if ( data.readInt() != 0 ) {
		        	appendix = (Appendix) Appendix.CREATOR.createFromParcel( data );
		        } else {
		        	appendix = null;
		        }
		        this.uploadActivityWithAppendix( s2, tm2, j, str2, _arg4, appendix );
		        reply.writeNoException();
		    	return true;
        }
        
		// Any other code goes to the Binder default handling.
		return super.onTransact( code, data, reply, flags );
		
	}

    @Override
    public final boolean pingBinder() {
        return isBinderAlive();
    }

    /**
     * Clears whatever recipient is stored, whichever one is passed, and returns false once
     * detached.
     */
    @Override
    public final boolean unlinkToDeath( DeathRecipient delegate, int unused ) {
        if (!isBinderAlive()) {
            return false;
        }
        deathRecipient = null;
        return true;
    }
    
    @Override
    public final void uploadActivity(
    		String olPath, Accounts authSpec, int targetFlags, 
    		String entry0Path, boolean checkData, int app_type ) {
    	
		if (service == null) {
			throw new IllegalStateException( "uploader service has been detached!" );
		}
		
		// For a call made directly within the same process, getCallingPid returns this process's
		// own pid, so the check passes.
		boolean isCallerLocal = android.os.Process.myPid() == Binder.getCallingPid();
		if ( isCallerLocal ) {
			final UploaderService uploaderService = service;
			final int[] acceptedCodes = UploaderService.acceptedCodes;
			
			Thread uploadThread = new Thread(
						new UploadTask2( uploaderService, olPath, authSpec, targetFlags, entry0Path, checkData, app_type ) );
			uploadThread.start();
		}
	}
 
    @Override
    public final void uploadActivityWithAppendix(
    		String olPath, Accounts authSpec, int targetFlags, 
    		String entry0Path, boolean checkData, Appendix appendix ) {
    	
		if ( service == null ) {
			throw new IllegalStateException( "uploader service has been detached!" );
		}
		
		boolean isCallerLocal = android.os.Process.myPid() == Binder.getCallingPid();
		if ( isCallerLocal ) {
			// The cancelled flag is cleared before the upload thread starts; uploadActivity does
			// not clear it.
			service.cancelled = false;
			
			Thread uploadThread = new Thread(
						new UploadTask( service, olPath, authSpec, targetFlags, entry0Path, checkData, appendix ) );
			uploadThread.start();
		}
	}
}

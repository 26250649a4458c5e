/*
 * Uploads one activity with its Appendix summary once the uploader service is ready. The call
 * passes the stored accounts, the label, index and source, and whether the unit setting equals 1.
 * Both kind branches make the same call, and the accounts and units are read at upload time rather
 * than at construction.
 */
package app.trip2;

import android.os.RemoteException;

import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;

import app.broadcast.UploaderCallback;
import app.broadcast.UploaderService2;

public final class TripUploader implements UploaderCallback
{
	public final String source;
	public final int kind;
	public final int index;
	public final String label;
	public final Appendix summary;

	public TripUploader(String label, int index, String source, Appendix summary, int i)
	{
		this.kind = i;
		this.label = label;
		this.index = index;
		this.source = source;
		this.summary = summary;

	}

	@Override
	public void onUploaderReady(UploaderService2 uploaderService) throws RemoteException
	{
		switch (kind) {
		case 0:
			{
				Accounts accounts = AppPreferences.INSTANCE.getAccounts();
				// z is true only when getUnits() returns exactly 1.
				boolean z = SettingsStore.INSTANCE.getUnits() == 1;
				uploaderService.uploadActivityWithAppendix(label, accounts, index, source, z, summary);
				return;
			}
		default:
			{
				Accounts accounts = AppPreferences.INSTANCE.getAccounts();
				boolean z = SettingsStore.INSTANCE.getUnits() == 1;
				uploaderService.uploadActivityWithAppendix(label, accounts, index, source, z, summary);
				return;
			}
		}
	}
}

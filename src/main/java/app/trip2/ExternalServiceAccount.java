package app.trip2;

import android.content.Context;

import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.compat.LoaderManagerDelegate;
import app.intent.Utils;

import com.fenmeno.cycling.etc.XmlParser;

/**
 * Account settings for an external service, kept in AppPreferences.INSTANCE.prefs.
 */
public final class ExternalServiceAccount
extends BaseController
{
	public ActivityHolder activity2;
	
	// The account is stored encoded; a value that does not decode is returned as stored.
	public static String getStravaAccount
	()
	{
		String source = AppPreferences.INSTANCE.prefs.getString ("strava_account", null);
		String account = XmlParser.convertToText (source);
		
		if (account == null)
		{
			account = source;
		}
		
		return account;
	}
	
	public static void setTrainingPeaksAvailability
	(boolean value)
	{
		// Stored under "tp_availability".
		Utils.saveBoolean (AppPreferences.INSTANCE.prefs, "tp_availability", value);
	}
	
	public ExternalServiceAccount
	(Context context, LoaderManagerDelegate loaderManager, ServiceBinding taskRunner, SensorStore sensorStore)
	{
		super (context, loaderManager, taskRunner, sensorStore);
	}
	
	/**
	 * There is nothing to update on refresh.
	 */
	@Override
	public final void refresh ()
	{
	}
}

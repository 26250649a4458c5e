/*
 * Implements TripStore by passing trip saving, deletion, naming, listing and temp-file listing to
 * the shared TripFileStore. buildFileName, getTrackName and getStatistics return null, and refresh
 * and clearCache do nothing. getTripPath builds its own path under the files directory of
 * context4. The constructor here passes its arguments only to BaseController and does not assign
 * context4, so context4 must be set before getTripPath runs.
 */
package app.trip2;

import android.content.Context;

import com.fenmeno.cycling.type.TripV3;

import java.io.File;

import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.broadcast.UploaderServiceConnection;
import app.compat.LoaderManagerDelegate;
import app.intent.Utils;
import app.sensor.DeviceSettings;

public final class EmptyTripRepository extends BaseController implements TripStore
{
	public Context context4;
	public UploaderServiceConnection store3;
	public SensorStore eventBus;
	public ActivityHolder activityHolder;
	public LoaderManagerDelegate loaderManager;

	@Override
	public String buildFileName(long timestamp, char category, boolean encrypted, FileKind fileKind)
	{
		return null;
	}

	@Override
	public void saveTrip(TripV3 trip)
	{
		TripFileStore.INSTANCE.saveTrip(trip);
	}

	@Override
	public void deleteTrips(String filename)
	{
		TripFileStore.INSTANCE.deleteTrips(filename);
	}

	@Override
	public String getTrackName(String name)
	{
		return null;
	}

	@Override
	public String getTripFileName(TripV3 trip)
	{
		return TripFileStore.INSTANCE.getTripFileName(trip);
	}

	@Override
	public void loadTripList()
	{
		TripFileStore.INSTANCE.loadTripList();
	}

	@Override
	public String[] listTempFiles(String s, boolean flag)
	{
		return TripFileStore.INSTANCE.listTempFiles(s, flag);
	}

	@Override
	public void refresh()
	{

	}

	@Override
	public void clearCache(String name)
	{

	}

	@Override
	public DeviceSettings getStatistics(String name)
	{

		return null;
	}

	@Override
	public String getTripPath(String s)
	{
		// The trips folder is not created here. For s = "a.trp" the result is the file a.trp
		// inside the folder that Utils.appendFilePath builds from the files directory and
		// "/trips".
		File file = new File(Utils.appendFilePath(context4.getFilesDir(), new StringBuilder(), "/trips"));
		File file1 = new File(file, s);
		return file1.getPath();
	}

	public EmptyTripRepository(Context context, LoaderManagerDelegate loaderManagerDelegate, ServiceBinding serviceBinding, SensorStore sensorStore)
	{
		super(context, loaderManagerDelegate, serviceBinding, sensorStore);
	}
}

/*
 * Acts as the trip store and setting channel. Trip saving, deletion, naming and listing go to
 * TripFileStore. Settings and status requests either go to SettingSender or are queued on
 * dispatcher2 to run once the service is bound. The class also reads and writes its own files
 * under the files directory of context3: trip files in /trips and serialized DeviceSettings in
 * /temp. saveTripWithSummary builds a TripV3 from a recorded file plus an Appendix and writes it
 * as a .trp file. onSuccess and onFailure restart NoticeLoader, which publishes its results by
 * local broadcast. Several interface methods do nothing or return null.
 */
package app.trip2;

import app.broadcast.AndroidCompatHelper;
import android.content.Context;

import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.type.Waypoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.broadcast.UploaderServiceConnection;
import app.compat.LoaderManagerDelegate;
import app.intent.Utils;
import app.sensor.DeviceSettings;
import app.trip.TripUtil;

public final class TripRepository extends BaseController implements SettingsReader, TransferListener, PathSelectionListener, TripStore, ConnectionListener, SettingChannel
{
	/**
	 * Gives the files directory for /trips and /temp and the broadcaster NoticeLoader uses. The
	 * constructor does not assign it, so it must be set before any file method or loader runs.
	 */
	public Context context3;
	public UploaderServiceConnection store2;
	public SensorStore eventBus;
	public ActivityHolder activityHolder;
	/**
	 * Binding on which runWhenBound queues commands for sendExternalDisplay, sendClear2,
	 * sendReset, onDisconnected and onConnected.
	 */
	public ServiceBinding dispatcher2;
	/**
	 * Used to restart NoticeLoader in onSuccess and onFailure, and passed to sendLoaderId when a
	 * load finishes.
	 */
	public LoaderManagerDelegate loaderManager;

	public TripRepository(Context context, LoaderManagerDelegate loaderManagerdelegate, ServiceBinding servicebinding, SensorStore sensorstore)
	{
		super(context, loaderManagerdelegate, servicebinding, sensorstore);
	}

	/**
	 * The base name of a trip's files for its start time: the UTC time as yyyyMMddHHmmss and the
	 * plain-trip flag '0', as TripManager.buildFileName names them.
	 */
	public static String fileNameFor(long startTime)
	{
		return TripUtil.formatTimestampWithSuffix(Calendar.getInstance(TimeZone.getTimeZone("UTC")), startTime, (char) 0, false);
	}

	/**
	 * Moves the file at path s into /trips under the name s1, creating the folder first if needed.
	 * The result of renameTo and any exception are ignored, so a failed move is not reported.
	 */
	public void moveTripFile(String s, String s1)
	{
		File file = new File(Utils.appendFilePath(context3.getFilesDir(), new StringBuilder(), "/trips"));
		if (!(file.exists()))
			file.mkdirs();
		File file1 = new File(s);
		File file2 = new File(file, s1);
		try {
			file1.renameTo(file2);
		} catch (Exception _ex) {
		}
	}

	/**
	 * Parses ride stats from the recorded file at s, then overwrites the summary fields with start
	 * time l and the values in appendix. The TripV3 is then written with Java serialization to
	 * /trips/s1.trp. If an IOException occurs while opening or parsing s, nothing is written.
	 */
	public void saveTripWithSummary(String s, String s1, long l, int i, Appendix appendix)
	{
		TripV3 tripv3 = new TripV3();
		int j = 0;
		FileInputStream fileinputstream = null;
		FileOutputStream fileoutputstream = null;
		ObjectOutputStream objectoutputstream;
		try {
			File file = new File(s);
			j = TripUtil.readFileType(file);
			fileinputstream = new FileInputStream(file);
			TripUtil.computeRideStats(fileinputstream, j, tripv3, null);
			file.exists();
			fileinputstream.close();
		} catch (IOException _ex) {
			AndroidCompatHelper.closeQuietly(fileinputstream);
			return;
		}

		// Every field set from this point on replaces whatever computeRideStats filled in, so the
		// appendix values take precedence for these fields.
		tripv3.mStartTime = l;
		tripv3.mElapsedTime = appendix.elapsedTime;
		tripv3.mDistance = appendix.distance;
		tripv3.mSpeedMax = appendix.speedMax;
		tripv3.mSpeedAvr = appendix.speedAvr;
		tripv3.mCadenceMax = (int) appendix.cadenceMax;
		tripv3.mCadenceAvr = (int) appendix.cadenceAvr;
		tripv3.mHeartRateMax = (int) appendix.heartRateMax;
		tripv3.mHeartRateAvr = (int) appendix.heartRateAvr;
		tripv3.mPowerMax = (int) appendix.powerMax;
		tripv3.mPowerAvr = (int) appendix.powerAvr;
		tripv3.mAltitude = appendix.altitude;
		tripv3.mCalorie = appendix.calorie;
		// Packs i into the low bits, appendix.flags from bit 8 and extraFlags from bit 24. For
		// example, i = 1, flags = 2 and extraFlags = 3 give 1 | 0x200 | 0x3000000 = 0x3000201. An
		// i wider than 8 bits or flags wider than 16 bits overlaps the next field.
		tripv3.mFlags = (i |
							   (appendix.flags << 8) |
							   (appendix.extraFlags << 24));
		tripv3.mName = appendix.name;
		tripv3.mDi2MaxFdGear = appendix.di2MaxFdGear;
		tripv3.mDi2MaxRdGear = appendix.di2MaxRdGear;
		tripv3.mDi2ChainRingsPattern = appendix.di2ChainRingsPattern;
		tripv3.mDi2SprocketsPattern = appendix.di2SprocketsPattern;
		tripv3.mDi2GearShiftCount = appendix.di2GearShiftCount;
		tripv3.mDi2MajorityFdGear = appendix.di2MajorityFdGear;
		tripv3.mDi2MajorityRdGear = appendix.di2MajorityRdGear;
		File file1 = new File(Utils.appendFilePath(context3.getFilesDir(), new StringBuilder(), "/trips"));
		if (!(file1.exists()))
			file1.mkdirs();
		objectoutputstream = null;
		try {
			// Write errors are only printed. The streams are still closed below, and a partly
			// written .trp file may remain.
			fileoutputstream = new FileOutputStream(new File(file1, s1 + ".trp"));
			objectoutputstream = new ObjectOutputStream(fileoutputstream);
			objectoutputstream.writeObject(tripv3);
			objectoutputstream.flush();
		} catch (IOException ionexception) {
			ionexception.printStackTrace();
		}
		// The object stream is closed before the file stream it wraps.
		if (objectoutputstream != null)
			try {
				objectoutputstream.close();
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		if (fileoutputstream != null)
			try {
				fileoutputstream.close();
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
	}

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
	public void onSuccess()
	{
		// Mode 0 under loader id 6 reloads the trip list and broadcasts the activity summary.
		NoticeLoader loader = new NoticeLoader(this, context3, 0);
		loaderManager.restartLoader(6, null, loader);
	}

	@Override
	public void sendWaypoints(Waypoints waypoints)
	{
		SettingSender.instance.sendWaypoints(waypoints);
	}

	@Override
	public void onProgress(int i)
	{

	}

	@Override
	public void sendScreen(ScreenSetting screenSetting)
	{
	}

	@Override
	public void sendComputerSetting(ComputerSetting computerSetting)
	{
	}

	@Override
	public void sendExternalDisplay(ExternalDisplaySetting externalDisplaySetting)
	{
		// The task carries the setting and the value 1, and it runs once dispatcher2 is bound.
		ExternalDisplaySyncTask action = new ExternalDisplaySyncTask(externalDisplaySetting, 1);
		dispatcher2.runWhenBound(action);
	}

	@Override
	public void sendIdentifier(int i, String str)
	{
	}

	@Override
	public void requestStatus()
	{
		SettingSender.instance.requestStatus();
	}

	@Override
	public void requestCapabilities()
	{
	}

	@Override
	public void sendAccounts(ArrayList list)
	{
	}

	@Override
	public void sendComputerSetting2(ComputerSetting2 computerSetting2)
	{
		SettingSender.instance.sendComputerSetting2(computerSetting2);
	}

	@Override
	public void sendLapScreen(LapScreenSetting lapScreenSetting)
	{
	}

	@Override
	public void onPathSelected(String name)
	{
	}

	@Override
	public String getTrackName(String name)
	{
		// Returns the path of name inside /temp under the files directory. The file does not have
		// to exist, and the folder is not created.
		File filesDir = context3.getFilesDir();
		File file = new File(Utils.appendFilePath(filesDir, new StringBuilder(), "/temp"));
		return new File(file, name).getPath();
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
	public void sendClear()
	{
		SettingSender.instance.sendClear();
	}

	@Override
	public void sendClear2()
	{
		ServiceBinding listener = dispatcher2;
		// Kind 0 makes onServiceReady call setRecording(false), which the service handles as a
		// pause.
		listener.runWhenBound(new JobConfigProvider(0));
	}

	@Override
	public void sendReset()
	{
		ServiceBinding listener = dispatcher2;
		// This task, built with 0x1c, is queued on the same binding and runs once it is bound.
		listener.runWhenBound(new androidx.emoji2.text.c_2(0x1c));
	}

	@Override
	public String[] listTempFiles(String s, boolean flag)
	{
		return TripFileStore.INSTANCE.listTempFiles(s, flag);
	}

	@Override
	public void requestSettings()
	{
	}

	@Override
	public void refresh()
	{

	}

	@Override
	public void requestRefresh()
	{
		SettingSender.instance.requestRefresh();
	}

	@Override
	public void onFailure()
	{
		// Mode 1 under loader id 7 counts unread notices and broadcasts
		// ACTION_PACKET_UNREAD_NOTICES with the count.
		NoticeLoader loader = new NoticeLoader(this, context3, 1);
		loaderManager.restartLoader(7, null, loader);
	}

	@Override
	public void onDisconnected()
	{
		androidx.emoji2.text.c_2 task = new androidx.emoji2.text.c_2(0x1b);
		dispatcher2.runWhenBound(task);
	}

	@Override
	public void onConnected()
	{
		ServiceBinding listener = dispatcher2;
		// Kind 3 falls to the default branch of onServiceReady, which sends the auto-lap setting
		// stored in SettingsStore.
		listener.runWhenBound(new JobConfigProvider(3));
	}

	@Override
	public void clearCache(String name)
	{
		File filesDir = context3.getFilesDir();
		File file = new File(Utils.appendFilePath(filesDir, new StringBuilder(), "/temp"));
		File file1 = new File(file, name);
		// The result of delete is ignored, so removing a file that is not there does nothing.
		file1.delete();

	}

	/**
	 * Deserializes a DeviceSettings from /temp/name. IO and class-lookup errors are printed and
	 * null is returned, so callers must handle null. An object of another type throws
	 * ClassCastException.
	 */
	@Override
	public DeviceSettings getStatistics(String name)
	{
		DeviceSettings settings = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		File filesDir = context3.getFilesDir();
		File file = new File(Utils.appendFilePath(filesDir, new StringBuilder(), "/temp"));

		try {
			fis = new FileInputStream(new File(file, name));
			ois = new ObjectInputStream(fis);
			settings = (DeviceSettings) ois.readObject();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ClassNotFoundException cfe) {
			cfe.printStackTrace();
		} finally {
			// Either stream may still be null here if opening failed. ois is closed first because
			// it wraps fis.
			AndroidCompatHelper.closeQuietly(ois);
			AndroidCompatHelper.closeQuietly(fis);
		}

		return settings;
	}

	@Override
	public String getTripPath(String s)
	{
		return TripFileStore.INSTANCE.getTripPath(s);
	}

	/**
	 * Formats the UTC calendar fields of time and appends "0". Month is shifted by one because
	 * Calendar months start at 0, so March (Calendar value 2) is passed as 3.
	 */
	public static String formatTimestamp(long time)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(time);

		return (TripUtil.formatTimestamp(
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND)) + "0");

	}
}

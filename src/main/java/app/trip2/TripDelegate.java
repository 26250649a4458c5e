/*
 * Trip store that forwards saving, deleting, loading the list, file-name and path lookups and
 * temp-file listing to the shared TripFileStore.INSTANCE. buildFileName, getTrackName and
 * getStatistics return null, and refresh and clearCache do nothing. Its context and loader manager
 * are what ActivityLoader uses in mode 0 to hand over the loader and broadcast the overall
 * summary.
 */
package app.trip2;

import android.content.Context;

import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.compat.LoaderManagerDelegate;
import app.sensor.DeviceSettings;

import com.fenmeno.cycling.type.TripV3;

public final class TripDelegate extends BaseController implements TripStore {

    public Context context;
    public LoaderManagerDelegate loaderManager;
    public SensorStore deviceLink;

    public TripDelegate(Context context1, LoaderManagerDelegate loaderManager0, ServiceBinding serviceBinding, SensorStore deviceLink0) {
        super(context1, loaderManager0, serviceBinding, deviceLink0);
        context = context1;
        loaderManager = loaderManager0;
        deviceLink = deviceLink0;
    }

    @Override
    public final String buildFileName(long timestamp, char c, boolean z, FileKind formatKind) {
        return null;
    }

    @Override
    public final String getTrackName(String name) {
        return null;
    }

    @Override
    public final void saveTrip(TripV3 trip) {
        TripFileStore.INSTANCE.saveTrip(trip);
    }

    @Override
    public final void deleteTrips(String name) {
        TripFileStore.INSTANCE.deleteTrips(name);
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final String getTripFileName(TripV3 trip) {
        return TripFileStore.INSTANCE.getTripFileName(trip);
    }

    @Override
    public final void loadTripList() {
        TripFileStore.INSTANCE.loadTripList();
    }

    /**
     * Forwards to the store, unlike TripManager's version, which returns null.
     */
    @Override
    public final String[] listTempFiles(String str, boolean z) {
        return TripFileStore.INSTANCE.listTempFiles(str, z);
    }

    @Override
    public final void clearCache(String str) {
    }

    @Override
    public final String getTripPath(String file) {
        return TripFileStore.INSTANCE.getTripPath(file);
    }

    @Override
    public final DeviceSettings getStatistics(String str) {
        return null;
    }
}

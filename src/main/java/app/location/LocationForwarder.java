package app.location;

import android.location.Location;

import app.crash.FileBrowserDialog;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;

/**
 * The callback that LoggerService registers for location updates. Each new location goes to the
 * listener that the holder keeps in its queue slot; with none there, updates are dropped.
 */
public final class LocationForwarder extends LocationCallback {
    public final FileBrowserDialog holder;

    public LocationForwarder(FileBrowserDialog holder) {
        this.holder = holder;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        LocationListener listener = (LocationListener) holder.queue;
        if (listener != null && location != null) {
            listener.onLocationChanged(location);
        }
    }
}

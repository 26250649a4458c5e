package playservices;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's fused location provider, the part of Play services that the location
 * library's client (internal.location.zzbp) asks for fixes on a phone and that isn't there under
 * Robolectric: it passes on the GPS fixes of the host's LocationManager (which a test feeds with
 * ShadowLocationManager.simulateLocation). Registered for every test in robolectric.properties.
 */
@Implements(className = "com.google.android.gms.internal.location.zzbp")
public class FusedLocation {

    private final Map<LocationCallback, LocationListener> forwarders = new HashMap<>();

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener forwarder = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        forwarders.put(callback, forwarder);
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinUpdateIntervalMillis(),
                request.getMinUpdateDistanceMeters(), forwarder, looper);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener forwarder = forwarders.remove(callback);
        if (forwarder != null) {
            locationManager().removeUpdates(forwarder);
        }
        return Tasks.forResult(null);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}

package androidx.activity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The app's own runnable under a shrunk name (not a class of androidx.activity): posted to the
 * map fragment's view, it moves the camera to show the bounds with the given padding in pixels.
 * MapController.fitBounds posts it with kind 4.
 */
public final class e implements Runnable {
    public final GoogleMap map;
    public final LatLngBounds bounds;
    public final int padding;
    public final int kind;

    public e(GoogleMap map, LatLngBounds bounds, int padding, int kind) {
        this.map = map;
        this.bounds = bounds;
        this.padding = padding;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(this.bounds, this.padding));
    }
}

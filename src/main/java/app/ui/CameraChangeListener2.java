package app.ui;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Receives camera position changes.
 */
public interface CameraChangeListener2 {

    /**
     * Called with the map camera's new position whenever it changes.
     */
    void onCameraChange(CameraPosition position);
}

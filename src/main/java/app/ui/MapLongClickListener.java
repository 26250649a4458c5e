/*
 * Handles a long press on the map by checking whether the device is online first. When it is
 * online, it asks the map fragment for its map asynchronously and passes it to a callback. When it
 * is offline, it shows an error dialog built from two message strings.
 */
package app.ui;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenmeno.cycling.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.dialog.SimpleDialogFragment;
import app.trip2.NetworkState;

public final class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
    public final AltitudePresetView view;

    public MapLongClickListener(AltitudePresetView view) {
        this.view = view;
    }

    @Override
    public final void onMapLongClick(LatLng latLng) {
        NetworkState networkState = NetworkState.INSTANCE;
        boolean isConnected;
        // From API 23 the cached connected flag on NetworkState is used; older releases query the
        // ConnectivityManager's active network directly, and a null NetworkInfo counts as offline.
        if (Build.VERSION.SDK_INT >= 23) {
            isConnected = networkState.connected;
        } else {
            NetworkInfo networkInfo = networkState.connectivityManager.getActiveNetworkInfo();
            isConnected = networkInfo != null && networkInfo.isConnected();
        }

        AltitudePresetView self = view;
        Context context = self.getContext();
        if (isConnected) {
            MapController mapController = self.mapController;
            SwitchingCallback callback = new SwitchingCallback(this, 19);
            SupportMapFragment mapFragment = mapController.mapFragment;
            // With no map fragment the press does nothing at all: no map request is made and no
            // error dialog is shown.
            if (mapFragment == null) {
                return;
            }
            mapFragment.getMapAsync(new MapReadyHandler(callback, 3));
        } else {
            // The two message strings are joined directly, with no separator inserted between
            // them.
            String message = context.getString(R.string.mes_api_error)
                    + context.getString(R.string.mes_connection_error);
            // The third argument, which receives a cancel label in the other dialogs here, is
            // null, so only the OK text is supplied.
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                    message,
                    context.getString(R.string.dialog_ok),
                    null
            );
            dialog.showNowIn(self.getContext(), self.dataSource);
        }
    }
}

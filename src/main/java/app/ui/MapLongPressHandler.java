/*
 * On a long press on the map, this shows a non-cancelable AutoPauseDialog over owner.host. It then
 * starts loader 3 with a SettingsLoader carrying the pressed position, using the loader bridge of
 * owner.store cast to BaseController.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import app.dialog.AutoPauseDialog;
import app.compat.LoaderManagerDelegate;
import app.trip2.BaseController;
import app.trip2.SettingsReader;

public final class MapLongPressHandler implements GoogleMap.OnMapLongClickListener {
    public final DestinationPlanView owner;

    public MapLongPressHandler(DestinationPlanView owner) {
        this.owner = owner;
    }

    @Override
    public final void onMapLongClick(LatLng latLng) {
        DestinationPlanView owner = this.owner;
        AutoPauseDialog dialog = new AutoPauseDialog();
        dialog.setCancelable(false);
        dialog.show(owner.getContext(), owner.host);
        LoaderManagerDelegate loaderManager = ((BaseController) (SettingsReader) owner.store).bridge;
        // restartLoader drops any earlier loader with id 3, so only the latest press is loaded.
        loaderManager.restartLoader(3, null, new SettingsLoader(owner, owner.getContext(), latLng, loaderManager, 3));
    }
}

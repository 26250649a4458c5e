package app.app.callback;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.fenmeno.cycling.type.Destination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.compat.LoaderManagerDelegate;
import app.core2.LoaderCallbacks;
import app.dialog.ProgressDialogFragment;
import app.ui.DestinationPlanView;

/**
 * Looks up the places for a search text, or for a contact's address when keyword is null, with
 * the platform Geocoder. Each place with an address becomes a destination marker; a single result
 * is selected at once. A failed lookup shows the navigation API error.
 */
public final class SearchLoaderCallbacks extends LoaderCallbacks {
    public final DestinationPlanView view;
    public final String keyword;
    public final String address;
    public final LoaderManagerDelegate manager;

    public SearchLoaderCallbacks(DestinationPlanView view, Context context, String keyword, String address, LoaderManagerDelegate manager) {
        super(context);
        this.view = view;
        this.keyword = keyword;
        this.address = address;
        this.manager = manager;
    }

    /** Returns the found addresses, or null when the lookup failed. */
    @Override
    public final Object loadData(Bundle extras) {
        try {
            return new Geocoder(this.context).getFromLocationName(this.keyword != null ? this.keyword : this.address, 10);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        sendLoaderId(this.manager);
        new Handler(Looper.getMainLooper()).post(() -> showResult((List<Address>) data));
    }

    private void showResult(List<Address> places) {
        DestinationPlanView view = this.view;
        ProgressDialogFragment loading = ProgressDialogFragment.find(view.getContext(), view.host);
        if (loading != null) {
            loading.dismissIn(view.getContext(), view.host);
        }
        if (places == null) {
            DestinationPlanView.showNavigationApiError(view);
            return;
        }
        boolean single = places.size() == 1;
        for (Address place : places) {
            // Places without an address get no marker.
            if (place.getMaxAddressLineIndex() < 0) {
                continue;
            }
            Destination destination = new Destination();
            destination.latitude = place.getLatitude();
            destination.longitude = place.getLongitude();
            destination.address = place.getAddressLine(0);
            DestinationPlanView.showDestinationMarker(view, destination, single, single);
        }
        DestinationPlanView.fitMapToMarkers(view);
    }
}

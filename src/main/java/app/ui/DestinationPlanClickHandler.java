package app.ui;

import android.view.View;

import com.fenmeno.cycling.type.Destination;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import app.core2.ViewUtils;

/**
 * Button handler of DestinationPlanView. 0 applies the selected markers and goes back, 1 moves the
 * camera to the current place, 2 fits the map to the markers, 3 goes back without applying, 4
 * opens the next page, and anything else clears the address field.
 */
public final class DestinationPlanClickHandler implements View.OnClickListener {
    public final int kind;
    public final DestinationPlanView owner;

    public DestinationPlanClickHandler(DestinationPlanView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                int i = 0;
                for(Marker marker : (ArrayList<Marker>) this.owner.mapController.destinationMarkers) {
                    float alpha = marker.getAlpha();
                    // Only fully opaque markers are treated as selected.
                    if(alpha == 1.0F) {
                        Destination d0 = (Destination) marker.getTag();
                        Destination.copyFields(d0, this.owner.destination);
                        // Every selected marker goes to the history list, called with 20. Only
                        // markers for which the destinations call, made with 10, returns true are
                        // counted in i.
                        Destination.addToHistory(this.owner.destinationHistories, d0, false, 20);
                        if(Destination.addToHistory(this.owner.destinations, d0, true, 10)) {
                            ++i;
                        }
                    }
                    if(LoopAction.Continue == LoopAction.Break) {
                        break;
                    }
                }

                // Sets busy only when something was added and never clears it, so an earlier
                // true is kept.
                if(i > 0) {
                    this.owner.busy = true;
                }

                // Tracking stops before leaving the page. The "N1" flag carries busy back to
                // the previous page, the same as in case 3.
                this.owner.mapController.stopTracking();
                TextFlag flag = new TextFlag("N1", this.owner.busy);
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), flag, true, false, false);
                break;
            }
            case 1:
                this.owner.mapController.moveToCurrent();
                break;
            case 2:
                DestinationPlanView.fitMapToMarkers(this.owner);
                break;
            case 3: {
                this.owner.mapController.stopTracking();
                TextFlag flag = new TextFlag("N1", this.owner.busy);
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), flag, true, false, false);
                break;
            }
            case 4:
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(this.owner), false, null, new SwitchingCallback(this.owner, 6));
                break;
            default:
                this.owner.searchEditText.setText("");
                break;
        }
    }
}

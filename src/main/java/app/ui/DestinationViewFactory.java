/*
 * Page factory for NavigationRouteView's slide transitions. Kind 1 builds a DestinationPlanView
 * and any other kind a DestinationEditView; accepts checks for the same class. Both pages get the
 * owner's context, app context, repository, function view and destination list. The plan page also
 * receives the map controller, new destination and histories. The owner's SettingsCategory maps
 * onto each page's own type enum for Device and QuickSetting only; for other categories setType is
 * not called.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;

import app.trip2.SettingsStore;
import app.res.ResourceUtil;
import com.fenmeno.cycling.R;

public final class DestinationViewFactory implements SlideTarget {

    public final int kind;
    public final NavigationRouteView owner;

    public DestinationViewFactory(final NavigationRouteView owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean accepts(final View view) {
        switch (kind) {
            case 1:
                if ((view instanceof DestinationPlanView)) {
                    return true;
                }
                break;
            default:
                if ((view instanceof DestinationEditView)) {
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public View getContentView() {
        switch (kind) {
            case 1:
                final NavigationRouteView owner2 = this.owner;
                DestinationPlanView destinationPlanView = new DestinationPlanView(owner2.getContext(),
                        owner2.appContext, owner2.repository);
                destinationPlanView.setMapController(owner2.mapController);
                destinationPlanView.setFunctionView(owner2.functionView);
                destinationPlanView.setDestination(owner2.newDestination);
                destinationPlanView.setDestinations(owner2.destinationList);
                destinationPlanView.setDestinationHistories(owner2.destinationHistories);
                final SettingsCategory type2 = owner2.type;
                if (type2 == SettingsCategory.Device) {
                    destinationPlanView.setType(DisplayMode.Device);
                } else if (type2 == SettingsCategory.QuickSetting) {
                    destinationPlanView.setType(DisplayMode.QuickSetting);
                }
                // Orientation 1 is vertical. The type must be set first, because the spacer added
                // below depends on it.
                destinationPlanView.setOrientation(1);
                if (destinationPlanView.type == DisplayMode.QuickSetting) {
                    // In QuickSetting mode, a full-width (-1 is MATCH_PARENT) Space as tall as the
                    // Sensors header is added before inflating, so the inflated content sits below
                    // it.
                    destinationPlanView.addView(new Space(destinationPlanView.getContext()), new LinearLayout.LayoutParams(-1, destinationPlanView.functionView.getSensorValue(HeaderStyle.Sensors)));
                }
                // Inflating with the plan view as root attaches the layout's children directly to
                // it.
                View.inflate(destinationPlanView.getContext(), R.layout.device_peripheral_cc_navigation_set_destination, destinationPlanView);
                SettingsStore.INSTANCE.getUnits();
                // Looked up only after inflation, because edit_destination exists only then.
                destinationPlanView.searchEditText = (EditText) destinationPlanView.findViewById(R.id.edit_destination);
                destinationPlanView.setBackgroundColor(ResourceUtil.getColor(destinationPlanView.getContext(), R.color.base));
                return destinationPlanView;
            default:
                final NavigationRouteView owner = this.owner;
                DestinationEditView destinationEditView = new DestinationEditView(owner.getContext(),
                        owner.appContext, owner.repository);
                destinationEditView.setFunctionView(owner.functionView);
                destinationEditView.setDestinations(owner.destinationList);
                final SettingsCategory type = owner.type;
                if (type == SettingsCategory.Device) {
                    destinationEditView.setType(SettingScope.Device);
                } else if (type == SettingsCategory.QuickSetting) {
                    destinationEditView.setType(SettingScope.QuickSetting);
                }
                // initLayout is called last, after every setter on the edit page.
                destinationEditView.setTargetType(HistoryMode.Point);
                destinationEditView.initLayout();
                return destinationEditView;
        }
    }
}

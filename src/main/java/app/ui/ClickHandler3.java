/*
 * Routes View clicks for several screens, and kind selects how target is cast and handled. Kinds
 * 0, 1 and 5 step the parent flipper back one page. Kind 2 saves a changed speed unit and uses the
 * CC status bits to decide whether to leave, warn or write to the device. Kind 3 either opens the
 * import list or runs the import controller, and kind 4 rebroadcasts a checkbox state. Every other
 * kind queues a job on the trip repository.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import app.trip2.JobConfigProvider;
import app.trip2.RideState;
import app.trip2.TripRepository;

import com.fenmeno.cycling.R;

public final class ClickHandler3 implements View.OnClickListener {

    /**
     * Typed only as Object. Each branch casts it to the class its kind expects, so a mismatched
     * pair throws ClassCastException on click.
     */
    public final Object target;
    public final int kind;

    public ClickHandler3(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PercentRadioGroup radioGroup = ((PercentRadioGroup) this.target);
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(radioGroup), null, false, false, false);
                return;
            case 1:
                SecuritySettingsView hostView = ((SecuritySettingsView) this.target);
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(hostView), null, false, false, false);
                return;
            case 2:
                SpeedUnitView speedUnitView = ((SpeedUnitView) this.target);
                // An unchanged unit leaves at once, without saving or touching the CC.
                if (SpeedUnitView.isChanged(speedUnitView)) {
                    SpeedUnitView.saveUnit(speedUnitView);
                    int ccStatusOf = SpeedUnitView.getCCStatusOf(speedUnitView);
                    // With the selected bit set, a running bit blocks leaving and shows error
                    // message B. Otherwise the page goes back without a device write.
                    if ((RideState.FLAG_SELECTED & ccStatusOf) != 0) {
                        if ((RideState.FLAG_RUNNING & ccStatusOf) != 0) {
                            speedUnitView.host.showMessage(
                                    R.string.mes_set_to_cc_error_type_b, new IndexedHolder(speedUnitView, 2));
                            return;
                        }
                        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(speedUnitView), null, false, false, false);
                        return;
                    } else {
                        // When the device is unselected and not active, the unit is written to the
                        // CC and the page stays put. When it is unselected and running, error
                        // message A is shown instead.
                        if ((RideState.FLAG_NOT_ACTIVE & ccStatusOf) != 0) {
                            SpeedUnitView.writeToCc(speedUnitView);
                        } else {
                            if ((RideState.FLAG_RUNNING & ccStatusOf) != 0) {
                                speedUnitView.host.showMessage(
                                        R.string.mes_set_to_cc_error_type_a, new IndexedHolder(speedUnitView, 2));
                                return;
                            }
                            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(speedUnitView), null, false, false, false);
                        }
                    }
                    return;
                } else {
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(speedUnitView), null, false, false, false);
                }
                return;
            case 3:
                ImportButtonHelper importButtonHelper = ((ImportButtonHelper) this.target);
                if (importButtonHelper.importEnabled) {
                    // Sent through the local broadcaster, so only receivers in this app process
                    // see it.
                    final Intent changeIntent = new Intent("ACTION_CHANGE_TO_IMPORT_LIST");
                    AndroidCompatHelper.getLocalBroadcaster(importButtonHelper.context).sendBroadcast(changeIntent);
                } else {
                    // The callback holds this handler; 23 is its own selector.
                    SwitchingCallback callback = new SwitchingCallback(this, 23);
                    importButtonHelper.importController.execute(callback);
                }
                return;
            case 4:
                // Assumes the clicked view is a CheckBox. CompoundButton toggles before calling
                // the click listener, so this reads the new state.
                boolean isChecked = ((CheckBox) view).isChecked();
                Intent intent = new Intent("ACTION_CHECKBOX_CLICKED");
                // Receivers learn which row changed from the "index" extra and its new state from
                // "checked".
                intent.putExtra("index", ((TripItemView) this.target).unitIndex);
                intent.putExtra("checked", isChecked);
                AndroidCompatHelper.getLocalBroadcaster(((TripItemView) this.target).getContext()).sendBroadcast(intent);
                return;
            case 5:
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(((NoticeItemView2) this.target)), null, false, false, false);
                return;
            default:
                TripHomeLayout controller = ((TripHomeLayout) this.target);
                TripRepository tripRepo = controller.callbacks;
                // Run on dispatcher2 once it is bound.
                JobConfigProvider provider = new JobConfigProvider(2);
                tripRepo.dispatcher2.runWhenBound(provider);
        }
    }
}

/*
 * Reacts to a local broadcast carrying an int "index" extra, doing what the kind given at
 * construction selects. Kind 0 hides the title editor and shows the activity buttons. Kind 1
 * deletes the shown trip, broadcasts the deleted file name and a view reset, reloads the trip
 * lists and flips back a page. Kind 2 and every other kind disable the function button and hand
 * two actions to the repository's dispatchers. Every branch ends by calling unregisterFromSystem
 * on the manager it was given.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import app.core2.ReceiverCallback;
import app.core2.LocalReceiverManager;
import app.cycling.callback.ServiceCallback;
import app.intent.Utils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.trip2.BaseController;
import app.trip2.TripManager;
import app.trip2.TripRepository;
import app.trip2.TripStore;

public final class IntentActionHandler implements ReceiverCallback {
    public final int kind;
    public final TripDetailView page;
    /**
     * Unregistered at the end of every branch of onReceive, whether or not the index matched.
     */
    public final LocalReceiverManager finisher;

    public IntentActionHandler(TripDetailView page, LocalReceiverManager finisher, int kind) {
        this.kind = kind;
        this.page = page;
        this.finisher = finisher;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TripDetailView page;
        switch (this.kind) {
            case 0:
                // A missing extra reads as -1, so only an explicit index 0 acts here; 4 is
                // View.INVISIBLE, which hides the editor but keeps its layout space.
                if (intent.getIntExtra("index", -1) == 0) {
                    page = this.page;
                    page.titleEditView.setVisibility(4);
                    page.showActivityButtons();
                }

                this.finisher.unregisterFromSystem();
                break;
            case 1:
                if (intent.getIntExtra("index", -1) == 0) {
                    // The array has one element because the "deletedFiles" extra is a String
                    // array. It first holds the trip's store file name, which deleteTrips
                    // receives, and then that name with ".trp" appended for the broadcast.
                    String[] fileNames = new String[1];
                    page = this.page;
                    BaseController model = page.base;
                    // The page's controller must be both a TripStore and a TripManager here, or
                    // the casts throw ClassCastException.
                    TripStore store = (TripStore) model;
                    store.deleteTrips(fileNames[0] = store.getTripFileName(page.trip));
                    fileNames[0] = Utils.appendToBuilder(new StringBuilder(), fileNames[0], ".trp");

                    Intent deletedIntent = new Intent("ACTION_FILES_DELETED");
                    deletedIntent.putExtra("deletedFiles", fileNames);
                    AndroidCompatHelper.getLocalBroadcaster(page.getContext()).sendBroadcast(deletedIntent);
                    Intent resetIntent = new Intent("ACTION_RESET_VIEW");
                    LocalBroadcastManager broadcaster = AndroidCompatHelper.getLocalBroadcaster(page.getContext());
                    // Pending deliveries are run at once when sendBroadcast reports the reset was
                    // delivered.
                    broadcaster.sendBroadcastSync(resetIntent);
                    // sendBroadcastSync runs the reset receivers before it returns, so they have
                    // finished before the trip list and the year and month index are reloaded and
                    // the page flips back.
                    store.loadTripList();
                    ((TripManager) model).loadYearAndMonths();
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(page), null, true, false, false);
                }
                this.finisher.unregisterFromSystem();
                break;
            case 2:
                // Index 0 disables the button and dispatches the two actions. Any other index,
                // including the -1 of a missing extra, calls onRecordPressed, but only while the
                // page is not resumed.
                int index = intent.getIntExtra("index", -1);
                page = this.page;
                if (index == 0) {
                    page.functionView.getButton().setEnabled(false);
                    BaseController controller = (TripRepository) page.base;
                    androidx.emoji2.text.c_2 action = new androidx.emoji2.text.c_2(17);
                    // Each action goes to runWhenBound on a different dispatcher of the
                    // repository: the first dispatcher gets the code-17 object and dispatcher2
                    // gets the ServiceCallback.
                    controller.dispatcher.runWhenBound(action);
                    TripRepository repo = (TripRepository) page.base;
                    repo.getClass();
                    ServiceCallback stopCommand = new ServiceCallback(false, 4);
                    repo.dispatcher2.runWhenBound(stopCommand);
                } else if (!page.resumed) {
                    TripDetailView.onRecordPressed(page);
                }
                this.finisher.unregisterFromSystem();
                break;
            default:
                // The test is inverted from kind 2: here any index other than 0, including -1 for
                // a missing extra, disables the button and dispatches the same two actions.
                if (intent.getIntExtra("index", -1) != 0) {
                    page = this.page;
                    page.functionView.getButton().setEnabled(false);
                    BaseController controller = (TripRepository) page.base;
                    androidx.emoji2.text.c_2 action = new androidx.emoji2.text.c_2(17);
                    controller.dispatcher.runWhenBound(action);
                    TripRepository repo = (TripRepository) page.base;
                    repo.getClass();
                    ServiceCallback stopCommand = new ServiceCallback(false, 4);
                    repo.dispatcher2.runWhenBound(stopCommand);
                }

                this.finisher.unregisterFromSystem();
        }
    }
}

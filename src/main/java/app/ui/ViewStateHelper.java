/*
 * Subclass of AndroidCompatHelper, constructed with argument 0, that overrides the request-failure
 * callback.
 */
package app.ui;

import app.broadcast.AndroidCompatHelper;

public final class ViewStateHelper extends AndroidCompatHelper {
    @Override
    public final void onRequestFailed(int requestCode) {
        int requestCode2 = TimelineListView.DEFAULT_VALUE;
    }

    public ViewStateHelper() {
        super(0);
    }
}

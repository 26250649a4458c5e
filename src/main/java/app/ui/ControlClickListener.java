/*
 * Moves the trip pager one page per click. Kind 0 steps back and any other kind steps forward,
 * both counted from the current item at click time.
 */
package app.ui;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public final int kind;
    public final TripPagerAdapter host;

    public ControlClickListener(TripPagerAdapter tripPagerAdapter, int i) {
        this.kind = i;
        this.host = tripPagerAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        TripPagerAdapter tripPagerAdapter = this.host;
        // The pager is read through the adapter's host on each click rather than stored in the
        // listener.
        SwipeLockLayout pager = tripPagerAdapter.host.pager;
        switch (i) {
            case 0:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                return;
            default:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                return;
        }
    }
}

/*
 * Walks a ViewFlipper backward one page per run until its displayed child equals the target index,
 * re-posting itself on the owner view every 100 ms. Each step passes the current and previous
 * child to the handler, and reaching the target calls reset instead.
 */
package app.ui;

import android.widget.ViewFlipper;

public final class DelayedFlipRunnable implements Runnable {
	public final SideMenuView owner;
	public final ViewPairHandler callback;
	public final ViewFlipper flipper;
	public final int targetChild;
	public final boolean reverse;

	public DelayedFlipRunnable(SideMenuView owner, ViewFlipper flipper, int targetChild, ViewPairHandler callback, boolean reverse) {
		this.owner = owner;
		this.flipper = flipper;
		this.targetChild = targetChild;
		this.callback = callback;
		this.reverse = reverse;
	}

	@Override
	public final void run() {
		ViewFlipper f = flipper;
		int index = f.getDisplayedChild();
		int target = targetChild;
		ViewPairHandler callback = this.callback;
		if (target == index) {
			callback.reset();
		} else {
			int last = index;
			// At index 0 there is no previous child, so null is passed as the second view.
			PageTransitions.showPreviousPage(f, callback.handlePair(f.getChildAt(last), index > 0 ? f.getChildAt(last - 1) : null), reverse, false, true);
			// keep stepping back until the target child is shown
			owner.postDelayed(this, 100L);
		}
	}
}

/*
 * Per-frame driver for a TimelineListView's over-scroll. While the view is not being touched, it
 * applies the pending deltaY. It reposts itself unconditionally, so once posted it runs every
 * frame.
 */
package app.ui;

import android.view.Choreographer;

public final class ScrollFrameCallback implements Choreographer.FrameCallback {
	public final TimelineListView scrollView;

	public ScrollFrameCallback(TimelineListView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public final void doFrame(long frameTimeNanos) {
		TimelineListView scrollView = this.scrollView;
		if (!scrollView.touching) {
			int deltaY = scrollView.deltaY;
			// With no delta, the over-scroll limit shrinks by one pixel per frame toward zero; for
			// example, scrollY -5 gives a limit of 4.
			if (deltaY == 0) {
				scrollView.maxOverScroll = Math.max(Math.abs(scrollView.scrollY) - 1, 0);
			}
			scrollView.overScrollBy(0, deltaY, 0, scrollView.scrollY, 0, 0, 0, scrollView.maxOverScroll, true);
		}
		Choreographer.getInstance().postFrameCallback(this);
	}
}

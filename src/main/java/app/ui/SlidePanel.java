/*
 * Full-size panel that scrolls its content horizontally between 0 and openOffset using a 100 ms
 * linear Scroller. toggle and closeIfOpen start the animation and broadcast an opening or closing
 * action. computeScroll advances the animation each frame and, when it ends, broadcasts opened or
 * closed according to the opened flag. The panel never consumes touches itself.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import app.broadcast.AndroidCompatHelper;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.LayoutCallback;

public final class SlidePanel extends FrameLayout {
	public Scroller scroller;
	public final int duration;
	public boolean opened;
	public boolean animating;
	/**
	 * Starts at 0, and while it is 0 the open and close animations move nothing.
	 */
	public int openOffset;

	public SlidePanel(Context context) {
		super(context);
		this.duration = 100;
		this.opened = false;
		this.animating = false;
		this.openOffset = 0;
		this.setup(context);
	}

	private void setup(Context context) {
		this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		View.inflate(context, R.layout.slide, this);
		this.scroller = new Scroller(context, new LinearInterpolator());
		this.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 7));
	}

	public final synchronized void closeIfOpen() {
		if (this.opened) {
			this.close();
			this.opened = false;
		}
	}

	/**
	 * Scrolls from openOffset back to 0 but leaves opened unchanged; both callers clear it
	 * afterwards.
	 */
	public final void close() {
		Intent intent = new Intent("ACTION_TOPMENU_CLOSING");
		AndroidCompatHelper.getLocalBroadcaster(this.getContext()).sendBroadcast(intent);
		Scroller scroller = this.scroller;
		int offset = this.openOffset;
		scroller.startScroll(offset, 0, 0 - offset, 0, this.duration);
		this.invalidate();
		this.animating = true;
	}

	public final synchronized void toggle() {
		if (this.opened) {
			this.close();
			this.opened = false;
		} else {
			Intent intent = new Intent("ACTION_TOPMENU_OPENING");
			AndroidCompatHelper.getLocalBroadcaster(this.getContext()).sendBroadcast(intent);
			this.scroller.startScroll(0, 0, this.openOffset, 0, this.duration);
			this.invalidate();
			this.animating = true;
			this.opened = true;
		}
	}

	@Override
	public final void computeScroll() {
		// While the Scroller runs, each frame scrolls to its current X and requests another
		// redraw. The animating flag makes the final broadcast fire only once per animation.
		if (this.scroller.computeScrollOffset()) {
			this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
			this.postInvalidate();
			return;
		}
		if (!this.animating) {
			return;
		}
		if (this.opened) {
			Intent intent = new Intent("ACTION_TOPMENU_OPENED");
			AndroidCompatHelper.getLocalBroadcaster(this.getContext()).sendBroadcast(intent);
		} else {
			Intent intent = new Intent("ACTION_TOPMENU_CLOSED");
			AndroidCompatHelper.getLocalBroadcaster(this.getContext()).sendBroadcast(intent);
		}
		this.animating = false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}

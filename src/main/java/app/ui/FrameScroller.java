/*
 * Each frame moves the scroll view by the owner's height value per 100 ms of elapsed time (1e8
 * ns), times the owner's multiplier. This makes the speed follow real time instead of frame count.
 * The first frame only records its timestamp.
 */
package app.ui;

import android.view.Choreographer;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Scrolls the viewport of a ScreenSwapView (kind 0) or DestinationEditView (other kinds) once per
 * frame. It keeps reposting itself while a viewport is set.
 */
public final class FrameScroller implements Choreographer.FrameCallback {
    public final int kind;
    public final LinearLayout target;
    public long lastFrameTime;

    public FrameScroller(LinearLayout target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTime) {
        switch(this.kind) {
            case 0: {
                long previous = this.lastFrameTime;
                ScreenSwapView view = (ScreenSwapView) this.target;
                // A zero lastFrameTime means there is no earlier frame to measure from, so nothing
                // scrolls.
                if(previous != 0L) {
                    // Example: defaultHeight 60 and a 16,666,667 ns frame give
                    // 60*16666667/100000000 = 10 pixels. Integer division truncates, so with
                    // height 5 the same frame gives 0.
                    long pixelsPerFrame = view.defaultHeight * (frameTime - previous) / 100000000L;
                    View scrollviewport = view.scrollView;
                    if (scrollviewport != null) {
                        // touchY multiplies the step, and its sign sets the scroll direction.
                        scrollviewport.scrollBy(0, view.touchY * (int) pixelsPerFrame);
                    }
                }

                // The timestamp is stored even when no scroll happened, so the next frame measures
                // from here.
                this.lastFrameTime = frameTime;
                // keep scrolling on every frame while a viewport is set
                if (view.scrollView != null) {
                    Choreographer.getInstance().postFrameCallback(this);
                }

                break;
            }
            default: {
                long previous = this.lastFrameTime;
                DestinationEditView view = (DestinationEditView) this.target;
                if(previous != 0L) {
                    // Same computation as kind 0, using rowHeight as the height and scrollY as the
                    // multiplier.
                    long step = view.rowHeight * (frameTime - previous) / 100000000L;
                    View scrollviewport = view.scrollView;
                    if (scrollviewport != null) {
                        scrollviewport.scrollBy(0, view.scrollY * (int) step);
                    }
                }

                this.lastFrameTime = frameTime;
                if (view.scrollView != null) {
                    Choreographer.getInstance().postFrameCallback(this);
                }

                break;
            }
        }
    }
}

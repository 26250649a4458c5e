/*
 * A list footer inflated from the footer layout that starts in the pull-up state, showing the
 * pull-up-to-load-more text with an up arrow on its left. While attached it registers its
 * DispatchReceiver with the local broadcaster for list-view touch events, and it unregisters the
 * receiver on detach.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;

import com.fenmeno.cycling.R;

public final class ListFooterView extends FrameLayout {
    public TextView messageView;
    public PullState type;
    public final DispatchReceiver receiver;
    
    public ListFooterView(Context context) {
        super(context);
        // Created once in the constructor, so the same instance is registered on attach and
        // unregistered on detach.
        this.receiver = new DispatchReceiver(this, 1);
        setup(context);
    }
    
    private void setup(Context context) {
        inflate(context, R.layout.list_footer, this);
        this.type = PullState.None;
        TextView textView = (TextView) findViewById(R.id.text_message);
        this.messageView = textView;
        // type passes through None on its way to PullUp, so getType returns PullUp straight after
        // construction.
        this.type = PullState.PullUp;
        textView.setText(R.string.pull_up_to_load_more);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up, 0, 0, 0);
    }
    
    public final PullState getType() {
        return this.type;
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LISTVIEW_TOUCH_EVENT");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(this.receiver, filter);
    }
    
    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(this.receiver);
        super.onDetachedFromWindow();
    }
}

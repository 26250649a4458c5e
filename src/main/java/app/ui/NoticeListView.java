/*
 * Holds a list of notices and one button. The listener passed to setOnClickListener is stored and
 * only attached to the button by setup2, and release removes it. refresh and the page callbacks do
 * nothing.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmeno.cycling.type.Notice;

import java.util.ArrayList;
import java.util.List;

public final class NoticeListView extends LinearLayout implements ScreenController {
    public View.OnClickListener clickListener;
    public ArrayList notices;
    public Button button;
    public ListView noticeList;

    public NoticeListView(Context context) {
        super(context);
    }

    @Override
    public final void release() {
        button.setOnClickListener(null);
    }

    @Override
    public final void onPageEvent(Object obj) {
    }

    @Override
    public final void refresh(Object obj) {
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public final void setup2() {
        button.setOnClickListener(clickListener);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public void setNotices(List<Notice> list) {
        // Replaces the contents in place, then tells the adapter the data set changed. notices
        // must already be non-null, and the list's adapter must be a BaseAdapter or the cast
        // throws.
        ArrayList arrayList = this.notices;
        arrayList.clear();
        arrayList.addAll(list);
        ((BaseAdapter) this.noticeList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}

/*
 * Shows one notice with its date, title, body and an action button. The Notice arrives through
 * refresh or setNotice, and the button through setButton. setup2 then attaches the button listener
 * (code 5) and fills the texts, and release detaches it.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.type.Notice;

import app.broadcast.AndroidCompatHelper;

public final class NoticeItemView2 extends LinearLayout implements ScreenController {
    public TextView bodyText;
    public TextView dateText;
    public Button actionButton;
    public TextView titleText;
    public Notice notice;

    public NoticeItemView2(Context context) {
        super(context);
    }

    @Override
    public final void release() {
        actionButton.setOnClickListener(null);
    }

    @Override
    public final void onPageEvent(Object obj) {
    }

    @Override
    public final void refresh(Object obj) {
        // Non-Notice objects are ignored, keeping the current notice.
        if (obj instanceof Notice) {
            notice = (Notice) obj;
        }
    }

    @Override
    public final void onMove(Direction direction) {
    }

    @Override
    public final void setup2() {
        actionButton.setOnClickListener(new ClickHandler3(this, 5));
        dateText.setText(AndroidCompatHelper.formatDate(getContext(), notice.date));
        titleText.setText(notice.title);
        bodyText.setText(notice.body);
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
        this.actionButton = button;
    }

    public void setNotice(Notice noticeItem) {
        notice = noticeItem;
    }
}

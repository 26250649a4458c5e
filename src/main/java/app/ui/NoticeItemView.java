/*
 * Row view for a notice list that inflates notice_list_item into a horizontal row with
 * default_margin padding on every side. setNotice fills in the date and a one-line, end-ellipsized
 * title. When the notice has no title, the first line of its body is shown instead. An
 * EllipsizeListener built from that text is registered on the title's view tree observer and
 * replaces any earlier one, so a reused row does not keep the previous notice's listener.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Notice;

import java.lang.reflect.Field;

import app.broadcast.AndroidCompatHelper;
import app.core2.EllipsizeListener;
import app.core2.ViewUtils;
import app.res.ResourceUtil;

public final class NoticeItemView extends LinearLayout {

	public TextView dateView;
	public TextView titleView;
	public EllipsizeListener layoutListener;
	public Notice notice;

	public NoticeItemView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		// AbsListView params because the row's parent is a list view.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);

		Resources res = getResources();
		int padding = res.getDimensionPixelSize(R.dimen.default_margin);
		setPadding(padding, padding, padding, padding);
		// The inflated layout must provide text_date and text_title, which are looked up right
		// after.
		inflate(context, R.layout.notice_list_item, this);
		dateView = ((TextView) findViewById(R.id.text_date));
		titleView = ((TextView) findViewById(R.id.text_title));
	}

	public Notice getNotice() {
		return notice;
	}

	public void setNotice(final Notice notice) {
		this.notice = notice;
		int color = ResourceUtil.getColor(getContext(), R.color.white);
		dateView.setTextColor(color);
		titleView.setTextColor(color);

		dateView.setText(AndroidCompatHelper.formatDate(getContext(), this.notice.date));
		titleView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		titleView.setHorizontallyScrolling(true);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);

		String title = notice.title;
		if (title == null) {
			// fall back to the first line of the body
			if (notice.body != null) {
				String body = notice.body;
				// split with limit -1 keeps empty parts, so a body starting with a newline gives
				// an empty title, and a body without a newline is used whole.
				title = body.split("\n", -1)[0];
			}
		}

		ViewTreeObserver obs = titleView.getViewTreeObserver();
		// The old listener is removed before a new one may be added, so one setNotice leaves at
		// most one listener from this row on the observer.
		if (layoutListener != null) {
			ViewUtils.removeLayoutListener(obs, layoutListener);
		}
		if (title != null) {
			TextView titleView = this.titleView;
			Field field = ViewUtils.cachedTextLineField;
			this.layoutListener = new EllipsizeListener(titleView, title, 0.0f);
			if (obs != null) {
				obs.addOnGlobalLayoutListener(this.layoutListener);
			}
		}

		// With both title and body null, the text is set to null and no listener is added.
		titleView.setText(title);
	}
}

/*
 * Global-layout listener that shortens text with a trailing ellipsis to fit a TextView, measuring
 * only once a layout exists.
 */
package app.core2;

import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

// Applies end ellipsize once the view is laid out, then removes itself.
public final class EllipsizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final TextView textView;
	public final CharSequence text;
	public final float extraWidth;

	public EllipsizeListener(TextView textView, CharSequence text, float extraWidth) {
		this.textView = textView;
		this.text = text;
		this.extraWidth = extraWidth;
	}

	// Called on main thread
	@Override
	public final void onGlobalLayout() {
		TextView textView = this.textView;
		Layout layout = textView.getLayout();
		float areaWidth = layout != null ? layout.getLineMax(0) + extraWidth : extraWidth;
		// Any nonzero extraWidth replaces the line-based width with content width plus extraWidth:
		// a 200 px view with 10 px padding on each side and extraWidth 5 gives 185.
		if (extraWidth != 0.0F) areaWidth = textView.getWidth() - (textView.getPaddingLeft() + textView.getPaddingRight()) + extraWidth;
		TextPaint textPaint = textView.getPaint();
		TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
		textView.setText(TextUtils.ellipsize(text, textPaint, areaWidth, ellipsize));
		// Removing itself means the text is fitted only on the first layout pass.
		ViewUtils.removeLayoutListener(textView.getViewTreeObserver(), this);
	}

}

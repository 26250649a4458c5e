package com.fenmeno.cycling.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * The view helpers of app.core2.ViewUtils under the names the older views call them by, with the
 * few group and button styling helpers those views add.
 */
public abstract class ViewUtils extends app.core2.ViewUtils {

	public static boolean isUiThread(Context context) {
		return isMainThread(context);
	}

	public static ViewFlipper findFlipper(View view) {
		return getParentFlipper(view);
	}

	public static ViewFlipper findParentFlipper(View view) {
		return getParentFlipper(view);
	}

	public static ViewFlipper findViewFlipper(View view) {
		return getParentFlipper(view);
	}

	public static ViewFlipper findViewFlipperChild(View view) {
		return getParentFlipper(view);
	}

	public static ViewFlipper findContainer(View view) {
		return getParentFlipper(view);
	}

	public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		removeLayoutListener(observer, listener);
	}

	/**
	 * @param backgroundRes Drawable resource, or 0 to clear the background; paddings are kept.
	 */
	public static void applyBackground(View view, int backgroundRes) {
		setBackgroundKeepPadding(view, backgroundRes);
	}

	public static void setBackground(View view, int backgroundRes) {
		setBackgroundKeepPadding(view, backgroundRes);
	}

	/** Gives a settings group the background of its place in the list (ButtonStyles.LayoutColors). */
	public static void applyGroupStyle(ViewGroup group, int backgroundRes) {
		setBackgroundKeepPadding(group, backgroundRes);
	}

	/** Tints the background of each child of the group with one colour. */
	public static void applyColors(ViewGroup group, int color) {
		for (int i = 0; i < group.getChildCount(); i++) {
			tintBackground(group.getChildAt(i), color);
		}
	}

	public static void setTint(View view, int color) {
		tintBackground(view, color);
	}

	public static void setButtonColor(View button, int color) {
		tintBackground(button, color);
	}

	public static void applyButtonStyle(View button, int color) {
		tintBackground(button, color);
	}

	/** Colours the text; 0 gives the text its default black back. */
	public static void setTextTint(TextView view, int color) {
		view.setTextColor(ColorStateList.valueOf(color != 0 ? color : 0xFF000000));
	}

	public static void setEllipsizedText(TextView view, CharSequence text, TextUtils.TruncateAt where) {
		view.setSingleLine(true);
		view.setEllipsize(where);
		view.setText(text);
	}
}

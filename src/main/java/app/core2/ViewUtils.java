package app.core2;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;

// View and platform helper methods.
public abstract class ViewUtils {

	public static boolean isMainThread(Context context) {
		// Compares against the thread of the context's main looper.
		return Thread.currentThread().equals(context.getMainLooper().getThread());
	}

	public static ViewFlipper getParentFlipper(View view) {
		Object parentView = view.getParent();
		// A null or non-flipper parent yields null.
		return parentView instanceof ViewFlipper ? (ViewFlipper)parentView : null;
	}

	public static void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (observer == null) return;
		observer.removeOnGlobalLayoutListener(listener);
	}

	public static void tintBackground(View view, int color) {
		Drawable background = view.getBackground();
		if (background == null) return;
		// Tinting mutates the drawable in place; it is then set on the view again.
		applyTint(background, color);
		view.setBackground(background);
	}

	/**
	 * Set image background but keep custom paddings.
	 * @param backgroundRes Drawable resource to set as background or 0 to clear background.
	 */
	public static void setBackgroundKeepPadding(View view, int backgroundRes) {
		if (view == null) return;
		int paddingTop = view.getPaddingTop(), paddingBottom = view.getPaddingBottom();
		int paddingLeft = view.getPaddingLeft(), paddingRight = view.getPaddingRight();
		// setBackgroundResource can replace padding with the drawable's own, so the saved values
		// are restored after it.
		view.setBackgroundResource(backgroundRes);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * Please notice, that only one color can be applied to backgrounds with multiple colors.
	 */
	public static void applyTint(Drawable drawable, int color) {
		// BlendModeColorFilter exists from SDK 29; older versions use the PorterDuff overload.
		if (Build.VERSION.SDK_INT >= 29) {
			// SRC_ATOP keeps the drawable's alpha and replaces its color.
			drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_ATOP));
			return;
		}
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	// TextLine cache field, looked up by reflection below SDK 31
	public static final Field cachedTextLineField;
	static {
		Field field = null;
		// Stays null from SDK 31 or when the lookup fails, so callers must check for null.
		if (Build.VERSION.SDK_INT < 31) {
			try {
				field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
				// Needed because the field is not public.
				field.setAccessible(true);
			} catch (Exception e) { e.printStackTrace(); }
		}
		cachedTextLineField = field;
	}

}

package com.fenmeno.cycling.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

	private KeyboardUtils() {
	}

	/** Hides the soft keyboard shown for the window of token. */
	public static void hide(Context context, IBinder token) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(token, 0);
		}
	}
}

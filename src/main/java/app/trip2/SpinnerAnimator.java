/*
 * Shared spinner state: the drawable being rotated, its current angle, a main-looper Handler and
 * the kind-0 BackgroundTask that draws one frame. Step size and frame delay are fixed once, at
 * class load, from the device manufacturer.
 */
package app.trip2;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.broadcast.DispatchHandler;

public final class SpinnerAnimator
{
	public static int rotationStep;
	public static long frameDelay;
	
	public static final SpinnerAnimator INSTANCE = new SpinnerAnimator ();
	public static final DispatchHandler activeCounter = new DispatchHandler (1);
	
	public Drawable drawable;
	public final Handler handler = new Handler (Looper.getMainLooper ());
	public int angle = 0;
	/**
	 * Built with this, so each run rotates this instance's drawable using this instance's angle.
	 */
	public final BackgroundTask frameTask = new BackgroundTask (this, 0);
	
	static
	{
		// Huawei devices use a larger rotation step and delay.
		if (Build.MANUFACTURER.equalsIgnoreCase ("Huawei"))
		{
			rotationStep = 300;
			frameDelay = 100L;
		}
		else
		{
			rotationStep = 30;
			frameDelay = 10L;
		}
	}
	
	@Override
	public final void finalize
	() throws Throwable
	{
		try
		{
			super.finalize ();
		}
		finally
		{
			activeCounter.cancelTask (0);
		}
	}
}

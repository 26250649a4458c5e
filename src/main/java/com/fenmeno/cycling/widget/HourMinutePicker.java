package com.fenmeno.cycling.widget;

import androidx.fragment.app.FragmentActivity;

/**
 * A DrumPicker for a duration of 1:00 to 39:59: columns from hours (1 to 39, so row index plus 1
 * is the value) and minutes (00 to 59).
 */
public final class HourMinutePicker extends DrumPicker
{
	public static final String[] hours = ClockPicker.labels( 1, 39, "%2d" );
	public static final String[] minutes = ClockPicker.minutes;

	public HourMinutePicker( FragmentActivity fragmentActivity, int textSize, int textGravity, int textPadding, int rowHeight )
	{
		super(fragmentActivity,textSize,textGravity,textPadding,rowHeight);
	}
};

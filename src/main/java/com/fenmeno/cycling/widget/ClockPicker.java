package com.fenmeno.cycling.widget;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/**
 * A DrumPicker for a time of day: columns from hours (0 to 23) and minutes (00 to 59), so the
 * row index is the value.
 */
public final class ClockPicker extends DrumPicker
{
	public static final String[] hours = labels( 0, 24, "%2d" );
	public static final String[] minutes = labels( 0, 60, "%02d" );

	static String[] labels( int first, int count, String format )
	{
		String[] labels = new String[ count ];
		for ( int i=0; i<count; ++i )
		{
			labels[ i ] = String.format( Locale.US, format, first + i );
		}
		return labels;
	}

	public ClockPicker( FragmentActivity fragmentActivity, int textSize, int textGravity, int textPadding, int rowHeight )
	{
		super(fragmentActivity,textSize,textGravity,textPadding,rowHeight);
	}
};

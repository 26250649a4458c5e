/*
 * Drum picker that only passes its text and row settings up to DrumPicker.
 * setOnTimeChangedListener ignores its listener, so position changes arrive only through
 * DrumPicker's positionListener.
 */
package com.fenmeno.cycling.widget;

import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

public final class DrumTimePicker extends DrumPicker
{
	public void setOnTimeChangedListener( TimePicker.OnTimeChangedListener listener )
	{
	}

	public DrumTimePicker( FragmentActivity fragmentActivity, int textSize, int textGravity, int textPadding, int rowHeight )
	{
		super(fragmentActivity,textSize,textGravity,textPadding,rowHeight);
	}
};

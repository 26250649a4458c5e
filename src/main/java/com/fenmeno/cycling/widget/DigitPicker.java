/*
 * Drum picker with one column per decimal digit, each column listing 0 to 9 and starting at the
 * matching digit of a given number. setDigits builds the columns through DrumPicker.addColumn and
 * setColumnPosition, and onMeasure fixes the height.
 */
package com.fenmeno.cycling.widget;

import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.media.a_2;

import com.fenmeno.cycling.R;

import java.util.ArrayList;

public final class DigitPicker extends DrumPicker
{
	public static final String[] digits = {
			"0",
			"1",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"8",
			"9"
	};

	/**
	 * Example: digitCount 3 and number 427 give divisor 1000, then 100, 10 and 1, so the columns
	 * start at 4, 2 and 7. Higher digits are dropped: 1427 with three columns also gives 4, 2, 7.
	 */
	public final void setDigits( int digitCount, int number )
	{
		int divisor = (int) Math.pow( 10.0, digitCount );
		// Columns are narrower when there are six or more, and wider when the w360dp flag is true.
		int dp = digitCount < 6 ? 42 : 36;

		if ( getResources().getBoolean( R.bool.w360dp ) )
		{
			if ( digitCount < 6 )
			{
				dp = 48;
			}
			else
			{
				dp = 42;
			}
		}

		int width = (int) (dp * getResources().getDisplayMetrics().density);

		for ( int i=0; i<digitCount; ++i )
		{
			addColumn( digits, width );

			divisor /= 10;

			int digit = divisor > 0 ? number / divisor % 10 : 0;

			setColumnPosition( i, digit );
		}
	}

	@Override
	public final void onMeasure( int measureSpec1, int measureSpec2 )
	{
		// The height is forced to 150 times the a_2.o value, while the parent's measure mode is
		// kept.
		int height = (int)(a_2.o( getContext() ) * 150 );
		super.onMeasure( measureSpec1, MeasureSpec.makeMeasureSpec( height, MeasureSpec.getMode(measureSpec2) ));
	}
	
	public void setOnTimeChangedListener( TimePicker.OnTimeChangedListener listener )
	{
	}

    public DigitPicker( FragmentActivity fragmentActivity )
    {
        super( fragmentActivity, null );
        // Sets the fields that the two-argument super constructor leaves unset; scrollers and
        // container must exist before any addColumn call.
        positionListener = null;
        scrollers = new ArrayList<>();
        pickerCount = 0;
        textSize = (int) (getResources().getDisplayMetrics().density * 14.0F);
        textGravity = 17;
        rowHeight = (int) (getResources().getDisplayMetrics().density * 50.0F);
        textPadding = 0;
        initContainer( fragmentActivity );
    }
};

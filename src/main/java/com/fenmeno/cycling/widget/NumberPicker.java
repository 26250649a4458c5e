/*
 * Drum picker with a single column of numbers starting at 5, built by setNumbers and given a fixed
 * height in onMeasure.
 */
package com.fenmeno.cycling.widget;

import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.media.a_2;

import java.util.Locale;

public final class NumberPicker extends DrumPicker
{
    /**
     * Labels run from 5 to last, right-aligned to two characters, and one entry can be replaced by
     * custom text. Example: last 8, selected 6 and text "x" give " 5", "x", " 7", " 8"; first 7
     * then opens at position 2. A last below 4 gives a negative array size and throws.
     */
    public final void setNumbers(String text, int width, int last, int first, int selected)
    {
        String[] numbers;
        
        int i;
        int number;
        String numberText;
        numbers = new String[ last - 4 ];
        
        for ( i=5; i<=last; ++i )
        {
            number     = i;
            numberText = String.format( Locale.US, "%2d", number );
            if ( text != null && i == selected )
            {
                numberText = text;
            }
            
            numbers[ i -5 ] = numberText;
        }
        
        addColumn( numbers, width );
        setColumnPosition( 0, first - 5 );
    }
    
    @Override
    public final void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        float   density;
        int     height;
        
        density = a_2.o( getContext() );
        // As in DigitPicker, the height is forced to 150 times the a_2.o value, keeping the
        // incoming mode.
        height  = (int)(density * 150);
        
        super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( height, MeasureSpec.getMode( heightMeasureSpec ) ) );
    }
    
    public void setOnTimeChangedListener( TimePicker.OnTimeChangedListener listener )
    {
    }
    
    public NumberPicker( FragmentActivity fragmentActivity, int textSize, int textGravity, int dp, int rowHeight )
    {
        super(fragmentActivity,textSize,textGravity,dp,rowHeight);
    }
};

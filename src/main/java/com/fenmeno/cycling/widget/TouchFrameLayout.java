/*
 * Frame layout that tints its background when disabled. When given a non-negative number, it
 * starts a drag on long press through a mode 1 DragLongPressListener.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.core2.ViewUtils;

public abstract class TouchFrameLayout extends FrameLayout
{
    public GestureDetector detector;
    public final int	disabledColor;
    
    public TouchFrameLayout( Context context, int number )
    {
    	super( context );
    	disabledColor = Integer.MIN_VALUE;
    	
    	// A negative number leaves detector null, so this view never starts a drag.
    	if ( number >= 0 )
    	{
        	detector = new GestureDetector( context , new DragLongPressListener( this, number, 1 ) );
    	}
    }
    
    private void setAllColor( int color )
    {
    	ViewUtils.tintBackground( this, color );
    }
    
    @Override
    public void setEnabled( boolean enabled )
    {
    	super.setEnabled( enabled );
    	
    	if ( enabled )
    	{
    		// Enabled views get tint 0 and disabled views get disabledColor, both through
    		// ViewUtils.tintBackground.
    		setAllColor( 0 );
    	}
    	else
    	{
    		setAllColor( disabledColor );
    	}
    }

    @Override
    public final boolean onInterceptTouchEvent( MotionEvent event )
    {
		// Touches reach the detector on their way to child views, so a long press over a child
		// still starts the drag; interception itself is unchanged.
		if ( detector != null )
		{
			detector.onTouchEvent( event );
		}
		
        return super.onInterceptTouchEvent( event );
    }
    
    @Override
    public final boolean onTouchEvent( MotionEvent event )
    {
    	event.getAction();
    	
    	return super.onTouchEvent( event );
    }
}

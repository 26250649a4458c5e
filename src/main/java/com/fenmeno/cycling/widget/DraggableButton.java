/*
 * Button whose long press starts a drag carrying its number, via a GestureDetector using a mode 0
 * DragLongPressListener.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class DraggableButton extends CButton
{
	public final GestureDetector detector;

	public DraggableButton( Context context, int number )
	{
		super(context);
		detector = new GestureDetector( context, new DragLongPressListener( this, number, 0 ) );
	}

	@Override
	public final boolean onTouchEvent( MotionEvent event )
	{
		// The detector only watches the event. The return value comes from normal button handling,
		// so clicks and pressed state still work.
		detector.onTouchEvent( event );
		return super.onTouchEvent( event );
	}
    
}

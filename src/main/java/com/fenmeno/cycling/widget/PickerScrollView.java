/*
 * Scroll view for one picker column that settles an item on the row grid and reports the resulting
 * index. A drag release snaps at once. A fling snaps once it crosses the grid point nearest its
 * final Y, or when it reaches that Y. setPosition defers a programmatic scroll to the next onDraw.
 * Reports go through positionListener, which must be a MultiActionHandler whose target is a
 * DrumPicker.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.ui.handler.MultiActionHandler;

public final class PickerScrollView extends ScrollView
{
	public FlingScroller		scroller;
	public boolean				flinging;
	public ScrollPositionListener positionListener;
	public boolean				pendingScroll;
	public int					targetOffset;
	public int					position;
	public int					itemHeight;

	public PickerScrollView( final Context context )
	{
		super(context);
	}

	/**
	 * Rounds to the nearest item, with an exact half rounding down. With itemHeight 50, scrollY
	 * 125 gives offset 2 and scrolls back 25, while 126 gives 3 and scrolls forward 24.
	 */
	public final void snapToItem( final int scrollY )
	{
		int offset = scrollY / itemHeight;

		if ( scrollY % itemHeight > itemHeight / 2 )
		{
			++offset;
		}

		smoothScrollBy( 0, itemHeight * offset - scrollY );

		position = offset;

		final ScrollPositionListener positionListener = this.positionListener;

		if ( positionListener != null )
		{
			final MultiActionHandler handler = (MultiActionHandler) positionListener;
			final PositionListener target = ( (DrumPicker) handler.target ).positionListener;

			if ( target != null )
			{
				target.onPositionChanged( handler.index, offset );
			}
		}
	}

	@Override
	public final void fling( final int velocityY )
	{
		super.fling( velocityY );
		// super.onTouchEvent calls fling during the release, before its switch reads this flag, so
		// a flung release is left for onScrollChanged to snap.
		flinging = true;
	}

	public int getPosition()
	{
		return position;
	}

	@Override
	public final void onDraw( final Canvas canvas )
	{
		// The target from setPosition is applied on the next draw, and the listener is told the
		// index it implies.
		if ( pendingScroll )
		{
			pendingScroll = false;
			smoothScrollTo( 0, targetOffset );

			final ScrollPositionListener positionListener = this.positionListener;

			if ( positionListener != null )
			{
				final int n = targetOffset / itemHeight;
				final MultiActionHandler handler = (MultiActionHandler) positionListener;
				final PositionListener target = ( (DrumPicker) handler.target ).positionListener;

				if ( target != null )
				{
					target.onPositionChanged( handler.index, n );
				}
			}
		}

		super.onDraw( canvas );
	}

	@Override
	public final void onScrollChanged( final int left, final int top, final int oldl, final int oldt )
	{
		final FlingScroller scroller = this.scroller;
		final float currVelocity = scroller.getCurrVelocity();

		final int finalY = scroller.getFinalY();
		final int itemHeight = this.itemHeight;
		// The fling's final Y is rounded to the nearest item in the same way as snapToItem, giving
		// the grid point n2.
		int n = finalY / itemHeight;

		if ( finalY % itemHeight > itemHeight / 2 )
		{
			++n;
		}

		final int n2 = n * itemHeight;

		final int n3 = Math.abs( finalY - top );
		final int n4 = Math.abs( n2 - top );
		// b is true when this scroll step crossed n2 in either direction; for example, n2 100 with
		// oldt 95 and top 104.
		final boolean b = ( top > n2 && n2 > oldt ) || ( top < n2 && n2 < oldt );

		// During a fling the column snaps as soon as it passes the rounded target, rather than
		// coasting on to finalY. Otherwise it snaps when the scroller's final Y is reached.
		if ( flinging && b )
		{
			snapToItem( top );
			flinging = false;
		}
		else if ( finalY == top )
		{
			snapToItem( top );
			flinging = false;
		}
		super.onScrollChanged( left, top, oldl, oldt );
	}

	@Override
	public final boolean onTouchEvent( final MotionEvent motionEvent )
	{
		final boolean onTouchEvent = super.onTouchEvent( motionEvent );
		// ACTION_DOWN clears the fling flag. ACTION_UP snaps at once unless the release started a
		// fling.
		switch ( motionEvent.getAction() )
		{
			case 0:
				flinging = false;
				break;
			case 1:
				if ( !flinging )
				{
					this.snapToItem( this.getScrollY() );
					break;
				}
				break;
		}
		return onTouchEvent;
	}

	public void setOnPositionChangedListener( final ScrollPositionListener positionListener )
	{
		this.positionListener = positionListener;
	}

	public void setPosition( final int position )
	{
		// Example: itemHeight 50 and position 3 give targetOffset 150. position changes now, but
		// the scroll waits for onDraw.
		this.targetOffset = this.itemHeight * position;
		this.position = position;
		this.pendingScroll = true;
	}
}

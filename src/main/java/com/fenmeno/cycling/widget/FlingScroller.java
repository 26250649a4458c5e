/*
 * Values PickerScrollView reads from the swapped-in scroller to decide where a fling ends and
 * snaps.
 */
package com.fenmeno.cycling.widget;

public interface FlingScroller
{
	float getCurrVelocity();
	int		 getFinalY();
}

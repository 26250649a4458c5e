/*
 * Receives the column index and the item index that a picker column snapped to.
 */
package com.fenmeno.cycling.widget;

public interface PositionListener
{
	void onPositionChanged( int index, int value );
}

/*
 * Marker interface with no methods; CalendarGrid stores one but calls nothing on it.
 */
package com.fenmeno.cycling.widget;

public interface OnDayClickListener
{
}

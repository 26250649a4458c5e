/*
 * Marker interface with no methods; PickerScrollView casts an instance to MultiActionHandler to
 * read its target and index.
 */
package com.fenmeno.cycling.widget;

public interface ScrollPositionListener
{
}

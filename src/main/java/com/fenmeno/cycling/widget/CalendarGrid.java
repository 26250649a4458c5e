/*
 * A grid of day buttons held in rows as six row layouts of seven CButton children each.
 * setEnabledAllDays resets every cell and removes its click listener. setEnabledDays then enables
 * the cells whose label matches a listed day number. Both methods assume rows already holds six
 * rows of seven buttons.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

public final class CalendarGrid extends LinearLayout
{
	public ClickDispatcher	daySelectedListener;
	public int firstDayOfWeek;
	public Calendar	calendar;
    public int year;
    public int month;
    public LinearLayout header;
    public ArrayList rows;
    public int cellWidth;
    public int cellHeight;
	public int  		disabledTextColor;
	public int			selectedTextColor;
	public int			enabledTextColor;
	public int			selectedDay;
	public OnDayClickListener clickListener;
	
	/**
	 * Drops each cell's click listener, so after this call no cell reports clicks until
	 * setEnabledDays attaches daySelectedListener again.
	 */
	public void setEnabledAllDays( boolean enabled )
	{
		for ( int i=0; i<6; ++i )
		{
			LinearLayout row = (LinearLayout) rows.get( i );
			
			for ( int j=0; j<7; ++j )
			{
				CButton button = (CButton) row.getChildAt( j );
				button.setEnabled( enabled );
				button.setOnClickListener( null );
				button.setTextColor( selectedDay == j ? selectedTextColor : disabledTextColor );
			}
		}
	}
	
	/**
	 * dayNumbers must follow the order of the labels read across the grid, because day only
	 * advances on a match. Example: with labels 1 to 30, {3, 7} enables the cells 3 and 7, while
	 * {7, 3} enables only 7, since no label 3 comes after 7.
	 */
	public void setEnabledDays( byte dayNumbers[] )
	{
		int day;
		int i;
		int j;
		int dayNumber;
		
		day = 0;
		
		for (i = 0; i < 6; i++)
		{
			LinearLayout relativelayout = (LinearLayout) rows.get(i);
			
			for (j = 0; j < 7; j++)
			{
				CButton button;
				String text;
				
				button   = (CButton) relativelayout.getChildAt( j );
				text     = button.getText().toString().trim();
				
				// Blank cells are skipped before parsing, since parseByte throws on empty text.
				// Once every listed day is matched, the remaining cells are skipped too.
				if ( day >= dayNumbers.length || text.isEmpty() )
				{
					continue;
				}
				
				dayNumber = Byte.parseByte( text );
				
				if ( dayNumbers[day] != dayNumber )
				{
					continue;
				}
						
				++ day;
				
				button.setEnabled( true );
				button.setTextColor( enabledTextColor );
				button.setOnClickListener( this.daySelectedListener );
			}
		}
	}

	/**
	 * Only stores the listener; the buttons are wired to daySelectedListener, not to this field.
	 */
	public void setOnClickListener( OnDayClickListener listener )
	{
		this.clickListener = listener;
	}

	public CalendarGrid( Context context )
	{
		super(context);
	}
}

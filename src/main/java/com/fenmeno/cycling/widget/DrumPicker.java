/*
 * Base class for scrolling drum pickers. Each addColumn call builds a vertical PickerScrollView of
 * labels and swaps ScrollView's internal scroller, through reflection, for a FlingScroller. It
 * then places the column, with a gradient overlay, in a horizontal container. Columns are numbered
 * in the order they are added and kept in scrollers, which setColumnPosition indexes. A
 * MultiActionHandler holding this picker and the column index serves as the column's listener;
 * PickerScrollView casts back through it to reach positionListener here. initContainer must run
 * before addColumn.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.media.a_2;

import app.ui.handler.MultiActionHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class DrumPicker extends FrameLayout
{
    public int pickerCount;
    public int rowHeight;
    public ArrayList scrollers;
    public int textGravity;
    public int textPadding;
    public int textSize;
    public PositionListener positionListener;
    public LinearLayout container;

    public final void addColumn( String labels[], int width )
    {
        int count = labels.length;
        int pickerIndex = pickerCount ++;
        float density = a_2.o( getContext() );
        // The column shows three rows, and an odd total is rounded up to even: rowHeight 45 gives
        // 135, then 136.
        int height = rowHeight * 3;
        height += height % 2;
        PickerScrollView scrollView = new PickerScrollView( getContext() );
        String methodName = null;
        String className = null;
        scrollView.scroller = null;
        scrollView.flinging = false;
        scrollView.positionListener = null;
        scrollView.pendingScroll = false;
        scrollView.targetOffset = 0;
        scrollView.position = 0;
        scrollView.itemHeight = rowHeight;

        // Find ScrollView's internal scroller field so it can be replaced by one that exposes the fling target.
        Field fields[] = ScrollView.class.getDeclaredFields();
        int count2 = fields.length;

        // The first ScrollView field whose type is Scroller or OverScroller decides both the field
        // name and which FlingScroller class is loaded.
        for ( int i=0; i<count2; ++i )
        {
            Field field = fields[i];
            field.getName();

            if ( field.getType().getName().equals( "android.widget.Scroller" ) )
            {
                methodName = field.getName();
                className  = "com.fenmeno.cycling.widget.DrumPickerScroller";
                break;
            }

            if ( field.getType().getName().equals( "android.widget.OverScroller" ) )
            {
                methodName = field.getName();
                className  = "com.fenmeno.cycling.widget.DrumPickerScroller2_3";
                break;
            }
        }

        // Without such a field the scroller can't be swapped, and the column could not read its
        // fling target, so building the picker fails here.
        if ( methodName == null )
        {
            throw new RuntimeException( "DrumPicker is not supported in this device or OS." );
        }

        FlingScroller object;
        try
        {
            Field field = ScrollView.class.getDeclaredField( methodName );
            // setAccessible is needed because the field is private to ScrollView. Any reflection
            // error becomes a RuntimeException.
            field.setAccessible( true );

            Class cls = Class.forName( className );
            Class<FlingScroller> cls2 = cls;
            // getConstructor finds only public constructors, so the loaded class needs a public
            // constructor taking just a Context, and it must implement FlingScroller.
            Constructor<FlingScroller> constructor = cls2.getConstructor( new Class[]{ Context.class } );

            object = (FlingScroller) constructor.newInstance( new Object[]{ getContext() } );

            field.set( (Object) scrollView, (Object) object );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException( "Faild overwrite." );
        }

        // The same object is kept in scrollView.scroller, so onScrollChanged can read the fling's
        // velocity and final Y.
        scrollView.scroller = object;
        scrollers.add( (Object) scrollView );
        scrollView.setVerticalScrollBarEnabled( false );
        scrollView.setFadingEdgeLength( 0 );
        // PickerScrollView casts this handler to MultiActionHandler and reads its target and index
        // to report snaps for this column.
        scrollView.setOnPositionChangedListener( new MultiActionHandler( this, pickerIndex, 3 ) );
        LinearLayout linearLayout = new LinearLayout( getContext() );
        linearLayout.setOrientation( LinearLayout.VERTICAL );
        linearLayout.setBackgroundColor( Color.WHITE );
        // One blank row above and one below the labels let the first and last labels sit in the
        // middle of the three-row window. Scroll offset n times rowHeight centres label n.
        addLabel( "", linearLayout, -1 );

        for ( int i=0; i<count; ++i )
        {
            addLabel( labels[i], linearLayout, i );
        }

        addLabel( "", linearLayout, -2 );

        linearLayout.setId( 255255 );
        scrollView.addView( (View) linearLayout, new FrameLayout.LayoutParams( -1, -1 ) );
        FrameLayout frameLayout = new FrameLayout( getContext() );
        int padding = (int) (2.0f * density);
        frameLayout.setPadding( padding, 0, padding, 0 );
        frameLayout.addView( (View) scrollView, new FrameLayout.LayoutParams( -1, -1 ) );
        // The overlay is added after the scroll view, so it draws on top of it.
        GradientOverlayView gradientOverlayView = new GradientOverlayView( this, getContext() );
        gradientOverlayView.setWillNotDraw( false );
        frameLayout.addView( (View) gradientOverlayView, new FrameLayout.LayoutParams( -1, -1 ) );
        // The column gets the even three-row height computed above, which the scroll view and the
        // overlay both fill.
        container.addView( (View) frameLayout, width, height );
    }

    public final void addLabel( String label, LinearLayout picker, int tag )
    {
        TextView textView = new TextView( getContext() );
        textView = new TextView( getContext() );
        textView.setTextColor( Color.BLACK );
        // Unit 0 is raw pixels, matching the density-scaled sizes the subclasses pass.
        textView.setTextSize( 0, textSize );
        textView.setGravity( textGravity );
        textView.setPadding( textPadding, 0, 0, 0 );
        textView.setTypeface( null, Typeface.BOLD );
        textView.setText( label );
        // The id is the label's index in the column, or -1 and -2 for the blank edge rows.
        textView.setId( tag );
        picker.addView( (View) textView, new FrameLayout.LayoutParams( -1, rowHeight ) );
    }

    /**
     * Out-of-range columns are ignored. setPosition only marks a pending scroll, which the column
     * performs on its next onDraw; invalidate requests a redraw.
     */
    public final void setColumnPosition( int column, int position )
    {
        if ( column >= 0 && scrollers.size() > column )
        {
            PickerScrollView scrollView = (PickerScrollView) scrollers.get( column );
            scrollView.setPosition( position );
            invalidate();
        }
        else
        {
            scrollers.size();
        }
    }

	public final void initContainer( FragmentActivity fragmentActivity )
	{
		setWillNotDraw( false );
		this.container = new LinearLayout( fragmentActivity, null );
		this.container.setOrientation( LinearLayout.HORIZONTAL );
		this.container.setGravity( Gravity.CENTER );
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( -1, -1 );
		layoutParams.gravity = Gravity.CENTER;
		
		// All columns go into this centred horizontal container, so they line up side by side in
		// the middle of the picker.
		addView( container, layoutParams );
	}

	public void setOnPostionChangedListener( PositionListener listener )
	{
		positionListener = listener;
	}

	public void setTextGravity( int textGravity )
	{
		this.textGravity = textGravity;
	}

	public void setTextSize( int textSize )
	{
		this.textSize = textSize;
	}

    /**
     * This constructor leaves scrollers, container and the text fields unset. A subclass using it
     * must set them and call initContainer, as DigitPicker does.
     */
    public DrumPicker( Context context, AttributeSet attrSet )
    {
        super(context,attrSet);
    }
    
    public DrumPicker( FragmentActivity fragmentActivity, int textSize, int textGravity, int textPadding, int rowHeight )
    {
        super(fragmentActivity);
        positionListener = null;
        scrollers = new ArrayList();
        pickerCount = 0;
        this.textSize    = textSize;
        this.textGravity = textGravity;
        this.rowHeight   = rowHeight;
        this.textPadding = textPadding;
        initContainer(fragmentActivity);
    }

};

/*
 * Bar that takes full width and its content's height, with equal margin padding on every side and
 * the operation layout inflated into it. Each getter looks up one of its buttons or text views by
 * id on every call, and the bar consumes any touch that reaches it.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.res.ResourceUtil;

/**
 * Semi-transparent bar with left and right buttons and captions and a center button.
 */
public final class OperationView extends FrameLayout
{
  
  
	public OperationView(Context c)
	{
		super(c);
		setup(c);
	}
	
	
	
	private void setup(Context c)
	{
		final int p;
		
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The same default margin is used on all four sides.
		p = getResources().getDimensionPixelSize(R.dimen.default_margin);
		setPadding(p, p, p, p);
		
		inflate(c, R.layout.operation, this);
		
		setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.semitransparent));
	}
	
	
	
	public Button getCenterButton()
	{
		// Looked up on each call rather than cached; the result is null if the layout lacks the
		// id.
		return (Button)findViewById(R.id.button_center);
	}
	
	

	public Button getLeftButton()
	{
		return (Button)findViewById(R.id.button_left);
	}
	
	
	
	public TextView getLeftCaption()
	{
		return (TextView)findViewById(R.id.text_left_caption);
	}
	
	
	
	public TextView getLeftTextView()
	{
		return (TextView)findViewById(R.id.text_left);
	}	



	public Button getRightButton()
	{
		return (Button)findViewById(R.id.button_right);
	}
	
	
	
	public TextView getRightCaption()
	{
		return (TextView)findViewById(R.id.text_right_caption);
	}
	
	
	
	@Override
	public final boolean onTouchEvent(MotionEvent e)
	{//intercept touch event
		// Returning true consumes every touch that lands on the bar itself, so it isn't handed on
		// to the parent.
		return true;
	}	
}

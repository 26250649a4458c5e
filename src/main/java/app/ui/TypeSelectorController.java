/*
 * Keeps the FunctionView's right section and the FilterSelectView in step. Showing the section
 * sets the label from the selector's current type, wires the right button to toggle the selector
 * and attaches typeChangeListener. Hiding it makes both views and the selector invisible and
 * detaches both listeners, so the button and selector stay inert until shown again.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenmeno.cycling.R;

/**
 * Makes the FunctionView's right button toggle a FilterSelectView and shows the chosen ViewMode
 * as its label.
 */
public final class TypeSelectorController
{
	public final void setRightSectionVisible(boolean visible)
	{
		final View rightTextView;
		final View rightButtonView;
		final FunctionView funcView;
		final FilterSelectView typeSelector;
		
		funcView     = this.functionView;
		rightTextView   = funcView.getRightTextView();
		rightButtonView = funcView.getRightButton();
		
		typeSelector = this.typeSelector;
		
		if(visible)
		{
			final ViewMode type;
			
			type = typeSelector.getType();
			
			// The label is updated before the views become visible, so no stale text appears.
			setTypeLabel(type);
			
			rightTextView.setVisibility(View.VISIBLE);
			rightButtonView.setBackgroundResource(R.drawable.i05_btn_ai);
			rightButtonView.setVisibility(View.VISIBLE);
			rightButtonView.setOnClickListener(rightClickListener);
			
			typeSelector.setListener(typeChangeListener);
			// The selector's current type is set on it again after its listener is attached.
			typeSelector.setType(type);
		}
		else
		{
			// INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
			rightTextView.setVisibility(View.INVISIBLE);
			rightButtonView.setVisibility(View.INVISIBLE);
			rightButtonView.setOnClickListener(null);
			
			typeSelector.setVisibility(View.INVISIBLE);
			typeSelector.setListener(null);
		}
		
		// The button is enabled only while the section is shown.
		rightButtonView.setEnabled(visible);
		
		return;
	}


	
	public final void setTypeLabel(ViewMode type)
	{
		final TextView rightTextView;
		
		rightTextView = functionView.getRightTextView();
		
		// ViewMode values other than All, Trip and Summary leave the current text unchanged.
		if(type == ViewMode.All)
		{
			rightTextView.setText(R.string.all);
		}
		else if(type == ViewMode.Trip)
		{
			rightTextView.setText(R.string.trip);
		}
		else if(type == ViewMode.Summary)
		{
			rightTextView.setText(R.string.summary);
		}
		
		return;
	}

	
	
	public TypeSelectorController(
		Context			context,
		FunctionView	functionView,
		FilterSelectView	typeSelector
	)
	{
		this.context		= context;
		this.functionView	= functionView;
		this.typeSelector	= typeSelector;
	}


	
	public final Context context;
	
	public final FunctionView functionView;
	
	public final FilterSelectView typeSelector;
	
	/**
	 * Bound to the right button only while the section is visible.
	 */
	public final View.OnClickListener rightClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			final FilterSelectView typeSelector;
			
			typeSelector = TypeSelectorController.this.typeSelector;
			
			// Any state other than VISIBLE, including GONE, switches to VISIBLE.
			if(typeSelector.getVisibility() == View.VISIBLE)
			{
				typeSelector.setVisibility(View.INVISIBLE);
			}
			else
			{
				typeSelector.setVisibility(View.VISIBLE);
			}
			return;
		}
	};

	

	// The selector's listener: on a type change OptionCheckListener reaches this controller
	// through it and calls setTypeLabel.
	public final SwitchingCallback typeChangeListener = new SwitchingCallback(this, 27);
}

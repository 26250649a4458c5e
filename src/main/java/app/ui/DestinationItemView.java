/*
 * A touch-aware list row that is full width and wraps its height, inflated from the destination
 * item layout with default-margin padding on all sides and a rectangular background. Its delete
 * button is resized to the intrinsic size of the minus icon it wears. The row keeps a file name
 * for the caller and gives access to its point, address, tag, delete and main button children.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.TouchFrameLayout;

public final class DestinationItemView extends TouchFrameLayout {
	public String fileName;
	
	public DestinationItemView(Context context, int unselectedResourceId) {
		super(context, unselectedResourceId);
		setup(context);
	}
	
	private void setup(Context context) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
		setLayoutParams(params);

		int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.default_margin);
		setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
		inflate(context, R.layout.destination_item, this);
		setBackgroundResource(R.drawable.rect);
		
		Context context2 = getContext();
		Drawable drawable = ResourceUtil.getDrawable(context2, R.drawable.minus2);
		// Bounds match the intrinsic size so the icon draws at its natural dimensions.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		
		View deleteButton = (Button) findViewById(R.id.button_delete);
		LinearLayout.LayoutParams deleteButtonParams = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
		// Sizing the button to the icon's intrinsic width and height keeps the background from
		// stretching. The cast requires the inflated layout to place the button inside a
		// LinearLayout.
		deleteButtonParams.width = drawable.getIntrinsicWidth();
		deleteButtonParams.height = drawable.getIntrinsicHeight();
		deleteButton.setLayoutParams(deleteButtonParams);
		deleteButton.setBackground(drawable);
	}

	public String getFileName() {
		return this.fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * Each getter runs findViewById on every call and does not cache the child.
	 */
	public TextView getPointTextView() {
		return (TextView) findViewById(R.id.text_point);
	}
	
	public TextView getAddressTextView() {
		return (TextView) findViewById(R.id.text_address);
	}
	
	public TextView getTagTextView() {
		return (TextView) findViewById(R.id.text_tag);
	}
	
	public Button getDeleteButton() {
		return (Button) findViewById(R.id.button_delete);
	}
	
	public Button getButton() {
		return (Button) findViewById(R.id.button);
	}
}

/*
 * Click listener holding an AddressButtonsView and a mode; whichever mode is set, a click only
 * calls getClass on the owner and changes nothing else.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener2 implements android.view.View.OnClickListener
{
	@Override
	public final void onClick(View v)
	{
	
		final int mode = this.mode;
		switch (mode) {
			
			case 0:
	{
		owner.getClass();
	}
	break;
	
		default:
	{
		owner.getClass();
	}
	
		}
	}
			
 public ActionClickListener2(AddressButtonsView owner, int mode) { this.mode=mode; this.owner=owner; }
	public final int mode;
public final AddressButtonsView owner;
	
};

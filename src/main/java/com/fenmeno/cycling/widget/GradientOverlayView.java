/*
 * Overlay drawn on top of each picker column that shades the top and bottom rows from black to
 * clear. The shading is drawn once into a cached bitmap and reused on later draws.
 */
package com.fenmeno.cycling.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.LinearLayout;

import androidx.media.a_2;

public final class GradientOverlayView extends LinearLayout
{
	public final DrumPicker owner;
	public Bitmap cache;
	public final Paint paint = new Paint();
	
	@Override
	public final void onDraw( Canvas canvas )
	{
		// Skipped before layout, since createBitmap rejects a zero width or height.
		if ( getWidth() > 0 && getHeight() > 0 )
		{
			Bitmap bitmap = this.cache;
			Paint paint = this.paint;
			
			if ( bitmap == null )
			{
				Canvas canvas2;
				a_2.o( getContext() );
				
				cache = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
				canvas2 = new Canvas( cache );
				// The gradient runs from opaque black at the top to transparent one rowHeight down
				// and clamps after that, so only the first row is shaded. Rotating 180 degrees
				// about the centre and drawing again shades the last row the same way.
				paint.setShader( new LinearGradient( 0, 0, 0, owner.rowHeight, 0xff000000, 0, Shader.TileMode.CLAMP ) );
				canvas2.drawRect( 0, 0, cache.getWidth(), cache.getHeight(), paint );
				canvas2.rotate( 180, cache.getWidth()/2, cache.getHeight()/2 );
				canvas2.drawRect( 0, 0, cache.getWidth(), cache.getHeight(), paint );
			}

			canvas.drawBitmap( cache, 0, 0, paint );
		}
	}

	public GradientOverlayView( DrumPicker drumPicker, Context context )
	{
		super( context );
		owner = drumPicker;
	}
}

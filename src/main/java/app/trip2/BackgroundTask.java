/*
 * Runs one of three jobs picked by kind: 0 draws a spinner frame, 1 posts that frame to the
 * animator's main-looper handler, and any other value runs a blocking loader over a CacheStore. A
 * frame sets both layers of the SpinnerAnimator's LayerDrawable to its angle, then advances the
 * angle. The loader takes file names from the store's pending queue and reads the serialized trip
 * and PNG thumbnail from cacheDir. It caches both and broadcasts ACTION_LISTITEM_LOADED with the
 * file name through the store's observer.
 */
package app.trip2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;

import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public final class BackgroundTask
implements Runnable
{
	public final int kind;
	public final Object payload;
	
	public BackgroundTask
	(Object payload, int kind)
	{
		this.kind = kind;
		this.payload = payload;
	}
	
	@Override
	public void run ()
	{
		switch (kind)
		{
			case 0:
			{
				SpinnerAnimator task = (SpinnerAnimator) payload;
				LayerDrawable drawable = (LayerDrawable) (task.drawable);
				((RotateDrawable) (drawable.getDrawable (0))).setLevel (task.angle);
				((RotateDrawable) (drawable.getDrawable (1))).setLevel (task.angle);
				// Drawable levels span 0 to 10000, so the modulo wraps a full turn: with step 30,
				// an angle of 9990 becomes 20.
				task.angle = (task.angle + SpinnerAnimator.rotationStep) % 10000;
				break;
			}
			
			case 1:
			{
				SpinnerAnimator animator = (SpinnerAnimator) payload;
				animator.handler.post (animator.frameTask);
				break;
			}
			
			default:
			{
				// Loads queued trips and their thumbnails until "quit" is taken from the queue.
				for (;;)
				{
					String file;
					TripV3 trip = null;
					Bitmap image = null;
					
					try
					{
						file = (String) (((CacheStore) payload).pending.take ());
					}
					catch (Exception exception)
					{
						// A failed or interrupted take is dropped and the loop waits again.
						continue;
					}
					if (file.equals ("quit"))
					{
						break;
					}
					try
					{
						FileInputStream inputStream = new FileInputStream (new File (((CacheStore) payload).cacheDir, file + ".trp"));
						ObjectInputStream objectInputStream;
						Object object;
						
						try
						{
							objectInputStream = new ObjectInputStream (inputStream);
							object = objectInputStream.readObject ();
						}
						catch (Exception exception)
						{
							inputStream.close ();
							throw exception;
						}
						
						// An object of any other class leaves trip null, so the file is skipped.
						if (object instanceof TripV3)
						{
							trip = (TripV3) object;
						}
						
						objectInputStream.close ();
						inputStream.close ();
						
						inputStream = new FileInputStream (new File (((CacheStore) payload).cacheDir, file + ".png"));
						image = BitmapFactory.decodeStream (inputStream);
						inputStream.close ();
					}
					catch (Exception exception) {}
					// A missing thumbnail still caches and announces the trip, because image is
					// only needed for secondaryCache.
					if (trip != null)
					{
						// Both caches change under the primaryCache lock, so code that locks it
						// sees a trip and its image together.
						synchronized (((CacheStore) payload).primaryCache)
						{
							((CacheStore) payload).primaryCache.put (file, trip);
							
							if (image != null)
							{
								Bitmap previous = (Bitmap) ((CacheStore) payload).secondaryCache.put (file, image);
								
								if (previous != null)
								{
									previous.isRecycled ();
								}
							}
						}
						
						Intent intent = new Intent ("ACTION_LISTITEM_LOADED");
						
						intent.putExtra ("fileName", file);
						((CacheStore) payload).observer.sendBroadcast (intent);
					}
				}
				
				break;
			}
		}
	}
}

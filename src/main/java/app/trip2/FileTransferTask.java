/*
 * Acts as a callback in two roles, and how it was built decides which. As a PathSelectedListener
 * it checks whether the chosen file is a zip archive with a manifest.json entry. It then copies
 * the file into the app's files directory under a fixed name and queues a FileDeliveryCallback
 * through the ScreenshotSaver's ServiceBinding. As a ServiceCallback it acts on the bound
 * CyclingService: kind 2 sends a session's track files, and every other kind pushes alarm settings
 * built from a Notifications object and the MailAccountStore's account list. So target and value
 * mean different things per kind and role.
 */
package app.trip2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.RemoteException;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.CyclingService;
import app.broadcast.ServiceBinding;
import app.broadcast.ServiceCallback;
import app.crash.PathSelectedListener;

import com.fenmeno.cycling.type.Notifications;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileTransferTask
implements ServiceCallback, PathSelectedListener
{
	public static final FileTransferTask INSTANCE = new FileTransferTask ();
	
	public final int kind;
	/**
	 * Holds a ScreenshotSaver for onPathSelected, a MailAccountStore for the alarm branch, or the
	 * track file list for kind 2.
	 */
	public Object target;
	/**
	 * Holds the destination id, a Notifications object, or the session file name, matching the
	 * role of target.
	 */
	public Object value;
	/** The activity whose context INSTANCE uses; set at start-up, cleared when it is destroyed. */
	public Object context;
	
	public FileTransferTask
	()
	{
		kind = 0;
	}
	
	public FileTransferTask
	(Object target, Serializable value, int kind)
	{
		this.kind = kind;
		this.target = target;
		this.value = value;
	}
	
	public FileTransferTask
	(String fileName, ArrayList trackFiles)
	{
		// Kind 2 routes onServiceReady to setTrackFiles, with value as the session id and target
		// as the file list.
		kind = 2;
		value = fileName;
		target = trackFiles;
	}
	
	// Crops the centre square of the image, scales it to 256 pixels and writes it as PNG.
	public static void saveThumbnail
	(FileTransferTask task, Bitmap image, String fileName)
	{
		if (image != null)
		{
			int width = image.getWidth ();
			int height = image.getHeight ();
			int size = 256;
			// Once size becomes min(width, height), scale is 256 divided by the shorter side. For
			// example, a 1024x512 image gives scale 0.5 and a 512-pixel square cut at x=256, y=0,
			// which comes out as 256x256.
			float scale = Math.max ((float) size / (float) width, (float) size / (float) height);
			size = Math.min (width, height);
			Matrix matrix = new Matrix ();
			
			matrix.postScale (scale, scale);
			
			int x = (width - size) / 2;
			int y = (height - size) / 2;
			
			// A zero width or height makes size 0, so no bitmap is created and nothing is written.
			if (scale != 0.0f && size != 0)
			{
				Bitmap bitmap = Bitmap.createBitmap (image, x, y, size, size, matrix, true);
				
				try
				{
					// Any existing file at fileName is truncated and overwritten.
					FileOutputStream outputStream = new FileOutputStream (new File (fileName));
					
					bitmap.compress (Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.flush ();
					outputStream.close ();
				}
				catch (IOException exception) {}
			}
		}
	}
	
	@Override
	public void onPathSelected
	(String path)
	{
		ScreenshotSaver saver = (ScreenshotSaver) target;
		boolean isZip = false;
		boolean hasManifest = false;
		
		try
		{
			File zipCandidate = new File (path);
			FileInputStream stream = new FileInputStream (zipCandidate);
			byte [] header = new byte [2];
			// A file shorter than two bytes gives a smaller count or -1, which fails the header
			// test below.
			int count = stream.read (header);
			
			stream.close ();
			
			// Zip archives start with the bytes "PK".
			if (count == 2 && header [0] == 80 && header [1] == 75)
			{
				isZip = true;
			}
			
			if (isZip)
			{
				ZipInputStream zipStream = new ZipInputStream (new BufferedInputStream (new FileInputStream (zipCandidate)));
				ZipEntry entry;
				
				try
				{
					while ((entry = zipStream.getNextEntry ()) != null)
					{
						String name = entry.getName ();
						
						// Only an entry named exactly manifest.json at the archive root counts,
						// and the scan stops at the first match.
						if (! entry.isDirectory () && "manifest.json".equals (name))
						{
							hasManifest = true;
							break;
						}
					}
				}
				finally
				{
					zipStream.close ();
				}
			}
		}
		catch (FileNotFoundException exception)
		{
			exception.printStackTrace ();
		}
		catch (IOException exception)
		{
			exception.printStackTrace ();
		}
		
		// Errors above leave the flags as they stood: a missing file goes on to be staged as
		// mcu.bin, and a failure while scanning entries as mcu.zip.
		String destinationId = (String) value;
		
		if (hasManifest)
		{
			Context context = (Context) saver.context;
			File sourceFile = new File (path);
			File targetDirectory = new File (context.getFilesDir ().getPath ());
			// A zip holding a manifest is staged as dfu.zip and delivered with last argument 0;
			// the name is fixed, so every such file lands at the same path.
			File stagedFile = new File (targetDirectory, "dfu.zip");
			
			AndroidCompatHelper.copyFile (sourceFile, stagedFile);
			((ServiceBinding) (saver.listener)).runWhenBound (new FileDeliveryCallback (destinationId, stagedFile, 0));
		}
		else
		{
			Context context = (Context) saver.context;
			File sourceFile = new File (path);
			File targetDirectory = new File (context.getFilesDir ().getPath ());
			// Anything else is staged as mcu.zip or mcu.bin according to the header check and
			// delivered with last argument 1.
			File stagedFile = new File (targetDirectory, isZip ? "mcu.zip" : "mcu.bin");
			
			AndroidCompatHelper.copyFile (sourceFile, stagedFile);
			((ServiceBinding) (saver.listener)).runWhenBound (new FileDeliveryCallback (destinationId, stagedFile, 1));
		}
	}
	
	@Override
	public void onServiceReady
	(CyclingService service) throws RemoteException
	{
		switch (kind)
		{
			case 2:
			{
				String sessionId = (String) value;
				ArrayList files = (ArrayList) target;
				
				service.setTrackFiles (sessionId, files, false);
				break;
			}
			
			default:
			{
				// Reached for every kind other than 2, including 3 from
				// MailAccountStore.saveNotificationsAsync; value must be a Notifications and
				// target a MailAccountStore, or the casts throw ClassCastException.
				Notifications notifications = (Notifications) value;
				boolean enabled = notifications.switch8Enabled;
				int settingIndex = notifications.mailFetchInterval;
				ArrayList accountList = ((MailAccountStore) target).getAccounts ();
				
				service.setAlarms (enabled, settingIndex, accountList);
				break;
			}
		}
	}
}

/*
 * Implements AccountService over the single account list held by AccountStore.INSTANCE, so every
 * add, update, remove and save acts on shared state. Setting changes are queued through
 * taskRunner.runWhenBound rather than applied here. clearAccounts and saveNotifications send
 * SettingSyncTask kinds 8 and 7. saveNotificationsAsync sends a kind-3 FileTransferTask that
 * passes the notification switch, fetch interval and account list to setAlarms. Credential checks
 * call Mail.verifyHost and turn any exception into a null result, and context and taskRunner must
 * be set before the methods that use them.
 */
package app.trip2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fenmeno.cycling.mail.Mail;
import app.account.AccountStore;
import app.broadcast.ServiceBinding;
import app.intent.Utils;

import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class MailAccountStore
implements AccountService
{
	public static final MailAccountStore INSTANCE = new MailAccountStore ();
	
	public Context context;
	public ServiceBinding taskRunner;
	
	@Override
	public void clearAccounts
	()
	{
		taskRunner.runWhenBound (new SettingSyncTask (this, 8));
	}
	
	@Override
	public void saveNotifications
	(Notifications notifications)
	{
		taskRunner.runWhenBound (new SettingSyncTask (notifications, 7));
	}
	
	@Override
	public boolean removeAccount
	(MailAccount account)
	{
		// List.remove uses MailAccount.equals, not the id comparison that addAccount and
		// updateAccount use, and it returns false when nothing matched.
		return AccountStore.INSTANCE.accounts.remove (account);
	}
	
	@Override
	public void reloadAccounts
	()
	{
		AccountStore.INSTANCE.load ();
	}
	
	@Override
	public String checkAccount
	(Mail.MailProvider accountInfo, String email, String password, String label)
	{
		String address = null;
		
		try
		{
			// Returns email when verifyHost gives any non-null result, and null on a null result
			// or on any exception.
			if (Mail.verifyHost (accountInfo, email, password, label) != null)
			{
				address = email;
			}
		}
		catch (Exception exception) {}
		
		return address;
	}
	
	@Override
	public String findMatchingAccount
	(Mail.MailProvider accountInfo, String password, String label)
	{
		String address = null;
		
		// Tries each entry of accountInfo.hosts in array order as the address and returns the
		// first that verifies, or null if none does or the array is empty.
		for (String email : (String []) accountInfo.hosts)
		{
			try
			{
				if (Mail.verifyHost (accountInfo, email, password, label) != null)
				{
					address = email;
					break;
				}
			}
			catch (Exception exception) {}
		}
		
		return address;
	}
	
	public ArrayList getEnabledMailPackages
	()
	{
		ArrayList packages = new ArrayList ();
		SettingsStore settings = SettingsStore.INSTANCE;
		
		// Package names double as boolean preference keys, which default to false when never set.
		for (ApplicationInfo application : (ArrayList<ApplicationInfo>) androidx.media.a_2.m (context))
		{
			// Gmail is always included; other apps only when enabled in the settings.
			if (settings.prefs.getBoolean (application.packageName, false)
				|| "com.google.android.gm".equals (application.packageName))
			{
				packages.add (application.packageName);
			}
		}
		
		return packages;
	}
	
	@Override
	public ArrayList getAccounts
	()
	{
		return AccountStore.INSTANCE.accounts;
	}
	
	@Override
	public boolean addAccount
	(MailAccount mail)
	{
		AccountStore accountStore = AccountStore.INSTANCE;
		boolean result = true;
		
		// Ids are compared with equals, so an account whose id is already present is rejected and
		// the list stays unchanged.
		for (MailAccount item : (ArrayList<MailAccount>) accountStore.accounts)
		{
			if (item.getId ().equals (mail.getId ()))
			{
				result = false;
				break;
			}
		}
		
		if (result)
		{
			accountStore.accounts.add (mail);
		}
		
		return result;
	}
	
	@Override
	public void saveNotificationsAsync
	(Notifications notifications)
	{
		// Kind 3 reaches FileTransferTask's default branch, which calls setAlarms once the service
		// is bound.
		taskRunner.runWhenBound (new FileTransferTask (this, notifications, 3));
	}
	
	@Override
	public void saveAccounts
	()
	{
		AccountStore accountStore = AccountStore.INSTANCE;
		File filesDir = accountStore.context.getFilesDir ();
		// The target is the file cadence in the directory built from the files directory and
		// "/etc"; if it cannot be opened, nothing is written.
		File directory = new File (Utils.appendFilePath (filesDir, new StringBuilder (), "/etc"));
		ObjectOutputStream objectStream = null;
		FileOutputStream fileStream = null;
		
		try
		{
			fileStream = new FileOutputStream (new File (directory, "cadence"));
			objectStream = new ObjectOutputStream (fileStream);
		}
		catch (IOException exception)
		{
			exception.printStackTrace ();
		}
		
		for (MailAccount account : (ArrayList<MailAccount>) accountStore.accounts)
		{
			// With no stream the loop ends at once and no account is saved.
			if (objectStream == null)
			{
				break;
			}
			
			try
			{
				// The stored copy carries its text fields in encoded form.
				MailAccount copy = (MailAccount) account.clone ();
				
				copy.address = XmlParser.convertToBin (account.address);
				copy.password = XmlParser.convertToBin (account.password);
				copy.hostname = XmlParser.convertToBin (account.hostname);
				// Accounts are written one after another with no count, and an IOException stops
				// the remaining writes but still reaches the close below.
				objectStream.writeObject (copy);
			}
			catch (IOException exception)
			{
				break;
			}
		}
		
		try
		{
			if (objectStream != null)
			{
				objectStream.flush ();
				objectStream.close ();
			}
			if (fileStream != null)
			{
				fileStream.close ();
			}
		}
		catch (IOException exception)
		{
			exception.printStackTrace ();
		}
	}
	
	@Override
	public boolean updateAccount
	(MailAccount account)
	{
		AccountStore accountStore = AccountStore.INSTANCE;
		boolean result = false;
		// Replaces the first account with the same id in place, keeping its position; returns
		// false and adds nothing when no id matches.
		for (int index = 0; index < accountStore.accounts.size (); index ++)
		{
			if (((MailAccount) (accountStore.accounts.get (index))).getId ().equals (account.getId ()))
			{
				accountStore.accounts.set (index, account);
				result = true;
				break;
			}
		}
		return result;
	}
}

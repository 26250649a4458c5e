/*
 * Contract for the mail account list and its settings: add, update and remove accounts, save and
 * reload the list, check credentials against a Mail.MailProvider, and queue notification settings.
 * MailAccountStore implements it over one shared list.
 */
package app.trip2;

import com.fenmeno.cycling.mail.Mail;

import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;

import java.util.ArrayList;

public interface AccountService
{
	void clearAccounts ();
	void saveNotifications
	(Notifications notifications);
	boolean removeAccount
	(MailAccount item);
	void reloadAccounts ();
	String checkAccount
	(Mail.MailProvider accountInfo, String email, String password, String emailPassword);
	String findMatchingAccount
	(Mail.MailProvider accountInfo, String password, String emailPassword);
	ArrayList getAccounts ();
	boolean addAccount
	(MailAccount item);
	void saveNotificationsAsync
	(Notifications notifications);
	void saveAccounts ();
	boolean updateAccount
	(MailAccount item);
}

/*
 * Serves device settings and mail accounts to the rest of the app by forwarding each call to
 * shared singletons. Settings and requests go to SettingSender.instance, the stored account list
 * to AccountStore.INSTANCE, and enabled mail packages and notification settings to
 * MailAccountStore.INSTANCE. Beyond the context, sensor store, service binding and loader fields
 * it exposes, it keeps no state of its own. Its only logic is host matching, duplicate checks on
 * addresses and byte copying.
 */
package app.trip2;

import android.content.Context;

import com.fenmeno.cycling.mail.Mail;
import app.account.AccountStore;
import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.compat.LoaderManagerDelegate;
import app.cycling.callback.FitHeaderPacket;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;

public final class DeviceController extends BaseController implements SettingsReader, AccountService, SettingChannel, SettingsWriter {

	public Context context2;
	public SensorStore preferences;
	public ServiceBinding bus;
	public LoaderManagerDelegate database;

	public DeviceController(Context context, LoaderManagerDelegate loaderHelper, ServiceBinding serviceBinding, SensorStore preferences) {
		super(context, loaderHelper, serviceBinding, preferences);
	}

	/**
	 * Copies length bytes forward, one at a time, from source starting at index from into
	 * destination starting at index to. For example, from 2, to 0 and length 3 copy source[2..4]
	 * into destination[0..2]. An out-of-range index throws ArrayIndexOutOfBoundsException partway
	 * through, and bytes copied before it stay copied.
	 */
	public static void copyBytes(byte[] source, int from, int to, byte[] destination, int length) {

		for(int i = 0; i < length; i++) {
			destination[i + to] = source[i + from];
		}
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onProgress(int progress) {

		// The progress value is sent with the constant 7 and delivered through bus once the
		// service is bound.
		FitHeaderPacket callback = new FitHeaderPacket(progress, 7);

		bus.runWhenBound(callback);
	}

	@Override
	public void clearAccounts() {

		MailAccountStore store = MailAccountStore.INSTANCE;
		store.clearAccounts();
	}

	@Override
	public void requestCapabilities() {

		SettingSender sender = SettingSender.instance;
		sender.requestCapabilities();
	}

	@Override
	public void requestSettings() {

		SettingSender sender = SettingSender.instance;
		sender.requestSettings();
	}

	@Override
	public boolean removeAccount(MailAccount account) {

		AccountStore store = AccountStore.INSTANCE;
		// remove returns false when the account isn't in the list, as judged by MailAccount's
		// equals.
		return store.accounts.remove(account);
	}

	@Override
	public void sendWaypoints(Waypoints waypoints) {

		SettingSender sender = SettingSender.instance;
		sender.sendWaypoints(waypoints);
	}

	@Override
	public void sendAccounts(ArrayList accounts) {

		SettingSender sender = SettingSender.instance;
		sender.sendAccounts(accounts);
	}

	@Override
	public void reloadAccounts() {

		AccountStore store = AccountStore.INSTANCE;
		store.load();
	}

	@Override
	public void sendLapScreen(LapScreenSetting lapSetting) {

		SettingSender sender = SettingSender.instance;
		sender.sendLapScreen(lapSetting);
	}

	@Override
	public void requestRefresh() {

		SettingSender sender = SettingSender.instance;
		sender.requestRefresh();
	}

	@Override
	public void requestStatus() {

		SettingSender sender = SettingSender.instance;
		sender.requestStatus();
	}

	@Override
	public void sendComputerSetting(ComputerSetting setting) {

		SettingSender sender = SettingSender.instance;
		sender.sendComputerSetting(setting);
	}

	@Override
	public void sendComputerSetting2(ComputerSetting2 setting) {

		SettingSender sender = SettingSender.instance;
		sender.sendComputerSetting2(setting);
	}

	@Override
	public void sendScreen(ScreenSetting screenSetting) {

		SettingSender sender = SettingSender.instance;
		sender.sendScreen(screenSetting);
	}

	@Override
	public void sendExternalDisplay(ExternalDisplaySetting externalDisplaySetting) {

		SettingSender sender = SettingSender.instance;
		sender.sendExternalDisplay(externalDisplaySetting);
	}

	@Override
	public void sendClear() {

		SettingSender sender = SettingSender.instance;
		sender.sendClear();
	}

	@Override
	public void sendIdentifier(int value, String address) {

		SettingSender sender = SettingSender.instance;
		sender.sendIdentifier(value, address);
	}

	@Override
	public ArrayList<MailAccount> loadDefaults() {

		MailAccountStore store = MailAccountStore.INSTANCE;
		return store.getEnabledMailPackages();
	}

	@Override
	public void saveAccounts() {

		MailAccountStore store = MailAccountStore.INSTANCE;
		store.saveAccounts();
	}

	@Override
	public void saveNotificationsAsync(Notifications notification) {

		MailAccountStore store = MailAccountStore.INSTANCE;
		store.saveNotificationsAsync(notification);
	}

	@Override
	public void saveNotifications(Notifications notification) {

		MailAccountStore store = MailAccountStore.INSTANCE;
		store.saveNotifications(notification);
	}

	@Override
	public String findMatchingAccount(Mail.MailProvider info, String email, String password) {

		// Hosts are tried in array order, and the first one for which verifyHost returns non-null
		// is returned. A host that throws is skipped, and null means none matched.
		String[] names = (String[]) info.hosts;

		for (String account2 : names) {

			try {
				if (Mail.verifyHost(info, account2, email, password) != null) {
					return account2;
				}
			} catch (Exception ignored) {}
		}

		return null;
	}

	@Override
	public String checkAccount(Mail.MailProvider info, String email, String token2, String token) {

		try {
			// Any exception from verification counts as a failed check, so callers only ever see
			// the email or null.
			if (Mail.verifyHost(info, email, token2, token) != null) {
				return email;
			}
		} catch (Exception ignored) {}
		return null;
	}

	@Override
	public ArrayList<MailAccount> getAccounts() {

		AccountStore store = AccountStore.INSTANCE;
		// Returns the store's own list, so callers that modify it change the stored accounts
		// directly.
		return store.accounts;
	}

	@Override
	public boolean addAccount(MailAccount account) {

		AccountStore store = AccountStore.INSTANCE;
		ArrayList<MailAccount> accounts = store.accounts;

		for (MailAccount account1 : accounts) {
			// Addresses are compared with equals, so case or spacing differences count as
			// different accounts; a match leaves the list unchanged and returns false.
			if (account1.getAddress().equals(account.getAddress())) {
				return false;
			}
		}

		accounts.add(account);
		return true;
	}

	@Override
	public boolean updateAccount(MailAccount account) {

		AccountStore store = AccountStore.INSTANCE;
		boolean exists = false;

		for (int i = 0; i < store.accounts.size(); i++) {

			MailAccount existing = store.accounts.get(i);

			// Only the first account with the same address is replaced; false means nothing was
			// changed.
			if (existing.getAddress().equals(account.getAddress())) {

				store.accounts.set(i, account);
				exists = true;
				break;
			}
		}

		return exists;
	}
}

/*
 * Acts as one front for several shared singletons. Account edits and lookups go to
 * AccountStore.INSTANCE, and mail notification and account saving go to MailAccountStore.INSTANCE.
 * Every SettingChannel send or request is handed unchanged to SettingSender.instance, which queues
 * it on its own ServiceBinding. Only sendLists and sendStringFlag use this object's own fields.
 * Account edits work on the live list held by AccountStore and match entries by address, so
 * callers see each change at once without a reload. refresh and onProgress do nothing.
 */
package app.trip2;

import android.content.Context;

import auth.client.ActionHandler;
import com.fenmeno.cycling.mail.Mail;
import app.account.AccountStore;
import app.ble.SensorStore;
import app.broadcast.ServiceBinding;
import app.compat.LoaderManagerDelegate;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;

public final class DeviceSettingsManager extends BaseController implements SettingsReader, AccountService, SettingChannel, SettingsWriter {
    /**
     * The constructor does not assign settingStore or dispatcher3. Code elsewhere must set
     * settingStore before sendStringFlag runs, and dispatcher3 before sendLists runs.
     */
    public SensorStore settingStore;
    public ServiceBinding dispatcher3;

    public DeviceSettingsManager(Context context, LoaderManagerDelegate delegate1, ServiceBinding dispatcher1, SensorStore settingStore) {
        super(context, delegate1, dispatcher1, settingStore);
    }

    @Override
    public final void refresh() {
    }

    public final void sendLists(ArrayList list1, ArrayList list2) {
        // Both lists are held by reference until the service is bound, so changes made to them
        // before then are what gets sent. The unit setting is read at that moment too, not now.
        ListSyncTask task = new ListSyncTask(list1, list2, 1);
        dispatcher3.runWhenBound(task);
    }

    public final void sendStringFlag(String tag, boolean flag) {
        SensorStore store = settingStore;
        // getClass() serves only as a null check: a null settingStore throws NullPointerException
        // before the handler is built.
        store.getClass();
        ActionHandler handler = new ActionHandler(store, tag, flag);
        // The handler is queued on the store's own sensorStore binding, not on dispatcher3, so it
        // waits for that binding rather than this object's.
        store.sensorStore.runWhenBound(handler);
    }

    @Override
    public final void clearAccounts() {
        MailAccountStore.INSTANCE.clearAccounts();
    }

    @Override
    public final void saveNotifications(Notifications notifications) {
        MailAccountStore.INSTANCE.saveNotifications(notifications);
    }

    @Override
    public final boolean removeAccount(MailAccount account) {
        // ArrayList.remove(Object) compares with MailAccount.equals and removes only the first
        // equal entry. It returns false and leaves the list unchanged when nothing matches.
        return AccountStore.INSTANCE.accounts.remove(account);
    }

    @Override
    public final void reloadAccounts() {
        AccountStore.INSTANCE.load();
    }

    @Override
    public final String checkAccount(Mail.MailProvider accountInfo, String address, String user, String password) {
        AccountStore store = AccountStore.INSTANCE;
        // Both getClass() calls act only as null checks; the store is not used otherwise.
        store.getClass();
        accountInfo.getClass();
        try {
            // An exception from verifyHost and a null result both end in null. On success the
            // method returns the address passed in, not the value verifyHost produced.
            if (Mail.verifyHost(accountInfo, address, user, password) != null) {
                return address;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public final void sendComputerSetting(ComputerSetting computerSetting) {
        // Each send and request below forwards to the shared SettingSender. Its tasks therefore
        // run on that sender's binding, not on dispatcher3.
        SettingSender sender = SettingSender.instance;
        sender.sendComputerSetting(computerSetting);
    }

    @Override
    public final void requestRefresh() {
        SettingSender sender = SettingSender.instance;
        sender.requestRefresh();
    }

    @Override
    public final void sendIdentifier(int position, String idStr) {
        SettingSender sender = SettingSender.instance;
        sender.sendIdentifier(position, idStr);
    }

    @Override
    public final void sendExternalDisplay(ExternalDisplaySetting externalDisplaySetting) {
        SettingSender sender = SettingSender.instance;
        sender.sendExternalDisplay(externalDisplaySetting);
    }

    @Override
    public final void sendClear() {
        SettingSender sender = SettingSender.instance;
        sender.sendClear();
    }

    @Override
    public final void sendLapScreen(LapScreenSetting lapScreenSetting) {
        SettingSender sender = SettingSender.instance;
        sender.sendLapScreen(lapScreenSetting);
    }

    @Override
    public final void requestSettings() {
        SettingSender sender = SettingSender.instance;
        sender.requestSettings();
    }

    @Override
    public final void sendScreen(ScreenSetting screenSetting) {
        SettingSender sender = SettingSender.instance;
        sender.sendScreen(screenSetting);
    }

    @Override
    public final void sendComputerSetting2(ComputerSetting2 computerSetting2) {
        SettingSender sender = SettingSender.instance;
        sender.sendComputerSetting2(computerSetting2);
    }

    @Override
    public final void sendWaypoints(Waypoints waypoints) {
        SettingSender sender = SettingSender.instance;
        sender.sendWaypoints(waypoints);
    }

    @Override
    public final void requestStatus() {
        SettingSender sender = SettingSender.instance;
        sender.requestStatus();
    }

    @Override
    public final void requestCapabilities() {
        SettingSender sender = SettingSender.instance;
        sender.requestCapabilities();
    }

    @Override
    public final void onProgress(int value) {
    }

    @Override
    public final String findMatchingAccount(Mail.MailProvider accountInfo, String user, String password) {
        AccountStore store = AccountStore.INSTANCE;
        store.getClass();
        // Tries each host in array order and returns the first one verifyHost accepts. With hosts
        // {h1, h2}, if h1 throws and h2 returns non-null, the result is h2. An exception moves on
        // to the next host. Null means no host verified, which includes an empty array.
        for (String address : (String[]) accountInfo.hosts) {
            try {
                if (Mail.verifyHost(accountInfo, address, user, password) != null) {
                    return address;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public final ArrayList getAccounts() {
        // Returns the store's list itself, not a copy, so edits the caller makes change
        // AccountStore's state directly.
        return AccountStore.INSTANCE.accounts;
    }

    @Override
    public final ArrayList loadDefaults() {
        // SettingSyncTask kind 1 calls loadDefaults through its BaseController payload. So this
        // list is what reaches the service's setCourse when the notification listener is enabled.
        return MailAccountStore.INSTANCE.getEnabledMailPackages();
    }

    @Override
    public final boolean addAccount(MailAccount mailAccount) {
        ArrayList accounts = AccountStore.INSTANCE.accounts;
        // Rejects duplicates by address: if an entry with address A exists, adding another account
        // with address A returns false and leaves the list alone. Otherwise the new account is
        // appended at the end.
        for (MailAccount existing : (ArrayList<MailAccount>) accounts) {
            if (existing.getAddress().equals(mailAccount.getAddress())) {
                return false;
            }
        }
        accounts.add(mailAccount);
        return true;
    }

    @Override
    public final void sendAccounts(ArrayList accounts) {
        SettingSender sender = SettingSender.instance;
        sender.sendAccounts(accounts);
    }

    @Override
    public final void saveNotificationsAsync(Notifications notifications) {
        MailAccountStore.INSTANCE.saveNotificationsAsync(notifications);
    }

    @Override
    public final void saveAccounts() {
        MailAccountStore.INSTANCE.saveAccounts();
    }

    @Override
    public final boolean updateAccount(MailAccount acct) {
        AccountStore store = AccountStore.INSTANCE;
        int i = 0;
        // Replaces the first entry whose address equals acct's and keeps its position. For
        // example, entries [A, B] and a new B2 with B's address become [A, B2]. Returns false and
        // changes nothing when no address matches or the list is empty.
        while (true) {
            ArrayList accounts = store.accounts;
            if (i < accounts.size()) {
                if (((MailAccount) accounts.get(i)).getAddress().equals(acct.getAddress())) {
                    accounts.set(i, acct);
                    return true;
                }
                i++;
            } else {
                return false;
            }
        }
    }
}

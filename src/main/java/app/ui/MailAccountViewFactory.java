/*
 * Serves one MailAccount within NotificationSettingsView. As a toggle callback it stores the new
 * enabled state, saves the accounts and asynchronously saves notifications rebuilt for the owner's
 * device address. As a slide target it builds a DestinationView showing the account. The
 * one-argument constructor leaves account null, and both onToggled and the built page need a
 * non-null account.
 */
package app.ui;

import android.view.View;

import app.trip2.AccountService;
import app.trip2.DeviceSettings;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.widget.ToggleCallback;

/**
 * Toggle callback and page factory for a mail account.
 */
public final class MailAccountViewFactory implements ToggleCallback, SlideTarget {

    public final NotificationSettingsView owner;
    public MailAccount account;

    public MailAccountViewFactory(final NotificationSettingsView owner, final MailAccount account) {
        this.owner = owner;
        this.account = account;
    }

    public MailAccountViewFactory(final NotificationSettingsView owner) {
        this.owner = owner;
    }

    @Override
    public void onToggled(final boolean on) {
        final MailAccount account = this.account;
        // The flag is changed on the shared account object before saveAccounts is called.
        account.enabled = on;
        final NotificationSettingsView owner = this.owner;
        final AccountService manager = (AccountService) owner.model;
        manager.saveAccounts();

        // DeviceSettings (mode 2) is built for the owner's device address; its notifications are
        // then saved asynchronously.
        final DeviceSettings settings = new DeviceSettings(owner.settings.address, 2);
        manager.saveNotificationsAsync(settings.buildNotifications());
    }

    @Override
    public boolean accepts(final View view) {
        return (view instanceof DestinationView);
    }

    @Override
    public View getContentView() {
        final NotificationSettingsView parentView = this.owner;
        final DestinationView view = new DestinationView(parentView.getContext(), parentView.navigator, parentView.model, false);
        view.setFunctionView(parentView.functionView);
        final MailAccount account = this.account;
        view.setMailAccount(account);
        return view;
    }
}

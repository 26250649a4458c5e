package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.crash.FileBrowserDialog;
import app.ui.StravaLoginView;

/**
 * The custom tabs connection of the Strava sign-in. Kind 0 belongs to MainActivity's objectPool,
 * a FileBrowserDialog that holds the activity (listener), the authorization URL (currentPath) and
 * the tab callback (filter) before binding; kind 1 belongs to a StravaLoginView. Once connected, the
 * owner keeps the client and a session that reports the tab's navigation events to its callback,
 * and it unbinds only while it holds a client.
 */
public final class ViewHolder extends CustomTabsServiceConnection {
    public final Object owner;
    public final int kind;

    public ViewHolder(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        switch (kind) {
            case 0: {
                FileBrowserDialog dialog = (FileBrowserDialog) owner;
                dialog.queue = client;
                // The session reports the tab's navigation events to the callback in filter.
                CustomTabsSession session = client.newSession((CustomTabsCallback) dialog.filter);
                new CustomTabsIntent.Builder(session).build().launchUrl((Context) dialog.listener, Uri.parse((String) dialog.currentPath));
                return;
            }
            default: {
                StravaLoginView view = (StravaLoginView) owner;
                view.connection = client;
                view.session = client.newSession(view.customTabsBuilder);
            }
        }
    }

    /**
     * The binding stays until the owner unbinds, and the system connects it again when the
     * browser restarts, so the owner keeps its client.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

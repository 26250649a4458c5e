package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import app.crash.FileBrowserDialog;
import app.tabs.TabsClient;
import app.tabs.TabsServiceConnection;
import app.ui.StravaLoginView;

/**
 * The custom tabs connection of the Strava sign-in. Kind 0 belongs to MainActivity's objectPool,
 * a FileBrowserDialog that holds the activity (listener) and the authorization URL (currentPath)
 * before binding; kind 1 belongs to a StravaLoginView. Once connected, the owner keeps the client,
 * and it unbinds only while it holds one.
 */
public final class ViewHolder extends TabsServiceConnection {
    public final Object owner;
    public final int kind;

    public ViewHolder(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        TabsClient client = new TabsClient(name, service);
        switch (kind) {
            case 0: {
                FileBrowserDialog dialog = (FileBrowserDialog) owner;
                dialog.queue = client;
                // The URL opens in the connected browser as a custom tab: the session extra marks
                // the intent as one.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) dialog.currentPath));
                intent.setPackage(name.getPackageName());
                Bundle extras = new Bundle();
                extras.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(extras);
                ((Context) dialog.listener).startActivity(intent);
                return;
            }
            default:
                ((StravaLoginView) owner).connection = client;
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

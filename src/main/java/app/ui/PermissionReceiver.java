/*
 * Runs the steps for picking a contact, with kind choosing which step this receiver handles. Kind
 * 0 handles the first dialog choice: it records the time and either picks a contact straight away
 * or requests READ_CONTACTS after registering a kind 1 receiver. Kind 1 handles the permission
 * result: it picks a contact, or shows a dialog pointing to settings after registering a kind 2
 * receiver. Kind 2 handles that dialog: it dismisses it and broadcasts a request to open this
 * app's details page in system settings. Each step's receiver lives on its own "Activity"
 * LocalReceiverManager.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.cycling.callback.PermissionHelper;
import app.dialog.SimpleDialogFragment;
import app.trip2.PushPreferences;

public final class PermissionReceiver implements ReceiverCallback
{
    /**
     * Selects the step, with any value other than 0 or 1 acting as the settings step.
     */
    public final int kind;
    public final DestinationPlanView screen;
    /**
     * The manager this receiver was registered on. Every path calls unregisterFromSystem on it
     * before returning.
     */
    public final LocalReceiverManager broadcaster;
    public PermissionReceiver(DestinationPlanView screen, LocalReceiverManager broadcaster, int kind)
    {
        this.kind = kind;
        this.screen = screen;
        this.broadcaster = broadcaster;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        final PermissionHelper helper = PermissionHelper.instance;
        final LocalReceiverManager broadcaster = this.broadcaster;
        final DestinationPlanView screen = this.screen;
        switch (kind)
        {
            case 0:
            {
                PushPreferences preferences = PushPreferences.primary;
                // Only index 0 goes ahead. A missing extra reads as -1 and takes the else branch,
                // which stores 0.
                if (intent.getIntExtra("index", -1) == 0)
                {
                    long now = System.currentTimeMillis();
                    // commit writes the preference synchronously, before the permission check.
                    preferences.prefs.edit().putLong("contacts", now).commit();
                    if (helper.checkPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    {
                        screen.pickContact();
                    }
                    else
                    {
                        // Kind 1 is registered before the request, so the
                        // ACTION_PERMISSIONS_GRANTED broadcast already has a listener when it is
                        // sent.
                        LocalReceiverManager permissionBroadcaster = new LocalReceiverManager(screen.getContext(), "Activity");
                        permissionBroadcaster.register("ACTION_PERMISSIONS_GRANTED", new PermissionReceiver(screen, permissionBroadcaster, 1));
                        permissionBroadcaster.registerWithSystem();
                        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                        // Activity.requestPermissions exists only from API 23, hence the version
                        // check.
                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            ((MainActivity) helper.activity).requestPermissions(permissions, 8002);
                        }
                    }
                }
                else
                {
                    preferences.prefs.edit().putLong("contacts", 0L).commit();
                }
                // Only this step's manager is unregistered here. Kind 1 was registered on its own
                // instance.
                broadcaster.unregisterFromSystem();
                return;
            }
            case 1:
            {
                // Unregisters first, so this step handles one result whatever it is.
                broadcaster.unregisterFromSystem();
                // granted defaults to false, so a broadcast without the extra leads to the
                // settings dialog.
                if (intent.getBooleanExtra("granted", false))
                {
                    screen.pickContact();
                }
                else
                {
                    LocalReceiverManager dialogBroadcaster = new LocalReceiverManager(screen.getContext(), "Activity");
                    dialogBroadcaster.register("ACTION_SIMPLE_DIALOG_RESULT", new PermissionReceiver(screen, dialogBroadcaster, 2));
                    dialogBroadcaster.registerWithSystem();
                    String title = screen.getContext().getString(R.string.dialog_setting);
                    String cancel = screen.getContext().getString(R.string.dialog_cancel);
                    // The message names the permission group label of READ_CONTACTS.
                    String message = screen.getContext().getString(R.string.mes_grant_permission_alert, helper.getPermissionGroupLabel(Manifest.permission.READ_CONTACTS));
                    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(message, title, cancel);
                    dialog.showNowIn(screen.getContext(), screen.host);
                }
                return;
            }
            default:
            {
                if (intent.getIntExtra("index", -1) == 0)
                {
                    // The dialog may already be gone, so dismissal is skipped when the lookup
                    // returns null.
                    SimpleDialogFragment dialog = SimpleDialogFragment.find(context, screen.host);
                    if (dialog != null)
                    {
                        dialog.dismissIn(context, screen.host);
                    }
                    // The intent variable is reused for a new ACTION_START_ACTIVITY_FOR_RESULT
                    // broadcast. It carries the app-details settings action, a package URI for
                    // this app and a request code.
                    intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
                    intent.putExtra("action", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.putExtra("uri", Uri.fromParts("package", screen.getContext().getPackageName(), null));
                    intent.putExtra("requestCode", 7003);
                    AndroidCompatHelper.getLocalBroadcaster(screen.getContext()).sendBroadcast(intent);
                }
                // Reached after either choice, so this step's receiver is always dropped.
                broadcaster.unregisterFromSystem();
                return;
            }
        }
    }
}

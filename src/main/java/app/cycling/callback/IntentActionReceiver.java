/*
 * Handles local broadcasts from dialogs and other senders for the main activity, with kind
 * choosing the branch. Most branches read the tapped button from the "index" extra, where 0 is the
 * first button and a missing extra reads as -1. They then unregister their own
 * LocalReceiverManager so each result is handled once, while kind 3 unregisters only on a
 * "disconnectAll" name. The default branch can chain further work: it registers a kind 0 receiver
 * for the install dialog's result, or a ChannelSeries for forwarded intents, before showing a
 * dialog or binding the Custom Tabs service.
 */
package app.cycling.callback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;

import app.connection.ViewHolder;
import app.cache.ChannelSeries;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.broadcast.AndroidCompatHelper;
import app.crash.FileBrowserDialog;
import app.dialog.SimpleDialogFragment;
import app.trip2.RideState;
import app.trip2.SettingsStore;

public final class IntentActionReceiver implements ReceiverCallback {

    public final MainActivity activity;
    public final LocalReceiverManager bridge;

    // Selects which dialog result or broadcast this instance handles
    public final int kind;

    /**
     * The bridge must be the manager that registered this callback, since branches call
     * unregisterFromSystem on it; the default branch follows this by passing its new
     * receiverManager to the kind 0 receiver it creates.
     */
    public IntentActionReceiver(MainActivity activity, LocalReceiverManager bridge, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bridge = bridge;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (kind) {

            case 3:
                // Only the name "disconnectAll" ends the activity; any other name leaves this
                // receiver registered for later broadcasts.
                String name = intent.getStringExtra("name");
                if ("disconnectAll".equals(name)) {
                    this.bridge.unregisterFromSystem();
                    activity.finishForReal();
                }
                break;

            default:
                // Unregistering first means a repeated result broadcast is not handled again while
                // the dialogs or binding below run.
                this.bridge.unregisterFromSystem();
                int index = intent.getIntExtra("index", -1);
                // Index 0 is the first button; any other value, including -1 for a missing extra,
                // goes to setupLayout.
                if (index == 0) {
                    String packageName = androidx.media.a_2.r(context);
                    boolean isEnabled = FileBrowserDialog.isAppEnabled(context, packageName);
                    if (isEnabled) {
                        // The same PermissionHelper is given to both the forwarded-intent receiver
                        // and ActivityStateHandler, so both work on one shared state object.
                        PermissionHelper intentState = new PermissionHelper();
                        LocalReceiverManager receiverManager = new LocalReceiverManager(activity, "Activity");
                        receiverManager.register("ACTION_FWD_NEW_INTENT", new ChannelSeries(receiverManager, intentState, 9));
                        receiverManager.registerWithSystem();
                        String stravaAuthorizationUrl = AndroidCompatHelper.getStravaAuthorizationUrl();
                        ActivityStateHandler controllerRegistry = new ActivityStateHandler(activity, intentState);
                        FileBrowserDialog dialog = activity.objectPool;
                        // Only bind when no connection has been made yet
                        boolean nullCheck = (dialog.queue == null);
                        // A non-null queue means a connection already exists, so the branch stops
                        // without rebinding or overwriting the dialog's fields.
                        if (!nullCheck) {
                            break;
                        }
                        // The package is resolved again, this time from the activity; if it is
                        // null nothing is bound and the branch ends.
                        packageName = androidx.media.a_2.r(activity);
                        if (!(packageName == null)) {
                            dialog.listener = activity;
                            dialog.currentPath = stravaAuthorizationUrl;
                            dialog.filter = controllerRegistry;

                            CustomTabsServiceConnection connection = (ViewHolder) dialog.entries;
                            CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
                            break;
                        }
                    } else {
                        LocalReceiverManager receiverManager = new LocalReceiverManager(activity, "Activity");
                        // The kind 0 receiver handles the install or cancel choice from the dialog
                        // shown next.
                        receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionReceiver(activity, receiverManager, 0));
                        receiverManager.registerWithSystem();
                        String mes = activity.getString(R.string.mes_request_chrome, activity.getString(R.string.chrome_dialog_app_name));
                        SimpleDialogFragment.newInstance(mes, activity.getString(R.string.dialog_install), activity.getString(R.string.dialog_cancel)).showNowIn(activity, activity.getFragmentManagerDelegate());
                    }
                    break;
                } else {
                    activity.setupLayout();
                    break;
                }

            case 1:
                // index is reused from the declaration in the default branch, since Java scopes it
                // to the whole switch; it is only assigned here.
                index = intent.getIntExtra("index", -1);
                if (index == 0) {
                    SimpleDialogFragment.find(activity, activity.getFragmentManagerDelegate()).dismissIn(activity, activity.getFragmentManagerDelegate());
                    Intent settIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    // Opens this app's details page in system settings, passing 7004 as the
                    // request code.
                    MainActivity.launchForResult(activity, settIntent, 7004);
                } else {
                    activity.finishForReal();
                }
                // Unlike kind 0 and the default branch, this kind unregisters only after acting.
                this.bridge.unregisterFromSystem();
                break;

            case 0:
                this.bridge.unregisterFromSystem();
                int key = intent.getIntExtra("index", -1);
                if (key == 0) {
                    // FLAG_ACTIVITY_NEW_TASK is set because the receiving context may not be an
                    // activity.
                    Intent marketIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.android.chrome"));
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(marketIntent);
                    activity.checkStravaAccount();
                } else {
                    activity.setupLayout();
                }
                return;

            case 2:
                key = intent.getIntExtra("index", -1);
                if (key == 0) {
                    // Index 0 selects units 0; any other value, including -1 for a missing extra,
                    // selects units 1.
                    SettingsStore.INSTANCE.setUnits(0);
                } else {
                    SettingsStore.INSTANCE.setUnits(1);
                }
                SettingsStore.INSTANCE.prefs.getInt("wifi_control", -1);
                RideState rs = RideState.INSTANCE;
                boolean btAvailable = rs.isBluetoothAvailable();
                if (btAvailable) {
                    activity.loggerHelper.requestRefresh(false);
                }
                activity.functionView.setEnabledBluetoothIcon(btAvailable);
                activity.sideMenuView.buildTripPage();
                // MainInitTask with kind 3 is posted to run on the UI handler after 1000 ms.
                MainInitTask mainTask = new MainInitTask(activity, 3);
                activity.uiHandler.postDelayed(mainTask, 1000L);
                this.bridge.unregisterFromSystem();
                break;
        }
    }
}

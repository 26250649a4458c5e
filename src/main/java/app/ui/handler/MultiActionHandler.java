/*
 * One object serves as many kinds of callback: each constructor fixes a numeric kind and fills two
 * shared fields, a target object and an index, and each interface method casts target to the type
 * it needs and reads index in its own way. index stands for a request-code offset, a device type,
 * a dialog theme, a cell position, a packed switch slot, a screen set ID or a view height,
 * depending on the method. Only accepts and getContentView look at kind. The other methods trust
 * the caller to have built the handler with a matching target, or the cast fails.
 */
package app.ui.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.util.TypedValue;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.emoji2.text.o_2;

import app.alert.controller.AlertParams;
import ble.protocol.TypeFlags;
import app.broadcast.AndroidCompatHelper;
import app.calendar.DateViewFactory;
import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;
import app.core2.ReceiverCallback;
import app.core.MultiTaskHandler;
import app.dialog.AutoPauseDialog;
import app.dialog.SimpleDialogFragment;
import app.drive.DriveBackupManager;
import app.net.HttpInitializer;
import app.res.ResourceUtil;
import app.sensor.ByteTriple;
import app.sensor.DeviceInfo;
import app.compat.FragmentManagerDelegate;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import app.trip2.ScreenshotSaver;
import app.ui.FrameScroller;
import app.ui.ListViewFactory;
import app.ui.DeviceSettingsView;
import app.ui.Di2SwitchView;
import app.ui.MapController;
import app.ui.MapReadyCallback;
import app.ui.PageTransitions;
import app.ui.ProgressListener;
import app.ui.DisplayListItemView;
import app.ui.ScreenSetupView;
import app.ui.ScreenSwapView;
import app.ui.SessionState;
import app.ui.SideMenuView;
import app.ui.SlideTarget;
import app.ui.ValueListener;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.widget.ScrollPositionListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.maps.SupportMapFragment;

import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * Shared callback object; the role it plays is selected by {@code kind}.
 */
public final class MultiActionHandler implements ActivityResultCallback, ScrollPositionListener, SlideTarget, ValueListener,
        ProgressListener, ReceiverCallback, FloatConsumer {
    /**
     * Read only by accepts and getContentView, where 10 picks the screen-swap branch and every
     * other value falls to the Di2 switch branch.
     */
    public final int kind;
    /**
     * Public and mutable, and its meaning depends on which method runs. See each method for how it
     * is read.
     */
    public int index;
    /**
     * Cast without checks by each callback. Its runtime type must match the method being invoked.
     */
    public Object target;

    /**
     * Leaves target null and index 0. Anything that dereferences target needs the public fields
     * set before the first callback.
     */
    public MultiActionHandler() {
        this.kind = 5;
    }

    @Override
    public void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        MainActivity current = MainActivity.instance;
        // Request codes are stored as offsets from 7001
        int requestCode = this.index + 7001;
        int resultCode = activityResult.getResultCode();
        MainActivity activity = (MainActivity) this.target;
        // Ignores the result code and re-runs the location settings check.
        if (requestCode == 7001) {
            activity.checkLocationSettings();
            return;
        }

        if (requestCode == 7002) {
            // -1 is Activity.RESULT_OK, so the logger refresh and connect switch happen only on
            // success.
            if (resultCode == -1) {
                activity.loggerHelper.requestRefresh(false);
                activity.sideMenuView.setConnectSwitch(true);
            }

            // The units check runs whether or not the user approved, which keeps the startup
            // sequence moving.
            activity.checkUnitsSetting();
            return;
        }

        // Same success handling as 7002, but with no follow-up check. A non-OK result falls
        // through every branch and does nothing.
        if (requestCode == 7014) {
            if (resultCode == -1) {
                activity.loggerHelper.requestRefresh(false);
                activity.sideMenuView.setConnectSwitch(true);
                return;
            }
        } else if (requestCode != 7003) {
            if (requestCode == 7004) {
                // The flag is set before the restart broadcast and finishing, so code reacting to
                // either can see that a restart is pending.
                activity.restartPending = true;
                Intent restartIntent = new Intent("ACTION_RESTART_ACTIVITY");
                AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(restartIntent);
                activity.finishForReal();
                return;
            }

            if (requestCode == 7005) {
                activity.checkPlayServicesAndPermissions();
                return;
            }

            if (requestCode == 7006) {
                Intent updateIntent = new Intent("ACTION_NOTIFICATION_LISTENER_SETTINGS_UPDATE");
                AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(updateIntent);
                return;
            }

            // Fetched only once the codes that need no payload have returned. It is read by the
            // 7007, 7008 and 7012 branches.
            Intent data = activityResult.getData();
            if (requestCode == 7007) {
                Intent contactIntent = new Intent("ACTION_CONTACT");
                // The broadcast goes out even on cancel. Receivers tell cancel or an empty result
                // apart by the missing "data" extra.
                if (resultCode == -1) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        contactIntent.putExtra("data", uri);
                    }
                }

                AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(contactIntent);
                return;
            }

            if (requestCode == 7008) {
                Intent contentIntent = new Intent("ACTION_CONTENT");
                if (resultCode == -1) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        contentIntent.putExtra("data", uri);
                    }
                }

                AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(contentIntent);
                return;
            }

            // 7009 and any code not handled above are ignored.
            if (requestCode != 7009) {
                if (requestCode == 7011) {
                    // On success it reconnects with the account already stored on the manager. A
                    // failed 7011 result does nothing.
                    if (resultCode == -1) {
                        DriveBackupManager manager = DriveBackupManager.instance;
                        manager.connectDrive(manager.signInClient.getApplicationContext(), manager.account);
                        return;
                    }
                } else if (requestCode == 7012) {
                    DriveBackupManager manager = DriveBackupManager.instance;
                    Context applicationContext = manager.signInClient.getApplicationContext();
                    GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    signInResult.isSuccess();
                    GoogleSignInAccount account;
                    // On failure the stored account is left as it was, and connectDrive receives
                    // null for this attempt.
                    if (signInResult.isSuccess()) {
                        account = signInResult.getSignInAccount();
                        manager.account = account;
                    } else {
                        account = null;
                    }

                    manager.connectDrive(applicationContext, account);
                }
            }
        }
    }

    @Override
    public void onProgress(int state, int batteryLevel) {
        DeviceSettingsView view = (DeviceSettingsView) this.target;
        AutoPauseDialog dialog = AutoPauseDialog.find(view.getContext(), view.fragmentManager);
        if (dialog != null) {
            dialog.dismiss(view.getContext(), view.fragmentManager);
        }

        view.getContext();
        if (state == 0) {
            int deviceType = this.index;
            boolean knownType = TypeFlags.isKnownType(deviceType);
            // Known types need at least 20 percent battery and other types at least 55. For
            // example, 40 percent starts the update on a known type but shows the battery alert on
            // any other.
            if (knownType && batteryLevel >= 20) {
                Context context = view.getContext();
                DeviceInfo info = view.device;
                String deviceId = info.address;
                int deviceModel = info.cedsCharacteristics;
                ListViewFactory callback = new ListViewFactory(view);
                PageTransitions.showTransferProgressDialog(context, view.fragmentManager, deviceId, deviceModel, callback);
                // The progress dialog is shown before the update starts, so its callback is in
                // place when progress arrives.
                DeviceSettingsView.startFirmwareUpdate(view);
                return;
            }

            if (!knownType && batteryLevel >= 55) {
                Context context = view.getContext();
                DeviceInfo info = view.device;
                String deviceId = info.address;
                int deviceModel = info.cedsCharacteristics;
                ListViewFactory callback = new ListViewFactory(view);
                PageTransitions.showTransferProgressDialog(context, view.fragmentManager, deviceId, deviceModel, callback);
                // Pending ride items are cleared before the image transfer starts.
                RideState.INSTANCE.pendingItems.clear();
                String currentDeviceId = view.device.address;
                view.deviceManager.getClass();
                ScreenshotSaver.instance.saveImage(deviceType, currentDeviceId);
                return;
            }

            // Reached when a known type is under 20 or another type is under 55. It shows a
            // one-button alert and starts nothing.
            SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_cc_battery_alert),
                    view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.fragmentManager);
        }
    }

    /**
     * Expects the AlertParams target and theme index set up by the Context constructor, and reads
     * every field at call time.
     */
    public AlertDialog buildDialog() {
        AlertParams params = (AlertParams) this.target;
        ContextThemeWrapper context = params.context;
        int theme = this.index;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        View customTitleView = params.customTitleView;
        // A custom title replaces both title and icon, so those two are ignored whenever one is
        // set.
        if (customTitleView != null) {
            builder.setCustomTitle(customTitleView);
        } else {
            CharSequence title = params.title;
            if (title != null) {
                builder.setTitle(title);
            }

            Drawable icon = params.icon;
            if (icon != null) {
                builder.setIcon(icon);
            }
        }

        String message = params.message;
        if (message != null) {
            builder.setMessage(message);
        }

        String positiveText = params.positiveButtonText;
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, params.positiveButtonListener);
        }

        String negativeText = params.negativeButtonText;
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, params.negativeButtonListener);
        }

        if (params.items != null || params.adapter != null) {
            // A supplied adapter wins over items; items are used only when no adapter was given.
            // A single-choice list keeps the dialog open on a click, a plain list dismisses it.
            ListAdapter adapter = params.adapter;
            if (params.isSingleChoice) {
                if (adapter != null) {
                    builder.setSingleChoiceItems(adapter, params.checkedItem, params.onClickListener);
                } else {
                    builder.setSingleChoiceItems(params.items, params.checkedItem, params.onClickListener);
                }
            } else if (adapter != null) {
                builder.setAdapter(adapter, params.onClickListener);
            } else {
                builder.setItems(params.items, params.onClickListener);
            }
        }

        View contentView = params.view;
        if (contentView != null) {
            builder.setView(contentView);
        }

        // Every dialog is cancelable and reports cancel through the params listener. The dismiss
        // listener is cleared rather than taken from params.
        builder.setCancelable(true);
        builder.setOnCancelListener(params.onCancelListener);
        builder.setOnDismissListener(null);
        DialogInterface.OnKeyListener keyListener = params.onKeyListener;
        if (keyListener != null) {
            builder.setOnKeyListener(keyListener);
        }

        AlertDialog dialog = builder.create();
        // Touching outside the dialog also cancels it and fires the same cancel listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Only records the text and listener. They take effect on the next buildDialog call, and an
     * already built dialog does not change.
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        AlertParams params = (AlertParams) this.target;
        params.positiveButtonText = text;
        params.positiveButtonListener = listener;
    }

    @Override
    public boolean accepts(View view) {
        switch (this.kind) {
            case 10:
                return view instanceof ScreenSwapView;
            default:
                return view instanceof Di2SwitchView;
        }
    }

    @Override
    public void onSample(float value) {
        SessionState state = (SessionState) this.target;
        DateViewFactory[] dateViews = state.panelCells;
        int position = this.index;
        DateViewFactory dateView = dateViews[position];
        if (dateView != null) {
            dateView.addSample(value);
        }

        o_2 rangeView = state.cellStates[position];
        if (rangeView != null) {
            AdaptiveSampler gauge = state.gauges[position];
            // The range view is refreshed from the gauge at the same position after the sample is
            // added.
            rangeView.a(gauge.minValue, gauge.maxValue, gauge.extremeX);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = (Location) AndroidCompatHelper.getParcelableExtraCompat(intent, "location", Location.class);
        MapController controller = (MapController) this.target;
        controller.lastLocation = location;
        SupportMapFragment mapFragment = controller.mapFragment;
        if (mapFragment != null) {
            // The map is updated only once it is ready, through a callback that gets this handler
            // and the received location. Without a map fragment only the stored location changes.
            mapFragment.getMapAsync(new MapReadyCallback(this, location, 0));
        }
    }

    @Override
    public void onValueChanged(int value) {
        Di2SwitchView view = (Di2SwitchView) this.target;
        if (value >= 0) {
            ByteTriple[] settings = view.switchSettings;
            int position = this.index;
            // index packs three byte slots per setting. For example, index 7 selects triple 7 / 3
            // = 2 and slot 7 % 3 = 1, which is tripleByteB.
            ByteTriple triple = settings[position / 3];
            int slot = position % 3;
            if (slot == 0) {
                triple.tripleByteA = (byte) value;
            } else if (slot == 1) {
                triple.tripleByteB = (byte) value;
            } else if (slot == 2) {
                triple.tripleByteC = (byte) value;
            }

            ((BaseAdapter) view.listView.getAdapter()).notifyDataSetChanged();
        }

        // 4 is View.INVISIBLE, which hides the list while keeping its space in the layout.
        view.functionListView.setVisibility(4);
        view.functionView.getButton().setEnabled(true);
    }

    @Override
    public View getContentView() {
        switch (this.kind) {
            case 10: {
                ScreenSetupView setupView = (ScreenSetupView) this.target;
                Context context = setupView.getContext();
                FragmentManagerDelegate settings = setupView.host;
                DeviceSettingsManager settingsManager = setupView.viewModel;
                ScreenSwapView swapView = new ScreenSwapView(context);
                // Eight rows match the capacity of both ScreenSetting objects, and the loop below
                // fills each row from screenLabels, which needs at least eight entries.
                swapView.rows = new DisplayListItemView[8];
                swapView.currentSet = new ScreenSetting(8);
                swapView.swapSet = new ScreenSetting(8);
                swapView.frameCallback = new FrameScroller(swapView, 0);
                swapView.clearListeners = settings;
                swapView.store = settingsManager;
                swapView.screenProvider = new MultiTaskHandler(context, settings, settingsManager, 4);
                // 1 is LinearLayout.VERTICAL, so the inflated layout stacks top to bottom.
                swapView.setOrientation(1);
                View.inflate(swapView.getContext(), R.layout.device_peripheral_cc_display_custom_sc100b, swapView);
                LayoutInflater inflater = (LayoutInflater) swapView.getContext().getSystemService("layout_inflater");
                ViewGroup group = (LinearLayout) swapView.findViewById(R.id.group_scroll);
                // Adds the rows in order with a divider between neighbours only: eight rows give
                // seven dividers and none after the last.
                int row = 0;
                while (true) {
                    DisplayListItemView[] rows = swapView.rows;
                    if (row >= rows.length) {
                        break;
                    }

                    Context rowContext = swapView.getContext();
                    DisplayListItemView rowView = new DisplayListItemView(rowContext, row);
                    rowView.getScreenTextView().setText(ScreenSwapView.screenLabels[row]);
                    rows[row] = rowView;
                    group.addView(rowView);
                    if (row < rows.length - 1) {
                        group.addView(inflater.inflate(R.layout.divider, null));
                    }

                    row++;
                }

                swapView.activeColor = ResourceUtil.getColor(swapView.getContext(), R.color.black);
                swapView.inactiveColor = ResourceUtil.getColor(swapView.getContext(), R.color.gray);
                swapView.setFunctionView(setupView.functionView);
                swapView.setFunctionListView(setupView.functionListView);
                // Here index is the screen set ID. It is applied last, after the rows, colors and
                // function views exist.
                swapView.setScreenSetID(this.index);
                return swapView;
            }
            default: {
                SideMenuView menuView = (SideMenuView) this.target;
                Context context = menuView.getContext();
                FragmentManagerDelegate settings = menuView.activityHolder;
                Di2SwitchView switchView = new Di2SwitchView(context, settings);
                switchView.setFunctionView(menuView.functionView);
                // In this branch index is the function view height, not an ID.
                switchView.setFunctionViewHeight(this.index);
                switchView.setOperationView(menuView.operationView);
                switchView.setFunctionListView(menuView.functionListView);
                return switchView;
            }
        }
    }

    /**
     * General constructor. The caller picks kind and must pass a target that fits the methods that
     * kind will receive.
     */
    public MultiActionHandler(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    /**
     * Uses kind 0, the shared TargetHolder instance and Integer.MAX_VALUE as index, without
     * reading the parameter.
     */
    public MultiActionHandler(HttpInitializer initializer) {
        this.kind = 0;
        this.target = TargetHolder.instance;
        this.index = Integer.MAX_VALUE;
    }

    public MultiActionHandler(Context context) {
        this.kind = 4;
        TypedValue value = new TypedValue();
        // Resolves the theme's alertDialogTheme attribute. Its resource ID goes both into the
        // wrapper context and into index, so buildDialog builds with the same theme the params
        // were created under.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.alertDialogTheme, value, true);
        int theme = value.resourceId;
        this.target = new AlertParams(new ContextThemeWrapper(context, theme));
        this.index = theme;
    }

    /**
     * kind 17 keeps the font array as target with the caller's index.
     */
    public MultiActionHandler(int index, FontInfo[] fonts) {
        this.kind = 17;
        this.index = index;
        this.target = fonts;
    }

    /**
     * kind 2 keeps the item array as target and starts index at 0.
     */
    public MultiActionHandler(Object[] items) {
        this.kind = 2;
        this.target = items;
        this.index = 0;
    }
}

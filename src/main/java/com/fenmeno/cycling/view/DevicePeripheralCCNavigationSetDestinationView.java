/*
 * Lets the user choose navigation destinations on a map page inside a view flipper and then
 * returns the choice to the previous page. Destinations come from a typed search, a map long-press
 * (reverse geocoding), a picked contact's postal address, or the stored history list. Each one
 * becomes a map marker whose alpha is also its selection state: full alpha means selected and half
 * alpha means not. The flipper calls bindData, then activate to wire the listeners, and deactivate
 * to remove them. Confirming copies the selected markers' destinations into the shared sets and
 * goes back with a pending flag, which can come back through prepareWithData to save the history.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.cycling.PermissionManager;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.api.GeocodingApi;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.Constants.GpsLevels;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.constant.LoaderIds;
import com.fenmeno.cycling.dialog.ConfirmDialog;
import com.fenmeno.cycling.dialog.LoadingDialog;
import com.fenmeno.cycling.model.AppSetting;
import com.fenmeno.cycling.model.DestinationHost;
import com.fenmeno.cycling.model.DeviceInfo;
import com.fenmeno.cycling.model.Editable2;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.model.User;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.Device;
import com.fenmeno.cycling.util.AsyncLoaderCallbacks;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.ContactUtils;
import com.fenmeno.cycling.util.KeyboardUtils;
import com.fenmeno.cycling.util.NetworkUtils;
import com.fenmeno.cycling.util.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The model must be a ride data source, editable, and a destination host at once. Its loader
 * manager runs the geocoding requests, it is handed to DeviceSyncController as a DestinationHost,
 * and it is passed on to the edit view.
 */
public class DevicePeripheralCCNavigationSetDestinationView<T extends RideDataSource & Editable2 & DestinationHost> extends LinearLayout implements ViewFlipperChild.FlipPage {
    /**
     * Selection is encoded in marker alpha: a marker counts as selected only when its alpha equals
     * this value exactly. The comparison is safe because every alpha is set from one of these two
     * constants.
     */
    static float visibleAlpha = 1.0f;
    /**
     * Alpha given to markers that are shown but not selected. The confirm button ignores markers
     * at this alpha.
     */
    static float dimmedAlpha = 0.5f;
    private static final String logTag = DevicePeripheralCCNavigationSetDestinationView.class.getSimpleName();
    private int blackColor;
    private int grayColor;
    /**
     * Receives the attributes of each selected marker's destination on confirm. After the
     * collector finishes, it holds the attributes of the last selected marker it visited.
     */
    private Destination destination;
    /**
     * Set of chosen destinations, capped at GpsLevels.MAX_DESTINATIONS on insert. It is held by
     * reference, so additions made on confirm show up in the caller's set.
     */
    private LinkedHashSet<Destination> destinations;
    /**
     * Destination history, capped at GpsLevels.MAX_HISTORIES. It feeds the history tab, decides
     * whether the edit button is visible, and is saved in prepareWithData.
     */
    LinkedHashSet<Destination> destinationHistories;
    /**
     * When false, the next camera move or map tap shows the altitude toast once and then sets this
     * back to true.
     */
    boolean altitudeWarned;
    /**
     * Set on confirm when at least one destination was added. It is sent back to the previous page
     * as the value of the NamedValue.
     */
    boolean hasPendingDestination;
    T model;
    FragmentManager fragmentManager;
    MapController mapController;
    FunctionView functionView;
    private DeviceSyncController helper;
    Device device;
    private SlideView slideView;
    boolean mileAndFeet;
    /**
     * Chooses which edit-view type is passed on when the edit button opens the edit page.
     */
    Type type = Type.Device;
    Button myLocationButton;
    DeviceInfo deviceData;

    public enum Type {Device, QuickSetting}

    EditText searchInput;
    /**
     * Row views of the history list, in the same order as destinationHistories. deactivate walks
     * this list to detach the row listeners.
     */
    private final List<DestinationItemView> pointViews = new ArrayList<DestinationItemView>();

    /**
     * Marker visitor run on confirm. For each selected marker, it copies the marker's tag
     * Destination into the history and destination sets.
     */
    final class DestinationCollector implements MapController.MarkerVisitor {
        public int count;

        @Override
        public Result visit(final Marker marker) {
            // Dimmed markers are skipped, so only user-selected places are committed.
            if (marker.getAlpha() == DevicePeripheralCCNavigationSetDestinationView.visibleAlpha) {
                final Destination tag = (Destination) marker.getTag();
                Destination.copyAttributes(tag, destination);
                // The history gets every selected tag, whether or not it was added to
                // destinations.
                Destination.addWithLimit(destinationHistories, tag, GpsLevels.MAX_HISTORIES);
                // count only rises when addWithLimit reports that the tag went into destinations.
                // A count of 0 therefore means nothing new was added, and no pending flag is
                // raised.
                if (Destination.addWithLimit(destinations, tag, GpsLevels.MAX_DESTINATIONS)) {
                    count++;
                }
            }
            return Result.Continue;
        }
    }

    /**
     * Counts selected (full-alpha) markers so updateButtonStates can enable or disable the confirm
     * button.
     */
    final class VisibleMarkerCounter implements MapController.MarkerVisitor {
        public int count;

        @Override
        public Result visit(final Marker marker) {
            if (marker.getAlpha() == visibleAlpha) {
                count++;
            }
            return Result.Continue;
        }
    }

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so it only reacts
     * while this view is attached.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Actions.UNIT_CHANGED)) {
                // Keeps the unit flag carried by the broadcast and defaults to false if the extra
                // is absent.
                mileAndFeet = intent.getBooleanExtra("mileAndFeet", false);
            } else {
                if (action.equals(Actions.CONTACT_PICKED)) {
                    // A contact pick arrives as a content Uri in the "data" extra. With a null Uri
                    // nothing is searched.
                    final Uri uri = intent.getParcelableExtra("data");
                    if (uri != null) {
                        final String[] addresses = ContactUtils.getPostalAddresses(getContext(), uri);
                        for (final String address : addresses) {
                            DevicePeripheralCCNavigationSetDestinationView.stripNewlines(address);
                            final Context context2 = getContext();
                        }
                        // Only the first postal address is searched. A contact with no address
                        // produces no search and no dialog.
                        if (addresses.length > 0) {
                            // The address goes in as the second argument with search null, so the
                            // loader queries by address and the resulting destinations get a null
                            // query.
                            searchDestinations(null, stripNewlines(addresses[0]));
                        }
                    } else {
                        final Context context3 = getContext();
                    }
                }
            }
        }
    };

    /**
     * Builds the helper from the same context, fragment manager and model. Colors are read once
     * here and used for the history rows' name and address text.
     */
    public DevicePeripheralCCNavigationSetDestinationView(final Context context, final FragmentManager fragmentManager, final T model) {
        super(context);
        this.fragmentManager = fragmentManager;
        this.model = model;
        this.helper = new DeviceSyncController((Context) context, fragmentManager, (DestinationHost) model);
        this.blackColor = this.getResources().getColor(R.color.black);
        this.grayColor = this.getResources().getColor(R.color.gray);
    }

    /**
     * Removes CRLF, lone CR and lone LF with nothing put in their place. For example, "1 Main
     * St\nSpringfield" becomes "1 Main StSpringfield". Multi-line postal addresses thus become a
     * single-line search string.
     */
    private static String stripNewlines(final String raw) {
        return raw.replaceAll("\\r\\n|\\r|\\n", "");
    }

    /**
     * Wires every listener of the page and rebuilds the history list. It reads functionView,
     * mapController, searchInput, destinationHistories and deviceData, so these must be set
     * beforehand (deviceData by bindData). deactivate removes the same listeners.
     */
    @Override
    public final void activate() {
        this.functionView.setTitle(R.string.specify_goal);
        User.getInstance();
        final Button iconButton = this.functionView.getButton();
        // The function view's shared button acts as back here and returns to the previous page
        // without committing any selection.
        iconButton.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public final void onClick(final View view) {
                DevicePeripheralCCNavigationSetDestinationView.this.showPreviousView();
            }

        });
        iconButton.setBackgroundResource(ButtonStyles.IconResources.BACK);
        final RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.group_types);
        // Maps the checked tab to an index: map is 0, history is 1, contacts is 2. It then shows
        // the destination panel and the map, or the history panel with the map hidden.
        radioGroup.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) new RadioGroup.OnCheckedChangeListener() {
            public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
                int index = -1;
                if (checkedId == R.id.button_map) {
                    index = 0;
                } else {
                    if (checkedId == R.id.button_history) {
                        index = 1;
                    } else {
                        if (checkedId == R.id.button_contacts) {
                            index = 2;
                        }
                    }
                }
                final RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // Only the newly checked button is acted on.
                if (radioButton.isChecked()) {
                    // Contacts never stays selected. The map tab is re-checked, and a consent
                    // dialog starts the chain consent, then permission, then contact picker.
                    if (index == 2) {
                        // Contacts are not a tab of their own: stay on the map and ask for consent first
                        index = 0;
                        // RadioGroup.check calls this same listener again with the map id, so the
                        // map layout is applied before the consent dialog appears.
                        radioGroup.check(R.id.button_map);
                        final BroadcastWaiter broadcastWaiter = new BroadcastWaiter(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DialogIcons.DEFAULT);
                        broadcastWaiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {
                            @Override
                            public void onReceive(final Context context, final Intent intent) {
                                final AppSetting appSetting = AppSetting.getInstance();
                                final int which = intent.getIntExtra(Actions.DialogExtras.WHICH, -1);
                                // which 0 is the first (allow) button. Consent time is stored, and
                                // the picker opens at once if READ_CONTACTS is already granted; a
                                // result of 0 is PackageManager.PERMISSION_GRANTED.
                                if (which == 0) {
                                    appSetting.setContactsConsentTime(System.currentTimeMillis());
                                    final PermissionManager permissions = PermissionManager.getInstance();
                                    if (permissions.checkPermission("android.permission.READ_CONTACTS") == 0) {
                                        navigateNext();
                                    } else {
                                        // The permission request is asynchronous, so a second
                                        // waiter listens for PERMISSION_RESULT before
                                        // requestPermissions is called.
                                        final BroadcastWaiter broadcastWaiter = new BroadcastWaiter(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DialogIcons.DEFAULT);
                                        broadcastWaiter.addListener(Actions.PERMISSION_RESULT, new BroadcastWaiter.Listener() {
                                            @Override
                                            public void onReceive(final Context context, final Intent intent) {
                                                // The permission waiter unregisters itself on its
                                                // first result, so a later result is not handled
                                                // twice.
                                                broadcastWaiter.unregister();
                                                if (intent.getBooleanExtra("granted", false)) {
                                                    navigateNext();
                                                } else {
                                                    // On denial, a third dialog offers the app's
                                                    // settings page. Its first button closes the dialog
                                                    // and broadcasts a START_ACTIVITY request for the
                                                    // application details screen, with the app's own
                                                    // package as the Uri.
                                                    final BroadcastWaiter broadcastWaiter = new BroadcastWaiter(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DialogIcons.DEFAULT);
                                                    broadcastWaiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {
                                                        @Override
                                                        public void onReceive(final Context context, final Intent intent) {
                                                            final int which = intent.getIntExtra(Actions.DialogExtras.WHICH, -1);
                                                            if (which == 0) {
                                                                ConfirmDialog.findDialog(context, fragmentManager);
                                                                ConfirmDialog.dismissDialog(context, fragmentManager);
                                                                final Intent intent2 = new Intent(Actions.START_ACTIVITY);
                                                                intent2.putExtra("action", "android.settings.APPLICATION_DETAILS_SETTINGS");
                                                                intent2.putExtra("uri", Uri.fromParts("package", getContext().getPackageName(), (String) null));
                                                                intent2.putExtra("requestCode", GpsLevels.REQUEST_APP_SETTINGS);
                                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent2);
                                                            }
                                                            // Unregistered whichever button was chosen, so this
                                                            // dialog's waiter handles only one result.
                                                            broadcastWaiter.unregister();
                                                        }
                                                    });
                                                    broadcastWaiter.register();
                                                    final PermissionManager permissions = PermissionManager.getInstance();
                                                    final String definition = getContext().getString(R.string.dialog_setting);
                                                    final String definition2 = getContext().getString(R.string.dialog_cancel);
                                                    ConfirmDialog.newInstance(getContext().getString(R.string.mes_grant_permission_alert, new Object[] { permissions.getPermissionName("android.permission.READ_CONTACTS") }), definition, definition2).showDialog(getContext(), fragmentManager);
                                                }
                                            }
                                        });
                                        broadcastWaiter.register();
                                        permissions.requestPermissions(new String[] { "android.permission.READ_CONTACTS" }, GpsLevels.REQUEST_CONTACTS_PERMISSION);
                                    }
                                } else {
                                    // Denying consent resets the consent time to 0.
                                    appSetting.setContactsConsentTime(0L);
                                }
                                // The consent waiter unregisters after its single result,
                                // whichever branch ran.
                                broadcastWaiter.unregister();
                            }
                        });
                        // Registered before the dialog is shown so its DIALOG_RESULT broadcast
                        // cannot be missed.
                        broadcastWaiter.register();
                        final ConfirmDialog consentDialog = ConfirmDialog.newInstance(getContext().getString(R.string.mes_consent_to_use_contacts_alert, new Object[] { DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.app_name) }), DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.dialog_allow), DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.dialog_deny));
                        // Not cancelable, so the user must choose allow or deny and the waiter
                        // always gets a result.
                        consentDialog.setCancelable(false);
                        consentDialog.showDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager);
                    }
                    final ViewGroup viewGroup = (ViewGroup) DevicePeripheralCCNavigationSetDestinationView.this.findViewById(R.id.group_history);
                    final ViewGroup viewGroup2 = (ViewGroup) DevicePeripheralCCNavigationSetDestinationView.this.findViewById(R.id.group_destination);
                    final User user = User.getInstance();
                    if (index == 0) {
                        viewGroup2.setVisibility(VISIBLE);
                        viewGroup.setVisibility(INVISIBLE);
                        DevicePeripheralCCNavigationSetDestinationView.this.mapController.showMapFragment();
                        if (DevicePeripheralCCNavigationSetDestinationView.this.myLocationButton != null) {
                            DevicePeripheralCCNavigationSetDestinationView.this.myLocationButton.setVisibility(VISIBLE);
                        }
                    } else {
                        if (index == 1) {
                            viewGroup2.setVisibility(INVISIBLE);
                            viewGroup.setVisibility(VISIBLE);
                            // History data is reloaded each time the history tab is opened.
                            user.reloadHistories();
                            DevicePeripheralCCNavigationSetDestinationView.this.mapController.hideMapFragment();
                            if (DevicePeripheralCCNavigationSetDestinationView.this.myLocationButton != null) {
                                DevicePeripheralCCNavigationSetDestinationView.this.myLocationButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            if (index == 2) {
                                viewGroup2.setVisibility(INVISIBLE);
                                viewGroup.setVisibility(VISIBLE);
                                DevicePeripheralCCNavigationSetDestinationView.this.mapController.hideMapFragment();
                                if (DevicePeripheralCCNavigationSetDestinationView.this.myLocationButton != null) {
                                    DevicePeripheralCCNavigationSetDestinationView.this.myLocationButton.setVisibility(INVISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Starts on the map tab. Through the listener above, this shows the map fragment and the
        // location button.
        radioGroup.check(R.id.button_map);
        ((Button) this.findViewById(R.id.button_edit)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public final void onClick(final View view) {
                // Opens the edit page for the history list. isReusable lets the flipper keep an
                // existing edit view instead of running the factory again.
                ViewFlipperChild.showNextWithFactory(ViewUtils.findViewFlipper(DevicePeripheralCCNavigationSetDestinationView.this), DevicePeripheralCCNavigationSetDestinationView.this.device, new ViewFlipperChild.ChildFactory() {
                    public final View createView() {
                        final DevicePeripheralCCNavigationEditDestinationView editView = new DevicePeripheralCCNavigationEditDestinationView((Context) DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager, DevicePeripheralCCNavigationSetDestinationView.this.model);
                        editView.setFunctionView(DevicePeripheralCCNavigationSetDestinationView.this.functionView);
                        editView.setDestinations(DevicePeripheralCCNavigationSetDestinationView.this.destinationHistories);
                        // The edit view has its own Type enum, so each value of this view's type
                        // is mapped onto it by name.
                        if (DevicePeripheralCCNavigationSetDestinationView.this.type == Type.Device) {
                            editView.setType(com.fenmeno.cycling.view.DevicePeripheralCCNavigationEditDestinationView.Type.Device);
                        } else if (DevicePeripheralCCNavigationSetDestinationView.this.type == Type.QuickSetting) {
                            editView.setType(com.fenmeno.cycling.view.DevicePeripheralCCNavigationEditDestinationView.Type.QuickSetting);
                        }
                        editView.setTargetType(com.fenmeno.cycling.view.DevicePeripheralCCNavigationEditDestinationView.TargetType.History);
                        editView.initView();
                        return editView;
                    }

                    public final boolean isReusable(final View view) {
                        return view instanceof DevicePeripheralCCNavigationEditDestinationView;
                    }
                });
            }
        });
        ((Button) this.findViewById(R.id.button_clear)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public final void onClick(final View view) {
                DevicePeripheralCCNavigationSetDestinationView.this.searchInput.setText((CharSequence) "");
            }
        });
        final Drawable drawable = this.getResources().getDrawable(ButtonStyles.Icons.SEARCH_FIELD);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Searching starts on Enter (on key release only) or on the keyboard's search action. Both
        // paths return true. Other actions return false so the system handles them.
        this.searchInput.setOnEditorActionListener((TextView.OnEditorActionListener)new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                boolean handled = true;
                // Enter is handled only on ACTION_UP. The ACTION_DOWN event still returns true, so
                // one key press starts exactly one search.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        boolean checkConnected = NetworkUtils.isConnected(DevicePeripheralCCNavigationSetDestinationView.this.getContext());
                        final Context context = DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                        // Offline, no request is made; a dialog shows the API error message
                        // followed by the connection error message.
                        if (checkConnected) {

                            DevicePeripheralCCNavigationSetDestinationView.this.searchDestinations(DevicePeripheralCCNavigationSetDestinationView.this.searchInput.getText().toString(), null);
                        } else {
                            ConfirmDialog.newInstance(DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_api_error) + DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_connection_error), DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.dialog_ok), null).showDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager);
                        }
                    }
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    boolean checkConnected = NetworkUtils.isConnected(DevicePeripheralCCNavigationSetDestinationView.this.getContext());
                    final Context context = DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                    if (checkConnected) {

                        DevicePeripheralCCNavigationSetDestinationView.this.searchDestinations(DevicePeripheralCCNavigationSetDestinationView.this.searchInput.getText().toString(), null);
                    } else {
                        ConfirmDialog.newInstance(DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_api_error) + DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_connection_error), DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.dialog_ok), null).showDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager);
                    }
                }
                else {
                    handled = false;
                }
                return handled;
            }
        });

        // Shows the altitude hint at most once per entry of this page. onAnimationFinished clears
        // the flag when the page slides in.
        this.mapController.setCameraChangeListener((GoogleMap.OnCameraChangeListener) new GoogleMap.OnCameraChangeListener() {
            public final void onCameraChange(final CameraPosition cameraPosition) {
                if (!DevicePeripheralCCNavigationSetDestinationView.this.altitudeWarned) {
                    Toast.makeText(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), (CharSequence) DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_set_altitude_location), Toast.LENGTH_SHORT).show();
                    DevicePeripheralCCNavigationSetDestinationView.this.altitudeWarned = true;
                }
            }
        });
        this.mapController.setMapClickListener((GoogleMap.OnMapClickListener) new GoogleMap.OnMapClickListener() {
            public final void onMapClick(final LatLng latLng) {
                if (!DevicePeripheralCCNavigationSetDestinationView.this.altitudeWarned) {
                    Toast.makeText(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), (CharSequence) DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_set_altitude_location), Toast.LENGTH_SHORT).show();
                    DevicePeripheralCCNavigationSetDestinationView.this.altitudeWarned = true;
                }
            }
        });
        // A long press reverse-geocodes the pressed point and adds it as a selected destination
        // marker. A loading dialog blocks input until the result arrives.
        this.mapController.setMapLongClickListener((GoogleMap.OnMapLongClickListener) new GoogleMap.OnMapLongClickListener() {
            public final void onMapLongClick(final LatLng latLng) {
                // Not cancelable, so the dialog stays until onLoadFinished dismisses it.
                final LoadingDialog loadingDialog = LoadingDialog.newInstance();
                loadingDialog.setCancelable(false);
                loadingDialog.showDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager);
                //retrieve ADRESSs
                final AsyncLoaderCallbacks callbacks = new AsyncLoaderCallbacks((android.content.Context) DevicePeripheralCCNavigationSetDestinationView.this.getContext()) {
                    @Override
                    public final Object load(final Bundle bundle) {
                        // Runs in the loader, off the UI thread, and returns a
                        // GeocodingApi.AddressResult for the pressed coordinates.
                        return GeocodingApi.reverseGeocode(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), latLng);
                    }

                    @Override
                    public final void onLoadFinished(final Loader loader, final Object data) {
                        final GeocodingApi.AddressResult response = (GeocodingApi.AddressResult) data;

                        // The UI work is posted to a Handler so the dialog and map changes happen
                        // after onLoadFinished returns, not during the loader callback.
                        new Handler().post(new Runnable() {
                            public void run() {
                                // The dialog may already be gone, for example after a
                                // configuration change, so it is dismissed only if it is still
                                // found.
                                if (LoadingDialog.findDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager) != null) {
                                    LoadingDialog.dismissDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager);
                                }
                                DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                new StringBuilder("code ").append(response.code);
                                DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                new StringBuilder("status ").append(response.status);
                                // Only status "OK" adds a marker. Any other status shows the
                                // navigation API error dialog and leaves the map as it was.
                                if ("OK".equals(response.status)) {
                                    DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                    final Destination destination = new Destination();
                                    destination.latitude = latLng.latitude;
                                    destination.longitude = latLng.longitude;
                                    destination.query = null;
                                    destination.address = response.address;
                                    // Tests the SINGLE_DESTINATION bit of the device's computer
                                    // id. A nonzero result means the device takes one destination,
                                    // and selecting a marker then deselects all others.
                                    final boolean singleDestination = (deviceData.getComputerId() & DeviceKeys.ComputerId.SINGLE_DESTINATION) != 0x0;
                                    final LatLng markerPosition = new LatLng(destination.latitude, destination.longitude);
                                    final String title = destination.getTitle();
                                    final String address = destination.address;
                                    // Any marker already tagged with a matching destination is
                                    // removed from both the controller's list and the map, so the
                                    // same place does not appear twice.
                                    final Marker markerByTag = mapController.findMarkerByTag(destination);
                                    if (markerByTag != null) {
                                        final Context context3 = DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                        new StringBuilder("古いマーカー消す ").append(destination.address);
                                        mapController.markers.remove(markerByTag);
                                        markerByTag.remove();
                                    }
                                    // The new marker is added selected and extends the bounds used
                                    // by fitToBounds.
                                    mapController.addMarkerAndExtendBounds(MapController.MarkerType.Destination, markerPosition, true ? visibleAlpha : dimmedAlpha, true, title, address, destination, true);
                                    if (singleDestination) {
                                        final Marker markerByTag2 = mapController.findMarkerByTag(destination);
                                        // In single-destination mode everything, including the new
                                        // marker, is dimmed first, and then only the new marker is
                                        // brought back to full alpha. Exactly one marker is then
                                        // selected.
                                        dimAllMarkers();
                                        markerByTag2.setAlpha(visibleAlpha);
                                    }
                                    // The new marker is selected, so the confirm button becomes
                                    // enabled.
                                    updateButtonStates();
                                } else {

                                    ConfirmDialog.newInstance(DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_navigation_api_error), DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.dialog_ok), null).showDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), DevicePeripheralCCNavigationSetDestinationView.this.fragmentManager);

                                }
                            }
                        });
                    }
                };
                // Both long-press and text search use the GEOCODE loader id. restartLoader
                // replaces any loader still running under that id, so the newest request wins.
                DevicePeripheralCCNavigationSetDestinationView.this.model.getLoaderManager().restartLoader(LoaderIds.GEOCODE, null, callbacks);
            }
        });
        // The first tap on a marker only opens its info window. A tap while the window is open
        // toggles selection. Returning true stops the map's default marker-tap behavior.
        this.mapController.setMarkerClickListener((GoogleMap.OnMarkerClickListener) new GoogleMap.OnMarkerClickListener() {
            public final boolean onMarkerClick(final Marker marker) {
                if (marker.isInfoWindowShown()) {
                    final boolean singleDestination = (DevicePeripheralCCNavigationSetDestinationView.this.deviceData.getComputerId() & DeviceKeys.ComputerId.SINGLE_DESTINATION) != 0x0;
                    final float alpha = marker.getAlpha();
                    float newAlpha = 0.0f;
                    // Toggle rule. In single mode, selecting an unselected marker dims all others.
                    // For example, with A at 1.0 and B at 0.5, tapping B leaves A at 0.5 and B at
                    // 1.0. Otherwise 1.0 goes to 0.5 and 0.5 goes to 1.0.
                    if (singleDestination && alpha != DevicePeripheralCCNavigationSetDestinationView.visibleAlpha) {
                        DevicePeripheralCCNavigationSetDestinationView.this.dimAllMarkers();
                        newAlpha = DevicePeripheralCCNavigationSetDestinationView.visibleAlpha;
                    } else if (alpha == DevicePeripheralCCNavigationSetDestinationView.visibleAlpha) {
                        newAlpha = DevicePeripheralCCNavigationSetDestinationView.dimmedAlpha;
                    } else {
                        newAlpha = DevicePeripheralCCNavigationSetDestinationView.visibleAlpha;
                    }
                    marker.setAlpha(newAlpha);
                    // The selection changed, so the confirm button's enabled state is recomputed.
                    DevicePeripheralCCNavigationSetDestinationView.this.updateButtonStates();
                } else {
                    marker.showInfoWindow();
                }
                return true;
            }
        });
        // Tapping the info window applies the same toggle rule as a second marker tap, without
        // needing the window check.
        this.mapController.setInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) new GoogleMap.OnInfoWindowClickListener() {
            public final void onInfoWindowClick(final Marker marker) {
                final boolean singleDestination = (DevicePeripheralCCNavigationSetDestinationView.this.deviceData.getComputerId() & DeviceKeys.ComputerId.SINGLE_DESTINATION) != 0x0;
                final float alpha = marker.getAlpha();
                float newAlpha = 0.0f;
                if (singleDestination && alpha != DevicePeripheralCCNavigationSetDestinationView.visibleAlpha) {
                    DevicePeripheralCCNavigationSetDestinationView.this.dimAllMarkers();
                    newAlpha = DevicePeripheralCCNavigationSetDestinationView.visibleAlpha;
                } else if (alpha == DevicePeripheralCCNavigationSetDestinationView.visibleAlpha) {
                    newAlpha = DevicePeripheralCCNavigationSetDestinationView.dimmedAlpha;
                } else {
                    newAlpha = DevicePeripheralCCNavigationSetDestinationView.visibleAlpha;
                }
                marker.setAlpha(newAlpha);
                DevicePeripheralCCNavigationSetDestinationView.this.updateButtonStates();
            }
        });
        final Button button = (Button) this.findViewById(R.id.button_decision);
        // Confirm: collects every selected marker into the shared sets, raises the pending flag
        // only if something was added to destinations, and then returns. Returning happens even
        // when nothing was added.
        button.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public final void onClick(final View view) {
                final DestinationCollector destinationCollector = new DestinationCollector();
                mapController.visitMarkers(destinationCollector);
                if (destinationCollector.count > 0) {
                    DevicePeripheralCCNavigationSetDestinationView.this.hasPendingDestination = true;
                }
                DevicePeripheralCCNavigationSetDestinationView.this.showPreviousView();
            }
        });
        ViewUtils.setButtonColor((View)button, ButtonStyles.LayoutColors.PRIMARY);
        // Rebuilds the history list from scratch each time the page is activated. Old rows and
        // their listeners are dropped along with pointViews.
        final LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
        final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.group_scroll);
        linearLayout.removeAllViews();
        this.pointViews.clear();
        // One row per history entry, with a divider only between rows. For example, 3 histories
        // give row, divider, row, divider, row: 5 children. Each divider is tagged with the row
        // just above it.
        for (int i = 0; i < this.destinationHistories.size(); ++i) {
            final DestinationItemView itemView = new DestinationItemView(this.getContext(), -1);
            // The point label is numbered from 1, but it is hidden again in the binding loop
            // below.
            itemView.getPointTextView().setText((CharSequence)this.getContext().getString(R.string.point, new Object[] { i + 1 }));
            this.pointViews.add(itemView);
            linearLayout.addView((View)itemView);
            if (i < this.destinationHistories.size() - 1) {
                final View inflate = layoutInflater.inflate(R.layout.divider, (ViewGroup)null);
                inflate.setTag((Object)itemView);
                linearLayout.addView(inflate);

            }
        }

        // Binds rows to histories in the set's insertion order. Both loops run over the same size,
        // so row k shows the k-th history entry.
        Iterator<Destination> iter = this.destinationHistories.iterator();
        for (int k = 0; k < this.pointViews.size(); k++) {
            final Destination dest;
            if(iter.hasNext()) {
                dest = iter.next();
            } else {
                dest = null;
            }
            final DestinationItemView itemView2 = this.pointViews.get(k);
            itemView2.getPointTextView().setVisibility(View.GONE);
            final TextView nameTextView = itemView2.getTagTextView();
            nameTextView.setText((CharSequence)dest.getTitle());
            nameTextView.setTextColor(blackColor);
            final TextView addressTextView = itemView2.getAddressTextView();
            addressTextView.setText((CharSequence)dest.address);
            addressTextView.setTextColor(grayColor);
            final Button button2 = itemView2.getButton();
            // Tapping a history row adds that place as a selected marker, the same way as a long
            // press, and fits the map to all markers. It then switches back to the map tab.
            button2.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public final void onClick(final View view) {
                    final boolean singleDestination = (deviceData.getComputerId() & DeviceKeys.ComputerId.SINGLE_DESTINATION) != 0x0;
                    final LatLng latLng = new LatLng(dest.latitude, dest.longitude);
                    final String title = dest.getTitle();
                    final String address = dest.address;
                    final Marker markerByTag = mapController.findMarkerByTag(dest);
                    if (markerByTag != null) {
                        final Context context = getContext();
                        new StringBuilder("古いマーカー消す ").append(dest.address);
                        mapController.markers.remove(markerByTag);
                        markerByTag.remove();
                    }
                    mapController.addMarkerAndExtendBounds(MapController.MarkerType.Destination, latLng, true ? visibleAlpha : dimmedAlpha, true, title, address, dest, true);
                    if (singleDestination) {
                        final Marker markerByTag2 = mapController.findMarkerByTag(dest);
                        dimAllMarkers();
                        markerByTag2.setAlpha(visibleAlpha);
                    }
                    updateButtonStates();
                    final float density = getContext().getResources().getDisplayMetrics().density;
                    // The padding is 60 dp converted to pixels. For example, density 2.0 gives
                    // (int)(60 × 2.0) = 120 px.
                    mapController.fitToBounds((int)(60.0f * density));
                    ((RadioGroup)findViewById(R.id.group_types)).check(R.id.button_map);


                }
            });
            final Button deleteButton = itemView2.getDeleteButton();
            // History rows here are read-only; deleting is left to the edit page.
            deleteButton.setVisibility(View.GONE);
        }

        this.updateButtonStates();


    }

    /**
     * Confirm is enabled only while at least one marker is selected. The edit button stays visible
     * whenever any history exists. INVISIBLE keeps its space in the layout.
     */
    final void updateButtonStates() {
        final Button button = (Button) this.findViewById(R.id.button_decision);
        final VisibleMarkerCounter counter = new VisibleMarkerCounter();
        this.mapController.visitMarkers(counter);

        button.setEnabled(counter.count > 0);
        ((Button) this.findViewById(R.id.button_edit)).setVisibility(this.destinationHistories.size() > 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    public final void onAnimationFinished(final ViewFlipperChild.AnimationType animationType) {
        // Re-arms the altitude hint each time the page finishes sliding in. The hint is suppressed
        // before that by bindData.
        if (animationType == ViewFlipperChild.AnimationType.In) {
            this.altitudeWarned = false;
        }
    }

    /**
     * A Device argument replaces deviceData, whose computer id drives the single-destination
     * checks. Any argument resets the pending flag and suppresses the altitude hint until the page
     * has animated in.
     */
    @Override
    public final void bindData(final Object o) {
        if (o instanceof Device) {
            final Device device = (Device) o;
            this.deviceData = new DeviceInfo(device.data);
        }
        this.altitudeWarned = true;
        this.hasPendingDestination = false;
    }

    /**
     * Removes the listeners that activate set and hides the keyboard. Without this, the map
     * controller would keep calling into this page after it is left.
     */
    @Override
    public final void deactivate() {
        this.functionView.getButton().setOnClickListener((View.OnClickListener)null);
        ((RadioGroup) this.findViewById(R.id.group_types)).setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener)null);
        ((Button) this.findViewById(R.id.button_edit)).setOnClickListener((View.OnClickListener)null);
        ((Button) this.findViewById(R.id.button_clear)).setOnClickListener((View.OnClickListener)null);
        this.searchInput.setOnEditorActionListener((TextView.OnEditorActionListener)null);
        KeyboardUtils.hide(this.getContext(), this.searchInput.getWindowToken());
        this.mapController.setCameraChangeListener((GoogleMap.OnCameraChangeListener)null);
        this.mapController.setMapClickListener((GoogleMap.OnMapClickListener)null);
        this.mapController.setMapLongClickListener((GoogleMap.OnMapLongClickListener)null);
        this.mapController.setMarkerClickListener((GoogleMap.OnMarkerClickListener)null);
        this.mapController.setInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener)null);
        for (final DestinationItemView destinationItemView : this.pointViews) {
            destinationItemView.getButton().setOnClickListener((View.OnClickListener)null);
            destinationItemView.getDeleteButton().setOnClickListener((View.OnClickListener)null);
            destinationItemView.setOnDragListener((View.OnDragListener)null);
        }
        ((Button)this.findViewById(R.id.button_decision)).setOnClickListener((View.OnClickListener)null);
    }

    /**
     * When the returned NamedValue carries true, the current history set is saved through User.
     * The value must be a Boolean for the cast to succeed.
     */
    @Override
    public final void prepareWithData(final Object o) {
        if (o instanceof ViewFlipperChild.NamedValue) {
            final ViewFlipperChild.NamedValue namedValue = (ViewFlipperChild.NamedValue)o;
            if ((boolean) namedValue.value) {
                final User user = User.getInstance();
                user.saveDestinationHistories(this.destinationHistories);
                final Context context = this.getContext();
            }
        }
    }

    /**
     * The map fragment is removed before flipping back. The NamedValue carries this class's simple
     * name and the pending flag, which tells the previous page whether a destination was added.
     */
    final void showPreviousView() {
        this.mapController.removeMapFragment();
        final ViewFlipperChild.NamedValue namedValue = new ViewFlipperChild.NamedValue(DevicePeripheralCCNavigationSetDestinationView.logTag, this.hasPendingDestination);
        ViewFlipperChild.showPreviousWithOptions(ViewUtils.findViewFlipper(this), namedValue, true, false);
    }


    /**
     * Either search or address is expected to be non-null, and search is preferred for the query.
     * Each place with an address becomes a marker; a single result is selected, several are
     * dimmed. The map is then fitted to the markers.
     */
    final void searchDestinations(final String search, final String address) {

        // Not cancelable; onLoadFinished dismisses the dialog on success and on failure.
        final LoadingDialog loadingDialog = LoadingDialog.newInstance();
        loadingDialog.setCancelable(false);
        loadingDialog.showDialog(this.getContext(), this.fragmentManager);
        //retrieve PLACEs
        final AsyncLoaderCallbacks callbacks = new AsyncLoaderCallbacks((android.content.Context) this.getContext()) {
            @Override
            public final Object load(final Bundle bundle) {
                // Runs in the loader thread. A contact search passes search as null, so the
                // address is what gets queried.
                return GeocodingApi.searchPlaces(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), search != null ? search : address);
            }

            @Override
            public final void onLoadFinished(final Loader loader, final Object data) {
                final GeocodingApi.PlaceResult response = (GeocodingApi.PlaceResult)data;
                new Handler().post(new Runnable() {
                    public void run() {
                        if (LoadingDialog.findDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), fragmentManager) != null) {
                            LoadingDialog.dismissDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), fragmentManager);
                        }
                        DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                        new StringBuilder("code ").append(response.code);
                        DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                        new StringBuilder("status ").append(response.status);
                        if (response.status.equals("OK")) {
                            DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                            new StringBuilder("values ").append(response.places.length);
                            final GeocodingApi.Place[] places = response.places;

                            // a single result is selected right away, several are shown dimmed
                            final boolean singleResult = places.length == 1;
                            for (int i2 = 0; i2 < places.length; ++i2) {
                                // Places without an address are skipped and get no marker.
                                // singleResult still counts them, because it uses places.length.
                                if (places[i2].address != null) {

                                    final Context context = DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                    final LatLng location = places[i2].location;
                                    final Destination destination = new Destination();
                                    destination.latitude = location.latitude;
                                    destination.longitude = location.longitude;
                                    // The typed search text is stored as the query. For contact
                                    // and long-press results it is null.
                                    destination.query = search;
                                    destination.address = places[i2].address;
                                    final boolean singleDestination = (deviceData.getComputerId() & DeviceKeys.ComputerId.SINGLE_DESTINATION) != 0x0;
                                    final LatLng markerPosition = new LatLng(destination.latitude, destination.longitude);
                                    final String title = destination.getTitle();
                                    final String markerAddress = destination.address;
                                    final Marker markerByTag = mapController.findMarkerByTag(destination);
                                    if (markerByTag != null) {
                                        final Context context2 = DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                        new StringBuilder("古いマーカー消す ").append(destination.address);
                                        mapController.markers.remove(markerByTag);
                                        markerByTag.remove();
                                    }
                                    // Any marker already tagged with a matching destination was
                                    // removed above, so searching again for the same place
                                    // replaces its marker instead of duplicating it.
                                    mapController.addMarkerAndExtendBounds(MapController.MarkerType.Destination, markerPosition, singleResult ? visibleAlpha : dimmedAlpha, singleResult, title, markerAddress, destination, true);
                                    // In single-destination mode every added place dims all
                                    // markers and lights only itself, so after the loop the last
                                    // place added is the one selected.
                                    if (singleDestination) {
                                        final Marker markerByTag2 = mapController.findMarkerByTag(destination);
                                        dimAllMarkers();
                                        markerByTag2.setAlpha(visibleAlpha);
                                    }
                                    updateButtonStates();
                                } else {
                                    DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                                }
                            }
                            DevicePeripheralCCNavigationSetDestinationView.this.getContext();
                            final float density = DevicePeripheralCCNavigationSetDestinationView.this.getContext().getResources().getDisplayMetrics().density;
                            // Fitting runs once after all markers are added. Each add extended the
                            // bounds, so all results fit within 60 dp of padding.
                            mapController.fitToBounds((int)(60.0f * density));
                        } else {
                            ConfirmDialog.newInstance(DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.mes_navigation_api_error), DevicePeripheralCCNavigationSetDestinationView.this.getContext().getString(R.string.dialog_ok), null).showDialog(DevicePeripheralCCNavigationSetDestinationView.this.getContext(), fragmentManager);
                        }
                    }
                });
            }
        };
        this.model.getLoaderManager().restartLoader(LoaderIds.GEOCODE, null, callbacks);
    }

    /**
     * Asks the hosting activity, through a local START_ACTIVITY broadcast, to open the system
     * contact picker with the contact request code. Only called after consent and READ_CONTACTS
     * are both in place.
     */
    final void navigateNext() {
        final Intent intent = new Intent(Actions.START_ACTIVITY);
        intent.putExtra("action", "android.intent.action.PICK");
        intent.putExtra("uri", ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra("requestCode", GpsLevels.REQUEST_PICK_CONTACT);
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }
    /**
     * Visitor that sets every marker to the dimmed alpha, which deselects all markers.
     */
    final class MarkerDimmer implements MapController.MarkerVisitor {
        @Override
        public Result visit(final Marker marker) {
            marker.setAlpha(dimmedAlpha);
            return Result.Continue;
        }
    }

    /**
     * Deselects every marker. Callers in single-destination mode then restore full alpha on the
     * one marker that should stay selected.
     */
    final void dimAllMarkers() {
        final MarkerDimmer dimmer = new MarkerDimmer();
        this.mapController.visitMarkers(dimmer);
    }

    /**
     * Attaches the shared map into this page's container, adds the my-location and fit-to-markers
     * overlay buttons, and starts listening for unit-change and contact-pick broadcasts.
     * mapController must be set before the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getContext();
        this.mapController.showMapInContainer(R.id.map);
        this.mapController.enterOtherMode();
        final FrameLayout mapLayout = (FrameLayout)this.findViewById(R.id.map);
        final int dimensionPixelSize = this.getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
        final int dimensionPixelSize2 = this.getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
        final int dimensionPixelSize3 = this.getResources().getDimensionPixelSize(R.dimen.default_margin);
        // The returned button is kept so the tab listener can hide it on the history tab.
        this.myLocationButton = this.mapController.addOverlayButton(mapLayout, R.drawable.button_mylocation_2, dimensionPixelSize, dimensionPixelSize2, 0, (View.OnClickListener)new View.OnClickListener() {
            public final void onClick(final View view) {
                DevicePeripheralCCNavigationSetDestinationView.this.mapController.recenterOnLastLocation();
            }
        });
        // The second button sits offset by the first button's height plus the default margin. It
        // fits the camera to all markers with the same 60 dp padding.
        this.mapController.addOverlayButton(mapLayout, R.drawable.button_mylocation_rect, dimensionPixelSize, dimensionPixelSize2, dimensionPixelSize2 + dimensionPixelSize3, (View.OnClickListener)new View.OnClickListener() {
            public final void onClick(final View view) {
                final float density = DevicePeripheralCCNavigationSetDestinationView.this.getContext().getResources().getDisplayMetrics().density;
                DevicePeripheralCCNavigationSetDestinationView.this.mapController.fitToBounds((int)(60.0f * density));
            }
        });
        // Moves the camera to the preset destination position when the page appears.
        this.mapController.requestCameraPosition(GpsLevels.DESTINATION_CAMERA);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Actions.UNIT_CHANGED);
        intentFilter.addAction(Actions.CONTACT_PICKED);
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Pairs with the registration in onAttachedToWindow so the receiver does not outlive the
        // view.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.receiver);
        super.onDetachedFromWindow();
    }

    public void setDestination(final Destination destination) {
        this.destination = destination;
    }

    /**
     * The set is stored, not copied, so confirm and the history save work on the caller's own set.
     */
    public void setDestinationHistories(final LinkedHashSet<Destination> destinations) {
        this.destinationHistories = destinations;
    }

    /**
     * Stored by reference, so destinations added on confirm are visible to whoever supplied this
     * set.
     */
    public void setDestinations(final LinkedHashSet<Destination> destinations) {
        this.destinations = destinations;
    }

    public void setFunctionView(final FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setMapController(final MapController mapController) {
        this.mapController = mapController;
    }

    public void setSlideView(final SlideView slideView) {
        this.slideView = slideView;
    }

    /**
     * Decides which edit-view type the edit button passes on. The default is Device.
     */
    void setType(final Type type) {
        this.type = type;
    }
}

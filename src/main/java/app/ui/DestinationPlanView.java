/*
 * Screen for choosing a trip destination. It lists saved destination histories as tappable rows
 * and shows candidates as map markers, where alpha marks selection: 1.0 is selected and 0.5 is
 * not. The decision button is enabled while at least one marker is selected. The setters must
 * supply the map controller, function bar and histories before setup2 wires listeners and before
 * the view is attached; release unhooks those listeners again. Searches run through a loader
 * behind a non-cancelable dialog, and histories are saved to shared preferences when an enabled
 * TextFlag page event arrives.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.cycling.callback.DispatchReceiver;
import app.cycling.callback.DataLoader;
import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.core2.ViewUtils;
import app.core2.LoopControl;
import app.dialog.AutoPauseDialog;
import app.dialog.SimpleDialogFragment;
import app.input.EditorActionListener;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.NetworkState;
import app.trip2.SettingsStore;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Destination;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class DestinationPlanView extends LinearLayout implements ScreenController {
	public static final int DEFAULT_VALUE;
	public MapController mapController;
	public FunctionView functionView;
	public Destination destination;
	public ArrayList destinations;
	/**
	 * Saved destinations, one row each in the scroll list. setup2 and updateButtons dereference
	 * this list, so it must be set first.
	 */
	public ArrayList destinationHistories;
	public Button myLocationButton;
	public EditText searchEditText;
	/**
	 * Set by refresh and cleared by onMove when the direction is In.
	 */
	public boolean active;
	public boolean busy;
	/**
	 * Rebuilt from the device address whenever refresh receives a DeviceInfo. Bit 4 of its device
	 * type switches marker handling to single selection.
	 */
	public DeviceSettings deviceSettings;
	public DisplayMode type = DisplayMode.Device;
	/**
	 * Row views built by setup2, kept so release can detach their listeners.
	 */
	public final ArrayList itemViews = new ArrayList();
	/**
	 * Registered in onAttachedToWindow for unit-change and contact actions, and unregistered in
	 * onDetachedFromWindow.
	 */
	public final DispatchReceiver receiver = new DispatchReceiver(this, 20);
	public final FragmentManagerDelegate host;
	public final BaseController store;
	/**
	 * Both colors are resolved once in the constructor and reused for every history row.
	 */
	public final int blackColor;
	public final int grayColor;

	static {
		DEFAULT_VALUE = 0;
	}

	public DestinationPlanView(Context context, FragmentManagerDelegate hostManager, BaseController store) {
		super(context);
		this.host = hostManager;
		this.store = store;
		this.blackColor = ResourceUtil.getColor(this.getContext(), R.color.black);
		this.grayColor = ResourceUtil.getColor(this.getContext(), R.color.gray);
	}

	/**
	 * From API 23 on, it relies on the cached connected flag of the shared NetworkState. When
	 * offline, it shows the API error and connection error joined in one dialog instead of
	 * searching with the field's text.
	 */
	public static void searchIfConnected(DestinationPlanView view) {
		NetworkState networkState = NetworkState.INSTANCE;
		boolean connected;
		if (Build.VERSION.SDK_INT >= 23) {
			connected = networkState.connected;
		} else {
			// Older platforms query the active network directly
			NetworkInfo activeNetworkInfo = networkState.connectivityManager.getActiveNetworkInfo();
			connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		view.getContext();
		if (connected) {
			view.search(view.searchEditText.getText().toString(), null);
			return;
		}
		SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_api_error)
				+ view.getContext().getString(R.string.mes_connection_error),
				view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.host);
	}

	/**
	 * In single-selection mode, tapping an unselected marker dims all markers first, so only the
	 * tapped one ends at full alpha. Otherwise the tap simply flips between 1.0 and 0.5. For
	 * example, in multi mode 0.5 becomes 1.0, and in single mode a selected marker at 1.0 drops to
	 * 0.5.
	 */
	public static void toggleMarker(DestinationPlanView view, Marker marker) {
		boolean singleSelection = (view.deviceSettings.getDeviceType() & 4) != 0;
		float alpha = marker.getAlpha();
		if (singleSelection && alpha != 1.0F) {
			view.dimAllMarkers();
			marker.setAlpha(1.0F);
		} else {
			marker.setAlpha(alpha == 1.0F ? 0.5F : 1.0F);
		}
		view.updateButtons();
	}

	/**
	 * Any existing marker for this destination is removed from both the map and the controller's
	 * list before the new one is added, so re-showing replaces it. In single-selection mode, the
	 * new marker is then made the only one at full alpha.
	 */
	public static void showDestinationMarker(DestinationPlanView view, Destination destination, boolean selected, boolean focus) {
		boolean singleSelection = (view.deviceSettings.getDeviceType() & 4) != 0;
		LatLng position = new LatLng(destination.latitude, destination.longitude);
		String displayName = destination.getDisplayName();
		String address = destination.address;
		Marker marker = view.mapController.findMarker(destination);
		if (marker != null) {
			view.getContext();
			view.mapController.destinationMarkers.remove(marker);
			marker.remove();
		}
		view.mapController.extendBoundsAndMark(SettingItem.Destination, position, selected ? 1.0F : 0.5F, focus,
				displayName, address, destination, singleSelection ? 1 : 10, true);
		if (singleSelection) {
			Marker addedMarker = view.mapController.findMarker(destination);
			view.dimAllMarkers();
			addedMarker.setAlpha(1.0F);
		}
		view.updateButtons();
	}

	public static void showNavigationApiError(DestinationPlanView view) {
		SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_navigation_api_error),
				view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.host);
	}

	/**
	 * Padding is 60 dp in pixels; for example, density 2.0 gives 120 px. The work is handed to
	 * getMapAsync with a MapReadyListener, so it runs only once the map is available. Without a
	 * map fragment, nothing happens.
	 */
	public static void fitMapToMarkers(DestinationPlanView view) {
		float density = view.getContext().getResources().getDisplayMetrics().density;
		MapController controller = view.mapController;
		int padding = (int) (density * 60.0F);
		SupportMapFragment mapFragment = controller.mapFragment;
		if (mapFragment != null) {
			mapFragment.getMapAsync(new MapReadyListener(controller, padding));
		}
	}

	@Override
	public final void release() {
		functionView.getButton().setOnClickListener(null);
		((RadioGroup) findViewById(R.id.group_types)).setOnCheckedChangeListener(null);
		((Button) findViewById(R.id.button_edit)).setOnClickListener(null);
		((Button) findViewById(R.id.button_clear)).setOnClickListener(null);
		searchEditText.setOnEditorActionListener(null);
		AndroidCompatHelper.hideKeyboard(getContext(), searchEditText.getWindowToken());
		mapController.setCameraListener(null);
		mapController.setMapClickListener(null);
		mapController.setMapLongClickListener(null);
		mapController.setMarkerClickListener(null);
		SupportMapFragment mapFragment = mapController.mapFragment;
		if (mapFragment != null) {
			mapFragment.getMapAsync(new InfoWindowClickAdapter(null));
		}
		for (DestinationItemView itemView : (ArrayList<DestinationItemView>) itemViews) {
			itemView.getButton().setOnClickListener(null);
			itemView.getDeleteButton().setOnClickListener(null);
			itemView.setOnDragListener(null);
		}
		((Button) findViewById(R.id.button_decision)).setOnClickListener(null);
	}

	@Override
	public final void onPageEvent(Object event) {
		if (event instanceof TextFlag && ((TextFlag) event).enabled) {
			getContext();
			SettingsStore settingsStore = SettingsStore.INSTANCE;
			ArrayList histories = this.destinationHistories;
			HashSet set = SettingsStore.toStringSet(histories);
			SharedPreferences.Editor editor = settingsStore.prefs.edit();
			editor.putStringSet("destination_histories2", set);
			editor.commit();
		}
	}

	@Override
	public final void refresh(Object data) {
		if (data instanceof DeviceInfo) {
			DeviceInfo deviceInfo = (DeviceInfo) data;
			deviceSettings = new DeviceSettings(deviceInfo.address, 2);
		}
		active = true;
		busy = false;
	}

	@Override
	public final void onMove(Direction direction) {
		if (direction == Direction.In) {
			active = false;
		}
	}

	@Override
	public final void setup2() {
		functionView.setTitle(R.string.specify_goal);
		MessageFormat pairFormat = SettingsStore.PAIR_FORMAT;
		View backButton = functionView.getButton();
		backButton.setOnClickListener(new DestinationPlanClickHandler(this, 3));
		backButton.setBackgroundResource(R.drawable.i11_btn_back);
		RadioGroup typeGroup = (RadioGroup) findViewById(R.id.group_types);
		typeGroup.setOnCheckedChangeListener(new SettingsCheckListener(this, typeGroup, 1));
		// The listener is attached before the map button is checked, so it sees the initial
		// selection.
		typeGroup.check(R.id.button_map);
		((Button) findViewById(R.id.button_edit)).setOnClickListener(new DestinationPlanClickHandler(this, 4));
		((Button) findViewById(R.id.button_clear)).setOnClickListener(new DestinationPlanClickHandler(this, 5));
		Drawable drawable = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		searchEditText.setOnEditorActionListener(new EditorActionListener(this, 1));
		mapController.setCameraListener(new AltitudeCameraListener(this));
		mapController.setMapClickListener(new AltitudeMapClickListener(this));
		mapController.setMapLongClickListener(new MapLongPressHandler(this));
		mapController.setMarkerClickListener(new MarkerClickHandler(this));
		MapController controller = mapController;
		InfoWindowClickHandler infoWindowClickHandler = new InfoWindowClickHandler(this);
		SupportMapFragment mapFragment = controller.mapFragment;
		if (mapFragment != null) {
			mapFragment.getMapAsync(new InfoWindowClickAdapter(infoWindowClickHandler));
		}
		View decisionButton = (Button) findViewById(R.id.button_decision);
		decisionButton.setOnClickListener(new DestinationPlanClickHandler(this, 0));
		ViewUtils.setBackgroundKeepPadding(decisionButton, R.drawable.window);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
		ViewGroup scrollGroup = (LinearLayout) findViewById(R.id.group_scroll);
		// The group and itemViews are emptied first, so calling setup2 again rebuilds the rows
		// instead of stacking them.
		scrollGroup.removeAllViews();
		ArrayList views = itemViews;
		views.clear();
		// Adds one row per history, with a divider between neighbours and none after the last.
		// Each divider is tagged with the row above it; for example, three histories give row,
		// divider, row, divider, row.
		for (int index = 0; index < this.destinationHistories.size(); index++) {
			DestinationItemView itemView = new DestinationItemView(getContext(), -1);
			TextView pointTextView = itemView.getPointTextView();
			Context context = getContext();
			pointTextView.setText(context.getString(R.string.point, Integer.valueOf(index + 1)));
			views.add(itemView);
			scrollGroup.addView(itemView);
			if (index < this.destinationHistories.size() - 1) {
				View divider = inflater.inflate(R.layout.divider, null);
				divider.setTag(itemView);
				scrollGroup.addView(divider);
			}
		}
		// This second pass fills the rows in history order. The iterator and the index advance
		// together because the rows were built one per history.
		Iterator iterator = this.destinationHistories.iterator();
		for (int index = 0; index < views.size(); index++) {
			Destination history;
			if (iterator.hasNext()) {
				history = (Destination) iterator.next();
			} else {
				history = null;
			}
			DestinationItemView itemView = (DestinationItemView) views.get(index);
			// 8 is View.GONE, so history rows hide their numbered point label and, below, their
			// delete button.
			itemView.getPointTextView().setVisibility(8);
			TextView tagTextView = itemView.getTagTextView();
			tagTextView.setText(history.getDisplayName());
			tagTextView.setTextColor(blackColor);
			TextView addressTextView = itemView.getAddressTextView();
			addressTextView.setText(history.address);
			addressTextView.setTextColor(grayColor);
			View itemButton = itemView.getButton();
			// Each row's listener carries its own history as target, so the click knows which
			// destination was tapped.
			MultiClickListener listener = new MultiClickListener(this, 2);
			listener.target = history;
			itemButton.setOnClickListener(listener);
			itemView.getDeleteButton().setVisibility(8);
		}
		updateButtons();
	}

	/**
	 * Sets every destination marker back to the unselected alpha of 0.5.
	 */
	public final void dimAllMarkers() {
		for (Marker marker : (ArrayList<Marker>) mapController.destinationMarkers) {
			marker.setAlpha(0.5F);
			if (LoopControl.Continue == LoopControl.Break) {
				break;
			}
		}
	}

	/**
	 * The non-cancelable dialog is shown first, then loader 3 starts with the keyword, the extra
	 * string and the loader manager itself.
	 */
	public final void search(String keyword, String extra) {
		AutoPauseDialog loadingDialog = new AutoPauseDialog();
		loadingDialog.setCancelable(false);
		loadingDialog.show(getContext(), host);
		LoaderManagerDelegate loaderManager = store.bridge;
		loaderManager.startLoader(3, null, new DataLoader(this, getContext(), keyword, extra, loaderManager));
	}

	/**
	 * Asks, through a local broadcast, for the system contact picker to be started for a result,
	 * using request code 7007.
	 */
	public final void pickContact() {
		Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
		intent.putExtra("action", "android.intent.action.PICK");
		intent.putExtra("uri", ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra("requestCode", 7007);
		AndroidCompatHelper.getLocalBroadcaster(getContext()).sendBroadcast(intent);
	}

	/**
	 * Counts markers at full alpha: for example, two selected markers enable the decision button
	 * and none disables it. The edit button becomes INVISIBLE (4) when there are no histories, so
	 * it still takes space, and VISIBLE (0) otherwise.
	 */
	public final void updateButtons() {
		View decisionButton = (Button) findViewById(R.id.button_decision);
		int selectedCount = 0;
		for (Marker marker : (ArrayList<Marker>) mapController.destinationMarkers) {
			if (marker.getAlpha() == 1.0F) {
				selectedCount++;
			}
			if (LoopControl.Continue == LoopControl.Break) {
				break;
			}
		}
		decisionButton.setEnabled(selectedCount > 0);
		((Button) findViewById(R.id.button_edit)).setVisibility(this.destinationHistories.size() <= 0 ? 4 : 0);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext();
		mapController.setMode(R.id.map);
		mapController.reset();
		FrameLayout mapLayout = (FrameLayout) findViewById(R.id.map);
		int buttonWidth = getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
		int buttonHeight = getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
		int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
		myLocationButton = mapController.createOverlayButton(mapLayout, R.drawable.button_mylocation_2, buttonWidth,
				buttonHeight, 0, new DestinationPlanClickHandler(this, 1));
		mapController.createOverlayButton(mapLayout, R.drawable.button_mylocation_rect, buttonWidth, buttonHeight,
				buttonHeight + margin, new DestinationPlanClickHandler(this, 2));
		mapController.moveCameraToLast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UNITS_CHANGED");
		filter.addAction("ACTION_CONTACT");
		AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(receiver, filter);
	}

	@Override
	public final void onDetachedFromWindow() {
		AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(receiver);
		super.onDetachedFromWindow();
	}

	public void setType(DisplayMode type) {
		this.type = type;
	}

	public void setDestinations(ArrayList<Destination> destinations) {
		this.destinations = destinations;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public void setDestinationHistories(ArrayList<Destination> destinationHistories) {
		this.destinationHistories = destinationHistories;
	}

	public void setSlideView(SlidePanel slideView) {
	}

	public void setMapController(MapController mapController) {
		this.mapController = mapController;
	}

	public void setFunctionView(FunctionView functionView) {
		this.functionView = functionView;
	}
}

/*
 * Builds the main ride page: a four-page pager for either a trip being recorded or a stored
 * activity, with a function bar above it and an operation bar below it. The host calls the setters
 * first, with the function view set before setType. It then calls createPager once the slide and
 * operation views have been laid out. Recording changes arrive as local broadcasts to
 * StateReceiver, which updates the status, the operation bar and the map layout. Button handlers
 * send commands to the model and wait for confirm-dialog answers through BroadcastWaiter. State
 * shared across these paths includes status, subType, the map device fields, pendingReload and
 * firstProgress.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.constant.FileExtensions;
import com.fenmeno.cycling.dialog.ConfirmDialog;
import com.fenmeno.cycling.dialog.LoadingDialog;
import com.fenmeno.cycling.dialog.MessageDialog2;
import com.fenmeno.cycling.model.AppPreferences;
import com.fenmeno.cycling.model.ComputerModel;
import com.fenmeno.cycling.model.DataModel;
import com.fenmeno.cycling.model.DestinationHost;
import com.fenmeno.cycling.model.Editable2;
import com.fenmeno.cycling.model.FileIf;
import com.fenmeno.cycling.model.ProgressModel;
import com.fenmeno.cycling.model.RecordingSource;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.model.SettingsModel;
import com.fenmeno.cycling.model.ThumbnailNotifier;
import com.fenmeno.cycling.model.ThumbnailRegistry;
import com.fenmeno.cycling.model.TripDataCache;
import com.fenmeno.cycling.model.TripRecorder;
import com.fenmeno.cycling.model.TripSource;
import com.fenmeno.cycling.type.TripV3;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.DateFormats;
import com.fenmeno.cycling.util.ViewUtils;

/**
 * The bound covers the interfaces the model is cast to. The code also casts it to TripRecorder,
 * ComputerModel and DataModel, so a model used on those paths must implement them as well.
 */
public class TripBaseView<T extends RideDataSource & Editable2 & ProgressModel & RecordingSource & FileIf & TripSource & DestinationHost> extends FrameLayout implements ViewFlipperChild.FlipPage {

	private static final String TAG = TripBaseView.class.getSimpleName();
	
	/**
	 * Recording state shown in the operation bar. Only updateStatus sets it, and the centre and
	 * right button handlers branch on it.
	 */
	private enum Status {
		Ready,
		Recording,
		Pause,
		AutoPause,
	};
	
	/**
	 * Trip is the live recording page and Activity is a stored trip. The value picks the button
	 * set, the page contents and the map behaviour.
	 */
	public enum Type {
		Trip,
		Activity,
	};
	
	/**
	 * Map locks the pager on page 0, gives that page the full slide height and hides the indicator
	 * and operation bars.
	 */
	public enum SubType {
		Normal,
		Map,
	};
	
	/**
	 * Set at the end of createPager so that the indicator and pager are built only once.
	 */
	private boolean initialized = false;
	private SlideView slideView = null;
	FunctionView functionView = null;
	OperationView operationView = null;
	private PageIndicatorView indicatorView = null;
	private TitleEditView titleEditView = null;
	PostalAddressListView postalAddressListView = null;
	private TripBaseView<T>.PagerView viewPager = null;
	private TripBaseView<T>.StateReceiver receiver = null;
	private Status status;
	private Type type;
	private SubType subType = SubType.Normal;
	/**
	 * True when the view was attached while AppPreferences.active was set. The first successful
	 * TRIP_* broadcast then closes the loading dialog and ends model progress, and clears this
	 * flag.
	 */
	private boolean firstProgress = false;
	/**
	 * Holds the "pause" extra of the last TRIP_PAUSED broadcast. The finish-confirm handler reads
	 * it to decide whether to resume on cancel.
	 */
	boolean pausedFlag = false;
	/**
	 * Copied from the "time" and "distance" extras of TRIP_FINISHED.
	 */
	private long rideTime;
	private float rideDistance;
	/**
	 * Height the function bar needs for the current type, set by setType. It is used as the spacer
	 * above non-map pages and as the map offset.
	 */
	private int topOffset;
	/**
	 * Subtracted from the slide height in createPager, together with the operation bar height.
	 */
	private int indicatorHeight;
	/**
	 * Content height computed in createPager. It is restored as the adapter offset when the map
	 * device disconnects.
	 */
	private int pageHeight;
	/**
	 * Id of the connected map device, or null. It is cleared only when a disconnect reports the
	 * same id.
	 */
	String mapPath;
	/**
	 * True only when the map device connected with the CC flag. Together with mapPath it hides the
	 * quick setting button.
	 */
	boolean mapShowFlag;
	/**
	 * Set once the quick setting page has slid in. While set, the quick setting button stays
	 * hidden and device events skip the adapter refresh. The next prepareWithData reloads the trip
	 * and rebuilds every page.
	 */
	boolean pendingReload;
	FragmentManager fragmentManager;
	MapController mapController;
	/**
	 * Created in setup on the constructing thread. onReceive posts broadcasts onto it when they
	 * arrive off the UI thread.
	 */
	private Handler handler;

	T model;
	TripV3 trip;
	private TripGraphMemory tripGraphMemory;
	
	/**
	 * The model and fragment manager are kept for the view's life. Every other collaborator comes
	 * later through the setters.
	 */
	public TripBaseView(Context context, FragmentManager fragmentManager, T model) {
		super(context);
		this.model = model;
		this.fragmentManager = fragmentManager;
		setup(context);
	}

	/**
	 * Returns to the previous flipper page. The flag arguments are passed through to
	 * ViewFlipperChild unchanged.
	 */
	final void showPreviousPage() {
		ViewFlipperChild.showPreviousWithOptions(ViewUtils.findFlipper(this), null, true, false);
	}
	
	/**
	 * Shown instead of starting or resuming when a device is available but AppPreferences has no
	 * address.
	 */
	final void showAutoPauseAlert() {
		String okText = getContext().getString(R.string.dialog_ok);
		ConfirmDialog.newInstance(getContext().getString(R.string.mes_auto_pause_alert), okText, null)
					 .show(getContext(), fragmentManager);
	}
	
	/**
	 * Returns the state flags stored for the saved device. It returns 0 when no device id is
	 * stored, so a FLAG_PAIRED test then reads as not paired.
	 */
	private int getCCStatus() {
		AppPreferences appPrefs = AppPreferences.getInstance();
		Pair deviceInfo = appPrefs.getDeviceInfo();
		if (deviceInfo.first == null) {
			return 0;
		}
		return appPrefs.getStateFlags((String) deviceInfo.first);
	}
	
	/**
	 * Closes the title editor and puts back the delete and upload buttons that the editor replaced
	 * with the save layout.
	 */
	final void hideTitleEdit() {
		titleEditView.setVisibility(View.INVISIBLE);
		setActivityOperationButtons();
	}

	/**
	 * The button is visible only when all four tests pass: a trip with no pending reload, the home
	 * page, not recording, and no map device shown. The home page is item 1, or item 0 in the map
	 * subtype. For example, a trip on item 1 with Ready status and no map device shows the button.
	 * The same page with status Run hides it.
	 */
	private void updateQuickSettingButton() {
		Button button;
		int item;

		button = functionView.getQuickSettingButton();
		button.setEnabled(true);
		
		item = viewPager.getCurrentItem();
		boolean tripMode = type == Type.Trip && !pendingReload;
		boolean homePage = (item == 1) || (subType == SubType.Map && item == 0);
		boolean recording = AppPreferences.getInstance().recordingStatus == AppPreferences.RecordingStatus.Run;
		boolean mapShown = mapPath != null && mapShowFlag;

		button.setVisibility(tripMode && homePage && !recording && !mapShown ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Three laps read "x3", and a count at or above MAX_LAPS reads "Full". Zero or fewer hides the
	 * caption. The returned visibility is not used by this class.
	 */
	private static boolean setLapCount(TextView lapCountView, int laps) {
		boolean visible = false;

		if (laps > 0) {
			if (laps < DivisionTable.GpsLevels.MAX_LAPS) {
				lapCountView.setText("x" + laps);
			} else {
				lapCountView.setText("Full");
			}
			visible = true;
            lapCountView.setVisibility(View.VISIBLE);
        } else {
			lapCountView.setVisibility(View.INVISIBLE);
        }

		return visible;
	}
	
	/**
	 * Does nothing for activities. It repaints the operation bar for the requested state and
	 * counts lap files again on every call. status changes only when next matches one of the four
	 * branches.
	 */
	private void updateStatus(Status next, boolean auto) {
		if (type != Type.Trip) {
			return;
		}
		Status current;
		TextView statusTextView;
		TextView statusCaptionView;
		TextView lapCountView;
		Button leftButton;
		Button rightButton;
		Button centerButton;
		int laps;
		int color;
		
		/* trip */
		statusTextView = operationView.getLeftTextView();
		statusCaptionView = operationView.getLeftCaption();
		lapCountView = operationView.getRightCaption();
		leftButton = operationView.getLeftButton();
		rightButton = operationView.getRightButton();
		centerButton = operationView.getCenterButton();
		
		/* trip */
		laps = countLaps();
		
		TextView flagTextView = functionView.getFlagTextView();
		flagTextView.setVisibility(View.INVISIBLE);
		
		// In the Ready state the finish button appears only once at least one lap file exists.
		boolean enable = laps > 0;
		((TripRecorder) model).enableInterleave(laps >= DivisionTable.GpsLevels.MAX_LAPS);
		
		if (next == Status.Ready) {
			statusTextView.setText(R.string.ready_to_start);
			statusTextView.setVisibility(View.VISIBLE);
			statusCaptionView.setVisibility(View.INVISIBLE);
			setLapCount(lapCountView, laps);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setBackgroundResource(ButtonStyles.IconResources.FINISH);
			rightButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
			centerButton.setBackgroundResource(ButtonStyles.IconResources.START);
			centerButton.setVisibility(View.VISIBLE);
			// Starting is blocked once the stored laps reach MAX_LAPS. Only the Ready branch
			// changes the enabled state here.
			centerButton.setEnabled(laps < DivisionTable.GpsLevels.MAX_LAPS);
			color = getResources().getColor(R.color.operation_ready);
			operationView.setBackgroundColor(color);
			current = Status.Ready;
		} else if (next == Status.Recording) {
			statusTextView.setText(R.string.recording);
			statusTextView.setVisibility(View.VISIBLE);
			statusCaptionView.setVisibility(View.INVISIBLE);
			setLapCount(lapCountView, laps);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setBackgroundResource(ButtonStyles.IconResources.FINISH);
			rightButton.setVisibility(View.VISIBLE);
			centerButton.setBackgroundResource(ButtonStyles.IconResources.PAUSE);
			centerButton.setVisibility(View.VISIBLE);
			color = getResources().getColor(R.color.operation_recording);
			operationView.setBackgroundColor(color);
			current = Status.Recording;
		} else if (next == Status.Pause) {
			// A manual pause and an auto pause share the pause colour. Only the label differs when
			// auto is true.
			statusTextView.setText(auto ? R.string.auto_pause : R.string.pause);
			statusTextView.setVisibility(View.VISIBLE);
			statusCaptionView.setVisibility(View.INVISIBLE);
			setLapCount(lapCountView, laps);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setBackgroundResource(ButtonStyles.IconResources.FINISH);
			rightButton.setVisibility(View.VISIBLE);
			centerButton.setBackgroundResource(ButtonStyles.IconResources.START);
			centerButton.setVisibility(View.VISIBLE);
			color = getResources().getColor(R.color.operation_pause);
			operationView.setBackgroundColor(color);
			current = Status.Pause;
		} else if (next == Status.AutoPause) {
			statusTextView.setText(R.string.auto_pause);
			statusTextView.setVisibility(View.VISIBLE);
			statusCaptionView.setVisibility(View.INVISIBLE);
			setLapCount(lapCountView, laps);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setBackgroundResource(ButtonStyles.IconResources.FINISH);
			rightButton.setVisibility(View.VISIBLE);
			centerButton.setBackgroundResource(ButtonStyles.IconResources.START);
			centerButton.setVisibility(View.VISIBLE);
			color = getResources().getColor(R.color.orange);
			operationView.setBackgroundColor(color);
			current = Status.AutoPause;
		} else {
			return;
		}
		status = current;
	}
	
	/**
	 * The end date and time are added only for a non-summary trip whose start and end dates format
	 * differently. For example, a ride that starts one evening and ends after midnight shows
	 * "start-date hh:mm - end-date hh:mm". A same-day ride shows only the start. The kk pattern
	 * prints hours from 01 to 24.
	 */
	private void updateActivityTitle() {
		String dateTime, date1, date2;
		TextView titleView;

		titleView = functionView.getTextView();
		functionView.applyTitle(trip.mName, true);
		ViewUtils.setEllipsizedText(titleView, trip.mName, TextUtils.TruncateAt.END);
		date1 = DateFormats.formatDate(getContext(), trip.mStartTime);
		date2 = DateFormats.formatDate(getContext(), trip.mEndTime);
		dateTime = date1+DateFormat.format(" kk:mm", trip.mStartTime).toString();
		if (!trip.mSummary && !date1.equals(date2)) {
			dateTime += " - "+date2;
			dateTime += DateFormat.format(" kk:mm", trip.mEndTime).toString();
		}
		functionView.getBottomTextView().setText(dateTime);
	}
	
	/**
	 * Activity layout: delete on the left, upload on the right, and no centre button.
	 */
	private void setActivityOperationButtons() {
		TextView leftSideTextView;
		TextView leftSideCaptionView;
		TextView rightSideCaptionView;
		Button leftSideButton;
		Button rightSideButton;
		Button centerButton;
		
		leftSideTextView = operationView.getLeftTextView();
		leftSideCaptionView = operationView.getLeftCaption();
		rightSideCaptionView = operationView.getRightCaption();
		leftSideButton = operationView.getLeftButton();
		rightSideButton = operationView.getRightButton();
		centerButton = operationView.getCenterButton();
		
		/* activity */
		leftSideTextView.setVisibility(View.INVISIBLE);
		leftSideCaptionView.setText(R.string.delete);
		leftSideCaptionView.setVisibility(View.VISIBLE);
		rightSideCaptionView.setText(R.string.upload);
		rightSideCaptionView.setVisibility(View.VISIBLE);
		leftSideButton.setBackgroundResource(ButtonStyles.IconResources.DELETE);
		leftSideButton.setVisibility(View.VISIBLE);
		rightSideButton.setBackgroundResource(ButtonStyles.IconResources.UPLOAD);
		rightSideButton.setVisibility(View.VISIBLE);
		centerButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Counts the entries returned by listFiles(true, "") whose names end with the lap extension.
	 * It runs on every status update and when the finish dialog is built, so its cost follows the
	 * number of files.
	 */
	private int countLaps() {
		int i;
		String files[];
		int laps = 0;
		files = ((FileIf) model).listFiles(true, "");
		for (i = 0; i < files.length; i++) {
			if (files[i].endsWith(FileExtensions.LAP)) {
				laps++;
			}
		}
		return laps;
	}

	/**
	 * The handler binds to the looper of the thread that constructs the view.
	 */
	private void setup(Context context) {
		handler = new Handler();
		setBackgroundColor(getResources().getColor(R.color.base));
	}

	// ViewFlipperChild implementation

	@Override
	public final void activate() {
		// The centre button stays disabled after setup until a SPEED_UPDATED broadcast reports a
		// speed of 0 or more.
		setupButtons();
		operationView.getCenterButton().setEnabled(false);
	}
	
	@Override
	public final void onAnimationFinished(ViewFlipperChild.AnimationType type) {
		// After an activity page slides in, a non-cancelable dialog stays up while the track
		// loads. It is closed when TRACK_LOADED reaches dismissMessageDialog.
		if (type == ViewFlipperChild.AnimationType.In) {
			if (this.type == Type.Activity) {
				String path;

				path = ((FileIf) model).getFilePath(trip.mStartTime, trip.mLastChar, trip.mSummary, FileIf.FileType.Track);
				MessageDialog2 dialog = MessageDialog2.newInstance((String) null, (String) null);
				dialog.setCancelable(false);
				dialog.show(getContext(), fragmentManager);
				((RecordingSource) model).loadTrack(path);
			}
		}
	}
	
	@Override
	public final void bindData(Object data) {
		// While recording is not Ready, the page last stored in sensorMode by pageListener is
		// restored. Otherwise the home page is shown.
		if (type == Type.Trip) {
			if (subType == SubType.Map) {
				viewPager.setCurrentItem(0, false);
			} else {
				AppPreferences pref = AppPreferences.getInstance();
				if (pref.recordingStatus != AppPreferences.RecordingStatus.Ready) {
					viewPager.setCurrentItem(pref.sensorMode, false);
				} else {
					viewPager.setCurrentItem(1, false);
				}
			}
		} else {
			viewPager.setCurrentItem(1, false);
		}
	}

	@Override
	public final void deactivate() {
		if (functionView != null) {
			functionView.getButton().setOnClickListener(null);
			functionView.getQuickSettingButton().setOnClickListener(null);
			functionView.getTextView().setOnClickListener(null);
		}
		if (operationView != null) {
			operationView.getRightButton().setOnClickListener(null);
			operationView.getLeftButton().setOnClickListener(null);
			operationView.getCenterButton().setOnClickListener(null);
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(pageListener);
		}
		if (indicatorView != null) {
			Button pinSetButton = indicatorView.getRightButton();
			if (pinSetButton != null) {
				pinSetButton.setOnClickListener(null);
			}
		}
	}

	@Override
	public final void prepareWithData(Object data) {
		// The reload requested by the quick setting page happens here. Because getItemPosition
		// returns POSITION_NONE, the notify call rebuilds every page.
		if (pendingReload) {
			((ComputerModel) model).requestTrip(false, true);
			viewPager.getAdapter().notifyDataSetChanged();
		}
		pendingReload = false;
		// Restores the limit of 4 that the quick setting listener lowered to 1. The device
		// handlers read this value to choose the operation bar visibility.
		viewPager.setOffscreenPageLimit(4);
		if (subType == SubType.Map) {
			viewPager.setCurrentItem(0, false);
		} else {
			viewPager.setCurrentItem(1, false);
			if (type == Type.Trip) {
				updateQuickSettingButton();
				((TripRecorder) model).startTemporaryHeartRate(false);
			}
		}
	}

	/**
	 * Needs the slide and operation views measured, because it reads their heights. It returns
	 * quietly until they and the function view are set. For example, a slide of 1800, an operation
	 * bar of 240 and an indicator of 60 give 1500 as the content height. The map subtype gives
	 * page 0 the full 1800.
	 */
	public final void createPager() {
		if (initialized) {
			return;
		}
		if (slideView == null) {
			return;
		}
		if (functionView == null) {
			return;
		}
		if (operationView == null) {
			return;
		}

		int slideHeight, ccOffset, rtOffset, operationViewHeight;
		
		operationViewHeight = operationView.getHeight();
		indicatorView = new PageIndicatorView(getContext());
		if (this.type == Type.Activity) {
			indicatorView.setMarksVisibility(trip.mSummary ? View.INVISIBLE : View.VISIBLE);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		params.leftMargin = 0;
		// The bottom margin places the indicator directly above the operation bar.
		params.bottomMargin = operationViewHeight;
		addView(indicatorView, params);

		slideHeight = slideView.getHeight();
        rtOffset = slideHeight-operationViewHeight-indicatorHeight;
        pageHeight = rtOffset;
		ccOffset = rtOffset;
        if (this.type == Type.Trip) {
        	if (subType == SubType.Map) {
        		ccOffset = slideHeight;
        		indicatorView.setVisibility(View.GONE);
        		operationView.setVisibility(View.GONE);
        	}
        }
		Context c;
		PagerView pager;
		TabAdapter adapter;
		int offsetY, spacerHeight;

		c = this.getContext();
		offsetY = this.topOffset;
		spacerHeight = offsetY;
		if (viewPager == null) {
			pager = new PagerView(c);
			// Swiping stays off for activities until dismissMessageDialog runs. In the map subtype
			// it stays off so the pager remains on the map.
			if (this.type == Type.Activity || this.type == Type.Trip && subType == SubType.Map) {
				pager.setSwipeEnabled(false);
			}
			viewPager = pager;
			adapter = new TabAdapter();
			adapter.setViewHeight(slideHeight);
			adapter.setContentHeight(rtOffset);
			adapter.setOffset(ccOffset);
			adapter.setSpacerHeight(spacerHeight);
			viewPager.setAdapter(adapter);
			viewPager.setOffscreenPageLimit(4);
			// Index 0 places the pager below every child added before it, such as the indicator,
			// so those children draw on top.
			addView(viewPager, 0);
		}
		
		setupButtons();
		initialized = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		this.receiver = new StateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.TRIP_READY);
		filter.addAction(Actions.TRIP_STARTED);
		filter.addAction(Actions.TRIP_PAUSED);
		filter.addAction(Actions.TRIP_RESUMED);
		filter.addAction(Actions.TRIP_FINISHED);
		filter.addAction(Actions.SPEED_UPDATED);
		filter.addAction(Actions.TIME_TICK);
		filter.addAction(Actions.TRACK_LOADED);
		filter.addAction(Actions.DEVICE_CONNECTED);
		filter.addAction(Actions.DEVICE_DISCONNECTED);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.receiver, filter);
		
		firstProgress = false;
		if (this.type == Type.Trip) {
			AppPreferences app = AppPreferences.getInstance();
			boolean active = app.active;
			app.active = false;
			getContext();
			firstProgress = active;
			if (active) {
				LoadingDialog dialog = LoadingDialog.newInstance();
				dialog.setCancelable(false);
				dialog.show(getContext(), fragmentManager);
			}
			
			((TripRecorder) model).startTemporaryHeartRate(active);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Requires setMapController to have been called. The receiver is unregistered before the
		// superclass detach.
		mapController.removeMapFragment();
		
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
		receiver = null;
		
		super.onDetachedFromWindow();
	}

	/**
	 * The list is stored as postalAddressListView and passed on to the quick setting page when
	 * that page is created.
	 */
	public void setAltitudePresetListView(PostalAddressListView altitudePresetListView) {
		this.postalAddressListView = altitudePresetListView;
	}

	public void setFunctionView(FunctionView functionView) {
		this.functionView = functionView;
	}
	
	public void setIndicatorHeight(int indicatorHeight) {
		this.indicatorHeight = indicatorHeight;
	}

	public void setMapController(MapController mapController) {
		this.mapController = mapController;
	}

	public void setOperationView(OperationView operationView) {
		this.operationView = operationView;
	}

	public void setSlideView(SlideView slideView) {
		this.slideView = slideView;
	}

	public void setSubType(SubType subType) {
		this.subType = subType;
	}

	public void setTitleEditView(TitleEditView titleEditView) {
		this.titleEditView = titleEditView;
	}

	public void setTrip(TripV3 trip) {
		this.trip = trip;
	}

	public void setTripGraphMemory(TripGraphMemory tripGraphMemory) {
		this.tripGraphMemory = tripGraphMemory;
	}

	/**
	 * setFunctionView must be called first, because the offset is read from the function view. Any
	 * other value leaves topOffset unchanged.
	 */
	public void setType(Type type) {
		this.type = type;
		if (this.type == Type.Trip) {
			topOffset = functionView.getTypeValue(FunctionView.Type.Sensors);
		} else if (this.type == Type.Activity) {
			topOffset = functionView.getTypeValue(FunctionView.Type.Title);
		}
	}

	/**
	 * With swiping off, both touch hooks return false, so the pager neither steals nor handles
	 * drags. setCurrentItem still moves it from code.
	 */
	final class PagerView extends ViewPager {

		private boolean swipeEnabled = true;
		
		public PagerView(Context context) {
			super(context);
		}

		@Override
		public final boolean onInterceptTouchEvent(MotionEvent event) {
			return swipeEnabled ? super.onInterceptTouchEvent(event) : false;
		}

		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			return swipeEnabled ? super.onTouchEvent(event) : false;
		}

		public void setSwipeEnabled(boolean swipeEnabled) {
			this.swipeEnabled = swipeEnabled;
		}

	}
	
	/**
	 * Four pages: 0 is the map, 1 the trip or activity home, 2 the graph and 3 the laps. The
	 * heights are pushed in by createPager and by the device handlers.
	 */
	private final class TabAdapter extends PagerAdapter {
		private int viewHeight;
		private int contentHeight;
		private int offset;
		private int spacerHeight;
		
		public TabAdapter() {
			viewHeight = 0;
			contentHeight = 0;
			offset = 0;
			spacerHeight = 0;
		}
		
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v.equals(o);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages. That
			// is how offset changes and reloads take effect.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Only index 0 of this array is inflated here, because positions 1 to 3 build their
			// views directly.
			final int layouts[] = {R.layout.map, R.layout.trip_home, R.layout.graph};
			LayoutInflater inflater;
			View view = null;
			
			inflater = (LayoutInflater) TripBaseView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (position == 1) {
				if (TripBaseView.this.type == Type.Trip) {
					TripHomeView TripHome = new TripHomeView(TripBaseView.this.getContext(), ((TripRecorder) model));
					view = TripHome;
				} else if (TripBaseView.this.type == Type.Activity) {
					ActivityHomeView TripHome = new ActivityHomeView(TripBaseView.this.getContext());
					view = TripHome;
					TripHome.setTrip(trip);
				}
			} else if (position == 2) {
				TripGraphView graphView;
				TripV3 activityTrip = TripBaseView.this.type == Type.Activity ? TripBaseView.this.trip : null;
				graphView = new TripGraphView(TripBaseView.this.getContext(), tripGraphMemory, activityTrip);
				view = graphView;
			} else if (position == 3) {
				TripLapView<T> TripHome = new TripLapView<T>(TripBaseView.this.getContext(), TripBaseView.this.model, TripBaseView.this.type == Type.Trip);
				view = TripHome;
			} else {
				view = inflater.inflate(layouts[position], null);
			}
			
			LinearLayout parentView;
			// The map page has no spacer. Its content height is offset, which is pageHeight
			// normally and the full slide height in the map subtype.
			if (position == 0) {
				/* MAP */

				/* parentView */
				parentView = new LinearLayout(TripBaseView.this.getContext());
				parentView.setOrientation(LinearLayout.VERTICAL);
				parentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight));
				
				/* container */
				parentView.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, offset));

				container.addView(parentView);
				
				if (TripBaseView.this.type == Type.Trip) {
					/* map */
					TripBaseView.this.getContext();
					// The map fragment goes into R.id.map inside the inflated layout, shifted down
					// by the function bar offset. The overlay button recenters on the last
					// location.
					TripBaseView.this.mapController.showMapInContainer(R.id.map);
					TripBaseView.this.mapController.resume(topOffset);

					/* overlay */
					final int bw = TripBaseView.this.getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
					final int bh = TripBaseView.this.getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
					TripBaseView.this.mapController.addOverlayButton(
							(FrameLayout) view,
							R.drawable.button_mylocation_2,
							bw, bh, topOffset,new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									TripBaseView.this.mapController.recenterOnLastLocation();
								}
							});
				} else if (TripBaseView.this.type == Type.Activity) {
					// Only the bits above the low 8 of mFlags are tested. A value of 0 there, or
					// one with HAS_TRACK set, shows the map. Any other value leaves the bare
					// layout. destroyItem and TRACK_LOADED repeat the same test.
					final int flags = (trip.mFlags>>8);
					if (flags == 0 || (flags&DivisionTable.GpsLevels.HAS_TRACK) != 0) {
						/* map */
						TripBaseView.this.mapController.showMapInContainer(R.id.map);
						TripBaseView.this.mapController.enterActivityMode(topOffset);

						/* overlay */
						final int bw = TripBaseView.this.getResources().getDimensionPixelSize(R.dimen.map_bounds_width);
						final int bh = TripBaseView.this.getResources().getDimensionPixelSize(R.dimen.map_bounds_height);
						TripBaseView.this.mapController.addOverlayButton(
								(FrameLayout) view,
								R.drawable.button_mylocation_rect,
								bw, bh, topOffset, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// For an activity, the overlay button fits the map back to
										// its default bounds instead of recentering.
										TripBaseView.this.mapController.fitToBoundsDefault();
									}
								});
					}
				}
			} else {
				/* Other */
				
				/* parentView */
				parentView = new LinearLayout(TripBaseView.this.getContext());
				parentView.setOrientation(LinearLayout.VERTICAL);
				parentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight));
				
				/* spacer */
				Space space = new Space(TripBaseView.this.getContext());
				// Each non-map page has a spacer of topOffset and then content of contentHeight
				// minus that spacer. For example, 1500 and 200 give a 1300 view below a 200
				// spacer.
				parentView.addView(space, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, spacerHeight));
				
				/* container */
				parentView.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, contentHeight-spacerHeight));
				
				/* container(include spacer) */
				container.addView(parentView);
			}
			return parentView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (position == 0) {
				if (TripBaseView.this.type == Type.Trip) {
					TripBaseView.this.getContext();
					TripBaseView.this.mapController.removeMapFragment();
				} else if (TripBaseView.this.type == Type.Activity) {
					final int flags_ = trip.mFlags;
					final int flags = (flags_>>8);
					if (flags == 0 || (flags&DivisionTable.GpsLevels.HAS_TRACK) != 0) {
						TripBaseView.this.mapController.removeMapFragment();
					}
				}
			}
			container.removeView((View) object);
		}

		public void setViewHeight(int viewHeight) {
			this.viewHeight = viewHeight;
		}

		public void setContentHeight(int contentHeight) {
			this.contentHeight = contentHeight;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public void setSpacerHeight(int spacerHeight) {
			this.spacerHeight = spacerHeight;
		}

	}
	
	/**
	 * Receives the recording, tick, track and device broadcasts registered in onAttachedToWindow.
	 * It always handles them on the UI or handler thread.
	 */
	private final class StateReceiver extends BroadcastReceiver {
		
		/**
		 * Dispatches on the action. The trip results act only when the "result" extra equals "OK",
		 * and any other result leaves the UI unchanged.
		 */
		public void handleIntent(Intent intent) {
			String action = intent.getAction();
			boolean auto;
			float speed;
			int deviceFlags;
			boolean ccConnected;
			boolean caConnected;
			
			if(action.equals(Actions.TRIP_READY)) {
				/* ready */
				TripBaseView.this.getContext();
				new StringBuilder("firstProgress ").append(TripBaseView.this.firstProgress).toString();
				// This once-only block closes the loading dialog and ends model progress. It
				// repeats in every TRIP_* branch, so whichever result arrives first after attach
				// handles it.
				if (TripBaseView.this.firstProgress) {
					LoadingDialog dialog = LoadingDialog.find(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
					TripBaseView.this.getContext();
					new StringBuilder("dialog ").append(dialog).toString();
					if (dialog != null) {
						LoadingDialog.close(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
					}
					TripBaseView.this.firstProgress = false;
					
					((ProgressModel) model).endProgress();
					((ProgressModel) model).afterProgress();
				}
				
				// The append extra asks whether to keep recording. Answer 0 continues, and any
				// other answer, including the -1 default, finishes and stops recording.
				final boolean append = intent.getBooleanExtra("append", false);
				if (append) {
					final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.DEFAULT);
					waiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {

						@Override
						public void onReceive(Context context, Intent intent) {
							int result = intent.getIntExtra(Actions.DialogExtras.RESULT, -1);
							// any answer other than "continue" ends the recording
							if (result != 0) {
								functionView.getButton().setEnabled(false);
								((TripRecorder) model).finishRecording();
								((TripRecorder) model).setRecording(false);
							}
							waiter.unregister();
						}

					});
					waiter.register();

					ConfirmDialog.newInstance(TripBaseView.this.getContext().getString(R.string.mes_continue_recording_alert),
									TripBaseView.this.getContext().getString(R.string.dialog_continue),
									TripBaseView.this.getContext().getString(R.string.dialog_done))
								 .show(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
				}
				
				updateQuickSettingButton();
			} else if(action.equals(Actions.TRIP_STARTED)) {
				/* start */
				String result = intent.getStringExtra("result");
				if (result.equals("OK")) {
					TripBaseView.this.getContext();
					new StringBuilder("firstProgress ").append(TripBaseView.this.firstProgress).toString();
					if (TripBaseView.this.firstProgress) {
						LoadingDialog dialog = LoadingDialog.find(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						TripBaseView.this.getContext();
						new StringBuilder("dialog ").append(dialog).toString();
						if (dialog != null) {
							LoadingDialog.close(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						}
						TripBaseView.this.firstProgress = false;
						
						((ProgressModel) model).endProgress();
						((ProgressModel) model).afterProgress();
					}
					updateQuickSettingButton();
					
					updateStatus(Status.Recording, false);
				}
			} else if(action.equals(Actions.TRIP_PAUSED)) {
				/* pause */
				String result = intent.getStringExtra("result");
				if (result.equals("OK")) {
					TripBaseView.this.getContext();
					new StringBuilder("firstProgress ").append(TripBaseView.this.firstProgress).toString();
					if (TripBaseView.this.firstProgress) {
						LoadingDialog dialog = LoadingDialog.find(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						TripBaseView.this.getContext();
						new StringBuilder("dialog ").append(dialog).toString();
						if (dialog != null) {
							LoadingDialog.close(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						}
						TripBaseView.this.firstProgress = false;
						
						((ProgressModel) model).endProgress();
						((ProgressModel) model).afterProgress();
					}
					updateQuickSettingButton();
					
					// auto picks the auto pause label, and pausedFlag keeps the "pause" extra for
					// the finish dialog.
					auto = intent.getBooleanExtra("auto", false);
					pausedFlag = intent.getBooleanExtra("pause", false);
					updateStatus(Status.Pause, auto);
				}
			} else if(action.equals(Actions.TRIP_RESUMED)) {
				/* resume */
				String result = intent.getStringExtra("result");
				if (result.equals("OK")) {
					TripBaseView.this.getContext();
					new StringBuilder("firstProgress ").append(TripBaseView.this.firstProgress).toString();
					if (TripBaseView.this.firstProgress) {
						LoadingDialog dialog = LoadingDialog.find(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						TripBaseView.this.getContext();
						new StringBuilder("dialog ").append(dialog).toString();
						if (dialog != null) {
							LoadingDialog.close(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						}
						TripBaseView.this.firstProgress = false;
						
						((ProgressModel) model).endProgress();
						((ProgressModel) model).afterProgress();
					}
					updateQuickSettingButton();

					updateStatus(Status.Recording, false);
				}
			} else if(action.equals(Actions.TRIP_FINISHED)) {
				/* finish */
				String result = intent.getStringExtra("result");
				if (result.equals("OK")) {
					TripBaseView.this.getContext();
					new StringBuilder("firstProgress ").append(TripBaseView.this.firstProgress).toString();
					if (TripBaseView.this.firstProgress) {
						LoadingDialog dialog = LoadingDialog.find(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						TripBaseView.this.getContext();
						new StringBuilder("dialog ").append(dialog).toString();
						if (dialog != null) {
							LoadingDialog.close(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
						}
						TripBaseView.this.firstProgress = false;
						
						((ProgressModel) model).endProgress();
						((ProgressModel) model).afterProgress();
					}
					updateQuickSettingButton();
					
					updateStatus(Status.Ready, false);
					
					rideTime = intent.getLongExtra("time", 0);
					rideDistance = intent.getFloatExtra("distance", 0);
					String caller = intent.getStringExtra("caller");
					// Only a finish started from the app opens the save page, with the broadcast
					// extras as data. A "CC" caller stays on this page.
					if (caller.equals("APP")) {
						ViewFlipperChild.showNextInternal(ViewUtils.findFlipper(TripBaseView.this), true, intent.getExtras(), new ViewFlipperChild.ChildFactory() {

								@Override
								public boolean isReusable(View view) {
									return view instanceof TripSaveView;
								}

								@Override
								public View createView() {
									TripSaveView<T> view = new TripSaveView<T>(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager, model);
									view.setMapController(TripBaseView.this.mapController);
									view.setFunctionView(TripBaseView.this.functionView);
									view.setOperationView(TripBaseView.this.operationView);
									view.setType(TripSaveView.Type.SaveAndUpload);
									// The flipper reuses an existing TripSaveView, and this setup
									// runs only on a fresh view. It adds a title-height spacer,
									// inflates the save layout and appends a spacer of the
									// operation bar height so content clears the bar. Side padding
									// is 30 dp, for example 90 px at density 3.
									if (!view.initialized && view.functionView != null && view.operationView != null) {
										view.addView(new Space(view.getContext()),
												new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view.functionView.getTypeValue(FunctionView.Type.TitleAndDivider)));
										((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
												.inflate(R.layout.save_and_upload, view);
										((LinearLayout) view.findViewById(R.id.group_upload))
												.addView(new Space(view.getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view.operationView.getHeight()));
										int margin = view.getResources().getDimensionPixelSize(R.dimen.default_margin);
										int sidePadding = (int) (view.getContext().getResources().getDisplayMetrics().density * 30.0F);
										view.setPadding(sidePadding, margin, sidePadding, margin);
										view.initialized = true;
									}
									return view;
								}

						});
					} else if (caller.equals("CC")) {
					}
				}
			} else if(action.equals(Actions.SPEED_UPDATED)) {
				// A missing speed defaults to -1 and disables the start/pause button.
				speed = intent.getFloatExtra("speed", -1);
				operationView.getCenterButton().setEnabled(speed >= 0);
			} else if(action.equals(Actions.TIME_TICK)) {
				TextView pinTextView = indicatorView.getLeftTextView();
				TextView pinValueTextView = indicatorView.getRightTextView();

				// Each tick redraws the clock as kk:mm:ss in large text when the
				// clock_availability preference is on. Otherwise the clock is hidden.
				final int clockAvailability = SettingsModel.getInstance().preferences.getBoolean("clock_availability", false) ? 1 : 0;
				if (clockAvailability != 0) {
					pinTextView.setVisibility(View.VISIBLE);
					pinTextView.setText(Html.fromHtml(String.format("<big>%s</big>", DateFormat.format("kk:mm:ss", System.currentTimeMillis()).toString())));
				} else {
					pinTextView.setVisibility(View.GONE);
				}
				pinValueTextView.setVisibility(View.GONE);
			} else if(action.equals(Actions.TRACK_LOADED)) {
				boolean thumbnail = intent.getBooleanExtra("thumbnail", false);
				String path = intent.getStringExtra("thumbnailPath");
				boolean needSnapshot;
				int flags = ((TripBaseView.this.trip.mFlags)>>8);
				boolean otl = (flags&DivisionTable.GpsLevels.HAS_TRACK) != 0;
				// A snapshot is taken only when no thumbnail exists, the trip is not a summary and
				// the map page was shown, using the same flags test as instantiateItem.
				if (thumbnail || trip.mSummary || !(flags == 0 || otl)) {
					needSnapshot = false;
				} else {
					needSnapshot = true;
				}
				if (needSnapshot) {
					if (viewPager != null) {
						// Switches to the map page so the map is on screen for the snapshot.
						viewPager.setCurrentItem(0);
					}
					ThumbnailNotifier.Listener listener = new ThumbnailNotifier.Listener() {

						@Override
						public void onThumbnailSaved() {
							// After the thumbnail is saved, the work returns to the home page,
							// clears the thumbnail cache, tells listeners the trips changed and
							// closes the loading dialog.
							new Handler().post(new Runnable() {

								@Override
								public void run() {
									if (viewPager != null) {
										viewPager.setCurrentItem(1);
									}
									TripDataCache.getInstance().thumbnailCache.evictAll();
									Intent i = new Intent(Actions.TRIPS_UPDATED);
									LocalBroadcastManager.getInstance(TripBaseView.this.getContext()).sendBroadcast(i);
									TripBaseView.this.dismissMessageDialog();
								}

							});
						}

					};
					ThumbnailRegistry.getInstance().register(path, listener);
					mapController.takeSnapshot(true, 30000, null, null);
				} else {
					TripBaseView.this.dismissMessageDialog();
				}
			} else if(action.equals(Actions.DEVICE_CONNECTED)) {
				String path = intent.getStringExtra(Actions.Extras.ID);
				String baseName = intent.getStringExtra(Actions.Extras.TYPE);
				deviceFlags = intent.getIntExtra(Actions.Extras.FLAGS, 0);
				// The CC and CA bits decide whether a map device counts. Only CC sets mapShowFlag.
				ccConnected = (deviceFlags&DeviceKeys.ComputerId.CC) != 0;
				caConnected = (deviceFlags&DeviceKeys.ComputerId.CA) != 0;
				if (DeviceKeys.MAP_DEVICE_TYPE.equals(baseName)) {
					if (ccConnected || caConnected) {
						mapPath = path;
						mapShowFlag = ccConnected;
						if (TripBaseView.this.type == Type.Trip) {
							int nextOffset;
							nextOffset = 0;
							// subType is set just before the branch, so a connect always takes the
							// Map path. It hides both bars, pins page 0 and gives the map the full
							// slide height.
							subType = SubType.Map;
							TabAdapter adapter = (TabAdapter) viewPager.getAdapter();
							if (subType == SubType.Normal) {
								if (indicatorView.getVisibility() == View.GONE) {
									indicatorView.setVisibility(View.VISIBLE);
								}
								if (operationView.getVisibility() == View.GONE) {
									// A limit of 4 means no quick setting page is open, so the bar
									// becomes visible. Otherwise it is kept invisible but still
									// takes its space.
									if (viewPager.getOffscreenPageLimit() == 4) {
										operationView.setVisibility(View.VISIBLE);
									} else {
										operationView.setVisibility(View.INVISIBLE);
									}
								}
								viewPager.setSwipeEnabled(true);
								nextOffset = pageHeight;
							} else if (subType == SubType.Map) {
								indicatorView.setVisibility(View.GONE);
								operationView.setVisibility(View.GONE);
								viewPager.setCurrentItem(0, false);
								viewPager.setSwipeEnabled(false);
								nextOffset = slideView.getHeight();
							}
							updateQuickSettingButton();
							if (adapter != null) {
								adapter.setOffset(nextOffset);
								// While a reload is pending, the new offset is only stored. The
								// rebuild in prepareWithData then applies it.
								if (!TripBaseView.this.pendingReload) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			} else if (action.equals(Actions.DEVICE_DISCONNECTED)) {
				String path = intent.getStringExtra(Actions.Extras.ID);
				String baseName = intent.getStringExtra(Actions.Extras.TYPE);
				// Only the disconnect of the recorded map device is handled, and it restores the
				// normal layout with pageHeight as the offset.
				if (DeviceKeys.MAP_DEVICE_TYPE.equals(baseName) && path.equals(mapPath)) {
					mapPath = null;
					mapShowFlag = false;
					if (TripBaseView.this.type == Type.Trip) {
						int nextOffset;
						nextOffset = 0;
						subType = SubType.Normal;
						TabAdapter adapter = (TabAdapter) viewPager.getAdapter();
						if (subType == SubType.Normal) {
							if (indicatorView.getVisibility() == View.GONE) {
								indicatorView.setVisibility(View.VISIBLE);
							}
							if (operationView.getVisibility() == View.GONE) {
								if (viewPager.getOffscreenPageLimit() == 4) {
									operationView.setVisibility(View.VISIBLE);
								} else {
									operationView.setVisibility(View.INVISIBLE);
								}
							}
							viewPager.setSwipeEnabled(true);
							nextOffset = pageHeight;
						} else if (subType == SubType.Map) {
							indicatorView.setVisibility(View.GONE);
							operationView.setVisibility(View.GONE);
							viewPager.setCurrentItem(0, false);
							viewPager.setSwipeEnabled(false);
							nextOffset = slideView.getHeight();
						}
						updateQuickSettingButton();
						if (adapter != null) {
							adapter.setOffset(nextOffset);
							if (!TripBaseView.this.pendingReload) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Runs the handler directly on the UI thread. Otherwise it posts to the view's handler
			// so views are touched on that thread.
			if (ViewUtils.isUiThread(getContext())) {
				handleIntent(intent);
			} else {
				handler.post(new Runnable() {

					@Override
					public void run() {
						handleIntent(intent);
					}

				});
			}
		}
		
	};
	
	/**
	 * Called from activate and createPager, and it rebinds every listener that deactivate clears.
	 * The pager and indicator parts run only after createPager has built them.
	 */
	private void setupButtons() {
		/* Function buttons */
		TextView textView = functionView.getTextView();
		Button subButton = functionView.getButton();
		
		subButton.setVisibility(View.VISIBLE);
		if (this.type == Type.Trip) {
			// For a trip, setting up also resets the operation bar to Ready.
			functionView.setTitle(R.string.trip);
			functionView.setType(FunctionView.Type.Sensors);
			updateStatus(Status.Ready, false);
		} else if (this.type == Type.Activity) {
			functionView.getBottomTextView().setVisibility(View.VISIBLE);
			updateActivityTitle();
			functionView.setType(FunctionView.Type.Title);
			setActivityOperationButtons();
		}
		functionView.setRightButtonVisibility(View.INVISIBLE);
			
		if (functionView != null) {
			Button subButton_ = functionView.getButton();
			subButton_.setEnabled(true);
			subButton_.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						if (TripBaseView.this.type == Type.Trip) {
							TripBaseView.this.slideView.toggle();
						} else if (TripBaseView.this.type == Type.Activity) {
							// While the title editor is open, back asks for confirmation. Answer 0
							// closes the editor, and any other answer keeps editing.
							if (TripBaseView.this.titleEditView.getVisibility() == View.VISIBLE) {
								final BroadcastWaiter waiter = new BroadcastWaiter(TripBaseView.this.getContext(), DialogIcons.DEFAULT);
								waiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {

									@Override
									public void onReceive(Context context, Intent intent) {
										int result = intent.getIntExtra(Actions.DialogExtras.RESULT, -1);
										if (result == 0) {
											TripBaseView.this.hideTitleEdit();
										}
										waiter.unregister();
									}

								});
								waiter.register();
								
								ConfirmDialog.newInstance(TripBaseView.this.getContext().getString(R.string.mes_title_edit_cancel_alert),
												TripBaseView.this.getContext().getString(R.string.dialog_stop),
												TripBaseView.this.getContext().getString(R.string.dialog_resume))
											 .show(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
							} else {
								showPreviousPage();
							}
						}
					}
			});
			if (this.type == Type.Trip) {
				subButton_.setBackgroundResource(ButtonStyles.IconResources.MENU);
			} else if (this.type == Type.Activity) {
				subButton_.setBackgroundResource(ButtonStyles.IconResources.BACK);
				TextView textView_ = functionView.getTextView();
				textView_.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TextView leftSideCaptionView, rightSideCaptionView;
							Button leftSideButton, rightSideButton;

							// Opens the editor filled with the current name and swaps the right
							// button to save. The right button handler sees the editor visible and
							// saves instead of uploading.
							if (TripBaseView.this.titleEditView.getVisibility() == View.VISIBLE) {
								return;
							}

							TripBaseView.this.titleEditView.getEditText().setText(TripBaseView.this.trip.mName);
							TripBaseView.this.titleEditView.setVisibility(View.VISIBLE);

							/* save */
							leftSideCaptionView = TripBaseView.this.operationView.getLeftCaption();
							rightSideCaptionView = TripBaseView.this.operationView.getRightCaption();
							leftSideButton = TripBaseView.this.operationView.getLeftButton();
							rightSideButton = TripBaseView.this.operationView.getRightButton();
							leftSideCaptionView.setVisibility(View.INVISIBLE);
							rightSideCaptionView.setText(R.string.save);
							rightSideCaptionView.setVisibility(View.VISIBLE);
							leftSideButton.setVisibility(View.INVISIBLE);
							rightSideButton.setBackgroundResource(ButtonStyles.IconResources.SAVE);
							rightSideButton.setVisibility(View.VISIBLE);
						}
						
				});
			}

			updateQuickSettingButton();
			subButton_ = functionView.getQuickSettingButton();
			subButton_.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						if (TripBaseView.this.type == Type.Trip) {
							// Quick settings are refused while the stored device reports
							// FLAG_PAIRED.
							if ((getCCStatus()&AppPreferences.FLAG_PAIRED) != 0) {
								String okText = getContext().getString(R.string.dialog_ok);
								ConfirmDialog.newInstance(getContext().getString(R.string.mes_cc_busy_error), okText, null)
											 .show(getContext(), fragmentManager);
								return;
							}
							getContext();
							((ComputerModel) model).requestTrip(true, false);
							ViewFlipperChild.showNextWithFactory(ViewUtils.findFlipper(TripBaseView.this), null, new ViewFlipperChild.ChildFactory() {
	
									@Override
									public boolean isReusable(View view) {
										return view instanceof QuickTripSettingView;
									}
	
									@Override
									public View createView() {
										QuickTripSettingView<T> quickTripSetting = new QuickTripSettingView<T>(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager, model);
										quickTripSetting.setMapController(TripBaseView.this.mapController);
										quickTripSetting.setFunctionView(TripBaseView.this.functionView);
										quickTripSetting.setOperationView(TripBaseView.this.operationView);
										quickTripSetting.setPostalAddressListView(TripBaseView.this.postalAddressListView);
										quickTripSetting.setListener(new QuickTripSettingView.Listener() {
	
												@Override
												public void onAnimationFinished(ViewFlipperChild.AnimationType animationType) {
													// After the settings page slides in, the limit drops
													// to 1 on page 2. That destroys page 0 and so
													// removes the map fragment. pendingReload makes the
													// next prepareWithData reload and rebuild.
													if (animationType == ViewFlipperChild.AnimationType.In) {
														TripBaseView.this.viewPager.setOffscreenPageLimit(1);
														TripBaseView.this.viewPager.setCurrentItem(2, false);
														TripBaseView.this.pendingReload = true;
													}
												}
	
										});
										// Spacer of the function bar height so the inflated
										// settings start below the bar.
										quickTripSetting.addView(new Space(quickTripSetting.getContext()),
												new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, quickTripSetting.functionView.getTypeValue(FunctionView.Type.Sensors)));
										View.inflate(quickTripSetting.getContext(), R.layout.trip_quick_setting, quickTripSetting);
										quickTripSetting.findViewById(R.id.group_scroll);
										quickTripSetting.autoLapTextView = (TextView) quickTripSetting.findViewById(R.id.text_auto_lap);
										quickTripSetting.countdownTextView = (TextView) quickTripSetting.findViewById(R.id.text_countdown);
										return quickTripSetting;
									}
	
							});
						}
						
					}
			});
		}

		if (operationView != null) {
			Button subButton_ = operationView.getCenterButton();
			subButton_.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						// Ready starts, Recording pauses and Pause resumes, while AutoPause does
						// nothing. Start and resume are blocked by the alert when a device is
						// available but no address is stored. The resulting broadcasts update
						// status.
						if (status == Status.Ready) {
							AppPreferences appPrefs = AppPreferences.getInstance();
							if (appPrefs.isDeviceAvailable() && appPrefs.address == null) {
								showAutoPauseAlert();
							} else {
								((TripRecorder) model).start();
							}
						} else if (status == Status.Recording) {
							((TripRecorder) model).pause();
						} else if (status == Status.Pause) {
							AppPreferences appPrefs = AppPreferences.getInstance();
							if (appPrefs.isDeviceAvailable() && appPrefs.address == null) {
								showAutoPauseAlert();
							} else {
								((TripRecorder) model).resume();
							}
						}
					}
			});
			
			subButton_ = operationView.getRightButton();
			subButton_.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						final BroadcastWaiter waiter;

						if (type == Type.Trip) {
						
							// In the trip Ready state the finish button appears only when laps
							// exist, and it goes straight to the save page with an empty bundle.
							if (status == Status.Ready) {
								final Bundle bundle = new Bundle();
								ViewFlipperChild.showNextInternal(ViewUtils.findFlipper(TripBaseView.this), true, bundle, new ViewFlipperChild.ChildFactory() {

										@Override
										public boolean isReusable(View view) {
											return view instanceof TripSaveView;
										}

										@Override
										public View createView() {
											TripSaveView<T> findTrip = new TripSaveView<T>(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager, model);
											findTrip.setMapController(TripBaseView.this.mapController);
											findTrip.setFunctionView(TripBaseView.this.functionView);
											findTrip.setOperationView(TripBaseView.this.operationView);
											findTrip.setType(TripSaveView.Type.SaveAndUpload);
											if (!findTrip.initialized && findTrip.functionView != null && findTrip.operationView != null) {
												findTrip.addView(new Space(findTrip.getContext()),
														new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, findTrip.functionView.getTypeValue(FunctionView.Type.TitleAndDivider)));
												((LayoutInflater) findTrip.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
														.inflate(R.layout.save_and_upload, findTrip);
												((LinearLayout) findTrip.findViewById(R.id.group_upload))
														.addView(new Space(findTrip.getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, findTrip.operationView.getHeight()));
												int margin = findTrip.getResources().getDimensionPixelSize(R.dimen.default_margin);
												int sidePadding = (int) (findTrip.getContext().getResources().getDisplayMetrics().density * 30.0F);
												findTrip.setPadding(sidePadding, margin, sidePadding, margin);
												findTrip.initialized = true;
											}
											return findTrip;
										}
									
								});
							} else {
								((TripRecorder) model).pause();
								
								waiter = new BroadcastWaiter(TripBaseView.this.getContext(), DialogIcons.DEFAULT);
								waiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {

									@Override
									public void onReceive(Context context, Intent intent) {
										int result = intent.getIntExtra(Actions.DialogExtras.RESULT, -1);
										if (result == 0) {
											functionView.getButton().setEnabled(false);
											((TripRecorder) model).finishRecording();
											((TripRecorder) model).setRecording(false);
										} else if (!pausedFlag) {
											AppPreferences appPrefs = AppPreferences.getInstance();
											if (appPrefs.isDeviceAvailable() && appPrefs.address == null) {
												showAutoPauseAlert();
											} else {
												((TripRecorder) model).resume();
											}
										}

										waiter.unregister();
									}

								});
								waiter.register();

								ConfirmDialog.newInstance(TripBaseView.this.getContext().getString(R.string.mes_finish_recording_alert, countLaps()+1),
												TripBaseView.this.getContext().getString(R.string.dialog_done),
												TripBaseView.this.getContext().getString(R.string.dialog_cancel))
											 .show(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
							}
						} else if (type == Type.Activity) {
							// An empty title is discarded. A non-empty one is saved, clears the
							// trip cache and notifies listeners. The editor closes in both cases.
							if (titleEditView.getVisibility() == View.VISIBLE) {
								String s = titleEditView.getText();
								if (!s.isEmpty()) {
									trip.mName = s;
									((FileIf) model).saveTrip(trip);
									TripDataCache.getInstance().tripCache.evictAll();

									Intent intent = new Intent(Actions.TRIPS_UPDATED);
									LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
									updateActivityTitle();
								}
								hideTitleEdit();
							} else {
								// Outside editing, the right button opens the upload-only page
								// with this trip as data.
								ViewFlipperChild.showNextInternal(ViewUtils.findFlipper(TripBaseView.this), true, TripBaseView.this.trip, new ViewFlipperChild.ChildFactory() {

										@Override
										public boolean isReusable(View view) {
											return view instanceof TripSaveView;
										}

										@Override
										public View createView() {
											TripSaveView<T> view = new TripSaveView<T>(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager, model);
											view.setMapController(TripBaseView.this.mapController);
											view.setFunctionView(TripBaseView.this.functionView);
											view.setOperationView(TripBaseView.this.operationView);
											view.setType(TripSaveView.Type.Upload);
											if (!view.initialized && view.functionView != null && view.operationView != null) {
												view.addView(new Space(view.getContext()),
														new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view.functionView.getTypeValue(FunctionView.Type.TitleAndDivider)));
												((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
														.inflate(R.layout.save_and_upload, view);
												((LinearLayout) view.findViewById(R.id.group_upload))
														.addView(new Space(view.getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view.operationView.getHeight()));
												int margin = view.getResources().getDimensionPixelSize(R.dimen.default_margin);
												int sidePadding = (int) (view.getContext().getResources().getDisplayMetrics().density * 30.0F);
												view.setPadding(sidePadding, margin, sidePadding, margin);
												view.initialized = true;
											}
											return view;
										}
									
								});
							}
						}
					}
			});
	
			// The left button is visible only on activity pages, because every trip state hides
			// it. It deletes the trip after confirmation with answer 0.
			subButton_ = operationView.getLeftButton();
			subButton_.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						final BroadcastWaiter waiter;
						
						waiter = new BroadcastWaiter(TripBaseView.this.getContext(), DialogIcons.DEFAULT);
						waiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {

							@Override
							public void onReceive(Context context, Intent intent) {
								int result = intent.getIntExtra(Actions.DialogExtras.RESULT, -1);
								if (result == 0) {
									String files[] = new String[1];
									files[0] = ((FileIf) model).getTripFile(trip);
									new StringBuilder("delete ").append(files[0]).toString();
									((FileIf) model).deleteFile(files[0]);
									// The FILES_DELETED list carries the path with the trip
									// extension appended, not the path given to deleteFile.
									files[0] += FileExtensions.TRIP;
									Intent intent1 = new Intent(Actions.FILES_DELETED);
									intent1.putExtra("deletedFiles", files);
									LocalBroadcastManager.getInstance(TripBaseView.this.getContext()).sendBroadcast(intent1);
									Intent intent2 = new Intent(Actions.DATA_CHANGED);
									// Sent synchronously, so the receivers run before rescan and
									// reload.
									LocalBroadcastManager.getInstance(TripBaseView.this.getContext()).sendBroadcastSync(intent2);
									((FileIf) model).rescan();

									((DataModel) model).reload();
									TripBaseView.this.showPreviousPage();
								}

								waiter.unregister();
							}

						});
						waiter.register();

						ConfirmDialog.newInstance(TripBaseView.this.getContext().getString(R.string.mes_activity_delete_alert),
										TripBaseView.this.getContext().getString(R.string.dialog_delete),
										TripBaseView.this.getContext().getString(R.string.dialog_cancel))
									 .show(TripBaseView.this.getContext(), TripBaseView.this.fragmentManager);
					}
	
			});
		}

		if (viewPager != null) {
			viewPager.addOnPageChangeListener(pageListener);
			/* Trip/Activity Indicator */
			if (indicatorView != null) {
				// Syncs the indicator to the page shown now and hides the pin texts until the
				// first TIME_TICK.
				indicatorView.setPage(viewPager.getCurrentItem());
				TextView pinTextView, pinValueTextView;
	
				pinTextView = indicatorView.getLeftTextView();
				pinValueTextView = indicatorView.getRightTextView();
				pinTextView.setVisibility(View.GONE);
				pinValueTextView.setVisibility(View.GONE);
				Button pinSetButton = indicatorView.getRightButton();
				if (pinSetButton != null) {
					pinSetButton.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								// The pin button only broadcasts a request and leaves the handling
								// to its receiver.
								Intent intent = new Intent(Actions.PIN_SET_REQUEST);
								LocalBroadcastManager.getInstance(TripBaseView.this.getContext()).sendBroadcast(intent);
							}
			
					});
				}
			}
		}
	}

	/**
	 * Closes the track-loading dialog and, for a non-summary activity, turns swiping back on,
	 * since createPager disabled it.
	 */
	final void dismissMessageDialog() {
		if (this.type == Type.Activity && viewPager != null) {
			viewPager.setSwipeEnabled(!trip.mSummary);
		}

		MessageDialog2 msgDlg = MessageDialog2.find(getContext(), fragmentManager);
		if (msgDlg != null) {
			MessageDialog2.close(getContext(), fragmentManager);
		}
	}
	
	/**
	 * Each selected page goes to sensorMode, which bindData restores while recording. For trips it
	 * also refreshes the quick setting button.
	 */
	private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (type == Type.Trip) {
					updateQuickSettingButton();
				}
				if (indicatorView != null) {
					indicatorView.setPage(arg0);
				}
				AppPreferences.getInstance().sensorMode = arg0;
			}

	};
	
}

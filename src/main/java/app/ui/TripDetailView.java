/*
 * Hosts the trip or activity detail screen as a frame layout. The header, operation panel and
 * slide panel are injected through setters; setupPager then adds a page indicator and a
 * swipe-lockable pager and wires the buttons. The LapMode given to setType chooses between two
 * screens: a live Trip screen, whose operation panel follows recording states and counts pending
 * .tad files, and a saved Activity screen with delete and upload buttons. While attached, it
 * listens on the local broadcaster for recording, sensor and Bluetooth actions. It sends commands
 * through the controller cast to TripRepository, TripStore and listener interfaces.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.TripV3;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Objects;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.core2.EllipsizeListener;
import app.core2.ViewUtils;
import app.cycling.callback.ServiceCallback;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import app.res.ResourceUtil;
import app.trip2.BaseController;
import app.trip2.FileKind;
import app.trip2.JobConfigProvider;
import app.trip2.PathSelectionListener;
import app.trip2.RecordState;
import app.trip2.RideState;
import app.trip2.TransferListener;
import app.trip2.TripRepository;
import app.trip2.TripStore;

public final class TripDetailView extends FrameLayout implements ScreenController {
    /**
     * Different call sites cast this controller to TripRepository, TripStore, TransferListener and
     * PathSelectionListener. The object passed in must therefore implement every one of these that
     * the current mode reaches.
     */
    public final BaseController base;
    public final FragmentManagerDelegate fragmentManager;
    public SlidePanel slideView;
    public FunctionView functionView;
    public OperationView operationView;
    public PageIndicator indicatorView;
    public TitleEditView titleEditView;
    public AddressButtonsView altitudePresetListView;
    /**
     * Created by setupPager and null until then; release and bindButtons check for null before
     * using it.
     */
    public SwipeLockLayout pager;
    public Handler handler;
    public DispatchReceiver receiver;
    public TripV3 trip;
    public MapController mapController;
    public SessionState graphMemory;
    public LapMode type;
    public boolean resumed;
    /**
     * The last recording state drawn by updateOperationView; only Trip mode writes it.
     */
    public RecordingState2 state;
    public DisplayMode2 subType;
    /**
     * Header height for the current LapMode, read from functionView in setType and handed to the
     * pager adapter as its spacer height.
     */
    public int functionHeight;
    public int indicatorHeight;
    /**
     * Computed once in setupPager; applySubType restores it as the map height when the screen
     * returns to the Normal sub-type.
     */
    public int pagerHeight;
    /**
     * True while the AutoPauseDialog shown on attach is pending; dismissPendingDialog clears it.
     */
    public boolean pendingDialog;
    /**
     * While set, applySubType skips notifyDataSetChanged and the quick-setting button stays
     * hidden. onPageEvent does one adapter refresh and then clears it.
     */
    public boolean reloading;
    /**
     * Guards setupPager so the indicator and pager are added only once.
     */
    public boolean built;
    /**
     * Together with sessionActive, a non-null tag hides the quick-setting button.
     */
    public String sessionTag;
    public boolean sessionActive;
    /**
     * Kept in a field so that release can remove the same instance that bindButtons added.
     */
    public final com.fenmeno.cycling.widget.ValueCallback pageListener;

    /**
     * Only main-thread setup happens here. The child views arrive later through setters, so they
     * stay null until the host injects them and calls setupPager.
     */
    public TripDetailView(Context context, FragmentManagerDelegate manager, BaseController controller) {
        super(context);
        this.built = false;
        this.slideView = null;
        this.functionView = null;
        this.operationView = null;
        this.indicatorView = null;
        this.titleEditView = null;
        this.altitudePresetListView = null;
        this.pager = null;
        this.receiver = null;
        this.subType = DisplayMode2.Normal;
        this.pendingDialog = false;
        this.resumed = false;
        this.pageListener = new com.fenmeno.cycling.widget.ValueCallback(this, 1);
        this.base = controller;
        this.fragmentManager = manager;
        this.setup(context);
    }

    public static int ccStatusOf(TripDetailView view) {
        return view.getCCStatus();
    }

    /**
     * Dispatches JobConfigProvider(1) to the service when no sensor is available or an address is
     * already selected. Otherwise it shows the auto-pause alert and dispatches nothing.
     */
    public static void onRecordPressed(TripDetailView view) {
        RideState rideState = RideState.INSTANCE;
        if (!rideState.isSensorAvailable() || rideState.selectedAddress != null) {
            TripRepository repository = (TripRepository) view.base;
            repository.dispatcher.runWhenBound(new JobConfigProvider(1));
        } else {
            view.showAutoPauseAlert();
        }
    }

    /**
     * Returns 0 when the shared RideState pair has no first element. Otherwise it returns the
     * flags computed from that element, which is cast to String.
     */
    private int getCCStatus() {
        RideState rideState = RideState.INSTANCE;
        Object first = rideState.getPair().first;
        if (first == null) {
            return 0;
        }
        return rideState.computeFlags((String) first);
    }

    /**
     * Acts only when the attach-time dialog is pending. It dismisses the AutoPauseDialog if the
     * fragment manager still holds one, clears the flag, and then notifies the controller through
     * TransferListener.
     */
    public static void dismissPendingDialog(TripDetailView view) {
        view.getContext();
        if (view.pendingDialog) {
            AutoPauseDialog dialog = AutoPauseDialog.find(view.getContext(), view.fragmentManager);
            view.getContext();
            Objects.toString(dialog);
            if (dialog != null) {
                dialog.dismiss(view.getContext(), view.fragmentManager);
            }
            view.pendingDialog = false;
            TransferListener listener = (TransferListener) view.base;
            listener.onSuccess();
            listener.onFailure();
        }
    }

    /**
     * Switches a Trip screen between sub-types; other LapModes are ignored. Normal restores the
     * indicator and the operation panel, re-enables swiping and uses pagerHeight as the map
     * height. Map hides both panels, jumps to page 0, locks swiping and gives the map the full
     * slide height. Any other value sets the map height to 0.
     */
    public static void applySubType(TripDetailView view, DisplayMode2 mode) {
        if (view.type == LapMode.Trip) {
            view.subType = mode;
            TripPagerAdapter adapter = (TripPagerAdapter) view.pager.getAdapter();
            int i;
            if (view.subType == DisplayMode2.Normal) {
                // Visibility 8 is View.GONE and 0 is VISIBLE; only panels that Map mode removed
                // are brought back.
                if (view.indicatorView.getVisibility() == 8) {
                    view.indicatorView.setVisibility(0);
                }
                if (view.operationView.getVisibility() == 8) {
                    // setupPager and onPageEvent install an offscreen limit of 4. Only with that
                    // limit is the panel made visible; otherwise it is set INVISIBLE (4), which
                    // keeps its layout space.
                    if (view.pager.getOffscreenPageLimit() == 4) {
                        view.operationView.setVisibility(0);
                    } else {
                        view.operationView.setVisibility(4);
                    }
                }
                view.pager.touchEnabled = true;
                i = view.pagerHeight;
            } else if (view.subType == DisplayMode2.Map) {
                view.indicatorView.setVisibility(8);
                view.operationView.setVisibility(8);
                view.pager.setCurrentItem(0, false);
                view.pager.touchEnabled = false;
                i = view.slideView.getHeight();
            } else {
                i = 0;
            }
            view.updateQuickSettingVisibility();
            if (adapter != null) {
                adapter.mapHeight = i;
                // During a reload the adapter refresh is left to onPageEvent, which calls
                // notifyDataSetChanged when the reload finishes.
                if (!view.reloading) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Counts from 1 to 29 show as x plus the number, so 7 gives x7. Counts of 30 and up show Full.
     * Zero or negative makes the view INVISIBLE, which keeps its layout space.
     */
    public static void setCountText(TextView textView, int count) {
        if (count > 0) {
            if (count < 30) {
                StringBuilder builder = new StringBuilder();
                builder.append("x");
                builder.append(count);
                textView.setText(builder.toString());
            } else {
                textView.setText("Full");
            }
            textView.setVisibility(0);
        } else {
            textView.setVisibility(4);
        }
    }

    private void setup(Context context) {
        // Bound to the main looper so that runnables posted from other threads run on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
    }

    @Override
    public final void release() {
        if (this.functionView != null) {
            this.functionView.getButton().setOnClickListener(null);
            this.functionView.getQuickSettingButton().setOnClickListener(null);
            this.functionView.getTextView().setOnClickListener(null);
        }
        if (this.operationView != null) {
            this.operationView.getRightButton().setOnClickListener(null);
            this.operationView.getLeftButton().setOnClickListener(null);
            this.operationView.getCenterButton().setOnClickListener(null);
        }
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(this.pageListener);
        }
        if (this.indicatorView != null) {
            View button = this.indicatorView.getRightButton();
            if (button != null) {
                button.setOnClickListener(null);
            }
        }
    }

    @Override
    public final void onPageEvent(Object event) {
        if (this.reloading) {
            this.base.sendFlags(false, true);
            this.pager.getAdapter().notifyDataSetChanged();
        }
        // Cleared before updateQuickSettingVisibility below, because that method keeps the button
        // hidden while reloading is true.
        this.reloading = false;
        this.pager.setOffscreenPageLimit(4);
        if (this.subType == DisplayMode2.Map) {
            this.pager.setCurrentItem(0, false);
        } else {
            this.pager.setCurrentItem(1, false);
            if (this.type == LapMode.Trip) {
                this.updateQuickSettingVisibility();
                TripRepository repository = (TripRepository) this.base;
                repository.dispatcher.runWhenBound(new ServiceCallback(false, 5));
            }
        }
    }

    @Override
    public final void refresh(Object event) {
        if (this.type == LapMode.Trip) {
            if (this.subType == DisplayMode2.Map) {
                this.pager.setCurrentItem(0, false);
            } else if (RideState.INSTANCE.state != RecordState.Ready) {
                this.pager.setCurrentItem(RideState.INSTANCE.pageIndex, false);
            } else {
                this.pager.setCurrentItem(1, false);
            }
        } else {
            this.pager.setCurrentItem(1, false);
        }
    }

    @Override
    public final void onMove(Direction direction) {
        if (direction == Direction.In && this.type == LapMode.Activity) {
            TripStore store = (TripStore) this.base;
            TripV3 v3 = this.trip;
            String name = store.buildFileName(v3.mStartTime, v3.mLastChar, v3.mSummary, FileKind.Track);
            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, null, null);
            // A non-cancelable dialog cannot be closed with back; it must be dismissed in code, as
            // showDetailDialog does.
            dialog.setCancelable(false);
            dialog.showNowIn(this.getContext(), this.fragmentManager);
            ((PathSelectionListener) this.base).onPathSelected(name);
        }
    }

    @Override
    public final void setup2() {
        this.bindButtons();
        this.operationView.getCenterButton().setEnabled(false);
    }

    /**
     * Redraws the operation panel of a Trip screen to match the target state and leaves Activity
     * screens untouched. The four handled states all show the file-count caption and hide the left
     * button; they differ in status text, center image and background color. Only Ready enables
     * the center button by file count and hides the flag button when no file exists. An unhandled
     * state redraws nothing but still sends the count notice.
     */
    public final void updateOperationView(RecordingState2 targetState, boolean paused) {
        if (this.type == LapMode.Trip) {
            TextView leftTextView = this.operationView.getLeftTextView();
            TextView leftCaption = this.operationView.getLeftCaption();
            TextView rightCaption = this.operationView.getRightCaption();
            View leftButton = this.operationView.getLeftButton();
            View rightButton = this.operationView.getRightButton();
            View centerButton = this.operationView.getCenterButton();
            final int fileCount = this.countTadFiles();
            this.functionView.getFlagTextView().setVisibility(4);
            boolean rightVisible = fileCount > 0;

            TripRepository repository = (TripRepository) this.base;
            // Tells the service whether the file limit is reached. For example, 30 or more .tad
            // files send true with code 6, and 29 sends false.
            repository.dispatcher.runWhenBound(new ServiceCallback(fileCount >= 30, 6));

            if (targetState == RecordingState2.Ready) {
                leftTextView.setText(R.string.ready_to_start);
                leftTextView.setVisibility(0);
                leftCaption.setVisibility(4);
                TripDetailView.setCountText(rightCaption, fileCount);
                leftButton.setVisibility(4);
                rightButton.setBackgroundResource(R.drawable.flag_button);
                int rightVisibility = rightVisible ? 0 : 4;
                rightButton.setVisibility(rightVisibility);
                centerButton.setBackgroundResource(R.drawable.i02_btn_recording);
                centerButton.setVisibility(0);
                // With 30 or more pending files a new recording cannot be started; setCountText
                // shows Full at the same bound.
                centerButton.setEnabled(fileCount < 30);
                int color = ResourceUtil.getColor(this.getContext(), R.color.operation_ready);
                this.operationView.setBackgroundColor(color);
                this.state = RecordingState2.Ready;
            } else {
                if (targetState == RecordingState2.Recording) {
                    leftTextView.setText(R.string.recording);
                    leftTextView.setVisibility(0);
                    leftCaption.setVisibility(4);
                    TripDetailView.setCountText(rightCaption, fileCount);
                    leftButton.setVisibility(4);
                    rightButton.setBackgroundResource(R.drawable.flag_button);
                    rightButton.setVisibility(0);
                    centerButton.setBackgroundResource(R.drawable.i02_btn_pause);
                    centerButton.setVisibility(0);
                    int color = ResourceUtil.getColor(this.getContext(), R.color.operation_recording);
                    this.operationView.setBackgroundColor(color);
                    this.state = RecordingState2.Recording;
                } else {
                    if (targetState == RecordingState2.Pause) {
                        // The paused flag swaps the plain pause label for the auto-pause label
                        // while keeping the manual pause color.
                        int textId = paused ? R.string.auto_pause : R.string.pause;
                        leftTextView.setText(textId);
                        leftTextView.setVisibility(0);
                        leftCaption.setVisibility(4);
                        TripDetailView.setCountText(rightCaption, fileCount);
                        leftButton.setVisibility(4);
                        rightButton.setBackgroundResource(R.drawable.flag_button);
                        rightButton.setVisibility(0);
                        centerButton.setBackgroundResource(R.drawable.i02_btn_recording);
                        centerButton.setVisibility(0);
                        int color = ResourceUtil.getColor(this.getContext(), R.color.operation_pause);
                        this.operationView.setBackgroundColor(color);
                        this.state = RecordingState2.Pause;
                    } else if (targetState == RecordingState2.AutoPause) {
                        leftTextView.setText(R.string.auto_pause);
                        leftTextView.setVisibility(0);
                        leftCaption.setVisibility(4);
                        TripDetailView.setCountText(rightCaption, fileCount);
                        leftButton.setVisibility(4);
                        rightButton.setBackgroundResource(R.drawable.flag_button);
                        rightButton.setVisibility(0);
                        centerButton.setBackgroundResource(R.drawable.i02_btn_recording);
                        centerButton.setVisibility(0);
                        int color = ResourceUtil.getColor(this.getContext(), R.color.orange);
                        this.operationView.setBackgroundColor(color);
                        this.state = RecordingState2.AutoPause;
                    }
                }
            }
        }
    }

    /**
     * Counts the entries of the store's temp-file listing whose names end in .tad. This count
     * drives the 30-file limit in updateOperationView.
     */
    public final int countTadFiles() {
        String[] files = ((TripStore) this.base).listTempFiles("", true);
        int count = 0;
        for (String file : files) {
            if (file.endsWith(".tad")) {
                count++;
            }
        }
        return count;
    }

    /**
     * For an Activity, allows swiping only when the trip is not a summary. It then dismisses any
     * ProgressDialogFragment the fragment manager still holds, such as the one onMove shows.
     */
    public final void showDetailDialog() {
        if (this.type == LapMode.Activity && this.pager != null) {
            this.pager.touchEnabled = !this.trip.mSummary;
        }
        ProgressDialogFragment dialog = ProgressDialogFragment.find(this.getContext(), this.fragmentManager);
        if (dialog != null) {
            dialog.dismissIn(this.getContext(), this.fragmentManager);
        }
    }

    /**
     * Runs once the slide, function and operation views all exist. It adds the page indicator just
     * above the operation panel and puts the pager beneath everything. Heights are read from views
     * that have already been laid out, so calling this before layout yields zero sizes.
     */
    public final void setupPager() {
        int pagerH;
        if (!this.built && this.slideView != null && this.functionView != null && this.operationView != null) {
            int operationH = this.operationView.getHeight();
            this.indicatorView = new PageIndicator(this.getContext());
            if (this.type == LapMode.Activity) {
                // Summary activities hide the page marks, matching showDetailDialog, which locks
                // swiping for them.
                this.indicatorView.setMarksVisibility(this.trip.mSummary ? 4 : 0);
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and gravity 80 is Gravity.BOTTOM. The
            // bottom margin lifts the indicator so it sits directly on top of the operation panel.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            params.gravity = 80;
            params.leftMargin = 0;
            params.bottomMargin = operationH;
            this.addView(this.indicatorView, params);
            int slideH = this.slideView.getHeight();
            // For example, a slide of 1600 with an operation panel of 300 and an indicator of 100
            // gives a pager height of 1200. That value is also the map height, unless a Trip
            // starts in the Map sub-type, which uses the full 1600.
            pagerH = slideH - operationH - this.indicatorHeight;
            this.pagerHeight = pagerH;
            int mapH = pagerH;
            if (this.type == LapMode.Trip && this.subType == DisplayMode2.Map) {
                this.indicatorView.setVisibility(8);
                this.operationView.setVisibility(8);
                mapH = slideH;
            }
            Context context = this.getContext();
            if (this.pager == null) {
                this.pager = new SwipeLockLayout(context);
                this.pager.touchEnabled = true;
                // Activity screens, and Trip screens starting in the Map sub-type, begin with
                // swiping locked.
                if (this.type == LapMode.Activity || (this.type == LapMode.Trip && this.subType == DisplayMode2.Map)) {
                    this.pager.touchEnabled = false;
                }
                TripPagerAdapter adapter = new TripPagerAdapter(this);
                int spacerH = this.functionHeight;
                adapter.topHeight = slideH;
                adapter.totalHeight = pagerH;
                adapter.mapHeight = mapH;
                adapter.spaceHeight = spacerH;
                this.pager.setAdapter(adapter);
                this.pager.setOffscreenPageLimit(4);
                // Index 0 puts the pager beneath the other children, so the indicator and panels
                // draw over it.
                this.addView(this.pager, 0);
            }
            this.bindButtons();
            this.built = true;
        }
    }

    /**
     * Applies the saved-activity layout: trash with a delete caption on the left, upload on the
     * right, and the center button and status text INVISIBLE.
     */
    public final void showActivityButtons() {
        TextView leftTextView = this.operationView.getLeftTextView();
        TextView leftCaption = this.operationView.getLeftCaption();
        TextView rightCaption = this.operationView.getRightCaption();
        View leftButton = this.operationView.getLeftButton();
        View rightButton = this.operationView.getRightButton();
        View centerButton = this.operationView.getCenterButton();
        leftTextView.setVisibility(4);
        leftCaption.setText(R.string.delete);
        leftCaption.setVisibility(0);
        rightCaption.setText(R.string.upload);
        rightCaption.setVisibility(0);
        leftButton.setBackgroundResource(R.drawable.i00_btn_trash);
        leftButton.setVisibility(0);
        rightButton.setBackgroundResource(R.drawable.i00_btn_upload01);
        rightButton.setVisibility(0);
        centerButton.setVisibility(4);
    }

    /**
     * Sets the header title and a date line. The date line holds the start date and time, and gets
     * a dash with the end date and time only for non-summary trips.
     */
    public final void updateTitleText() {
        TextView textView = this.functionView.getTextView();
        this.functionView.setTitleText(this.trip.mName, true);
        String text = this.trip.mName;
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        Field field = ViewUtils.cachedTextLineField;
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(textView, text, 0.0f));
        String startDate = AndroidCompatHelper.formatDate(this.getContext(), this.trip.mStartTime);
        String endDate = AndroidCompatHelper.formatDate(this.getContext(), this.trip.mEndTime);
        String label = Utils.newBuilderWith(startDate).append(DateFormat.format(" kk:mm", this.trip.mStartTime).toString()).toString();
        // Dates are compared as formatted strings, so a trip that ends on a later calendar day
        // gets the end part and a same-day trip shows only its start.
        if (!this.trip.mSummary && !startDate.equals(endDate)) {
            label = label + " - " + endDate + DateFormat.format(" kk:mm", this.trip.mEndTime).toString();
        }
        this.functionView.getBottomTextView().setText(label);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.receiver = new DispatchReceiver(this, 3);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOGGER_SERVICE_FIRST_RECORDING_RESULT");
        filter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
        filter.addAction("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
        filter.addAction("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
        filter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
        filter.addAction("ACTION_PACKET_SENSOR_VALUES");
        filter.addAction("ACTION_PACKET_MILESTONE");
        filter.addAction("ACTION_DETAILS_RESULT");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(this.receiver, filter);
        this.pendingDialog = false;
        if (this.type == LapMode.Trip) {
            RideState rideState = RideState.INSTANCE;
            // The stopped flag is read and cleared together, so the AutoPauseDialog appears on
            // only one attach. A set flag shows it non-cancelable, and dismissPendingDialog closes
            // it.
            boolean stopped = rideState.stopped;
            rideState.stopped = false;
            this.getContext();
            this.pendingDialog = stopped;
            if (this.pendingDialog) {
                AutoPauseDialog dialog = new AutoPauseDialog();
                dialog.setCancelable(false);
                dialog.show(this.getContext(), this.fragmentManager);
            }
            TripRepository repository = (TripRepository) this.base;
            // Code 5 tells the service whether the previous ride had stopped; onPageEvent sends
            // the same code with false.
            repository.dispatcher.runWhenBound(new ServiceCallback(stopped, 5));
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        this.mapController.stopTracking();
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(this.receiver);
        this.receiver = null;
        super.onDetachedFromWindow();
    }

    /**
     * Configures the header and operation panel for the current LapMode. It gives each button an
     * ActivityActionClickListener with its own code from 0 to 6 so clicks can be told apart, and
     * release removes these. In Trip mode it also resets the operation panel to Ready.
     */
    public final void bindButtons() {
        TextView titleLabel = this.functionView.getTextView();
        this.functionView.getButton().setVisibility(0);

        if (this.type == LapMode.Trip) {
            this.functionView.setTitle(R.string.trip);
            this.functionView.setType(HeaderStyle.Sensors);
            this.updateOperationView(RecordingState2.Ready, false);
        } else if (this.type == LapMode.Activity) {
            this.functionView.getBottomTextView().setVisibility(0);
            this.updateTitleText();
            this.functionView.setType(HeaderStyle.Title);
            this.showActivityButtons();
        }

        // The header's right button is INVISIBLE in both modes.
        this.functionView.setRightButtonVisibility(4);

        if (this.functionView != null) {
            View button = this.functionView.getButton();
            button.setEnabled(true);
            button.setOnClickListener(new ActivityActionClickListener(this, 0));
            if (this.type == LapMode.Trip) {
                button.setBackgroundResource(R.drawable.i05_btn_menu);
            } else if (this.type == LapMode.Activity) {
                button.setBackgroundResource(R.drawable.i11_btn_back);
                this.functionView.getTextView().setOnClickListener(new ActivityActionClickListener(this, 1));
            }
            this.updateQuickSettingVisibility();
            this.functionView.getQuickSettingButton().setOnClickListener(new ActivityActionClickListener(this, 2));
        }
        if (this.operationView != null) {
            this.operationView.getCenterButton().setOnClickListener(new ActivityActionClickListener(this, 3));
            this.operationView.getRightButton().setOnClickListener(new ActivityActionClickListener(this, 4));
            this.operationView.getLeftButton().setOnClickListener(new ActivityActionClickListener(this, 5));
        }
        if (this.pager != null) {
            this.pager.addOnPageChangeListener(this.pageListener);
            if (this.indicatorView != null) {
                // Syncs the indicator with the pager's current page, since the page listener only
                // reports later changes.
                this.indicatorView.setPage(this.pager.getCurrentItem());
                View leftTextView = this.indicatorView.getLeftTextView();
                View rightTextView = this.indicatorView.getRightTextView();
                // Both side labels are taken out of layout (GONE); the right button is the only
                // part of the indicator that gets a listener.
                leftTextView.setVisibility(8);
                rightTextView.setVisibility(8);
                View rightButton = this.indicatorView.getRightButton();
                if (rightButton != null) {
                    rightButton.setOnClickListener(new ActivityActionClickListener(this, 6));
                }
            }
        }
    }

    public final void showAutoPauseAlert() {
        SimpleDialogFragment alert = SimpleDialogFragment.newInstance(this.getContext().getString(R.string.mes_auto_pause_alert), this.getContext().getString(R.string.dialog_ok), null);
        alert.showNowIn(this.getContext(), this.fragmentManager);
    }

    /**
     * Shows the quick-setting button only on a Trip screen that is not reloading. It must be on
     * page 1, or on page 0 in the Map sub-type, while RideState is not Run and no tagged session
     * is active. For example, a Trip in Normal on page 1 in the Ready state shows it, and the same
     * screen on page 2 hides it (INVISIBLE).
     */
    public final void updateQuickSettingVisibility() {
        View quickButton = this.functionView.getQuickSettingButton();
        quickButton.setEnabled(true);
        int page = this.pager.getCurrentItem();
        boolean tripReadyPage = this.type == LapMode.Trip && !this.reloading;
        boolean pageMatch = (page == 1) || (this.subType == DisplayMode2.Map && page == 0);
        boolean recording = RideState.INSTANCE.state == RecordState.Run;
        boolean hasSession = this.sessionTag != null && this.sessionActive;
        int visible = (tripReadyPage && pageMatch && !recording && !hasSession) ? 0 : 4;
        quickButton.setVisibility(visible);
    }

    public void setAltitudePresetListView(AddressButtonsView address) {
        this.altitudePresetListView = address;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setIndicatorHeight(int height) {
        this.indicatorHeight = height;
    }

    public void setMapController(MapController controller) {
        this.mapController = controller;
    }

    public void setOperationView(OperationView panel) {
        this.operationView = panel;
    }

    public void setSlideView(SlidePanel slide) {
        this.slideView = slide;
    }

    public void setSubType(DisplayMode2 displayMode2) {
        this.subType = displayMode2;
    }

    public void setTitleEditView(TitleEditView titleEdit) {
        this.titleEditView = titleEdit;
    }

    public void setTrip(TripV3 v3) {
        this.trip = v3;
    }

    public void setTripGraphMemory(SessionState memory) {
        this.graphMemory = memory;
    }

    /**
     * Also caches the header height for the mode, so functionView must be set before this call.
     * Any other LapMode leaves functionHeight unchanged.
     */
    public void setType(LapMode lapMode) {
        this.type = lapMode;
        if (this.type == LapMode.Trip) {
            this.functionHeight = this.functionView.getSensorValue(HeaderStyle.Sensors);
        } else if (this.type == LapMode.Activity) {
            this.functionHeight = this.functionView.getSensorValue(HeaderStyle.Title);
        }
    }
}

package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.SlideSwitch;

import java.io.File;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.ProgressDialogFragment;
import app.sensor.DeviceSettings;
import app.trip.TripUtil;
import app.trip2.AppPreferences;
import app.trip2.BaseController;
import app.trip2.SettingsStore;
import app.trip2.TripRepository;
import app.trip2.TripStore;
import app.trip2.TripUploader;

/**
 * Save-and-upload page shown after a ride is finished: the pending rides in files/temp are taken one
 * by one (trackNames[index]), saved to files/trips and, with upload targets switched on, handed to
 * the uploader service. While the page is up, MainActivity.finish saves the rides left through
 * BackgroundLoader(4), from nextIndex on.
 */
public final class ActivityController extends LinearLayout implements ScreenController {
    public static int counter;

    public final FragmentManagerDelegate fragmentManager;
    public final BaseController repository;
    public MapController mapController;
    public FunctionView functionView;
    public OperationView operationView;
    public UploadMode uploadMode;
    public boolean decorated;
    public boolean saving;
    public boolean imperial;
    public int retries;
    public String[] trackNames;
    public int index;
    public int nextIndex;
    public String path;
    public Appendix appendix;
    public final UploaderReceiver uploaderReceiver;
    public final DispatchReceiver unitsReceiver;
    public LocalReceiverManager uploadReceivers;

    public String title;
    public String author;
    public int rating;
    public String comment;
    public float distance;
    public int duration;
    public float calories;
    public float altitude;
    public int heartRate;
    public int cadence;
    public int temperature;
    public String weather;
    public String location;
    public String routeName;
    public int height;
    public int weight;
    public String tagLine;
    public int extra;
    public int extraInfo;

    public ActivityController(Context context, FragmentManagerDelegate manager, BaseController controller) {
        super(context);
        setOrientation(VERTICAL);
        this.fragmentManager = manager;
        this.repository = controller;
        this.trackNames = new String[0];
        this.uploaderReceiver = new UploaderReceiver(this, 0);
        this.unitsReceiver = new DispatchReceiver(this, 9);
        this.imperial = SettingsStore.INSTANCE.getUnits() == 1;
    }

    public void setMapController(MapController controller) {
        this.mapController = controller;
    }

    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }

    public void setOperationView(OperationView view) {
        this.operationView = view;
    }

    public void setType(UploadMode mode) {
        this.uploadMode = mode;
    }

    /**
     * Upload targets: 1 the vendor cloud, 2 Strava, 4 TrainingPeaks (switched on in the account
     * settings), 8 Facebook and 0x10 Twitter (the share switches of this page, when enabled).
     */
    public static int computeFlags(ActivityController ac) {
        AppPreferences preferences = AppPreferences.INSTANCE;
        SlideSwitch facebook = (SlideSwitch) ac.findViewById(R.id.slide_facebook);
        SlideSwitch twitter = (SlideSwitch) ac.findViewById(R.id.slide_twitter);
        return (preferences.isAtlasAvailable() ? 1 : 0)
                | (preferences.prefs.getBoolean("strava_availability", false) ? 2 : 0)
                | (preferences.prefs.getBoolean("tp_availability", false) ? 4 : 0)
                | (facebook != null && facebook.isEnabled() && facebook.isChecked() ? 8 : 0)
                | (twitter != null && twitter.isEnabled() && twitter.isChecked() ? 0x10 : 0);
    }

    /** The title given, else the time-of-day label of the ride's start ("Morning ride"...). */
    public static String buildTitle(ActivityController ac) {
        if (ac.title != null && ac.title.length() > 0) {
            return ac.title;
        }
        long startTime = System.currentTimeMillis();
        if (ac.index < ac.trackNames.length) {
            DeviceSettings stats = ((TripRepository) ac.repository).getStatistics(ac.trackNames[ac.index].replaceFirst(".trk", ".tad"));
            if (stats != null) {
                startTime = stats.stampA;
            }
        }
        return TripUtil.getRideTimeLabel(ac.getContext(), Integer.parseInt(DateFormat.format("kk", startTime).toString()));
    }

    /**
     * Saves and uploads in loader 2: CommandLoader runs sendCommand in the background, then shows
     * mes_save_and_upload_completed and goes on to the next ride.
     */
    public static void saveAppendix(ActivityController ac, String trackPath, int flags, Appendix appendix) {
        ac.appendix = appendix;
        // The cancel button of the progress dialog reports index -1, which UploaderReceiver(0) turns
        // into ACTION_UPLOADER_SERVICE_CANCEL; UploaderReceiver(1) shows the upload progress.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0,
                ac.getContext().getString(R.string.mes_uploading), ac.getContext().getString(R.string.dialog_cancel));
        dialog.setCancelable(false);
        dialog.showNowIn(ac.getContext(), ac.fragmentManager);
        LocalReceiverManager receivers = new LocalReceiverManager(ac.getContext(), "Activity");
        receivers.register("ACTION_PROGRESS_DIALOG_RESULT", ac.uploaderReceiver);
        receivers.register("ACTION_UPLOADER_SERVICE_PROGRESS", new UploaderReceiver(ac, 1));
        receivers.registerWithSystem();
        ac.uploadReceivers = receivers;
        LoaderManagerDelegate loaderManager = ac.repository.bridge;
        loaderManager.restartLoader(2, null, new CommandLoader(ac, ac.getContext(), "upload", trackPath, true, flags, loaderManager));
    }

    /**
     * Background: saves the ride (a ride already saved is taken as it is), then hands the saved
     * track to the uploader service with the target flags.
     */
    public static void sendCommand(ActivityController ac, String trackPath, int flags) {
        String saved = ac.uploadMode == UploadMode.Upload ? trackPath : saveTrack(ac, trackPath);
        if (saved == null || flags == 0) {
            return;
        }
        TripUploader uploader = new TripUploader(saved, flags, null, ac.appendix, 0);
        MainActivity.instance.uploaderConnection.runWhenBound(uploader::onUploaderReady);
    }

    /** Background (SettingsLoader 5): saves the ride without uploading. */
    public static void showToast(ActivityController ac, String trackPath, int flags) {
        saveTrack(ac, trackPath);
    }

    /**
     * Writes trips/<start time>.trp from the ride's .tad statistics and the appendix, and moves its
     * .trk, .lap and .png there. Returns the saved track's path, or null without statistics.
     */
    static String saveTrack(ActivityController ac, String trackPath) {
        TripRepository trips = (TripRepository) ac.repository;
        DeviceSettings stats = trips.getStatistics(new File(trackPath).getName().replaceFirst(".trk", ".tad"));
        if (stats == null) {
            return null;
        }
        String baseName = TripRepository.fileNameFor(stats.stampA);
        Appendix appendix = ac.appendix != null ? ac.appendix : new Appendix();
        // As BackgroundLoader(4) saves a ride: its title, and the summary's time, distance, speeds,
        // cadence, heart rate and power (the service's counters 1-4), climb and calories.
        if (appendix.name == null) {
            appendix.name = buildTitle(ac);
        }
        appendix.elapsedTime = stats.stampB;
        appendix.distance = stats.levelA;
        appendix.speedMax = stats.levelC;
        appendix.speedAvr = stats.levelD;
        appendix.cadenceMax = stats.levelF;
        appendix.cadenceAvr = stats.levelG;
        appendix.heartRateMax = stats.levelI;
        appendix.heartRateAvr = stats.levelJ;
        appendix.powerMax = stats.offsetA;
        appendix.powerAvr = stats.offsetB;
        appendix.altitude = stats.tempB;
        appendix.calorie = stats.tempA;
        trips.saveTripWithSummary(trackPath, baseName, stats.stampA, 0, appendix);
        trips.moveTripFile(trackPath, baseName + ".trk");
        trips.moveTripFile(trackPath.replaceFirst(".trk", ".lap"), baseName + ".lap");
        trips.moveTripFile(trackPath.replaceFirst(".trk", ".png"), baseName + ".png");
        new File(trackPath.replaceFirst(".trk", ".tad")).delete();
        // The Activity list shows the saved ride.
        trips.loadTripList();
        return trips.getTripPath(baseName + ".trk");
    }

    public static void handleSaveResult(ActivityController ac, String action) {
        onDialogDismissed(ac);
    }

    /** After the completion message: the ride is done, the next pending one is shown, or the page closes. */
    public static void onDialogDismissed(ActivityController ac) {
        if (ac.uploadReceivers != null) {
            ac.uploadReceivers.unregisterFromSystem();
            ac.uploadReceivers = null;
        }
        ac.appendix = null;
        ac.onTrackProcessed(ac.index);
        ac.saving = false;
        if (ac.nextIndex < ac.trackNames.length) {
            ac.index = ac.nextIndex;
        } else {
            ac.close();
        }
    }

    /** Delete confirmed: the ride's files are removed from files/temp, and the page goes on as after a save. */
    public static void reload(ActivityController ac) {
        if (ac.index < ac.trackNames.length) {
            String trackPath = ((TripRepository) ac.repository).getTrackName(ac.trackNames[ac.index]);
            new File(trackPath).delete();
            new File(trackPath.replaceFirst(".trk", ".tad")).delete();
            new File(trackPath.replaceFirst(".trk", ".lap")).delete();
            new File(trackPath.replaceFirst(".trk", ".png")).delete();
            new File(trackPath.replaceFirst(".trk", ".log")).delete();
        }
        onDialogDismissed(ac);
    }

    public void onTrackProcessed(int processed) {
        this.nextIndex = processed + 1;
    }

    public void close() {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null, true, false, false);
    }

    /** Shows the ride's distance under the title in km or miles. */
    public void applyUnits() {
        if (this.functionView != null) {
            this.functionView.getBottomTextView().setText(String.format("%.2f%s",
                    this.distance / (this.imperial ? 1609.344f : 1000.0f), this.imperial ? "mile" : "km"));
        }
    }

    /** A share row is usable only when available; its switch then shows the saved choice. */
    public void updateShareItem(int barId, boolean available, boolean checked, int frameId, int slideId) {
        findViewById(barId).setEnabled(available);
        findViewById(frameId).setEnabled(available);
        SlideSwitch slide = (SlideSwitch) findViewById(slideId);
        slide.setEnabled(available);
        slide.setChecked(available && checked);
    }

    @Override
    public void refresh(Object action) {
        // The detail page's upload button hands the ride itself; its track is uploaded with its
        // saved summary (the save button's appendix takes the speeds and maxima kept here).
        if (action instanceof TripV3) {
            TripV3 trip = (TripV3) action;
            this.path = ((TripStore) this.repository).getTripFileName(trip) + ".trk";
            this.distance = trip.mDistance;
            this.duration = (int) trip.mElapsedTime;
            this.calories = trip.mCalorie;
            this.altitude = trip.mAltitude;
            this.heartRate = trip.mHeartRateAvr;
            this.cadence = trip.mCadenceAvr;
            this.appendix = new Appendix();
            this.appendix.speedMax = trip.mSpeedMax;
            this.appendix.speedAvr = trip.mSpeedAvr;
            this.appendix.cadenceMax = trip.mCadenceMax;
            this.appendix.heartRateMax = trip.mHeartRateMax;
            this.appendix.powerMax = trip.mPowerMax;
            this.appendix.powerAvr = trip.mPowerAvr;
        } else if (action != null) {
            this.distance = ((Bundle) action).getFloat("distance", this.distance);
        }
        if (this.uploadMode == UploadMode.SaveAndUpload) {
            this.trackNames = ((TripRepository) this.repository).listTempFiles(".trk", false);
            this.index = 0;
            this.nextIndex = 0;
        }
        this.saving = false;
        SlideSwitch twitter = (SlideSwitch) findViewById(R.id.slide_twitter);
        if (twitter != null) {
            twitter.setChecked(AppPreferences.INSTANCE.prefs.getBoolean("twitter_availability", false));
            this.uploaderReceiver.onToggled(AppPreferences.INSTANCE.isAtlasAvailable());
        }
    }

    @Override
    public void release() {
        if (MainActivity.instance != null && MainActivity.instance.uploaderReceiver == this.uploaderReceiver) {
            MainActivity.instance.uploaderReceiver = null;
        }
        this.operationView.getLeftButton().setOnClickListener(null);
        this.operationView.getCenterButton().setOnClickListener(null);
        this.operationView.getRightButton().setOnClickListener(null);
    }

    @Override
    public void onMove(Direction direction) {
    }

    /** Title bar and the operation bar: back, delete (save-and-upload only) and save. */
    @Override
    public void setup2() {
        if (this.uploadMode == UploadMode.SaveAndUpload && MainActivity.instance != null) {
            MainActivity.instance.uploaderReceiver = this.uploaderReceiver;
        }
        this.functionView.setType(HeaderStyle.TitleAndDivider);
        this.functionView.setTitle(R.string.save);
        applyUnits();
        OperationView operation = this.operationView;
        operation.getLeftTextView().setVisibility(INVISIBLE);
        operation.getLeftCaption().setVisibility(INVISIBLE);
        Button left = operation.getLeftButton();
        left.setBackgroundResource(R.drawable.i11_btn_back);
        left.setVisibility(VISIBLE);
        left.setOnClickListener(new ActionClickListener9(this, 0));
        Button center = operation.getCenterButton();
        center.setBackgroundResource(R.drawable.i00_btn_trash);
        center.setVisibility(this.uploadMode == UploadMode.SaveAndUpload ? VISIBLE : INVISIBLE);
        center.setOnClickListener(new ActionClickListener9(this, 2));
        operation.getRightCaption().setText(R.string.save);
        operation.getRightCaption().setVisibility(VISIBLE);
        Button right = operation.getRightButton();
        right.setBackgroundResource(R.drawable.i05_btn_check);
        right.setVisibility(VISIBLE);
        right.setOnClickListener(new ActionClickListener9(this, 1));
    }

    @Override
    public void onPageEvent(Object event) {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(this.unitsReceiver, new IntentFilter("ACTION_UNITS_CHANGED"));
    }

    @Override
    public void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(this.unitsReceiver);
        super.onDetachedFromWindow();
    }
}

/*
 * Shows the laps of a ride as a list, newest first, with a tap that switches every row between
 * average and maximum values. In live mode, the list is seeded from the stored laps, and while
 * recording is running or paused a synthetic current lap built from milestone broadcasts is shown
 * above them. LapSource maps list positions onto the lap list and current lap, and LapAdapter
 * renders each entry as a LapItemView. Local broadcasts update laps, the current lap and the
 * recording status, and each update refreshes the adapter on the main thread.
 */
package com.fenmeno.cycling.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.model.AppPreferences;
import com.fenmeno.cycling.model.Editable2;
import com.fenmeno.cycling.model.FileIf;
import com.fenmeno.cycling.model.RecordingSource;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Milestone;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.ViewUtils;
import com.fenmeno.cycling.widget.OverScrollListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ラップデータ表示用ビュー
 */
public class TripLapView<T extends RideDataSource & Editable2 & RecordingSource & FileIf> extends LinearLayout {
  private static final String TAG = TripLapView.class.getSimpleName();
  
  /**
   * Selects whether rows show each lap's average or maximum block; the mode label reads av or mx
   * to match.
   */
  enum Type {
    Average,
    Maximum
  }
  
  private T model;
  /**
   * Laps are kept oldest first and reversed only when mapped to list positions.
   */
  private List<Lap> laps = new ArrayList<Lap>();
  private LapSource lapSource = new LapSource();
  private Type displayType = Type.Average;
  private TextView modeText;
  private Handler handler;
  /**
   * One mutable lap object that milestone broadcasts overwrite in place; it is listed only in live
   * mode while the status is not Ready.
   */
  private Lap currentLap = new Lap();
  private AppPreferences.RecordingStatus recordingStatus;
  /**
   * True for the live ride view; false when showing a recorded ride, which then ignores recording
   * and milestone broadcasts.
   */
  private boolean isLive;
  private OverScrollListView listView;
  private boolean metricUnits;
  
  public TripLapView(Context context, T model, boolean isLive) {
    super(context);
    this.model = model;
    this.isLive = isLive;
    setup(context);
  }
  
  private void updateModeText() {
    if (displayType == Type.Average) {
      modeText.setText(R.string.av);
    } else if (displayType == Type.Maximum) {
      modeText.setText(R.string.mx);
    }
  }

  private void setup(Context context) {
    setOrientation(VERTICAL);
    handler = new Handler();
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    inflate(context, R.layout.trip_lap, this);
    setBackgroundColor(getResources().getColor(R.color.base));
    AppModel appModel = AppModel.getInstance();
    // metricUnits is true only when the app unit setting is 1, and every row uses this value
    // captured at setup.
    metricUnits = appModel.getUnit() == 1;

    listView = (OverScrollListView)findViewById(R.id.list);

    if (isLive) {
      AppPreferences prefs = AppPreferences.getInstance();
      // The stored lap list is copied while holding its lock, so later changes to it do not affect
      // this view until a LAPS_UPDATED broadcast arrives.
      synchronized (prefs.laps) {
        laps = new ArrayList<Lap>(prefs.laps);
      }
    }
    // テキスト
    modeText = (TextView)findViewById(R.id.text_av_or_mx);
    updateModeText();
    
    final ListView list = (ListView)findViewById(R.id.list);
    list.setAdapter(new LapAdapter());
    list.setOnTouchListener(new OnTouchListener() {
      int pointerId = -1;
      // Scroll offset at touch down, or NaN once the gesture has moved; NaN marks the touch as a
      // drag rather than a tap.
      float downOffset;
      
      @Override
      public final boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        float offset = listView.computeVerticalScrollOffset();
        
        switch (eventAction) {
        case MotionEvent.ACTION_DOWN: {
          downOffset = offset;
        }
          break;
        case MotionEvent.ACTION_MOVE: {
          // Moves of under one pixel still count as a tap; for example, a down at offset 120
          // followed by a move to 120.5 keeps the tap, but a move to 130 cancels it.
          if (Float.isNaN(downOffset) || (Math.abs(offset-downOffset) < 1.0f)) {
            break;
          }
          downOffset = Float.NaN;
          // 撤回
        }
          break;
        case MotionEvent.ACTION_UP: {
          // スライドが移動していないかを確認
          if (Float.isNaN(downOffset)) {
            break;
          }
          // A tap that did not scroll flips the mode, and the adapter refresh redraws every row
          // with the other block.
          if (displayType == Type.Average) {
            displayType = Type.Maximum;
          } else if (displayType == Type.Maximum) {
            displayType = Type.Average;
          }
          ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
          updateModeText();
        }
          break;
        }
        // Returning false leaves the event to the list, so scrolling still works while taps are
        // detected here.
        return false;
      }
    });
    
    // 現在のステータス
    recordingStatus = AppPreferences.getInstance().recordingStatus;
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    Handler handler = new Handler();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Actions.LAPS_UPDATED);
    // Only the live view follows milestones and recording state; both modes take lap list updates.
    if (isLive) {
      filter.addAction(Actions.MILESTONE);
      filter.addAction(Actions.RECORDING_STARTED);
      filter.addAction(Actions.RECORDING_PAUSED);
      filter.addAction(Actions.RECORDING_RESUMED);
      filter.addAction(Actions.RECORDING_STOPPED);
    }

    LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
  }

  @Override
  protected void onDetachedFromWindow() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    ListView list = (ListView)findViewById(R.id.list);
    list.setOnTouchListener(null);
    super.onDetachedFromWindow();
  }
  
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    public final void handleIntent(Intent intent) {
      String action = intent.getAction();
      if (action.equals(Actions.LAPS_UPDATED)) {
        ArrayList<Lap> laps = intent.getParcelableArrayListExtra("laps");
        boolean prefs = intent.getBooleanExtra("file", false);
        // The file extra must differ from isLive: the live view takes broadcasts with file false,
        // and a recorded-ride view takes those with file true.
        if (isLive != prefs) {
          TripLapView.this.laps = new ArrayList<Lap>(laps);
          ListView list = (ListView)findViewById(R.id.list);
          ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
        }
      } else if (action.equals(Actions.MILESTONE)) {
        Milestone milestone = (Milestone)intent.getSerializableExtra("milestone");
        // Number and start time are zeroed because this row stands for the unfinished lap rather
        // than a numbered one.
        currentLap.number = 0;
        currentLap.startTime = 0;
        currentLap.time = milestone.time;
        currentLap.calories = milestone.calories;
        currentLap.distance = milestone.distance;
        currentLap.average.speed = milestone.averageSpeed;
        currentLap.average.heartRate = milestone.averageHeartRate;
        currentLap.average.cadence = milestone.averageCadence;
        currentLap.average.power = milestone.averagePower;
        currentLap.average.altitude = milestone.averageAltitude;
        currentLap.maximum.speed = milestone.maxSpeed;
        currentLap.maximum.heartRate = milestone.maxHeartRate;
        currentLap.maximum.cadence = milestone.maxCadence;
        currentLap.maximum.power = milestone.maxPower;
        currentLap.maximum.altitude = milestone.maxAltitude;
        // Unless lapSpeedFix is on, the current lap's altitudes are set to NaN, whatever the
        // milestone reported.
        if (!AppPreferences.getInstance().lapSpeedFix) {
          currentLap.average.altitude = Float.NaN;
          currentLap.maximum.altitude = Float.NaN;
        }
        
        ListView list = (ListView)findViewById(R.id.list);
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
      } else if (action.equals(Actions.RECORDING_STARTED)) {
        recordingStatus = AppPreferences.RecordingStatus.Run;
        ListView list = (ListView)findViewById(R.id.list);
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
      } else if (action.equals(Actions.RECORDING_PAUSED)) {
        recordingStatus = AppPreferences.RecordingStatus.Pause;
        ListView list = (ListView)findViewById(R.id.list);
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
      } else if (action.equals(Actions.RECORDING_RESUMED)) {
        recordingStatus = AppPreferences.RecordingStatus.Run;
        ListView list = (ListView)findViewById(R.id.list);
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
      } else if (action.equals(Actions.RECORDING_STOPPED)) {
        recordingStatus = AppPreferences.RecordingStatus.Ready;
        // Stopping also sets the status to Ready, so the current lap row drops out along with the
        // cleared laps.
        laps.clear();
        ListView list = (ListView)findViewById(R.id.list);
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
      }
    }
    
    @Override
    public final void onReceive(Context context, final Intent intent) {
      // Broadcasts that arrive off the main thread are posted to the handler created in setup, so
      // list and field updates happen on the thread that built the view.
      if (ViewUtils.isMainThread(getContext())) {
        handleIntent(intent);
      } else {
        TripLapView.this.handler.post(new Runnable() {
          @Override
          public final void run() {
            handleIntent(intent);
          }
        });
      }
    }
  };
  
  /**
   * Maps adapter positions to laps in reverse order, with the current lap at position zero while a
   * live recording is active.
   */
  private final class LapSource {
    public final int getCount2() {
      synchronized (TripLapView.this) {
        int count = laps.size();
        // One extra row is counted for the current lap, only in live mode and only when the status
        // is Run or Pause.
        if (isLive && (recordingStatus != AppPreferences.RecordingStatus.Ready)) {
          count++;
        }
        return count;
      }
    }

    public final Object getItem2(int i) {
      synchronized (TripLapView.this) {
        if (isLive && (recordingStatus != AppPreferences.RecordingStatus.Ready)) {
          if (i == 0) {
            return currentLap;
          }
          i--;
        }
        // For example, with three stored laps and a live run, position 0 is the current lap, and
        // position 1 becomes index 0 and returns laps.get(2), the newest lap.
        return laps.get(laps.size() - i - 1);
      }
    }
  }
  
  private final class LapAdapter extends BaseAdapter {
    @Override 
    public final int getViewTypeCount() {
      // A single view type means any recycled view passed to getView is a LapItemView, which makes
      // the cast there hold.
      return 1;
    }

    @Override
    public final int getItemViewType(int position) {
      return 0;
    }

    @Override
    public final int getCount() {
      return lapSource.getCount2();
    }

    @Override
    public final Object getItem(int i) {
      return lapSource.getItem2(i);
    }

    @Override
    public final long getItemId(int i) {
      return i;
    }
  
    @Override
    public final boolean isEnabled(int position) {
      return true;
    }
    
    @Override
    public final View getView(int i, View view, ViewGroup group) {
      int type = getItemViewType(i);
      LapItemView lapItemView;
      // Rows are recycled when possible, and the lap and stats are reset on every call, so a
      // reused row never keeps old data.
      if (view == null) {
        lapItemView = new LapItemView(getContext());
        view = lapItemView;
      } else {
        lapItemView = (LapItemView)view;
      }
      lapItemView.setLap((Lap)getItem(i));
      // The stats come from the average or maximum block of the item's lap field, according to the
      // current display mode.
      if (displayType == Type.Average) {
        boolean inKmh = metricUnits;
        lapItemView.setMetric(inKmh);
        lapItemView.setStats(lapItemView.lap.average, inKmh);
      } else if (displayType == Type.Maximum) {
        boolean inKmh = metricUnits;
        lapItemView.setMetric(inKmh);
        lapItemView.setStats(lapItemView.lap.maximum, inKmh);
      }
      return view;
    }
  }
}

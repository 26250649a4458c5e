/*
 * Builds a trip chart panel from an inflated layout: an altitude graph drawn behind one selectable
 * graph for speed, heart rate, cadence or power, a shared overlay for lap lines and gear labels,
 * axis labels, and two caption/value boxes. Data comes from a live SessionState in mGraphData or a
 * saved TripV3 in mTrip, and wherever both are read the trip's values replace the session's.
 * refreshGraph is the live-update path: it returns when a trip is set or the view is paused, then
 * draws altitude, the checked tab, laps and finally the text values through updateTabValues.
 * Attaching to a window selects the speed tab, installs the tab listener and registers
 * mDispatchReceiver for local broadcasts, and detaching removes both. Units follow mUseImperial,
 * which is read once when the view is built.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.emoji2.text.o_2;
import app.broadcast.AndroidCompatHelper;
import app.calendar.DateViewFactory;
import app.intent.Utils;
import app.res.ResourceUtil;
import app.trip.LookupTable;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.GraphView;
import com.fenmeno.cycling.widget.LayoutCallback;
import com.fenmeno.cycling.widget.ShrinkedTextView;

import java.util.ArrayList;

/**
 * All fields are public, and this view is passed to DispatchReceiver, LayoutCallback and
 * OptionCheckListener when each is created.
 */
public final class TripGraphView extends LinearLayout {
	public static final int DEFAULT_INDEX     = 0;

	/**
	 * Graph slots 0 to 4 match the mode numbers taken by drawGraph; slot 5 is the overlay shared
	 * by lap lines and gear labels.
	 */
	private static final int GRAPH_COUNT       = 6;

	/**
	 * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so it only
	 * receives broadcasts while the view is attached.
	 */
	public final DispatchReceiver          mDispatchReceiver = 
		new DispatchReceiver(this, 5);

	/**
	 * setup never fills these slots, so setDistanceText checks slots 4 and 9 for null before
	 * writing.
	 */
	public final TextView[]                mDistanceViews  = new TextView[10];
	/**
	 * Minimum, middle and maximum labels of the value axis, reused for whichever of speed, heart
	 * rate, cadence or power is selected.
	 */
	public final TextView[]                mSpeedViews     = new TextView[3];

	/**
	 * Slot 0 shows the average (or shift count on the gear tab) and slot 1 the maximum (or gear);
	 * target holds the caption view, state the value view.
	 */
	public final ActionHost[]              mInfoViews      = new ActionHost[2];

	public final GraphView[]               mGraphViews     = new GraphView[GRAPH_COUNT];


	/**
	 * Icon order matches the index passed to highlightTab: 0 speed, 1 heart rate, 2 cadence, 3
	 * power, 4 gear.
	 */
	public final Drawable[]                mTabIcons       = new Drawable[5];

	public SessionState                    mGraphData      = null;

	/**
	 * When non-null, its stored values override mGraphData in every text update, and refreshGraph
	 * does nothing.
	 */
	public TripV3                          mTrip           = null;

	/**
	 * drawLaps locks on this list object, so any thread that changes the list has to lock the same
	 * instance; setup swaps in RideState's lap list when there is no trip.
	 */
	public ArrayList                       mTripLaps       = new ArrayList();
	public ArrayList                       mTripGears      = new ArrayList();

	public TextView                        mSpeedHeader1;

	public TextView                        mAltitudeHeader1;

	public RadioGroup                      mTabIndex1;

	public FrameLayout                     mLapLayout;

	public FrameLayout                     mGearLayout;
	
	/**
	 * Labels currently added to mLapLayout; they are removed and cleared at the start of every
	 * drawLapLabels call so labels never pile up.
	 */
	public final ArrayList                 mLapIndices     = new ArrayList();
	public final ArrayList                 mGearIndices    = new ArrayList();

	/**
	 * Scratch pair [min, max] that roundAltitudeRange rewrites in place; drawGraph and
	 * updateTabValues both reuse it.
	 */
	public final float[]                   mAltitudeRange  = new float[2];

	/**
	 * Natural height of one line of sample text, used as pivot and shift for the rotated gear
	 * labels.
	 */
	public int                             mTextHeight;
	public int                             mTextSize;
	public int                             mTextWidth;
	public int                             mTextColor;
	/**
	 * Minimum horizontal gap in pixels between two shown lap or gear labels.
	 */
	public int                             mTextOffset;
	public int                             mTextSize0;
	public int                             mTextColor0;


	/**
	 * Fallback altitude range used by updateTabValues when mGraphData is null.
	 */
	public float                           mMinElevation;
	public float                           mMaxElevation;

	public String                          mSpeedFormat;

	/**
	 * Horizontal pixel offset added to every lap and gear label position; setup leaves it at 0.
	 */
	public int                             mGraphOffset1;

	/**
	 * While true, refreshGraph returns without drawing.
	 */
	public boolean                         mPaused         = false;
	public boolean                         mUseImperial;

	/**
	 * Both arguments may be null; setup then reads views from the inflated layout, so this
	 * constructor must finish before any draw method is called.
	 */
	public TripGraphView(Context context, SessionState gdp, TripV3 trip) {
		super(context);

		mGraphData = gdp;
		mTrip      = trip;

		setup(context);
	}

	private void setup(Context context) {
		setOrientation(VERTICAL);

		final LayoutInflater inflater = LayoutInflater.from(context);

		// Inflating into this view must come first, since every findViewById below searches the
		// inflated children.
		inflater.inflate(R.layout.trip_graph2, this);
		setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.info_value));

		final TextView dummy = findViewById(R.id.text_sample);
		if (dummy != null) {

            // A 0 measure spec is UNSPECIFIED, so the measured height is the sample text's natural
            // one-line height.
            dummy.measure(0, 0);
            
			mTextHeight = dummy.getMeasuredHeight();

			getContext();
			// Hidden after measuring; GONE also stops it taking space in the layout.
			dummy.setVisibility(GONE);
		}

		mTextSize0  = getResources().getDimensionPixelSize(R.dimen.text_size_micro);
		// Lap label width of 40 dp converted to pixels, e.g. 120 px at density 3.0.
		mTextWidth  = (int)(40 * getContext().getResources().getDisplayMetrics().density);
		mTextColor0 = ResourceUtil.getColor(getContext(), R.color.orange);
		mTextOffset = getResources().getDimensionPixelSize(R.dimen.lap_number_margin);
		mTextSize   = getResources().getDimensionPixelSize(R.dimen.text_size_default);
		mTextColor  = ResourceUtil.getColor(getContext(), R.color.black);

		mLapLayout  = findViewById(R.id.group_lap);          // View: lap numbers

		mGearLayout = findViewById(R.id.group_gear);         // View: gear labels

		mSpeedHeader1    = findViewById(R.id.text_speed);    // View: speed axis label
		mAltitudeHeader1 = findViewById(R.id.text_altitude); // View: elevation axis label

		mSpeedViews[0] = findViewById(R.id.text_speed0); // View: speed axis minimum
		mSpeedViews[1] = findViewById(R.id.text_speed1); // View: speed axis middle
		mSpeedViews[2] = findViewById(R.id.text_speed2); // View: speed axis maximum

		mInfoViews[0] = new ActionHost();
		mInfoViews[1] = new ActionHost();

		mInfoViews[0].target = findViewById(R.id.text_caption_left);
		mInfoViews[0].state  = findViewById(R.id.text_value_left);
		mInfoViews[1].target = findViewById(R.id.text_caption_right);
		mInfoViews[1].state  = findViewById(R.id.text_value_right);

		mGraphViews[0] = findViewById(R.id.graph_altitude);
		mGraphViews[1] = findViewById(R.id.graph_speed);
		mGraphViews[2] = findViewById(R.id.graph_heart_rate);
		mGraphViews[3] = findViewById(R.id.graph_cadence);
		mGraphViews[4] = findViewById(R.id.graph_power);
		mGraphViews[5] = findViewById(R.id.graph_lap);

		mTabIndex1  = findViewById(R.id.group_tab); // RadioGroup
		
		// Units value 1 selects miles, mph and feet; any other value selects kilometres, km/h and
		// metres.
		mUseImperial              = (SettingsStore.INSTANCE.getUnits() == 1);
		mSpeedFormat              = DialogUtil.localizedFormat(context, "%5.1f");

		RadioButton button_speed  = findViewById(R.id.button_speed);
		RadioButton button_hrate  = findViewById(R.id.button_heart_rate);
		RadioButton button_cds    = findViewById(R.id.button_cadence);
		RadioButton button_pwr    = findViewById(R.id.button_power);
		RadioButton button_gear   = findViewById(R.id.button_di2);

		button_speed.setText(context.getText(R.string.speed));
		button_hrate.setText(context.getText(R.string.trip_heart_rate));
		button_cds.setText(context.getText(R.string.cadence));

		button_speed.setText(null);
		button_hrate.setText(null);
		button_cds.setText(null);
		button_pwr.setText(null);
		button_gear.setText(null);

		// Target icon height in pixels; every tab icon is scaled to this size.
		final int iconSize = getResources().getDimensionPixelSize(R.dimen.graph_tab_height);

		mTabIcons[0] = setupTabIcon(button_speed, R.drawable.sp_black, iconSize);
		mTabIcons[1] = setupTabIcon(button_hrate, R.drawable.hr_black, iconSize);
		mTabIcons[2] = setupTabIcon(button_cds,   R.drawable.cd_black, iconSize);
		mTabIcons[3] = setupTabIcon(button_pwr,   R.drawable.pw_black, iconSize);
		mTabIcons[4] = setupTabIcon(button_gear,  R.drawable.di2_black, iconSize);

		// With no saved trip, laps are read straight from the live RideState list.
		if (mTrip == null)
			mTripLaps = RideState.INSTANCE.laps;

		final ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new LayoutCallback(this, 8));
	}

	/**
	 * Wraps the icon in a ScaleDrawable whose level sets the drawn size, where level 10000 is the
	 * intrinsic size; the result goes in mTabIcons so highlightTab can tint it later.
	 */
	public final ScaleDrawable setupTabIcon(RadioButton frontView, int resourceId, int iconSize) {
		final Drawable d = ResourceUtil.getDrawable(getContext(), resourceId);

		final int scaleH = d.getIntrinsicHeight();
		// Integer math: iconSize 48 and intrinsic height 96 give level 480000 / 96 = 5000, half
		// size; an intrinsic height of 0 would throw ArithmeticException.
		final int scale  = (iconSize * 10000) / scaleH;

		final ScaleDrawable drawable = new ScaleDrawable(d, Gravity.CENTER, 1.0f, 1.0f);

		drawable.setLevel(scale);

		frontView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		// Top padding is half the difference between target and intrinsic height; with 48 and 96
		// it is -24.
		frontView.setPadding(0, (iconSize - scaleH) / 2, 0, 0);

		return drawable;
	}

	/**
	 * Applies one caption, colour and visibility to the axis header and all three axis labels
	 * together.
	 */
	public final void setSpeedLabel(int visibility, int graphColor, String caption) {
		mSpeedHeader1.setText(caption);

		mSpeedHeader1.setTextColor(graphColor);
		mSpeedViews[0].setTextColor(graphColor);
		mSpeedViews[1].setTextColor(graphColor);
		mSpeedViews[2].setTextColor(graphColor);

		mSpeedHeader1.setVisibility(visibility);
		mSpeedViews[0].setVisibility(visibility);
		mSpeedViews[1].setVisibility(visibility);
		mSpeedViews[2].setVisibility(visibility);
	}

	/**
	 * Adds a label whose box is centred on x: x 100 with width 40 gives leftMargin 80; the caller
	 * keeps the returned view so it can remove it later.
	 */
	public final TextView addLabel(FrameLayout frame, int x, int y, int w, int textColor, float textSize) {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		textView.setTextColor(textColor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		FrameLayout.LayoutParams layoutParams = 
			new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.leftMargin = x - w / 2;
		layoutParams.topMargin  = y;

		frame.addView(textView, layoutParams);

		return textView;
	}

	/**
	 * Rounds half up by shifting digits: roundTo(2, 3.14159) gives 314.159 + 0.5 = 314.659, cast
	 * to 314, divided to 3.14.
	 */
	public static float roundTo(int digit, float value) {
		final float magnitude = (float)Math.pow(10.0, digit);
		final float source    = value * magnitude + 0.5f;
		return ((int)source) / magnitude;
	}

	// Rounds the speed axis maximum up to the next ten units of the display unit (in m/s).
	public final float ceilSpeed(float speed) {
		final boolean isImperial = mUseImperial;
		// The floor is 10 display units in m/s: 10 km/h is 2.7777 m/s and 10 mph is 4.4704 m/s.
		final float   threshold  = isImperial ? 4.4704f : 2.7777777f;

		if (speed < threshold)
			return threshold;

		final float   unitLength = isImperial ? 1609.344f : 1000.0f;
		// Example metric: 8 m/s is 28.8 km/h, times 0.1 is 2.88, ceil gives 3, so the result is 30
		// km/h or 8.333 m/s.
		final double  adjustment = Math.ceil(speed * 3600.0f / unitLength * 0.1);

		return (float)adjustment * 10.0f * unitLength / 3600.0f;
	}

	/**
	 * Axis floor is 100; above it rounds up to a multiple of 10, so 253 gives 260 and 250 stays
	 * 250.
	 */
	public static float ceilPowerAxis(float power) {
		if (power < 100)
			return 100;

		return 10 * (float)Math.ceil(power * 0.1);
	}

	/**
	 * Axis floor is 10; above it rounds up to a multiple of 10, so 87 gives 90.
	 */
	public static float ceilCadenceAxis(float cadence) {
		if (cadence < 10)
			return 10;

		return 10 * (float)Math.ceil(cadence * 0.1);
	}

	/**
	 * Same rule as cadence: below 10 returns 10, otherwise 142 gives 150.
	 */
	public static float ceilHeartRateAxis(float hrate) {
		if (hrate < 10)
			return 10;

		return 10 * (float)Math.ceil(hrate * 0.1);
	}

	// Widens the altitude range by a margin and rounds it to tens of the display unit.
	public final void roundAltitudeRange(float[] params) {
		// Metric example: 47 and 212 m become max(17, 0) floored to 10, and 242 ceiled to 250; the
		// lower bound never goes below 0.
		final boolean isImperial = mUseImperial;

		float minValue = params[0];
		float maxValue = params[1];

		if (isImperial) {
			// Converts metres to feet, applies a 100 ft margin, rounds to 10 ft and converts back
			// to metres so the stored range stays in metres.
			minValue = (float)Math.floor(Math.max(minValue / 0.3048f - 100, 0) * 0.1) * 10 * 0.3048f;
			maxValue = (float)Math.ceil((maxValue / 0.3048f + 100) * 0.1) * 10 * 0.3048f;
		} else {
			minValue = 10 * (float)Math.floor(Math.max(minValue - 30, 0) * 0.1);
			maxValue = 10 * (float)Math.ceil((maxValue + 30) * 0.1);			
		}

		params[0] = minValue;
		params[1] = maxValue;
	}

	/**
	 * Draws a series from plain arrays into gv.path, using the same vertex scheme as drawGraph; a
	 * negative range returns before the path is reset.
	 */
	public static void drawSeries(GraphView gv, float[] elevations, float[] averages, float[] tracking, float min, float max) {
		final Path path  = gv.path;
		final int  width = gv.getWidth();
		final int  graphH = gv.getHeight();
		final float  range = max - min;

		if (range < 0)
			return;

		path.reset();

		// The extra half-step vertex is added only when all three arrays are given.
		final boolean sampleMode = (elevations != null && averages != null && tracking != null);

		for (int i = 0; i < elevations.length && max > 0; i ++) {
			final float ev = graphYFromArrays(elevations, averages, tracking, i, graphH, range, min, true);
			// Spreads samples over the full width: 5 samples on 400 px land at 0, 100, 200, 300
			// and 400.
			final float gx = (width * (float)i) / (elevations.length - 1);

			if (i == 0) {
				path.moveTo(gx, ev);
				gv.lastX = gx;
			} else {
				path.lineTo(gx, ev);
				gv.lastX = gx;
			}

			if (sampleMode) {
				// A second vertex half a step to the right takes the other choice between the two
				// arrays, so each index adds two points.
				final float gx0 = (i + 0.5f) * width / (elevations.length - 1);
				final float ev0 = graphYFromArrays(elevations, averages, tracking, i, graphH, range, min, false);

				path.lineTo(gx0, ev0);
				gv.lastX = gx0;
			}
		}

		// Marks the GraphView as changed before invalidate schedules the redraw.
		gv.needsRedraw = true;

		gv.invalidate();
	}

	// mode: 0 altitude, 1 speed, 2 heart rate, 3 cadence, 4 power
	public final void drawGraph(GraphView gv, int mode) {
		// Without session data there is nothing to plot.
		final SessionState gdp = mGraphData;

		if (gdp == null) return;

		final o_2 sg = gdp.cellStates[mode];
		final DateViewFactory kg = gdp.panelCells[mode];

		// The point count comes from the panelCells entry when present, else from the cellStates
		// entry, else 0.
		final int dataCount0 = sg != null ? sg.b  : 0;
		final int dataCount  = kg != null ? kg.filled : dataCount0;

		// At least two points are needed because x positions divide by dataCount - 1.
		if (dataCount < 2) return;

		final int   width = gv.getWidth();
		final int   graphH = gv.getHeight();
		final Path  path  = gv.path;

		path.reset();

		float min   = 0;
		float max   = 0;
		float range = 0;

		// Altitude uses the rounded range in mAltitudeRange; other modes start at 0 and take their
		// rounded maximum from startVector.
		if (mode == 0) {
			min = gdp.maxSpeed;
			max = gdp.startVector.value1;

			mAltitudeRange[0] = min;
			mAltitudeRange[1] = max;

			roundAltitudeRange(mAltitudeRange);

			min = mAltitudeRange[0];
			max = mAltitudeRange[1];
		} else if (mode == 1) {
			max = ceilSpeed(gdp.startVector.value2);
		} else if (mode == 2) {
			max = ceilHeartRateAxis(gdp.startVector.value3);
		} else if (mode == 3) {
			max = ceilCadenceAxis(gdp.startVector.value4);
		} else if (mode == 4) {
			max = ceilPowerAxis(gdp.startVector.value5);
		}

		range = max - min;

		// A negative range stops drawing; the path was already reset, so the graph shows empty.
		if (range < 0)
			return;

		// A maximum of 0 or less plots nothing.
		for (int i = 0; i < dataCount && max > 0; i ++) {
			final float ev = graphYFromData(kg, sg, i, graphH, range, min, true);
			final float gx = (width * (float)i) / (dataCount - 1);

			if (i == 0) {
				path.moveTo(gx, ev);
				gv.lastX = gx;
			} else {
				path.lineTo(gx, ev);
				gv.lastX = gx;
			}

			// The half-step vertex is added only when a cellStates entry exists.
			if (sg != null) {
				final float gx0 = (i + 0.5f) * width / (dataCount - 1);
				final float ev0 = graphYFromData(kg, sg, i, graphH, range, min, false);

				path.lineTo(gx0, ev0);
				gv.lastX = gx0;
			}
		}

		gv.needsRedraw = true;

		gv.invalidate();
	}

	/**
	 * With tracking present, direct mode uses averages where tracking is negative and elevations
	 * elsewhere; the half-step vertex does the opposite. Without tracking it always uses
	 * elevations.
	 */
	public static float graphYFromArrays(float[] elevations, float[] averages, float[] tracking,
		int i, float graphH, float range, float min, boolean direct) {
		float sample = 0;

		if (tracking != null) {
			sample = elevations[i];

			final float alternate = averages[i];
			final float flag      = tracking[i];

			if (direct) {
				if (flag < 0) {
					sample = alternate;
				}
			} else {
				if (!(flag < 0)) {
					sample = alternate;
				}
			}
		} else {
			sample = elevations[i];
		}

		// Flips the value to screen y, which grows downward: range 100, min 0, height 200 and
		// sample 25 give (100 - 25) * 200 / 100 = 150, then clamped to 0..graphH.
		final float ev = (range - (sample - min)) * graphH / range;

		return Math.min(Math.max(ev, 0), graphH);
	}

	/**
	 * Same choice rule as graphYFromArrays, reading float arrays from the cellStates entry, or
	 * from the panelCells buffer when that entry is null.
	 */
	public static float graphYFromData(DateViewFactory kg, o_2 sg, int pos, 
	   float graphH, float range, float min, boolean direct) {
		float sample = 0;

		if (sg != null) {
			sample = ((float[]) sg.d)[pos];

			final float alternate = ((float[]) sg.e)[pos];
			final float flag      = ((float[]) sg.f)[pos];

			if (direct) {
				if (flag < 0)
					sample = alternate;
			} else {
				if (!(flag < 0))
					sample = alternate;
			}
		} else {
			sample = ((float[]) kg.buffer)[pos];
		}

		final float ev = (range - (sample - min)) * graphH / range;

		return Math.min(Math.max(ev, 0), graphH);
	}

	/**
	 * Draws lap markers on the shared overlay; a saved trip's distance replaces the session
	 * distance as the x scale.
	 */
	public final void drawLaps() {
		GraphView lapView = mGraphViews[5];

		// ARGB colour with alpha 0x80, a half-transparent grey.
		lapView.setColor(0x80808080);

		lapView.setType(GraphView.GraphType.Line);

		final SessionState gdp = mGraphData;
		float tripDistance = ((gdp != null) ? gdp.distance : 0);

		TripV3 trip = mTrip;

		if (trip != null) {
			tripDistance = trip.mDistance;
		}

		synchronized (mTripLaps) {
			drawLapLabels(lapView, mTripLaps, tripDistance);
		}
	}

	/**
	 * Old labels are removed before the zero-distance check, so a distance of 0 leaves the overlay
	 * with no labels and avoids dividing by zero.
	 */
	public final void drawLapLabels(GraphView gv, ArrayList laps, float distance) {
		final int width  = gv.getWidth();
		final int height = gv.getHeight();

		for (TextView oldLap: (ArrayList<TextView>)mLapIndices) {
			mLapLayout.removeView(oldLap);
		}
		mLapIndices.clear();

		if (distance == 0)
			return;

		final Path path = gv.path;

		float h    = 0;
		// Starting at -mTextOffset makes lx negative, so the first lap always gets a label.
		float lx   = -mTextOffset;

		path.reset();

		// Each lap's speedMax is placed as a fraction of distance: width 600, distance 20000 and
		// speedMax 5000 give x 150; values at or past distance are pinned to width - 1.
		for (Lap lap: (ArrayList<Lap>)laps) {
			if (lap.speedMax < distance)
				h = (width * lap.speedMax) / distance;
			else 
				h = width - 1;

			path.moveTo(h, 0);
			gv.lastX = h;

			path.lineTo(h, height);
			gv.lastX = h;

			// Skip numbers that would overlap the previous label
			if (lx < 0 || h - lx > mTextOffset) {
				final int lapId = lap.startIndex;
				// The label centre is x plus mGraphOffset1; addLabel then subtracts half of
				// mTextWidth.
				final TextView lapView = addLabel(mLapLayout, mGraphOffset1 + (int)h, 0, mTextWidth, mTextColor0,
					mTextSize0);

				lapView.setText("" + lapId);
				mLapIndices.add(lapView);

				// lx moves only when a label is shown, so with offset 30 labels at 150 and 170
				// show only the first, while both vertical lines are still drawn.
				lx = h;
			}
		}

		gv.needsRedraw = true;

		gv.invalidate();
	}

	/**
	 * Places rotated gear labels along the overlay; unlike laps, positions are not clamped to the
	 * width.
	 */
	public final void drawGearLabels(GraphView gv, ArrayList gears, float distance) {
		final int width  = gv.getWidth();
		gv.getHeight();

		for (TextView oldGear: (ArrayList<TextView>)mGearIndices) {
			mGearLayout.removeView(oldGear);
		}
		mGearIndices.clear();

		if (distance == 0)
			return;

		float h    = 0;
		float lx   = -mTextOffset;

		for (Gear gear: (ArrayList<Gear>)gears) {
			// Example: width 600, distance 20000 and gear distance 10000 give x 300.
			h = (width * gear.distance) / distance;

			// Skip labels that would overlap the previous one
			if (lx < 0 || h - lx > mTextOffset) {
				final int fn = gear.frontGear;
				final int bn = gear.rearGear;

				final TextView gearView = new TextView(getContext());
				gearView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				gearView.setTextColor(mTextColor);
				gearView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize0);

				String labelText = "";

				// A value that is 0 or less, or whose low byte is 0xFF, counts as unknown and is
				// left out of the label; the rear number is appended after the front part.
				if (fn > 0 && ((fn & 0xFF) != 0xFF))
					labelText = Utils.buildStringIntStr(fn, "", "-");

				if (bn > 0 && ((bn & 0xFF) != 0xFF))
					labelText += bn;

				gearView.setText(labelText);

				// Rotating -90 degrees about the bottom-left corner makes the text read bottom to
				// top and puts it left of the pivot, so leftMargin adds mTextHeight to bring its
				// edge back to x.
				gearView.setPivotX(0);
				gearView.setPivotY(mTextHeight);

				gearView.setRotation(-90.0f);

				FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				gp.leftMargin = mGraphOffset1 + (int)h + mTextHeight;
				gp.topMargin = 0;
				gp.gravity = Gravity.BOTTOM | Gravity.LEFT;

				mGearLayout.addView(gearView, gp);
				mGearIndices.add(gearView);

				lx = h;
			}
		}

		gv.needsRedraw = true;

		gv.invalidate();
	}

	/**
	 * Tints the selected icon white and clears the others; an index outside 0 to 4 clears every
	 * icon.
	 */
	public final void highlightTab(int graphMode) {
		final Drawable[] tabIcons = mTabIcons;

		for (int i = 0; i < tabIcons.length; i++) {
			if (i == graphMode) {
				final Drawable d = tabIcons[i];

				// API 29 added BlendModeColorFilter; older releases use the PorterDuff overload.
				if (Build.VERSION.SDK_INT >= 29) {
					d.setColorFilter(
						new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_IN)
					);
				} else {
					d.setColorFilter(
						Color.WHITE,
						PorterDuff.Mode.SRC_IN
					);
				}
			} else {
				tabIcons[i].clearColorFilter();
			}
		}
	}

	public final void updatePowerLabels(float max) {
		// The rounded axis maximum is always a multiple of 10, so its half is exact: max 253 gives
		// 260, so the labels read 130 and 260.
		int pw0 = (int)(ceilPowerAxis(max) * 0.5f + 0.5f);
		int pw1 = pw0 * 2;
		mSpeedViews[1].setText("" + pw0);
		mSpeedViews[2].setText("" + pw1);
	}

	public final void setPowerText(float pwAvr, float pwMax) {
		// A negative average shows a dash instead of a number.
		String powerText = pwAvr < 0 ? "<big>-</big><small> watt</small>" :
		String.format("<big>%3d</big><small> watt</small>", (int)pwAvr);
		((TextView) mInfoViews[0].state).setText(AndroidCompatHelper.fromHtml(powerText));

		// A negative maximum also shows a dash; 0 and above are cast to int and shown.
		if (!(pwMax < 0)) {
			powerText = String.format("<big>%3d</big><small> watt</small>", (int)pwMax);
		} else {
			powerText = "<big>-</big><small> watt</small>";
		}

		((TextView) mInfoViews[1].state).setText(AndroidCompatHelper.fromHtml(powerText));
	}

	public final void updateHeartRateLabels(float max) {
		// Same halving as power: max 142 rounds to 150, so the labels read 75 and 150.
		int hr0 = (int)(ceilHeartRateAxis(max) * 0.5f + 0.5f);
		int hr1 = hr0 * 2;
		mSpeedViews[1].setText("" + hr0);
		mSpeedViews[2].setText("" + hr1);
	}

	public final void setHeartRateText(float hrAvr, float hrMax) {
		String heartText;

		// Negative input means no reading and shows a dash.
		if (!(hrAvr < 0)) {
			heartText = String.format("<big>%5d</big><small> bpm</small>", (int)hrAvr);
		} else {
			heartText = "<big>-</big><small> bpm</small>";
		}

		((TextView) mInfoViews[0].state).setText(AndroidCompatHelper.fromHtml(heartText));

		if (!(hrMax < 0)) {
			heartText = String.format("<big>%5d</big><small> bpm</small>", (int)hrMax);
		} else {
			heartText = "<big>-</big><small> bpm</small>";
		}

		((TextView) mInfoViews[1].state).setText(AndroidCompatHelper.fromHtml(heartText));
	}

	public final void updateCadenceLabels(float max) {
		// Max 87 rounds to 90, so the middle label is 45 and the top label 90.
		int cd0 = (int)(ceilCadenceAxis(max) * 0.5f + 0.5f);
		int cd1 = cd0 * 2;

		mSpeedViews[1].setText("" + cd0);
		mSpeedViews[2].setText("" + cd1);	
	}

	public final void setCadenceText(float cdAvr, float cdMax) {
		String cadenceText;

		// A negative average shows a dash; the maximum below follows the same rule.
		if (!(cdAvr < 0)) {
			cadenceText = String.format("<big>%3d</big><small> rpm</small>", (int)cdAvr);
		} else {
			cadenceText = "<big>-</big><small> rpm</small>";
		}

		((TextView) mInfoViews[0].state).setText(AndroidCompatHelper.fromHtml(cadenceText));

		if (!(cdMax < 0)) {
			cadenceText = String.format("<big>%3d</big><small> rpm</small>", (int)cdMax);
		} else {
			cadenceText = "<big>-</big><small> rpm</small>";
		}

		((TextView) mInfoViews[1].state).setText(AndroidCompatHelper.fromHtml(cadenceText));
	}

	public final void updateSpeedLabels(float max) {
		boolean isImperial = mUseImperial;

		// Converts the rounded m/s maximum to km/h or mph before halving; 8 m/s rounds to 8.333
		// m/s, about 30 km/h, so the labels read 15 and 30, with the +0.5 absorbing float error.
		int spd0 = (int)(ceilSpeed(max) * 3600 / (isImperial ? 1609.344f : 1000.0f) * 0.5f + 0.5f);
		int spd1 = spd0 * 2;

		mSpeedViews[1].setText("" + spd0);
		mSpeedViews[2].setText("" + spd1);
	}

	public final void setSpeedText(float spdAvr, float spdMax) {
		boolean isImperial = mUseImperial;

		// Values arrive in m/s and are shown in km/h or mph; the localized format receives the
		// converted value and the unit string.
		spdAvr = spdAvr * 3600 / ( isImperial ? 1609.344f : 1000.0f );
		spdMax = spdMax * 3600 / ( isImperial ? 1609.344f : 1000.0f );
		String speedInfo = String.format(mSpeedFormat, spdAvr, getSpeedUnitString());
		((TextView) mInfoViews[0].state).setText(AndroidCompatHelper.fromHtml(speedInfo));

		speedInfo = String.format(mSpeedFormat, spdMax, getSpeedUnitString());
		((TextView) mInfoViews[1].state).setText(AndroidCompatHelper.fromHtml(speedInfo));
	}

	public final void updateAltitudeLabels(float min, float max) {
		boolean isImperial = mUseImperial;

		// Inputs are metres; imperial divides by 0.3048 to get feet, and min is clamped so it
		// never exceeds max.
		min  /= (isImperial ? 0.3048f : 1.0f);
		max  /= (isImperial ? 0.3048f : 1.0f);
		min   = (min > max ? max : min);

		// Half the span, rounded: 10 to 250 gives d 120, so the labels read 10, 130 and 250.
		int d = (int)((max - min) * 0.5f + 0.5f);

		((TextView)findViewById(R.id.text_altitude0)).setText("" + (int)(min));
		((TextView)findViewById(R.id.text_altitude1)).setText("" + ((int)(min) + d));
		((TextView)findViewById(R.id.text_altitude2)).setText("" + (int)(max));
	}

	/**
	 * Shows gear labels on the shared overlay, scaled by the trip distance when a trip is set,
	 * else by the session distance.
	 */
	public final void showGearTab() {
		GraphView lapView = mGraphViews[5];

		// Integer.MIN_VALUE is 0x80000000, half-transparent black.
		lapView.setColor(Integer.MIN_VALUE);

		lapView.setType(GraphView.GraphType.Line);

		final SessionState gdp = mGraphData;
		float tripDistance = ((gdp != null) ? gdp.distance : 0);

		TripV3 trip = mTrip;

		if (trip != null) {
			tripDistance = trip.mDistance;
		}

		synchronized (mTripGears) {
			drawGearLabels(lapView, mTripGears, tripDistance);
		}
	}

	/**
	 * Only value1 is divided by sampleCount; the other four are copied unchanged, and with no data
	 * the bundle is returned as constructed.
	 */
	public final FloatBundle getAverages() {
		FloatBundle averages = new FloatBundle();

		final SessionState gdp = mGraphData;

		if (gdp != null && gdp.sampleCount > 0) {
			averages.value1 = gdp.endVector.value1 / gdp.sampleCount;
			averages.value2 = gdp.endVector.value2;
			averages.value3 = gdp.endVector.value3;
			averages.value4 = gdp.endVector.value4;
			averages.value5 = gdp.endVector.value5;
		}

		return averages;
	}

	/**
	 * Sets up the speed tab: highlights icon 0, shows only the speed graph, hides gear labels and
	 * fills the captions and values.
	 */
	public final void setSpeedGraph() {
		highlightTab(0);

		setSpeedLabel(View.VISIBLE, 
			ResourceUtil.getColor(getContext(), R.color.blue), 
				getContext().getString(R.string.speed) + " [" + getSpeedUnitString() + "]");
		mGraphViews[1].setVisibility(View.VISIBLE);
		mGraphViews[2].setVisibility(View.INVISIBLE);
		mGraphViews[3].setVisibility(View.INVISIBLE);
		mGraphViews[4].setVisibility(View.INVISIBLE);

		mGearLayout.setVisibility(View.INVISIBLE);

		ShrinkedTextView tv0 = ((ShrinkedTextView)mInfoViews[0].target);

		tv0.setText(R.string.average_speed);
		tv0.shrinkToFit(mTextSize);

		tv0 = ((ShrinkedTextView)mInfoViews[1].target);

		tv0.setText(R.string.max_speed);
		tv0.shrinkToFit(mTextSize);

		float spdAvr = 0;
		float spdMax = 0;

		final SessionState gdp = mGraphData;

		if (gdp != null) {
			FloatBundle averages = getAverages();
			spdAvr = averages.value2;
			spdMax = gdp.startVector.value2;
		}

		final TripV3 trip = mTrip;

		// Saved trip values replace the live ones read just above.
		if (trip != null) {
			spdAvr = trip.mSpeedAvr; 
			spdMax = trip.mSpeedMax;
		}

		setSpeedText(spdAvr, spdMax);
		updateSpeedLabels(spdMax);
	}

	/**
	 * Left box shows the shift count; right box shows the gear as "front - rear" or as the
	 * front/rear ratio, depending on the stored preference.
	 */
	public final void setDi2Text(int shiftCount, int fn, int bn, int chainRingsPattern, int sprocketsPattern, int maxFdGear) {
		String gsText = String.format("<big>%d</big>", shiftCount);
		((TextView) mInfoViews[0].state).setText(AndroidCompatHelper.fromHtml(gsText));

		// A preference value of 0, the default, selects the two-number form; any other value
		// selects the ratio, e.g. 50 and 25 give 2.00.
		final boolean isChainWheelRatio = SettingsStore.INSTANCE.prefs.getInt("di2_gear_information", 0x00000000) == 0x00000000;

		// Both lookups require a valid maxFdGear (above 0, low byte not 0xFF); a pattern whose low
		// 16 bits are all ones leaves the raw number unchanged.
		fn = ((maxFdGear > 0 && ((maxFdGear & 0xFF) != 0xFF)) ?
			((chainRingsPattern & 0xFFFF) != 0xFFFF ? 
				LookupTable.lookupPrimary(chainRingsPattern, fn)
				: fn
			) : fn
		);

		bn = ((maxFdGear > 0 && ((maxFdGear & 0xFF) != 0xFF)) ?
			((sprocketsPattern & 0xFFFF) != 0xFFFF ? 
				LookupTable.lookupSecondary(sprocketsPattern, bn)
				: bn
			) : bn
		);

		// A rear value of 0 or less shows a dash; without a valid maxFdGear only the rear number
		// is shown.
		gsText = (bn > 0) ?
		(
			(maxFdGear > 0 && ((maxFdGear & 0xFF) != 0xFF)) ? 
			(
				isChainWheelRatio ?
				String.format("<big>%d - %d</big>", fn, bn)
				: String.format("<big>%4.2f</big>", fn / (float)bn)
			)
			: String.format("<big>%d</big>", bn)
		)
		: "<big>-</big>";

		((TextView) mInfoViews[1].state).setText(AndroidCompatHelper.fromHtml(gsText));
	}

	/**
	 * Only stores the trip; nothing redraws here, and once it is set refreshGraph returns at once.
	 */
	public void setTrip(TripV3 trip) {
		mTrip = trip;
	}

	/**
	 * Converts metres to km or miles and picks precision by size; the half distance goes to slot 4
	 * and the full distance plus unit to slot 9.
	 */
	public final void setDistanceText(float tripDistance) {
		String digitsDist;
		String digitsDist10;

		boolean isImperial = mUseImperial;

		tripDistance  = tripDistance / (isImperial ? 1609.344f : 1000.0f);

		float tripDistance10 = 0.5f * tripDistance;

		// Example: 12345 m is 12.345 km, shown as 12.3, and half is 6.1725, rounded to 6.17.
		if (tripDistance < 10) {
			digitsDist = String.format("%5.2f", roundTo(2, tripDistance));
			digitsDist10 = String.format("%5.3f", roundTo(3, tripDistance10));
		} else if (tripDistance < 100) {
			digitsDist = String.format("%5.1f", roundTo(1, tripDistance));
			digitsDist10 = String.format("%5.2f", roundTo(2, tripDistance10));
		} else {
			digitsDist = String.format("%d", (int)(tripDistance + 0.5f));
			digitsDist10 = String.format("%5.1f", roundTo(1, tripDistance10));
		}

		if (mDistanceViews[4] != null) {
			mDistanceViews[4].setText(digitsDist10);
		}

		if (mDistanceViews[9] != null) {
			String expressionWithUnit = Utils.newBuilderWith(digitsDist)
			.append(getDistanceUnitString())
			.toString();
			mDistanceViews[9].setText(expressionWithUnit);
		}
	}

	/**
	 * Fills altitude labels, distance and the checked tab's values in that order; with no checked
	 * button the id is -1 and no tab branch runs.
	 */
	public final void updateTabValues() {
		int graphModeIndex = mTabIndex1.getCheckedRadioButtonId();

		mAltitudeHeader1.setText(getContext().getString(R.string.altitude) + " [" + getAltitudeUnitString() + "]");

		float minRange0 = mMinElevation;
		float maxRange0 = mMaxElevation;
		float distance  = 0;

		final SessionState gdp = mGraphData;

		// Session values replace the mMinElevation/mMaxElevation fallback, and the trip distance
		// further below replaces the session distance.
		if (gdp != null) {
			minRange0 = gdp.maxSpeed;
			maxRange0 = gdp.startVector.value1;
			distance  = gdp.distance;	
		}

		mAltitudeRange[0] = minRange0;
		mAltitudeRange[1] = maxRange0;

		roundAltitudeRange(mAltitudeRange);

		minRange0 = mAltitudeRange[0];
		maxRange0 = mAltitudeRange[1];

		updateAltitudeLabels(minRange0, maxRange0);

		TripV3 trip = mTrip;

		if (trip != null) {
			distance = trip.mDistance; 
		}

		setDistanceText(distance);

		if (graphModeIndex == R.id.button_speed) {
			float spdAvr = 0;
			float spdMax = 0;

			if (gdp != null) {
				spdAvr = getAverages().value2;
				spdMax = gdp.startVector.value2;
			}

			if (trip != null) {
				spdAvr = trip.mSpeedAvr;
				spdMax = trip.mSpeedMax;
			}

			setSpeedText(spdAvr, spdMax);
			updateSpeedLabels(spdMax);
		} else if (graphModeIndex == R.id.button_heart_rate) {
			float hrAvr = 0;
			float hrMax = 0;

			if (gdp != null) {
				hrAvr = getAverages().value3;
				hrMax = gdp.startVector.value3;
			}

			if (trip != null) {
				hrAvr = trip.mHeartRateAvr;
				hrMax = trip.mHeartRateMax;
			}

			setHeartRateText(hrAvr, hrMax);
			updateHeartRateLabels(hrMax);
		} else if (graphModeIndex == R.id.button_cadence) {
			float cdAvr = 0;
			float cdMax = 0;

			if (gdp != null) {
				cdAvr = getAverages().value4;
				cdMax = gdp.startVector.value4;
			}

			if (trip != null) {
				cdAvr = trip.mCadenceAvr;
				cdMax = trip.mCadenceMax;
			}

			setCadenceText(cdAvr, cdMax);
			updateCadenceLabels(cdMax);
		} else if (graphModeIndex == R.id.button_power) {
			float pwAvr = 0;
			float pwMax = 0;

			if (gdp != null) {
				pwAvr = getAverages().value5;
				pwMax = gdp.startVector.value5;
			}

			if (trip != null) {
				pwAvr = trip.mPowerAvr;
				pwMax = trip.mPowerMax;
			}

			setPowerText(pwAvr, pwMax);
			updatePowerLabels(pwMax);
		} else if (graphModeIndex == R.id.button_di2) {
			// Byte and short values sign-extend when passed as int, so an all-ones byte arrives as
			// -1 and fails the above-0 test in setDi2Text.
			byte maxFdGear = 0;
			short chainRingsPattern = 0;
			short sprocketsPattern = 0;
			int shiftCount = 0;
			byte fnAvr = 0;
			byte bnAvr = 0;

			if (gdp != null) {
				maxFdGear         = gdp.di2MaxFdGear;
				chainRingsPattern = gdp.di2ChainRingsPattern;
				sprocketsPattern  = gdp.di2SprocketsPattern;
				shiftCount        = gdp.di2GearShiftCount;
				fnAvr             = gdp.di2MajorityFdGear;
				bnAvr             = gdp.di2MajorityRdGear;
			}

			if (trip != null) {
				maxFdGear         = trip.mDi2MaxFdGear;
				chainRingsPattern = trip.mDi2ChainRingsPattern;
				sprocketsPattern  = trip.mDi2SprocketsPattern;

				shiftCount = trip.mDi2GearShiftCount;
				fnAvr      = trip.mDi2MajorityFdGear;
				bnAvr      = trip.mDi2MajorityRdGear;
			}

			setDi2Text(shiftCount, fnAvr, bnAvr, chainRingsPattern, sprocketsPattern, maxFdGear);
		}
	}

	/**
	 * Live-update entry point; it skips both saved trips and paused views, so mTrip graphs are
	 * never redrawn here.
	 */
	public static void refreshGraph(TripGraphView view) {
		if (view.mTrip != null) return;

		if (view.mPaused) return;

		GraphView graph0 = view.mGraphViews[0];

		// The altitude graph is drawn on every refresh as a half-transparent green filled area,
		// behind whichever tab is selected.
		graph0.setColor(0x8000FF00);
		graph0.setType(GraphView.GraphType.Height);

		view.drawGraph(graph0, 0);

		int graphModeIndex = view.mTabIndex1.getCheckedRadioButtonId();

		if (graphModeIndex == R.id.button_speed) {
			GraphView graph1 = view.mGraphViews[1];

			graph1.setColor(0xFF0000FF);
			graph1.setType(GraphView.GraphType.Line);

			view.drawGraph(graph1, 1);

		} else if (graphModeIndex == R.id.button_heart_rate) {
			GraphView graph2 = view.mGraphViews[2];

			graph2.setColor(0xFFFF0000);
			graph2.setType(GraphView.GraphType.Line);
			view.drawGraph(graph2, 2);
		} else if (graphModeIndex == R.id.button_cadence) {
			GraphView graph3 = view.mGraphViews[3];

			graph3.setColor(0xFF009900);
			graph3.setType(GraphView.GraphType.Line);

			view.drawGraph(graph3, 3);
		} else if (graphModeIndex == R.id.button_power) {
			GraphView graph4 = view.mGraphViews[4];

			graph4.setColor(0xFFF05020);
			graph4.setType(GraphView.GraphType.Line);

			view.drawGraph(graph4, 4);
		} else if (graphModeIndex == R.id.button_di2) {
			view.showGearTab();
		}

		// Lap lines and labels are redrawn after the tab graph on every refresh, followed by the
		// text values.
		view.drawLaps();
		view.updateTabValues();
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext();

		// The initial check happens before the listener is attached, so it does not trigger the
		// listener; setSpeedGraph and updateTabValues fill the first view directly.
		mTabIndex1.check(R.id.button_speed);
		setSpeedGraph();
		updateTabValues();

		mTabIndex1.setOnCheckedChangeListener(new OptionCheckListener(this, 12));

		// Local broadcast actions this view reacts to through mDispatchReceiver while attached.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_PACKET_MILESTONE");
		filter.addAction("ACTION_PACKET_ASH_GRAPHS");
		filter.addAction("ACTION_PACKET_LAPS");
		filter.addAction("ACTION_PACKET_GEARS");
		filter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
		filter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
		filter.addAction("ACTION_UNITS_CHANGED");
		filter.addAction("ACTION_ACTIVITY_START");
		filter.addAction("ACTION_ACTIVITY_STOP");
		AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(mDispatchReceiver, filter);
	}

	@Override
	public final void onDetachedFromWindow() {
		// Mirrors onAttachedToWindow: the receiver and tab listener are removed so no callbacks
		// reach a detached view.
		AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(mDispatchReceiver);
		((RadioGroup) findViewById(R.id.group_tab)).setOnCheckedChangeListener(null);
		getContext();
		super.onDetachedFromWindow();
	}

	/**
	 * Speed unit text follows mUseImperial: mph or km/h.
	 */
	private String getSpeedUnitString() {
		return getResources().getString(mUseImperial ? R.string.mph: R.string.kmh);
	}

	/**
	 * Altitude unit text: feet or metres.
	 */
	private String getAltitudeUnitString() {
		return getResources().getString(mUseImperial ? R.string.feet: R.string.m);
	}

	/**
	 * Distance unit text: miles or kilometres.
	 */
	private String getDistanceUnitString() {
		return getResources().getString(mUseImperial ? R.string.mile: R.string.km);
	}
}

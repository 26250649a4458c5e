/*
 * Typed reads and writes over a SharedPreferences instance for ride settings: auto-lap, countdown,
 * target altitude, units, three preset locations and a destination list. Getters supply defaults
 * when a key is absent. Location values use NaN to mean unset, which getAutoLapMark and
 * getPresetMarks test before building a LocationMark. The activity field supplies localized
 * strings and the context for the units broadcast, so it and prefs must be set before the methods
 * that use them. Destinations are stored as a string set whose entries carry their list index, and
 * fromStringSet restores that order.
 */
package app.trip2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import app.broadcast.AndroidCompatHelper;
import app.intent.Utils;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.LocationMark;
import com.fenmeno.cycling.type.TargetAltitude;
import com.google.android.gms.maps.model.LatLng;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public final class SettingsStore
{
	/**
	 * Splits "index:payload" entries at the first colon; base64 text contains no colon, so the
	 * payload comes through whole.
	 */
	public static final MessageFormat PAIR_FORMAT = new MessageFormat ("{0}:{1}");
	
	// Each destination is stored as "index:base64" so the order survives the unordered set.
	public static HashSet toStringSet (ArrayList list)
	{
		HashSet set = new HashSet ();
		
		for (int index = 0; index < list.size (); index ++)
		{
			Destination destination = (Destination) list.get (index);
			
			// A two-destination list gives entries starting "0:" and "1:", each followed by the
			// base64 of that destination's bytes, and NO_WRAP keeps each entry on one line.
			set.add (String.format (Locale.US, "%d:%s", index, Base64.encodeToString (Destination.toBytes (destination), Base64.NO_WRAP)));
		}
		
		return set;
	}
	
	public static ArrayList fromStringSet (HashSet set)
	{
		// Stored indices are expected to run from 0 to size minus 1 with no gaps, as toStringSet
		// writes them.
		String [] pairs = new String [set.size ()];
		Iterator iterator = set.iterator ();
		
		for (int index = 0; iterator.hasNext (); index ++)
		{
			String value = (String) iterator.next ();
			int offset = -1;
			
			try
			{
				Object [] values = (Object []) PAIR_FORMAT.parse (value);
				// A value with no colon fails to parse and keeps offset -1 with its whole text as
				// the payload.
				offset = Integer.parseInt ((String) (values [0]));
				value = (String) (values [1]);
			}
			catch (ParseException exception) {}
			// Entries without an index keep their iteration position.
			if (offset < 0)
			{
				pairs [index] = value;
			}
			else
			{
				pairs [offset] = value;
			}
		}
		
		ArrayList destinations = new ArrayList ();
		
		for (int index = 0; index < pairs.length; index ++)
		{
			// Slots are decoded in index order: the set {"1:B", "0:A"} fills pairs as [A, B] and
			// yields destinations in that order.
			destinations.add (Destination.fromBytes (Base64.decode (pairs [index], Base64.NO_WRAP)));
		}
		
		return destinations;
	}
	
	public static final SettingsStore INSTANCE = new SettingsStore ();
	
	/**
	 * Source of localized strings for labels and default preset names, and the context for the
	 * units-changed broadcast.
	 */
	public MainActivity activity;
	/**
	 * Backing store that every instance method reads or writes; nothing in this class assigns it.
	 */
	public SharedPreferences prefs;
	
	public ArrayList getPresetMarks
	()
	{
		ArrayList marks = new ArrayList ();
		// When preset_availability is false or unset, an empty list is returned.
		boolean availability = prefs.getBoolean ("preset_availability", false);
		
		if (availability)
		{
			RideMetrics [] presets = getPresets ();
			
			for (int index = 0; index < 3; index ++)
			{
				RideMetrics preset = presets [index];
				
				// Only presets with both coordinates set become marks; here minValue holds the
				// latitude and maxValue the longitude.
				if (! Double.isNaN ((double) (preset.minValue))
					&& ! Double.isNaN ((double) (preset.maxValue)))
				{
					LocationMark mark = new LocationMark ();
					
					mark.name = preset.label;
					mark.latitude = preset.minValue;
					mark.longitude = preset.maxValue;
					// Units value 1 means miles and feet.
					mark.altitude = (getUnits () == 1) ? (preset.last * 0.3048f) : preset.first;
					// The mark altitude is in metres: with units 1 a stored feet value of 1000
					// gives 304.8, and any other units value uses the metre value as stored.
					marks.add (mark);
				}
			}
		}
		
		return marks;
	}
	
	public AutoLap getAutoLap
	()
	{
		AutoLap autoLap = new AutoLap ();
		
		autoLap.enabled = prefs.getBoolean ("auto_lap_availability", false);
		autoLap.mode = prefs.getInt ("auto_lap_type", 0);
		autoLap.distance = getAutoLapDistance ();
		autoLap.time = getAutoLapTime ();
		// Latitude and longitude stay NaN when no lap location has been saved.
		LatLng location = getAutoLapLocation ();
		
		autoLap.latitude = location.latitude;
		autoLap.longitude = location.longitude;
		
		return autoLap;
	}
	
	public int getAutoLapDistance
	()
	{
		return prefs.getInt ("auto_lap_distance", 1);
	}
	
	public LatLng getAutoLapLocation
	()
	{
		float latitude = prefs.getFloat ("auto_lap_latitude", Float.NaN);
		float longitude = prefs.getFloat ("auto_lap_longitude", Float.NaN);
		
		// A key missing from prefs yields NaN here, which getAutoLap passes through and
		// getAutoLapMark treats as no mark.
		return new LatLng(Float.isNaN (latitude) ? Double.NaN : latitude,
			Float.isNaN (longitude) ? Double.NaN : longitude);
	}
	
	public LocationMark getAutoLapMark
	()
	{
		// Returns null unless both coordinates are set, and the mark's altitude is not assigned.
		LocationMark mark = null;
		LatLng location = getAutoLapLocation ();
		
		if (! Double.isNaN (location.latitude)
			&& ! Double.isNaN (location.longitude))
		{
			mark = new LocationMark ();
			
			mark.name = "lap";
			mark.latitude = location.latitude;
			mark.longitude = location.longitude;
		}
		
		return mark;
	}
	
	public String getAutoLapLabel
	()
	{
		int type = prefs.getInt ("auto_lap_type", 0);
		// Types other than 0, 1 and 2 give an empty label.
		String label = "";
		
		if (type == 0)
		{
			// Units 1 picks the mile string and any other value, including the default -1, picks
			// km; a distance of 5 becomes "5" followed by that string.
			String units = activity.getString ((getUnits () == 1) ? R.string.mile : R.string.km);
			String distance = String.format ("%d%s", getAutoLapDistance (), units);
			
			label = Utils.concat3 (activity.getString (R.string.distance), activity.getString (R.string.colon), distance);
		}
		else if (type == 1)
		{
			// The time is stored as hours * 100 + minutes.
			int time = getAutoLapTime ();
			// For example, a stored 130 passes 1 and 30 to the hour_min format.
			String format = activity.getString (R.string.hour_min, time / 100, time % 100);
			
			label = Utils.concat3 (activity.getString (R.string.time), activity.getString (R.string.colon), format);
		}
		else if (type == 2)
		{
			label = activity.getString (R.string.map);
		}
		
		return label;
	}
	
	public int getAutoLapTime
	()
	{
		return prefs.getInt ("auto_lap_time", 1);
	}
	
	public Countdown getCountdown
	()
	{
		Countdown countdown = new Countdown ();
		
		countdown.enabled = prefs.getBoolean ("countdown_availability", false);
		int type = prefs.getInt ("countdown_type", 0);
		
		// Types outside 0 and 1 fall back to 0, so a stored 5 gives mode 0.
		countdown.mode = (type < 0 || type > 1) ? 0 : type;
		countdown.distance = getCountdownDistance ();
		countdown.time = prefs.getInt ("countdown_time", 1);
		countdown.altitude = getCountdownAltitude ();
		
		return countdown;
	}
	
	public int getCountdownAltitude
	()
	{
		return prefs.getInt ("countdown_altitude", 1000);
	}
	
	public int getCountdownDistance
	()
	{
		return prefs.getInt ("countdown_distance", 1);
	}
	
	public ArrayList getDestinations
	()
	{
		// An absent key gives an empty set and therefore an empty list.
		return fromStringSet ((HashSet) (prefs.getStringSet ("destination_for_gps200", new HashSet<String> ())));
	}
	
	public RideMetrics [] getPresets
	()
	{
		// There are always three presets. Unset coordinates are NaN, zoom defaults to 15 and metre
		// altitude to 0. The feet altitude falls back to the metre value read just before it, so
		// that read must come first.
		RideMetrics [] presets = new RideMetrics [3];
		
		presets [0] = new RideMetrics ();
		presets [0].label = prefs.getString ("preset1_name", activity.getString (R.string.home1));
		presets [0].minValue = prefs.getFloat ("preset1_latitude", Float.NaN);
		presets [0].maxValue = prefs.getFloat ("preset1_longitude", Float.NaN);
		presets [0].average = prefs.getFloat ("preset1_zoom", 15.0f);
		presets [0].first = prefs.getFloat ("preset1_altitude", 0.0f);
		presets [0].last = prefs.getFloat ("preset1_altitude_feet", presets [0].first);
		presets [1] = new RideMetrics ();
		presets [1].label = prefs.getString ("preset2_name", activity.getString (R.string.home2));
		presets [1].minValue = prefs.getFloat ("preset2_latitude", Float.NaN);
		presets [1].maxValue = prefs.getFloat ("preset2_longitude", Float.NaN);
		presets [1].average = prefs.getFloat ("preset2_zoom", 15.0f);
		presets [1].first = prefs.getFloat ("preset2_altitude", 0.0f);
		presets [1].last = prefs.getFloat ("preset2_altitude_feet", presets [1].first);
		presets [2] = new RideMetrics ();
		presets [2].label = prefs.getString ("preset3_name", activity.getString (R.string.home3));
		presets [2].minValue = prefs.getFloat ("preset3_latitude", Float.NaN);
		presets [2].maxValue = prefs.getFloat ("preset3_longitude", Float.NaN);
		presets [2].average = prefs.getFloat ("preset3_zoom", 15.0f);
		presets [2].first = prefs.getFloat ("preset3_altitude", 0.0f);
		presets [2].last = prefs.getFloat ("preset3_altitude_feet", presets [2].first);
		
		return presets;
	}
	
	public TargetAltitude getTargetAltitude
	()
	{
		TargetAltitude targetAltitude = new TargetAltitude ();
		
		targetAltitude.enabled = prefs.getBoolean ("target_altitude_availability", false);
		targetAltitude.altitude = getTargetAltitudeValue ();
		
		return targetAltitude;
	}
	
	public int getTargetAltitudeValue
	()
	{
		return prefs.getInt ("target_altitude", 100);
	}
	
	public int getUnits
	()
	{
		// -1 means no units chosen yet, and only 1 is treated as miles and feet in this class.
		return prefs.getInt ("units", -1);
	}
	
	public void savePresets
	(RideMetrics [] presets)
	{
		// Writes all three presets through one editor and commits them together, so presets needs
		// at least three entries.
		SharedPreferences.Editor editor = prefs.edit ();
		
		editor.putString ("preset1_name", presets [0].label);
		editor.putFloat ("preset1_latitude", presets [0].minValue);
		editor.putFloat ("preset1_longitude", presets [0].maxValue);
		editor.putFloat ("preset1_zoom", presets [0].average);
		editor.putFloat ("preset1_altitude", presets [0].first);
		editor.putFloat ("preset1_altitude_feet", presets [0].last);
		editor.putString ("preset2_name", presets [1].label);
		editor.putFloat ("preset2_latitude", presets [1].minValue);
		editor.putFloat ("preset2_longitude", presets [1].maxValue);
		editor.putFloat ("preset2_zoom", presets [1].average);
		editor.putFloat ("preset2_altitude", presets [1].first);
		editor.putFloat ("preset2_altitude_feet", presets [1].last);
		editor.putString ("preset3_name", presets [2].label);
		editor.putFloat ("preset3_latitude", presets [2].minValue);
		editor.putFloat ("preset3_longitude", presets [2].maxValue);
		editor.putFloat ("preset3_zoom", presets [2].average);
		editor.putFloat ("preset3_altitude", presets [2].first);
		editor.putFloat ("preset3_altitude_feet", presets [2].last);
		editor.commit ();
	}
	
	public void setUnits
	(int units)
	{
		SharedPreferences.Editor editor = prefs.edit ();
		
		editor.putInt ("units", units);
		// The value is committed before the broadcast, so receivers that read prefs see the new
		// units.
		editor.commit ();
		
		Intent intent = new Intent ("ACTION_UNITS_CHANGED");
		
		// The extra is true only for units 1.
		intent.putExtra ("mileAndFeet", units == 1);
		AndroidCompatHelper.getLocalBroadcaster (activity).sendBroadcast (intent);
	}
}

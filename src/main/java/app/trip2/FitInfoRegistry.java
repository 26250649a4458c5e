/*
 * Shared registry of FitInformation entries; each lookup scans the list while holding the list's
 * own lock.
 */
package app.trip2;

import com.fenmeno.cycling.type.FitInformation;

import java.util.ArrayList;
import java.util.Iterator;

public final class FitInfoRegistry {

	public static final FitInfoRegistry instance = new FitInfoRegistry();

	public final ArrayList entries = new ArrayList();

	public FitInformation findByStartTime(long startTime) {

		synchronized (entries) {

			Iterator iterator = entries.iterator();

			while (iterator.hasNext()) {

				FitInformation entry = (FitInformation) iterator.next();

				// Returns the first entry with an equal start time, or null when none match.
				if (entry.startTime == startTime) {
					return entry;
				}
			}
		}

		return null;
	}
}

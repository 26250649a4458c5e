package app.compat;

import android.bluetooth.le.ScanSettings;

/**
 * Scan settings that only newer platforms offer, applied apart so that older ones never load
 * them: weak advertisements count as matches.
 */
public final class ScanSettingsCompat {
    private ScanSettingsCompat() {
    }

    public static void apply(ScanSettings.Builder builder) {
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
    }
}

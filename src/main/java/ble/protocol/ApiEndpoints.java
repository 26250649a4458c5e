package ble.protocol;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.DivisionTable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The addresses of the web services the app talks to, and the resource tables of the settings
 * pages. The code gives no address: they are read from the settings file api-endpoints.properties
 * beside this class (or the file that the system property "cycling.endpoints" names), which points
 * them at this machine.
 */
public final class ApiEndpoints {

    private static final Properties settings = load();

    public static final String apiBase = get("apiBase");
    public static final String stravaApiUrl = get("stravaApiUrl");
    public static final String stravaBase = get("stravaBase");
    public static final String stravaCallbackUrl = get("stravaCallbackUrl");
    public static final String athleteUrl = get("athleteUrl");
    public static final String trainingPeaksBase = get("trainingPeaksBase");
    public static final String trainingPeaksCallback = get("trainingPeaksCallback");
    public static final String TRAINING_PEAKS_URL = get("TRAINING_PEAKS_URL");
    public static final String TRAINING_PEAKS_SOAP_ACTION = get("TRAINING_PEAKS_SOAP_ACTION");
    public static final String TRAINING_PEAKS_AUTH_METHOD = get("TRAINING_PEAKS_AUTH_METHOD");
    public static final String TRAINING_PEAKS_API_ROOT = get("TRAINING_PEAKS_API_ROOT");
    public static final String CALLBACK_URL = get("CALLBACK_URL");
    public static final String C = get("C");
    public static final String D = get("D");
    public static final String syncFitUrl = get("syncFitUrl");
    public static final String alternateSyncFitUrl = get("alternateSyncFitUrl");
    public static final String syncFitTripUrl = get("syncFitTripUrl");
    public static final String alternateSyncFitBase = get("alternateSyncFitBase");
    public static final String fitKeyUrl = get("fitKeyUrl");
    public static final String fitUploadUrl = get("fitUploadUrl");
    public static final String sandboxBaseUrl = get("sandboxBaseUrl");
    public static final String SYNC_UPLOAD_URL = get("SYNC_UPLOAD_URL");
    public static final String SYNC_ALTERNATE_ROOT = get("SYNC_ALTERNATE_ROOT");
    public static final String ATLAS_LOGIN_URL = get("ATLAS_LOGIN_URL");
    public static final String ATLAS_TEST_LOGIN_URL = get("ATLAS_TEST_LOGIN_URL");
    public static final String privacyUrl = get("privacyUrl");
    public static final String cognitoPoolId = get("cognitoPoolId");
    public static final String cognitoEndpoint = get("cognitoEndpoint");
    public static final String snsEndpoint = get("snsEndpoint");
    /** Google Drive's root URL; the library's own where the settings give none. */
    public static final String driveRootUrl = settings.getProperty("driveRootUrl", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);

    /**
     * Code points a name sent to the computer may not hold (tab, line feed, carriage return),
     * sorted.
     */
    public static final int[] blockedCodePoints = {0x09, 0x0A, 0x0D};

    /** Cell backgrounds of the division layout previews, by layout and cell. */
    public static final int[][] cellBackgrounds = DivisionTable.GpsLevels.NORMAL_CELLS;
    public static final int[] upperCellBackgrounds = DivisionTable.GpsLevels.PA400B_UPPER_CELLS;
    public static final int[] middleCellBackgrounds = DivisionTable.GpsLevels.PA400B_MIDDLE_CELLS;
    public static final int[] lowerCellBackgrounds = DivisionTable.GpsLevels.PA400B_LOWER_CELLS;

    /**
     * Names of the display and lap functions, by function code (FunctionListView's button
     * positions: 1-34 and 40-54 on screens, 27-39 on lap screens; 0 is none).
     */
    public static final int[] fullFunctionNames = {
        R.string.function_list_di2switch_none, R.string.function_list_speed, R.string.max_speed,
        R.string.function_list_avr_speed, R.string.function_list_distance, R.string.function_list_odo,
        R.string.function_list_elapsed_time, R.string.function_list_trip_time, R.string.function_list_clock,
        R.string.function_list_date, R.string.function_list_cadence, R.string.function_list_max_cadence,
        R.string.function_list_avr_cadence, R.string.function_list_heart_rate, R.string.max_heart_rate,
        R.string.function_list_avr_heart_rate, R.string.power, R.string.function_list_max_power,
        R.string.function_list_avr_power, R.string.function_list_custom_avr_power, R.string.function_list_calorie,
        R.string.altitude, R.string.function_list_asc_altitude, R.string.function_list_total_asc_altitude,
        R.string.function_list_slope_angle, R.string.function_list_max_slope_angle, R.string.function_list_avr_slope_angle,
        R.string.function_list_lap_timer, R.string.function_list_split_time, R.string.function_list_lap_distance,
        R.string.function_list_lap_avr_speed, R.string.function_list_lap_avr_cadence, R.string.function_list_lap_avr_heart_rate,
        R.string.function_list_lap_avr_power, R.string.function_list_lap_avr_slope_angle, R.string.function_list_lap_max_speed,
        R.string.function_list_lap_max_cadence, R.string.function_list_lap_max_heart_rate, R.string.function_list_lap_max_power,
        R.string.function_list_lap_max_slope_angle, R.string.function_list_cd_distance, R.string.function_list_cd_time,
        R.string.function_list_power_balance, R.string.function_list_lap_number, R.string.function_list_cd_altitude,
        R.string.function_list_remain_altitude, R.string.function_list_navigation_distance, R.string.function_list_normalized_power,
        R.string.function_list_training_stress_score, R.string.function_list_intensity_factor, R.string.function_list_di2_information,
        R.string.function_list_manual_moving_time, R.string.function_list_manual_average_speed, R.string.function_list_temperature,
        R.string.function_list_memory_used,
    };
    public static final int[] itemNames = fullFunctionNames;
    public static final int[] shortFunctionNames = fullFunctionNames;

    private static Properties load() {
        Properties properties = new Properties();
        String path = System.getProperty("cycling.endpoints");
        try (InputStream in = path != null ? new FileInputStream(path)
                : ApiEndpoints.class.getResourceAsStream("api-endpoints.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

    private static String get(String key) {
        return settings.getProperty(key);
    }
}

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
    public static final String firmwareBase = get("firmwareBase");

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
     * Names of the data items, by the item code of DivisionTable.Data.Item (0 is no item). Items
     * with no name of their own among the strings (calories, gradient, vertical speed) show "None".
     */
    public static final int[] itemNames = {
        R.string.function_list_di2switch_none,
        R.string.speed, R.string.average_speed, R.string.max_speed,
        R.string.distance, R.string.distance, R.string.odometer,
        R.string.time, R.string.clock, R.string.function_list_di2switch_none,
        R.string.heart_rate, R.string.average_heart_rate, R.string.max_heart_rate,
        R.string.cadence, R.string.average_cadence, R.string.maximum_cadence,
        R.string.power, R.string.average_power, R.string.maximum_power, R.string.avr_power_x,
        R.string.altitude, R.string.altitude, R.string.altitude,
        R.string.altitude_gain, R.string.altitude_gain,
        R.string.function_list_di2switch_none, R.string.function_list_di2switch_none,
        R.string.time, R.string.distance, R.string.average_speed,
    };

    /** Names of the lap screen functions, by position. */
    public static final int[] fullFunctionNames = {
        R.string.function_list_speed, R.string.function_list_distance,
        R.string.function_list_elapsed_time, R.string.function_list_clock,
        R.string.function_list_cadence, R.string.function_list_heart_rate,
        R.string.function_list_odo, R.string.function_list_temperature,
    };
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

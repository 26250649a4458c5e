/*
 * Reconciles stored sensors with a new list. Each obsolete sensor is deleted by name, then each
 * current sensor is saved into the shared SensorStore2 under its name, formatted id and type code.
 * After all saves the store is refreshed, and a ListSyncTask built from its accessory sensors and
 * sensor sets goes to the service binding. Last, the given SensorStore is asked to refresh with
 * false. The class also holds public constant byte tables that are not read here.
 */
package app.cycling.callback;

import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.broadcast.ServiceBinding;
import app.trip2.ListSyncTask;

import com.fenmeno.cycling.type.Sensor;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SensorUploader {

    public static final int defaultFlag = 0;
    public static final byte[] seed = {44, 46, -5, -47, 0, -7, 42, 29, -52, 35, 116, -99, -127, -123, 85, -65, 78, -91, 123, -64, 127, 11, -31, -85, 43, -45, 53, -111, -96, -74, -122, 3};
    public static final byte[] tag7 = {-50, -106, -44, -65, -26, -66, -20, -128, -49, -95, -8, -127, -52, -97, -82, -3, -100, -53, -5, -127, -56, -78, -13, -64, -107, -89, -109, -82};
    public static final byte[] tag8 = {-21, -94, -40, -71, -22, -109, -46, -98, -25, -107, -39, -114, -66, -60, -117, -39, -106, -40, -87, -50, -1, -96, -105, -27, -100, -23, -66, -15, -100, -18, -115, -76, -60, -122, -65, -21, -125, -25, -86};
    public static final byte[] tag10 = {-110, -95, -105};
    public static final byte[] tag11 = {-55, -84, -98, -82, -98, -4, -98, -4, -51, -12, -64, -14, -54, -4, -60, -90, -108, -90, -64, -16, -110, -96, -107, -10, -108, -14, -57, -9, -63, -8, -55, -85, -102, -5, -51, -11, -62, -95, -103, -88};
    public static final byte[] tag12 = {-55, -88, -36, -71, -64, -91, -58, -65, -36, -80, -39, -73, -48, -79, -33, -69, -55, -90, -49, -85};
    public static final byte[] tag13 = {-27, -122, -13, -68, -20, -124, -25, -113, -54, -93, -109, -30, -38, -29, -109, -60, -111, -3, -118, -78, -47, -25, -95, -8, -67, -11, -112, -92, -25,  -67, -56, -81, -27, -97, -10, -116, -25, -124, -19, -102, -11, -59};
    public static final byte[] tag14 = {-101, -20, -108, -64, -14, -66, -40, -117, -70, -49, -116, -75, -39, -107, -1, -112, -22, -81, -33, -90, -13, -80, -44, -109, -94};
    public static final byte[] tag15 = {-30, -45, -122, -76, -37, -85, -32, -87, -57, -76, -7, -51, -104, -13, -71, -3, -105, -43, -65, -53, -7, -51, -125, -11, -76, -47, -89, -23, -34, -23, -101, -85, -46, -97, -15, -119, -6, -101, -12, -91, -55, -8, -103, -61, -127, -58, -10, -98, -56, -97};


    public static void uploadSensors(ServiceBinding binding, SensorStore sensorStore, ArrayList sensors, ArrayList obsolete) {
        // Both lists are raw ArrayLists and every element is cast to Sensor, so a non-Sensor
        // element throws ClassCastException.
        Iterator<Sensor> i = obsolete.iterator();
        while (i.hasNext()) {
            final Sensor item = (Sensor) i.next();
            // Deletes run before any save, so all removals are done before the store is filled and
            // refreshed.
            SensorStore.deleteDevice(item.name);
        }

        SensorStore2 store = SensorStore2.INSTANCE;
        Iterator<Sensor> it2 = sensors.iterator();
        while (it2.hasNext()) {
            final Sensor item2 = (Sensor) it2.next();
            SensorStore2.formatSensorId(item2);
            // Each sensor is saved under its name, together with its formatted id, its type code
            // and the Sensor object itself.
            store.saveSensor(item2.name, SensorStore2.formatSensorId(item2), SensorStore2.getTypeCode(item2), item2);
        }

        // Runs after all saves and before accessorySensors and sensorSets are read into the
        // ListSyncTask.
        store.refresh();
        // The task is built right after refresh, so it carries the store's lists as they stand
        // once every save is done.
        binding.runWhenBound(new ListSyncTask(store.accessorySensors, store.sensorSets, 1));
        sensorStore.requestRefresh(false);
    }
}

/*
 * Declares the calls a client makes through Android binder on a cycling service: ride and logging
 * control, device actions, and many settings. Every method declares RemoteException, and
 * getElapsedTime is the only one that returns a value. Settings can be pushed one object at a time
 * through the apply and set methods, or together through applyAllSettings. List, ArrayList and Map
 * parameters are raw types, so the compiler checks neither element types nor key and value types,
 * and callers and the implementation must agree on them. Because it extends IInterface, each
 * implementation also supplies asBinder.
 */
package app.broadcast;

import android.os.IInterface;
import android.os.RemoteException;

import com.fenmeno.cycling.debug.type.DebugParams;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.TargetAltitude;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface CyclingService extends IInterface {
    /**
     * Carries in one call the same types that applyComputerSetting, applyComputerSetting2,
     * applyExternalDisplay, applyLapScreen, applyScreen and setWaypoints each take alone, plus an
     * int.
     */
    void applyAllSettings(ComputerSetting computerSetting,
                          ComputerSetting2 computerSetting2,
                          ExternalDisplaySetting externalDisplaySetting,
                          ScreenSetting screenSetting,
                          LapScreenSetting lapScreenSetting,
                          Waypoints waypoints,
                          int value) throws RemoteException;

    void applyComputerSetting(ComputerSetting computerSetting) throws RemoteException;

    void applyComputerSetting2(ComputerSetting2 computerSetting2) throws RemoteException;

    void applyExternalDisplay(ExternalDisplaySetting externalDisplaySetting) throws RemoteException;

    void applyLapScreen(LapScreenSetting lapScreenSetting) throws RemoteException;

    void applyScreen(ScreenSetting screenSetting) throws RemoteException;

    void clearAlarms() throws RemoteException;

    void clearLaps() throws RemoteException;

    void disconnect() throws RemoteException;

    void finishRide() throws RemoteException;

    void flushData() throws RemoteException;

    /**
     * This is the only call here with a result, and the long comes back from the implementation,
     * across processes when the service runs in another one.
     */
    long getElapsedTime() throws RemoteException;

    void pauseCountdown() throws RemoteException;

    void pauseRide() throws RemoteException;

    void reboot() throws RemoteException;

    void refreshData() throws RemoteException;

    void resetAll() throws RemoteException;

    void resetCounters() throws RemoteException;

    void resetDevice() throws RemoteException;

    void resetTrip() throws RemoteException;

    void resumeRide() throws RemoteException;

    void sendCommand(String command) throws RemoteException;

    /**
     * setCredentials has the same two-String signature, and swapping first and second compiles
     * without complaint in either method.
     */
    void setAccount(String first, String second) throws RemoteException;

    /**
     * items is a raw ArrayList, like the lists of setAlerts, setCourse, setDataList, setFileList
     * and setRoutes, so any element type compiles.
     */
    void setAlarms(boolean enabled, int value, ArrayList items) throws RemoteException;

    void setAlerts(ArrayList items) throws RemoteException;

    void setAutoLap(AutoLap autoLap) throws RemoteException;

    void setAutoStart(boolean enabled) throws RemoteException;

    void setAutoUpload(boolean enabled) throws RemoteException;

    void setBacklight(boolean enabled) throws RemoteException;

    void setBrightness(int value) throws RemoteException;

    void setCountdown(Countdown countdown) throws RemoteException;

    void setCourse(ArrayList items) throws RemoteException;

    void setCredentials(String first, String second) throws RemoteException;

    void setDataList(ArrayList items) throws RemoteException;

    void setDebugMode(boolean enabled) throws RemoteException;

    void setDebugParams(DebugParams debugParams) throws RemoteException;

    void setDeviceName(String name) throws RemoteException;

    void setDisplayFlags(boolean first, boolean second) throws RemoteException;

    void setEnabledFor(String key, boolean enabled) throws RemoteException;

    void setExport(String key, boolean enabled) throws RemoteException;

    void setFeature(String key, boolean enabled) throws RemoteException;

    void setFileList(ArrayList items) throws RemoteException;

    void setFlags(boolean first, boolean second) throws RemoteException;

    void setFrequency(int value) throws RemoteException;

    void setGps(boolean enabled) throws RemoteException;

    void setIndex(int value) throws RemoteException;

    void setInterval(int value) throws RemoteException;

    void setKeyValue(String key, String value) throws RemoteException;

    void setLabel(String label) throws RemoteException;

    void setLanguage(String language) throws RemoteException;

    /**
     * Pairs an index with a raw List; setWaypointPages likewise takes an index with two Lists, and
     * setNameAt takes an index with a name.
     */
    void setLapList(int index, List items) throws RemoteException;

    void setLight(boolean enabled) throws RemoteException;

    void setLocked(boolean enabled) throws RemoteException;

    void setMode(int value) throws RemoteException;

    void setName(String name) throws RemoteException;

    void setNameAt(int index, String name) throws RemoteException;

    void setNightMode(boolean enabled) throws RemoteException;

    void setNotifications(Notifications notifications) throws RemoteException;

    void setOption(String key, boolean enabled) throws RemoteException;

    void setPage(int value) throws RemoteException;

    void setPowerSave(boolean enabled) throws RemoteException;

    void setRecording(boolean enabled) throws RemoteException;

    /**
     * The two booleans are named only first and second, so callers must keep their order;
     * setTrackFiles takes the same name and list with a single boolean.
     */
    void setRouteFiles(String name, ArrayList items, boolean first, boolean second) throws RemoteException;

    void setRoutes(ArrayList items) throws RemoteException;

    void setSensors(List items) throws RemoteException;

    void setServerUrl(String url) throws RemoteException;

    /**
     * settings is a raw Map, so neither key nor value type is checked at compile time.
     */
    void setSettingsMap(Map settings) throws RemoteException;

    void setSound(boolean enabled) throws RemoteException;

    void setStartTime(long time) throws RemoteException;

    void setTargetAltitude(TargetAltitude targetAltitude) throws RemoteException;

    void setTrackFiles(String name, ArrayList items, boolean enabled) throws RemoteException;

    void setUnitMetric(boolean enabled) throws RemoteException;

    void setVibration(boolean enabled) throws RemoteException;

    void setVolume(int value) throws RemoteException;

    void setWaypointPages(int index, List first, List second) throws RemoteException;

    void setWaypoints(Waypoints waypoints) throws RemoteException;

    void setWakeLock(boolean enabled) throws RemoteException;

    void startLogging() throws RemoteException;

    void startRide() throws RemoteException;

    void stopLogging() throws RemoteException;

    void stopRide() throws RemoteException;

    void updateFirmware() throws RemoteException;
}

/*
 * Holds two lists until the cycling service is bound, then hands them to setWaypointPages along
 * with the units from SettingsStore. The units are read when the task runs, not when it is built.
 * Every kind makes the same call; DeviceSettingsManager.sendLists uses kind 1.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

import java.util.ArrayList;

public final class ListSyncTask implements ServiceCallback {
    public final int kind;
    public final ArrayList firstList;
    public final ArrayList secondList;

    public ListSyncTask(ArrayList list1, ArrayList list2, int kind) {
        this.kind = kind;
        this.firstList = list1;
        this.secondList = list2;
    }

    @Override
    public final void onServiceReady(CyclingService service) throws RemoteException {
        switch (kind) {
            case 0:
                service.setWaypointPages(SettingsStore.INSTANCE.getUnits(), firstList, secondList);
                break;
            default:
                service.setWaypointPages(SettingsStore.INSTANCE.getUnits(), firstList, secondList);
                break;
        }
    }
}

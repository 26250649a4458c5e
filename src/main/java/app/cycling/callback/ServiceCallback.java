/*
 * Applies one boolean setting to the cycling service once it is ready: kind picks the setter and
 * flag supplies the value, so one class covers seven settings.
 */
package app.cycling.callback;

import android.os.RemoteException;

import app.broadcast.CyclingService;

public final class ServiceCallback implements app.broadcast.ServiceCallback
{
    public final int kind;
    public boolean flag;

    /**
     * This constructor leaves flag false. Kinds 0 to 5 each have their own setter, and any other
     * value, negatives included, sets the metric unit.
     */
    public ServiceCallback(int kind)
    {
        this.kind = kind;
    }

    public ServiceCallback(boolean z, int kind)
    {
        this.kind = kind;
        flag = z;
    }

    @Override
    public void onServiceReady(final CyclingService cs) throws RemoteException
    {
        switch (kind)
        {
        case 0:
            cs.setRecording(flag);
            return;
        case 1:
            cs.setDisplayFlags(flag, false);
            return;
        case 2:
            cs.setBacklight(flag);
            return;
        case 3:
            cs.setPowerSave(flag);
            return;
        case 4:
            cs.setAutoUpload(flag);
            return;
        case 5:
            cs.setAutoStart(flag);
            return;
        default:
            cs.setUnitMetric(flag);
            return;
        }
    }
}

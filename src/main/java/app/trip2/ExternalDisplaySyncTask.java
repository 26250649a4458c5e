/*
 * Carries one ExternalDisplaySetting until the cycling service is bound, then passes it to
 * applyExternalDisplay. Both switch branches make the same call, so kind does not change the
 * outcome; SettingSender builds this task with kind 0.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

import com.fenmeno.cycling.type.ExternalDisplaySetting;

public final class ExternalDisplaySyncTask implements ServiceCallback {
    public final int kind;
    public final ExternalDisplaySetting setting;

    public ExternalDisplaySyncTask(ExternalDisplaySetting setting, int kind) {
        this.kind = kind;
        this.setting = setting;
    }

    @Override
    public final void onServiceReady(CyclingService service) throws RemoteException {
        switch (kind) {
            case 0:
                service.applyExternalDisplay(setting);
                break;
            default:
                service.applyExternalDisplay(setting);
                break;
        }
    }
}

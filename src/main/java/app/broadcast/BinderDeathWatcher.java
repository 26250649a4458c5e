package app.broadcast;

import android.os.IBinder;

/**
 * Clears the bound service when the remote process dies: kind 0 targets ServiceBinding, any other
 * kind targets UploaderServiceConnection.
 */
public final class BinderDeathWatcher implements IBinder.DeathRecipient {
    public final int kind;
    public final Object target;

    public BinderDeathWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void binderDied() {
        switch (this.kind) {
            case 0:
                ((ServiceBinding) this.target).onServiceBound(null);
                break;
            default:
                ((UploaderServiceConnection) this.target).onServiceBound(null);
                break;
        }
    }
}

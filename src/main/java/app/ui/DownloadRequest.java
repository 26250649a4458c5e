package app.ui;

import android.content.Context;

import app.compat.FragmentManagerDelegate;
import app.trip2.BaseController;

/**
 * Immutable bundle of the arguments for one download request. Every field is set once in the
 * constructor, and nothing here checks any of them for null.
 */
public final class DownloadRequest {
    public final Context context;
    public final String name;
    public final boolean cancelable;
    public final FragmentManagerDelegate host;
    public final SwitchingCallback callback;
    public final int mode;
    public final BaseController device;
    public final String path;

    public DownloadRequest(Context context, FragmentManagerDelegate host, int mode, BaseController device,
                           String name, SwitchingCallback callback, boolean cancelable, String path) {
        this.context = context;
        this.host = host;
        this.mode = mode;
        this.device = device;
        this.name = name;
        this.callback = callback;
        this.cancelable = cancelable;
        this.path = path;
    }
}

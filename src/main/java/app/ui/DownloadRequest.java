/*
 * Immutable bundle of the inputs for a firmware download: context, fragment manager, device type,
 * controller, address, SwitchingCallback, a single-image flag and the firmware name. Every field
 * is final and is set only by the constructor, so a request cannot change after it is built.
 */
package app.ui;

import android.content.Context;

import app.compat.FragmentManagerDelegate;
import app.trip2.BaseController;

public final class DownloadRequest {
    public final Context context;
    public final String address;
    public final boolean singleImage;
    public final FragmentManagerDelegate manager;
    public final SwitchingCallback callback;
    public final int deviceType;
    public final BaseController controller;
    public final String firmwareName;

    public DownloadRequest(Context context, FragmentManagerDelegate manager, int deviceType, BaseController controller,
                           String address, SwitchingCallback callback, boolean singleImage, String firmwareName) {
        this.context = context;
        this.manager = manager;
        this.deviceType = deviceType;
        this.controller = controller;
        this.address = address;
        this.callback = callback;
        this.singleImage = singleImage;
        this.firmwareName = firmwareName;
    }
}

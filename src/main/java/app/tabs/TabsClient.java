package app.tabs;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * The bound custom tabs service of one browser package.
 */
public final class TabsClient {
    public final ComponentName componentName;
    public final IBinder service;

    public TabsClient(ComponentName componentName, IBinder service) {
        this.componentName = componentName;
        this.service = service;
    }
}

package app.tabs;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * Connection to a browser's custom tabs service ("android.support.customtabs.action.CustomTabsService").
 * The caller sets applicationContext and binds it with bindService.
 */
public abstract class TabsServiceConnection implements ServiceConnection {
    public Context applicationContext;
}

package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * What a notification is built from: its texts, intents, progress and actions, and the base
 * notification that carries icon, sound, lights and flags.
 */
public final class NotificationSpec {
    public Context context;
    public String channelId;
    public final Notification notification = new Notification();
    public CharSequence title;
    public CharSequence text;
    public PendingIntent contentIntent;
    public Bitmap largeIcon;
    public int number;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;
    public int priority;
    public final ArrayList actions = new ArrayList();
    public Bundle extras;
    public boolean showWhen = true;
    public boolean localOnly;
    public int color;
    public int visibility;
    public ArrayList people = new ArrayList();
    public ArrayList persons = new ArrayList();
    public final ArrayList invisibleActions = new ArrayList();
    public boolean behavior = true;

    public NotificationSpec(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        this.notification.when = System.currentTimeMillis();
    }
}

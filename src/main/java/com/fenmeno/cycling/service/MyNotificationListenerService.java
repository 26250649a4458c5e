package com.fenmeno.cycling.service;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Objects;

public class MyNotificationListenerService extends NotificationListenerService {
    /**
     * add returns false for a notification already held, so a repeated post sends nothing; a
     * removal is broadcast only for notifications posted while this instance held them.
     */
    public final HashSet<StatusBarNotification> postedNotifications = new HashSet<StatusBarNotification>();

    @Override
    public final void onNotificationPosted(final StatusBarNotification statusBarNotification) {
        if (postedNotifications.add(statusBarNotification)) {
            final Notification notification = statusBarNotification.getNotification();
            statusBarNotification.getPackageName();
            Objects.toString(notification.tickerText);
            toString();
            statusBarNotification.getPostTime();
            statusBarNotification.getId();
            statusBarNotification.getTag();
            statusBarNotification.getPackageName();
            Objects.toString(notification.tickerText);

            // The notification itself travels as a Parcelable extra under "statusBarNotification".
            Intent intent = new Intent("ACTION_NOTIFICATION_POSTED");
            intent.putExtra("statusBarNotification", statusBarNotification);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public final void onNotificationRemoved(final StatusBarNotification statusBarNotification) {
        if (postedNotifications.remove(statusBarNotification)) {
            Intent intent = new Intent("ACTION_NOTIFICATION_REMOVED");
            intent.putExtra("statusBarNotification", statusBarNotification);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

}

/*
 * Mirrors status bar notifications as local broadcasts. Each posted notification is held in a set,
 * replacing any held entry with the same package, id, tag and user, and is then broadcast as
 * ACTION_NOTIFICATION_POSTED. A removal that matches a held entry drops that entry and broadcasts
 * ACTION_NOTIFICATION_REMOVED.
 */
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
     * A repost replaces the held notification of the same package, id, tag and user and is sent
     * again; a removal is broadcast only for notifications posted while this instance held them.
     */
    public final HashSet<StatusBarNotification> postedNotifications = new HashSet<StatusBarNotification>();

    /**
     * Linear scan on package, id, tag and user; Objects.equals treats two null tags or users as
     * equal, and null is returned when nothing matches.
     */
    private StatusBarNotification findHeld(final StatusBarNotification sbn) {
        for (final StatusBarNotification held : postedNotifications) {
            if (held.getId() == sbn.getId()
                    && Objects.equals(held.getPackageName(), sbn.getPackageName())
                    && Objects.equals(held.getTag(), sbn.getTag())
                    && Objects.equals(held.getUser(), sbn.getUser())) {
                return held;
            }
        }
        return null;
    }

    @Override
    public final void onNotificationPosted(final StatusBarNotification statusBarNotification) {
        // Removing null when nothing matches changes nothing, so a first post goes straight to
        // add.
        postedNotifications.remove(findHeld(statusBarNotification));
        // add returns false only if an equal object is still held, and then no broadcast is sent.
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

            Intent intent = new Intent("ACTION_NOTIFICATION_POSTED");
            // Receivers read the notification from the statusBarNotification extra.
            intent.putExtra("statusBarNotification", statusBarNotification);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public final void onNotificationRemoved(final StatusBarNotification statusBarNotification) {
        final StatusBarNotification held = findHeld(statusBarNotification);
        // The removal broadcast carries the notification as passed in by the system, not the held
        // copy.
        if (held != null && postedNotifications.remove(held)) {
            Intent intent = new Intent("ACTION_NOTIFICATION_REMOVED");
            intent.putExtra("statusBarNotification", statusBarNotification);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

}

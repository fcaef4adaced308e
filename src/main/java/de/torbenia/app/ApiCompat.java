/*
 * Thin static wrappers around framework calls that exist only on newer API levels: notification
 * channels, foreground services with a service type, receivers registered with flags, and the
 * back-invoked dispatcher. Callers check Build.VERSION.SDK_INT before they use a wrapper, as
 * MainActivity does for startForegroundService, registerReceiver and getBackInvokedDispatcher.
 */
package de.torbenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.window.OnBackInvokedDispatcher;

/**
 * Holds no state, so every method can be called from any caller that already passed the matching
 * version check.
 */
public final class ApiCompat {

    public static void noOp() {
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void stopForeground(RadioPlayerService service, int flags) {
        service.stopForeground(flags);
    }

    /**
     * The four-argument startForeground overload that takes a foreground service type exists only
     * from API 29.
     */
    public static void startForeground(RadioPlayerService service,
                                       int notificationId,
                                       Notification notification,
                                       int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * The flags overload lets API 33+ callers pass Context.RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to the receiver.
     */
    public static Intent registerReceiver(MainActivity activity,
                                          BroadcastReceiver receiver,
                                          IntentFilter filter,
                                          int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * getOnBackInvokedDispatcher exists only from API 33, which matches the TIRAMISU check in
     * MainActivity.onCreate.
     */
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}

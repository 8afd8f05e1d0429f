/*
 * Stand-in for the OneSignal push service SDK (com.onesignal, 3.x API): only the members the app
 * calls. There is no push server; the device's push token is a random id made once and kept in
 * the app's preferences, and a push reaches the app through NotificationExtenderService.
 */
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    private static Context appContext;
    private static String userId;
    private static NotificationReceivedHandler notificationReceivedHandler;

    public static class Builder {

        private Context context;
        private NotificationReceivedHandler notificationReceivedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * This is ignored here; in the real SDK, true makes it ask the user for location
         * permission.
         */
        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        /**
         * This is ignored here; the real SDK uses it to choose how a push shows while the app is
         * open.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            notificationReceivedHandler = handler;
            return this;
        }

        /**
         * The handler is not kept: this stand-in shows no notification of its own that a user
         * could open.
         */
        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        /**
         * Makes the push token on the first run and keeps it in the app's preferences, so it
         * stays the same across runs.
         */
        public void init() {
            appContext = context.getApplicationContext();
            OneSignal.notificationReceivedHandler = notificationReceivedHandler;

            SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            userId = prefs.getString("GT_PLAYER_ID", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("GT_PLAYER_ID", userId).commit();
            }
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Cancels every notification of the app.
     */
    public static void clearOneSignalNotifications() {
        // The real SDK cancels only the notifications it posted itself; this stub also cancels any
        // other notification the app has shown.
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Hands the push token to the handler on the main thread; the registration id is the same
     * token.
     */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        // Before init the handler gets null here, whereas the real SDK holds the handler until
        // registration has finished.
        final String id = userId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(id, id);
            }
        });
    }

    /**
     * Called by NotificationExtenderService for a push the app did not show itself.
     */
    static void notificationReceived(OSNotificationPayload payload) {
        if (notificationReceivedHandler != null) {
            OSNotification notification = new OSNotification();
            notification.payload = payload;
            notificationReceivedHandler.notificationReceived(notification);
        }
    }
}

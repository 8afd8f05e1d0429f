/*
 * Implements OneSignal's notification-opened callback with an empty body, so opening a
 * notification does no work here.
 */
package co.zalretra.hamloo.service;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

    public NotificationOpenHandler() {
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {


    }
}

/*
 * Implements OneSignal's notification-received callback as a no-op, so received notifications
 * cause no action here.
 */
package co.zalretra.hamloo.service;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class ReceivedNotificationHandler implements OneSignal.NotificationReceivedHandler {

    public ReceivedNotificationHandler() {
    }

    @Override
    public void notificationReceived(OSNotification notification) {
    }
}

/*
 * Stand-in for the OneSignal push service SDK's OSNotification (3.x API): a received push as
 * passed to OneSignal.NotificationReceivedHandler.
 */
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}

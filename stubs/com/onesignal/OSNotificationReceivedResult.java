/*
 * Stand-in for the OneSignal push service SDK's OSNotificationReceivedResult (3.x API): a push
 * as passed to NotificationExtenderService.onNotificationProcessing.
 */
package com.onesignal;

public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;
}

/*
 * Stand-in for the OneSignal push service SDK's OSNotificationOpenResult (3.x API): the type
 * passed to OneSignal.NotificationOpenedHandler. The app reads none of its members.
 */
package com.onesignal;

public class OSNotificationOpenResult {
}

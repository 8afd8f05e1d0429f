/*
 * Stand-in for the OneSignal push service SDK's OSNotificationPayload (3.x API): the contents of
 * one push.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String title;
    public String body;
    public JSONObject additionalData;
}

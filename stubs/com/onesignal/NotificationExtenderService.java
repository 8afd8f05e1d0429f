/*
 * Stand-in for the OneSignal push service SDK's NotificationExtenderService (3.x API). Here the
 * push host delivers one push by starting the service with the extras "title", "body" and
 * "additionalData" (the additional data as a JSON string, may be absent).
 */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

    public NotificationExtenderService() {
    }

    /**
     * Returns true when the app has handled the push itself.
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = intent.getStringExtra("title");
        payload.body = intent.getStringExtra("body");

        // Additional data that does not parse is left out, as the SDK does.
        String additionalData = intent.getStringExtra("additionalData");
        if (additionalData != null) {
            try {
                payload.additionalData = new JSONObject(additionalData);
            } catch (JSONException e) {
                Log.e("OneSignal", "additionalData is not a JSON object", e);
            }
        }

        OSNotificationReceivedResult receivedResult = new OSNotificationReceivedResult();
        receivedResult.payload = payload;

        // When the app leaves the push to the SDK, this stub only runs the received handler and
        // shows nothing, whereas the real SDK displays the notification.
        if (!onNotificationProcessing(receivedResult)) {
            OneSignal.notificationReceived(payload);
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Intercepts each incoming OneSignal push and posts the app's own notification in its place. A
 * push with no additional data gets a plain notification built from its title and body. A push
 * with data is parsed by Gson into a NotifOrderBean, and nothing is shown if parsing fails or the
 * user is not logged in. Otherwise a notification opening MainActivity with the order is built;
 * for status 7 the order is saved as pending, and signature or parcel image downloads post
 * big-picture versions in place of the plain one. Every path returns true, which tells the
 * OneSignal SDK not to display its own notification.
 */
package co.zalretra.hamloo.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.model.NotifOrderBean;
import co.zalretra.hamloo.util.AppUtils;

import com.google.gson.GsonBuilder;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONObject;

public class HamlooNotificationExtenderService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        AppUtils.log("onNotificationProcessing 1");
        Log.i("TEST", "onNotificationProcessing: 1" + receivedResult.payload.body);

        JSONObject data = receivedResult.payload.additionalData;

        // A push without additional data skips all order handling, including the login check and
        // dispatchNotification.
        if (data == null){

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = false;
            bitmapOptions.outHeight = 64;
            bitmapOptions.outWidth = 64;

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.small_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher, bitmapOptions))
                            .setContentTitle(receivedResult.payload.title)
                            .setContentText(receivedResult.payload.body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = HamlooApplication.getInstance().getNotificationManager();
            // The fixed id 0 means each new data-less push replaces the previous one instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
            return true;
        }

        AppUtils.log("onNotificationProcessing 2");
        Log.i("TEST", "onNotificationProcessing: 2");

        NotifOrderBean bean = null;

        try {
            AppUtils.log("onNotificationProcessing data = " + data.toString());
            // Any parse exception is printed and leaves bean null, which the check below turns
            // into a silent return.
            bean = new GsonBuilder().create().fromJson(data.toString(), NotifOrderBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUtils.log("onNotificationProcessing 3");
        Log.i("TEST", "onNotificationProcessing: 3");
        // An unparseable payload ends processing with nothing posted and nothing dispatched.
        if (bean == null) {
            return true;
        }

        // A missing preference counts as logged out, so no notification is posted and the order is
        // not dispatched.
        boolean isLoggedIn = HamlooApplication.getInstance().getPreferences().getBoolean("PREF_LOGGED_IN", false);

        if (!isLoggedIn) {
            return true;
        }

        AppUtils.log("onNotificationProcessing 4");
        Log.i("TEST", "onNotificationProcessing: 4");

        // Declared final because both download callbacks use the manager and the builder after
        // this method has returned.
        final NotificationManager notificationManager = HamlooApplication.getInstance().getNotificationManager();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.small_icon);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.outHeight = 64;
        bitmapOptions.outWidth = 64;

        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher, bitmapOptions));

        // Android reads the pattern as alternating off and on durations in milliseconds: wait 1 s,
        // vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // The red LED blinks 1000 ms on and 1000 ms off.
        builder.setLights(Color.RED, 1000, 1000);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(receivedResult.payload.body);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity can read the order from the "PUSH_ORDER" extra when the notification is
        // tapped.
        intent.putExtra("PUSH_ORDER", bean);
        // Request code 0 with the same target activity makes these notifications share one
        // PendingIntent; FLAG_UPDATE_CURRENT replaces its extras with this bean.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);

        builder.setTicker(receivedResult.payload.body);

        // Set when an image download will post the notification itself
        boolean showImage = false;

        // Only orders with status 7 are saved as pending and may get image notifications; any
        // other status falls through to the plain notification.
        if (bean.getStatus() == 7) {

            AppUtils.savePendingOrder(bean);

            // Each non-empty sign or img value starts its own authenticated download. An order
            // with both can post two notifications. They share one builder, and each callback sets
            // its own style and posts while holding the builder's lock.
            if (bean.getSign() != null && bean.getSign().length() > 0) {

                showImage = true;

                // The stored token is read for each download; if none is stored the header is just
                // "Bearer ".
                String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");

                // enqueue runs the call on OkHttp's background threads, so this method returns
                // before the image arrives.
                new OkHttpClient()
                        .newCall(new Request.Builder().url("https://app.example/api/v1.1/image/" + bean.getSign())
                                .addHeader("Authorization", "Bearer " + token)
                                .build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // When response.isSuccessful() is false, or onFailure runs, nothing is posted for
                        // this download. The plain notification was already skipped through
                        // showImage.
                        if (response.isSuccessful()) {
                            AppUtils.log("onResponse success");
                            InputStream input = response.body().byteStream();

                            Bitmap bmp = BitmapFactory.decodeStream(input);

                            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                            bigStyle.bigPicture(bmp);
                            bigStyle.setBigContentTitle(getString(R.string.signature));
                            synchronized (builder) {
                                builder.setStyle(bigStyle);

                                // A random id makes each image notification stack instead of
                                // replacing an earlier one.
                                int notificationId = new Random().nextInt();

                                notificationManager.notify(notificationId, builder.build());
                            }
                        }
                        // The body is closed whether or not the response was successful.
                        response.body().close();
                    }
                });

            }

            // Same download flow as the signature, but the big picture is titled with the parcel
            // string.
            if (bean.getImg() != null && bean.getImg().length() > 0) {

                showImage = true;

                String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");

                new OkHttpClient()
                        .newCall(new Request.Builder().url("https://app.example/api/v1.1/image/" + bean.getImg())
                                .addHeader("Authorization", "Bearer " + token)
                                .build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {
                            AppUtils.log("onResponse success");
                            InputStream input = response.body().byteStream();

                            Bitmap bmp = BitmapFactory.decodeStream(input);

                            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                            bigStyle.bigPicture(bmp);
                            bigStyle.setBigContentTitle(getString(R.string.parcel));
                            synchronized (builder) {
                                builder.setStyle(bigStyle);

                                int notificationId = new Random().nextInt();

                                notificationManager.notify(notificationId, builder.build());
                            }
                        }
                        response.body().close();
                    }
                });
            }
        }

        // The plain notification is posted only when no download was started; a random id keeps it
        // from replacing earlier ones.
        if (!showImage) {
            notificationManager.notify(new Random().nextInt(), builder.build());
        }

        // Every parsed order from a logged-in user is dispatched here, whatever its status, before
        // any image download has finished.
        HamlooApplication.getInstance().dispatchNotification(bean);

        return true;
    }
}

/*
 * Exercises the profile tab: the user shown first from the saved copy and then from the server, an
 * avatar chosen from the camera or gallery, uploaded and kept as a file, and logout with its
 * device unregistering. openProfile plays the splash through, opens the third tab and forces the
 * fragment's transaction, so the first reads happen before any server answer. The tests read the
 * app's preferences through the field to see what the app stored or removed: PREF_AVATAR,
 * PREF_DEVICE_ID, PREF_LOGGED_IN and PREF_TOKEN. Anything that depends on a response is awaited
 * with AppHost.idleUntil.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import co.zalretra.hamloo.activity.IntroActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.util.AppUtils;

import com.google.gson.Gson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    private final SharedPreferences preferences = HamlooApplication.getInstance().getPreferences();

    @Test
    public void profileShowsTheSavedUserAtOnceThenTheServersProfile() {
        logIn();
        // a stale saved user: the screen shows it before the server's answer replaces it
        AppUtils.saveUser(new Gson().fromJson("{\"first_name\":\"سارا\",\"last_name\":\"قدیمی\",\"mobile\":\""
                + MOBILE + "\",\"email\":\"old@example.com\",\"credit\":7000}", UserBean.class));
        MainActivity main = openProfile();

        assertEquals("سارا قدیمی", text(main, R.id.name));
        // The saved credit of 7000 is shown with grouping as 7,000 before any response arrives.
        assertEquals("7,000 تومان", text(main, R.id.credit));
        // The server's user has a credit of 0, so the credit reading 0 signals that its profile
        // has arrived. Name, email and mobile are checked only after that.
        assertTrue(AppHost.idleUntil(() -> text(main, R.id.credit).equals("0 تومان"), 10000));
        assertEquals("سارا کاظمی", text(main, R.id.name));
        assertEquals("sara@example.com", text(main, R.id.email));
        assertEquals(MOBILE, text(main, R.id.mobile));
        // The server profile also replaces the saved user, so the stored last name changes too.
        assertEquals("کاظمی", AppUtils.getSavedUser().getLast_name());
    }

    @Test
    public void pickedImageIsUploadedAsItsTypeShownAndLaterDownloadedOnceIntoAStoredFile() throws Exception {
        String token = logIn();
        MainActivity main = openProfile();
        main.findViewById(R.id.avatar).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The positive button leads to the camera and the negative one to the gallery, as the
        // later clicks rely on.
        assertEquals("دوربین", ((TextView) chooser.findViewById(R.id.btn_p)).getText().toString());
        assertEquals("گالری", ((TextView) chooser.findViewById(R.id.btn_n)).getText().toString());

        // the gallery answers a PNG image of the media store; the phone knows the type of .png files
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        chooser.findViewById(R.id.btn_n).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // the media store names the file with Latin digits, as a phone's does
        Locale locale = Locale.getDefault();
        // The default locale is switched only around the insert and restored at once, so the rest
        // of the test keeps its own locale.
        Locale.setDefault(Locale.US);
        Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Locale.setDefault(locale);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 RGB image encoded as PNG gives real image bytes. They are written at the path
        // the media store reports in its DATA column, so the app can read the picked image from
        // there.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = png.toByteArray();
        try (Cursor file = main.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            file.moveToFirst();
            File stored = new File(file.getString(0));
            stored.getParentFile().mkdirs();
            Files.write(stored.toPath(), bytes);
        }
        // Delivering the pick result starts the upload. The stored path in PREF_AVATAR appears
        // only after that, and the file must hold exactly the picked bytes.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(AppHost.idleUntil(() -> preferences.getString("PREF_AVATAR", "").length() > 0, 10000));
        assertArrayEquals(bytes, Files.readAllBytes(new File(preferences.getString("PREF_AVATAR", "")).toPath()));
        assertTrue(AppHost.idleUntil(() -> avatarShown(main), 10000));
        // The server's avatar is then requested directly with the user's token. Its content type
        // shows that the upload kept the image/png type mapped from the .png extension above.
        HttpURLConnection avatar = (HttpURLConnection) new URL("https://app.example/api/v1.1/users/avatar").openConnection();
        avatar.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals("image/png", avatar.getContentType());

        // without a stored file the profile downloads the server's avatar once and keeps the file
        preferences.edit().remove("PREF_AVATAR").commit();
        // The removal was committed synchronously, so this start finds no stored file and must
        // download the server's avatar.
        MainActivity again = openProfile();
        assertTrue(AppHost.idleUntil(() -> preferences.getString("PREF_AVATAR", "").length() > 0, 10000));
        String stored = preferences.getString("PREF_AVATAR", "");
        assertArrayEquals(bytes, Files.readAllBytes(new File(stored).toPath()));
        assertTrue(AppHost.idleUntil(() -> avatarShown(again), 10000));
        MainActivity third = openProfile();
        // A third opening must still show the avatar. The loop below then watches for two seconds
        // that the stored path stays the same; assertFalse holds when idleUntil times out.
        assertTrue(AppHost.idleUntil(() -> avatarShown(third), 10000));
        // a second download would store a new file
        assertFalse(AppHost.idleUntil(() -> !stored.equals(preferences.getString("PREF_AVATAR", "")), 2000));
    }

    @Test
    public void aCancelledOrUnreadablePhotoShowsThePhotoError() {
        logIn();
        MainActivity main = openProfile();
        main.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled camera result carries no data intent. The app must show the photo error and
        // store no avatar.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("خطا در دریافت تصویر"), 5000));
        assertEquals("", preferences.getString("PREF_AVATAR", ""));

        // a gallery answers an image that the media store no longer holds
        AppHost.idleUntil(() -> AppHost.toasts(main).isEmpty(), 10000);
        // The unasserted wait just before this line lets the first toast go away, so the second
        // check cannot be met by the earlier toast.
        main.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_n).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Id 999 is appended to the image collection with nothing inserted under it in this test.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains("خطا در دریافت تصویر"), 5000));
        assertEquals("", preferences.getString("PREF_AVATAR", ""));
    }

    @Test
    public void logoutAsksThenUnregistersTheDeviceClearsTheSessionAndReturnsToTheIntro() {
        String token = logIn();
        MainActivity main = openProfile();
        // the application registered the push token for the signed-in user
        assertTrue(AppHost.idleUntil(() -> preferences.getString("PREF_DEVICE_ID", "").length() > 0, 10000));
        // The device id is kept so the final request can show that the server no longer has it.
        String device = preferences.getString("PREF_DEVICE_ID", "");

        main.findViewById(R.id.exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(confirm.getWindow().getDecorView()).contains("آیا می‌خواهید از حساب کاربری خارج شوید؟"));
        // Refusing closes the dialog and leaves the session as it was.
        AppHost.viewWithText(confirm.getWindow().getDecorView(), "خیر").performClick();
        assertFalse(confirm.isShowing());
        assertTrue(preferences.getBoolean("PREF_LOGGED_IN", false));

        main.findViewById(R.id.exit).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        AppHost.viewWithText(again.getWindow().getDecorView(), "بله").performClick();
        // After confirming, the test expects a MainActivity to be started, the profile's activity
        // to be finishing, and then the intro screen.
        AppHost.follow(MainActivity.class, 10000);
        assertTrue(main.isFinishing());
        AppHost.follow(IntroActivity.class, 5000);
        assertFalse(preferences.getBoolean("PREF_LOGGED_IN", false));
        assertEquals("", preferences.getString("PREF_TOKEN", ""));
        assertEquals("", preferences.getString("PREF_DEVICE_ID", ""));
        // the device is gone on the server: deleting it again finds nothing
        assertEquals("", AppHost.http("DELETE", "https://samplecorp.example/api/v1.1/devices/" + device, token, null));
    }

    @Test
    public void leavingTheProfileWhileTheDeviceIsUnregisteredStillLogsOut() {
        logIn();
        MainActivity main = openProfile();
        assertTrue(AppHost.idleUntil(() -> preferences.getString("PREF_DEVICE_ID", "").length() > 0, 10000));
        // The confirmation, the dismissal and the switch to the first tab all happen while this
        // thread holds the backend's monitor. The looper runs a further second there, since
        // idleUntil with a condition that never holds runs for its whole timeout. The logout must
        // still complete once the block ends.
        synchronized (backend) {
            main.findViewById(R.id.exit).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            AppHost.viewWithText(confirm.getWindow().getDecorView(), "بله").performClick();
            confirm.dismiss();
            main.findViewById(R.id.tab1).performClick();
            AppHost.idleUntil(() -> false, 1000);
        }
        // Only the session values are checked here, not the device id.
        assertTrue(AppHost.idleUntil(() -> !preferences.getBoolean("PREF_LOGGED_IN", false), 10000));
        assertEquals("", preferences.getString("PREF_TOKEN", ""));
    }

    private MainActivity openProfile() {
        // The splash hands over to MainActivity only after its video completion callback, which is
        // called here by hand.
        Activity splash = AppHost.launch(AppHost.launcherIntent());
        VideoView video = splash.findViewById(R.id.video);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        MainActivity main = AppHost.follow(MainActivity.class, 10000);
        main.findViewById(R.id.tab3).performClick();
        // the fragment comes up now, before any answer of the server is delivered
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean avatarShown(MainActivity main) {
        // Picasso puts its own drawable in place of the layout's placeholder
        Drawable drawable = ((ImageView) main.findViewById(R.id.avatar)).getDrawable();
        // The check is by simple class name, so it holds once Picasso has set its image in place
        // of the layout's drawable.
        return drawable != null && drawable.getClass().getSimpleName().equals("PicassoDrawable");
    }
}

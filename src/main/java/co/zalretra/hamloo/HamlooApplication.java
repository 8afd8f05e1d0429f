package co.zalretra.hamloo;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import co.zalretra.hamloo.api.ApiClient;
import co.zalretra.hamloo.listener.OnNotifOrderListener;
import co.zalretra.hamloo.db.HamlooDbHelper;
import co.zalretra.hamloo.model.AddDeviceTokenBean;
import co.zalretra.hamloo.model.NotifOrderBean;
import co.zalretra.hamloo.service.NotificationOpenHandler;
import co.zalretra.hamloo.service.ReceivedNotificationHandler;
import co.zalretra.hamloo.util.AppUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

public class HamlooApplication extends Application {

    private Typeface normalTypeface = null;
    private Typeface boldTypeface = null;

    private static final String deviceModel = android.os.Build.MODEL.toLowerCase();
    private static final String className = HamlooApplication.class.getCanonicalName();

    private Handler handler;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private HamlooDbHelper store;
    private NotificationManager notificationManager;
    private LocationManager locationManager;
    private InputMethodManager inputMethodManager;
    private ClipboardManager clipboardManager;
    private WindowManager windowManager;
    private PackageManager packageManager;
    private String packageName;

    private static HamlooApplication instance;

    public boolean enabled = true;
    private int counter = 0;

    private ArrayList<OnNotifOrderListener> listeners = new ArrayList<OnNotifOrderListener>();

    public String getVersionName() {

        // Returned when the package info cannot be found.
        String versionName = "0.0";
        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return versionName;
    }

    @Override
    public void onCreate() {

        // Sets the process-wide default locale to Persian (Iran) before anything else runs, so all
        // later locale-dependent formatting and case conversion in this process uses it.
        Locale.setDefault(new Locale("fa","IR"));

        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Must be set before the calls below, which reach the application through getInstance();
        // getAppContext() and getInstance() return nothing usable until this line has run.
        instance = this;

        HamlooApi.getInstance(this);
        ApiClient.getInstance(this);

        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = "production";
        AdjustConfig config = new AdjustConfig(this, appToken, environment);

        config.setLogLevel(LogLevel.VERBOSE);

        Adjust.onCreate(config);

        // Created in onCreate, which runs on the main thread, so this handler posts to the main
        // looper.
        handler = new Handler();

        // The previous handler is captured before ours is installed, so uncaughtHandler can pass
        // crashes on to it; swapping these two lines would make the handler call itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        store = new HamlooDbHelper(getApplicationContext());

        clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        packageManager = HamlooApplication.getInstance().getPackageManager();
        packageName = HamlooApplication.getInstance().getPackageName();

        AppUtils.log("Build.MODEL = " + deviceModel);
        AppUtils.log("Build.VERSION.SDK = " + Build.VERSION.SDK_INT);

        OneSignal.startInit(this)
                .autoPromptLocation(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationReceivedHandler(new ReceivedNotificationHandler())
                .setNotificationOpenedHandler(new NotificationOpenHandler())
                .init();

        // Removes any push notifications still shown from earlier runs each time the process
        // starts.
        OneSignal.clearOneSignalNotifications();


        // Registers or updates the push token on the server once the user is signed in
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {

                if (registrationId != null) {

                    AppUtils.log("new_token = " + registrationId);

                    // The token is saved first so that it is kept even when the user is not signed
                    // in yet or the request below fails; while PREF_ONESIGNAL_TOKEN is present,
                    // the token has not yet been confirmed by the server.
                    SharedPreferences prefs = getPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_ONESIGNAL_TOKEN", registrationId);
                    editor.commit();

                    String pref_token = getPreferences().getString("PREF_TOKEN", "");
                    Log.d(className, "idsAvailable: pref_token present = " + !pref_token.equals(""));

                    // Only a signed-in user, one with a non-empty PREF_TOKEN, gets the token sent
                    // to the server.
                    if (!pref_token.equals("")) {

                        Response.Listener successListener = new Response.Listener<AddDeviceTokenBean>() {
                            @Override
                            public void onResponse(AddDeviceTokenBean response) {

                                // On success the device id returned by the server is stored and
                                // the pending token is cleared.
                                SharedPreferences.Editor editor = getPreferences().edit();
                                editor.putString("PREF_DEVICE_ID", response.getDevice_id());
                                editor.remove("PREF_ONESIGNAL_TOKEN");
                                editor.commit();
                            }
                        };

                        Response.Listener successListener2 = new Response.Listener<AddDeviceTokenBean>() {
                            @Override
                            public void onResponse(AddDeviceTokenBean response) {

                                if (response != null) {

                                    SharedPreferences.Editor editor = getPreferences().edit();
                                    editor.putString("PREF_DEVICE_ID", response.getDevice_id());
                                    editor.remove("PREF_ONESIGNAL_TOKEN");
                                    editor.commit();
                                }
                            }
                        };

                        // Failures are ignored, so PREF_ONESIGNAL_TOKEN stays stored as still
                        // unconfirmed.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        };

                        // Without a stored device id the device is registered; otherwise the
                        // existing registration is updated with the new token.
                        String pref_device_id = getPreferences().getString("PREF_DEVICE_ID", "");
                        if (pref_device_id.equals(""))
                            HamlooApi.getInstance().registerDevice(registrationId, successListener, errorListener);
                        else
                            HamlooApi.getInstance().updateDevice(registrationId, successListener2, errorListener);
                    }
                }
            }
        });
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addListener(OnNotifOrderListener listener) {

        listeners.add(listener);
    }

    public void removeListener(OnNotifOrderListener listener) {

        // Removes only the first occurrence of the listener.
        listeners.remove(listener);
    }

    /**
     * Walks a copy of the list, so a listener may remove itself from onNotifOrder.
     */
    public void dispatchNotification(NotifOrderBean notif) {

        for (OnNotifOrderListener listener : new ArrayList<OnNotifOrderListener>(listeners)) {

            listener.onNotifOrder(notif);
        }
    }

    // Logs uncaught exceptions, then passes them on to the previous default handler
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {

            AppUtils.logError(e);

            defaultExceptionHandler.uncaughtException(t, e);
        }
    };

    public NotificationManager getNotificationManager() {

        return notificationManager;
    }

    public LocationManager getLocationManager() {

        return locationManager;
    }

    public InputMethodManager getInputMethodManager() {

        return inputMethodManager;
    }

    /**
     * Loaded from assets on first call and then reused for the life of the process.
     */
    public Typeface getNormalTypeface() {

        if (normalTypeface == null) {

            AssetManager am = getAppContext().getAssets();
            normalTypeface = Typeface.createFromAsset(am, "normal.ttf");
        }

        return normalTypeface;
    }

    public Typeface getBoldTypeface() {

        if (boldTypeface == null) {

            AssetManager am = getAppContext().getAssets();
            boldTypeface = Typeface.createFromAsset(am, "bold.ttf");
        }

        return boldTypeface;
    }

    public static Context getAppContext() {

        return instance.getApplicationContext();
    }

    public static HamlooApplication getInstance() {

        return instance;
    }

    public HamlooDbHelper getStore() {

        return store;
    }

    public SharedPreferences getPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs;
    }

    public void resetCounter() {

        counter = 0;
    }

    public void incrementCounter() {

        counter++;
    }

    public int getCounter() {

        return counter;
    }
}

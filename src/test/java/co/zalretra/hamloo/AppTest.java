/*
 * Base class for the app tests. They run under Robolectric with the application from the manifest,
 * and before each one HamlooBackend is started and reset so every test begins from the same server
 * state. Subclasses chain the setup helpers: logIn creates a verified user and writes its session
 * to the app's preferences, and placeOrder uses the returned token to create an order over HTTP
 * without going through the UI.
 */
package co.zalretra.hamloo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import backend.HamlooBackend;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.util.AppUtils;

/** Base of the app's tests: the real application from the manifest, against a fresh backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared with subclasses, whose assertions compare phone fields against it.
     */
    protected static final String MOBILE = "09121234567";
    protected static final String PASSWORD = "secret1";

    protected HamlooBackend backend;

    @Before
    public void startBackend() {
        // reset runs before every test, so data written by an earlier test is not visible.
        backend = HamlooBackend.start();
        backend.reset();
    }

    /** A verified user on the backend, with the session that the login screen stores. */
    protected String logIn() {
        String token = backend.createVerifiedUser("سارا", "کاظمی", MOBILE, "sara@example.com", PASSWORD);
        // commit writes synchronously, so the session is stored before any activity starts.
        HamlooApplication.getInstance().getPreferences().edit()
                .putBoolean("PREF_LOGGED_IN", true).putString("PREF_TOKEN", token).commit();
        // The stored user mirrors the backend user just created, with credit 0.
        AppUtils.saveUser(new Gson().fromJson("{\"first_name\":\"سارا\",\"last_name\":\"کاظمی\",\"mobile\":\""
                + MOBILE + "\",\"email\":\"sara@example.com\",\"credit\":0}", UserBean.class));
        return token;
    }

    /**
     * Places a cash order from Vanak square as the app does (POST orders/create with the user's
     * token) to the given destination addresses; returns the order as the backend answers it.
     */
    protected JsonObject placeOrder(String token, String payer, String... destinations) throws IOException {
        JsonObject body = new JsonObject();
        // Origin fixed at 35.7575, 51.4100; destination i is shifted by 0.01 per index, so the
        // first is at 35.70, 51.40 and the second at 35.69, 51.41.
        body.add("origin", stop("میدان ونک", 35.7575, 51.4100));
        JsonArray stops = new JsonArray();
        for (int i = 0; i < destinations.length; i++) {
            stops.add(stop(destinations[i], 35.7000 - 0.01 * i, 51.4000 + 0.01 * i));
        }
        body.add("destinations", stops);
        body.addProperty("payer", payer);
        body.addProperty("payment_type", "cash");
        // A status of 400 or above makes getInputStream throw IOException, which the method passes
        // on to the caller.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://samplecorp.example/api/v1.1/orders/create").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    private static JsonObject stop(String address, double lat, double lng) {
        JsonObject stop = new JsonObject();
        stop.addProperty("address", address);
        stop.addProperty("lat", lat);
        stop.addProperty("lng", lng);
        return stop;
    }
}

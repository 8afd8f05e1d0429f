package co.zalretra.hamloo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import backend.HamlooBackend;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.util.AppUtils;

/** Base of the app's tests: the real application from the manifest, against a fresh backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String MOBILE = "09121234567";
    protected static final String PASSWORD = "secret1";

    protected HamlooBackend backend;

    @Before
    public void startBackend() {
        backend = HamlooBackend.start();
        backend.reset();
    }

    /** A verified user on the backend, with the session that the login screen stores. */
    protected String logIn() {
        String token = backend.createVerifiedUser("سارا", "کاظمی", MOBILE, "sara@example.com", PASSWORD);
        HamlooApplication.getInstance().getPreferences().edit()
                .putBoolean("PREF_LOGGED_IN", true).putString("PREF_TOKEN", token).commit();
        AppUtils.saveUser(new Gson().fromJson("{\"first_name\":\"سارا\",\"last_name\":\"کاظمی\",\"mobile\":\""
                + MOBILE + "\",\"email\":\"sara@example.com\",\"credit\":0}", UserBean.class));
        return token;
    }
}

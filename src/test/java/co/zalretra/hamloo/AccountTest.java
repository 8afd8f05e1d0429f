/*
 * Drives the account screens end to end under Robolectric: the intro, registration, mobile
 * verification, login, an unverified account and the forgotten-password form. Each test starts an
 * activity through AppHost, types into fields and taps buttons. It then checks field errors,
 * toasts, which activity comes next and what the app saved in its shared preferences. backend,
 * MOBILE and PASSWORD are inherited; backend creates accounts and reports the activation code it
 * issued. Helpers wait with AppHost.idleUntil rather than sleeping, and any test that opened the
 * verify screen stops it and waits for its countdown before it ends.
 */
package co.zalretra.hamloo;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import co.zalretra.hamloo.activity.ForgotPassActivity;
import co.zalretra.hamloo.activity.IntroActivity;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.VerifyMobileActivity;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.HEditTextView;
import co.zalretra.hamloo.widget.HEditTextViewPassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    private static final String EMAIL = "sara@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the app's own preferences, where it keeps PREF_TOKEN, PREF_LOGGED_IN,
     * PREF_DEVICE_ID and the waiting push token, so the tests read the session as the app saved
     * it.
     */
    private final SharedPreferences prefs = HamlooApplication.getInstance().getPreferences();

    private static EditText field(Activity activity, int id) {
        // Form fields are wrapped in HEditTextView or HEditTextViewPassword. Any other view throws
        // ClassCastException, and an unknown id throws NullPointerException.
        View view = activity.findViewById(id);
        return view instanceof HEditTextView ? ((HEditTextView) view).getEditText()
                : ((HEditTextViewPassword) view).getEditText();
    }

    private static void type(Activity activity, int id, String text) {
        field(activity, id).setText(text);
    }

    /** The field error that a tap on the button sets. */
    private static String errorAfter(Activity activity, int button, int id) {
        activity.findViewById(button).performClick();
        CharSequence error = field(activity, id).getError();
        return error == null ? null : error.toString();
    }

    private boolean toastShows(Activity activity, int text) {
        // Resolves the resource to its text, so both kinds of expected message go through the same
        // wait.
        return toastShows(activity, app.getString(text));
    }

    private static boolean toastShows(Activity activity, String text) {
        // Polls the toasts that AppHost recorded for this activity for up to 10 seconds, since the
        // server's reply arrives later.
        return AppHost.idleUntil(() -> AppHost.toasts(activity).contains(text), 10000);
    }

    /** The login screen once its entrance (ending with the forgot link) is over, as a user waits for it. */
    private LoginActivity loginScreen() {
        return settled((LoginActivity) AppHost.launch(new android.content.Intent(app, LoginActivity.class)));
    }

    private static LoginActivity settled(LoginActivity login) {
        assertTrue(AppHost.idleUntil(() -> login.findViewById(R.id.forgot_pass).isShown(), 5000));
        return login;
    }

    /** Fills the registration form (the screen opens on it) and sends it. */
    private static void register(LoginActivity login, String mobile, String email, String password) {
        // Name and last name are always filled. Mobile, email and password come from the caller,
        // and the form accepts an empty email.
        type(login, R.id.name, "سارا");
        type(login, R.id.last_name, "کاظمی");
        type(login, R.id.mobile, mobile);
        type(login, R.id.register_email, email);
        type(login, R.id.register_password, password);
        login.findViewById(R.id.register_button).performClick();
    }

    /** Switches the screen to its login form, as a tap on the login tab does. */
    private static void showLoginForm(LoginActivity login) {
        login.findViewById(R.id.login).performClick();
        // The tap only starts the switch; the test waits until the login button shows before
        // typing into the form.
        assertTrue(AppHost.idleUntil(() -> login.findViewById(R.id.login_button).isShown(), 5000));
    }

    private static void logInWith(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Plays the system's part once the screen has finished: it is stopped as the next one comes up. */
    private static void stopOnceFinished(Activity activity) {
        assertTrue(AppHost.idleUntil(activity::isFinishing, 10000));
        // isFinishing turns true once the screen has called finish() after the server's reply; the
        // wait allows up to 10 seconds.
        new Instrumentation().callActivityOnStop(activity);
    }

    /** Plays the system's part as the user leaves the verify screen: it is stopped, and its countdown ends with the test. */
    private static void leave(VerifyMobileActivity verify) throws Exception {
        new Instrumentation().callActivityOnStop(verify);
        // timerThread and remainingSeconds are private to VerifyMobileActivity, so the tests reach
        // them by reflection; renaming either field breaks these tests.
        Field timer = VerifyMobileActivity.class.getDeclaredField("timerThread");
        timer.setAccessible(true);
        ((Thread) timer.get(verify)).join(5000);
    }

    @Test
    public void aNewUserLandsOnTheIntroWhoseLastPageOpensTheLogin() {
        Activity splash = AppHost.launch(AppHost.launcherIntent());
        // Fires the splash video's completion listener by hand instead of waiting for playback.
        // The app then goes to MainActivity and, for a new user, on to IntroActivity.
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        AppHost.follow(MainActivity.class, 10000);
        IntroActivity intro = AppHost.follow(IntroActivity.class, 2000);

        ViewPager pager = intro.findViewById(R.id.intro_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        View button = null;
        // Looks at every page the pager has laid out and fails if more than one of them shows its
        // button.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.intro_item_button).getVisibility() == View.VISIBLE) {
                assertNull("only the last page has the button", button);
                button = page.findViewById(R.id.intro_item_button);
                assertEquals(app.getString(R.string.intro_item_title_third),
                        ((TextView) page.findViewById(R.id.intro_item_title)).getText().toString());
            }
        }
        // A tap on the last page's button must open LoginActivity within 2 seconds.
        button.performClick();
        AppHost.follow(LoginActivity.class, 2000);
    }

    @Test
    public void signingUpAndEnteringTheTextedCodeLogsTheUserIn() {
        // An empty email is enough to register; the activation code is tied to MOBILE.
        register(loginScreen(), MOBILE, "", PASSWORD);
        VerifyMobileActivity verify = AppHost.follow(VerifyMobileActivity.class, 10000);
        // The push token is saved before any session exists; the login test shows that it is gone
        // once PREF_DEVICE_ID is set.
        assertTrue("the push service's token waits", prefs.contains("PREF_ONESIGNAL_TOKEN"));

        // backend.activationCode returns the code issued for this mobile, so the test types what a
        // user would read from the text message.
        type(verify, R.id.code, backend.activationCode(MOBILE));
        verify.findViewById(R.id.verify_button).performClick();
        stopOnceFinished(verify);
        AppHost.follow(MainActivity.class, 10000);
        assertTrue(prefs.getBoolean("PREF_LOGGED_IN", false));
        assertFalse(prefs.getString("PREF_TOKEN", "").isEmpty());
        assertEquals(MOBILE, AppUtils.getSavedUser().getMobile());
        // Device registration runs after login, so the test waits up to 10 seconds for
        // PREF_DEVICE_ID to take an id starting with "dev-".
        assertTrue(AppHost.idleUntil(() -> prefs.getString("PREF_DEVICE_ID", "").startsWith("dev-"), 10000));
    }

    @Test
    public void registrationChecksItsFieldsInOrderAndShowsTheServersErrorForATakenMobile() {
        LoginActivity login = loginScreen();
        int send = R.id.register_button;
        // Validation stops at the first bad field, so each step fills one field and expects the
        // error on the next: name, mobile, email, then password.
        assertEquals(app.getString(R.string.error_empty), errorAfter(login, send, R.id.name));
        type(login, R.id.name, "سارا");
        assertEquals(app.getString(R.string.error_empty), errorAfter(login, send, R.id.mobile));
        // "0812345678" has ten digits and does not start with 09, and "091234567890" has twelve
        // digits; both fail, while the eleven-digit "09351234567" passes.
        type(login, R.id.mobile, "0812345678");
        assertEquals(app.getString(R.string.error_invalid_mobile), errorAfter(login, send, R.id.mobile));
        type(login, R.id.mobile, "091234567890");
        assertEquals(app.getString(R.string.error_invalid_mobile), errorAfter(login, send, R.id.mobile));
        type(login, R.id.mobile, "09351234567");
        // An email with no dot after the @ is refused; an empty email then passes, and the checks
        // move on to the password.
        type(login, R.id.register_email, "sara@example");
        assertEquals(app.getString(R.string.error_invalid_email), errorAfter(login, send, R.id.register_email));
        type(login, R.id.register_email, "");
        assertEquals(app.getString(R.string.error_empty), errorAfter(login, send, R.id.register_password));
        // Spaces around a short password do not get it past the length check.
        type(login, R.id.register_password, " abc12 ");
        assertEquals(app.getString(R.string.error_password_length), errorAfter(login, send, R.id.register_password));
        // No activation code exists for this number, which shows that the form sent nothing to the
        // backend.
        assertNull("no request went out", backend.activationCode("09351234567"));

        // A verified account takes MOBILE first, so the registration below reaches the server and
        // is refused.
        backend.createVerifiedUser("علی", "رضایی", MOBILE, EMAIL, PASSWORD);
        register(login, MOBILE, "", PASSWORD);
        assertTrue(toastShows(login, "این شماره موبایل قبلا ثبت شده است"));
        // The form's "EMAIL" preferences hold no mobile after a refused registration.
        assertNull(app.getSharedPreferences("EMAIL", 0).getString("mobile", null));
    }

    @Test
    public void verifyRefusesAWrongLengthLocallyShowsTheServersErrorForAWrongCodeAndResendsAfterTheCountdown()
            throws Exception {
        register(loginScreen(), MOBILE, EMAIL, PASSWORD);
        VerifyMobileActivity verify = AppHost.follow(VerifyMobileActivity.class, 10000);
        String code = backend.activationCode(MOBILE);

        // An empty code is refused first, then a five-digit one; the progress bar staying hidden
        // shows that neither reached the server.
        assertEquals(app.getString(R.string.error_empty), errorAfter(verify, R.id.verify_button, R.id.code));
        type(verify, R.id.code, "12345");
        assertEquals(app.getString(R.string.error_invalid_code), errorAfter(verify, R.id.verify_button, R.id.code));
        assertFalse("no request went out", verify.findViewById(R.id.progressbar).isShown());
        // Picks a six-digit code that differs from the real one, whatever the backend issued, so
        // the server must refuse it.
        type(verify, R.id.code, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.verify_button).performClick();
        assertTrue(toastShows(verify, "کد فعال سازی اشتباه است"));

        assertFalse(verify.findViewById(R.id.resend).isShown());
        // The test does not wait two minutes: the countdown is put at its last two seconds.
        Field remaining = VerifyMobileActivity.class.getDeclaredField("remainingSeconds");
        remaining.setAccessible(true);
        // With two seconds left, the link should show within the 5-second wait.
        remaining.setInt(verify, 2);
        assertTrue(AppHost.idleUntil(() -> verify.findViewById(R.id.resend).isShown(), 5000));
        verify.findViewById(R.id.resend).performClick();
        assertTrue(toastShows(verify, R.string.success_resend));
        assertFalse(verify.findViewById(R.id.resend).isShown());
        // A resend issues a new code, so the first one no longer matches.
        assertNotEquals(code, backend.activationCode(MOBILE));
        TextView timer = verify.findViewById(R.id.timer);
        // After the resend the countdown starts over at two minutes, shown as "2:00".
        assertTrue(AppHost.idleUntil(() -> timer.getText().toString().equals("2:00"), 3000));
        leave(verify);
    }

    @Test
    public void loggingInStoresTheSessionAndRegistersThePushToken() {
        backend.createVerifiedUser("سارا", "کاظمی", MOBILE, EMAIL, PASSWORD);
        LoginActivity login = loginScreen();
        // Waits up to 2 seconds for the push token to be saved before logging in.
        assertTrue("the push service's token waits", AppHost.idleUntil(() -> prefs.contains("PREF_ONESIGNAL_TOKEN"), 2000));
        showLoginForm(login);

        logInWith(login, EMAIL, PASSWORD);
        stopOnceFinished(login);
        AppHost.follow(MainActivity.class, 10000);
        assertFalse(prefs.getString("PREF_TOKEN", "").isEmpty());
        assertEquals(MOBILE, AppUtils.getSavedUser().getMobile());
        assertTrue(AppHost.idleUntil(() -> prefs.getString("PREF_DEVICE_ID", "").startsWith("dev-"), 10000));
        // Once the device is registered, the waiting push token is removed from the preferences.
        assertFalse(prefs.contains("PREF_ONESIGNAL_TOKEN"));
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersMessageForWrongCredentials() {
        backend.createVerifiedUser("سارا", "کاظمی", MOBILE, EMAIL, PASSWORD);
        LoginActivity login = loginScreen();
        showLoginForm(login);
        int send = R.id.login_button;

        // The login field takes either a mobile or an email. Empty gives empty_email_number, and
        // the seven-digit "0912123" gives number_email_validation_error. MOBILE then passes, and
        // the checks move on to the password.
        assertEquals(app.getString(R.string.empty_email_number), errorAfter(login, send, R.id.email));
        type(login, R.id.email, "0912123");
        assertEquals(app.getString(R.string.number_email_validation_error), errorAfter(login, send, R.id.email));
        type(login, R.id.email, MOBILE);
        assertEquals(app.getString(R.string.error_empty), errorAfter(login, send, R.id.password));
        type(login, R.id.password, "abc12 ");
        assertEquals(app.getString(R.string.error_password_length), errorAfter(login, send, R.id.password));

        // A well-formed but wrong password reaches the server, which shows its message as a toast,
        // and no session is stored.
        logInWith(login, MOBILE, "wrong-password");
        assertTrue(toastShows(login, "ایمیل، موبایل یا رمز عبور اشتباه است"));
        assertFalse(prefs.getBoolean("PREF_LOGGED_IN", false));
    }

    @Test
    public void anUnverifiedAccountIsSentToTheVerifyScreen() throws Exception {
        register(loginScreen(), MOBILE, EMAIL, PASSWORD);
        VerifyMobileActivity verify = AppHost.follow(VerifyMobileActivity.class, 10000);
        // Backing out of the verify screen returns to the login screen; the account stays
        // registered but unverified.
        verify.findViewById(R.id.backimg).performClick();
        LoginActivity login = settled(AppHost.follow(LoginActivity.class, 2000));
        // The old verify screen is stopped, and its countdown waited for, before the next one
        // opens.
        leave(verify);
        showLoginForm(login);

        logInWith(login, MOBILE, PASSWORD);
        assertTrue(toastShows(login, "حساب کاربری شما هنوز تایید نشده است"));
        verify = AppHost.follow(VerifyMobileActivity.class, 5000);
        // The login hands the mobile to the new verify screen in its "mobile" intent extra.
        assertEquals(MOBILE, verify.getIntent().getStringExtra("mobile"));
        leave(verify);
    }

    @Test
    public void forgotPasswordChecksTheFieldThenConfirms() {
        backend.createVerifiedUser("سارا", "کاظمی", MOBILE, EMAIL, PASSWORD);
        loginScreen().findViewById(R.id.forgot_pass).performClick();
        ForgotPassActivity forgot = AppHost.follow(ForgotPassActivity.class, 2000);
        // The forgot screen reuses the id login_button for its send button.
        int send = R.id.login_button;

        assertEquals(app.getString(R.string.empty_email_number), errorAfter(forgot, send, R.id.email));
        // An incomplete email fails the same check as on the login form.
        type(forgot, R.id.email, "sara@");
        assertEquals(app.getString(R.string.number_email_validation_error), errorAfter(forgot, send, R.id.email));
        type(forgot, R.id.email, EMAIL);
        forgot.findViewById(send).performClick();
        assertTrue(toastShows(forgot, R.string.success_forgot_pass));
    }
}

/*
 * Opens the main screen logged in, skipping the splash. Tests then check its bottom tabs, its
 * handling of server answers that arrive after their screen is gone, and its double-back exit. The
 * five arrays at the top are parallel and indexed by tab position 0 to 4. Each test clicks views
 * and then polls with AppHost.idleUntil until the fragment in home_container or the toasts match.
 */
package co.zalretra.hamloo;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.fragment.AboutFragment;
import co.zalretra.hamloo.fragment.HomeFragment;
import co.zalretra.hamloo.fragment.OrdersFragment;
import co.zalretra.hamloo.fragment.ProfileFragment;
import co.zalretra.hamloo.fragment.SupportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTabsTest extends AppTest {

    /**
     * These arrays must stay in the same order and length; entry i of each belongs to tab i.
     */
    private static final int[] TABS = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
    private static final int[] TITLES = {R.id.tab1_title, R.id.tab2_title, R.id.tab3_title, R.id.tab4_title, R.id.tab5_title};
    private static final int[] IMAGES = {R.id.tab1_image, R.id.tab2_image, R.id.tab3_image, R.id.tab4_image, R.id.tab5_image};
    private static final int[] SELECTED = {R.drawable.tab_home_selected, R.drawable.tab_orders_selected,
            R.drawable.tab_profile_selected, R.drawable.tab_support_selected, R.drawable.tab_about_selected};
    private static final Class<?>[] SCREENS = {HomeFragment.class, OrdersFragment.class, ProfileFragment.class,
            SupportFragment.class, AboutFragment.class};
    private static final String[] TOOLBAR = {"هملو", "سفارش‌ها", "پروفایل", "پشتیبانی", "درباره ما"};

    /**
     * Launches MainActivity directly after logIn, without the splash or the server status check.
     */
    private MainActivity openMain() {
        logIn();
        return (MainActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * The fragment now in home_container, or null when none is attached.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    @Test
    public void eachTabShowsItsScreenAndIsTheOnlyOneHighlighted() {
        MainActivity main = openMain();
        int primary = main.getResources().getColor(R.color.colorPrimary);

        // Main opens on home, so tapping home first would change nothing; home is tapped last,
        // after another tab is selected.
        for (int tab : new int[] {1, 2, 3, 4, 0}) {
            main.findViewById(TABS[tab]).performClick();
            // Waits until the fragment is the expected class and also visible, since a transaction
            // can attach it before it shows.
            assertTrue(AppHost.idleUntil(() -> SCREENS[tab].isInstance(shown(main)) && shown(main).isVisible(), 5000));
            for (int other = 0; other < TABS.length; other++) {
                int color = ((TextView) main.findViewById(TITLES[other])).getCurrentTextColor();
                // The expected value is whether this tab is the tapped one, so exactly the tapped
                // title has the primary colour. For example, "tab 3 after tapping tab 2" expects
                // false.
                assertEquals("tab " + (other + 1) + " after tapping tab " + (tab + 1), other == tab, color == primary);
            }
            assertEquals(TOOLBAR[tab], ((TextView) main.findViewById(R.id.home_toolbar).findViewById(R.id.title)).getText().toString());
            ImageView image = main.findViewById(IMAGES[tab]);
            // Compares the resource the icon's drawable was created from with the tab's selected
            // drawable.
            assertEquals(SELECTED[tab], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void screensLeftBeforeTheServerAnswersDropTheirAnswers() {
        MainActivity main = openMain();
        // Requests from here on carry this token value instead of the one logIn stored.
        HamlooApplication.getInstance().getPreferences().edit().putString("PREF_TOKEN", "expired").commit();
        // The server is held while the user opens the orders, the profile, its transactions and its
        // addresses and goes home, each screen leaving before its answer.
        synchronized (backend) {
            // Each click is followed by 500 ms with a condition that never holds, so time passes.
            // No answer can arrive before the backend's monitor is released after the loop.
            for (int next : new int[] {R.id.tab2, R.id.tab3, R.id.transactions, R.id.tab3, R.id.addresses, R.id.tab1}) {
                main.findViewById(next).performClick();
                AppHost.idleUntil(() -> false, 500);
            }
        }
        // Two seconds for the held answers to reach screens already left; home must still be the
        // one shown.
        AppHost.idleUntil(() -> false, 2000);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void backWarnsOnceAndExitsOnTheSecondPressUnlessTheTabChangedBetween() {
        MainActivity main = openMain();
        String warning = main.getString(R.string.exit_confirm);

        // The first back only shows the exit_confirm toast.
        main.onBackPressed();
        assertTrue(AppHost.idleUntil(() -> AppHost.toasts(main).contains(warning), 2000));
        main.findViewById(R.id.tab3).performClick();
        // After a tab change this back counts as a first press again and only warns.
        main.onBackPressed();
        assertFalse("a tab change starts the count again", main.isFinishing());
        main.onBackPressed();
        // Two backs with no tab change between them finish main.
        assertTrue(main.isFinishing());
    }
}

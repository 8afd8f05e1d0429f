/*
 * Hosts the main screen's five bottom tabs, swapping one fragment at a time into home_container
 * and recolouring tab titles and icons to mark the current tab. onCreate first sends users who are
 * not logged in to the intro with skip set. It then wires the tabs, opens the rating screen for
 * any saved pending order, requests location and storage permissions, and shows either the profile
 * tab with an add-credit result dialog or the home tab. Intents carrying a PUSH_ORDER extra, at
 * launch or through onNewIntent, switch to the orders tab. While started, the activity listens for
 * order notifications that open the rating screen. Back goes to a registered handler, or else
 * needs two presses, counted on the application object that showFragment resets.
 */
package co.zalretra.hamloo.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.listener.OnNotifOrderListener;
import co.zalretra.hamloo.listener.OnReadyListener;
import co.zalretra.hamloo.fragment.AboutFragment;
import co.zalretra.hamloo.fragment.HomeFragment;
import co.zalretra.hamloo.fragment.OrdersFragment;
import co.zalretra.hamloo.fragment.ProfileFragment;
import co.zalretra.hamloo.fragment.SupportFragment;
import co.zalretra.hamloo.model.NotifOrderBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CustomActionbar;

public class MainActivity extends BaseActivity implements OnNotifOrderListener {

    private RelativeLayout tab1Layout;
    private RelativeLayout tab2Layout;
    private RelativeLayout tab3Layout;
    private RelativeLayout tab4Layout;
    private RelativeLayout tab5Layout;
    private TextView tab1Title;
    private TextView tab2Title;
    private TextView tab3Title;
    private TextView tab4Title;
    private TextView tab5Title;
    private ImageView tab1Image;
    private ImageView tab2Image;
    private ImageView tab3Image;
    private ImageView tab4Image;
    private ImageView tab5Image;
    private CustomActionbar actionBar;
    /**
     * When set, this handler receives every Back press in place of the double-press exit. It is
     * cleared in onDestroy.
     */
    protected OnReadyListener backHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Reset stored email and mobile
        final SharedPreferences emailStore = getSharedPreferences("EMAIL", Context
                .MODE_PRIVATE);
        // Each key is cleared with its own edit. Putting a null string makes SharedPreferences
        // remove the key.
        emailStore.edit().putString("email", null).apply();
        emailStore.edit().putString("mobile", null).apply();

        //Check login state
        if (!HamlooApplication.getInstance().getPreferences().getBoolean("PREF_LOGGED_IN", false)) {
            // Not logged in: opens the intro with skip=true, so its last page shows the login
            // button. The return below skips every view lookup and listener, leaving the tab
            // fields null for this instance.
            final Intent intent = new Intent(this, IntroActivity.class);
            intent.putExtra("skip", true);
            startActivity(intent);
            finish();
            return;
        }

        actionBar = (CustomActionbar) findViewById(R.id.home_toolbar);
        tab1Layout = (RelativeLayout) findViewById(R.id.tab1);
        tab2Layout = (RelativeLayout) findViewById(R.id.tab2);
        tab3Layout = (RelativeLayout) findViewById(R.id.tab3);
        tab4Layout = (RelativeLayout) findViewById(R.id.tab4);
        tab5Layout = (RelativeLayout) findViewById(R.id.tab5);
        tab1Title = (TextView) findViewById(R.id.tab1_title);
        tab2Title = (TextView) findViewById(R.id.tab2_title);
        tab3Title = (TextView) findViewById(R.id.tab3_title);
        tab4Title = (TextView) findViewById(R.id.tab4_title);
        tab5Title = (TextView) findViewById(R.id.tab5_title);
        tab1Image = (ImageView) findViewById(R.id.tab1_image);
        tab2Image = (ImageView) findViewById(R.id.tab2_image);
        tab3Image = (ImageView) findViewById(R.id.tab3_image);
        tab4Image = (ImageView) findViewById(R.id.tab4_image);
        tab5Image = (ImageView) findViewById(R.id.tab5_image);

        // Each tab listener gives its own title colorPrimary and its icon the _selected drawable,
        // gives the other four color8 and their plain icons, and then shows its fragment. Tab 2
        // goes through showOrders so push handling can reuse the same steps.
        tab1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                tab1Title.setTextColor(getResources().getColor(R.color.colorPrimary));
                tab2Title.setTextColor(getResources().getColor(R.color.color8));
                tab3Title.setTextColor(getResources().getColor(R.color.color8));
                tab4Title.setTextColor(getResources().getColor(R.color.color8));
                tab5Title.setTextColor(getResources().getColor(R.color.color8));
                tab1Image.setImageResource(R.drawable.tab_home_selected);
                tab2Image.setImageResource(R.drawable.tab_orders);
                tab3Image.setImageResource(R.drawable.tab_profile);
                tab4Image.setImageResource(R.drawable.tab_support);
                tab5Image.setImageResource(R.drawable.tab_about);
                // Home uses the app name as its toolbar title, while the other tabs use their own
                // string.
                showFragment(new HomeFragment(), getString(R.string.app_name));
            }
        });

        tab2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showOrders();
            }
        });

        tab3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                tab1Title.setTextColor(getResources().getColor(R.color.color8));
                tab2Title.setTextColor(getResources().getColor(R.color.color8));
                tab3Title.setTextColor(getResources().getColor(R.color.colorPrimary));
                tab4Title.setTextColor(getResources().getColor(R.color.color8));
                tab5Title.setTextColor(getResources().getColor(R.color.color8));
                tab1Image.setImageResource(R.drawable.tab_home);
                tab2Image.setImageResource(R.drawable.tab_orders);
                tab3Image.setImageResource(R.drawable.tab_profile_selected);
                tab4Image.setImageResource(R.drawable.tab_support);
                tab5Image.setImageResource(R.drawable.tab_about);
                showFragment(new ProfileFragment(), getString(R.string.profile));
            }
        });

        tab4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                tab1Title.setTextColor(getResources().getColor(R.color.color8));
                tab2Title.setTextColor(getResources().getColor(R.color.color8));
                tab3Title.setTextColor(getResources().getColor(R.color.color8));
                tab4Title.setTextColor(getResources().getColor(R.color.colorPrimary));
                tab5Title.setTextColor(getResources().getColor(R.color.color8));
                tab1Image.setImageResource(R.drawable.tab_home);
                tab2Image.setImageResource(R.drawable.tab_orders);
                tab3Image.setImageResource(R.drawable.tab_profile);
                tab4Image.setImageResource(R.drawable.tab_support_selected);
                tab5Image.setImageResource(R.drawable.tab_about);
                showFragment(new SupportFragment(), getString(R.string.support));
            }
        });

        tab5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                tab1Title.setTextColor(getResources().getColor(R.color.color8));
                tab2Title.setTextColor(getResources().getColor(R.color.color8));
                tab3Title.setTextColor(getResources().getColor(R.color.color8));
                tab4Title.setTextColor(getResources().getColor(R.color.color8));
                tab5Title.setTextColor(getResources().getColor(R.color.colorPrimary));
                tab1Image.setImageResource(R.drawable.tab_home);
                tab2Image.setImageResource(R.drawable.tab_orders);
                tab3Image.setImageResource(R.drawable.tab_profile);
                tab4Image.setImageResource(R.drawable.tab_support);
                tab5Image.setImageResource(R.drawable.tab_about_selected);
                showFragment(new AboutFragment(), getString(R.string.about_us));
            }
        });

        //Open rate screen for a pending order
        final NotifOrderBean order = AppUtils.getPendingOrder();
        // The pending order was saved earlier through AppUtils. openRateScreen clears it, so the
        // rating screen opens only once per saved order.
        if (order != null) {
            openRateScreen(order);
        }

        //Request location and storage permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // All three permissions are requested again if any one is missing. The answer arrives
            // in onRequestPermissionsResult under request code 100.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, 100);
        }

        //Add credit message
        if (getIntent().getBooleanExtra("addCredit", false)) {
            // Add-credit path: shows the profile fragment and a one-button dialog whose message
            // depends on the success extra. No tab listener runs here, so the bar's tab colours
            // and icons are not changed on this path.
            showFragment(new ProfileFragment(), getString(R.string.profile));
            final Dialog dialog = new Dialog(MainActivity.this, R.style.Theme_Dialog);
            dialog.setContentView(R.layout.dialog_material);
            dialog.setCancelable(true);
            // The dialog is shown only if the activity is not already finishing.
            if (!isFinishing())
                dialog.show();
            // The window size is set after show so the dialog fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
            final TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(getString(R.string.add_credit));
            final TextView message = (TextView) dialog.findViewById(R.id.message);
            if (getIntent().getBooleanExtra("success", false)) {
                message.setText(getString(R.string.success_add_credit));
            } else {
                message.setText(getString(R.string.error_add_credit));
            }
            final TextView confirmBtn = (TextView) dialog.findViewById(R.id.btn_p);
            confirmBtn.setText(getString(R.string.confirm2));
            final TextView cancelBtn = (TextView) dialog.findViewById(R.id.btn_n);
            // Only the confirm button remains visible. Because the dialog is cancelable, Back also
            // dismisses it.
            cancelBtn.setVisibility(View.GONE);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialog.dismiss();
                }
            });
        } else {
            //Show home first
            tab1Layout.performClick();
        }

        //Handle push intent
        handlePushIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 is the only one handled. The toast is shown once for each denied entry,
        // so two denials give two toasts. An empty result, which Android returns when the request
        // is interrupted, also shows it.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0) {
                    for (final int permissionRes : grantResults) {
                        if (permissionRes != PackageManager.PERMISSION_GRANTED) {
                            AppUtils.showToastRes(MainActivity.this, R.string.error_location_permission, true);
                        }
                    }
                } else {
                    AppUtils.showToastRes(MainActivity.this, R.string.error_location_permission, true);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        //Handle push intent
        handlePushIntent(intent);
    }

    private void handlePushIntent(final Intent intent) {
        // A plain start with no extras, such as a launcher tap, leaves the current tab alone.
        if (intent.getExtras() == null)
            return;

        //Handle orders
        final NotifOrderBean order = intent.getExtras().getParcelable("PUSH_ORDER");
        // Only the presence of PUSH_ORDER matters here. Its fields are not read.
        if (order != null) {
            showOrders();
        }
    }

    /**
     * Public so that push handling and other callers can select the orders tab. It uses the same
     * recolouring pattern as the tab listeners, with tab 2 highlighted.
     */
    public void showOrders() {
        tab1Title.setTextColor(getResources().getColor(R.color.color8));
        tab2Title.setTextColor(getResources().getColor(R.color.colorPrimary));
        tab3Title.setTextColor(getResources().getColor(R.color.color8));
        tab4Title.setTextColor(getResources().getColor(R.color.color8));
        tab5Title.setTextColor(getResources().getColor(R.color.color8));
        tab1Image.setImageResource(R.drawable.tab_home);
        tab2Image.setImageResource(R.drawable.tab_orders_selected);
        tab3Image.setImageResource(R.drawable.tab_profile);
        tab4Image.setImageResource(R.drawable.tab_support);
        tab5Image.setImageResource(R.drawable.tab_about);
        showFragment(new OrdersFragment(), getString(R.string.orders));
    }

    public void showFragment(final Fragment fragment, final String title) {
        // Resets the back-press counter before anything else, so any tab switch cancels a pending
        // first Back press. This holds even when the fragment is null or already shown.
        HamlooApplication.getInstance().resetCounter();

        if (fragment == null)
            return;

        //Check if this fragment is already visible return
        final Fragment visibleFragment = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getCanonicalName());
        if (visibleFragment != null && visibleFragment.isVisible()) {
            return;
        }

        setToolbarTitle(title);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only enter and exit animations are given, because the transaction is never added to the
        // back stack and so is never popped.
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.home_container, fragment, fragment.getClass().getCanonicalName());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (backHandler != null) {
            backHandler.onReady();
        } else {
            //Press back twice to exit
            if (HamlooApplication.getInstance().getCounter() == 0) {
                // First press, with the counter at 0: the counter goes to 1 and a hint toast
                // appears. A second press before any showFragment reset finds a non-zero counter
                // and exits below.
                HamlooApplication.getInstance().incrementCounter();
                AppUtils.showToastRes(MainActivity.this, R.string.exit_confirm, false);
            } else {
                HamlooApplication.getInstance().resetCounter();
                // The counter is reset before finishing, so it starts at 0 the next time this
                // screen is shown.
                HamlooApplication.getInstance().enabled = true;
                finish();
            }
        }
    }

    public void onNavigationReset() {

    }

    public void setToolbarTitle(final String title) {
        actionBar.setTitle(title);
    }

    public void setActionListener(final View.OnClickListener listener) {

    }

    public void onTabIndexChanged(final int newTabIndex) {

    }

    public void onTabSelected(final int selectedTab) {

    }

    @Override
    protected void onDestroy() {
        // The handler is dropped before super.onDestroy so no reference to it outlives the
        // activity.
        backHandler = null;
        super.onDestroy();
    }

    public void setBackHandler(final OnReadyListener onReadyListener) {
        backHandler = onReadyListener;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with addListener in onStart, so onNotifOrder is delivered only while the activity
        // is started.
        HamlooApplication.getInstance().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        HamlooApplication.getInstance().addListener(this);
    }

    @Override
    public void onNotifOrder(final NotifOrderBean order) {
        // Only status 7 opens the rating screen. Every other status is ignored here.
        if (order.getStatus() == 7)
            openRateScreen(order);
    }

    /**
     * Passes the driver name and order uid to RateActivity as extras.
     */
    private void openRateScreen(final NotifOrderBean order) {
        Bundle extras = new Bundle();
        extras.putString("driver_name", order.getDriver_name());
        extras.putString("order_uid", order.getUid());
        final Intent ratingIntent = new Intent(MainActivity.this, RateActivity.class);
        ratingIntent.putExtras(extras);
        startActivity(ratingIntent);

        // Clears the saved pending order so the next onCreate does not open the rating screen for
        // it again.
        AppUtils.savePendingOrder(null);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1000 with RESULT_OK forwards the result's "order" parcelable to
            // SearchActivity, which requires data to be non-null. Any other result does nothing.
            // The cast selects the Parcelable overload of putExtra.
            case 1000:
                if (resultCode == RESULT_OK) {
                    final Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                    intent.putExtra("order", (Parcelable) data.getExtras().getParcelable("order"));
                    startActivity(intent);
                }
                break;
        }
    }
}

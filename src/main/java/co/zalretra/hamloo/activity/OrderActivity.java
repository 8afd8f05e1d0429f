/*
 * Runs a multi-step order flow in one activity. Fragments are swapped into home_container while a
 * pulsing box image slides between step dots to show progress. showFragment replaces the fragment
 * and, for OrderFragment or FactorFragment, moves the box to the left or centre dot. It also
 * briefly shows a "blow" image placed 40 dp to the left of the dot when moving forward and to the
 * right when moving back. The draft order request is kept on the activity through getOrderRequest
 * and setOrderRequest, so steps can share it across fragment swaps. Back goes to a registered
 * handler if one is set, and otherwise finishes.
 */
package co.zalretra.hamloo.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.listener.OnReadyListener;
import co.zalretra.hamloo.fragment.FactorFragment;
import co.zalretra.hamloo.fragment.OrderFragment;
import co.zalretra.hamloo.model.OrderRequestBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.VolleyManager;

public class OrderActivity extends BaseActivity {

    private ImageView centerDot;
    private ImageView rightDot;
    private ImageView leftDot;
    private ImageView boxImage;
    private ImageView blowImage;
    private FrameLayout homeContainer;
    protected OnReadyListener backHandler;
    /**
     * Null until a step stores a request. Because it lives on the activity, it survives fragment
     * replacement.
     */
    private OrderRequestBean orderRequest = null;
    /**
     * Built lazily by createPulseAnimator and canceled in onDestroy, since its repeat count is
     * infinite.
     */
    private AnimatorSet pulseAnimator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same no-move animation is used for enter and exit, so the activity appears without a
        // slide.
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.activity_order);

        homeContainer = (FrameLayout) findViewById(R.id.home_container);
        centerDot = (ImageView) findViewById(R.id.center_dot);
        rightDot = (ImageView) findViewById(R.id.right_dot);
        leftDot = (ImageView) findViewById(R.id.left_dot);
        boxImage = (ImageView) findViewById(R.id.box);
        blowImage = (ImageView) findViewById(R.id.blow);
        blowImage.setVisibility(View.GONE);

        // If the fragment manager already holds a fragment under OrderFragment.TAG, as after
        // recreation, that instance is shown instead of a new one.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(OrderFragment.TAG);
        showFragment(fragment == null ? new OrderFragment() : fragment, getString(R.string.order), true);
        homeContainer.setVisibility(View.VISIBLE);
    }

    public void showFragment(final Fragment fragment, final String title, final boolean forward) {
        if (fragment == null)
            return;

        //Check if this fragment is already visible return
        final Fragment visibleFragment = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getCanonicalName());
        if (visibleFragment != null && visibleFragment.isVisible()) {
            return;
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Any title containing the order title gets no custom animation. Otherwise forward slides up
        // from the bottom and back slides down from the top.
        if (!title.contains(getString(R.string.order))) {
            if (forward) {
                transaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top);
            } else {
                transaction.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_bottom);
            }
        }
        transaction.replace(R.id.home_container, fragment, fragment.getClass().getCanonicalName());
        transaction.commit();

        // Box movement runs only for these two fragment types, so other steps swap without moving
        // the box. The animations start alongside the transaction, which commit only schedules.
        if (fragment instanceof OrderFragment) {
            createPulseAnimator().start();
            // The box's x and y are animated to the left dot's position over 700 ms with constant
            // speed.
            boxImage.animate().setDuration(700).setInterpolator(new LinearInterpolator()).x(leftDot.getX()).y(leftDot.getY());
            blowImage.animate().setDuration(700).setInterpolator(new LinearInterpolator()).x(computeBlowOffset(leftDot.getX(), forward)).y(leftDot.getY());
            // The blow image stays visible for 1000 ms, longer than the 700 ms move, so it is
            // shown for the whole slide.
            showBlowAnimation();
        } else if (fragment instanceof FactorFragment) {
            createPulseAnimator().start();
            boxImage.animate().setDuration(700).setInterpolator(new LinearInterpolator()).x(centerDot.getX()).y(centerDot.getY());
            blowImage.animate().setDuration(700).setInterpolator(new LinearInterpolator()).x(computeBlowOffset(centerDot.getX(), forward)).y(centerDot.getY());
            showBlowAnimation();
        }
    }

    public OrderRequestBean getOrderRequest() {
        return orderRequest;
    }

    public void setOrderRequest(final OrderRequestBean orderRequest) {
        this.orderRequest = orderRequest;
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolleyManager.getInstance().cancelAll();
    }

    @Override
    public void onBackPressed() {
        // A registered handler takes every Back press. Without one, Back simply closes the flow.
        if (backHandler != null) {
            backHandler.onReady();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        backHandler = null;
        if (pulseAnimator != null) {
            // An infinitely repeating set never ends on its own, so it is canceled here.
            pulseAnimator.cancel();
        }
        super.onDestroy();
    }

    public void setBackHandler(final OnReadyListener onReadyListener) {
        backHandler = onReadyListener;
    }

    /**
     * Scales the box up to 1.2x over 500ms, then back down, repeating without end. The set is
     * built on the first call and returned again after, so starting it for a later step leaves
     * the running pulse as it is; onDestroy cancels it.
     */
    private AnimatorSet createPulseAnimator() {
        if (pulseAnimator != null) {
            return pulseAnimator;
        }
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(boxImage, "scaleX", 1.2f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(boxImage, "scaleY", 1.2f);

        scaleXAnimator.setDuration(500);
        scaleYAnimator.setDuration(500);

        scaleXAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleYAnimator.setRepeatMode(ValueAnimator.REVERSE);

        scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);

        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator);

        pulseAnimator = scaleAnimatorSet;
        return scaleAnimatorSet;
    }

    private void showBlowAnimation() {
        blowImage.setVisibility(View.VISIBLE);

        // The wait happens on a separate thread so the main thread is not blocked. The hide is
        // posted back with runOnUiThread because views must be changed on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blowImage.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Takes 40 dp in pixels off the dot's x when moving forward, or adds it when moving back.
     * Example: dot x 300 at density 2.0 gives 80 px, so the result is 220 forward or 380 back.
     */
    private float computeBlowOffset(final float offset, final boolean forward) {
        float blowOffset = AppUtils.dpToPx(this, 40);
        return forward ? offset - blowOffset : offset + blowOffset;
    }
}

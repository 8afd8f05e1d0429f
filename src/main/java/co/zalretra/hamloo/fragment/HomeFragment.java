/*
 * Home tab with an animated package and two actions. Lifting a touch on the confirm text opens
 * OrderActivity for request code 1000. When that returns RESULT_OK, the "order" Parcelable from
 * its result is forwarded to SearchActivity. Tapping the status text asks MainActivity to show the
 * orders. The fragment passes null to the host's back handler.
 */
package co.zalretra.hamloo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.SearchActivity;

public class HomeFragment extends BaseFragment {
    private ImageView packImage;
    private ImageView shadowImage;
    private TextView confirmText;
    private TextView statusText;
    private int touchDownX;
    private int touchDownY;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        packImage = (ImageView) view.findViewById(R.id.pack);
        shadowImage = (ImageView) view.findViewById(R.id.shadow);
        confirmText = (TextView) view.findViewById(R.id.confirm);
        statusText = (TextView) view.findViewById(R.id.status);
        confirmText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        statusText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        // Returning true on ACTION_DOWN makes the view receive the later ACTION_UP; without it the
        // up event would never arrive. Any lift opens the order screen, even one that ends off the
        // text, and other actions such as moves return false.
        confirmText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = (int) motionEvent.getRawX();
                        touchDownY = (int) motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        Intent intent = new Intent(getActivity(), OrderActivity.class);
                        startActivityForResult(intent, 1000);
                        return true;
                }
                return false;
            }
        });

        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showOrders();
            }
        });

        startAnimations();

        setReadyListener(null);

        return view;
    }

    private void startAnimations() {
        // The package bobs up and down endlessly
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 30f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());

        // setAnimation attaches the animation, which begins when the view is next drawn.
        packImage.setAnimation(animation);

        // Its shadow pulses around its center in step with it
        animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());

        shadowImage.setAnimation(animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    // With RESULT_OK, data must carry extras; FactorFragment always supplies
                    // "order". The cast selects the Parcelable overload of putExtra.
                    intent.putExtra("order", (Parcelable) data.getExtras().getParcelable("order"));
                    startActivity(intent);
                }
                break;
        }
    }
}

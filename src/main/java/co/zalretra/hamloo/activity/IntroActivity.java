/*
 * Shows a three-page swipeable intro of image-and-title pages with a circle indicator, opening on
 * the last pager index. The adapter keeps its arrays in reverse order, so index 2 holds the first
 * image and title. When the launching intent carries skip=true, page 0 shows a button that opens
 * LoginActivity and closes the intro. Back only finishes the activity, and stopping it cancels
 * pending Volley requests.
 */
package co.zalretra.hamloo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.util.VolleyManager;

import com.viewpagerindicator.CirclePageIndicator;

public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final ViewPager mPager = (ViewPager) findViewById(R.id.intro_view_pager);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.intro_pager_indicator);

        mPager.setAdapter(new IntroPagerAdapter(this));
        // A limit of 3 covers all three pages, so no page is destroyed and re-inflated while
        // swiping back and forth.
        mPager.setOffscreenPageLimit(3);
        mIndicator.setViewPager(mPager);
        mIndicator.setSnap(true);
        // The radius is set in pixels, so 4 dp is scaled by screen density: at density 2.0 the
        // dots get an 8 px radius.
        mIndicator.setRadius(4 * getResources().getDisplayMetrics().density);
        mIndicator.setPageColor(getResources().getColor(R.color.colorPrimary));
        mIndicator.setFillColor(getResources().getColor(R.color.color19));
        // A zero stroke width draws the dots as filled circles with no outline.
        mIndicator.setStrokeWidth(0);
        // Starts on index 2, which holds intro_first, so the user moves toward lower indices to
        // reach the later pages.
        mPager.setCurrentItem(2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolleyManager.getInstance().cancelAll();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private static class IntroPagerAdapter extends PagerAdapter {

        /**
         * Kept last-to-first so that position 2 is the first page shown. It must match pageTitles
         * in length and order, because getCount uses only this array's length.
         */
        private static final int[] pageImages = {
                R.drawable.intro_third,
                R.drawable.intro_second,
                R.drawable.intro_first
        };

        private static final int[] pageTitles = {
                R.string.intro_item_title_third,
                R.string.intro_item_title_second,
                R.string.intro_item_title_first
        };

        /**
         * Used both to inflate pages and to start LoginActivity from the page-0 button.
         */
        private Activity activity;

        public IntroPagerAdapter(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return pageImages.length;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object o) {
            // instantiateItem returns the inflated layout itself as the page key, so an identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated with attachToRoot false because the layout is added to the container
            // explicitly below, and returned as the page key.
            RelativeLayout viewLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.pager_item_intro, container, false);
            ImageView imageView = (ImageView) viewLayout.findViewById(R.id.intro_item_image);
            TextView textView = (TextView) viewLayout.findViewById(R.id.intro_item_title);
            TextView button = (TextView) viewLayout.findViewById(R.id.intro_item_button);

            imageView.setImageResource(pageImages[position]);
            textView.setText(pageTitles[position]);

            // Only position 0, the page reached last when starting from index 2, can show the
            // button, and only when the intent's skip extra is true. Every other case hides it
            // with GONE so it takes no space.
            if (position == 0 && activity.getIntent().getBooleanExtra("skip", false)) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        // Finishing removes the intro from the back stack, so Back on the login
                        // screen does not return here.
                        activity.finish();
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }

            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removes the same layout that instantiateItem added and returned as the key.
            container.removeView((RelativeLayout) object);
        }
    }
}

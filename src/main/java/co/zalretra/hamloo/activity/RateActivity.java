/*
 * Lets the user give a driver a one-to-five star rating with an optional note and sends it for the
 * order passed in. The order uid and driver name come from intent extras. Each star tap sets the
 * shared rating field and calls updateRating, which redraws the stars, the avatar and the "n/5"
 * label. The submit view reads the rating and the note and calls HamlooApi.rateOrder. The screen
 * closes only when the server accepts the rating, and onStop cancels outstanding Volley requests.
 */
package co.zalretra.hamloo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.util.VolleyManager;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class RateActivity extends BaseActivity {

    private HTextView nameView;
    private HTextView rateView;
    private HTextView rateText;
    private EditText noteEdit;
    private CircularProgress progressBar;

    private ImageView avatarView;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    private String driverName;
    private String orderUid;
    /**
     * Starts at 1 and is only ever set to a value from 1 to 5 by the star listeners, so a submit
     * without any tap sends 1.
     */
    private int rating = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        nameView = (HTextView) findViewById(R.id.name);
        rateView = (HTextView) findViewById(R.id.rate);
        rateText = (HTextView) findViewById(R.id.rate_tv);
        noteEdit = (EditText) findViewById(R.id.note);
        progressBar = (CircularProgress) findViewById(R.id.progressbar);
        // Hidden until a rating is submitted.
        progressBar.setVisibility(View.GONE);

        avatarView = (ImageView) findViewById(R.id.avatar);
        star1 = (ImageView) findViewById(R.id.rate1);
        star2 = (ImageView) findViewById(R.id.rate2);
        star3 = (ImageView) findViewById(R.id.rate3);
        star4 = (ImageView) findViewById(R.id.rate4);
        star5 = (ImageView) findViewById(R.id.rate5);

        // The note field gets the app's normal typeface and a primary-colour hint in code, not
        // from the layout.
        noteEdit.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
        noteEdit.setHintTextColor(getResources().getColor(R.color.colorPrimary));
        noteEdit.setHint(getString(R.string.rate_hint));

        // Both extras are read without a check, so a launch without extras throws here. A missing
        // driver name appears as "null" in the question text.
        driverName = getIntent().getExtras().getString("driver_name");
        orderUid = getIntent().getExtras().getString("order_uid");
        nameView.setText(getString(R.string.rate_q1) + " " + driverName + " " + getString(R.string.rate_q2));

        // The five listeners differ only in the value they store; updateRating then redraws the
        // views from that value.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating = 1;
                updateRating();
            }
        });

        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating = 2;
                updateRating();
            }
        });

        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating = 3;
                updateRating();
            }
        });

        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating = 4;
                updateRating();
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating = 5;
                updateRating();
            }
        });

        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ratingDesc = noteEdit.getText().toString();
                // A note is required for anything below five stars. A rating of 3 with an empty
                // note shows the field error and sends nothing, while a rating of 5 with an empty
                // note is submitted as it is.
                if (rating != 5 && ratingDesc.length() == 0) {
                    AppUtils.showFieldError(R.string.error_rate_needed, noteEdit);
                } else {
                    // The spinner stays visible until one of the two callbacks hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    HamlooApi.getInstance().rateOrder(orderUid, rating, ratingDesc, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showToast(RateActivity.this, getString(R.string.success_rate), false);
                            // finish runs only on success; on every error the screen stays open so
                            // the user can try again.
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.setVisibility(View.GONE);
                            // Status codes are checked only when a network response exists. Errors
                            // without one, such as a Volley timeout, fall through to the generic
                            // unknown-error toast.
                            if (error != null && error.networkResponse != null) {
                                // 404 and 403 each get their own toast; any other code goes to
                                // AppUtils.showVolleyError.
                                if (error.networkResponse.statusCode == 404) {
                                    AppUtils.showToast(RateActivity.this, getString(R.string.error_rate_order_not_found), true);
                                } else if (error.networkResponse.statusCode == 403) {
                                    AppUtils.showToast(RateActivity.this, getString(R.string.error_rate_duplicate), true);
                                } else if (error.networkResponse.statusCode == 401) {
                                    // A 401 opens the login screen but leaves this activity on the
                                    // stack beneath it.
                                    startActivity(new Intent(RateActivity.this, LoginActivity.class));
                                } else {
                                    AppUtils.showVolleyError(RateActivity.this, error);
                                }
                            } else {
                                AppUtils.showToastRes(RateActivity.this, R.string.error_unknown, true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Redraws the stars from rating. A rating of n lights the first n stars, dims the rest, picks
     * the matching rateN avatar and writes "n/5". For example, a rating of 3 lights stars 1 to 3,
     * dims stars 4 and 5 and shows "3/5". A value outside 1 to 5 matches no case and leaves the
     * views unchanged.
     */
    private void updateRating() {
        switch (rating) {
            case 1:
                avatarView.setImageResource(R.drawable.rate1);
                star1.setImageResource(R.drawable.rate_on);
                star2.setImageResource(R.drawable.rate_off);
                star3.setImageResource(R.drawable.rate_off);
                star4.setImageResource(R.drawable.rate_off);
                star5.setImageResource(R.drawable.rate_off);
                rateText.setText("1/5");
                break;
            case 2:
                avatarView.setImageResource(R.drawable.rate2);
                star1.setImageResource(R.drawable.rate_on);
                star2.setImageResource(R.drawable.rate_on);
                star3.setImageResource(R.drawable.rate_off);
                star4.setImageResource(R.drawable.rate_off);
                star5.setImageResource(R.drawable.rate_off);
                rateText.setText("2/5");
                break;
            case 3:
                avatarView.setImageResource(R.drawable.rate3);
                star1.setImageResource(R.drawable.rate_on);
                star2.setImageResource(R.drawable.rate_on);
                star3.setImageResource(R.drawable.rate_on);
                star4.setImageResource(R.drawable.rate_off);
                star5.setImageResource(R.drawable.rate_off);
                rateText.setText("3/5");
                break;
            case 4:
                avatarView.setImageResource(R.drawable.rate4);
                star1.setImageResource(R.drawable.rate_on);
                star2.setImageResource(R.drawable.rate_on);
                star3.setImageResource(R.drawable.rate_on);
                star4.setImageResource(R.drawable.rate_on);
                star5.setImageResource(R.drawable.rate_off);
                rateText.setText("4/5");
                break;
            case 5:
                avatarView.setImageResource(R.drawable.rate5);
                star1.setImageResource(R.drawable.rate_on);
                star2.setImageResource(R.drawable.rate_on);
                star3.setImageResource(R.drawable.rate_on);
                star4.setImageResource(R.drawable.rate_on);
                star5.setImageResource(R.drawable.rate_on);
                rateText.setText("5/5");
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks VolleyManager to cancel all outstanding requests when the screen stops, which can
        // include a rating submission that is still in flight.
        VolleyManager.getInstance().cancelAll();
    }
}

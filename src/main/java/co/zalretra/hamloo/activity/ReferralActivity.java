/*
 * Shows the user's referral code and its usage figures, and lets the user copy the code or share
 * an invitation message. onCreate finds the views and calls loadReferralInfo once. The success
 * callback fills in the code and the total, used and income counts, and only then attaches the
 * copy and share click listeners. Before the response arrives, or after a failure, tapping those
 * views does nothing.
 */
package co.zalretra.hamloo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.model.ReferralInfo;
import co.zalretra.hamloo.widget.HTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Extends AppCompatActivity directly, not BaseActivity like the other screens in this package.
 */
public class ReferralActivity extends AppCompatActivity {

    /**
     * Set from the server response and read by the copy listener; it stays null until
     * loadReferralInfo succeeds.
     */
    private String referralCode;

    private HTextView codeView;
    private HTextView shareView;
    private HTextView countView;
    private HTextView usedView;
    private HTextView creditView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        codeView = (HTextView) findViewById(R.id.invitation_code);
        shareView = (HTextView) findViewById(R.id.invite_share);
        countView = (HTextView) findViewById(R.id.invite_count);
        usedView = (HTextView) findViewById(R.id.invite_used_codes);
        creditView = (HTextView) findViewById(R.id.invite_added_credit);

        loadReferralInfo();
    }

    /**
     * Opens the system share chooser with the message as plain text plus the share subject string,
     * so the user can pick any app that accepts ACTION_SEND.
     */
    private void shareText(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via_title)));
    }

    private void loadReferralInfo() {
        HamlooApi.getInstance().getReferralInfo(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                showInfo((ReferralInfo) response);
            }

            public void showInfo(final ReferralInfo info) {
                referralCode = info.getReferralCode();
                codeView.setText(referralCode);
                countView.setText(Integer.toString(info.getTotal()));
                usedView.setText(Integer.toString(info.getUsed()));
                creditView.setText(Integer.toString(info.getIncome()));

                codeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The label passed to newPlainText only describes the clip; the text
                        // actually placed on the clipboard is referralCode.
                        ClipData clip = ClipData.newPlainText("Hamloo Referral code", referralCode);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(ReferralActivity.this, R.string.copy_referral_code, Toast.LENGTH_LONG).show();
                    }
                });

                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares the message from this same response, captured through the final
                        // info parameter.
                        shareText(info.getMessage());
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure only shows a toast. Nothing retries, so the views keep their layout
                // defaults until the screen is reopened.
                Toast.makeText(ReferralActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
            }
        });
    }

}

/*
 * Shows the signed-in user's profile and avatar and lets the user log out, top up credit, change
 * the avatar or open the addresses and transactions screens. onCreateView first fills the fields
 * from the saved user, then loadProfile fetches a fresh copy, saves it and fills them again. The
 * avatar comes from a file path stored under PREF_AVATAR, or, when none is stored, is downloaded
 * with the session token and written to such a file. onActivityResult handles the credit screen,
 * which reloads the profile, and the camera or gallery picks started from showImagePicker, which
 * are uploaded and stored under the same key.
 */
package co.zalretra.hamloo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.AddCreditActivity;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.activity.ReferralActivity;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;
import co.zalretra.hamloo.widget.HTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import lib.material.dialog.MaterialDialog;

public class ProfileFragment extends BaseFragment {

    /**
     * Kept apart from the photo request codes 0 and 1 so onActivityResult can tell the credit
     * screen's result from a picked photo.
     */
    private final static int REQUEST_CREDIT = 1001;
    private CircleImageView avatarImage;
    private ImageView exitButton;
    private HTextView nameText, emailText, mobileText, creditText, addCreditText, inviteText, addressesText, transactionsText;
    private CircularProgress progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // binding
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        nameText = (HTextView) view.findViewById(R.id.name);
        emailText = (HTextView) view.findViewById(R.id.email);
        mobileText = (HTextView) view.findViewById(R.id.mobile);
        creditText = (HTextView) view.findViewById(R.id.credit);
        addCreditText = (HTextView) view.findViewById(R.id.add_credit);
        inviteText = (HTextView) view.findViewById(R.id.invite_friends);
        addressesText = (HTextView) view.findViewById(R.id.addresses);
        transactionsText = (HTextView) view.findViewById(R.id.transactions);
        avatarImage = (CircleImageView) view.findViewById(R.id.avatar);
        exitButton = (ImageView) view.findViewById(R.id.exit);
        progressBar = (CircularProgress) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MaterialDialog dialog = new MaterialDialog(getActivity());
                dialog.setTitle(getString(R.string.exit));
                dialog.setMessage(getString(R.string.exit_message));
                dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The spinner covers the unregister call; logout follows in either
                        // callback, so a failed unregister never keeps the user signed in.
                        progressBar.setVisibility(View.VISIBLE);
                        // An empty device id, the default when none is stored, skips the server
                        // call and logs out at once.
                        String deviceId = HamlooApplication.getInstance().getPreferences().getString("PREF_DEVICE_ID", "");
                        if (deviceId.length() > 0) {
                            HamlooApi.getInstance().unregisterDevice(new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {

                                    progressBar.setVisibility(View.GONE);
                                    logout();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    progressBar.setVisibility(View.GONE);
                                    logout();
                                }
                            });
                        } else {
                            logout();
                        }
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                dialog.setMessageTypeface(HamlooApplication.getInstance().getNormalTypeface());
                dialog.setTitleTypeface(HamlooApplication.getInstance().getNormalTypeface());
                dialog.setButtonTypeface(HamlooApplication.getInstance().getNormalTypeface());
            }
        });

        creditText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        // The locally saved user fills the screen at once, and loadProfile later overwrites these
        // fields with the server copy. With no saved user the fields keep their layout text until
        // then.
        UserBean user = AppUtils.getSavedUser();
        if (user != null) {
            nameText.setText(user.getFirst_name() + " " + user.getLast_name());
            emailText.setText(user.getEmail());
            emailText.clearTypeface();
            mobileText.setText(user.getMobile());
            // The credit number is turned into a string by concatenation before formatThousands,
            // and the label from R.string.tooman follows after one space.
            creditText.setText(AppUtils.formatThousands("" + user.getCredit()) + " " + getString(R.string.tooman));
        }
        addCreditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under REQUEST_CREDIT, where an OK
                // result with data reloads the profile to show the new credit.
                startActivityForResult(new Intent(getActivity(), AddCreditActivity.class), REQUEST_CREDIT);
            }
        });
        inviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ReferralActivity.class));
            }
        });
        addressesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new AddressesFragment(), getString(R.string.addresses));
            }
        });
        transactionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new TransactionsFragment(), getString(R.string.transactions));
            }
        });

        // show avatar
        String path = HamlooApplication.getInstance().getPreferences().getString("PREF_AVATAR", "");
        // A stored path is loaded from disk; Picasso errors are only printed, leaving the view as
        // it was.
        if (path.length() > 0) {
            try {
                Picasso.with(getActivity()).load(new File(path)).into(avatarImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no stored avatar the image is fetched over HTTPS with the session token as a
            // bearer header; an empty token still sends the request, with just the prefix.
            String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");
            OkHttpClient client = new OkHttpClient();
            Request imageRequest = new Request.Builder()
                    .url("https://app.example/api/v1.1/users/avatar")
                    .addHeader("Authorization", "Bearer " + token)
                    .build();
            // enqueue runs the call off the main thread and its callbacks run on a background
            // thread, which is why the image is handed to the UI thread below.
            client.newCall(imageRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                    // Unsuccessful answers and a detached fragment skip saving, so nothing is
                    // written for them.
                    if (response.isSuccessful() && getActivity() != null) {
                        AppUtils.log("onResponse success");
                        // The downloaded bytes go to a new .jpg file and its path is stored, so
                        // later openings of this screen load from disk instead of the network.
                        final File avatarFile = AppUtils.createImageFile(".jpg");
                        AppUtils.copyStreamToFile(getActivity(), response.body().byteStream(), avatarFile);
                        SharedPreferences.Editor editor = HamlooApplication.getInstance().getPreferences().edit();
                        editor.putString("PREF_AVATAR", avatarFile.getAbsolutePath());
                        editor.apply();
                        // Checked again because the fragment can detach while the file is being
                        // copied.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Picasso.with(getActivity()).load(avatarFile).into(avatarImage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    // The body is closed on every path that gets here, whether or not it was read.
                    response.body().close();
                }
            });
        }
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });
        loadProfile();
        setReadyListener(null);

        return view;
    }

    /**
     * Called after either unregister answer and directly when no device id is stored.
     */
    private void logout() {
        // clear session preferences
        SharedPreferences.Editor editor = HamlooApplication.getInstance().getPreferences().edit();
        editor.remove("PREF_LOGGED_IN");
        editor.remove("PREF_TOKEN");
        editor.remove("PREF_USER");
        editor.remove("PREF_DEVICE_ID");
        editor.remove("PREF_ONESIGNAL_TOKEN");
        editor.remove("PREF_RATE_PENDING_ORDER");
        editor.remove("PREF_AVATAR");
        // commit writes synchronously, so the keys are gone before the activity stack is rebuilt
        // below and the next screen reads the cleared session.
        editor.commit();

        // The user may have left this screen while the device was being unregistered: the
        // session is cleared all the same.
        if (getActivity() == null)
            return;

        // finishAffinity, available from API 16, finishes this activity and those below it in the
        // same task; on older versions only the current activity is finished.
        if (Build.VERSION.SDK_INT >= 16)
            getActivity().finishAffinity();
        else
            getActivity().finish();
        // Started from the finishing activity's context so the app restarts at MainActivity with
        // the session keys removed.
        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
    }

    /**
     * Fetches the profile, saves it with AppUtils.saveUser and refreshes the four text fields; the
     * saved copy is what onCreateView shows next time before this call returns.
     */
    private void loadProfile() {

        progressBar.setVisibility(View.VISIBLE);
        HamlooApi.getInstance().getProfile(new Response.Listener<UserBean>() {
            @Override
            public void onResponse(UserBean response) {

                progressBar.setVisibility(View.GONE);
                // A null response is dropped as well, so neither the saved user nor the screen is
                // changed.
                if (getActivity() == null || !isAdded() || response == null)
                    return;

                // store user
                AppUtils.saveUser(response);

                // show
                nameText.setText(response.getFirst_name() + " " + response.getLast_name());
                emailText.setText(response.getEmail());
                emailText.clearTypeface();
                mobileText.setText(response.getMobile());
                creditText.setText(AppUtils.formatThousands("" + response.getCredit()) + " " + getString(R.string.tooman));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);
                // As on success, nothing is shown once the fragment is detached.
                if (getActivity() == null || !isAdded())
                    return;
                // Only a 401 opens the login screen; networkResponse is null when no HTTP reply
                // came, so it is checked first.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401)
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                else
                    AppUtils.showVolleyError(getActivity(), error);

            }
        });
    }

    /**
     * Offers camera or gallery; each choice starts an activity for result with request code 0 for
     * the camera and 1 for the gallery, matching the branches in onActivityResult.
     */
    private void showImagePicker() {

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_material);
        dialog.setCancelable(true);
        // The dialog is shown only while the activity is not finishing; its views are set up
        // either way.
        if (!getActivity().isFinishing())
            dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.choose_image));
        ((TextView) dialog.findViewById(R.id.message)).setText(getString(R.string.choose_image_desc));
        TextView positive = (TextView) dialog.findViewById(R.id.btn_p);
        positive.setText(getString(R.string.camera));
        TextView negative = (TextView) dialog.findViewById(R.id.btn_n);
        negative.setText(getString(R.string.gallery));

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // camera intent
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Without EXTRA_OUTPUT the camera returns only a small bitmap in the "data" extra,
                // which onActivityResult reads.
                startActivityForResult(i, 0);

            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // gallery intent
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The credit result is settled before the photo checks, so a cancelled credit screen never
        // shows the photo error. A credit result without data does not run loadProfile.
        if (requestCode == REQUEST_CREDIT) {
            if (resultCode == Activity.RESULT_OK && data != null)
                loadProfile();
            return;
        }

        // For photo requests any non-OK result, a cancel included, or one without data shows the
        // error toast.
        if (resultCode != Activity.RESULT_OK || data == null) {
            AppUtils.showToastRes(getActivity(), R.string.error_photo, true);
            return;
        }

        // Used only by the gallery branch; the camera branch reads its bitmap from the extras
        // instead.
        Uri uri = data.getData();
        File file;
        // Example: a gallery pick arrives as requestCode 1 with a content Uri, which getDataPath
        // turns into a file path; if it returns null, the error toast is shown and nothing is
        // uploaded.
        if (requestCode == 1) {
            String realPath = AppUtils.getDataPath(getActivity(), uri);
            if (realPath == null) {
                AppUtils.showToastRes(getActivity(), R.string.error_photo, true);
                return;
            }
            file = new File(realPath);
        } else if (requestCode == 0) {
            // The bitmap is passed to insertImageUri and the returned Uri resolved to a file path,
            // since uploadAvatar takes a File.
            Bitmap bmp = (Bitmap) data.getExtras().get("data");
            Uri imageUri = AppUtils.insertImageUri(getActivity(), bmp);
            String imagePath = AppUtils.getRealPathFromUri(getActivity(), imageUri);
            if (imagePath == null) {
                AppUtils.showToastRes(getActivity(), R.string.error_photo, true);
                return;
            }
            file = new File(imagePath);
        } else {
            // Any request code other than 0, 1 or REQUEST_CREDIT ends here with the photo error.
            AppUtils.showToastRes(getActivity(), R.string.error_photo, true);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // A final copy so the anonymous listener can use the file.
        final File avatarFile = file;
        HamlooApi.getInstance().uploadAvatar(file, new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                // Only a successful upload stores the new path under PREF_AVATAR, so a failed
                // upload keeps the old avatar in preferences.
                progressBar.setVisibility(View.GONE);
                SharedPreferences.Editor editor = HamlooApplication.getInstance().getPreferences().edit();
                editor.putString("PREF_AVATAR", avatarFile.getAbsolutePath());
                editor.apply();
                try {
                    Picasso.with(getActivity()).load(avatarFile).into(avatarImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);
                // On failure both the photo error toast and the Volley error message are shown.
                AppUtils.showToastRes(getActivity(), R.string.error_photo, true);
                AppUtils.showVolleyError(getActivity(), error);
            }
        });
    }
}

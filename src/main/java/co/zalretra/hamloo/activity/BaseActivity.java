package co.zalretra.hamloo.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's activities. It adds nothing to AppCompatActivity; fragments cast
 * getActivity() to the concrete subclasses, which are FragmentActivities through this base.
 */
public abstract class BaseActivity extends AppCompatActivity {
}

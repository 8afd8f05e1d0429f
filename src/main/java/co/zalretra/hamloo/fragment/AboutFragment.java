/*
 * Inflates the about layout and fills its version label once, when the view is created.
 */
package co.zalretra.hamloo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;

/**
 * About tab: the app's name and its installed version.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionText = (TextView) view.findViewById(R.id.version);
        // version_format is filled with the version name that HamlooApplication reports at this
        // moment, so the label shows the build that is running.
        versionText.setText(getString(R.string.version_format, HamlooApplication.getInstance().getVersionName()));

        return view;
    }
}

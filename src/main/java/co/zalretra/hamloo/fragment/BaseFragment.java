/*
 * Gives fragments one-line access to the hosting MainActivity's navigation, toolbar, tab and
 * back-handling methods by casting getActivity(). Each helper works only while the fragment is
 * attached to a MainActivity; otherwise the cast fails or getActivity() returns null.
 */
package co.zalretra.hamloo.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import co.zalretra.hamloo.activity.MainActivity;
import co.zalretra.hamloo.listener.OnReadyListener;

public abstract class BaseFragment extends Fragment {
    // Shared helpers that forward to the hosting MainActivity
    public void showFragment(Fragment fragment, String title) {
        ((MainActivity) getActivity()).showFragment(fragment, title);
    }

    /**
     * The listener becomes MainActivity's back handler; HomeFragment passes null.
     */
    public void setReadyListener(final OnReadyListener listener) {
        ((MainActivity) getActivity()).setBackHandler(listener);
    }

    public void refreshMain() {
        ((MainActivity) getActivity()).onNavigationReset();
    }

    public void setToolbarTitle(String toolbarTitle) {
        ((MainActivity) getActivity()).setToolbarTitle(toolbarTitle);
    }

    public void selectTab(int index) {
        ((MainActivity) getActivity()).onTabSelected(index);
    }

    public void setActionClickListener(View.OnClickListener listener) {
        ((MainActivity) getActivity()).setActionListener(listener);
    }

    /**
     * Switches the host to the tab at index 0.
     */
    public void returnHome() {
        ((MainActivity) getActivity()).onTabIndexChanged(0);
    }
}

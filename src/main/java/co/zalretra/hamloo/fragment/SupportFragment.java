/*
 * Inflates a fixed layout and sets nothing in code, so the support text is changed only in the
 * layout or its strings.
 */
package co.zalretra.hamloo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zalretra.hamloo.R;

/**
 * Support tab: a fixed text telling how to reach support.
 */
public class SupportFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }
}

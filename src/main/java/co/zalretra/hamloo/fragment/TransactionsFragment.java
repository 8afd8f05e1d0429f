/*
 * Fetches the user's transactions and shows them in a ListView, with a toast in place of the list
 * when there are none. It also registers a ready listener with the base class that opens a new
 * ProfileFragment when called, and a 401 answer opens the login screen.
 */
package co.zalretra.hamloo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.adapter.TransactionAdapter;
import co.zalretra.hamloo.listener.OnReadyListener;
import co.zalretra.hamloo.model.TransactionResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TransactionsFragment extends BaseFragment {

    private CircularProgress progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // binding
        View view = inflater.inflate(R.layout.fragment_transaction, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        progressBar = (CircularProgress) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        setReadyListener(new OnReadyListener() {
            @Override
            public void onReady() {
                showFragment(new ProfileFragment(), getString(R.string.profile));
            }
        });
        // The request starts as soon as the view is built; listView is already bound by then, so
        // the callbacks can set the adapter.
        loadTransactions();

        return view;
    }

    /**
     * Declared below onCreateView; in Java a field is visible in the whole class wherever it is
     * written.
     */
    private ListView listView;

    private void loadTransactions() {

        progressBar.setVisibility(View.VISIBLE);
        HamlooApi.getInstance().getTransactions(new Response.Listener<TransactionResponseBean>() {
            @Override
            public void onResponse(TransactionResponseBean response) {

                // Hidden before the isAdded check so the spinner is cleared even if the fragment
                // has left the screen.
                progressBar.setVisibility(View.GONE);
                // The user may have left this screen before the answer came.
                if (!isAdded())
                    return;
                // An empty list leaves the ListView without a new adapter and shows a toast
                // instead.
                if (response.getContent().size() == 0)
                    AppUtils.showToast(getActivity(), getString(R.string.error_no_transactions), true);
                else {
                    TransactionAdapter adapter = new TransactionAdapter(getActivity(), response.getContent());
                    listView.setAdapter(adapter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);
                if (!isAdded())
                    return;
                // networkResponse is null when no HTTP reply arrived, so it is tested before the
                // status code.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401)
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                else
                    AppUtils.showVolleyError(getActivity(), error);
            }
        });
    }
}

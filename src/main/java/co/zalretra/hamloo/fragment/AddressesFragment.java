/*
 * Shows the signed-in user's saved addresses in a list. They are fetched when the view is created,
 * and again whenever AddAddressActivity returns RESULT_OK for request code 1000. Tapping an item
 * opens that activity with the address in the "address" extra, while the add button opens it with
 * no extra. A 401 from the address request sends the user to LoginActivity, and other failures
 * show the Volley error. While this fragment is shown, the host's back handler opens
 * ProfileFragment.
 */
package co.zalretra.hamloo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import co.zalretra.hamloo.R;
import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.activity.AddAddressActivity;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.adapter.AddressMapAdapter;
import co.zalretra.hamloo.listener.OnReadyListener;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.model.AddressesResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

public class AddressesFragment extends BaseFragment {
    private ImageView addButton;
    private ListView addressList;
    private CircularProgress progressBar;

    // Lists the user's addresses; adding and editing go through AddAddressActivity
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the default locale of the whole process to Persian (Iran) each time the view is
        // built. Later formatting anywhere that uses the default locale is affected too.
        Locale.setDefault(new Locale("fa", "IR"));
        View view = inflater.inflate(R.layout.fragment_addresses, container, false);

        addButton = (ImageView) view.findViewById(R.id.add);
        addressList = (ListView) view.findViewById(R.id.listView);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress bar shown here stays visible until onActivityResult hides it.
                progressBar.setVisibility(View.VISIBLE);

                // The list's items are AddressBean objects, passed whole so AddAddressActivity
                // gets the address to edit.
                AddressBean address = (AddressBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), AddAddressActivity.class);
                intent.putExtra("address", address);
                // Add and edit share request code 1000, so one branch in onActivityResult reloads
                // the list for both.
                startActivityForResult(intent, 1000);
            }
        });

        progressBar = (CircularProgress) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddAddressActivity.class);
                startActivityForResult(intent, 1000);
            }
        });

        // The request is asynchronous, so the back handler is set before any answer arrives.
        loadAddresses();

        setReadyListener(new OnReadyListener() {
            @Override
            public void onReady() {
                // While this fragment is shown, back opens the profile screen.
                showFragment(new ProfileFragment(), getString(R.string.profile));

            }
        });

        return view;
    }

    private void loadAddresses() {
        // Shows the progress bar, then fetches the address list. Each successful load builds a new
        // adapter, so the list always reflects the latest reply.
        progressBar.setVisibility(View.VISIBLE);

        HamlooApi.getInstance().getAddresses(new Response.Listener<AddressesResponseBean>() {
            @Override
            public void onResponse(AddressesResponseBean bean) {
                progressBar.setVisibility(View.GONE);
                // The user may have left this screen before the answer came.
                if (!isAdded())
                    return;
                // No addresses saved yet: show a message instead of the list
                if (bean.getContent().size() == 0) {
                    // Clearing the adapter removes rows left from an earlier load, for example
                    // after the last address was deleted.
                    addressList.setAdapter(null);
                    AppUtils.showToast(getActivity(), getString(R.string.error_no_addresses), true);
                } else {
                    AddressMapAdapter adapter = new AddressMapAdapter(getActivity(), bean.getContent());
                    addressList.setAdapter(adapter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (!isAdded())
                    return;
                // اینجا چک میکنه یوزر لاگین شده یا نه
                if (error.networkResponse == null) {
                    AppUtils.showVolleyError(getActivity(), error);
                } else if (error.networkResponse.statusCode == 401) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    AppUtils.showVolleyError(getActivity(), error);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload the list when AddAddressActivity reports a change
        progressBar.setVisibility(View.GONE);
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    loadAddresses();
                }
                break;
        }
    }
}

/*
 * Lists the user's orders from the server in a ListView, with a switch that picks between all
 * orders and a subset. loadOrders fetches the list into the orders field and calls applyFilter,
 * and the switch listener calls applyFilter after setting showAll, so both paths rebuild the
 * adapter from the same two fields. The refresh button reruns loadOrders, and a 401 answer opens
 * the login screen.
 */
package co.zalretra.hamloo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.adapter.OrderListAdapter;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.OrdersResponseBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class OrdersFragment extends BaseFragment {

    private ListView listView;
    /**
     * orders starts empty so applyFilter can run before the first response arrives; filteredOrders
     * is rebuilt on every applyFilter call.
     */
    private ArrayList<OrderBean> orders = new ArrayList<>(), filteredOrders;
    private ImageView refreshButton;
    private TextView noDataText;
    private SwitchCompat statusToggle;
    /**
     * When false, applyFilter hides orders whose status is 0, 8 or -1; when true, every order is
     * listed.
     */
    private boolean showAll;
    private TextView textOn, textOff;
    private CircularProgress progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // binding
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        refreshButton = (ImageView) view.findViewById(R.id.refresh);
        listView = (ListView) view.findViewById(R.id.listView);
        statusToggle = (SwitchCompat) view.findViewById(R.id.switch_);
        noDataText = (TextView) view.findViewById(R.id.no_data);
        noDataText.setVisibility(View.GONE);
        textOn = (TextView) view.findViewById(R.id.texton);
        textOff = (TextView) view.findViewById(R.id.textoff);
        progressBar = (CircularProgress) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });

        statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The label for the active side gets color8 and the other one white, so the two
                // labels show which state the switch is in.
                if (!isChecked) {

                    textOff.setTextColor(getResources().getColor(R.color.color8));
                    textOn.setTextColor(getResources().getColor(android.R.color.white));
                    showAll = false;
                } else {

                    textOn.setTextColor(getResources().getColor(R.color.color8));
                    textOff.setTextColor(getResources().getColor(android.R.color.white));
                    showAll = true;
                }

                applyFilter();
            }
        });
        // setChecked(false) notifies the listener only if the switch was checked, so on an already
        // unchecked switch the labels keep their layout colors; showAll is set here so the state
        // holds either way.
        showAll = false;
        statusToggle.setChecked(false);
        statusToggle.setSwitchTypeface(HamlooApplication.getInstance().getBoldTypeface());

        // init layout
        setToolbarTitle(getString(R.string.orders));
        selectTab(R.mipmap.ic_launcher);
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        returnHome();
        setReadyListener(null);

        // load orders
        loadOrders();

        return view;
    }

    private void loadOrders() {

        // Stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        HamlooApi.getInstance().getMyOrders(new Response.Listener<OrdersResponseBean>() {
            @Override
            public void onResponse(OrdersResponseBean response) {

                progressBar.setVisibility(View.GONE);
                // Replaces the whole list; a refresh never merges with earlier results.
                orders = response.getContent();
                // An empty result shows the no-data text and empties the list. A non-empty one hides
                // it and goes through applyFilter, so the switch state applies to fresh data too.
                if (orders.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    applyFilter();
                } else {
                    noDataText.setVisibility(View.GONE);
                    applyFilter();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);
                // The user may have left this screen before the error came.
                if (!isAdded())
                    return;
                // networkResponse is null when no HTTP reply arrived, such as with no connection,
                // so it is tested before the status code; only 401 sends the user to log in.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401)
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                else
                    AppUtils.showVolleyError(getActivity(), error);

            }
        });
    }

    /**
     * Example: orders with statuses 2, 0, 8 and 5 list only the orders with 2 and 5 while showAll
     * is false; with showAll true all four are shown.
     */
    private void applyFilter() {
        filteredOrders = new ArrayList<>();
        // In the show-all case filteredOrders becomes the very list held in orders rather than a
        // copy.
        if (!showAll) {
            for (OrderBean ob : orders) {
                if (ob.getStatus() != 0 && ob.getStatus() != 8 && ob.getStatus() != -1)
                    filteredOrders.add(ob);
            }
        } else
            filteredOrders = orders;

        // A new adapter is made on each call instead of updating the old one, so the list shows
        // the latest filtered list.
        OrderListAdapter adapter = new OrderListAdapter(getActivity(), filteredOrders);
        listView.setAdapter(adapter);
    }
}

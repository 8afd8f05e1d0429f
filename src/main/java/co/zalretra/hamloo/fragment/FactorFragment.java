/*
 * Shows the final invoice for an order built in OrderActivity and submits it. The view reads the
 * OrderRequestBean held by OrderActivity, lists the stops, and formats distance, cost, payer and
 * payment type from the request and its calculation. Continue clears the calculation and sends the
 * request with createOrderWithLog. It then saves the returned order in the application store and
 * hands it back to OrderActivity's caller with RESULT_OK. Back replaces this fragment with a new
 * OrderFragment.
 */
package co.zalretra.hamloo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.adapter.FactorAddressAdapter;
import co.zalretra.hamloo.listener.OnReadyListener;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.OrderRequestBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.ArrayList;

// Shows the invoice of the order before it is submitted
public class FactorFragment extends BaseFragment {
    String tag = "FactorFragment";
    View rootView;
    /**
     * The request shared with OrderActivity: read when the view is built, and handed back just
     * before it is submitted.
     */
    private OrderRequestBean orderRequest;
    private TextView continueButton;
    private ListView destinationsList;
    private TextView packageDesc;
    private TextView distanceText;
    private TextView amountText;
    private TextView payerText;
    private TextView paymentTypeText;
    private CircularProgress progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_factor, container, false);

        progressBar = (CircularProgress) rootView.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        destinationsList = (ListView) rootView.findViewById(R.id.destinations_listview);

        continueButton = (TextView) rootView.findViewById(R.id.cont);
        packageDesc = (TextView) rootView.findViewById(R.id.package_desc);
        distanceText = (TextView) rootView.findViewById(R.id.distance);
        amountText = (TextView) rootView.findViewById(R.id.amount);
        payerText = (TextView) rootView.findViewById(R.id.payer);
        paymentTypeText = (TextView) rootView.findViewById(R.id.payment_type);

        amountText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        // This fragment must be hosted by OrderActivity; the cast fails otherwise.
        orderRequest = ((OrderActivity) getActivity()).getOrderRequest();

        // Origin, then the destinations, and the origin again for a round trip
        ArrayList<AddressBean> list = new ArrayList<>();
        // Example: origin A with destinations B and C gives rows A, B, C, plus A again as a fourth
        // row when the trip returns.
        list.add(orderRequest.getInternal_origin());
        list.addAll(orderRequest.getInternal_destinations());
        if (orderRequest.isHasReturn()) {
            list.add(orderRequest.getInternal_origin());
        }

        FactorAddressAdapter adapter = new FactorAddressAdapter(getActivity(), list);
        destinationsList.setAdapter(adapter);
        AppUtils.adjustListViewHeight(destinationsList);

        // A missing or empty note leaves the layout's own text in place.
        if (orderRequest.getNote() != null && orderRequest.getNote().length() > 0) {
            packageDesc.setText(orderRequest.getNote());
        }

        payerText.setText(String.format(getString(R.string.payer_title), orderRequest.getPayer().toString()));
        paymentTypeText.setText(String.format(getString(R.string.payment_type_title), orderRequest.getPaymentType().toString()));

        payerText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
        paymentTypeText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        // Always two decimals with at least one integer digit: 3.456 km shows as 3.46 and 0.5
        // shows as 0.50.
        DecimalFormat df = new DecimalFormat("####0.00");
        String distance = getString(R.string.distance2) + " " + df.format(orderRequest.getCalculate().getTotal_distance()) + " " + getString(R.string.kilometr);
        distanceText.setText(distance);
        distanceText.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

        // The total cost is turned into a string by concatenation before formatThousands groups
        // its digits, and the toman unit follows.
        String amount = AppUtils.formatThousands("" + orderRequest.getCalculate().getTotal_cost()) + " " + getString(R.string.tooman);
        amountText.setText(amount);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OrderActivity) getActivity()).setOrderRequest(FactorFragment.this.orderRequest);
                progressBar.setVisibility(View.VISIBLE);
                // One order per tap: the button waits for this request's answer.
                continueButton.setEnabled(false);
                // حالا که همه اطلاعات تایید شده رکوئست که بدون محاسبه کل داره رو ارسال میکنیم
                orderRequest.setCalculate(null);
                HamlooApi.getInstance().createOrderWithLog(orderRequest, new Response.Listener<OrderBean>() {
                    @Override
                    public void onResponse(OrderBean order) {
                        handleOrderCreated(order);
                    }

                    private void handleOrderCreated(OrderBean order) {


                        // The order is saved locally, then returned with RESULT_OK under "order".
                        // HomeFragment reads that extra to open the search screen, unless the
                        // user has gone back to the form meanwhile.
                        HamlooApplication.getInstance().getStore().saveOrder(order);
                        progressBar.setVisibility(View.GONE);
                        // The order is already saved in the local store here, so leaving the
                        // screen early skips only the result handoff.
                        if (!isAdded())
                            return;

                        // Hand the created order back to the caller
                        Intent data = new Intent();
                        data.putExtra("order", order);
                        // The result is set before finish() so the caller's onActivityResult
                        // receives it. HomeFragment handles it under request code 1000.
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // The button is enabled again before the isAdded check, so a retry stays
                        // possible whenever the view still exists.
                        continueButton.setEnabled(true);
                        if (!isAdded())
                            return;
                        // A null networkResponse means no HTTP reply. A 401 sends the user to log
                        // in, and any other status shows the Volley error.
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
        });

        // Going back returns to the order form
        ((OrderActivity) getActivity()).setBackHandler(new OnReadyListener() {
            @Override
            public void onReady() {
                ((OrderActivity) getActivity()).showFragment(new OrderFragment(), getString(R.string.order), false);
            }
        });

        return rootView;
    }
}

/*
 * Runs a delivery order form: one origin, a list of destination rows, an optional return trip,
 * payer and payment type, a note and a promotion code. The form is filled first from an OrderBean
 * in the host activity's intent, then from the OrderRequestBean that OrderActivity holds, since
 * loadOrder runs last. Address picks and credit top-ups come back through onActivityResult, keyed
 * by request codes 1001 (origin), 1002 (destination row) and 1003 (credit). Editing rows or the
 * return box calls calculateOrder(false) to fetch a price; Continue calls calculateOrder(true),
 * whose success runs placeOrder to build the full request and show FactorFragment. The
 * destinations list is the same instance the adapter shows, so every edit is followed by
 * refreshDestinations.
 */
package co.zalretra.hamloo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.AddCreditActivity;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.SelectAddressActivity;
import co.zalretra.hamloo.adapter.SelectAddressAdapter;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.model.AddressBean2;
import co.zalretra.hamloo.model.CalculateOrderResponseBean;
import co.zalretra.hamloo.model.CreditResponseBean;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.OrderRequestBean;
import co.zalretra.hamloo.model.OriginBean;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Every use of getActivity() here is cast to OrderActivity, so this fragment only works when
 * attached to that activity.
 */
public class OrderFragment extends BaseFragment {
    public static final String TAG = OrderFragment.class.getCanonicalName();

    private CircularProgress progressBar;
    private TextView fromAddressView, totalAmountView, continueButton, fromView, addDestinationDescView;
    private ListView destinationsList;
    private CheckBox returnCheckBox;
    private EditText noteInput, promotionInput;
    private ImageView addDestinationButton;
    private TextView senderView, recipientView, creditView, infoView;
    private ImageView cashImage, creditImage;
    private RelativeLayout addCreditLayout;

    /**
     * Set from the "addressDetail" extra of a result that has request code 1000.
     */
    private String addressDetail;

    /**
     * When true, each request built here gets the origin again as its final point. It follows
     * returnCheckBox through that box's listener, and it is also set when an incoming order's last
     * destination equals its origin.
     */
    private boolean hasReturn = false;
    /**
     * Null until an origin is picked or restored. calculateOrder falls back to the JSON copy that
     * the 1001 branch of onActivityResult writes to the ORIGIN_ADDRESS preferences.
     */
    private AddressBean fromAddress = null;
    /**
     * Starts as a list holding one blank AddressBean, so the form shows one empty row. The adapter
     * gets this same list, so any change here shows only after refreshDestinations.
     */
    private ArrayList<AddressBean> destinations = null;

    private SelectAddressAdapter destinationsAdapter = null;

    /**
     * The request OrderActivity held when loadOrder ran; it is used to restore the form.
     */
    private OrderRequestBean orderRequest;
    /**
     * Result of the last successful calculation. placeOrder attaches it to the final request.
     */
    private CalculateOrderResponseBean calculateResponse;
    /**
     * Set to 10 in onCreateView. Once the list holds exactly this many rows, refreshDestinations
     * hides the add button.
     */
    private int maxDestinations;

    /**
     * Null until the sender or recipient view is tapped. Continue refuses to go on while this or
     * paymentType is null.
     */
    private OrderBean.Payer payer;
    /**
     * Picking a payer always resets this to cash through cashImage.performClick().
     */
    private OrderBean.PaymentType paymentType;


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Order of steps: bind views, wire the payer and payment listeners, show the cached credit and
     * then refresh it, build the destination rows, apply any intent order, attach the remaining
     * listeners, and finally restore the activity-held request with loadOrder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        progressBar = (CircularProgress) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        fromView = (TextView) view.findViewById(R.id.from);
        fromAddressView = (TextView) view.findViewById(R.id.from_address);
        continueButton = (TextView) view.findViewById(R.id.cont);
        totalAmountView = (TextView) view.findViewById(R.id.total_amount);
        addDestinationDescView = (TextView) view.findViewById(R.id.add_destination_desc);
        returnCheckBox = (CheckBox) view.findViewById(R.id.return_checkbox);
        destinationsList = (ListView) view.findViewById(R.id.destinations_listview);
        creditView = (TextView) view.findViewById(R.id.credit);
        infoView = (TextView) view.findViewById(R.id.info);

        senderView = (TextView) view.findViewById(R.id.sender);
        recipientView = (TextView) view.findViewById(R.id.receipent);
        cashImage = (ImageView) view.findViewById(R.id.cash_image);
        creditImage = (ImageView) view.findViewById(R.id.credit_image);

        addCreditLayout = (RelativeLayout) view.findViewById(R.id.add_credit_rel);
        // The credit top-up row stays hidden until credit is chosen as the payment type.
        addCreditLayout.setVisibility(View.GONE);
        addCreditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1003; onActivityResult calls refreshCredit when this activity
                // returns RESULT_OK.
                startActivityForResult(new Intent(getActivity(), AddCreditActivity.class), 1003);
            }
        });

        // The credit image gets a working click listener only here. So credit can be chosen only
        // after the sender has been picked, and the listener is installed again on each tap.
        senderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payer = OrderBean.Payer.sender;
                senderView.setBackgroundResource(R.drawable.background_rect9);
                recipientView.setBackgroundResource(R.drawable.pay_background);

                creditImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cashImage.setImageResource(R.drawable.cash_unselected);
                        creditImage.setImageResource(R.drawable.credit_selected);
                        paymentType = OrderBean.PaymentType.credit;
                        addCreditLayout.setVisibility(View.VISIBLE);
                    }
                });

                // Full opacity marks credit as available again after the recipient branch dimmed
                // it.
                ViewCompat.setAlpha(creditImage, 1.0f);
                // Runs the cash listener, which sets paymentType to cash and hides the credit row.
                // Switching payer therefore never keeps credit selected.
                cashImage.performClick();
                infoView.setVisibility(View.GONE);
            }
        });
        // Cash handler that both payer handlers trigger through performClick to reset the payment
        // choice.
        cashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cashImage.setImageResource(R.drawable.cash_selected);
                creditImage.setImageResource(R.drawable.credit_unselected);
                paymentType = OrderBean.PaymentType.cash;
                addCreditLayout.setVisibility(View.GONE);
            }
        });

        recipientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payer = OrderBean.Payer.recipient;
                recipientView.setBackgroundResource(R.drawable.background_rect9);
                senderView.setBackgroundResource(R.drawable.pay_background);

                // The recipient can only pay cash, so credit payment is disabled
                creditImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                // Half opacity shows that credit is off while the recipient pays.
                ViewCompat.setAlpha(creditImage, 0.5f);
                cashImage.performClick();
                // The info text is visible only while the recipient is the payer.
                infoView.setVisibility(View.VISIBLE);
            }
        });

        // Shows the credit cached with the saved user at once. refreshCredit then fetches the
        // current value and overwrites the label.
        UserBean userBean = AppUtils.getSavedUser();

        if (userBean != null) {
            creditView.setText(AppUtils.formatThousands(userBean.getCredit() + "") + " " + getString(R.string.tooman));
        }
        refreshCredit();


        noteInput = (EditText) view.findViewById(R.id.note);
        noteInput.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
        noteInput.setHintTextColor(getResources().getColor(R.color.colorPrimary));
        noteInput.setHint(getString(R.string.add_desc));

        promotionInput = (EditText) view.findViewById(R.id.promotion);
        promotionInput.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
        promotionInput.setHintTextColor(getResources().getColor(R.color.colorPrimary));
        promotionInput.setHint(getString(R.string.add_promotion));
        addDestinationButton = (ImageView) view.findViewById(R.id.add_destination);

        maxDestinations = 10;

        // Extras of the host activity's intent. When present they must carry an OrderBean under
        // "order", which is read below.
        Bundle data = getActivity().getIntent().getExtras();


        // A long press removes any row but the first, so the list never drops below one row, and
        // then recalculates without calling validateInput. Returning true consumes the press;
        // returning false for row 0 lets it fall through.
        destinationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    destinations.remove(position);
                    refreshDestinations();
                    calculateOrder(false);
                    return true;
                }
                return false;
            }
        });

        destinations = new ArrayList<>();
        destinations.add(new AddressBean());

        if (data != null) {
            // The order's origin is also sent to the server through saveAddress each time the form
            // is built from an intent order.
            OrderBean orderBean = data.getParcelable("order");
            fromAddress = toAddressBean(orderBean.getOrigin());
            fromAddressView.setText(fromAddress.getAddress());
            saveAddress(fromAddress);

            ArrayList<AddressBean> destinationsBeans = new ArrayList<>();
            for (int i = 0; i < orderBean.getDestinations().size(); i++) {
                destinationsBeans.add(toAddressBean(orderBean.getDestinations().get(i)));
            }
            // If the order has no destinations, the single blank row created above is kept.
            if (!destinationsBeans.isEmpty()) {
                destinations = destinationsBeans;

                // A last destination equal to the origin means the order has a return trip
                if (destinationsBeans.size() > 1) {
                    try {
                        // Index 0 of a location is read as latitude and index 1 as longitude. The
                        // values are compared exactly, e.g. origin ["35.7","51.4"] and last
                        // ["35.7","51.4"] set hasReturn and drop that last row, because
                        // calculateOrder and placeOrder add the return leg again when building the
                        // request.
                        double fromLat = Double.parseDouble(fromAddress.getLocation().get(0));
                        double fromLng = Double.parseDouble(fromAddress.getLocation().get(1));
                        double toLastLat = Double.parseDouble(destinationsBeans.get(destinationsBeans.size() - 1).getLocation().get(0));
                        double toLastLng = Double.parseDouble(destinationsBeans.get(destinationsBeans.size() - 1).getLocation().get(1));
                        if (fromLat == toLastLat && fromLng == toLastLng) {
                            hasReturn = true;
                            // The checkbox listener is attached further down, so this setChecked
                            // does not start a calculation.
                            returnCheckBox.setChecked(true);
                            // destinations and destinationsBeans are the same list here, so this
                            // removes the matching last row.
                            destinations.remove(destinationsBeans.size() - 1);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            noteInput.setText(orderBean.getNotes());
        }

        refreshDestinations();
        addDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused while any row has an empty address, so at most one blank row
                // exists at a time. E.g. [A, ""] shows the empty_destination toast, while [A, B]
                // becomes [A, B, ""].
                for (AddressBean addressBean : destinations) {
                    if (!(addressBean.getAddress().length() > 0)) {
                        AppUtils.showToastRes(getActivity(), R.string.empty_destination, true);
                        return;
                    }
                }
                Log.d(TAG, "order_to size: " + destinations.size());
                destinations.add(new AddressBean());
                // Rebuilds the adapter; if the new size equals maxDestinations, the add button is
                // hidden.
                refreshDestinations();
            }
        });
        returnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hasReturn = isChecked;
                // validateInput shows its own toast when the origin or first destination is
                // missing, and then no calculation is made.
                if (validateInput()) {
                    calculateOrder(false);
                }
            }
        });
        fromAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFrom true with pos -1 makes the picker return under request code 1001.
                openAddressSelector(true, -1);
            }
        });
        fromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddressSelector(true, -1);
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue needs a valid origin and first row, a payer and a payment type. A
                // recipient may pay only for a single destination; otherwise calculateOrder(true)
                // prices the order and places it on success.
                if (validateInput()) {
                    if (payer != null && paymentType != null) {
                        if (destinations.size() > 1 && payer == OrderBean.Payer.recipient) {
                            AppUtils.showToastRes(getActivity(), R.string.receipent_multiple_destinations, true);
                        } else {
                            calculateOrder(true);
                        }
                    } else AppUtils.showToastRes(getActivity(), R.string.payment_not_selected, true);
                }
            }
        });


        // Runs after the listeners are attached, so its setChecked(true) fires the return listener
        // and can start a calculation.
        loadOrder();
        ((OrderActivity) getActivity()).setBackHandler(null);
        return view;
    }

    /**
     * The request code tells onActivityResult which branch to take: 1001 replaces the origin, 1002
     * replaces the destination row at pos. The current rows and origin are passed so the picker
     * can show them.
     */
    private void openAddressSelector(boolean isFrom, int pos) {
        Intent intent = new Intent(getActivity(), SelectAddressActivity.class);
        intent.putExtra("isFrom", isFrom);
        intent.putExtra("pos", pos);

        if (destinations.size() > 0) {
            intent.putExtra("to_addresses", destinations);
        }
        if (fromAddress != null) {
            intent.putExtra("from_address", fromAddress);
        }

        startActivityForResult(intent, isFrom ? 1001 : 1002);
    }

    /**
     * Copies an OriginBean field by field into an AddressBean, keeping the location list that the
     * coordinate parsing in this class reads.
     */
    private AddressBean toAddressBean(OriginBean originBean) {
        return new AddressBean(originBean.getTitle(), originBean.getName(), originBean.getAddress(),
                originBean.getCity(), originBean.getProvince(), originBean.getPhone(), originBean.getMobile(),
                originBean.getPlate(), originBean.getUnit(), originBean.getMore(), originBean.getType(),
                originBean.getStatus(), originBean.getUser_id(), originBean.getDistrict_id(), originBean.getLocation(),
                originBean.getUid());
    }

    /**
     * Replaces the origin, rows, return flag, note and promotion with those of the request
     * OrderActivity holds. destinations is reassigned to the request's internal list, and
     * refreshDestinations binds the adapter to it.
     */
    private void loadOrder() {
        orderRequest = ((OrderActivity) getActivity()).getOrderRequest();
        if (orderRequest != null) {
            fromAddress = orderRequest.getInternal_origin();
            fromAddressView.setText(fromAddress.getAddress());
            destinations = orderRequest.getInternal_destinations();
            refreshDestinations();

            if (orderRequest.isHasReturn()) {
                returnCheckBox.setChecked(true);
            }
            if (orderRequest.getNote().length() > 0) {
                noteInput.setText(orderRequest.getNote());
            }

            if (orderRequest.getPromotion_code().length() > 0) {
                promotionInput.setText(orderRequest.getPromotion_code());
            }
        }
    }

    /**
     * placeAfter decides whether a successful price response goes on to placeOrder. The progress
     * bar is shown here and hidden by either callback.
     */
    private void calculateOrder(final boolean placeAfter) {
        progressBar.setVisibility(View.VISIBLE);

        // Restores the origin from the JSON that the 1001 result branch saves, for when none was
        // picked in this form.
        if (fromAddress == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("ORIGIN_ADDRESS", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String origin = prefs.getString("origin", null);
            fromAddress = gson.fromJson(origin, AddressBean.class);
            fromAddressView.setText(fromAddress.getAddress());
        }

        // A missing or unparsable origin location is sent as 0, 0.
        double lat = 0, lng = 0;
        try {
            lat = Double.parseDouble(fromAddress.getLocation().get(0));
            lng = Double.parseDouble(fromAddress.getLocation().get(1));
        } catch (Exception ignored) {
        }
        AddressBean2 orderFrom = new AddressBean2(fromAddress.getTitle(), fromAddress.getName(), fromAddress.getAddress(),
                fromAddress.getCity(), fromAddress.getPhone(), fromAddress.getMobile(),
                fromAddress.getPlate(), fromAddress.getUnit(), lat, lng);
        // Removes rows with a blank address. It walks backwards so that a removal doesn't shift
        // rows not yet visited. For example, [A, "", B, ""] becomes [A, B]. This changes the same
        // list the adapter shows, so the list is shown again.
        for (int i = destinations.size() - 1; i >= 0; i--) {
            if (destinations.get(i).getAddress().length() == 0) {
                destinations.remove(i);
            }
        }
        refreshDestinations();

        // With a return trip the origin is appended as the final destination
        AddressBean2[] orderTo = new AddressBean2[destinations.size()];
        if (hasReturn) {
            orderTo = new AddressBean2[destinations.size() + 1];
        }
        for (int i = 0; i < orderTo.length; i++) {
            AddressBean addressBean;
            if (i < destinations.size()) {
                addressBean = destinations.get(i);
            } else {
                addressBean = fromAddress;
            }
            // Like the origin's, a missing or unparsable location gives 0, not the last point's.
            lat = 0;
            lng = 0;
            try {
                lat = Double.parseDouble(addressBean.getLocation().get(0));
                lng = Double.parseDouble(addressBean.getLocation().get(1));
            } catch (Exception ignore) {
            }
            orderTo[i] = new AddressBean2(addressBean.getTitle(), addressBean.getName(), addressBean.getAddress(),
                    addressBean.getCity(), addressBean.getPhone(), addressBean.getMobile(),
                    addressBean.getPlate(), addressBean.getUnit(), lat, lng);
        }
        // Passes true as the fourth argument where placeOrder passes false; both requests are
        // built from the same points, promotion and note.
        final OrderRequestBean order = new OrderRequestBean(orderFrom, orderTo, promotionInput.getText().toString().trim(),
                true, noteInput.getText().toString().trim());
        order.setPayer(payer);
        order.setPaymentType(paymentType);

        ((OrderActivity) getActivity()).setOrderRequest(order);

        HamlooApi.getInstance().createOrder(order, new Response.Listener<CalculateOrderResponseBean>() {
            @Override
            public void onResponse(CalculateOrderResponseBean response) {
                // A response that arrives after the fragment has detached is ignored, including
                // the placeAfter step.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    totalAmountView.setText(AppUtils.formatThousands(response.getTotal_cost() + "") + " " + getString(R.string.tooman));
                    calculateResponse = response;
                    // Only continues when called from Continue, using the calculateResponse just
                    // stored.
                    if (placeAfter) {
                        placeOrder();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Dropped after the fragment has detached, as the answer is.
                if (!isAdded())
                    return;
                // A 401 status opens the login screen; any other failure is shown through
                // AppUtils.showVolleyError.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    AppUtils.showVolleyError(getActivity(), error);
                }
            }
        });

    }

    /**
     * Builds the same origin and point array as calculateOrder, then adds the internal origin,
     * rows and return flag so loadOrder can rebuild the form, attaches the last price response,
     * and moves on to FactorFragment.
     */
    private void placeOrder() {
        double lat = 0, lng = 0;
        try {
            lat = Double.parseDouble(fromAddress.getLocation().get(0));
            lng = Double.parseDouble(fromAddress.getLocation().get(1));
        } catch (Exception ignored) {
        }
        AddressBean2 orderFrom = new AddressBean2(fromAddress.getTitle(), fromAddress.getName(), fromAddress.getAddress(),
                fromAddress.getCity(), fromAddress.getPhone(), fromAddress.getMobile(),
                fromAddress.getPlate(), fromAddress.getUnit(), lat, lng);
        // The same blank-row cleanup as in calculateOrder, so the points placed match the rows
        // shown.
        for (int i = destinations.size() - 1; i >= 0; i--) {
            if (destinations.get(i).getAddress().length() == 0) {
                destinations.remove(i);
            }
        }
        refreshDestinations();

        AddressBean2[] orderTo = new AddressBean2[destinations.size()];
        if (hasReturn) {
            orderTo = new AddressBean2[destinations.size() + 1];
        }
        for (int i = 0; i < orderTo.length; i++) {
            AddressBean addressBean;
            if (i < destinations.size()) {
                addressBean = destinations.get(i);
            } else {
                addressBean = fromAddress;
            }
            // Like the origin's, a missing or unparsable location gives 0, not the last point's.
            lat = 0;
            lng = 0;
            try {
                lat = Double.parseDouble(addressBean.getLocation().get(0));
                lng = Double.parseDouble(addressBean.getLocation().get(1));
            } catch (Exception ignore) {
            }
            orderTo[i] = new AddressBean2(addressBean.getTitle(), addressBean.getName(), addressBean.getAddress(),
                    addressBean.getCity(), addressBean.getPhone(), addressBean.getMobile(),
                    addressBean.getPlate(), addressBean.getUnit(), lat, lng);
        }


        final OrderRequestBean order = new OrderRequestBean(orderFrom, orderTo, promotionInput.getText().toString().trim(),
                false, noteInput.getText().toString().trim());
        // Holds the response of the calculation that led here, or an older one if
        // calculateResponse was kept from an earlier call.
        order.setCalculate(calculateResponse);
        order.setInternal_origin(fromAddress);
        order.setInternal_destinations(destinations);
        order.setHasReturn(hasReturn);
        order.setPayer(payer);
        order.setPaymentType(paymentType);

        ((OrderActivity) getActivity()).setOrderRequest(order);
        ((OrderActivity) getActivity()).showFragment(new FactorFragment(), getString(R.string.bazbini), true);


    }

    /**
     * Checks only that an origin is set and that the first row has a non-empty address. Blank rows
     * after the first are dropped later by the send-time cleanup.
     */
    private boolean validateInput() {
        if (fromAddress == null) {
            AppUtils.showToastRes(getActivity(), R.string.error_from_not_selected, true);
            return false;
        } else if (destinations == null || destinations.size() == 0 || destinations.get(0).getAddress().equals("")) {
            AppUtils.showToastRes(getActivity(), R.string.error_to_not_selected, true);
            return false;
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Handled outside the switch: it only records the returned address detail.
            if (requestCode == 1000) {
                Log.d(TAG, "description: " + data.getExtras());
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Log.d(TAG, "description: " + bundle.getString("addressDetail"));
                    addressDetail = bundle.getString("addressDetail");

                }
            }
            switch (requestCode) {
                case 1001:
                    // The picked origin is written to the ORIGIN_ADDRESS preferences as JSON in
                    // every case, and sent to the server only when the picker reports it as
                    // bookmarked. Changing the origin does not recalculate.
                    fromAddress = data.getParcelableExtra("addressBean");
                    fromAddressView.setText(fromAddress.getAddress());
                    if (data.getBooleanExtra("bookmarked", false)) {
                        saveAddress(fromAddress);
                    }

                    SharedPreferences settings = getActivity().getSharedPreferences("ORIGIN_ADDRESS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Gson gson = new Gson();
                    editor.putString("origin", gson.toJson(fromAddress));
                    editor.apply();
                    break;
                case 1002:
                    // The returned address replaces the row at pos in place, e.g. pos 1 of [A, B,
                    // C] gives [A, X, C]. A pos at or beyond the list size is ignored.
                    int pos = data.getIntExtra("pos", -1);
                    AddressBean addressBean = data.getParcelableExtra("addressBean");
                    if (destinations.size() > pos) {
                        destinations.remove(pos);
                        destinations.add(pos, addressBean);

                        if (data.getBooleanExtra("bookmarked", false)) {
                            saveAddress(addressBean);
                        }

                        refreshDestinations();

                        // Recalculates 700 ms later on the main thread instead of right away,
                        // unless the user has left the form by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    calculateOrder(false);
                            }
                        }, 700);
                    }
                    break;

                // Credit is re-fetched whenever the top-up screen returns RESULT_OK.
                case 1003:
                    refreshCredit();
                    break;
            }
        }
        // Called for every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the credit, writes it into the saved user and updates the label. Nothing is changed
     * when no user is saved.
     */
    private void refreshCredit() {
        HamlooApi.getInstance().getCreditTransactions(new Response.Listener<CreditResponseBean>() {
            @Override
            public void onResponse(CreditResponseBean response) {
                UserBean userBean = AppUtils.getSavedUser();
                if (userBean != null) {
                    userBean.setCredit(response.getCredit());
                    AppUtils.saveUser(userBean);

                    // The saved credit is kept; the label only while the form is shown.
                    if (isAdded())
                        creditView.setText(AppUtils.formatThousands(userBean.getCredit() + "") + " " + getString(R.string.tooman));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                // Same handling as calculateOrder: 401 opens the login screen, other errors are
                // shown.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    AppUtils.showVolleyError(getActivity(), error);
                }
            }
        });
    }

    /**
     * Builds a new adapter over the shared list on every call, then has AppUtils adjust the list
     * view's height after each rebuild. The delete and address-click listener has to be set again
     * each time, since it belongs to the new adapter.
     */
    private void refreshDestinations() {
        destinationsAdapter = new SelectAddressAdapter(getActivity(), destinations);
        destinationsList.setAdapter(destinationsAdapter);
        AppUtils.adjustListViewHeight(destinationsList);

        // Only an exact match hides the add controls; any other size shows them.
        if (destinations.size() == maxDestinations) {
            addDestinationButton.setVisibility(View.GONE);
            addDestinationDescView.setVisibility(View.GONE);
        } else {
            addDestinationButton.setVisibility(View.VISIBLE);
            addDestinationDescView.setVisibility(View.VISIBLE);
        }
        destinationsAdapter.setListener(new SelectAddressAdapter.OnAddressActionListener() {
            @Override
            public void onDeleteClick(AddressBean bean, int position) {
                // Guards against a position outside the list before removing.
                if (position < destinations.size()) {
                    destinations.remove(position);
                    // Puts a blank row back so the form always shows at least one destination.
                    if (destinations.size() == 0) {
                        destinations.add(new AddressBean());
                    }
                    // Recalculates only with a known origin and a first row that has a location.
                    // Otherwise the total label is reset to its fixed text and no request is sent.
                    if (fromAddress != null && destinations.size() > 0 && destinations.get(0).getLocation() != null)
                        calculateOrder(false);
                    else
                        totalAmountView.setText("مجموع");
                    refreshDestinations();
                }
            }

            @Override
            public void onAddressClick(AddressBean bean, int position) {
                // Destination rows can be edited only after an origin is set.
                if (fromAddress != null) {
                    openAddressSelector(false, position);
                } else {
                    AppUtils.showToastRes(getActivity(), R.string.error_from_not_selected, true);
                }
            }
        });
    }

    /**
     * Sends the address with its parsed coordinates, or 0, 0 when they are missing, and a fixed
     * city string to addAddress. Both the response and any error are ignored, so nothing on the
     * form depends on this call.
     */
    private void saveAddress(AddressBean bean) {
        double lat = 0, lng = 0;
        try {
            lat = Double.parseDouble(bean.getLocation().get(0));
            lng = Double.parseDouble(bean.getLocation().get(1));
        } catch (Exception ignored) {
        }
        HamlooApi.getInstance().addAddress(bean.getTitle(), bean.getAddress(), bean.getPlate(), bean.getUnit(),
                bean.getName(), bean.getPhone(), bean.getMobile(), lat, lng, "تهران", new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }
}

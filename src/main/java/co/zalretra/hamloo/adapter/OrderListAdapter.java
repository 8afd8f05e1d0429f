/*
 * Renders orders as cards from row_orders_body, each showing date and time, origin, every
 * destination, status, payment state, payer, distance, total cost and payment type, along with
 * action buttons. getView rebuilds a row fully on each bind. It clears and refills the destination
 * list, rewrites every text and replaces every click handler, so each handler captures the order
 * now shown. The cancel view changes role with the order's status: it acts as a rating entry, a
 * canceled label, or a cancel button that asks for confirmation and calls HamlooApi.cancelOrder.
 * The other buttons open the invoice, timeline or reorder screens with the order passed as an
 * extra.
 */
package co.zalretra.hamloo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalretra.hamloo.HamlooApi;
import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.activity.InvoiceActivity;
import co.zalretra.hamloo.activity.LoginActivity;
import co.zalretra.hamloo.activity.OrderActivity;
import co.zalretra.hamloo.activity.RateActivity;
import co.zalretra.hamloo.activity.TimelineActivity;
import co.zalretra.hamloo.model.DriverBean;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.CalendarFormatter;
import co.zalretra.hamloo.widget.CircularProgress;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ui.widget.dialog.ConfirmDialog;

public class OrderListAdapter extends BaseAdapter {

    String logTag = "FoldingCellListAdapter";
    /**
     * Holds the intent of the last reorder click. It is replaced each time a reorder button is
     * pressed and stays null until then.
     */
    public Intent orderIntent;
    private Activity activity;
    private ArrayList<OrderBean> orders;

    public OrderListAdapter(Activity activity, ArrayList<OrderBean> orders) {
        this.activity = activity;
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // This inflater builds the per-destination rows below; the card itself is inflated through
        // LayoutInflater.from.
        LayoutInflater inflater = activity.getLayoutInflater();
        OrderHolder holder;
        if (convertView == null) {
            holder = new OrderHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_orders_body, parent, false);

            holder.dateView = (TextView) convertView.findViewById(R.id.date2);
            holder.fromAddressView = (TextView) convertView.findViewById(R.id.from_address2);
            holder.itemsLayout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.paymentView = (TextView) convertView.findViewById(R.id.payment);
            holder.statusView = (TextView) convertView.findViewById(R.id.status2);
            holder.paybyNameView = (TextView) convertView.findViewById(R.id.payby_name);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance_name);
            holder.totalAmountView = (TextView) convertView.findViewById(R.id.total_amount);
            holder.factorView = (TextView) convertView.findViewById(R.id.factor);
            holder.paybyCreditView = (TextView) convertView.findViewById(R.id.payby_credit);
            holder.cancelView = (TextView) convertView.findViewById(R.id.cancel);
            holder.reorderView = (TextView) convertView.findViewById(R.id.reorder);
            holder.progressBar = (CircularProgress) convertView.findViewById(R.id.progressbar);
            holder.timelineView = (TextView) convertView.findViewById(R.id.timeline);

            holder.statusView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            holder.paymentView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            holder.paybyNameView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            holder.distanceView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());
            holder.totalAmountView.setTypeface(HamlooApplication.getInstance().getBoldTypeface());

            convertView.setTag(holder);
        } else {
            holder = (OrderHolder) convertView.getTag();
            // Destination rows are added on every bind, so a recycled row must drop the previous
            // order's rows first or they would accumulate.
            holder.itemsLayout.removeAllViews();
        }
        // The order is final so that the click listeners created below capture the order bound in
        // this call.
        final OrderBean order = orders.get(pos);
        Calendar cal = Calendar.getInstance();
        cal.setTime(order.getCreated_at());
        // Locale.US keeps ASCII digits whatever the device locale is, and the 24-hour fields turn
        // 9:05 in the evening into 21:05.
        String time = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        // The full line is the formatted date, the clock string and the time, separated by spaces.
        holder.dateView.setText(new CalendarFormatter(cal).getDateText() + " " + activity.getString(R.string.clock) + " " +
                time);
        // Only the origin line needs an origin; everything else is bound for every row, so a
        // recycled row never keeps the previous order's values or handlers.
        if (order.getOrigin() != null) {
            holder.fromAddressView.setText(activity.getString(R.string.source) + " " + order.getOrigin()
                    .getAddress());
        } else {
            holder.fromAddressView.setText("");
        }
        for (int i = 0; i < order.getDestinations().size(); i++) {
            // Each destination gets its own inflated text_layout, and only the view with id
            // linear1 from it is added to itemsLayout.
            View destinationView = inflater.inflate(R.layout.text_layout, holder.itemsLayout, false);
            RelativeLayout layout = (RelativeLayout) destinationView.findViewById(R.id.linear1);
            TextView tv = (TextView) destinationView.findViewById(R.id.text);
            // Numbering starts at 1, so the second destination reads as the destination string
            // followed by 2, a colon and its address.
            tv.setText(activity.getString(R.string.destination) + (i + 1) + " : " + order.getDestinations
                    ().get(i).getAddress());
            Log.d(logTag, "dest " + i + ": " + order.getDestinations().get(i).getAddress());
            holder.itemsLayout.addView(layout);
        }
        Log.d(logTag, "length: " + order.getDestinations().size());
        String status = activity.getString(R.string.status) + " " + AppUtils.getStatusText(order.getStatus());
        holder.statusView.setText(status);
        // Statuses 0 and -1 disable the cancel view and every other status enables it. The enabled
        // state is set on each bind because a recycled row would otherwise keep the previous
        // order's state.
        switch (order.getStatus()) {
            case 0:
            case -1:
                holder.cancelView.setEnabled(false);
                break;
            case 8:
                holder.cancelView.setEnabled(true);
                break;
            default:
                holder.cancelView.setEnabled(true);
                break;
        }
        holder.paymentView.setText(order.isPaid() ? activity.getString(R.string.paid) : activity.getString(R
                .string.unpaid));
        // Without a payer value the row shows the unknown string; otherwise it shows the text of
        // the matching Payer value.
        if (order.getPayer() != null)
            holder.paybyNameView.setText(OrderBean.Payer.valueOf(order.getPayer()).toString());
        else
            holder.paybyNameView.setText(activity.getString(R.string.unknown));
        // Distance is shown by plain string concatenation, with no unit and no formatting.
        holder.distanceView.setText("" + order.getTotalDistance());
        // The cost is turned into a string first because formatThousands is given text; grouping
        // is left to that helper.
        String totalAmount = "" + order.getTotal_cost();
        holder.totalAmountView.setText(AppUtils.formatThousands(totalAmount));
        // Uses the same fallback as the payer: the unknown string when the payment type is
        // missing.
        if (order.getPayment_type() != null)
            holder.paybyCreditView.setText(OrderBean.PaymentType.valueOf(order.getPayment_type()).toString());
        else
            holder.paybyCreditView.setText(activity.getString(R.string.unknown));
        holder.factorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invoice opens only at status 8; any other status shows an error toast
                // instead of opening InvoiceActivity.
                if (order.getStatus() == 8) {
                    Intent intent = new Intent(activity, InvoiceActivity.class);
                    intent.putExtra("order", order);
                    activity.startActivity(intent);
                } else {
                    AppUtils.showToastRes(activity, R.string.error_factor_not_available, true);
                }
            }
        });
        holder.reorderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("order", order);
                // The intent is kept in orderIntent and started with request code 1000, so the
                // result comes back to the hosting activity's onActivityResult.
                orderIntent = new Intent(activity, OrderActivity.class);
                orderIntent.putExtras(bundle);
                activity.startActivityForResult(orderIntent, 1000);
            }
        });
        holder.timelineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TimelineActivity receives the order as a parcelable extra under the key order.
                Bundle bundle = new Bundle();
                bundle.putParcelable("order", order);
                Intent intent = new Intent(activity, TimelineActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
        // The cancel view serves three roles depending on status. Each branch sets its text,
        // background and listener, so no state leaks between recycled rows.
        if (order.getStatus() == 8) {
            holder.cancelView.setBackgroundResource(R.drawable.background_rect14);
            // A rate of -1 turns the view into a button for the rating screen. Any other value,
            // such as 4, is shown as the rate2 string followed by 4, with no click handler.
            if (order.getRate() == -1) {
                holder.cancelView.setText(activity.getString(R.string.rate_driver2));
                holder.cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The active driver is preferred and the hero driver is the fallback. If
                        // both are null, a toast is shown instead of the rating screen.
                        DriverBean driver = order.getActiveDriver();
                        if (driver == null)
                            driver = order.getHeroDriver();
                        if (driver == null) {
                            AppUtils.showToastRes(activity, R.string.error_driver_not_found, true);
                        } else {
                            Bundle extras = new Bundle();
                            // RateActivity receives the driver's first and last name joined by a
                            // space, and the order uid.
                            extras.putString("driver_name", driver.getFirst_name() + " " + driver.getLast_name());
                            extras.putString("order_uid", order.getUid());
                            Intent intent = new Intent(activity, RateActivity.class);
                            intent.putExtras(extras);
                            activity.startActivity(intent);
                        }
                    }
                });
            } else {
                holder.cancelView.setText(activity.getString(R.string.rate2) + " " + order.getRate());
                holder.cancelView.setOnClickListener(null);
            }
        } else if (order.getStatus() == -1) {
            holder.cancelView.setBackgroundResource(R.drawable.background_rect14);
            holder.cancelView.setText(activity.getString(R.string.order_canceled));
            holder.cancelView.setOnClickListener(null);
        } else {
            holder.cancelView.setText(activity.getString(R.string.cancel_order));
            holder.cancelView.setBackgroundResource(R.drawable.background_rect21);
            // holder is not final, so a final copy is needed for the nested listeners to reach the
            // row's progress bar.
            final OrderHolder holderRef = holder;
            holder.cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A confirmation dialog is built on each click. Only the yes button starts the
                    // network call; no just dismisses the dialog.
                    final ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(activity.getString(R.string.cancel_order));
                    dialog.setMessage(activity.getString(R.string.cancel_order_desc));
                    dialog.setPositiveButton(activity.getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The progress bar stays visible until either the success listener or
                            // the error listener hides it.
                            holderRef.progressBar.setVisibility(View.VISIBLE);
                            HamlooApi.getInstance().cancelOrder(order.getUid(), new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    // Success only hides the progress bar and shows a toast; the
                                    // row's status text is not rebound here.
                                    holderRef.progressBar.setVisibility(View.GONE);
                                    AppUtils.showToastRes(activity, R.string.success_order_cancel,
                                            false);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    holderRef.progressBar.setVisibility(View.GONE);
                                    if (error != null && error.networkResponse != null) {
                                        // 403 and 404 get their own messages, and any other code
                                        // falls through to showVolleyError. No message is shown
                                        // when there is no network response.
                                        switch (error.networkResponse.statusCode) {
                                            case 403:
                                                AppUtils.showToastRes(activity, R.string.error_order_cancel_not_allowed,
                                                        true);
                                                break;
                                            case 404:
                                                AppUtils.showToastRes(activity, R.string.error_order_not_found,
                                                        true);
                                                break;
                                            default:
                                                AppUtils.showVolleyError(activity, error);
                                                break;
                                        }
                                    }
                                    // A 401 has already reached showVolleyError in the switch and,
                                    // in addition, opens LoginActivity.
                                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                        activity.startActivity(new Intent(activity, LoginActivity.class));
                                    }
                                }
                            });
                        }
                    });
                    dialog.setNegativeButton(activity.getString(R.string.no), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    dialog.setMessageTypeface(HamlooApplication.getInstance().getNormalTypeface());
                    dialog.setTitleTypeface(HamlooApplication.getInstance().getNormalTypeface());
                    dialog.setButtonTypeface(HamlooApplication.getInstance().getNormalTypeface());
                }
            });
        }
        // Hidden on every bind so that a recycled row does not keep a spinner from an earlier
        // cancel request.
        holder.progressBar.setVisibility(View.GONE);
        return convertView;

    }

    /**
     * Caches the row's child views so recycled rows skip findViewById; one instance is stored as
     * each row's tag.
     */
    private static class OrderHolder {
        private TextView dateView;
        private TextView fromAddressView;
        private TextView statusView;
        private TextView paymentView;
        private TextView paybyNameView;
        private TextView distanceView;
        private TextView totalAmountView;
        private TextView timelineView;
        private TextView factorView;
        private TextView paybyCreditView;
        private TextView cancelView;
        private TextView reorderView;
        private CircularProgress progressBar;
        private LinearLayout itemsLayout;
    }
}

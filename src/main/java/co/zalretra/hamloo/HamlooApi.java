/*
 * Wraps the backend's user, device, address, order, transaction and status endpoints, along with a
 * distance lookup and two generic string helpers, behind one lazily created singleton. Most
 * methods fix a URL and an HTTP method, then build a MultipartApiRequest with a response type and
 * a body. The body comes from a KeyValue list run through AppUtils.toJson, from a Gson dump of an
 * order, or from a file. The request is then handed to VolleyManager through addToQueue or
 * addWithNewQueue. The remaining methods put their requests on this class's own queue, which is
 * built from the stored context on first use. No method returns a result; every outcome reaches
 * the caller only through the Response listeners it passed in.
 */
package co.zalretra.hamloo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import co.zalretra.hamloo.model.AddCreditResponseBean;
import co.zalretra.hamloo.model.AddDeviceTokenBean;
import co.zalretra.hamloo.model.AddressesResponseBean;
import co.zalretra.hamloo.model.CalculateOrderResponseBean;
import co.zalretra.hamloo.model.CreditResponseBean;
import co.zalretra.hamloo.model.LoginResponseBean;
import co.zalretra.hamloo.model.OrderBean;
import co.zalretra.hamloo.model.OrderRequestBean;
import co.zalretra.hamloo.model.OrdersResponseBean;
import co.zalretra.hamloo.model.ReferralInfo;
import co.zalretra.hamloo.model.SearchOrderResponseBean;
import co.zalretra.hamloo.model.SystemStatusModel;
import co.zalretra.hamloo.model.TimelineResponseBean;
import co.zalretra.hamloo.model.TransactionResponseBean;
import co.zalretra.hamloo.model.UserBean;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.MultipartApiRequest;
import co.zalretra.hamloo.util.VolleyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Single client for the backend's endpoints. Most calls go through the shared VolleyManager queue,
 * but the plain-Volley helpers and a few status calls share one queue of their own, started from
 * the stored context.
 */
public class HamlooApi {
    /**
     * Used as the prefix of the log keys in getRequest and getSystemStatus.
     */
    private static final String TAG = HamlooApi.class.getSimpleName();
    /**
     * Set only by the one-argument constructor, so it keeps the context from whichever
     * getInstance(Context) call created the singleton, and nothing here replaces it later.
     */
    private Context context;
    /**
     * The queue of postRequest, getRequest, getSystemStatus and getReferralInfo, started from
     * context on first use.
     */
    private RequestQueue requestQueue;
    /**
     * Created lazily by either getInstance overload. Both are static synchronized methods and lock
     * on the class, so threads racing on first use still end up with a single object.
     */
    private static HamlooApi instance = null;

    /**
     * The context argument matters only on the call that creates the instance. Later calls return
     * the existing object and ignore it; a second call from another screen still leaves the first
     * context stored.
     */
    public static synchronized HamlooApi getInstance(Context context) {
        if (instance == null) {
            instance = new HamlooApi(context);
        }

        return instance;
    }

    /**
     * If this overload creates the instance, context stays null. postRequest, getRequest,
     * getSystemStatus and getReferralInfo start their queue from context, so they need an instance
     * first made through getInstance(Context).
     */
    public static synchronized HamlooApi getInstance() {
        if (instance == null) {
            instance = new HamlooApi();
        }
        return instance;
    }

    /**
     * Both constructors are private, so the two getInstance methods are the only way to obtain an
     * object.
     */
    private HamlooApi(Context context) {
        this.context = context;
    }

    private HamlooApi() {

    }

    /**
     * Built on the first call and reused afterwards. postRequest, getRequest, getSystemStatus and
     * getReferralInfo therefore all share one queue for the life of the singleton.
     * Volley.newRequestQueue starts that queue as it creates it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public void login(String email, String password, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/login";
        AppUtils.log("ws = " + ws);

        // LoginResponseBean.class is the response type handed to the request together with the
        // listener. The last flag is false here, as in signUp, resetPassword, verifyAccount,
        // resendActivation and getDirections; every other MultipartApiRequest in this class passes
        // true.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, LoginResponseBean.class, response, error, false);
        // Parameters are collected as ordered key/value pairs and turned into a single JSON body.
        // setBody runs before the request is queued, so the body is already in place when Volley
        // dispatches it.
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("email", email));
        params.add(new AppUtils.KeyValue("password", password));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void signUp(String firstName, String lastName, String mobile, String email, String password, String referralCode, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/signup";
        AppUtils.log("ws = " + ws);

        // No response type is given here, unlike login and verifyAccount, so the reply is not tied
        // to a bean class by this call.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, null, response, error, false);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();

        params.add(new AppUtils.KeyValue("email", email));
        params.add(new AppUtils.KeyValue("first_name", firstName));
        params.add(new AppUtils.KeyValue("last_name", lastName));
        params.add(new AppUtils.KeyValue("mobile", mobile));
        params.add(new AppUtils.KeyValue("password", password));
        // The referral code is passed through exactly as received; nothing here checks it for null
        // or empty before it goes into the body.
        params.add(new AppUtils.KeyValue("referral_code", referralCode));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void resetPassword(String email, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/reset-password";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, null, response, error, false);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("email", email));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void verifyAccount(String email, String mobile, String activationCode, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/verify";
        AppUtils.log("ws = " + ws);

        // Uses LoginResponseBean like login, so a successful verification is read with the same
        // response type as a sign-in.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, LoginResponseBean.class, response, error, false);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("email", email));
        params.add(new AppUtils.KeyValue("mobile", mobile));
        params.add(new AppUtils.KeyValue("activation_code", activationCode));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void resendActivation(String email, String mobile, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/resend";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, null, response, error, false);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("email", email));
        params.add(new AppUtils.KeyValue("mobile", mobile));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void registerDevice(String deviceToken, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/devices";
        AppUtils.log("ws = " + ws);

        // AddDeviceTokenBean is the response type for both registerDevice and updateDevice.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, AddDeviceTokenBean.class, response, error, true);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("platform", "android"));
        params.add(new AppUtils.KeyValue("device_token", deviceToken));
        // Joins brand and model with a single space, so brand "google" and model "Pixel 7" give
        // "google Pixel 7".
        params.add(new AppUtils.KeyValue("device_model", Build.BRAND + " " + Build.MODEL));
        // SDK_INT is the integer API level, for example 33, and goes into the JSON as a number
        // rather than a release name.
        params.add(new AppUtils.KeyValue("os_version", Build.VERSION.SDK_INT));
        // The bundle id is a fixed literal and is not read from the running package.
        params.add(new AppUtils.KeyValue("bundle_id", "co.zalretra.hamloo"));
        request.setBody(AppUtils.toJson(params));
        // The login and verify screens send this and finish at once: their onStop cancelAll must
        // not drop it.
        VolleyManager.getInstance().addWithNewQueue(request);
    }


    public void updateDevice(String deviceToken, Response.Listener response, Response.ErrorListener error) {
        // The device id is read from the application preferences under PREF_DEVICE_ID. If nothing
        // is stored, the empty default leaves the URL ending in "devices/".
        String ws = "https://samplecorp.example/api/v1.1/devices/" +
                HamlooApplication.getInstance().getPreferences().getString("PREF_DEVICE_ID", "");
        AppUtils.log("ws = " + ws);

        // PUT to the stored device's URL, with the same five fields registerDevice sends.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.PUT, ws, AddDeviceTokenBean.class, response, error, true);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("platform", "android"));
        params.add(new AppUtils.KeyValue("device_token", deviceToken));
        params.add(new AppUtils.KeyValue("device_model", Build.BRAND + " " + Build.MODEL));
        params.add(new AppUtils.KeyValue("os_version", Build.VERSION.SDK_INT));
        params.add(new AppUtils.KeyValue("bundle_id", "co.zalretra.hamloo"));

        request.setBody(AppUtils.toJson(params));
        // Outlives the screen that sends it, as registerDevice does.
        VolleyManager.getInstance().addWithNewQueue(request);
    }


    /**
     * Targets the same URL as updateDevice, but with DELETE and no body. It goes through
     * addToQueue, unlike registerDevice and updateDevice, so it sits on the shared queue.
     */
    public void unregisterDevice(Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/devices/" +
                HamlooApplication.getInstance().getPreferences().getString("PREF_DEVICE_ID", "");
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.DELETE, ws, null, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }


    public void getAddresses(Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/addresses";
        AppUtils.log("ws = " + ws);

        // GET with no body; AddressesResponseBean is the type handed to the request for the reply.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, AddressesResponseBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void addAddress(String title, String address, String plate, String unit, String name, String phone,
                           String orderType, double latitude, double longitude, String city, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/addresses";
        AppUtils.log("ws = " + ws);

        // POST to the collection URL creates an address; updateAddress sends the same fields with
        // PUT to one address's URL.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, null, response, error, true);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();


        params.add(new AppUtils.KeyValue("title", title));
        params.add(new AppUtils.KeyValue("name", name));
        params.add(new AppUtils.KeyValue("address", address));
        params.add(new AppUtils.KeyValue("plate", plate));
        params.add(new AppUtils.KeyValue("unit", unit));
        params.add(new AppUtils.KeyValue("phone", phone));
        // Latitude and longitude go in as doubles, not strings. The field order here matches
        // updateAddress exactly.
        params.add(new AppUtils.KeyValue("latitude", latitude));
        params.add(new AppUtils.KeyValue("longitude", longitude));
        params.add(new AppUtils.KeyValue("city", city));

        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void updateAddress(String addressId, String title, String address, String plate, String unit, String name, String phone,
                              String orderType, double latitude, double longitude, String city, Response.Listener response, Response.ErrorListener error) {
        // addressId is concatenated into the path as given, so "42" gives .../addresses/42. The
        // same pattern is used by deleteAddress.
        String ws = "https://samplecorp.example/api/v1.1/addresses/" + addressId;
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.PUT, ws, null, response, error, true);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();


        params.add(new AppUtils.KeyValue("title", title));
        params.add(new AppUtils.KeyValue("name", name));
        params.add(new AppUtils.KeyValue("address", address));
        params.add(new AppUtils.KeyValue("plate", plate));
        params.add(new AppUtils.KeyValue("unit", unit));
        params.add(new AppUtils.KeyValue("phone", phone));
        params.add(new AppUtils.KeyValue("latitude", latitude));
        params.add(new AppUtils.KeyValue("longitude", longitude));
        params.add(new AppUtils.KeyValue("city", city));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void deleteAddress(String addressId, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/addresses/" + addressId;
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.DELETE, ws, null, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    /**
     * The amount is the int passed in, sent as a JSON number next to three fixed fields;
     * AddCreditResponseBean is the response type.
     */
    public void depositCredit(int credit, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/transactions/deposit";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, AddCreditResponseBean.class, response, error, true);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("via", "ipg"));
        params.add(new AppUtils.KeyValue("amount", credit));
        params.add(new AppUtils.KeyValue("external", true));
        params.add(new AppUtils.KeyValue("scheme", "samplecorp"));
        request.setBody(AppUtils.toJson(params));
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getMyOrders(Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/orders/mine";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, OrdersResponseBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getOrderDetails(String orderId, Response.Listener response, Response.ErrorListener error) {
        // The "/details" suffix and OrderBean response type set this apart from getOrder, which
        // hits the bare order URL and expects SearchOrderResponseBean.
        String ws = "https://samplecorp.example/api/v1.1/orders/" + orderId + "/details";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, OrderBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getOrder(String orderId, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/orders/" + orderId;
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, SearchOrderResponseBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getTransactions(Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/transactions";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, TransactionResponseBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void createOrder(OrderRequestBean requestBean, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/orders/create";
        AppUtils.log("ws = " + ws);

        // CalculateOrderResponseBean is the response type; createOrderWithLog posts to the same
        // URL but expects OrderBean instead.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, CalculateOrderResponseBean.class, response, error, true);
        // Gson serializes the whole OrderRequestBean field by field rather than going through a
        // KeyValue list. A fresh Gson instance is made on every call.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(requestBean);
        AppUtils.log("json = " + json);
        request.setBody(json);
        VolleyManager.getInstance().addToQueue(request);
    }
    /**
     * Same URL, method and Gson body as createOrder. It differs in two ways: the response type is
     * OrderBean, and the JSON is also written to the Android log under the tag "TEST".
     */
    public void createOrderWithLog(OrderRequestBean requestBean, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/orders/create";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, OrderBean.class, response, error, true);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(requestBean);
        Log.i("TEST", "createOrder: "+json);
        AppUtils.log("json = " + json);
        request.setBody(json);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getCreditTransactions(Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/transactions/credit";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, CreditResponseBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getProfile(Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/profile";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, UserBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void cancelOrder(String orderId, Response.Listener response, Response.ErrorListener error) {
        // The order id follows "cancel/" in the path. The PUT carries no body, so the id in the
        // URL is all the server receives about which order to cancel.
        String ws = "https://samplecorp.example/api/v1.1/orders/cancel/" + orderId;
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.PUT, ws, null, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getOrderHistory(String orderId, Response.Listener response, Response.ErrorListener error) {
        // GET of the order's status history, with TimelineResponseBean as the response type.
        String ws = "https://samplecorp.example/api/v1.1/orders/history/" + orderId;
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, TimelineResponseBean.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void rateOrder(String uid, int rate, String notes, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/orders/rate";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, null, response, error, true);
        ArrayList<AppUtils.KeyValue> params = new ArrayList<>();
        params.add(new AppUtils.KeyValue("order_uid", uid));
        // The rating is an int and is sent as a JSON number, while the order uid and notes are
        // strings. The built JSON is logged before it is set as the body.
        params.add(new AppUtils.KeyValue("rate", rate));
        params.add(new AppUtils.KeyValue("notes", notes));
        String json = AppUtils.toJson(params);
        AppUtils.log("json = " + json);
        request.setBody(json);
        VolleyManager.getInstance().addToQueue(request);
    }

    public void getCloseDrivers(String lat, String lng, Response.Listener response, Response.ErrorListener error) {
        // Coordinates arrive as strings and are placed straight into the path, so "35.7" and
        // "51.4" give .../close-drivers/35.7/51.4.
        String ws = "https://samplecorp.example/api/v1.1/close-drivers/" + lat + "/" + lng;
        AppUtils.log("ws = " + ws);

        // String.class is given as the response type, so the driver list is handed over as text
        // rather than a bean.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, ws, String.class, response, error, true);
        VolleyManager.getInstance().addToQueue(request);
    }

    /**
     * The URL is built by AppUtils.buildDistanceMatrixUrl and goes outside the backend. This call
     * passes false and uses addWithNewQueue, so, like the device calls, it is not on the queue
     * that the screens' cancelAll empties.
     */
    public void getDirections(LatLng origin, LatLng destination, Response.Listener response, Response.ErrorListener error) {
        String ws = AppUtils.buildDistanceMatrixUrl(origin, destination);
        AppUtils.log("ws = " + ws);

        // POST with String.class as the response type, and no body is set before queueing.
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, String.class, response, error, false);
        VolleyManager.getInstance().addWithNewQueue(request);
    }

    public void uploadAvatar(File avatar, Response.Listener response, Response.ErrorListener error) {
        String ws = "https://samplecorp.example/api/v1.1/users/avatar";
        AppUtils.log("ws = " + ws);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.POST, ws, null, response, error, true);
        // The file is attached under the part name "image". setBody is not called, so the file is
        // the only content this method adds.
        request.addFile("image",avatar);
        VolleyManager.getInstance().addToQueue(request);
    }

    /**
     * Volley sends the map returned by getParams as a form-encoded POST body. The call goes on
     * this class's own queue from context, so the shared queue's settings do not apply.
     */
    public void postRequest(String url, final HashMap<String, String> params, final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = getRequestQueue();
        // Both anonymous listeners only forward to the caller's listeners, passing the response or
        // the VolleyError on unchanged.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the caller's own map rather than a copy. Any change the caller makes to
                // it before Volley builds the body appears in what is sent.
                return params;
            }
        };
        queue.add(sr);
    }

    public void getRequest(String url, final HashMap<String, String> params, final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = getRequestQueue();
        // AppUtils.appendParams builds the final URL from url and params, and the full URL is
        // logged before sending.
        String urlPlusParams = url;
        urlPlusParams = AppUtils.appendParams(urlPlusParams, params);
        AppUtils.logKeyValue(TAG + "::sendGetRequests", "URL= " + urlPlusParams);
        // There is no getParams override here, so the parameters reach the server only through the
        // URL built above.
        StringRequest sr = new StringRequest(Request.Method.GET, urlPlusParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                });
        queue.add(sr);
    }

    /**
     * The listener is typed to SystemStatusModel, matching the class passed to the request. The
     * request is added to this class's own queue rather than through VolleyManager.
     */
    public void getSystemStatus(Response.Listener<SystemStatusModel> listener, Response.ErrorListener error) {
        RequestQueue queue = getRequestQueue();
        String url = "https://samplecorp.example/api/v1.1/system-status/android/client";

        AppUtils.logKeyValue(TAG + "::getSystemStatus", "URL= " + url);

        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, url, SystemStatusModel.class, listener, error, true);
        queue.add(request);
    }

    /**
     * Follows the same pattern as getSystemStatus: a typed listener, ReferralInfo as the response
     * type, and this class's own queue. Unlike getSystemStatus, it logs nothing.
     */
    public void getReferralInfo(Response.Listener<ReferralInfo> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = getRequestQueue();
        String url = "https://samplecorp.example/api/v1.1/users/activity";
        MultipartApiRequest request = new MultipartApiRequest(Request.Method.GET, url, ReferralInfo.class, listener, errorListener, true);
        queue.add(request);
    }

}

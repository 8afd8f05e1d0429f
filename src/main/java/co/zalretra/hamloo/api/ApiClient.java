/*
 * Builds a Cedar Maps geocode URL from a text query or a point, queues it as a GET through
 * MultipartApiRequest, and hands the parsed model to the caller's listener. Both methods only
 * build a URL and queue a request, so they return at once and the listener runs later. The single
 * shared instance keeps no state of its own, so calls may come in any order. geocodeLatLon puts
 * its own listener in between, so the caller sees only the inner result.
 */
package co.zalretra.hamloo.api;

import android.content.Context;
import android.net.Uri;

import co.zalretra.hamloo.model.cedar.search.HMBaseLatLonResultModel;
import co.zalretra.hamloo.model.cedar.search.HMBaseSearchResultModel;
import co.zalretra.hamloo.model.cedar.search.HMLatLonResultModel;
import co.zalretra.hamloo.util.AppUtils;
import co.zalretra.hamloo.util.MultipartApiRequest;
import co.zalretra.hamloo.util.VolleyManager;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Client of the Cedar Maps geocoding service: forward search by text and reverse lookup of a
 * point. Requests are unauthenticated and go through the shared VolleyManager queue.
 */
public class ApiClient {
    private static final String GEOCODE_URL = "https://api.cedarmaps.com/v1/geocode/cedarmaps.streets/";

    private static ApiClient instance = null;

    /**
     * The context is not kept; the queue comes from VolleyManager, which uses the application
     * context.
     */
    public static synchronized ApiClient getInstance(Context context) {
        // The instance is created on the first call; synchronized stops two threads from each
        // creating one.
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    private ApiClient() {

    }

    /**
     * The query is percent-encoded as one path segment, for example "a b" becomes
     * "a%20b". An empty "results" list means no match.
     */
    public void geocode(String query, int limit, Response.Listener<HMBaseSearchResultModel> listener, Response.ErrorListener errorListener) {
        // With query "park" and limit 5, the URL ends in "park.json?limit=5". limit is not
        // checked, so 0 or a negative value goes into the URL as written.
        String ws = GEOCODE_URL + Uri.encode(query) + ".json?limit=" + limit;
        AppUtils.log("ws = " + ws);

        MultipartApiRequest<HMBaseSearchResultModel> request = new MultipartApiRequest<HMBaseSearchResultModel>(Request.Method.GET, ws,
                HMBaseSearchResultModel.class, listener, errorListener, false);
        VolleyManager.getInstance().addToQueue(request);
    }

    /**
     * latLonPath is used as given and already ends with ".json?", e.g. "35.689200,51.389000.json?",
     * so only "limit=" is appended. The listener gets the inner "result" object of the reply.
     */
    public void geocodeLatLon(String latLonPath, int limit, final Response.Listener<HMLatLonResultModel> listener, Response.ErrorListener errorListener) {
        String ws = GEOCODE_URL + latLonPath + "limit=" + limit;
        AppUtils.log("ws = " + ws);

        // The request parses the outer model. The wrapper listener passes on only
        // getLatLonResultModel(), and errors reach errorListener unchanged.
        MultipartApiRequest<HMBaseLatLonResultModel> request = new MultipartApiRequest<HMBaseLatLonResultModel>(Request.Method.GET, ws,
                HMBaseLatLonResultModel.class, new Response.Listener<HMBaseLatLonResultModel>() {
            @Override
            public void onResponse(HMBaseLatLonResultModel response) {
                listener.onResponse(response.getLatLonResultModel());
            }
        }, errorListener, false);
        VolleyManager.getInstance().addToQueue(request);
    }
}

/*
 * Lazily creates one process-wide manager holding a Volley request queue bound to the application
 * context, plus a second queue built on first use of addWithNewQueue. Every request is tagged
 * "MyTag", and cancelAll cancels that tag on the first queue only.
 */
package co.zalretra.hamloo.util;

import co.zalretra.hamloo.HamlooApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyManager {

	private RequestQueue requestQueue;
	/**
	 * The queue of addWithNewQueue, created on its first use.
	 */
	private RequestQueue newQueue;
	private static VolleyManager instance = null;

	/**
	 * Synchronized so two threads calling at once cannot build two managers and two queues.
	 */
	public static synchronized VolleyManager getInstance() {
		if (instance == null)
			instance = new VolleyManager();
		return instance;
	}

	private VolleyManager() {
		requestQueue = getRequestQueue();
	}

	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(HamlooApplication.getInstance().getApplicationContext());
		}
		return requestQueue;
	}

	public void cancelAll() {
		if (requestQueue != null) {
			requestQueue.cancelAll("MyTag");
		}
	}

	public <T> void addToQueue(MultipartApiRequest<T> request) {
		request.setTag("MyTag");
		getRequestQueue().add(request);
	}

	public <T> void addWithNewQueue(MultipartApiRequest<T> request) {
		request.setTag("MyTag");
		// A queue apart from the shared one, so cancelAll never reaches requests sent here.
		if (newQueue == null) {
			newQueue = Volley.newRequestQueue(HamlooApplication.getInstance().getApplicationContext());
		}
		newQueue.add(request);
	}

}

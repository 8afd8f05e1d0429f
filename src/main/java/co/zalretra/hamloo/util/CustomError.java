/*
 * Volley error that carries, besides the raw network response, the server's error body parsed into
 * an ErrorResponseBean, which may be null.
 */
package co.zalretra.hamloo.util;

import co.zalretra.hamloo.model.ErrorResponseBean;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class CustomError extends VolleyError {

    public ErrorResponseBean errorBean;

    public CustomError(NetworkResponse networkResponse, ErrorResponseBean errorBean) {
        super(networkResponse);
        this.errorBean = errorBean;
    }
}

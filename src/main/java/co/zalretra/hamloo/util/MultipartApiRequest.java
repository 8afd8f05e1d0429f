/*
 * Volley request that sends either a JSON string body or a multipart/form-data upload of files,
 * optionally with a bearer token. After addFile is called the request is multipart and any string
 * from setBody is ignored. Responses are decoded with the charset from their headers. A String
 * response type gets the raw text, other types are parsed by Gson with top-level arrays wrapped
 * under "content", and a null type gets the raw bytes. Failed responses become CustomError
 * carrying a parsed ErrorResponseBean, except 401, which stays a plain VolleyError.
 */
package co.zalretra.hamloo.util;

import android.webkit.MimeTypeMap;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.model.ErrorResponseBean;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipartApiRequest<T> extends Request<T> {
    private Response.Listener<T> listener;
    /**
     * Filled only when authenticated; otherwise it stays null and Volley's default headers are
     * used.
     */
    private Map<String, String> headers;
    private Class<T> responseType;
    private String body;

    /**
     * One Gson instance parses both success bodies and error bodies.
     */
    private com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

    /**
     * Keyed by form field name in a HashMap, so parts are not written in insertion order and
     * adding a file under an existing key replaces the earlier one.
     */
    private Map<String, FilePart> files;


    public class FilePart {
        private File file;

        public FilePart(File file) {
            this.file = file;
        }

        /**
         * Sizes the buffer from file.length() and fills it with one read call; returns null if the
         * file cannot be opened or read.
         */
        public byte[] readBytes() {
            byte[] data = new byte[(int) file.length()];

            try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                buf.read(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return data;
        }

        /**
         * Returns "" when the extension is missing or unknown; for example "photo.jpg" gives
         * extension "jpg" and type "image/jpeg".
         */
        public String getMimeType() {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String type =  "";
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (type == null) {
                type = "";
            }
            return type;
        }
    }

    private final String DASHES = "--";
    private final String CRLF = "\r\n";

    /**
     * Fixed when the request is created, for example "apiclient-" followed by the current
     * milliseconds, so the header and the body must use this same field.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private boolean multipart = false;

    private boolean authenticated;

    public MultipartApiRequest(int method, String url, Class<T> responseType, Response.Listener<T> listener, Response.ErrorListener errorListener, boolean authenticated) {
        super(method, url, errorListener);
        this.responseType = responseType;
        this.listener = listener;
        this.authenticated = authenticated;
        // 15 s timeout, 0 retries and a backoff multiplier of 1.0: a failed or timed-out request
        // is not retried.
        this.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
    }

    public void setBody(String jsonBody) {
        this.body = jsonBody;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The token is read from preferences on each call, so the most recently stored one is
        // sent; a missing token sends "Bearer ".
        if (authenticated) {
            headers = new HashMap<>();
            String token = HamlooApplication.getInstance().getPreferences().getString("PREF_TOKEN", "");

            headers.put("Authorization", "Bearer " + token);
        }

        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        // The boundary here must match the delimiters written by getBody and writeFile.
        return multipart ? "multipart/form-data;boundary=" + boundary : "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        byte[] result = null;

        // The multipart body is each file part followed by the closing "--boundary--\r\n"; with no
        // files only the closing delimiter is written.
        if (multipart) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                Map<String, FilePart> files = getFiles();

                if (files != null && files.size() > 0) {
                    writeFiles(dos, files);
                }

                dos.writeBytes(DASHES + boundary + DASHES + CRLF);
                result = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // In JSON mode a null body returns null, so the request is sent with no body.
            try {
                if (body != null) {
                    return body.getBytes("utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                AppUtils.logError(e);
                return null;
            }
        }

        return result;
    }

    private void writeFiles(DataOutputStream dos, Map<String, FilePart> files) throws IOException {

        for (Map.Entry<String, FilePart> entry : files.entrySet()) {
            writeFile(dos, entry.getValue(), entry.getKey());
        }
    }

    private void writeFile(DataOutputStream dos, FilePart value, String name) throws IOException {
        // Each part is laid out as "--boundary", Content-Disposition with field and file name, an
        // optional Content-Type, a blank line, the file bytes and a trailing CRLF.
        dos.writeBytes(DASHES + boundary + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"" +
                name + "\"; filename=\"" + value.file.getName() + "\"" + CRLF);
        // The Content-Type line is left out when the MIME type is unknown.
        if (!value.getMimeType().trim().isEmpty()) {
            dos.writeBytes("Content-Type: " + value.getMimeType() + CRLF);
        }
        dos.writeBytes(CRLF);

        // Bytes are copied in chunks of at most 1 MiB: a 2.5 MiB file is written as 1 MiB, 1 MiB
        // and 0.5 MiB, then a read of length 0 returns 0 and ends the loop. An empty file writes
        // no bytes.
        int maxBufferSize = 1024 * 1024;
        ByteArrayInputStream fis = new ByteArrayInputStream(value.readBytes());
        // Read file
        int bytesAvailable = fis.available();

        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fis.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            dos.write(buffer, 0, bufferSize);
            bytesAvailable = fis.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fis.read(buffer, 0, bufferSize);
        }

        dos.writeBytes(CRLF);
    }

    private Map<String, FilePart> getFiles() {
        return files;
    }

    /**
     * Any file switches the request to multipart for both the Content-Type header and the body.
     */
    public void addFile(String key, File file) {
        multipart = true;
        files = files == null ? new HashMap<String, FilePart>() : files;
        files.put(key, new FilePart(file));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            NetworkResponse response = volleyError.networkResponse;

            // When no HTTP response arrived, the error becomes a CustomError with a null response
            // and a null error bean.
            if (response == null) {
                AppUtils.log("Error response null");
                volleyError = new CustomError(response, null);
            } else {

                AppUtils.log("Error code = " + response.statusCode);

                // A 401 becomes a plain VolleyError without its body being parsed; every other
                // status becomes a CustomError.
                if (response.statusCode == 401) {
                    volleyError = new VolleyError(response);
                } else {
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    AppUtils.log("Error json = " + json);

                    ErrorResponseBean errorBean = gson.fromJson(json, ErrorResponseBean.class);

                    volleyError = new CustomError(response, errorBean);
                }
            }
        } catch (Exception e) {
            // If decoding or Gson parsing throws, the exception is logged and the error is
            // returned as it stood before the failing step.
            AppUtils.logError(e);
        }

        return volleyError;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;

        try {
            if (responseType != null) {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                AppUtils.log("Response json = " + json);

                // The unchecked cast holds only because T is String in this branch.
                if (responseType == String.class) {
                    result = Response.success((T) json, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    // A top-level JSON array is wrapped as {"content": [...]}
                    try {
                        // Text that is not a JSON array makes this constructor throw and is then
                        // parsed unchanged; "[1,2]" becomes {"content":[1,2]}.
                        JSONArray jsonArray = new JSONArray(json);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("content", jsonArray);
                        json = jsonObject.toString();
                    } catch (Exception ex) {

                    }

                    result = Response.success(gson.fromJson(json, responseType),
                            HttpHeaderParser.parseCacheHeaders(response));

                }
            } else {
                // With no response type the raw byte array is delivered, so T is expected to be
                // byte[].
                result = (Response<T>) Response.success(
                        response.data,
                        HttpHeaderParser.parseCacheHeaders(response));
            }

        } catch (Exception e) {
            // Any failure, including a Gson syntax error, is delivered to the error listener
            // instead of the response listener.
            result = Response.error(new VolleyError(e));
        }

        return result;
    }
}

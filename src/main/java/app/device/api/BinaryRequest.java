/*
 * Volley request that returns the raw response body as bytes, used for media downloads.
 * parseNetworkResponse runs on Volley's worker thread and passes the body on to deliverResponse,
 * which hands it to the listener. The response headers are kept in a public field so they can be
 * read later.
 */
package app.device.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class BinaryRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> callback;
    private Map<String, String> params;
    public Map<String, String> responseHeaders;

    public BinaryRequest(int method, String url, Response.Listener<byte[]> responseListener, Response.ErrorListener errorListener, HashMap<String, String> params_) {
        super(method, url, errorListener);
        // Caching is turned off, so each request goes to the network.
        setShouldCache(false);

        params = params_;
        callback = responseListener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Set before delivery, so responseHeaders is filled by the time the listener runs.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        callback.onResponse(response);
    }

    /**
     * The map given as params_ is sent as body params, not as HTTP headers. Null means no body
     * params.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}

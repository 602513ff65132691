/*
 * Loads the product list by POSTing location, language and tmsi to the account's API. A parsed
 * ProductsResponse is reported as Success, a 402 reply as InsufficientCredit, and a parse failure
 * or any other error as Fail. The only constructor submits at once.
 */
package app.device.api;

import api.response.ProductsResponse;
import app.error.ResponseException;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

import java.net.HttpURLConnection;

public class ProductsRequest extends ApiRequest {
    /**
     * Holds only a path; execute prefixes the personal account's API URL when it submits.
     */
    private final String url = "/api/devices/get_products";

    public ProductsRequest(ResultCallback callback) {
        // The "location" param carries getCurrencyCode's value. The params are set before
        // execute, since the body is read from them.
        putParam("location", WorldMessage.getInstance().getCurrencyCode());
        putParam("language", WorldMessage.getInstance().getLocaleTag());
        putParam("tmsi", WorldMessage.getInstance().getPersonalAccount().getTmsi());
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        submit(new ProductsNetworkRequest(this, Request.Method.POST,
                WorldMessage.getInstance().getPersonalAccount().getApiUrl() + url,
                new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Only ResponseException is caught. callback must be non-null, since it is
						// called without a check.
						try {
							callback.onResult(ResultCode.Success, new ProductsResponse(response));
						} catch (ResponseException ex) {
                            callback.onResult(ResultCode.Fail, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
							// Example: a reply with status 402 gives InsufficientCredit; a 500, or
							// a timeout with no networkResponse, gives Fail.
							callback.onResult(error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED ? ResultCode.InsufficientCredit : ResultCode.Fail, null);
						} catch (Exception ex) {
							// Reached if reporting the result throws; the callback is then called
							// again with Fail.
							callback.onResult(ResultCode.Fail, null);
						}
                    }
                }
        ));
    }
}

/*
 * Fetches the products already bought and reports a parsed PurchaseResponse. A 402 reply is
 * InsufficientCredit, and a parse failure or any other error is Fail. The constructor submits
 * straight away.
 */
package app.device.api;

import api.response.PurchaseResponse;
import app.error.ResponseException;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.talradex.worldmessage.state.WorldMessage;

import java.net.HttpURLConnection;

public class PurchasedProductsRequest extends ApiRequest {
    /**
     * Holds only a path; execute prefixes the active account's API URL.
     */
    private final String url = "/api/devices/get_purchased_products";

    public PurchasedProductsRequest(ResultCallback callback) {
        execute(callback);
    }

    protected void execute(final ResultCallback callback) {
        // The base URL comes from the active account, while the Authorization header uses the
        // personal account.
        submit(new PurchasedProductsNetworkRequest(this, Request.Method.POST,
                WorldMessage.getInstance().getActiveAccount().getApiUrl() + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // callback must be non-null; only a ResponseException from parsing
                            // becomes Fail.
                            callback.onResult(ResultCode.Success, new PurchaseResponse(response));
                        } catch (ResponseException ex) {
                            callback.onResult(ResultCode.Fail, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Example: status 402 gives InsufficientCredit; a 404, or no
                            // networkResponse at all, gives Fail.
                            callback.onResult(error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED ? ResultCode.InsufficientCredit : ResultCode.Fail, null);
                        } catch (Exception ex) {
                            callback.onResult(ResultCode.Fail, null);
                        }
                    }
                }
        ));
    }
}

/*
 * Volley request that POSTs the PurchaseConsumedRequest's JSON body, with the personal account's
 * Authorization header.
 */
package app.device.api;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class PurchaseConsumedNetRequest extends StringRequest {
    final PurchaseConsumedRequest request;

    PurchaseConsumedNetRequest(PurchaseConsumedRequest request, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public byte[] getBody() {
        // Needs the JSON body built by the PurchaseConsumedRequest constructor that takes a
        // callback, because toJsonString reads that body.
        return request.toJsonString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        // Added to the header map as well as returned by getBodyContentType, which Volley uses as
        // the body's own type.
        request.putHeader("Content-Type", "application/json");
        return request.getHeaders();
    }
}

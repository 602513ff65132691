/*
 * Volley string request for the card charge; it sends the ChargeStripeRequest's params as POST
 * form fields.
 */
package app.device.api;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class ChargeStripeNetRequest extends StringRequest {
    final ChargeStripeRequest request;

    ChargeStripeNetRequest(ChargeStripeRequest request, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> getParams() {
        return request.getParams();
    }

    @Override
    public Map<String, String> getHeaders() {
        // Uses getAuthorizationHeader rather than getAuthorization, and sets it again on every
        // header build before the Accept default is added.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        return request.getHeaders();
    }
}

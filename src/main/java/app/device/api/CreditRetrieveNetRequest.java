/*
 * Volley string request whose headers come from a CreditRetrieveRequest. Each time Volley asks for
 * headers, the personal account's Authorization header is written into that request's headers, and
 * the request's full header map is returned.
 */
package app.device.api;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class CreditRetrieveNetRequest extends StringRequest {
    /**
     * Holds the headers; this class keeps no header state of its own.
     */
    final CreditRetrieveRequest request;

    CreditRetrieveNetRequest(CreditRetrieveRequest request, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Authorization is set again on every call, so it follows the personal account's current
        // header.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        return request.getHeaders();
    }
}

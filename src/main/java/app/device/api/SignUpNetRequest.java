/*
 * Volley request for sign-up that adds an API key header beside the Authorization header; it sends
 * no body.
 */
package app.device.api;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class SignUpNetRequest extends StringRequest {
    final SignUpRequest request;

    SignUpNetRequest(SignUpRequest request, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> getHeaders() {
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        // Both headers are set again on every header build, before the base getHeaders adds the
        // Accept default.
        request.putHeader("x-api-key", Consts.getApiKey());
        return request.getHeaders();
    }
}

/*
 * Volley request that POSTs the CheckIdentitiesRequest's JSON body instead of form fields, with
 * the personal account's Authorization header.
 */
package app.device.api;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class CheckIdentitiesNetRequest extends StringRequest {
    final CheckIdentitiesRequest request;

    CheckIdentitiesNetRequest(CheckIdentitiesRequest request, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public byte[] getBody() {
        // getBytes() uses the platform default charset, which on Android is UTF-8 and matches the
        // declared content type. This body replaces Volley's form encoding, so only the JSON
        // fields are sent.
        return request.toJsonString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        return request.getHeaders();
    }
}

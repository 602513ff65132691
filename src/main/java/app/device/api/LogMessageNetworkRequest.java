/*
 * Carries a LogMessageRequest to the server as a Volley string request. Each time Volley reads the
 * headers, getLogAuthorization's value is written into the owner's header map. The owner's message
 * and level params are then returned for the form body.
 */
package app.device.api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

/**
 * Posts the owner's params as the form body, with the log-specific Authorization.
 */
class LogMessageNetworkRequest extends StringRequest {
    final LogMessageRequest owner;

    LogMessageNetworkRequest(LogMessageRequest owner_, int method_, String url_, Response.Listener<String> success_, Response.ErrorListener error_) {
        super(method_, url_, success_, error_);
        owner = owner_;
    }

    @Override
    public Map<String, String> getHeaders() {
        owner.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getLogAuthorization());
        return owner.getHeaders();
    }

    @Override
    public Map<String, String> getParams() {
        return owner.getParams();
    }
}

package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class ChargeStripeNetRequest extends n {
    final ChargeStripeRequest request;

    ChargeStripeNetRequest(ChargeStripeRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> g() {
        // Parameters are supplied through getParams, which also adds app_name.
        return request.getParams();
    }

    @Override
    public Map<String, String> e() {
        // Authorization is taken from the personal account on every call.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        return request.getHeaders();
    }
}

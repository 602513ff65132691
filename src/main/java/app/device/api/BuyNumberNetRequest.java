package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class BuyNumberNetRequest extends n {
    final BuyNumberRequest request;

    BuyNumberNetRequest(BuyNumberRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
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
        // Uses getAuthorization, not getAuthorizationHeader as several other requests do.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorization());
        return request.getHeaders();
    }
}

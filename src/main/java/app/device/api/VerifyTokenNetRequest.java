package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class VerifyTokenNetRequest extends n {
    final VerifyTokenRequest request;

    VerifyTokenNetRequest(VerifyTokenRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> e() {
        // Authorization is taken from the personal account each time headers are requested.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        return request.getHeaders();
    }
}

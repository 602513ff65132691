package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class SignUpNetRequest extends n {
    final SignUpRequest request;

    SignUpNetRequest(SignUpRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> e() {
        // Sends the personal account's Authorization and the API key on every call.
        request.putHeader("Authorization", WorldMessage.getInstance().getPersonalAccount().getAuthorizationHeader());
        request.putHeader("x-api-key", Consts.getApiKey());
        return request.getHeaders();
    }
}

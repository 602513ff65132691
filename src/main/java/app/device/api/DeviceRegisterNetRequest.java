package app.device.api;

import c.a.a.a.n;
import c.a.a.s;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class DeviceRegisterNetRequest extends n {
    final DeviceRegisterRequest request;

    DeviceRegisterNetRequest(DeviceRegisterRequest request, int method, String url, s.b_2<String> listener, s.a_2 errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> e() {
        // Uses the registering account's credentials, not the personal account's.
        request.putHeader("Authorization", request.account.getAuthorization());
        // Because the debug Accept value is set here, getHeaders keeps it as it is.
        request.putHeader("Accept", WorldMessage.getInstance().getDebugSettings().getAcceptHeader());
        return request.getHeaders();
    }
}

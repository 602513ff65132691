/*
 * Volley request for device registration whose headers use the account passed to
 * DeviceRegisterRequest, not the personal account.
 */
package app.device.api;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.Map;

class DeviceRegisterNetRequest extends StringRequest {
    final DeviceRegisterRequest request;

    DeviceRegisterNetRequest(DeviceRegisterRequest request, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Set Request method, url, listener, errorListener.
        super(method, url, listener, errorListener);
        this.request = request;
    }

    @Override
    public Map<String, String> getHeaders() {
        request.putHeader("Authorization", request.account.getAuthorization());
        // Accept is forced to the default here on each build, so any other Accept set earlier is
        // replaced.
        request.putHeader("Accept", WorldMessage.getInstance().getDebugSettings().getAcceptHeader());
        return request.getHeaders();
    }
}

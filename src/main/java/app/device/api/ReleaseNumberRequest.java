/*
 * POSTs a number id to the release_number endpoint and reports only Success or Fail.
 */
package app.device.api;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

public class ReleaseNumberRequest extends ApiRequest{
    public ReleaseNumberRequest(String id) {
        super();
        putParam("number", id);
    }

    public ReleaseNumberRequest(String id, ResultCallback resultCallback) {
        this(id);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        // Built at execute time, unlike the requests that resolve their URL in a field.
        String url = WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/release_number";
        submit(new ReleaseNumberNetworkRequest(this, Request.Method.POST, url, response -> {
            // A null callback is allowed and makes both outcomes silent; the reply body is not
            // read.
            if (resultCallback != null) {
                resultCallback.onResult(ResultCode.Success, null);
            }
        }, error -> {
            if (resultCallback != null) {
                resultCallback.onResult(ResultCode.Fail, null);
            }
        }
        ));
    }
}

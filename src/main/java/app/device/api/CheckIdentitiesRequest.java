/*
 * Sends a list of mobiles as a JSON array in a POST body to the client URL, then builds a
 * CheckIdentitiesResponse from the reply together with that same list.
 */
package app.device.api;

import app.billing.Account;
import api.response.CheckIdentitiesResponse;
import app.error.RequestException;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.List;

import org.json.JSONArray;

public class CheckIdentitiesRequest extends ApiRequest {
    private Account account=null;
    /**
     * Kept so the same list can be handed to CheckIdentitiesResponse along with the reply.
     */
    List<String> mobiles;
    public CheckIdentitiesRequest(List<String> mobiles) {
        super();
        this.mobiles = mobiles;
        JSONArray jsonArray = new JSONArray();
        // mobiles must not be null; an empty list gives {"mobiles":[]}, and ["a","b"] gives
        // {"mobiles":["a","b"]}.
        for (String mobile : this.mobiles) {
            jsonArray.put(mobile);
        }
        // The mobiles go into this request's own JSON body.
        putJson("mobiles", jsonArray);
    }

    public CheckIdentitiesRequest(List<String> mobiles, ResultCallback resultCallback) {
        this(mobiles);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        // Logs the same URL that is built for the request below.
        WorldMessage.getInstance().getDebugSettings().log(WorldMessage.getInstance().getPersonalAccount().getClientUrl() + "messages/check_identities.json");
        submit(new CheckIdentitiesNetRequest(
                this,
                Request.Method.POST,
                WorldMessage.getInstance().getPersonalAccount().getClientUrl() + "messages/check_identities.json",
                response -> {
                    if (resultCallback != null) {
                        try {
                            // Parsing runs only when there is a callback; a RequestException
                            // raised here is reported as Fail with no response.
                            resultCallback.onResult(ResultCode.Success, new CheckIdentitiesResponse(mobiles, response));
                        } catch (RequestException ex) {

                            resultCallback.onResult(ResultCode.Fail, null);
                        }
                    }
                },
                error -> {
                    if (resultCallback != null) {
                        resultCallback.onResult(ResultCode.Fail, null);
                    }
                }));
    }

}

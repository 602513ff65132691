/*
 * Sends a GET to the retrieve_credit.xml endpoint as soon as the object is built and parses the
 * reply into a ReferralsResponse.
 */
package app.device.api;

import api.response.ReferralsResponse;
import app.error.ResponseException;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

public class CreditRetrieveRequest extends ApiRequest{
    public CreditRetrieveRequest(ResultCallback resultCallback) {
        // No parameter is ever put, so buildQueryString returns "" and the URL ends in
        // retrieve_credit.xml.
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        submit(new CreditRetrieveNetRequest(this, Request.Method.GET,
                WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/retrieve_credit.xml" + buildQueryString(),
                response -> {
                    if (resultCallback != null) {
                        try {
                            // A ResponseException from parsing becomes Fail; with a null callback
                            // the reply is not parsed at all.
                            resultCallback.onResult(ResultCode.Success, new ReferralsResponse(response));
                        } catch (ResponseException ex) {
                            resultCallback.onResult(ResultCode.Fail, null);
                        }
                    }
                },
                error -> {
                    if (resultCallback != null) {
                        resultCallback.onResult(ResultCode.Fail, null);
                    }
                }
        ));
    }
}

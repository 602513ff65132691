/*
 * Sends a mobile, a token and a notification token as a GET query to the verify_token.xml endpoint
 * and parses the reply into a VerifyTokenResponse.
 */
package app.device.api;

import api.response.VerifyTokenResponse;
import app.error.ResponseException;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

public class VerifyTokenRequest extends ApiRequest{
    /**
     * These values go into the query string URL-encoded, so callers pass them as they are.
     */
    public VerifyTokenRequest(String mobile, String token, String notificationToken) {
        super();
        putParam("mobile", mobile);
        putParam("token", token);
        // The pairs go into the query in this order: mobile, token, notification_token.
        putParam("notification_token", notificationToken);
    }

    public VerifyTokenRequest(String mobile, String token, String notificationToken, ResultCallback resultCallback) {
        this(mobile,token,notificationToken);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        VerifyTokenNetRequest request = null;
        // If building the request throws, Fail is reported, the error logged, and nothing is
        // submitted.
        try {
            // The try covers reading the personal account, building the query string and
            // constructing the request. The listeners below are only created here, so errors
            // raised inside them are not caught by this try.
            request = new VerifyTokenNetRequest(this, Request.Method.GET, WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/verify_token.xml" + buildQueryString(),
                    response -> {
                        if (resultCallback != null) {
                            try {
                                // A ResponseException from VerifyTokenResponse becomes Fail with
                                // no response.
                                resultCallback.onResult(ResultCode.Success, new VerifyTokenResponse(response));
                            } catch (ResponseException ex) {
                                if (resultCallback != null) {
                                    resultCallback.onResult(ResultCode.Fail, null);
                                }
                            }
                        }
                    },
                    error -> {
                        if (resultCallback != null) {
                            resultCallback.onResult(ResultCode.Fail, null);
                        }
                    }
            );
        } catch (Exception ex) {
            if (resultCallback != null) {
                resultCallback.onResult(ResultCode.Fail, null);
            }
            // Logged after the callback has already been told Fail.
            WorldMessage.getInstance().getDebugSettings().logError(ex.getMessage(), ex);
            return;
        }
        // Reached only when construction succeeded, so request is never null here.
        submit(request);
    }
}

/*
 * Sends the IMSI, the mobile and device details as a GET query to the sign_up.xml endpoint and
 * parses the reply into a SignUpResponse.
 */
package app.device.api;

import api.response.SignUpResponse;
import app.error.ResponseException;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

public class SignUpRequest extends ApiRequest{
    public SignUpRequest(String imsi, String mobile) {
        super();
        putParam("imsi", imsi);
        // buildQueryString URL-encodes the values, so the mobile is put as given.
        putParam("mobile", mobile);
        // The same mobile is sent three times, under mobile, digestID and userID.
        putParam("digestID", mobile);
        putParam("userID", mobile);
        // Pairs keep this order in the query, as in
        // "?imsi=...&mobile=...&digestID=...&userID=...&version=...", followed by mac,
        // notification_token and device_type.
        putParam("version", WorldMessage.getInstance().getVersionName());
        putParam("mac", WorldMessage.getInstance().getAndroidId());
        putParam("notification_token",WorldMessage.getInstance().getGcmToken());
        putParam("device_type", "android");
    }

    public SignUpRequest(String imsi, String mobile, ResultCallback resultCallback) {
        this(imsi,mobile);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        // buildQueryString adds no app_name itself, so the query holds only the eight pairs above
        // unless getParams ran first.
        submit(new SignUpNetRequest(this, Request.Method.GET, WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/sign_up.xml" + buildQueryString(),
                response -> {
                    if (resultCallback != null) {
                        try {
                            // A ResponseException from SignUpResponse becomes Fail, and nothing is
                            // parsed without a callback.
                            resultCallback.onResult(ResultCode.Success, new SignUpResponse(response));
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

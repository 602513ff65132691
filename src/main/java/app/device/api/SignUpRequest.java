package app.device.api;

import api.response.SignUpResponse;
import app.error.ResponseException;

import com.talradex.worldmessage.state.WorldMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignUpRequest extends ApiRequest{
    public SignUpRequest(String imsi, String mobile) {
        super();
        // UTF-8 is always supported by Java, so the empty catch below never runs.
        try {

            putParam("imsi", imsi);
            // buildQueryString joins values without encoding, so the mobile is encoded here; for
            // example "+44 1234" becomes "%2B44+1234". imsi is sent as given.
            putParam("mobile", URLEncoder.encode(mobile,"UTF-8"));
            putParam("digestID", URLEncoder.encode(mobile,"UTF-8"));
            putParam("userID", URLEncoder.encode(mobile,"UTF-8"));
            putParam("version", WorldMessage.getInstance().getVersionName());
            putParam("mac", WorldMessage.getInstance().getAndroidId());
            putParam("notification_token",WorldMessage.getInstance().getGcmToken());
            putParam("device_type", "android");

        } catch (UnsupportedEncodingException ex) {

        }
    }

    /**
     * This constructor submits at once; the two-argument form only fills the parameters.
     */
    public SignUpRequest(String imsi, String mobile, ResultCallback resultCallback) {
        this(imsi,mobile);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        SignUpNetRequest request = new SignUpNetRequest(this, 0, WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/sign_up.xml" + buildQueryString(),
                response -> {
                    if (resultCallback != null) {
                        try {
                            SignUpResponse signUpResponse = new SignUpResponse(response);
                            resultCallback.onResult(ResultCode.Success, signUpResponse);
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
        );
        submit(request);
    }
}

/*
 * Sends device, location and account fields in a GET query to the devices endpoint. On a parsed
 * reply it writes the returned address, password, URLs and identities back into the account before
 * the callback runs.
 */
package app.device.api;

import app.billing.Account;
import api.response.SignInResponse;
import app.error.ResponseException;
import com.android.volley.Request;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

public class DeviceRegisterRequest extends ApiRequest{
    /**
     * DeviceRegisterNetRequest also reads this field for the Authorization header, and it is
     * updated in place on success.
     */
    Account account=null;
    public DeviceRegisterRequest(Account account) {
        super();
        this.account=account;
        putParam("hlr", account.getHlrAddress());
        putParam("version", WorldMessage.getInstance().getVersionName());
        putParam("mac", WorldMessage.getInstance().getAndroidId());
        putParam("notification_token", WorldMessage.getInstance().getGcmToken());
        putParam("device_type", "android");
        putParam("app_name", "worldmessage");
        float latitude = WorldMessage.getInstance().getPreferences().getFloat("lltu", Float.NaN);
        float longitude = WorldMessage.getInstance().getPreferences().getFloat("lotu", Float.NaN);
        // Missing stored coordinates read as NaN and are sent as empty values; a stored 51.5 is
        // sent as "51.5".
        putParam("latitude", Float.isNaN(latitude) ? "" : String.valueOf(latitude));
        putParam("longitude", Float.isNaN(longitude) ? "" : String.valueOf(longitude));
        putParam("tmsi", this.account.getTemporaryId());
        putParam("signature", WorldMessage.getInstance().getSignatureHash());
        putParam("currency", WorldMessage.getInstance().getCurrencyCode());

        // Only business accounts send primary_identity, which is taken from the account secret.
        if (account.getAccountType() == Consts.AccountType.Business) {
            putParam("primary_identity", account.getSecret());
        }


        // getParams returns a copy, and app_name is already set above, so this call adds nothing
        // to params.
        WorldMessage.getInstance().getDebugSettings().log("World message GCM Token:"+getParams().get("notification_token"));

    }

    public DeviceRegisterRequest(Account account,ResultCallback resultCallback) {
        this(account);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {
        // Params do not change between this log and the request, so both buildQueryString calls
        // give the same string.
        WorldMessage.getInstance().getDebugSettings().log(account.getRestUrl() + "/api/v2/devices.xml" + buildQueryString());

        submit(new DeviceRegisterNetRequest(this, Request.Method.GET,
                account.getRestUrl() + "/api/v2/devices.xml" + buildQueryString(),
                response -> {
                    if (resultCallback != null) {
                        // All of this runs only when there is a callback; with a null callback the
                        // reply is neither parsed nor applied to the account.
                        try {
                            SignInResponse signInResponse = new SignInResponse(response);
                            account.setUserReference(signInResponse.getPersonalAddress());
                            account.setPassword(signInResponse.getPersonalPassword());
                            account.setClientUrl(signInResponse.getClerkUrl());
                            account.setXpUrl(signInResponse.getXmppUrl());
                            account.setEntries(signInResponse.getIdentities());
                            // The account is updated first, so the callback already sees the new
                            // values.
                            resultCallback.onResult(ResultCode.Success, signInResponse);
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

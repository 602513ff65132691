/*
 * Charges a card token through a POST and tells the caller only whether it worked; the reply body
 * is not read.
 */
package app.device.api;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

public class ChargeStripeRequest extends ApiRequest{

    public ChargeStripeRequest(String stripeToken, float amount, String currency, String description, boolean debug) {
        super();
        putParam("stripeToken", stripeToken);
        // Float.toString gives, for example, "9.99" for 9.99f and "10.0" for 10f; debug is sent as
        // "true" or "false".
        putParam("amount", Float.toString(amount));
        putParam("currency", currency);
        putParam("description", description);
        putParam("debug", Boolean.toString(debug));
    }

    public ChargeStripeRequest(String stripeToken, float amount, String currency,
                               String description, boolean debug, ResultCallback resultCallback) {

        this(stripeToken,amount,currency,description,debug);
        execute(resultCallback);
    }

    protected void execute(final ResultCallback resultCallback) {

        // The URL is built at execute time from the personal account's REST URL.
        submit(new ChargeStripeNetRequest(this, Request.Method.POST,
                WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/charge_stripe",
                response -> {
                    // Success carries no response object, and a null callback makes both outcomes
                    // silent.
                    if (resultCallback != null) {
                        resultCallback.onResult(ResultCode.Success, null);
                    }
                },
                error -> {
                    if (resultCallback != null) {
                        resultCallback.onResult(ResultCode.Fail, null);
                    }
                }));
    }

}

/*
 * POSTs a purchase id as the guid form field to the credit_consumed endpoint and reports only
 * Success or Fail.
 */
package app.device.api;
import com.android.volley.Request;

import com.talradex.worldmessage.state.WorldMessage;

public class CreditConsumedRequest extends ApiRequest{
    /**
     * Resolved when the object is built, before execute runs.
     */
    private String url = WorldMessage.getInstance().getPersonalAccount().getRestUrl() + "/api/devices/credit_consumed";

    public CreditConsumedRequest(String purchaseId){
        super();
        putParam("guid", purchaseId);
    }

    public CreditConsumedRequest(String purchaseId, ResultCallback resultCallback) {
        this(purchaseId);
        execute(resultCallback);
    }

    /**
     * resultCallback must not be null; if the callback throws on Success, it is called once more
     * with Fail.
     */
    protected void execute(final ResultCallback resultCallback) {

        submit(new CreditConsumedNetRequest(this,
                Request.Method.POST, url,
                response -> {
                    try {
                        resultCallback.onResult(ResultCode.Success, null);
                    } catch (Exception ex) {
                        resultCallback.onResult(ResultCode.Fail, null);
                    }
                },
                error -> resultCallback.onResult(ResultCode.Fail, null)));
    }

}

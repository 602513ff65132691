package app.billing;

import com.talradex.worldmessage.state.WorldMessage;

import f.d.a.a.ja;
import f.d.a.a.ra;

/**
 * Result of consuming a purchase. On error, the generic purchase failure dialog is shown.
 */
class ConsumeCallback implements ja<Object> {
    final BillingSetupCallback callbackReceiver;

    ConsumeCallback(BillingSetupCallback _receiver) {
        this.callbackReceiver = _receiver;
    }

    @Override
    public void onError(int responseCode, Exception ex) {
        WorldMessage.getInstance().getDebugSettings().log("Consume failed: Response Code: " + responseCode + " Error: " + ex);
        callbackReceiver.manager.showNotReadyDialog();
    }
    @Override
    public void onSuccess(Object o) {
        WorldMessage.getInstance().getDebugSettings().log("Consumed purchase.");
        callbackReceiver.manager.applyConsumption(callbackReceiver.purchase);
        WorldMessage.getInstance().getDebugSettings().log("Logging Purchase: purchase.sku: " + callbackReceiver.purchase.a);
        // Reads inAppResult, so the query callback in BillingManager must have run first. Entries
        // are matched on field a.
        for (ra p : callbackReceiver.manager.inAppResult.a()) {
            WorldMessage.getInstance().getDebugSettings().log("Checking Purchase : " + p.a);
            if (p.a.equals(callbackReceiver.purchase.a)) {
                // Divides by one million, so 1990000 logs 1.99.
                WorldMessage.getInstance().getDebugSettings().log("Found Purchase Price: " + (p.c.b / 1E06F));
                WorldMessage.getInstance().trackStorePurchase(p);
                break;
            }
        }
        // Runs even when no matching entry was found above.
        callbackReceiver.manager.showConsumeResult(callbackReceiver.purchase, callbackReceiver.purchaseSource);

    }
}

package app.billing;

import com.talradex.worldmessage.state.WorldMessage;

import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

/**
 * Result of consuming a purchase. On error, the generic purchase failure notice is shown.
 */
class ConsumeCallback implements RequestListener<Object> {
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
        WorldMessage.getInstance().getDebugSettings().log("Logging Purchase: purchase.sku: " + callbackReceiver.purchase.sku);
        // Reads inAppResult, so the query callback in BillingManager must have run first. Entries
        // are matched on the SKU code.
        for (Sku p : callbackReceiver.manager.inAppResult.getSkus()) {
            WorldMessage.getInstance().getDebugSettings().log("Checking Purchase : " + p.id);
            if (p.id.code.equals(callbackReceiver.purchase.sku)) {
                // Divides by one million, so 1990000 logs 1.99.
                WorldMessage.getInstance().getDebugSettings().log("Found Purchase Price: " + (p.detailedPrice.amount / 1E06F));
                WorldMessage.getInstance().trackStorePurchase(p);
                break;
            }
        }
        // Runs even when no matching entry was found above.
        callbackReceiver.manager.showConsumeResult(callbackReceiver.purchase, callbackReceiver.purchaseSource);

    }
}

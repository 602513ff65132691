/*
 * Handles the server's answer to a verification sent by BillingManager.verifyPurchase, carrying
 * the purchase, its product and the screen context used for feedback.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;

import api.response.BaseResponse;
import app.device.api.ApiRequest;
import app.model.Product;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

import org.solovyev.android.checkout.Purchase;

class PurchaseVerifyListener implements ApiRequest.ResultCallback {
    final BillingManager manager;
    final Purchase purchase;
    final Product source;
    final Context context;
    PurchaseVerifyListener(BillingManager manager, Purchase _purchase, Product _source, Context context) {
        this.manager = manager;
        this.purchase = _purchase;
        this.source = _source;
        this.context = context;
    }
    @Override
    public void onResult(ApiRequest.ResultCode code, BaseResponse response) {
        switch(code) {
            case Success:
                // handle Purchase request success
                WorldMessage.getInstance().getDebugSettings().log("Purchase verified.");
                // Consumption with the store starts only after the server accepts the purchase, so
                // a rejected purchase stays unconsumed.
                manager.consume(purchase, source);
                // Prints the localised label followed by the order id to standard output.
                System.out.println(WorldMessage.getInstance().getString(R.string.play_order_id) + purchase.orderId);
                break;
            default:
                WorldMessage.getInstance().getDebugSettings().log("Purchase verification error.");
                // A null context skips the failure dialog and leaves only the log entry; the
                // purchase is not retried here.
                if (context != null) {
                    new AlertDialog.Builder(context)
                            .setTitle(WorldMessage.getInstance().getString(R.string.billing_purchase_fail_title))
                            .setMessage(WorldMessage.getInstance().getString(R.string.billing_purchase_fail_message))
                            .setCancelable(false)
                            .setPositiveButton(WorldMessage.getInstance().getString(R.string.button_ok), (dialog, which) -> {})
                            .show();
                }
                break;
        }
    }
}

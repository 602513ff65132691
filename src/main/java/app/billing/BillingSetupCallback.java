package app.billing;

import app.model.Product;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;

/**
 * After the user has setup the billing service, we can consume their purchase.
 */
class BillingSetupCallback extends Checkout.EmptyListener {
    final BillingManager manager;

    final Purchase purchase;
    final Product purchaseSource;
    BillingSetupCallback(BillingManager _manager, Purchase _purchase, Product _source) {
        this.manager = _manager;
        this.purchase = _purchase;
        this.purchaseSource = _source;
    }

    /**
     * Each purchase gets its own callback carrying its purchase and source into ConsumeCallback.
     */
    @Override
    public void onReady(BillingRequests billingResult) {
        // Consume the purchase
        billingResult.consume(this.purchase.token, new ConsumeCallback(this));
    }

}

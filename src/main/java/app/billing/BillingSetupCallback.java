package app.billing;

import app.model.Product;

import f.d.a.a.Z;

/**
 * After the user has setup the billing service, we can consume their purchase.
 */
class BillingSetupCallback extends f.d.a.a.z.a_2 {
    final BillingManager manager;

    final Z purchase;
    final Product purchaseSource;
    BillingSetupCallback(BillingManager _manager, Z _purchase, Product _source) {
        this.manager = _manager;
        this.purchase = _purchase;
        this.purchaseSource = _source;
    }

    /**
     * Each purchase gets its own callback carrying its purchase and source into ConsumeCallback.
     */
    @Override
    public void a(f.d.a.a.q billingResult) {
        // Consume the purchase
        billingResult.a(this.purchase.g, new ConsumeCallback(this));
    }

}

/*
 * Starts an in-app purchase for one SKU once the Checkout billing connection reports ready.
 * onReady first closes the optional progress dialog, then launches the purchase through the
 * fragment's billing client purchase flow.
 */
package app.account;

import android.app.ProgressDialog;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Sku;

class RequestCompletionCallback extends Checkout.EmptyListener {

    final AccountsFragment fragment;
    final ProgressDialog progressDialog;
    final Sku sku;

    RequestCompletionCallback(AccountsFragment fragment, ProgressDialog progressDialog, Sku sku) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.sku = sku;
    }

    @Override
    public void onReady(final BillingRequests result) {
        try {
            // Failures while dismissing are ignored, so they never stop the purchase call below.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final Exception ignore) {
        }

        result.purchase(sku, null, fragment.billingClient.getPurchaseFlow());
    }
}

/*
 * Click handler that swaps one dialog for another: the credit-card variant of
 * AddStripeAccountDialog is shown through the owning dialog's fragment manager, and only then is
 * the owning dialog dismissed.
 */
package app.account;

import android.view.View;

import com.talradex.worldmessage.general.Consts;

/**
 * Opens AddStripeAccountDialog for a credit card and closes the StripeAccountDialog it came from;
 * the host refreshes when the new account is added.
 */
class AddCreditCardClickListener implements View.OnClickListener {

    final StripeAccountDialog dialog;

    AddCreditCardClickListener(StripeAccountDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Shown before dismiss, in the same order as the Alipay handler, so both go through the
        // same fragment manager.
        AddStripeAccountDialog.newInstance(Consts.PaymentMethod.CreditCard.name()).show(dialog.getFragmentManager(), "fragment_add_stripe_account");
        dialog.dismiss();
    }
}

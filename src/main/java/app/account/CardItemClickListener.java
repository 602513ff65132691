/*
 * Per-row click handler whose behaviour depends on the dialog's mode, which is read from
 * dialog.mode on each click rather than at construction.
 */
package app.account;

import android.view.View;

import app.billing.StripeAccount;

/**
 * The button of one stored payment account in StripeAccountDialog. In Select mode it hands the
 * account to the listener and closes the dialog; in Manage mode it deletes the account, rebuilds
 * the list and tells the listener with a null account so the host can refresh.
 */
class CardItemClickListener implements View.OnClickListener {

    final StripeAccountDialog dialog;
    final StripeAccount item;

    CardItemClickListener(StripeAccountDialog dialog, StripeAccount item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Any other mode does nothing on click.
        switch (dialog.mode) {
            case Select:
                if (dialog.listener != null) {
                    dialog.listener.onAccountSelected(item);
                }
                dialog.dismiss();
                break;
            case Manage:
                // The account is deleted before the reload, so the rebuilt list no longer contains
                // it; the dialog stays open in Manage mode.
                item.delete();
                dialog.loadAccounts();
                if (dialog.listener != null) {
                    dialog.listener.onAccountSelected(null);
                }
                break;
        }
    }
}

/*
 * Negative button of the release confirmation. onClick does nothing, because the alert closes
 * itself when either of its buttons is pressed.
 */
package app.account;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final AccountActionClickListener owner;

    CancelDialogListener(AccountActionClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

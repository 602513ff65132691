/*
 * Positive button of the release confirmation: it reads fragment and item from its owning
 * AccountActionClickListener and asks that fragment to release the number entry.
 */
package app.account;

import android.content.DialogInterface;

class ReleaseConfirmListener implements DialogInterface.OnClickListener {

    final AccountActionClickListener owner;

    ReleaseConfirmListener(AccountActionClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fragment.releaseNumber(owner.item);
    }
}

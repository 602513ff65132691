/*
 * Dialog button handler that, for any button pressed, pops the top entry off the owning
 * LeaseFragment's fragment manager back stack.
 */
package app.account;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final LeaseFragment owner;

    // Create the DismissClickListener
    DismissClickListener(LeaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.getFragmentManager().popBackStack();
    }
}

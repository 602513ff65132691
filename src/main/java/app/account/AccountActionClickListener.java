/*
 * Handles the buttons of a per-number action dialog for one NumberStore entry. button1 asks for a
 * release confirmation, and its positive button reaches the fragment's releaseNumber through
 * ReleaseConfirmListener. button2 makes this entry the active account's selection and notifies
 * WorldMessage. button3 passes the entry to the fragment's handleNumberEntry. The fields are
 * package-private because the confirmation listeners read fragment and item back through their
 * owner.
 */
package app.account;

import android.app.AlertDialog;
import android.view.View;

import app.billing.Account;
import app.chat.model.NumberStore;
import app.model.Identity;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

class AccountActionClickListener implements View.OnClickListener {

    final AccountsFragment fragment;
    final NumberStore.NumberEntry item;
    final AlertDialog dialog;

    AccountActionClickListener(AccountsFragment fragment, NumberStore.NumberEntry item, AlertDialog dialog) {
        this.fragment = fragment;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                // The confirmation is a separate alert, so it stays open after the action dialog
                // is dismissed below.
                final AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getContext());
                alert.setNegativeButton("cancel", new CancelDialogListener(this));
                alert.setPositiveButton("Release", new ReleaseConfirmListener(this));
                alert.show();
                break;
            case R.id.button2:
                final Account account = WorldMessage.getInstance().getActiveAccount();
                account.setSecret(item.address);
                // The entry is selected by item.address before getSelectedEntry reads it back and
                // links it to the account.
                account.selectEntry(item.address);
                final Identity activeEntry = account.getSelectedEntry();
                activeEntry.setAccount(account);
                WorldMessage.getInstance().onActiveAccountChanged(activeEntry);
                WorldMessage.getInstance().onStoreItemRemoved(item);
                WorldMessage.getInstance().removeListener(item.kind.name());
                break;
            case R.id.button3:
                fragment.handleNumberEntry(item);
                break;
        }
        // This runs for every id, including ids no case matches, so each click closes the action
        // dialog.
        dialog.dismiss();
    }
}

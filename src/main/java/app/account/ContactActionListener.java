/*
 * Keeps the owner's selectedNumbers in step with the contact checkboxes. Both callbacks derive a
 * single number the same way: the JID if present, otherwise the only group entry when there is
 * exactly one, cut at the first ":". For example, "12345:home" becomes "12345".
 */
package app.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.CompoundButton;

import app.chat.model.Contact;
import app.support.PhoneNumbers;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.ui.ContactViewHolder;

class ContactActionListener implements
		ContactViewHolder.ItemActionListener {
	final ContactSelectFragment owner;

    ContactActionListener(ContactSelectFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onItemUnchecked(Contact contact) {
		// Stays empty when the contact has no JID and zero or several group entries.
		String number = "";
		if (contact.getJid() != null && !contact.getJid().isEmpty()) {
			number = contact.getJid();
		} else if (contact.getGroups() != null && contact.getGroups().size() == 1) {
			number = contact.getGroups().get(0);
		}
		if (number.contains(":")) {
			number = number.substring(0, number.indexOf(":"));
		}
		if (!number.isEmpty()) {
			if (owner.selectedNumbers.contains(number))
				owner.selectedNumbers.remove(number);
		} else {
			// A contact without a single number reloads the selection screen in the container
			// instead of changing the list.
			FragmentManager fm = owner.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.container, ContactSelectFragment.newInstance(true)).commit();
		}


	}
	@Override public void onItemChecked(Contact contact, CompoundButton button) {
		String number = "";
		if (contact.getJid() != null && !contact.getJid().isEmpty()) {
			number = contact.getJid();
		} else if (contact.getGroups() != null && contact.getGroups().size() == 1) {
			number = contact.getGroups().get(0);
		}
		if (number.contains(":")) {
			number = number.substring(0, number.indexOf(":"));
		}
		if (!number.isEmpty()) {
			// A check changes the list only in group mode; outside it, and for an empty number,
			// nothing happens.
			if (owner.groupMode) {
				if (PhoneNumbers.isAllowedNumber(number)) {
					if (!owner.selectedNumbers.contains(number))
						owner.selectedNumbers.add(number);
				} else {
					Snackbar.make(owner.getView(), R.string.invalid_number, Snackbar.LENGTH_LONG).show();
					// Toggles the checkbox back so a rejected number does not stay checked.
					button.performClick();
				}
			}
		}


	}
}

/*
 * Handles a tap on a contact in the selection screen. When group chat is not shown, the tap only
 * opens the contact's details. Otherwise it derives a single number (the JID, else the only group
 * entry, cut at ":"). It then either starts a single chat at once or adds the number to the group
 * selection. If no single number exists, it opens the details so the user can pick one.
 */
package app.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.CheckBox;

import app.chat.model.Chat2;
import app.chat.model.Contact;
import app.support.PhoneNumbers;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.MessagesActivity;
import com.talradex.worldmessage.ui.ContactViewHolder;

import java.util.ArrayList;

class ContactCheckListener implements
        ContactViewHolder.CheckBoxClickListener {
    final ContactSelectFragment owner;

    ContactCheckListener(ContactSelectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(Contact contact, CheckBox checkBox) {
        if (owner.showGroupChat) {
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
                if (PhoneNumbers.isAllowedNumber(number)) {
                    // Duplicates are skipped, so the list holds each number once.
                    if (!owner.selectedNumbers.contains(number))
                        owner.selectedNumbers.add(number);
                    if (!owner.groupMode) {
                        // A copy (Chat2 appends the own alias); emptied for the next single chat.
                        Chat2 c = new Chat2(new ArrayList<>(owner.selectedNumbers));
                        owner.selectedNumbers.clear();
                        MessagesActivity.start(owner.getActivity(), c.getChatId());
                        return;
                    }
                } else {
                    Snackbar.make(owner.getView(), R.string.invalid_number, Snackbar.LENGTH_LONG).show();
                    return;
                }
            } else {
                FragmentManager fm = owner.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ContactDetailDialog.newInstance(contact, owner.groupMode, true).show(ft, "contactDetailDialog");
            }
            // Reached after a group-mode add or after opening the details; it toggles the checkbox
            // to match.
            checkBox.performClick();
        } else {
            FragmentManager fm = owner.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Neither selectable nor returning a result, so the dialog only displays the contact.
            ContactDetailDialog.newInstance(contact, false, false).show(ft, "contactDetailDialog");
        }
    }
}

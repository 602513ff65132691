/*
 * Forwards a contact row's checkbox changes to the ItemActionListener. It reads holder.item when
 * the event fires, so a recycled holder reports the contact it is showing now.
 */
package com.talradex.worldmessage.ui;

import android.widget.CompoundButton;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ContactViewHolder holder;
    final ContactViewHolder.ItemActionListener listener;

    CheckChangeListener(ContactViewHolder holder,
                        ContactViewHolder.ItemActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // A checked event passes the checkbox too; an unchecked event passes only the contact.
        // Calls to setChecked from code also reach this method.
        if (isChecked)
            listener.onItemChecked(holder.item, checkBox);
        else
            listener.onItemUnchecked(holder.item);
    }
}

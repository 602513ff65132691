/*
 * Toggles group-chat selection on the contact screen. The first click turns on the owner's group
 * mode, relabels the button and shows the cancel button and icon. A click while group mode is on
 * replaces the owner in the container with a new ContactSelectFragment, discarding the owner and
 * its state.
 */
package app.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.talradex.worldmessage.R;

class GroupChatClickListener implements
        View.OnClickListener {
    private final Button groupButton;
    private final Button cancelButton;
    final ContactSelectFragment owner;
    private final ImageView iconView;

    GroupChatClickListener(ContactSelectFragment owner, Button groupButton, Button cancelButton, ImageView iconView) {
        this.owner = owner;
        this.groupButton = groupButton;
        this.cancelButton = cancelButton;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {
        if (owner.groupMode) {
            FragmentManager fm = owner.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, ContactSelectFragment.newInstance(true)).commit();
        } else {
            owner.groupMode = true;
            groupButton.setText("Cancel group chat conversation");
            cancelButton.setVisibility(View.VISIBLE);
            this.iconView.setVisibility(View.VISIBLE);
        }
    }
}

package app.account;

import android.view.View;

import app.chat.model.Chat2;

import com.talradex.worldmessage.activities.MessagesActivity;

import java.util.ArrayList;

class SendClickListener implements View.OnClickListener {
    final ContactSelectFragment owner;

    SendClickListener(ContactSelectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // With nothing selected, nothing happens. Otherwise one chat opens for the whole
        // selection.
        if (!owner.selectedNumbers.isEmpty()) {
            // A copy, since Chat2 appends the own alias to the list it gets.
            Chat2 c = new Chat2(new ArrayList<>(owner.selectedNumbers));
            MessagesActivity.start(owner.getActivity(), c.getChatId());
        }
    }
}

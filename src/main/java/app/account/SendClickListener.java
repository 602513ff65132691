package app.account;

import android.view.View;

import app.chat.model.Chat2;

import com.talradex.worldmessage.activities.MessagesActivity;

class SendClickListener implements View.OnClickListener {
    final ContactSelectFragment owner;

    SendClickListener(ContactSelectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // With nothing selected, nothing happens. Otherwise one chat opens for the whole
        // selection.
        if (!owner.selectedNames.isEmpty()) {
            Chat2 c = new Chat2(owner.selectedNames);
            MessagesActivity.start(owner.getActivity(), c.getChatId());
        }
    }
}

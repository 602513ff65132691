package app.support;

import android.util.Log;

import com.talradex.worldmessage.state.WorldMessage;

import app.chat.model.Chat2;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Applies a delivery receipt on the UI thread. It marks the chat of the receipted stanza as
 * delivered and notifies cache observers.
 */
class ReceiptTask implements Runnable {

    final ReceiptListener listener;
    final String receiptId;
    final Stanza stanza;

    ReceiptTask(ReceiptListener listener, String receiptId, Stanza stanza) {
        this.listener = listener;
        this.receiptId = receiptId;
        this.stanza = stanza;
    }

    @Override
    public void run() {
        Log.i("xmpp", "RECEIPT ID " + receiptId + ", " + stanza.getStanzaId() + " from " + stanza.getFrom() + stanza.getTo() + stanza.getError());
        for(ExtensionElement ele : stanza.getExtensions()) {
            Log.i("xmpp", "EXTENSIONS " + ele.getNamespace() + ", " + ele.getElementName());
        }

        // receiptId is looked up in stanzaThreads, which sendMessage fills with stanza id to
        // thread. A receipt for a stanza not sent in this session finds no chat and marks nothing.
        Chat2 chat = WorldMessage.getInstance().getChatManager().chats.get(WorldMessage.getInstance().getChatManager().stanzaThreads.get(receiptId));
        if (chat != null)
            chat.delivered = true;
        WorldMessage.getInstance().getChatManager().stanzaThreads.remove(receiptId);
        // Runs after any flag change, so observers see delivered = true.
        WorldMessage.getInstance().getChatManager().notifyChanged();
    }
}

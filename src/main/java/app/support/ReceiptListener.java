package app.support;

import android.os.Handler;
import android.os.Looper;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

class ReceiptListener implements ReceiptReceivedListener {

    final XmppManager manager;

    ReceiptListener(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza stanza) {
        // Smack reports receipts on its own thread, so each one is handed to the main thread.
        new Handler(Looper.getMainLooper()).post(new ReceiptTask(this, receiptId, stanza));
    }
}

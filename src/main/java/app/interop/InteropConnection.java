package app.interop;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Registers the reply messenger with an interop service once it is connected.
 */
class InteropConnection implements ServiceConnection {

    final InteropClient owner;

    InteropConnection(InteropClient client) {
        owner = client;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Without a binder there is no service to register with.
        if (service == null) {
            return;
        }
        // Both interop services share this connection, so this runs once per service; the later
        // connection replaces serviceMessenger and replyMessenger.
        owner.serviceMessenger = new Messenger(service);
        owner.replyMessenger = new Messenger(owner.new ReplyHandler());
        // What 1 registers replyTo with the service; the service's answer arrives as what 1 in
        // ReplyHandler.
        Message msg = Message.obtain(null, 1, 0, 0);
        msg.replyTo = owner.replyMessenger;
        try {
            owner.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}

/*
 * Closes the manager's XMPP connection; disconnectInBackground runs it on its own thread.
 */
package app.support;

class DisconnectTask implements Runnable {

    final XmppManager manager;

    DisconnectTask(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.connection.disconnect();
    }
}

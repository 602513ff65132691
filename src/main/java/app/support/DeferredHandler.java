/*
 * Held messages are re-sent through this handler's own queue. They therefore run after messages
 * already due, and they pass the activity check in handleMessage a second time. If the activity is
 * cleared again before they run, they are held once more.
 */
package app.support;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-thread Handler bound to an activity that may be paused. Messages that arrive while no
 * activity is set are held and sent again, in order, once setActivity gives one (BaseActivity sets
 * it on resume and clears it on pause). processMessage runs only with the activity set.
 */
public abstract class DeferredHandler extends Handler {

    protected Activity activity;
    private final List<Message> held = new ArrayList<>();

    public DeferredHandler() {
        super(Looper.getMainLooper());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            for (Message msg : held) {
                sendMessage(msg);
            }
            held.clear();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity == null) {
            // Message.obtain(msg) stores a copy because the looper recycles the original once
            // handleMessage returns; keeping msg itself would hold an object that gets reused.
            held.add(Message.obtain(msg));
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message msg);
}

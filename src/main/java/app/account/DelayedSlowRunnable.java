package app.account;

import app.model.Area;

/**
 * Same as DelayedFastRunnable, but for an Area, and passes 500L instead of 250L.
 */
class DelayedSlowRunnable implements Runnable {

    final MapFragment owner;
    final Area item;

    DelayedSlowRunnable(MapFragment owner, Area item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.mapView.a(f.a.a.b.a.a_2.a(item.description), 500L);
    }
}

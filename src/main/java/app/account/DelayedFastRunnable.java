package app.account;

import app.model.Country;

import f.a.a.b.a.a_2;

/**
 * Passes a Country's description together with 250L; DelayedSlowRunnable passes 500L for an Area.
 */
class DelayedFastRunnable implements Runnable {

    final MapFragment owner;
    final Country item;

    DelayedFastRunnable(MapFragment owner, Country item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.mapView.a(a_2.a(item.description), 250L);
    }
}

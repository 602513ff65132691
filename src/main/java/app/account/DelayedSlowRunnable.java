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
        owner.mapView.showLabel(org.apache.commons.lang3.text.WordUtils.capitalizeFully(item.description), 500L);
    }
}

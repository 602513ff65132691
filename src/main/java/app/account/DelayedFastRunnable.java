package app.account;

import app.model.Country;

import org.apache.commons.lang3.text.WordUtils;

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
        owner.mapView.showLabel(WordUtils.capitalizeFully(item.description), 250L);
    }
}

/*
 * Runnable that puts an area's description on the owner's map view as a label, with each word
 * capitalized and the rest lowercased.
 */
package app.account;

import app.model.Area;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Same as CountryLabelRunnable, but for an Area, and fades in over 500 ms instead of 250 ms.
 */
class AreaLabelRunnable implements Runnable {

    final MapFragment owner;
    final Area item;

    AreaLabelRunnable(MapFragment owner, Area item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.mapView.showLabel(WordUtils.capitalizeFully(item.description), 500L);
    }
}

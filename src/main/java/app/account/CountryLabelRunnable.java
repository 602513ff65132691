/*
 * Runnable that title-cases the country's description, capitalizing each word and lowercasing the
 * rest, and shows it as a label on the owner's map view.
 */
package app.account;

import app.model.Country;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Shows a Country's description on the map, fading in over 250 ms; AreaLabelRunnable takes 500 ms.
 */
class CountryLabelRunnable implements Runnable {

    final MapFragment owner;
    final Country item;

    CountryLabelRunnable(MapFragment owner, Country item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.mapView.showLabel(WordUtils.capitalizeFully(item.description), 250L);
    }
}

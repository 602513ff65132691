/*
 * Text watcher that forwards the whole current text to LeaseFragment.filterItems on every change,
 * so filtering is redone from the full query each time rather than from the single edit.
 */
package app.account;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the rows of a LeaseFragment as the search text changes.
 */
class FilterTextWatcher implements TextWatcher {
    final LeaseFragment owner;

    FilterTextWatcher(LeaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.filterItems(s);
    }

    @Override
    public void afterTextChanged(Editable s) {}
}

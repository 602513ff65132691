/*
 * Re-runs the contact search on every keystroke: the text is stored in the owner's searchQuery and
 * one of the owner's loaders is restarted, with the owner as its callbacks.
 */
package app.account;

import android.app.LoaderManager;
import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
    final ContactSelectFragment owner;

    SearchTextWatcher(ContactSelectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.searchQuery = s.toString();
        LoaderManager loaderManager = owner.getLoaderManager();
        // loader 2 for queries starting with "+", loader 1 otherwise
        if (owner.searchQuery.startsWith("+")){
            // restartLoader replaces any load already running under that id, so results follow the
            // latest query.
            loaderManager.restartLoader(2, null, owner);
        } else {
            loaderManager.restartLoader(1, null, owner);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}
}

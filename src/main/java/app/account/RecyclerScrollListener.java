/*
 * Scroll listener tied to a ContactSelectFragment; on a scroll-state change it only calls the base
 * RecyclerView implementation.
 */
package app.account;

import androidx.recyclerview.widget.RecyclerView;

class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    final ContactSelectFragment owner;

    RecyclerScrollListener(ContactSelectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

    }

}

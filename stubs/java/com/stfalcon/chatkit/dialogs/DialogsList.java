/*
 * Stand-in for ChatKit's DialogsList (com.github.stfalcon:chatkit), written for this project:
 * the RecyclerView that shows a DialogsListAdapter, top to bottom.
 */
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView for conversations; gives itself a vertical LinearLayoutManager when an adapter
 * is set and no layout manager was set before.
 */
public class DialogsList extends RecyclerView {

    public DialogsList(Context context) {
        super(context);
    }

    public DialogsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        }
        super.setAdapter(adapter);
    }
}

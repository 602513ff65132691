/*
 * Stand-in for ChatKit's MessagesList (com.github.stfalcon:chatkit), written for this project:
 * the RecyclerView that shows a MessagesListAdapter with the newest message at the bottom.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView for messages; gives itself a reversed vertical LinearLayoutManager (position 0
 * at the bottom) when an adapter is set and no layout manager was set before.
 */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessagesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any adapter is accepted here; ChatKit's MessagesList throws on this overload and requires a
     * MessagesListAdapter.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true));
        }
        super.setAdapter(adapter);
    }
}

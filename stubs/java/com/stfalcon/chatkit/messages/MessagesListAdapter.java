/*
 * Stand-in for ChatKit's MessagesListAdapter (com.github.stfalcon:chatkit), written for this
 * project: a RecyclerView adapter that keeps messages newest first with a date header above each
 * day, shows them through the holders configured in MessageHolders, reports clicks, supports a
 * selection mode (delete, copy, unselect) and asks for older messages when scrolled to the end.
 */
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Position 0 is the newest message (the list shows it at the bottom, see MessagesList). A date
 * header item follows the oldest message of each day, so it shows above that day's messages.
 *
 * @param <MESSAGE> the message type
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Reports the number of selected messages whenever it changes. */
    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    /** Asked for older messages when the list is scrolled near its end (the oldest message). */
    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    /** Turns a message into the text copied by copySelectedMessagesText. */
    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    /** Called with the clicked message (outside selection mode). */
    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    /** Called with the long-clicked message when selection mode is not enabled. */
    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int LOAD_MORE_THRESHOLD = 5;

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<Wrapper> items = new ArrayList<>();

    private SelectionListener selectionListener;
    private int selectedCount;
    private OnLoadMoreListener loadMoreListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;

    private RecyclerView recyclerView;
    private int loadMorePage;
    private int loadMorePreviousTotal;
    private boolean loadMoreWaiting;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /* ---------- configuration ---------- */

    /** Long clicks then start (and clicks then toggle) the selection of messages. */
    public void enableSelectionMode(SelectionListener selectionListener) {
        // A null listener is accepted in this stub and leaves selection off without clearing it;
        // ChatKit's enableSelectionMode throws IllegalArgumentException for null.
        this.selectionListener = selectionListener;
    }

    /** Ends selection: clears it, and long clicks go to the long-click listener again. */
    public void disableSelectionMode() {
        clearSelection();
        this.selectionListener = null;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        this.onMessageClickListener = listener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> listener) {
        this.onMessageLongClickListener = listener;
    }

    /* ---------- content ---------- */

    /** Adds a new message at the bottom (position 0); scrolls to it when {@code scroll}. */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = !isSameDayAsItem(message.getCreatedAt(), 0);
        int added = 1;
        if (newDay && message.getCreatedAt() != null) {
            items.add(0, new Wrapper(message.getCreatedAt()));
            added++;
        }
        items.add(0, new Wrapper(message));
        notifyItemRangeInserted(0, added);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Appends older messages after the current oldest one. {@code messages} must be newest first,
     * or oldest first with {@code reverse}.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null || messages.isEmpty()) return;
        List<MESSAGE> ordered = new ArrayList<>(messages);
        if (reverse) Collections.reverse(ordered);

        int last = items.size() - 1;
        if (last >= 0 && items.get(last).date != null
                && DateFormatter.isSameDay(items.get(last).date, ordered.get(0).getCreatedAt())) {
            // The header of the current oldest day is put back after that day's older messages.
            items.remove(last);
            notifyItemRemoved(last);
        }
        int oldSize = items.size();
        appendWithHeaders(ordered);
        notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /* ---------- selection ---------- */

    /** Removes the selected messages from the list (and date headers left without messages). */
    public void deleteSelectedMessages() {
        List<MESSAGE> kept = new ArrayList<>();
        boolean removed = false;
        for (Wrapper wrapper : items) {
            if (wrapper.message == null) continue;
            if (wrapper.selected) removed = true;
            else kept.add(wrapper.message);
        }
        if (!removed) return;
        items.clear();
        appendWithHeaders(kept);
        notifyDataSetChanged();
        setSelectedCount(0);
    }

    public void unselectAllItems() {
        clearSelection();
    }

    /**
     * Copies the selected messages' texts, one per line, to the clipboard, then ends the
     * selection. The list order is newest first; {@code reverse} copies oldest first.
     */
    public void copySelectedMessagesText(Context context, Formatter<MESSAGE> formatter, boolean reverse) {
        List<MESSAGE> selected = new ArrayList<>();
        for (Wrapper wrapper : items) {
            if (wrapper.message != null && wrapper.selected) selected.add(wrapper.message);
        }
        if (reverse) Collections.reverse(selected);
        StringBuilder text = new StringBuilder();
        for (MESSAGE message : selected) {
            if (text.length() > 0) text.append('\n');
            text.append(formatter != null ? formatter.format(message) : message.getText());
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("messages", text.toString()));
        clearSelection();
    }

    /* ---------- RecyclerView.Adapter ---------- */

    @Override
    public int getItemViewType(int position) {
        Wrapper wrapper = items.get(position);
        if (wrapper.message == null) return VIEW_TYPE_DATE_HEADER;
        return holders.getViewType(wrapper.message, senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            return new DateHeaderViewHolder(parent.getContext());
        }
        final MessageHolders.BaseMessageViewHolder holder = holders.createHolder(parent, viewType, imageLoader);
        holder.itemView.setOnClickListener(v -> onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Wrapper wrapper = items.get(position);
        if (holder instanceof DateHeaderViewHolder) {
            ((TextView) holder.itemView).setText(dateHeadersFormatter != null
                    ? dateHeadersFormatter.format(wrapper.date)
                    : DateFormatter.format(wrapper.date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
        } else {
            MessageHolders.BaseMessageViewHolder<MESSAGE> messageHolder = (MessageHolders.BaseMessageViewHolder<MESSAGE>) holder;
            messageHolder.selected = wrapper.selected;
            messageHolder.onBind(wrapper.message);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(loadMoreScrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(loadMoreScrollListener);
        if (this.recyclerView == recyclerView) this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /* ---------- internals ---------- */

    private final RecyclerView.OnScrollListener loadMoreScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            if (loadMoreListener == null || !(view.getLayoutManager() instanceof LinearLayoutManager)) return;
            int total = getItemCount();
            if (total < loadMorePreviousTotal) {
                // Items were removed: count from the new size.
                loadMorePreviousTotal = total;
                loadMoreWaiting = false;
            } else if (loadMoreWaiting && total > loadMorePreviousTotal) {
                loadMoreWaiting = false;
                loadMorePreviousTotal = total;
            }
            int lastVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
            if (!loadMoreWaiting && lastVisible != RecyclerView.NO_POSITION
                    && lastVisible + LOAD_MORE_THRESHOLD >= total) {
                loadMoreWaiting = true;
                loadMorePreviousTotal = total;
                loadMorePage++;
                loadMoreListener.onLoadMore(loadMorePage, getMessagesCount());
            }
        }
    };

    private int getMessagesCount() {
        int count = 0;
        for (Wrapper wrapper : items) {
            if (wrapper.message != null) count++;
        }
        return count;
    }

    /** Appends newest-first messages, putting a header after the last message of each day. */
    private void appendWithHeaders(List<MESSAGE> messages) {
        for (int i = 0; i < messages.size(); i++) {
            MESSAGE message = messages.get(i);
            items.add(new Wrapper(message));
            Date date = message.getCreatedAt();
            boolean lastOfDay = i == messages.size() - 1
                    || !DateFormatter.isSameDay(date, messages.get(i + 1).getCreatedAt());
            if (lastOfDay && date != null) {
                items.add(new Wrapper(date));
            }
        }
    }

    private boolean isSameDayAsItem(Date date, int position) {
        if (position >= items.size()) return false;
        Wrapper wrapper = items.get(position);
        Date other = wrapper.message != null ? wrapper.message.getCreatedAt() : wrapper.date;
        return DateFormatter.isSameDay(date, other);
    }

    private void onItemClick(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        Wrapper wrapper = items.get(position);
        if (selectionListener != null && selectedCount > 0) {
            toggleSelection(position);
        } else if (onMessageClickListener != null) {
            onMessageClickListener.onMessageClick(wrapper.message);
        }
    }

    private boolean onItemLongClick(int position) {
        if (position == RecyclerView.NO_POSITION) return false;
        if (selectionListener != null) {
            toggleSelection(position);
            return true;
        }
        if (onMessageLongClickListener != null) {
            onMessageLongClickListener.onMessageLongClick(items.get(position).message);
            return true;
        }
        return false;
    }

    private void toggleSelection(int position) {
        Wrapper wrapper = items.get(position);
        wrapper.selected = !wrapper.selected;
        notifyItemChanged(position);
        setSelectedCount(selectedCount + (wrapper.selected ? 1 : -1));
    }

    private void clearSelection() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
                notifyItemChanged(i);
            }
        }
        setSelectedCount(0);
    }

    private void setSelectedCount(int count) {
        selectedCount = count;
        if (selectionListener != null) selectionListener.onSelectionChanged(count);
    }

    /** A list item: a message, or (message null) the date header of a day. */
    private class Wrapper {
        final MESSAGE message;
        final Date date;
        boolean selected;

        Wrapper(MESSAGE message) {
            this.message = message;
            this.date = null;
        }

        Wrapper(Date date) {
            this.message = null;
            this.date = date;
        }
    }

    /** A centred grey date label between days. */
    private static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        DateHeaderViewHolder(Context context) {
            super(new TextView(context));
            TextView label = (TextView) itemView;
            int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
            label.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setGravity(Gravity.CENTER);
            label.setPadding(pad, pad, pad, pad);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(Color.GRAY);
        }
    }
}

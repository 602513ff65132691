/*
 * Stand-in for ChatKit's DialogsListAdapter (com.github.stfalcon:chatkit), written for this
 * project: a RecyclerView adapter whose rows (built in code) show a conversation's photo, name,
 * last message, date and unread count, and report clicks and long clicks.
 */
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a list of dialogs. The photo goes through the ImageLoader, the last message's date
 * through the dates formatter (hours and minutes when none is set).
 *
 * @param <DIALOG> the dialog type
 */
public class DialogsListAdapter<DIALOG extends IDialog>
        extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    /** Called with the dialog whose row was clicked. */
    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    /** Called with the dialog whose row was long-clicked. */
    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    private final ImageLoader imageLoader;
    private List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;
    private DateFormatter.Formatter datesFormatter;

    /**
     * This stub has only this constructor, whereas the public ChatKit adapter also has
     * constructors that take a custom item layout resource and a custom view holder class, so rows
     * here cannot be given another layout.
     */
    public DialogsListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** Replaces the shown dialogs with {@code items} (kept by reference) and redraws the list. */
    public void setItems(List<DIALOG> items) {
        this.items = items != null ? items : new ArrayList<DIALOG>();
        notifyDataSetChanged();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        this.onDialogClickListener = listener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> listener) {
        this.onDialogLongClickListener = listener;
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DialogViewHolder holder = new DialogViewHolder(parent.getContext());
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && onDialogClickListener != null) {
                onDialogClickListener.onDialogClick(items.get(position));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || onDialogLongClickListener == null) {
                return false;
            }
            onDialogLongClickListener.onDialogLongClick(items.get(position));
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        DIALOG dialog = items.get(position);
        holder.name.setText(dialog.getDialogName());

        IMessage last = dialog.getLastMessage();
        holder.lastMessage.setText(last != null ? last.getText() : null);
        Date date = last != null ? last.getCreatedAt() : null;
        if (date == null) {
            holder.date.setText("");
        } else if (datesFormatter != null) {
            holder.date.setText(datesFormatter.format(date));
        } else {
            holder.date.setText(DateFormatter.format(date, DateFormatter.Template.TIME));
        }

        int unread = dialog.getUnreadCount();
        holder.unread.setText(String.valueOf(unread));
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);

        if (imageLoader != null) {
            imageLoader.loadImage(holder.photo, dialog.getDialogPhoto());
        }
    }

    /** One dialog row: photo, name over last message, date over unread count. */
    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView lastMessage;
        final TextView date;
        final TextView unread;

        DialogViewHolder(Context context) {
            this(new LinearLayout(context), context);
        }

        /**
         * This stub builds the row in code, with fixed sizes, text colours and badge colour. The
         * public ChatKit adapter instead inflates its row from a layout resource and styles it
         * from the DialogsList's XML attributes, so such styling has no effect here.
         */
        private DialogViewHolder(LinearLayout row, Context context) {
            super(row);
            int pad = dp(context, 12);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TypedValue ripple = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                    && ripple.resourceId != 0) {
                row.setBackgroundResource(ripple.resourceId);
            }

            photo = new ImageView(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = dp(context, 48);
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(size, size);
            photoParams.rightMargin = pad;
            row.addView(photo, photoParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(Color.BLACK);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            lastMessage = new TextView(context);
            lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            lastMessage.setTextColor(Color.GRAY);
            lastMessage.setSingleLine(true);
            lastMessage.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            texts.addView(lastMessage);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout side = new LinearLayout(context);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            date = new TextView(context);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            date.setTextColor(Color.GRAY);
            unread = new TextView(context);
            unread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            unread.setTextColor(Color.WHITE);
            unread.setGravity(Gravity.CENTER);
            unread.setMinWidth(dp(context, 20));
            unread.setPadding(dp(context, 6), 0, dp(context, 6), 0);
            GradientDrawable badge = new GradientDrawable();
            badge.setCornerRadius(dp(context, 10));
            badge.setColor(Color.rgb(0x3F, 0x51, 0xB5));
            unread.setBackground(badge);
            side.addView(date);
            LinearLayout.LayoutParams unreadParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            unreadParams.topMargin = dp(context, 4);
            unreadParams.gravity = Gravity.END;
            side.addView(unread, unreadParams);
            LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sideParams.leftMargin = pad;
            row.addView(side, sideParams);
        }

        private static int dp(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}

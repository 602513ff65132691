/*
 * Stand-in for ChatKit's MessageHolders (com.github.stfalcon:chatkit), written for this project:
 * the configuration of which ViewHolder class and which layout show incoming and outgoing text
 * messages, and the base ViewHolder classes the app's holders extend. As in ChatKit, a
 * MessageContentType.Image with an image url is shown by the default image holder.
 */
package com.stfalcon.chatkit.messages;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;

/**
 * Holder classes and layouts for MessagesListAdapter. A holder class needs a public constructor
 * taking the inflated item View.
 */
public class MessageHolders {

    static final int VIEW_TYPE_INCOMING_TEXT = 1;
    static final int VIEW_TYPE_OUTCOMING_TEXT = 2;
    static final int VIEW_TYPE_INCOMING_IMAGE = 3;
    static final int VIEW_TYPE_OUTCOMING_IMAGE = 4;

    private Class<? extends BaseMessageViewHolder> incomingTextHolder = IncomingTextMessageViewHolder.class;
    /**
     * Text layouts default to 0 in this stub, so a layout must be set before text messages are
     * shown, because inflating resource 0 throws; ChatKit instead defaults to its own incoming and
     * outgoing text layouts.
     */
    private int incomingTextLayout;
    private Class<? extends BaseMessageViewHolder> outcomingTextHolder = OutcomingTextMessageViewHolder.class;
    private int outcomingTextLayout;

    public MessageHolders setIncomingTextHolder(Class<? extends IncomingTextMessageViewHolder> holder) {
        this.incomingTextHolder = holder;
        return this;
    }

    public MessageHolders setIncomingTextLayout(int layout) {
        this.incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends OutcomingTextMessageViewHolder> holder) {
        this.outcomingTextHolder = holder;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        this.outcomingTextLayout = layout;
        return this;
    }

    /** Outgoing when the message's user id equals the adapter's sender id. */
    int getViewType(IMessage message, String senderId) {
        boolean outgoing = message.getUser() != null && senderId != null
                && senderId.equals(message.getUser().getId());
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            return outgoing ? VIEW_TYPE_OUTCOMING_IMAGE : VIEW_TYPE_INCOMING_IMAGE;
        }
        return outgoing ? VIEW_TYPE_OUTCOMING_TEXT : VIEW_TYPE_INCOMING_TEXT;
    }

    /** Inflates the configured layout for the view type and builds its holder reflectively. */
    BaseMessageViewHolder createHolder(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        if (viewType == VIEW_TYPE_INCOMING_IMAGE || viewType == VIEW_TYPE_OUTCOMING_IMAGE) {
            BaseMessageViewHolder holder = new ImageMessageViewHolder(parent, viewType == VIEW_TYPE_OUTCOMING_IMAGE);
            holder.imageLoader = imageLoader;
            return holder;
        }
        boolean outgoing = viewType == VIEW_TYPE_OUTCOMING_TEXT;
        int layout = outgoing ? outcomingTextLayout : incomingTextLayout;
        Class<? extends BaseMessageViewHolder> holderClass = outgoing ? outcomingTextHolder : incomingTextHolder;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            Constructor<? extends BaseMessageViewHolder> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            BaseMessageViewHolder holder = constructor.newInstance(view);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + holderClass.getName() + "(View)", e);
        }
    }

    /**
     * Base of the message holders: keeps the item view (as RecyclerView.ViewHolder does), the
     * selection state the adapter sets before binding, and the message last bound.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {

        boolean selected;
        private MESSAGE message;
        /** The adapter's image loader, for subclasses that show pictures. */
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        /** Whether the bound message is selected in the adapter's selection mode. */
        public boolean isSelected() {
            return selected;
        }

        /** The message given to the last {@link #onBind} call. */
        public MESSAGE getMessage() {
            return message;
        }

        public void onBind(MESSAGE message) {
            this.message = message;
        }
    }

    /**
     * ChatKit's default image holder: a picture (at the end for the sender's own messages) that
     * the ImageLoader loads from the message's image url.
     */
    static class ImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {

        final ImageView image;

        ImageMessageViewHolder(ViewGroup parent, boolean outgoing) {
            // This stub builds the image item in code as a fixed 200dp square with no time label,
            // while ChatKit inflates its own image message layout.
            super(new FrameLayout(parent.getContext()));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int size = Math.round(200 * parent.getResources().getDisplayMetrics().density);
            image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((FrameLayout) itemView).addView(image, new FrameLayout.LayoutParams(size, size,
                    outgoing ? Gravity.END : Gravity.START));
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl());
            }
        }
    }

    /** Holder for text messages from other users; subclasses look up their own views. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(MESSAGE message) {
            // This stub only records the message; ChatKit's incoming text holder also sets the
            // bubble's selected state, the message text and the time.
            super.onBind(message);
        }
    }

    /** Holder for text messages from the adapter's sender; subclasses look up their own views. */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(MESSAGE message) {
            // As with the incoming holder, this stub only records the message, while ChatKit's
            // holder also fills in the bubble, the text and the time.
            super.onBind(message);
        }
    }
}

/*
 * Binds outgoing chat messages and tints the bubble background per message on top of the chat
 * library's default binding. For ChatMessage instances the background is mutated first. Non-SMS
 * messages get the primary colour as a tint; SMS messages have their tint cleared. Messages of
 * other types keep whatever tint the recycled view already has. The selection state and text are
 * then set.
 */
package com.talradex.worldmessage.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import app.chat.model.ChatMessage;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

public class OutgoingTextViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<IMessage>
{
    protected ViewGroup bubble;
    protected TextView text;

    public OutgoingTextViewHolder(View itemView) 
    {
        super(itemView);
        this.bubble = itemView.findViewById(R.id.bubble);
        this.text = itemView.findViewById(R.id.messageText);
    }

    @Override
    public void onBind(IMessage message) 
    {
        super.onBind(message);
        if (this.bubble != null) 
        {
        	// dynamically recolor the bubble
        	if (message.getClass().equals(ChatMessage.class))
            {
	        	ChatMessage msg = (ChatMessage) message;
	        	// Mutated, so the tint stays on this bubble; an SMS bound later clears it.
	        	Drawable wrapDrawable = this.bubble.getBackground().mutate();
	        	if(!msg.isSms()) {
	        		// Non-SMS messages are tinted with the app's primary colour, and the mutated
	        		// drawable is set back as the background.
	        		DrawableCompat.setTint(wrapDrawable, WorldMessage.getInstance()
	        				.getResources().getColor(R.color.colorPrimary));
	        		ViewCompat.setBackground(this.bubble, wrapDrawable);
	        	} else {
	        		// A null tint list removes the tint, so SMS bubbles show the untinted
	        		// background.
	        		DrawableCompat.setTintList(wrapDrawable, null);
	        	}
            }
            // Selection state is set after the tint step, for every message type.
            this.bubble.setSelected(isSelected());
        }
        if (this.text != null) 
        {
            this.text.setText(message.getText());
        }
    }
}

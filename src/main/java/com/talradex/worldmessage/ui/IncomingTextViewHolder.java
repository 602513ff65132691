/*
 * Binds incoming chat messages to a bubble, a text view and an avatar image, on top of the chat
 * library's default binding. For ChatMessage instances the avatar string is split on '&': the
 * first part is loaded as an image URI, and the first character of the second part is used for a
 * generated initial avatar when the URI yields no drawable. Flagged messages have a downloading
 * suffix added to their text. Each view is touched only if the layout provides it.
 */
package com.talradex.worldmessage.ui;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.model.ChatMessage;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.ShapeImageView;

public class IncomingTextViewHolder extends MessageHolders.IncomingTextMessageViewHolder<IMessage>
{
    /**
     * Looked up from the item layout; each may be null when the layout lacks that id, hence the
     * null checks in onBind.
     */
    protected ViewGroup bubble;
    protected TextView text;
    protected ShapeImageView avatarView;
    
    public IncomingTextViewHolder(View itemView)
    {
        super(itemView);
        this.bubble = itemView.findViewById(R.id.bubble);
        this.text = itemView.findViewById(R.id.messageText);
        this.avatarView = itemView.findViewById(R.id.messageUserAvatar);
    }

    @Override
    public void onBind(IMessage message)
    {
        // The library's default binding runs first, so the assignments below override what it set.
        super.onBind(message);
        if (this.bubble != null) {
            this.bubble.setSelected(isSelected());
        }
        if (this.text != null) {
            this.text.setText(message.getText());
        }
        if (this.avatarView != null) 
        {
            // The generic icon is set first so a recycled holder never keeps the previous
            // message's avatar.
            this.avatarView.setImageResource(R.drawable.ic_person_black_48dp);
            // An exact class match; subclasses of ChatMessage and other IMessage types keep the
            // generic icon.
            if (message.getClass().equals(ChatMessage.class))
            {
            	ChatMessage msg = (ChatMessage) message;
                String avatarUrl = msg.getUser().getAvatar();
                
                if (avatarUrl != null) {
                	// Example: "uri&Bob" gives the image URI "uri" and the fallback initial "B".
                	String[] parts = avatarUrl.split("&");
                    Uri avatar = Uri.parse(parts[0]);
                    
                    this.avatarView.setImageURI(avatar);
                    // No drawable after setImageURI means the URI could not be shown, so a 48 dp
                    // initial avatar replaces it.
                    if(this.avatarView.getDrawable() == null)
                    {
                        this.avatarView.setImageBitmap(AvatarGenerator.createInitialAvatar(WorldMessage.getInstance(), 48, 
                        		Character.toString(parts[1].charAt(0))));
                    }
                }
                
                // The suffix is appended to the message text, replacing the text set above.
                if(msg.isFlagged())
                {
                	this.text.setText(message.getText() + WorldMessage.getInstance().getResources().getString(R.string.downloading_brackets));
                }
            }
        }
    }
}

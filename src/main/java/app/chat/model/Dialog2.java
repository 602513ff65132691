/*
 * Adapts a chat to ChatKit's IDialog as a snapshot of ID, name, photo, users, last message and
 * unread count. After construction only the unread count can change, since setLastMessage ignores
 * its argument.
 */
package app.chat.model;

import com.stfalcon.chatkit.commons.models.IDialog;

import java.util.ArrayList;

public class Dialog2 implements IDialog<ChatMessage> {

    private String dialogId;
    private String dialogName;
    private String dialogPhoto;
    private ArrayList<ChatUser> users;
    private ChatMessage lastMessage;
    private int unreadCount;
    private long readId = -1;

    public Dialog2(String dialogId, String dialogName, String dialogPhoto,
                   ArrayList<ChatUser> users, ChatMessage lastMessage, int unreadCount) {
        this.dialogId = dialogId;
        this.dialogName = dialogName;
        this.dialogPhoto = dialogPhoto;
        // Stores the list reference, so later changes to the chat's users list show here.
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    public void setUnreadCount(int unreadCount)
    {
        this.unreadCount = unreadCount;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    @Override
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    @Override
    public String getId() {
        return dialogId;
    }

    @Override
    public ChatMessage getLastMessage() {
        // Never returns null; with no last message it returns a new empty ChatMessage.
        if(lastMessage != null)
            return lastMessage;
        else
            return new ChatMessage();
    }

    @Override
    public void setLastMessage(ChatMessage chatMessage) {
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public ArrayList<ChatUser> getUsers() {
        return users;
    }

}

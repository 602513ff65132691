/*
 * Stand-in for ChatKit's IDialog (com.github.stfalcon:chatkit), written for this project:
 * what the dialogs list reads from one conversation.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.List;

/**
 * One conversation row of DialogsListAdapter.
 *
 * @param <MESSAGE> the message type of the conversation's last message
 */
public interface IDialog<MESSAGE extends IMessage> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    MESSAGE getLastMessage();

    void setLastMessage(MESSAGE message);

    int getUnreadCount();
}

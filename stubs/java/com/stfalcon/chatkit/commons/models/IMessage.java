/*
 * Stand-in for ChatKit's IMessage (com.github.stfalcon:chatkit), written for this project:
 * what the messages list reads from one message.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * One chat message as shown by MessagesListAdapter.
 */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}

/*
 * Stand-in for ChatKit's IUser (com.github.stfalcon:chatkit), written for this project:
 * the author of a message or a member of a dialog.
 */
package com.stfalcon.chatkit.commons.models;

/**
 * A chat participant; its id decides whether a message is incoming or outgoing.
 */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}

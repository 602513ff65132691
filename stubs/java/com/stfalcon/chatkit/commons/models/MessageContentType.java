/*
 * Stand-in for ChatKit's MessageContentType (com.github.stfalcon:chatkit), written for this
 * project: the marker for messages that carry content besides text, and its Image kind.
 */
package com.stfalcon.chatkit.commons.models;

/**
 * Marks a message with non-text content.
 */
public interface MessageContentType extends IMessage {

    /**
     * A message that carries an image, given by its URL.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}

/*
 * Stand-in for ChatKit's MessageInput (com.github.stfalcon:chatkit), written for this project:
 * the input bar under a chat, built in code: an attachment button, a text field and a send
 * button.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Send hands the typed text to the InputListener and clears the field when it returns true; the
 * attachment button calls the AttachmentsListener.
 */
public class MessageInput extends LinearLayout {

    /** Receives the text to send; returns true when it was accepted (the field is then cleared). */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    /** Called when the attachment button is pressed. */
    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private EditText messageInput;
    private ImageButton attachmentButton;
    private ImageButton messageSendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        super(context);
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The AttributeSet is ignored in this stub, so attributes ChatKit reads, such as inputHint or
     * showAttachmentButton, have no effect here, and the attachment button is always shown;
     * ChatKit hides that button unless showAttachmentButton is set.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setBackground(null);
        attachmentButton.setContentDescription("attach");
        addView(attachmentButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageInput = new EditText(context);
        messageInput.setMaxLines(5);
        addView(messageInput, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        messageSendButton = new ImageButton(context);
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        messageSendButton.setBackground(null);
        messageSendButton.setContentDescription("send");
        addView(messageSendButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageSendButton.setOnClickListener(v -> {
            CharSequence input = messageInput.getText();
            if (inputListener != null && input.length() > 0 && inputListener.onSubmit(input.toString())) {
                messageInput.setText("");
            }
        });
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    /** The text field, e.g. to set its hint. */
    public EditText getInputEditText() {
        return messageInput;
    }
}

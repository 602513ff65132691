/*
 * Base chat screen that looks up a chat by the "chatId" extra and finishes with a toast when it is
 * not found. It pages older messages into a list adapter that a subclass must create. onStart
 * marks the newest message read and records its date, and loadMoreMessages then fetches messages
 * older than that date, moving the date back after each batch. The adapter's selection count
 * drives Back, which clears a selection before leaving the screen.
 */
package com.talradex.worldmessage.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.model.Chat2;
import app.chat.model.ChatMessage;

import app.util.AppUtils;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatActivity extends AppCompatActivity
		implements MessagesListAdapter.SelectionListener,
		MessagesListAdapter.OnLoadMoreListener {
	
	/**
	 * Fixed id passed as the sender id when the subclass builds the adapter.
	 */
	protected final String chatId = "0";
	
	protected ImageLoader imageLoader;
	protected MessagesListAdapter<ChatMessage> messagesAdapter;
	
	private Menu optionsMenu;
	private int selectedCount;
	private Chat2 chat = null;
	/**
	 * Paging cursor: the creation date of the oldest message loaded so far, starting at the newest
	 * message in onStart.
	 */
	private Date lastMessageDate;
	
	private MessagesListAdapter.Formatter<ChatMessage> createMessageFormatter() {
		// Produces one line per copied message, e.g. "Sender: hi (Mar 3, Tue at 4:05 PM)"; a
		// message with null text appears as "[attachment]".
		return message -> {
			String status;
			
			status = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault()).format(message.getCreatedAt());
			
			String text = message.getText();
			if (text == null) text = "[attachment]";
			
			return String.format(Locale.getDefault(), "%s: %s (%s)",
								 message.getUser().getName(), text, status);
		};
	}
	
	public Chat2 getChat() {
		return chat;
	}
	
	@Override
	public void onBackPressed() {
		// With messages selected, Back only clears the selection; the count comes from
		// onSelectionChanged.
		if (selectedCount == 0) {
			super.onBackPressed();
		} else {
			messagesAdapter.unselectAllItems();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		// An absent extra or an unknown id leaves chat null, which ends the activity below;
		// subclasses check getChat() for that case.
		if (bundle != null && bundle.containsKey("chatId")) {
			chat = WorldMessage.getInstance().getChatManager().findChat(getIntent().getExtras().getLong("chatId"));
		}
		
		if (chat == null) {
			AppUtils.showToast(this, getString(R.string.chat_not_found), true);
			this.finish();
			return;
		}
		
		chat.resetScroll();
		// Loads image URLs into views through Picasso for the adapter.
		imageLoader = (imageView, url) -> Picasso.with(ChatActivity.this).load(url).into(imageView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.chat_actions_menu, menu);
		// Resets the stored selection count whenever the menu is built.
		onSelectionChanged(0);
		return true;
	}
	
	@Override
	public void onLoadMore(int page, int totalItemsCount) {
		if (totalItemsCount <= chat.getMessageCount())
			loadMoreMessages();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				messagesAdapter.deleteSelectedMessages();
				break;
			
			case R.id.action_copy:
				messagesAdapter.copySelectedMessagesText(this, createMessageFormatter(), true);
				AppUtils.showToastResource(this, R.string.copied_message, true);
				break;
		}
		return true;
	}
	
	@Override
	public void onSelectionChanged(int count) {
		selectedCount = count;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs only when the adapter shows fewer messages than the chat holds; messagesAdapter
		// must already exist, so a subclass has to create it in onCreate.
		if (chat.getMessages() != null && chat.getMessages().size() > 0 && messagesAdapter.getItemCount() < chat.getMessages().size()) {
			ChatMessage message = chat.getMessages().get(chat.getMessages().size() - 1);
			lastMessageDate = message.getCreatedAt();
			message.setRead(true);
			message.setDelivered(true);
			message.save();
		}
	}
	
	protected void loadMoreMessages() {
		// Posted to the current thread's looper, so the load runs after the current callback
		// returns.
		new Handler().post(() -> {
			// Example: with 20 items shown and 50 in the chat, a batch older than lastMessageDate
			// is appended at the end, and the date moves to that batch's last message; an empty
			// batch leaves the date unchanged.
			if (messagesAdapter.getItemCount() < chat.getMessages().size()) {
				ArrayList<ChatMessage> messages = chat.loadOlderMessages(lastMessageDate);
				if (messages.size() > 0) {
					lastMessageDate = messages.get(messages.size() - 1).getCreatedAt();
					messagesAdapter.addToEnd(messages, false);
				}
			}
		});
	}
}

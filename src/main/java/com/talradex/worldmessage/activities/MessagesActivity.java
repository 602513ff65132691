/*
 * Chat screen that shows one chat's messages, sends typed text and attachments, and reacts to
 * incoming messages. start() opens it with a chatId extra. onCreate, after the parent has found
 * the chat, builds the list adapter, identity header and attachment buttons, and registers this
 * activity with the chat and the XMPP session. The camera, gallery and video buttons launch with
 * request codes 1, 2 and 3, and onActivityResult turns the result into an outgoing message added
 * to both the chat and the list. A circular-reveal panel holds those buttons; toggleReveal,
 * performAction and the back key open and close it, while the chat manager listener is set in
 * onResume and detached in onPause.
 */
package com.talradex.worldmessage.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.OnSuccessListener;
import app.chat.list.ChatManager2;
import app.chat.model.ChatMessage;
import app.chat.model.ChatUser;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;
import com.talradex.worldmessage.ui.IncomingTextViewHolder;
import com.talradex.worldmessage.ui.OutgoingTextViewHolder;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import io.codetail.animation.SupportAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessagesActivity extends ChatActivity
		implements MessageInput.InputListener,
		MessageInput.AttachmentsListener,
		DateFormatter.Formatter,
		ChatManager2.ChatListener,
		OnSuccessListener {
	Activity activity;
	LinearLayout revealItems;
	MessagesList messagesList;
	private TextView unreadView;
	private TextView identityView;
	private EditText addUserInput;
	MessageInput messageInput;
	
	/**
	 * True while the attachment panel is hidden and false while it is open; toggleReveal flips it
	 * on each call.
	 */
	boolean revealShown = true;
	/**
	 * Set while the attachment panel animates closed; MessagesClickListener ignores taps until then.
	 */
	boolean busy = false;
	
	/**
	 * Names the file after the current time, in Pictures, with the source's extension, e.g.
	 * "photo.png" gives ".png". A path with no dot but containing "/video/" becomes a Video_ file
	 * with ".mp4" in Movies; anything else gets ".jpg". createTempFile adds a unique number
	 * between the prefix and the suffix.
	 */
	private File createImageFile(String path) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		String ext = ".jpg";
		
		if (path.contains(".")) {
			ext = path.substring(path.lastIndexOf("."));
		} else if (path.contains("/video/"))
		{
			imageFileName = "Video_" + timeStamp + "_";
			storageDir = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			ext = ".mp4";
		}
		
		return File.createTempFile(
				imageFileName,  /* prefix */
				ext,         /* suffix */
				storageDir      /* directory */
		);
	}
	
	/**
	 * The long extra is read back by ChatActivity.onCreate to look up the chat.
	 */
	public static void start(Context context, long chatId) {
		Bundle bundle = new Bundle();
		bundle.putLong("chatId", chatId);
		Intent intent = new Intent(context, MessagesActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Needs imageLoader from ChatActivity.onCreate and messagesList from findViewById, so it must
	 * run after both in onCreate.
	 */
	private void setupAdapter() {
		MessageHolders holdersConfig = new MessageHolders();
		holdersConfig.setIncomingTextHolder(IncomingTextViewHolder.class);
		holdersConfig.setIncomingTextLayout(R.layout.item_custom_incoming_sms_message);
		holdersConfig.setOutcomingTextHolder(OutgoingTextViewHolder.class);
		holdersConfig.setOutcomingTextLayout(R.layout.item_custom_outcoming_sms_message);
		
		messagesAdapter = new MessagesListAdapter<>(chatId, holdersConfig, imageLoader);
		// Selection changes reach onSelectionChanged, whose count ChatActivity reads.
		messagesAdapter.enableSelectionMode(this);
		messagesAdapter.setLoadMoreListener(this);
		messagesAdapter.setDateHeadersFormatter(this);
		messagesAdapter.setOnMessageClickListener(data -> {
		});
		// A long press clears the pressed message's outgoing flag and deletes whatever messages
		// are currently selected.
		messagesAdapter.setOnMessageLongClickListener(message -> {
			message.setOutgoing(false);
			messagesAdapter.deleteSelectedMessages();
		});
		
		messagesList.setAdapter(messagesAdapter);
	}
	
	final void toggleReveal() {
		// cx is the sum of the left and right edges, e.g. left 0 and width 400 gives 400; the
		// radius is the larger side, so the circle covers the whole panel.
		int cx = revealItems.getLeft() + revealItems.getRight();
		int cy = revealItems.getTop();
		int radius = Math.max(revealItems.getWidth(), revealItems.getHeight());
		
		// Before Lollipop the reveal comes from the codetail library, 800 ms with ease-in-out;
		// hiding plays the same animation reversed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			SupportAnimator animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, 0f, radius);
			
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(800);
			SupportAnimator reversed = animator.reverse(); // reversed animation, used for hiding
			
			if (!revealShown) {
				// busy is raised before the reversed animation starts; its listener receives this
				// activity.
				busy = true;
				reversed.addListener(new CircularRevealCompatAnimation(this));
				reversed.start();
				
			} else {
				// The panel must be visible before the reveal starts, or the animation has nothing
				// to draw.
				revealItems.setVisibility(View.VISIBLE);
				
				animator.start();
			}
		} else {
			Animator anim;
			if (!revealShown) {
				// Hiding shrinks the circle from the radius to zero, and only when it ends makes
				// the panel invisible and clears busy.
				anim = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, radius, 0);
				busy = true;
				anim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						revealItems.setVisibility(View.INVISIBLE);
						busy = false;
					}
				});
				anim.start();
			} else {
				// Hide keyboard
				View view = this.getCurrentFocus();
				// Opening the panel first dismisses the keyboard from whichever view has focus;
				// with no focused view this step is skipped.
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				anim = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, 0, radius);
				revealItems.setVisibility(View.VISIBLE);
				
				anim.start();
			}
		}
		// The flag flips when the animation starts, not when it ends.
		revealShown = !revealShown;
	}
	
	/**
	 * A tap on the message list closes the attachment panel when it is open.
	 */
	final void performAction() {
		if (!revealShown)
			toggleReveal();
	}
	
	private void updateModeIcon() {
		ImageView modeIcon = findViewById(R.id.mode_icon);
		
		// Business chats get the work icon and other modes the home icon; chats without a contact
		// hide the icon.
		if (getChat().hasContact()) {
			modeIcon.setImageResource(getChat().getMode() == Consts.AccountType.Business ?
					R.drawable.ic_work_black_48dp : R.drawable.ic_home_black_48dp);
		} else {
			modeIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onMessageReceived(String chatName, ChatMessage message) {
		// Only the "chat" channel is handled and others are ignored. The unread label is cleared
		// first, even when message is null.
		switch (chatName) {
			case "chat":
				unreadView.setText("");
				if (message == null)
					return;
				// Another chat's message is announced as when no chat is open.
				if (message.getChatId() != getChat().getChatId()) {
					WorldMessage.getInstance().showContactNotification(message.getFromUser(), message.getText());
					return;
				}
				// A message for the open chat is marked read and delivered and saved before it is
				// shown; addToStart puts it at the newest end and scrolls to it.
				message.setRead(true);
				message.setDelivered(true);
				message.save();
				if (messagesAdapter != null)
					this.messagesAdapter.addToStart(message, true);
				break;
		}
	}
	
	@Override
	public void onSuccess() {
		// Refreshes the SMS hint, mode icon and identity header when the chat reports success.
		if (getChat().isSms()) {
			messageInput.getInputEditText().setHint(getString(R.string.send_as_sms));
		}
		updateModeIcon();
		
		if (getChat().hasContact()) {
			// The header is the from string, then the identity as an international number, then
			// the contact's display name in parentheses when there is a contact.
			identityView.setText(new StringBuilder().append(getString(R.string.from)).append(AppUtils.toInternationalNumber(getChat().getIdentity())).append(" (").append(getChat().getContact().getDisplayName()).append(")"));
		} else {
			identityView.setText(new StringBuilder().append(getString(R.string.from)).append(AppUtils.toInternationalNumber(getChat().getIdentity())));
		}
	}
	
	@Override
	public void onListenerReset() {
		// Redraws every row before the status label is updated.
		if (messagesAdapter != null)
			messagesAdapter.notifyDataSetChanged();
		
		// The label shows "read" when the chat reports delivered and "sent" otherwise.
		unreadView.setText(getChat().delivered ? "read" : "sent");
	}
	
	@Override
	public String format(Date date) {
		// Date headers read today or yesterday, and day month year for anything older.
		if (DateFormatter.isToday(date)) {
			return getString(R.string.date_header_today);
		} else if (DateFormatter.isYesterday(date)) {
			return getString(R.string.date_header_yesterday);
		} else {
			return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result adds nothing. Every accepted result builds one outgoing,
		// read and delivered message from the current account with fixed text, then attaches
		// content chosen by request code.
		if (resultCode == RESULT_OK) {
			ChatMessage message = new ChatMessage();
			message.setText("\uD83D\uDCF7");
			message.setDirection(ChatMessage.Direction.Out);
			message.setReceivedAt(Calendar.getInstance().getTime());
			message.setFromUser(WorldMessage.getInstance().getAccountSession().getAccount().getId());
			message.setRead(true);
			message.setDelivered(true);
			message.setOutgoing(true);
			
			Uri uri = null;
			
			switch (requestCode) {
				case 1: {    // Goto camera
					// When the camera returned a URI, its path is turned into a file URI.
					if (data.getData() != null) {
						uri = Uri.fromFile(new File(data.getData().getPath()));
					} else {
						// No output file was given, so the camera answers with a thumbnail only.
						try {
							// The "camera.jpg" name only selects the ".jpg" extension; the
							// thumbnail is written at JPEG quality 90. If writing fails, the
							// result is dropped and no message is added.
							File image = createImageFile("camera.jpg");
							try (FileOutputStream output = new FileOutputStream(image)) {
								((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, output);
							}
							uri = Uri.fromFile(image);
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
					}
					message.setImageContent(new ChatMessage.ImageContent(uri.toString()));
					break;
				}
				case 2: {    // Goto Gallery
					// The picked content is copied into an app-owned file, and that file's URI is
					// attached. If the stream can't be opened or copied, the message is still added
					// but without an image.
					uri = data.getData();

					InputStream inputStream = null;
					try {
						inputStream = WorldMessage.getInstance().getContentResolver().openInputStream(uri);

						if (inputStream != null) {
							// The source URI's path picks the copy's extension, e.g. a path ending
							// ".png" keeps ".png", and a "/video/" path with no dot gets ".mp4".
							File image = createImageFile(uri.getPath());
							FileOutputStream output = new FileOutputStream(image);
							// A failed copy is logged and deleted, and the message goes without it
							try {
								try {
									// Copies in 4 KB chunks until read returns -1; both streams
									// are closed whether or not the copy succeeds.
									byte[] buffer = new byte[4 * 1024];
									int read;
									
									while ((read = inputStream.read(buffer)) != -1) {
										output.write(buffer, 0, read);
									}
									
									output.flush();
								} finally {
									output.close();
									inputStream.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
								image.delete();
								// break leaves the switch, so the message is still added below,
								// only without content.
								break;
							}
							uri = Uri.fromFile(image);
							message.setImageContent(new ChatMessage.ImageContent(uri.toString()));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				case 3: { // Goto Video
					// The video URI is attached as given, with no copy.
					uri = data.getData();
					message.setVideoContent(new ChatMessage.VideoContent(uri.toString()));
					break;
				}
			}
			
			// Any other request code with an OK result also reaches here and adds the text-only
			// message.
			getChat().addMessage(message);
			this.messagesAdapter.addToStart(message, true);
		}
	}
	
	@Override
	public void onAddAttachments() {
		toggleReveal();
	}
	
	@Override
	public void onBackPressed() {
		// Leaving a chat with no users or no messages deletes it. This replaces ChatActivity's
		// Back handling, so an active selection is not cleared first.
		if (getChat().getUsers().size() == 0 || getChat().getMessages().isEmpty())
			getChat().deleteChat();
		
		CurrentActivity.setChatOpen(false);
		// Always returns to the existing MainActivity, clearing what is above it, instead of popping
		// the back stack. The reused intent still carries the chatId extra.
		startActivity(getIntent().setClass(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chat was not found and the activity is already finishing
		if (getChat() == null)
			return;
		// The layout is set only for a found chat; every view lookup below depends on it.
		setContentView(R.layout.activity_messages);
		
		activity = this;
		
		messagesList = findViewById(R.id.messagesList);
		unreadView = findViewById(R.id.textView_unread);
		
		setupAdapter();
		
		messagesList.setHasFixedSize(true);
		// Keeps up to 20 scrolled-off rows cached for reuse without rebinding.
		messagesList.setItemViewCacheSize(20);
		messagesList.setDrawingCacheEnabled(true);
		messagesList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		
		messagesList.setOnClickListener(new MessagesClickListener(this));
		
		messageInput = findViewById(R.id.input);
		messageInput.setInputListener(this);
		messageInput.setAttachmentsListener(this);
		
		identityView = findViewById(R.id.message_identity);
		
		if (getChat().hasContact()) {
			identityView.setText(new StringBuilder().append(getString(R.string.from)).append(AppUtils.toInternationalNumber(getChat().getIdentity())).append(" (").append(getChat().getContact().getDisplayName()).append(")"));
		} else {
			identityView.setText(new StringBuilder().append(getString(R.string.from)).append(AppUtils.toInternationalNumber(getChat().getIdentity())));
		}
		updateModeIcon();
		
		addUserInput = findViewById(R.id.et_add_user);
		
		// For a chat with users, the field is disabled and lists every user whose phone differs
		// from the identity, comma-separated. With users A and B where B's number matches the
		// identity, it becomes "A, " and then "A" once the trailing separator is cut.
		if (getChat().getUsers().size() > 0) {
			findViewById(R.id.et_add_user).setEnabled(false);
			for (ChatUser chatUser : getChat().getUsers()) {
				if (!chatUser.getFormattedPhone(true).equals(AppUtils.toInternationalNumber(getChat().getIdentity())))
					addUserInput.setText(addUserInput.getText().toString() + chatUser.getName() + ", ");
			}
			
			if (addUserInput.getText().toString().endsWith(", "))
				addUserInput.setText(addUserInput.getText().toString().substring(0, addUserInput.getText().toString().length() - 2));
		}
		
		findViewById(R.id.btn_gallery).setOnClickListener(view -> {
			
			Intent intent;
			// On Android 6 and later the picker is the image gallery; earlier versions use a
			// content chooser of any type. Both ask for image and video MIME types and return with
			// request code 2.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Without the permission it is requested and the tap ends
				// there, so the user has to tap again. From Android 13 it is READ_MEDIA_IMAGES.
				String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{permission}, 0);
					return;
				}
				
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			} else {
				intent = new Intent();
				intent.setType("*/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
			}
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
			
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.select_image)), 2);
		});
		
		findViewById(R.id.btn_goto_camera).setOnClickListener(view -> {
			// The toast shows on every tap; the camera opens only if some app handles the capture
			// intent, and its result returns with code 1.
			Toast.makeText(MessagesActivity.this, "Feature in development", Toast.LENGTH_SHORT).show();
			
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(takePictureIntent, 1);
			}
		});
		
		findViewById(R.id.btn_goto_video).setOnClickListener(view -> {
			Toast.makeText(MessagesActivity.this, "Feature in development", Toast.LENGTH_SHORT).show();
			
			// Same pattern for video, returning with code 3, whose URI is stored as is.
			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(takeVideoIntent, 3);
			}
		});
		
		findViewById(R.id.btn_goto_map).setOnClickListener(view -> {
			Toast.makeText(MessagesActivity.this, "Map messages coming soon", Toast.LENGTH_SHORT).show();
			
			// A map message is built and added directly from the last known location, without
			// going through onActivityResult.
			Location loc = WorldMessage.getInstance().getLocationProvider().getLastLocation();
			// Without a known position there is nothing to send.
			if (loc == null)
				return;
			ChatMessage message = new ChatMessage();
			// MapContent gets the longitude first, then the latitude.
			message.setMapContent(new ChatMessage.MapContent(loc.getLongitude(), loc.getLatitude()));
			message.setText("\uD83D\uDCF7");
			message.setDirection(ChatMessage.Direction.Out);
			message.setReceivedAt(Calendar.getInstance().getTime());
			message.setFromUser(WorldMessage.getInstance().getAccountSession().getAccount().getId());
			message.setRead(true);
			message.setDelivered(true);
			message.setOutgoing(true);
			getChat().addMessage(message);
			this.messagesAdapter.addToStart(message, true);
		});
		
		// Registers this activity with the chat; the XMPP session's messagesListener is also
		// pointed at it below.
		getChat().addListener(this);
		
		if (getChat().isSms()) {
			messageInput.getInputEditText().setHint(getString(R.string.send_as_sms));
		}
		
		WorldMessage.getInstance().getXmppSession().messagesListener = this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat closes the open panel, or otherwise runs onBackPressed; repeats of a
		// held key fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (!revealShown)
				toggleReveal();
			else
				onBackPressed();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so the chat manager calls this activity only between onResume and
		// onPause.
		WorldMessage.getInstance().getChatManager().detachListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		WorldMessage.getInstance().getChatManager().setListener(this);
		
		// Each resume pages in more messages, using the lastMessageDate set in onStart, which runs
		// before onResume.
		loadMoreMessages();
		
		findViewById(R.id.input).requestFocus();
		
		// The panel is looked up here rather than in onCreate, and hidden on each resume.
		this.revealItems = findViewById(R.id.reveal_items);
		this.revealItems.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onSubmit(CharSequence newMessage) {
		View snackbarView = null;
		String str = "";
		
		// Sending needs at least one user; otherwise a snackbar asks to add one and false keeps
		// the text.
		if (getChat().getUsers().size() > 0) {
			// A chat whose first user has this phone string sends the text to the debug settings
			// instead; a successful command closes the screen, and true is returned either way.
			if (getChat().getUsers().get(0).getPhone().equals("*1492#")) {
				if (WorldMessage.getInstance().getDebugSettings().runCommand(newMessage.toString()))
					finish();
					
				return true;
			}
			
			// A chat id of -1 is refused with the bad-chat message.
			if (getChat().getChatId() != -1L) {
				ChatMessage message = new ChatMessage();
				message.setDirection(ChatMessage.Direction.Out);
				message.setText(newMessage.toString());
				message.setReceivedAt(Calendar.getInstance().getTime());
				// Falls back to the session's user id when no account is loaded.
				message.setFromUser(WorldMessage.getInstance().getAccountSession().getAccount() != null ? WorldMessage.getInstance().getAccountSession().getAccount().getId() : WorldMessage.getInstance().getAccountSession().getUserId());
				message.setRead(true);
				message.setDelivered(true);
				message.setOutgoing(true);
				if (getChat().isSms())
					message.markAsSms();
				
				// The message is kept only while connected. Otherwise an error snackbar is shown and
				// the text stays in the input.
				if (WorldMessage.getInstance().getXmppSession().isConnected()) {
					// Adding the message to the chat and then to the list's start shows it at
					// once; returning true lets ChatKit clear the input.
					getChat().addMessage(message);
					this.messagesAdapter.addToStart(message, true);
					return true;
				}
				
				snackbarView = findViewById(R.id.messagesList);
				str = "Error connecting to server";
			} else {
				snackbarView = findViewById(R.id.messagesList);
				str = getString(R.string.bad_chat_message);
			}
		} else {
			snackbarView = findViewById(R.id.messagesList);
			str = getString(R.string.add_user_first);
		}
		
		// Every refused branch ends here with a long snackbar on the message list and returns
		// false.
		Snackbar snackbar = Snackbar.make(snackbarView, str, Snackbar.LENGTH_LONG);
		snackbar.show();
		return false;
	}
}

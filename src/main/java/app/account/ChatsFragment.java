/*
 * Lists the chat manager's dialogs in a ChatKit list and lets the user open or delete them.
 * onCreateView builds the avatar image loader and finds the list view. onResume then builds a
 * fresh adapter from those two and fills it, so the adapter exists only after the first resume.
 * From onAttach until onDetach the fragment is kept in a static field, so other code can reach it
 * through getInstance and call onChatEvent or refresh, which reload every dialog. The fragment
 * also formats the list's dates itself.
 */
package app.account;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import app.chat.model.Chat2;
import app.chat.model.Dialog2;
import app.util.AppUtils;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.MessagesActivity;
import com.talradex.worldmessage.state.WorldMessage;
import com.talradex.worldmessage.ui.AvatarGenerator;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.Date;

public class ChatsFragment extends InteractionFragment implements DateFormatter.Formatter {
    protected ImageLoader imageLoader;
    protected DialogsListAdapter<Dialog2> adapter;
    private DialogsList dialogsList;
    /**
     * Set in onAttach and cleared in onDetach, so getInstance returns null while no fragment is
     * attached.
     */
    private static ChatsFragment instance;

    private View view = null;


    public static ChatsFragment getInstance() {
        return instance;
    }
    public ChatsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of ChatsFragment.
     */
    public static ChatsFragment newInstance() {
        ChatsFragment fragment = new ChatsFragment();
        return fragment;
    }
    /**
     * Runs on every resume and replaces the previous adapter; it needs imageLoader and dialogsList
     * from onCreateView.
     */
    private void setupAdapter() {
        adapter = new DialogsListAdapter<Dialog2>(imageLoader);
        adapter.setItems(WorldMessage.getInstance().getChatManager().getDialogs());
        adapter.setOnDialogClickListener((it) -> {
            // Dialog ids hold the numeric chat id as text, which is parsed back to a long here.
            MessagesActivity.start(getActivity(), Long.parseLong(it.getId()));
            NotificationManager mNotification = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification posted under id 0 once a chat is opened.
            mNotification.cancel(0);
        });

        adapter.setOnDialogLongClickListener((it) -> {
            AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
            popup.setMessage(AppUtils.highlightPrimary(getActivity(), getActivity().getString(R.string.delete_chat_message)));
            popup.setCancelable(true);
            popup.setPositiveButton(getActivity().getString(R.string.delete), (dialogInterface, i) -> {
                WorldMessage.getInstance().getChatManager().findChat(Long.parseLong(it.getId())).deleteChat();
                // Reloads the list so the deleted chat disappears.
                onChatEvent(null);
            });
            popup.setNegativeButton(getActivity().getString(R.string.cancel), (dialogInterface, i) -> {
            });
            popup.show();
        });
        adapter.setDatesFormatter(this);
        dialogsList.setAdapter(adapter);
    }
    /**
     * The chat argument is not used. Any event reloads every dialog from the chat manager.
     */
    public void onChatEvent(Chat2 c) {
        refresh();
    }
    /**
     * Uses the adapter from setupAdapter, so it only works after the first onResume.
     */
    public void refresh() {
        adapter.setItems(WorldMessage.getInstance().getChatManager().getDialogs());
        adapter.notifyDataSetChanged();
    }

    @Override
    public String format(Date date) {
        // Today's dates show the time, yesterday shows the yesterday string, other dates this year
        // show day and month, and anything older shows day, month and year. A null date or any
        // formatting exception yields an empty string.
        if (date != null) {
            try {
                if (DateFormatter.isToday(date)) {
                    return DateFormatter.format(date, DateFormatter.Template.TIME);
                } else if (DateFormatter.isYesterday(date)) {
                    return getString(R.string.date_header_yesterday);
                } else if (DateFormatter.isCurrentYear(date)) {
                    return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
                } else {
                    return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener; attaching to any other context throws.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        ChatsFragment.instance = this;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chats, container, false);

        imageLoader = (imageView, s) -> {
            // A null or empty key, or one starting with 'R', gets a stock icon: the group icon
            // when the key contains "people", otherwise the person icon, which is also Picasso's
            // error fallback.
            if (s == null || s.isEmpty() || s.charAt(0) == 'R' || s.length() == 0) {
                int personIconId = (s == null || !s.contains("people")) ? R.drawable.ic_person_black_48dp : R.drawable.ic_people_black_48dp;
                Picasso.with(getActivity())
                        .load(personIconId)
                        .error(R.drawable.ic_person_black_48dp)
                        .into(imageView);
            } else {
                String[] identifiers = s.split("&");
                imageView.setImageURI(Uri.parse(identifiers[0]));
                if (imageView.getDrawable() == null) {
                    imageView.setImageBitmap(AvatarGenerator.createInitialAvatar(getActivity(), 48.0F, Character.toString(identifiers[1].charAt(0))));
                }
            }
        };
        dialogsList = (DialogsList) view.findViewById(R.id.dialogsList);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Clears the static reference so getInstance stops returning a detached fragment.
        ChatsFragment.instance = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        setupAdapter();
    }
}

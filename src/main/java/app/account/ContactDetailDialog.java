/*
 * Shows one contact full screen: a header coloured by the XMPP session state, a photo or generated
 * avatar, the name, and one row per distinct phone number with its type and formatted text.
 * newInstance puts the contact in the arguments and sets two flags; onCreate reads the contact
 * back, and onCreateView then fills the layout, so the view code relies on that order. In a
 * selectable dialog, tapping a number either starts a chat with the picked numbers or, in result
 * mode, hands the list to the shared app state. An edit button opens the system contact editor.
 */
package app.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.chat.model.Chat2;
import app.chat.model.Contact;
import app.support.PhoneNumbers;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.MessagesActivity;
import com.talradex.worldmessage.state.WorldMessage;
import com.talradex.worldmessage.ui.AvatarGenerator;
import com.talradex.worldmessage.ui.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactDetailDialog extends DialogFragment {

    private Contact contact;
    private View rootView;
    /**
     * Numbers already shown, compared after stripping spaces and hyphens; used to drop duplicates
     * within this dialog.
     */
    private List<String> addedNumbers = new ArrayList<>();
    /**
     * Numbers the user has picked; repeated taps add to this one list.
     */
    List<String> selectedNumbers = new ArrayList<>();
    /**
     * Both flags are set directly by newInstance rather than stored in the arguments, so they stay
     * false in an instance created any other way.
     */
    private Boolean returnResult = false;
    private Boolean selectable = false;

    public static ContactDetailDialog newInstance(Contact contact, Boolean returnResult, Boolean selectable) {
        ContactDetailDialog fragment = new ContactDetailDialog();
        // Put the contact in the Bundle for Dialog
        Bundle args = new Bundle();
        // The contact goes into the arguments as a Serializable; onCreate reads it back under the
        // same key.
        args.putSerializable("contactParm", contact);
        fragment.setArguments(args);
        fragment.returnResult = returnResult;
        fragment.selectable = selectable;
        return fragment;
    }

    private void populateView() {
        // The header uses the offline colour unless the XMPP session reports online.
        int contactPrimaryColor = ContextCompat.getColor(getActivity(), R.color.offline);
        if (WorldMessage.getInstance().getXmppSession().isOnline()) {
            contactPrimaryColor = ContextCompat.getColor(getActivity(), R.color.primary);
        }
        rootView.findViewById(R.id.lay_contact_pic).setBackgroundColor(contactPrimaryColor);

        boolean hasPhoto = false;
        boolean hasPhotoBlob = false;
        Uri photoUri = null;

        // Stays null unless the display photo opened, which tells the branch below which photo
        // source to use.
        FileInputStream input = null;
        // Get photo from system contact
        try {

            // The identity is parsed as a contacts row id; a non-numeric identity throws
            // NumberFormatException, which is caught below as "no photo".
            photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getIdentity())), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            AssetFileDescriptor assetFileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
            input = assetFileDescriptor.createInputStream();
            // Only its presence counts; closing the stream closes the descriptor too.
            input.close();

        } catch (IOException | NumberFormatException ex) {
            WorldMessage.getInstance().getDebugSettings().log("No photo file found for this ID");
        }
        if (input != null) {
            hasPhotoBlob = false;
            hasPhoto = true;


        } else {
            // Fallback: look for a thumbnail blob in the photo directory. This needs a numeric
            // identity.
            if (contact != null && contact.getIdentity().matches("\\d+")) {
                // The regex check above guarantees that parseLong succeeds here.
                photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getIdentity())), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                Cursor cursor = getActivity().getContentResolver().query(
                        photoUri,
                        new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                try {
                    // Only the first row's blob matters; a null blob leaves hasPhoto false, so the
                    // avatar is drawn instead.
                    if (cursor != null && cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            hasPhotoBlob = true;
                            hasPhoto = true;
                        }
                    }
                } finally {
                    // Closed in finally so that an exception while reading does not leave the
                    // cursor open.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_contact_pic);
        imageView.setAdjustViewBounds(true);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        // A display photo is center-cropped to fill the view; a thumbnail blob is scaled to fit
        // and cut to a circle. Both load from photoUri, which points at whichever source was
        // found. With neither, a coloured avatar is drawn from the name, sized to the measured
        // view width or, before layout, the screen width.
        if (hasPhoto) {
            if (hasPhotoBlob) {
                Picasso.with(getActivity())
                        .load(photoUri)
                        .fit()
                        .centerInside()
                        .transform(new CircleTransformation())
                        .into(imageView);

            } else {
                Picasso.with(getActivity())
                        .load(photoUri)
                        .fit()
                        .centerCrop()
                        .into(imageView);
            }

        } else {
            // determine maximum photo size, based on target image view width
            imageView.setImageBitmap(AvatarGenerator.createColoredAvatar(
                    getActivity(),
                    imageView.getMeasuredWidth() > 0 ? imageView.getMeasuredWidth() : metrics.widthPixels,
                    contact.getDisplayName(),
                    contactPrimaryColor
            ));
        }


        final TextView contactNameTV = (TextView) rootView.findViewById(R.id.tv_contact_name);
        contactNameTV.setText(contact.getDisplayName());

        LinearLayout numberList = (LinearLayout) rootView.findViewById(R.id.ll_contact_numbers);

        // Each group entry may be "number:type". For example, "555 12-34:mobile" becomes the
        // number "5551234" with type "mobile"; an entry without ":" gets an empty type.
        for (String num : contact.getGroups()) {
            View contactView = getActivity().getLayoutInflater().inflate(R.layout.contact_item, null);
            contactView.findViewById(R.id.rounded_profile).setVisibility(View.GONE);

            String type = "";
            if (num.contains(":")) {
                String[] split = num.split(":");
                num = split[0];
                type = split[1];
            }
            num = num.replace(" ", "");
            num = num.replace("-", "");
            // Compared after stripping, so "555 1234" and "555-1234" count as the same number.
            if (addedNumbers.contains(num)){
                continue; // If duplicate number, move to the next one.
            }
            addedNumbers.add(num);

            // The shared formatter keeps state between digits, so it is cleared for each number.
            // Each character is fed in turn, and only the last result is kept as the displayed
            // text.
            WorldMessage.getInstance().getSimCountryFormatter().clear();
            String country = "";

            char[] charArray = num.toCharArray();
            for (char c : charArray) {
                country = WorldMessage.getInstance().getSimCountryFormatter().inputDigit(c);
            }

            final TextView numView = (TextView) contactView.findViewById(R.id.textView);
            // The type goes in the title view and the formatted number in the subtitle; the click
            // handler reads the number back from the subtitle.
            numView.setText(type);
            numView.setTextAppearance(getActivity(), R.style.ContactDetailNumberType);

            final TextView countryView = (TextView) contactView.findViewById(R.id.subtitleView);
            countryView.setText(country);
            countryView.setVisibility(View.VISIBLE);
            countryView.setTextAppearance(getActivity(), R.style.ContactDetailNumber);
            numberList.addView(contactView);

            contactView.setOnClickListener(view -> {
                // Taps are ignored unless the dialog was created as selectable.
                if (selectable) {

                    TextView numberView = (TextView) view.findViewById(R.id.subtitleView);
                    String selectedNumber = numberView.getText().toString();
                    // The formatted text from the subtitle, not the raw number, is what gets
                    // checked and stored.
                    if (PhoneNumbers.isAllowedNumber(selectedNumber)) {

                        if (!selectedNumbers.contains(selectedNumber))
                            selectedNumbers.add(selectedNumber);

                        if (!returnResult) {
                            Chat2 c = new Chat2(selectedNumbers);
                            MessagesActivity.start(getActivity(), c.getChatId());
                        } else {
                            // In result mode the picked numbers are stored in the app-wide
                            // itemList, and the activity's onContentChanged is called instead of
                            // opening a chat.
                            WorldMessage.getInstance().itemList = selectedNumbers;
                            getActivity().onContentChanged();
                        }
                        dismiss();

                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_number, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // separator after each number
            View view = getActivity().getLayoutInflater().inflate(R.layout.contact_list_seperator, null);
            numberList.addView(view);
        }
    }

    private void bindEditButton() {
        // With no contact or an empty identity the edit button is made invisible, which keeps its
        // space in the layout.
        if (contact == null || contact.getIdentity().equals("")) {
            rootView.findViewById(R.id.btn_edit_contact).setVisibility(View.INVISIBLE);
            return;
        }
        rootView.findViewById(R.id.btn_edit_contact).setOnClickListener(view -> {

            Intent intentEdit = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
            // Opens the system editor for that contacts row, so the identity is parsed as a
            // numeric id.
            intentEdit.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getIdentity())));

            startActivity(intentEdit);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the Bundle and pass it through to the Fragment
        if (getArguments() != null) {
            if (getArguments().containsKey("contactParm")) {
                contact = (Contact) getArguments().getSerializable("contactParm");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a titleless dialog with a white background that fills the screen.
        RelativeLayout mRootView = new RelativeLayout(getActivity());
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mRootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is filled right after inflating, so the contact read in onCreate must already
        // be set.
        rootView = inflater.inflate(R.layout.fragment_contact_detail, container);
        populateView();
        // Bind Edit Contact button
        bindEditButton();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}

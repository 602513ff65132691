/*
 * Feeds a RecyclerView of contacts from a contacts-provider Cursor, optionally preceded by one
 * extra row that shows the typed prefix. When the prefix is longer than two characters, position 0
 * is that prefix entry and every cursor row moves down by one, an offset that getItemCount,
 * onBindViewHolder and getSectionName all apply. Each cursor row is turned into a Contact by
 * buildContact, which reuses objects from the shared contact cache. The fast-scroll bubble takes
 * its letter from getSectionIndex over the same cursor, and setFilter's text is passed to every
 * holder at bind time.
 */
package contact.list;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.account.ContactStyles;
import app.chat.model.Contact;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;
import com.talradex.worldmessage.ui.ContactViewHolder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private Context context = null;
    private Cursor cursor;
    /**
     * Column indexes are resolved once in the constructor; they stay 0 when the cursor is null.
     */
    private int displayNameIndex;
    private int idIndex;
    private String filter;

    /**
     * Passed to each holder; for newly cached contacts it also copies LAST_TIME_CONTACTED into the
     * primary address.
     */
    private boolean showLastContacted = false;

    private String prefix;

    /**
     * Contacts are kept in getContactCache() by lookup key and reused across binds. Only jid and
     * mediaKey are refreshed each time.
     */
    private Contact buildContact(int position) {
        cursor.moveToPosition(position);
        String displayName = cursor.getString(displayNameIndex);
        long contactId = cursor.getLong(idIndex);
        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

        Contact contact = WorldMessage.getInstance().getContactCache().get(lookupKey);

        if (contact == null) {
            contact = new Contact(Long.toString(contactId), displayName);
            contact.setAvatarUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            // The lookup key that keys the cache is also stored through setName.
            contact.setName(lookupKey);
            contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

            // getColumnIndex gives -1 for an absent column, so this branch runs only for cursors
            // that carry the phone NUMBER column; there an empty display name falls back to the
            // number.
            if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) > 0) {
                if (contact.getDisplayName().isEmpty()) {

                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
            }

            if (showLastContacted) {
                contact.setPrimaryAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED)));
            }

            WorldMessage.getInstance().getContactCache().put(lookupKey, contact);
        }

        // jid and mediaKey are reset from the current row on every call, because phone rows of one
        // contact share its lookup key and so share the same cached Contact. Without a number
        // column the jid is cleared.
        if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) > 0) {
            contact.setJid(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

            contact.setMediaKey(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2)));
        } else {
            contact.setJid("");
        }

        return contact;
    }


    private boolean hasPrefix(){
        // Only the length decides: "ab" gives no prefix row, while "abc" gives one.
        return this.prefix != null && !this.prefix.isEmpty() && this.prefix.length() > 2;
    }

    @Override
    public String getSectionName(int position) {
        // Removes the prefix row's offset. At position 0 with a prefix, -1 reaches
        // getSectionIndex, which returns 0, so the prefix row shows "A".
        return (String) getSections()[getSectionIndex(hasPrefix() ? position - 1 : position)];
    }

    public void reset() {
    }


    @Override
    public int getItemCount() {
        // 10 cursor rows with prefix "abc" give 11 items; no cursor counts as no rows.
        return (cursor == null ? 0 : cursor.getCount()) + (hasPrefix() ? 1 : 0);
    }

    @Override
    public void onViewDetachedFromWindow(ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        ContactViewHolder viewHolder = new ContactViewHolder(itemView, this.clickListener, this.callback, ContactStyles.highlightSpan, showLastContacted, this.context);
        return viewHolder;
    }

    private ContactViewHolder.ItemActionListener callback = null;

    public ContactsAdapter(Context context, String prefix, Cursor cursor, ContactViewHolder.CheckBoxClickListener contactsListener, ContactViewHolder.ItemActionListener callback) {
        this(context, prefix, cursor, contactsListener, callback, false);
    }

    public ContactsAdapter(Context context, String prefix, Cursor cursor, ContactViewHolder.CheckBoxClickListener contactsListener, ContactViewHolder.ItemActionListener callback, boolean showLastContacted) {
        this.cursor = cursor;
        this.context = context;
        // With a null cursor, the listeners and showLastContacted stay unset, and only a prefix
        // row can appear.
        if (this.cursor != null) {
            this.displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            // Phone rows hold the contact's id in CONTACT_ID; their _ID is the data row's id.
            this.idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            // Cursors over the contacts table have no CONTACT_ID column, so _ID is used for them.
            if (this.idIndex < 0) this.idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);

            this.clickListener = contactsListener;
            this.callback = callback;
            this.showLastContacted = showLastContacted;
        }
        this.prefix = prefix;
    }

    private ContactViewHolder.CheckBoxClickListener clickListener;

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {

        Contact contact;
        boolean isPrefix = false;

        if (hasPrefix()){
            // The prefix row is a fresh, uncached Contact whose name, display name and jid are all
            // the prefix; isPrefix tells the holder which row it is.
            isPrefix = position == 0;
            if (isPrefix) {
                contact = new Contact("", prefix);
                contact.setName(this.prefix);
                contact.setDisplayName(prefix);
                contact.setJid(prefix);
                contact.clearDirty();
            }
            else {
                contact = buildContact(position - 1);
            }
        }
        else {
            contact = buildContact(position);
        }

        holder.setFilterText(filter);
        holder.bind(contact, position, isPrefix);
    }

    public void setFilter(String filterText) {
        // Null and empty text both become null before reaching the holders.
        this.filter = filterText == null || filterText.isEmpty() ? null : filterText;
    }

    public Object[] getSections() {
        // Letters take indexes 0 to 25, "*" takes 26 and "#" takes 27, matching the values
        // getSectionIndex returns.
        return new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "*", "#"};
    }

    /**
     * Positions past the end clamp to the last row, and an empty cursor gives 0. "bob" maps to 1
     * ("B"), "7up" to 27 ("#"), and a name starting with É or an empty name to 26 ("*"). Moving
     * the shared cursor here does not disturb binding, because buildContact repositions it before
     * each read.
     */
    public int getSectionIndex(int i) {
        if (i >= this.cursor.getCount()) {
            i = this.cursor.getCount() - 1;
        }
        if (i < 0) {
            return 0;
        }
        this.cursor.moveToPosition(i);
        String name = this.cursor.getString(this.displayNameIndex);
        if (name == null || name.isEmpty()) {
            return 26;
        }
        char firstChar = name.toLowerCase().charAt(0);
        char upperChar = Character.toUpperCase(firstChar);
        if ('A' <= upperChar && upperChar <= 'Z') {
            return upperChar - 'A';
        }
        // isDigit also accepts non-ASCII digits, so names starting with those land in "#" as well.
        if (Character.isDigit(upperChar)) {
            return 27;
        }
        return 26;
    }
}

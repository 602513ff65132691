/*
 * Static helpers over the contacts provider. Each runs one query filtered by a contact id passed
 * as a selection argument, walks the cursor and closes it in a finally block, so the cursor is
 * released even if reading a row throws. A null cursor from the resolver gives an empty list or
 * null instead of an error.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a device contact's phone entries and display name from the contacts provider.
 */
public class ContactLookup {

    /**
     * The contact's phone entries as "number:type", e.g. "+1 555-0100:Mobile" (the number as
     * stored, the type's localized label). Empty when the contact has no number.
     */
    public static List<String> lookupPhoneNumbers(Context context, String contactId, ContentResolver resolver) {
        List<String> numbers = new ArrayList<>();
        Cursor cursor = resolver.query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    // getTypeLabel uses the LABEL column only for the custom type; every other
                    // type maps to the platform's localized label.
                    CharSequence type = Phone.getTypeLabel(context.getResources(), cursor.getInt(1), cursor.getString(2));
                    numbers.add(number + ":" + type);
                }
            } finally {
                cursor.close();
            }
        }
        return numbers;
    }

    /**
     * The contact's display name, or null when there is no such contact.
     */
    public static String lookupDisplayName(ContentResolver resolver, String contactId) {
        String name = null;
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            try {
                // Only the first row is read, since _ID matches at most one contact.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }
}

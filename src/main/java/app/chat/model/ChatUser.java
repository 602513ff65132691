/*
 * Represents one participant of a chat for the ChatKit user interface, built from a phone and an
 * alias. Names are refined from three sources: the local chatusrs and usralias tables, the
 * device's contacts (display name and photo uri), and a CheckIdentitiesRequest whose match marks
 * the chat as SMS-capable. Several getters are not plain reads. getPhone, getDisplayName and
 * getQualifiedAlias query usralias on every call and may replace phone and alias, and getAvatar
 * and getName may query contacts. saveToDatabase writes the resolved values back to chatusrs.
 */
package app.chat.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import app.device.api.CheckIdentitiesRequest;
import api.response.CheckIdentitiesResponse;
import app.util.AppUtils;

import com.google.common.base.Strings;
import com.talradex.worldmessage.state.WorldMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.ArrayList;
import java.util.List;

public class ChatUser implements IUser  {
    private long chatId;
    private String displayName;
    private String phone;
    private String alias;
    private String avatarUrl;
    /**
     * Keeps its default 0 in this class, so loadFromDatabase looks up the row with _id 0.
     */
    private long rowId;
    /**
     * Holds the xppd column; getQualifiedPhone fills it with the account domain when it is empty.
     */
    private String extraData;
    private boolean loaded = false;

    /**
     * Treats the alias as the phone too, asks the server about that number and loads the avatar;
     * no database row is read.
     */
    public ChatUser(long chatId, String alias){
        this.chatId = chatId;
        this.alias = alias;
        this.phone = alias;
        lookupContact();
        loadAvatar();
    }

    /**
     * Tries the chatusrs row first and reaches handleContacts only when no row loads, then looks
     * up the avatar from contacts.
     */
    public ChatUser(long chatId, String phone, String alias){
        this.chatId = chatId;
        this.phone = phone;
        this.alias = alias;

        if(!loadFromDatabase(false)) {
            List<String> ids = new ArrayList<>();
            ids.add(this.alias);
            handleContacts(ids, phone);
        }

        loadAvatar();
    }

    /**
     * Returns the _id of the first chatusrs row matching all three values exactly, or -1 when none
     * matches or the query fails. Values are compared as given, so callers pass the normalized
     * forms that saveToDatabase stores.
     */
    private long findChatUserId(long chid, String phone, String alias) {
        long rc = -1;
        Cursor ret  = null;

        try {
            ret = WorldMessage.getInstance().getLocalDatabase().query("select * from chatusrs where chid = " + chid + " and phone = " + DatabaseUtils.sqlEscapeString(phone) + " and alias = " + DatabaseUtils.sqlEscapeString(alias));
            if (ret.moveToFirst() && !ret.isAfterLast()) {
                rc = ret.getLong(ret.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            WorldMessage.getInstance().getDebugSettings().logError("Error reading chat users. Error: " + e.getMessage(), e);
        } finally {
            if (ret != null) {
                ret.close();
            }
        }

        return rc;
    }

    /**
     * With checkOnly false, a found row overwrites chatId, phone, alias and extraData. Returns
     * true only when the row exists; errors are logged and give false.
     */
    private boolean loadFromDatabase(boolean checkOnly) {
        boolean rc = false;

        if(rowId > -1) {
            Cursor ret = null;

            try {
                ret = WorldMessage.getInstance().getLocalDatabase().query("select * from chatusrs where _id = " + this.rowId);

                if (ret.moveToFirst() && !ret.isAfterLast()) {
                    if (!checkOnly) {
                        this.chatId = ret.getLong(ret.getColumnIndex("chid"));
                        this.phone = ret.getString(ret.getColumnIndex("phone"));
                        this.alias = ret.getString(ret.getColumnIndex("alias"));
                        this.extraData = ret.getString(ret.getColumnIndex("xppd"));
                    }

                    rc = true;
                }
            } catch (Exception e) {
                WorldMessage.getInstance().getDebugSettings().logError("Error reading chat users. Error: " + e.getMessage(), e);
            } finally {
                if (ret != null) {
                    ret.close();
                }
            }
        }

        return rc;
    }

    /**
     * Looks up a usralias row whose alias equals the current phone. Example: phone "nick" and a
     * row with alias "nick" and phone "123" leave phone "123" and alias "nick". A row whose phone
     * and alias are equal changes nothing. Returns true whenever a row is found, changed or not,
     * and a null phone throws before the query.
     */
    private boolean resolveAlias(){
        boolean rc = false;

        if(!phone.isEmpty()) {
            Cursor ret  = null;
            try {
                ret = WorldMessage.getInstance().getLocalDatabase().query("select * from usralias where alias = " + DatabaseUtils.sqlEscapeString(phone));

                if(ret.moveToFirst()) {
                    if (!ret.isAfterLast()) {
                        String rowPhone = ret.getString(ret.getColumnIndex("phone"));
                        String rowAlias = ret.getString(ret.getColumnIndex("alias"));
                        if(!rowPhone.equals(rowAlias)){
                            phone = rowPhone;
                            alias = rowAlias;
                            extraData = ret.getString(ret.getColumnIndex("xppd"));
                        }
                    }
                    rc = true;
                }
            } catch (Exception e) {
                WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: " + e.getMessage(), e);
            } finally {
                if (ret != null) {
                    ret.close();
                }
            }
        }

        return rc;
    }

    private void loadAvatar() {
        if(displayName == null || displayName.isEmpty() || avatarUrl == null || avatarUrl.isEmpty()) {
            try {
                String id = queryContactId();
                if (!Strings.isNullOrEmpty(id)) {
                    Uri uri = getContactPhotoUri(Long.parseLong(id));
                    if (uri != null && !Strings.isNullOrEmpty(uri.toString())) {
                        avatarUrl = uri.toString() + "&" + displayName;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the contact's photo directory uri only if the contact has a Data row of the photo
     * MIME type; a null cursor, no rows or a query error give null.
     */
    public Uri getContactPhotoUri(long contactId) {
        ContentResolver cr = WorldMessage.getInstance().getContentResolver();

        try {
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "

                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cursor == null) {
                return null;
            }

            boolean hasData = cursor.moveToFirst();
            // Only the presence of a row matters, so the cursor is closed before the uri is built.
            cursor.close();
            if (!hasData) {
                return null;
            }
        } catch (Exception throwable) {
            throwable.printStackTrace();
            return null;
        }

        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }



    /**
     * Resolves the alias first, then uses the alias, or the phone when the alias is null or empty.
     * With isContactLookup true, a non-empty result is converted to international format; if the
     * conversion throws, the raw value is kept.
     */
    public String getDisplayName(boolean isContactLookup){

        resolveAlias();

        String out = (alias != null && !alias.isEmpty()) ? alias : phone;

        if(isContactLookup) {
            if (!out.isEmpty()) {
                try {
                    out = AppUtils.toInternationalNumber(out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return out;
    }

    /**
     * Sends only this user's phone; the reply matters only on Success, when it is exactly a
     * CheckIdentitiesResponse (not a subclass) that lists this phone.
     */
    public void lookupContact()  {

            List<String> ids = new ArrayList<>();
            ids.add(phone);

                new CheckIdentitiesRequest(ids, (code, resp) -> {
                    switch (code) {
                        case Success: {
                            if(resp.getClass().equals(CheckIdentitiesResponse.class)){
                                CheckIdentitiesResponse identities = (CheckIdentitiesResponse) resp;
                                if (identities.containsIdentifier(phone)) {
                                    // flag this chat as sms enabled
                                    WorldMessage.getInstance().getChatManager().findChat(chatId).setSms(true);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                });
    }

    public void handleContacts(List<String> identifiers, String phone) {
        // currently does nothing
    }



    /**
     * Looks up the system contact matching this user's number.
     *
     * @return the contact id, or an empty string if none matches; the contact's display name is stored.
     */
    public String queryContactId() {
        String id = "";
        // The filter uses getDisplayName(false), which may be the alias rather than a number. If
        // several contacts match, the loop leaves the last row's id and name; with no match, id
        // stays empty and displayName is unchanged.
        Uri filterUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(getDisplayName(false)));
        String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };
        Cursor cursor = WorldMessage.getInstance().getContentResolver().query(filterUri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
                this.displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return id;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getChatId() {
        return chatId;
    }

    public String getPhone(){
        resolveAlias();
        return this.phone;
    }

    /**
     * The phone number, converted to international format when international is true.
     */
    public String getFormattedPhone(boolean international) {
        return international ? AppUtils.toInternationalNumber(getPhone()) : getPhone();
    }

    public String getQualifiedPhone(){
        // extraData is filled here, but the result is always the resolved phone, "@" and the
        // current account domain, whatever extraData holds.
        if(extraData == null || extraData.isEmpty()){
            extraData = WorldMessage.getInstance().getPersonalAccount().getDomain();
        }
         return getPhone() + "@" + WorldMessage.getInstance().getPersonalAccount().getDomain();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (!(obj instanceof ChatUser)) {
            return false;
        } else {
            ChatUser user = (ChatUser) obj;
            // Users are equal when getName matches, which can query usralias and contacts for both
            // objects; chatId and phone are not compared.
            if(user.getName().equals(this.getName())){
                return true;
            }
            return false;
        }
    }

    public String getQualifiedAlias(){
        resolveAlias();
        // Falls back to the phone only when alias is null; an empty alias gives just "@" and the
        // domain.
        return (alias == null ? getPhone() : alias) + "@" + WorldMessage.getInstance().getPersonalAccount().getDomain();
    }

    public boolean isLoaded(){
        return loaded;
    }

    /*
    * Interface Impl
    * */

    @Override
    public String getAvatar() {
        // A missing avatar triggers another contact lookup on each call, and the result can still
        // be null.
        if(avatarUrl == null || avatarUrl.isEmpty()) {
            loadAvatar();
        }
        return avatarUrl;
    }

    @Override
    public String getId() {
        // The local account's own phone gets "0" and every other user gets "1", so all remote
        // participants share one id.
        return WorldMessage.getInstance().getPersonalAccount().getOwnPhone().equals(getPhone()) ? "0" : "1";
    }

    @Override
    public String getName() {
        // A contact name found by queryContactId comes first; otherwise the alias or phone is
        // used, in international format.
        if(displayName != null && !displayName.isEmpty()){
            return displayName;
        }
        return getDisplayName(true);
    }

    /**
     * This upserts the row keyed by chid and the normalized phone and alias. Write errors are
     * discarded.
     */
    public void saveToDatabase() {
        final ContentValues values = new ContentValues();

        // The alias column holds the normalized getDisplayName(false), which is the phone when the
        // alias is empty. The same normalized values key the lookup below, so an unchanged user
        // updates its row instead of adding another.
        values.put("chid", chatId);
        values.put("phone", AppUtils.normalizeNumber(getPhone()));
        values.put("alias", AppUtils.normalizeNumber(getDisplayName(false)));
        values.put("xppd", extraData);

        long id = findChatUserId(chatId, values.getAsString("phone"), values.getAsString("alias"));

        try {
            if(id >= 0){
                WorldMessage.getInstance().getLocalDatabase().getWritableDatabase().update("chatusrs", values, "_id = ?", new String[]{ ""+ id });
            } else {
                WorldMessage.getInstance().getLocalDatabase().getWritableDatabase().insert("chatusrs", null, values);

            }
        }
        catch(Exception e){
        }
    }
}

/*
 * Holds the details of one contact, identified by an identity string. The constructor uses the
 * alias as the display name. loadDetails replaces it and the group list with results from
 * ContactLookup and marks the contact loaded. The class is Serializable, but the avatar URI is
 * transient and comes back null after deserialization.
 */
package app.chat.model;

import android.content.ContentResolver;
import android.net.Uri;

import app.support.ContactLookup;

import com.talradex.worldmessage.state.WorldMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a contact from an identity string.
 */
public class Contact implements Serializable {

    public Contact(String identity, String alias) {
        this.identity = identity;
        this.displayName = alias;
        this.avatarUri = null;
    }

    private String identity;
    private String displayName;
    private String name;
    private List<String> groups;
    private String note = "";
    private String statusText = "";
    private String primaryAddress = "";
    private boolean loaded = false;
    private boolean dirty;
    private String jid = "";
    private String mediaKey = "";

    /**
     * Transient, so it is not serialized and must be set again after the contact is restored.
     */
    private transient Uri avatarUri;

    public String getIdentity(){
        return identity;
    }

    public void loadDetails(ContentResolver resolver){

        if(resolver == null){
            // A null resolver falls back to the application's own content resolver.
            resolver = WorldMessage.getInstance().getContentResolver();
        }

        groups = ContactLookup.lookupPhoneNumbers(WorldMessage.getInstance(), identity, resolver);
        // Overwrites the alias given to the constructor with the name the lookup returns.
        displayName = ContactLookup.lookupDisplayName(resolver, identity);
        loaded = true;
    }

    public void setAvatarUri(Uri avatarUri) {
        this.avatarUri = avatarUri;
    }

    public void setPrimaryAddress(String primaryAddress) {
        this.primaryAddress = primaryAddress;
    }

    public String getPrimaryAddress() {
        return this.primaryAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public List<String> getGroups() {
        // Created lazily, so callers never get null even before loadDetails has run.
        if (groups == null) {
            groups = new ArrayList<String>();
        }
        return groups;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    public Uri getAvatarUri() {
        return this.avatarUri;
    }

    public String getJid() {
        return this.jid;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void clearDirty() {
        dirty = false;
    }
}

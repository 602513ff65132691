/*
 * Caches the account's own numbers as a map of NumberEntry objects written to a private file.
 * Reads load the map lazily from the file. A file that fails to read is replaced and rebuilt from
 * the app's identities. refreshFromServer replaces the whole map with one entry per identity, plus
 * the personal number under the "mobile_number" key. The reading methods are synchronized on the
 * store, but refreshFromServer is not.
 */
package app.chat.model;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.Identity;
import app.support.MapSerializer;
import app.support.Preferences;

import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NumberStore {

    private Map<String, NumberEntry> entries;
    private final File storageFile;
    private SimpleDateFormat dateFormat;
    private SharedPreferences prefs;

    public NumberStore(Context context) {

        storageFile = new File(context.getDir("data", Context.MODE_PRIVATE), "numbers");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        prefs = context.getSharedPreferences("wallpaper101", Context.MODE_PRIVATE);
    }

    private NumberStoreCallback listener = null;

    /**
     * Reads the file only while the map is null; after that it just checks the cached map.
     */
    private void loadEntries() {
        boolean save = false;
        try {
            if (entries == null) {
                entries = MapSerializer.readMap(storageFile);
            }

            // A missing or empty file gives an empty map rather than null.
            if (entries == null) entries = new HashMap<>();
            for (Iterator<Map.Entry<String, NumberEntry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, NumberEntry> entry = it.next();
                // Entries stored without a kind are treated as personal, and the map is written
                // back once if any changed.
                if (entry.getValue().kind == null) {
                    entry.getValue().kind = Consts.AccountType.Personal;
                    save = true;
                }
            }

            if (save) saveEntries();
        } catch (Exception e) {
            // On any read failure the file is replaced by an empty one, the stored personal number
            // is written back, and the map is rebuilt. The callback then calls loadEntries again,
            // which finds the rebuilt map in memory.
            storageFile.delete();
            try {
                storageFile.createNewFile();

                // If a personal number was already stored, set it immediately.
                if (!WorldMessage.getInstance().getPreferences().readString(Consts.AccountType.Personal.name() + "urn", "").isEmpty()) {
                    savePersonalNumber(WorldMessage.getInstance().getPreferences().readString(Consts.AccountType.Personal.name() + "urn", ""));
                }

                refreshFromServer(() -> loadEntries());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    private void saveEntries() {
        MapSerializer.writeMap(entries, storageFile);
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onNumbersChanged();
        }
    }

    public void setListener(NumberStoreCallback listener) {
        this.listener = listener;
    }

    public synchronized void removeEntry(String key) {
        loadEntries();
        entries.remove(key);
        saveEntries();
    }

    public boolean refreshFromServer(Runnable callback) {
        // Replaces the map wholesale, so entries not backed by a current identity disappear.
        entries = new HashMap<>();

        for (Identity identity : WorldMessage.getInstance().getAllEntries()) {

            NumberEntry entry = new NumberEntry();
            entry.address = identity.getShortIdentifier();
            entry.kind = identity.isBusiness() ? Consts.AccountType.Business : Consts.AccountType.Personal;
            entry.alias = "";
            // The identity's renewal fee becomes the sort weight.
            entry.sortWeight = identity.getCost().getRenewalFee();
            entry.active = identity.isSmsEnabled();
            entries.put(entry.address, entry);
        }

        // Re-adds the personal number under "mobile_number" and saves the file, even when the
        // stored number is an empty string.
        savePersonalNumber(WorldMessage.getInstance().getPreferences().readString(Consts.AccountType.Personal.name() + "urn", ""));
        // Nothing shown sets this true, so isSynced reports false after any refresh.
        synced = false;
        // Errors from the listener or callback are swallowed, and the method always returns true.
        try {
            if (listener != null) {
                listener.onNumbersChanged();
            }
            if (callback != null) {
                callback.run();
            }
        } catch (Exception err) {
        }
        return true;
    }

    /**
     * Both update and sync only run refreshFromServer.
     */
    public boolean update(Runnable callback) {
        return refreshFromServer(callback);
    }

    public boolean sync(Runnable callback) {
        return refreshFromServer(callback);
    }

    public synchronized List<NumberEntry> getBusinessNumbers() {
        loadEntries();
        List<NumberEntry> addresses = new ArrayList<>();
        for (Map.Entry<String, NumberEntry> one : entries.entrySet()) {
            // Addresses containing "@" are left out, as in getAllNumbers.
            if (!one.getValue().address.contains("@") && one.getValue().kind.equals(Consts.AccountType.Business)) {
                if (one.getKey().equals("mobile_number")) {
                    addresses.add(0, one.getValue());
                } else {
                    addresses.add(one.getValue());
                }
            }
        }
        return addresses;
    }

    public synchronized void savePersonalNumber(String urn) {
        // Loads only when no map is cached, so a later refresh is not undone.
        if (entries == null) {
            loadEntries();
        }

        // The preference is written first, so the recovery path in loadEntries can restore this
        // number.
        WorldMessage.getInstance().getPreferences().putString(Consts.AccountType.Personal.name() + "urn", urn, Preferences.CommitMode.Apply);
        NumberEntry entry = new NumberEntry();
        entry.address = urn;
        entry.kind = Consts.AccountType.Personal;
        entries.put("mobile_number", entry);

        saveEntries();

    }

    public synchronized List<NumberEntry> getAllNumbers() {
        loadEntries();
        List<NumberEntry> addresses = new ArrayList<>();
        for (Map.Entry<String, NumberEntry> one : entries.entrySet()) {
            if (!one.getValue().address.contains("@")) {
                // The "mobile_number" entry is moved to the front, so the personal number always
                // comes first, followed by the others in map order.
                if (one.getKey().equals("mobile_number")) {
                    addresses.add(0, one.getValue());
                } else {
                    addresses.add(one.getValue());
                }
            }
        }
        return addresses;
    }

    private boolean synced;

    public boolean isSynced() {
        return synced;
    }

    public void refresh() {
        refreshFromServer(null);
    }

    public static class NumberEntry implements Serializable {
        public String address;
        public double sortWeight;
        public String alias;
        public Consts.AccountType kind;
        public boolean active = true;
    }

    public interface NumberStoreCallback {
        void onNumbersChanged();
    }
}

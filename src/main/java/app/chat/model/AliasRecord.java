/*
 * Stores a mapping between a phone number and an alias in the usralias table. The JSON constructor
 * copies identity and primary_identity and saves at once. save first calls loadFromDatabase with
 * identOnly set, which only learns the row id. It then updates that row or inserts a new one, so
 * repeated saves of the same phone number reuse the row instead of duplicating it.
 */
package app.chat.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.talradex.worldmessage.state.WorldMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AliasRecord {

    private String phone = "";
    private String alias = "";
    private String extraInfo = "";
    /**
     * -1 means no database row is known yet.
     */
    private long rowId = -1;

    public AliasRecord(String phone, String alias) {
        this.phone = phone;
        this.alias = alias;
    }

    public AliasRecord(JSONObject json) {

        // A missing key throws and is swallowed. Without identity nothing is set or saved, and
        // without primary_identity the alias is set but never saved.
        try {
            setAlias(json.getString("identity"));
            setPhone(json.getString("primary_identity"));
            save();
        } catch (JSONException err) {
        }
    }

    private void setRowId(long rowId) {
        this.rowId = rowId;
    }

    private void setAlias(String alias) {
        this.alias = alias;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAlias() {
        return alias;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Loads an alias database record by either
     * row identifier, if set, or phone number.
     *
     * @param identOnly True means only the identifier is loaded and the details
     *                  are not.
     * @return True means the record was found and loaded, false otherwise.
     */
    public boolean loadFromDatabase(boolean identOnly) {

        boolean result = false;
        Cursor cursor = null;

        // With neither a row id nor a phone number, no query runs and false is returned.
        if (rowId > -1 || !getPhone().isEmpty()) {

            try {
                if (rowId > -1) {
                    cursor = WorldMessage.getInstance().getLocalDatabase()
                            .query("select * from usralias where _id = "
                                    + rowId);
                } else {
                    // The phone value is matched against both the phone and alias columns, escaped
                    // as SQL string literals.
                    cursor = WorldMessage.getInstance().getLocalDatabase()
                            .query("select * from usralias where phone = "
                                    + DatabaseUtils.sqlEscapeString(getPhone()) + " or alias = " + DatabaseUtils.sqlEscapeString(getPhone()));
                }


                if (cursor.moveToFirst()) {

                    // Only the first matching row is used.
                    if (!cursor.isAfterLast()) {
                        setRowId(cursor.getLong(cursor.getColumnIndex("_id")));

                        if (!identOnly) {
                            setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                            setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                            setExtraInfo(cursor.getString(cursor.getColumnIndex("xppd")));
                        }
                        result = true;
                    }
                }
            } catch (Exception err) {
                WorldMessage.getInstance().getDebugSettings().logError("Error reading messages. Error: "+err.getMessage(), err);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    public String getPhone() {
        return phone;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void save() {

        ContentValues values = new ContentValues();
        values.put("phone", getPhone());
        values.put("alias", getAlias());
        values.put("xppd", getExtraInfo());

        // identOnly is true so the values about to be written are not overwritten by the stored
        // row.
        boolean loaded = loadFromDatabase(true);

        try {
            if (loaded) {
                WorldMessage.getInstance().getLocalDatabase()
                        .getDatabase().update("usralias",
                                values, "_id = ?", new String[]{rowId + ""});
            } else {
                // The new row id is kept so that later saves update this row.
                setRowId(
                        WorldMessage.getInstance().getLocalDatabase().getDatabase()
                                .insert("usralias", null, values));
            }
        } catch (Exception err){}
    }
}

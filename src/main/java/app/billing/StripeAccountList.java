/*
 * Holds an in-memory list of StripeAccount objects built from every row of the local st_acc table,
 * read at construction and again on each refresh. loadAccounts swaps in a new list before reading,
 * so a failed read logs the error and leaves only the accounts read before it. getAccounts and
 * getItems return the current list.
 */
package app.billing;

import android.database.Cursor;

import com.talradex.worldmessage.state.WorldMessage;

import java.util.ArrayList;
import java.util.List;

public class StripeAccountList {

    List<StripeAccount> accounts = null;

    public StripeAccountList() {
        loadAccounts();
    }

    public List<StripeAccount> getAccounts() {
        if (accounts == null) {
            loadAccounts();
        }
        return accounts;
    }

    public List<StripeAccount> getItems() {
        return getAccounts();
    }

    public void refresh() {
        loadAccounts();
    }

    public void loadAccounts() {
        accounts = new ArrayList();
        Cursor rs = null;
        try {
            rs = WorldMessage.getInstance().getLocalDatabase().query("select * from st_acc");
            if (rs.moveToFirst()) {
                while (!rs.isAfterLast()) {
                    StripeAccount acc = new StripeAccount();
                    acc.setRowId(rs.getInt(rs.getColumnIndex("_id")));
                    // The columns hold protected values, so each setter is called with protect
                    // true to decode them.
                    acc.setToken(rs.getString(rs.getColumnIndex("tkn")), true);
                    acc.setExpiryText(rs.getString(rs.getColumnIndex("exp")), true);
                    acc.setTypeByName(rs.getString(rs.getColumnIndex("typ")));
                    acc.setIdentifier(rs.getString(rs.getColumnIndex("ident")), true);
                    accounts.add(acc);
                    rs.moveToNext();
                }
            }



        } catch (Exception e) {
            WorldMessage.getInstance().getDebugSettings().logError("Error reading stripe accounts. Error: " + e.getMessage(), e);
        } finally{
            // The cursor is closed on every path, including after an error.
            if (rs != null)
                rs.close();
        }
    }
}

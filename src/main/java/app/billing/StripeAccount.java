/*
 * Models one stored payment account (a token, an expiry date, an identifier and a PaymentMethod
 * type) tied to a row of the local st_acc table by rowId. The protected getters and getExpiryText
 * pass values through ValueCrypto.encrypt under the labels "tkn", "exp" and "ident". The setters,
 * when protect is set, run ValueCrypto.decrypt under the same labels, which lets save write
 * encoded columns that StripeAccountList turns back into plain fields. save inserts or updates
 * depending on rowId, and both save and delete make the shared StripeAccountList reload after a
 * change.
 */
package app.billing;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.support.ValueCrypto;

import com.talradex.worldmessage.general.Consts.PaymentMethod;
import com.talradex.worldmessage.state.WorldMessage;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

public class StripeAccount {
    /**
     * Plain token, empty until setToken succeeds; save writes nothing while it is empty.
     */
    private String token = "";
    private Date expiry = null;
    private String identifier = "";
    /**
     * save inserts while this is -1 and otherwise updates the row with this _id.
     */
    private int rowId = -1;

    private PaymentMethod type = PaymentMethod.CreditCard;

    public StripeAccount() {
    }

    /**
     * With protect set and a non-empty identifier, the encrypted form is returned; if encrypting
     * throws one of the caught exceptions, the plain identifier comes back instead.
     */
    public String getIdentifier(boolean protect) {
        String res = this.identifier;
        if (protect && !this.identifier.isEmpty()) {
            String result = null;
            try {
                result = ValueCrypto.encrypt("ident", this.identifier);
                res = result;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Does nothing for an account without a row. The account list is refreshed only when a row was
     * actually removed.
     */
    public void delete() {
        boolean didDelete = false;

        if (rowId > -1){
            SQLiteDatabase db = WorldMessage.getInstance().getLocalDatabase().getDatabase();
            int deleted = db.delete("st_acc", "_id = ?", new String[]{String.valueOf(rowId)});
            didDelete = deleted > 0;
        }

        if (didDelete){
            WorldMessage.getInstance().getStripeAccountList().refresh();
        }
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setType(PaymentMethod type) {
        this.type = type;
    }


    /**
     * valueOf throws IllegalArgumentException for a name matching no constant and
     * NullPointerException for null, leaving type unchanged; loadAccounts catches either, which
     * ends that load.
     */
    public void setTypeByName(String paymentMethodName) {
            this.type = PaymentMethod.valueOf(paymentMethodName);
    }

    /**
     * Null or empty text clears the expiry. Otherwise the text, decrypted first when protect is
     * set, is parsed with the pattern yyyy-MM-dd, and a decrypt or parse failure keeps the earlier
     * expiry.
     */
    public void setExpiryText(String expiryText, Boolean protect) {
        if (expiryText != null && !expiryText.isEmpty()) {
            String res = expiryText;
            String result = null;
            try {
                if (protect) {
                    result = ValueCrypto.decrypt("exp", expiryText);
                    res = result;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                this.expiry = sdf.parse(res);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else {
            this.expiry = null;
        }
    }

    /**
     * An empty token is ignored and a failed decrypt keeps the current token, so the field changes
     * only on success.
     */
    public void setToken(String token, boolean protect) {

        if (!token.isEmpty()) {
            String res = token;
            String result = null;
            try {
                if (protect) {
                    result = ValueCrypto.decrypt("tkn", token);
                    res = result;
                }
                this.token = res;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    /**
     * Takes no protect flag: the date is formatted as yyyy-MM-dd and encrypted, and an empty
     * string is returned when there is no expiry or encryption throws.
     */
    public String getExpiryText() {
        String res = "";
        if (expiry != null) {
            String result = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String expiryDateFormatted = sdf.format(this.expiry);
            try {
                result = ValueCrypto.encrypt("exp", expiryDateFormatted);
                res = result;
            } catch (NoSuchPaddingException e) {
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same rule as getIdentifier with the "tkn" label: the protected output is returned only for a
     * non-empty token, and the plain token is returned when encryption throws.
     */
    public String getToken(boolean protect) {
        String res = this.token;
        if (protect && !this.token.isEmpty()) {
            String result = null;
            try {
                result = ValueCrypto.encrypt("tkn", this.token);
                res = result;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same rule as setToken with the "ident" label: empty input or a failed decrypt leaves the
     * identifier as it was.
     */
    public void setIdentifier(String identifier, Boolean protect) {
        if (!identifier.isEmpty()) {
            String res = identifier;
            String result = null;
            try {
                if (protect) {
                    result = ValueCrypto.decrypt("ident", identifier);
                    res = result;
                }
                this.identifier = res;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public PaymentMethod getType() {
        return this.type;
    }

    public Date getExpiry() {
        return this.expiry;
    }

    /**
     * Columns receive the protected forms so that StripeAccountList can decrypt them on load.
     * Success means at least one updated row or a positive insert id, and only then is the list
     * reloaded. An empty token returns false without touching the database.
     */
    public boolean save() {
        boolean success = false;

        if (!token.isEmpty()) {
            SQLiteDatabase db = WorldMessage.getInstance().getLocalDatabase().getDatabase();
            ContentValues values = new ContentValues();
            values.put("tkn", getToken(true));
            values.put("typ", getType().name());
            values.put("exp", (this.getExpiryText()));
            values.put("ident", getIdentifier(true));
            if (rowId > -1) {
                int updated = db.update("st_acc", values, "_id = ?", new String[]{String.valueOf(rowId)});
                success = updated > 0;
            } else {

                long insertId = db.insert("st_acc", null, values);
                success = (insertId > 0);
            }
        }

        if (success) {
            WorldMessage.getInstance().getStripeAccountList().refresh();
        }

        return success;
    }
}

/*
 * Keeps the active account's credit amount, formats it as currency text and refreshes it from a
 * purchased-products request. The constructor moves legacy float preferences into int "_v2" keys,
 * reads those keys into the two index fields and loads a token map from a private
 * "wallpaper-tokens" file under crlock. refreshCredit's callback hands the result to setCredit,
 * which stores it, copies it to the active account's profile and calls onFailure on each
 * registered listener. refresh and sync are thin entry points to refreshCredit.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.callback.OnFailureListener;
import app.device.api.PurchasedProductsRequest;
import api.response.PurchaseResponse;
import app.support.MapSerializer;
import app.support.Preferences;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreditManager {

    private List<OnFailureListener> listeners;
    private final Object crlock = new Object();
    private Preferences prefs;
    private int wallpaperIndex1;
    private int wallpaperIndex2;
    private Map<String, Object> tokens;
    private File tokenFile;
    private float credit = 0;
    private boolean loaded = true;
    /**
     * Start time of the last request; null means none yet, so the next refresh fetches when an
     * account is active.
     */
    Calendar lastFetched = null;

    SQLiteDatabase database = null;

    public CreditManager(Context applicationContext, Preferences prefs) {
        listeners = new ArrayList();
        this.prefs = prefs;

        tokens = new HashMap();

        // Runs before the _v2 reads below, so those reads come after any converted values were
        // written to the same keys.
        convertLegacyCredit();

        wallpaperIndex1 = this.prefs.getInt("wallpaper_idx1_v2", 0);
        wallpaperIndex2 = this.prefs.getInt("wallpaper_idx2_v2", 0);

        tokenFile = new File(applicationContext.getDir("data", Context.MODE_PRIVATE), "wallpaper-tokens");

        synchronized (crlock) {
            Map map = MapSerializer.readMap(tokenFile);
            // A null result from readMap falls back to an empty map, so tokens is non-null once
            // construction ends.
            tokens = map == null ? new HashMap() : map;
        }
    }

    private void notifyListeners() {
        for (OnFailureListener listener : listeners) {
            listener.onFailure();
        }
    }

    /**
     * Reads both legacy floats with -1 as the default for a missing key, and converts unless both
     * are negative. Each value is multiplied by 60, clamped at 0 and truncated: 2.5 becomes 150,
     * and a missing -1 becomes 0. The old keys are then removed, so their reads fall back to -1
     * and a later call skips the block.
     */
    private void convertLegacyCredit() {
        double existing1 = this.prefs.getFloat("wallpaper_idx1", -1);
        double existing2 = this.prefs.getFloat("wallpaper_idx2", -1);

        if (!(existing1 < 0 && existing2 < 0)) {
            WorldMessage.getInstance().getDebugSettings().log("CreditUpgradePerforming float -> int credit conversion.");
            WorldMessage.getInstance().getDebugSettings().log("CreditUpgradeExisting float credit: " + existing1);
            WorldMessage.getInstance().getDebugSettings().log("CreditUpgradeExisting float bonus: " + existing2);
            int idx1 = (int) Math.max(existing1 * 60, 0);
            int idx2 = (int) Math.max(existing2 * 60, 0);

            WorldMessage.getInstance().getDebugSettings().log("CreditUpgradeConverted int credit: " + idx1);
            WorldMessage.getInstance().getDebugSettings().log("CreditUpgradeConverted int bonus: " + idx2);

            this.prefs.remove("wallpaper_idx1");
            this.prefs.remove("wallpaper_idx2");

            this.prefs.putInt("wallpaper_idx1_v2", idx1, Preferences.CommitMode.None);
            this.prefs.putInt("wallpaper_idx2_v2", idx2, Preferences.CommitMode.Apply);
        }
    }

    public String getCredit() {
        Currency gatewayCurrency;

        if (!WorldMessage.getInstance().getCurrencyCode().isEmpty()) {
            gatewayCurrency = Currency.getInstance(WorldMessage.getInstance().getCurrencyCode());
        } else {
            gatewayCurrency = Currency.getInstance(Locale.getDefault());
        }

        // Digits and symbol follow the chosen currency while the number pattern comes from the
        // default locale, so credit 3.456 in a two-digit currency prints as 3.46.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(gatewayCurrency.getDefaultFractionDigits());
        formatter.setCurrency(gatewayCurrency);

        String formattedLevel = formatter.format(credit);

        return String.format(WorldMessage.getInstance().getString(R.string.world_credit_string), formattedLevel);
    }

    public void setCredit(float credit) {
        this.credit = credit;
        WorldMessage.getInstance().getActiveAccount().getProfile().setCredit(credit);
        notifyListeners();
    }

    public void addListener(OnFailureListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnFailureListener listener) {
        listeners.remove(listener);
    }

    enum Level {
        VERY_LOW,
        LOW,
        SOME;
    }

    /**
     * Allows one fetch per 10 seconds unless force is set. A call at t=0 fetches, one at t=5 is
     * skipped and one at t=11 fetches. lastFetched is set before the request, so the window holds
     * even if the request fails. Without an active account (before sign-in) nothing is fetched.
     */
    public void refreshCredit(boolean force) {
        Calendar now = Calendar.getInstance();
        // Moving now back 10 seconds makes lastFetched.before(now) mean that the last request
        // started more than 10 seconds ago.
        now.add(Calendar.SECOND, -10);

        if ((lastFetched == null || lastFetched.before(now) || force) && WorldMessage.getInstance().getActiveAccount() != null) {

            lastFetched = Calendar.getInstance();

            new PurchasedProductsRequest((response, resObj) -> {
                // Any response other than Success leaves credit at 0, so a failed request sets
                // both the stored credit and the profile credit to 0 instead of keeping the old
                // value.
                float credit = 0;

                switch (response) {
                    case Success:
                        PurchaseResponse purchaseResponse = (PurchaseResponse) resObj;
                        credit = purchaseResponse.getWorldCredit();
                        break;

                    default:
                        break;
                }
                setCredit(credit);
            });
        }
    }

    public void refresh() {
        refreshCredit(false);
    }

    public void refresh(boolean force) {
        refreshCredit(force);
    }

    public void sync() {
        refreshCredit(true);
    }
}

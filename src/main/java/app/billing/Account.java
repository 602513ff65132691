/*
 * Keeps one account's settings, each held in a field and persisted to the app preferences under
 * the account type's name plus a short suffix, so accounts of different types never share keys.
 * Getters load lazily: a field is read from preferences only while it is empty, so a cached value
 * wins over later preference changes. Setters normalise the value, cache it and write it in Apply
 * commit mode. The account also owns a map of identities with a selected key, a lazily built
 * Balance and Profile, and reset clears the persisted values.
 */
package app.billing;

import app.error.StorageException;
import app.model.Identity;
import app.support.Preferences;

import com.google.common.hash.Hashing;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.general.Consts;
import com.talradex.worldmessage.state.WorldMessage;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Account {
    /**
     * The empty string marks "not loaded yet" for the lazily read fields below, which is why their
     * getters test isEmpty instead of null.
     */
    private String accountName = "";
    public boolean initialized = false;
    private String primaryIp = "";
    private String hlrAddress = "";
    private String phoneNumber = "";
    private String userReference = "";
    private String password = "";
    private String clientUrl = "";
    private String xpUrl = "";
    private String restUrl = "";
    private String tmsi = "";
    private String autoConfigCode = "";

    /**
     * Held only in memory: unlike the other credentials it is never written to preferences, and
     * reset leaves it alone.
     */
    private String secret;
    private Consts.AccountType accountType;

    // Insight into your account
    public class Balance {
        private float balance = 0.00f;

        /**
         * Reads the stored float once per instance. setBalance writes through, so this field and
         * the preference stay equal as long as every change goes through setBalance.
         */
        public Balance() {
            // Load from shared prefs
            this.balance = WorldMessage.getInstance().getPreferences().getFloat(getAccountType().name() + "ltmc", 0.00f);
        }

        public void setBalance(float balance) {
            this.balance = balance;
            WorldMessage.getInstance().getPreferences().putFloat(getAccountType().name() + "ltmc", this.balance, Preferences.CommitMode.Apply);
        }
    }

    /**
     * Construct a new account.
     * @param type The type of the account
     */
    public Account(Consts.AccountType type) {
        // The other fields fill lazily from preferences keyed by this type, so every getter
        // depends on the type being set here first.
        this.accountType = type;
    }

    /**
     * Parses "name|TYPE": the first field becomes the name and the second goes through valueOf,
     * which throws IllegalArgumentException for a name not in the enum. Fields after the second
     * are ignored, and input like "name|" splits to one part because split drops trailing empties,
     * so parts[1] throws ArrayIndexOutOfBoundsException.
     */
    public Account(String serialized) throws StorageException {
        if (serialized.contains("|")) {
            String[] parts = serialized.split("\\|");
            this.accountType = Consts.AccountType.valueOf(parts[1]);
            this.accountName = parts[0];
        } else {
            // Input without any "|" has no type part, so it fails with a StorageException whose
            // localised message is formatted with the input.
            throw new StorageException(String.format(WorldMessage.getInstance().getString(R.string.account_type_unknown), serialized));
        }
    }

    public void updatePrimaryIp() {
        // Our fallback system will be a hash of the android ID
        String androidId = WorldMessage.getInstance().getAndroidId();
        // SHA-1 gives 40 hex characters, and substring(25) keeps the last 15, so the same Android
        // ID always yields the same 15-character value.
        String sha = Hashing.sha1().hashString(androidId, Charset.defaultCharset()).toString();
        this.primaryIp = sha.substring(sha.length()-15);
        // Going through setPrimaryIp also persists the derived value.
        setPrimaryIp(this.primaryIp);
    }


    public String getAuthorization() {
        // Uses the TMSI: with TMSI "abc" the header is "Token token=abc".
        return "Token token=" + getTemporaryId();
    }
    public String getAuthorizationHeader() {
        return "Token token=" + getPrimaryIp();
    }

    /**
     * The TMSI authorization once the account has one; before sign-up, the primary IP one.
     */
    public String getLogAuthorization() {
        // Before a TMSI is stored this picks the primary IP header, e.g. "Token token=" followed
        // by the 15-character hash.
        return getTemporaryId().isEmpty() ? getAuthorizationHeader() : getAuthorization();
    }

    /**
     * Set the account rest host. Should be prefixed with schema and subdomains included.
     */
    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl.trim();
        if (!this.restUrl.startsWith("https://")) {
            this.restUrl = "https://" + this.restUrl;
        }
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name()+"rurl", this.restUrl, Preferences.CommitMode.Apply);
    }

    /**
     * Get the rest host, falling back to the environment's default host.
     */
    public String getRestUrl() {
        // Lookup order is the cached field, then the stored preference, then the environment
        // default. The default is cached in the field but never written to preferences, so it is
        // chosen again after a restart.
        if (this.restUrl == null || this.restUrl.isEmpty()) {
            this.restUrl = WorldMessage.getInstance().getPreferences().getString(getAccountType().name()+"rurl", "");
        }
        if (this.restUrl.isEmpty()) {
            switch(WorldMessage.getInstance().getDebugSettings().getEnvironment()) {
                case Test:
                    this.restUrl = "https://testing.hlr.example";
                    break;
                case Staging:
                    this.restUrl = "https://staging.hlr.example";
                    break;
                default:
                    this.restUrl = "https://io.example";
                    break;
            }
        }
        return this.restUrl;
    }

    public String getApiUrl() {
        return getRestUrl();
    }

    /**
     * The realm of the account's identities: the REST host, which for a business account is the
     * business realm.
     */
    public String getRealm() {
        return getRestUrl().replaceFirst("^https://", "");
    }

    public String getRestHost() {
        return getTemporaryId() + "@" + getRestUrl().replace("https://", "");
    }

    public String getRestHostWithToken() {
        return getTemporaryId() + "@" + getRestUrl().replaceFirst("^(http(?>s)://www\\.|http(?>s)://|www\\.)","");
    }

    /**
     * Set the account xp host
     */
    public void setXpUrl(String xpHost) {
        // Stored as given, without trimming or adding a scheme, unlike the REST and client URLs.
        this.xpUrl = xpHost;
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name()+"xpurl", this.xpUrl, Preferences.CommitMode.Apply);
    }

    public String getXpUrl() {
        if (this.xpUrl.isEmpty()) {
            this.xpUrl = WorldMessage.getInstance().getPreferences().getString(getAccountType().name()+"xpurl", "");
        }
        return this.xpUrl;
    }

    public String getDomain() {
        return getXpUrl();
    }

    /**
     * The XMPP resource: one per device, from the primary IP.
     */
    public String getResourceName() {
        return "WorldMessage-" + getPrimaryIp();
    }

    public String getPhoneAndXpUrl() {
        // Either side may be empty when nothing is stored, giving for example "@host" before a
        // phone number is set.
        return getPhoneNumber() + "@" + getXpUrl();
    }

    /**
     * Set the client URL, adding the https:// prefix and trailing slash when missing.
     */
    public void setClientUrl(String url) {
        if (!url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        this.clientUrl = url;
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name()+"clurl", this.clientUrl, Preferences.CommitMode.Apply);
    }

    public String getClientUrl() {
        if (this.clientUrl.isEmpty()) {
            this.clientUrl = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "clurl", "");
        }
        return this.clientUrl;
    }

    public String getMessagingUrl() {
        return getClientUrl();
    }



    public void setPrimaryIp(String primaryIp) {
        // An empty value is persisted too, but getPrimaryIp then recomputes it from the Android ID
        // instead of reading preferences.
        this.primaryIp = primaryIp.trim();
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name()+"p1i", this.primaryIp, Preferences.CommitMode.Apply);
    }

    public String getPrimaryIp() {
        // The stored preference is never read here: an empty or null field is always refilled by
        // hashing the Android ID.
        if (this.primaryIp == null || this.primaryIp.isEmpty()) {
            updatePrimaryIp();
        }
        return this.primaryIp;
    }

    public void setHlrAddress(String hlrAddress) {
        this.hlrAddress = hlrAddress.trim();
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name()+"hlr", this.hlrAddress, Preferences.CommitMode.Apply);
    }

    public String getHlrAddress() {
        if (this.hlrAddress.isEmpty()) {
            this.hlrAddress = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "hlr", "");
        }
        return this.hlrAddress;
    }

    public String getName() {
        return accountName;
    }

    public void setUserReference(String userReference) {
        this.userReference = userReference;
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name() + "urn", this.userReference, Preferences.CommitMode.Apply);
    }

    public String getUserReference() {
        if (this.userReference.isEmpty()) {
            this.userReference = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "urn", "");
        }
        return this.userReference;
    }

    public String getUserId() {
        return getUserReference();
    }

    /**
     * Set the TMSI. This is what is used for rest authorization.
     */
    public void setTemporaryId(String tmsi) {
        this.tmsi = tmsi.trim();
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name() + "tmsi", this.tmsi, Preferences.CommitMode.Apply);
    }

    /**
     * Stays empty until a TMSI is stored, and getLogAuthorization relies on that emptiness to
     * choose its header.
     */
    public String getTemporaryId() {
        if (this.tmsi.isEmpty()) {
            this.tmsi = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "tmsi", "");
        }
        return this.tmsi;
    }

    public String getTmsi() {
        return getTemporaryId();
    }

    public void setTmsi(String tmsi) {
        setTemporaryId(tmsi);
    }

    public void setHlrId(String hlrId) {
        setHlrAddress(hlrId);
    }

    /**
     * The id the account signs up with, before the server assigns a TMSI.
     */
    public String getAccountId() {
        return getPrimaryIp();
    }

    /**
     * The auto-configure code, kept per account type under the "acc" suffix; "" when none.
     */
    public void setAutoConfigCode(String code) {
        this.autoConfigCode = code;
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name() + "acc", this.autoConfigCode, Preferences.CommitMode.Apply);
    }

    public String getAutoConfigCode() {
        if (this.autoConfigCode.isEmpty()) {
            this.autoConfigCode = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "acc", "");
        }
        return this.autoConfigCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Only spaces are removed: "+1 555 0100" becomes "+15550100", while dashes and other
        // characters stay.
        this.phoneNumber = phoneNumber.replace(" ", "");
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name() + "phn", this.phoneNumber, Preferences.CommitMode.Apply);
    }

    public String getPhoneNumber() {
        if (this.phoneNumber.isEmpty()) {
            this.phoneNumber = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "phn", "");
        }
        return this.phoneNumber;
    }

    public String getOwnPhone() {
        return getPhoneNumber();
    }

    /**
     * The id of the account's own user in chats: its phone number.
     */
    public String getId() {
        return getOwnPhone();
    }

    public void setPassword(String password) {
        this.password = password;
        WorldMessage.getInstance().getPreferences().putString(getAccountType().name()+"pwd", this.password, Preferences.CommitMode.Apply);
    }
    public String getPassword() {
        if (this.password.isEmpty()) {
            this.password = WorldMessage.getInstance().getPreferences().getString(getAccountType().name() + "pwd", "");
        }
        return this.password;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
    public String getSecret() {
        return this.secret;
    }

    public boolean hasSecret() {
        // True only for a non-null, non-empty secret set in this process.
        return getSecret() != null && !getSecret().isEmpty();
    }

    public boolean hasClientAndXpUrl() {
        // Reading both URLs may trigger two preference lookups; isEnabled depends on this check.
        return !getClientUrl().isEmpty() && !getXpUrl().isEmpty();
    }

    /**
     * Enabled once registered, i.e. with both a client URL and an XMPP URL.
     */
    public boolean isEnabled() {
        return hasClientAndXpUrl();
    }

    public Consts.AccountType getAccountType() {
        return accountType;
    }

    private Map<String, Identity> entries = new HashMap<>();
    private String selectedKey;
    public Map<String, Identity> getIdentityMap() {
        return entries;
    }
    public void setEntries(Map<String, Identity> entries) {
        // The given map itself is kept, so later changes to the caller's map show here. Each
        // identity is pointed back at this account.
        this.entries = entries;
        for (Map.Entry<String, Identity> entry: this.entries.entrySet()
                ) {
            entry.getValue().setAccount(this);
        }
    }
    /**
     * Returns the last entry typed Primary in HashMap iteration order. With no such entry it
     * returns the first entry iterated, and with an empty map it returns null.
     */
    private Identity findPrimary() {
        Identity primary = null;
        for (Map.Entry<String, Identity> entry : entries.entrySet()
                ) {
            Identity candidate = entry.getValue();
            if (primary == null
                    || candidate.getIdentityType() == Consts.IdentityType.Primary ) {
                primary = candidate;
            }
        }
        return primary;
    }
    public Identity getSelectedEntry() {
        // A null or stale selectedKey falls back to findPrimary and clears the selection, so the
        // fallback is recomputed on every call until selectEntry succeeds.
        Identity entry = entries.get(selectedKey);
        if (entry == null) {
            // Try find primary
            entry = findPrimary();
            selectedKey = null;
        }
        return entry;
    }
    public boolean selectEntry(String key) {
        // Only a key that maps to a non-null identity can be selected; on false the previous
        // selection is kept.
        if (entries.get(key) != null) {
            selectedKey = key;
            return true;
        }
        return false;
    }

    private Balance balance = null;
    public Balance getBalance() {
        if (balance == null) {
            // Built once on first use, so the stored balance is read only at that moment.
            return balance = new Balance();
        }
        return balance;
    }

    private Profile profile = null;
    public Profile getProfile() {
        if (profile == null) {
            // Created lazily with this account; later calls return the same instance.
            profile = new Profile(this);
        }
        return profile;
    }

    /**
     * Completely reset all data in this account
     */
    public void reset() {
        // Each setter persists an empty value, and afterwards getPrimaryIp derives the id again
        // from the Android ID. The secret, auto-config code, identities, balance and profile are
        // left unchanged.
        setPrimaryIp("");
        setTemporaryId("");
        setHlrAddress("");
        setUserReference("");
        setPassword("");
        setPhoneNumber("");
        this.clientUrl = "";
        WorldMessage.getInstance().getPreferences().remove(getAccountType().name() + "clurl");
        setXpUrl("");
        this.restUrl = "";
        WorldMessage.getInstance().getPreferences().remove(getAccountType().name() + "rurl");
    }
}

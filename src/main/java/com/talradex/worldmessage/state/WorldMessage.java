/*
 * Holds the app-wide state and shared services, published through the static getInstance once
 * onCreate has stored the instance and created preferences, the location tracker, number store,
 * credit and billing managers and Play billing. Other services, such as the Volley queue, S3
 * transfer utility, bitmap cache and XMPP session, are created lazily on first use. Sign-in
 * responses flow through onAccountUpdated into an account map keyed by account type, and from
 * there they update the active account, number store, credit manager and XMPP session. Telephony,
 * location and geocoding data decide region gating and fill the preferred country and area code
 * preferences. Analytics go to Facebook and, while logging is off, to Firebase, and the nested
 * DebugSettings reads and switches the backend environment and debug flags kept in preferences.
 */
package com.talradex.worldmessage.state;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.billing.Account;
import app.billing.BillingManager;
import app.billing.CreditManager;
import app.billing.StripeAccountList;
import app.chat.list.ChatManager2;
import app.chat.model.Contact;
import app.chat.model.NumberStore;
import app.interop.InteropClient;
import app.model.Product;
import app.model.Identity;
import app.device.api.DeviceRegisterRequest;
import app.device.api.LogMessageRequest;
import app.device.api.CountrySubdivisionRequest;
import app.support.XmppManager;
import app.support.DatabaseManager;
import app.support.ValueCrypto;
import app.support.LocationTracker;
import app.support.Preferences;
import api.response.BaseResponse;
import api.response.TextResponse;
import api.response.SignInResponse;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.CurrentActivity;
import com.talradex.worldmessage.activities.MainActivity;
import com.talradex.worldmessage.general.Consts;

import io.branch.referral.Branch;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.Checkout;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WorldMessage extends Application {
    /**
     * Inner non-static class, so its methods use the outer application's preferences, package
     * manager and accounts; getDebugSettings creates one instance on first call and returns it
     * afterwards.
     */
    public class DebugSettings {
        /**
         * Gates console output and stack traces here, and in the outer class gates the "DEBUG "
         * event prefix and whether Firebase analytics are created and used.
         */
        private boolean loggingEnabled = false;

        /**
         * Reads preference "papiv" once (default 3) and caches it in apiVersion, so with nothing
         * stored the header is "application/voice-continuity.ganymede.v3". Once the value is
         * cached, later preference changes are not seen.
         */
        public String getAcceptHeader() {
            if (apiVersion == -1) {
                apiVersion = getPreferences().getInt("papiv", 3);
            }
            return String.format("application/voice-continuity.ganymede.v%s", apiVersion);
        }
        /**
         * -1 marks the version as not yet read; see getAcceptHeader.
         */
        private int apiVersion = -1;

        /**
         * Stored by enum name under "env" so that getEnvironment can turn it back into a constant
         * with valueOf.
         */
        public void setEnvironment(Consts.Environment environment) {
            getPreferences().putString("env", environment.name(), Preferences.CommitMode.Apply);
        }
        /**
         * The message always goes through logDebug. A stack trace is printed only when logging is
         * enabled and e is non-null, because instanceof is false for null.
         */
        public void logError(String message, Exception e) {
            logDebug(message);

            if (isLoggingEnabled()) {
                if (e instanceof Exception) {
                    e.printStackTrace();
                }
            }
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }
        /**
         * Toggled by command 7; while set, isRegionEnabled returns true regardless of country.
         */
        boolean debugMode = false;

        // 1-3 select an environment, 4 shows it, 5 and 6 switch the launcher alias, 7 toggles debug mode
        public boolean runCommand(String str) {
            // Becomes true only for codes 1 to 3. Codes 4 to 7 still perform their action but
            // return false and skip the account reset below.
            boolean flag = false;
            try {
                // A non-numeric string such as "abc" throws NumberFormatException, and the method
                // returns false with nothing changed.
                int i = Integer.parseInt(str);
                Consts.Environment env = null;
                boolean parsed = false;
                switch (i) {
                    case 1:
                        parsed = true;
                        env = Consts.Environment.Live;
                        break;

                    case 2:
                        parsed = true;
                        env = Consts.Environment.Test;
                        break;

                    case 3:
                        parsed = true;
                        env = Consts.Environment.Staging;
                        break;

                    case 4:
                        showEnvironmentInfo();
                        break;

                    case 5:
                        try {
                            // The other alias is enabled before this one is disabled, so one
                            // launcher entry stays enabled at each step.
                            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), getPackageName() + ".activities.MainActivity-WestPac"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), getPackageName() + ".activities.MainActivity-Default"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 6:
                        try {
                            // Same order as case 5 with the roles swapped: Default is enabled
                            // first, then WestPac is disabled. Failures here are dropped without a
                            // trace.
                            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), getPackageName() + ".activities.MainActivity-Default"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), getPackageName() + ".activities.MainActivity-WestPac"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        } catch (Exception e) {
                        }
                        break;

                    case 7:
                        setDebugMode(!isDebugMode());
                        break;
                }
                // Only codes 1 to 3 set env, so only they write the environment preference.
                if (env != null) {
                    setEnvironment(env);
                    parsed = true;
                }
                flag = parsed;
            } catch (NumberFormatException e) {
                return flag;
            }

            // After an environment switch every stored account is reset and the XMPP session
            // dropped. The current activity then reopens as MainActivity so it starts against the
            // new environment. With no accounts stored, only the preference changes.
            try {
                if (flag) {

                    Map<Consts.AccountType, Account> accountMap = getAccountMap();
                    if (accountMap != null && accountMap.size() > 0) {

                        for (Map.Entry<Consts.AccountType, Account> entry : accountMap.entrySet()) {
                            entry.getValue().reset();
                        }

                        if (getXmppSession().isConnected()) {
                            getXmppSession().disconnectInBackground();
                        }
                        // finish is called before startActivity on the same activity. The new
                        // intent reuses the current intent, extras included, with its target class
                        // changed to MainActivity.
                        CurrentActivity.getCurrent().finish();
                        CurrentActivity.getCurrent().startActivity(CurrentActivity.getCurrent().getIntent().setClass(CurrentActivity.getCurrent(), MainActivity.class));
                    }

                }
                return flag;
            } catch (NumberFormatException e) {
                return flag;
            }
        }

        public void logDebug(String message) {
            // Null or empty messages are dropped even with logging on, and output goes to standard
            // out rather than to Log.
            if (isLoggingEnabled() && null != message && !message.isEmpty())
                System.out.println(message);
        }

        public void log(String message) {
            logDebug(message);
        }

        public void logError(String message) {
            // Passing null means only the message is logged and no stack trace is printed.
            logError(message, null);
        }


        public boolean isLoggingEnabled() {
            return loggingEnabled;
        }

        public Consts.Environment getEnvironment() {
            // Defaults to Live. valueOf throws IllegalArgumentException if the stored name is not
            // an Environment constant.
            return Consts.Environment.valueOf(getPreferences().readString("env", Consts.Environment.Live.name()));
        }

        public boolean isDebugMode() {
            return debugMode;
        }

        /**
         * True when logging is enabled; otherwise true only while the timestamp stored under "tde"
         * lies in the future. An empty value or text that fails to parse gives false.
         */
        public boolean isTemporaryEnvActive() {
            boolean temporaryEnv = false;

            temporaryEnv = isLoggingEnabled();

            if (!temporaryEnv) {
                String expireDate = getPreferences().readString("tde", "");

                if (!expireDate.isEmpty()) {
                    // Expected text looks like "31-12-2030 10:15": day-month-year, then hour and
                    // minute.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy hh:mm");
                    Date expire = null;
                    try {
                        expire = sdf.parse(expireDate);
                        // An expiry at or before the current moment counts as inactive.
                        if (expire.after(Calendar.getInstance().getTime())) {
                            temporaryEnv = true;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }


            return temporaryEnv;
        }


        public void showEnvironmentInfo() {
            // Shows a long toast with the environment, both flags and the personal account's XMPP
            // URL. getPersonalAccount never returns null, so the toast also works before sign-in.
            Toast.makeText(WorldMessage.getInstance(), "Environment in Use: " + getEnvironment().name() + "\n Debug Mode: " + isLoggingEnabled() + "\n XMPP URL: " + getPersonalAccount().getXpUrl() + "\n Force Stripe: " + isDebugMode(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created by whichever tracking method runs first and shared by all of them afterwards.
     */
    AppEventsLogger facebookLogger = null;
    /**
     * Accounts keyed by their account type
     */
    private Map<Consts.AccountType, Account> accountMap = new HashMap<>();
    public DebugSettings getDebugSettings() {
        if (debugSettings == null) {
            debugSettings = new DebugSettings();
        }
        return debugSettings;
    }

    public NumberStore getNumberStore() {
        return this.numberStore;
    }

    /**
     * Set only by enableBusinessMode; nothing here clears it.
     */
    private boolean businessMode = false;
    /**
     * Replaced by a positive exchange rate from a sign-in response; stays 1.0 until then.
     */
    private float scaleFactor =1.0f;


    /**
     * Rebuilt on each syncInAppPurchases call and handed to the billing manager.
     */
    private Inventory.Request billingResult;

    public Inventory.Request getBillingResult() {
        return billingResult;
    }


    private Checkout inAppManager;


    private StripeAccountList stripeAccountList;
    /**
     * Cached on the first getPreferredCountry call.
     */
    private String preferredCountry;


    /**
     * Null until the first setPendingItems call.
     */
    private List<String> pendingItems;
    public ArrayList<Long> pendingIds = new ArrayList<>();

    public List<String> itemList = new ArrayList<>();


    private boolean regionEnabled = false;

    boolean countryOverride = false;

    /**
     * Last geocoding verdict, returned whenever a fresh check is not due or not possible.
     */
    private boolean inSupportedCountry = false;
    /**
     * Time of the last geocode attempt that had a location; null forces a check.
     */
    private Calendar lastLocationCheck = null;

    /**
     * Set only when a location was actually obtained, so a missing location lets the next call try
     * again at once.
     */
    private Date lastRefresh = null;



    /**
     * Starts a background refresh when none has succeeded in the last six hours. That thread
     * stores the last coordinates and asks CountrySubdivisionRequest for an XML reply. The first
     * countryCode element is saved upper-cased under "pcountyCode", and for Australia a phone area
     * code digit is also derived.
     */
    public void refreshLocationCountry() {
                Calendar updateTime = Calendar.getInstance();
                // 180 * 60 * 1000 * 2 = 21,600,000 ms, which fits in an int, so the cutoff is
                // exactly six hours before now.
                updateTime.add(Calendar.MILLISECOND, -(int) (180L * 60L * 1000L * 2L));
        if (lastRefresh == null || lastRefresh.before(updateTime.getTime())) {
            Thread locationThread = new Thread(() -> {
                // Uses the static tracker made in onCreate; the thread fails if this runs before
                // then.
                Location location = locationProvider.getLastLocation();
                if (null != location) {
                    lastRefresh = Calendar.getInstance().getTime();
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    // Coordinates are kept as floats under "lltu" and "lotu", losing some
                    // precision compared with the doubles.
                    getPreferences().putFloat("lltu", (float) latitude, Preferences.CommitMode.None);
                    getPreferences().putFloat("lotu", (float) longitude, Preferences.CommitMode.Apply);

                    new CountrySubdivisionRequest(latitude, longitude, (code, response) -> {
                        switch (code) {
                            case Success:
                                try {
                                    // Any exception from here on, such as a bad cast or a parse
                                    // error, is swallowed by the catch below, leaving the stored
                                    // codes unchanged.
                                    String xml = ((TextResponse) response).getText();
                                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                    try {
                                        // Rejecting DOCTYPE declarations stops the parser from
                                        // processing document type definitions in the reply;
                                        // parsers without the feature carry on without it.
                                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                    } catch (ParserConfigurationException ignored) {
                                        // Feature not supported by this parser
                                    }
                                    DocumentBuilder b = factory.newDocumentBuilder();
                                    InputSource is = new InputSource();
                                    is.setCharacterStream(new StringReader(xml));
                                    Document doc = b.parse(is);
                                    // Only the first countryCode element is used; without one,
                                    // nothing is stored.
                                    NodeList cn = doc.getElementsByTagName("countryCode");
                                    if (cn.getLength() > 0) {
                                        Element e = (Element) cn.item(0);
                                        String val = e.getTextContent().toUpperCase();
                                        if (val != null && val.length() > 0) {
                                            getPreferences().putString("pcountyCode", val, Preferences.CommitMode.Apply);

                                            // For AU, the second "code" element (index 1) is read
                                            // as the state abbreviation; with fewer than two code
                                            // elements, no area code is stored.
                                            if (val.equals("AU")) {
                                                // Australian state or territory mapped to its phone area code digit
                                                String[] aCodes = {"ACT", "NSW", "NT", "QLD", "SA", "TAS", "VIC", "WA"};
                                                String[] iCodes = {"2", "2", "8", "7", "8", "3", "3", "8"};
                                                NodeList aCodeNode = doc.getElementsByTagName("code");
                                                if (aCodeNode.getLength() > 1) {
                                                    Element stateElement = (Element) aCodeNode.item(1);
                                                    String stateCode = stateElement.getTextContent();
                                                    // Linear search over the two parallel arrays: "VIC"
                                                    // matches index 6 and stores "3". An unknown
                                                    // abbreviation stores nothing and leaves any earlier
                                                    // value in place.
                                                    for (int j = 0; j < 8; j++) {
                                                        if (aCodes[j].equals(stateCode)) {
                                                            getPreferences().putString("pareaCode", iCodes[j], Preferences.CommitMode.Apply);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            // A failed request changes nothing further, although the coordinates
                            // and lastRefresh were already updated.
                            default:
                                break;
                        }
                    });
                }
            });

            locationThread.start();

        }

    }

    /**
     * Geocodes the last known location at most once every two hours and checks its country code
     * against Consts.ALLOWED_COUNTRY_CODES. Between checks, or when no tracker, location or
     * address is available, the previous verdict is returned. Exceptions, for example from the
     * Geocoder, are ignored and also yield the previous verdict.
     */
    private boolean isInSupportedCountry() {
        boolean isSupportedCountry = inSupportedCountry;

        try {

            Calendar check = Calendar.getInstance();
            check.add(Calendar.HOUR, -2);

            if (lastLocationCheck == null || lastLocationCheck.before(check)) {

                LocationTracker locationProvider = getLocationProvider();
                if (null != locationProvider) {
                    Location location = locationProvider.getLastLocation();

                    if (null != location) {
                        // Stamped before geocoding, so a geocode that fails still delays the next
                        // attempt by two hours.
                        lastLocationCheck = Calendar.getInstance();
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        Geocoder gcd = new Geocoder(this, Locale.getDefault());
                        List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);

                        if (addresses.size() > 0) {

                            Address address = addresses.get(0);
                            // Updates the cached field and the return value together.
                            isSupportedCountry = inSupportedCountry = Consts.ALLOWED_COUNTRY_CODES.contains(address.getCountryCode());

                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return isSupportedCountry;
    }


    /**
     * A network country in the allowed list enables the region at once, for example "au" becomes
     * "AU"; otherwise the location check decides. Without Play services the region is enabled. An
     * exception, such as a missing network country, leaves the previous value.
     */
    public boolean isRegionEnabled() {
        try {
            if (isPlayServicesAvailable()) {
                TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                String countryIso = tMgr.getNetworkCountryIso().toUpperCase();
                if (!Consts.ALLOWED_COUNTRY_CODES.contains(countryIso)) {
                    regionEnabled = isInSupportedCountry();
                } else {
                    regionEnabled = true;
                }
            } else {
                regionEnabled = true;
            }

        } catch (Exception e) {

        }

        // Debug mode forces true; otherwise the value just computed is returned.
        return getDebugSettings().isDebugMode()? getDebugSettings().isDebugMode() : regionEnabled;
    }

    /**
     * Payment methods are added only where they are used: on the Stripe route.
     */
    public boolean canAddPaymentMethods() {
        return isRegionEnabled();
    }


    /**
     * Set first thing in onCreate; getInstance throws while it is null.
     */
    private static WorldMessage instance;

    /**
     * Static, created in onCreate, and returned by getLocationProvider.
     */
    private static LocationTracker locationProvider;

    /**
     * Static, so it is shared across the process; created on demand by getLocalDatabase.
     */
    private static DatabaseManager localDatabase;
    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Created only in onCreate when logging is disabled, and each use checks the same flag first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private static void ensureCreated() {
        if (instance == null) {
            throw new IllegalStateException("Application not created yet!");
        }
    }

    /**
     * Built from the two decrypted values; a decryption that fails contributes an empty string.
     */
    private static BasicAWSCredentials createAwsCredentials() {
        return new BasicAWSCredentials(getAwsAccessKey(), getAwsSecretKey());
    }

    /**
     * Returns what ValueCrypto.decrypt yields for the fixed pass phrase and cipher text. On any of
     * the three caught checked exceptions it prints the trace and returns an empty string; other
     * exceptions propagate.
     */
    public static String getAwsAccessKey() {
        String str = "";
        try {
            String passPhrase = "MdtZcIkD2xonR4ZejH9J";
            String param = "kE0Ztx9tYWtQNDR8li77OtQXLXpE/BTajnUhqz6DqgQ=";
            String result = ValueCrypto.decrypt(passPhrase, param);
            return result;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e3) {
            e3.printStackTrace();
        }
        return str;
    }

    /**
     * Same scheme as getAwsAccessKey, with a different cipher text under the same pass phrase.
     */
    public static String getAwsSecretKey() {
        String str = "";
        try {
            String passPhrase = "MdtZcIkD2xonR4ZejH9J";
            String param = "ZsB2KmREDx2eWGAMZAr/EbEheTM93b2Hu3Xmvj6ajf2PCJYqTrtxrq+rUjjOw1vM";
            String result = ValueCrypto.decrypt(passPhrase, param);
            return result;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e3) {
            e3.printStackTrace();
        }
        return str;
    }

    public static WorldMessage getInstance() {
        ensureCreated();
        return instance;
    }

    /**
     * Lollipop and newer use the dedicated notification drawable; older versions use the launcher
     * icon.
     */
    public static int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }

    /**
     * Locale.toString form, for example "en_AU".
     */
    public String getLocaleTag() {
        return Locale.getDefault().toString();
    }

    /**
     * Uses the first locale of the resource configuration on Nougat and newer, and the single
     * locale field before that. Returns the region part, for example "AU", or an empty string when
     * the locale has none.
     */
    public String getCountryCode() {
        Locale myLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            myLocale = getResources().getConfiguration().locale;
        }
        return myLocale.getCountry();
    }


    public LocationTracker getLocationProvider() {
        return locationProvider;
    }
    private PhoneNumberUtil phoneNumberUtil;


    /**
     * Created and replaced only by ensureXmppSession; null until its first call.
     */
    XmppManager xmppSession = null;
    /**
     * User reference, password and XMPP URL joined from the last build; a different joined value
     * forces a new session.
     */
    private String xmppCredentials = null;

    /**
     * Paired with formatterCountry, the country this formatter was made for.
     */
    private AsYouTypeFormatter asYouTypeFormatter = null;
    private String formatterCountry;
    private String smsActivationCode = "";
    private BillingManager syncManager;
    private org.solovyev.android.checkout.Billing networkManager;
    private CreditManager creditManager;

    private ChatManager2 chatManager = null;

    public PhoneNumberUtil getPhoneNumberUtil() {
        if (phoneNumberUtil == null) {
            phoneNumberUtil = PhoneNumberUtil.getInstance();
        }
        return phoneNumberUtil;
    }

    private Preferences preferences = null;

    /**
     * Returns null until onCreate has run, and most getters here use the result without a check.
     */
    public Preferences getPreferences() {

        return preferences;
    }


    public String getSmsActivationCode() {
        if (smsActivationCode == null) {
            smsActivationCode = "";
        }
        return smsActivationCode;
    }

    public BillingManager getSyncManager() {
        return syncManager;
    }

    public org.solovyev.android.checkout.Billing getNetworkManager() {
        return networkManager;
    }

    /**
     * Created lazily; onAccountUpdated refreshes contacts only when it already exists.
     */
    public ChatManager2 getChatManager() {
        if (chatManager == null) {
            chatManager = new ChatManager2();
        }

        return chatManager;
    }

    public Checkout getInAppManager() {
        return inAppManager;
    }

    private HashMap<String, Contact> contactCache;

    public HashMap<String, Contact> getContactCache() {
        if (contactCache == null) {
            contactCache = new HashMap<>();
        }
        return contactCache;
    }

    /**
     * Sized at one eighth of the VM's maximum heap in kilobytes: a 256 MB limit gives 262,144 / 8
     * = 32,768 as the cache size.
     */
    public LruCache<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            bitmapCache = new BitmapCache(this, cacheSize);
        }

        return bitmapCache;
    }

    /**
     * A code stored under "stc" by setCurrencyCode takes priority; otherwise the default locale's
     * currency is used, for example AUD for en_AU.
     */
    public String getCurrencyCode() {
        if (!getInstance().getPreferences().getString("stc", "").isEmpty()) {
            return getInstance().getPreferences().getString("stc", "");
        }
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    /**
     * Null or empty codes are ignored, so this method cannot clear a stored code.
     */
    public void setCurrencyCode(String currencyCode) {
        if (currencyCode != null && !currencyCode.isEmpty()) {
            getInstance().getPreferences().putString("stc", currencyCode, Preferences.CommitMode.Apply);
        }
    }


    public float getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * Reads "pcountyCode" once and caches it, falling back to "AU". A value written later by
     * refreshLocationCountry is not seen after the first call.
     */
    public String getPreferredCountry() {
        if (preferredCountry == null) {
            preferredCountry = getPreferences().readString("pcountyCode", null);
            if (preferredCountry == null) {
                preferredCountry = "AU";
            }
        }
        return preferredCountry;
    }

    public StripeAccountList getStripeAccountList() {
        if (stripeAccountList == null) {
            stripeAccountList = new StripeAccountList();
        }
        return stripeAccountList;
    }

    private int tooltipDelay = 0;
    /**
     * Delays step by 2000 ms from zero: the first call returns 2000 and the second 4000.
     */
    public int nextTooltipDelay() {
        tooltipDelay += 2000;
        return tooltipDelay;
    }

    /**
     * Created lazily by getRequestQueue.
     */
    private RequestQueue requestQueue = null;

    public CreditManager getCreditManager() {
        return creditManager;
    }

    public DatabaseManager getLocalDatabase() {
        if (localDatabase == null) {
            localDatabase = new DatabaseManager(this);
        }

        return localDatabase;
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);

        }

        return requestQueue;
    }


    AmazonS3 s3Client = null;
    TransferUtility transferUtility = null;

    /**
     * Builds the S3 client from the decrypted credentials and then the transfer utility bound to
     * that client, each only once, so later calls return the same utility.
     */
    public TransferUtility getTransferUtility() {

        if (s3Client == null) {
            s3Client = new AmazonS3Client(WorldMessage.createAwsCredentials());
        }

        if (transferUtility == null) {
            transferUtility = new TransferUtility(s3Client, this);
        }

        return transferUtility;
    }

    /**
     * Every call goes through ensureXmppSession, so it may rebuild or reconnect the session as a
     * side effect.
     */
    public XmppManager getXmppSession() {
        ensureXmppSession();

        return xmppSession;
    }

    /**
     * Walks every account type. Personal uses the personal account (a fresh one if none is
     * stored); every other type uses a newly constructed Account, not the stored map entry. An
     * entry is kept only when hasClientAndXpUrl is true.
     */
    public Map<Consts.AccountType, Account> getActiveAccounts() {
        Map<Consts.AccountType, Account> activeAccounts = new HashMap<Consts.AccountType, Account>();

        for (Consts.AccountType type : Consts.AccountType.values()) {
            Account account = getPersonalAccount();
            if (null == account || !account.getAccountType().equals(type)) {
                account = new Account(type);
            }

            if (null != account && account.hasClientAndXpUrl()) {
                activeAccounts.put(type, account);
            }
        }
        return activeAccounts;
    }

    /**
     * Logs a purchase worth the product's credit to Facebook in the current currency and, unless
     * logging is on, an e-commerce event to Firebase. Each part has its own try, so one failing
     * does not block the other, and failures are silent.
     */
    public void trackPurchase(Product product) {
        try {
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(this);
            }
            facebookLogger.logPurchase(BigDecimal.valueOf(product.getCredit()), Currency.getInstance(getCurrencyCode()));

        } catch (Exception e) {
        }
        try {
            if (!WorldMessage.getInstance().getDebugSettings().isLoggingEnabled()) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, product.getAndroidId());
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, product.getProductName());
                params.putDouble(FirebaseAnalytics.Param.PRICE, product.getCredit());
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The session is built from the personal account credentials, and built again whenever they
     * change (sign-up, registration, environment switch). Any call made while disconnected starts
     * an asynchronous reconnect, unless there are no credentials yet to connect with.
     */
    public void ensureXmppSession() {
        Account account = getPersonalAccount();
        // The newline join turns the three parts into one comparison key; changing any of them
        // changes the key.
        String credentials = account.getUserReference() + "\n" + account.getPassword() + "\n" + account.getXpUrl();
        if (xmppSession == null || !credentials.equals(xmppCredentials)) {
            // The old connected session is disconnected before it is replaced.
            if (xmppSession != null && xmppSession.isConnected()) {
                xmppSession.disconnectInBackground();
            }
            xmppCredentials = credentials;
            xmppSession = new XmppManager();
            // connect is called even when the credentials are still empty, as before sign-up.
            xmppSession.connect(account.getUserReference(), account.getPassword(), account.getXpUrl());
        }

        // Reached on every call: a disconnected session retries asynchronously only when all three
        // parts are non-empty.
        if (!xmppSession.isConnected() && !account.getUserReference().isEmpty() && !account.getPassword().isEmpty() && !account.getXpUrl().isEmpty()) {
            xmppSession.connectAsync();
        }

    }

    public boolean isPlayServicesAvailable() {
        regionEnabled = this.getPlayServicesStatus() != ConnectionResult.SUCCESS;
        return this.getPlayServicesStatus() == ConnectionResult.SUCCESS;
    }

    public int getPlayServicesStatus() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    }

    /**
     * Shows Play services' own error text for the current status code.
     */
    public void showPlayServicesError() {
        Toast.makeText(this, GoogleApiAvailability.getInstance().getErrorString(getPlayServicesStatus()), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new inventory request for all purchases, plus SKU details for every non-empty
     * product id and rent SKU without duplicates. For example, products "a", "a", "" and rent SKUs
     * "a", "b" request ["a", "b"], and an empty list skips the SKU query. A new Checkout made from
     * the billing object is started before the billing manager receives it, and then each
     * registered RefreshListener is notified.
     */
    public void syncInAppPurchases() {
        billingResult = Inventory.Request.create();

        billingResult.loadAllPurchases();

        List<String> products = new ArrayList<>();
        for (Product product : getSyncManager().products) {
            if (!product.getAndroidId().isEmpty() && !products.contains(product.getAndroidId())) {
                products.add(product.getAndroidId());
            }
        }

        for (String sku : getSyncManager().getRentSkus()) {
            if (!products.contains(sku)) {
                products.add(sku);
            }
        }

        if (products.size() > 0) {
            billingResult.loadSkus("inapp", products);
        }

        inAppManager = Checkout.forApplication(networkManager);

        inAppManager.start();

        getSyncManager().setupBilling(inAppManager, billingResult);

        for (RefreshListener refreshListener : listeners.values()) {
            refreshListener.onRefresh();
        }
    }

    /**
     * A cached formatter is reused only while the requested country equals the one it was made for.
     * Any other country triggers a fresh lookup.
     */
    public AsYouTypeFormatter getFormatterForCountry(String countryIso) {
        if (phoneNumberUtil == null) {
            phoneNumberUtil = PhoneNumberUtil.getInstance();
        }

        // Once a formatter is cached, a null countryIso throws NullPointerException here.
        if (asYouTypeFormatter == null || !countryIso.equals(formatterCountry)) {
            asYouTypeFormatter = phoneNumberUtil.getAsYouTypeFormatter(countryIso);
            formatterCountry = countryIso;
        }

        return asYouTypeFormatter;

    }

    /**
     * Uses getSimCountry, which falls back to the locale's country when the SIM has none.
     */
    public AsYouTypeFormatter getSimCountryFormatter() {
        return getFormatterForCountry(getSimCountry());
    }

    /**
     * Looks up the number in the contacts provider and returns the display name of the first
     * match, or the number itself when nothing matches.
     */
    public String getContactName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        String name = number;
        // Without the contacts permission, or when no provider answers, the number is the name.
        Cursor cursor = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ? context.getContentResolver().query(uri, projection, null, null, null) : null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is used when several contacts share the number.
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Set through setActiveAccount, from onAccountUpdated or switchAccount; null until then.
     */
    Account activeAccount = null;

    /**
     * Refreshes credit for the new account; creditManager is created in onCreate, so this must not
     * run before then.
     */
    public void setActiveAccount(Account account) {
        activeAccount = account;
        creditManager.refresh();
    }

    public Account getActiveAccount() {
        return activeAccount;
    }

    public Map<Consts.AccountType, Account> getAccountMap() {
        return accountMap;
    }

    /**
     * An empty string marks the SIM country as not yet resolved; see getSimCountry.
     */
    String countryIso = "";

    /**
     * Sets the removed entry's address as the secret on the selected entry's account and on the
     * personal account, then notifies the number store and forces a credit refresh. Requires an
     * active account with a selected entry.
     */
    public void onStoreItemRemoved(NumberStore.NumberEntry numberEntry) {
        getActiveAccount().getSelectedEntry().getAccount().setSecret(numberEntry.address);
        getInstance().getPersonalAccount().setSecret(numberEntry.address);
        numberStore.notifyListener();
        creditManager.refreshCredit(true);
    }

    /**
     * Resolves the country once and caches it: the SIM country upper-cased, otherwise the default
     * locale's country. Exceptions, such as a missing telephony service, fall through to the
     * locale. If both are empty, the lookup runs again on the next call.
     */
    public String getSimCountry() {
        if (countryIso.isEmpty()) {
            try {
                countryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
            } catch (Exception e) {
            }
            if (countryIso.isEmpty()) {
                countryIso = Locale.getDefault().getCountry();
            }
        }

        return countryIso;
    }

    /**
     * Switches between the Personal and Business accounts when the new identity's business flag
     * differs from the current selection, then selects the identity on whichever account is now
     * active. If the target account is missing, switchAccount changes nothing and the entry is
     * selected on the old account.
     */
    public void onActiveAccountChanged(Identity identity) {
        Identity selectedIdentity = getActiveAccount().getSelectedEntry();
        if (selectedIdentity.isBusiness() && !identity.isBusiness()) {
            getInstance().switchAccount(Consts.AccountType.Personal);
        } else if (!selectedIdentity.isBusiness() && identity.isBusiness()) {
            getInstance().switchAccount(Consts.AccountType.Business);
        }
        getActiveAccount().selectEntry(identity.getIdentifier());

        numberStore.notifyListener();
        creditManager.refreshCredit(true);
    }

    /**
     * Applies a sign-in response. The identity flag routes it to the Business account, otherwise
     * to Personal, creating and storing the account if it is missing. Device registrations for the
     * business account report back through this same method, so that account is filled in on a
     * second pass. After credentials and identities are copied, the account matching the stored
     * active type may become active, and the number store, business mode, contacts and scale
     * factor are refreshed.
     */
    public void onAccountUpdated(BaseResponse response) {
        SignInResponse signInResponse = (SignInResponse) response;

        Account account;
        if (signInResponse.isIdentityFlag()) {
            account = getAccountMap().get(Consts.AccountType.Business);
            if (account == null) {
                account = new Account(Consts.AccountType.Business);
                accountMap.put(Consts.AccountType.Business, account);
            }
            getInstance().getDebugSettings().logDebug("Updating business account");

        } else {
            account = getAccountMap().get(Consts.AccountType.Personal);
            if (account == null) {
                account = new Account(Consts.AccountType.Personal);
                accountMap.put(Consts.AccountType.Personal, account);
            }
            getInstance().getDebugSettings().logDebug("Updating personal account");
            if (signInResponse.hasBusiness()) {
                getInstance().getDebugSettings().logDebug("Embedded business account");
                Account businessAccount = getAccountMap().get(Consts.AccountType.Business);

                // A new embedded business account takes its REST URL and temporary id from the
                // response and is stored at once. It then registers the device, and a successful
                // reply is fed back into onAccountUpdated.
                if (businessAccount == null) {
                    businessAccount = new Account(Consts.AccountType.Business);
                    businessAccount.setRestUrl(signInResponse.getBusinessRealm());
                    businessAccount.setTemporaryId(signInResponse.getBusinessTmsi());

                    accountMap.put(Consts.AccountType.Business, businessAccount);
                    new DeviceRegisterRequest(businessAccount, (code, result) -> {
                        switch (code) {
                            case Success:
                                // Registration was a success
                                getInstance().onAccountUpdated(result);
                                break;
                            default:
                                break;
                        }
                    });
                }
            } else {
                Account businessAccount = getAccountMap().get(Consts.AccountType.Business);
                // initialized is cleared before re-registering, so later personal sign-ins without
                // a business part do not register again until something sets the flag back.
                if (businessAccount != null && businessAccount.initialized) {
                    businessAccount.setSecret(signInResponse.getPersonalAddress());
                    businessAccount.initialized = false;

                    // Register the device
                    new DeviceRegisterRequest(businessAccount, (code, result) -> {
                        switch (code) {
                            case Success:
                                // Registration was a success
                                getInstance().onAccountUpdated(result);
                                break;
                            default:
                                break;
                        }
                    });
                }
            }
        }

        account.setUserReference(signInResponse.getPersonalAddress());
        account.setPassword(signInResponse.getPersonalPassword());
        account.setClientUrl(signInResponse.getClerkUrl());
        account.setXpUrl(signInResponse.getXmppUrl());
        account.setEntries(signInResponse.getIdentities());

        // The stored active type decides which account may become active, and an empty or unknown
        // name falls back to Personal. This happens only while no account is active, so later
        // responses keep the current selection.
        String activeAccountType = getActiveAccountType();

        Consts.AccountType currentAccountType = Consts.AccountType.Personal;

        if (!activeAccountType.isEmpty()) {
            try {
                currentAccountType = Consts.AccountType.valueOf(activeAccountType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (activeAccount == null && account.getAccountType() == currentAccountType) {
            getInstance().setActiveAccount(account);
        }

        numberStore.refresh();

        // A force-update flag turns on business mode, which also switches to the Business account
        // when one is stored.
        if (signInResponse.isForceUpdate()) {
            enableBusinessMode();
        }
        if (null != chatManager) {
            chatManager.ensureContacts();
        }

        // Only positive rates replace scaleFactor; 0 keeps the previous value, which defaults to
        // 1.0.
        if (signInResponse.getExchangeRate() > 0.0f) {
            scaleFactor = signInResponse.getExchangeRate();
        }
    }

    /**
     * Sets the flag even when switchAccount finds no Business account to activate.
     */
    public void enableBusinessMode() {
        businessMode = true;
        switchAccount(Consts.AccountType.Business);
    }

    /**
     * Returns false and changes nothing when no account of that type is stored. Otherwise it
     * activates the account, persists the type, notifies the number store and refreshes credit.
     */
    public boolean switchAccount(Consts.AccountType accountType) {
        Account account = getAccountMap().get(accountType);
        if (account != null) {
            setActiveAccount(account);
            setActiveAccountType(accountType);
            numberStore.notifyListener();
            creditManager.refreshCredit(true);
            return true;
        }
        return false;
    }

    public void setActiveAccountType(Consts.AccountType accountType) {
        getPreferences().putString("activeAccountType", accountType.toString(), Preferences.CommitMode.Apply);
    }

    public String getActiveAccountType() {
        return getPreferences().readString("activeAccountType", "");
    }

    /**
     * When none is stored, a new unsaved Personal account is returned, and changes to it are not
     * kept in accountMap.
     */
    public Account getPersonalAccount() {
        Account account = getAccountMap().get(Consts.AccountType.Personal);
        return account != null ? account : new Account(Consts.AccountType.Personal);
    }

    /**
     * The stored personal account (null before sign-up) and its own phone number as user id.
     */
    public AccountSession getAccountSession() {
        return new AccountSession(getAccountMap().get(Consts.AccountType.Personal), getPersonalAccount().getOwnPhone());
    }

    private NumberStore numberStore;

    /**
     * Play prices are in micro-units, so the amount is divided by 1,000,000: 1,990,000 becomes
     * 1.99. Both events use the SKU's own currency, and failures are silent.
     */
    public void trackStorePurchase(Sku iabProduct) {
        try {
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(this);

            }
            facebookLogger.logPurchase(BigDecimal.valueOf(iabProduct.detailedPrice.amount / 1000000f), Currency.getInstance(iabProduct.detailedPrice.currency));
        } catch (Exception e) {
        }

        try {
            if (!WorldMessage.getInstance().getDebugSettings().isLoggingEnabled()) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "WP - Android");
                params.putString(FirebaseAnalytics.Param.CURRENCY, iabProduct.detailedPrice.currency);
                params.putDouble(FirebaseAnalytics.Param.PRICE, iabProduct.detailedPrice.amount / 1000000f);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Notified at the end of each syncInAppPurchases call.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Keyed by caller-chosen names; adding with an existing key replaces the earlier listener.
     */
    private Map<String, RefreshListener> listeners = new HashMap<>();

    public void addListener(String key, RefreshListener listener) {
        listeners.put(key, listener);
    }

    /**
     * Returns an empty map when the package info cannot be found; the version code is stored as a
     * string.
     */
    public Map<String, String> getAppVersionInfo() {
        Map<String, String> versionInfo = new HashMap<>();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo != null) {
            versionInfo.put("versionName", packageInfo.versionName);
            versionInfo.put("versionCode", "" + packageInfo.versionCode);
        }
        return versionInfo;
    }

    public String getAndroidId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * Concatenates the decimal hashCode of each signing signature, so hashes 123 and -45 give
     * "123-45". Returns an empty string when the package lookup fails.
     */
    public String getSignatureHash() {
        String hash = "";
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                hash += signature.hashCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public String getVersionName() {
        String versionName = "";
        try {
            Context ctx = getApplicationContext();
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (getDebugSettings().isLoggingEnabled()) Log.e("WorldMessageLog", "cannot get version name", e);
        }
        return versionName;
    }

    public void setGcmToken(String token) {
        getPreferences().putString("gcmt", token, Preferences.CommitMode.Apply);
    }

    public String getGcmToken() {
        return getPreferences().readStringValue("gcmt", null, true);
    }

    /**
     * The contact's name is used as the title when found, otherwise the raw number.
     */
    public void showContactNotification(String number, String message) {
        String contact = getContactName(this, number);
        showNotification(contact, message);
    }

    /**
     * Every call uses notification id 0, so each new notification replaces the previous one. On
     * Oreo and newer the channel is created before posting. Tapping opens MainActivity on top of
     * its declared parent stack.
     */
    public void showNotification(String title, String message) {
        String channelId = getString(R.string.notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setChannelId(channelId);
        builder.setAutoCancel(true);

        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The first value is the initial delay, then vibration and pause alternate, each 1000 ms.
        builder.setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L});
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(soundUri);
        // Plays the default sound directly, in addition to setting it on the notification.
        RingtoneManager.getRingtone(getApplicationContext(), soundUri).play();

        notificationManager.notify(0, builder.build());
    }

    /**
     * With logging enabled, the name gets a "DEBUG " prefix and only Facebook receives it, because
     * the Firebase part is skipped. A value of 0 or less is sent without an amount to Facebook and
     * without a price to Firebase.
     */
    public void logPriceEvent(String name, String category, String action, double value) {
        if(getDebugSettings().isLoggingEnabled()){
            name = "DEBUG " + name;
        }

        try {
            if (facebookLogger == null) {
                facebookLogger = AppEventsLogger.newLogger(this);
            }

            if(value > 0) {
                facebookLogger.logEvent(name, value);
            }else{
                facebookLogger.logEvent(name);
            }
        } catch (Exception e) {
        }

        try {
            if (!WorldMessage.getInstance().getDebugSettings().isLoggingEnabled()) {
                Bundle params = new Bundle();
                params.putString("category", category);
                params.putString("action", action);
                if(value > 0){
                    params.putDouble(FirebaseAnalytics.Param.PRICE, value);
                }

                firebaseAnalytics.logEvent("app_event", params);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always echoes the message to the debug log. It is sent to the server when compulsory, or
     * when a temporary environment is active and the message is non-empty, and replies are only
     * logged.
     */
    public void logMessage(String message, String category, boolean compulsory) {
        getDebugSettings().logDebug(message);

        if (compulsory || (getDebugSettings().isTemporaryEnvActive() && (message != null && !message.isEmpty()))) {
            new LogMessageRequest(message, category, compulsory, (code, response) -> {
                switch (code) {
                    case Success:
                        getDebugSettings().logDebug("logMsg - responseCode == 200");
                        break;
                    default:
                        getDebugSettings().logDebug("logMsg - failed.");
                        break;
                }
            });
        }
    }

    public void logSimpleEvent(String message, String category) {
        logMessage(message, category, false);
    }

    /**
     * The first list is kept by reference and later lists are appended into it, so later calls
     * modify the caller's first list.
     */
    public void setPendingItems(List<String> mpendingItems) {
        if (pendingItems == null) {
            pendingItems = mpendingItems;
        } else {
            pendingItems.addAll(mpendingItems);
        }
    }

    public boolean isBusinessMode() {
        return businessMode;
    }

    /**
     * Deletes every row of the four chat tables, since a null where clause matches all rows, and
     * returns the total number deleted; then clears the chat manager's chats.
     */
    public int clearLocalDatabase() {
        int rows = 0;

        SQLiteDatabase db = getInstance().getLocalDatabase().getDatabase();

        rows += db.delete("chatusrs", null, null);
        rows += db.delete("usralias", null, null);
        rows += db.delete("msgs", null, null);
        rows += db.delete("chts", null, null);

        getChatManager().clearChats();


        return rows;
    }

    /**
     * Flattens the identity maps of all stored accounts into one list, in HashMap iteration order,
     * which is not fixed.
     */
    public ArrayList<Identity> getAllEntries() {
        ArrayList<Identity> identities = new ArrayList<>();
        Iterator<Map.Entry<Consts.AccountType, Account>> iterator = accountMap.entrySet().iterator();
        while (iterator.hasNext()) {
            for (Map.Entry<String, Identity> entry : iterator.next().getValue().getIdentityMap().entrySet()) {
                identities.add(entry.getValue());
            }
        }
        return identities;
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    /**
     * The instance is published and preferences are created first, because later steps such as
     * CreditManager, and callers of getInstance, rely on them. Branch and Facebook initialization
     * failures are ignored. Firebase is set up, and an app-open event logged, only when logging is
     * disabled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        preferences = new Preferences();

        try {
            Branch.getAutoInstance(this);
        } catch (Exception e) {
        }

        try {
            FacebookSdk.sdkInitialize(this);
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
        }

        if (!getDebugSettings().isLoggingEnabled()) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle bundle = new Bundle();

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
        }

        locationProvider = new LocationTracker();


        numberStore = new NumberStore(this);
        creditManager = new CreditManager(this, getPreferences());
        syncManager = new BillingManager();

        // Play billing is created with the key from PublicKeyProvider; syncInAppPurchases later
        // wraps it in a Checkout.
        networkManager = new org.solovyev.android.checkout.Billing(this, new PublicKeyProvider(this));
        new InteropClient(this);

        Stetho.initializeWithDefaults(this);


    }

    /**
     * Created on demand by getDebugSettings.
     */
    private DebugSettings debugSettings = null;
}

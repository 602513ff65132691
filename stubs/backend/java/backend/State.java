// Part of the stand-in for the app's servers (test backend, not shipped with the app).
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend's memory: devices, accounts (mobile, leased numbers, credit ledger, referrals), SMS
 * codes, media registrations, card tokens, S3 objects, log messages, and the inventory read from
 * the data files in stubs/backend. Callers lock the instance around every use.
 */
final class State {
    static final double SMS_COST = 0.05;
    static final double VOICE_PER_MINUTE = 0.02;
    static final int INVITE_MINUTES = 10;
    static final double INVITE_CREDIT = 1.0;
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** One app installation, known by its device id (the primaryIp of the A2 header). */
    static final class Device {
        final String id;
        String tmsi;
        String hlrId;
        String password;
        Account account;
        String mac = "";
        String notificationToken = "";
        String currency = "";
        String latitude = "";
        String longitude = "";
        /** Set by the admin port: the next payment succeeds. */
        boolean nextPaymentPaid;
        /** Payments verified by E17 and not yet consumed by E18. */
        int verifiedPayments;

        Device(String id) {
            this.id = id;
        }
    }

    /** One subscriber, known by the digits of the mobile number. */
    static final class Account {
        final String mobile;
        final List<Lease> leases = new ArrayList<>();
        final List<Referral> referrals = new ArrayList<>();
        final List<Device> devices = new ArrayList<>();
        double credit;
        boolean purchased;

        Account(String mobile) {
            this.mobile = mobile;
        }
    }

    static final class Lease {
        final Number number;
        long expiry;

        Lease(Number number, long expiry) {
            this.number = number;
            this.expiry = expiry;
        }
    }

    static final class Referral {
        final String guid;
        final int minutes;
        final String invitee;
        boolean consumed;

        Referral(String guid, int minutes, String invitee) {
            this.guid = guid;
            this.minutes = minutes;
            this.invitee = invitee;
        }
    }

    static final class Country {
        String iso, name, dial, id, a2b;
        double lat, lon;
    }

    static final class Area {
        String iso, code, name;
        double clat, clon, alat, alon;
        int sms;
    }

    static final class Number {
        String iso, area, number, provider;
        double setup, monthly, perMinute, perSms, perMms;
        int freeMinutes;
        boolean mms;
    }

    static final class Product {
        int id;
        String name, description, androidId, creditType, displayGroup;
        double credit, basePrice;
    }

    static final class Subdivision {
        String countryCode, countryName, adminCode1, adminName1, fips, iso;
        double latMin, latMax, lonMin, lonMax;
    }

    static final class Media {
        final String thread;
        final Set<String> users;

        Media(String thread, Set<String> users) {
            this.thread = thread;
            this.users = users;
        }
    }

    static final class Card {
        String last4, brand;
        int expMonth, expYear;
    }

    static final class S3Object {
        final byte[] data;
        final String contentType;
        final String etag;

        S3Object(byte[] data, String contentType, String etag) {
            this.data = data;
            this.contentType = contentType;
            this.etag = etag;
        }
    }

    final SecureRandom random = new SecureRandom();

    final Map<String, Device> devicesById = new HashMap<>();
    final Map<String, Device> devicesByTmsi = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    /** Last SMS code per mobile digits, and the device that asked for it. */
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> smsDevice = new HashMap<>();
    /** Last code sent per mobile digits, kept after use (admin port). */
    final Map<String, String> lastSms = new HashMap<>();
    /** Mobile digits not yet registered -> accounts that looked them up (E19): they get a referral on sign-up. */
    final Map<String, Set<Account>> invitations = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<String, Card> cardTokens = new HashMap<>();
    final Map<String, S3Object> objects = new HashMap<>();
    final List<String> logs = new ArrayList<>();

    final Map<String, Country> countries = new LinkedHashMap<>();
    final List<Area> areas = new ArrayList<>();
    final List<Number> numbers = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final Map<String, Double> rates = new HashMap<>();
    final List<Subdivision> subdivisions = new ArrayList<>();

    State(Path dataDir) throws IOException {
        for (String[] f : rows(dataDir.resolve("numbers.txt"))) {
            switch (f[0]) {
                case "C": {
                    Country c = new Country();
                    c.iso = f[1]; c.name = f[2]; c.dial = f[3]; c.id = f[4]; c.a2b = f[5];
                    c.lat = Double.parseDouble(f[6]); c.lon = Double.parseDouble(f[7]);
                    countries.put(c.iso, c);
                    break;
                }
                case "A": {
                    Area a = new Area();
                    a.iso = f[1]; a.code = f[2]; a.name = f[3];
                    a.clat = Double.parseDouble(f[4]); a.clon = Double.parseDouble(f[5]);
                    a.alat = Double.parseDouble(f[6]); a.alon = Double.parseDouble(f[7]);
                    a.sms = Integer.parseInt(f[8]);
                    areas.add(a);
                    break;
                }
                case "N": {
                    Number n = new Number();
                    n.iso = f[1]; n.area = f[2]; n.number = f[3];
                    n.setup = Double.parseDouble(f[4]); n.monthly = Double.parseDouble(f[5]);
                    n.perMinute = Double.parseDouble(f[6]); n.perSms = Double.parseDouble(f[7]);
                    n.perMms = Double.parseDouble(f[8]); n.freeMinutes = Integer.parseInt(f[9]);
                    n.mms = n.perMms > 0; n.provider = f[10];
                    numbers.add(n);
                    break;
                }
                default:
                    throw new IOException("numbers.txt: unknown row " + String.join("|", f));
            }
        }
        for (String[] f : rows(dataDir.resolve("products.txt"))) {
            if (f[0].equals("P")) {
                Product p = new Product();
                p.id = Integer.parseInt(f[1]); p.name = f[2]; p.description = f[3]; p.androidId = f[4];
                p.creditType = f[5]; p.displayGroup = f[6];
                p.credit = Double.parseDouble(f[7]); p.basePrice = Double.parseDouble(f[8]);
                products.add(p);
            } else if (f[0].equals("X")) {
                rates.put(f[1], Double.parseDouble(f[2]));
            } else {
                throw new IOException("products.txt: unknown row " + String.join("|", f));
            }
        }
        for (String[] f : rows(dataDir.resolve("geonames.txt"))) {
            Subdivision s = new Subdivision();
            s.countryCode = f[0]; s.countryName = f[1]; s.adminCode1 = f[2]; s.adminName1 = f[3];
            s.fips = f[4]; s.iso = f[5];
            s.latMin = Double.parseDouble(f[6]); s.latMax = Double.parseDouble(f[7]);
            s.lonMin = Double.parseDouble(f[8]); s.lonMax = Double.parseDouble(f[9]);
            subdivisions.add(s);
        }
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    // ---- helpers ----

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String smsCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    /** Units of the currency per world credit; an unknown currency counts as 1. */
    double rate(String currency) {
        Double r = currency == null ? null : rates.get(currency.toUpperCase());
        return r == null ? 1.0 : r;
    }

    Device device(String id) {
        return devicesById.computeIfAbsent(id, Device::new);
    }

    Account account(String mobileDigits) {
        return accounts.get(mobileDigits);
    }

    Number number(String numberDigits) {
        for (Number n : numbers) {
            if (Text.digits(n.number).equals(numberDigits)) {
                return n;
            }
        }
        return null;
    }

    /** The account leasing the number, or null. */
    Account leaseholder(Number n) {
        for (Account a : accounts.values()) {
            for (Lease l : a.leases) {
                if (l.number == n) {
                    return a;
                }
            }
        }
        return null;
    }

    Lease lease(Account a, String numberDigits) {
        for (Lease l : a.leases) {
            if (Text.digits(l.number.number).equals(numberDigits)) {
                return l;
            }
        }
        return null;
    }

    /** The account whose primary or leased number has these digits. */
    Account owner(String digits) {
        Account a = accounts.get(digits);
        if (a != null) {
            return a;
        }
        Number n = number(digits);
        return n == null ? null : leaseholder(n);
    }

    Area area(String iso, String code) {
        for (Area a : areas) {
            if (a.iso.equalsIgnoreCase(iso) && a.code.equals(code)) {
                return a;
            }
        }
        return null;
    }

    /** Creates the account on first verification and hands out invitation referrals. */
    Account verifiedAccount(String mobileDigits) {
        Account a = accounts.get(mobileDigits);
        if (a == null) {
            a = new Account(mobileDigits);
            accounts.put(mobileDigits, a);
            Set<Account> inviters = invitations.remove(mobileDigits);
            if (inviters != null) {
                for (Account inviter : inviters) {
                    inviter.referrals.add(new Referral(java.util.UUID.randomUUID().toString(), INVITE_MINUTES, mobileDigits));
                }
            }
        }
        return a;
    }

    void invite(Account inviter, String mobileDigits) {
        if (!mobileDigits.isEmpty() && owner(mobileDigits) == null) {
            invitations.computeIfAbsent(mobileDigits, k -> new LinkedHashSet<>()).add(inviter);
        }
    }

    /** XMPP login check: username is the mobile ("+61...", with or without '+'), password the device's personal-password. */
    synchronized boolean checkXmpp(String username, String password) {
        Account a = accounts.get(Text.digits(username));
        if (a == null || password == null) {
            return false;
        }
        for (Device d : a.devices) {
            if (password.equals(d.password)) {
                return true;
            }
        }
        return false;
    }
}

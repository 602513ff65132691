// Part of the stand-in for the app's servers (test backend, not shipped with the app).
package backend;

import backend.Http11.Exchange;
import backend.Http11.HttpError;
import backend.State.Account;
import backend.State.Area;
import backend.State.Card;
import backend.State.Country;
import backend.State.Device;
import backend.State.Lease;
import backend.State.Media;
import backend.State.Number;
import backend.State.Product;
import backend.State.Referral;
import backend.State.S3Object;
import backend.State.Subdivision;
import backend.Text.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers: the REST API (E1-E20 of GAPS §8), card tokens
 * (payments.example), GeoNames and S3 over HTTPS on 127.0.0.1:443, an admin port on
 * 127.0.0.1:8099 (plain HTTP), and the XMPP server on 5222. Run from the project root; prints
 * "backend ready" once listening and runs until killed.
 */
public final class Backend {
    static final String CLERK = "io.example";
    static final String DOMAIN = "chat.example";
    static final String BUCKET = "example-bucket";
    static final String REGION = "us-west-1";
    static final Path KEYSTORE = Path.of("target/stubs/tls.p12");
    static final char[] STOREPASS = "changeit".toCharArray();
    static final int HTTPS_PORT = 443;
    static final int ADMIN_PORT = 8099;
    static final int XMPP_PORT = 5222;

    private static final String XML = "application/xml; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final State st;

    Backend(State st) {
        this.st = st;
    }

    public static void main(String[] args) throws Exception {
        List<String> hosts = hostNames(Path.of("stubs/hosts"));
        SSLContext ssl = tls(hosts);
        State st = new State(Path.of("stubs/backend"));
        Backend b = new Backend(st);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket https = ssl.getServerSocketFactory().createServerSocket(HTTPS_PORT, 128, loopback);
        Http11.serve(https, b::https, "https");
        ServerSocket admin = new ServerSocket(ADMIN_PORT, 50, loopback);
        Http11.serve(admin, b::admin, "admin");
        new XmppServer(DOMAIN, ssl, st::checkXmpp).start(XMPP_PORT);
        System.out.println("backend ready");
    }

    /** Every name of the hosts file (after the address on each line). */
    static List<String> hostNames(Path hostsFile) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hostsFile)) {
            int hash = line.indexOf('#');
            String[] f = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            names.addAll(Arrays.asList(f).subList(Math.min(1, f.length), f.length));
        }
        names.remove("");
        return new ArrayList<>(names);
    }

    /** Makes the self-signed certificate with keytool when missing, and a server context from it. */
    static SSLContext tls(List<String> hosts) throws Exception {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : hosts) {
                san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
            }
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=io.example", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed with exit code " + p.exitValue());
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            ks.load(in, STOREPASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- dispatch

    void https(Exchange x) throws Exception {
        String host = x.host();
        String path = x.path.replaceAll("/{2,}", "/");
        if (host.equals("payments.example")) {
            payments(x, path);
        } else if (host.equals("api.geonames.org")) {
            geonames(x, path);
        } else if (host.endsWith(".amazonaws.com")) {
            synchronized (st) {
                s3(x, host);
            }
        } else if (host.equals("io.example") || host.equals("testing.hlr.example") || host.equals("staging.hlr.example")) {
            api(x, path);
        } else {
            throw new HttpError(404, "no such host: " + host);
        }
    }

    private void api(Exchange x, String path) throws Exception {
        boolean json = path.endsWith(".json");
        try {
            synchronized (st) {
                route(x, path);
            }
        } catch (HttpError e) {
            x.headers.clear();
            if (json) {
                x.send(e.status, JSON, Text.toJson(Map.of("error", e.getMessage())));
            } else {
                x.send(e.status, XML, new Xml().open("errors").el("error", e.getMessage()).close("errors").toString());
            }
            System.out.println("API " + x.method + " " + path + " -> " + e.status + " " + e.getMessage());
        }
    }

    private void route(Exchange x, String path) throws Exception {
        switch (path) {
            case "/api/v2/devices.xml": method(x, "GET"); deviceRegister(x); break;
            case "/api/devices/verify_token.xml": method(x, "GET"); verifyToken(x); break;
            case "/api/devices/sign_up.xml": method(x, "GET"); signUp(x); break;
            case "/api/devices/retrieve_credit.xml": method(x, "GET"); retrieveCredit(x); break;
            case "/messages/find_media_url.json": method(x, "GET"); findMediaUrl(x); break;
            case "/api/devices/get_countries.xml": method(x, "POST"); countries(x); break;
            case "/api/devices/get_areas.xml": method(x, "POST"); areas(x); break;
            case "/api/devices/get_dids.xml": method(x, "POST"); dids(x); break;
            case "/api/devices/buy_number": method(x, "POST"); buyNumber(x); break;
            case "/api/devices/release_number": method(x, "POST"); releaseNumber(x); break;
            case "/api/devices/credit_consumed": method(x, "POST"); creditConsumed(x); break;
            case "/api/devices/charge_stripe": method(x, "POST"); chargeStripe(x); break;
            case "/api/devices/get_products": method(x, "POST"); products(x); break;
            case "/api/devices/get_purchased_products": method(x, "POST"); purchasedProducts(x); break;
            case "/api/log_message": method(x, "POST"); logMessage(x); break;
            case "/api/devices/purchase": method(x, "POST"); purchase(x); break;
            case "/api/devices/purchase_consumed": method(x, "POST"); purchaseConsumed(x); break;
            case "/messages/check_identities.json": method(x, "POST"); checkIdentities(x); break;
            case "/messages/register_media_upload.json": method(x, "POST"); registerMediaUpload(x); break;
            default: throw new HttpError(404, "no such endpoint: " + path);
        }
    }

    // ---------------------------------------------------------------- request helpers

    private static void method(Exchange x, String expected) {
        if (!x.method.equals(expected)) {
            throw new HttpError(405, x.method + " not allowed, use " + expected);
        }
    }

    /** Query parameters plus, unless the body is JSON, form parameters of the body. */
    private static Map<String, String> params(Exchange x) {
        Map<String, String> p = Text.form(x.query);
        String type = x.header("Content-Type");
        if (x.body.length > 0 && (type == null || !type.contains("json"))) {
            p.putAll(Text.form(x.bodyText()));
        }
        return p;
    }

    private static String param(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private static Map<String, Object> jsonBody(Exchange x) {
        try {
            return Text.jsonObject(x.bodyText());
        } catch (RuntimeException e) {
            throw new HttpError(400, "invalid JSON body: " + e.getMessage());
        }
    }

    /** The token of "Authorization: Token token=<t>". */
    private static String token(Exchange x) {
        String a = x.header("Authorization");
        if (a == null || !a.startsWith("Token token=")) {
            throw new HttpError(401, "Authorization: Token token=... required");
        }
        String t = a.substring("Token token=".length()).replace("\"", "").trim();
        if (t.isEmpty()) {
            throw new HttpError(401, "empty token");
        }
        return t;
    }

    /** A1: the TMSI of a verified device. */
    private Device a1(Exchange x) {
        Device d = st.devicesByTmsi.get(token(x));
        if (d == null || d.account == null) {
            throw new HttpError(401, "unknown TMSI");
        }
        return d;
    }

    /** A2: the device id (primaryIp) a device signed up with. */
    private Device a2(Exchange x) {
        Device d = st.devicesById.get(token(x));
        if (d == null) {
            throw new HttpError(401, "unknown device");
        }
        return d;
    }

    private static void xml(Exchange x, Xml xml) {
        x.send(200, XML, xml.toString());
    }

    private static void json(Exchange x, Object value) {
        x.send(200, JSON, Text.toJson(value));
    }

    /** A plain decimal: 2.5 -> "2.5", 3.0 -> "3", at most 4 decimals. */
    static String num(double v) {
        BigDecimal d = BigDecimal.valueOf(Math.round(v * 10000) / 10000.0).stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
    }

    private static String date(long millis) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).toString();
    }

    // ---------------------------------------------------------------- sign-up and registration

    /** E3: sends (prints) an SMS code to the mobile. A2 with any device id, plus x-api-key. */
    private void signUp(Exchange x) {
        String expectedKey = System.getenv("WORLDMESSAGE_API_KEY") == null ? "" : System.getenv("WORLDMESSAGE_API_KEY");
        String key = x.header("x-api-key") == null ? "" : x.header("x-api-key");
        if (!key.equals(expectedKey)) {
            throw new HttpError(401, "invalid API key");
        }
        String id = token(x);
        Map<String, String> p = params(x);
        String mobile = Text.digits(param(p, "mobile"));
        if (mobile.length() < 6) {
            throw new HttpError(400, "invalid mobile number");
        }
        Device d = st.device(id);
        d.mac = param(p, "mac");
        if (!param(p, "notification_token").isEmpty()) {
            d.notificationToken = param(p, "notification_token");
        }
        String code = st.smsCode();
        st.smsCodes.put(mobile, code);
        st.smsDevice.put(mobile, id);
        st.lastSms.put(mobile, code);
        System.out.println("SMS to +" + mobile + ": " + code);
        boolean invited = st.invitations.containsKey(mobile);
        xml(x, new Xml().open("hash")
                .el("inviteText", "Chat with me on WorldMessage: https://" + CLERK + "/join?ref=" + mobile)
                .el("perUserInviteBonus", State.INVITE_MINUTES)
                .el("viralThreshold", 5)
                .el("viralUserInviteBonus", 5 * State.INVITE_MINUTES)
                .el("sharingIncentive", State.INVITE_MINUTES / 2)
                .el("signupIncentive", invited ? State.INVITE_MINUTES : 0)
                .el("landingURL", "https://" + CLERK + "/join")
                .close("hash"));
    }

    /** E2: checks mobile + code for the device that asked for it; gives the device a TMSI. */
    private void verifyToken(Exchange x) {
        String id = token(x);
        Map<String, String> p = params(x);
        String mobile = Text.digits(param(p, "mobile"));
        String code = Text.decodeFully(param(p, "token")).trim();
        String expected = st.smsCodes.get(mobile);
        if (expected == null) {
            throw new HttpError(404, "no code was sent to this mobile");
        }
        if (!id.equals(st.smsDevice.get(mobile))) {
            throw new HttpError(401, "the code was sent for another device");
        }
        if (!expected.equals(code)) {
            throw new HttpError(422, "invalid code");
        }
        st.smsCodes.remove(mobile);
        st.smsDevice.remove(mobile);
        Device d = st.device(id);
        Account a = st.verifiedAccount(mobile);
        if (d.account != null && d.account != a) {
            d.account.devices.remove(d);
        }
        if (!a.devices.contains(d)) {
            a.devices.add(d);
        }
        d.account = a;
        if (d.tmsi != null) {
            st.devicesByTmsi.remove(d.tmsi);
        }
        d.tmsi = st.hex(8);
        st.devicesByTmsi.put(d.tmsi, d);
        if (d.hlrId == null) {
            d.hlrId = "hlr-" + st.hex(4);
        }
        if (d.password == null) {
            d.password = st.hex(12);
        }
        if (!param(p, "notification_token").isEmpty()) {
            d.notificationToken = param(p, "notification_token");
        }
        System.out.println("verified +" + mobile + " on device " + id + ": TMSI " + d.tmsi);
        xml(x, new Xml().open("hash").el("TMSI", d.tmsi).el("HLR-ID", d.hlrId).close("hash"));
    }

    /** E1: the account's settings and identities for a registered device. */
    private void deviceRegister(Exchange x) {
        Device d = a1(x);
        Map<String, String> p = params(x);
        if (!param(p, "mac").isEmpty()) {
            d.mac = param(p, "mac");
        }
        if (!param(p, "notification_token").isEmpty()) {
            d.notificationToken = param(p, "notification_token");
        }
        if (!param(p, "currency").isEmpty()) {
            d.currency = param(p, "currency");
        }
        d.latitude = param(p, "latitude");
        d.longitude = param(p, "longitude");
        // A business registration (primary_identity sent) is answered as a business realm would: identities flagged business.
        boolean business = !param(p, "primary_identity").isEmpty();
        Account a = d.account;
        Xml xml = new Xml().open("hash")
                .el("clerk-url", CLERK)
                .el("xmpp-url", DOMAIN)
                .el("personal-username", "+" + a.mobile)
                .el("personal-password", d.password)
                .el("sms-cost", num(State.SMS_COST))
                .el("sms-rates", Math.round(1 / State.SMS_COST))
                .el("exchange-rate", num(st.rate(d.currency)))
                .el("purchased-world-credit", a.purchased)
                .el("force", false)
                .el("business-tmsi", "")
                .el("business-realm", "")
                .open("identities");
        identity(xml, "+" + a.mobile, "PRIMARY", "", 0, 0, State.VOICE_PER_MINUTE, State.SMS_COST, business);
        for (Lease l : a.leases) {
            identity(xml, l.number.number, "VIRTUAL_ID", date(l.expiry), l.number.setup, l.number.monthly,
                    l.number.perMinute, l.number.perSms, business);
        }
        xml(x, xml.close("identities").close("hash"));
    }

    private static void identity(Xml xml, String id, String type, String expiry, double setup, double renewal,
                                 double voice, double sms, boolean business) {
        xml.open("identity").el("id", id).el("id-type", type).el("voice", true).el("sms", true).el("wifi", true)
                .el("business", business).el("expiry", expiry)
                .open("cost").el("setup", num(setup)).el("renewal", num(renewal)).el("voice-per-minute", num(voice))
                .el("sms-inbound-cost", 0).el("sms-outbound-cost", num(sms)).el("data-per-mb", 0).close("cost")
                .close("identity");
    }

    // ---------------------------------------------------------------- credit, referrals, payments

    /** E4: the account's unconsumed referral credits. A2. */
    private void retrieveCredit(Exchange x) {
        Device d = a2(x);
        if (d.account == null) {
            throw new HttpError(401, "device not verified");
        }
        Xml xml = new Xml().open("referrals");
        for (Referral r : d.account.referrals) {
            if (!r.consumed) {
                xml.open("referral").open("credits").el("guid", r.guid).el("minutes", r.minutes).close("credits").close("referral");
            }
        }
        xml(x, xml.close("referrals"));
    }

    /** E12: marks a referral consumed and books its credit. */
    private void creditConsumed(Exchange x) {
        Account a = a1(x).account;
        String guid = param(params(x), "guid");
        for (Referral r : a.referrals) {
            if (r.guid.equals(guid)) {
                if (r.consumed) {
                    throw new HttpError(409, "referral already consumed");
                }
                r.consumed = true;
                a.credit += State.INVITE_CREDIT;
                xml(x, new Xml().open("hash").el("guid", guid).el("credit", num(a.credit)).close("hash"));
                return;
            }
        }
        throw new HttpError(404, "no such referral");
    }

    /** E15: the credit ledger. */
    private void purchasedProducts(Exchange x) {
        Account a = a1(x).account;
        xml(x, new Xml().open("hash").open("credit").el("worldCredit", num(a.credit)).close("credit").close("hash"));
    }

    /** E14: the products, priced in the currency given as "location". */
    private void products(Exchange x) {
        a1(x);
        double rate = st.rate(param(params(x), "location"));
        Xml xml = new Xml().open("hash").open("products");
        for (Product p : st.products) {
            xml.open("product").el("id", p.id).el("name", p.name).el("description", p.description)
                    .el("androidId", p.androidId).el("creditType", p.creditType).el("displayGroup", p.displayGroup)
                    .el("credit", num(p.credit)).el("basePrice", Text.money(p.basePrice * rate)).close("product");
        }
        xml(x, xml.close("products").close("hash"));
    }

    /** E17: verifies a store purchase; only a payment marked paid on the admin port passes. */
    @SuppressWarnings("unchecked")
    private void purchase(Exchange x) {
        Device d = a1(x);
        Object product = jsonBody(x).get("product");
        if (!(product instanceof Map)) {
            throw new HttpError(400, "product missing");
        }
        Product p = product(String.valueOf(((Map<String, Object>) product).get("id")));
        if (!d.nextPaymentPaid) {
            throw new HttpError(402, "payment not received");
        }
        if (((Map<String, Object>) product).get("receipt") == null) {
            // No store receipt: a purchase made outside the store (a plan) is booked at once, no E18 follows.
            d.account.credit += p.credit;
            d.account.purchased = true;
        } else {
            d.verifiedPayments++;
        }
        d.nextPaymentPaid = false;
        xml(x, new Xml().open("hash").el("product", p.id).el("verified", true).close("hash"));
    }

    /** E18: books a verified (or, for a consume without verification, a paid) purchase. */
    @SuppressWarnings("unchecked")
    private void purchaseConsumed(Exchange x) {
        Device d = a1(x);
        Object product = jsonBody(x).get("product");
        if (!(product instanceof Map)) {
            throw new HttpError(400, "product missing");
        }
        Product p = product(String.valueOf(((Map<String, Object>) product).get("id")));
        if (d.verifiedPayments > 0) {
            d.verifiedPayments--;
        } else if (d.nextPaymentPaid) {
            d.nextPaymentPaid = false;
        } else {
            throw new HttpError(402, "payment not received");
        }
        d.account.credit += p.credit;
        d.account.purchased = true;
        xml(x, new Xml().open("hash").el("credit", num(d.account.credit)).close("hash"));
    }

    private Product product(String id) {
        for (Product p : st.products) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        throw new HttpError(404, "no such product: " + id);
    }

    /** E13: charges a card token from payments.example. A2. */
    private void chargeStripe(Exchange x) {
        Device d = a2(x);
        if (d.account == null) {
            throw new HttpError(401, "device not verified");
        }
        Map<String, String> p = params(x);
        Card card = st.cardTokens.get(param(p, "stripeToken"));
        if (card == null) {
            throw new HttpError(402, "no such card token");
        }
        if (YearMonth.of(card.expYear, card.expMonth).isBefore(YearMonth.now(ZoneOffset.UTC))) {
            throw new HttpError(402, "card expired");
        }
        double amount;
        try {
            amount = Double.parseDouble(param(p, "amount"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "invalid amount");
        }
        if (amount <= 0) {
            throw new HttpError(400, "invalid amount");
        }
        if (!d.nextPaymentPaid) {
            throw new HttpError(402, "card declined");
        }
        // The charge is in the request's currency; the ledger is in world credit.
        d.account.credit += amount / st.rate(param(p, "currency"));
        d.account.purchased = true;
        d.nextPaymentPaid = false;
        System.out.println("charged " + card.brand + " " + card.last4 + " " + param(p, "amount") + " " + param(p, "currency")
                + " for +" + d.account.mobile);
        xml(x, new Xml().open("hash").el("charged", param(p, "amount")).el("currency", param(p, "currency"))
                .el("credit", num(d.account.credit)).close("hash"));
    }

    /** E16: records a log message. Authorised by a TMSI or a known device id. */
    private void logMessage(Exchange x) {
        String t = token(x);
        Device d = st.devicesByTmsi.get(t);
        if (d == null) {
            d = st.devicesById.get(t);
        }
        if (d == null) {
            throw new HttpError(401, "unknown device");
        }
        Map<String, String> p = params(x);
        String line = "[" + param(p, "level") + "] " + (d.account != null ? "+" + d.account.mobile : d.id) + ": " + param(p, "message");
        st.logs.add(line);
        System.out.println("LOG " + line);
        xml(x, new Xml().open("hash").el("logged", st.logs.size()).close("hash"));
    }

    // ---------------------------------------------------------------- numbers

    private boolean offered(Number n, String provider) {
        return provider.isEmpty() || provider.equalsIgnoreCase("all") || provider.equalsIgnoreCase(n.provider);
    }

    /** E7: the countries that have numbers of the provider. */
    private void countries(Exchange x) {
        a1(x);
        String provider = param(params(x), "provider");
        Xml xml = new Xml().open("objects");
        for (Country c : st.countries.values()) {
            if (st.numbers.stream().anyMatch(n -> n.iso.equals(c.iso) && offered(n, provider))) {
                xml.open("object").el("COUNTRYCODE", c.dial).el("COUNTRYID", c.id).el("DESCRIPTION", c.name)
                        .el("ISOCODE", c.iso).el("A2B", c.a2b).el("LATITUDE", num(c.lat)).el("LONGITUDE", num(c.lon))
                        .close("object");
            }
        }
        xml(x, xml.close("objects"));
    }

    /** E8: the areas of a country that have numbers of the provider. */
    private void areas(Exchange x) {
        a1(x);
        Map<String, String> p = params(x);
        String iso = param(p, "iso_code");
        String provider = param(p, "provider");
        Xml xml = new Xml().open("objects");
        for (Area a : st.areas) {
            if (a.iso.equalsIgnoreCase(iso)
                    && st.numbers.stream().anyMatch(n -> n.iso.equals(a.iso) && n.area.equals(a.code) && offered(n, provider))) {
                xml.open("object").el("AREACODE", a.code).el("ISOCODE", a.iso).el("DESCRIPTION", a.name)
                        .el("CLATITUDE", num(a.clat)).el("CLONGITUDE", num(a.clon))
                        .el("ALATITUDE", num(a.alat)).el("ALONGITUDE", num(a.alon)).el("SMS", a.sms).close("object");
            }
        }
        xml(x, xml.close("objects"));
    }

    /** E9: the unleased numbers of an area, priced in the given currency. */
    private void dids(Exchange x) {
        a1(x);
        Map<String, String> p = params(x);
        String iso = param(p, "iso_code");
        String code = param(p, "area_code");
        String provider = param(p, "provider");
        double rate = st.rate(param(p, "currency"));
        Xml xml = new Xml().open("hash").open("objects");
        for (Number n : st.numbers) {
            if (!n.iso.equalsIgnoreCase(iso) || !n.area.equals(code) || !offered(n, provider) || st.leaseholder(n) != null) {
                continue;
            }
            Country c = st.countries.get(n.iso);
            Area a = st.area(n.iso, n.area);
            xml.open("object").el("Number", n.number).el("SetupCost", Text.money(n.setup * rate))
                    .el("MonthlyCharges", Text.money(n.monthly * rate)).el("PerMinuteCharges", num(n.perMinute * rate))
                    .el("Country", c == null ? n.iso : c.name).el("Area", a == null ? n.area : a.name)
                    .el("CountryCode", c == null ? "" : c.dial).el("StateCode", n.area).el("PROVIDER", n.provider)
                    .el("FreeMinutes", n.freeMinutes).el("VOIP", 1).el("SMS", a == null ? 1 : a.sms).el("MMS", n.mms ? 1 : 0)
                    .el("PER-SMS", num(n.perSms * rate)).el("PER-MMS", num(n.perMms * rate)).el("SS7", "N")
                    .el("ISOCODE", n.iso).el("Cost", Text.money((n.setup + n.monthly) * rate)).close("object");
        }
        xml(x, xml.close("objects").close("hash"));
    }

    /**
     * E10: leases a free number (the credit must cover its setup cost) or, for a number the account
     * already leases, renews it for its monthly cost. 402 when the credit is short.
     */
    private void buyNumber(Exchange x) {
        Account a = a1(x).account;
        Map<String, String> p = params(x);
        String digits = Text.digits(param(p, "number"));
        Number n = st.number(digits);
        String provider = param(p, "provider");
        if (n == null || (!provider.isEmpty() && !provider.equalsIgnoreCase(n.provider))) {
            throw new HttpError(404, "no such number");
        }
        Lease lease = st.lease(a, digits);
        long now = System.currentTimeMillis();
        double cost = lease != null ? n.monthly : n.setup;
        if (lease == null && st.leaseholder(n) != null) {
            throw new HttpError(409, "number already leased");
        }
        if (a.credit + 1e-9 < cost) {
            throw new HttpError(402, "insufficient credit: " + num(cost) + " needed, " + num(a.credit) + " available");
        }
        a.credit -= cost;
        if (lease == null) {
            lease = new Lease(n, now + 30 * State.DAY_MS);
            a.leases.add(lease);
        } else {
            lease.expiry = Math.max(lease.expiry, now) + 30 * State.DAY_MS;
        }
        System.out.println("+" + a.mobile + " leases " + n.number + " until " + date(lease.expiry) + ", credit " + num(a.credit));
        xml(x, new Xml().open("hash").el("number", n.number).el("id-type", "VIRTUAL_ID").el("expiry", date(lease.expiry))
                .el("credit", num(a.credit)).close("hash"));
    }

    /** E11: ends the lease of a number. */
    private void releaseNumber(Exchange x) {
        Account a = a1(x).account;
        String digits = Text.digits(param(params(x), "number"));
        Lease lease = st.lease(a, digits);
        if (lease == null) {
            throw new HttpError(digits.equals(a.mobile) ? 403 : 404,
                    digits.equals(a.mobile) ? "the primary number can't be released" : "number not leased by this account");
        }
        a.leases.remove(lease);
        System.out.println("+" + a.mobile + " released " + lease.number.number);
        xml(x, new Xml().open("hash").el("released", lease.number.number).close("hash"));
    }

    // ---------------------------------------------------------------- messaging

    /** E19: which of the mobiles are registered (primary or leased number). Unregistered ones count as invited. */
    private void checkIdentities(Exchange x) {
        Account me = a1(x).account;
        Object mobiles = jsonBody(x).get("mobiles");
        if (!(mobiles instanceof List)) {
            throw new HttpError(400, "mobiles missing");
        }
        List<Object> out = new ArrayList<>();
        for (Object m : (List<?>) mobiles) {
            String asked = String.valueOf(m);
            String digits = Text.digits(asked);
            Account owner = st.owner(digits);
            if (owner != null) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("primary_identity", "+" + owner.mobile);
                e.put("identity", asked);
                out.add(e);
            } else {
                st.invite(me, digits);
            }
        }
        json(x, out);
    }

    /** E20: records an uploaded media guid with its thread and users. */
    private void registerMediaUpload(Exchange x) {
        Account me = a1(x).account;
        Map<String, Object> body = jsonBody(x);
        String guid = body.get("guid") == null ? "" : String.valueOf(body.get("guid"));
        String thread = body.get("thread") == null ? "" : String.valueOf(body.get("thread"));
        if (guid.isEmpty() || thread.isEmpty() || !(body.get("users") instanceof List)) {
            throw new HttpError(400, "guid, thread and users required");
        }
        Set<String> users = new LinkedHashSet<>();
        users.add(me.mobile);
        for (Object u : (List<?>) body.get("users")) {
            users.add(Text.digits(String.valueOf(u)));
        }
        users.remove("");
        st.media.put(guid, new Media(thread, users));
        System.out.println("media " + thread + "/" + guid + " for " + users);
        json(x, Map.of("guid", guid, "thread", thread, "users", users.size()));
    }

    /** E5: the download URL of a registered media guid, for a user it was registered for. */
    private void findMediaUrl(Exchange x) {
        Account me = a1(x).account;
        Map<String, String> p = params(x);
        String guid = param(p, "guid");
        String thread = param(p, "thread");
        String user = Text.digits(param(p, "user"));
        if (!user.equals(me.mobile)) {
            throw new HttpError(403, "user is not the caller");
        }
        Media m = st.media.get(guid);
        if (m == null || !m.thread.equals(thread) || !m.users.contains(user)) {
            throw new HttpError(404, "no such media");
        }
        json(x, Map.of("file_url", "https://" + BUCKET + ".s3.amazonaws.com/" + pathSegment(thread) + "/" + pathSegment(guid)));
    }

    private static String pathSegment(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---------------------------------------------------------------- payments.example (card tokens)

    private void payments(Exchange x, String path) {
        if (!path.equals("/v1/tokens")) {
            x.send(404, JSON, stripeError("invalid_request_error", "Unrecognized request URL (" + x.method + ": " + path + ")"));
            return;
        }
        if (!x.method.equals("POST")) {
            x.send(405, JSON, stripeError("invalid_request_error", "use POST"));
            return;
        }
        // The app sends its API key (the native apiKeyId, env WORLDMESSAGE_API_KEY, "" when unset) as the publishable key.
        String auth = x.header("Authorization");
        String apiKey = System.getenv("WORLDMESSAGE_API_KEY") == null ? "" : System.getenv("WORLDMESSAGE_API_KEY");
        if (auth == null || !auth.startsWith("Bearer") || !auth.substring(6).trim().equals(apiKey)) {
            x.send(401, JSON, stripeError("invalid_request_error", "Invalid API Key provided"));
            return;
        }
        Map<String, String> p = params(x);
        String number = param(p, "card[number]").replaceAll("[ -]", "");
        int month;
        int year;
        try {
            month = Integer.parseInt(param(p, "card[exp_month]"));
            year = Integer.parseInt(param(p, "card[exp_year]"));
        } catch (NumberFormatException e) {
            month = 0;
            year = 0;
        }
        if (year < 100) {
            year += 2000;
        }
        String error = null;
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            error = "Your card number is incorrect.";
        } else if (month < 1 || month > 12) {
            error = "Your card's expiration month is invalid.";
        } else if (YearMonth.of(year, month).isBefore(YearMonth.now(ZoneOffset.UTC))) {
            error = "Your card's expiration date is in the past.";
        } else if (!param(p, "card[cvc]").matches("[0-9]{3,4}")) {
            error = "Your card's security code is invalid.";
        }
        if (error != null) {
            x.send(402, JSON, stripeError("card_error", error));
            return;
        }
        Card card = new Card();
        card.last4 = number.substring(number.length() - 4);
        card.brand = brand(number);
        card.expMonth = month;
        card.expYear = year;
        String id = "tok_" + st.hex(12);
        synchronized (st) {
            st.cardTokens.put(id, card);
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", "card_" + st.hex(12));
        c.put("last4", card.last4);
        c.put("exp_month", month);
        c.put("exp_year", year);
        c.put("brand", card.brand);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", id);
        t.put("object", "token");
        t.put("type", "card");
        t.put("card", c);
        t.put("created", System.currentTimeMillis() / 1000);
        t.put("livemode", false);
        json(x, t);
    }

    private static String stripeError(String type, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        e.put("message", message);
        return Text.toJson(Map.of("error", e));
    }

    static boolean luhn(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    static String brand(String n) {
        if (n.startsWith("4")) {
            return "Visa";
        }
        if (n.matches("5[1-5].*") || n.matches("2(2[2-9]|[3-6][0-9]|7[01]|720).*")) {
            return "MasterCard";
        }
        if (n.startsWith("34") || n.startsWith("37")) {
            return "American Express";
        }
        if (n.startsWith("6011") || n.startsWith("65")) {
            return "Discover";
        }
        return "Unknown";
    }

    // ---------------------------------------------------------------- GeoNames

    private void geonames(Exchange x, String path) {
        if (!path.equals("/countrySubdivision")) {
            throw new HttpError(404, "no such service: " + path);
        }
        Map<String, String> p = params(x);
        String type = "text/xml; charset=UTF-8";
        // GeoNames refuses a username that is not registered or not enabled for its web services;
        // here any non-empty username is accepted.
        if (param(p, "username").isEmpty()) {
            x.send(200, type, status("Please add a username to each call in order for geonames to be able to identify the calling application.", 10));
            return;
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(param(p, "lat"));
            lng = Double.parseDouble(param(p, "lng"));
        } catch (NumberFormatException e) {
            x.send(200, type, status("invalid lat/lng", 14));
            return;
        }
        Subdivision best = null;
        for (Subdivision s : st.subdivisions) {
            if (lat >= s.latMin && lat <= s.latMax && lng >= s.lonMin && lng <= s.lonMax
                    && (best == null || area(s) < area(best))) {
                best = s;
            }
        }
        if (best == null) {
            x.send(200, type, status("no country subdivision found", 15));
            return;
        }
        x.send(200, type, new Xml().open("geonames").open("countrySubdivision")
                .el("countryCode", best.countryCode).el("countryName", best.countryName)
                .el("adminCode1", best.adminCode1).el("adminName1", best.adminName1)
                .raw("<code type=\"FIPS10-4\">" + Text.esc(best.fips) + "</code>")
                .raw("<code type=\"ISO3166-2\">" + Text.esc(best.iso) + "</code>")
                .el("distance", 0)
                .close("countrySubdivision").close("geonames").toString());
    }

    private static double area(Subdivision s) {
        return (s.latMax - s.latMin) * (s.lonMax - s.lonMin);
    }

    private static String status(String message, int value) {
        return new Xml().open("geonames").raw("<status message=\"" + Text.esc(message) + "\" value=\"" + value + "\"/>")
                .close("geonames").toString();
    }

    // ---------------------------------------------------------------- S3

    private void s3(Exchange x, String host) throws Exception {
        String bucket;
        String key;
        String path = x.path.startsWith("/") ? x.path.substring(1) : x.path;
        if (host.startsWith("s3.") || host.startsWith("s3-")) {
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        } else {
            bucket = host.substring(0, host.indexOf(".s3"));
            key = path;
        }
        bucket = s3Decode(bucket);
        key = s3Decode(key);
        x.addHeader("x-amz-request-id", st.hex(8));
        x.addHeader("x-amz-bucket-region", REGION);
        // S3 refuses requests whose signature does not match; here the Authorization header and
        // signature are never read.
        if (!bucket.equals(BUCKET)) {
            s3Error(x, 404, "NoSuchBucket", "The specified bucket does not exist", bucket);
            return;
        }
        Map<String, String> q = Text.form(x.query);
        if (key.isEmpty()) {
            if (x.method.equals("HEAD")) {
                x.send(200, null, new byte[0]);
            } else if (x.method.equals("GET") && q.containsKey("location")) {
                x.send(200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + REGION + "</LocationConstraint>");
            } else if (x.method.equals("GET")) {
                // S3 applies prefix, delimiter and max-keys and returns at most 1000 keys per
                // page; here every stored object is listed in one answer and those query
                // parameters are ignored.
                Xml xml = new Xml().raw("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">").el("Name", BUCKET);
                for (Map.Entry<String, S3Object> e : st.objects.entrySet()) {
                    xml.open("Contents").el("Key", e.getKey()).el("ETag", "\"" + e.getValue().etag + "\"")
                            .el("Size", e.getValue().data.length).close("Contents");
                }
                x.send(200, XML, xml.raw("</ListBucketResult>").toString());
            } else {
                s3Error(x, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", bucket);
            }
            return;
        }
        switch (x.method) {
            case "PUT": {
                // S3 supports multipart uploads; here they are answered 501.
                if (q.containsKey("uploads") || q.containsKey("partNumber") || q.containsKey("uploadId")) {
                    s3Error(x, 501, "NotImplemented", "multipart uploads are not supported here", key);
                    return;
                }
                String sha = x.header("x-amz-content-sha256");
                String enc = x.header("Content-Encoding");
                byte[] data = x.body;
                if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
                    data = awsUnchunk(data);
                }
                String type = x.header("Content-Type") == null ? "binary/octet-stream" : x.header("Content-Type");
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    md5.append(String.format("%02x", b));
                }
                st.objects.put(key, new S3Object(data, type, md5.toString()));
                System.out.println("S3 PUT " + key + " (" + data.length + " bytes, " + type + ")");
                x.addHeader("ETag", "\"" + md5 + "\"");
                x.send(200, null, new byte[0]);
                return;
            }
            case "GET":
            case "HEAD": {
                S3Object o = st.objects.get(key);
                if (o == null) {
                    s3Error(x, 404, "NoSuchKey", "The specified key does not exist.", key);
                    return;
                }
                x.addHeader("ETag", "\"" + o.etag + "\"");
                if (x.method.equals("HEAD")) {
                    x.addHeader("Content-Length", String.valueOf(o.data.length));
                }
                // S3 answers a Range header with 206 and the requested bytes; here the whole
                // object is always sent with 200.
                x.send(200, o.contentType, o.data);
                return;
            }
            case "DELETE":
                st.objects.remove(key);
                x.send(204, null, new byte[0]);
                return;
            default:
                s3Error(x, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
        }
    }

    private static String s3Decode(String s) {
        return Text.decode(s.replace("+", "%2B"));
    }

    private static void s3Error(Exchange x, int status, String code, String message, String resource) {
        x.send(status, XML, new Xml().open("Error").el("Code", code).el("Message", message).el("Resource", resource)
                .close("Error").toString());
    }

    /** Strips aws-chunked framing: "<hex>;chunk-signature=...\r\n<data>\r\n" ... "0;chunk-signature=...\r\n\r\n". */
    static byte[] awsUnchunk(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            if (eol + 1 >= in.length) {
                throw new IOException("bad aws-chunked body");
            }
            String header = new String(in, i, eol - i, StandardCharsets.ISO_8859_1);
            int semi = header.indexOf(';');
            int n = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            i = eol + 2;
            if (n == 0) {
                break;
            }
            if (i + n > in.length) {
                throw new IOException("truncated aws-chunked body");
            }
            out.write(in, i, n);
            i += n + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- admin (plain HTTP, 127.0.0.1:8099)

    void admin(Exchange x) {
        Map<String, String> p = Text.form(x.query);
        synchronized (st) {
            switch (x.path) {
                case "/admin/pay": {
                    method(x, "POST");
                    Device d = null;
                    if (!param(p, "tmsi").isEmpty()) {
                        d = st.devicesByTmsi.get(param(p, "tmsi"));
                    } else if (!param(p, "mobile").isEmpty()) {
                        Account a = st.account(Text.digits(param(p, "mobile")));
                        d = a == null || a.devices.isEmpty() ? null : a.devices.get(a.devices.size() - 1);
                    }
                    if (d == null) {
                        throw new HttpError(404, "no such device\n");
                    }
                    d.nextPaymentPaid = true;
                    x.send(200, TEXT, "next payment of " + d.tmsi + " is paid\n");
                    return;
                }
                case "/admin/sms": {
                    method(x, "GET");
                    String code = st.lastSms.get(Text.digits(param(p, "mobile")));
                    if (code == null) {
                        throw new HttpError(404, "no code sent\n");
                    }
                    x.send(200, TEXT, code);
                    return;
                }
                case "/admin/device": {
                    method(x, "GET");
                    Account a = st.account(Text.digits(param(p, "mobile")));
                    if (a == null || a.devices.isEmpty()) {
                        throw new HttpError(404, "no such device\n");
                    }
                    Device d = a.devices.get(a.devices.size() - 1);
                    x.send(200, TEXT, "id=" + d.id + "\ntmsi=" + d.tmsi + "\nnotification_token=" + d.notificationToken + "\n");
                    return;
                }
                case "/admin/log":
                    method(x, "GET");
                    x.send(200, TEXT, st.logs.isEmpty() ? "" : String.join("\n", st.logs) + "\n");
                    return;
                default:
                    throw new HttpError(404, "no such admin endpoint\n");
            }
        }
    }
}

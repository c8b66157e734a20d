// Stand-in for the app's backend server (see StubServer): accounts, sessions, profiles, the wallet.
package stubs.server;

import static stubs.server.Req.obj;
import static stubs.server.Req.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import okhttp3.WebSocket;

/**
 * The server's state and its account side: phones and confirmation codes, sessions, hello,
 * profiles, emergency contacts, promo codes and the wallet. The other parts (Catalog, Quotes,
 * Trips, JointTrips, Services) register their actions here too. An action is found by its
 * ActionType name (the PriravikApi method name), ignoring case and the characters / _ -.
 */
final class Backend {
    static final int RESEND_SECONDS = 30;
    static final int MAX_CODE_ATTEMPTS = 5;
    static final int SENDS_BEFORE_CAPTCHA = 3;
    static final int MAX_EMERGENCY_PHONES = 5;
    static final long CAPTCHA_WINDOW_MS = 10 * 60_000;

    static final class Account {
        final long idPhone;
        final String phone;
        final Map<String, String> profile = new LinkedHashMap<>();
        final List<JsonObject> emergencyPhones = new CopyOnWriteArrayList<>();
        final String promoCode;
        Integer cityId;
        boolean isNew = true;
        boolean promoUsed;
        /** A profile its owner deleted, kept so that a later sign-in may restore it. */
        boolean removed;
        /** The server wants this account's identity confirmed (a CPF, or a card) before it goes on. */
        boolean identityCheck;
        boolean walletRegistered;
        String pushToken;
        double balance;
        double bonus;
        Double clientLat;
        Double clientLon;

        Account(long idPhone, String phone) {
            this.idPhone = idPhone;
            this.phone = phone;
            this.promoCode = "P" + Long.toString(idPhone * 7919 % 1_000_000, 36).toUpperCase(Locale.ROOT);
        }
    }

    static final class Session {
        final String authKey;
        final String wsToken = UUID.randomUUID().toString();
        final Account account;
        final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

        Session(String authKey, Account account) {
            this.authKey = authKey;
            this.account = account;
        }
    }

    /** A code sent to a phone; its token becomes the session's authKey once the code is confirmed. */
    static final class PendingCode {
        final long id;
        final String phone;
        final String code;
        final String token = UUID.randomUUID().toString().replace("-", "");
        final long sentAt = System.currentTimeMillis();
        final String channel;
        int attempts;

        PendingCode(long id, String phone, String code, String channel) {
            this.id = id;
            this.phone = phone;
            this.code = code;
            this.channel = channel;
        }
    }

    final World world = new World();
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, PendingCode> codes = new ConcurrentHashMap<>();
    private final Map<String, List<Long>> sends = new ConcurrentHashMap<>();
    final Map<String, Function<Req, Object>> actions = new HashMap<>();
    final Quotes quotes;
    final Trips trips;
    final Services services;
    final JointTrips jointTrips;
    String baseUrl = "http://127.0.0.1/";
    private long nextId = 1000;

    Backend() {
        registerAccountActions();
        quotes = new Quotes(this);
        trips = new Trips(this);
        services = new Services(this);
        jointTrips = new JointTrips(this);
        new Catalog(this);
    }

    synchronized long nextId() {
        return ++nextId;
    }

    void on(Function<Req, Object> handler, String... names) {
        for (String name : names) actions.put(key(name), handler);
    }

    static String key(String action) {
        return action.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    Object handle(Req r) {
        Function<Req, Object> handler = actions.get(key(r.action));
        if (handler == null) throw new Req.ApiError(404, "Unknown action " + r.action);
        r.session = findSession(r);
        return handler.apply(r);
    }

    // ---- sessions ----

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private Session findSession(Req r) {
        String key = r.str("authKey");
        return key == null ? null : sessions.get(key.trim());
    }

    /** Ends a session: its sockets get "shutdown" and are closed. */
    private void end(Session s) {
        sessions.remove(s.authKey);
        String text = message("shutdown", "set", null);
        s.sockets.forEach(ws -> {
            ws.send(text);
            ws.close(1000, "logout");
        });
        s.sockets.clear();
    }

    /** A Brazilian CPF: 11 digits, not all equal, with its two mod-11 check digits. */
    static boolean validCpf(String cpf) {
        String d = digits(cpf);
        if (d.length() != 11 || d.chars().distinct().count() == 1) return false;
        for (int check = 9; check <= 10; check++) {
            int sum = 0;
            for (int i = 0; i < check; i++) sum += (d.charAt(i) - '0') * (check + 1 - i);
            int digit = sum * 10 % 11 % 10;
            if (digit != d.charAt(check) - '0') return false;
        }
        return true;
    }

    Account me(Req r) {
        if (r.session == null) throw new Req.ApiError(401, "Authorization required");
        return r.session.account;
    }

    World.City cityOf(Req r) {
        World.City c = world.city(r.integer("city", "placeId"));
        if (c == null && r.session != null) c = world.city(r.session.account.cityId);
        if (c == null) c = world.nearestCity(r.dbl("latitude", "lat"), r.dbl("longitude", "lon"));
        return c != null ? c : world.cities.get(0);
    }

    /** Sends {type,data,event} to every socket of the account's sessions. */
    void push(Account account, String type, String event, Object data) {
        String text = message(type, event, data);
        for (Session s : sessions.values()) {
            if (s.account == account) s.sockets.forEach(ws -> ws.send(text));
        }
    }

    /** A WebSocketMessageContract: data is the JSON text of the payload; guid asks for a reply. */
    static String message(String type, String event, Object data) {
        return obj("type", type, "event", event, "data", data == null ? null : Req.GSON.toJson(data),
                "guid", UUID.randomUUID().toString()).toString();
    }

    void pingSockets() {
        for (Session s : sessions.values()) {
            String text = obj("type", "ping", "event", "set", "data", null, "guid", null).toString();
            s.sockets.forEach(ws -> ws.send(text));
        }
    }

    // ---- account actions ----

    private void registerAccountActions() {
        on(this::ping, "Ping");
        on(this::hello, "Hello");
        on(this::requestCode, "RequestConfirmationCode");
        on(this::authorize, "Authorize");
        on(r -> checkCode(r, false), "CheckCode");
        on(r -> checkCode(r, true), "ConfirmCode", "SubmitConfirmationCode");
        // The profile's account deletion (the app's confirmPhone): no code asks for it, texting a code and answering
        // the step ("positiveBalance" with money left on the account, else "neutralBalance"); the code deletes it.
        on(r -> {
            Account a = me(r);
            String code = r.str("code");
            if (code == null || code.isBlank()) {
                codes.put(a.phone, new PendingCode(nextId(), a.phone, String.format(Locale.ROOT, "%04d", random.nextInt(10000)), "sms"));
                return obj("Success", false, "Error", obj("Code", "0", "Message", a.balance > 0 ? "positiveBalance" : "neutralBalance"));
            }
            verify(codes.get(a.phone), code);
            codes.remove(a.phone);
            sessions.values().stream().filter(s -> s.account == a).toList().forEach(this::end);
            // The profile is kept, removed: the code step of a later login offers to restore it.
            a.removed = true;
            return ok("Your account is deleted");
        }, "ConfirmPhone");
        on(r -> {
            PendingCode p = codes.get(digits(r.str("phone")));
            boolean exists = accounts.containsKey(digits(r.str("phone")));
            return obj("Success", true, "Exists", exists, "AuthType", p == null ? "sms" : p.channel,
                    "Phone", digits(r.str("phone")), "HasPendingCode", p != null, "CodeTypes", codeTypes(p == null ? "sms" : p.channel));
        }, "CheckUser");
        on(r -> {
            if (r.session != null) end(r.session);
            return ok("Logged out");
        }, "Logout");
        on(r -> {
            Account a = me(r);
            // The code step's profile recovery (the app's requestAccountDeletion) restores a removed profile.
            if (a.removed) {
                a.removed = false;
                return ok("Profile restored");
            }
            sessions.values().stream().filter(s -> s.account == a).toList().forEach(this::end);
            accounts.remove(a.phone);
            return ok("Account deleted");
        }, "DeleteAccount");
        on(r -> {
            String token = r.str("token");
            if (r.session != null) r.session.account.pushToken = token;
            return ok(token == null ? "Token cleared" : "Token saved");
        }, "SendPushToken");
        on(r -> r.str("installReferrer") == null ? obj("Success", false, "Message", "No referrer") : ok("Referrer saved"),
                "SendInstallReferrer");
        on(this::profile, "GetProfile");
        on(this::updateProfile, "UpdateProfile");
        on(r -> {
            Account a = me(r);
            if (!validCpf(r.str("cpf"))) return obj("Success", false, "Message", "Wrong CPF");
            a.profile.put("Cpf", digits(r.str("cpf")));
            a.profile.put("Birthday", r.str("dateBirth"));
            return ok("Identity saved");
        }, "UpdateIdentity");
        on(r -> {
            Account a = r.session == null ? null : r.session.account;
            JsonArray list = new JsonArray();
            if (a != null) a.emergencyPhones.forEach(list::add);
            return obj("Success", true, "EmergencyPhones", list, "IdentityRequired", cityOf(r).country().code().equals("BR"),
                    "MaxEmergencyPhones", MAX_EMERGENCY_PHONES, "PushEnabled", a != null && a.pushToken != null,
                    "PromoCode", a == null ? null : a.promoCode, "Authorized", a != null);
        }, "Settings");
        on(r -> addEmergency(r, r.str("name"), r.str("phone")), "SaveEmergencyPhone", "AddContact");
        on(this::promo, "ActivatePromoCode");
        on(this::bonusInfo, "GetBonusInfo");
        on(r -> {
            Account a = me(r);
            a.walletRegistered = true;
            if (r.str("name") != null) a.profile.put("Name", r.str("name"));
            if (r.str("surname") != null) a.profile.put("Surname", r.str("surname"));
            return wallet(a);
        }, "CreateProfile");
        on(r -> wallet(me(r)), "GetUserInfo", "LoadAccount");
        on(r -> {
            Account a = me(r);
            Long id = r.lng("id");
            boolean removed = a.emergencyPhones.removeIf(p -> id != null && p.get("Id").getAsLong() == id);
            return removed ? ok("Contact deleted") : obj("Success", false, "Message", "No such contact");
        }, "DeleteEmergencyPhone");
        on(r -> {
            // A wallet sign-up not finished yet starts over: its pending code goes.
            Account a = me(r);
            if (!a.walletRegistered) codes.remove(digits(a.phone));
            return ok(a.walletRegistered ? "Wallet already registered" : "Wallet sign-up cleared");
        }, "ClearCache");
        on(r -> {
            // The premium programme's items: the account's own invitation code and its bonus.
            Account a = me(r);
            JsonArray items = new JsonArray();
            items.add(obj("Id", 1, "Title", "Invite friends", "Subtitle", "Your code " + a.promoCode,
                    "Description", "A friend who rides with your code gets a discount", "Code", a.promoCode,
                    "ButtonText", "Share", "Url", baseUrl + "info/promo"));
            items.add(obj("Id", 2, "Title", "Bonus points", "Subtitle", String.valueOf((int) a.bonus),
                    "Description", "Points pay for rides", "ButtonText", "Details", "Url", baseUrl + "info/bonus"));
            return items;
        }, "GetPromoItems");
    }

    private Object ping(Req r) {
        World.City target = world.city(r.integer("targetCityId"));
        return obj("ClientServiceUrl", baseUrl, "AnalyticsTransferUrl", baseUrl,
                "LocalHttpCode", 200, "LocalRedirectUrl", null,
                "DatacenterGuid", target == null ? null : world.cityJson(target).get("DatacenterGuid"));
    }

    private Object requestCode(Req r) {
        String phone = digits(r.str("phone"));
        if (phone.length() < 8) throw new Req.ApiError(400, -1, "Wrong phone number");
        PendingCode old = codes.get(phone);
        long waited = old == null ? Long.MAX_VALUE : (System.currentTimeMillis() - old.sentAt) / 1000;
        if (old != null && old.attempts >= MAX_CODE_ATTEMPTS && waited < RESEND_SECONDS * 10L) {
            return codeResponse(old, false, "-2", "Too many attempts, try later", true);
        }
        if (old != null && waited < RESEND_SECONDS && !r.bool("resend")) {
            return codeResponse(old, true, "0", "The code was sent to +" + phone, false);
        }
        List<Long> sent = sends.computeIfAbsent(phone, k -> new ArrayList<>());
        sent.removeIf(t -> t < System.currentTimeMillis() - CAPTCHA_WINDOW_MS);
        String captcha = r.header("X-Captcha-Token");
        if (sent.size() >= SENDS_BEFORE_CAPTCHA && (captcha == null || captcha.isBlank())) {
            r.replyHeaders.put("X-Captcha-Required", "true");
            return obj("Success", false, "ErrorCode", "-3", "Message", "Confirm that you are not a robot",
                    "CaptchaRequired", 1);
        }
        sent.add(System.currentTimeMillis());
        String channel = r.str("type");
        channel = channel == null ? "sms" : channel.toLowerCase(Locale.ROOT);
        // Indonesian numbers get their SMS from Firebase's phone sign-in (the app asks Firebase for it).
        if (channel.equals("sms") && world.countryByPhone(phone).code().equals("ID")) channel = "firebase";
        PendingCode p = new PendingCode(nextId(), phone, String.format(Locale.ROOT, "%04d", random.nextInt(10000)),
                channel);
        codes.put(phone, p);
        return codeResponse(p, true, "0", "The code was sent to +" + phone, false);
    }

    /** The channels a code can go by (Firebase: its phone sign-in sends the SMS and checks the code). */
    private static JsonArray codeTypes(String current) {
        JsonArray types = new JsonArray();
        for (String channel : List.of("sms", "voicecall", "whatsapp", "firebase")) {
            types.add(obj("IsDefault", channel.equals(current), "IsVisible", true, "Type", channel, "Name", channel));
        }
        return types;
    }

    private JsonObject codeResponse(PendingCode p, boolean success, String errorCode, String message, boolean blocked) {
        long left = Math.max(0, RESEND_SECONDS - (System.currentTimeMillis() - p.sentAt) / 1000);
        JsonArray types = codeTypes(p.channel);
        boolean firebase = p.channel.equals("firebase");
        return obj("Success", success, "Message", message, "Error", errorCode.equals("0") ? null
                        : obj("Code", errorCode, "Message", message), "Id", p.id, "Token", p.token, "Phone", p.phone,
                "ErrorCode", errorCode, "IsBlocked", blocked, "ResendSeconds", left, "Timeout", left, "Channel", p.channel,
                "IsFirebaseAuth", firebase, "CodeLength", firebase ? 6 : p.code.length(), "AttemptsLeft", Math.max(0, MAX_CODE_ATTEMPTS - p.attempts),
                "SendCodeTypes", types);
    }

    /** Checks a code against the phone's pending code; the last attempts block the phone. */
    private PendingCode verify(PendingCode p, String code) {
        if (p == null) throw new Req.ApiError(200, -4, "Request a new code first");
        if (p.attempts >= MAX_CODE_ATTEMPTS) throw new Req.ApiError(200, -2, "Too many attempts, try later");
        if (code == null || !code.trim().equals(p.code)) {
            p.attempts++;
            throw new Req.ApiError(200, -4, "Wrong code");
        }
        return p;
    }

    private Object authorize(Req r) {
        String phone = digits(r.str("phone"));
        PendingCode p = codes.get(phone);
        String token = r.str("authKey", "token");
        if (p == null && token != null) {
            p = codes.values().stream().filter(x -> x.token.equals(token)).findFirst().orElse(null);
        }
        try {
            if (p != null && p.channel.equals("firebase")) {
                // Firebase checked the code: its ID token must carry this phone.
                if (!("+" + p.phone).equals(firebasePhone(r.str("token")))) throw new Req.ApiError(200, -4, "Wrong code");
            } else {
                verify(p, r.str("code"));
            }
        } catch (Req.ApiError e) {
            return obj("Success", false, "Message", e.getMessage(), "Code", e.errorCode,
                    "RedirectToActivity", e.errorCode != null && e.errorCode == -2);
        }
        Session s = login(p);
        return obj("Success", true, "Message", null, "AuthKey", s.authKey, "Phone", p.phone,
                "IdPhone", s.account.idPhone, "IsNew", s.account.isNew, "RedirectToActivity", false);
    }

    /** The phone_number of a Firebase ID token (header.payload.signature, base64url JSON), or null. */
    static String firebasePhone(String idToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), java.nio.charset.StandardCharsets.UTF_8);
            return com.google.gson.JsonParser.parseString(payload).getAsJsonObject().get("phone_number").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Session login(PendingCode p) {
        codes.remove(p.phone);
        Account a = accounts.computeIfAbsent(p.phone, ph -> new Account(nextId(), ph));
        Session s = new Session(p.token, a);
        sessions.put(s.authKey, s);
        return s;
    }

    private Object checkCode(Req r, boolean consume) {
        Long id = r.lng("id");
        String phone = r.session != null ? r.session.account.phone : digits(r.str("phone"));
        PendingCode p = id == null ? codes.get(phone)
                : codes.values().stream().filter(x -> x.id == id).findFirst().orElse(null);
        try {
            verify(p, r.str("code"));
        } catch (Req.ApiError e) {
            return obj("Success", false, "IsValid", false, "Message", e.getMessage(), "Code", e.errorCode,
                    "IsBlocked", e.errorCode != null && e.errorCode == -2);
        }
        if (!consume) return obj("Success", true, "IsValid", true, "Message", null, "Code", 0, "IsBlocked", false);
        Session s = login(p);
        return obj("Success", true, "Message", "Phone confirmed", "AuthKey", s.authKey, "IdPhone", s.account.idPhone);
    }

    /**
     * hello (LoginResponse): without credentials an anonymous session view that asks for
     * authorization; with a confirmed authKey the account, its city and the WebSocket address and
     * token (ClientLocation); with an unknown or unconfirmed key Success=false and a Code
     * (-1 expired, -4 not confirmed, -2 blocked).
     */
    private Object hello(Req r) {
        String phone = digits(r.str("phone"));
        String key = r.str("authKey");
        World.City city = cityOf(r);
        long now = System.currentTimeMillis();
        if (key != null && !key.isBlank() && r.session == null) {
            PendingCode p = codes.values().stream().filter(x -> x.token.equals(key)).findFirst().orElse(null);
            int code = p == null ? -1 : p.attempts >= MAX_CODE_ATTEMPTS ? -2 : -4;
            String text = code == -1 ? "Session expired, log in again"
                    : code == -2 ? "Too many attempts, try later" : "The phone is not confirmed yet";
            return obj("Success", false, "Message", text, "Code", code, "ErrorMessage", text,
                    "AuthorizationRequired", true, "City", world.cityJson(city), "ServerTimestamp", now);
        }
        if (r.session == null) {
            return obj("Success", true, "Code", 0, "AuthorizationRequired", true, "Phone", phone.isEmpty() ? null : phone,
                    "City", world.cityJson(city), "IsOnline", true, "ServerTimestamp", now,
                    "ProfileFields", profileFields(null));
        }
        Account a = r.session.account;
        if (r.integer("city") != null || a.cityId == null) a.cityId = city.id();
        JsonObject hello = obj("Success", true, "Message", null, "Code", 0, "AuthorizationRequired", false, "IsAuthorized", true,
                "IdPhone", String.valueOf(a.idPhone), "AccountId", a.idPhone, "ProfileId", a.idPhone, "Phone", a.phone,
                "Login", a.phone, "CallCentre", city.country().prefix() + "8000000000", "UserToken", bonusToken(a),
                "Domain", baseUrl, "IsOnline", true, "City", world.cityJson(city), "ServerTimestamp", now,
                "ClientLocation", obj("Url", baseUrl.replaceFirst("^http", "ws") + "ws", "Token", r.session.wsToken),
                "UserProfile", userProfile(a), "ProfileFields", profileFields(a), "LogoStyle", null,
                "MenuConfig", obj("Wallet", menuWallet(a), "Items", menuLinks()), "KasproState", wallet(a));
        a.isNew = false;
        return hello;
    }

    /** RequiresIdentity: the account's country (that of its phone) wants a CPF, and it has none yet. */
    private JsonObject userProfile(Account a) {
        boolean complete = a.profile.get("Name") != null && !a.profile.get("Name").isBlank() && !a.removed;
        return obj("FirstName", a.profile.get("Name"), "LastName", a.profile.get("Surname"),
                "MiddleName", a.profile.get("Patronymic"), "Nickname", null, "Email", a.profile.get("Email"),
                "Type", "client", "IdentityStatus", a.profile.get("Cpf") == null ? 0 : 1, "PhoneStatus", 1,
                "BonusPoints", (int) a.bonus, "MarketingConsent", "1".equals(a.profile.get("MarketingConsent")),
                "IsPaymentAllowed", true, "IsNew", a.isNew, "IsActive", true, "IsProfileComplete", complete,
                "IsPromocodeAvailable", !a.promoUsed, "IsVerified", a.profile.get("Cpf") != null,
                "RequiresIdentity", world.countryByPhone(a.phone).code().equals("BR") && a.profile.get("Cpf") == null);
    }

    /** The profile fields the app still asks for (those not filled): a name is required ("strict"), the rest optional. */
    private JsonArray profileFields(Account a) {
        JsonArray fields = new JsonArray();
        // A removed profile is offered for recovery, not filled in anew.
        if (a != null && a.removed) return fields;
        for (String type : List.of("name", "surname", "email")) {
            String key = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            if (a != null && a.profile.get(key) != null && !a.profile.get(key).isBlank()) continue;
            fields.add(obj("Type", type, "Value", a == null ? null : a.profile.get(key), "Title", key,
                    "Rule", type.equals("name") ? "strict" : "optional", "Requirement", type.equals("name") ? "strict" : "optional", "Scope", "profile"));
        }
        return fields;
    }

    static final List<String> PROFILE_FIELDS = List.of("Name", "Surname", "Patronymic", "Email", "Birthday", "Gender",
            "IdentityCard", "MarketingConsent");

    /** The profile as the app's Profile reads it. */
    private JsonObject profileJson(Account a) {
        JsonObject p = obj("Success", true, "IdPhone", a.idPhone, "Phone", a.phone, "PromoCode", a.promoCode,
                "EmailConfirmed", a.profile.get("Email") == null ? 0 : 1, "Status", a.isNew ? 0 : 1, "IsRemoved", a.removed,
                "CanDeleteAccount", true,
                "GenderName", "m".equalsIgnoreCase(a.profile.get("Gender")) ? "Male"
                        : "f".equalsIgnoreCase(a.profile.get("Gender")) ? "Female" : null);
        for (String field : PROFILE_FIELDS) p.addProperty(field, a.profile.get(field));
        String consent = a.profile.get("MarketingConsent");
        p.addProperty("MarketingConsent", consent == null ? 0 : Integer.parseInt(consent));
        return p;
    }

    private Object profile(Req r) {
        // A session not signed in yet (the hello after a logout) has an empty profile.
        if (r.session == null) return obj("Success", true);
        return profileJson(me(r));
    }

    /** Checks every given field first and changes nothing when one is wrong. */
    private Object updateProfile(Req r) {
        Account a = me(r);
        JsonObject source = r.object("profile", "profileUserData");
        Map<String, String> given = new LinkedHashMap<>();
        for (String field : PROFILE_FIELDS) {
            String value = source != null ? Req.text(source, field) : r.str(field);
            if (value != null) given.put(field, value.trim());
        }
        String email = given.get("Email");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return obj("Success", false, "Message", "Wrong e-mail");
        }
        String consent = given.get("MarketingConsent");
        if (consent != null && !consent.matches("[01]")) given.put("MarketingConsent", consent.equals("true") ? "1" : "0");
        String name = given.getOrDefault("Name", a.profile.get("Name"));
        if (r.bool("force") && (name == null || name.isBlank())) {
            return obj("Success", false, "Message", "Required: Name");
        }
        a.profile.putAll(given);
        return ok("Profile saved");
    }

    private Object addEmergency(Req r, String name, String phone) {
        Account a = me(r);
        JsonObject given = r.object("phone");
        if (given != null) {
            name = Req.text(given, "Name");
            phone = Req.text(given, "Phone");
        }
        if (digits(phone).length() < 8) return obj("Success", false, "Message", "Wrong phone number");
        String clean = digits(phone);
        a.emergencyPhones.removeIf(p -> clean.equals(p.get("Phone").getAsString()));
        if (a.emergencyPhones.size() >= MAX_EMERGENCY_PHONES) {
            return obj("Success", false, "Message", "At most " + MAX_EMERGENCY_PHONES + " contacts");
        }
        a.emergencyPhones.add(obj("Id", nextId(), "Name", name, "Phone", clean));
        return ok("Contact saved");
    }

    private Object promo(Req r) {
        Account a = me(r);
        String code = r.str("code");
        Account owner = accounts.values().stream().filter(x -> x.promoCode.equalsIgnoreCase(String.valueOf(code)))
                .findFirst().orElse(null);
        if (owner == null || owner == a) return obj("Success", false, "Message", "Unknown promo code", "PromoItem", null);
        if (a.promoUsed) return obj("Success", false, "Message", "A promo code was already used", "PromoItem", null);
        a.promoUsed = true;
        World.City c = world.city(a.cityId) != null ? world.city(a.cityId) : world.cities.get(0);
        double sum = 10 * c.country().rate();
        a.bonus += sum;
        owner.bonus += sum;
        services.movement(a, sum, 0, "Promo code " + owner.promoCode, false);
        services.movement(owner, sum, 0, "Friend joined with your code", false);
        services.notify(owner, "Bonus", "Your promo code was used, +" + World.money(sum, c.country()));
        return obj("Success", true, "Message", "+" + World.money(sum, c.country()) + " bonus",
                "PromoItem", obj("Id", owner.idPhone, "Title", "Bonus", "Subtitle", "+" + World.money(sum, c.country()),
                        "Description", "Promo code of a friend", "Code", owner.promoCode, "ImageUrl", null, "Url", null,
                        "Conditions", null, "ButtonText", "OK"));
    }

    /** A JWT-shaped bearer for the bonus service: header.payload.signature, base64url. */
    private String bonusToken(Account a) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes());
        long exp = System.currentTimeMillis() / 1000 + 3600;
        String payload = b64.encodeToString(("{\"sub\":\"" + a.idPhone + "\",\"exp\":" + exp + "}").getBytes());
        return header + "." + payload + "." + b64.encodeToString(Long.toHexString(a.idPhone * 31 + exp).getBytes());
    }

    private Object bonusInfo(Req r) {
        Account a = me(r);
        return obj("Success", true, "Token", bonusToken(a), "Balance", a.bonus, "Url", baseUrl + "info/bonus",
                "PromoCode", a.promoCode);
    }

    /** The wallet as KasproState: registered by CreateProfile, activated once it holds money. */
    JsonObject wallet(Account a) {
        String status = !a.walletRegistered ? "unregistered" : a.balance > 0 ? "activated" : "registered";
        return obj("AccountId", String.valueOf(a.idPhone), "IsActivated", a.walletRegistered && a.balance > 0,
                "Balance", a.balance, "Status", status, "Title", "Wallet",
                "Description", a.walletRegistered ? World.money(a.balance, null) : "Register the wallet");
    }

    /** The server's links in the menu (MenuItem2): news and support, the LinkIds of the menu_state badges. */
    private JsonArray menuLinks() {
        JsonArray links = new JsonArray();
        links.add(obj("Id", 1, "Title", "News", "Url", baseUrl + "info/news", "Type", "news", "IsInternal", true, "IsActive", true));
        links.add(obj("Id", 2, "Title", "Support", "Url", baseUrl + "info/support", "Type", "support", "IsInternal", true, "IsActive", true));
        return links;
    }

    /** The wallet entry of the menu (KasproWallet). */
    private JsonObject menuWallet(Account a) {
        return obj("Enabled", true, "Activated", a.walletRegistered, "Title", "Wallet", "Description",
                a.walletRegistered ? "Balance " + a.balance : "Register the wallet", "Balance", a.balance,
                "Url", baseUrl + "info/wallet");
    }

    // ---- used by the other parts ----

    Account accountById(long idPhone) {
        return accounts.values().stream().filter(a -> a.idPhone == idPhone).findFirst().orElse(null);
    }

    static JsonElement tree(Object o) {
        return o instanceof JsonElement ? (JsonElement) o : Req.GSON.toJsonTree(o);
    }
}

package stubs.server;

import static stubs.server.Req.obj;
import static stubs.server.Req.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
 * The server's state and the account side of its API: phones and confirmation codes, sessions,
 * hello, profiles, settings, countries and cities, addresses, tariffs and prices, the wallet.
 * Trips, joint trips and the support/payment side live in Trips, JointTrips and Services, which register their actions
 * here too. Every action is registered under the PriravikApi method name and the names its
 * callers use; lookup ignores case and the characters / _ -.
 */
final class Backend {
    static final int RESEND_SECONDS = 30;
    static final int MAX_CODE_ATTEMPTS = 5;
    static final int SENDS_BEFORE_CAPTCHA = 3;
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
    final Trips trips;
    final Services services;
    final JointTrips jointTrips;
    String baseUrl = "http://127.0.0.1/";
    private long nextId = 1000;

    Backend() {
        registerAccountActions();
        trips = new Trips(this);
        services = new Services(this);
        jointTrips = new JointTrips(this);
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
        String key = r.str("authKey", "auth_key", "token");
        if (key == null) key = r.header("authKey");
        if (key == null && r.header("Authorization") != null) key = r.header("Authorization").replace("Bearer ", "");
        if (key == null) key = r.header("CS-Token");
        return key == null ? null : sessions.get(key.trim());
    }

    Account me(Req r) {
        if (r.session == null) throw new Req.ApiError(401, "Authorization required");
        return r.session.account;
    }

    World.City cityOf(Req r) {
        World.City c = world.city(r.integer("city", "cityId", "placeId"));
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
        on(this::hello, "Hello", "CheckAccountStatus", "SendHello");
        on(this::requestCode, "RequestConfirmationCode", "AddPhone", "SendCode");
        on(this::authorize, "Authorize", "Auth");
        on(r -> checkCode(r, false), "CheckCode");
        on(r -> checkCode(r, true), "ConfirmCode", "ConfirmPhone", "ConfirmRegistration", "SubmitConfirmationCode");
        on(r -> {
            PendingCode p = codes.get(digits(r.str("phone")));
            boolean exists = accounts.containsKey(digits(r.str("phone")));
            return obj("Success", true, "Exists", exists, "IsRegistered", exists, "Phone", digits(r.str("phone")),
                    "HasPendingCode", p != null);
        }, "CheckUser");
        on(r -> {
            if (r.session != null) sessions.remove(r.session.authKey);
            return ok("Logged out");
        }, "Logout", "ResetSession");
        on(r -> {
            Account a = me(r);
            sessions.values().removeIf(s -> s.account == a);
            accounts.remove(a.phone);
            return ok("Account deleted");
        }, "DeleteAccount", "RequestAccountDeletion");
        on(r -> {
            Account a = me(r);
            a.pushToken = r.str("token", "pushToken");
            return ok(a.pushToken == null ? "Token cleared" : "Token saved");
        }, "SendPushToken", "ReportError");
        on(r -> new JsonPrimitive(r.str("installReferrer") != null), "SendInstallReferrer");
        on(this::settings, "Settings", "GetLocationConfig");
        on(this::startupInfo, "GetStartupInfo");
        on(this::profile, "GetProfile", "GetProfileData", "GetUserProfile");
        on(this::updateProfile, "UpdateProfile");
        on(r -> {
            Account a = me(r);
            a.profile.put("Cpf", r.str("cpf"));
            a.profile.put("DateBirth", r.str("dateBirth", "birth"));
            return ok("Identity saved");
        }, "UpdateIdentity", "VerifyIdentity");
        on(r -> {
            Account a = me(r);
            JsonArray list = new JsonArray();
            a.emergencyPhones.forEach(list::add);
            return obj("Success", true, "EmergencyPhones", list, "Language", a.profile.get("Language"),
                    "PushEnabled", a.pushToken != null, "PromoCode", a.promoCode);
        }, "GetSettings", "GetProfileSettings");
        on(r -> addEmergency(r, r.str("name", "Name"), r.str("phone", "Phone")), "SaveEmergencyPhone",
                "SetEmergencyPhone");
        on(r -> addEmergency(r, r.str("name"), r.str("phone")), "AddContact", "SignUp");
        on(this::promo, "ActivatePromoCode", "ApplyPromoCode");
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
            JsonArray list = new JsonArray();
            world.cities.forEach(c -> list.add(world.cityJson(c)));
            return list;
        }, "GetCities");
        on(r -> {
            JsonArray list = new JsonArray();
            world.countries.forEach(c -> list.add(world.countryJson(c)));
            return list;
        }, "GetCountries");
        on(r -> world.countryJson(cityOf(r).country()), "GetCountryInfo");
        on(this::cityInfo, "GetCityInfo", "GetVehicleInfo");
        on(r -> {
            World.Country c = world.countryByMcc(r.str("code", "mcc"));
            if (c == null) c = world.countryByPhone(r.str("prefix"));
            return World.phoneFormat(c);
        }, "GetPhoneFormat");
        on(this::locationInfo, "GetLocationInfo", "GetPlaceDetails");
        on(r -> nearest(r, 0), "GetNearestAddress");
        on(r -> {
            JsonArray list = new JsonArray();
            list.add(nearest(r, r.integer("pointIndex") == null ? 0 : r.integer("pointIndex")));
            return obj("Success", true, "Addresses", list, "traceResponse", UUID.randomUUID().toString());
        }, "GetAddressByLocation");
        on(this::searchAddress, "SearchAddress");
        on(this::houses, "GetHouses");
        on(r -> {
            World.City c = cityOf(r);
            JsonObject place = r.obj("place");
            Integer id = place == null ? r.integer("id", "placeId") : (int) Math.round(Req.num(place, "Id", "PlaceId"));
            World.City target = world.city(id);
            if (target == null) throw new Req.ApiError(404, "Unknown place " + id);
            if (r.session != null) r.session.account.cityId = target.id();
            return obj("Success", true, "Place", world.cityJson(target), "PreviousPlaceId", c.id());
        }, "GetPlace", "SelectPlace");
        on(this::tariffCategories, "GetTariffCategories", "Tariffs");
        on(r -> new JsonPrimitive(baseUrl + "info/tariff/" + r.integer("tariffClass", "classId") + "?carrier="
                + r.integer("carrierId", "carrier")), "GetTariffInfoUrl", "GetCarrierTerms");
        on(r -> new JsonPrimitive(baseUrl + "info/action/" + r.str("action", "name")), "GetActionUrl");
    }

    private Object ping(Req r) {
        World.City target = world.city(r.integer("targetCityId"));
        return obj("ClientServiceUrl", baseUrl, "AnalyticsTransferUrl", baseUrl + "analytics/",
                "LocalHttpCode", 200, "LocalRedirectUrl", null,
                "DatacenterGuid", target == null ? null : world.cityJson(target).get("DatacenterGuid"));
    }

    private Object requestCode(Req r) {
        String phone = digits(r.str("phone", "Phone"));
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
                    "captchaRequired", 1);
        }
        sent.add(System.currentTimeMillis());
        String channel = r.str("type", "sendCodeType");
        channel = channel == null ? "sms" : channel.toLowerCase(Locale.ROOT);
        PendingCode p = new PendingCode(nextId(), phone, String.format(Locale.ROOT, "%04d", random.nextInt(10000)),
                channel);
        codes.put(phone, p);
        return codeResponse(p, true, "0", "The code was sent to +" + phone, false);
    }

    private JsonObject codeResponse(PendingCode p, boolean success, String errorCode, String message, boolean blocked) {
        long left = Math.max(0, RESEND_SECONDS - (System.currentTimeMillis() - p.sentAt) / 1000);
        return obj("Success", success, "Id", p.id, "Token", p.token, "Phone", p.phone, "Message", message,
                "ErrorCode", errorCode, "IsBlocked", blocked, "ResendSeconds", left, "Channel", p.channel,
                "CodeLength", p.code.length(), "AttemptsLeft", Math.max(0, MAX_CODE_ATTEMPTS - p.attempts));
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
            verify(p, r.str("code"));
        } catch (Req.ApiError e) {
            return obj("Success", false, "Message", e.getMessage(), "Code", e.errorCode,
                    "RedirectToActivity", e.errorCode != null && e.errorCode == -2);
        }
        Session s = login(p);
        return obj("Success", true, "Message", null, "AuthKey", s.authKey, "Phone", p.phone,
                "IdPhone", s.account.idPhone, "IsNew", s.account.isNew, "RedirectToActivity", false);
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
            verify(p, r.str("code", "confirmationCode"));
        } catch (Req.ApiError e) {
            return obj("Success", false, "IsValid", false, "Message", e.getMessage(), "Code", e.errorCode);
        }
        if (!consume) return obj("Success", true, "IsValid", true, "Message", null);
        Session s = login(p);
        return obj("Success", true, "Message", "Phone confirmed", "AuthKey", s.authKey, "IdPhone", s.account.idPhone);
    }

    private Object hello(Req r) {
        String phone = digits(r.str("phone"));
        String key = r.str("authKey");
        World.City city = cityOf(r);
        if (key != null && !key.isBlank() && r.session == null) {
            PendingCode p = codes.values().stream().filter(x -> x.token.equals(key)).findFirst().orElse(null);
            int code = p == null ? -1 : p.attempts >= MAX_CODE_ATTEMPTS ? -2 : -4;
            return obj("Success", false, "Code", code, "ErrorMessage", code == -1 ? "Session expired, log in again"
                            : code == -2 ? "Too many attempts, try later" : "The phone is not confirmed yet",
                    "AuthorizationRequired", true, "City", world.cityJson(city), "ServerTime", System.currentTimeMillis());
        }
        if (r.session == null) {
            return obj("Success", true, "Code", 0, "AuthorizationRequired", true, "Phone", phone.isEmpty() ? null : phone,
                    "City", world.cityJson(city), "CurrentCity", world.cityJson(city), "IsOnline", true,
                    "ServerTime", System.currentTimeMillis(), "ProfileFields", profileFields(null));
        }
        Account a = r.session.account;
        if (r.integer("city") != null) a.cityId = city.id();
        JsonObject profile = profileJson(a);
        JsonObject hello = obj("Success", true, "Code", 0, "ErrorMessage", null, "AuthorizationRequired", false,
                "IdPhone", a.idPhone, "Phone", a.phone, "Login", a.phone, "CallCentre", city.country().prefix() + "8000000000",
                "UserToken", bonusToken(a), "Domain", baseUrl, "City", world.cityJson(city),
                "CurrentCity", world.cityJson(city), "IsOnline", true, "ServerTime", System.currentTimeMillis(),
                "UserProfile", profile, "ProfileFields", profileFields(a), "KasproState", wallet(a),
                "ClientLocation", obj("Url", baseUrl.replaceFirst("^http", "ws") + "ws", "Token", r.session.wsToken),
                "LogoStyle", null, "Reason", r.str("reason"));
        a.isNew = false;
        return hello;
    }

    /** The profile fields the app asks for: a name is required ("strict"), the rest optional. */
    private JsonArray profileFields(Account a) {
        JsonArray fields = new JsonArray();
        for (String type : List.of("name", "surname", "email")) {
            String key = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            fields.add(obj("Type", type, "Value", a == null ? null : a.profile.get(key), "Title", key,
                    "Rule", type.equals("name") ? "strict" : "optional", "Requirement", null, "Scope", "profile"));
        }
        return fields;
    }

    private JsonObject profileJson(Account a) {
        JsonObject p = obj("IdPhone", a.idPhone, "Phone", a.phone, "IsNew", a.isNew, "PromoCode", a.promoCode,
                "Balance", a.balance, "Bonus", a.bonus);
        for (String field : List.of("Name", "Surname", "Patronymic", "Gender", "IdentityCard", "Birth", "Email")) {
            p.addProperty(field, a.profile.get(field));
        }
        String sub = a.profile.get("EmailSubscription");
        p.addProperty("EmailSubscription", sub == null ? 0 : Integer.parseInt(sub));
        return p;
    }

    private Object profile(Req r) {
        JsonObject p = profileJson(me(r));
        p.addProperty("Success", true);
        return p;
    }

    private Object updateProfile(Req r) {
        Account a = me(r);
        JsonObject source = r.obj("profile", "profileUserData");
        List<String> missing = new ArrayList<>();
        for (String field : List.of("Name", "Surname", "Patronymic", "Gender", "IdentityCard", "Birth", "Email",
                "EmailSubscription")) {
            String value = source != null ? Req.text(source, field) : r.str(field);
            if (value != null) a.profile.put(field, value);
        }
        String email = a.profile.get("Email");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            a.profile.remove("Email");
            return obj("Success", false, "Message", "Wrong e-mail");
        }
        if (r.bool("forceRequiredFields") && (a.profile.get("Name") == null || a.profile.get("Name").isBlank())) {
            missing.add("NAME");
        }
        if (!missing.isEmpty()) return obj("Success", false, "Message", "Required: " + missing);
        return ok("Profile saved");
    }

    private Object addEmergency(Req r, String name, String phone) {
        Account a = me(r);
        JsonObject given = r.obj("emergencyPhone");
        if (given != null) {
            name = Req.text(given, "Name", "name");
            phone = Req.text(given, "Phone", "phone");
        }
        if (digits(phone).length() < 8) return obj("Success", false, "Message", "Wrong phone number");
        String clean = digits(phone);
        a.emergencyPhones.removeIf(p -> clean.equals(p.get("Phone").getAsString()));
        a.emergencyPhones.add(obj("Id", nextId(), "Name", name, "Phone", clean));
        return ok("Contact saved");
    }

    private Object settings(Req r) {
        World.City c = cityOf(r);
        return obj("Success", true, "MinDistance", 10, "MaxAgeSeconds", 60, "MaxAccuracy", 100,
                "Latitude", c.lat(), "Longitude", c.lon(), "SimplifiedMode", false, "OtherPhoneEnabled", true,
                "IdentityRequired", c.country().code().equals("BR"), "ShowListForFirstPoint", true,
                "ShowListForOtherPoints", true, "MeetHint", null, "DefaultLanguage",
                c.country().code().equals("BR") ? "pt" : c.country().code().equals("ID") ? "in" : "ru",
                "ServerTime", System.currentTimeMillis());
    }

    private Object startupInfo(Req r) {
        World.City c = cityOf(r);
        return obj("Success", true, "City", world.cityJson(c), "Country", world.countryJson(c.country()),
                "ServerTime", System.currentTimeMillis(), "Authorized", r.session != null);
    }

    private Object cityInfo(Req r) {
        World.City c = cityOf(r);
        long cars = world.drivers.stream().filter(d -> d.city == c && d.orderId == null).count();
        return obj("Success", true, "Id", c.id(), "Name", c.name(), "Country", c.country().name(), "CurrencyCode",
                c.country().currency(), "Latitude", c.lat(), "Longitude", c.lon(), "FreeCars", cars,
                "SupportPhone", c.country().prefix() + "8000000000");
    }

    private Object locationInfo(Req r) {
        Double lat = r.dbl("latitude", "lat");
        Double lon = r.dbl("longitude", "lon");
        World.City c = lat == null ? cityOf(r) : world.nearestCity(lat, lon);
        JsonObject address = lat == null ? null : nearest(r, 0);
        return obj("Success", true, "PlaceId", c.id(), "City", world.cityJson(c), "Country", world.countryJson(c.country()),
                "Address", address, "Supported", lat == null || World.km(lat, lon, c.lat(), c.lon()) < 60);
    }

    private JsonObject nearest(Req r, int pointIndex) {
        Double lat = r.dbl("lat", "latitude");
        Double lon = r.dbl("lon", "longitude");
        if (lat == null || lon == null) throw new Req.ApiError(400, "lat and lon are required");
        Object[] found = world.nearestHouse(lat, lon);
        return World.point((World.Street) found[0], (Integer) found[1], pointIndex);
    }

    private Object searchAddress(Req r) {
        String query = r.str("query", "text");
        World.City c = cityOf(r);
        int pointIndex = r.integer("pointIndex") == null ? 0 : r.integer("pointIndex");
        JsonArray result = new JsonArray();
        if (query == null || query.isBlank()) return result;
        String q = query.toLowerCase(Locale.ROOT);
        String number = q.replaceAll("[^0-9]", "");
        String words = q.replaceAll("[0-9,]", "").trim();
        for (World.Street s : world.streets) {
            if (s.city() != c || (!words.isEmpty() && !s.name().toLowerCase(Locale.ROOT).contains(words))) continue;
            int house = number.isEmpty() ? 1 : Integer.parseInt(number.substring(0, Math.min(6, number.length())));
            if (house >= 1 && house <= s.houses()) result.add(World.point(s, house, pointIndex));
        }
        return result;
    }

    private Object houses(Req r) {
        Integer streetId = r.integer("streetId", "addressId");
        String prefix = r.str("house") == null ? "" : r.str("house");
        JsonArray list = new JsonArray();
        world.streets.stream().filter(s -> streetId != null && s.id() == streetId).findFirst().ifPresent(s -> {
            for (int h = 1; h <= s.houses() && list.size() < 20; h++) {
                if (String.valueOf(h).startsWith(prefix)) list.add(String.valueOf(h));
            }
        });
        return list;
    }

    JsonObject tariffJson(World.Tariff t, World.City c) {
        JsonArray services = new JsonArray();
        for (World.Option o : world.options) {
            if (t.categoryId() != 1 && o.id() != 3) continue;
            services.add(obj("ID", o.id(), "Key", o.key(), "Name", o.name(), "Price", o.price() * c.country().rate(),
                    "Type", "boolean", "Visible", true, "ShowingPlace", "additional_screen", "Value", null));
        }
        JsonArray carriers = new JsonArray();
        carriers.add(obj("ID", 1, "Name", "Priravik " + c.name(), "Description", null, "IsDefault", 1, "Services", null));
        return obj("ClassID", t.classId(), "Code", t.code(), "Name", t.name(), "PricePrefix", "from",
                "MinPriceString", World.money(world.price(t, c, 0, null), c.country()), "Description",
                t.seats() > 0 ? t.seats() + " seats" : "Parcels", "SelectedDescription", null,
                "IsDefault", t.classId() == 1 ? 1 : 0, "Taximeter", 0, "Services", services, "Carriers", carriers,
                "ClientHint", null, "NeedShowingCommentInAdditionals", true);
    }

    private Object tariffCategories(Req r) {
        World.City c = cityOf(r);
        Map<Long, JsonObject> categories = new LinkedHashMap<>();
        String[][] names = {{"CAR", "Taxi"}, {"MOTORCYCLE", "Moto"}, {"DELIVERY", "Delivery"}, {"TRUCK", "Cargo"}};
        for (World.Tariff t : world.tariffs) {
            JsonObject cat = categories.computeIfAbsent(t.categoryId(), id -> obj("CategoryId", id,
                    "Name", names[(int) (id - 1)][1], "SubTitle", c.name(), "Code", names[(int) (id - 1)][0],
                    "Tariffs", new JsonArray(), "MultiTariffsEnabled", id == 1, "CreationContractText", ""));
            cat.getAsJsonArray("Tariffs").add(tariffJson(t, c));
        }
        JsonArray list = new JsonArray();
        categories.values().forEach(list::add);
        return list;
    }

    private Object promo(Req r) {
        Account a = me(r);
        String code = r.str("code", "promoCode");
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
                "PromoItem", obj("Code", owner.promoCode, "Name", "Bonus", "Sum", sum));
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
        return obj("Success", true, "Token", bonusToken(a), "Balance", a.bonus, "PromoCode", a.promoCode);
    }

    JsonObject wallet(Account a) {
        String status = a.walletRegistered ? "WALLET_CONNECTED" : "WALLET_NEED_REGISTRATION";
        return obj("Status", status, "Balance", a.balance, "Bonus", a.bonus, "Name", a.profile.get("Name"),
                "Surname", a.profile.get("Surname"), "AccountId", a.idPhone);
    }

    // ---- used by the other parts ----

    Account accountById(long idPhone) {
        return accounts.values().stream().filter(a -> a.idPhone == idPhone).findFirst().orElse(null);
    }

    static JsonElement tree(Object o) {
        return o instanceof JsonElement ? (JsonElement) o : Req.GSON.toJsonTree(o);
    }
}

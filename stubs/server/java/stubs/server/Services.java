// Stand-in for the app's backend server (see StubServer): favourites, support, notifications, payments, push.
package stubs.server;

import static stubs.server.Req.obj;
import static stubs.server.Req.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's side services: favourites (templates), support tickets and their messages,
 * notifications and news, the payment account with its bound cards, top-ups and movements,
 * payment methods, push messages.
 */
final class Services {
    static final class Card {
        final long id;
        final String mask;
        final String type;

        Card(long id, String mask, String type) {
            this.id = id;
            this.mask = mask;
            this.type = type;
        }
    }

    static final class Ticket {
        final long id;
        final Backend.Account account;
        final int type;
        final Long orderId;
        final List<JsonObject> notes = new CopyOnWriteArrayList<>();
        String status = "OPEN";
        String rating;

        Ticket(long id, Backend.Account account, int type, Long orderId) {
            this.id = id;
            this.account = account;
            this.type = type;
            this.orderId = orderId;
        }
    }

    private final Backend b;
    private final Map<Long, List<JsonObject>> favorites = new ConcurrentHashMap<>();
    /** Per account: the newest trip whose address the account cleared from its history. */
    private final Map<Long, Long> historyClearedUpTo = new ConcurrentHashMap<>();
    static final DateTimeFormatter NOTE_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final String[] MARKER_COLORS = {"#2E7D32", "#1565C0", "#C62828", "#F9A825", "#6A1B9A", "#00838F"};
    private final Map<Long, List<Card>> cards = new ConcurrentHashMap<>();
    private final Map<Long, List<JsonObject>> movements = new ConcurrentHashMap<>();
    private final Map<Long, List<JsonObject>> notifications = new ConcurrentHashMap<>();
    private final Map<String, Double> topUps = new ConcurrentHashMap<>();
    final Map<Long, Ticket> tickets = new ConcurrentHashMap<>();

    Services(Backend b) {
        this.b = b;
        b.on(this::getFavorites, "GetFavorites");
        b.on(this::addFavorite, "AddFavorite");
        b.on(r -> {
            Backend.Account me = b.me(r);
            historyClearedUpTo.merge(me.idPhone, history(me).stream().mapToLong(h -> -h.get("ID").getAsLong()).max().orElse(0), Math::max);
            return ok("History cleared");
        }, "ClearAddressHistory");
        b.on(this::moveFavorite, "UpdateFavorite");
        b.on(r -> {
            Long id = r.lng("id");
            boolean removed = list(favorites, b.me(r)).removeIf(f -> f.get("ID").getAsLong() == (id == null ? -1 : id));
            return removed ? ok("Deleted") : obj("Success", false, "Message", "No favourite " + id);
        }, "DeleteFavorite");
        b.on(r -> {
            // The marker colours a favourite may take (the app's favourites read them from this action).
            JsonArray colors = new JsonArray();
            for (String c : MARKER_COLORS) colors.add(c);
            return colors;
        }, "GetMarkerColors");
        b.on(this::supportInfo, "GetSupportInfo", "GetTickets");
        b.on(this::ticketMessages, "GetTicketMessages");
        b.on(this::sendMessage, "SendMessage");
        b.on(r -> {
            Ticket t = ticket(r);
            t.rating = r.str("rating");
            t.status = "CLOSED";
            return ok("Thank you");
        }, "RateTicket");
        b.on(r -> {
            Backend.Account me = b.me(r);
            Ticket t = newTicket(me, 2, null);
            note(t, "Callback requested to +" + me.phone, me.phone, 0);
            return ok("We will call you back");
        }, "RequestCallback");
        b.on(r -> {
            JsonArray list = new JsonArray();
            list(notifications, b.me(r)).forEach(list::add);
            return list;
        }, "GetNotifications");
        b.on(r -> {
            JsonArray ids = r.arr("ids");
            int n = 0;
            for (JsonObject item : list(notifications, b.me(r))) {
                for (JsonElement id : ids == null ? new JsonArray() : ids) {
                    if (id.getAsLong() == item.get("Id").getAsLong() && !item.get("IsRead").getAsBoolean()) {
                        item.addProperty("IsRead", true);
                        n++;
                    }
                }
            }
            b.push(b.me(r), "menu_state", "set", menuState(b.me(r)));
            return ok(n + " read");
        }, "MarkNotificationsRead");
        b.on(this::news, "GetNews");
        b.on(this::driverInfo, "GetDriverInfo");
        b.on(r -> {
            JsonArray list = new JsonArray();
            for (Card c : list(cards, account(r))) list.add(cardJson(c));
            return list;
        }, "GetBankCards");
        b.on(r -> {
            Long id = r.lng("bindingId");
            boolean removed = list(cards, account(r)).removeIf(c -> id != null && c.id == id);
            return removed ? ok("Card removed") : obj("Success", false, "Message", "No card " + id);
        }, "DeleteBinding");
        b.on(r -> acquiring("bind", account(r), null, null), "GetAcquiringInfo");
        b.on(r -> {
            // Top-up limits in the city's currency, and the page about topping up by card.
            Backend.Account a = b.me(r);
            JsonArray sums = new JsonArray();
            for (double s : new double[]{100, 500, 1000}) sums.add(s);
            return obj("MinSum", 100.0, "MaxSum", 15000.0, "CurrencyCode", b.cityOf(r).country().currency(),
                    "FormUrl", b.baseUrl + "info/topup/card?account=" + a.idPhone, "Sums", sums);
        }, "GetBindingSettings");
        b.on(r -> {
            Backend.Account a = account(r);
            Long id = r.lng("bindingId");
            if (list(cards, a).stream().noneMatch(c -> id != null && c.id == id)) {
                return obj("ErrorMessage", "No card " + id, "Inside", false);
            }
            return acquiring("pay", a, null, id);
        }, "PayWithBinding");
        b.on(r -> {
            Double sum = r.dbl("sum");
            if (sum == null || sum <= 0) return obj("ErrorMessage", "Wrong sum", "Inside", false);
            // Each top-up is an order of its own (the app's "guid" is its store, the same each time).
            return acquiring("topup", b.me(r), sum, null);
        }, "TopUp");
        b.on(r -> {
            Backend.Account a = b.me(r);
            JsonArray methods = new JsonArray();
            if (a.walletRegistered) {
                methods.add(obj("Id", "card", "Title", "Bank card", "Description", "Top up from a bank card",
                        "IconUrl", null, "Url", b.baseUrl + "info/topup/card"));
                methods.add(obj("Id", "transfer", "Title", "Bank transfer", "Description", "To account " + a.idPhone,
                        "IconUrl", null, "Url", b.baseUrl + "info/topup/transfer"));
            }
            return obj("Success", true, "Message", a.walletRegistered ? null : "Register the wallet", "Methods", methods);
        }, "GetTopUpMethods");
        b.on(r -> {
            JsonArray list = new JsonArray();
            list(movements, account(r)).forEach(list::add);
            return list;
        }, "GetAccountMovements");
        b.on(this::paymentMethods, "GetTripOffers");
        b.on(this::parsePush, "ParsePushMessage");
        b.on(r -> ok("Action " + r.str("buttonType", "status") + " noted"), "SendPushAction");
    }

    static <T> List<T> list(Map<Long, List<T>> map, Backend.Account a) {
        return map.computeIfAbsent(a.idPhone, k -> new CopyOnWriteArrayList<>());
    }

    /** The payment account a request names (accountId; none, 0 or -1 for the caller's), which must be the caller's own. */
    private Backend.Account account(Req r) {
        Backend.Account me = b.me(r);
        Long id = r.lng("accountId");
        if (id != null && id > 0 && id != me.idPhone) throw new Req.ApiError(403, "Not your account");
        return me;
    }

    /** The masked numbers of the cards bound to the account (for tests through StubServer). */
    List<String> cardMasks(Backend.Account a) {
        List<String> out = new ArrayList<>();
        list(cards, a).forEach(c -> out.add(c.mask));
        return out;
    }

    // ---- money ----

    double balance(Backend.Account a) {
        return a.balance;
    }

    void movement(Backend.Account a, double bonusSum, double sum, String text, boolean spending) {
        list(movements, a).add(0, obj("BonusSum", bonusSum == 0 ? null : String.valueOf(bonusSum),
                "Sum", sum == 0 ? null : String.valueOf(sum), "Description", text, "Spending", spending,
                "Date", LocalDateTime.now().toString()));
    }

    void charge(Backend.Account a, double sum, String text) {
        a.balance -= sum;
        movement(a, 0, sum, text, true);
    }

    /**
     * The acquiring page for a bind, top-up or card payment: the app opens FormUrl (posting
     * PostParameter), which serves the form (acquiringForm); its submission completes the operation
     * (completeAcquiring).
     */
    private JsonObject acquiring(String kind, Backend.Account a, Double sum, Long cardId) {
        String order = kind.contains("-") ? kind : kind + "-" + b.nextId();
        String url = b.baseUrl + "acquiring/" + order + "?account=" + a.idPhone
                + (sum == null ? "" : "&sum=" + sum) + (cardId == null ? "" : "&card=" + cardId);
        return obj("FormUrl", url, "Inside", true, "PostParameter", "order=" + order, "ErrorMessage", null);
    }

    /**
     * The acquiring form for acquiring/<kind>-<n>: a bind asks for the card (pan, expiry, cvc), a
     * top-up or payment for a confirmation; it posts back to [action].
     */
    String acquiringForm(String action, Map<String, String> query, String error) {
        String order = action.substring(action.lastIndexOf('/') + 1, action.indexOf('?'));
        String fields = order.startsWith("bind")
                ? "<input name=\"pan\" inputmode=\"numeric\"/><input name=\"expiry\"/><input name=\"cvc\"/>"
                : "<p>Sum: " + query.getOrDefault("sum", "") + "</p><input type=\"hidden\" name=\"confirm\" value=\"1\"/>";
        return (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + action.replace("&", "&amp;") + "\">" + fields
                + "<button type=\"submit\">" + (order.startsWith("bind") ? "Bind the card" : "Pay") + "</button></form>";
    }

    /**
     * Handles the submitted form of acquiring/<kind>-<n>?account=&sum=&card=: binds the card given
     * (pan) or credits the account.
     */
    String completeAcquiring(String path, Map<String, String> query) {
        Backend.Account a = b.accountById(Long.parseLong(query.getOrDefault("account", "0")));
        if (a == null) return "Unknown account";
        String order = path.substring(path.lastIndexOf('/') + 1);
        String pan = query.getOrDefault("pan", "").replaceAll("\\s", "");
        if (order.startsWith("bind") && !pan.matches("\\d{12,19}")) return "Wrong card number";
        if (topUps.putIfAbsent(order, 0.0) != null) return "Already done";
        if (order.startsWith("bind")) {
            String digits = pan.substring(pan.length() - 4);
            list(cards, a).add(new Card(b.nextId(), "**** " + digits, pan.startsWith("5") ? "MasterCard" : "Visa"));
            notify(a, "Card added", "**** " + digits);
            return "Card bound";
        }
        double sum = Double.parseDouble(query.getOrDefault("sum", "0"));
        if (order.startsWith("topup")) {
            a.balance += sum;
            movement(a, 0, sum, "Top-up", false);
            notify(a, "Balance", "+" + sum);
            return "Paid";
        }
        return "Card payment confirmed";
    }

    private static JsonObject cardJson(Card c) {
        return obj("Id", (int) c.id, "BindingId", c.id, "MaskedNumber", c.mask, "Name", c.type, "Title", c.mask,
                "Subtitle", c.type, "Type", c.type, "IsChecked", false, "IsSelected", false, "IsActive", true,
                "CanDelete", true);
    }

    /** Cash, the account balance, and one method per bound card (PaymentMethod). */
    private Object paymentMethods(Req r) {
        JsonArray list = new JsonArray();
        list.add(obj("Id", 0, "Type", "Cash", "TypeId", 0, "TypeName", "Cash", "Code", "Cash", "Name", "Cash",
                "Enabled", true, "IsActive", true));
        // A session not signed in yet (the hello after a logout) pays cash only.
        if (r.session == null) return list;
        Backend.Account me = b.me(r);
        JsonArray cardList = new JsonArray();
        list(cards, me).forEach(c -> cardList.add(cardJson(c)));
        JsonObject account = obj("Id", (int) me.idPhone, "Name", "Priravik");
        list.add(obj("Id", 1, "Type", "Wallet", "TypeId", 1, "TypeName", "Wallet", "Code", "Wallet", "Name", "Balance",
                "Subtitle", String.valueOf(me.balance), "Balance", me.balance, "Enabled", me.balance > 0,
                "IsActive", true, "Account", account));
        // The card method is the account itself (its Id and PaymentId name the account) and the
        // one selected as the client's own payment account.
        list.add(obj("Id", (int) me.idPhone, "PaymentId", (int) me.idPhone, "Type", "Card", "TypeId", 2,
                "TypeName", "Card", "Code", "Card", "Name", "Card", "Title", "Card account", "IsSelected", true,
                "Enabled", true, "IsActive", true, "AddCard", true, "CardBinding", true,
                "BindingAllowed", true, "Cards", cardList, "Card", cardList.isEmpty() ? null : cardList.get(0),
                "Account", account, "DebtInfo", me.balance < 0 ? "<b>Debt</b>: " + World.money(-me.balance, b.cityOf(r).country()) : null));
        return list;
    }

    // ---- favourites ----

    List<JsonObject> favoritesOf(Backend.Account a) {
        return list(favorites, a);
    }

    private Object getFavorites(Req r) {
        Long id = r.lng("id");
        JsonArray out = new JsonArray();
        list(favorites, b.me(r)).stream().filter(f -> id == null || f.get("ID").getAsLong() == id)
                .sorted(Comparator.comparingInt(f -> f.get("Position").getAsInt())).forEach(out::add);
        if (id == null && "GetFavorites".equalsIgnoreCase(r.action)) history(b.me(r)).forEach(out::add);
        return out;
    }

    /**
     * The address history (templates of Type 2, ID the trip's negated): the finish of each trip the
     * account completed since it last cleared its history, newest first.
     */
    private List<JsonObject> history(Backend.Account a) {
        long cleared = historyClearedUpTo.getOrDefault(a.idPhone, 0L);
        List<JsonObject> out = new ArrayList<>();
        synchronized (b.trips) {
            for (Trips.Order o : b.trips.orders.values()) {
                if (o.account != a || !o.completed() || o.id <= cleared || o.route.isEmpty()) continue;
                JsonObject finish = o.route.get(o.route.size() - 1).getAsJsonObject();
                JsonArray route = new JsonArray();
                route.add(finish.deepCopy());
                out.add(0, obj("ID", -o.id, "Position", out.size(), "Name", Req.text(finish, "Address"), "Route", route, "Type", 2));
            }
        }
        return out;
    }

    private Object addFavorite(Req r) {
        List<JsonObject> mine = list(favorites, b.me(r));
        JsonArray route = r.arr("route");
        if (route == null || route.isEmpty()) route = summaryRoute(r);
        route = asRoutePoints(route);
        if (route.isEmpty()) return obj("Success", false, "Message", "The route has no located point");
        // A favourite sent with its id (templateId) is saved in its place; any other is added.
        Long templateId = r.lng("templateId", "id");
        JsonObject old = mine.stream().filter(f -> templateId != null && f.get("ID").getAsLong() == templateId)
                .findFirst().orElse(null);
        int at = old != null ? mine.indexOf(old) : mine.size();
        if (old != null) mine.remove(old);
        long id = old != null ? templateId : b.nextId();
        JsonArray tariffs = r.arr("tariffTypes", "tariffs");
        // The app sends no type: one saved in its place keeps its own; a new one of a single point and no
        // tariffs (the address editor's) is an address (1), any other a route (0).
        int type = old != null ? old.get("Type").getAsInt() : route.size() == 1 && tariffs == null ? 1 : 0;
        String color = r.str("markerColor");
        mine.add(at, obj("ID", id,
                "Position", old != null ? old.get("Position").getAsInt() : mine.size(), "Name", r.str("name", "comment"), "Route", route,
                "AccountId", r.integer("account"), "PaymentType", r.str("paymentType"),
                "MarkerColor", color == null ? "#2E7D32" : color, "Services", null, "ServicesEx", r.arr("servicesex"),
                "Tariffs", tariffs, "Type", type, "Rem", r.str("rem", "comment"), "DeliveryInfo", r.object("deliveryInfo")));
        JsonObject res = ok("Saved");
        res.addProperty("Id", id);
        return res;
    }

    /** The located points of a route, as the app's RoutePoints. */
    private static JsonArray asRoutePoints(JsonArray route) {
        JsonArray points = new JsonArray();
        for (JsonElement e : route) {
            if (!e.isJsonObject()) continue;
            Double lat = Req.num(e.getAsJsonObject(), "lat", "latitude");
            Double lon = Req.num(e.getAsJsonObject(), "lon", "longitude");
            if (lat != null && lon != null) points.add(Trips.routePoint(e, new double[]{lat, lon}, points.size()));
        }
        return points;
    }

    /**
     * A route sent as a RouteSummary (first/last address parts and locations, the point between
     * them as <points> XML): the ends are rebuilt as RoutePoints, located by geohash, latitude and
     * longitude, or street, house and city.
     */
    private JsonArray summaryRoute(Req r) {
        JsonArray route = new JsonArray();
        for (String end : new String[]{"first", "last"}) {
            double[] at = geohash(r.str(end + "LocationGeoHash"));
            Double lat = r.dbl(end + "LocationLatitude");
            Double lon = r.dbl(end + "LocationLongitude");
            if (lat != null && lon != null) at = new double[]{lat, lon};
            String street = r.str(end + "AddressStreet");
            String house = r.str(end + "AddressHouse");
            if (at == null) at = streetPoint(street, house, r.str(end + "AddressCity"));
            if (at == null) continue;
            String address = street == null ? null : house == null ? street : street + ", " + house;
            route.add(obj("Address", address, "Street", street, "House", house, "City", r.str(end + "AddressCity"),
                    "CountryCode", r.str(end + "AddressCountryCode"), "Latitude", at[0], "Longitude", at[1], "Type", 0,
                    "PlaceId", b.world.nearestCity(at[0], at[1]).id()));
        }
        return route;
    }

    /** The point of a house on a street of the world, found by the street's name and its city's, or null. */
    private double[] streetPoint(String street, String house, String city) {
        if (street == null) return null;
        String number = house == null ? "" : house.replaceAll("\\D", "");
        for (World.Street s : b.world.streets) {
            if (s.name().equalsIgnoreCase(street) && (city == null || s.city().name().equalsIgnoreCase(city))) {
                return World.housePoint(s, number.isEmpty() ? 1 : Integer.parseInt(number));
            }
        }
        return null;
    }

    /** The geohash (12 characters) of a point, as a server gives its route points. */
    static String geohash(double lat, double lon) {
        String alphabet = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] la = {-90, 90};
        double[] lo = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int v = 0;
        for (int i = 0; i < 60; i++) {
            double[] range = even ? lo : la;
            double value = even ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            v <<= 1;
            if (value >= mid) {
                v |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (i % 5 == 4) {
                hash.append(alphabet.charAt(v));
                v = 0;
            }
        }
        return hash.toString();
    }

    /** The centre of a geohash cell as [lat, lon], or null. */
    static double[] geohash(String hash) {
        if (hash == null || hash.isBlank()) return null;
        String alphabet = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        boolean even = true;
        for (char c : hash.toLowerCase().toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) return null;
            for (int bit = 4; bit >= 0; bit--) {
                double[] range = even ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((v >> bit & 1) == 1) range[0] = mid;
                else range[1] = mid;
                even = !even;
            }
        }
        return new double[]{(lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2};
    }

    /** Moves favourite favoriteId to the position held by targetFavoriteId. */
    private Object moveFavorite(Req r) {
        List<JsonObject> mine = new ArrayList<>(list(favorites, b.me(r)));
        mine.sort(Comparator.comparingInt(f -> f.get("Position").getAsInt()));
        Long id = r.lng("id");
        Long target = r.lng("targetId");
        JsonObject moved = mine.stream().filter(f -> id != null && f.get("ID").getAsLong() == id).findFirst().orElse(null);
        JsonObject at = mine.stream().filter(f -> target != null && f.get("ID").getAsLong() == target).findFirst().orElse(null);
        if (moved == null || at == null) return obj("Success", false, "Message", "No such favourite");
        int to = mine.indexOf(at);
        mine.remove(moved);
        mine.add(to, moved);
        for (int i = 0; i < mine.size(); i++) mine.get(i).addProperty("Position", i);
        return ok("Moved");
    }

    // ---- support ----

    /** A question of the account to support that an operator has answered (for tests through StubServer). */
    long answeredTicket(Backend.Account a, String question, Long orderId) {
        Ticket t = newTicket(a, 7, orderId);
        note(t, question, a.phone, 0);
        note(t, "Operator: ticket #" + t.id + " is answered.", "Operator", 1);
        return t.id;
    }

    /** A request to be contacted with no ride (a ticket's contact sheet): a callback ticket for the operators. */
    Object contactRequest(Req r) {
        Backend.Account me = b.me(r);
        String how = r.str("callType");
        Ticket t = newTicket(me, 2, null);
        note(t, "Contact requested by " + how + " (" + r.str("contactType") + ")", me.phone, 0);
        return ok("Support will contact you by " + how);
    }

    /** The account's tickets, newest first: each its type's name and first message. */
    List<String> ticketsOf(Backend.Account a) {
        List<String> out = new ArrayList<>();
        tickets.values().stream().filter(t -> t.account == a).sorted(Comparator.comparingLong(t -> -t.id))
                .forEach(t -> out.add((t.type == 2 ? "Callback" : Trips.ticketTypeName(t.type)) + ": " + (t.notes.isEmpty() ? "" : t.notes.get(0).get("Text").getAsString())));
        return out;
    }

    private Ticket newTicket(Backend.Account a, int type, Long orderId) {
        Ticket t = new Ticket(b.nextId(), a, type, orderId);
        tickets.put(t.id, t);
        return t;
    }

    /**
     * A ticket message, readable both as the app's Note (ID, Text, UserName, IsRead...) and as its
     * TicketMessage (id, ticketType, text, orderId). Its date is the text the app shows as it comes.
     */
    private void note(Ticket t, String text, String author, int type) {
        long id = b.nextId();
        t.notes.add(obj("ID", id, "NoteId", t.notes.size() + 1, "User", author, "Date", LocalDateTime.now().format(NOTE_DATE),
                "UserName", author, "Text", text, "Title", text, "SenderRole", type, "Type", type, "IsRead", type == 0 ? 1 : 0,
                "id", id, "ticketType", t.type, "text", text, "orderId", t.orderId));
    }

    private Ticket ticket(Req r) {
        Long id = r.lng("id");
        Ticket t = id == null ? null : tickets.get(id);
        if (t == null || t.account != b.me(r)) throw new Req.ApiError(404, "No ticket " + id);
        return t;
    }

    private JsonObject ticketJson(Ticket t) {
        boolean unread = t.notes.stream().anyMatch(n -> n.get("IsRead").getAsInt() == 0);
        JsonObject last = t.notes.isEmpty() ? null : t.notes.get(t.notes.size() - 1);
        return obj("ID", t.id, "v", 1, "Status", t.status, "Date", last == null ? null : last.get("Date"),
                "Phone", t.account.phone, "NoteTypeId", t.type, "NoteType", t.type == 2 ? "Callback" : Trips.ticketTypeName(t.type),
                "SendTicket", last == null ? null : last.get("Text"), "Answers", String.valueOf(t.notes.size()),
                "NewMessagesExist", unread ? 1 : 0, "OrderId", t.orderId, "RateTicket", t.rating != null);
    }

    /** The account's tickets, newest first: with an orderId, that trip's only. */
    private Object supportInfo(Req r) {
        Backend.Account me = b.me(r);
        World.City c = b.cityOf(r);
        Long orderId = r.lng("orderId");
        JsonArray list = new JsonArray();
        tickets.values().stream().filter(t -> t.account == me && (orderId == null || orderId.equals(t.orderId)))
                .sorted(Comparator.comparingLong(t -> -t.id)).forEach(t -> list.add(ticketJson(t)));
        return obj("Success", true, "Title", "Support", "Text", "Priravik " + c.name(), "Phone",
                c.country().prefix() + "8000000000", "Email", "support@127.0.0.1", "Url", b.baseUrl + "info/support",
                "Tickets", list);
    }

    private Object ticketMessages(Req r) {
        Ticket t = ticket(r);
        JsonArray notes = new JsonArray();
        t.notes.forEach(notes::add);
        t.notes.forEach(n -> n.addProperty("IsRead", 1));
        // Once an operator has answered, the ticket may be rated; a rated ticket is closed to comments.
        boolean answered = t.notes.stream().anyMatch(n -> n.get("SenderRole").getAsInt() == 1);
        return obj("Success", true, "Ticket", ticketJson(t), "Messages", notes,
                "Flags", obj("CanRating", answered && t.rating == null, "CanComment", t.rating == null),
                "Footer", obj("Title", null, "Text", answered && t.rating == null ? "Did the answer help?" : null));
    }

    /** A message to support: a new ticket without an id, else added to that ticket; an operator answers. */
    private Object sendMessage(Req r) {
        Backend.Account me = b.me(r);
        String text = r.str("text");
        if (text == null || text.isBlank()) return obj("Success", false, "Message", "Empty message");
        Long id = r.lng("id");
        Ticket t = id == null ? newTicket(me, r.integer("ticketType") == null ? 1 : r.integer("ticketType"),
                r.lng("orderId")) : ticket(r);
        if (t.status.equals("CLOSED")) t.status = "OPEN";
        note(t, text, me.phone, 0);
        if (t.orderId != null) {
            note(t, "Operator: we are checking trip " + t.orderId + ".", "Operator", 1);
        } else if (t.notes.size() == 1) {
            note(t, "Operator: ticket #" + t.id + " is registered.", "Operator", 1);
        }
        b.push(me, "menu_state", "set", menuState(me));
        JsonElement messageId = t.notes.get(t.notes.size() - 1).get("ID");
        return obj("Success", true, "Message", "Sent", "TicketId", t.id, "Id", t.id, "MessageId", messageId);
    }

    // ---- notifications, news, menu ----

    void notify(Backend.Account a, String title, String text) {
        JsonObject item = obj("Id", b.nextId(), "Title", title, "Text", text, "Date", System.currentTimeMillis(),
                "IsRead", false);
        list(notifications, a).add(0, item);
        b.push(a, "menu_state", "set", menuState(a));
    }

    JsonObject menuState(Backend.Account a) {
        long unread = list(notifications, a).stream().filter(n -> !n.get("IsRead").getAsBoolean()).count();
        long answers = tickets.values().stream().filter(t -> t.account == a)
                .filter(t -> t.notes.stream().anyMatch(n -> n.get("IsRead").getAsInt() == 0)).count();
        JsonArray badges = new JsonArray();
        badges.add(obj("Type", "notifications", "Count", unread, "LinkId", 1));
        badges.add(obj("Type", "support", "Count", answers, "LinkId", 2));
        return obj("Count", unread + answers, "Badges", badges);
    }

    private Object news(Req r) {
        World.City c = b.cityOf(r);
        JsonArray list = new JsonArray();
        long free = b.world.drivers.stream().filter(d -> d.city == c && d.orderId == null).count();
        long trips = b.jointTrips.jointTrips.stream().filter(j -> j.from() == c && j.freeSeats()[0] > 0).count();
        long today = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        list.add(obj("Id", c.id() * 10L + 1, "Title", "Priravik in " + c.name(), "Text", free + " cars on shift now",
                "Date", today, "Url", b.baseUrl + "info/city/" + c.id()));
        list.add(obj("Id", c.id() * 10L + 2, "Title", "Intercity", "Text", trips + " shared trips from " + c.name()
                + " with free seats", "Date", today, "Url", b.baseUrl + "info/intercity/" + c.id()));
        return list;
    }

    private Object driverInfo(Req r) {
        Backend.Account me = b.me(r);
        JsonArray debts = new JsonArray();
        for (Trips.Order o : b.trips.orders.values()) {
            if (o.account == me && o.penalty > 0 && me.balance < 0) {
                debts.add(obj("OrderId", o.id, "Amount", o.penalty, "Text", "Cancellation fee, "
                        + World.money(o.penalty, o.city.country()),
                        "Date", java.time.Instant.ofEpochMilli(o.updated).toString()));
            }
        }
        return obj("Success", true, "Debts", debts, "Balance", me.balance);
    }

    private Object parsePush(Req r) {
        JsonObject p = r.object("params");
        if (p == null) {
            p = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.params.entrySet()) p.add(e.getKey(), e.getValue());
        }
        return obj("Id", Req.text(p, "id", "messageId"), "Title", Req.text(p, "title"), "Text",
                Req.text(p, "text", "body", "message"), "Type", Req.text(p, "type"), "OrderId", Req.text(p, "orderId"),
                "Params", p);
    }
}

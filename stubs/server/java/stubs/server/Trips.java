// Stand-in for the app's backend server (see StubServer): orders and their dispatcher.
package stubs.server;

import static stubs.server.Req.obj;
import static stubs.server.Req.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Orders and trips, moved through their statuses by a dispatcher that ticks every stepMillis:
 * ENTERED (search; with a client price, drivers send offers) -> DRIVER_SET (the nearest free
 * driver drives to the pickup; DRIVER_SET_PRE for a pre-order) -> WAIT_CLIENT (arrived) ->
 * IN_PROGRESS (along the route) -> CLOSED, or CLOSED with IsCancelled when the client cancels. Each change is pushed over
 * the WebSocket as status/set.
 */
final class Trips {
    static final double DRIVE_KM_PER_STEP = 0.6;
    static final long FIRST_ORDER_ID = 1_000_000_000L;
    /** An order dated further ahead than this is a pre-order: its driver is set early (DRIVER_SET_PRE). */
    static final int PRE_ORDER_MINUTES = 30;
    /** How much longer (seconds) a client may let a search go on. */
    static final int EXTEND_WAIT_SECONDS = 300;
    /** The ride-cancel reasons, which are also the support ticket types, and their ids. */
    static final String[] REASONS = {"Plans changed", "Driver is too far", "Wrong address", "Found another car", "Problem with the driver", "Other"};
    static final int[] REASON_IDS = {1, 3, 4, 5, 6, 7};

    /** The name of a ticket type, as the ticket types list gives it ("Question" for a type not in it). */
    static String ticketTypeName(int type) {
        for (int i = 0; i < REASON_IDS.length; i++) if (REASON_IDS[i] == type) return REASONS[i];
        return "Question";
    }

    static final class Order {
        final long id;
        final Backend.Account account;
        final World.City city;
        World.Tariff tariff;
        JsonArray route;
        final List<double[]> coords;
        final List<Integer> optionIds;
        final List<JsonObject> offers = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final long created = System.currentTimeMillis();
        final String guid;
        String comment;
        /** A delivery order's DeliveryInfo (contacts, what to deliver), as the client sent it. */
        JsonObject deliveryInfo;
        String date;
        String paymentType;
        Integer paymentAccountId;
        double km;
        double price;
        boolean auction;
        String label = "ENTERED";
        long updated = created;
        int stepsInStatus;
        int routeStep;
        World.Driver driver;
        String cancelReason;
        double penalty;
        Boolean liked;
        String feedback;
        String receiptEmail;

        Order(long id, Backend.Account account, World.City city, World.Tariff tariff, JsonArray route,
              List<double[]> coords, List<Integer> optionIds, String guid) {
            this.id = id;
            this.account = account;
            this.city = city;
            this.tariff = tariff;
            this.route = route;
            this.coords = coords;
            this.optionIds = optionIds;
            this.guid = guid;
        }

        boolean cancelled;
        /** The client took the offer to let the search go on longer (ExtendWaitTime). */
        boolean waitExtended;

        boolean done() {
            return label.equals("CLOSED");
        }

        boolean completed() {
            return done() && !cancelled;
        }
    }

    private final Backend b;
    final Map<Long, Order> orders = new LinkedHashMap<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-dispatcher");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> ticking;
    /** Order ids go on across the servers of one process, as a real server's never repeat: an app keeps its trips by id. */
    private static final java.util.concurrent.atomic.AtomicLong nextOrderId = new java.util.concurrent.atomic.AtomicLong(FIRST_ORDER_ID);
    private long ticks;

    Trips(Backend b) {
        this.b = b;
        setStepMillis(2000);
        b.on(this::createOrder, "CalculateOrder");
        b.on(r -> {
            JsonObject res = (JsonObject) createOrder(r);
            JsonArray list = new JsonArray();
            list.add(obj("OrderId", res.get("OrderId"), "Success", res.get("Success"), "Message", res.get("Message")));
            return list;
        }, "CreateOrder");
        b.on(this::archive, "GetOrdersArchive");
        b.on(r -> track(order(r)), "GetOrderDetails");
        b.on(r -> driverPosition(order(r)), "GetDriverPosition");
        b.on(this::cancel, "CancelTrip");
        b.on(this::delete, "DeleteOrder");
        b.on(r -> change(r, o -> {
            // A search still running goes on longer (its offer to wait longer is taken); a cancelled one starts again.
            if (o.label.equals("ENTERED")) {
                o.waitExtended = true;
                return;
            }
            if (!o.cancelled && !o.label.equals("ENTERED")) throw new Req.ApiError(409, "Trip is active");
            release(o);
            o.cancelled = false;
            o.offers.clear();
            set(o, "ENTERED");
        }, "Search restarted"), "RepeatSearch");
        b.on(r -> change(r, o -> {
            if (!o.label.equals("WAIT_CLIENT")) throw new Req.ApiError(409, "The driver has not arrived yet");
            set(o, "IN_PROGRESS");
        }, "Trip started"), "ConfirmArrival");
        b.on(r -> change(r, o -> {
            if (o.label.equals("DRIVER_SET")) set(o, "WAIT_CLIENT");
            else if (o.label.equals("IN_PROGRESS")) complete(o);
            else throw new Req.ApiError(409, "Nothing to confirm in status " + o.label);
        }, "Confirmed"), "CompleteTrip");
        b.on(r -> change(r, o -> setPrice(o, r.dbl("price")), "Price changed"), "ChangePrice");
        // The speed-up (mode NotMore or Manual): value is the new total price, within the offer's range.
        b.on(r -> change(r, o -> {
            Double value = r.dbl("value");
            if (!o.label.equals("ENTERED")) throw new Req.ApiError(409, "The search is over");
            if (value == null || value <= o.price) throw new Req.ApiError(400, "The new price must be higher");
            if (value > speedUpMax(o)) throw new Req.ApiError(400, "Not more than " + World.money(speedUpMax(o), o.city.country()));
            setPrice(o, value);
        }, "Search sped up"), "UpdateOrderOption");
        b.on(r -> {
            Order o = order(r);
            if (!o.label.equals("ENTERED")) throw new Req.ApiError(409, "The search is over");
            return obj("Success", true, "TripId", o.id, "Title", "Raise the price to find a car sooner",
                    "CurrencyCode", o.city.country().currency(), "Price", o.price, "MinPrice", o.price + speedUpStep(o),
                    "MaxPrice", speedUpMax(o), "Step", speedUpStep(o), "Mode", "Manual");
        }, "GetSpeedUpInfo");
        b.on(r -> change(r, o -> {
            o.optionIds.clear();
            JsonArray services = r.arr("services");
            if (services != null) {
                for (JsonElement e : services) {
                    Double id = e.isJsonObject() ? Req.num(e.getAsJsonObject(), "ID")
                            : e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? Double.valueOf(e.getAsDouble()) : null;
                    if (id != null) o.optionIds.add(id.intValue());
                }
            }
            setPrice(o, b.world.price(o.tariff, o.city, o.km, o.optionIds));
        }, "Services saved"), "SetTripServices");
        b.on(r -> change(r, o -> edit(o, r), "Order updated"), "UpdateTrip", "EditOrder");
        b.on(r -> {
            change(r, o -> o.messages.add(obj("Type", r.str("type"), "Date", System.currentTimeMillis())), "");
            return null;
        }, "SendTripEvent");
        b.on(r -> change(r, o -> {
            if (!o.completed()) throw new Req.ApiError(409, "Only a completed trip can be rated");
            o.liked = r.bool("like");
            o.feedback = r.str("comment");
        }, "Thank you"), "SendTripFeedback");
        b.on(r -> {
            // Without a ride (from a support ticket) the request goes to support.
            Long id = r.lng("orderId");
            if (id == null || id < 0) return b.services.contactRequest(r);
            return change(r, o -> o.messages.add(obj("Contact", r.str("contactType"), "Call", r.str("callType"))), "Logged");
        }, "LogCall");
        b.on(r -> {
            Order o = order(r);
            if (o.driver == null) throw new Req.ApiError(409, "No driver yet");
            boolean sip = r.bool("sipActive");
            if (sip) {
                b.push(o.account, "sip", "set", obj("User", "client" + o.account.idPhone, "Password",
                        Long.toHexString(o.id * 31 + o.account.idPhone), "Server", "127.0.0.1", "Port", 5060));
            }
            return obj("Success", true, "Message", null, "Phone", o.driver.phone, "Extension", String.valueOf(o.driver.id),
                    "SipUri", sip ? "sip:" + o.driver.id + "@127.0.0.1" : null);
        }, "CreateCall");
        b.on(r -> change(r, o -> {
            if (o.driver == null) throw new Req.ApiError(409, "No driver yet");
            o.messages.add(obj("Text", "Call me back", "FromClient", true, "Date", System.currentTimeMillis()));
        }, "The driver will call you"), "RequestDriverCall");
        b.on(r -> {
            Order o = order(r);
            String url = b.baseUrl + "track/" + o.guid;
            return obj("Success", true, "Url", url, "Text", "Follow my trip: " + url);
        }, "GetTripLink");
        b.on(r -> change(r, o -> {
            String text = r.str("text");
            if (text == null || text.isBlank()) throw new Req.ApiError(400, "Empty message");
            o.messages.add(obj("Text", text, "FromClient", true, "Date", System.currentTimeMillis()));
        }, "Sent"), "SendTripMessage");
        b.on(r -> {
            Order o = order(r);
            JsonArray list = new JsonArray();
            for (JsonObject m : o.messages) if (m.has("Text")) list.add(m);
            return obj("Success", true, "Messages", list, "IsOpen", !o.done() && o.driver != null,
                    "DriverName", o.driver == null ? null : o.driver.name);
        }, "GetTripMessages");
        b.on(r -> {
            Order o = order(r);
            String email = r.str("email");
            boolean valid = email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            if (valid && o.completed()) o.receiptEmail = email;
            return obj("Success", valid && o.completed(), "Email", email,
                    "Message", !valid ? "Wrong e-mail" : o.completed() ? "Receipt sent" : "Trip is not completed");
        }, "SendReceipt");
        b.on(r -> {
            Order o = order(r);
            JsonArray list = new JsonArray();
            list.add(obj("key", "Price", "value", World.money(o.price, o.city.country())));
            list.add(obj("key", "Payment", "value", o.paymentType == null ? "Cash" : o.paymentType));
            list.add(obj("key", "Distance", "value", String.format(Locale.ROOT, "%.1f km", o.km)));
            return list;
        }, "GetNoncash");
        b.on(r -> {
            Order o = order(r);
            JsonArray choices = new JsonArray();
            if (o.penalty > 0) {
                choices.add(obj("Id", "pay", "Text", "Pay " + World.money(o.penalty, o.city.country())));
                choices.add(obj("Id", "dispute", "Text", "Dispute"));
            }
            boolean fee = o.penalty > 0;
            return obj("Success", true, "PenaltyId", fee ? o.id : null, "Title", fee ? "Cancellation fee" : null,
                    "Text", fee ? "Cancelled after the driver arrived" : null, "Amount", o.penalty, "Choices", choices);
        }, "GetPenalty");
        b.on(r -> {
            // Read as the ride-cancel reasons and as the support ticket types (the same Id/Text list):
            // 6 is the type the support screen binds to a ride, and 2 is left out, as a ticket type 2
            // is a callback request here (RequestCallback).
            JsonArray list = new JsonArray();
            for (int i = 0; i < REASONS.length; i++) list.add(obj("Id", REASON_IDS[i], "Text", REASONS[i]));
            return list;
        }, "GetCancelReasons");
        b.on(r -> offer(r, true), "AcceptOffer");
        b.on(r -> offer(r, false), "DeclineOffer");
    }

    /** Ticks every millis; 0 stops the clock (then only tick() moves things). */
    synchronized void setStepMillis(long millis) {
        if (ticking != null) ticking.cancel(false);
        ticking = millis <= 0 ? null : clock.scheduleAtFixedRate(this::tick, millis, millis, TimeUnit.MILLISECONDS);
    }

    void close() {
        clock.shutdownNow();
    }

    // ---- requests ----

    private interface Change {
        void apply(Order o);
    }

    private synchronized Object change(Req r, Change c, String message) {
        Order o = order(r);
        c.apply(o);
        o.updated = System.currentTimeMillis();
        publish(o);
        return ok(message);
    }

    synchronized Order order(Req r) {
        Backend.Account me = b.me(r);
        Long id = r.lng("orderId");
        Order o = id == null ? null : orders.get(id);
        if (o == null || o.account != me) throw new Req.ApiError(404, "No trip " + id);
        return o;
    }

    private synchronized Object createOrder(Req r) {
        Backend.Account me = b.me(r);
        JsonObject e = b.quotes.estimate(r);
        if (!e.get("Success").getAsBoolean()) return e;
        String guid = r.str("guid");
        for (Order o : orders.values()) {
            if (guid != null && guid.equals(o.guid)) return created(o, "The order already exists");
        }
        JsonArray route = b.quotes.routeOf(r).getAsJsonArray();
        List<double[]> c = Quotes.coords(route);
        World.City city = b.quotes.cityOfRoute(r, c);
        World.Tariff t = b.world.tariff(e.get("ClassId").getAsInt());
        Order o = new Order(nextOrderId.getAndIncrement(), me, city, t, route, c, b.quotes.ints(r, "options"),
                guid == null ? UUID.randomUUID().toString() : guid);
        o.km = World.routeKm(c);
        o.comment = r.str("comment");
        o.deliveryInfo = r.object("deliveryInfo");
        o.date = r.str("date");
        JsonObject pay = r.object("paymentInfo");
        o.paymentType = pay == null ? "Cash" : Req.text(pay, "typeName", "TypeName");
        Double accountId = Req.num(pay, "accountId", "AccountId");
        o.paymentAccountId = accountId == null ? null : accountId.intValue();
        Double clientPrice = r.dbl("price");
        o.auction = clientPrice != null;
        o.price = clientPrice != null ? clientPrice : e.get("Price").getAsDouble();
        if ("Wallet".equalsIgnoreCase(o.paymentType) && b.services.balance(me) < o.price) {
            return obj("Success", false, "Message", "Not enough money on the account", "Error", obj("Code", "Balance"));
        }
        orders.put(o.id, o);
        publish(o);
        return created(o, "Looking for a car");
    }

    private JsonObject created(Order o, String message) {
        return obj("Success", true, "Message", message, "OrderId", o.id, "Price", o.price,
                "PriceString", World.money(o.price, o.city.country()), "CurrencyCode", o.city.country().currency(),
                "Distance", Math.round(o.km * 1000), "Guid", o.guid);
    }

    /** Every order of the account: the app replaces the trips it keeps for the city with the answer, whatever date it sends. */
    private Object archive(Req r) {
        return archive(b.me(r), null);
    }

    /** The account's orders changed since a time (all if null), as ArchivedOrder; Changes.Timestamp is the next "since". */
    synchronized JsonObject archive(Backend.Account me, Long since) {
        JsonArray items = new JsonArray();
        for (Order o : orders.values()) {
            if (o.account != me || (since != null && o.updated < since)) continue;
            items.add(statusJson(o));
        }
        return obj("Success", true, "Orders", items, "CourierTrips", new JsonArray(),
                "Changes", obj("Timestamp", System.currentTimeMillis()));
    }

    private synchronized Object cancel(Req r) {
        Order o = order(r);
        if (o.done()) return obj("Success", false, "Message", "The trip is already " + o.label);
        JsonObject reason = r.object("reason");
        o.cancelReason = reason != null ? Req.text(reason, "Text", "Id") : r.str("reason", "status");
        if (o.label.equals("WAIT_CLIENT") || o.label.equals("IN_PROGRESS")) {
            o.penalty = Math.round(o.tariff.base() * o.city.country().rate());
            b.services.charge(o.account, o.penalty, "Cancellation fee, trip " + o.id);
        }
        release(o);
        o.cancelled = true;
        set(o, "CLOSED");
        return ok(o.penalty > 0 ? "Cancelled, fee " + World.money(o.penalty, o.city.country()) : "Cancelled");
    }

    private synchronized Object delete(Req r) {
        Order o = order(r);
        if (!o.done()) return obj("Success", false, "Message", "Cancel the trip first");
        orders.remove(o.id);
        b.push(o.account, "status", "delete_one", obj("key", String.valueOf(o.id), "value", null));
        return ok("Deleted");
    }

    private void edit(Order o, Req r) {
        if (o.done() || o.label.equals("IN_PROGRESS")) throw new Req.ApiError(409, "The trip can no longer be changed");
        // Another tariff (its class id first in tariffs) only while the search runs; the price follows it below.
        JsonArray tariffs = r.arr("tariffs");
        World.Tariff tariff = tariffs == null || tariffs.isEmpty() ? o.tariff : b.world.tariff(tariffs.get(0).getAsInt());
        if (tariff != o.tariff && !o.label.equals("ENTERED")) throw new Req.ApiError(409, "The tariff can no longer be changed");
        o.tariff = tariff;
        // The trip's options as the edit screen holds them: those with a value are on.
        JsonArray services = r.arr("servicesex");
        if (services != null) {
            o.optionIds.clear();
            for (JsonElement e : services) {
                JsonObject opt = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String value = Req.text(opt, "Value", "value");
                Double id = Req.num(opt, "ID", "id");
                if (id != null && value != null && !value.isBlank() && !value.equals("0") && !value.equals("false")) o.optionIds.add(id.intValue());
            }
        }
        JsonArray route = b.quotes.routeOf(r).getAsJsonArray();
        List<double[]> c = Quotes.coords(route);
        if (c.size() >= 2) {
            o.route = route;
            o.coords.clear();
            o.coords.addAll(c);
            o.km = World.routeKm(c);
            if (!o.auction) setPrice(o, b.world.price(o.tariff, o.city, o.km, o.optionIds));
        }
        if (r.str("comment") != null) o.comment = r.str("comment");
        // The edit screen sends the whole trip, with its time (dateEx) and its payment method.
        if (r.str("dateEx") != null) o.date = r.str("dateEx");
        if (r.str("paymentType") != null) o.paymentType = r.str("paymentType");
        if (r.integer("account") != null) o.paymentAccountId = r.integer("account");
    }

    /** A speed-up raises the price in steps of a tenth of it, up to half as much again. */
    private static double speedUpStep(Order o) {
        return Math.max(1, Math.round(o.price / 10));
    }

    private static double speedUpMax(Order o) {
        return o.price + 5 * speedUpStep(o);
    }

    private void setPrice(Order o, Double price) {
        if (price == null || price <= 0) throw new Req.ApiError(400, "price must be positive");
        o.price = price;
    }

    private synchronized Object offer(Req r, boolean accept) {
        Order o = order(r);
        String offerId = r.str("offerId");
        JsonObject offer = o.offers.stream().filter(x -> x.get("Id").getAsString().equals(offerId)).findFirst()
                .orElseThrow(() -> new Req.ApiError(404, "No offer " + offerId));
        o.offers.remove(offer);
        b.push(o.account, "offer", "del", obj("Id", offerId, "OrderId", o.id));
        if (accept) {
            if (!o.label.equals("ENTERED")) throw new Req.ApiError(409, "The search is over");
            World.Driver d = b.world.drivers.stream().filter(x -> x.id == offer.get("DriverId").getAsLong())
                    .findFirst().orElseThrow();
            if (d.orderId != null) return obj("Success", false, "Message", "The driver took another order");
            o.price = offer.get("Amount").getAsDouble();
            for (JsonObject other : o.offers) b.push(o.account, "offer", "del", obj("Id", other.get("Id"), "OrderId", o.id));
            o.offers.clear();
            assign(o, d);
        }
        return ok(accept ? "Offer accepted" : "Offer declined");
    }

    // ---- for tests and the console: orders placed and read as the server sees them ----

    /** An order of the account's (phone) along the [lat, lon] points, as CreateOrder makes one. */
    synchronized long place(String phone, Double clientPrice, double[]... points) {
        Backend.Account me = b.accounts.get(Backend.digits(phone));
        if (me == null) throw new IllegalArgumentException("No account " + phone);
        JsonArray route = new JsonArray();
        List<double[]> c = new ArrayList<>();
        for (double[] p : points) {
            route.add(obj("lat", p[0], "lon", p[1], "address", String.format(Locale.ROOT, "%.4f, %.4f", p[0], p[1])));
            c.add(p);
        }
        World.City city = b.world.nearestCity(points[0][0], points[0][1]);
        World.Tariff t = b.world.tariff(null);
        Order o = new Order(nextOrderId.getAndIncrement(), me, city, t, route, c, new ArrayList<>(), UUID.randomUUID().toString());
        o.km = World.routeKm(c);
        o.paymentType = "Cash";
        o.auction = clientPrice != null;
        o.price = o.auction ? clientPrice : b.world.price(t, city, o.km, o.optionIds);
        orders.put(o.id, o);
        publish(o);
        return o.id;
    }

    /** The order as the app sees it (statusJson) plus what the client sent: review, chat, cancel reason. */
    synchronized JsonObject inspect(long id) {
        Order o = orders.get(id);
        if (o == null) return null;
        JsonObject j = statusJson(o);
        JsonArray messages = new JsonArray();
        o.messages.forEach(messages::add);
        j.add("Messages", messages);
        j.add("Liked", o.liked == null ? null : new com.google.gson.JsonPrimitive(o.liked));
        j.addProperty("Feedback", o.feedback);
        j.addProperty("CancelReason", o.cancelReason);
        j.addProperty("ReceiptEmail", o.receiptEmail);
        return j;
    }

    /** The driver writes to the client in the trip's chat. */
    synchronized void driverSays(long id, String text) {
        Order o = orders.get(id);
        o.messages.add(obj("Text", text, "FromClient", false, "Date", System.currentTimeMillis()));
        o.updated = System.currentTimeMillis();
    }

    // ---- the dispatcher ----

    private void assign(Order o, World.Driver d) {
        o.driver = d;
        d.orderId = o.id;
        set(o, isPreOrder(o) ? "DRIVER_SET_PRE" : "DRIVER_SET");
        b.services.notify(o.account, "Driver found", d.name + ", " + d.car + " " + d.plate);
    }

    /** The time the app gave the order (a later order's), or null: none, or in another form. */
    private static LocalDateTime orderTime(Order o) {
        if (o.date == null || o.date.isBlank()) return null;
        try {
            return LocalDateTime.parse(o.date.replace(' ', 'T').replaceAll("Z$", ""));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isPreOrder(Order o) {
        LocalDateTime at = orderTime(o);
        return at != null && at.isAfter(LocalDateTime.now().plusMinutes(PRE_ORDER_MINUTES));
    }

    /** The order's date and time as the app shows it: its own for a later order, else when it was made. */
    private static String shownDate(Order o) {
        LocalDateTime at = orderTime(o);
        return (at != null ? at : LocalDateTime.ofInstant(Instant.ofEpochMilli(o.created), ZoneId.systemDefault())).format(Services.NOTE_DATE);
    }

    private void release(Order o) {
        if (o.driver != null && o.driver.orderId != null && o.driver.orderId == o.id) o.driver.orderId = null;
    }

    private void set(Order o, String label) {
        o.label = label;
        o.stepsInStatus = 0;
        o.updated = System.currentTimeMillis();
        publish(o);
    }

    private void complete(Order o) {
        release(o);
        set(o, "CLOSED");
        if ("Wallet".equalsIgnoreCase(o.paymentType)) {
            b.services.charge(o.account, o.price, "Trip " + o.id);
        } else if ("Card".equalsIgnoreCase(o.paymentType)) {
            b.services.movement(o.account, 0, o.price, "Trip " + o.id + " paid by card", true);
        }
        b.services.notify(o.account, "Trip completed", World.money(o.price, o.city.country()));
        JsonArray buttons = new JsonArray();
        buttons.add(obj("k", "rate", "v", "Rate", "t", 1, "u", null));
        buttons.add(obj("k", "close", "v", "Later", "t", 0, "u", null));
        String text = o.driver.name + ", " + World.money(o.price, o.city.country());
        b.push(o.account, "dialog", "set", obj("Id", "rate-" + o.id, "MessageId", "rate-" + o.id,
                "OrderId", String.valueOf(o.id), "Type", "rate", "Code", "TRIP_COMPLETED", "Text", text,
                "Content", obj("Mode", 0, "Type", "rate", "Title", "How was the trip?", "Buttons", buttons),
                "DialogType", "Dialogue", "Channel", "WebSocket", "Timestamp", System.currentTimeMillis()));
    }

    private void publish(Order o) {
        JsonArray list = new JsonArray();
        list.add(statusJson(o));
        b.push(o.account, "status", "set", list);
    }

    /** Takes the server's lock before the dispatcher's, in the order that requests take them. */
    void tick() {
        synchronized (b) {
            synchronized (this) {
                step();
            }
        }
    }

    private void step() {
        try {
            if (++ticks % 15 == 0) b.pingSockets();
            for (Order o : new ArrayList<>(orders.values())) step(o);
            for (World.Driver d : b.world.drivers) {
                if (d.orderId == null) {
                    d.bearing = (d.bearing + 37) % 360;
                    double[] p = World.move(d.lat, d.lon, d.bearing, 0.05);
                    d.lat = p[0];
                    d.lon = p[1];
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void step(Order o) {
        o.stepsInStatus++;
        switch (o.label) {
            case "ENTERED" -> {
                double[] pickup = o.coords.get(0);
                long now = System.currentTimeMillis();
                o.offers.removeIf(x -> {
                    boolean expired = x.get("EndTime").getAsLong() * 1000 < now;
                    if (expired) b.push(o.account, "offer", "del", obj("Id", x.get("Id"), "OrderId", o.id));
                    return expired;
                });
                if (!o.auction) {
                    World.Driver d = b.quotes.nearestFree(o.city, o.tariff, pickup);
                    if (d != null) assign(o, d);
                } else if (o.offers.size() < 3) {
                    b.world.drivers.stream().filter(d -> d.city == o.city && d.orderId == null
                                    && d.categoryCode.equals(World.categoryCode(o.tariff))
                                    && o.offers.stream().noneMatch(x -> x.get("DriverId").getAsLong() == d.id))
                            .min(Comparator.comparingDouble(d -> World.km(d.lat, d.lon, pickup[0], pickup[1])))
                            .ifPresent(d -> addOffer(o, d, pickup));
                }
            }
            case "DRIVER_SET_PRE" -> {
                if (!isPreOrder(o)) set(o, "DRIVER_SET");
            }
            case "DRIVER_SET" -> {
                if (drive(o.driver, o.coords.get(0))) set(o, "WAIT_CLIENT");
                else publish(o);
            }
            case "WAIT_CLIENT" -> {
                if (o.stepsInStatus >= 3) set(o, "IN_PROGRESS");
            }
            case "IN_PROGRESS" -> {
                if (o.routeStep == 0) o.routeStep = 1;
                if (drive(o.driver, o.coords.get(o.routeStep)) && ++o.routeStep >= o.coords.size()) complete(o);
                else publish(o);
            }
            default -> { }
        }
    }

    private void addOffer(Order o, World.Driver d, double[] pickup) {
        double km = World.km(d.lat, d.lon, pickup[0], pickup[1]) * World.ROAD_FACTOR;
        double price = Math.max(o.price, Math.round(o.price * (1 + 0.05 * o.offers.size())));
        long now = System.currentTimeMillis();
        JsonObject offer = obj("Id", o.id + "-" + d.id, "OrderId", o.id, "DriverId", d.id, "DriverName", d.name,
                "Car", d.car + " " + d.plate, "FeedTime", World.minutes(km), "Distance", Math.round(km * 1000),
                // The price as the app shows it; Amount is the sum the order takes if the offer is accepted.
                "Price", World.money(price, o.city.country()), "Amount", price, "StartTime", now / 1000,
                "EndTime", (now + 60_000) / 1000);
        o.offers.add(offer);
        b.push(o.account, "offer", "add", offer);
    }

    /** Moves the driver one step towards a point; true once there. */
    private static boolean drive(World.Driver d, double[] to) {
        double left = World.km(d.lat, d.lon, to[0], to[1]);
        d.bearing = World.bearing(d.lat, d.lon, to[0], to[1]);
        if (left <= DRIVE_KM_PER_STEP) {
            d.lat = to[0];
            d.lon = to[1];
            return true;
        }
        double[] p = World.move(d.lat, d.lon, d.bearing, DRIVE_KM_PER_STEP);
        d.lat = p[0];
        d.lon = p[1];
        return false;
    }

    /** A route point as the app's RoutePoint, from whatever address form the client sent. */
    static JsonObject routePoint(JsonElement given, double[] at, int index) {
        JsonObject p = given != null && given.isJsonObject() ? given.getAsJsonObject() : new JsonObject();
        String address = Req.text(p, "address", "fullAddress", "title", "name");
        return obj("Id", Req.text(p, "id"), "Address", address, "Title", Req.text(p, "title", "address"),
                "Subtitle", Req.text(p, "subtitle", "city"), "Street", Req.text(p, "street"), "House", Req.text(p, "house"),
                "City", Req.text(p, "city"), "Latitude", at[0], "Longitude", at[1], "GeoHash", Services.geohash(at[0], at[1]),
                "PlaceId", Req.num(p, "placeId"),
                "Comment", Req.text(p, "comment"), "Entrance", Req.text(p, "entrance"), "Type", 0, "Label",
                String.valueOf((char) ('A' + index)));
    }

    private static String statusText(Order o) {
        return switch (o.label) {
            case "ENTERED" -> o.auction ? "Waiting for offers" : "Looking for a car";
            case "DRIVER_SET_PRE" -> "Driver assigned to the pre-order";
            case "DRIVER_SET" -> "The driver is on the way";
            case "WAIT_CLIENT" -> "The driver is waiting";
            case "IN_PROGRESS" -> "On the way";
            default -> o.cancelled ? "Cancelled" : "Completed";
        };
    }

    /** The order as the app's OrderStatus (Status is the label; a finished order is CLOSED). */
    JsonObject statusJson(Order o) {
        World.Driver d = o.driver;
        JsonArray tariffs = new JsonArray();
        tariffs.add(o.tariff.classId());
        JsonArray route = new JsonArray();
        for (int i = 0; i < o.coords.size(); i++) {
            JsonObject p = routePoint(i < o.route.size() ? o.route.get(i) : null, o.coords.get(i), i);
            // Every point of an order lies in a place: the order's city, where the client named none.
            if (p.get("PlaceId").isJsonNull()) p.addProperty("PlaceId", o.city.id());
            route.add(p);
        }
        JsonArray services = new JsonArray();
        for (World.Option opt : b.world.options) {
            if (o.optionIds.contains(opt.id())) services.add(obj("ID", opt.id(), "Key", opt.key(), "Name", opt.name(),
                    "Price", opt.price() * o.city.country().rate(), "Type", "boolean", "Value", "1"));
        }
        double toPickupKm = d == null ? 0 : World.km(d.lat, d.lon, o.coords.get(0)[0], o.coords.get(0)[1]) * World.ROAD_FACTOR;
        boolean editable = o.label.equals("ENTERED") || o.label.startsWith("DRIVER_SET");
        boolean waiting = o.label.equals("WAIT_CLIENT");
        return obj("Id", o.id, "Uid", o.guid, "Type", "COMMON_TRIP", "CityId", o.city.id(), "Status", o.label,
                "StatusText", statusText(o), "StatusShortText", statusText(o), "DriverStatus", o.label,
                "Closed", o.done() ? "1" : null, "IsCancelled", o.cancelled, "IsCancelledByClient", o.cancelled,
                "Driver", d == null ? null : d.name, "Car", d == null ? null : d.car,
                "Plate", d == null ? null : obj("Number", d.plate, "ImageUrl", null), "Tariffs", tariffs, "RouteEx", route,
                "Date", shownDate(o), "DateEx", o.date, "DateCreateTimeStamp", o.created, "Timestamp", o.created,
                "Distance", Math.round(toPickupKm * 1000), "UpdatedAt", o.updated, "OrderDistance", (float) o.km,
                "TimeToArrival", d == null || o.done() ? null : World.minutes(toPickupKm),
                "WaitingDeadline", waiting ? o.updated + 5 * 60_000 : 0, "Price", o.price,
                // A search may go on EXTEND_WAIT_SECONDS longer, offered once while it runs.
                "ExtendWaitTime", o.label.equals("ENTERED") && !o.waitExtended ? EXTEND_WAIT_SECONDS : 0,
                // A search without a client price may be sped up from its start (server seconds).
                "SpeedSearchDeadline", o.label.equals("ENTERED") && !o.auction ? o.created / 1000 : 0,
                "PriceString", World.money(o.price, o.city.country()), "CurrencyCode", o.city.country().currency(),
                "AccountId", o.paymentAccountId, "PaymentType", o.paymentType, "CarrierId", 1, "Rem", o.comment, "DeliveryInfo", o.deliveryInfo,
                "ServicesEx", services, "AllowedChanges", obj("IsAllowed", editable, "CanEdit", editable,
                        "CanEditFirst", o.label.equals("ENTERED"), "CanMoveFirst", false, "CanMoveLast", editable,
                        "CanDeleteLast", editable && o.coords.size() > 2, "CanAddAfter", editable,
                        "CanChangeTariff", o.label.equals("ENTERED"), "CanChangePayment", !o.done(),
                        "CanChangeOptions", editable, "CanChangeComment", !o.done(), "CanChangeTime", o.label.equals("ENTERED")),
                "ConfirmationCode", waiting ? obj("Code", String.format(Locale.ROOT, "%04d", o.id % 10000)) : null,
                "AllowReview", o.completed() && o.liked == null,
                // The trip's chat with its driver: C = there is one, B = it can be written to.
                "IsFeatureTimeoutC", d != null, "IsFeatureTimeoutB", d != null && !o.done(), "AuctionButton", o.auction && o.label.equals("ENTERED")
                        ? "Raise the price" : null, "Extras", obj("Offers", o.offers.size(), "Penalty", o.penalty,
                        "CancelReason", o.cancelReason));
    }

    private JsonObject driverPosition(Order o) {
        World.Driver d = o.driver;
        if (d == null) throw new Req.ApiError(404, "No driver yet");
        return obj("Id", d.id, "Lat", d.lat, "Lon", d.lon, "Bearing", d.bearing, "MinZoom", 10, "CategoryCode", d.categoryCode);
    }

    private synchronized JsonObject track(Order o) {
        World.Driver d = o.driver;
        JsonArray route = new JsonArray();
        for (int i = 0; i < o.coords.size(); i++) {
            JsonObject p = o.route.get(i).isJsonObject() ? o.route.get(i).getAsJsonObject() : null;
            route.add(obj("Lat", o.coords.get(i)[0], "Lon", o.coords.get(i)[1], "Name", Req.text(p, "address", "title")));
        }
        JsonArray positions = new JsonArray();
        if (d != null) positions.add(driverPosition(o));
        double toStart = d == null ? 0 : World.km(d.lat, d.lon, o.coords.get(0)[0], o.coords.get(0)[1]) * World.ROAD_FACTOR;
        return obj("orderId", o.id, "DateCoord", LocalDateTime.now().toString(), "DriverLat", d == null ? null : d.lat,
                "DriverLon", d == null ? null : d.lon, "DriverBearing", d == null ? 0.0 : d.bearing,
                "DriversPositions", positions, "CalcRoadToStart", String.format(Locale.ROOT, "%.1f km", toStart),
                "CalcRoad", String.format(Locale.ROOT, "%.1f km", o.km), "Route", route, "StatusCode", o.label,
                "CategoryCode", World.categoryCode(o.tariff));
    }

}

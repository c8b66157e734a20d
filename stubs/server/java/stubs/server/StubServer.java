/*
 * Stand-in for the app's backend server: the Public.svc JSON API (<host>Services/Public.svc/<action>,
 * actions as in com.priravik.priravik.api.ActionType), the ping of host discovery, the client
 * WebSocket named by hello (ClientLocation Url/Token), the acquiring/info pages the API links
 * to, and the analytics upload to the ping's AnalyticsTransferUrl. State is kept in memory and
 * every answer is computed from the requests: Backend (accounts, codes, sessions, profiles,
 * wallet), Catalog (cities, addresses, tariffs, settings), Quotes (prices from route distance),
 * Trips (orders moved on by a dispatcher clock), JointTrips (intercity seats), Services
 * (favourites, support, notifications, cards and money).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Start with {@code new StubServer().start(0)} (0 picks a free port) and give the app
 * {@link #getUrl()} as its host; the app pings {@code getUrl() + "Services/Public.svc/<ping>"}
 * and calls the API there. {@link #confirmationCode(String)} reads the code sent to a phone.
 */
public final class StubServer implements AutoCloseable {
    public static final String API_PATH = "Services/Public.svc/";

    private final MockWebServer server = new MockWebServer();
    private final Backend backend = new Backend();
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final List<String> analyticsEvents = new CopyOnWriteArrayList<>();
    private final List<double[]> addressLookups = new CopyOnWriteArrayList<>();

    public StubServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StubServer.this.dispatch(request);
            }
        });
    }

    /** Listens on 127.0.0.1 at the port (0 = a free one). */
    public StubServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        backend.baseUrl = getUrl();
        return this;
    }

    /** The host as the app's host list holds it: http://127.0.0.1:port/ */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** The API base, {@code getUrl() + "Services/Public.svc/"}. */
    public String getApiUrl() {
        return getUrl() + API_PATH;
    }

    public String getWebSocketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    /** The confirmation code last sent to a phone (any formatting), or null if none is pending. */
    public String confirmationCode(String phone) {
        Backend.PendingCode p = backend.codes.get(Backend.digits(phone));
        return p == null ? null : p.code;
    }

    /** The push token the app last sent for a phone's account, or null. */
    public String pushToken(String phone) {
        Backend.Account a = backend.accounts.get(Backend.digits(phone));
        return a == null ? null : a.pushToken;
    }

    /** The promo code of the account with this phone, or null. */
    public String promoCode(String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a == null ? null : a.promoCode;
        }
    }

    /** The account of a phone, made as its first login makes it (a friend who has signed in elsewhere); its promo code. */
    public String account(String phone) {
        synchronized (backend) {
            return backend.accounts.computeIfAbsent(Backend.digits(phone), ph -> new Backend.Account(backend.nextId(), ph)).promoCode;
        }
    }

    /** A profile field (Name, Surname, Email, Birthday, Gender, ...) of the account with this phone, or null. */
    public String profileField(String phone, String field) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a == null ? null : a.profile.get(field);
        }
    }

    /** The id of the city the account with this phone is in (as its last hello set it), or null. */
    public Integer cityId(String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a == null ? null : a.cityId;
        }
    }

    /** The account with this phone, made as its first login makes it, deleted by its owner: its profile kept, marked removed. */
    public void removeProfile(String phone) {
        account(phone);
        synchronized (backend) {
            backend.accounts.get(Backend.digits(phone)).removed = true;
        }
    }

    /** Whether the profile of the account with this phone is removed (deleted, not restored). */
    public boolean profileRemoved(String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a != null && a.removed;
        }
    }

    /** The account with this phone, made as its first login makes it, flagged by the server as one that must confirm its identity. */
    public void askIdentity(String phone) {
        account(phone);
        synchronized (backend) {
            backend.accounts.get(Backend.digits(phone)).identityCheck = true;
        }
    }

    /** Whether the account with this phone has a session (is signed in on some device). */
    public boolean hasSession(String phone) {
        synchronized (backend) {
            return backend.sessions.values().stream().anyMatch(s -> s.account.phone.equals(Backend.digits(phone)));
        }
    }

    /** The masked numbers of the cards bound to the account with this phone. */
    public java.util.List<String> cards(String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a == null ? java.util.List.of() : backend.services.cardMasks(a);
        }
    }

    /** A question of the account with this phone to support, already answered by an operator: the ticket's id. */
    public long answeredTicket(String phone, String question) {
        return answeredTicket(phone, question, null);
    }

    /** The same, on the account's order orderId (null: on none). */
    public long answeredTicket(String phone, String question, Long orderId) {
        synchronized (backend) {
            return backend.services.answeredTicket(backend.accounts.get(Backend.digits(phone)), question, orderId);
        }
    }

    /** The support tickets of the account with this phone, newest first: "type name: text" ("Callback: text"). */
    public java.util.List<String> tickets(String phone) {
        synchronized (backend) {
            return backend.services.ticketsOf(backend.accounts.get(Backend.digits(phone)));
        }
    }

    /** The rating given to this ticket, or null. */
    public String ticketRating(long id) {
        synchronized (backend) {
            Services.Ticket t = backend.services.tickets.get(id);
            return t == null ? null : t.rating;
        }
    }

    /** Credits the account with this phone, as a payment from outside the app would (a movement). */
    public void credit(String phone, double sum, String text) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            a.balance += sum;
            backend.services.movement(a, 0, sum, text, false);
        }
    }

    /** The balance of the account with this phone. */
    public double balance(String phone) {
        synchronized (backend) {
            return backend.accounts.get(Backend.digits(phone)).balance;
        }
    }

    /** Whether the account with this phone has registered its wallet. */
    public boolean walletRegistered(String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a != null && a.walletRegistered;
        }
    }

    /** The profile ("Name", "Surname", "Email", "Cpf" ...) of the account of a phone, or null before its login. */
    public java.util.Map<String, String> profile(String phone) {
        Backend.Account a = backend.accounts.get(Backend.digits(phone));
        return a == null ? null : a.profile;
    }

    /** How often the dispatcher moves orders and drivers on (default 2000 ms; 0 = only on {@link #tick()}). */
    public void setStepMillis(long millis) {
        backend.trips.setStepMillis(millis);
    }

    /** From now on the tariff class's orders need the rent-car agreement (its RentAgree flag). */
    public void requireRentAgreement(int tariffClass) {
        backend.world.rentAgreeTariffs.add(tariffClass);
    }

    /** Moves every order and driver one dispatcher step now. */
    public void tick() {
        backend.trips.tick();
    }

    /** The actions asked for so far, in order (the ping's too), as the request paths name them. */
    public List<String> actionsServed() {
        return new ArrayList<>(actions);
    }

    /** The places the client asked the address of (GetAddressByLocation), in order, as {lat, lon}. */
    public List<double[]> addressLookups() {
        return new ArrayList<>(addressLookups);
    }

    /** The names of the analytics events the app has uploaded so far, in order. */
    public List<String> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    /** The WebSockets open now for the phone's sessions (any formatting of the phone). */
    public int openSockets(String phone) {
        synchronized (backend) {
            return backend.sessions.values().stream().filter(s -> s.account.phone.equals(Backend.digits(phone)))
                    .mapToInt(s -> s.sockets.size()).sum();
        }
    }

    /** Places an order for the account of the phone along [lat, lon] points; its id. */
    public long placeOrder(String phone, double[]... points) {
        synchronized (backend) {
            return backend.trips.place(phone, null, points);
        }
    }

    /** Places an auction order (the client's price; drivers answer with offers); its id. */
    public long placeAuctionOrder(String phone, double price, double[]... points) {
        synchronized (backend) {
            return backend.trips.place(phone, price, points);
        }
    }

    /** An order as the server holds it (its status JSON plus Messages, Liked, Feedback, CancelReason), or null. */
    public JsonObject order(long id) {
        synchronized (backend) {
            return backend.trips.inspect(id);
        }
    }

    /** The driver of the order writes a chat message to the client. */
    public void driverSays(long orderId, String text) {
        synchronized (backend) {
            backend.trips.driverSays(orderId, text);
        }
    }

    /** The orders of the phone's account (any formatting of the phone), each as its status JSON. */
    public JsonArray ordersOf(String phone) {
        JsonArray list = new JsonArray();
        synchronized (backend.trips) {
            backend.trips.orders.values().stream().filter(o -> o.account.phone.equals(Backend.digits(phone)))
                    .forEach(o -> list.add(backend.trips.statusJson(o)));
        }
        return list;
    }

    /** The number of requests served so far. */
    public int getRequestCount() {
        return server.getRequestCount();
    }

    /** The favourites the account of a phone has saved, as GetFavorites answers them (a JSON array). */
    public String favorites(String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a == null ? "[]" : Backend.tree(backend.services.favoritesOf(a)).toString();
        }
    }

    /** The address the server finds nearest to a point ("Street, house"), as GetAddressByLocation answers it. */
    public String nearestAddress(double lat, double lon) {
        Object[] found = backend.world.nearestHouse(lat, lon);
        return ((World.Street) found[0]).name() + ", " + found[1];
    }

    /** The route of order orderId as its creation or last edit gave it (a JSON array), or null. */
    public String orderRoute(long orderId) {
        synchronized (backend.trips) {
            Trips.Order o = backend.trips.orders.get(orderId);
            return o == null ? null : o.route.toString();
        }
    }

    /** The seats the account of a phone has booked on joint trip jointTripId. */
    public int bookedSeats(long jointTripId, String phone) {
        synchronized (backend) {
            Backend.Account a = backend.accounts.get(Backend.digits(phone));
            return a == null ? 0 : backend.jointTrips.booked(jointTripId, a);
        }
    }

    /** The contacts logged with joint trip jointTripId's driver ("contactType/callType"). */
    public List<String> jointTripContacts(long jointTripId) {
        synchronized (backend.jointTrips) {
            return new ArrayList<>(backend.jointTrips.contacts.getOrDefault(jointTripId, List.of()));
        }
    }

    /** Books seats for the account of a phone on the first joint trip still to start; the trip's id. */
    public long bookJointTrip(String phone, int seats) {
        synchronized (backend) {
            return backend.jointTrips.bookUpcoming(backend.accounts.get(Backend.digits(phone)), seats);
        }
    }

    @Override
    public void close() throws IOException {
        backend.trips.close();
        server.shutdown();
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        try {
            int api = path.indexOf("/" + API_PATH);
            if (api >= 0) {
                String action = URLDecoder.decode(path.substring(api + API_PATH.length() + 1), StandardCharsets.UTF_8);
                actions.add(action);
                Req req = new Req(action, request);
                if (action.equalsIgnoreCase("GetAddressByLocation")) addressLookups.add(new double[]{req.dbl("lat"), req.dbl("lon")});
                Object result;
                synchronized (backend) {
                    result = backend.handle(req);
                }
                MockResponse response = json(200, result);
                req.replyHeaders.forEach(response::setHeader);
                return response;
            }
            if (path.equals("/ws")) return webSocket(request);
            if (path.startsWith("/acquiring/")) {
                Map<String, String> query = new HashMap<>();
                for (String name : url.queryParameterNames()) query.put(name, url.queryParameter(name));
                // The page is the acquiring form; its submission (a form POST with the card or the
                // confirmation) completes the operation and sends the web view the app's action URL.
                Req form = new Req(path, request);
                if (form.str("pan") == null && form.str("confirm") == null)
                    return page(backend.services.acquiringForm(url.encodedPath() + "?" + url.encodedQuery(), query, null));
                for (String field : new String[]{"pan", "expiry", "cvc", "confirm"}) if (form.str(field) != null) query.put(field, form.str(field));
                String text;
                synchronized (backend) {
                    text = backend.services.completeAcquiring(path, query);
                }
                if (text.startsWith("Wrong")) return page(backend.services.acquiringForm(url.encodedPath() + "?" + url.encodedQuery(), query, text));
                return new MockResponse().setResponseCode(302)
                        .setHeader("Location", "priravik://showtoast?text=" + java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            if (path.startsWith("/info/")) return html(path.substring(1));
            if (path.startsWith("/photo/")) return photo(path.substring("/photo/".length()));
            if (path.startsWith("/analytics/")) return analytics(request);
            return json(404, Req.obj("Success", false, "Message", "Not found: " + path));
        } catch (Req.ApiError e) {
            String code = e.errorCode == null ? String.valueOf(e.code) : String.valueOf(e.errorCode);
            return json(e.code, Req.obj("Success", false, "Message", e.getMessage(), "ErrorMessage", e.getMessage(),
                    "Error", Req.obj("Code", code, "Message", e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(500, Req.obj("Success", false, "Message", String.valueOf(e)));
        }
    }

    /** The app's analytics upload ({"events":[{"name":...},...]}): the events are kept; 204. */
    private MockResponse analytics(RecordedRequest request) {
        JsonElement body = Req.parse(request.getBody().readUtf8());
        JsonElement events = body.isJsonObject() ? body.getAsJsonObject().get("events") : null;
        if (events == null || !events.isJsonArray()) return json(400, Req.obj("Success", false, "Message", "No events"));
        events.getAsJsonArray().forEach(e -> analyticsEvents.add(e.isJsonObject() ? Req.text(e.getAsJsonObject(), "name") : null));
        return new MockResponse().setResponseCode(204);
    }

    private static MockResponse json(int code, Object body) {
        MockResponse response = new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8");
        return body == null ? response.setBody("") : response.setBody(Backend.tree(body).toString());
    }

    /** A person's photo (e.g. driver-1001.png): a small PNG in a colour of its own name. */
    private static MockResponse photo(String name) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(png.toByteArray()));
    }

    /** A page of the given markup. */
    private static MockResponse page(String markup) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>" + markup + "</body></html>");
    }

    private static MockResponse html(String text) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>" + text.replace("<", "&lt;") + "</p></body></html>");
    }

    /** The client socket: CS-Token (or ?token=) must be a token a hello gave out, CS-Phone its phone. */
    private MockResponse webSocket(RecordedRequest request) {
        String token = request.getHeader("CS-Token");
        if (token == null && request.getRequestUrl() != null) token = request.getRequestUrl().queryParameter("token");
        String t = token;
        Backend.Session session;
        synchronized (backend) {
            session = backend.sessions.values().stream().filter(s -> s.wsToken.equals(t)).findFirst().orElse(null);
        }
        if (session == null) return json(401, Req.obj("Success", false, "Message", "Unknown token"));
        String phone = Backend.digits(request.getHeader("CS-Phone"));
        if (!phone.isEmpty() && !phone.equals(session.account.phone)) {
            return json(401, Req.obj("Success", false, "Message", "The token belongs to another phone"));
        }
        return new MockResponse().withWebSocketUpgrade(new SocketListener(session));
    }

    private final class SocketListener extends WebSocketListener {
        private final Backend.Session session;

        SocketListener(Backend.Session session) {
            this.session = session;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (backend) {
                session.sockets.add(webSocket);
                webSocket.send(Backend.message("status_all_v1", "set", backend.trips.archive(session.account, null)));
                webSocket.send(Backend.message("menu_state", "set", backend.services.menuState(session.account)));
                synchronized (backend.trips) {
                    for (Trips.Order o : backend.trips.orders.values()) {
                        if (o.account != session.account) continue;
                        o.offers.forEach(offer -> webSocket.send(Backend.message("offer", "add", offer)));
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonElement parsed = Req.parse(text);
            if (!parsed.isJsonObject()) return;
            JsonObject message = parsed.getAsJsonObject();
            String type = Req.text(message, "type");
            JsonElement data = message.get("data");
            JsonElement payload = data != null && data.isJsonPrimitive() ? Req.parse(data.getAsString()) : data;
            synchronized (backend) {
                if ("client_coords".equals(type) && payload != null && payload.isJsonObject()) {
                    session.account.clientLat = Req.num(payload.getAsJsonObject(), "lat");
                    session.account.clientLon = Req.num(payload.getAsJsonObject(), "lon");
                } else if (("menu_click".equals(type) || "menu_clicks".equals(type)) && payload != null) {
                    session.account.profile.put("LastMenuClick", payload.toString());
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            session.sockets.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            session.sockets.remove(webSocket);
        }
    }

    /** Starts the server on the port given as the first argument (default 0) and prints its URL. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = new StubServer().start(port);
        System.out.println(server.getUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.close();
            } catch (IOException ignored) {
                // exiting anyway
            }
        }));
        Thread.currentThread().join();
    }
}

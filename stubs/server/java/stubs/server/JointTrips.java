// Stand-in for the app's backend server (see StubServer): intercity joint trips and their seats.
package stubs.server;

import static stubs.server.Req.obj;
import static stubs.server.Req.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Intercity joint trips: drivers' rides between the cities of a country over the next days, found
 * by the cities nearest to the searched points and the date, with seats that clients book.
 */
final class JointTrips {
    static final double INTERCITY_KMH = 70;
    static final int CAPACITY = 3;

    record JointTrip(long id, World.City from, World.City to, LocalDateTime start, World.Driver driver,
                     double pricePerSeat, int[] freeSeats) {}

    private final Backend b;
    final List<JointTrip> jointTrips = new ArrayList<>();
    private final Map<String, Integer> bookings = new LinkedHashMap<>();
    private final Map<String, List<JointTrip>> searches = new LinkedHashMap<>();
    /** The contacts passengers logged with their joint trip's driver: "contactType/callType" per trip id. */
    final Map<Long, List<String>> contacts = new LinkedHashMap<>();

    JointTrips(Backend b) {
        this.b = b;
        seedJointTrips();
        b.on(this::searchRoute, "SearchRoute");
        b.on(this::routeOffers, "GetRouteOffers");
        b.on(r -> item(joint(r.lng("id")), r.session == null ? null : r.session.account),
                "GetJointTrip");
        b.on(this::bookSeats, "BookSeats", "CancelReservation");
        // A passenger's booked joint trip has a link to follow it; any other id is an order's.
        Function<Req, Object> orderLink = b.actions.get(Backend.key("GetTripLink"));
        b.on(r -> {
            Long id = r.lng("orderId");
            JointTrip j = jointTrips.stream().filter(x -> id != null && x.id() == id).findFirst().orElse(null);
            if (j == null || b.trips.orders.containsKey(id) || booked(j.id(), b.me(r)) == 0) return orderLink.apply(r);
            String url = b.baseUrl + "track/joint-" + j.id();
            return obj("Success", true, "Url", url, "Text", "Follow my trip: " + url);
        }, "GetTripLink");
        // A passenger's contact with a booked joint trip's driver is logged with the trip; any other id is an order's.
        Function<Req, Object> orderCall = b.actions.get(Backend.key("LogCall"));
        b.on(r -> {
            Long id = r.lng("orderId");
            JointTrip j = jointTrips.stream().filter(x -> id != null && x.id() == id).findFirst().orElse(null);
            if (j == null || b.trips.orders.containsKey(id)) return orderCall.apply(r);
            if (booked(j.id(), b.me(r)) == 0) return obj("Success", false, "Message", "Book a seat to contact the driver");
            synchronized (this) {
                contacts.computeIfAbsent(j.id(), k -> new ArrayList<>()).add(r.str("contactType") + "/" + r.str("callType"));
            }
            return ok(null);
        }, "LogCall");
        // A joint trip whose booking is cancelled leaves the passenger's trips as a finished order does.
        Function<Req, Object> orderDelete = b.actions.get(Backend.key("DeleteOrder"));
        b.on(r -> {
            Long id = r.lng("orderId");
            JointTrip j = jointTrips.stream().filter(x -> id != null && x.id() == id).findFirst().orElse(null);
            if (j == null || b.trips.orders.containsKey(id)) return orderDelete.apply(r);
            return booked(j.id(), b.me(r)) > 0 ? obj("Success", false, "Message", "Cancel the booking first") : ok("Deleted");
        }, "DeleteOrder");
    }

    /** Books seats on the first joint trip still to start with room for them, as BookSeats does; its id. */
    synchronized long bookUpcoming(Backend.Account me, int seats) {
        JointTrip j = jointTrips.stream().filter(x -> x.start().isAfter(LocalDateTime.now()) && x.freeSeats()[0] >= seats)
                .findFirst().orElseThrow();
        j.freeSeats()[0] -= seats;
        bookings.merge(j.id() + ":" + me.idPhone, seats, Integer::sum);
        return j.id();
    }

    private void seedJointTrips() {
        LocalDate today = LocalDate.now();
        long id = 500;
        for (World.City from : b.world.cities) {
            for (World.City to : b.world.cities) {
                if (from == to || from.country() != to.country()) continue;
                for (int day = 0; day < 3; day++) {
                    World.City city = from;
                    List<World.Driver> cars = b.world.drivers.stream()
                            .filter(x -> x.city == city && x.categoryCode.equals("CAR")).toList();
                    World.Driver d = cars.get((int) (id % cars.size()));
                    double km = World.km(from.lat(), from.lon(), to.lat(), to.lon()) * World.ROAD_FACTOR;
                    double price = Math.round(km * 0.08 * from.country().rate());
                    jointTrips.add(new JointTrip(++id, from, to, today.plusDays(day).atTime(8 + (int) (id % 10), 0), d,
                            price, new int[]{CAPACITY}));
                }
            }
        }
    }

    private JointTrip joint(Long id) {
        return jointTrips.stream().filter(j -> id != null && j.id() == id).findFirst()
                .orElseThrow(() -> new Req.ApiError(404, "No joint trip " + id));
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private static double km(JointTrip j) {
        return World.km(j.from().lat(), j.from().lon(), j.to().lat(), j.to().lon()) * World.ROAD_FACTOR;
    }

    private static LocalDateTime arrival(JointTrip j) {
        return j.start().plusMinutes(Math.round(km(j) / INTERCITY_KMH * 60));
    }

    private static JsonObject cityPoint(World.City c, LocalDateTime at) {
        return obj("Id", "city-" + c.id(), "Address", c.name(), "Title", c.name(), "Subtitle", c.region(),
                "City", c.name(), "CityId", c.id(), "Latitude", c.lat(), "Longitude", c.lon(), "PlaceId", c.id(),
                "Kind", "City", "Type", 0, "Time", at.format(TIME));
    }

    /** A point of a search hit (AddressPart): the city, its region and the time there. */
    private static JsonObject searchPoint(World.City c, LocalDateTime at) {
        return obj("Text", c.name(), "Comment", c.region(), "Time", at.format(TIME), "Latitude", c.lat(),
                "Longitude", c.lon(), "CityId", c.id());
    }

    /** A search hit (SearchResultJointTrip). */
    private JsonObject searchItem(JointTrip j) {
        JsonArray points = new JsonArray();
        points.add(searchPoint(j.from(), j.start()));
        points.add(searchPoint(j.to(), arrival(j)));
        return obj("Id", j.id(), "ClientInfoShort", obj("Name", j.driver().name, "Car", j.driver().car),
                "Points", points, "PriceDetails", obj("Title", World.money(j.pricePerSeat(), j.from().country()),
                        "Text", "Per seat"), "FreeSeats", j.freeSeats()[0], "StartDateTimeString", j.start().format(TIME));
    }

    /**
     * The trip as JointTripItem: its title (the cities) in Comments, its price per seat as its Title; the
     * driver's phone only for a passenger with booked seats.
     */
    private JsonObject item(JointTrip j, Backend.Account me) {
        int booked = me == null ? 0 : bookings.getOrDefault(j.id() + ":" + me.idPhone, 0);
        JsonArray points = new JsonArray();
        points.add(cityPoint(j.from(), j.start()));
        points.add(cityPoint(j.to(), arrival(j)));
        JsonArray geometry = new JsonArray();
        for (int i = 0; i <= 10; i++) {
            geometry.add(obj("Lat", j.from().lat() + (j.to().lat() - j.from().lat()) * i / 10,
                    "Lng", j.from().lon() + (j.to().lon() - j.from().lon()) * i / 10));
        }
        boolean started = j.start().isBefore(LocalDateTime.now());
        return obj("Success", true, "Id", j.id(), "Title", World.money(j.pricePerSeat(), j.from().country()), "Type", 1,
                "Status", started ? "STARTED" : "PLANNED", "TripStatus", obj("Text", started ? "On the way" : "Planned",
                        "Subtitle", j.start().format(TIME)),
                "Route", obj("Name", j.from().name() + " - " + j.to().name(), "Points", points, "Geometry", geometry),
                "Driver", obj("Name", j.driver().name, "Contact", obj("Title", j.driver().car + " " + j.driver().plate,
                        "Text", booked > 0 ? j.driver().phone : null), "Photo", obj("Url", b.baseUrl + "photo/driver-" + j.driver().id + ".png"), "Rating", obj("Value", 4.8)),
                "Comments", obj("Title", j.from().name() + " - " + j.to().name(), "Text", "Per seat"),
                "FreeSeats", j.freeSeats()[0], "BookedSeats", booked, "UseCapacity", true,
                "CapacityInfo", obj("Capacity", CAPACITY), "Active", !started, "Owner", false, "HasDriver", true);
    }

    /** How many joint trips still to start from one city to another have free seats. */
    synchronized int withFreeSeats(World.City from, World.City to) {
        return (int) jointTrips.stream().filter(j -> j.from() == from && j.to() == to && j.freeSeats()[0] > 0
                && j.start().isAfter(LocalDateTime.now())).count();
    }

    /** The joint trips between the cities nearest to from and to (a RoutePoint/Address each) on the date. */
    private List<JointTrip> find(Req r) {
        JsonObject from = r.object("from");
        JsonObject to = r.object("to");
        World.City a = city(from);
        World.City z = city(to);
        String date = r.str("date");
        List<JointTrip> found = new ArrayList<>();
        for (JointTrip j : jointTrips) {
            if ((a != null && j.from() != a) || (z != null && j.to() != z) || j.freeSeats()[0] <= 0) continue;
            if (j.start().isBefore(LocalDateTime.now())) continue;
            if (date != null && !date.isBlank()
                    && !j.start().toLocalDate().toString().equals(date.substring(0, Math.min(10, date.length())))) continue;
            found.add(j);
        }
        return found;
    }

    private World.City city(JsonObject point) {
        if (point == null) return null;
        Double lat = Req.num(point, "lat", "latitude");
        Double lon = Req.num(point, "lon", "longitude");
        if (lat != null && lon != null) return b.world.nearestCity(lat, lon);
        Double placeId = Req.num(point, "placeId", "cityId");
        return placeId == null ? null : b.world.city(placeId.intValue());
    }

    /** RouteSearchResult: the hits are kept under SearchId for GetRouteOffers. */
    private synchronized Object searchRoute(Req r) {
        List<JointTrip> found = find(r);
        String searchId = r.str("cacheGuid") != null ? r.str("cacheGuid") : UUID.randomUUID().toString();
        searches.put(searchId, found);
        return obj("Success", true, "SearchId", searchId, "Count", found.size());
    }

    /** RouteOffers: the hits of an earlier search (cacheGuid = its SearchId), else of a new one. */
    private synchronized Object routeOffers(Req r) {
        String searchId = r.str("cacheGuid");
        List<JointTrip> found = searchId == null ? null : searches.get(searchId);
        if (found == null) found = find(r);
        JsonArray trips = new JsonArray();
        found.stream().filter(j -> j.freeSeats()[0] > 0).forEach(j -> trips.add(searchItem(j)));
        return obj("Success", true, "SearchId", searchId, "Trips", trips);
    }

    synchronized int booked(long id, Backend.Account a) {
        return bookings.getOrDefault(id + ":" + a.idPhone, 0);
    }

    /** Sets the caller's reservation on a joint trip to the given number of seats (0 cancels it). */
    private synchronized Object bookSeats(Req r) {
        Backend.Account me = b.me(r);
        JointTrip j = joint(r.lng("id"));
        Integer seats = r.integer("reservedSeats");
        int want = seats == null || r.action.toLowerCase().contains("cancel") ? 0 : seats;
        String key = j.id() + ":" + me.idPhone;
        int had = bookings.getOrDefault(key, 0);
        if (want - had > j.freeSeats()[0]) return obj("Success", false, "Message", "Only " + j.freeSeats()[0] + " seats left");
        j.freeSeats()[0] -= want - had;
        bookings.put(key, want);
        b.push(me, "SharedIntercityOrder_Changed", "set", item(j, me));
        if (want > 0) b.services.notify(me, "Seats booked", want + " seat(s), " + j.from().name() + " - " + j.to().name());
        return ok(want > 0 ? "Booked " + want : "Booking cancelled");
    }
}

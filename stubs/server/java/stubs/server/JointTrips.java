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

/**
 * Intercity joint trips: drivers' rides between the cities of a country over the next days, found
 * by the cities nearest to the searched points and the date, with seats that clients book.
 */
final class JointTrips {
    static final double INTERCITY_KMH = 70;

    record JointTrip(long id, World.City from, World.City to, LocalDateTime start, World.Driver driver,
                     double pricePerSeat, int[] freeSeats) {}

    private final Backend b;
    final List<JointTrip> jointTrips = new ArrayList<>();
    private final Map<String, Integer> bookings = new LinkedHashMap<>();

    JointTrips(Backend b) {
        this.b = b;
        seedJointTrips();
        b.on(this::searchRoute, "SearchRoute");
        b.on(r -> {
            JsonObject result = (JsonObject) searchRoute(r);
            return obj("Success", true, "Offers", result.get("Items"), "CacheGuid", result.get("CacheGuid"));
        }, "GetRouteOffers");
        b.on(r -> jointJson(joint(r.lng("id", "tripId")), r.session == null ? null : r.session.account),
                "GetJointTrip", "GetServiceInfo");
        b.on(this::bookSeats, "BookSeats", "UpdateReservedSeats", "CancelBooking");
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
                            price, new int[]{3}));
                }
            }
        }
    }

    private JointTrip joint(Long id) {
        return jointTrips.stream().filter(j -> id != null && j.id() == id).findFirst()
                .orElseThrow(() -> new Req.ApiError(404, "No joint trip " + id));
    }

    private JsonObject jointJson(JointTrip j, Backend.Account me) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        double km = World.km(j.from().lat(), j.from().lon(), j.to().lat(), j.to().lon()) * World.ROAD_FACTOR;
        JsonArray points = new JsonArray();
        points.add(obj("Address", j.from().name(), "Latitude", j.from().lat(), "Longitude", j.from().lon(),
                "PlaceId", j.from().id(), "Time", j.start().format(f)));
        points.add(obj("Address", j.to().name(), "Latitude", j.to().lat(), "Longitude", j.to().lon(),
                "PlaceId", j.to().id(), "Time", j.start().plusMinutes(Math.round(km / INTERCITY_KMH * 60)).format(f)));
        return obj("Success", true, "Id", j.id(), "ClientInfoShort", obj("Name", j.driver().name, "Car",
                        j.driver().car + " " + j.driver().plate, "Phone", me == null ? null : j.driver().phone),
                "Points", points, "PriceDetails", obj("Title", "Per seat", "Text", World.money(j.pricePerSeat(), j.from().country())),
                "PricePerSeat", j.pricePerSeat(), "FreeSeats", j.freeSeats()[0], "StartDateTimeString", j.start().format(f),
                "Distance", Math.round(km));
    }

    private Object searchRoute(Req r) {
        JsonObject from = r.obj("from");
        JsonObject to = r.obj("to");
        World.City a = from == null ? null : b.world.nearestCity(Req.num(from, "lat", "latitude"), Req.num(from, "lon", "longitude"));
        World.City z = to == null ? null : b.world.nearestCity(Req.num(to, "lat", "latitude"), Req.num(to, "lon", "longitude"));
        if (a == null && from != null) a = b.world.city(Req.num(from, "placeId") == null ? null : Req.num(from, "placeId").intValue());
        if (z == null && to != null) z = b.world.city(Req.num(to, "placeId") == null ? null : Req.num(to, "placeId").intValue());
        String date = r.str("date");
        JsonArray items = new JsonArray();
        for (JointTrip j : jointTrips) {
            if ((a != null && j.from() != a) || (z != null && j.to() != z) || j.freeSeats()[0] <= 0) continue;
            if (j.start().isBefore(LocalDateTime.now())) continue;
            if (date != null && !date.isBlank() && !j.start().toLocalDate().toString().equals(date.substring(0, Math.min(10, date.length())))) continue;
            items.add(jointJson(j, null));
        }
        String cacheGuid = r.str("cacheGuid");
        return obj("Success", true, "Items", items, "CacheGuid", cacheGuid == null ? UUID.randomUUID().toString() : cacheGuid);
    }

    /** Sets the caller's reservation on a joint trip to the given number of seats (0 cancels it). */
    private synchronized Object bookSeats(Req r) {
        Backend.Account me = b.me(r);
        JointTrip j = joint(r.lng("id", "tripId"));
        Integer seats = r.integer("reservedSeats", "seats");
        int want = seats == null || r.action.toLowerCase().contains("cancel") ? 0 : seats;
        String key = j.id() + ":" + me.idPhone;
        int had = bookings.getOrDefault(key, 0);
        if (want - had > j.freeSeats()[0]) return obj("Success", false, "Message", "Only " + j.freeSeats()[0] + " seats left");
        j.freeSeats()[0] -= want - had;
        bookings.put(key, want);
        b.push(me, "SharedIntercityOrder_Changed", "set", jointJson(j, me));
        if (want > 0) b.services.notify(me, "Seats booked", want + " seat(s), " + j.from().name() + " - " + j.to().name());
        return ok(want > 0 ? "Booked " + want : "Booking cancelled");
    }
}

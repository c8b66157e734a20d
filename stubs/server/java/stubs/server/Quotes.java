// Stand-in for the app's backend server (see StubServer): prices and feed times.
package stubs.server;

import static stubs.server.Req.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Prices and times: a route's distance (from the points the client sends) gives the price of
 * each tariff with its options, and the nearest free driver of the tariff's kind the feed time.
 */
final class Quotes {
    private final Backend b;

    Quotes(Backend b) {
        this.b = b;
        b.on(this::estimate, "EstimateOrder");
        b.on(this::calculate, "Calculate");
        b.on(this::tariffsCalculate, "TariffsCalculate");
        b.on(this::calculate, "GetCalculation");
        b.on(this::preview, "PreviewOrder", "GetOrderPreview");
        b.on(this::deliveryTimes, "GetDeliveryTimes");
        b.on(r -> {
            JsonArray times = (JsonArray) deliveryTimes(r);
            int best = Integer.MAX_VALUE;
            for (JsonElement e : times) best = Math.min(best, e.getAsJsonObject().get("Time").getAsInt());
            return obj("time", best == Integer.MAX_VALUE ? 0 : best);
        }, "GetDeliveryAdditionalsSearchForTariffCategory");
        b.on(this::nearbyCars, "GetNearbyCars");
    }

    /** The route points sent with an order, as given, and their [lat,lon] pairs. */
    JsonElement routeOf(Req r) {
        JsonArray route = r.arr("route");
        return route == null ? new JsonArray() : route;
    }

    static List<double[]> coords(JsonArray route) {
        List<double[]> list = new ArrayList<>();
        for (JsonElement e : route) {
            if (!e.isJsonObject()) continue;
            JsonObject p = e.getAsJsonObject();
            Double lat = Req.num(p, "lat", "latitude");
            Double lon = Req.num(p, "lon", "longitude");
            if (lat != null && lon != null) list.add(new double[]{lat, lon});
        }
        return list;
    }

    List<Integer> ints(Req r, String... keys) {
        List<Integer> list = new ArrayList<>();
        JsonArray a = r.arr(keys);
        if (a != null) {
            for (JsonElement e : a) {
                if (e.isJsonObject()) {
                    Double id = Req.num(e.getAsJsonObject(), "key");
                    if (id != null) list.add(id.intValue());
                } else if (e.isJsonPrimitive()) {
                    try {
                        list.add((int) Double.parseDouble(e.getAsString()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped
                    }
                }
            }
        }
        return list;
    }

    World.City cityOfRoute(Req r, List<double[]> c) {
        return c.isEmpty() ? b.cityOf(r) : b.world.nearestCity(c.get(0)[0], c.get(0)[1]);
    }

    JsonObject estimate(Req r) {
        List<double[]> c = coords(routeOf(r).getAsJsonArray());
        if (c.size() < 2) return obj("Success", false, "Message", "The route needs two points", "Error", obj("Code", "Route"));
        World.City city = cityOfRoute(r, c);
        List<Integer> tariffIds = ints(r, "tariffTypes", "tariffIds", "tariffs");
        World.Tariff t = b.world.tariff(tariffIds.isEmpty() ? null : tariffIds.get(0));
        double km = World.routeKm(c);
        double price = b.world.price(t, city, km, ints(r, "options"));
        return obj("Success", true, "Message", null, "Price", price, "PriceString", World.money(price, city.country()),
                "CurrencyCode", city.country().currency(), "Distance", Math.round(km * 1000), "Duration", World.minutes(km),
                "FeedTime", feedMinutes(city, t, c.get(0)), "ClassId", t.classId());
    }

    /**
     * The estimate with the price's parts as its details, and, for a route whose ends lie nearest two
     * cities, the shared intercity offer: the joint trips between them with free seats.
     */
    Object calculate(Req r) {
        JsonObject e = estimate(r);
        if (!e.get("Success").getAsBoolean()) return e;
        List<double[]> c = coords(routeOf(r).getAsJsonArray());
        World.City city = cityOfRoute(r, c);
        List<Integer> tariffIds = ints(r, "tariffTypes", "tariffIds", "tariffs");
        JsonArray details = new JsonArray();
        for (Object[] part : b.world.priceParts(b.world.tariff(tariffIds.isEmpty() ? null : tariffIds.get(0)), city,
                World.routeKm(c), ints(r, "options"))) {
            details.add(obj("Title", part[0], "Value", World.money((double) part[1], city.country())));
        }
        double[] end = c.get(c.size() - 1);
        World.City to = b.world.nearestCity(end[0], end[1]);
        JsonObject intercity = to == city ? null
                : obj("IsEnabled", true, "IsAccepted", false, "Count", b.jointTrips.withFreeSeats(city, to));
        return obj("Success", true, "CurrencyCode", e.get("CurrencyCode"), "Price", e.get("Price").getAsString(),
                "PriceString", e.get("PriceString"), "PriceSubtitle", e.get("Duration").getAsInt() + " min",
                "PriceDetails", details, "FeedTime", e.get("FeedTime").getAsInt() + " min",
                "FeedTimeValue", e.get("FeedTime").getAsString(), "FeedTimeUnit", "min", "RouteTrack", null,
                "SharedIntercity", intercity, "Time", e.get("Duration"), "OrderDistance", e.get("Distance").getAsFloat() / 1000);
    }

    /** OrderPreview: the route's ends as the title, distance and times as the text, the price. */
    JsonObject preview(Req r) {
        JsonObject e = estimate(r);
        if (!e.get("Success").getAsBoolean()) return e;
        JsonArray route = routeOf(r).getAsJsonArray();
        JsonObject first = route.get(0).isJsonObject() ? route.get(0).getAsJsonObject() : null;
        JsonObject last = route.get(route.size() - 1).isJsonObject() ? route.get(route.size() - 1).getAsJsonObject() : null;
        String title = Req.text(first, "address", "title") + " - " + Req.text(last, "address", "title");
        String text = String.format(Locale.ROOT, "%.1f km, %d min, car in %d min", e.get("Distance").getAsLong() / 1000.0,
                e.get("Duration").getAsInt(), e.get("FeedTime").getAsInt());
        return obj("Success", true, "Message", null, "Title", title, "Text", text, "PriceString", e.get("PriceString"),
                "Price", e.get("Price"), "CurrencyCode", e.get("CurrencyCode"));
    }

    /** One TariffCalculateResponse (a KeyValue) per tariff: key = class id, value = the price text, feedTime. */
    Object tariffsCalculate(Req r) {
        List<double[]> c = coords(routeOf(r).getAsJsonArray());
        World.City city = cityOfRoute(r, c);
        double km = c.size() < 2 ? 0 : World.routeKm(c);
        List<Integer> wanted = ints(r, "tariffTypes", "tariffs");
        JsonArray list = new JsonArray();
        for (World.Tariff t : b.world.tariffs) {
            if (!wanted.isEmpty() && !wanted.contains(t.classId())) continue;
            double price = b.world.price(t, city, km, ints(r, "options"));
            list.add(obj("key", String.valueOf(t.classId()), "value", (c.size() < 2 ? "from " : "")
                    + World.money(price, city.country()), "feedTime",
                    c.isEmpty() ? null : feedMinutes(city, t, c.get(0)) + " min"));
        }
        return list;
    }

    int feedMinutes(World.City city, World.Tariff t, double[] at) {
        World.Driver d = nearestFree(city, t, at);
        return d == null ? 30 : Math.max(1, World.minutes(World.km(d.lat, d.lon, at[0], at[1]) * World.ROAD_FACTOR));
    }

    Object deliveryTimes(Req r) {
        JsonObject point = r.object("address");
        World.City city = b.cityOf(r);
        double[] at = {city.lat(), city.lon()};
        if (point != null && Req.num(point, "lat") != null) {
            at = new double[]{Req.num(point, "lat"), Req.num(point, "lon")};
        }
        List<Integer> ids = ints(r, "tariffIds");
        Long category = r.lng("tariffCategoryId");
        JsonArray list = new JsonArray();
        for (World.Tariff t : b.world.tariffs) {
            if (!ids.isEmpty() && !ids.contains(t.classId())) continue;
            if (category != null && t.categoryId() != category) continue;
            int minutes = feedMinutes(city, t, at);
            list.add(obj("TariffId", t.classId(), "Time", minutes, "Text", minutes + " min"));
        }
        return list;
    }

    Object nearbyCars(Req r) {
        Double lat = r.dbl("latitude", "lat");
        Double lon = r.dbl("longitude", "lon");
        World.City city = lat == null ? b.cityOf(r) : b.world.nearestCity(lat, lon);
        double la = lat == null ? city.lat() : lat;
        double lo = lon == null ? city.lon() : lon;
        Integer tariffId = r.integer("tariffId");
        String category = tariffId == null ? null : World.categoryCode(b.world.tariff(tariffId));
        JsonArray list = new JsonArray();
        synchronized (b.trips) {
            b.world.drivers.stream().filter(d -> d.city == city && d.orderId == null
                            && (category == null || d.categoryCode.equals(category)) && World.km(d.lat, d.lon, la, lo) < 10)
                    .forEach(d -> list.add(obj("Id", d.id, "Lat", d.lat, "Lon", d.lon, "Bearing", d.bearing,
                            "TariffId", d.tariffId, "CategoryCode", d.categoryCode)));
        }
        return list;
    }

    World.Driver nearestFree(World.City city, World.Tariff t, double[] at) {
        return b.world.drivers.stream()
                .filter(d -> d.city == city && d.orderId == null && d.categoryCode.equals(World.categoryCode(t)))
                .min(Comparator.comparingDouble(d -> World.km(d.lat, d.lon, at[0], at[1]))).orElse(null);
    }
}

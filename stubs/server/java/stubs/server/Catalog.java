// Stand-in for the app's backend server (see StubServer): settings, places, addresses and tariffs.
package stubs.server;

import static stubs.server.Req.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The reference side of the API: settings, countries and cities, phone formats, places and
 * addresses (search, reverse geocoding, houses), tariffs with their options, info links.
 */
final class Catalog {
    static final double SERVED_KM = 60;

    private final Backend b;

    Catalog(Backend b) {
        this.b = b;
        b.on(this::startupInfo, "GetStartupInfo");
        b.on(this::settings, "GetLocationConfig");
        b.on(r -> {
            JsonArray list = new JsonArray();
            b.world.cities.forEach(c -> list.add(b.world.cityJson(c)));
            return list;
        }, "GetCities");
        b.on(r -> {
            JsonArray list = new JsonArray();
            b.world.countries.forEach(c -> list.add(b.world.countryJson(c)));
            return list;
        }, "GetCountries");
        b.on(r -> b.world.countryJson(b.cityOf(r).country()), "GetCountryInfo");
        b.on(this::cityInfo, "GetCityInfo");
        b.on(r -> {
            World.Country c = b.world.countryByMcc(r.str("code"));
            if (c == null) c = b.world.countryByPhone(r.str("prefix"));
            return World.phoneFormat(c);
        }, "GetPhoneFormat");
        b.on(this::locationInfo, "GetLocationInfo");
        b.on(r -> {
            JsonObject point = nearest(r, 0);
            return addressPoint(point, r.dbl("lat", "latitude"), r.dbl("lon", "longitude"));
        }, "GetNearestAddress");
        b.on(r -> {
            JsonArray list = new JsonArray();
            list.add(nearest(r, r.integer("pointIndex") == null ? 0 : r.integer("pointIndex")));
            return obj("Success", true, "Addresses", list, "traceResponse", UUID.randomUUID().toString());
        }, "GetAddressByLocation");
        b.on(this::searchAddress, "SearchAddress");
        b.on(this::houses, "GetHouses");
        b.on(r -> {
            World.City c = b.cityOf(r);
            if (r.el("place") != null && r.el("place").isJsonPrimitive()) return identityRequirements(r, c, r.str("place"));
            JsonObject place = r.object("place");
            Double placeId = Req.num(place, "PlaceId");
            Integer id = placeId != null ? Integer.valueOf(placeId.intValue()) : null;
            Double lat = Req.num(place, "Latitude");
            Double lon = Req.num(place, "Longitude");
            World.City target = id != null ? b.world.city(id) : b.world.nearestCity(lat, lon);
            if (target == null) throw new Req.ApiError(404, "Unknown place " + id);
            boolean available = lat == null || lon == null || World.km(lat, lon, target.lat(), target.lon()) < SERVED_KM;
            if (r.session != null && available) r.session.account.cityId = target.id();
            return obj("Success", true, "PlaceId", target.id(), "Name", target.name(), "Available", available,
                    "PreviousPlaceId", c.id());
        }, "GetPlace");
        b.on(this::tariffCategories, "GetTariffCategories");
        b.on(r -> new JsonPrimitive(b.baseUrl + "info/tariff/" + r.integer("tariffClass") + "?carrier="
                + r.integer("carrierId")), "GetTariffInfoUrl");
        b.on(r -> new JsonPrimitive(b.baseUrl + "info/action/" + r.str("action")), "GetActionUrl");
    }

    /**
     * What SelectPlace asks for a place of the app ("order", "profile", "card_binding"), as the
     * app's IdentityRequirements: in a city whose country wants a CPF, an account without one must
     * give it before ordering or from the profile, and may bind a card only once it has.
     */
    private Object identityRequirements(Req r, World.City c, String place) {
        Backend.Account a = b.me(r);
        boolean cpfCountry = c.country().code().equals("BR");
        boolean missing = cpfCountry && a.profile.get("Cpf") == null;
        boolean required = missing && !place.equals("card_binding");
        // An account the server flagged confirms its identity first (by CPF or by a card).
        boolean confirm = missing && a.identityCheck;
        return obj("Success", true, "IsRequired", required, "IsFirstRequired", confirm, "IsSecondRequired", confirm,
                "CpfRequired", missing, "ConfirmIdentity", confirm, "IsOptional", !cpfCountry, "Reason", place,
                "Message", missing ? "Give your CPF first" : null, "IsAllowed", !missing);
    }

    private Object settings(Req r) {
        World.City c = b.cityOf(r);
        long trips;
        synchronized (b.trips) {
            trips = r.session == null ? 0 : b.trips.orders.values().stream().filter(o -> o.account == r.session.account).count();
        }
        String language = c.country().code().equals("BR") ? "pt" : c.country().code().equals("ID") ? "in" : "ru";
        return obj("Success", true, "CityId", c.id(), "AppLanguage", language, "Zoom", 15.0, "TripCount", trips,
                "MinutesLimitForDriverSet", Trips.PRE_ORDER_MINUTES, "DeliveryInfo", obj("MinDistance", 10, "MaxAgeSeconds", 60,
                "MaxAccuracy", 100), "Latitude", c.lat(), "Longitude", c.lon(), "IdentityRequired",
                c.country().code().equals("BR"), "ServerTimestamp", System.currentTimeMillis());
    }

    private Object startupInfo(Req r) {
        World.City c = b.cityOf(r);
        return obj("Success", true, "UpdateRequired", false, "UpdateMessage", null, "UpdateUrl", null,
                "City", b.world.cityJson(c), "ServerTimestamp", System.currentTimeMillis(), "Authorized", r.session != null);
    }

    private Object cityInfo(Req r) {
        World.City c = b.cityOf(r);
        long cars = b.world.drivers.stream().filter(d -> d.city == c && d.orderId == null).count();
        double debt = r.session == null ? 0 : Math.max(0, -r.session.account.balance);
        return obj("Success", true, "HasDebt", debt > 0, "Total", debt, "CurrencyCode", c.country().currency(),
                "Text", debt > 0 ? "Debt " + World.money(debt, c.country()) : cars + " cars in " + c.name(),
                "Id", c.id(), "Name", c.name(), "Country", c.country().name(), "FreeCars", cars);
    }

    private Object locationInfo(Req r) {
        Double lat = r.dbl("latitude", "lat");
        Double lon = r.dbl("longitude", "lon");
        World.City named = b.world.city(r.integer("placeId"));
        World.City c = lat != null ? b.world.nearestCity(lat, lon) : named != null ? named : b.cityOf(r);
        boolean near = lat == null || World.km(lat, lon, c.lat(), c.lon()) < SERVED_KM;
        return obj("Success", true, "PlaceId", c.id(), "CityId", c.id(), "Name", c.name(), "Available", near);
    }

    private JsonObject nearest(Req r, int pointIndex) {
        Double lat = r.dbl("lat", "latitude");
        Double lon = r.dbl("lon", "longitude");
        if (lat == null || lon == null) throw new Req.ApiError(400, "lat and lon are required");
        Object[] found = b.world.nearestHouse(lat, lon);
        return World.point((World.Street) found[0], (Integer) found[1], pointIndex);
    }

    private Object searchAddress(Req r) {
        String query = r.str("query");
        World.City c = b.cityOf(r);
        int pointIndex = r.integer("pointIndex") == null ? 0 : r.integer("pointIndex");
        JsonArray result = new JsonArray();
        if (query == null || query.isBlank()) return result;
        String q = query.toLowerCase(Locale.ROOT);
        String number = q.replaceAll("[^0-9]", "");
        String words = q.replaceAll("[0-9,]", "").trim();
        Double lat = r.dbl("latitude", "lat");
        Double lon = r.dbl("longitude", "lon");
        double[] from = lat != null && lon != null ? new double[]{lat, lon} : new double[]{c.lat(), c.lon()};
        for (World.Street s : b.world.streets) {
            if (s.city() != c || (!words.isEmpty() && !s.name().toLowerCase(Locale.ROOT).contains(words))) continue;
            int house = number.isEmpty() ? 1 : Integer.parseInt(number.substring(0, Math.min(6, number.length())));
            if (house >= 1 && house <= s.houses()) result.add(addressPoint(World.point(s, house, pointIndex), from[0], from[1]));
        }
        return result;
    }

    /** An AddressPoint: the RoutePoint and its distance in metres from a point. */
    private static JsonObject addressPoint(JsonObject point, Double lat, Double lon) {
        Double d = lat == null || lon == null ? null
                : World.km(lat, lon, point.get("Latitude").getAsDouble(), point.get("Longitude").getAsDouble()) * 1000;
        return obj("Point", point, "Distance", d == null ? null : Math.round(d));
    }

    private Object houses(Req r) {
        Integer streetId = r.integer("streetId", "addressId");
        String prefix = r.str("house") == null ? "" : r.str("house");
        JsonArray list = new JsonArray();
        b.world.streets.stream().filter(s -> streetId != null && s.id() == streetId).findFirst().ifPresent(s -> {
            for (int h = 1; h <= s.houses() && list.size() < 20; h++) {
                if (String.valueOf(h).startsWith(prefix)) list.add(String.valueOf(h));
            }
        });
        return list;
    }

    JsonObject tariffJson(World.Tariff t, World.City c) {
        JsonArray services = new JsonArray();
        for (World.Option o : b.world.options) {
            if (t.categoryId() != 1 && o.id() != 3) continue;
            services.add(obj("ID", o.id(), "Key", o.key(), "Name", o.name(), "Price", o.price() * c.country().rate(),
                    "Type", "boolean", "Visible", true, "ShowingPlace", "additional_screen", "Value", null));
        }
        JsonArray carriers = new JsonArray();
        carriers.add(obj("ID", 1, "Name", "Priravik " + c.name(), "Description", null, "IsDefault", 1, "Services", null));
        return obj("ClassID", t.classId(), "Code", t.code(), "Name", t.name(), "PricePrefix", "from",
                "MinPriceString", World.money(b.world.price(t, c, 0, null), c.country()), "Description",
                t.seats() > 0 ? t.seats() + " seats" : "Parcels", "SelectedDescription", null,
                "IsDefault", t.classId() == 1 ? 1 : 0, "Taximeter", 0, "Services", services, "Carriers", carriers,
                "ClientHint", null, "NeedShowingCommentInAdditionals", true, "RouteMeta", routeMeta(t),
                "RentAgree", b.world.rentAgreeTariffs.contains(t.classId()) ? 1 : 0);
    }

    /** A parcel tariff's route rules (RouteMeta): where it is picked up, then where it is delivered with what. */
    private static JsonObject routeMeta(World.Tariff t) {
        if (t.seats() > 0) return null;
        JsonArray types = new JsonArray();
        types.add("point");
        types.add("delivery");
        JsonArray points = new JsonArray();
        points.add(obj("Type", "point", "Title", "Pick up from", "Name", "Sender", "Validation", obj("IsRequired", true)));
        points.add(obj("Type", "delivery", "Title", "Deliver to", "Name", "What to deliver", "IsCommentEnabled", true, "Validation", obj("IsRequired", true)));
        return obj("PointTypes", types, "MaxPoints", 2, "Points", points);
    }

    private Object tariffCategories(Req r) {
        World.City c = b.cityOf(r);
        Map<Long, JsonObject> categories = new LinkedHashMap<>();
        String[][] names = {{"CAR", "Taxi"}, {"MOTORCYCLE", "Moto"}, {"DELIVERY", "Delivery"}, {"TRUCK", "Cargo"}};
        for (World.Tariff t : b.world.tariffs) {
            JsonObject cat = categories.computeIfAbsent(t.categoryId(), id -> obj("CategoryId", id,
                    "Name", names[(int) (id - 1)][1], "SubTitle", c.name(), "Code", names[(int) (id - 1)][0],
                    "Tariffs", new JsonArray(), "MultiTariffsEnabled", id == 1, "CreationContractText", ""));
            cat.getAsJsonArray("Tariffs").add(tariffJson(t, c));
        }
        JsonArray list = new JsonArray();
        categories.values().forEach(list::add);
        return list;
    }
}

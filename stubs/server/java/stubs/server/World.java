// Stand-in for the app's backend server (see StubServer): the geography, price list and drivers.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The server's geography and price list: countries, cities, their streets and houses, tariffs
 * with their options, and the drivers on shift. Distances are great-circle lengths times a road
 * factor; prices follow from the distance and time of a route.
 */
final class World {
    static final double ROAD_FACTOR = 1.3;
    static final double SPEED_KMH = 30;

    record Country(String code, String mcc, String name, String prefix, String mask, String currency,
                   double rate) {}

    record City(int id, Country country, String name, String region, double lat, double lon) {}

    record Street(int id, City city, String name, double lat, double lon, double bearing, int houses) {}

    record Tariff(int classId, String code, String name, long categoryId, double base, double perKm,
                  double perMin, int seats) {}

    record Option(int id, String key, String name, double price) {}

    static final class Driver {
        final long id;
        final City city;
        final String name;
        final String phone;
        final String car;
        final String plate;
        final String categoryCode;
        final int tariffId;
        double lat;
        double lon;
        double bearing;
        Long orderId;

        Driver(long id, City city, String name, String phone, String car, String plate, Tariff tariff,
               double lat, double lon) {
            this.id = id;
            this.city = city;
            this.name = name;
            this.phone = phone;
            this.car = car;
            this.plate = plate;
            this.categoryCode = categoryCode(tariff);
            this.tariffId = tariff.classId;
            this.lat = lat;
            this.lon = lon;
        }
    }

    final List<Country> countries = List.of(
            new Country("BR", "724", "Brasil", "55", "+## (##) #####-####", "BRL", 1.0),
            new Country("ID", "510", "Indonesia", "62", "+## ###-####-####", "IDR", 3000.0),
            new Country("RU", "250", "Россия", "7", "+# (###) ###-##-##", "RUB", 18.0));
    final List<City> cities = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();
    final List<Driver> drivers = new ArrayList<>();
    final List<Tariff> tariffs = List.of(
            new Tariff(1, "ECONOMY", "Economy", 1, 5, 1.6, 0.3, 4),
            new Tariff(2, "COMFORT", "Comfort", 1, 7, 2.1, 0.4, 4),
            new Tariff(3, "BUSINESS", "Business", 1, 12, 3.2, 0.6, 4),
            new Tariff(4, "MOTORCYCLE", "Moto", 2, 3, 1.0, 0.2, 1),
            new Tariff(5, "COURIER_NEW", "Courier", 3, 4, 1.2, 0.2, 0),
            new Tariff(6, "TRUCK", "Cargo", 4, 15, 3.5, 0.8, 2));
    final List<Option> options = List.of(
            new Option(1, "KONDER", "Air conditioning", 2),
            new Option(2, "REBENOK", "Child seat", 3),
            new Option(3, "SROCHNOST", "Urgent", 4));
    /** Tariff classes whose orders need the client's rent-car agreement (RentAgree); none until set. */
    final java.util.Set<Integer> rentAgreeTariffs = java.util.concurrent.ConcurrentHashMap.newKeySet();

    World() {
        String[][] seed = {
                {"BR", "São Paulo", "SP", "-23.5505", "-46.6333"},
                {"BR", "Rio de Janeiro", "RJ", "-22.9068", "-43.1729"},
                {"ID", "Jakarta", "DKI Jakarta", "-6.2088", "106.8456"},
                {"ID", "Surabaya", "Jawa Timur", "-7.2575", "112.7521"},
                {"RU", "Москва", "Москва", "55.7558", "37.6173"},
                {"RU", "Казань", "Татарстан", "55.7963", "49.1088"}};
        String[] streetNames = {"Central Avenue", "Market Street", "Station Road", "Park Lane", "River Street",
                "Garden Street", "School Street", "Harbour Road", "Hill Street", "Airport Road"};
        String[] names = {"Ana", "Bruno", "Carla", "Dmitri", "Eko", "Fatima", "Gleb", "Hana", "Igor", "Joko"};
        String[] cars = {"Toyota Corolla", "Hyundai Solaris", "VW Polo", "Kia Rio", "Honda Beat", "Ford Transit"};
        Random random = new Random(7);
        for (int i = 0; i < seed.length; i++) {
            Country country = null;
            for (Country c : countries) if (c.code.equals(seed[i][0])) country = c;
            City city = new City(i + 1, country, seed[i][1], seed[i][2],
                    Double.parseDouble(seed[i][3]), Double.parseDouble(seed[i][4]));
            cities.add(city);
            for (int s = 0; s < streetNames.length; s++) {
                double bearing = random.nextDouble() * 360;
                double[] start = move(city.lat, city.lon, random.nextDouble() * 360, random.nextDouble() * 6);
                streets.add(new Street(city.id * 100 + s, city, streetNames[s], start[0], start[1], bearing,
                        20 + random.nextInt(180)));
            }
            for (int d = 0; d < 12; d++) {
                Tariff tariff = tariffs.get(d % tariffs.size());
                double[] at = move(city.lat, city.lon, random.nextDouble() * 360, random.nextDouble() * 5);
                String plate = String.format(Locale.ROOT, "%c%03d%c%c", 'A' + random.nextInt(26), random.nextInt(1000),
                        'A' + random.nextInt(26), 'A' + random.nextInt(26));
                Driver driver = new Driver(city.id * 1000L + d, city, names[(i + d) % names.length],
                        country.prefix + (900000000L + random.nextInt(99999999)),
                        tariff.categoryId == 2 ? "Honda Beat" : cars[d % cars.length], plate, tariff, at[0], at[1]);
                drivers.add(driver);
            }
        }
    }

    static String categoryCode(Tariff t) {
        return t.categoryId == 2 ? "MOTORCYCLE" : t.categoryId == 3 ? "DELIVERY" : t.categoryId == 4 ? "TRUCK" : "CAR";
    }

    City city(Integer id) {
        if (id == null) return null;
        return cities.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    City nearestCity(Double lat, Double lon) {
        if (lat == null || lon == null) return null;
        City best = null;
        for (City c : cities) {
            if (best == null || km(lat, lon, c.lat, c.lon) < km(lat, lon, best.lat, best.lon)) best = c;
        }
        return best;
    }

    Country countryByMcc(String mcc) {
        return countries.stream().filter(c -> c.mcc.equals(mcc) || c.code.equalsIgnoreCase(mcc)).findFirst().orElse(null);
    }

    Country countryByPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return countries.stream().filter(c -> digits.startsWith(c.prefix)).findFirst().orElse(countries.get(0));
    }

    Tariff tariff(Integer classId) {
        return tariffs.stream().filter(t -> classId != null && t.classId == classId).findFirst().orElse(tariffs.get(0));
    }

    // ---- geometry ----

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double[] move(double lat, double lon, double bearingDeg, double km) {
        double d = km / 6371;
        double b = Math.toRadians(bearingDeg);
        double la = Math.toRadians(lat);
        double lat2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(b));
        double lon2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la),
                Math.cos(d) - Math.sin(la) * Math.sin(lat2));
        return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon2)};
    }

    /** Road length in km along the given [lat,lon] points. */
    static double routeKm(List<double[]> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            total += km(a[0], a[1], b[0], b[1]) * ROAD_FACTOR;
        }
        return total;
    }

    static int minutes(double km) {
        return (int) Math.ceil(km / SPEED_KMH * 60);
    }

    /** The price in the city's currency, rounded to a whole unit of it: the sum of its parts. */
    double price(Tariff t, City city, double km, Iterable<Integer> optionIds) {
        double sum = 0;
        for (Object[] part : priceParts(t, city, km, optionIds)) sum += (double) part[1];
        return Math.round(sum);
    }

    /** The parts of a price, each [title, value in the city's currency]: the tariff's base, distance, time and each option. */
    List<Object[]> priceParts(Tariff t, City city, double km, Iterable<Integer> optionIds) {
        double rate = city == null ? 1 : city.country.rate;
        List<Object[]> parts = new ArrayList<>();
        parts.add(new Object[]{"Base fare", t.base * rate});
        parts.add(new Object[]{String.format(Locale.ROOT, "%.1f km", km), t.perKm * km * rate});
        parts.add(new Object[]{minutes(km) + " min", t.perMin * minutes(km) * rate});
        if (optionIds != null) {
            for (Integer id : optionIds) {
                for (Option o : options) if (id != null && o.id == id) parts.add(new Object[]{o.name, o.price * rate});
            }
        }
        return parts;
    }

    static String money(double value, Country country) {
        String c = country == null ? "BRL" : country.currency;
        return String.format(Locale.ROOT, "%.0f %s", value, c);
    }

    // ---- addresses ----

    /** The house of a street nearest to a point, as [street, house number]. */
    Object[] nearestHouse(double lat, double lon) {
        Street best = null;
        int bestHouse = 1;
        double bestKm = Double.MAX_VALUE;
        for (Street s : streets) {
            for (int h = 1; h <= s.houses; h += 1) {
                double[] p = housePoint(s, h);
                double d = km(lat, lon, p[0], p[1]);
                if (d < bestKm) {
                    bestKm = d;
                    best = s;
                    bestHouse = h;
                }
            }
        }
        return new Object[]{best, bestHouse};
    }

    static double[] housePoint(Street s, int house) {
        return move(s.lat, s.lon, s.bearing, house * 0.02);
    }

    /** An address point in the form of the app's RoutePoint (Latitude/Longitude, Kind, Type 0 = address). */
    static JsonObject point(Street s, int house, int pointIndex) {
        double[] p = housePoint(s, house);
        String address = s.name + ", " + house;
        return Req.obj("Id", String.valueOf(s.id * 1000L + house), "StreetId", s.id, "Address", address,
                "Title", address, "Subtitle", s.city.name, "FullAddress", address + ", " + s.city.name + ", "
                        + s.city.country.name, "ShortName", address, "Street", s.name, "House", String.valueOf(house),
                "City", s.city.name, "CityId", s.city.id, "CountryName", s.city.country.name,
                "CountryCode", s.city.country.code, "Latitude", p[0], "Longitude", p[1], "PlaceId", s.city.id,
                "Kind", "FullAddress", "Type", 0, "PointIndex", pointIndex);
    }

    JsonObject cityJson(City c) {
        JsonArray ids = new JsonArray();
        tariffs.forEach(t -> ids.add(t.classId));
        String tariffList = String.join(",", tariffs.stream().map(t -> String.valueOf(t.classId)).toList());
        return Req.obj("DatacenterGuid", "dc-" + c.country.code.toLowerCase(Locale.ROOT), "Id", c.id, "PlaceId", c.id,
                "Name", c.name, "Region", c.region, "Tariffs", tariffList, "Latitude", c.lat, "Longitude", c.lon,
                "RegionId", c.id, "CountryCode", c.country.code, "CurrencyCode", c.country.currency);
    }

    JsonObject countryJson(Country c) {
        JsonArray formats = new JsonArray();
        formats.add(phoneFormat(c));
        JsonArray list = new JsonArray();
        cities.stream().filter(city -> city.country == c).forEach(city -> list.add(cityJson(city)));
        return Req.obj("Code", c.code, "MCC", c.mcc, "Name", c.name, "PhoneFormats", formats,
                "CurrencyCode", c.currency, "PhonePrefix", c.prefix, "Cities", list);
    }

    /** A country's phone format as the app reads it: the prefix is the country code's digits, and each mask has a "#" for every digit of the number, the country code's included. */
    static JsonObject phoneFormat(Country c) {
        int digits = (int) c.mask.chars().filter(ch -> ch == '#').count() - c.prefix.length();
        JsonArray masks = new JsonArray();
        masks.add(c.mask);
        return Req.obj("Masks", masks, "Prefix", c.prefix, "Type", "mobile",
                "RegExp", "^\\+?" + c.prefix + "\\d{" + digits + "}$", "RegExpReplace", "\\D");
    }
}

// Stands for the map services the app calls: the Cedar Maps geocoder (api.cedarmaps.com, forward
// search and reverse geocode over a small list of Tehran places held here) and Google's Distance
// Matrix API (maps.googleapis.com). It also holds the route arithmetic the backend stand-in prices
// orders with.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackendGeo {
    /** Order price: base fare plus a rate per kilometre of the straight-line route, in tooman. */
    static final int BASE_FARE = 5000;
    static final int PER_KM = 1500;
    /** Average city speed a courier is assumed to ride at, for the distance matrix durations. */
    static final double CITY_SPEED_KMH = 25;

    private static final Pattern LAT_LON = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)\\.json");

    private static final class Place {
        final String name, address, type, district, locality;
        final double lat, lng;

        Place(String name, String address, String type, String district, String locality, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.type = type;
            this.district = district;
            this.locality = locality;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final List<Place> PLACES = new ArrayList<>();

    static {
        PLACES.add(new Place("میدان آزادی", "تهران، میدان آزادی", "square", "منطقه ۹", "آزادی", 35.6997, 51.3380));
        PLACES.add(new Place("برج میلاد", "تهران، بزرگراه شهید همت، برج میلاد", "poi", "منطقه ۲", "گیشا", 35.7448, 51.3753));
        PLACES.add(new Place("میدان تجریش", "تهران، خیابان ولیعصر، میدان تجریش", "square", "منطقه ۱", "تجریش", 35.8043, 51.4339));
        PLACES.add(new Place("میدان ونک", "تهران، خیابان ولیعصر، میدان ونک", "square", "منطقه ۳", "ونک", 35.7575, 51.4096));
        PLACES.add(new Place("میدان انقلاب", "تهران، خیابان انقلاب، میدان انقلاب", "square", "منطقه ۶", "انقلاب", 35.7010, 51.3914));
        PLACES.add(new Place("بازار بزرگ تهران", "تهران، خیابان پانزده خرداد، بازار بزرگ", "poi", "منطقه ۱۲", "بازار", 35.6751, 51.4192));
        PLACES.add(new Place("میدان هفت تیر", "تهران، خیابان کریمخان، میدان هفت تیر", "square", "منطقه ۶", "هفت تیر", 35.7158, 51.4262));
        PLACES.add(new Place("فرودگاه مهرآباد", "تهران، بزرگراه آزادی، فرودگاه مهرآباد", "poi", "منطقه ۹", "مهرآباد", 35.6892, 51.3134));
        PLACES.add(new Place("پارک ملت", "تهران، خیابان ولیعصر، پارک ملت", "park", "منطقه ۳", "ونک", 35.7776, 51.4184));
    }

    private BackendGeo() {
    }

    /** Great-circle distance in kilometres (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Length of the route through the points in order (origin, then each destination). */
    static double routeKm(List<double[]> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            total += km(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return total;
    }

    /** Whole tooman, rounded to the nearest 100. */
    static int price(double km) {
        return (int) (Math.round((BASE_FARE + PER_KM * km) / 100.0) * 100);
    }

    /**
     * Reads the coordinates of an address sent by the app: lat/latitude and lng/lon/longitude
     * keys, or a location array [lat, lng]. Null when none are there.
     */
    static double[] coordinates(JsonObject address) {
        JsonElement lat = first(address, "lat", "latitude");
        JsonElement lng = first(address, "lng", "lon", "longitude");
        if (lat != null && lng != null) {
            return new double[]{lat.getAsDouble(), lng.getAsDouble()};
        }
        JsonElement location = address.get("location");
        if (location != null && location.isJsonArray() && location.getAsJsonArray().size() >= 2) {
            return new double[]{location.getAsJsonArray().get(0).getAsDouble(), location.getAsJsonArray().get(1).getAsDouble()};
        }
        return null;
    }

    private static JsonElement first(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value != null && !value.isJsonNull()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Answers the geocoder path after "cedarmaps.streets/": "lat,lon.json" is a reverse geocode
     * (nearest known place), anything else ending in ".json" is a forward search.
     */
    static JsonObject geocode(String term, int limit) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        Matcher matcher = LAT_LON.matcher(term);
        if (matcher.matches()) {
            // Any coordinate gets the closest of the nine places held here, however far away, so
            // even a point outside Tehran reverse-geocodes to a Tehran address, unlike the real
            // geocoder.
            Place place = nearest(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
            JsonObject result = new JsonObject();
            result.addProperty("address", place.address);
            result.addProperty("district", place.district);
            result.addProperty("locality", place.locality);
            reply.add("result", result);
            return reply;
        }
        String query = normalize(term.endsWith(".json") ? term.substring(0, term.length() - 5) : term);
        JsonArray results = new JsonArray();
        // The search covers only the nine places above, by substring and in list order, with ids
        // being list positions. An empty query gives no results, whereas the real geocoder
        // searches its whole map.
        for (int i = 0; i < PLACES.size() && results.size() < limit && query.length() > 0; i++) {
            Place place = PLACES.get(i);
            String name = normalize(place.name);
            if (name.contains(query) || normalize(place.address).contains(query) || query.contains(name)) {
                results.add(searchResult(i + 1, place));
            }
        }
        reply.add("results", results);
        return reply;
    }

    private static JsonObject searchResult(int id, Place place) {
        JsonObject components = new JsonObject();
        components.addProperty("city", "تهران");
        components.addProperty("country", "ایران");
        components.addProperty("province", "تهران");
        JsonArray districts = new JsonArray();
        districts.add(place.district);
        components.add("districts", districts);
        JsonArray localities = new JsonArray();
        localities.add(place.locality);
        components.add("localities", localities);

        JsonObject bb = new JsonObject();
        bb.addProperty("ne", point(place.lat + 0.001, place.lng + 0.001));
        bb.addProperty("sw", point(place.lat - 0.001, place.lng - 0.001));
        JsonObject location = new JsonObject();
        location.add("bb", bb);
        location.addProperty("center", point(place.lat, place.lng));

        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("name", place.name);
        result.addProperty("address", place.address);
        result.addProperty("type", place.type);
        result.add("components", components);
        result.add("location", location);
        return result;
    }

    private static String point(double lat, double lng) {
        return String.format(Locale.US, "%.6f,%.6f", lat, lng);
    }

    /** Folds Arabic letter forms and half-spaces so "مهرآباد" and "مهر آباد"-style input match. */
    private static String normalize(String text) {
        return text.replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ')
                .replaceAll("\\s+", " ").trim().toLowerCase(Locale.US);
    }

    private static Place nearest(double lat, double lng) {
        Place best = PLACES.get(0);
        for (Place place : PLACES) {
            if (km(lat, lng, place.lat, place.lng) < km(lat, lng, best.lat, best.lng)) {
                best = place;
            }
        }
        return best;
    }

    static String nearestAddress(double lat, double lng) {
        return nearest(lat, lng).address;
    }

    /**
     * Distance Matrix reply for "lat,lng|lat,lng" origins and destinations: straight-line
     * distances and the time at CITY_SPEED_KMH, texts in Persian like a language=fa reply.
     */
    static JsonObject distanceMatrix(String origins, String destinations) {
        JsonObject reply = new JsonObject();
        if (origins == null || destinations == null) {
            reply.add("destination_addresses", new JsonArray());
            reply.add("origin_addresses", new JsonArray());
            reply.add("rows", new JsonArray());
            reply.addProperty("status", "INVALID_REQUEST");
            return reply;
        }
        List<double[]> from = points(origins);
        List<double[]> to = points(destinations);
        reply.add("destination_addresses", addresses(to));
        reply.add("origin_addresses", addresses(from));
        JsonArray rows = new JsonArray();
        for (double[] origin : from) {
            JsonArray elements = new JsonArray();
            for (double[] destination : to) {
                JsonObject element = new JsonObject();
                if (origin == null || destination == null) {
                    element.addProperty("status", "NOT_FOUND");
                } else {
                    double km = km(origin[0], origin[1], destination[0], destination[1]);
                    long seconds = Math.round(km / CITY_SPEED_KMH * 3600);
                    element.add("distance", textValue(km < 1 ? Math.round(km * 1000) + " متر"
                            : String.format(Locale.US, "%.1f کیلومتر", km), Math.round(km * 1000)));
                    element.add("duration", textValue(durationText(seconds), seconds));
                    element.addProperty("status", "OK");
                }
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        reply.add("rows", rows);
        reply.addProperty("status", "OK");
        return reply;
    }

    private static List<double[]> points(String list) {
        List<double[]> points = new ArrayList<>();
        for (String item : list.split("\\|")) {
            String[] parts = item.split(",");
            try {
                points.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
            } catch (RuntimeException e) {
                // Only a numeric "lat,lng" pair is read. A place name or address, which the real
                // Distance Matrix API geocodes, gets a NOT_FOUND element here.
                points.add(null);
            }
        }
        return points;
    }

    private static JsonArray addresses(List<double[]> points) {
        JsonArray addresses = new JsonArray();
        for (double[] point : points) {
            // Each address is that of the nearest held place, not the address at the point as
            // Google returns it, and a point that failed to parse gets an empty string.
            addresses.add(point == null ? "" : nearestAddress(point[0], point[1]));
        }
        return addresses;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject object = new JsonObject();
        object.addProperty("text", text);
        object.addProperty("value", value);
        return object;
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return minutes < 60 ? minutes + " دقیقه" : (minutes / 60) + " ساعت " + (minutes % 60) + " دقیقه";
    }
}

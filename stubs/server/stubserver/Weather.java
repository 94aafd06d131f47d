// Stands in for the geolocation host (geoip.maxmind.com, GeoIP2 City "me") and the weather host
// (api.openweathermap.org: geocoding direct/reverse, current weather, 5-day forecast), from a small table of places.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers geolocation and weather requests from a fixed table of six places, not live data: the IP
 * lookup ignores the caller and returns the entry at here, and every weather call snaps the given
 * coordinates to the nearest table place, however far away it is.
 */
final class Weather {
    /** name, state, country, latitude, longitude, temperature in Celsius, OpenWeather condition id */
    private static final Object[][] PLACES = {
        {"London", "England", "GB", 51.5074, -0.1278, 12.0, 803},
        {"Paris", "Ile-de-France", "FR", 48.8566, 2.3522, 14.0, 800},
        {"New York", "New York", "US", 40.7128, -74.0060, 9.0, 500},
        {"Tokyo", "", "JP", 35.6762, 139.6503, 17.0, 801},
        {"Sydney", "New South Wales", "AU", -33.8688, 151.2093, 22.0, 800},
        {"Oslo", "", "NO", 59.9139, 10.7522, -3.0, 600},
    };
    private static final String[][] CONDITIONS = {
        {"2", "Thunderstorm", "thunderstorm", "11d"}, {"3", "Drizzle", "light drizzle", "09d"},
        {"5", "Rain", "light rain", "10d"}, {"6", "Snow", "light snow", "13d"}, {"7", "Mist", "mist", "50d"},
        {"800", "Clear", "clear sky", "01d"}, {"8", "Clouds", "broken clouds", "04d"},
    };

    private static final java.time.format.DateTimeFormatter DT_TXT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(java.time.ZoneOffset.UTC);

    /** The place the IP lookup answers (index into the table); a test may move it. */
    static int here = 0;

    static Map<String, Object> geoip() {
        Object[] p = PLACES[here];
        return Json.map("city", Json.map("names", Json.map("en", p[0])),
                "country", Json.map("iso_code", p[2]),
                "location", Json.map("latitude", p[3], "longitude", p[4], "accuracy_radius", 20));
    }

    private static Map<String, Object> place(Object[] p) {
        return Json.map("name", p[0], "lat", p[3], "lon", p[4], "country", p[2], "state", ((String) p[1]).isEmpty() ? null : p[1]);
    }

    static List<Object> direct(String q, int limit) {
        // Only the text before the first comma is matched, as a prefix of a place name, so the
        // state and country codes that the live geocoder uses in the query are ignored.
        String name = q.split(",")[0].trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Object[] p : PLACES)
            if (out.size() < limit && !name.isEmpty() && ((String) p[0]).toLowerCase(Locale.ROOT).startsWith(name)) out.add(place(p));
        return out;
    }

    private static Object[] nearest(double lat, double lon) {
        Object[] best = PLACES[0];
        double bestD = Double.MAX_VALUE;
        for (Object[] p : PLACES) {
            double d = Math.pow((Double) p[3] - lat, 2) + Math.pow((Double) p[4] - lon, 2);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    static List<Object> reverse(double lat, double lon, int limit) {
        List<Object> out = new ArrayList<>();
        if (limit > 0) out.add(place(nearest(lat, lon)));
        return out;
    }

    private static double temp(double celsius, String units) {
        double t = "metric".equals(units) ? celsius : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return Math.round(t * 100) / 100.0;
    }

    private static List<Object> condition(int id) {
        for (String[] c : CONDITIONS)
            if (c[0].equals(String.valueOf(id)) || (c[0].length() == 1 && id / 100 == c[0].charAt(0) - '0'))
                return List.of(Json.map("id", id, "main", c[1], "description", c[2], "icon", c[3]));
        return List.of(Json.map("id", id));
    }

    private static Map<String, Object> main(double c, String units) {
        // Pressure and humidity are fixed here, while the live service reports measured values.
        return Json.map("temp", temp(c, units), "feels_like", temp(c - 2, units), "temp_min", temp(c - 1, units),
                "temp_max", temp(c + 1, units), "pressure", 1013, "humidity", 70);
    }

    static Map<String, Object> current(double lat, double lon, String units) {
        Object[] p = nearest(lat, lon);
        double c = (Double) p[5];
        double wind = "imperial".equals(units) ? 8.1 : 3.6;
        return Json.map("coord", Json.map("lat", p[3], "lon", p[4]), "weather", condition((Integer) p[6]),
                "main", main(c, units), "wind", Json.map("speed", wind, "deg", 220),
                "dt", System.currentTimeMillis() / 1000, "name", p[0], "cod", 200);
    }

    /** Forty 3-hour steps from the current step: a day cycle around the place's temperature, its condition by day. */
    static Map<String, Object> forecast(double lat, double lon, String units) {
        Object[] p = nearest(lat, lon);
        long start = System.currentTimeMillis() / 1000 / 10800 * 10800;
        List<Object> list = new ArrayList<>();
        for (int k = 0; k < 40; k++) {
            long dt = start + k * 10800L;
            double hour = (dt % 86400) / 3600.0;
            double c = (Double) p[5] + 4 * Math.sin((hour - 9) / 24 * 2 * Math.PI);
            int id = (dt / 86400) % 3 == 0 ? 801 : (Integer) p[6];
            list.add(Json.map("dt", dt, "main", main(c, units), "weather", condition(id),
                    "dt_txt", DT_TXT.format(java.time.Instant.ofEpochSecond(dt))));
        }
        return Json.map("cod", "200", "cnt", list.size(), "list", list,
                "city", Json.map("name", p[0], "country", p[2], "coord", Json.map("lat", p[3], "lon", p[4])));
    }
}

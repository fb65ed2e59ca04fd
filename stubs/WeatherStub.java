// Stand-in for the weather services Weather.java calls — Open-Meteo's geocoding
// (geocoding-api.open-meteo.com/v1/search), forecast (api.open-meteo.com/v1/forecast) and air quality
// (air-quality-api.open-meteo.com/v1/air-quality), and wttr.in's j1 format — written from that caller, not from
// the real services. Every answer is computed from climate.csv: the city nearest to the coordinates, its monthly
// normals interpolated to the date, a day-to-day swing and wet-or-dry draw seeded by city and date (so the same
// place and day always get the same weather), the sun's height and day length from latitude and date, and a
// diurnal temperature curve from sunrise to the afternoon peak.

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.nio.file.Path;

/**
 * Serves Open-Meteo- and wttr.in-shaped JSON from a fixed list of cities. Each endpoint snaps the
 * request to the nearest listed city, builds that city's Day records for the dates it needs and
 * shapes one reply from them, so far-off coordinates still get a listed city's weather rather than
 * a point forecast. Replies carry only the few fields computed here, without the units blocks,
 * elevation or country and region data that the public services add.
 */
final class WeatherStub {

    record City(int id, String name, String alias, double lat, double lon, int utc,
                double[] hi, double[] lo, double[] wet, double wind, double pm25) {}

    /** One day at one city; every answer reads these. sunrise and sunset are local hours. */
    record Day(LocalDate date, double hi, double lo, boolean wet, int code, int pop, double uv,
               double sunrise, double sunset, double wetFrac, double wind, double pm25, long seed) {}

    private static final double PEAK = 14.5;   // local hour of the day's highest temperature
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    private final List<City> cities = new ArrayList<>();

    WeatherStub(Path csv) throws Exception {
        for (String[] r : Stubs.csv(csv)) {
            double[] v = Arrays.stream(r, 5, 43).mapToDouble(Double::parseDouble).toArray();
            cities.add(new City(cities.size() + 1, r[0], r[1], Double.parseDouble(r[2]), Double.parseDouble(r[3]),
                    Integer.parseInt(r[4]), Arrays.copyOfRange(v, 0, 12), Arrays.copyOfRange(v, 12, 24),
                    Arrays.copyOfRange(v, 24, 36), v[36], v[37]));
        }
    }

    // ───── endpoints ─────

    Stubs.Reply geocode(Stubs.Req q) {
        if (!q.path().equals("/v1/search")) return new Stubs.Reply(404, "{}");
        String name = q.query().getOrDefault("name", "").trim();
        int count = (int) Stubs.num(q.query(), "count", 10);
        List<City> exact = new ArrayList<>(), prefix = new ArrayList<>();
        for (City c : cities) {
            if (name.isEmpty()) break;
            String n = name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
            if (c.name.equals(n) || c.alias.equalsIgnoreCase(n)) exact.add(c);
            else if (c.name.startsWith(n) || c.alias.toLowerCase().startsWith(n.toLowerCase())) prefix.add(c);
        }
        exact.addAll(prefix);
        Map<String, Object> out = Stubs.obj("generationtime_ms", 0.1);
        if (exact.isEmpty()) return Stubs.ok(out);   // no "results" when nothing matches
        List<Object> res = new ArrayList<>();
        for (City c : exact.subList(0, Math.min(Math.max(count, 1), exact.size())))
            res.add(Stubs.obj("id", c.id, "name", c.name, "latitude", c.lat, "longitude", c.lon, "timezone", zone(c)));
        out.put("results", res);
        return Stubs.ok(out);
    }

    Stubs.Reply forecast(Stubs.Req q) {
        if (!q.path().equals("/v1/forecast")) return new Stubs.Reply(404, "{}");
        Map<String, String> a = q.query();
        City c = nearest(a);
        if (c == null) return bad("latitude and longitude are required");
        // Any timezone parameter is ignored and the city's local offset is always used, whereas
        // Open-Meteo defaults to GMT and otherwise uses the zone that was asked for.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(c.utc));
        int days = (int) Math.max(1, Math.min(16, Stubs.num(a, "forecast_days", 7)));
        // The requested coordinates are echoed back, whereas Open-Meteo returns those of the grid
        // cell it used, which usually differ slightly.
        Map<String, Object> out = Stubs.obj("latitude", Stubs.num(a, "latitude", 0), "longitude", Stubs.num(a, "longitude", 0),
                "timezone", zone(c), "utc_offset_seconds", c.utc * 3600);
        try {
            if (a.containsKey("current")) out.put("current", pick(current(c, now), a.get("current")));
            Map<String, List<Object>> hourly = new LinkedHashMap<>(), daily = new LinkedHashMap<>();
            for (int i = 0; i < days; i++) {
                LocalDate d = now.toLocalDate().plusDays(i);
                Day prev = day(c, d.minusDays(1)), today = day(c, d), next = day(c, d.plusDays(1));
                for (int h = 0; h < 24; h++) add(hourly, hour(prev, today, next, h, d.atTime(h, 0).format(HM)));
                add(daily, Stubs.obj("time", d.toString(), "weather_code", today.code, "temperature_2m_max", r1(today.hi),
                        "temperature_2m_min", r1(today.lo), "precipitation_probability_max", today.pop, "uv_index_max", today.uv,
                        "sunrise", d.atTime(0, 0).plusMinutes(Math.round(today.sunrise * 60)).format(HM),
                        "sunset", d.atTime(0, 0).plusMinutes(Math.round(today.sunset * 60)).format(HM)));
            }
            if (a.containsKey("hourly")) out.put("hourly", pick(hourly, a.get("hourly")));
            if (a.containsKey("daily")) out.put("daily", pick(daily, a.get("daily")));
        } catch (IllegalArgumentException e) {
            return bad(e.getMessage());
        }
        return Stubs.ok(out);
    }

    Stubs.Reply air(Stubs.Req q) {
        if (!q.path().equals("/v1/air-quality")) return new Stubs.Reply(404, "{}");
        City c = nearest(q.query());
        if (c == null) return bad("latitude and longitude are required");
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(c.utc));
        Day d = day(c, now.toLocalDate());
        Map<String, Object> all = Stubs.obj("time", now.withMinute(0).format(HM), "interval", 3600,
                "pm2_5", r1(d.pm25), "us_aqi", aqi(d.pm25));
        Map<String, Object> out = Stubs.obj("latitude", Stubs.num(q.query(), "latitude", 0),
                "longitude", Stubs.num(q.query(), "longitude", 0));
        try {
            // Only the current block is served, so an hourly request, which Open-Meteo's air
            // quality API answers, gets no hourly data here.
            if (q.query().containsKey("current")) out.put("current", pick(all, q.query().get("current")));
        } catch (IllegalArgumentException e) {
            return bad(e.getMessage());
        }
        return Stubs.ok(out);
    }

    /** wttr.in/&lt;lat&gt;,&lt;lon&gt;?format=j1: the current hour and three days of 3-hourly steps. */
    Stubs.Reply wttr(Stubs.Req q) {
        String[] ll = q.path().substring(1).split(",");
        if (ll.length != 2 || !"j1".equals(q.query().get("format"))) return new Stubs.Reply(404, "{}");
        City c;
        try { c = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])); }
        catch (NumberFormatException e) { return new Stubs.Reply(404, "{}"); }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(c.utc));
        Map<String, Object> cur = current(c, now);
        int code = (int) cur.get("weather_code");
        // Values here are JSON numbers, while wttr.in's j1 format gives every value, temperatures
        // and times included, as a string.
        Map<String, Object> cc = Stubs.obj("temp_C", Math.round((double) cur.get("temperature_2m")),
                "FeelsLikeC", Math.round((double) cur.get("apparent_temperature")),
                "humidity", cur.get("relative_humidity_2m"), "windspeedKmph", Math.round((double) cur.get("wind_speed_10m")),
                "weatherCode", wwo(code), "weatherDesc", List.of(Stubs.obj("value", desc(code))),
                "observation_time", now.format(DateTimeFormatter.ofPattern("hh:mm a")));
        List<Object> ww = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            LocalDate d = now.toLocalDate().plusDays(i);
            Day prev = day(c, d.minusDays(1)), today = day(c, d), next = day(c, d.plusDays(1));
            List<Object> hh = new ArrayList<>();
            for (int h = 0; h < 24; h += 3) {
                Map<String, Object> x = hour(prev, today, next, h, "");
                hh.add(Stubs.obj("time", h * 100, "tempC", Math.round((double) x.get("temperature_2m")),
                        "weatherCode", wwo((int) x.get("weather_code")), "chanceofrain", x.get("precipitation_probability")));
            }
            DateTimeFormatter ap = DateTimeFormatter.ofPattern("hh:mm a");
            ww.add(Stubs.obj("date", d.toString(), "maxtempC", Math.round(today.hi), "mintempC", Math.round(today.lo),
                    "astronomy", List.of(Stubs.obj(
                            "sunrise", d.atTime(0, 0).plusMinutes(Math.round(today.sunrise * 60)).format(ap),
                            "sunset", d.atTime(0, 0).plusMinutes(Math.round(today.sunset * 60)).format(ap))),
                    "hourly", hh));
        }
        return Stubs.ok(Stubs.obj("current_condition", List.of(cc), "weather", ww));
    }

    // ───── the model ─────

    private City nearest(Map<String, String> a) {
        double la = Stubs.num(a, "latitude", Double.NaN), lo = Stubs.num(a, "longitude", Double.NaN);
        return Double.isNaN(la) || Double.isNaN(lo) ? null : nearest(la, lo);
    }

    private City nearest(double la, double lo) {
        City best = null;
        for (City c : cities) if (best == null || Stubs.km(la, lo, c.lat, c.lon) < Stubs.km(la, lo, best.lat, best.lon)) best = c;
        return best;
    }

    /** A monthly normal at a date: the twelve values sit mid-month and are joined linearly, December to January too. */
    private static double interp(double[] m, LocalDate d) {
        double p = d.getMonthValue() - 1 + (d.getDayOfMonth() - 15.5) / d.lengthOfMonth();
        int i = (int) Math.floor(p);
        double t = p - i, a = m[(i + 12) % 12], b = m[(i + 13) % 12];
        return a + (b - a) * t;
    }

    private Day day(City c, LocalDate d) {
        long seed = c.name.hashCode() * 1_000_003L + d.toEpochDay();
        SplittableRandom r = new SplittableRandom(seed);
        double wetFrac = Math.min(1, interp(c.wet, d) / d.lengthOfMonth());
        double swing = (r.nextDouble() - 0.5) * 6;
        boolean wet = r.nextDouble() < wetFrac;
        double u = r.nextDouble();
        double hi = interp(c.hi, d) + swing - (wet ? 2 : 0), lo = Math.min(interp(c.lo, d) + swing * 0.7, hi - 2);
        int code = wet ? (hi <= 1 ? 71 : hi >= 28 && u < 0.35 ? 95 : u < 0.3 ? 51 : 61)
                : (u < 0.3 ? 0 : u < 0.55 ? 1 : u < 0.8 ? 2 : 3);
        int pop = (int) Math.round(wet ? 55 + 40 * r.nextDouble() : wetFrac * 60 * r.nextDouble());
        // The sun: declination, the noon height and the half day length from the hour angle at the horizon.
        double decl = 23.44 * Math.sin(Math.toRadians(360.0 / 365 * (284 + d.getDayOfYear())));
        double cosH = -Math.tan(Math.toRadians(c.lat)) * Math.tan(Math.toRadians(decl));
        double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
        double noon = 12 + (c.utc * 15 - c.lon) / 15;
        double elev = 90 - Math.abs(c.lat - decl);
        double clear = wet ? 0.35 : new double[]{1, 0.9, 0.75, 0.5}[code];
        double uv = elev <= 0 ? 0 : r1(12.5 * Math.pow(Math.sin(Math.toRadians(elev)), 2.4) * clear);
        // Fine dust: higher in the local winter, lower on a rainy day.
        double season = 1 + 0.35 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.0) * Math.signum(c.lat);
        double pm = c.pm25 * season * (0.6 + 0.8 * r.nextDouble()) * (wet ? 0.6 : 1);
        double wind = c.wind * (0.6 + 0.8 * r.nextDouble());
        return new Day(d, hi, lo, wet, code, pop, uv, noon - half, noon + half, wetFrac, wind, pm, seed);
    }

    /** Temperature at local hour h: the night falls from yesterday's high to today's low at sunrise, rises on a sine to the peak, then falls toward tomorrow's low. */
    private static double temp(Day prev, Day d, Day next, double h) {
        if (h < d.sunrise) return prev.hi - (prev.hi - d.lo) * (h + 24 - PEAK) / (24 + d.sunrise - PEAK);
        if (h <= PEAK) return d.lo + (d.hi - d.lo) * Math.sin(Math.PI / 2 * (h - d.sunrise) / (PEAK - d.sunrise));
        return d.hi - (d.hi - next.lo) * (h - PEAK) / (24 + next.sunrise - PEAK);
    }

    private static Map<String, Object> hour(Day prev, Day d, Day next, double h, String time) {
        double t = temp(prev, d, next, h);
        double warm = d.hi > d.lo ? Math.max(0, Math.min(1, (t - d.lo) / (d.hi - d.lo))) : 0.5;
        // Relative humidity: wetter months and rainy days damper, mornings damper than afternoons.
        int rh = (int) Math.round(Math.max(10, Math.min(100, 40 + 35 * d.wetFrac + (d.wet ? 20 : 0) + 20 * (1 - warm))));
        double wind = d.wind * (0.7 + 0.6 * warm);
        boolean rainNow = d.wet && new SplittableRandom(d.seed * 31 + (long) h).nextDouble() < 0.6;
        int code = d.wet && !rainNow ? 3 : d.code;
        // Apparent temperature (Steadman): vapour pressure from humidity, wind in m/s.
        double e = rh / 100.0 * 6.105 * Math.exp(17.27 * t / (237.7 + t));
        double feels = t + 0.33 * e - 0.70 * wind / 3.6 - 4.0;
        return Stubs.obj("time", time, "temperature_2m", r1(t), "relative_humidity_2m", rh, "apparent_temperature", r1(feels),
                "is_day", h >= d.sunrise && h < d.sunset ? 1 : 0, "weather_code", code,
                "precipitation_probability", rainNow || !d.wet ? d.pop : d.pop / 3, "wind_speed_10m", r1(wind));
    }

    private Map<String, Object> current(City c, OffsetDateTime now) {
        LocalDate d = now.toLocalDate();
        Map<String, Object> m = hour(day(c, d.minusDays(1)), day(c, d), day(c, d.plusDays(1)),
                now.getHour() + now.getMinute() / 60.0,
                now.withMinute(now.getMinute() / 15 * 15).format(HM));
        m.put("interval", 900);
        return m;
    }

    /** Only the variables asked for (comma-separated), with time; an unknown one is an error, as a real API's would be. */
    private static <V> Map<String, V> pick(Map<String, V> all, String asked) {
        // Only the variables this stub computes count as known, so a name the public API accepts,
        // such as precipitation, still gets a 400 here.
        Map<String, V> out = new LinkedHashMap<>();
        out.put("time", all.get("time"));
        if (all.containsKey("interval")) out.put("interval", all.get("interval"));
        for (String k : asked.split(",")) {
            if (!all.containsKey(k.trim())) throw new IllegalArgumentException("unknown variable " + k);
            out.put(k.trim(), all.get(k.trim()));
        }
        return out;
    }

    private static void add(Map<String, List<Object>> cols, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) cols.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
    }

    /** US AQI from PM2.5 (µg/m³) on the EPA breakpoints. */
    static int aqi(double pm) {
        double[][] bp = {{0, 12, 0, 50}, {12, 35.4, 50, 100}, {35.4, 55.4, 100, 150}, {55.4, 150.4, 150, 200},
                {150.4, 250.4, 200, 300}, {250.4, 500.4, 300, 500}};
        for (double[] b : bp) if (pm <= b[1]) return (int) Math.round(b[2] + (b[3] - b[2]) * (pm - b[0]) / (b[1] - b[0]));
        return 500;
    }

    /** wttr.in's condition code for a WMO code (the reverse of the app's own mapping). */
    private static int wwo(int wmo) {
        return switch (wmo) {
            case 0 -> 113; case 1, 2 -> 116; case 3 -> 119; case 45 -> 248; case 51 -> 263;
            case 71 -> 338; case 95 -> 200; default -> 296;
        };
    }

    private static String desc(int wmo) {
        return switch (wmo) {
            case 0 -> "晴"; case 1, 2 -> "多云"; case 3 -> "阴"; case 51 -> "小雨"; case 71 -> "雪"; case 95 -> "雷阵雨";
            default -> "雨";
        };
    }

    private static String zone(City c) { return "GMT" + (c.utc >= 0 ? "+" : "") + c.utc; }

    private static Stubs.Reply bad(String why) { return new Stubs.Reply(400, Stubs.json(Stubs.obj("error", true, "reason", why))); }

    private static double r1(double v) { return Math.round(v * 10) / 10.0; }
}

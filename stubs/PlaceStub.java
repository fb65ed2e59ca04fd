// Stand-in for the reverse geocoders Loc.java asks for a place name — Nominatim
// (nominatim.openstreetmap.org/reverse), Photon (photon.komoot.io/reverse), Overpass (overpass-api.de/api/interpreter,
// node["place"](around:…) queries) and BigDataCloud (api.bigdatacloud.net/data/reverse-geocode-client) — written
// from that caller, not from the real services. Every answer comes from gazetteer.csv, nearest entry first; beyond
// REACH_KM the services know no place there.

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaceStub {

    record Spot(double lat, double lon, String place, String name, String road, String house,
                String town, String district, String city, String province) {}

    static final double REACH_KM = 30;
    private static final Pattern AROUND = Pattern.compile("node\\[\"place\"]\\(around:([\\d.]+),([-\\d.]+),([-\\d.]+)\\)");
    private static final Pattern OUT = Pattern.compile("out(?: center)? (\\d+)");

    private final List<Spot> spots = new ArrayList<>();

    PlaceStub(Path csv) throws Exception {
        for (String[] r : Stubs.csv(csv))
            spots.add(new Spot(Double.parseDouble(r[0]), Double.parseDouble(r[1]), r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]));
    }

    /** Entries within km of the point, nearest first. */
    private List<Spot> near(double la, double lo, double km) {
        List<Spot> out = new ArrayList<>();
        for (Spot s : spots) if (Stubs.km(la, lo, s.lat, s.lon) <= km) out.add(s);
        out.sort(Comparator.comparingDouble(s -> Stubs.km(la, lo, s.lat, s.lon)));
        return out;
    }

    Stubs.Reply nominatim(Stubs.Req q) {
        if (!q.path().equals("/reverse")) return new Stubs.Reply(404, "{}");
        double la = Stubs.num(q.query(), "lat", Double.NaN), lo = Stubs.num(q.query(), "lon", Double.NaN);
        if (Double.isNaN(la) || Double.isNaN(lo)) return new Stubs.Reply(400, Stubs.json(Stubs.obj("error", "Need lat and lon")));
        List<Spot> n = near(la, lo, REACH_KM);
        if (n.isEmpty()) return Stubs.ok(Stubs.obj("error", "Unable to geocode"));
        Spot s = n.get(0);
        Map<String, Object> a = Stubs.obj();
        if (!s.name.isEmpty()) a.put(s.place, s.name);
        opt(a, "road", s.road);
        opt(a, "house_number", s.house);
        opt(a, a.containsKey("town") ? "municipality" : "town", s.town);
        opt(a, s.district.endsWith("区") ? "city_district" : "county", s.district);
        opt(a, "city", s.city);
        opt(a, "state", s.province);
        List<String> parts = new ArrayList<>();
        for (Object v : a.values()) parts.add(0, (String) v);
        return Stubs.ok(Stubs.obj("lat", s.lat, "lon", s.lon, "display_name", String.join(", ", parts), "address", a));
    }

    Stubs.Reply photon(Stubs.Req q) {
        if (!q.path().equals("/reverse")) return new Stubs.Reply(404, "{}");
        double la = Stubs.num(q.query(), "lat", Double.NaN), lo = Stubs.num(q.query(), "lon", Double.NaN);
        if (Double.isNaN(la) || Double.isNaN(lo)) return new Stubs.Reply(400, Stubs.json(Stubs.obj("message", "missing lat/lon")));
        List<Object> features = new ArrayList<>();
        List<Spot> n = near(la, lo, REACH_KM);
        for (Spot s : n.subList(0, Math.min(3, n.size()))) {
            Map<String, Object> p = Stubs.obj();
            // A named spot is a place feature; a spot without a name is an address with its street.
            if (!s.name.isEmpty()) { p.put("name", s.name); p.put("osm_key", "place"); p.put("osm_value", s.place); }
            else { opt(p, "street", s.road); opt(p, "housenumber", s.house); }
            opt(p, "district", s.town.isEmpty() ? s.district : s.town);
            opt(p, "county", s.district);
            opt(p, "city", s.city);
            opt(p, "state", s.province);
            features.add(Stubs.obj("type", "Feature",
                    "geometry", Stubs.obj("type", "Point", "coordinates", new double[]{s.lon, s.lat}), "properties", p));
        }
        return Stubs.ok(Stubs.obj("type", "FeatureCollection", "features", features));
    }

    /** The gazetteer holds points only, so the node["place"](around:…) clause is what finds anything. */
    Stubs.Reply overpass(Stubs.Req q) {
        if (!q.path().equals("/api/interpreter")) return new Stubs.Reply(404, "{}");
        String data = q.query().getOrDefault("data", q.form().getOrDefault("data", ""));
        Matcher m = AROUND.matcher(data), o = OUT.matcher(data);
        if (!m.find()) return new Stubs.Reply(400, "{\"remark\":\"the stand-in answers node[\\\"place\\\"](around:r,lat,lon) only\"}");
        int limit = o.find() ? Integer.parseInt(o.group(1)) : Integer.MAX_VALUE;
        List<Object> el = new ArrayList<>();
        for (Spot s : near(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(1)) / 1000)) {
            if (s.name.isEmpty() || el.size() >= limit) continue;
            el.add(Stubs.obj("type", "node", "id", spots.indexOf(s) + 1, "lat", s.lat, "lon", s.lon,
                    "tags", Stubs.obj("name", s.name, "place", s.place)));
        }
        return Stubs.ok(Stubs.obj("version", 0.6, "elements", el));
    }

    Stubs.Reply bigDataCloud(Stubs.Req q) {
        if (!q.path().equals("/data/reverse-geocode-client")) return new Stubs.Reply(404, "{}");
        double la = Stubs.num(q.query(), "latitude", Double.NaN), lo = Stubs.num(q.query(), "longitude", Double.NaN);
        if (Double.isNaN(la) || Double.isNaN(lo)) return new Stubs.Reply(400, Stubs.json(Stubs.obj("description", "bad coordinates")));
        List<Spot> n = near(la, lo, REACH_KM);
        Spot s = n.isEmpty() ? null : n.get(0);
        return Stubs.ok(Stubs.obj("latitude", la, "longitude", lo,
                "locality", s == null ? "" : s.town.isEmpty() ? s.district : s.town,
                "city", s == null ? "" : s.city, "principalSubdivision", s == null ? "" : s.province));
    }

    private static void opt(Map<String, Object> m, String k, String v) { if (!v.isEmpty()) m.put(k, v); }
}

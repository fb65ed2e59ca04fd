/*
 * Gets the device position and turns it into Chinese place names at several levels of detail.
 * Coordinates come from the last known fixes of every provider or from a short burst of live
 * updates; both paths score candidate fixes with pick, which trades accuracy against age. A
 * position is reverse-geocoded by five sources on worker threads at once, and put sorts each name
 * into a slot by its suffix. The richest result becomes the base and the others fill its empty
 * slots. geoPlaceCached reuses the stored result through Prefs until the device moves 0.35 km or a
 * time limit passes.
 */
package com.ralledor.pet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定位与地点逆解析：
 * - 取缓存坐标 / 实时刷新坐标，按精度与时效择优。
 * - 一次发起 5 个源（系统 Geocoder / Nominatim / Photon / Overpass / BigDataCloud）并行逆解析，
 *   按"最细"择优合并。
 * - 逆解析结果按距离 / 时间判定是否复用本地缓存。
 */
public final class Loc {

    private Loc() {}

    // ---------- 权限 ----------
    public static boolean permitted(Context c) {
        // True when either fine or coarse location is granted; a null context or any exception
        // from the check counts as not granted.
        if (c == null) return false;
        try {
            return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }

    /** 是否给了 ACCESS_FINE_LOCATION（精确到门牌的前提） */
    public static boolean finePermitted(Context c) {
        // Checks fine location alone; coarse permission does not satisfy it.
        if (c == null) return false;
        try {
            return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }

    // ---------- 一体化坐标 ----------
    public static class Fix {
        /**
         * Zero coordinates mean unset: valid() rejects a latitude or longitude within 0.0001 of
         * zero, as well as anything outside ±90 / ±180. An accuracy of -1 means the fix carried no
         * accuracy.
         */
        public double lat, lon;
        public float acc = -1f;
        public long time = 0;
        public String prov = "";
        public boolean valid() {
            return Math.abs(lat) > 0.0001 && Math.abs(lon) > 0.0001 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
        }
        /**
         * Measured against the wall clock, so a fix stamped in the future gives a negative age.
         */
        public int ageSec() { return (int) ((System.currentTimeMillis() - time) / 1000); }
        public String accText() {
            if (acc <= 0)    return "精度未知";
            if (acc < 30)    return "±" + Math.round(acc) + " 米（很准）";
            if (acc < 100)   return "±" + Math.round(acc) + " 米";
            // Rounds to tens of metres: an accuracy of 456 gives round(45.6) = 46, shown as ±460
            // 米.
            if (acc < 1000)  return "±" + (Math.round(acc / 10) * 10) + " 米（大致位置）";
            // Shows kilometres with one decimal: an accuracy of 2345 gives round(23.45) = 23,
            // divided by 10f, so ±2.3 公里.
            if (acc < 10000) return "±" + (Math.round(acc / 100) / 10f) + " 公里（城市级）";
            return "城市级";
        }
        public String provName() {
            if (prov == null) return "未知来源";
            if ("gps".equals(prov))     return "卫星 GPS";
            if ("network".equals(prov)) return "网络 / Wi-Fi";
            if ("fused".equals(prov))   return "系统融合定位";
            if ("passive".equals(prov))  return "系统缓存（别的应用留下的）";
            return prov;
        }
    }

    /**
     * Cached fixes older than 20 minutes, or worse than 800 m, are reason to ask for a fresh one.
     */
    private static final long MAX_CACHED_AGE = 20L * 60L * 1000L;
    private static final float GOOD_ACC      = 800f;

    // ---------- 立即返回：取最佳缓存 ----------
    public static Fix cached(Context c) {
        // Asks for the last known location of every provider and returns the one pick scores best,
        // without waiting for any new fix.
        if (!permitted(c)) return null;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        List<Fix> pool = new ArrayList<>();
        List<String> pros = new ArrayList<>();
        try { pros.addAll(lm.getAllProviders()); } catch (Throwable ignored) {}
        // The fused provider is queried even when getAllProviders does not list it; a provider
        // that throws or has no fix is skipped.
        if (!pros.contains(FUSED)) pros.add(FUSED);
        if (pros.isEmpty()) pros.add(LocationManager.NETWORK_PROVIDER);
        for (String p : pros) {
            if (p == null) continue;
            Location x;
            try { x = lm.getLastKnownLocation(p); } catch (Throwable t) { continue; }
            if (x == null) continue;
            pool.add(toFix(x));
        }
        return pool.isEmpty() ? null : pick(pool);
    }

    /**
     * Returns true for a missing or invalid fix, one older than 1200 seconds, or one worse than
     * 800 m. An unknown accuracy of -1 does not count as worse than 800 m.
     */
    public static boolean needFresh(Fix f) {
        if (f == null || !f.valid()) return true;
        if (f.ageSec() > MAX_CACHED_AGE / 1000) return true;
        return f.acc > GOOD_ACC;
    }

    /**
     * Receives the chosen fix, or null when there is no permission and no usable fix.
     */
    public interface Callback { void onDone(Fix f); }

    /**
     * Listens to every enabled provider except passive for up to timeoutMs, then reports the best
     * of the live fixes and the cached seed. The callback runs on the main looper, except when no
     * provider can be asked: then it runs at once on the calling thread.
     */
    public static void fresh(Context c, int timeoutMs, Callback cb) {
        if (!permitted(c)) { post(() -> { if (cb != null) cb.onDone(null); }); return; }
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { post(() -> { if (cb != null) cb.onDone(null); }); return; }

        // The cached fix enters the pool as well, so a live fix has to beat it on score. The pool
        // is locked because the listener and the finishing step both touch it.
        List<Fix> pool = new ArrayList<>();
        Fix seed = cached(c);
        if (seed != null) pool.add(seed);
        List<String> pros = new ArrayList<>();
        try {
            for (String p : lm.getAllProviders()) {
                if (p == null || LocationManager.PASSIVE_PROVIDER.equals(p)) continue;
                try { if (lm.isProviderEnabled(p)) pros.add(p); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        if (!pros.contains(FUSED)) {
            try { if (lm.isProviderEnabled(FUSED)) pros.add(FUSED); } catch (Throwable ignored) {}
        }
        if (pros.isEmpty()) { if (cb != null) cb.onDone(seed); return; }

        Handler h = new Handler(Looper.getMainLooper());
        // One-element arrays let the anonymous listener and runnable share mutable flags. done
        // stops a second run of fin, either the early one or the deadline one, from calling back
        // twice.
        final boolean[] done = {false};
        final boolean[] early = {false};
        final Runnable[] fin = new Runnable[1];
        LocationListener lis = new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                if (l == null) return;
                Fix f = toFix(l);
                if (!f.valid()) return;
                synchronized (pool) { pool.add(f); }
                // A fix of 25 m or better ends the wait early. The first such fix opens a 1.2 s
                // window, and the hard deadline stays in place alongside it.
                if (f.acc > 0 && f.acc <= 25) {
                    // The null check covers a fix that arrives before fin is assigned further
                    // down; such a fix is still pooled but does not start the early window.
                    if (fin[0] != null && !early[0]) { early[0] = true; h.postDelayed(fin[0], 1200); }
                }
            }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };
        int asked = 0;
        for (String p : pros) {
            // A zero interval and zero distance ask for every update; callbacks arrive on the main
            // looper.
            try { lm.requestLocationUpdates(p, 0L, 0f, lis, Looper.getMainLooper()); asked++; }
            catch (SecurityException | IllegalArgumentException ignored) {}
        }
        if (asked == 0) { if (cb != null) cb.onDone(seed); return; }

        fin[0] = new Runnable() { @Override public void run() {
            if (done[0]) return;
            done[0] = true;
            // Listening stops before picking, so no fix can join the pool after the choice is
            // made.
            try { lm.removeUpdates(lis); } catch (Throwable ignored) {}
            Fix best;
            synchronized (pool) { best = pick(pool); }
            // pick returns null when no pooled fix is valid; the seed is then passed back, which
            // may itself be null.
            if (cb != null) cb.onDone(best != null ? best : seed);
        }};
        h.postDelayed(fin[0], timeoutMs);
    }

    private static final String FUSED = "fused";

    /**
     * Lower score wins: score = accuracy in metres (5000 when unknown) + 40 × age in minutes, with
     * age clamped to 0–120. A 20 m fix 10 minutes old scores 20 + 400 = 420, so a fresh 300 m fix
     * beats it. Invalid entries are skipped, and an empty pool gives null.
     */
    private static Fix pick(List<Fix> pool) {
        Fix best = null;
        double bestScore = Double.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (Fix f : pool) {
            if (f == null || !f.valid()) continue;
            double acc = f.acc > 0 ? f.acc : 5000;
            double ageMin = Math.min(120, Math.max(0, (now - f.time) / 60000.0));
            double s = acc + ageMin * 40;
            if (s < bestScore) { bestScore = s; best = f; }
        }
        return best;
    }

    /**
     * A missing provider becomes an empty string. A time of zero or less is replaced by the
     * current time, so pick treats such a fix as brand new.
     */
    private static Fix toFix(Location l) {
        Fix f = new Fix();
        f.lat = l.getLatitude();
        f.lon = l.getLongitude();
        f.acc = l.hasAccuracy() ? l.getAccuracy() : -1f;
        f.time = l.getTime();
        f.prov = l.getProvider() == null ? "" : l.getProvider();
        if (f.time <= 0) f.time = System.currentTimeMillis();
        return f;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. A latitude step of 0.01°
     * gives about 1.11 km.
     */
    public static double km(double la1, double lo1, double la2, double lo2) {
        double R = 6371, dLat = Math.toRadians(la2 - la1), dLon = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Queues r on the main thread even when the caller is already there, so the callback always
     * runs after the caller returns.
     */
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    // ============================================================
    //   地理逆解析 · 5 源并行 · 整段合并 · 择优取细
    // ============================================================
    /** 一次逆解析结果。fine/town 是最该拿来说事的，level/admin/title 是兼容旧调用的快捷口径。 */
    public static class Place {
        /**
         * Each slot holds one simplified Chinese name that put or putRoad has chosen. Empty string
         * means unknown, and merge treats it as a slot it may fill.
         */
        public String fine = "";    // 最细：门牌 / 道路 / 小区 / 村 / 街道
        public String town = "";    // 镇 / 乡 / 街道办 / 区
        public String city = "";    // 市 / 地区
        public String prov = "";    // 省 / 自治区 / 直辖市特别行政区
        public String road = "";    // 道路（带门牌号）
        public String poi  = "";    // POI 名
        public String src  = "";    // 是哪几个源合并来的

        /**
         * A result with only a road or only a POI does not count as usable.
         */
        public boolean ok() {
            return hasText(fine) || hasText(town) || hasText(city) || hasText(prov);
        }
        /** 最该显示的标题（最细一级） */
        public String title() {
            if (hasText(fine)) return fine;
            if (hasText(town)) return town;
            if (hasText(city)) return city;
            if (hasText(prov)) return prov;
            return poi;
        }
        /** 行政级短串（"广东省 · 深圳市 · 龙华街道"） */
        public String admin() {
            // town appears here only when fine is set; otherwise admin stops at the city, and the
            // town is used alone only when province and city are both empty.
            StringBuilder b = new StringBuilder();
            addPart(b, prov);
            addPart(b, city);
            if (hasText(fine)) addPart(b, town);
            String r = b.toString();
            if (r.isEmpty() && hasText(town)) r = town;
            if (r.isEmpty() && hasText(fine)) r = fine;
            return r;
        }
        /** 最细可读地址（镇 / 街道 + 最细一级）。 */
        public String line() {
            StringBuilder b = new StringBuilder();
            // Town and fine are joined directly with no separator, because that is how Chinese
            // addresses read.
            if (hasText(town)) b.append(town);
            if (hasText(fine)) b.append(fine);
            if (b.length() == 0 && hasText(city)) b.append(city);
            if (b.length() == 0 && hasText(prov)) b.append(prov);
            String s = b.toString();
            if (s.isEmpty()) s = title();
            return s;
        }
        /** 完整展示（"广东省 · 深圳市 · 龙华街道 · 最细一级"） */
        public String full() {
            StringBuilder b = new StringBuilder();
            addPart(b, prov);
            addPart(b, city);
            addPart(b, town);
            String s = b.toString();
            // fine is appended without going through addPart, so it is kept even when its text
            // also appears in an earlier part.
            if (hasText(fine)) s = s.isEmpty() ? fine : s + " · " + fine;
            else if (s.isEmpty() && hasText(poi)) s = poi;
            if (s.isEmpty()) s = line();
            return s;
        }
        public String levelText() {
            // When fine is the same string as road, fine came from a road name, so the level is
            // street or house number. Any other fine name counts as a village or community.
            if (hasText(fine)) return hasText(road) && fine.equals(road) ? "街道 / 门牌级" : "村 / 社区级";
            if (hasText(town)) return "镇 / 街道级";
            if (hasText(poi))  return "附近地标级";
            if (hasText(city)) return "城市级";
            return "省级";
        }
    }

    /** 5 源并行多源合并：系统 / Nominatim / Photon / Overpass / BigDataCloud。整体预算 9 秒。 */
    public static Place geoPlace(Context c, double lat, double lon) {
        // Uses a total wait of 9000 ms for all sources.
        return geoPlace(c, lat, lon, 9000);
    }

    /** 同上 · 可指定整体超时（毫秒）。 */
    public static Place geoPlace(Context c, double lat, double lon, long budgetMs) {
        // Blocks the caller for up to budgetMs while five pool threads query the sources, so it
        // must not run on the main thread. Returns null when no source gives a usable place.
        final double la = lat, lo = lon;
        // Synchronized because the five jobs add to it at the same time; collect keeps only
        // results whose ok() is true.
        final List<Place> got = Collections.synchronizedList(new ArrayList<Place>());
        Runnable[] jobs = new Runnable[] {
            new Runnable() { @Override public void run() { collect(got, geocoderPlace(c, la, lo)); } },
            new Runnable() { @Override public void run() { collect(got, nominatimPlace(la, lo)); } },
            new Runnable() { @Override public void run() { collect(got, photonPlace(la, lo)); } },
            new Runnable() { @Override public void run() { collect(got, overpassPlace(la, lo)); } },
            new Runnable() { @Override public void run() { collect(got, bigdatacloudPlace(la, lo)); } }
        };
        ExecutorService ex = Executors.newFixedThreadPool(jobs.length);
        for (Runnable r : jobs) ex.execute(r);
        ex.shutdown();
        // When the budget runs out, shutdownNow interrupts the jobs still running. A job that
        // finishes afterwards still adds to got, but the copy made below is not affected.
        try { if (!ex.awaitTermination(budgetMs, TimeUnit.MILLISECONDS)) ex.shutdownNow(); }
        catch (InterruptedException e) { ex.shutdownNow(); }
        if (got.isEmpty()) return null;
        // 选信息量最大的作为骨架，再用其余补空位 — 多源互补
        List<Place> all = new ArrayList<>(got);
        // Sorts by rank from high to low. Ties keep the order the jobs happened to finish in, so
        // which equal-rank source becomes the base can change between runs.
        Collections.sort(all, new Comparator<Place>() {
            @Override public int compare(Place x, Place y) { return rank(y) - rank(x); }
        });
        // The base is changed in place by merge. Source labels are added only when their text is
        // not already in the list, which gives for example "OpenStreetMap + Photon".
        Place out = all.get(0);
        StringBuilder names = new StringBuilder(out.src);
        for (int i = 1; i < all.size(); i++) {
            merge(out, all.get(i));
            if (names.indexOf(all.get(i).src) < 0) names.append(" + ").append(all.get(i).src);
        }
        out.src = names.toString();
        return out;
    }

    private static void collect(List<Place> sink, Place p) { if (p != null && p.ok()) sink.add(p); }

    /** 信息量：fine > town > city > road > prov */
    private static int rank(Place p) {
        // Weights are fine 60, town 25, city 12, road 10 and province 6. A place with fine and
        // city scores 72 and outranks one with town, road, city and province, which scores 53.
        int r = 0;
        if (hasText(p.fine)) r += 60;
        if (hasText(p.town)) r += 25;
        if (hasText(p.road)) r += 10;
        if (hasText(p.city)) r += 12;
        if (hasText(p.prov)) r += 6;
        return r;
    }

    /** 兼容老调用 */
    public static String geoName(Context c, double lat, double lon) {
        // Returns null when nothing is found, so callers that need a non-null string must handle
        // that case.
        Place p = geoPlace(c, lat, lon);
        return p != null && p.ok() ? p.line() : null;
    }

    /** 立即拿最近一次成功的逆解析结果（不联网 / 不查 GPS）。
     *  没缓存返回 null。 */
    public static Place cachedPlace(Context c) {
        // A save time of zero or less means nothing has been stored. The POI is not stored, so it
        // is never restored here. An empty stored source shows as 本地缓存.
        Prefs p = new Prefs(c);
        if (p.placeAt() <= 0) return null;
        Place r = new Place();
        r.fine = p.placeFine();
        r.town = p.placeTown();
        r.city = p.placeCity();
        r.prov = p.placeProv();
        r.road = p.placeRoad();
        String s = p.placeSrc();
        r.src = s.isEmpty() ? "本地缓存" : s;
        return r.ok() ? r : null;
    }

    /** 命中即用 / 离开才查 · 同一处定位多次调用只查一次。
     *  阈值：精细地点（村/门牌）命中 6h 内且 0.35km 内 ; 行政级命中 30min 内且 0.35km 内。
     *  未命中时联网解析并写回本地缓存。 */
    public static Place geoPlaceCached(Context c, double lat, double lon) {
        Prefs p = new Prefs(c);
        long ago = System.currentTimeMillis() - p.placeAt();
        // Measured from the stored coordinates even when nothing is stored; the placeAt() > 0
        // check in hit keeps that case from counting as a hit.
        double moved = km(p.placeLat(), p.placeLon(), lat, lon);
        // 精细地点（村/街道/门牌）已命中 → 长缓存 6h；行政级命中 → 短缓存 30min
        boolean rich = !p.placeFine().isEmpty();
        long ttl = rich ? 6L * 3600L * 1000L : 30L * 60L * 1000L;
        // A hit also needs a stored city. A stored result with only a province, town or fine name
        // is always fetched again.
        boolean hit = p.placeAt() > 0 && !p.placeCity().isEmpty() && moved < 0.35 && ago < ttl;
        if (hit) {
            Place r = new Place();
            r.fine = p.placeFine();
            r.town = p.placeTown();
            r.city = p.placeCity();
            r.prov = p.placeProv();
            r.road = p.placeRoad();
            r.src = "本地缓存";
            return r;
        }
        // On a miss this blocks on the network for up to 9 s. Only usable results are saved, so a
        // failed lookup leaves the old cache as it was.
        Place r = geoPlace(c, lat, lon);
        if (r != null && r.ok()) {
            p.savePlace(r.fine, r.town, r.city, r.prov, r.road, lat, lon);
            // Source labels are written under their own key, apart from savePlace; cachedPlace
            // reads them back, while a cache hit here always shows 本地缓存.
            p.edit().putString("place_src", r.src == null ? "" : r.src).apply();
        }
        return r;
    }

    // ============================================================
    //   合并规则：每个空位填上，否则不动
    // ============================================================
    private static Place merge(Place a, Place b) {
        // Fills only the empty slots of a from b and never overwrites anything. a is changed in
        // place and returned.
        if (a == null) return b;
        if (b == null) return a;
        if (a.fine.isEmpty()) a.fine = b.fine;
        if (a.town.isEmpty()) a.town = b.town;
        if (a.city.isEmpty()) a.city = b.city;
        if (a.prov.isEmpty()) a.prov = b.prov;
        if (a.road.isEmpty()) a.road = b.road;
        if (a.poi.isEmpty())  a.poi  = b.poi;
        if (a.src.isEmpty())  a.src  = b.src;
        return a;
    }

    // ---------- 源 1：系统 Geocoder ----------
    private static Place geocoderPlace(Context c, double lat, double lon) {
        // Returns null when the platform has no geocoder, when the lookup throws, or when nothing
        // usable comes back. The lookup is blocking, which is why it runs on a pool thread.
        if (c == null || !Geocoder.isPresent()) return null;
        try {
            // Asks for Chinese names and up to five candidate addresses around the point.
            List<Address> list = new Geocoder(c, Locale.CHINA).getFromLocation(lat, lon, 5);
            if (list == null || list.isEmpty()) return null;
            Place p = new Place();
            p.src = "系统自带地名库";
            for (Address ad : list) {
                if (ad == null) continue;
                put(p, ad.getSubLocality());
                put(p, ad.getFeatureName());
                put(p, ad.getPremises());
                put(p, ad.getSubAdminArea());
                put(p, ad.getLocality());
                put(p, ad.getAdminArea());
                String rd = ad.getThoroughfare();   // 道路名
                String no = ad.getSubThoroughfare(); // 门牌号
                putRoad(p, rd, no);
                try {
                    // From each address line that contains Chinese, only the last segment of two
                    // or more Chinese characters is kept, after splitting on commas, enumeration
                    // marks, semicolons and whitespace.
                    for (int k = 0; k <= ad.getMaxAddressLineIndex(); k++) {
                        String ln = ad.getAddressLine(k);
                        if (!isPresent(ln) || !hasCJK(ln)) continue;
                        String[] seg = ln.split("[,，、;；\\s]+");
                        for (int i = seg.length - 1; i >= 0; i--) {
                            String s = seg[i].trim();
                            if (hasCJK(s) && s.length() >= 2) { put(p, s); break; }
                        }
                    }
                } catch (Exception ignored) {}
                // Stops reading further addresses once fine, town and city are all filled, because
                // later ones can only fill empty slots.
                if (hasText(p.fine) && hasText(p.town) && hasText(p.city)) break;
            }
            return p.ok() ? p : null;
        } catch (Exception e) { return null; }
    }

    // ---------- 源 2：Nominatim（OSM 地址：到村/小区/门牌号） ----------
    private static Place nominatimPlace(double lat, double lon) {
        // Because put fills only empty slots, the order of these keys sets priority. The smallest
        // units, hamlet and village, are offered first, so they win the fine slot over suburb or
        // town.
        try {
            String url = "https://nominatim.openstreetmap.org/reverse"
                    + "?format=jsonv2&zoom=18&addressdetails=1&accept-language=zh-CN"
                    + "&lat=" + lat + "&lon=" + lon;
            // Each request waits at most 6000 ms to connect and 6000 ms to read; a non-200 reply
            // or failure gives null.
            String raw = httpGet(url, "NovaPet/5.17 (lulu-desktop-pet)", 6000);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            JSONObject ad = o.optJSONObject("address");
            if (ad == null) return null;
            Place p = new Place();
            p.src = "OpenStreetMap";
            // 最细位（OSM 才有）
            put(p, ad.optString("hamlet", ""));
            put(p, ad.optString("village", ""));
            put(p, ad.optString("neighbourhood", ""));
            put(p, ad.optString("suburb", ""));
            put(p, ad.optString("quarter", ""));
            put(p, ad.optString("residential", ""));
            put(p, ad.optString("city_district", ""));
            put(p, ad.optString("town", ""));
            put(p, ad.optString("municipality", ""));
            put(p, ad.optString("county", ""));
            put(p, ad.optString("city", ""));
            put(p, ad.optString("state_district", ""));
            put(p, ad.optString("province", ""));
            put(p, ad.optString("region", ""));
            put(p, ad.optString("state", ""));
            putRoad(p, ad.optString("road", ""), ad.optString("house_number", ""));
            // 没细位但有道路：把道路当细位
            if (p.fine.isEmpty() && isPresent(p.road)) p.fine = p.road;
            return p.ok() ? p : null;
        } catch (Exception e) { return null; }
    }

    // ---------- 源 3：Photon（OSM 逆解析器，到门牌/道路） ----------
    private static Place photonPlace(double lat, double lon) {
        // Reads at most the first three features, with administrative names, street and number,
        // and the feature's own name from each.
        try {
            String url = "https://photon.komoot.io/reverse?lang=default&lat=" + lat + "&lon=" + lon;
            String raw = httpGet(url, "NovaPet/5.17 (lulu-desktop-pet)", 6000);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            JSONArray feat = o.optJSONArray("features");
            if (feat == null || feat.length() == 0) return null;
            Place p = new Place();
            p.src = "Photon";
            for (int i = 0; i < feat.length() && i < 3; i++) {
                JSONObject f = feat.optJSONObject(i);
                if (f == null) continue;
                JSONObject pr = f.optJSONObject("properties");
                if (pr == null) continue;
                // 行政级
                put(p, pr.optString("district", ""));
                put(p, pr.optString("city", ""));
                put(p, pr.optString("county", ""));
                put(p, pr.optString("state", ""));
                // 细位：street + housenumber + name
                String road = pr.optString("street", "");
                String no   = pr.optString("housenumber", "");
                putRoad(p, road, no);
                String key = pr.optString("osm_key", "");
                pr.optString("osm_value", "");
                String nm  = pr.optString("name", "");
                // osm_key=place 的名称按地名分流，其余记为 POI
                if (isPresent(nm) && hasCJK(nm) && nm.length() >= 2) {
                    if ("place".equals(key)) {
                        put(p, nm);
                    } else if (p.poi.isEmpty()) {
                        p.poi = toSimp(nm);
                    }
                }
                // 三级都拿到了就停
                if (hasText(p.fine) && hasText(p.town) && hasText(p.city)) break;
            }
            // 有道路但没细位：把道路当细位
            if (p.fine.isEmpty() && isPresent(p.road)) p.fine = p.road;
            return p.ok() ? p : null;
        } catch (Exception e) { return null; }
    }

    // ---------- 源 4：Overpass（附近村/小区/社区级原始地名，繁→简） ----------
    private static Place overpassPlace(double lat, double lon) {
        // Looks for raw place names nearby, in a query capped at 6 s and 15 results. Points come
        // from within 1200 m and areas from within 2500 m, and areas are given by their centre.
        try {
            // 1200m 内的 place 节点、2500m 内的 place 区域
            String q = "[out:json][timeout:6];(node[\"place\"](around:1200," + lat + "," + lon
                + ");way[\"place\"](around:2500," + lat + "," + lon + "););out center 15;";
            // The query text contains brackets, quotes and semicolons, so it must be URL-encoded
            // to reach the server intact.
            String url = "https://overpass-api.de/api/interpreter?data=" + URLEncoder.encode(q, "UTF-8");
            String raw = httpGet(url, "NovaPet/5.17 (lulu-desktop-pet)", 6000);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            JSONArray el = o.optJSONArray("elements");
            if (el == null || el.length() == 0) return null;
            // 选离点最近的（且优先 village/hamlet 这种"村级"）
            double bestScore = Double.POSITIVE_INFINITY;
            String bestName = null;
            for (int i = 0; i < el.length(); i++) {
                JSONObject e = el.optJSONObject(i);
                if (e == null) continue;
                JSONObject tg = e.optJSONObject("tags");
                if (tg == null) continue;
                String nm = tg.optString("name", "");
                String nameSimp = toSimp(nm);
                // The name is converted before the Chinese and length check, so a
                // traditional-character name is kept and compared in simplified form.
                if (!hasCJK(nameSimp) || nameSimp.length() < 2) continue;
                // 距离：lat/lon 优先；way 用 center
                double ela = e.optDouble("lat", 0), elo = e.optDouble("lon", 0);
                if (ela == 0 || elo == 0) {
                    JSONObject ct = e.optJSONObject("center");
                    if (ct != null) {
                        ela = ct.optDouble("lat", 0);
                        elo = ct.optDouble("lon", 0);
                    }
                }
                // An element whose coordinates are zero or missing is treated as 1.2 km away.
                double dd = (ela != 0 && elo != 0) ? km(lat, lon, ela, elo) : 1.2;
                // 排序：距 + 优先级
                String kind = tg.optString("place", "");
                // Any kind other than village, hamlet, suburb, neighbourhood or quarter gets 800
                // km added, so a village 0.9 km away (score 0.9) beats a town node 0.1 km away
                // (score 800.1).
                double score = dd + ("village".equals(kind) || "hamlet".equals(kind) || "suburb".equals(kind) || "neighbourhood".equals(kind) || "quarter".equals(kind) ? 0 : 800);
                if (score < bestScore) { bestScore = score; bestName = nameSimp; }
            }
            if (bestName == null) return null;
            Place p = new Place();
            p.src = "OSM 原始村名";
            // The single chosen name goes through put, so its suffix decides which slot it fills.
            put(p, bestName);
            return p.ok() ? p : null;
        } catch (Exception e) { return null; }
    }

    // ---------- 繁→简单字系统化转换 ----------
    private static final String SIMP = "\u533a\u53bf\u4e61\u9547\u5e7f\u9f99\u534e\u95e8\u5934\u4e07\u5b9d\u6e7e\u56ed\u5c9b\u573a\u5174\u697c\u53f7\u91cc\u5e99\u9a6c\u9c7c\u8f66\u94c1\u5b66";
    /**
     * Works as a one-to-one table with SIMP: the character at index i of TRAD is replaced by the
     * character at the same index of SIMP, so both strings must stay the same length and in the
     * same order.
     */
    private static final String TRAD = "\u5340\u7e23\u9109\u93ae\u5ee3\u9f8d\u83ef\u9580\u982d\u842c\u5bf6\u7063\u5712\u5cf6\u5834\u8208\u6a13\u865f\u88e1\u5edf\u99ac\u9b5a\u8eca\u9435\u5b78";
    /**
     * Characters not in the table pass through unchanged; null and empty strings are returned as
     * they are.
     */
    private static String toSimp(String s) {
        if (s == null || s.isEmpty()) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int at = TRAD.indexOf(ch);
            b.append(at >= 0 ? SIMP.charAt(at) : ch);
        }
        return b.toString();
    }

    // ---------- 源 5：BigDataCloud 无 key 免费地名（中文，兜底） ----------
    private static Place bigdatacloudPlace(double lat, double lon) {
        // Gives only locality, city and principal subdivision, so it can supply no more than town,
        // city and province level, plus whatever fine the locality name falls into.
        try {
            String url = "https://api.bigdatacloud.net/data/reverse-geocode-client"
                    + "?latitude=" + lat + "&longitude=" + lon + "&localityLanguage=zh";
            String raw = httpGet(url, "NovaPet/5.17", 6000);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            Place p = new Place();
            p.src = "BigDataCloud";
            put(p, o.optString("locality", ""));
            put(p, o.optString("city", ""));
            put(p, o.optString("principalSubdivision", ""));
            return p.ok() ? p : null;
        } catch (Exception e) { return null; }
    }

    // ---------- 字段分流 ----------
    private static void put(Place p, String v) {
        // Trims and simplifies the name, then drops names shorter than two characters, names with
        // no Chinese character, and names already in any slot. Each suffix rule fills its slot
        // only when that slot is empty, and the first rule that matches ends the method.
        if (v == null) return;
        v = v.trim();
        v = toSimp(v);
        if (v.length() < 2 || !hasCJK(v)) return;
        if (v.equals(p.fine) || v.equals(p.town) || v.equals(p.city) || v.equals(p.prov)) return;

        // 直辖市特别行政区 / 省 / 自治区 → prov
        if (v.endsWith("特别行政区")) { if (p.prov.isEmpty()) p.prov = v; return; }
        if (v.endsWith("省") || v.endsWith("自治区")) { if (p.prov.isEmpty()) p.prov = v; return; }
        // The four municipalities end in 市 but are filed as provinces. A later 区 name can then
        // take the city slot.
        if (v.equals("北京市") || v.equals("上海市") || v.equals("天津市") || v.equals("重庆市")) {
            if (p.prov.isEmpty()) p.prov = v; return;
        }
        // 村委会 / 居委会 / 办事处 → 去掉后缀作 town
        if (v.endsWith("村委会") || v.endsWith("居委会") || v.endsWith("办事处")) {
            // All three suffixes are three characters long, so the whole suffix is removed: 和平村委会
            // becomes 和平 in town.
            if (p.town.isEmpty()) p.town = v.length() > 3 ? v.substring(0, v.length() - 3) : v;
            return;
        }
        // Must come before the district rule because 社区 and 小区 end in 区; here they go to fine
        // instead.
        if (v.endsWith("村") || v.endsWith("寨") || v.endsWith("屯") || v.endsWith("社区")
                || v.endsWith("小区") || v.endsWith("花园") || v.endsWith("农场") || v.endsWith("组") || v.endsWith("队")) {
            // 具体生活场所 / 自然村 → fine（最细）
            if (p.fine.isEmpty()) p.fine = v;
            return;
        }
        if (v.endsWith("镇") || v.endsWith("乡") || v.endsWith("街道") || v.endsWith("苏木")) {
            // 行政镇 → town
            if (p.town.isEmpty()) p.town = v;
            return;
        }
        // 地区 also ends in 区, so it is caught here as a city before the district rule is reached.
        if (v.endsWith("自治州") || v.endsWith("自治县") || v.endsWith("地区") || v.endsWith("盟")
                || v.endsWith("市") || v.endsWith("县") || v.endsWith("旗")) {
            // 市 / 县 → city
            if (p.city.isEmpty()) p.city = v;
            else if (districtLike(p.city)) {
                // 已有"区"作 city → 这次的"市"作 city，原 city 降到 town
                if (p.town.isEmpty()) p.town = p.city;
                // The city slot goes to the larger unit: with city 龙华区 and a new 深圳市, city becomes
                // 深圳市 and 龙华区 moves to town if town is empty.
                p.city = v;
            }
            return;
        }
        // 区级 → city 优先，否则退到 town
        if (districtLike(v)) {
            // A district goes to city when that is free; otherwise it falls to town when town is
            // free and the name differs from the city.
            if (p.city.isEmpty()) p.city = v;
            else if (p.town.isEmpty() && !p.city.equals(v)) p.town = v;
            return;
        }
        // 兜底：放进 fine
        if (p.fine.isEmpty()) p.fine = v;
    }

    /**
     * Joins road, house number and 号: 人民路 with 12 gives 人民路12号. The road fills both road and fine
     * when they are empty, and levelText relies on the two matching to report street level.
     */
    private static void putRoad(Place p, String road, String num) {
        if (!isPresent(road)) return;
        String v = toSimp(road.trim());
        if (v.length() < 2 || !hasCJK(v)) return;
        String full = isPresent(num) ? v + num + "号" : v;
        if (p.road.isEmpty()) p.road = full;
        if (p.fine.isEmpty()) p.fine = full;
    }

    /**
     * Any name ending in 区 matches, so the longer suffixes add no extra matches.
     */
    private static boolean districtLike(String v) {
        return v.endsWith("区") || v.endsWith("特区") || v.endsWith("林区") || v.endsWith("新区");
    }

    /**
     * Skips a part whose text is already found anywhere in the builder, so the same name in
     * province and city is shown once.
     */
    private static void addPart(StringBuilder b, String s) {
        if (!hasText(s)) return;
        // 已包含同一段就不重复
        if (b.toString().contains(s)) return;
        if (b.length() > 0) b.append(" · ");
        b.append(s);
    }

    private static boolean hasText(String s) { return s != null && !s.trim().isEmpty(); }
    private static boolean isPresent(String s) { return hasText(s); }
    /**
     * Checks only the basic CJK Unified Ideographs block, U+4E00 to U+9FFF, so names made only of
     * extension-block characters are treated as having no Chinese.
     */
    private static boolean hasCJK(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 0x4e00 && ch <= 0x9fff) return true;
        }
        return false;
    }

    // ---------- 通用 HTTP GET ----------
    static String httpGet(String url, String ua) { return httpGet(url, ua, 8000); }
    /**
     * Only an HTTP 200 body is returned, decoded as UTF-8. Other status codes, timeouts and all
     * exceptions give null, and the connection is always closed in finally.
     */
    static String httpGet(String url, String ua, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", ua);
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }
}

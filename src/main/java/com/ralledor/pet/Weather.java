/*
 * Fetches current, hourly and three-day weather for either the device position or a manually
 * chosen city, turns it into display text, and persists it. The refresh entry points check Prefs
 * throttling first. load then decides whether to reuse a cached location fix or ask Loc for a
 * fresh one. fetchThenSave does the network work on a background thread: Open-Meteo first, wttr.in
 * when that fails, then a place lookup when names are missing. Results are stored in Prefs both as
 * card text and as Data JSON, and callbacks are posted to the main looper. The remaining helpers
 * derive life indices, change alerts and labels from WMO-style weather codes.
 */
package com.ralledor.pet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气模块：
 *  - 自动定位或手动指定城市
 *  - Open-Meteo 预报 + 空气；wttr.in 作为备用（逐小时 + 三天）
 *  - 定位有缓存时不重复定位
 */
public final class Weather {

    private Weather() {}

    /**
     * Mutable snapshot of one weather result. A value of -1 in humi, wind, pop, uv, pm25, aqi or
     * acc means "not known"; readers test for >= 0 or > 0 before showing it. The hourly arrays
     * hHour, hTemp, hCode and hPop must stay the same length, and so must the daily arrays dCode,
     * dMax, dMin and dPop, because toJson indexes them together.
     */
    public static class Data {
        public String  city = "";
        public String  fine = "";
        public String  town = "";
        public String  admin = "";
        public double  lat = 0, lon = 0;
        /**
         * Location accuracy copied from Prefs.locAcc in fetchThenSave; -1 until a fix is applied.
         */
        public float   acc = -1f;
        public String  prov = "";
        public long    at = 0;
        public double  temp = 0, feels = 0;
        public double  humi = -1, wind = -1;
        /**
         * -1 means no weather code; descOf returns an empty string for negative codes.
         */
        public int     code = -1;
        public boolean isDay = true;
        public int     pop = -1;
        public double  uv = -1;
        public String  sunrise = "", sunset = "";
        public double  pm25 = -1;
        public int     aqi = -1;
        public int[]    hHour = new int[0];
        public double[] hTemp = new double[0];
        public int[]    hCode = new int[0];
        public int[]    hPop  = new int[0];
        public int[]    dCode = new int[0];
        public double[] dMax  = new double[0];
        public double[] dMin  = new double[0];
        public int[]    dPop  = new int[0];
        public double  tMax = 0, tMin = 0;
        public String  card = "";
        public String  shortLine = "";
        /**
         * Set only by a successful fetch or a rebuilt cache; fromJson rejects any snapshot where
         * this is false.
         */
        public boolean ok = false;

        /**
         * Serialises every field under short keys, with the parallel arrays written as separate
         * JSON arrays. Any exception, for example a NaN double rejected by JSONObject.put, makes
         * it return an empty string instead of partial JSON.
         */
        public String toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("city", city).put("lat", lat).put("lon", lon).put("fine", fine)
                        .put("tw", town).put("adm", admin).put("acc", acc).put("prov", prov).put("at", at)
                        .put("t", temp).put("ft", feels).put("h", humi).put("w", wind)
                        .put("c", code).put("d", isDay ? 1 : 0)
                        .put("dmax", tMax).put("dmin", tMin).put("pop", pop)
                        .put("uv", uv).put("sr", sunrise).put("ss", sunset)
                        .put("pm", pm25).put("aqi", aqi)
                        .put("card", card).put("short", shortLine).put("ok", ok ? 1 : 0);
                // The four hourly arrays are created first and then filled through getJSONArray,
                // so all four always exist even when hHour is empty.
                o.put("hh", new JSONArray()).put("ht", new JSONArray()).put("hc", new JSONArray()).put("hp", new JSONArray());
                // Loops on hHour.length only; a shorter hTemp, hCode or hPop would throw and the
                // whole method would return "".
                for (int i = 0; i < hHour.length; i++) {
                    o.getJSONArray("hh").put(hHour[i]);
                    o.getJSONArray("ht").put(hTemp[i]);
                    o.getJSONArray("hc").put(hCode[i]);
                    o.getJSONArray("hp").put(hPop[i]);
                }
                o.put("dc", new JSONArray()).put("dx", new JSONArray()).put("dn", new JSONArray()).put("dp", new JSONArray());
                for (int i = 0; i < dCode.length; i++) {
                    o.getJSONArray("dc").put(dCode[i]);
                    o.getJSONArray("dx").put(dMax[i]);
                    o.getJSONArray("dn").put(dMin[i]);
                    o.getJSONArray("dp").put(dPop[i]);
                }
                return o.toString();
            } catch (Exception e) { return ""; }
        }

        /**
         * Reverse of toJson. Missing keys fall back to the same defaults the fields start with.
         * Feels-like, daily max and daily min fall back to the current temperature. Returns null
         * for empty input, unparsable JSON, or a snapshot whose ok flag is not 1.
         */
        public static Data fromJson(String s) {
            if (s == null || s.isEmpty()) return null;
            try {
                JSONObject o = new JSONObject(s);
                Data d = new Data();
                d.city = o.optString("city", "");
                d.fine = o.optString("fine", "");
                d.town = o.optString("tw", "");
                d.admin = o.optString("adm", "");
                d.lat = o.optDouble("lat", 0);
                d.lon = o.optDouble("lon", 0);
                d.acc = (float) o.optDouble("acc", -1);
                d.prov = o.optString("prov", "");
                d.at = o.optLong("at", 0);
                d.temp = o.optDouble("t", 0);
                d.feels = o.optDouble("ft", d.temp);
                d.humi = o.optDouble("h", -1);
                d.wind = o.optDouble("w", -1);
                d.code = o.optInt("c", -1);
                d.isDay = o.optInt("d", 1) == 1;
                d.tMax = o.optDouble("dmax", d.temp);
                d.tMin = o.optDouble("dmin", d.temp);
                d.pop = o.optInt("pop", -1);
                d.uv = o.optDouble("uv", -1);
                d.sunrise = o.optString("sr", "");
                d.sunset = o.optString("ss", "");
                d.pm25 = o.optDouble("pm", -1);
                d.aqi = o.optInt("aqi", -1);
                d.card = o.optString("card", "");
                d.shortLine = o.optString("short", "");
                d.ok = o.optInt("ok", 0) == 1;
                JSONArray hh = o.optJSONArray("hh");
                // The hh array decides the hourly length. Any missing companion array or element
                // becomes 0, so all four arrays end up with the same length n.
                if (hh != null && hh.length() > 0) {
                    int n = hh.length();
                    d.hHour = new int[n];
                    d.hTemp = new double[n];
                    d.hCode = new int[n];
                    d.hPop = new int[n];
                    JSONArray ht = o.optJSONArray("ht"), hc = o.optJSONArray("hc"), hp = o.optJSONArray("hp");
                    for (int i = 0; i < n; i++) {
                        d.hHour[i] = hh.optInt(i, 0);
                        d.hTemp[i] = ht != null ? ht.optDouble(i, 0) : 0;
                        d.hCode[i] = hc != null ? hc.optInt(i, 0) : 0;
                        d.hPop[i] = hp != null ? hp.optInt(i, 0) : 0;
                    }
                }
                JSONArray dcc = o.optJSONArray("dc");
                if (dcc != null && dcc.length() > 0) {
                    int n = dcc.length();
                    d.dCode = new int[n];
                    d.dMax = new double[n];
                    d.dMin = new double[n];
                    d.dPop = new int[n];
                    JSONArray dx = o.optJSONArray("dx"), dn = o.optJSONArray("dn"), dp = o.optJSONArray("dp");
                    for (int i = 0; i < n; i++) {
                        d.dCode[i] = dcc.optInt(i, 0);
                        d.dMax[i] = dx != null ? dx.optDouble(i, 0) : 0;
                        d.dMin[i] = dn != null ? dn.optDouble(i, 0) : 0;
                        d.dPop[i] = dp != null ? dp.optInt(i, 0) : 0;
                    }
                }
                // A parsed snapshot with ok = 0 is treated like no cache at all, so fromCache
                // falls back to the separate card fields.
                return d.ok ? d : null;
            } catch (Exception e) { return null; }
        }
    }

    /**
     * In every path shown here the callback is delivered through post, so it runs on the main
     * looper.
     */
    public interface Callback { void onDone(Data d); }

    // ===== 缓存 =====
    public static boolean hasCache(Context c) {
        // Counts as cached only when a positive fetch time and a non-empty card text both exist.
        Prefs p = new Prefs(c);
        return p.weatherAt() > 0 && !p.weatherCard().isEmpty();
    }

    /**
     * Never returns null. It prefers the full JSON snapshot; otherwise it rebuilds a minimal Data
     * from the card, short line and code, with ok true only when the card is non-empty.
     */
    public static Data fromCache(Context c) {
        Prefs p = new Prefs(c);
        Data d = Data.fromJson(p.wxJson());
        if (d == null) {
            d = new Data();
            d.card = p.weatherCard();
            d.shortLine = p.weatherShort();
            d.code = p.weatherCode();
            d.ok = !d.card.isEmpty();
        }
        return d;
    }

    // ===== 后台刷新 =====

    /** 返回 false 表示被限流，直接给回调缓存 */
    public static boolean refreshAsync(Context c, Callback cb) {
        return refreshAsync(c, false, cb);
    }

    /**
     * Unless userHit is set, a false canFetch skips the network and hands the cached Data to the
     * callback, returning false. Otherwise it records the fetch through addFetch and starts load
     * with a 16 s fix timeout for user taps or 7 s for automatic refreshes.
     */
    public static boolean refreshAsync(Context c, boolean userHit, Callback cb) {
        Prefs p = new Prefs(c);
        if (!userHit && !p.canFetch()) {
            if (cb != null) post(() -> cb.onDone(fromCache(c)));
            return false;
        }
        p.addFetch();
        Runnable go = new Runnable() {
            @Override public void run() {
                // 用户手点：定位要久一点(精准)；自动：快一点(省电)
                load(c, userHit, userHit ? 16000 : 7000, cb);
            }
        };
        // Either branch starts load on the main thread: directly when already there, otherwise by
        // posting it.
        if (Looper.myLooper() == Looper.getMainLooper()) go.run(); else post(go);
        return true;
    }

    /** 位移触发：不做限流检查，直接刷新 */
    public static boolean refreshAsyncMove(Context c, Callback cb) {
        // Skips the canFetch check but still counts the fetch with addFetch, so later throttled
        // refreshes see it.
        Prefs p = new Prefs(c);
        p.addFetch();
        Runnable go = new Runnable() {
            @Override public void run() {
                load(c, false, 7000, cb);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) go.run(); else post(go);
        return true;
    }

    /** 核心：定位 → 拉天气。userHit=true 时强制重新定位 */
    private static void load(Context c, boolean userHit, int fixMs, Callback cb) {
        // Finds coordinates and then calls fetchThenSave exactly once. With manual city mode or no
        // location permission it uses the coordinates already stored. With auto mode it reuses
        // Loc.cached unless userHit is set or Loc.needFresh says the fix is too old. Otherwise it
        // waits up to fixMs for Loc.fresh.
        Prefs p = new Prefs(c);
        final Runnable net = new Runnable() {
            @Override public void run() { fetchThenSave(c, cb); }
        };
        if (!p.autoCity()) { net.run(); return; }
        if (!Loc.permitted(c)) { net.run(); return; }
        Loc.Fix f = Loc.cached(c);
        boolean need = userHit || Loc.needFresh(f);
        if (!need) { applyFix(c, p, f, false); net.run(); return; }
        // The fetch runs even when the fresh fix is null or invalid, falling back to whatever
        // coordinates Prefs already holds.
        Loc.fresh(c, fixMs, nf -> {
            if (nf != null && nf.valid()) applyFix(c, p, nf, true);
            fetchThenSave(c, cb);
        });
    }

    /**
     * Stores a valid fix. If latitude or longitude moved more than 0.12 degrees, the saved city
     * and place are cleared so fetchThenSave resolves names again. Example: an old lat of 31.20
     * and a new one of 31.35 differ by 0.15, so the place is cleared. A move of 0.05 only updates
     * lat/lon and keeps the names.
     */
    private static void applyFix(Context c, Prefs p, Loc.Fix f, boolean fresh) {
        if (f == null || !f.valid()) return;
        double oldLat = p.lat(), oldLon = p.lon();
        p.saveFix(f.lat, f.lon, f.acc, f.prov);
        if (Math.abs(oldLat - f.lat) > 0.12 || Math.abs(oldLon - f.lon) > 0.12) {
            p.city("");
            p.clearPlace();
        } else {
            p.setLatLon((float) f.lat, (float) f.lon);
        }
    }

    /**
     * Coordinates are read on the calling thread. The location-fix coordinates win, and the plain
     * lat/lon are used only when the fix value is exactly 0. The network calls, place lookup, text
     * building and Prefs writes all happen on the "nova-weather" thread.
     */
    private static void fetchThenSave(Context c, Callback cb) {
        final Prefs p = new Prefs(c);
        final double lat = p.locLat() != 0 ? p.locLat() : p.lat();
        final double lon = p.locLon() != 0 ? p.locLon() : p.lon();
        new Thread(() -> {
            Data d = fetchOpenMeteo(lat, lon);
            // wttr.in is tried only when Open-Meteo returns null or a snapshot without ok.
            if (d == null || !d.ok) d = fetchWttr(lat, lon);
            if (d != null && d.ok) {
                d.lat = lat; d.lon = lon;
                d.acc = p.locAcc();
                d.prov = p.locProv();
                // The weather services return no place name, so the stored city name fills it
                // first; this keeps a manually set city.
                if (d.city.isEmpty()) d.city = p.city();
                // city/fine/admin 任一缺就尝试反查补一次
                boolean needReverse = d.city.isEmpty()
                                   || d.fine.isEmpty()
                                   || d.admin.isEmpty();
                if (needReverse) {
                    Loc.Place pl = Loc.geoPlaceCached(c, lat, lon);
                    if (pl != null && pl.ok()) {
                        d.fine = pl.fine;
                        d.town = pl.town;
                        d.admin = pl.admin();
                        if (d.city.isEmpty()) d.city = pl.line();
                        // Only a non-empty city is written back, so a failed or empty lookup never
                        // erases the saved name.
                        if (!d.city.isEmpty()) p.city(d.city);
                    }
                }
                // admin 兜底
                if (d.admin.isEmpty() && !d.city.isEmpty()) d.admin = d.city;
                // at marks this fetch. buildText must run before the saves because it produces the
                // card and short line being stored.
                d.at = System.currentTimeMillis();
                buildText(d);
                p.saveWeather(d.card, d.shortLine);
                p.weatherCode(d.code);
                p.wxJson(d.toJson());
            }
            // On failure the callback still gets a result, the cached one, which may be a Data
            // with ok false.
            final Data out = (d != null && d.ok) ? d : fromCache(c);
            if (cb != null) post(() -> cb.onDone(out));
        }, "nova-weather").start();
    }

    /**
     * Switches to manual mode, clears the place and the stored weather so the old city's card is
     * not reused, then geocodes the name on the "nova-geo" thread. The thread is started from a
     * main-looper post.
     */
    public static void setCityManual(Context c, String name, Callback cb) {
        Prefs p = new Prefs(c);
        p.autoCity(false);
        p.city(name);
        p.clearPlace();
        p.edit().remove("weather_card").remove("weather_short").remove("wx_json")
                .putLong("weather_at", 0).apply();
        post(() -> new Thread(() -> {
            boolean found = false;
            try {
                String g = "https://geocoding-api.open-meteo.com/v1/search?name="
                        + URLEncoder.encode(name, "UTF-8") + "&count=1&language=zh&format=json";
                String raw = Loc.httpGet(g, "NovaPet/5.15");
                if (raw != null) {
                    JSONArray arr = new JSONObject(raw).optJSONArray("results");
                    if (arr != null && arr.length() > 0) {
                        JSONObject r = arr.getJSONObject(0);
                        double la = r.getDouble("latitude");
                        double lo = r.getDouble("longitude");
                        // A manual city gets a fixed accuracy of 3000 and provider "manual", and
                        // its coordinates are written to both the fix and the plain lat/lon that
                        // fetchThenSave reads.
                        p.saveFix(la, lo, 3000f, "manual");
                        p.setLatLon((float) la, (float) lo);
                        found = true;
                    }
                }
            } catch (Exception ignored) {}
            // With no geocoding hit, the weather is not fetched and the callback gets the cache,
            // which was just cleared, so it usually has ok false.
            if (found) fetchThenSave(c, cb);
            else if (cb != null) { final Data out = fromCache(c); post(() -> cb.onDone(out)); }
        }, "nova-geo").start());
    }

    /**
     * Resets to auto mode, clears the city and stored weather, and forces a fresh fix exactly like
     * a user tap, with the 16 s timeout.
     */
    public static void setCityAuto(Context c, Callback cb) {
        Prefs p = new Prefs(c);
        p.autoCity(true);
        p.city("");
        p.clearPlace();
        p.edit().remove("weather_card").remove("weather_short").remove("wx_json")
                .putLong("weather_at", 0).apply();
        load(c, true, 16000, cb);
    }

    /**
     * Placeholder labels are returned when no city name is stored: one for auto mode and another
     * for manual mode.
     */
    public static String cityDisplay(Context c) {
        Prefs p = new Prefs(c);
        if (p.autoCity()) {
            return p.city().isEmpty() ? "自动定位" : p.city();
        }
        return p.city().isEmpty() ? "未设置" : p.city();
    }

    /**
     * Builds "provider · accuracy · age" text. A Loc.Fix is filled only so its accText formatting
     * can be reused.
     */
    public static String locLine(Context c) {
        Prefs p = new Prefs(c);
        if (!p.autoCity()) return "手动指定：" + (p.city().isEmpty() ? "未设置" : p.city());
        if (!p.hasFix()) return "还没拿到位置";
        long ago = System.currentTimeMillis() - p.locAt();
        // Under 90 s reads as "just now"; anything else is whole minutes rounded down. For example
        // 150000 ms gives 150000 / 60000 = 2 minutes.
        String t = ago < 90_000 ? "刚刚" : (ago / 60_000) + " 分钟前";
        Loc.Fix f = new Loc.Fix();
        f.acc = p.locAcc();
        f.prov = p.locProv();
        f.time = p.locAt();
        return p.locProv() + " · " + f.accText() + " · " + t;
    }

    // ===== 内部 =====
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    // ===== Open-Meteo =====
    private static Data fetchOpenMeteo(double lat, double lon) {
        // Returns null when the forecast request, the current block or the daily block is missing,
        // or when parsing throws. Air quality is best-effort and leaves pm25 and aqi at -1 on
        // failure.
        Data d = new Data();
        try {
            String url = "https://api.open-meteo.com/v1/forecast?latitude=" + fmt(lat)
                    + "&longitude=" + fmt(lon)
                    + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,is_day,weather_code,wind_speed_10m"
                    + "&hourly=temperature_2m,weather_code,precipitation_probability"
                    + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,uv_index_max,sunrise,sunset"
                    + "&forecast_days=3&timezone=auto";
            String raw = Loc.httpGet(url, "NovaPet/5.15");
            if (raw == null) return null;
            JSONObject root = new JSONObject(raw);
            JSONObject cur = root.optJSONObject("current");
            if (cur == null) return null;
            JSONObject daily = root.optJSONObject("daily");
            JSONObject hourly = root.optJSONObject("hourly");
            if (daily == null) return null;

            d.temp = cur.optDouble("temperature_2m", 0);
            d.feels = cur.optDouble("apparent_temperature", d.temp);
            d.humi = cur.optDouble("relative_humidity_2m", -1);
            d.wind = cur.optDouble("wind_speed_10m", -1);
            d.code = cur.optInt("weather_code", 0);
            d.isDay = cur.optInt("is_day", 1) == 1;

            // Today's values are element 0 of each daily array. Missing max or min fall back to
            // the current temperature, and missing precipitation or UV fall back to -1.
            d.tMax = arr0(daily, "temperature_2m_max", d.temp);
            d.tMin = arr0(daily, "temperature_2m_min", d.temp);
            d.pop  = iarr0(daily, "precipitation_probability_max", -1);
            d.uv   = arr0(daily, "uv_index_max", -1);
            JSONArray sr = daily.optJSONArray("sunrise"), ss = daily.optJSONArray("sunset");
            // hm trims an ISO local time to its HH:mm part.
            if (sr != null) d.sunrise = hm(sr.optString(0, ""));
            if (ss != null) d.sunset  = hm(ss.optString(0, ""));

            JSONArray dc = daily.optJSONArray("weather_code");
            JSONArray dx = daily.optJSONArray("temperature_2m_max");
            JSONArray dn = daily.optJSONArray("temperature_2m_min");
            JSONArray dp = daily.optJSONArray("precipitation_probability_max");
            if (dc != null) {
                // Keeps at most three days. Missing max or min values reuse today's range, and a
                // missing probability becomes 0.
                int n = Math.min(3, dc.length());
                d.dCode = new int[n]; d.dMax = new double[n]; d.dMin = new double[n]; d.dPop = new int[n];
                for (int i = 0; i < n; i++) {
                    d.dCode[i] = dc.optInt(i, 0);
                    d.dMax[i] = dx != null ? dx.optDouble(i, d.tMax) : d.tMax;
                    d.dMin[i] = dn != null ? dn.optDouble(i, d.tMin) : d.tMin;
                    d.dPop[i] = dp != null ? dp.optInt(i, 0) : 0;
                }
            }

            if (hourly != null) {
                JSONArray ht = hourly.optJSONArray("temperature_2m");
                JSONArray hc = hourly.optJSONArray("weather_code");
                JSONArray hp = hourly.optJSONArray("precipitation_probability");
                JSONArray htt = hourly.optJSONArray("time");
                // Finds the hourly slot whose first 13 characters, date plus hour
                // ("yyyy-MM-ddTHH"), equal the current reading's. This lets the list start at the
                // present hour; with no match it starts at index 0.
                if (ht != null && htt != null) {
                    int start = -1;
                    long now = System.currentTimeMillis() / 60000L;
                    for (int i = 0; i < htt.length(); i++) {
                        String t = htt.optString(i, "");
                        if (t.length() >= 13 && t.substring(0,13).equals(curHourKey(cur.optString("time", t)))) { start = i; break; }
                    }
                    if (start < 0) start = 0;
                    // Keeps up to 24 hours from start. If start sits in the last 10 entries of a
                    // 72-hour series, for example index 62, n is 72 - 62 = 10.
                    int n = Math.min(24, ht.length() - start);
                    if (n > 0) {
                        d.hHour = new int[n]; d.hTemp = new double[n]; d.hCode = new int[n]; d.hPop = new int[n];
                        for (int i = 0; i < n; i++) {
                            d.hHour[i] = hourOf(htt.optString(start + i, ""));
                            d.hTemp[i] = ht.optDouble(start + i, d.temp);
                            d.hCode[i] = hc != null ? hc.optInt(start + i, 0) : 0;
                            d.hPop[i] = hp != null ? hp.optInt(start + i, 0) : 0;
                        }
                    }
                }
            }

            // A separate try, so an air-quality failure does not discard the forecast already
            // parsed.
            try {
                String aurl = "https://air-quality-api.open-meteo.com/v1/air-quality?latitude=" + fmt(lat)
                        + "&longitude=" + fmt(lon) + "&current=pm2_5,us_aqi";
                String ar = Loc.httpGet(aurl, "NovaPet/5.15");
                if (ar != null) {
                    JSONObject ca = new JSONObject(ar).optJSONObject("current");
                    if (ca != null) { d.pm25 = ca.optDouble("pm2_5", -1); d.aqi = ca.optInt("us_aqi", -1); }
                }
            } catch (Exception ignored) {}

            d.ok = true;
            return d;
        } catch (Exception e) { return null; }
    }

    // ===== wttr.in =====
    private static Data fetchWttr(double lat, double lon) {
        try {
            String url = "https://wttr.in/" + fmt(lat) + "," + fmt(lon) + "?format=j1&lang=zh";
            String raw = Loc.httpGet(url, "NovaPet/5.15");
            if (raw == null) return null;
            JSONObject root = new JSONObject(raw);
            JSONArray cc = root.optJSONArray("current_condition");
            JSONArray ww = root.optJSONArray("weather");
            if (cc == null || ww == null || cc.length() == 0) return null;
            Data d = new Data();
            JSONObject c0 = cc.getJSONObject(0);
            d.temp = c0.optDouble("temp_C", 0);
            d.feels = c0.optDouble("FeelsLikeC", d.temp);
            d.humi = c0.optDouble("humidity", -1);
            d.wind = c0.optDouble("windspeedKmph", -1);
            int wwo = c0.optInt("weatherCode", 113);
            d.code = wwoToWmo(wwo);
            JSONArray desc = c0.optJSONArray("weatherDesc");
            if (desc != null && desc.length() > 0) desc.getJSONObject(0).optString("value", "");
            d.isDay = true;

            JSONObject today = ww.getJSONObject(0);
            d.tMax = today.optDouble("maxtempC", d.temp);
            d.tMin = today.optDouble("mintempC", d.temp);
            JSONArray hourly = today.optJSONArray("hourly");
            if (hourly != null) {
                Calendar now = Calendar.getInstance();
                int nowH = now.get(Calendar.HOUR_OF_DAY);
                int n = Math.min(24, hourly.length());
                d.hHour = new int[n]; d.hTemp = new double[n]; d.hCode = new int[n]; d.hPop = new int[n];
                for (int i = 0; i < n; i++) {
                    JSONObject h = hourly.getJSONObject(i);
                    // Entry times are integers like 900 or 1500, so dividing by 100 gives the
                    // hour: 1500 / 100 = 15.
                    int tStr = h.optInt("time", 0); int hh = tStr / 100;
                    d.hHour[i] = hh;
                    d.hTemp[i] = h.optDouble("tempC", d.temp);
                    d.hCode[i] = wwoToWmo(h.optInt("weatherCode", 113));
                    d.hPop[i] = h.optInt("chanceofrain", 0);
                }
                int off = 0;
                // Rotation happens only when some entry's hour equals the current hour exactly.
                // Otherwise off stays 0 and the full list is kept in its original order.
                for (int i = 0; i < n; i++) if (d.hHour[i] == nowH) { off = i; break; }
                if (off > 0 && off < n) {
                    int m = n - off;
                    int[] hours = new int[m], codes = new int[m], pops = new int[m];
                    double[] temps = new double[m];
                    for (int i = 0; i < m; i++) {
                        hours[i] = d.hHour[off + i]; temps[i] = d.hTemp[off + i];
                        codes[i] = d.hCode[off + i]; pops[i] = d.hPop[off + i];
                    }
                    d.hHour = hours; d.hTemp = temps; d.hCode = codes; d.hPop = pops;
                }
                // Today's precipitation chance is the highest hourly chance left after the
                // rotation, or -1 when the hourly list is empty.
                int pop = -1; if (d.hPop.length > 0) pop = maxOf(d.hPop);
                d.pop = pop;
            }
            JSONArray astro = today.optJSONArray("astronomy");
            if (astro != null && astro.length() > 0) {
                JSONObject a = astro.getJSONObject(0);
                // Unlike the Open-Meteo path, these strings are stored as returned without passing
                // through hm.
                d.sunrise = a.optString("sunrise", "");
                d.sunset  = a.optString("sunset", "");
            }
            int dn = Math.min(3, ww.length());
            d.dCode = new int[dn]; d.dMax = new double[dn]; d.dMin = new double[dn]; d.dPop = new int[dn];
            for (int i = 0; i < dn; i++) {
                JSONObject day = ww.getJSONObject(i);
                d.dMax[i] = day.optDouble("maxtempC", d.temp);
                d.dMin[i] = day.optDouble("mintempC", d.temp);
                // A day without hourly data reuses the current code and a 0 % chance.
                int code = d.code, pop = 0;
                JSONArray hh = day.optJSONArray("hourly");
                if (hh != null && hh.length() > 0) {
                    // The day's code comes from the middle hourly entry; for 8 entries that is
                    // index 4. The chance is the integer mean: 0, 20, 40 and 60 over four entries
                    // gives 120 / 4 = 30.
                    int mid = hh.length() / 2;
                    code = wwoToWmo(hh.getJSONObject(mid).optInt("weatherCode", 113));
                    int sum = 0;
                    for (int k = 0; k < hh.length(); k++) sum += hh.getJSONObject(k).optInt("chanceofrain", 0);
                    pop = sum / hh.length();
                }
                d.dCode[i] = code; d.dPop[i] = pop;
            }
            d.ok = true;
            return d;
        } catch (Exception e) { return null; }
    }

    /**
     * Expects a non-empty array; the only caller checks the length first.
     */
    private static int maxOf(int[] a) { int m = a[0]; for (int v : a) if (v > m) m = v; return m; }

    /**
     * Collapses the wttr.in codes into the few WMO values that descOf, emojiOf and isRainOrSnow
     * understand. Unlisted codes become 2.
     */
    private static int wwoToWmo(int c) {
        switch (c) {
            case 113: return 0; case 116: return 1; case 119: case 122: return 3;
            case 143: case 248: case 260: return 45;
            case 176: case 263: case 293: case 296: case 353: return 51;
            case 179: case 182: case 185: case 281: case 284: case 299: case 302: case 356: case 359:
            case 305: case 308: case 311: case 314: case 317: case 320:
            case 362: case 365: case 368: case 371: case 374: case 377: return 61;
            case 200: case 386: case 389: case 392: case 395: return 95;
            case 227: case 323: case 326: case 329: case 332: case 335: case 338: case 350: return 71;
        }
        return 2;
    }

    /**
     * Fills card and shortLine from the other fields; it must run after city and weather values
     * are final.
     */
    private static void buildText(Data d) {
        String emoji = emojiOf(d.code);
        String desc = descOf(d.code);
        String cn = d.city.isEmpty() ? "这里" : d.city;
        StringBuilder b = new StringBuilder();
        b.append("📍").append(cn).append(' ').append(emoji).append(' ').append(desc).append('\n');
        b.append("现在 ").append(round0(d.temp)).append("°C")
         .append(Math.abs(d.feels - d.temp) >= 2 ? "（体感 " + round0(d.feels) + "°C）" : "")
         .append('\n');
        if (d.humi >= 0) b.append("湿度 ").append(round0(d.humi)).append("%　");
        if (d.wind >= 0) b.append("风 ").append(round0(d.wind)).append("km/h");
        // The humidity/wind line is emitted only when at least one value is known, which avoids a
        // blank line.
        if (d.humi >= 0 || d.wind >= 0) b.append('\n');
        b.append("今天 ").append(round0(d.tMin)).append(" ~ ").append(round0(d.tMax)).append("°C");
        if (d.pop >= 0) b.append(" · 降水 ").append(d.pop).append('%');
        b.append('\n');
        String adv = adviceOf(d.code, d.temp);
        if (!adv.isEmpty()) b.append(adv);
        // The AQI line needs a positive aqi. Its bands are 0-50, 51-100 and above 100.
        if (d.aqi > 0) {
            String tag = d.aqi <= 50 ? "🍃 空气不错" : d.aqi <= 100 ? "😐 空气一般" : "😷 空气不太好";
            b.append('\n').append(tag).append(" AQI ").append(d.aqi);
        }
        d.card = b.toString();
        d.shortLine = emoji + " " + cn + " " + desc + " " + round0(d.temp) + "°C";
    }

    // ===== 生活指数 =====
    public static class Idx { public String emoji, name, level, note;
        /**
         * Plain holder: emoji, index name, level text and a short note.
         */
        Idx(String e, String n, String l, String t) { emoji=e; name=n; level=l; note=t; } }

    /**
     * Builds clothing, comfort, exercise, car-wash and cold indices every time. UV and air entries
     * are added only when uv >= 0 or aqi > 0. A null Data gives an empty list.
     */
    public static List<Idx> indices(Data d) {
        List<Idx> l = new ArrayList<Idx>();
        if (d == null) return l;
        // The daily mean is used only when tMin is above 0; otherwise the current temperature
        // decides. For tMin 12 and tMax 20 the mean is 16, which falls in the >= 10 tier.
        double avg = d.tMin > 0 ? (d.tMin + d.tMax) / 2 : d.temp;
        String wear, wn;
        if (avg >= 30) { wear = "👕"; wn = "短袖短裤"; }
        else if (avg >= 24) { wear = "👕"; wn = "短袖就行"; }
        else if (avg >= 18) { wear = "🧥"; wn = "薄外套或长袖"; }
        else if (avg >= 10) { wear = "🧥"; wn = "外套加一件"; }
        else if (avg >= 2) { wear = "🧣"; wn = "厚外套 / 毛衣"; }
        else { wear = "🧤"; wn = "羽绒服全套"; }
        l.add(new Idx(wear, "穿衣服", wn, "按 " + round0(d.tMin) + "~" + round0(d.tMax) + "°C 估的"));
        double f = d.feels; String cl, cn;
        // The muggy check comes first, so 31° feels with 75 % humidity reads as muggy rather than
        // "very hot".
        if (d.humi >= 0 && f >= 30 && d.humi >= 70) { cl="😓"; cn="闷热"; }
        else if (f >= 33) { cl="🥵"; cn="很热"; }
        else if (f >= 25) { cl="🙂"; cn="还行"; }
        else if (f >= 16) { cl="😌"; cn="舒服"; }
        else if (f >= 6) { cl="🥶"; cn="有点冷"; }
        else { cl="🧊"; cn="冻手"; }
        l.add(new Idx(cl, "体感", cn, round0(d.feels) + "°C，湿度 " + (d.humi >= 0 ? round0(d.humi) + "%" : "未知")));

        boolean rainy = isRainOrSnow(d.code);
        String sp, sn;
        // Rain or snow now, or a precipitation chance of at least 60 %, wins over air quality and
        // temperature.
        if (rainy || d.pop >= 60) { sp = "🏠"; sn = "室内吧"; }
        else if (d.aqi > 150) { sp = "🏠"; sn = "别户外跑"; }
        else if (f >= 34 || f <= -5) { sp = "🚶"; sn = "悠着点"; }
        else { sp = "🏃"; sn = "适合出门"; }
        l.add(new Idx(sp, "运动", sn, rainy ? "外面在下东西" : (d.pop >= 0 ? "降水概率 " + d.pop + "%" : "")));

        boolean wetSoon = false;
        // Looks at only the first two daily entries; a chance of 40 % or more on either one, or
        // current rain, advises against washing.
        for (int i = 0; i < 2 && i < d.dPop.length; i++) if (d.dPop[i] >= 40) wetSoon = true;
        if (rainy) wetSoon = true;
        String cp = wetSoon ? "🚫" : "🚗", cwn = wetSoon ? "这两天别洗" : "可以洗";
        l.add(new Idx(cp, "洗车", cwn, wetSoon ? "说过两天有雨" : "未来两天看着都不会下"));

        double dif = d.tMax - d.tMin;
        String cd, cdl;
        // A swing of 10 degrees or more, or a minimum of 3 or below, gives the highest cold risk.
        // For example 4~13 has a dif of 9, which gives the middle level.
        if (dif >= 10 || d.tMin <= 3) { cd="🤧"; cdl="容易感冒"; }
        else if (dif >= 8) { cd="😐"; cdl="注意温差"; }
        else { cd="🛡"; cdl="不太容易"; }
        l.add(new Idx(cd, "感冒", cdl, "昼夜温差 " + round0(dif) + "°C"));

        if (d.uv >= 0) {
            String ue, ulv, un;
            if (d.uv >= 8) { ue="🕶"; ulv="很强"; un="防晒霜 + 帽子"; }
            else if (d.uv >= 6) { ue="🧴"; ulv="偏强"; un="最好涂点防晒"; }
            else if (d.uv >= 3) { ue="🙂"; ulv="中等"; un="正常还好"; }
            else { ue="🌙"; ulv="很弱"; un="不用管它"; }
            l.add(new Idx(ue, "紫外线", ulv, "指数 " + round1(d.uv) + "，" + un));
        }
        if (d.aqi > 0) {
            String ae, alv, an;
            if (d.aqi <= 50) { ae="🍃"; alv="优"; an="放心吸"; }
            else if (d.aqi <= 100) { ae="🙂"; alv="良"; an="敏感人群注意"; }
            else if (d.aqi <= 150) { ae="😷"; alv="轻度污染"; an="少开窗，少剧烈运动"; }
            else { ae="🚫"; alv="不太行"; an="出门记得戴口罩"; }
            l.add(new Idx(ae, "空气", alv, "AQI " + d.aqi + "，" + an));
        }
        return l;
    }

    // ===== 变天提醒 =====
    public static String alertIfChanged(Context c, Data d) {
        // Returns at most one reminder, or null. The new code and temperature are saved before
        // comparing, so each reading is compared with the one stored by the previous call.
        if (d == null || !d.ok) return null;
        Prefs p = new Prefs(c);
        int oldCode = p.wxLastCode();
        float oldT = p.wxLastTemp();
        p.wxLastCode(d.code);
        p.wxLastTemp((float) d.temp);
        // No reminder while nothing valid was stored before: a negative code or a stored
        // temperature above 200.
        if (oldCode < 0 || oldT > 200) return null;
        String place = d.city.isEmpty() ? "外面" : d.city + "那边";
        boolean wet = isRainOrSnow(d.code), wasWet = isRainOrSnow(oldCode);
        // Only the switch from dry to wet triggers a precipitation reminder; continuing rain does
        // not repeat it.
        if (wet && !wasWet) {
            if (d.code >= 95) return place + "打雷了⚡ 出门带伞，别站在大树底下";
            if (isSnow(d.code)) return place + "下雪了❄️ 路会滑，慢点走";
            return place + "下雨了🌧 记得带伞哦";
        }
        double drop = oldT - d.temp;
        // Later checks run only when earlier ones did not fire. For example 18 → 11 gives drop 7
        // and returns the cool-down text before wind, UV or air are looked at.
        if (drop >= 6) return "降温了 " + round0(drop) + " 度🧊 现在才 " + round0(d.temp) + "°C，多穿一件再出门";
        double rise = d.temp - oldT;
        if (rise >= 8) return "突然变热了 " + round0(rise) + " 度🥵 现在 " + round0(d.temp) + "°C，衣服可以减了";
        if (d.wind >= 40) return "外面风好大💨 " + round0(d.wind) + " km/h，注意别被吹跑";
        if (d.uv >= 8) return "今天紫外线很强🕶 防晒别忘了";
        if (d.aqi >= 150) return "外面空气不太好😷 AQI " + d.aqi + "，出门戴个口罩";
        if (d.temp >= 35) return "今天 " + round0(d.temp) + "°C，热化了🥵 记得多喝水";
        if (d.temp <= 0) return "零下了🧊 " + round0(d.temp) + "°C，把手藏兜里";
        return null;
    }

    public static boolean isRainOrSnow(int c) {
        // WMO precipitation ranges: drizzle and rain 51-67, snow 71-77, showers 80-86, and
        // thunderstorms from 95 up.
        return (c >= 51 && c <= 67) || (c >= 71 && c <= 77) || (c >= 80 && c <= 86) || c >= 95;
    }
    public static boolean isSnow(int c) { return (c >= 71 && c <= 77) || c == 85 || c == 86; }

    /**
     * Checks run in order, and unlisted non-negative codes fall through to "多云".
     */
    public static String descOf(int c) {
        if (c < 0) return "";
        if (c == 0) return "晴"; if (c == 1) return "晴间多云"; if (c == 2) return "多云";
        if (c == 3) return "阴"; if (c == 45 || c == 48) return "有雾";
        if (c >= 51 && c <= 55) return "毛毛雨"; if (c == 56 || c == 57) return "冻雨";
        if (c >= 61 && c <= 65) return "有雨"; if (c == 66 || c == 67) return "冻雨";
        if (c >= 71 && c <= 75) return "有雪"; if (c == 77) return "米雪";
        if (c == 80) return "小阵雨"; if (c == 81) return "阵雨"; if (c == 82) return "暴雨";
        if (c == 85 || c == 86) return "阵雪"; if (c >= 95) return "雷雨"; return "多云";
    }
    public static String emojiOf(int c) {
        if (c == 0) return "☀️"; if (c == 1 || c == 2) return "⛅"; if (c == 3) return "☁️";
        if (c == 45 || c == 48) return "🌫"; if (c >= 51 && c <= 57) return "🌦";
        if (c >= 61 && c <= 67) return "🌧"; if (c >= 71 && c <= 77 || c==85||c==86) return "❄️";
        if (c >= 80 && c <= 82) return "🌧"; if (c >= 95) return "⛈"; return "⛅";
    }
    /**
     * Thunder comes first, then rain or snow, then fog, and only then temperature bands. A rainy
     * 30° day therefore gets the rain-and-heat advice, not the heat one.
     */
    public static String adviceOf(int c, double t) {
        if (c >= 95) return "有雷 ⚡ 别在户外打电话，早点回家";
        boolean rain = (c>=51&&c<=67)||(c>=80&&c<=82);
        boolean snow = isSnow(c);
        if (rain) { if (t>=28) return "又闷又下雨，带伞还要防中暑"; if (t<=5) return "雨夹冷的天气，伞和外套都别落下"; return "带伞！别淋成落汤鸡"; }
        if (snow) return "下雪了，路滑小心脚下";
        if (c==45||c==48) return "起雾了，开车慢点开";
        if (t>=35) return "热得很，别在太阳底下久待"; if (t>=32) return "有点热，短袖走起，防晒别忘了";
        if (t>=26) return "天气挺暖和，短袖就行"; if (t>=18) return "不冷不热，出门正舒服";
        if (t>=8) return "有点凉，加件外套再出门"; if (t>=0) return "冷，羽绒服该出场了"; return "冻手冻脚，能不出门就别出门了";
    }

    /**
     * Returns the first element of a daily array, or def when the key is missing or the array is
     * empty.
     */
    private static double arr0(JSONObject o,String k,double def){JSONArray a=o.optJSONArray(k);return a!=null&&a.length()>0?a.optDouble(0,def):def;}
    private static int iarr0(JSONObject o,String k,int def){JSONArray a=o.optJSONArray(k);return a!=null&&a.length()>0?a.optInt(0,def):def;}
    private static String curHourKey(String t){return t!=null&&t.length()>=13?t.substring(0,13):"";}
    /**
     * Reads the hour from characters 11-12 of "yyyy-MM-ddTHH:mm"; anything shorter or non-numeric
     * gives 0.
     */
    private static int hourOf(String t){if(t==null||t.length()<13)return 0;try{return Integer.parseInt(t.substring(11,13));}catch(Exception e){return 0;}}
    private static String hm(String t){return t!=null&&t.length()>=16?t.substring(11,16):(t==null?"":t);}
    /**
     * Locale.US keeps a dot as the decimal separator in URLs, at 4 decimal places.
     */
    private static String fmt(double v){return String.format(Locale.US,"%.4f",v);}
    public static String round0(double v){return String.valueOf(Math.round(v));}
    /**
     * One decimal, used for the UV index text.
     */
    private static String round1(double v){return String.format(Locale.CHINA,"%.1f",v);}
}

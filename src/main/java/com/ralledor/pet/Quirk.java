/*
 * Stores place-bound rules in one SharedPreferences string and surfaces the ones whose saved
 * coordinates lie near the last cached location. Reads go through all(), which parses every
 * record; writes reload with all(), change the list and write it back whole through save().
 * around() filters by distance and fills dist, which dueSay() and alertText() rely on, while
 * markTold() and toldToday() keep a per-day log so each entry is surfaced at most once a day.
 * phrase() and stats() build summary text from the same list.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 这个地方的规矩 —— 一张「去过才知道」的地点规则集。
 *
 * <p>按「地方」记下规矩；有定位时一到附近，就给出一句提醒，每条每天只提一次。</p>
 */
public final class Quirk {

    /**
     * Radius in kilometres used by around(); an entry at exactly this distance is still included.
     */
    public static final double NEAR = 1.2;

    /** 当天已提过的条目，按「日期_id 」串在一起，新的在前。 */
    public static final String TELL = "quirk_told";

    private static final String NAME = "nova_pet_quirk";
    private static final String LIST = "list";

    /**
     * Control characters as separators; clean() replaces them in text fields so user input cannot
     * split a record or a field.
     */
    private static final String fieldSep = Character.toString((char) 2);
    private static final String recordSep = Character.toString((char) 3);

    private Quirk() {}

    /**
     * One stored entry; lat and lon of 0 mean no position, and dist stays -1 unless around() sets
     * it.
     */
    public static final class I {
        public long id;
        public String where = "";
        public String rule = "";
        public String when = "";
        public double lat, lon;
        public long at;
        public double dist = -1;     // 仅 around() 填

        /**
         * Both coordinates must be farther than 1e-4 from zero; add() stores smaller values as 0,
         * so such entries never take part in distance checks.
         */
        public boolean hasPos() { return Math.abs(lat) > 1e-4 && Math.abs(lon) > 1e-4; }

        public String whereVal() { return where != null && !where.isEmpty() ? where : "那个地方"; }
        public String ruleVal() { return rule != null && !rule.isEmpty() ? rule : "（还没写那句话）"; }

        /**
         * Worked: 0.05 km gives 就在跟前, 0.35 km gives 约 350 米, and 1.16 km rounds to 12 tenths,
         * giving 约 1.2 公里.
         */
        public String distText() {
            if (dist < 0) return "";
            if (dist < 0.1) return "就在跟前";
            if (dist < 1) return "约 " + Math.round(dist * 1000) + " 米";
            return "约 " + (Math.round(dist * 10) / 10.0) + " 公里";
        }

        public String line() {
            return whereVal() + "：" + ruleVal()
                    + (when != null && !when.isEmpty() ? "（" + when + "）" : "");
        }
    }

    /* ===== 底层 ===== */

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Field order per record is id, where, rule, when, lat, lon, at, and all() reads them back by
     * the same positions; it shares the class lock with add, edit and remove.
     */
    private static synchronized void save(Context c, List<I> all) {
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            if (sb.length() > 0) sb.append(recordSep);
            sb.append(p.id).append(fieldSep).append(clean(p.where)).append(fieldSep)
                    .append(clean(p.rule)).append(fieldSep).append(clean(p.when))
                    .append(fieldSep).append(p.lat).append(fieldSep).append(p.lon)
                    .append(fieldSep).append(p.at);
        }
        // apply() updates the in-memory preferences at once, so a following all() already sees the
        // new list.
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        String raw = prefs(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(recordSep)) {
            // The -1 limit keeps trailing empty fields, so an entry with an empty when still has
            // its later fields at the right positions.
            String[] f = r.split(fieldSep, -1);
            // Records with fewer than three fields or a non-numeric id are skipped; missing
            // trailing fields default to empty text or 0.
            if (f.length < 3) continue;
            I p = new I();
            try {
                p.id = Long.parseLong(f[0]);
            } catch (Exception e) {
                continue;
            }
            p.where = f[1];
            p.rule = f[2];
            p.when = f.length > 3 ? f[3] : "";
            p.lat = f.length > 4 ? parseDbl(f[4], 0) : 0;
            p.lon = f.length > 5 ? parseDbl(f[5], 0) : 0;
            p.at = f.length > 6 ? parseLong(f[6], 0) : 0;
            out.add(p);
        }
        return out;
    }

    /** 全量清单，新记在前。 */
    public static List<I> list(Context c) {
        List<I> out = all(c);
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                // Larger at comes first; equal at values, as for entries added on the same day,
                // fall back to larger id first, and ids grow with creation time.
                if (a.at != b.at) return a.at < b.at ? 1 : a.at > b.at ? -1 : 0;
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 离这儿在 {@link #NEAR} 公里内带坐标的、最近的在前。取不到位置就空（不乱提醒）。 */
    public static List<I> around(Context c) {
        List<I> out = new ArrayList<>();
        Loc.Fix f = null;
        // Any failure or a missing or invalid fix yields an empty list, so nothing is offered
        // without a location.
        try { f = Loc.cached(c); } catch (Exception ignored) {}
        if (f == null || !f.valid()) return out;
        for (I p : all(c)) {
            if (!p.hasPos()) continue;
            double d = Loc.km(f.lat, f.lon, p.lat, p.lon);
            if (d <= NEAR) {
                // dist is set on fresh objects from all(), so it is never written back to storage.
                p.dist = d;
                out.add(p);
            }
        }
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                return Double.compare(a.dist, b.dist);
            }
        });
        return out;
    }

    /** 手上有没有可用的缓存位置。 */
    public static boolean canGeo(Context c) {
        try {
            Loc.Fix f = Loc.cached(c);
            return f != null && f.valid();
        } catch (Exception e) {
            return false;
        }
    }

    /* ===== 写 ===== */

    /**
     * 新记一条。
     *
     * @return 记到的那一条
     */
    public static synchronized I add(Context c, String where, String rule,
                                                String when, double lat, double lon) {
        I p = new I();
        p.id = newId();
        p.where = clean(where);
        p.rule = clean(rule);
        p.when = clean(when);
        // Near-zero coordinates become exactly 0, which hasPos() reads as no position.
        p.lat = Math.abs(lat) > 1e-4 ? lat : 0;
        p.lon = Math.abs(lon) > 1e-4 ? lon : 0;
        // at holds the start of the day rather than the exact time, so list() orders same-day
        // entries by id.
        p.at = todayStart();

        List<I> all = all(c);
        all.add(p);
        save(c, all);
        // A failure in Bus.good is swallowed, so the saved entry is still returned.
        try {
            Bus.good(c, "quirk_add", 1);
        } catch (Exception ignored) {}
        return p;
    }

    /** 改一条的地方、那句话和触发。 */
    public static synchronized void edit(Context c, long id, String where, String rule, String when) {
        // Only the first entry with a matching id is changed; if none matches, nothing is written.
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) continue;
            p.where = clean(where);
            p.rule = clean(rule);
            p.when = clean(when);
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        // Scans from the end and removes one matching entry; the list is saved even when nothing
        // matched.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) {
                all.remove(i);
                break;
            }
        }
        save(c, all);
    }

    /** 按「地方 / 那句话 / 触发」里有没有这个字，找条记。 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        // A null or blank key returns an empty list rather than matching everything; matching is a
        // case-insensitive substring test on where, rule and when.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I p : all(c)) {
            if (contains(p.where, k) || contains(p.rule, k) || contains(p.when, k)) out.add(p);
        }
        return out;
    }

    /* ===== 桌面口子 ===== */

    /** 这一带今天还没提过的、该说一句的那条（最近的在前）。 */
    public static I dueSay(Context c) {
        List<I> l = around(c);
        if (l.isEmpty()) return null;
        // around() is sorted nearest first, so this returns the closest entry not yet told today,
        // or null once every nearby one was told.
        for (I p : l) {
            if (!toldToday(c, p.id)) return p;
        }
        return null;
    }

    /** 走近时怎么念——点出这地方的那条规矩。 */
    public static String alertText(I p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("你记过").append(p.whereVal()).append("的一条：").append(p.ruleVal());
        if (p.when != null && !p.when.isEmpty()) {
            sb.append("（你标的是「").append(p.when).append("」）");
        }
        if (p.dist >= 0) sb.append("。现在离那儿").append(p.distText()).append("。");
        return sb.toString();
    }

    public static void markTold(Context c, long id) {
        String s = prefs(c).getString(TELL, "");
        // The newest marker goes first and the log is cut to 900 characters, so the oldest markers
        // drop off the end.
        s = today() + "_" + id + " " + s;
        if (s.length() > 900) s = s.substring(0, 900);
        prefs(c).edit().putString(TELL, s).apply();
        try {
            Bus.notify(c, "quirk_near");
        } catch (Exception ignored) {}
    }

    /* ===== 小结 ===== */

    /** 一段概述。 */
    public static String phrase(Context c) {
        List<I> all = list(c);
        if (all.isEmpty()) {
            return "这页记的是「只有去过才知道的规矩」。哪家几点下班、哪扇门几点锁、进门要不要换鞋 —— "
                    + "到了那儿它会自己浮出来，平时一声不响。";
        }
        List<I> near = around(c);
        StringBuilder sb = new StringBuilder();
        sb.append("存了 ").append(all.size()).append(" 条各处不同的讲究");
        if (!near.isEmpty()) {
            sb.append("，眼下你就在").append(near.get(0).whereVal())
                    .append("附近：").append(near.get(0).ruleVal());
        } else if (canGeo(c)) {
            sb.append("，这一带没有记过什么");
        } else {
            sb.append("。开着定位的话，走到那一带你就会看见它");
        }
        sb.append("。");
        return sb.toString();
    }

    /** 一共记了几条；没有就 null。 */
    public static String stats(Context c) {
        int n = all(c).size();
        if (n <= 0) return null;
        return n + " 条各地的讲究";
    }

    /* ===== 小工具 ===== */

    private static boolean toldToday(Context c, long id) {
        String s = prefs(c).getString(TELL, "");
        // The trailing space keeps id 12 from matching a stored id 123 on the same day.
        return s.contains(today() + "_" + id + " ");
    }

    private static boolean contains(String s, String k) {
        if (s == null || s.isEmpty()) return false;
        return s.toLowerCase().contains(k.toLowerCase());
    }

    /**
     * Ids come from the clock but are forced strictly above the last one handed out in this
     * process: two calls that both read 1000 return 1000 and 1001.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try {
            Thread.sleep(1);
        } catch (Exception ignored) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static long lastId = 0;

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(fieldSep, " ").replace(recordSep, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static double parseDbl(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }

    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String today() {
        // Year-month-day without zero padding, used only as the day prefix in the told log.
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

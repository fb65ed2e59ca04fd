/*
 * Keeps per-app daily minute limits in private shared preferences and compares them with today's
 * foreground usage from UsageStatsManager. queryToday reads the usage, todayMap caches it for 30
 * seconds, and list() merges it with the stored limits; checkSay, overToday, nearest and phrase
 * all build on list(). Stored state is a comma-separated "ids" string plus a per-package "m_"
 * limit key and "on_" flag key. Per-day "s_" and "h_" keys record which packages were scolded and
 * how many times. checkSay returns at most one message per call and marks that package, so later
 * calls on the same day skip it.
 */
package com.ralledor.pet;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-app daily time limits, read through UsageRank's usage-access permission.
 *
 * Rules:
 *   - Usage is counted from the start of today.
 *   - An app over its limit is scolded only once per day; after that it stays
 *     quiet until tomorrow. Each day also keeps a count of those scolds.
 */
public final class Limit {

    /**
     * One row joining a stored limit with today's usage. used stays -1 when usage could not be
     * read; left and over are only set when usage was read, the row is enabled and its limit is
     * positive.
     */
    public static final class L {
        public String pkg;
        public String name;
        public int limit;
        public boolean on = true;
        public int used = -1;
        public int left = 0;
        public boolean over = false;

        public String usedText() {
            // Three cases: negative means usage was unreadable, zero means the app was not opened
            // today, otherwise the text shows the minute count.
            if (used < 0) return "读不到";
            if (used == 0) return "今天没开过";
            return "今天 " + used + " 分钟";
        }

        public int percent() {
            if (limit <= 0 || used <= 0) return 0;
            // Integer percent, clamped to 0..100. For example, used 45 with limit 60 gives 75,
            // while used 90 with limit 60 gives 150, which is clamped to 100.
            int p = used * 100 / limit;
            return Math.max(0, Math.min(100, p));
        }
    }

    private static final String NAME = "nova_pet_limit";
    /**
     * Cap on the number of ids. add checks it only for new packages, so updating a package already
     * listed still works at the cap.
     */
    private static final int MAX = 30;
    /**
     * Guarded by synchronizing on the map itself. cacheAt of 0 means the cache has never been
     * filled.
     */
    private static final Map<String, Integer> CACHE = new HashMap<>();
    private static long cacheAt = 0;
    private static final long CACHE_MS = 30_000;

    private Limit() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String todayKey() {
        return Ui.dayKey();
    }

    private static long startOfToday() {
        // Local midnight in the default time zone, so "today" follows the device clock.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static boolean granted(Context c) {
        // Any throwable from the permission check is treated as not granted.
        try { return UsageRank.usageAccessGranted(c); } catch (Throwable e) { return false; }
    }

    // ==================== Query ====================

    /** Minutes the target app used today, or -1 if unavailable. */
    public static int usedMin(Context c, String pkg) {
        Map<String, Integer> m = todayMap(c);
        // An empty map is read as unreadable usage and gives -1. An app missing from a non-empty
        // map just had no foreground time, so it gives 0.
        if (m.isEmpty()) return -1;
        Integer v = m.get(pkg);
        return v == null ? 0 : v;
    }

    /** Today's foreground time, pkg -> minutes. Cached 30s to avoid repeat queries. */
    public static Map<String, Integer> todayMap(Context c) {
        synchronized (CACHE) {
            // The cacheAt > 0 test forces a real query on the first call. Copies are returned so
            // callers cannot change the shared cache.
            if (System.currentTimeMillis() - cacheAt < CACHE_MS && cacheAt > 0)
                return new HashMap<>(CACHE);
        }
        // The system query runs outside the lock. Two threads that miss the cache at once may both
        // query, and the later one overwrites the cache.
        Map<String, Integer> got = queryToday(c);
        synchronized (CACHE) {
            CACHE.clear();
            CACHE.putAll(got);
            cacheAt = System.currentTimeMillis();
            return new HashMap<>(got);
        }
    }

    /**
     * Returns an empty map when permission is missing, the service is absent, there are no
     * entries, or the read throws. Callers treat empty as unreadable.
     */
    private static Map<String, Integer> queryToday(Context c) {
        Map<String, Integer> out = new HashMap<>();
        if (!granted(c)) return out;
        try {
            UsageStatsManager um = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            if (um == null) return out;
            long start = startOfToday();
            long end = System.currentTimeMillis();
            List<UsageStats> list = um.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, start, end);
            if (list == null || list.isEmpty()) {
                out.clear();
                return out;
            }
            for (UsageStats u : list) {
                if (u == null || u.getPackageName() == null) continue;
                long ms = u.getTotalTimeInForeground();
                if (ms <= 0) continue;
                Integer old = out.get(u.getPackageName());
                // Milliseconds are truncated to whole minutes, so 119999 ms gives 1. An app with
                // under a minute still gets an entry of 0.
                int mins = (int) (ms / 60000);
                // Take max, not add — the same app can appear in several entries.
                if (old == null || mins > old) out.put(u.getPackageName(), mins);
            }
        } catch (Throwable e) { /* no permission / read failed */ }
        return out;
    }

    // ==================== limit list ====================

    public static List<L> list(Context c) {
        List<L> out = new ArrayList<>();
        String ids = prefs(c).getString("ids", "");
        if (ids == null || ids.isEmpty()) return out;
        Map<String, Integer> today = todayMap(c);
        boolean haveData = !today.isEmpty();
        for (String pkg : ids.split(",")) {
            if (pkg == null || pkg.isEmpty()) continue;
            L l = new L();
            l.pkg = pkg;
            // A package with no stored limit defaults to 60 minutes.
            l.limit = prefs(c).getInt("m_" + pkg, 60);
            l.on = prefs(c).getBoolean("on_" + pkg, true);
            l.name = appName(c, pkg);
            Integer v = today.get(pkg);
            // With no usage data, left stays 0 and over stays false for every row.
            if (!haveData) l.used = -1;
            else {
                l.used = v == null ? 0 : v;
                if (l.on && l.limit > 0) {
                    l.left = Math.max(0, l.limit - l.used);
                    l.over = l.used >= l.limit;
                }
            }
            out.add(l);
        }
        Collections.sort(out, new Comparator<L>() {
            public int compare(L a, L b) {
                // Over-limit first, then by usage descending.
                if (a.over != b.over) return a.over ? -1 : 1;
                // Within the same over state, rows sort by used descending, so unreadable rows
                // (-1) sort last.
                return b.used - a.used;
            }
        });
        return out;
    }

    private static String appName(Context c, String pkg) {
        String n = Actions.appLabel(c, pkg);
        return n == null ? pkg : n;
    }

    public static boolean add(Context c, String pkg, int minutes) {
        if (pkg == null || pkg.isEmpty()) return false;
        // Non-positive minutes become 30 here. Unlike setLimit, no 5-minute floor is applied.
        if (minutes <= 0) minutes = 30;
        SharedPreferences p = prefs(c);
        String ids = p.getString("ids", "");
        if (ids == null) ids = "";
        // A package already listed gets its limit updated and is re-enabled, without adding a
        // duplicate id.
        for (String x : ids.split(",")) if (pkg.equals(x)) {
            p.edit().putInt("m_" + pkg, minutes).putBoolean("on_" + pkg, true).apply();
            return true;
        }
        // The cap is only checked once the package is known to be new.
        if (count(c) >= MAX) return false;
        p.edit().putString("ids", ids.isEmpty() ? pkg : ids + "," + pkg)
                .putInt("m_" + pkg, minutes)
                .putBoolean("on_" + pkg, true)
                .apply();
        return true;
    }

    public static void remove(Context c, String pkg) {
        SharedPreferences p = prefs(c);
        String ids = p.getString("ids", "");
        if (ids == null || ids.isEmpty()) return;
        StringBuilder b = new StringBuilder();
        for (String x : ids.split(",")) {
            // Empty segments are dropped too, so rebuilding the string also removes stray commas.
            if (x == null || x.isEmpty() || x.equals(pkg)) continue;
            if (b.length() > 0) b.append(",");
            b.append(x);
        }
        p.edit().putString("ids", b.toString())
                .remove("m_" + pkg).remove("on_" + pkg).apply();
    }

    public static void setLimit(Context c, String pkg, int minutes) {
        if (pkg == null || pkg.isEmpty()) return;
        // Limits are floored at 5, so setLimit with 0 stores 5.
        prefs(c).edit().putInt("m_" + pkg, Math.max(5, minutes)).apply();
    }

    public static void setOn(Context c, String pkg, boolean on) {
        if (pkg == null || pkg.isEmpty()) return;
        prefs(c).edit().putBoolean("on_" + pkg, on).apply();
    }

    public static int count(Context c) {
        String ids = prefs(c).getString("ids", "");
        if (ids == null || ids.isEmpty()) return 0;
        int n = 0;
        for (String x : ids.split(",")) if (x != null && !x.isEmpty()) n++;
        return n;
    }

    // ==================== scolding ====================

    private static boolean saidToday(Context c, String pkg) {
        // The day's "s_" value is a comma-separated list of packages already scolded today.
        String s = prefs(c).getString("s_" + todayKey(), "");
        if (s == null || s.isEmpty()) return false;
        for (String x : s.split(",")) if (pkg.equals(x)) return true;
        return false;
    }

    private static void markSaid(Context c, String pkg) {
        String key = "s_" + todayKey();
        String s = prefs(c).getString(key, "");
        if (s == null) s = "";
        s = s.isEmpty() ? pkg : s + "," + pkg;
        // Per-day count of over-limit scolds.
        // Marking is only done by checkSay(): it only marks on the same call that scolds.
        String hk = "h_" + todayKey();
        // The scold list and the "h_" counter are written in one edit. apply() updates the
        // in-memory preferences at once, so the next saidToday sees the mark.
        prefs(c).edit().putString(key, s)
                .putInt(hk, prefs(c).getInt(hk, 0) + 1).apply();
    }

    /** Scold an app newly over its limit. Given when found over, once a day only. */
    public static String checkSay(Context c) {
        if (!granted(c)) return null;
        List<L> ls;
        // If building the list throws, no message is produced.
        try { ls = list(c); } catch (Exception e) { return null; }
        for (L l : ls) {
            if (!l.on || !l.over) continue;
            if (saidToday(c, l.pkg)) continue;       // already scolded today, quiet
            // The package is marked before the message returns, so each over-limit app is scolded
            // at most once per day key.
            markSaid(c, l.pkg);
            // Old per-day keys are pruned only when a scold happens.
            trim(c);
            try { Bus.notify(c, "app_over"); } catch (Exception e) {}
            try { Trace.add(c, "⏳", "「" + l.name + "」今天就到这儿吧"); } catch (Exception e) {}
            // Returns the first unscolded over-limit row in list() order, which puts over-limit
            // rows first, sorted by usage descending.
            return "⏳ 「" + l.name + "」今天已经 " + l.used + " 分钟了，"
                    + "线是自己划的 " + l.limit + " 分钟——剩下的明天再玩也不迟。";
        }
        return null;
    }

    /** Enabled apps over their limit today. Does not mark them as said. */
    public static List<L> overToday(Context c) {
        List<L> out = new ArrayList<>();
        for (L l : list(c)) if (l.on && l.over) out.add(l);
        return out;
    }

    /** The enabled app closest to its limit without being over it. */
    public static L nearest(Context c) {
        L best = null;
        for (L l : list(c)) {
            // Skips disabled, unreadable and already-over rows, then keeps the row with the
            // smallest left.
            if (!l.on || l.used < 0 || l.over) continue;
            if (best == null || l.left < best.left) best = l;
        }
        return best;
    }

    /** One-line summary of today's usage. null = no limits set. */
    public static String phrase(Context c) {
        List<L> all = list(c);
        if (all.isEmpty()) return null;
        int over = 0;
        int mins = 0;
        boolean read = true;
        for (L l : all) {
            // haveData is decided for the whole list in list(), so either every row is -1 or none
            // is.
            if (l.used < 0) { read = false; continue; }
            if (l.over) over++;
            mins += l.used;
        }
        if (!read) return all.size() + " 个应用限了时（还没给它读使用情况的权限）";
        String s = all.isEmpty() ? "" : (mins + " 分钟");
        // For example, 95 minutes with 2 over gives "95 分钟，有 2 个超了线".
        if (over > 0) s += "，有 " + over + " 个超了线";
        return s;
    }

    // ==================== history ====================

    /** Per-day over-limit scold counts, day key -> times. */
    public static Map<String, Integer> history(Context c) {
        Map<String, Integer> out = new HashMap<>();
        try {
            Map<String, ?> all = prefs(c).getAll();
            if (all == null) return out;
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (k != null && k.startsWith("h_")) {
                    // Only positive counts are kept. substring(2) strips the "h_" prefix and
                    // leaves the day key.
                    int v = prefs(c).getInt(k, 0);
                    if (v > 0) out.put(k.substring(2), v);
                }
            }
        } catch (Exception e) {}
        return out;
    }

    /** Prune per-day scold records and counts older than four days. */
    private static void trim(Context c) {
        try {
            SharedPreferences p = prefs(c);
            Map<String, ?> all = p.getAll();
            if (all == null) return;
            Calendar cal = Calendar.getInstance();
            // The cutoff is four days before now, formatted as an eight-digit year-month-day
            // string.
            cal.add(Calendar.DAY_OF_YEAR, -4);
            String cut = String.format(Locale.CHINA, "%04d%02d%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            SharedPreferences.Editor ed = null;
            for (String k : all.keySet()) {
                if (k == null) continue;
                if (!k.startsWith("s_") && !k.startsWith("h_")) continue;
                String day = k.substring(2);
                // Day strings are compared as text, and for equal-length zero-padded
                // year-month-day values that matches date order. Keys whose suffix is not eight
                // characters are left alone.
                if (day.length() != 8 || day.compareTo(cut) >= 0) continue;
                // The editor is created lazily, so nothing is written when no key needs pruning.
                if (ed == null) ed = p.edit();
                ed.remove(k);
            }
            if (ed != null) ed.apply();
        } catch (Exception e) {}
    }
}

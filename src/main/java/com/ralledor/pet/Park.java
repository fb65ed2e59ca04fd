/*
 * Keeps one parking session in a private SharedPreferences file. mark records the start time,
 * place, note and optional coordinates, and clear ends the session and adds one to the trip count.
 * Every reader derives the elapsed minutes from the stored start time, and the fee estimates
 * combine those minutes with the user's free minutes and hourly rate in cents. dueSay, phrase and
 * stats turn the same state into sentences. The told key stores the day a reminder was marked, so
 * dueSay stays quiet until the next day or the next mark.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Park 停车 —— 帮你记着车停在哪。
 *
 * 记住车停的位置（说一个地方就够了，有坐标就顺带记下）、备注、停了多久，
 * 以及按你自己填的免费时长和费率估算的停车费。全部存在本地。
 *
 * 存在它自己的 prefs：
 *   at(ms), where, note, lat_bits, lon_bits, told, hist, trips, last_min,
 *   free_min, rate_cents, cost_on, warn_min
 */
public final class Park {
    private Park() {}

    private static final String NAME = "nova_pet_park";
    /**
     * Joins the entries of the hist string, and history splits on it, so a place name containing
     * this character would be split apart.
     */
    private static final String SEP = Character.toString((char) 0x01);

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ---------- 读取 ----------
    public static boolean parked(Context c)     { return p(c).getLong("at", 0L) > 0L; }
    /**
     * A start time of 0 means no session, and both parked and minutes depend on this.
     */
    public static long at(Context c)            { return p(c).getLong("at", 0L); }
    public static String where(Context c)       { return p(c).getString("where", ""); }
    public static String note(Context c)        { return p(c).getString("note", ""); }

    /** 车停在哪（没写具体位置就记成模糊字样）。 */
    public static String whereText(Context c) {
        String w = where(c);
        return w.isEmpty() ? "（没写）" : w;
    }

    // ---------- 停车坐标（以 double 的位模式存成 long）----------
    public static boolean hasFix(Context c)     { return p(c).getLong("lat_bits", 0L) != 0L; }
    /**
     * Coordinates are kept as raw double bits. Zero bits mean no fix, so hasFix is false and these
     * return 0.0.
     */
    public static double lat(Context c)         { return Double.longBitsToDouble(p(c).getLong("lat_bits", 0L)); }
    public static double lon(Context c)         { return Double.longBitsToDouble(p(c).getLong("lon_bits", 0L)); }

    // ---------- 停车 / 取车 ----------

    /** 记下车停哪了（覆盖旧的）。 */
    public static synchronized void mark(Context c, String where, String note, double lat, double lon) {
        // All session keys go into one editor and are applied together. A latitude of exactly 0 is
        // stored as no fix, which matches the check in hasFix.
        SharedPreferences.Editor ed = p(c).edit();
        ed.putLong("at", System.currentTimeMillis());
        ed.putString("where", clean(where));
        ed.putString("note", clean(note));
        // 坐标有效才记，否则清掉上一回的：
        if (!Double.isNaN(lat) && !Double.isNaN(lon) && lat != 0d) {
            ed.putLong("lat_bits", Double.doubleToLongBits(lat));
            ed.putLong("lon_bits", Double.doubleToLongBits(lon));
        } else {
            ed.remove("lat_bits"); ed.remove("lon_bits");
        }
        ed.remove(KEY_TOLD);   // 新一次停车，提醒可以重新说
        ed.apply();
        // remember skips an empty place, so a mark without a place leaves the recent list
        // unchanged.
        remember(c, clean(where));   // 记进最近用过的地点
        // 记进行动记录：车停这儿了。
        Trace.add(c, "🚗", "车停下了：" + (clean(where).isEmpty() ? "没写位置" : clean(where)));
    }

    // ---------- 常停地点记忆 ----------

    /** 记住的常停地点（最近用过的在前，最多 6 个）。 */
    public static List<String> history(Context c) {
        // Empty pieces and repeats are dropped: a stored A, B, A yields [A, B].
        List<String> out = new ArrayList<>();
        String raw = p(c).getString("hist", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split(SEP)) if (!part.isEmpty() && !out.contains(part)) out.add(part);
        return out;
    }

    private static synchronized void remember(Context c, String where) {
        if (where.isEmpty()) return;
        // The new place goes first, followed by the older ones without it, and the list is cut to
        // six. Marking B over [A, B, C] gives [B, A, C].
        List<String> cur = new ArrayList<>();
        cur.add(where);
        for (String h : history(c)) if (!cur.contains(h)) cur.add(h);
        while (cur.size() > 6) cur.remove(cur.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (String h : cur) { if (sb.length() > 0) sb.append(SEP); sb.append(h); }
        p(c).edit().putString("hist", sb.toString()).apply();
    }

    /** 补写位置 / 备注。 */
    public static void editNote(Context c, String where, String note) {
        // Only where and note are rewritten. The start time, coordinates, told day and recent list
        // stay as they are.
        p(c).edit().putString("where", clean(where)).putString("note", clean(note)).apply();
    }

    /** 取车——清掉停车状态，并把这回的时长记个数。 */
    public static void clear(Context c) {
        // The minutes must be read before at is removed, because minutes is derived from at and
        // would return 0 afterwards.
        int mins = minutes(c);
        SharedPreferences.Editor ed = p(c).edit();
        ed.remove("at").remove("where").remove("note").remove("lat_bits").remove("lon_bits").remove(KEY_TOLD);
        ed.putInt("last_min", mins);
        // trips counts finished sessions only, and phrase and stats read 0 as never parked.
        ed.putInt("trips", p(c).getInt("trips", 0) + 1);
        ed.apply();
    }

    private static String clean(String s) {
        // Null becomes empty, the text is trimmed, newlines become spaces, and the result is cut
        // to 40 chars.
        s = s == null ? "" : s.trim().replace("\n", " ");
        if (s.length() > 40) s = s.substring(0, 40);
        return s;
    }

    // ---------- 时长 ----------
    public static int minutes(Context c) {
        long at = at(c);
        if (at <= 0) return 0;
        // Whole minutes, rounded down. A clock set back before at would give a negative value,
        // which is clamped to 0.
        long m = (System.currentTimeMillis() - at) / 60000L;
        return (int) Math.max(0, m);
    }

    public static String durText(int m) {
        if (m < 1) return "刚停下一小会儿";
        if (m < 60) return m + " 分钟";
        // Example: 125 gives 2 hours 5 min, and 120 gives just 2 hours.
        int h = m / 60, r = m % 60;
        return r == 0 ? h + " 小时" : (h + " 小时 " + r + " 分");
    }

    // ---------- 计费 ----------
    // 按你自己填的免费时长和每小时费率估算，纯本地。

    public static int freeMin(Context c)        { return p(c).getInt("free_min", 0); }
    /**
     * Clamped to 0..1440, at most one day.
     */
    public static void setFreeMin(Context c, int m) { p(c).edit().putInt("free_min", Math.max(0, Math.min(1440, m))).apply(); }
    public static int rateCents(Context c)      { return p(c).getInt("rate_cents", 0); }   // 每小时，分；0 = 没填费率

    // ---------- 停车计费开关 ----------
    public static boolean costOn(Context c)     { return p(c).getBoolean("cost_on", false); }
    public static void setCostOn(Context c, boolean on) { p(c).edit().putBoolean("cost_on", on).apply(); }
    /**
     * Clamped to 0..100000 cents per hour.
     */
    public static void setRateCents(Context c, int cents) { p(c).edit().putInt("rate_cents", Math.max(0, Math.min(100000, cents))).apply(); }

    /** 免费还剩多少分（>0=还在免费内；<=0=已经在计费了；-9999=没计费数据）。 */
    public static int freeLeft(Context c) {
        // -9999 is a sentinel that dueSay and phrase compare against, not a real count.
        if (!parked(c)) return -9999;
        int free = freeMin(c);
        if (free <= 0) return -9999;          // 没填免费时长，没法判断
        return free - minutes(c);
    }

    /** 大概要收多少分（0 = 还在免费内、或没填费率）。 */
    public static long feeCents(Context c) {
        if (!parked(c)) return 0;
        int rate = rateCents(c);
        if (rate <= 0) return 0;              // 没填每小时多少钱，不瞎猜
        // Example: rate 500, free 30, parked 95 min gives over 65, then (65+59)/60 = 2 hours, for
        // 1000 cents. The long cast keeps the product from overflowing int.
        int over = minutes(c) - freeMin(c);
        if (over <= 0) return 0;
        long hours = (over + 59) / 60L;       // 超出部分按小时向上取整
        return (long) rate * hours;
    }

    // ---------- 免费快到提醒 ----------
    private static final String KEY_TOLD = "told";

    public static int warnMin(Context c)        { return p(c).getInt("warn_min", 20); }
    public static void setWarnMin(Context c, int m) { p(c).edit().putInt("warn_min", Math.max(0, Math.min(180, m))).apply(); }
    /**
     * told holds the yyyyMMdd key of the day markTold ran. A new day, or a mark or clear (both
     * remove told), makes this false.
     */
    public static boolean toldToday(Context c)  { return dayKey().equals(p(c).getString(KEY_TOLD, "")); }
    public static void markTold(Context c)      { p(c).edit().putString(KEY_TOLD, dayKey()).apply(); }

    /**
     * 停着的车要不要提醒（本地判断）。
     * 两种情况：① 免费时长快用完或已用完；② 填了费率且已经停了很久。当天说过就不再说。
     * @return 要说的那句话；不用说则 null
     */
    public static String dueSay(Context c) {
        // The first branch also covers free time that has run out. With warnMin 20, left 15 warns
        // ahead of time and left -10 reports 10 minutes over.
        if (!parked(c) || toldToday(c)) return null;
        int left = freeLeft(c);
        if (left != -9999 && left <= warnMin(c)) {
            if (left > 0) return "\uD83D\uDE97 车停了 " + durText(minutes(c)) + "，免费还剩 " + left + " 分钟——要走这会儿正好";
            long fee = feeCents(c);
            return "\uD83D\uDE97 免费的时间过了 " + (-left) + " 分钟，"
                    + (fee > 0 ? "照你定的价大概 " + Ledger.fmt(fee) + "。" : "开始计费了。");
        }
        // 填了费率、停了三小时以上，也提一嘴
        if (rateCents(c) > 0 && minutes(c) >= 180) {
            // Reached when no free time is set or the warning window hasn't started yet. In the
            // second case the fee is still 0, so the fallback question is asked.
            long fee = feeCents(c);
            return "\uD83D\uDE97 车已经停了 " + durText(minutes(c)) + "，"
                    + (fee > 0 ? "大概要 " + Ledger.fmt(fee) + "，挪不挪你定。" : "要不要去挪一下？");
        }
        return null;
    }

    /** 说一句停车状态。没有停车、也没停过 → null。 */
    public static String phrase(Context c) {
        if (!parked(c)) {
            // last_min is written only by clear, so it describes the most recently finished
            // session.
            int trips = p(c).getInt("trips", 0);
            if (trips == 0) return null;
            return "车不在外头停着。上一回停了 " + durText(p(c).getInt("last_min", 0));
        }
        StringBuilder sb = new StringBuilder("车停在 ").append(whereText(c))
                .append("，已经 ").append(durText(minutes(c)));
        // 有计费数据就顺着说一句——没数据就不说。
        int left = freeLeft(c);
        // Free time left is shown while it is positive. Otherwise a fee above 0 is appended.
        if (left != -9999 && left > 0) sb.append("，免费还剩 ").append(left).append(" 分钟");
        else {
            long fee = feeCents(c);
            if (fee > 0) sb.append("，大概 ").append(Ledger.fmt(fee));
        }
        return sb.toString();
    }

    /** 停车记录的简单统计。没有可报的 → null。 */
    public static String stats(Context c) {
        int trips = p(c).getInt("trips", 0);
        if (trips == 0) return null;
        // Because trips counts only finished sessions, a first session still in progress returns
        // null above.
        if (parked(c)) return "这会儿车还停着，已经 " + durText(minutes(c)) + "（" + whereText(c) + "）";
        return "总共记录了 " + trips + " 趟，上一趟停了 " + durText(p(c).getInt("last_min", 0));
    }

    /** 停着时记下的位置和备注（没停车 → 空）。 */
    public static List<String> hits(Context c) {
        List<String> out = new ArrayList<>();
        if (!parked(c)) return out;
        // The place comes first, then the note, and empty values are skipped.
        String w = where(c); if (!w.isEmpty()) out.add(w);
        String n = note(c);  if (!n.isEmpty()) out.add(n);
        return out;
    }

    private static String dayKey() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. The key follows the device's default time
        // zone, so the day rolls over at local midnight.
        return String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
}

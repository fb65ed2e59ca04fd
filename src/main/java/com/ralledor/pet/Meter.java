/*
 * Keeps the user's own numeric series and their daily readings in one SharedPreferences file. The
 * series list is one string under "series", and each series' readings are one string under "v_"
 * plus its id; records are joined by control characters. Each read re-parses and re-sorts the
 * whole string, and each write rebuilds and rewrites it, so the mutators run read, change and save
 * under one class lock. Readings are longs scaled by 1000 and keyed by a YYYYMMDD int. On top of
 * storage sit text helpers: a trend from two seven-day medians, goal checks, summary lines and a
 * once-per-day "told" flag.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 主人自己在记的数——体重、睡眠、心情，任何你想让它记得的数字。
 *
 * 数字统一整成“整毫”存，展示时按你这把尺的位数回放。
 *
 * 单位也只是一串字，不做换算。
 */
public final class Meter {

    private Meter() {}

    /**
     * Prefs file name; the keys inside it are "series", "v_<id>" and "told".
     */
    private static final String NAME = "nova_pet_meter";
    private static final String SERIES = "series";

    /**
     * Only touched inside the synchronized newId and kept in memory only, so after a restart it is
     * 0 again and the current time is used as is.
     */
    private static long LAST_ID = 0;

    // 存盘用的控制字符，都是用户敲不出来的：
    // 0x02 字段分隔，0x03 记录分隔。
    private static final String FIELD_SEP = Character.toString((char) 2);
    /**
     * clean() turns both separators into spaces in any user text before saving, so what the user
     * types cannot change how a stored string splits.
     */
    private static final String RECORD_SEP = Character.toString((char) 3);

    // 读数一进库就整成"整毫"（×1000），显示时再 /1000。
    private static final int SCALE = 1000;

    /**
     * One series; its fields are stored as nine fields in this order: id, name, unit, dec,
     * higherBetter, goal, priv, note, madeAt.
     */
    public static final class S {
        public long id;
        public String name = "";
        public String unit = "";
        public int dec = 1;            // 显示几位小数，0..3
        public boolean higherBetter = true; // 越高越好？
        public long goal = 0;          // 整毫；0=没定目标
        public boolean priv = false;   // 私密的不进 openSeries()
        public String note = "";
        public long madeAt;

        public String nameText() {
            return name != null && !name.isEmpty() ? name : "没写名字";
        }

        /** 把一个整毫读数按这把尺的位数摆出来。 */
        public String fmt(long milli) {
            // E.g. milli 65300, dec 1, unit "kg" gives "65.3 kg"; digits beyond dec are rounded by
            // DecimalFormat.
            double v = milli / (double) SCALE;
            String num = new DecimalFormat(pattern(dec)).format(v);
            return num + (unit != null && !unit.isEmpty() ? " " + unit : "");
        }

        /**
         * Same number as fmt but without the unit, for sentences that already say what is
         * measured.
         */
        public String fmtNum(long milli) {
            return new DecimalFormat(pattern(dec)).format(milli / (double) SCALE);
        }
    }

    public static final class V {
        /**
         * Numeric order of YYYYMMDD keys matches calendar order, which lets values() sort days and
         * window() filter them with plain int comparisons.
         */
        public int day;       // 年月日，YYYYMMDD
        public long milli;    // 整毫
        public String note = "";
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ───────────── 尺子 ─────────────

    private static synchronized void saveSeries(Context c, List<S> all) {
        StringBuilder sb = new StringBuilder();
        for (S s : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(s.id).append(FIELD_SEP).append(clean(s.name)).append(FIELD_SEP)
                    .append(clean(s.unit)).append(FIELD_SEP).append(s.dec).append(FIELD_SEP)
                    .append(s.higherBetter ? 1 : 0).append(FIELD_SEP).append(s.goal)
                    .append(FIELD_SEP).append(s.priv ? 1 : 0).append(FIELD_SEP)
                    .append(clean(s.note)).append(FIELD_SEP).append(s.madeAt);
        }
        sp(c).edit().putString(SERIES, sb.toString()).apply();
    }

    public static List<S> series(Context c) {
        List<S> out = new ArrayList<>();
        String raw = sp(c).getString(SERIES, "");
        if (raw.isEmpty()) return out;
        // split takes a regex, and these control characters have no regex meaning. The -1 limit
        // keeps trailing empty fields, so a blank note still leaves nine fields.
        for (String r : raw.split(RECORD_SEP)) {
            String[] f = r.split(FIELD_SEP, -1);
            // A record with fewer than nine fields is skipped without notice.
            if (f.length < 9) continue;
            S s = new S();
            try {
                s.id = Long.parseLong(f[0]);
            } catch (Exception e) {
                continue; // id 都没了，这一条作废
            }
            s.name = f[1];
            s.unit = f[2];
            // A bad or out-of-range stored dec falls back into 0..3.
            try { s.dec = Integer.parseInt(f[3]); } catch (Exception e) { s.dec = 1; }
            if (s.dec < 0) s.dec = 0;
            if (s.dec > 3) s.dec = 3;
            // Any stored text other than "0" counts as higher-is-better, while priv is true only
            // for exactly "1".
            s.higherBetter = !"0".equals(f[4]);
            try { s.goal = Long.parseLong(f[5]); } catch (Exception e) { s.goal = 0; }
            s.priv = "1".equals(f[6]);
            s.note = f[7];
            try { s.madeAt = Long.parseLong(f[8]); } catch (Exception e) { s.madeAt = 0; }
            out.add(s);
        }
        // Oldest series first. Collections.sort is stable, so equal madeAt values keep their
        // stored order.
        Collections.sort(out, new Comparator<S>() {
            @Override
            public int compare(S a, S b) {
                return a.madeAt < b.madeAt ? -1 : a.madeAt > b.madeAt ? 1 : 0;
            }
        });
        return out;
    }

    /** 不算私密的那些。 */
    public static List<S> openSeries(Context c) {
        List<S> out = new ArrayList<>();
        for (S s : series(c))
            if (!s.priv) out.add(s);
        return out;
    }

    /**
     * New series is appended to the stored list and returned with its fresh id.
     */
    public static synchronized S addSeries(Context c, String name, String unit, int dec,
                              boolean higherBetter, long goalMilli, boolean priv, String note) {
        S s = new S();
        s.id = newId();
        s.name = clean(name);
        s.unit = clean(unit);
        // E.g. dec 5 becomes 3 and -2 becomes 0. goalMilli is taken as given, and 0 means no goal.
        s.dec = dec < 0 ? 0 : (dec > 3 ? 3 : dec);
        s.higherBetter = higherBetter;
        s.goal = goalMilli;
        s.priv = priv;
        s.note = clean(note);
        s.madeAt = System.currentTimeMillis();
        List<S> all = series(c);
        all.add(s);
        saveSeries(c, all);
        return s;
    }

    /**
     * Copies only name, unit, dec, direction, goal, privacy and note onto the stored entry with
     * the same id; id and madeAt stay. With no matching id, nothing is written.
     */
    public static synchronized void saveOne(Context c, S s) {
        List<S> all = series(c);
        for (S x : all) {
            if (x.id != s.id) continue;
            x.name = clean(s.name);
            x.unit = clean(s.unit);
            x.dec = s.dec < 0 ? 0 : (s.dec > 3 ? 3 : s.dec);
            x.higherBetter = s.higherBetter;
            x.goal = s.goal;
            x.priv = s.priv;
            x.note = clean(s.note);
            saveSeries(c, all);
            return;
        }
    }

    /** 连带这条线记下的数一起丢。 */
    public static synchronized void removeSeries(Context c, long id) {
        List<S> all = series(c);
        List<S> keep = new ArrayList<>();
        for (S s : all) if (s.id != id) keep.add(s);
        saveSeries(c, keep);
        // Also drops that series' readings key.
        sp(c).edit().remove("v_" + id).apply();
    }

    // ───────────── 读数 ─────────────

    private static synchronized void saveValues(Context c, long id, List<V> all) {
        StringBuilder sb = new StringBuilder();
        for (V v : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            // day and milli are numbers and need no cleaning; only the note goes through clean().
            sb.append(v.day).append(FIELD_SEP).append(v.milli).append(FIELD_SEP).append(clean(v.note));
        }
        sp(c).edit().putString("v_" + id, sb.toString()).apply();
    }

    /** 按天排好，老的在前。 */
    public static List<V> values(Context c, long id) {
        List<V> out = new ArrayList<>();
        String raw = sp(c).getString("v_" + id, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEP)) {
            String[] f = r.split(FIELD_SEP, -1);
            // A record needs at least day and milli; the note is optional.
            if (f.length < 2) continue;
            V v = new V();
            try {
                v.day = Integer.parseInt(f[0]);
                v.milli = Long.parseLong(f[1]);
            } catch (Exception e) {
                continue;
            }
            v.note = f.length > 2 ? f[2] : "";
            out.add(v);
        }
        Collections.sort(out, new Comparator<V>() {
            @Override
            public int compare(V a, V b) {
                return a.day < b.day ? -1 : a.day > b.day ? 1 : 0;
            }
        });
        return out;
    }

    /**
     * 记一笔。同一天再记就覆盖当天那笔。
     */
    public static synchronized V put(Context c, long id, int day, long milli, String note) {
        V v = new V();
        // A day of 0 or less means today.
        v.day = day > 0 ? day : todayKey();
        v.milli = milli;
        v.note = clean(note);
        List<V> all = values(c, id);
        boolean hit = false;
        // A reading for the same day replaces the old one in place, so each day holds at most one
        // reading after put.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).day == v.day) {
                all.set(i, v);
                hit = true;
                break;
            }
        }
        if (!hit) all.add(v);
        saveValues(c, id, all);
        // Any exception from this call is swallowed; the reading has already been saved by then.
        try {
            Bus.good(c, "meter_log", 0);
        } catch (Exception ignored) {}
        return v;
    }

    public static synchronized void dropDay(Context c, long id, int day) {
        List<V> all = values(c, id);
        List<V> keep = new ArrayList<>();
        for (V v : all) if (v.day != day) keep.add(v);
        saveValues(c, id, keep);
    }

    /**
     * Newest day, since values() sorts by day; null when there are none.
     */
    public static V latest(Context c, long id) {
        List<V> l = values(c, id);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public static V today(Context c, long id) {
        int k = todayKey();
        for (V v : values(c, id))
            if (v.day == k) return v;
        return null;
    }

    /** 连着记了几天。 */
    public static int streakDays(Context c, long id) {
        List<V> l = values(c, id);
        if (l.isEmpty()) return 0;
        int todayK = todayKey();
        V last = l.get(l.size() - 1);
        // A streak counts only if the newest reading is today or yesterday; otherwise it is broken
        // and the result is 0.
        if (last.day != todayK && last.day != dayKeyOffset(-1)) return 0;
        Calendar cal = Calendar.getInstance();
        // 从最新一天往前数，天天都在就接着数
        if (last.day != todayK) cal.add(Calendar.DAY_OF_YEAR, -1);
        int n = 0;
        // Walks readings newest first, stepping the expected day back one each match. E.g.
        // readings today, yesterday and three days ago: today matches (1), yesterday matches (2),
        // then three days ago is below the expected two-days-ago, so the loop stops at 2.
        for (int i = l.size() - 1; i >= 0; i--) {
            int expect = dayKeyOf(cal);
            if (l.get(i).day == expect) {
                n++;
                cal.add(Calendar.DAY_OF_YEAR, -1);
            } else if (l.get(i).day < expect) {
                break;
            }
        }
        return n;
    }

    // ───────────── 说一声 ─────────────

    /**
     * 整毫读数的中位数，换回原单位。
     */
    public static double median(List<Long> xs) {
        // An empty list gives 0.
        if (xs.isEmpty()) return 0;
        List<Long> copy = new ArrayList<>(xs);
        Collections.sort(copy);
        int n = copy.size();
        if (n % 2 == 1) return copy.get(n / 2) / (double) SCALE;
        // Even count: average the middle two, dividing by 2000 in one go. E.g. 65000, 66000,
        // 67000, 68000 gives (66000 + 67000) / 2000 = 66.5.
        return (copy.get(n / 2 - 1) + copy.get(n / 2)) / (SCALE * 2.0);
    }

    /**
     * Collects milli values for days from today minus (backDays + spanDays - 1) through today
     * minus backDays, inclusive. E.g. span 7, back 0 is the last seven days including today; span
     * 7, back 7 is the seven days before those.
     */
    public static List<Long> window(Context c, long id, int spanDays, int backDays) {
        List<V> all = values(c, id);
        List<Long> res = new ArrayList<>();
        if (all.isEmpty()) return res;
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, -backDays);
        int hi = dayKeyOf(end);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -(backDays + spanDays - 1));
        int lo = dayKeyOf(start);
        for (V v : all)
            if (v.day >= lo && v.day <= hi) res.add(v.milli);
        return res;
    }

    /** 这条线最近这阵子往哪走：比较近七天和再往前七天的中位数。 */
    public static String trendPhrase(Context c, S s) {
        List<V> all = values(c, s.id);
        if (all.isEmpty()) return "还没记过一次。";
        if (all.size() < 3)
            return "记了 " + all.size() + " 次，再多记 " + (3 - all.size()) + " 天才看得出来往哪走。";
        List<Long> now = window(c, s.id, 7, 0);
        List<Long> pre = window(c, s.id, 7, 7);
        V last = all.get(all.size() - 1);
        // Needs at least three readings overall, and then at least two readings in each seven-day
        // window, before it compares.
        if (now.size() >= 2 && pre.size() >= 2) {
            double a = median(now), b = median(pre);
            double diff = a - b;
            // Relative change against the earlier median. When that median is near zero, rel is 0
            // and the result reads as flat.
            double rel = Math.abs(b) > 0.0001 ? Math.abs(diff) / Math.abs(b) : 0;
            // E.g. now 65.0 and before 66.0: diff -1, rel about 0.015, so flat. Before 70.0: rel
            // about 0.071, so down by 5.0 (shown with the series' decimals).
            if (rel < 0.03) {
                return "这七天和上一个七天幾乎持平，都在 "
                        + s.fmtNum(Math.round(a * SCALE)) + " 上下。";
            }
            boolean up = diff > 0;
            // The move counts as good when its direction matches higherBetter.
            boolean good = up == s.higherBetter;
            String delta = s.fmtNum(Math.round(Math.abs(diff) * SCALE));
            if (good)
                return "这七天比上一个七天" + (up ? "往上走了" : "往下走了") + " " + delta + "，是往好的那头去的。";
            return "这七天比上一个七天" + (up ? "往上走了" : "往下走了") + " " + delta + "，方向有点偏，你自己心里有数就行。";
        }
        // 凑不齐能比的两段：只报现状。
        return "最近一次是 " + s.fmt(last.milli) + "。" +
                (all.size() < 7 ? "还得攒够七天才讲得出趋势。" : "前后都还没凑够能比的两段。");
    }

    public static boolean reached(Context c, S s) {
        // Goal 0 means no goal; only the newest reading is compared, and reaching the goal exactly
        // counts in either direction.
        if (s.goal == 0) return false;
        V last = latest(c, s.id);
        if (last == null) return false;
        return s.higherBetter ? last.milli >= s.goal : last.milli <= s.goal;
    }

    /** 定了目标、还没摸着、近三天又在记的一条。 */
    public static S dueSay(Context c) {
        // Walks all series in madeAt order, private ones included, and returns the first with a
        // goal not yet reached and a reading at most three days old.
        for (S s : series(c)) {
            if (s.goal == 0) continue;
            if (reached(c, s)) continue;
            V last = latest(c, s.id);
            if (last == null) continue;
            if (daysSince(last.day) <= 3) return s;
        }
        return null;
    }

    public static String sayText(Context c, S s) {
        // A null series gives null.
        if (s == null) return null;
        V last = latest(c, s.id);
        return s.nameText() + "现在是 " + (last == null ? "没数" : s.fmt(last.milli)) + "，" +
                (s.higherBetter ? "还差一点到你定的那条线。" : "还差一点降到你定的那条线。");
    }

    /** 只看不私密的尺。 */
    public static String phrase(Context c) {
        List<S> ss = openSeries(c);
        if (ss.isEmpty()) return "你还没定过自己在记的数。";
        StringBuilder sb = new StringBuilder();
        sb.append("你自己在记 ").append(ss.size()).append(" 样东西。");
        S best = null;
        int bestDay = 0;
        for (S s : ss) {
            V v = latest(c, s.id);
            if (v == null) continue;
            // Using >= means that on equal days the later series in madeAt order wins.
            if (v.day >= bestDay) {
                bestDay = v.day;
                best = s;
            }
        }
        if (best != null) {
            V v = latest(c, best.id);
            sb.append("最近一次记的是").append(best.nameText()).append("，")
                    .append(best.fmt(v.milli)).append("。");
        }
        return sb.toString();
    }

    /** 尺数、总数和今天记了几次的一行；没有不私密的尺时为 null。 */
    public static String stats(Context c) {
        List<S> ss = openSeries(c);
        if (ss.isEmpty()) return null;
        int total = 0, todayN = 0;
        for (S s : ss) {
            // Counts every stored reading across open series, plus how many of them have a reading
            // today.
            total += values(c, s.id).size();
            if (today(c, s.id) != null) todayN++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ss.size()).append(" 把尺　一共 ").append(total).append(" 个数");
        if (todayN > 0) sb.append("　今天就记了 ").append(todayN).append(" 次");
        else sb.append("　今天还没记");
        return sb.toString();
    }

    public static boolean toldToday(Context c) {
        // "told" holds the day key of the last markTold, so this turns false again on the next
        // calendar day without any reset.
        return String.valueOf(todayKey()).equals(sp(c).getString("told", ""));
    }

    public static void markTold(Context c) {
        sp(c).edit().putString("told", String.valueOf(todayKey())).apply();
    }

    // ───────────── 小工具 ─────────────

    /**
     * 解析 "65.3" 这种输入成整毫，解析不了返回 Long.MIN_VALUE。
     *
     * 用 Math.round 把输入浮点圆到最近的整毫，而不是直接截断。
     */
    public static long parseMilli(String text) {
        if (text == null) return Long.MIN_VALUE;
        // Only plain spaces are removed, so "65 .3" parses as 65.3, and null or empty input gives
        // the Long.MIN_VALUE sentinel.
        String t = text.trim().replace(" ", "");
        if (t.isEmpty()) return Long.MIN_VALUE;
        try {
            double d = Double.parseDouble(t);
            // Besides plain numbers, parseDouble accepts forms like "1e3" (giving 1000000), "NaN"
            // rounds to 0, and "Infinity" rounds to Long.MAX_VALUE.
            return Math.round(d * SCALE);
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    public static int todayKey() {
        return dayKeyOf(Calendar.getInstance());
    }

    private static int dayKeyOf(Calendar cal) {
        // Calendar months start at 0, hence the +1; the key uses local time.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    private static int dayKeyOffset(int off) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, off);
        return dayKeyOf(c);
    }

    private static int daysSince(int day) {
        // Keys with a year before 2000 or an impossible month or day return 99, well past dueSay's
        // three-day limit.
        int y = day / 10000, m = (day / 100) % 100, d = day % 100;
        if (y < 2000 || m < 1 || m > 12 || d < 1) return 99;
        Calendar t = Calendar.getInstance();
        t.set(y, m - 1, d, 0, 0, 0);
        t.set(Calendar.MILLISECOND, 0);
        long diff = System.currentTimeMillis() - t.getTimeInMillis();
        // Whole days from local midnight of that day to now, rounded down. E.g. any time today for
        // yesterday's key gives 1; future days give 0.
        int n = (int) (diff / 86400000L);
        return n >= 0 ? n : 0;
    }

    /**
     * Millisecond timestamp, bumped by one when called twice in the same millisecond or after the
     * clock goes back, so ids within one process keep increasing.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= LAST_ID) t = LAST_ID + 1;
        LAST_ID = t;
        return t;
    }

    /**
     * Any dec of 3 or more gets three decimals, and 0 or less gets none.
     */
    private static String pattern(int dec) {
        if (dec <= 0) return "0";
        if (dec == 1) return "0.0";
        if (dec == 2) return "0.00";
        return "0.000";
    }

    private static String clean(String s) {
        // Null becomes "", separators become spaces, and the result is trimmed.
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }
}

/*
 * Times one named activity at a time and keeps a history of finished runs, all in one private
 * SharedPreferences file. The key "st" holds OFF, RUN or HOLD. "base" holds time from earlier
 * segments, and "since" holds when the current running segment began. start, hold and lap move the
 * live state, and stop turns it into a record. Records are stored newest first in a single string
 * that records and saveRecs rebuild on every change. median, phrase and stats then read that list
 * back.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * 掐表：记下正在花在一件事上的时间，只记不响。
 * 停表时落一条记录；同名记录攒够三次，才给出这类事的中位时长。
 */
public final class Stopwatch {
    private Stopwatch() {}
    private static final String NAME = "nova_pet_stopwatch";

    /**
     * In RUN the total is base plus the time since "since". In HOLD, base alone is the total.
     */
    public static final int OFF = 0, RUN = 1, HOLD = 2;
    /**
     * Code points 1 and 2 split records and fields; clean strips both from names, so a name cannot
     * break the format.
     */
    private static final String SEP_ITEM  = Character.toString((char) 1);
    private static final String SEP_FIELD = Character.toString((char) 2);
    /**
     * stop drops the oldest records beyond this many.
     */
    private static final int MAX_REC = 200;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // 名字会拼进记录串里：去掉分隔符和换行，最长 20 个字符。
    private static String clean(String s) {
        if (s == null) s = "";
        s = s.trim();
        s = s.replace(SEP_ITEM, " ").replace(SEP_FIELD, " ").replace("\n", " ");
        if (s.length() > 20) s = s.substring(0, 20);
        return s;
    }

    // ================= 现在在不在记 =================

    public static int state(Context c) { return sp(c).getInt("st", OFF); }

    public static String label(Context c) { return sp(c).getString("nm", ""); }

    /** 已经流过的毫秒数——暂停和跑着的累计要加起来；关了就是 0，不是负的、也不是上一次的。 */
    public static long elapsed(Context c) {
        SharedPreferences s = sp(c);
        int st = s.getInt("st", OFF);
        if (st == OFF) return 0;
        long base = s.getLong("base", 0);
        // The max guards against a clock set backwards. Example: base 5000 with since 10 s ago
        // gives 15000.
        if (st == RUN) base += Math.max(0, System.currentTimeMillis() - s.getLong("since", 0));
        return base;
    }

    public static void start(Context c, String name) {
        SharedPreferences s = sp(c);
        int st = s.getInt("st", OFF);
        if (st == RUN) return; // 已经在跑：别把开始时间重置了
        // Resuming from HOLD keeps the accumulated base; starting from OFF begins at zero.
        long base = (st == HOLD) ? s.getLong("base", 0) : 0;
        SharedPreferences.Editor e = s.edit().putInt("st", RUN).putLong("base", base)
                .putLong("since", System.currentTimeMillis())
                .putString("nm", clean(name));
        // Lap marks are cleared only on a fresh start, so a resume keeps them. The name is still
        // replaced by the new argument.
        if (st != HOLD) e.putString("laps", "").putLong("lapAt", 0).putInt("lapN", 0);
        e.apply();
    }

    public static void hold(Context c) {
        SharedPreferences s = sp(c);
        if (s.getInt("st", OFF) != RUN) return;
        long base = elapsed(c); // 把跑着的那段并进 base，再停下来
        // since is zeroed because elapsed ignores it outside RUN.
        s.edit().putInt("st", HOLD).putLong("base", base).putLong("since", 0).apply();
    }

    public static void lap(Context c) {
        SharedPreferences s = sp(c);
        if (s.getInt("st", OFF) != RUN) return;
        String laps = s.getString("laps", "");
        // Each mark is the cumulative elapsed time, not the lap's own length; thisLap does the
        // subtraction.
        long at = elapsed(c);
        int n = s.getInt("lapN", 0) + 1;
        StringBuilder sb = new StringBuilder(laps);
        if (sb.length() > 0) sb.append(SEP_ITEM);
        sb.append(at);
        s.edit().putString("laps", sb.toString()).putInt("lapN", n).apply();
    }

    /** 每次掐表时记下的累计时刻（毫秒）。 */
    public static long[] laps(Context c) {
        String raw = sp(c).getString("laps", "");
        if (raw == null || raw.isEmpty()) return new long[0];
        String[] p = raw.split(SEP_ITEM);
        long[] out = new long[p.length];
        for (int i = 0; i < p.length; i++) {
            // A malformed entry becomes 0 instead of aborting the whole list.
            try { out[i] = Long.parseLong(p[i].trim()); } catch (Exception e) { out[i] = 0; }
        }
        return out;
    }

    public static int lapCount(Context c) { return sp(c).getInt("lapN", 0); }

    /** 这一段已经走了多久：总时长减去最后一次掐表时的累计时刻。 */
    public static long thisLap(Context c) {
        long[] l = laps(c);
        long now = elapsed(c);
        // With marks [60000, 150000] and elapsed 200000, the current lap is 50000.
        if (l.length == 0) return now;
        long prev = l[l.length - 1];
        return Math.max(0, now - prev);
    }

    // ================= 停表：记一条，按名字比 =================

    public static final class R {
        public String name = "";
        public long   ms   = 0;   // 总毫秒
        public long   end  = 0;   // 停表的时刻；按天统计都算在这上面
        public int    laps = 0;

        public String nameText() { return name.isEmpty() ? "没起名字的一段" : name; }

        public String durText()  { return dur(ms); }

        /** 掐过几段——一段及以下不提。 */
        public String lapText() {
            if (laps <= 1) return "";
            // Integer division: 90000 ms over 3 laps gives 30000, shown as "30 秒".
            return laps + " 段，每段平均 " + dur(ms / laps);
        }
    }

    /** 停下并落一条记录；没在记或不到一秒时返回 null。 */
    public static R stop(Context c) {
        SharedPreferences s = sp(c);
        if (s.getInt("st", OFF) == OFF) return null;
        // Read before the state is cleared, since elapsed returns 0 once OFF.
        long total = elapsed(c);
        String name = s.getString("nm", "");
        int laps = s.getInt("lapN", 0);

        // The live state is cleared even when the run is then discarded as too short, so a
        // sub-second run leaves no trace.
        s.edit().putInt("st", OFF).putLong("base", 0).putLong("since", 0)
                .putString("laps", "").putInt("lapN", 0).putLong("lapAt", 0).apply();

        if (total < 1000) return null; // 不到一秒的不记

        R r = new R();
        r.end = System.currentTimeMillis();
        r.ms = total;
        r.name = name == null ? "" : name;
        r.laps = laps;

        // Read-modify-write of the whole list; the record's name is cleaned again on save.
        List<R> all = records(c);
        all.add(0, r); // 最近的在前
        while (all.size() > MAX_REC) all.remove(all.size() - 1);
        saveRecs(c, all);

        Bus.notify(c, "watch_stop");
        Trace.add(c, "⏱️", "掐了一趟 " + r.nameText() + "，" + dur(total));
        return r;
    }

    /**
     * Unlike stop, this also clears the name and never writes a record.
     */
    public static void reset(Context c) {
        sp(c).edit().putInt("st", OFF).putLong("base", 0).putLong("since", 0)
                .putString("laps", "").putInt("lapN", 0).putLong("lapAt", 0).putString("nm", "")
                .apply();
    }

    /**
     * Works in any state; the new name is what a later stop records.
     */
    public static void rename(Context c, String name) {
        sp(c).edit().putString("nm", clean(name)).apply();
    }

    // ================= 记录 =================

    public static List<R> records(Context c) {
        List<R> out = new ArrayList<>();
        String raw = sp(c).getString("recs", "");
        if (raw == null || raw.isEmpty()) return out;
        // Entries with fewer than two fields, or with numbers that fail to parse, are skipped
        // silently.
        for (String item : raw.split(SEP_ITEM)) {
            if (item.isEmpty()) continue;
            String[] f = item.split(SEP_FIELD);
            if (f.length < 2) continue;
            try {
                R r = new R();
                r.end = Long.parseLong(f[0]);
                r.ms  = Long.parseLong(f[1]);
                // Name and lap count are optional, so shorter entries still load with defaults.
                if (f.length > 2) r.name = f[2];
                if (f.length > 3) r.laps = Integer.parseInt(f[3]);
                out.add(r);
            } catch (Exception ignored) {}
        }
        return out;
    }

    private static void saveRecs(Context c, List<R> all) {
        StringBuilder sb = new StringBuilder();
        for (R r : all) {
            if (sb.length() > 0) sb.append(SEP_ITEM);
            sb.append(r.end).append(SEP_FIELD).append(r.ms)
              .append(SEP_FIELD).append(clean(r.name))
              .append(SEP_FIELD).append(r.laps);
        }
        sp(c).edit().putString("recs", sb.toString()).apply();
    }

    /** 删掉 end 与给定时刻相同的记录。 */
    public static void remove(Context c, long end) {
        List<R> all = records(c);
        // Iterating backwards keeps indexes valid while removing; every record with that end goes,
        // not just the first.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).end == end) all.remove(i);
        }
        saveRecs(c, all);
    }

    /** 出现过的名字（新→旧，去重，上限 8）。 */
    public static List<String> names(Context c) {
        List<String> out = new ArrayList<>();
        for (R r : records(c)) {
            // Unnamed runs never appear in the suggestion list.
            if (r.name.isEmpty()) continue;
            if (!out.contains(r.name)) out.add(r.name);
            if (out.size() >= 8) break;
        }
        return out;
    }

    public static int count(Context c) { return records(c).size(); }

    public static int countToday(Context c) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Local midnight. Any record stopped at or after it counts, and the loop scans all records
        // rather than stopping at older ones.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        long today = cal.getTimeInMillis();
        int n = 0;
        for (R r : records(c)) if (r.end >= today) n++;
        return n;
    }

    // ================= 按名字比 =================

    /** 同名记录的中位时长；不足 3 条时返回 -1。 */
    public static long median(Context c, String name) {
        List<Long> same = new ArrayList<>();
        for (R r : records(c)) if (sameName(r.name, name)) same.add(r.ms);
        // With fewer than three runs no comparison is offered, and callers test for -1.
        if (same.size() < 3) return -1;
        Collections.sort(same);
        // For an even count this takes the upper middle without averaging: [10, 20, 30, 40] gives
        // 30.
        return same.get(same.size() / 2);
    }

    /**
     * Matching ignores case, and null counts as empty, so all unnamed runs match one another.
     */
    private static boolean sameName(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        return a.equalsIgnoreCase(b);
    }

    /**
     * 描述当前状态的一句话。
     *
     * 正在记：记着什么、记了多久。
     * 暂停：说明有一趟停在一半。
     * 都没有：上一趟的时长，同名够三次时附上中位数；没有记录时返回 null。
     */
    public static String phrase(Context c) {
        int st = state(c);
        if (st == RUN) {
            String nm = label(c);
            return "正在" + (nm.isEmpty() ? "掐表" : "掐「" + nm + "」")
                    + "，已经 " + dur(elapsed(c));
        }
        if (st == HOLD) return "有一趟掐了一半按了暂停，随时接着走";
        List<R> all = records(c);
        if (all.isEmpty()) return null;
        R last = all.get(0);
        int times = 0;
        // The count includes the last record itself. It uses the same case-insensitive match as
        // median, so the check agrees with median's threshold.
        for (R r : all) if (sameName(r.name, last.name)) times++;
        String base = "上一次 " + last.nameText() + " 花了 " + last.durText();
        if (!last.name.isEmpty() && times >= 3) {
            long med = median(c, last.name);
            if (med > 0) base += "（这类差不多 " + dur(med) + "）";
        }
        return base;
    }

    /** 最近 days 天的汇总——趟数、总耗时，以及出现至少两次的最常见名字；没有记录时返回 null。 */
    public static String stats(Context c, int days) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // A rolling window from this time of day, days back, not from midnight.
        cal.add(java.util.Calendar.DAY_OF_YEAR, -days);
        long from = cal.getTimeInMillis();

        long total = 0;
        int n = 0;
        java.util.Map<String, Integer> by = new java.util.HashMap<>();
        for (R r : records(c)) {
            if (r.end < from) continue;
            total += r.ms;
            n++;
            // Unlike sameName, this tally is case-sensitive, so "Run" and "run" count separately.
            if (!r.name.isEmpty()) by.put(r.name, by.get(r.name) == null ? 1 : by.get(r.name) + 1);
        }
        if (n == 0) return null;
        String s = days + " 天里掐了 " + n + " 趟，一共 " + dur(total);
        String top = "";
        for (java.util.Map.Entry<String, Integer> e : by.entrySet()) {
            // A name needs at least two runs. On a tie, whichever the HashMap yields first wins.
            if (e.getValue() >= 2 && (top.isEmpty() || e.getValue() > by.get(top))) top = e.getKey();
        }
        if (!top.isEmpty()) s += "，其中最常是「" + top + "」";
        return s;
    }

    // ================= 文案 =================

    /** 人话里的时长——"25 分 31 秒"，不是 "1531 秒"。 */
    public static String dur(long ms) {
        // Truncates to whole seconds, and the hour form drops seconds. 1531000 gives "25 分 31 秒";
        // 3725000 gives "1 小时 02 分".
        if (ms <= 0) return "0 秒";
        long sec = ms / 1000;
        long h = sec / 3600, m = (sec % 3600) / 60, sThis = sec % 60;
        if (h > 0) return h + " 小时 " + pad(m) + " 分";
        if (m > 0) return m + " 分 " + pad(sThis) + " 秒";
        return sThis + " 秒";
    }

    /** 钟表脸上的读法——m:ss。一小时以上才肯进位成 h:mm:ss。 */
    public static String clock(long ms) {
        // 65000 gives "1:05", and 3725000 gives "1:02:05". Minutes are not padded below an hour.
        long sec = ms / 1000;
        long h = sec / 3600, m = (sec % 3600) / 60, sThis = sec % 60;
        if (h > 0) return h + ":" + pad(m) + ":" + pad(sThis);
        return m + ":" + pad(sThis);
    }

    /**
     * Only values under ten gain a leading zero.
     */
    private static String pad(long v) { return v < 10 ? "0" + v : String.valueOf(v); }
}

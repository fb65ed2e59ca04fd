package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 还剩多少地方：一天记一次剩余空间，看的是趋势，照这速度多久见底。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_space）。不拼记录串：
 * 每天一个键 f_yyyyMMdd（本地日子），值是那天最后一次记下的剩余字节数（long）；
 * 超过 KEEP_DAYS 天的键在 sample 时清掉。同一个文件里还有 low_told，记"不够了"哪天通报过。
 * 看的是数据分区（Environment.getDataDirectory() 所在的那块），单位一律是字节。
 */
public final class Space {

    private static final String NAME = "nova_pet_space";
    /** One long per day under f_yyyyMMdd; kept for KEEP_DAYS. */
    private static final String KEY_PREFIX = "f_";
    // 今天加上往前 60 天的都留着，再早的清掉
    private static final int KEEP_DAYS = 60;
    /** 少于 2 GB 或不到总量 5% 就算不够了。 */
    private static final long LOW_BYTES = 2L * 1024 * 1024 * 1024;

    private Space() {}

    /** 某一天记下的剩余。 */
    public static final class Day {
        /** yyyyMMdd */
        public String day;
        public long free;      // 那天记下的剩余，字节
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 数据分区还剩多少字节；读不到为 -1。 */
    public static long freeBytes() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (Throwable e) {
            return -1;
        }
    }

    /** 数据分区总共多少字节；读不到为 -1。 */
    public static long totalBytes() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Throwable e) {
            return -1;
        }
    }

    /** 记下今天的剩余（一天留一个数，同一天后记的盖前面的），顺手清掉太旧的。 */
    public static void sample(Context c) {
        long f = freeBytes();
        if (f < 0) return;
        SharedPreferences.Editor ed = sp(c).edit().putLong(KEY_PREFIX + dayKey(0), f);
        String oldest = dayKey(-KEEP_DAYS);
        // Day keys are "f_" plus 8 digits, so the length check skips low_told and anything
        // else; yyyyMMdd strings compare in date order, so < oldest means older than 60 days.
        for (String k : sp(c).getAll().keySet())
            if (k.startsWith(KEY_PREFIX) && k.length() == 10 && k.substring(2).compareTo(oldest) < 0) ed.remove(k);
        ed.apply();
    }

    /** 最近 n 天记下的，旧的在前；没记的天跳过。 */
    public static List<Day> recent(Context c, int n) {
        List<Day> out = new ArrayList<>();
        SharedPreferences p = sp(c);
        // i counts days back from today (0 = today), starting from the oldest of the n.
        for (int i = n - 1; i >= 0; i--) {
            Day d = new Day();
            d.day = dayKey(-i);
            d.free = p.getLong(KEY_PREFIX + d.day, -1);
            if (d.free >= 0) out.add(d);
        }
        return out;
    }

    /** 最近每天少掉多少字节（按最近 30 天里最早和最新两个数算）；看不出来或在变多时为 0。 */
    public static long perDay(Context c) {
        List<Day> r = recent(c, 30);
        if (r.size() < 2) return 0;
        Day a = r.get(0), b = r.get(r.size() - 1);
        // A plain average over the gap, so missed days in between do not matter. Example: 10 GB
        // free ten days ago and 9 GB today gives about 102 MB a day.
        int days = daysBetween(a.day, b.day);
        if (days <= 0 || b.free >= a.free) return 0;
        return (a.free - b.free) / days;
    }

    /** 地方不够了。第一次发现时通报一次（一天一回）。 */
    public static boolean low(Context c) {
        long f = freeBytes(), t = totalBytes();
        if (f < 0) return false;
        // f * 20 < t is "under 5% of the total". The event goes out on the first low reading
        // of each local day; the return value is fresh on every call.
        boolean low = f < LOW_BYTES || (t > 0 && f * 20 < t);
        if (low && !dayKey(0).equals(sp(c).getString("low_told", ""))) {
            sp(c).edit().putString("low_told", dayKey(0)).apply();
            try { Bus.good(c, "space_low", 1); } catch (Exception ignored) {}
        }
        return low;
    }

    /** 还剩多少、多久见底；读不到为 null。 */
    public static String phrase(Context c) {
        long f = freeBytes();
        if (f < 0) return null;
        // Asking for the phrase also records today's sample, so the trend has fresh data.
        sample(c);
        StringBuilder sb = new StringBuilder("还剩 ").append(fmt(f));
        long t = totalBytes();
        if (t > 0) sb.append("（一共 ").append(fmt(t)).append("）");
        long d = perDay(c);
        if (d > 0) sb.append("，最近一天少 ").append(fmt(d)).append("，照这样大概 ").append(f / d).append(" 天见底");
        else sb.append("，最近没怎么往下掉");
        return sb.toString();
    }

    /** KB/MB/GB。 */
    public static String fmt(long bytes) {
        if (bytes < 0) return "读不到";
        // Units step by 1024 and are rounded; only GB keeps one decimal. A negative size means
        // it could not be read.
        double mb = bytes / 1024.0 / 1024.0;
        if (mb < 1) return String.format(Locale.CHINA, "%.0f KB", bytes / 1024.0);
        if (mb < 1024) return String.format(Locale.CHINA, "%.0f MB", mb);
        return String.format(Locale.CHINA, "%.1f GB", mb / 1024);
    }

    /** 今天往后挪 offset 天（负数是往前）那天的 yyyyMMdd，按本地日子。 */
    private static String dayKey(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return String.format(Locale.US, "%04d%02d%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    // Both ends sit at local noon and the result is rounded, so a 23- or 25-hour DST day
    // still counts as one day.
    private static int daysBetween(String a, String b) {
        return (int) Math.round((ms(b) - ms(a)) / 86_400_000.0);
    }

    private static long ms(String key) {
        int k = Integer.parseInt(key);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(k / 10000, k / 100 % 100 - 1, k % 100, 12, 0);
        return cal.getTimeInMillis();
    }
}

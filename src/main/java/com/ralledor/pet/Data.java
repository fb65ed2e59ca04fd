/*
 * Tracks mobile data use by polling device-wide counters and adding the growth between polls to
 * today's and this month's totals in SharedPreferences. sample() is the only writer of those
 * totals; the byte getters, the forecast and the cap checks read them, and phrase() and dueSay()
 * call sample() first so the numbers are current. An optional monthly cap in MB drives overCap(),
 * percent() and warnings at 80% and 100%, each given at most once a day. apps() reads per-UID
 * counters directly for a ranking and stores nothing.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 流量统计。
 *
 * <p>用 TrafficStats 读移动网络收发总量，按日、按月累加保存；按 App（UID）排行；
 * 线性外推月底用量；设了上限时做超额提醒。</p>
 */
public final class Data {

    private Data() {}

    private static final String NAME = "nova_pet_data";
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============ 全机流量 ============
    /** 移动网络收发字节总和；读不到时返回 -1。 */
    public static long deviceTotal() {
        long rx, tx;
        try {
            // These counters run since boot and start again from zero after a reboot, which is why
            // sample() tracks deltas.
            rx = TrafficStats.getMobileRxBytes();
            tx = TrafficStats.getMobileTxBytes();
        } catch (Throwable e) { return -1; }
        if (rx < 0 || tx < 0) return -1; // -1=不支持
        return rx + tx;
    }

    /** 本机是否支持统计。 */
    public static boolean supported() { return deviceTotal() >= 0; }

    /**
     * Encodes the date as year×10000 + month×100 + day, and monthKey() uses year×100 + month. Both
     * are only compared for equality with stored keys.
     */
    private static int todayKey() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }
    private static int monthKey() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) * 100 + (cal.get(Calendar.MONTH) + 1);
    }

    /**
     * 采样累加：增量 = 当前总量 - 上次快照，加到今日和本月的累计上。
     * 首次采样或总量回落（如重启后计数清零）时增量记 0；跨天/跨月时累计从 0 开始。
     */
    public static void sample(Context c) {
        long total = deviceTotal();
        if (total < 0) return;
        SharedPreferences p = prefs(c);
        long last = p.getLong("last", -1);
        // Example: last snapshot 500 MB, now 520 MB, so 20 MB is added. After a reboot the counter
        // reads 5 MB, below the snapshot, so 0 is added and the snapshot restarts at 5 MB.
        long delta = (last < 0 || total < last) ? 0 : (total - last);
        int today = todayKey(), mon = monthKey();
        // A stored day key other than today's means the total belongs to an earlier day, so
        // counting restarts at 0; the month works the same way.
        long todayAcc = p.getInt("day", 0) == today ? p.getLong("acc", 0) : 0;
        long monAcc = p.getInt("mon", 0) == mon ? p.getLong("m", 0) : 0;
        // One editor writes the snapshot and both totals together.
        p.edit()
                .putLong("last", total)
                .putLong("acc", todayAcc + delta).putInt("day", today)
                .putLong("m", monAcc + delta).putInt("mon", mon)
                .apply();
    }

    /** 今日用量字节。 */
    public static long todayBytes(Context c) {
        SharedPreferences p = prefs(c);
        // A stale day key reads as 0 without writing anything, so after midnight this shows 0
        // until the next sample().
        return p.getInt("day", 0) == todayKey() ? p.getLong("acc", 0) : 0;
    }
    /** 本月用量字节。 */
    public static long monthBytes(Context c) {
        SharedPreferences p = prefs(c);
        return p.getInt("mon", 0) == monthKey() ? p.getLong("m", 0) : 0;
    }

    // ============ 月底预估（线性外推） ============
    public static int monthDays() { return Calendar.getInstance().get(Calendar.DAY_OF_MONTH); }
    public static int monthMaxDays() {
        Calendar c = Calendar.getInstance();
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    /** 月底大概用量=本月累计/已过天数×月总天数；没有数据返回 -1。 */
    public static long monthForecast(Context c) {
        int d = monthDays();
        long m = monthBytes(c);
        if (d <= 0 || m <= 0) return -1;
        // Example: 300 MB by day 10 of a 30-day month gives 900 MB.
        return (long) ((m * 1.0 / d) * monthMaxDays());
    }

    // ============ 上限与超额 ============
    public static int capMb(Context c) { return prefs(c).getInt("cap", 0); }
    public static void setCapMb(Context c, int mb) {
        // A negative value is stored as 0, which every check treats as no cap.
        prefs(c).edit().putInt("cap", Math.max(0, mb)).apply();
    }
    public static boolean overCap(Context c) {
        int cap = capMb(c);
        if (cap <= 0) return false;
        // Casting to long before multiplying keeps large MB caps from overflowing int.
        return monthBytes(c) >= (long) cap * 1024 * 1024;
    }

    /** 用量占上限的百分比（0~999），未设上限=-1。 */
    public static int percent(Context c) {
        int cap = capMb(c);
        if (cap <= 0) return -1;
        long limit = (long) cap * 1024 * 1024;
        long m = monthBytes(c);
        // Example: cap 1000 MB with 850 MB used gives 85; the result is clamped to 999.
        int pct = (int) (100 * m / limit);
        return Math.max(0, Math.min(999, pct));
    }

    /**
     * 按 App（UID ≥ 10000）统计收发字节，用量降序、同量按名称排；max &gt; 0 时只取前 max 个。
     * 读不到或没有用量的 App 不上榜。
     */
    public static List<U> apps(Context c, int max) {
        List<U> out = new ArrayList<>();
        PackageManager pm = c.getPackageManager();
        List<PackageInfo> pis;
        try { pis = pm.getInstalledPackages(0); }
        catch (Exception e) { return out; }
        if (pis == null || pis.isEmpty()) return out;
        boolean any = false;
        for (PackageInfo pi : pis) {
            if (pi == null || pi.applicationInfo == null) continue;
            int uid = pi.applicationInfo.uid;
            if (uid < 10000) continue; // 系统 UID 不上榜
            long rx, tx;
            try {
                rx = TrafficStats.getUidRxBytes(uid);
                tx = TrafficStats.getUidTxBytes(uid);
            } catch (Throwable e) { continue; }
            if (rx < 0 || tx < 0) continue; // 不支持
            // Packages that share one UID each get the full byte count of that UID.
            long b = rx + tx;
            if (b <= 0) continue; // 无用量不占
            any = true;
            U u = new U();
            u.pkg = pi.packageName == null ? "" : pi.packageName;
            try { u.name = String.valueOf(pi.applicationInfo.loadLabel(pm)); }
            catch (Exception e) { u.name = u.pkg; }
            u.bytes = b;
            out.add(u);
        }
        if (!any) return new ArrayList<>();
        Collections.sort(out, new Comparator<U>() {
            @Override public int compare(U a, U b) {
                // Larger byte counts sort first.
                if (a.bytes != b.bytes) return a.bytes < b.bytes ? 1 : (a.bytes > b.bytes ? -1 : 0);
                return a.nameText().compareToIgnoreCase(b.nameText());
            }
        });
        // Copied, so the returned list does not depend on out.
        if (max > 0 && out.size() > max) return new ArrayList<>(out.subList(0, max));
        return out;
    }

    /** 单个 App 的用量。 */
    public static final class U {
        public String pkg = "", name = "";
        public long bytes = 0;
        public String nameText() { return name.isEmpty() ? pkg : name; }
    }

    // ============ 格式化 ============
    /** KB/MB/GB 自适应；负数返回「读不到」。 */
    public static String fmt(long bytes) {
        if (bytes < 0) return "读不到";
        double kb = bytes / 1024.0;
        // Locale.CHINA fixes the decimal point as '.'. Example: 150,000,000 bytes is about 143.05
        // MB and prints "143 MB"; below 100 MB one decimal is kept.
        if (kb < 1024) return String.format(Locale.CHINA, "%.0f KB", kb);
        double mb = kb / 1024;
        if (mb < 1024) return mb < 100 ? String.format(Locale.CHINA, "%.1f MB", mb)
                : String.format(Locale.CHINA, "%.0f MB", mb);
        return String.format(Locale.CHINA, "%.2f GB", mb / 1024);
    }

    // ============ 话语 ============

    /**
     * 这个月用了多少、预计月底多少、超没超上限。不支持或本月没有用量时返回 null。
     */
    public static String phrase(Context c) {
        if (!supported()) return null;
        // Samples first so the sentence reflects current counters.
        sample(c);
        long m = monthBytes(c);
        if (m <= 0) return null;
        long fc = monthForecast(c);
        StringBuilder sb = new StringBuilder();
        sb.append("这个月走了 ").append(fmt(m));
        // The forecast is added only when it exceeds what is already used.
        if (fc > m) sb.append("，照这个用法月底大概 ").append(fmt(fc));
        if (overCap(c)) sb.append("（越过你定的线了）");
        return sb.toString();
    }

    /**
     * 设了上限时，在 8~22 点之间：超过上限、或到了 80%，各一天提醒一次。其余返回 null。
     */
    public static String dueSay(Context c) {
        int cap = capMb(c);
        if (cap <= 0) return null;
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Reminders fire only from 8:00 through 21:59.
        if (h < 8 || h >= 22) return null; // 夜里不提醒
        sample(c);
        long m = monthBytes(c);
        long limit = (long) cap * 1024 * 1024;
        int today = todayKey();
        // The over-cap case is checked first, so once past the cap only that message is given.
        if (m >= limit) {
            if (prefs(c).getInt("said", 0) == today) return null;
            // Marks the day before returning, so repeat calls the same day return null; the 100%
            // and 80% warnings keep separate keys.
            prefs(c).edit().putInt("said", today).apply();
            return "这个月流量已经 " + fmt(m) + "，越过你定的 " + cap + " MB 了。剩下这些天省着点。";
        }
        // 到 80% 先提醒一声。
        if (m * 100 >= limit * 80) {
            if (prefs(c).getInt("said80", 0) == today) return null;
            prefs(c).edit().putInt("said80", today).apply();
            return "这个月流量用到 " + fmt(m) + " 了，你定的线是 " + cap + " MB。";
        }
        return null;
    }
}

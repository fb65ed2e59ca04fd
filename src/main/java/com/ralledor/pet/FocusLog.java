package com.ralledor.pet;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 专注记账本。
 * 一笔 = 一次完整专注（到时间）。旧笔留着，只按 day 做聚合。
 * 存储：用 0x01 隔开的 day|min 串，最多留 400 笔。
 */
public final class FocusLog {
    private FocusLog() {}

    private static final int MAX = 400;

    private static SimpleDateFormat fmt() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    public static String today() {
        return fmt().format(new Date());
    }

    /** 最新的放前。 */
    public static List<Rec> all(Context c) {
        List<Rec> out = new ArrayList<>();
        String raw = new Prefs(c).focusLog();
        if (raw == null || raw.isEmpty()) return out;
        for (String p : raw.split("\u0001")) {
            if (p == null) continue;
            int i = p.indexOf('|');
            if (i <= 0) continue;
            try {
                out.add(new Rec(p.substring(0, i), Integer.parseInt(p.substring(i + 1).trim())));
            } catch (Exception ignored) {}
        }
        Collections.sort(out, new Comparator<Rec>() {
            @Override public int compare(Rec a, Rec b) {
                return b.day.compareTo(a.day);   // day 降序足够
            }
        });
        return out;
    }

    public static void add(Context c, int min) {
        if (min < 1) return;
        List<Rec> list = all(c);
        list.add(0, new Rec(today(), min));
        // 裁尾部
        StringBuilder sb = new StringBuilder();
        int n = Math.min(list.size(), MAX);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append('\u0001');
            sb.append(list.get(i).day).append('|').append(list.get(i).min);
        }
        new Prefs(c).focusLog(sb.toString());
    }

    public static void clear(Context c) {
        new Prefs(c).focusLog("");
    }

    public static int todayMin(Context c) {
        return sumDay(c, today());
    }

    public static int todayCount(Context c) {
        String t = today();
        int n = 0;
        for (Rec r : all(c)) if (t.equals(r.day)) n++;
        return n;
    }

    private static int sumDay(Context c, String day) {
        int s = 0;
        for (Rec r : all(c)) if (day.equals(r.day)) s += r.min;
        return s;
    }

    /**
     * 今天起往回数连续 7 天（含今天）的每天专注总时长。
     * 下标 0 = 6 天前，下标 6 = 今天。方便画柱状图。
     */
    public static int[] last7(Context c) {
        int[] out = new int[7];
        List<Rec> all = all(c);
        long day = 24L * 3600 * 1000;
        long todayStart = dayStart(System.currentTimeMillis());
        for (Rec r : all) {
            long d = dayStart(parse(r.day));
            if (d < 0) continue;
            long back = Math.round((double) (todayStart - d) / day);
            if (back < 0 || back >= 7) continue;
            out[(int) back] += r.min;
        }
        // out 按 back 放（back=0 是今天），翻成 ret[6] = 今天
        int[] ret = new int[7];
        for (int i = 0; i < 7; i++) ret[i] = out[6 - i];
        return ret;
    }

    public static int weekMin(Context c) {
        int s = 0;
        for (int v : last7(c)) s += v;
        return s;
    }

    public static int totalMin(Context c) {
        int s = 0;
        for (Rec r : all(c)) s += r.min;
        return s;
    }

    public static int totalCount(Context c) {
        return all(c).size();
    }

    /** 最长一段。 */
    public static int bestOne(Context c) {
        int b = 0;
        for (Rec r : all(c)) if (r.min > b) b = r.min;
        return b;
    }

    /** 最近 7 天里的最高一天。 */
    public static int bestDay(Context c) {
        int b = 0;
        for (int v : last7(c)) if (v > b) b = v;
        return b;
    }

    /** 当前从今天往前数，连续有专注记录的天数；今天没就从昨天算起。 */
    public static int streak(Context c) {
        List<Rec> all = all(c);
        if (all.isEmpty()) return 0;
        long today = dayStart(System.currentTimeMillis());
        long day = 24L * 3600 * 1000;
        long cursor = today;
        // 如果今天没有，就从昨天开始算
        if (sumDay(c, today()) == 0) cursor = today - day;
        int n = 0;
        while (true) {
            String key = fmt().format(new Date(cursor));
            if (sumDay(c, key) <= 0) break;
            n++;
            cursor -= day;
            if (n > 3650) break;   // 保险
        }
        return n;
    }

    private static long dayStart(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static long parse(String day) {
        try {
            Date d = fmt().parse(day);
            return d == null ? -1 : d.getTime();
        } catch (Exception e) { return -1; }
    }

    /** 把一段时间显示成"2 小时 5 分"。 */
    public static String human(int min) {
        if (min < 60) return min + " 分钟";
        int h = min / 60, m = min % 60;
        return m == 0 ? (h + " 小时") : (h + " 小时 " + m + " 分");
    }

    public static class Rec {
        public String day;
        public int min;
        Rec(String d, int m) { day = d; min = m; }
    }
}

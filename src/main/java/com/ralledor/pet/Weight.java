package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 体重日记：按日期存在 SharedPreferences 里，只记录数值，不做评判。
 */
public final class Weight {
    private Weight() {}

    private static final String NAME = "nova_pet_body";
    private static final String SEPARATOR = String.valueOf('\u0002');
    public static final int NO_FAT = -1;
    public static final int NO_LINE = -1;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 今天 8 位日期键。 */
    public static String keyNow() {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    /** 偏移 n 天的键（负数为过去），0=今天。 */
    public static String keyOffset(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, n);
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(c.getTime());
    }

    /** 一天的称重记录。体重以"千克*10"（即 0.1 kg 为单位）存，体脂以百分比*10 存，都能无损还原。 */
    public static final class W {
        public int day;
        public int tenths;     // 体重 kg x 10
        public int fat = NO_FAT;
        public String note = "";
        /** 可读：68.5 */
        public String kg() { return fmt(tenths); }
        public String fatText() { return fat == NO_FAT ? "" : (fmt(fat) + "%"); }
    }

    private static String fmt(int tenths) {
        boolean neg = tenths < 0;
        int v = Math.abs(tenths);
        String s = (v / 10) + "." + (v % 10);
        return neg ? "-" + s : s;
    }

    /** 记今天的体重。同一天再记会覆盖。 */
    public static synchronized void put(Context ctx, int tenths, int fatTenths, String note) {
        String k = keyNow();
        W exist = getByKey(ctx, k);
        W wd = new W();
        wd.day = Integer.parseInt(k);
        wd.tenths = tenths;
        wd.fat = fatTenths;
        wd.note = note == null ? "" : note.replace(SEPARATOR, " ").trim();
        sp(ctx).edit().putString(k, wd.tenths + SEPARATOR + wd.fat + SEPARATOR + wd.note).apply();
        if (exist == null) {
            Bus.notify(ctx, "weight_log");
            Trace.add(ctx, "⚖️", "称了个体重 " + fmtKg(tenths));
        }
    }

    /** 取某天记录；无则 null。 */
    public static W getByKey(Context ctx, String k) {
        String raw = sp(ctx).getString(k, "");
        if (raw == null || raw.isEmpty()) return null;
        String[] p = raw.split(SEPARATOR);
        if (p.length < 1) return null;
        try {
            W w = new W();
            w.day = Integer.parseInt(k);
            w.tenths = Integer.parseInt(p[0].trim());
            if (p.length > 1) w.fat = Integer.parseInt(p[1].trim());
            if (p.length > 2) w.note = p[2];
            return w;
        } catch (Exception e) {
            return null;
        }
    }

    /** 今天的记录；无则 null。 */
    public static W today(Context ctx) {
        return getByKey(ctx, keyNow());
    }

    /** 最近 n 天，由新到旧（仅已记的天）。用来算七天平均。 */
    public static List<W> recent(Context ctx, int n) {
        List<W> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            W w = getByKey(ctx, keyOffset(-i));
            if (w != null) out.add(w);
        }
        return out;
    }

    /** 全部已记的天，由新到旧，用来看历史。 */
    public static List<W> all(Context ctx) {
        List<W> out = new ArrayList<>();
        for (String k : sp(ctx).getAll().keySet()) {
            if (k == null || k.length() != 8 || !k.startsWith("2")) continue;
            W w = getByKey(ctx, k);
            if (w != null) out.add(w);
        }
        Collections.sort(out, new Comparator<W>() {
            @Override public int compare(W a, W b) { return b.day - a.day; }
        });
        return out;
    }

    public static int count(Context ctx) { return all(ctx).size(); }

    /** 删除某天的记录。 */
    public static void removeDay(Context ctx, String k) {
        sp(ctx).edit().remove(k).apply();
    }

    /**
     * 七天平均（kg x 10）。不含未记的天；全无记录返回 NO_LINE。
     */
    public static int line7(Context ctx) {
        List<W> l = recent(ctx, 7);
        if (l.isEmpty()) return NO_LINE;
        long sum = 0;
        for (W w : l) sum += w.tenths;
        return (int) (sum / l.size());
    }

    /**
     * 某段时间之前 7 天的平均：line7(ctx) 的比较基线。
     * 返回 NO_LINE 表示那段时间也没数据。
     */
    public static int line7Before(Context ctx, int daysAgo) {
        List<W> t = new ArrayList<>();
        for (int i = daysAgo; i < daysAgo + 7; i++) {
            W w = getByKey(ctx, keyOffset(-i));
            if (w != null) t.add(w);
        }
        if (t.isEmpty()) return NO_LINE;
        long sum = 0;
        for (W w : t) sum += w.tenths;
        return (int) (sum / t.size());
    }

    /** 人自设的目标（tenths）。没设过是 NO_LINE。 */
    public static int target(Context ctx) {
        return sp(ctx).getInt("target", NO_LINE);
    }

    public static void setTarget(Context ctx, int tenths) {
        sp(ctx).edit().putInt("target", tenths).apply();
    }

    /** 一句摘要：今天的值 + 七天平均是多少。 */
    public static String phrase(Context ctx) {
        W t = today(ctx);
        int line = line7(ctx);
        if (t == null && line == NO_LINE) return null;
        if (t == null) return "今天还没称 · 七天平线 " + fmtKg(line);
        String s = "今天 " + t.kg();
        if (line != NO_LINE) {
            int d = t.tenths - line;
            s += "，七天平线 " + fmtKg(line);
            // 差异 >=0.5 kg 时才提
            if (Math.abs(d) >= 5) s += "（比平线" + (d > 0 ? "高 " : "低 ") + fmtKg(Math.abs(d)) + "）";
        }
        return s;
    }

    public static String fmtKg(int tenths) { return fmt(tenths); }

    /**
     * 按最近一个月七天平均的变化速度，粗估到目标还要多久。
     * 没有"一个月前"的七天平均可比较时返回 null。
     */
    public static String etaText(Context ctx) {
        int tg = target(ctx);
        int line = line7(ctx);
        if (tg == NO_LINE || line == NO_LINE) return null;
        int diff = line - tg;          // kg*10，距目标还差多少
        if (diff <= 0) return "已经到 " + fmtKg(tg) + " 了";
        int before = line7Before(ctx, 30);
        if (before == NO_LINE) return null;
        int moved = before - line;     // 一月变化（kg*10）
        if (Math.abs(moved) < 5) return "最近一个月几乎没动，先别催它";
        if (moved <= 0) return "照这一个月看它在往回走，要不要改个说法";
        // 线性外推
        double days = diff * 30.0 / moved;
        int n = (int) Math.round(days);
        if (n > 730) return "照这个速度还有两年以上";
        if (n > 60) return "照这个速度大概 " + (n / 30) + " 个月";
        return "照这个速度大概还有 " + (n) + " 天";
    }

    /**
     * 最近 days 天里，日变化方向与这一个月七天平均走向不一致的天数。
     * 相邻两天缺一条或当天无变化的不计。
     */
    public static int wobbleDays(Context ctx, int days) {
        int bad = 0;
        for (int i = 0; i < days; i++) {
            W t = getByKey(ctx, keyOffset(-i));
            W yest = getByKey(ctx, keyOffset(-i - 1));
            if (t == null || yest == null) continue;
            int d = t.tenths - yest.tenths;      // kg*10，今天比昨天多
            int now = line7(ctx);
            int then = line7Before(ctx, 30);
            if (now == NO_LINE || then == NO_LINE) continue;
            int baseline = now - then; // 这一个月本身的走向
            if (d == 0) continue;
            // 今天相对昨天的变化，和这一个月的走向是不是一个方向
            if ((d > 0) != (baseline > 0)) bad++;
        }
        return bad;
    }

    /** 最近一段的一句描述，只描述事实。 */
    public static String stats(Context ctx) {
        int line = line7(ctx);
        if (line == NO_LINE) return null;
        int before = line7Before(ctx, 30);
        String s = "七天平线 " + fmtKg(line) + " 公斤";
        if (before == NO_LINE) return s;
        int d = line - before;
        if (d == 0) return s + "，一个月下来基本没动";
        return s + "，比一个月前" + (d < 0 ? "轻了 " : "重了 ") + fmtKg(Math.abs(d)) + " 公斤";
    }
}

/*
 * Tracks household consumables by the days each one was last replaced and a stock count kept by
 * hand, storing every record as one delimited string in SharedPreferences. Each mutator (add,
 * changed, restock, remove) loads the whole list through all, edits it and writes it all back
 * through save while holding the class lock. The cycle comes from spanOf over the last three
 * replacement days, and leftDays compares it with the days since the last change. list, dueSay,
 * alertText and phrase use these results to rank items and build sentences. toldToday and markTold
 * keep a date string so callers can check whether something was already said today.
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
 * 耗材周期追踪：只看换的时间和手动记下的库存。
 *
 * 周期取最近两次「开始换」之间天数的平均（不足两次换过就是「还不知道」）。
 * 超期不超过 GRACE 天不开口。数据全部存在本地 SharedPreferences。
 */
public final class Supply {
    private Supply() {}

    /** 超期不超过这个天数，不开口。 */
    public static final int GRACE = 3;

    /** 周期或剩余天数还不知道时的返回值。 */
    public static final int UNKNOWN = 0;

    private static final String NAME = "nova_pet_supply";
    private static final String LIST = "list";
    /**
     * Control characters 2 and 3 separate fields and records; clean replaces them in text fields
     * so user text cannot split a record.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String RECORD_SEP = Character.toString((char) 3);

    /**
     * One tracked item, stored by save in field order id, name, unit, last, prev, prev2, stock,
     * note, times; all reads fields back by the same positions.
     */
    public static final class S {
        public long id;
        public String name = "";
        public String unit = "份";       // 这样东西的「一份」是什么：一包 / 一卷 / 一桶 / 一次
        public long last;                // 上次换/开是什么时候
        public long prev;                // 倒数第二次是什么时候
        public long prev2;               // 更早的一次，用来取近两次间隔的平均
        public int stock;                // 手动记下的库存
        public String note = "";
        public int times;                // 一共换过几回

        public String nameVal() { return name == null || name.isEmpty() ? "没写名字的东西" : name; }
        public String unitVal() { return unit == null || unit.isEmpty() ? "份" : unit; }

        /**
         * Counts whole local calendar days via dayNo, not 24-hour blocks: last set yesterday at
         * 23:00 and now 00:10 gives 1. A last in the future is clamped to 0.
         */
        public int days() {
            int a = dayNo(System.currentTimeMillis()), b = dayNo(last);
            int d = a - b;
            return d < 0 ? 0 : d;
        }

        /** 上次换是几天前，文字形式。 */
        public String agoText() {
            int d = days();
            if (d <= 0) return "今天刚换的";
            if (d == 1) return "昨天换的";
            return d + " 天前换的";
        }

        public String stockText() {
            if (stock <= 0) return "家里一份都没有了";
            return "家里还有 " + stock + " " + unitVal();
        }
    }

    // ---------- 存取 ----------

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Rewrites the full list each time, so callers must pass every record, not only the changed
     * one; apply writes to disk asynchronously.
     */
    private static synchronized void save(Context c, List<S> all) {
        StringBuilder sb = new StringBuilder();
        for (S p : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(p.id).append(FIELD_SEP)
                    .append(clean(p.name)).append(FIELD_SEP)
                    .append(clean(p.unit)).append(FIELD_SEP)
                    .append(p.last).append(FIELD_SEP)
                    .append(p.prev).append(FIELD_SEP)
                    .append(p.prev2).append(FIELD_SEP)
                    .append(p.stock).append(FIELD_SEP)
                    .append(clean(p.note)).append(FIELD_SEP)
                    .append(p.times);
        }
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<S> all(Context c) {
        List<S> out = new ArrayList<>();
        String raw = prefs(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEP)) {
            // Limit -1 keeps trailing empty fields, so an empty note still occupies its slot and
            // times stays at index 8.
            String[] f = r.split(FIELD_SEP, -1);
            // Records shorter than 7 fields are dropped; shorter records without note or times get
            // "" and 0 below.
            if (f.length < 7) continue;
            S p = new S();
            // A record whose id does not parse is skipped entirely rather than given a default id.
            try {
                p.id = Long.parseLong(f[0]);
            } catch (Exception e) {
                continue;
            }
            p.name = f[1];
            p.unit = f[2];
            p.last = parseLong(f[3], 0);
            p.prev = parseLong(f[4], 0);
            p.prev2 = parseLong(f[5], 0);
            p.stock = parseInt(f[6], 0);
            p.note = f.length > 7 ? f[7] : "";
            p.times = f.length > 8 ? parseInt(f[8], 0) : 0;
            out.add(p);
        }
        return out;
    }

    /** 最该换的在前。 */
    public static List<S> list(Context c) {
        List<S> out = all(c);
        // Order: known overdue items first, then fewer days left among known cycles, then the
        // older last change, then the larger (newer) id first.
        Collections.sort(out, new Comparator<S>() {
            @Override
            public int compare(S a, S b) {
                // 超期都排前：最该被提起的最前
                int la = leftDays(a), lb = leftDays(b);
                // leftDays reads the current clock, so the order can change from one day to the
                // next without any stored change.
                boolean oa = la != UNKNOWN && la <= 0;
                boolean ob = lb != UNKNOWN && lb <= 0;
                if (oa != ob) return oa ? -1 : 1;
                if (la != UNKNOWN && lb != UNKNOWN && la != lb) return la < lb ? -1 : (la > lb ? 1 : 0);
                if (a.last != b.last) return a.last < b.last ? -1 : 1;
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    // ---------- 加 / 动 ----------

    /**
     * 记下一样。同名就不新建，只更新单位、库存和备注。
     */
    public static synchronized S add(Context c, String name, String unit, int stock, String note) {
        // A name match is trimmed and case-insensitive; on a match, last, prev and times stay as
        // they were.
        List<S> all = all(c);
        for (S p : all) {
            if (sameName(p.nameVal(), clean(name))) {
                p.unit = clean(unit).isEmpty() ? "份" : clean(unit);
                p.stock = stock;
                p.note = clean(note);
                save(c, all);
                return p;
            }
        }
        S p = new S();
        p.id = newId();
        p.name = clean(name);
        p.unit = clean(unit).isEmpty() ? "份" : clean(unit);
        // A new item counts its creation day as the latest change, but times starts at 0 and no
        // cycle is known until two more changes arrive.
        p.last = todayStart();
        p.prev = 0;
        p.prev2 = 0;
        p.stock = stock;
        p.note = clean(note);
        p.times = 0;
        all.add(p);
        save(c, all);
        // Bus failures are swallowed after the save, so the caller still gets the stored item.
        try { Bus.good(c, "supply_add", 1); } catch (Exception ignore) {}
        return p;
    }

    /** 换/开了新的：换的时间往前滑一格，库存顺手 -1。 */
    public static synchronized void changed(Context c, long id) {
        // Example: last day 10, prev day 3; changing on day 17 gives prev2 3, prev 10, last 17. An
        // unknown id leaves storage untouched.
        List<S> all = all(c);
        for (S p : all) {
            if (p.id != id) continue;
            p.prev2 = p.prev;
            p.prev = p.last;
            p.last = todayStart();
            p.times++;
            if (p.stock > 0) p.stock--;
            save(c, all);
            try { Bus.good(c, "supply_change", 1); } catch (Exception ignore) {}
            // Notifies whenever stock is 0 after the change, including when it was already 0
            // before.
            if (p.stock <= 0) {
                try { Bus.notify(c, "supply_out"); } catch (Exception ignore) {}
            }
            return;
        }
    }

    public static synchronized void restock(Context c, long id, int n) {
        List<S> all = all(c);
        for (S p : all) {
            if (p.id != id) continue;
            // n may be negative to take stock away; the result is clamped at 0.
            p.stock += n;
            if (p.stock < 0) p.stock = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<S> all = all(c);
        // Scans from the end and removes only the first match found; the list is saved even when
        // no id matched.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) { all.remove(i); break; }
        save(c, all);
    }

    // ---------- 周期 ----------

    /**
     * 周期 = 近两次「开始换」之间的天数平均。
     * 返回 UNKNOWN 的情形：还没换过两回，或最近一次与上一次在同一天。
     */
    public static int spanOf(S p) {
        if (p == null || p.last <= 0 || p.prev <= 0) return UNKNOWN;
        // Days are compared via dayNo, so two changes on the same local day give 0 and count as
        // unknown.
        int cuDays = dayNo(p.last) - dayNo(p.prev);
        if (cuDays <= 0) return UNKNOWN;
        if (p.prev2 <= 0) return cuDays;
        int prevDays = dayNo(p.prev) - dayNo(p.prev2);
        if (prevDays <= 0) return cuDays;
        // Example: prev2 day 0, prev day 10, last day 17 gives gaps 7 and 10, and Math.round(8.5f)
        // is 9.
        return Math.round((cuDays + prevDays) / 2f);
    }

    /** 用到周期没有？正数 = 剩下几天，负数 = 已经超 N 天，0 = 还不知道。 */
    public static int leftDays(S p) {
        int span = spanOf(p);
        if (span == UNKNOWN) return UNKNOWN;
        // Example: span 9 and last change 12 days ago gives -3, i.e. three days overdue.
        return span - p.days();
    }

    /**
     * 最近一次间隔与上一次间隔相比：两次间距都有且不相等时才说，否则返回 null。
     */
    public static String lastVsPrev(S p) {
        if (p == null || p.last <= 0 || p.prev <= 0 || p.prev2 <= 0) return null;
        int a = dayNo(p.last) - dayNo(p.prev);
        int b = dayNo(p.prev) - dayNo(p.prev2);
        if (a <= 0 || b <= 0) return null;
        if (a == b) return null;
        // Example: gaps 7 then 10 give "这次比上次少 3 天".
        return a > b ? "这次比上次多撑了 " + (a - b) + " 天" : "这次比上次少 " + (b - a) + " 天";
    }

    // ---------- 该开口的那一样 ----------

    /** 超期超过 GRACE 天、超过的最多的那一样，今天最该被提起的。 */
    public static S dueSay(Context c) {
        S best = null;
        // best and bm track the largest overdue count so far; with equal counts, the earlier item
        // in storage order wins because the test is strictly greater.
        int bm = 0;
        for (S p : all(c)) {
            int l = leftDays(p);
            if (l == UNKNOWN) continue;
            int over = -l;                    // 负的就是超期天数
            // With GRACE 3, an item must be at least 4 days over its cycle to be chosen.
            if (over <= GRACE) continue;      // 没到别开口
            if (best == null || over > bm) { best = p; bm = over; }
        }
        return best;
    }

    /**
     * 提醒的一句话：上次换是几天前、自己的节奏和库存情况。
     */
    public static String alertText(S p) {
        if (p == null) return null;
        int over = -leftDays(p);
        int span = spanOf(p);
        StringBuilder sb = new StringBuilder();
        // Builds the sentence from the days since the last change, the computed span, the gap
        // comparison when there is one, and the stock state.
        sb.append("「").append(p.nameVal()).append("」上一次是").append(p.agoText())
                .append("，按你自己这几次的节奏（").append(span).append(" 天上下），").append("差不多该换了");
        String vs = lastVsPrev(p);
        if (vs != null) sb.append("；").append(vs);
        sb.append("。");
        if (p.stock <= 0) sb.append("家里连一份备着的都没有了，这一样今天是得留意的。");
        else sb.append(p.stockText()).append("，还撑得住。");
        return sb.toString();
    }

    /** 一句概括：记着几样、最紧的是哪样、几样还算不出周期。 */
    public static String phrase(Context c) {
        // Uses the sorted list, so top is the item ranked first by the comparator in list.
        List<S> all = list(c);
        if (all.isEmpty()) {
            return "还没有记下一样耗材。滤芯、猫砂、垃圾袋——用过两次以上它就能算出你自己的节奏。";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("记着 ").append(all.size()).append(" 样");
        S top = all.get(0);
        int l = leftDays(top);
        if (l != UNKNOWN && l <= 0) sb.append("，眼下最紧的是「").append(top.nameVal()).append("」");
        else sb.append("，最紧的是「").append(top.nameVal()).append("」，").append(top.agoText());
        int noknow = 0;
        // Counts every item whose span is still UNKNOWN, whatever the reason.
        for (S p : all) if (spanOf(p) == UNKNOWN) noknow++;
        if (noknow > 0) sb.append("。还有 ").append(noknow).append(" 样只换过一次，它暂时什么都不会说");
        else sb.append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<S> all = all(c);
        if (all.isEmpty()) return null;
        int times = 0, known = 0;
        for (S p : all) {
            times += p.times;
            // An item counts as known once spanOf yields a span, i.e. two changes on different
            // days.
            if (spanOf(p) != UNKNOWN) known++;
        }
        return all.size() + " 样，其中 " + known + " 样已经摸出自己的周期";
    }

    // ---------- 今天提过没 ----------

    public static boolean toldToday(Context c) {
        // Compares against a year-month-day string without zero padding that markTold stored
        // earlier.
        return today().equals(prefs(c).getString("told", ""));
    }

    public static void markTold(Context c) {
        prefs(c).edit().putString("told", today()).apply();
    }

    // ---------- 内部 ----------

    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Maps an instant to a local day number: midnight local time plus zone and DST offsets,
     * divided by the length of a day, so instants on the same local date share a number.
     * Non-positive times fall back to the epoch instant, so a missing date counts from there.
     */
    private static int dayNo(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (ms <= 0) c.setTimeInMillis(0);
        return (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)
                + c.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    private static boolean sameName(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        return x.equalsIgnoreCase(y);
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    /**
     * Uses the clock but forces each id above the last one issued in this process; lastId lives
     * only in memory, so after a restart ids rest on the clock alone.
     */
    private static synchronized long newId() {
        long v = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignore) {}
        if (v <= lastId) v = lastId + 1;
        lastId = v;
        return v;
    }

    private static long lastId = 0;

    /**
     * Any parse failure, including null, yields def instead of throwing.
     */
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    /**
     * Local date joined as year-month-day with a 1-based month; this is the key for the told flag.
     */
    private static String today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) + "-"
                + (c.get(java.util.Calendar.MONTH) + 1) + "-"
                + c.get(java.util.Calendar.DAY_OF_MONTH);
    }
}

/*
 * Keeps a hand-entered log of purchase prices in app-private SharedPreferences, one string holding
 * every record, and flags any purchase that cost more than UP above earlier purchases of the same
 * item. Records count as the same item when the item name and the unit match after trimming,
 * ignoring case. add, remove and trim each load the whole list with all(), change it, and write it
 * back through save(). riseSay finds the steepest rise, and riseText or phrase turn it into a
 * sentence. dueSay and markTold share one stored key so that at most one alert is given per local
 * day.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 手记的买东西价钱：按「品名+单位」归成同一件，
 *  某一笔比同一件的前几笔贵出 UP 以上时 提一声。全手填，只存在本机。 */
public final class Bargain {
    private Bargain() { }

    /**
     * Preferences file name; the records live under LIST and the last-alert marker under
     * "bargain_told" in this same file.
     */
    private static final String NAME   = "nova_pet_bargain";
    private static final String LIST   = "list";

    /** 现在这次 比上次贵了超过这个比例 算涨了 值得提一声 */
    public static final double UP     = 0.20;   // 20%
    /** 同一件至少要有这么多笔 才拿来比 */
    public static final int    MIN_HITS = 2;
    /** 超过这么多天的笔 trim 时清掉 */
    public static final int    KEEP_DAYS = 730;

    /**
     * Control characters 2 and 3 split fields and records; clean() turns them into spaces in user
     * text so typed input cannot break the stored layout.
     */
    private static final String FIELD_SEPARATOR = Character.toString((char) 2);
    private static final String RECORD_SEPARATOR = Character.toString((char) 3);

    // ---- 一笔 ----
    public static final class I {
        /**
         * Millisecond timestamp from newId(), and unique within one process run.
         */
        public long id;
        public String what = "";         // 东西 鸡蛋 / 卫生纸 / 洗衣液
        public String shop = "";         // 哪儿买的 物美 / 家乐福 / 网上（可空）
        public String unit = "";         // 单位 30个 / 12卷 / 500ml（可空 也算一笔）
        public int price;                // 这次花的「分」 不存浮点
        public long day;                 // 哪天买的 00:00 当地
        public String note = "";         // 多一句话 啥时候看见的 / 好像便宜
        public String whatVal() { return what == null || what.isEmpty() ? "没写是什么" : what; }
        public String shopVal() { return shop == null || shop.isEmpty() ? "没写在哪儿" : shop; }
        /** 这笔是多少天前记的，不会是负数。 */
        public int days() {
            // Counts calendar days through dayNo rather than raw milliseconds, so a record from
            // 23:00 yesterday is already 1 day old just after midnight.
            int d = dayNo(System.currentTimeMillis()) - dayNo(day);
            return d < 0 ? 0 : d;
        }
        /** 「3 天前」「2 个月前」这样的说法。 */
        public String agoText() {
            // Months use integer division, so 45 days gives "1 month ago" and 364 days gives 12
            // months; from 365 days the text is fixed.
            int d = days();
            if (d <= 0) return "今天记的";
            if (d == 1) return "昨天买的";
            if (d < 30) return d + " 天前";
            if (d < 365) return (d / 30) + " 个月前";
            return "一年多以前了";
        }
        public String fullVal() {
            String u = (unit == null || unit.isEmpty()) ? "" : "（" + unit + "）";
            return whatVal() + u;
        }
        public String moneyText() { return fmt(price); }
        /** 念一句的那一行。 */
        public String line() {
            return whatVal()
                    + (unit == null || unit.isEmpty() ? "" : " " + unit)
                    + "，" + moneyText() + "，在" + shopVal() + "，" + agoText();
        }
        /** 这次的价是 o 的几倍；没价或单位不同 返回 0。 */
        public double ratioTo(I o) {
            // Example: this price 300 fen against o at 250 fen gives 1.2. Zero prices and
            // mismatched units both return 0, which callers treat as no rise.
            if (o == null || o.price <= 0 || price <= 0) return 0.0;
            if (!sameUnit(o)) return 0.0;  // 单位不同不算同一件东西
            return (double) price / o.price;
        }
        public boolean sameUnit(I o) {
            if (o == null) return false;
            // Units are trimmed and compared ignoring case, so two empty units match and "500ML"
            // equals " 500ml".
            String a = unit == null ? "" : unit.trim();
            String b = o.unit == null ? "" : o.unit.trim();
            return a.equalsIgnoreCase(b);
        }
    }

    // ---- 一条提示 ----
    /** 一件东西现价 比它上次贵了多少 */
    public static final class Rise {
        public I now;
        public I prev;
        public I low;   // 这东西记过的最低价
        /**
         * Example: now 375 fen, prev 300 fen gives a ratio of 1.25, so this returns 25. A ratio at
         * or below 1, or a unit mismatch, gives 0.
         */
        public int percent() {
            if (now == null || prev == null || prev.price <= 0) return 0;
            double r = now.ratioTo(prev);
            if (r <= 1.0) return 0;
            return (int) Math.round((r - 1.0) * 100.0);
        }
    }

    /* ============================================================
       内务
       ============================================================ */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes fields in the order id, what, shop, price, unit, day, note, which is the order all()
     * reads them back.
     */
    private static synchronized void save(Context c, List<I> all) {
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            if (sb.length() > 0) sb.append(RECORD_SEPARATOR);
            sb.append(p.id).append(FIELD_SEPARATOR)
                    .append(clean(p.what)).append(FIELD_SEPARATOR)
                    .append(clean(p.shop)).append(FIELD_SEPARATOR)
                    .append(p.price).append(FIELD_SEPARATOR)
                    .append(clean(p.unit)).append(FIELD_SEPARATOR)
                    .append(p.day).append(FIELD_SEPARATOR)
                    .append(clean(p.note));
        }
        // apply() writes asynchronously. A following all() still sees the new string because
        // SharedPreferences updates its in-memory copy at once.
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEPARATOR)) {
            // The limit -1 keeps trailing empty fields, so a record with an empty note still
            // yields all seven fields.
            String[] f = r.split(FIELD_SEPARATOR, -1);
            // Needs at least id, what, shop and price. Missing later fields fall back to an empty
            // unit, day 0 and an empty note.
            if (f.length < 4) continue;
            I p = new I();
            // A record whose id does not parse is dropped; a bad price or day only becomes 0.
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.what  = f[1];
            p.shop  = f[2];
            p.price = parseInt(f[3], 0);
            p.unit  = f.length > 4 ? f[4] : "";
            p.day   = f.length > 5 ? parseLong(f[5], 0) : 0;
            p.note  = f.length > 6 ? f[6] : "";
            out.add(p);
        }
        return out;
    }

    /** 时间从新到旧。 */
    public static List<I> list(Context c) {
        List<I> out = all(c);
        // Newest day first; records on the same day are ordered by larger id first, which in
        // practice means later-added first.
        Collections.sort(out, new Comparator<I>() {
            @Override public int compare(I a, I b) {
                if (a.day != b.day) return a.day < b.day ? 1 : (a.day > b.day ? -1 : 0);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 记一笔。手填进来。price = 钱（元） 进来就圆成分。 */
    public static synchronized I add(Context c,
                                     String what, String shop,
                                     double priceYuan,
                                     String unit, String note) {
        I p = new I();
        p.id    = newId();
        p.what  = clean(what);
        p.shop  = clean(shop);
        p.unit  = clean(unit);
        p.note  = clean(note);
        // Yuan are rounded to whole fen, for example 3.99 becomes 399; negative input is clamped
        // to 0.
        p.price = (int) Math.round(priceYuan * 100.0);
        if (p.price < 0) p.price = 0;
        // The day is the local midnight of the day of entry, so every record from one day shares
        // the same day value.
        p.day   = todayStart();
        List<I> all = all(c);
        all.add(p);
        save(c, all);
        // Any exception from this call is swallowed; the record is already saved and is still
        // returned.
        try { Bus.good(c, "bargain_add", 1); } catch (Exception ignore) { }
        return p;
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        // Removes at most the first match found from the end. The list is saved again even when
        // the id is not found.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    /** 清掉超过 KEEP_DAYS 天的笔。返回清掉了几笔。 */
    public static synchronized int trim(Context c) {
        List<I> all = all(c);
        int n = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            I p = all.get(i);
            // A record is dropped only when it is strictly more than KEEP_DAYS calendar days old,
            // so one exactly 730 days old stays.
            if (dayNo(System.currentTimeMillis()) - dayNo(p.day) > KEEP_DAYS) {
                all.remove(i); n++;
            }
        }
        // Skips the write when nothing was removed.
        if (n > 0) save(c, all);
        return n;
    }

    /* ============================================================
       算：品名+单位 聚 + 比

       同一件（品名+单位 都一样才算）：上次/最低
       ============================================================ */

    /** 同一件的其它每一笔。单位都得对得上 不同单位不是同一个东西。 */
    public static List<I> same(Context c, I ref) {
        List<I> out = new ArrayList<>();
        if (ref == null) return out;
        // Walks the sorted list, so the result is ordered newest first. ref itself is excluded by
        // id, and the names are trimmed and compared ignoring case.
        for (I p : list(c)) {
            if (p.id == ref.id) continue;
            if ((p.what == null ? "" : p.what.trim())
                    .equalsIgnoreCase(ref.what == null ? "" : ref.what.trim())
                    && p.sameUnit(ref)) out.add(p);
        }
        return out;
    }

    /** 这件买过最低的一次。从 ref 自己算起。 */
    public static I best(Context c, I ref) {
        // Starts from ref and replaces it only with a strictly lower positive price, so on a tie
        // the record met first is kept.
        I best = ref;
        for (I p : same(c, ref)) {
            if (p.price <= 0) continue;
            if (best == null || p.price < best.price) best = p;
        }
        return best;
    }

    /** 这件不晚于 ref 的最近一笔。 */
    public static I prev(Context c, I ref) {
        I prev = null;
        for (I p : same(c, ref)) {
            if (p.day > ref.day) continue;
            // Keeps the latest day not after ref.day. Because same() is ordered newest first, on a
            // day tie the first record met, the one with the larger id, wins. Unlike riseSay, a
            // record added later on ref's own day can be chosen.
            if (prev != null && p.day <= prev.day) continue;
            prev = p;
        }
        return prev;
    }

    /* ============================================================
       提示：超 UP（默认 20%）才吭声
       ============================================================ */

    /** 每笔跟同一件排在最前的三笔比。涨过阈值的比例最大那笔返回；没有就 null。 */
    public static Rise riseSay(Context c) {
        List<I> all = list(c);  // 新到旧
        I worst = null;
        double worstR = 0;
        for (I p : all) {
            List<I> hs = same(c, p);
            // p plus its matches must reach MIN_HITS, so with the default of 2 an item needs one
            // other record.
            if (hs.size() + 1 < MIN_HITS) continue;
            int i = 0;
            for (I o : hs) {
                // hs runs newest to oldest without p itself. Records newer than p are skipped, so
                // p is compared with at most three records older than itself.
                if (o.day > p.day || (o.day == p.day && o.id > p.id)) continue;
                // The counter is tested before it is incremented. Values 0, 1 and 2 pass and the
                // fourth candidate breaks, so at most three comparisons are made.
                if (i++ > 2) break;
                double r = p.ratioTo(o);
                // Example: 250 fen against an older 200 fen gives 1.25, which is above 1.2, so p
                // becomes the candidate; exactly 240 fen (1.2) does not. A later pair wins only
                // with a strictly larger ratio.
                if (r > 1.0 + UP && (worst == null || r > worstR)) { worst = p; worstR = r; }
            }
        }
        if (worst == null) return null;
        Rise rs = new Rise();
        rs.now = worst;
        // prev and low are looked up again here, so prev may be a different record from the one
        // that tripped the threshold, and percent() is based on prev.
        rs.prev = prev(c, worst);
        rs.low = best(c, worst);
        return rs;
    }

    /** 念一句。rs 为空 返回 null。 */
    public static String riseText(Rise rs) {
        if (rs == null || rs.now == null) return null;
        I p = rs.now;
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(p.fullVal()).append("」这次在").append(p.shopVal())
                .append("是 ").append(p.moneyText())
                .append("（").append(p.agoText()).append("）");
        if (rs.prev != null) {
            sb.append("，上一次是 ").append(rs.prev.moneyText())
                    .append("（").append(rs.prev.agoText())
                    .append("在").append(rs.prev.shopVal()).append("）");
            int pct = rs.percent();
            if (pct > 0)
                sb.append(" —— 贵了 ").append(pct).append("%。");
        } else {
            sb.append("。");
        }
        // The lowest price is added only when it is below the current price and is not the record
        // already quoted as the previous one, so one record is not named twice.
        if (rs.low != null && rs.low.price < p.price && (rs.prev == null || rs.low.id != rs.prev.id)) {
            sb.append("你记过的最便宜一次是 ").append(rs.low.moneyText())
                    .append("，在").append(rs.low.shopVal()).append("。");
        }
        return sb.toString();
    }

    /** 品名/店/单位/备注 谁沾上关键字就给（不分大小写）。 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        // A null or blank key returns an empty list rather than matching every record.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I p : all(c)) {
            if (contains(p.what, k) || contains(p.shop, k)
                    || contains(p.unit, k) || contains(p.note, k)) out.add(p);
        }
        return out;
    }

    /** 现在要不要提一声？今天已经说过就返回 null。 */
    public static Rise dueSay(Context c) {
        // Does not mark anything itself; the caller must call markTold after speaking, or the same
        // alert comes back on the next call.
        if (toldToday(c)) return null;
        return riseSay(c);
    }

    /** 同 riseText。 */
    public static String alertText(Rise rs) { return riseText(rs); }

    public static void markTold(Context c) {
        // Stores today's date followed by an underscore and the current time; toldToday() reads
        // back only the date part.
        sp(c).edit().putString("bargain_told",
                today() + "_" + System.currentTimeMillis()).apply();
    }

    public static String phrase(Context c) {
        List<I> all = list(c);
        if (all.isEmpty()) {
            return "这页是给「上次好像比这便宜」留的。买完顺手记一笔价钱和在哪儿买的，下次站在同一个货架前，它就把那个旧数拿出来给你看。";
        }
        // 几种东西 几笔
        int kinds = 0;
        List<String> seen = new ArrayList<>();
        for (I p : all) {
            String key = p.what == null ? "" : p.what.trim() + "|" + p.unit;
            boolean have = false;
            // Item and unit keys are compared ignoring case, matching how same() groups records.
            for (String s : seen) if (s.equalsIgnoreCase(key)) { have = true; break; }
            if (!have) { seen.add(key); kinds++; }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("记着 ").append(kinds).append(" 样东西的价，一共 ").append(all.size()).append(" 笔");
        Rise rs = riseSay(c);
        if (rs != null && rs.now != null) {
            I low = rs.low;
            sb.append("。眼下最扎眼的那一笔：").append(rs.now.fullVal())
                    .append(" 现在 ").append(rs.now.moneyText())
                    .append("（").append(rs.now.shopVal()).append("）");
            if (rs.percent() > 0) sb.append("，比上一次贵了 ").append(rs.percent()).append("%");
            if (low != null && low.price < rs.now.price)
                sb.append("，而你记过的最便宜一次是 ").append(low.moneyText())
                        .append("，在").append(low.shopVal());
        } else {
            sb.append("。眼下没有买贵得离谱的 —— ")
                    .append("它只在比上次贵出两成以上时才吭声，几分钱的波动天天都有，天天喊那就成噪音了");
        }
        sb.append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<I> all = list(c);
        if (all.isEmpty()) return null;
        int kinds = 0;
        List<String> seen = new ArrayList<>();
        for (I p : all) {
            String key = p.what == null ? "" : p.what.trim() + "|" + p.unit;
            boolean have = false;
            for (String s : seen) if (s.equalsIgnoreCase(key)) { have = true; break; }
            if (!have) { seen.add(key); kinds++; }
        }
        // Counts distinct item and unit keys the same way phrase() does, and returns null when
        // there are no records.
        return kinds + " 样东西的价";
    }

    /* ============================================================
       钱（分） → 元 的文字
       ============================================================ */
    public static String fmt(int fen) {
        boolean neg = fen < 0;
        int v = Math.abs(fen);
        String s;
        // Drops trailing zeros: 1200 gives "12", 1250 gives "12.5", 1205 gives "12.05", and -50
        // gives "-0.5".
        if (v % 100 == 0) s = String.valueOf(v / 100);
        else if (v % 10 == 0) s = (v / 100) + "." + ((v % 100) / 10);
        else s = (v / 100) + "." + String.format("%02d", v % 100);
        return (neg ? "-" : "") + s;
    }

    /* ---------- 内部 ---------- */
    private static boolean toldToday(Context c) {
        String v = sp(c).getString("bargain_told", "");
        // The date text is not zero-padded, so the underscore keeps day 1 of a month from matching
        // a stored day 12 of that month.
        return v.startsWith(today() + "_");
    }
    public static long todayStart() {
        Calendar cal = Calendar.getInstance();
        // Clears the time fields of the current local time to get today's local midnight in
        // milliseconds.
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // Adds the zone and daylight offsets before dividing by the milliseconds in a day, so
        // local midnight falls on a whole day number and two times on the same local date give the
        // same number.
        return (int) ((cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET)
                + cal.get(Calendar.DST_OFFSET)) / 86400000L);
    }
    private static boolean contains(String s, String k) {
        // Both sides are lowercased, which makes the match ignore case.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        // The 1 ms pause and the lastId check together make the ids strictly increasing within
        // this process, even for calls in the same millisecond.
        try { Thread.sleep(1); } catch (Exception ignore) { }
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }
    private static String clean(String s) {
        if (s == null) return "";
        // Null becomes empty. Separators become spaces before trimming, so text made only of
        // separators ends up empty.
        return s.replace(FIELD_SEPARATOR, " ").replace(RECORD_SEPARATOR, " ").trim();
    }
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
    private static String today() {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, hence the +1.
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1)
                + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Last id handed out by newId(); it is only read and written inside that synchronized method
     * and starts at 0 on each process start.
     */
    private static long lastId = 0;
}

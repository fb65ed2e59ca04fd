/*
 * Keeps a list of lent-out items as one delimited string in its own SharedPreferences file. Every
 * operation re-reads the whole list with all() and writes it back whole through save. A record
 * counts as out while backAt is 0, so returning an item just stamps that time and unback clears
 * it. On top of the list sit query helpers (out items, returned items, items held by one person,
 * people lent to), phrase and stats builders, and a once-per-day flag that callers check with
 * toldToday and set with markTold after they speak.
 */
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
 * 借出登记：一件东西一条记录，借出时刻写死，归还时刻空着。
 * 在不在外头 = 有没有归还时刻。存在自己的 SharedPreferences 里。
 */
public final class Borrow {

    /** 一件借出/收回的记录。 */
    public static final class B {
        public long id;
        public String name = "";   // 拿走了什么
        public String who = "";    // 给谁了（可空）
        public long at;            // 拿走时刻
        public long due;           // 约定还回来的时刻（0=没约定）
        public long backAt;        // 收回时刻（0=还在外头）
        public String note = "";   // 顺手记一句（可空）

        /**
         * A backAt of 0 or less means the item is still out; back is the only place that sets a
         * positive value.
         */
        public boolean out() { return backAt <= 0; }

        /** 借出去多少天了（还在外头按现在算，回来了按回来那天算）。 */
        public int days() {
            long end = backAt > 0 ? backAt : System.currentTimeMillis();
            return daysBetween(at, end);
        }
        /** 超过约定还没回来了几天（0=没超，或没约定）。只对还在外头的算。 */
        public int overdueDays() {
            if (due <= 0 || !out()) return 0;
            if (System.currentTimeMillis() <= due) return 0;
            // This counts calendar days from the due time. For example, due Monday 18:00 and
            // checked Wednesday 09:00 gives 2.
            return daysBetween(due, System.currentTimeMillis());
        }

        public String nameText() { return name == null || name.isEmpty() ? "没写是什么" : name; }
        public String whoText() { return who == null || who.isEmpty() ? "没写给谁了" : who; }

        /** 出去/回来了多久，人话。 */
        public String daysText() {
            int d = days();
            if (d <= 0) return "今天";
            if (d < 30) return d + " 天";
            // Months and years are rough: 45 days shows as 1 month, and 400 days as 1 year.
            if (d < 365) return (d / 30) + " 个月";
            return (d / 365) + " 年";
        }
    }

    private Borrow() {}

    private static final String NAME = "nova_pet_borrow";
    private static final String LIST = "list";
    /**
     * Control characters 2 and 3 separate fields and rows; clean replaces them in every text
     * field, so user text cannot split a record.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String ROW_SEP = Character.toString((char) 3);

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ===================== 读写 =====================

    private static synchronized void save(Context c, List<B> all) {
        // Each row is written as id, name, who, at, due, backAt, note, in that order; all() reads
        // the fields back by the same positions.
        StringBuilder sb = new StringBuilder();
        for (B r : all) {
            if (sb.length() > 0) sb.append(ROW_SEP);
            sb.append(r.id).append(FIELD_SEP)
                    .append(clean(r.name)).append(FIELD_SEP)
                    .append(clean(r.who)).append(FIELD_SEP)
                    .append(r.at).append(FIELD_SEP)
                    .append(r.due).append(FIELD_SEP)
                    .append(r.backAt).append(FIELD_SEP)
                    .append(clean(r.note));
        }
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<B> all(Context c) {
        List<B> out = new ArrayList<>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        // String.split treats the separator as a regex, and these control characters have no
        // special meaning there. An empty stored string returns early, so no blank row is parsed.
        for (String row : raw.split(ROW_SEP)) {
            // The -1 limit keeps trailing empty fields, so a row whose note is empty still has all
            // seven parts.
            String[] f = row.split(FIELD_SEP, -1);
            if (f.length < 7) continue;
            B r = new B();
            // A row with a bad id or lend time is dropped, while a bad due or return time falls
            // back to 0, which means "none".
            try { r.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            r.name = f[1];
            r.who = f[2];
            try { r.at = Long.parseLong(f[3]); } catch (Exception e) { continue; }
            try { r.due = Long.parseLong(f[4]); } catch (Exception e) { r.due = 0; }
            try { r.backAt = Long.parseLong(f[5]); } catch (Exception e) { r.backAt = 0; }
            r.note = f[6];
            out.add(r);
        }
        // Sorting by lend time, oldest first, is what lets phrase take the first out item as the
        // longest-held one.
        Collections.sort(out, new Comparator<B>() {
            @Override public int compare(B a, B b) {
                return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
            }
        });
        return out;
    }

    /** 还在外头的。 */
    public static List<B> outList(Context c) {
        List<B> res = new ArrayList<>();
        for (B r : all(c)) if (r.out()) res.add(r);
        return res;
    }

    /** 已收回的（新收回的在前）。 */
    public static List<B> taken(Context c) {
        List<B> res = new ArrayList<>();
        for (B r : all(c)) if (!r.out()) res.add(r);
        Collections.sort(res, new Comparator<B>() {
            @Override public int compare(B a, B b) {
                // The order is reversed here, so the most recently returned item comes first.
                return a.backAt < b.backAt ? 1 : (a.backAt > b.backAt ? -1 : 0);
            }
        });
        return res;
    }

    /** 借出一件并立即存盘。who/note 可为空，due 为 0 表示没约定。 */
    public static synchronized B add(Context c, String name, String who,
                                     long at, long due, String note) {
        B r = new B();
        r.id = newId();
        r.name = clean(name);
        r.who = clean(who);
        // An at of 0 or less means "now".
        r.at = at > 0 ? at : System.currentTimeMillis();
        r.due = due;
        r.backAt = 0;
        r.note = clean(note);
        List<B> all = all(c);
        all.add(r);
        save(c, all);
        // The save has already happened, so a failure in Bus or Trace is swallowed and the stored
        // record is kept.
        try { Bus.good(c, "borrow_out", 0); } catch (Exception ignored) {}
        try { Trace.add(c, "🧳", "借出去了：" + r.nameText() + (clean(who).isEmpty() ? "" : "（" + clean(who) + "）")); } catch (Exception ignored) {}
        return r;
    }

    /** 收回一件。找不到还在外头的就什么都不做。 */
    public static synchronized void back(Context c, long id) {
        List<B> all = all(c);
        for (B r : all) {
            // Only an item that is still out can be returned, so a second back on the same id does
            // nothing and keeps the first return time.
            if (r.id != id || !r.out()) continue;
            r.backAt = System.currentTimeMillis();
            save(c, all);
            try { Bus.good(c, "borrow_back", 1); } catch (Exception ignored) {}
            try { Trace.add(c, "📥", "回来了：" + r.nameText() + "　搁了 " + r.daysText()); } catch (Exception ignored) {}
            return;
        }
    }

    /** 按错了/其实还在外头，再标回去。 */
    public static synchronized void unback(Context c, long id) {
        List<B> all = all(c);
        for (B r : all) {
            // This clears the return time whether or not the item was returned, and stops at the
            // first matching id.
            if (r.id != id) continue;
            r.backAt = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<B> all = all(c);
        List<B> keep = new ArrayList<>();
        for (B r : all) if (r.id != id) keep.add(r);
        save(c, keep);
    }

    // ===================== 嘴碎 =====================

    /** 把东西交到某个人手上的借出记录（还在外头的）。who 空就不查。 */
    public static List<B> owedBy(Context c, String who) {
        List<B> res = new ArrayList<>();
        String w = clean(who);
        if (w.isEmpty()) return res;
        // The name must match exactly after trimming; an empty or null name returns an empty list
        // rather than matching unnamed records.
        for (B r : outList(c)) if (w.equals(r.who)) res.add(r);
        return res;
    }

    /** 说出来：某人手上还搁着我多少东西。 */
    public static String owedPhrase(Context c, String who) {
        List<B> rs = owedBy(c, who);
        if (rs.isEmpty()) return null;
        B oldest = rs.get(0);
        // The loop picks the earliest lend time, and a record with at 0 gives way to any other.
        for (B r : rs) if (r.at < oldest.at || oldest.at == 0) oldest = r;
        if (rs.size() == 1) {
            return who + " 那儿还搁着「" + oldest.nameText() + "」，" + oldest.daysText() + "了。";
        }
        return who + " 那儿一共 " + rs.size() + " 件没收回来，最久的是「" + oldest.nameText()
                + "」，" + oldest.daysText() + "了。";
    }

    /** 借给过的人，新近的在前、去重，最多 8 个。 */
    public static List<String> people(Context c) {
        List<String> res = new ArrayList<>();
        List<B> all = all(c);
        // Walking from the end of the lend-time order puts the latest borrowers first; contains
        // removes repeat names.
        for (int i = all.size() - 1; i >= 0; i--) {
            String w = all.get(i).who;
            if (w.isEmpty() || res.contains(w)) continue;
            res.add(w);
            if (res.size() >= 8) break;
        }
        return res;
    }

    // ===================== 主动台/嘴碎 =====================

    /** 还在外头、至少搁了 looseDays 天的里头，最早借出的那件；没有就 null。 */
    public static B dueSay(Context c, int looseDays) {
        B best = null;
        for (B r : outList(c)) {
            // With looseDays at 0 or less, every out item qualifies, so the result is simply the
            // oldest out item.
            if (r.days() < looseDays) continue;   // 不够久就算了
            if (best == null || r.at < best.at) best = r;
        }
        return best;
    }

    /** 主动台一句：还在外头的最久那件。空了说「都在家」。 */
    public static String phrase(Context c) {
        List<B> out = outList(c);
        if (out.isEmpty()) return "外头没有你的东西，都在家。";
        B r = out.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(r.nameText()).append("」在 ").append(r.whoText())
                .append(" 那儿搁了 ").append(r.daysText()).append("。");
        if (out.size() > 1) sb.append("外头一共还有 ").append(out.size()).append(" 件。");
        return sb.toString();
    }

    /**
     * 说出来：近 n 天借出几件、收回几件，以及还在外头最久那件搁了多少天。
     * 这段时间什么都没有就 null。
     */
    public static String stats(Context c, int days) {
        // The long literals keep days×24h in long arithmetic, so a large day count does not
        // overflow int.
        long since = System.currentTimeMillis() - days * 24L * 3600000L;
        int out = 0, back = 0, oldestOut = 0;
        for (B r : all(c)) {
            // The lent count includes items that have since come back; the returned count looks
            // only at return times inside the window.
            if (r.at >= since) out++;
            if (!r.out() && r.backAt >= since) back++;
            // The oldest-out figure ignores the window, so an item lent long before it still
            // shows.
            if (r.out() && r.days() > oldestOut) oldestOut = r.days();
        }
        if (out == 0 && back == 0) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("借出去 ").append(out).append(" 件，回来 ").append(back).append(" 件");
        if (oldestOut > 0) sb.append("　最久的还在外头 ").append(oldestOut).append(" 天");
        return sb.toString();
    }

    // ===================== 一天只碎嘴一次 =====================

    public static boolean toldToday(Context c) {
        return today().equals(sp(c).getString("told", ""));
    }

    public static void markTold(Context c) {
        sp(c).edit().putString("told", today()).apply();
    }

    // ===================== 工具 =====================

    private static long LAST_ID = 0;

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        // Two calls in the same millisecond get t and t+1, so ids stay unique and increasing
        // within a process. LAST_ID is held only in memory and starts again from the clock after a
        // restart.
        if (t <= LAST_ID) t = LAST_ID + 1;
        LAST_ID = t;
        return t;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(ROW_SEP, " ").trim();
    }

    private static int daysBetween(long from, long to) {
        if (to <= from) return 0;
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(from);
        a.set(Calendar.HOUR_OF_DAY, 0);
        a.set(Calendar.MINUTE, 0);
        a.set(Calendar.SECOND, 0);
        a.set(Calendar.MILLISECOND, 0);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(to);
        b.set(Calendar.HOUR_OF_DAY, 0);
        b.set(Calendar.MINUTE, 0);
        b.set(Calendar.SECOND, 0);
        b.set(Calendar.MILLISECOND, 0);
        // Both ends are moved to local midnight, and the extra 12 hours absorb 23- or 25-hour days
        // around clock changes before the division. For example, Monday 23:00 to Tuesday 01:00
        // gives 1.
        long diff = (b.getTimeInMillis() - a.getTimeInMillis() + 12L * 3600000L) / (24L * 3600000L);
        return diff < 0 ? 0 : (int) diff;
    }
}

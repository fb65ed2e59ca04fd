/*
 * Keeps the list of parcels the user has sent in one SharedPreferences string, each parcel a row
 * of fields joined by separator characters. Every action reads the whole list with all(), changes
 * it and writes all of it back with save(). A parcel waits until the user presses arrived or
 * giveUp. list() orders the waiting ones by days overdue, endList() orders the settled ones by
 * settle day, and trim() drops settled ones after KEEP_END days. dueSay() picks a late parcel to
 * ask about and spaces the asks using a per-parcel record that markTold() must update after each
 * ask.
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
 * 快递 — 寄出去的东西，还在路上。
 *
 * 能做的是两件：记一笔，和收一笔。
 * 收 —— 有两键：「到了」和「不等了」，都是你自己按，这里不替你下结论。
 *
 * 晚了会轻声问一句，但有次数上限，也会隔开几天再问。
 */
public final class Ship {

    private Ship() {}

    private static final String NAME = "nova_pet_ship";
    /**
     * Control characters 2 and 3 split fields and rows; clean() turns them into spaces in every
     * text field, so user text can never break a row apart.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String ROW_SEP = Character.toString((char) 3);
    private static final String LIST = "list";
    /**
     * Last id handed out by newId(). It lives only in memory, so after a restart it begins again
     * at 0 and ids rely on the clock alone.
     */
    private static long lastId = 0L;

    /** 没填多少天时，默认几天能到。 */
    public static final int DEFAULT_DAYS = 5;

    /** 超出多少天还没到，可以轻声问一句。 */
    public static final int LATE1 = 3;
    /** 最多轻声问几次。 */
    public static final int MAX_TELL = 4;
    /** 隔多久才再问一次。 */
    public static final int GAP1 = 3;
    public static final int GAP2 = 7;
    /** 了结的单保留多久，再久卸掉。 */
    public static final int KEEP_END = 30;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- 存取

    private synchronized static void save(Context c, List<I> all) {
        // Field order is id, to, what, no, days, at, got, drop, note. all() reads fields by
        // position, so this order must match it. Only the text fields need clean(), because
        // numbers cannot contain the separators.
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            if (sb.length() > 0) sb.append(ROW_SEP);
            sb.append(p.id).append(FIELD_SEP)
                    .append(clean(p.to)).append(FIELD_SEP)
                    .append(clean(p.what)).append(FIELD_SEP)
                    .append(clean(p.no)).append(FIELD_SEP)
                    .append(p.days).append(FIELD_SEP)
                    .append(p.at).append(FIELD_SEP)
                    .append(p.got).append(FIELD_SEP)
                    .append(p.drop).append(FIELD_SEP)
                    .append(clean(p.note));
        }
        // Replaces the whole stored list with the rebuilt string. apply() writes in the
        // background.
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<I>();
        String raw = sp(c).getString(LIST, "");
        // When nothing has been stored yet, the result is an empty list.
        if (raw.isEmpty()) return out;
        for (String r : raw.split(ROW_SEP)) {
            // The -1 limit keeps trailing empty strings, so a row ending in an empty note still
            // has its ninth field.
            String[] f = r.split(FIELD_SEP, -1);
            if (f.length < 5) continue;
            I p = new I();
            try {
                p.id = Long.parseLong(f[0]);
            } catch (Exception e) {
                continue;
            }
            p.to = f[1];
            p.what = f[2];
            p.no = f[3];
            p.days = parseInt(f[4], 0);
            p.at = parseLong(f[5], 0);
            // Rows with fewer than nine fields get 0 for got and drop and an empty note, so they
            // count as still waiting.
            p.got = f.length > 6 ? parseLong(f[6], 0) : 0;
            p.drop = f.length > 7 ? parseLong(f[7], 0) : 0;
            p.note = f.length > 8 ? f[8] : "";
            out.add(p);
        }
        return out;
    }

    /** 还在路上的。 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<I>();
        for (I p : all(c)) if (p.waiting()) out.add(p);
        // 晚的排前面。晚得一样多，看寄得更早的。
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                // The most overdue parcel comes first: with over 4 against 1, a sorts before b.
                // over() is recomputed from the current time on every compare.
                if (a.over() != b.over()) {
                    return a.over() < b.over() ? 1 : (a.over() > b.over() ? -1 : 0);
                }
                // On equal lateness the one sent earlier comes first, and after that the one with
                // the higher (newer) id.
                if (a.at != b.at) return a.at < b.at ? -1 : 1;
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 已经了结的。 */
    public static List<I> endList(Context c) {
        List<I> out = new ArrayList<I>();
        for (I p : all(c)) if (!p.waiting()) out.add(p);
        // 最近的在上面：这是刚了结的事。
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                // base() is the arrived or given-up day, so the most recently settled parcel is on
                // top.
                return Long.valueOf(b.base()).compareTo(a.base());
            }
        });
        return out;
    }

    // ---------------------------------------------------------------- 动作

    public synchronized static I add(Context c, String to, String what,
            String no, int days, String note) {
        I p = new I();
        p.id = newId();
        p.to = clean(to);
        p.what = clean(what);
        p.no = clean(no);
        // Zero or negative days are stored as 0, meaning unknown. expect() then falls back to
        // DEFAULT_DAYS.
        p.days = days > 0 ? days : 0;
        // The sent time is today's local midnight, so age() counts whole days.
        p.at = todayStart();
        p.got = 0;
        p.drop = 0;
        p.note = clean(note);
        // Reloads from storage and appends under the class lock, so concurrent adds in this
        // process do not overwrite each other.
        List<I> all = all(c);
        all.add(p);
        save(c, all);
        // A failure in Bus is swallowed. The parcel is already saved.
        try {
            Bus.good(c, "ship_add", 1);
        } catch (Exception ignore) {
        }
        return p;
    }

    /** 到了。 */
    public synchronized static void arrived(Context c, long id) {
        // Only the first parcel with this id is marked. An unknown id changes nothing and writes
        // nothing.
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) continue;
            p.got = todayStart();
            save(c, all);
            try {
                Bus.good(c, "ship_got", 1);
            } catch (Exception ignore) {
            }
            return;
        }
    }

    /** 不等了 —— 这结论不替你下，你自己按才算。 */
    public synchronized static void giveUp(Context c, long id) {
        // Same lookup as arrived(), but it sets drop and posts nothing to Bus.
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) continue;
            p.drop = todayStart();
            save(c, all);
            return;
        }
    }

    /** 记错了，撤回来。 */
    public synchronized static void undo(Context c, long id) {
        // Clearing both dates makes the parcel waiting again. Its ship_told_ record is left as it
        // was, so the ask count carries on.
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) continue;
            p.got = 0;
            p.drop = 0;
            save(c, all);
            return;
        }
    }

    /**
     * Removes the last row with this id and saves even when no row matched.
     */
    public synchronized static void remove(Context c, long id) {
        List<I> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) {
                all.remove(i);
                break;
            }
        }
        save(c, all);
    }

    /** 了结超过 30 天的卸掉，别日渐肥大。 */
    public synchronized static int trim(Context c) {
        // Example: today is day 100. A parcel settled on day 69 is 31 days old and is dropped,
        // while one settled on day 70 stays. Storage is rewritten only when something was removed.
        List<I> all = all(c);
        int n = 0;
        int today = dayNo(System.currentTimeMillis());
        for (int i = all.size() - 1; i >= 0; i--) {
            I p = all.get(i);
            if (p.waiting()) continue;
            if (today - dayNo(p.base()) > KEEP_END) {
                all.remove(i);
                n++;
            }
        }
        if (n > 0) save(c, all);
        return n;
    }

    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<I>();
        // A null or blank key finds nothing. Matching ignores case and looks at to, what and note,
        // but not the tracking number.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I p : all(c)) {
            if (contains(p.to, k) || contains(p.what, k) || contains(p.note, k)) {
                out.add(p);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- 轻声问一句

    /**
     * 有没有该轻声问一句的。
     * 只挑过了时限、还没到也没放弃的。自己了结的？不叨。
     */
    public static I dueSay(Context c) {
        // Walks the waiting list in its most-overdue-first order and returns the first parcel that
        // is due an ask, or null.
        List<I> all = list(c);
        int today = dayNo(System.currentTimeMillis());
        for (I p : all) {
            int o = p.over();
            if (o < LATE1) continue;
            int told = toldCount(c, p.id);
            if (told >= MAX_TELL) continue;
            int last = toldDay(c, p.id);

            // A parcel never asked about is returned at once. This is why callers must call
            // markTold(), or the same parcel comes back every time.
            boolean once = told == 0;
            if (once) return p;
            // Without a valid last-asked day the gap cannot be measured, so the parcel is skipped.
            if (last <= 0) continue;
            // The gap grows with lateness: 14 days at 30 or more overdue, 7 at 10 or more,
            // otherwise 3. Example: 12 days overdue and last asked 6 days ago gives 6 < 7, so no
            // ask yet.
            int gap = o >= 30 ? GAP2 * 2 : (o >= GAP2 + LATE1 ? GAP2 : GAP1);
            if (today - last >= gap) return p;
        }
        return null;
    }

    /**
     * 晚了的那件，轻声问一句的文字。
     * 绝不说「你怎么没记单号」。
     */
    public static String alertText(I p) {
        // Null in gives null out.
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("寄给").append(p.toVal()).append("的").append(p.whatVal());
        sb.append("，").append(p.ageText()).append("了");
        // The promised days are quoted only when the user gave them, never the default.
        if (p.days > 0) {
            sb.append("，当时说 ").append(p.days).append(" 天能到");
        }
        sb.append("，到现在还没有它就到了的消息。");
        sb.append("要不要把单号翻出来，自己去查一下 —— 查不到，或者不想查了，");
        sb.append("都能在这儿了结。");
        return sb.toString();
    }

    public static void markTold(Context c, long id) {
        // Stores "dayNo_count": the day of this ask and the running count that dueSay() checks
        // against MAX_TELL. Bus failures are ignored.
        int n = toldCount(c, id) + 1;
        sp(c).edit().putString("ship_told_" + id, dayNo(System.currentTimeMillis()) + "_" + n).apply();
        try {
            Bus.notify(c, "ship_late");
        } catch (Exception ignore) {
        }
    }

    /** 概况的一句话。 */
    public static String phrase(Context c) {
        List<I> all = list(c);
        if (all.isEmpty()) return "寄出去的东西从这里开始进入黑箱。记下寄给了谁、说好几天到，剩下的那一句「到了」，得由你亲手按 —— 它不会替你猜。";
        int late = 0;
        for (I p : all) if (p.over() >= LATE1) late++;
        StringBuilder sb = new StringBuilder();
        sb.append("还挂着 ").append(all.size()).append(" 件寄出去的");
        if (late > 0) sb.append("，其中 ").append(late).append(" 件已经晚了");
        // The first entry of list() is the most overdue, and on a tie the one sent earliest.
        sb.append("。拖得最久的是寄给").append(all.get(0).toVal()).append("的");
        sb.append(all.get(0).whatVal()).append("，").append(all.get(0).ageText()).append("。");
        return sb.toString();
    }

    /** 一行统计。 */
    public static String stats(Context c) {
        List<I> all = list(c);
        // Null when nothing is on the way.
        if (all.isEmpty()) return null;
        int late = 0;
        for (I p : all) if (p.over() >= LATE1) late++;
        return all.size() + " 件在路上" + (late > 0 ? "，" + late + " 件晚了" : "");
    }

    // ---------------------------------------------------------------- 内部

    private static int toldCount(Context c, long id) {
        // A missing record has no '_' and counts as 0 asks.
        if (c == null) return 0;
        String raw = sp(c).getString("ship_told_" + id, "");
        int idx = raw.indexOf('_');
        if (idx < 0) return 0;
        return parseInt(raw.substring(idx + 1), 0);
    }

    private static int toldDay(Context c, long id) {
        String raw = sp(c).getString("ship_told_" + id, "");
        int idx = raw.indexOf('_');
        if (idx < 0) return 0;
        return parseInt(raw.substring(0, idx), 0);
    }

    /**
     * Local midnight of today in milliseconds. This is the form stored in at, got and drop.
     */
    public static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Sets the time to its local midnight and divides by the milliseconds in a day, so all
        // times on one local day share a number.
        return (int) (cal.getTimeInMillis() / 86400000L);
    }

    private static boolean contains(String s, String k) {
        // Null or empty text never matches. Both sides are lower-cased before comparing.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }

    private synchronized static long newId() {
        // Uses the clock time, sleeps 1 ms, and bumps past lastId, so ids handed out in one
        // process always increase.
        long t = System.currentTimeMillis();
        try {
            Thread.sleep(1);
        } catch (Exception ignore) {
        }
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        // Null becomes an empty string. Separators become spaces and the ends are trimmed.
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(ROW_SEP, " ").trim();
    }

    /**
     * Null or unparsable text gives the default.
     */
    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * One parcel. The dates are local midnights, and 0 means not set.
     */
    public static final class I {
        public long id;
        public String to = "";
        public String what = "";
        public String no = "";
        /** 寄件人说的，几天能到。0 = 不知道。 */
        public int days;
        /** 寄出那天，00:00。 */
        public long at;
        /** 到了那天，00:00；0 = 还没到。 */
        public long got;
        /** 不等了那天，00:00；0 = 还在等。 */
        public long drop;
        public String note = "";

        /** 既没到也没放弃。 */
        public boolean waiting() {
            return got <= 0 && drop <= 0;
        }

        public String toVal() {
            return to == null || to.isEmpty() ? "没写寄给谁" : to;
        }

        public String whatVal() {
            return what == null || what.isEmpty() ? "没写寄的什么" : what;
        }

        public int expect() {
            return days <= 0 ? DEFAULT_DAYS : days;
        }

        /**
         * The day the parcel was settled, with arrived taking precedence over given up. For a
         * waiting parcel it is the day it was sent.
         */
        public long base() {
            if (got > 0) return got;
            if (drop > 0) return drop;
            return at;
        }

        /** 寄出多少天了。 */
        public int age() {
            // Clamped at 0, so a sent day in the future reads as today.
            int d = dayNo(System.currentTimeMillis()) - dayNo(at);
            return d < 0 ? 0 : d;
        }

        /** 超出时限几天，没超出是 0。 */
        public int over() {
            // Example: with days 0, expect() is 5. An age of 9 gives an over of 4, while an age of
            // 4 gives 0.
            int o = age() - expect();
            return o > 0 ? o : 0;
        }

        public String ageText() {
            int d = age();
            if (d <= 0) return "今天刚寄";
            if (d == 1) return "昨天寄的";
            if (d < 30) return "寄了 " + d + " 天";
            // Whole months by dividing by 30: 45 days reads as 1 month.
            return "寄了 " + (d / 30) + " 个月";
        }

        public String valueText() {
            // Arrived is checked before given up, matching base().
            if (got > 0) return "到了";
            if (drop > 0) return "不等了";
            int o = over();
            if (o > 0) return "晚了 " + o + " 天";
            return "还在路上";
        }

        public String line() {
            return "寄给" + toVal() + "的" + whatVal() + "，" + ageText() + "，" + valueText();
        }
    }
}

/*
 * Keeps the shelf items as one string in SharedPreferences. Every change loads the full list with
 * all(), edits the matching item and writes the whole list back with save(). Those
 * read-change-write methods are static synchronized, so they do not interleave with each other.
 * openList() puts open items oldest-touched first, and letList() puts let-go items newest-closed
 * first. dueSay() uses that order, plus the per-item day stamps written by markTold(), to decide
 * when to raise the longest-idle item. phrase(), alertText() and stats() turn the lists into
 * display text.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 书架数据：搁着的、放下的，以及回头捡起来过几次。 */
public final class Shelf {
    private Shelf() {}

    public static final int LET = 1;
    public static final int OPEN = 0;

    /** 搁着超过这么些天，就问起最久的那件。 */
    public static final int ASK_AFTER = 45;
    /** 同一件，多少天内只问一次。 */
    public static final int ASK_EVERY = 30;

    private static final String NAME = "nova_pet_shelf";
    private static final String LIST = "list";

    /**
     * Fields inside a record are joined by FIELD_SEP and records by RECORD_SEP. clean() replaces
     * both in user text, so stored text can never split a record.
     */
    private static final String FIELD_SEP = String.valueOf((char) 2);
    private static final String RECORD_SEP = String.valueOf((char) 3);

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Record layout, in order: id, what, why, step, at, pick, state, closeAt, ending. all()
     * depends on this order and treats the last two fields as optional.
     */
    private static synchronized void save(Context c, List<P> all) {
        StringBuilder sb = new StringBuilder();
        for (P p : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(p.id)
              .append(FIELD_SEP).append(clean(p.what))
              .append(FIELD_SEP).append(clean(p.why))
              .append(FIELD_SEP).append(clean(p.step))
              .append(FIELD_SEP).append(p.at)
              .append(FIELD_SEP).append(p.pick)
              .append(FIELD_SEP).append(p.state)
              .append(FIELD_SEP).append(p.closeAt)
              .append(FIELD_SEP).append(clean(p.ending));
        }
        // apply() commits to memory at once and writes to disk in the background, so a call to
        // all() right after still sees the new list.
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<P> all(Context c) {
        List<P> out = new ArrayList<P>();
        String raw = prefs(c).getString(LIST, "");
        if (raw.isEmpty()) return out;

        for (String r : raw.split(RECORD_SEP)) {
            // The -1 limit keeps trailing empty fields, so a blank ending still counts as a field.
            // A record is skipped if it has fewer than 7 fields or an id that does not parse.
            String[] f = r.split(FIELD_SEP, -1);
            if (f.length < 7) continue;
            P p = new P();
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.what = f[1];
            p.why = f[2];
            p.step = f[3];
            p.at = parseLong(f[4], 0L);
            p.pick = parseInt(f[5], 0);
            p.state = parseInt(f[6], 0);
            p.closeAt = f.length > 7 ? parseLong(f[7], 0L) : 0L;
            p.ending = f.length > 8 ? f[8] : "";
            out.add(p);
        }
        return out;
    }

    public static List<P> openList(Context c) {
        List<P> out = new ArrayList<P>();
        for (P p : all(c)) if (p.open()) out.add(p);
        Collections.sort(out, new Comparator<P>() {
            @Override
            public int compare(P a, P b) {
                // Oldest at comes first. Items with the same day fall back to id, which increases
                // with creation time, so the older item still leads.
                if (a.at != b.at) return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
                return Long.valueOf(a.id).compareTo(b.id);
            }
        });
        return out;
    }

    public static List<P> letList(Context c) {
        List<P> out = new ArrayList<P>();
        for (P p : all(c)) if (!p.open()) out.add(p);
        Collections.sort(out, new Comparator<P>() {
            @Override
            public int compare(P a, P b) {
                // Latest closeAt comes first, and ties put the larger, newer id first.
                if (a.closeAt != b.closeAt) return a.closeAt < b.closeAt ? 1 : (a.closeAt > b.closeAt ? -1 : 0);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    public static synchronized P add(Context c, String what, String step, String why) {
        List<P> all = all(c);
        P p = new P();
        p.id = newId();
        p.what = clean(what);
        p.why = clean(why);
        p.step = clean(step);
        // at is always set to local midnight, so days() counts calendar days and touching an item
        // twice in one day changes nothing.
        p.at = todayStart();
        p.pick = 0;
        p.state = OPEN;
        p.ending = "";
        all.add(p);
        save(c, all);
        try { Bus.good(c, "shelf_add", 1); } catch (Exception ignored) {}
        return p;
    }

    public static synchronized void touch(Context c, long id) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            p.at = todayStart();
            // pick counts each time an item was picked back up; stats() adds these up.
            p.pick++;
            save(c, all);
            try { Bus.good(c, "shelf_pick", 1); } catch (Exception ignored) {}
            return;
        }
    }

    public static synchronized void letGo(Context c, long id, String ending) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            p.state = LET;
            p.ending = clean(ending);
            // closeAt is a full millisecond timestamp, not a midnight, so the let-go list orders
            // precisely within a day.
            p.closeAt = System.currentTimeMillis();
            save(c, all);
            try { Bus.notify(c, "shelf_let"); } catch (Exception ignored) {}
            return;
        }
    }

    public static synchronized void reopen(Context c, long id) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            p.state = OPEN;
            // Reopening restarts the idle clock but keeps pick, closeAt and ending as they were.
            p.at = todayStart();
            save(c, all);
            return;
        }
    }

    public static synchronized void edit(Context c, long id, String what, String step, String why) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            p.what = clean(what);
            p.step = clean(step);
            p.why = clean(why);
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<P> all = all(c);
        // Only the first match from the end is removed. The list is written back even when no id
        // matched.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) {
            all.remove(i);
            break;
        }
        save(c, all);
    }

    /** 此刻若该问起最久搁着的那件，返回它；否则 null。 */
    public static P dueSay(Context c) {
        List<P> l = openList(c);
        if (l.isEmpty()) return null;
        P top = l.get(0);
        // Example: the top item was last touched 50 days ago, which is at least 45. If it was
        // asked about 20 days ago, null is returned; at 31 days, the item is returned.
        if (top.days() < ASK_AFTER) return null;
        // A stored 0 means this item was never asked about, so the interval check is skipped.
        int last = prefs(c).getInt("ask_" + top.id, 0);
        int now = dayNo(System.currentTimeMillis());
        if (last > 0 && now - last < ASK_EVERY) return null;
        return top;
    }

    public static void markTold(Context c, long id) {
        prefs(c).edit().putInt("ask_" + id, dayNo(System.currentTimeMillis())).apply();
    }

    public static String alertText(P p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(p.whatVal()).append("」").append(p.agoText()).append("。");
        if (!p.whyVal().isEmpty())
            sb.append("当时停下的那句是：").append(p.whyVal()).append("。");
        if (!p.stepVal().isEmpty())
            sb.append("接上就能往下走的是：").append(p.stepVal()).append("。");
        sb.append("要不要接着走，或者就到这儿了——都行。");
        return sb.toString();
    }

    public static String phrase(Context c) {
        List<P> open = openList(c);
        List<P> let = letList(c);
        if (open.isEmpty() && let.isEmpty())
            return "还没有搁下什么东西。读到一半的书、修到一半的柜子，把下一步写下来再走。";

        StringBuilder sb = new StringBuilder();
        if (open.isEmpty()) {
            sb.append("眼下没有搁着的事");
        } else {
            P top = open.get(0);
            sb.append("搁着 ").append(open.size()).append(" 件事");
            sb.append("，最久的是「").append(top.whatVal()).append("」，").append(top.agoText());
            if (!top.stepVal().isEmpty()) sb.append("，接上就能走的是：").append(top.stepVal());
        }
        if (!let.isEmpty()) sb.append("。另外有 ").append(let.size()).append(" 件写在「就到这儿了」里");
        sb.append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<P> all = all(c);
        if (all.isEmpty()) return null;
        int pick = 0, back = 0;
        for (P p : all) {
            pick += p.pick;
            if (!p.open()) back++;
        }
        return all.size() + " 件，回头捡起来过 " + pick + " 次";
    }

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
        // Takes local midnight in milliseconds and divides by the length of a day, so subtracting
        // two values gives the number of calendar days between them.
        return (int) (cal.getTimeInMillis() / 86400000L);
    }

    private static long lastId = 0L;

    /**
     * The 1 ms sleep and the bump past lastId make ids strictly increasing within the process. Two
     * calls that read the same clock value t return t and t+1.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignored) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // A null becomes an empty string, separators become spaces, and the ends are trimmed, so
        // whitespace-only input is stored as empty.
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    public static final class P {
        public long id;
        public String what = "";
        public String why = "";
        public String step = "";
        public long at;
        public int pick;
        public int state;
        public long closeAt;
        public String ending = "";

        public String whatVal() {
            // An empty name shows a placeholder, while step and why fall back to an empty string,
            // which the callers check before appending.
            return what == null || what.isEmpty() ? "没写名字的事" : what;
        }
        public String stepVal() {
            return step == null || step.isEmpty() ? "" : step;
        }
        public String whyVal() {
            return why == null || why.isEmpty() ? "" : why;
        }

        public int days() {
            int d = Shelf.dayNo(System.currentTimeMillis()) - Shelf.dayNo(at);
            // An at that is later than today gives a negative difference, which is reported as 0
            // days.
            return d < 0 ? 0 : d;
        }

        /**
         * Example: 75 days gives 75/30 = 2 months; 400 days gives 400/365 = 1 year.
         */
        public String agoText() {
            int d = days();
            if (d <= 0) return "今天刚动过";
            if (d == 1) return "上次动是昨天";
            if (d < 30) return "撂了 " + d + " 天";
            if (d < 365) return "撂了 " + (d / 30) + " 个月";
            return "撂了 " + (d / 365) + " 年";
        }

        /**
         * Any state other than OPEN counts as let go, so letList() also picks up values that are
         * not LET.
         */
        public boolean open() { return state == Shelf.OPEN; }
    }
}

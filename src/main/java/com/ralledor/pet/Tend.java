/*
 * Keeps a locally stored list of recurring care items and turns it into sorted views, reminder
 * text and summaries. Each item has an interval in days and the local-midnight time it was last
 * handled. All items live in one SharedPreferences string. Each write method reloads the whole
 * list with all(), changes it, and writes it all back through save() while holding the class lock.
 * Days are counted between local calendar days, so late() and stale() change at midnight rather
 * than every 24 hours. dueSay() picks what to announce, and markTold() records the announcement so
 * it happens at most once a day.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Tend {

    private static final String NAME = "nova_pet_tend";
    private static final String K_LIST = "list";
    /**
     * Control characters 2 and 3 separate fields and records in the stored string. clean() strips
     * them from user text, so a name or note can never split a record.
     */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 拖过这么多个周期，就算拖得太久了。 */
    public static final int STALE = 2;

    public static final int[] PUSH = {1, 2, 3, 7};

    /** 放下多少天没再提，就从本地彻底删掉。 */
    public static final int KEEP_GONE = 30;

    /**
     * One care item. has() turns false once gone holds a drop time. last is the local-midnight
     * millis of the last time the item was handled, and all the day math below is derived from
     * last and every.
     */
    public static final class I {
        public long id;
        public String what = "";
        public String where = "";
        /** 大概多少天看一次。 */
        public int every = 7;
        public long last;
        /** >0 表示已经放下了，还没从本地彻底删掉。 */
        public long gone;
        public String note = "";

        public boolean has() {
            return gone <= 0;
        }

        public int days() {
            // Counts whole local calendar days between the last-handled day and today, clamped at
            // 0 if last is in the future. A last of 0, as for a record read without that field,
            // gives thousands of days, so such an item counts as long overdue.
            int d = dayNo(System.currentTimeMillis()) - dayNo(last);
            return d < 0 ? 0 : d;
        }

        /** 还有几天到日子。负数就是已经过了几天。 */
        public int left() {
            return every - days();
        }

        /** 到日子了，或者已经过了日子。 */
        public boolean late() {
            return days() >= every;
        }

        public int overDays() {
            // A result of -1 means not yet due, and 0 means due today. With every = 7 and days =
            // 10 this returns 3.
            return late() ? days() - every : -1;
        }

        /** 拖得最久的那种：已经拖到周期的两倍了。 */
        public boolean stale() {
            // With every = 7, an item becomes stale at 14 days, which is when overDays() reaches
            // 7.
            return late() && days() >= every * 2;
        }

        public String whatVal() {
            return (what == null || what.isEmpty()) ? "没写是什么" : what;
        }

        public String agoText() {
            int d = days();
            if (d <= 0) return "今天刚弄过";
            if (d == 1) return "昨天弄的";
            if (d < 30) return "离上次 " + d + " 天";
            // Months and years are rough: 45 days shows as 1 month, and 400 days as 1 year.
            if (d < 365) return "离上次 " + (d / 30) + " 个月";
            return "离上次 " + (d / 365) + " 年多了";
        }

        public String valueText() {
            // left() >= 0 covers both the due-today case (0) and not-yet-due items. Overdue items
            // fall through to overDays(), which is positive there.
            if (left() >= 0) {
                int l = left();
                return l == 0 ? "今天到日子" : "还有 " + l + " 天";
            }
            return "过了 " + overDays() + " 天";
        }

        public String line() {
            return whatVal() + "，" + every + " 天一次，"
                    + ((where == null || where.isEmpty()) ? "" : "搁在" + where + "，")
                    + agoText();
        }
    }

    private Tend() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ---- 存取 ----

    private static synchronized void save(Context c, List<I> list) {
        StringBuilder sb = new StringBuilder();
        for (I t : list) {
            if (sb.length() > 0) sb.append(RS);
            // Fields are written in the order all() reads them back: id, what, where, every, last,
            // gone, note. Numbers are written raw, and text goes through clean().
            sb.append(t.id).append(FS)
              .append(clean(t.what)).append(FS)
              .append(clean(t.where)).append(FS)
              .append(t.every).append(FS)
              .append(t.last).append(FS)
              .append(t.gone).append(FS)
              .append(clean(t.note));
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // The -1 limit keeps trailing empty fields, so an empty note still yields seven
            // fields.
            String[] f = part.split(FS, -1);
            // Records with fewer than four fields, or with an id that won't parse, are skipped
            // silently. Later fields fall back to 0 or empty when missing, and an interval that
            // won't parse becomes 7.
            if (f.length < 4) continue;
            I t = new I();
            try {
                t.id = Long.parseLong(f[0]);
            } catch (Exception e) {
                continue;
            }
            t.what = f[1];
            t.where = f[2];
            t.every = parseInt(f[3], 7);
            t.last = f.length > 4 ? parseLong(f[4], 0) : 0;
            t.gone = f.length > 5 ? parseLong(f[5], 0) : 0;
            t.note = f.length > 6 ? f[6] : "";
            out.add(t);
        }
        return out;
    }

    /** 还记着、还数着日子的。最急的排最上面，急的是"过了多久"不是"离多近"。 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        for (I t : all(c)) if (t.has()) out.add(t);
        // Example: items 6 days over, 3 days over and due in 1 day sort in that order. Two items
        // that both have 2 days left fall back to the larger id, which is the one added later.
        Collections.sort(out, new Comparator<I>() {
            public int compare(I a, I b) {
                boolean la = a.late();
                boolean lb = b.late();
                if (la != lb) return la ? -1 : 1;       // 过日子的永远压着没到日子的

                if (la) {                                // 都过了：过得越久越上面
                    if (a.overDays() != b.overDays())
                        return a.overDays() < b.overDays() ? 1 : (a.overDays() > b.overDays() ? -1 : 0);
                } else {                                 // 都没到：越近越上面
                    if (a.left() != b.left())
                        return a.left() < b.left() ? -1 : (a.left() > b.left() ? 1 : 0);
                }
                // 比不出来的，按记下的先后，新的排上面
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 已经放下的。 */
    public static List<I> goneList(Context c) {
        List<I> out = new ArrayList<>();
        for (I t : all(c)) if (!t.has()) out.add(t);
        Collections.sort(out, new Comparator<I>() {
            public int compare(I a, I b) {
                // Most recently dropped items come first. Items dropped on the same day keep
                // storage order, because Collections.sort is stable.
                return Long.valueOf(b.gone).compareTo(a.gone);
            }
        });
        return out;
    }

    // ---- 写 ----

    public static synchronized I add(Context c, String what, String where, int every, String note) {
        I t = new I();
        t.id = newId();
        t.what = clean(what);
        t.where = clean(where);
        t.note = clean(note);
        // An interval of 0 or less becomes 7, the same default all() uses.
        t.every = every > 0 ? every : 7;
        t.last = todayStart();                      // 记下的时候就算弄过一回了
        t.gone = 0;
        // The new item is appended, so it sits last in storage order. It reads as handled today
        // and only comes due after every days.
        List<I> all = all(c);
        all.add(t);
        save(c, all);
        // Any exception from Bus is swallowed, so the item is still saved and returned if that
        // call fails.
        try { Bus.good(c, "tend_add", 1); } catch (Exception ignored) {}
        return t;
    }

    /** 标成弄过了：从今天起重新数日子。 */
    public static synchronized void done(Context c, long id) {
        List<I> all = all(c);
        // Only the first item with this id is touched, and an unknown id saves nothing.
        for (I t : all) if (t.id == id) {
            t.last = todayStart();
            save(c, all);
            try { Bus.good(c, "tend_done", 1); } catch (Exception ignored) {}
            return;
        }
    }

    /** 往后推：把上次弄过的日子挪到今天往前几天（只往晚里挪），等于从今天起再过几天到日子。 */
    public static synchronized void push(Context c, long id, int daysAhead) {
        List<I> all = all(c);
        for (I t : all) if (t.id == id) {
            // Negative values count as 0, which makes it due today.
            long nudge = (t.every - Math.max(0, daysAhead)) * 86400000L;
            long want = todayStart() - nudge;
            // This only moves last later, never earlier. With every = 7 and daysAhead = 3, last
            // becomes 4 days ago, so it is due in 3 days.
            if (want > t.last) t.last = want;
            save(c, all);
            try { Bus.notify(c, "tend_push"); } catch (Exception ignored) {}
            return;
        }
    }

    public static synchronized void setEvery(Context c, long id, int days) {
        List<I> all = all(c);
        for (I t : all) if (t.id == id) {
            // Uses the same 0-or-less-becomes-7 rule as add().
            t.every = days > 0 ? days : 7;
            save(c, all);
            return;
        }
    }

    /** 不打理了：记下放下的日子，本地先留着。 */
    public static synchronized void drop(Context c, long id) {
        List<I> all = all(c);
        for (I t : all) if (t.id == id) {
            // Dropping keeps the item stored and only hides it from list(). undo() clears gone to
            // bring it back with its old last value, and trim() deletes it after KEEP_GONE days.
            t.gone = todayStart();
            save(c, all);
            try { Bus.notify(c, "tend_gone"); } catch (Exception ignored) {}
            return;
        }
    }

    public static synchronized void undo(Context c, long id) {
        List<I> all = all(c);
        for (I t : all) if (t.id == id) {
            t.gone = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        // Removes only the first match found from the end, then saves even when nothing matched.
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id == id) { all.remove(i); break; }
        save(c, all);
    }

    /** 放下超过 {@link #KEEP_GONE} 天的，从本地删了。返回删了几条。 */
    public static synchronized int trim(Context c) {
        List<I> all = all(c);
        int removed = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            I t = all.get(i);
            // The test is strictly more than KEEP_GONE days: an item dropped 30 days ago stays,
            // and at 31 days it is deleted. Walking backwards keeps the indexes valid while
            // removing.
            if (!t.has() && dayNo(System.currentTimeMillis()) - dayNo(t.gone) > KEEP_GONE) {
                all.remove(i);
                removed++;
            }
        }
        if (removed > 0) save(c, all);
        return removed;
    }

    // ---- 查 ----

    /** 按关键字在名字、位置、备注里找，不管到没到日子、放没放下。 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        // A null or blank key returns nothing rather than every item. Matching is a
        // case-insensitive substring search over what, where and note. Results come in storage
        // order and include dropped items.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I t : all(c)) {
            if (contains(t.what, k) || contains(t.where, k) || contains(t.note, k))
                out.add(t);
        }
        return out;
    }

    /** 现在该主动叫一嘴的那件。每天最多叫一回，不是记下的都叫。 */
    public static I dueSay(Context c) {
        // Returns at most one item: the head of list(), and only if it is due or overdue. Nothing
        // is recorded here, so the caller must call markTold() after speaking, or the same item
        // comes back on the next call.
        if (toldToday(c)) return null;
        List<I> l = list(c);
        if (l.isEmpty()) return null;
        I t = l.get(0);               // 最急的那件
        return t.late() ? t : null;
    }

    /** 主动提醒时说的话；拖得太久的会问一句它还在不在。 */
    public static String alertText(I t) {
        if (t == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(t.whatVal()).append("」");
        if (t.where != null && !t.where.isEmpty()) sb.append("（").append(t.where).append("）");
        // Stale items get a longer text with embedded <b> tags that asks whether the thing is
        // still there. Other items get a short due or overdue note. overDays() is 0 on the due
        // day, which selects the due-today wording.
        if (t.stale()) {
            // 拖得太久了
            sb.append("，").append(t.agoText()).append("。");
            sb.append("你自己说的是 ").append(t.every).append(" 天一次，算下来已经拖了 ")
                    .append(t.overDays()).append(" 天 —— ");
            sb.append("照这个样子，它多半已经不在那个位置上了。");
            sb.append("是<b>忘了</b>（那就往后挪几天），还是<b>它已经没了</b>？");
            sb.append("说一句它就没了 —— 这东西扔在这儿，你每次打开都得看它一眼。");
        } else {
            sb.append("，").append(t.agoText()).append("，");
            sb.append(t.overDays() == 0 ? "今天到日子了。"
                    : "过了你自己说的 " + t.every + " 天 " + t.overDays() + " 天了。");
            sb.append((t.where != null && !t.where.isEmpty())
                    ? "现在方便过去处理一下吗？" : "现在方便动一下它吗？");
        }
        return sb.toString();
    }

    public static void markTold(Context c) {
        // Stored as today's date text, an underscore, and the current millis. toldToday() compares
        // only the date prefix.
        sp(c).edit().putString("tend_told", today() + "_" + System.currentTimeMillis()).apply();
    }

    // ---- 口气 ----

    /** 概括的一句：它替你惦记着什么。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) {
            return "这页是给活着的、没人管就会慢慢坏掉的东西留的。"
                    + "每次弄过就点一下，它从那天起替你往后数 —— 日历上的礼拜几从来靠不住。";
        }
        int late = 0, stale = 0;
        for (I t : l) {
            if (t.late()) late++;
            // stale() requires late(), so the stale count never exceeds the late count.
            if (t.stale()) stale++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("养着的记了 ").append(l.size()).append(" 样");
        if (late > 0) sb.append("，其中 ").append(late).append(" 样已经过了日子");
        if (stale > 0) sb.append("（").append(stale).append(" 样拖得太久，该问一句还在不在了）");
        // The first item of list() is the most urgent one under its sort order.
        sb.append("。最上面那样是").append(l.get(0).whatVal()).append("，")
                .append(l.get(0).agoText()).append("，").append(l.get(0).valueText());
        sb.append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<I> l = list(c);
        // Returns null, not an empty string, when no item is active.
        if (l.isEmpty()) return null;
        int late = 0;
        for (I t : l) if (t.late()) late++;
        return "" + l.size() + " 样养着的" + (late > 0 ? "，" + late + " 样过了日子" : "");
    }

    // ---- 内部 ----

    private static boolean toldToday(Context c) {
        String v = sp(c).getString("tend_told", "");
        // Month and day are not zero-padded, so the date text for day 1 of a month is a prefix of
        // the text for day 12. The trailing underscore stops that false match.
        return v.startsWith(today() + "_");
    }

    private static boolean contains(String s, String k) {
        // Lower-cases both sides with the default locale before the substring test. Null or empty
        // fields never match.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }

    public static long todayStart() {
        // Gives local midnight in the default time zone. This value is stored in last and gone, so
        // all day counting works in local days.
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
        // Divides local-midnight millis by one day. Only differences between two results are used,
        // as a count of calendar days.
        return (int) (cal.getTimeInMillis() / 86_400_000L);
    }

    private static long lastId = 0;
    /**
     * Ids are creation millis, bumped to lastId + 1 when the clock has not moved past the previous
     * id, so ids from one process strictly increase. The 1 ms sleep also spreads out back-to-back
     * calls. lastId lives only in memory.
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
        // Separators become spaces and the result is trimmed; null becomes an empty string.
        return s.replace(FS, " ").replace(RS, " ").trim();
    }

    private static long parseLong(String s, long def) {
        // Any parse failure returns def instead of throwing.
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1.
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
                + cal.get(Calendar.DAY_OF_MONTH);
    }
}

/*
 * Keeps a local log of aches (who, body part, feeling, 0–5 level, trigger, medicine, start and end
 * time, note) as one SharedPreferences string, and builds Chinese sentences from it. Every read
 * goes through all(), which parses the whole string, and every write loads that list, changes it
 * and rewrites it all through save(). A second key, "told", holds one entry per body part with the
 * day a third-time alert was last marked; dueSay() skips parts that markTold() recorded within 30
 * days. A separate "toldDay" key holds a once-per-day flag.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Ache {

    private Ache() {}

    private static final String NAME = "nova_pet_ache";
    private static final String LIST = "list";
    /**
     * Control characters 2 and 3 separate fields and records. clean() turns both into spaces in
     * every stored text field, so no text can break a record apart. Neither is a regex
     * metacharacter, so split() matches them literally.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String RECORD_SEP = Character.toString((char) 3);

    private static SharedPreferences sharedPrefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * One ache record with plain mutable fields; changes last only when a static method passes the
     * list to save().
     */
    public static final class A {
        public long id;
        public String who = "";
        public String where = "";
        public String feel = "";
        public int level;          // 1-5, 0 = unset
        public String factor = "";
        public String meds = "";   // "" = none
        public long at;
        public long end;           // 0 = still ongoing
        public String note = "";

        public boolean ongoing() {
            return end <= 0;
        }

        public String whereVal() {
            return (where != null && !where.isEmpty()) ? where : "没写是哪儿";
        }

        public String whoVal() {
            return (who != null && !who.isEmpty()) ? who : "你";
        }

        /**
         * Counts calendar days inclusively, using now while still ongoing: start dayNo 100 and end
         * dayNo 102 give 3. A start later than the end gives 0.
         */
        public int days() {
            long e = end > 0 ? end : System.currentTimeMillis();
            int d = dayNo(e) - dayNo(at);
            return d < 0 ? 0 : d + 1;
        }

        public int agoDays() {
            int d = dayNo(System.currentTimeMillis()) - dayNo(at);
            return d < 0 ? 0 : d;
        }

        public String agoText() {
            int d = agoDays();
            if (d <= 0) return "今天开始的";
            if (d == 1) return "昨天开始的";
            return d + " 天前开始的";
        }

        public String levelText() {
            if (level <= 0) return "没记程度";
            return "程度 " + level + "/5（5 为最厉害）";
        }
    }

    /**
     * Field order here must match the indices read back in all(): 0 id, 1 who, 2 where, 3 feel, 4
     * level, 5 factor, 6 meds, 7 at, 8 end, 9 note.
     */
    private static synchronized void save(Context c, List<A> list) {
        StringBuilder sb = new StringBuilder();
        for (A e : list) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(e.id).append(FIELD_SEP)
              .append(clean(e.who)).append(FIELD_SEP)
              .append(clean(e.where)).append(FIELD_SEP)
              .append(clean(e.feel)).append(FIELD_SEP)
              .append(e.level).append(FIELD_SEP)
              .append(clean(e.factor)).append(FIELD_SEP)
              .append(clean(e.meds)).append(FIELD_SEP)
              .append(e.at).append(FIELD_SEP)
              .append(e.end).append(FIELD_SEP)
              .append(clean(e.note));
        }
        sharedPrefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<A> all(Context c) {
        List<A> out = new ArrayList<>();
        String raw = sharedPrefs(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        String[] recs = raw.split(RECORD_SEP);
        for (String r : recs) {
            // Limit -1 keeps trailing empty fields, so a record with an empty note still yields 10
            // parts. Records with fewer than 8 parts or a non-numeric id are skipped silently.
            String[] f = r.split(FIELD_SEP, -1);
            if (f.length < 8) continue;
            A e = new A();
            try { e.id = Long.parseLong(f[0]); } catch (Exception ex) { continue; }
            e.who = f[1];
            e.where = f[2];
            e.feel = f[3];
            e.level = parseInt(f[4], 0);
            e.factor = f[5];
            e.meds = f[6];
            e.at = parseLong(f[7], 0);
            // Fields 8 and 9 are optional: a missing end means ongoing and a missing note means
            // "".
            e.end = f.length > 8 ? parseLong(f[8], 0) : 0;
            e.note = f.length > 9 ? f[9] : "";
            out.add(e);
        }
        // Newest start first. add() sets at to local midnight, so aches logged on the same day tie
        // on at, and the later id, which is the creation millisecond, goes first.
        Collections.sort(out, new Comparator<A>() {
            public int compare(A a, A b) {
                // 最近发生的在上——按发生时间降序；同时发生时再看 id
                if (a.at != b.at) return a.at < b.at ? 1 : (a.at > b.at ? -1 : 0);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    public static List<A> ongoing(Context c) {
        List<A> out = new ArrayList<>();
        for (A e : all(c)) if (e.ongoing()) out.add(e);
        return out;
    }

    public static List<A> healed(Context c) {
        List<A> out = new ArrayList<>();
        for (A e : all(c)) if (!e.ongoing()) out.add(e);
        // Healed aches are re-sorted by heal time instead of start time, most recently healed
        // first.
        Collections.sort(out, new Comparator<A>() {
            public int compare(A a, A b) {
                // 好得最近的在上——按好的时间降序；同时好时再看 id
                if (a.end != b.end) return a.end < b.end ? 1 : (a.end > b.end ? -1 : 0);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 近 days 天内同部位（同名字）一共来过几次 */
    public static int timesIn(Context c, String where, int days) {
        // The window is a rolling span of milliseconds back from now, not a count of calendar
        // days. With days = 30 that is 2,592,000,000 ms. Healed and ongoing records both count.
        long cutoff = System.currentTimeMillis() - (long) days * 86400000L;
        int n = 0;
        for (A e : all(c)) {
            if (!samePart(e.where, where)) continue;
            if (e.at >= cutoff) n++;
        }
        return n;
    }

    public static synchronized A add(Context c, String who, String where, String feel,
                                     int level, String factor, String meds) {
        A e = new A();
        e.id = newId();
        e.who = clean(who);
        e.where = clean(where);
        e.feel = clean(feel);
        // Clamps the level: 7 becomes 5, and -2 becomes 0, which means unset.
        e.level = level < 0 ? 0 : (level > 5 ? 5 : level);
        e.factor = clean(factor);
        e.meds = clean(meds);
        // The start is stored as today's local midnight, not the exact time of logging.
        e.at = todayStart();
        e.end = 0;
        List<A> list = all(c);
        list.add(e);
        save(c, list);
        // Any exception from the notification is swallowed, so the record stays saved and is still
        // returned.
        try { Bus.notify(c, "ache_log"); } catch (Exception ex) {}
        return e;
    }

    public static synchronized void heal(Context c, long id) {
        List<A> list = all(c);
        // Only the first record with this id changes, and its end becomes the current time. With
        // no match nothing is written.
        for (A e : list) if (e.id == id) { e.end = System.currentTimeMillis(); save(c, list); return; }
    }

    public static synchronized void setMeds(Context c, long id, String meds) {
        List<A> list = all(c);
        for (A e : list) if (e.id == id) { e.meds = clean(meds); save(c, list); return; }
    }

    /** 重新打开：把一条已好的抹回未结束 */
    public static synchronized void reopen(Context c, long id) {
        List<A> list = all(c);
        for (A e : list) if (e.id == id) { e.end = 0; save(c, list); return; }
    }

    public static synchronized void remove(Context c, long id) {
        List<A> list = all(c);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == id) { list.remove(i); break; }
        }
        // Saves even when no id matched, which rewrites the same list.
        save(c, list);
    }

    /** 给医生的一行 */
    public static String doctorLine(Context c, A e) {
        // Empty feel, factor and meds are left out. Example: who "", where "膝盖", level 3, ongoing,
        // started today gives "你的情况：今天开始的，已经 1 天。膝盖不舒服，程度 3/5（5 为最厉害）。到现在还没好。"
        if (e == null) return null;
        StringBuilder s = new StringBuilder();
        s.append(e.whoVal()).append("的情况：");
        s.append(e.agoText()).append("，").append("已经 ").append(e.days()).append(" 天。");
        s.append(e.whereVal()).append("不舒服，");
        if (!e.feel.isEmpty()) s.append(e.feel).append("，");
        s.append(e.levelText());
        if (!e.factor.isEmpty()) s.append("，").append(e.factor).append("的时候明显");
        if (!e.meds.isEmpty()) s.append("，吃过 ").append(e.meds);
        s.append("。");
        if (e.ongoing()) s.append("到现在还没好。");
        else s.append("后来好了。");
        return s.toString();
    }

    // 主动开口：30 天里同一部位进行中到第 3 回，且还没提过
    public static final int THIRD_TIMES = 3;
    public static final int THIRD_WINDOW = 30;

    /**
     * Walks the newest-first list and returns the first ache that is ongoing, started within 30
     * days, has at least 3 same-part records in the last 30 days (itself and healed ones included)
     * and was not marked for that part within 30 days. Returns null when none qualifies.
     */
    public static A dueSay(Context c) {
        List<A> list = all(c);
        for (int i = 0; i < list.size(); i++) {
            A e = list.get(i);
            if (!e.ongoing()) continue;
            if (e.agoDays() > THIRD_WINDOW) continue;
            if (timesIn(c, e.where, THIRD_WINDOW) < THIRD_TIMES) continue;
            if (toldBefore(c, e.where)) continue;
            return e;
        }
        return null;
    }

    public static String alertText(A e) {
        if (e == null) return null;
        return e.whereVal() + "这一个月里第三次了，这一回是" + e.agoText()
                + "。要不要挂个号——挂哪个科噜噜不替你猜，它只把这三趟留在这儿了。";
    }

    public static String phrase(Context c) {
        List<A> ongo = ongoing(c);
        List<A> all = all(c);
        if (all.isEmpty()) return "还没有记过。哪儿不舒服的时候写一行，医生问起来答得清楚。";
        StringBuilder sb = new StringBuilder();
        if (ongo.isEmpty()) {
            sb.append("眼下都过去了，一共留了 ").append(all.size()).append(" 趟底。");
        } else {
            // ongoing() keeps all()'s order, so index 0 is the ongoing ache with the latest start.
            A e0 = ongo.get(0);
            sb.append("眼下有 ").append(ongo.size()).append(" 处记着，最近的是")
              .append(e0.agoText()).append("的「").append(e0.whereVal()).append("」");
            // The count is added only from the second occurrence on, so a single ache gets no "第 1
            // 次" remark.
            if (timesIn(c, e0.where, THIRD_WINDOW) > 1) {
                sb.append("，这是 ").append(THIRD_WINDOW).append(" 天里第 ")
                  .append(timesIn(c, e0.where, THIRD_WINDOW)).append(" 次了");
            }
            sb.append("。");
        }
        return sb.toString();
    }

    /** 最近 days 天里最爱冒头的一处（同部位同名算一起）；不到 2 条就别开口 */
    public static String stats(Context c, int days) {
        long cutoff = System.currentTimeMillis() - (long) days * 86400000L;
        List<A> all = all(c);
        String top = null;
        int topN = 0;
        // Counts same-part records inside the window for each record. Because the test is a strict
        // >, a tie keeps the part met first, which is the newer one. The name shown is that
        // record's own spelling.
        for (A e : all) {
            if (e.at < cutoff) continue;
            int n = 0;
            for (A x : all) if (x.at >= cutoff && samePart(x.where, e.where)) n++;
            if (n > topN) { topN = n; top = e.where; }
        }
        if (topN < 2) return null;
        return "这段时间记了 " + days + " 天里最常出现的是「" + top + "」，共 " + topN + " 次";
    }

    // ---- 第三次提过之后的去重：按部位记下提过的日子（30 天内同一处不再提） ----

    private static List<String> toldIds(Context c) {
        List<String> out = new ArrayList<>();
        String raw = sharedPrefs(c).getString("told", "");
        if (raw.isEmpty()) return out;
        for (String p : raw.split(RECORD_SEP)) if (!p.isEmpty()) out.add(p);
        return out;
    }

    private static String nameOfTold(String rec) {
        if (rec == null) return "";
        int i = rec.indexOf(FIELD_SEP);
        return i >= 0 ? rec.substring(0, i) : rec;
    }

    private static boolean toldBefore(Context c, String where) {
        int today = dayNo(System.currentTimeMillis());
        for (String p : toldIds(c)) {
            if (!samePart(nameOfTold(p), where)) continue;
            int i = p.indexOf(FIELD_SEP);
            // An entry with no separator, no day or a day that will not parse counts as told, with
            // no expiry.
            if (i < 0 || i + 1 >= p.length()) return true;
            int day;
            try { day = Integer.parseInt(p.substring(i + FIELD_SEP.length())); } catch (Exception e) { return true; }
            // Marked on day 100: day 129 still counts as told, and day 130 allows the alert again.
            if (today - day < 30) return true;
        }
        return false;
    }

    /**
     * Replaces the first entry for the same part with today's day, or appends a new one. Only the
     * last 40 entries are kept, so the earliest appended part is dropped first.
     */
    public static synchronized void markTold(Context c, String where) {
        List<String> l = toldIds(c);
        String pair = clean(where) + FIELD_SEP + dayNo(System.currentTimeMillis());
        boolean found = false;
        for (String t : l) if (samePart(nameOfTold(t), where)) { found = true; break; }
        if (found) {
            for (int k = 0; k < l.size(); k++) if (samePart(nameOfTold(l.get(k)), where)) { l.set(k, pair); break; }
        } else l.add(pair);
        if (l.size() > 40) l = new ArrayList<>(l.subList(l.size() - 40, l.size()));
        StringBuilder sb = new StringBuilder();
        for (String t : l) { if (sb.length() > 0) sb.append(RECORD_SEP); sb.append(t); }
        sharedPrefs(c).edit().putString("told", sb.toString()).apply();
    }

    public static boolean toldToday(Context c) {
        // Compares unpadded "year-month-day" strings, such as "2024-3-7" written with today's
        // values.
        return today().equals(sharedPrefs(c).getString("toldDay", ""));
    }

    public static void markToldToday(Context c) {
        sharedPrefs(c).edit().putString("toldDay", today()).apply();
    }

    public static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Part names match after trimming and ignoring case, so " Knee" matches "knee". A null name
     * never matches.
     */
    private static boolean samePart(String a, String b) {
        if (a == null || b == null) return false;
        return a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * Maps a time to its local midnight divided by one day in ms. Under a fixed UTC offset,
     * consecutive local dates differ by exactly 1, so subtracting two gives whole calendar days.
     */
    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) (cal.getTimeInMillis() / 86400000L);
    }

    private static long lastId = 0;
    /**
     * Ids are millisecond times pushed past the last one handed out, so they strictly increase
     * within one process run even when two calls land in the same millisecond.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignore) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        // Null becomes "", so stored text fields are never null after add() or a reload.
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }
    private static long parseLong(String s, long def) {
        // Both parsers return the given default for null or malformed text instead of throwing.
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

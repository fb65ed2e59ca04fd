/*
 * Keeps a list of broken things awaiting repair in SharedPreferences as one delimited string;
 * every mutator reads the whole list through all(), edits it in memory and writes it back through
 * save() while holding the class lock. A record moves from waiting to reported to fixed, and
 * undo() steps it back. Stored dates are local midnights, and day counts are differences of dayNo
 * values. list() orders open records for display, and dueSay() picks at most one a day to raise: a
 * missed promised visit, or a reported item quiet long enough to chase. dueSay() stays silent once
 * markTold() has stored today, and duePoke() spaces chases by the day poked() records.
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
 * 修复记录：坏了还没修好的东西。
 *
 * <h3>状态</h3>
 * <ul>
 *   <li>待处理（记下，没报出去）。</li>
 *   <li>已报（报出去了，也许还约了上门的日子）。</li>
 *   <li>已修：归档，只留记录，{@link #KEEP_FIXED} 天后由 {@link #trim} 清掉。</li>
 * </ul>
 *
 * <h3>两条拿出来说的时机</h3>
 * <ul>
 *   <li>约的日子过了还没修好 → 问是来过了没修好，还是压根没来。</li>
 *   <li>报出去 {@link #POKE_DAYS} 天没动静 → 问要不要追一句；<b>每条最多追 {@link #POKE_MAX} 次</b>。</li>
 * </ul>
 */
public final class Mend {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Mend() {}

    /**
     * These numbers are written into the saved string as the state field, so changing them would
     * misread records already stored.
     */
    public static final int S_WAIT = 0;
    public static final int S_REPORTED = 1;
    public static final int S_FIXED = 2;

    /** 报完这么多天不动就拿去追问；两次追问之间也至少隔这么多天。 */
    public static final int POKE_DAYS = 7;
    /** 一条最多被追问这么多次。 */
    public static final int POKE_MAX = 3;

    /** 已修的留这么多天，之后由 {@link #trim} 清掉。 */
    public static final int KEEP_FIXED = 30;

    /**
     * Name of the private SharedPreferences file; the told-today marker also lives in this file,
     * under "mend_told".
     */
    private static final String NAME = "nova_pet_mend";

    private static final String LIST = "list";
    /**
     * Control characters that clean() strips from every text field, so a separator can never
     * appear inside a stored value.
     */
    private static final String FIELD_SEP = String.valueOf((char) 2);
    private static final String RECORD_SEP = String.valueOf((char) 3);

    /**
     * One record. Its fields are public and mutable, and each date field holds a local-midnight
     * timestamp set through todayStart() or dayStart(), so day arithmetic never sees a partial
     * day.
     */
    public static final class I {

        public long id;
        /** 这东西叫什么。 */
        public String what = "";
        /** 它在哪儿。 */
        public String where = "";
        /**
         * Holds S_WAIT, S_REPORTED or S_FIXED; all() falls back to S_WAIT only when the stored
         * text is not a number.
         */
        public int state = S_WAIT;
        public String note = "";

        /** 记下来的日子。 */
        public long found;
        /** 报出去的日子。0 = 还没报。 */
        public long reported;
        /** 说好上门的日子。0 = 没约日子。 */
        public long promise;
        /** 修好的日子。 */
        public long fixed;
        /** 已经追问过几次。 */
        public int poked;
        /** 上一次追问的日子。 */
        public long lastPoke;

        /**
         * Open means anything not yet fixed, so both waiting and reported records count.
         */
        public boolean has() {
            return state != S_FIXED;
        }

        public String whatVal() {
            if (what != null && !what.isEmpty()) {
                return what;
            }
            return "没写是哪儿";
        }

        /** 报出去这么多天了（修好了就算到修好那天）；没报返回 -1。 */
        public int waitDays() {
            // A record that was never reported has no waiting period, and -1 lets callers tell it
            // apart from "reported today", which gives 0.
            if (reported <= 0) {
                return -1;
            }
            long end = fixed > 0 ? fixed : System.currentTimeMillis();
            // Example: reported on day N and fixed on day N+5 gives 5; while still unfixed, the
            // count runs up to today.
            int d = dayNo(end) - dayNo(reported);
            // A negative difference, such as a timestamp later than today, is clamped to 0.
            return d < 0 ? 0 : d;
        }

        /** 开始记下这么多天了——用来说"坏第 X 天"。 */
        public int openDays() {
            int d = dayNo(System.currentTimeMillis()) - dayNo(found);
            return d < 0 ? 0 : d;
        }

        /** 约的日子过了还没修。 */
        public boolean missed() {
            // Compares whole days, so a visit promised for today counts as missed only from
            // tomorrow on. Waiting records normally have promise 0, because only report() sets it.
            return promise > 0 && fixed <= 0
                    && dayNo(System.currentTimeMillis()) > dayNo(promise);
        }

        /** 报完存着不动，够久了，拿去问。 */
        public boolean duePoke() {
            // Chasing applies only to reported items, and stops for good after POKE_MAX chases.
            if (state != S_REPORTED || poked >= POKE_MAX) {
                return false;
            }
            if (waitDays() < POKE_DAYS) {
                return false;
            }
            // With no earlier chase it is due at once. Example: reported 10 days ago and last
            // chased 3 days ago gives false until 7 days have passed since that chase.
            return lastPoke <= 0
                    || dayNo(System.currentTimeMillis()) - dayNo(lastPoke) >= POKE_DAYS;
        }

        /** 口语化的经过，"坏第 3 天"那种。 */
        public String agoText() {
            // Example: d = 2 gives "坏第 3 天" (the day found counts as day 1), d = 45 gives 1 month,
            // d = 400 gives 1 year.
            int d = openDays();
            if (d <= 0) {
                return "今天才记下";
            }
            if (d == 1) {
                return "昨天发现的";
            }
            if (d < 30) {
                return "坏第 " + (d + 1) + " 天";
            }
            if (d < 365) {
                return "坏了 " + (d / 30) + " 个月了";
            }
            return "坏了 " + (d / 365) + " 年多了";
        }

        /** 状态一句话。 */
        public String valueText() {
            if (state == S_FIXED) {
                return "修好了";
            }
            if (state == S_WAIT) {
                return "还没报";
            }
            // A missed promise outranks the plain wait count for reported records.
            if (missed()) {
                return "约的那天过了";
            }
            int w = waitDays();
            if (w <= 0) {
                return "今天刚报";
            }
            return "报了 " + w + " 天";
        }

        /** 清单里一行。 */
        public String line() {
            StringBuilder sb = new StringBuilder();
            sb.append(whatVal());
            if (where != null && !where.isEmpty()) {
                sb.append("（").append(where).append("）");
            }
            sb.append("，").append(agoText());
            // The status is added only for reported items; waiting ones already read as open from
            // the age text.
            if (state == S_REPORTED) {
                sb.append("，").append(valueText());
            }
            return sb.toString();
        }
    }

    // ===== 存取 =====

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes all eleven fields of every record in a fixed order that all() reads back by position,
     * and clean() guards each text field. apply() updates the in-memory preferences right away, so
     * the next all() sees the change before the disk write ends.
     */
    private static synchronized void save(Context c, List<I> all) {
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            if (sb.length() > 0) {
                sb.append(RECORD_SEP);
            }
            sb.append(p.id).append(FIELD_SEP)
                    .append(clean(p.what)).append(FIELD_SEP)
                    .append(clean(p.where)).append(FIELD_SEP)
                    .append(p.state).append(FIELD_SEP)
                    .append(p.found).append(FIELD_SEP)
                    .append(p.reported).append(FIELD_SEP)
                    .append(p.promise).append(FIELD_SEP)
                    .append(p.fixed).append(FIELD_SEP)
                    .append(p.poked).append(FIELD_SEP)
                    .append(p.lastPoke).append(FIELD_SEP)
                    .append(clean(p.note));
        }
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        // An empty list is saved as an empty string, which this check maps back to an empty
        // result.
        String raw = prefs(c).getString(LIST, "");
        if (raw.isEmpty()) {
            return out;
        }
        for (String r : raw.split(RECORD_SEP)) {
            // The -1 limit keeps trailing empty fields, so a blank note still yields eleven
            // fields.
            String[] f = r.split(FIELD_SEP, -1);
            // Records with fewer than four fields, or with an id that is not a number, are skipped
            // rather than failing the whole load.
            if (f.length < 4) {
                continue;
            }
            I p = new I();
            try {
                p.id = Long.parseLong(f[0]);
            } catch (Exception ignore) {
                continue;
            }
            p.what = f[1];
            p.where = f[2];
            p.state = parseInt(f[3], S_WAIT);
            // Fields missing from shorter records default to 0 or an empty string, so the record
            // still loads.
            p.found = f.length > 4 ? parseLong(f[4], 0) : 0;
            p.reported = f.length > 5 ? parseLong(f[5], 0) : 0;
            p.promise = f.length > 6 ? parseLong(f[6], 0) : 0;
            p.fixed = f.length > 7 ? parseLong(f[7], 0) : 0;
            p.poked = f.length > 8 ? parseInt(f[8], 0) : 0;
            p.lastPoke = f.length > 9 ? parseLong(f[9], 0) : 0;
            p.note = f.length > 10 ? f[10] : "";
            out.add(p);
        }
        return out;
    }

    /**
     * 还坏着的，拿出来念的先后排。
     *
     * <p>约了日子没来的排最前，其次是已报的；
     * 同档里报得久、坏得久的在前。
     */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) {
            if (p.has()) {
                out.add(p);
            }
        }
        // Order: missed promises first, then reported before waiting, then within reported the
        // longer wait first, then the earlier found date, and finally the larger (newer) id.
        // Example: two reported items with waits of 9 and 4 days sort the 9-day one first.
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                if (a.missed() != b.missed()) {
                    return a.missed() ? -1 : 1;
                }
                if (a.state != b.state) {
                    if (a.state == S_REPORTED) {
                        return -1;
                    }
                    if (b.state == S_REPORTED) {
                        return 1;
                    }
                }
                if (a.state == b.state && a.state == S_REPORTED
                        && a.waitDays() != b.waitDays()) {
                    return a.waitDays() < b.waitDays() ? 1
                            : (a.waitDays() > b.waitDays() ? -1 : 0);
                }
                if (a.found != b.found) {
                    return a.found < b.found ? -1 : 1;
                }
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 已修的，只留记录。最近修好的在前。 */
    public static List<I> fixedList(Context c) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) {
            if (!p.has()) {
                out.add(p);
            }
        }
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                // Larger fixed dates come first, so the most recently fixed item leads.
                return Long.valueOf(b.fixed).compareTo(a.fixed);
            }
        });
        return out;
    }

    // ===== 写入 =====

    public static synchronized I add(Context c, String what, String where, String note) {
        I p = new I();
        p.id = newId();
        p.what = clean(what);
        p.where = clean(where);
        p.note = clean(note);
        p.state = S_WAIT;
        p.found = todayStart();
        List<I> all = all(c);
        all.add(p);
        save(c, all);
        try {
            Bus.good(c, "mend_add", 1);
        } catch (Exception ignore) {
        }
        return p;
    }

    /** 你报出去了。promiseMs=0 = 没约日子。 */
    public static synchronized void report(Context c, long id, long promiseMs) {
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) {
                continue;
            }
            p.state = S_REPORTED;
            p.reported = todayStart();
            // The promised time is cut to its local midnight; 0 or less means no visit was
            // promised.
            p.promise = promiseMs > 0 ? dayStart(promiseMs) : 0;
            // Reporting again resets the chase count and date, so duePoke() starts a fresh cycle.
            p.poked = 0;
            p.lastPoke = 0;
            save(c, all);
            try {
                Bus.good(c, "mend_report", 1);
            } catch (Exception ignore) {
            }
            return;
        }
    }

    /** 追问过一次了——记上次数和日子。 */
    public static synchronized void poked(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) {
                continue;
            }
            // Recording the chase date is what makes duePoke() wait POKE_DAYS before suggesting
            // the next one.
            p.poked++;
            p.lastPoke = todayStart();
            save(c, all);
            return;
        }
    }

    /** 修好了（或不要了）。 */
    public static synchronized void fix(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) {
                continue;
            }
            p.state = S_FIXED;
            // fix() leaves reported and promise unchanged, so undo() can restore the earlier
            // state.
            p.fixed = todayStart();
            save(c, all);
            try {
                Bus.good(c, "mend_fixed", 2);
            } catch (Exception ignore) {
            }
            return;
        }
    }

    public static synchronized void undo(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) {
                continue;
            }
            // Restores reported or waiting depending on whether a report date exists; clearing
            // fixed lets missed() apply again.
            p.state = p.reported > 0 ? S_REPORTED : S_WAIT;
            p.fixed = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        // Removes at most one match, scanning from the end; the list is saved even when no id
        // matches.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) {
                all.remove(i);
                break;
            }
        }
        save(c, all);
    }

    // ===== 过期处理 =====

    public static synchronized int trim(Context c) {
        List<I> all = all(c);
        int n = 0;
        // Iterates backward so each removal does not shift the indices still to be visited.
        for (int i = all.size() - 1; i >= 0; i--) {
            I p = all.get(i);
            if (p.has()) {
                continue;
            }
            long mark = p.fixed;
            // Strictly greater than: a record fixed 30 days ago is kept, and one fixed 31 days ago
            // is removed.
            if (dayNo(System.currentTimeMillis()) - dayNo(mark) > KEEP_FIXED) {
                all.remove(i);
                n++;
            }
        }
        // Skips the write when nothing expired.
        if (n > 0) {
            save(c, all);
        }
        return n;
    }

    // ===== 找一找 =====

    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        // A null or blank key returns no results rather than matching every record.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) {
            return out;
        }
        // Searches all records, fixed ones included, matching name, place or note
        // case-insensitively.
        for (I p : all(c)) {
            if (contains(p.what, k) || contains(p.where, k) || contains(p.note, k)) {
                out.add(p);
            }
        }
        return out;
    }

    // ===== 提醒 =====

    /** 今天该拿出来说的一条；今天已经说过就返回 null。 */
    public static I dueSay(Context c) {
        // Once markTold() has stored today's date, nothing more is raised until the next day.
        if (toldToday(c)) {
            return null;
        }
        List<I> l = list(c);
        // 约了日子没来的优先，挑约得最早的那条
        I most = null;
        for (I p : l) {
            if (p.missed() && (most == null || p.promise < most.promise)) {
                most = p;
            }
        }
        if (most != null) {
            return most;
        }
        // Falls back to the first record, in list() order, that duePoke() accepts.
        for (I p : l) {
            if (p.duePoke()) {
                return p;
            }
        }
        return null;
    }

    /** 这一条拿出来时说的话（带 &lt;b&gt; 标记）。 */
    public static String alertText(I p) {
        if (p == null) {
            return null;
        }
        // The text contains <b> tags, so it has to be shown by something that renders them or
        // strips them.
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(p.whatVal()).append("」");
        if (p.where != null && !p.where.isEmpty()) {
            sb.append("（").append(p.where).append("）");
        }
        if (p.missed()) {
            // Example: a visit promised 3 days ago gives over = 3.
            int over = dayNo(System.currentTimeMillis()) - dayNo(p.promise);
            sb.append("，说好 ").append(dateText(p.promise)).append(" 上门的，今天已经过了 ")
                    .append(over).append(" 天。");
            sb.append("是<b>来过了没修好</b>，还是<b>压根没来</b>？");
            sb.append("怎么回你，要不要现在顺着当时那条路问一句 —— ")
                    .append("线索我给你记着呢");
            if (p.note != null && !p.note.isEmpty()) {
                sb.append("（").append(p.note).append("）");
            }
            sb.append("。");
        } else {
            sb.append("，").append(p.agoText()).append("，报出去已经 ")
                    .append(p.waitDays()).append(" 天没动静了。");
            sb.append("这个要不要紧你自己知道 —— 要不要顺手追一句？");
            sb.append("（追满 ").append(POKE_MAX)
                    .append(" 次它就不再念了：追不出来的时候，")
                    .append("再追下去只是把自己耗干。）");
        }
        return sb.toString();
    }

    public static void markTold(Context c) {
        // Stores the date followed by "_" and the current time; toldToday() checks only the date
        // prefix.
        prefs(c).edit().putString("mend_told", today() + "_" + System.currentTimeMillis()).apply();
    }

    /** 一句低调的提示语。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) {
            return "这页给坏了还没修好的东西留的。记下来之后还有两步："
                    + "报出去，然后把答应上门的那个日子写下来 —— "
                    + "那句话是最容易蒸发的。";
        }
        int missed = 0;
        int wait = 0;
        // A missed record is also reported, so the two counts never cover the same record.
        for (I p : l) {
            if (p.missed()) {
                missed++;
            }
            if (p.state == S_WAIT) {
                wait++;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("坏了还没修好的有 ").append(l.size()).append(" 处");
        if (missed > 0) {
            sb.append("，其中 ").append(missed).append(" 处约了人却没来");
        }
        if (wait > 0) {
            sb.append("，还有 ").append(wait).append(" 处你还没报出去");
        }
        // Uses the first item in list() order, which is non-empty here because the empty case
        // returned above.
        sb.append("。最上面那处是").append(l.get(0).whatVal())
                .append("，").append(l.get(0).valueText());
        return sb.append("。").toString();
    }

    /** 一行概况；没有还坏着的就返回 null。 */
    public static String stats(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) {
            return null;
        }
        int missed = 0;
        for (I p : l) {
            if (p.missed()) {
                missed++;
            }
        }
        return "" + l.size() + " 处没修的"
                + (missed > 0 ? "，" + missed + " 处约了没来" : "");
    }

    // ===== 工具 =====

    private static boolean toldToday(Context c) {
        String s = prefs(c).getString("mend_told", "");
        // Because the underscore is part of the prefix, day 1 cannot match a marker stored on day
        // 11.
        return s.startsWith(today() + "_");
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
                + c.get(Calendar.DAY_OF_MONTH);
    }

    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long dayStart(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        // Consecutive local midnights differ by one day's milliseconds, so subtracting two of
        // these numbers counts calendar days.
        return (int) (dayStart(ms) / (24L * 3600L * 1000L));
    }

    private static String dateText(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return (c.get(Calendar.MONTH) + 1) + " 月 " + c.get(Calendar.DAY_OF_MONTH) + " 号";
    }

    private static boolean contains(String s, String k) {
        // A null or empty field never matches; both sides are lowercased for case-insensitive
        // search.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }

    private static long lastId = 0;

    /**
     * The 1 ms sleep and the bump past lastId keep ids strictly increasing within the process,
     * even for calls made in the same millisecond.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try {
            Thread.sleep(1);
        } catch (Exception ignore) {
        }
        if (t <= lastId) {
            t = lastId + 1;
        }
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) {
            return "";
        }
        // Separators become spaces and the result is trimmed, so null becomes "" and blank input
        // becomes "".
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    /**
     * Any parse failure, including null, returns the given default instead of throwing.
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
}

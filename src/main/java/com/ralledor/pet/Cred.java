/*
 * Keeps a list of document expiry dates in app-private SharedPreferences and turns each one into a
 * reminder stage, with texts for the UI and a once-a-day nudge. All records live in one string
 * under "list". Every mutating method reads the whole list through all(), changes it in memory and
 * writes all of it back with save(), while holding the class lock. I.stage() is the single source
 * of the stage, and list(), dueSay(), phrase() and stats() all use it. dueSay() only picks a
 * record; the caller must call markTold() afterwards, because toldToday() is what makes later
 * calls that day return null.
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
 * 证件到期日的提醒。
 *
 * <p>记一串到期日，分阶段提醒：离得远时不出声，进了办理窗口一天一句叫去办，
 * 过期后只说一句。全部存在本地 SharedPreferences 里。</p>
 */
public class Cred {

    /**
     * Control characters 2 and 3 separate fields and records. clean() turns both into spaces in
     * user text, so a stored name can never split a record.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String RECORD_SEP = Character.toString((char) 3);

    // ============ 阶段 ============
    private static final int STAGE_FAR = 0;      // 还没到办的时候——不出声
    private static final int STAGE_TODO = 1;     // 进了窗口——一天一句叫它去办
    private static final int STAGE_LAST = 2;     // 窗口的最后三分之一
    private static final int STAGE_OVER = 3;     // 过期了

    /** 默认提前 60 天开始叫去办。 */
    public static final int LEAD_DEFAULT = 60;
    /** 提前 180 天。 */
    public static final int LEAD_PASS = 180;
    /** 提前 30 天。 */
    public static final int LEAD_YEAR = 30;

    /** 换证周期 6 年。 */
    public static final int CYCLE_6 = 6;
    /** 换证周期 10 年。 */
    public static final int CYCLE_10 = 10;
    /** 换证周期 1 年。 */
    public static final int CYCLE_1 = 1;

    /** 过期后保留的缓冲天数，过了缓冲由 {@link #trim} 清掉。 */
    public static final int KEEP_DEAD = 60;

    /** 排序时过期条目的档位，排在所有未过期阶段之后。 */
    private static final int RANK_OVER = 9;

    /** 一条证件到期日。 */
    public static final class I {
        /**
         * Comes from newId(), a millisecond timestamp; every lookup and edit matches records by
         * this value.
         */
        public long id;
        public String what;               // 是啥
        public String owner;              // 归属：谁的
        public long expiry;               // 到期日（天起点）
        /**
         * Sets when the to-do window opens, and, divided by three with integer division, how long
         * the final stretch is: lead 60 gives a LAST stage of the final 20 days.
         */
        public int lead = LEAD_DEFAULT;   // 提前 N 天开始叫去办
        public int cycle = CYCLE_10;            // 换证周期 N 年（续上时用）
        public String note = "";          // 备什么 / 去哪办
        /** 上次续上 / 确认的那天（天起点）。0=还没续过。 */
        public long lastAt = 0;

        /**
         * True only from the day after expiry. On the expiry day itself daysLeft() is 0, which is
         * LAST for any lead of 3 or more.
         */
        public boolean over()    { return expiry < todayStart(); }
        // 正=还有几天；负=已过期几天。
        public int daysLeft()    { return (int) Math.round((expiry - todayStart()) / (double) DAY); }

        /**
         * Example: lead 60 with 45 days left gives -15, meaning the window opened 15 days ago.
         */
        public int daysTodo() { return daysLeft() - lead; } // 距可办 N 天；负数=已可办

        /** 过期=OVER；未进窗口=FAR；窗口内按剩余天数分 TODO / LAST。 */
        public int stage() {
            if (over()) return STAGE_OVER;
            if (daysTodo() > 0) return STAGE_FAR;
            // 剩余天数不到提前天数的三分之一时算 LAST。
            return daysLeft() >= lead / 3 ? STAGE_TODO : STAGE_LAST;
        }

        /** 还没进可办窗口时保持安静。 */
        public boolean quiet() { return stage() == STAGE_FAR; }

        /** 单条状态字。 */
        public String valueText() {
            int st = stage();
            if (st == STAGE_OVER) return "过期 " + (-daysLeft()) + " 天";
            if (st == STAGE_LAST) return "只剩 " + daysLeft() + " 天";
            if (st == STAGE_TODO) return "够办 " + (daysLeft() - lead / 3) + " 天";
            // FAR: the number is the days until the window opens, so 70 left with lead 60 shows
            // 10.
            return "够办 " + daysTodo() + " 天";
        }

        /** 到期日成句：「2028 年 1 月 1 日」。 */
        public String dateText() {
            // Uses the default time zone, like dayStart(), so the day shown matches the stored
            // midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(expiry);
            return cal.get(Calendar.YEAR) + " 年 "
                    + (cal.get(Calendar.MONTH) + 1) + " 月 "
                    + cal.get(Calendar.DAY_OF_MONTH) + " 日";
        }

        /** 副标题：归属 + 到期日 + 换证周期。 */
        public String subText() {
            StringBuilder sb = new StringBuilder();
            if (owner != null && !owner.isEmpty()) sb.append(owner).append("　");
            sb.append(dateText()).append("到期");
            // A cycle of 0 or below leaves the renewal part out.
            if (cycle > 0) sb.append("　换一次管 ").append(cycle).append(" 年");
            return sb.toString();
        }
    }

    // ============ 存取 ============

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("nova_pet_cred", Context.MODE_PRIVATE);
    }

    private static String encode(I p) {
        StringBuilder sb = new StringBuilder();
        // The field order must match the indexes that all() reads back: id, what, owner, expiry,
        // lead, cycle, note, lastAt.
        sb.append(p.id).append(FIELD_SEP)
                .append(clean(p.what)).append(FIELD_SEP)
                .append(clean(p.owner)).append(FIELD_SEP)
                .append(p.expiry).append(FIELD_SEP)
                .append(p.lead).append(FIELD_SEP)
                .append(p.cycle).append(FIELD_SEP)
                .append(clean(p.note)).append(FIELD_SEP)
                .append(p.lastAt);
        return sb.toString();
    }

    /** 读出全部（存储顺序，未排序）。缺字段、没名称或没到期日的条目跳过。 */
    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        if (c == null) return out;
        String raw = prefs(c).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEP)) {
            // The -1 limit keeps trailing empty strings, so a well-formed record always gives 8
            // fields; fewer means malformed, and the record is skipped.
            String[] f = r.split(FIELD_SEP, -1);
            if (f.length < 8) continue;
            I p = new I();
            p.id = parseLong(f[0], 0);
            p.what = f[1];
            p.owner = f[2];
            p.expiry = parseLong(f[3], 0);
            // A non-numeric lead or cycle falls back to the default instead of dropping the
            // record.
            p.lead = parseInt(f[4], LEAD_DEFAULT);
            p.cycle = parseInt(f[5], CYCLE_10);
            p.note = f[6];
            p.lastAt = parseLong(f[7], 0);
            // Records skipped here are absent from the result, so the next save() by any mutator
            // rewrites the string without them.
            if (p.what.isEmpty() || p.expiry <= 0) continue;
            out.add(p);
        }
        return out;
    }

    /**
     * 列表序：按阶段 FAR、TODO、LAST 排，过期的沉底；同档到期早的在前。
     */
    public static List<I> list(Context c) {
        List<I> out = all(c);
        Collections.sort(out, new Comparator<I>() {
            @Override public int compare(I a, I b) {
                int sa = a.stage(), sb = b.stage();
                int ka = sa == STAGE_OVER ? RANK_OVER : sa;
                int kb = sb == STAGE_OVER ? RANK_OVER : sb;
                if (ka != kb) return ka - kb;
                // Within the same rank, the earlier expiry comes first.
                return Long.compare(a.expiry, b.expiry);
            }
        });
        return out;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an all() call right after sees the new list.
     */
    private static void save(Context c, List<I> l) {
        StringBuilder sb = new StringBuilder();
        for (I p : l) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(encode(p));
        }
        prefs(c).edit().putString("list", sb.toString()).apply();
    }

    /** 记一条新到期日。expiry 会取当天起点；lead、cycle 无效时用默认值。 */
    public static synchronized I add(Context c, String what, String owner,
                                     long expiry, int lead, int cycle, String note) {
        List<I> l = all(c);
        I p = new I();
        // newId() locks the same class monitor; the lock is reentrant, so calling it inside this
        // synchronized method is fine.
        p.id = newId();
        p.what = clean(what);
        p.owner = clean(owner);
        // Normalising to local midnight keeps daysLeft() a whole number of days.
        p.expiry = dayStart(expiry);
        // A lead or cycle of 0 or below becomes 60 days or 10 years.
        p.lead = lead > 0 ? lead : LEAD_DEFAULT;
        p.cycle = cycle > 0 ? cycle : CYCLE_10;
        p.note = clean(note);
        p.lastAt = 0;
        l.add(p);
        save(c, l);
        // Any exception from the notification is swallowed after the save, so the new record stays
        // stored either way.
        try { Bus.notify(c, "cred_add"); } catch (Exception ignore) {}
        return p;
    }

    /**
     * 续上：把到期日往后拨一个周期（周期无效按 10 年），{@code lastAt} 记为今天。
     * 找不到该 id 返回 null。
     */
    public static synchronized I renew(Context c, long id) {
        List<I> l = all(c);
        I hit = null;
        for (I p : l) {
            if (p.id != id) continue;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(p.expiry);
            // Counts from the old expiry, not from today, so the anniversary day is kept even when
            // renewing late. Calendar moves a 29 February result to 28 February when the target
            // year has no leap day.
            cal.add(Calendar.YEAR, p.cycle > 0 ? p.cycle : CYCLE_10);
            p.lastAt = todayStart();
            p.expiry = dayStart(cal.getTimeInMillis());
            hit = p;
            break;
        }
        // Writes and notifies only when the id was found.
        if (hit != null) {
            save(c, l);
            try { Bus.notify(c, "cred_renew"); } catch (Exception ignore) {}
        }
        return hit;
    }

    /** 只把 lastAt 记为今天，不动到期日。 */
    public static synchronized void touch(Context c, long id) {
        List<I> l = all(c);
        boolean hit = false;
        for (I p : l) {
            if (p.id == id) { p.lastAt = todayStart(); hit = true; break; }
        }
        // An unknown id leaves storage untouched.
        if (hit) save(c, l);
    }

    /** 单改某张证的提前天数；无效值回到默认。 */
    public static synchronized void setLead(Context c, long id, int lead) {
        List<I> l = all(c);
        for (I p : l) {
            if (p.id == id) { p.lead = lead > 0 ? lead : LEAD_DEFAULT; break; }
        }
        // Saves even when no id matched; the rewrite still drops any records that all() skipped.
        save(c, l);
    }

    /** 改一条的备注。 */
    public static synchronized void setNote(Context c, long id, String note) {
        List<I> l = all(c);
        for (I p : l) {
            if (p.id == id) { p.note = clean(note); break; }
        }
        save(c, l);
    }

    /** 直接改到期日（取当天起点）。 */
    public static synchronized void setExpiry(Context c, long id, long ms) {
        List<I> l = all(c);
        for (I p : l) {
            if (p.id == id) { p.expiry = dayStart(ms); break; }
        }
        save(c, l);
    }

    public static synchronized void remove(Context c, long id) {
        List<I> l = all(c);
        List<I> out = new ArrayList<>();
        // Drops every record carrying that id; an unknown id rewrites the list unchanged.
        for (I p : l) if (p.id != id) out.add(p);
        save(c, out);
    }

    /**
     * 清掉过期超过 {@link #KEEP_DEAD} 天的条目。
     *
     * @return 清掉了几条
     */
    public static synchronized int trim(Context c) {
        List<I> l = all(c);
        List<I> out = new ArrayList<>();
        // The cutoff is 60 days before today's midnight: a record that expired 61 days ago is
        // removed, one that expired 59 days ago stays.
        long limit = todayStart() - (long) KEEP_DEAD * DAY;
        for (I p : l) {
            // 过期且过了缓冲的丢掉，其余留下。
            boolean tomb = p.over() && p.expiry < limit;
            if (!tomb) out.add(p);
        }
        int n = l.size() - out.size();
        // Writes only when something was removed; the return value is the number dropped.
        if (n > 0) save(c, out);
        return n;
    }

    // ============ 搜索 ============

    /**
     * 在名称、归属、备注里按关键词不分大小写地找。关键词为空返回空表。
     */
    public static java.util.List<I> find(Context c, String key) {
        java.util.List<I> out = new java.util.ArrayList<>();
        if (key == null || key.isEmpty()) return out;
        // The key is lowercased once here, and contains() lowercases each field, so matching
        // ignores case. Results follow the unsorted storage order.
        String k = key.toLowerCase();
        for (I p : all(c)) {
            if (contains(p.what, k) || contains(p.owner, k) || contains(p.note, k)) out.add(p);
        }
        return out;
    }

    // ============ 每天一句 ============

    /**
     * 今天还没说过时，挑出最该提醒的一条：未过期的按阶段和剩余天数排在前，过期的最后。
     * 没有可提醒的返回 null。
     */
    public static I dueSay(Context c) {
        if (toldToday(c)) return null;
        // Walks the sorted list, so when two candidates tie, the one earlier in list() order wins
        // because the comparison below is strict.
        List<I> l = list(c);
        I best = null;
        int bestKey = Integer.MAX_VALUE;
        for (I p : l) {
            int s = p.stage();
            // Because FAR is skipped, the result is null when the list is empty or every record is
            // still FAR.
            if (s == STAGE_FAR) continue; // 还没进可办窗，不叫
            int key = s == STAGE_OVER ? 30 * 10000                  // 过期的排在所有未过期之后
                    : s * 10000 + Math.max(0, p.daysLeft());         // 阶段为主，剩余天数为次
            if (best == null || key < bestKey) {
                best = p;
                bestKey = key;
            }
        }
        return best;
    }

    /**
     * 按阶段拼出提醒的那一句；有备注时附在后面。p 为 null 返回 null。
     */
    public static String alertText(I p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        int s = p.stage();
        if (s == STAGE_OVER) {
            int late = -p.daysLeft();
            sb.append("「").append(p.what).append("」已经过了 ").append(late).append(" 天 —— ")
                    .append("这就不再是换新的事了，得按补办那一套走。");
        } else if (s == STAGE_LAST) {
            sb.append("「").append(p.what).append("」到 ").append(p.dateText())
                    .append("就不作数了，今天是 ").append(p.daysLeft())
                    .append(" 天。这个点儿去办，多半赶不上它断档以前。");
        } else {
            sb.append("「").append(p.what).append("」还有 ").append(p.daysLeft())
                    .append(" 天到期，办它大概要 ").append(p.lead)
                    .append(" 天 —— 也就是说还剩 ").append(p.daysLeft() - p.lead / 3)
                    .append(" 天可以从容把这个事办了。");
        }
        // 备注拼在后面；空就不带。
        if (p.note != null && !p.note.isEmpty()) {
            sb.append("（要备的：").append(p.note).append("）");
        }
        return sb.toString();
    }

    /** 今天说过没有（跨天自动回到没说过）。 */
    public static boolean toldToday(Context c) {
        // today() is an unpadded year-month-day string, equal only within the same calendar day;
        // an empty stored value never matches.
        return prefs(c).getString("told", "").equals(today());
    }

    /** 记上今天已经说过。 */
    public static void markTold(Context c) {
        prefs(c).edit().putString("told", today()).apply();
    }

    // ============ 话语 ============

    /**
     * 一句概况：几张到了可办窗口、几张已过期；都没有返回 null。
     */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return null;
        int todo = 0, over = 0;
        for (I p : l) {
            int s = p.stage();
            if (s == STAGE_OVER) over++;
            else if (s != STAGE_FAR) todo++;
        }
        // Null also when every record is FAR.
        if (todo == 0 && over == 0) return null;

        StringBuilder sb = new StringBuilder("证件事：");
        if (todo > 0) sb.append(todo).append(" 张到了该动手的窗口");
        // With 0 to-do and 1 expired, only the expired part follows the prefix, without the
        // joining word.
        if (over > 0) sb.append(todo > 0 ? "，另有 " : "").append(over).append(" 张已经过期");
        return sb.toString();
    }

    /**
     * 统计行：总份数、可办数、过期数；没有证件返回 null。
     */
    public static String stats(Context c) {
        // Uses all() because order does not matter for counting.
        List<I> l = all(c);
        int total = l.size();
        int todo = 0, over = 0;
        for (I p : l) {
            int s = p.stage();
            if (s == STAGE_OVER) over++;
            else if (s != STAGE_FAR) todo++;
        }
        // An empty list leaves the counters at 0 and ends here.
        if (total == 0) return null;
        return total + " 张证件"
                + (todo > 0 ? "　" + todo + " 张可办" : "")
                + (over > 0 ? "　" + over + " 张过期" : "");
    }

    // ============ 时间 ============

    /** 今天 0 点的毫秒。 */
    public static long todayStart() {
        Calendar cal = Calendar.getInstance();
        // Local midnight in the default time zone, the same value as
        // dayStart(System.currentTimeMillis()).
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long dayStart(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // ============ 小工具 ============

    private static boolean contains(String s, String k) {
        // Expects k already lowercased by the caller.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k);
    }

    /** 上一次发出的 id；id 取毫秒时间戳并保证单调递增。 */
    private static long lastId = 0;

    /**
     * Sleeping 1 ms and then bumping past lastId makes ids strictly increase within the process.
     * lastId is held only in memory, so after a restart ids start again from the clock.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignore) {}
        // Example: with lastId = T and the clock still reading T, this returns T + 1.
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    private static long parseLong(String s, long def) {
        // The catch covers both null and non-numeric text, returning def.
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1)
                + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * A fixed 86,400,000 ms day. daysLeft() rounds, so a 23- or 25-hour day across a
     * daylight-saving change still counts as one.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
}

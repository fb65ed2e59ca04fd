/*
 * Keeps a list of prepaid tickets in SharedPreferences as one encoded string; each ticket counts
 * uses bought, uses consumed and has an optional expiry day. Every change reads the whole list
 * through all(), edits the matching record in memory, and writes the whole list back through
 * save(). list() returns live tickets, sorted, and goneList() returns finished ones; dueSay(),
 * alertText() and markTold() work together to raise at most one reminder per day. All day
 * arithmetic goes through dayNo(), so "days" means local calendar days, not 24-hour spans.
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
 * 票券本地存储 — SharedPreferences + 紧凑字符串编码，不用 JSON。
 *
 * 记录格式：
 *   id(long) SEP 名字 SEP 总次数(int) SEP 已用次数(int) SEP 到期日(long) SEP 上次用(long) SEP 用完(long) SEP 备注
 * 字段用 \002 分隔，记录用 \003 分隔。
 */
public final class Ticket {

    private static final String NAME = "nova_pet_ticket";
    /**
     * Single key that holds every record, joined into one string.
     */
    private static final String LIST = "list";
    // \002 做字段分隔、\003 做记录分隔
    private static final String FIELD_SEP = Character.toString((char) 2);
    /**
     * clean() turns both separator characters into spaces in names and notes, so free text can
     * never split a field or a record.
     */
    private static final String RECORD_SEP = Character.toString((char) 3);

    /**
     * Shared threshold for use() notifications, dueSay(), alertText() and phrase().
     */
    public static final int LOW = 3;       // 剩 ≤ 3 次报一次
    /**
     * Compared against leftDays(), so tickets that have already expired have negative days and
     * also count as urgent.
     */
    public static final int EXP = 30;      // 到期≤30天紧急
    /**
     * trim() deletes only when the day gap is strictly greater, so a ticket marked on day 0
     * survives through day 60 and is removed on day 61.
     */
    public static final int KEEP_GONE = 60; // 标记用完超 60 天才真删

    private Ticket() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * One mutable ticket record; its fields are written by save() and read by all() in this order.
     */
    public static final class I {
        public long id;            // 递增不重复
        public String name = "";   // 名字
        public int total;          // 总次数
        public int used;           // 已用次数
        public long expire;        // 到期日 epoch，0=未定
        public long last;          // 上次用的 epoch，0=没用过
        public long done;          // 标记用完的 epoch，0=还在用
        public String note = "";

        public boolean alive() { return done <= 0; }
        /**
         * Clamped at zero: total 10 with used 12 gives 0, not -2.
         */
        public int left() { int l = total - used; return l < 0 ? 0 : l; }
        /**
         * A ticket with total 0 counts as used up from the start.
         */
        public boolean allUsed() { return used >= total; }
        public String nameVal() { return name == null || name.isEmpty() ? "没写名字的那张" : name; }
        /**
         * -9999 is a sentinel for "no expiry", so callers check hasDay() before using the value.
         * An expiry late tonight still gives 0, because whole local days are compared.
         */
        public int leftDays() {
            if (expire <= 0) return -9999;
            return dayNo(expire) - dayNo(System.currentTimeMillis());
        }
        public boolean hasDay() { return expire > 0; }
        public boolean expired() { return hasDay() && leftDays() < 0; }
        /**
         * A negative day count is shown as its absolute value: -3 gives "到期 3 天前".
         */
        public String dayText() {
            if (!hasDay()) return "没说哪天到期";
            int d = leftDays();
            if (d == 0) return "今天到期";
            if (d == 1) return "明天到期";
            if (d > 0) { StringBuilder b = new StringBuilder(); b.append("还有 "); b.append(d); b.append(" 天到期"); return b.toString(); }
            { StringBuilder b = new StringBuilder(); b.append("到期 "); b.append(-d); b.append(" 天前"); return b.toString(); } }
        public String lastText() {
            if (last <= 0) return "还没用过";
            // d <= 0 also covers a timestamp in the future. Months are 30-day blocks and years are
            // 365-day blocks: 75 days gives 2 months, 400 days gives 1 year.
            int d = dayNo(System.currentTimeMillis()) - dayNo(last);
            if (d <= 0) return "今天刚用";
            if (d == 1) return "昨天用过";
            if (d < 30) { StringBuilder b = new StringBuilder(); b.append(d); b.append(" 天前用过"); return b.toString(); }
            if (d < 365) { StringBuilder b = new StringBuilder(); b.append("上一次在 "); b.append(d / 30); b.append(" 个月前"); return b.toString(); }
            StringBuilder b = new StringBuilder(); b.append("上一次在 "); b.append(d / 365); b.append(" 年前"); return b.toString();
        }
        public String valueText() {
            if (allUsed()) return "用完了";
            { StringBuilder b = new StringBuilder(); b.append("还剩 "); b.append(left()); b.append(" 次"); return b.toString(); }
        }
        public String line() {
            StringBuilder s = new StringBuilder();
            s.append(nameVal());
            s.append("，还剩 "); s.append(left()); s.append(" 次");
            if (hasDay()) { s.append("，"); s.append(dayText()); }
            return s.toString();
        }
    }

    // ---------- 底层读写 ----------

    private static synchronized void save(Context c, List<I> all) {
        // Fields are written in a fixed order and records are separated by RECORD_SEP. An empty
        // list is stored as "", which all() reads back as no tickets.
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(p.id); sb.append(FIELD_SEP);
            sb.append(clean(p.name)); sb.append(FIELD_SEP);
            sb.append(p.total); sb.append(FIELD_SEP);
            sb.append(p.used); sb.append(FIELD_SEP);
            sb.append(p.expire); sb.append(FIELD_SEP);
            sb.append(p.last); sb.append(FIELD_SEP);
            sb.append(p.done); sb.append(FIELD_SEP);
            sb.append(clean(p.note));
        }
        // apply() writes asynchronously and replaces the whole stored list.
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        String raw = prefs(c).getString(LIST, "");
        // Without this check, splitting "" would give one empty record.
        if (raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEP)) {
            // Limit -1 keeps trailing empty fields, so an empty note still yields all 8 fields.
            String[] f = r.split(FIELD_SEP, -1);
            // Short records are skipped. Missing optional fields after the fourth default to 0 or
            // "".
            if (f.length < 4) continue;
            I p = new I();
            // A record whose id does not parse is dropped rather than loaded with id 0.
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.name = f[1];
            p.total = parseInt(f[2], 0);
            p.used = parseInt(f[3], 0);
            p.expire = f.length > 4 ? parseLong(f[4], 0) : 0;
            p.last = f.length > 5 ? parseLong(f[5], 0) : 0;
            p.done = f.length > 6 ? parseLong(f[6], 0) : 0;
            p.note = f.length > 7 ? f[7] : "";
            out.add(p);
        }
        return out;
    }

    /** 在用的（done<=0），剩得少的优先，再有到期日的优先、到期早的优先，最后新的在前 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) if (p.alive()) out.add(p);
        // Fewest uses left comes first. On a tie, a ticket with an expiry beats one without. Two
        // dated tickets go by earlier expiry, and the rest go by newer id. Example: two tickets
        // each with 2 left, only one dated, puts the dated one first.
        Collections.sort(out, new Comparator<I>() {
            @Override public int compare(I a, I b) {
                // 剩得少的优先
                if (a.left() != b.left()) return a.left() < b.left() ? -1 : (a.left() > b.left() ? 1 : 0);
                boolean da = a.hasDay(), db = b.hasDay();
                if (da != db) return da ? -1 : 1;
                if (da && a.expire != b.expire) return a.expire < b.expire ? -1 : (a.expire > b.expire ? 1 : 0);
                // Ids come from newId(), which only increases, so a larger id means a later add().
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 已标记用完（done>0），历史，最近标记的在前 */
    public static List<I> goneList(Context c) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) if (!p.alive()) out.add(p);
        Collections.sort(out, new Comparator<I>() {
            @Override public int compare(I a, I b) {
                // A larger done stamp means a more recent finish, so it sorts first.
                return Long.valueOf(b.done).compareTo(a.done);
            }
        });
        return out;
    }

    public static synchronized I add(Context c, String name, int total, long expire, String note) {
        I p = new I();
        p.id = newId();
        p.name = clean(name);
        // A negative total or expiry is stored as 0. Total 0 makes the ticket allUsed() at once.
        p.total = total > 0 ? total : 0;
        p.used = 0;
        p.expire = expire > 0 ? expire : 0;
        p.last = 0;
        p.done = 0;
        p.note = clean(note);
        List<I> all = all(c);
        all.add(p);
        save(c, all);
        // The event call is wrapped so that a failure there cannot undo or interrupt the save
        // above.
        try { com.ralledor.pet.Bus.good(c, "ticket_add", 1); } catch (Exception e) {}
        return p;
    }

    public static synchronized void use(Context c, long id, int n) {
        List<I> all = all(c);
        for (I p : all) if (p.id == id) {
            // An n of zero or less counts as one use. used may pass total, and left() then clamps
            // the result.
            p.used += n > 0 ? n : 1;
            // Stores the start of today rather than the current instant, which is enough for
            // lastText()'s day counting.
            p.last = todayStart();
            // The data is saved before any notification, so a notification failure leaves the use
            // recorded. An unknown id saves nothing.
            save(c, all);
            try { com.ralledor.pet.Bus.good(c, "ticket_use", 0); } catch (Exception e) {}
            // 用完了 / 快用完了 → 报一次
            if (p.allUsed()) {
                try { com.ralledor.pet.Bus.notify(c, "ticket_out"); } catch (Exception e) {}
            } else if (p.left() <= LOW) {
                try { com.ralledor.pet.Bus.notify(c, "ticket_low"); } catch (Exception e) {}
            }
            return;
        }
    }

    public static synchronized void restore(Context c, long id, int n) {
        List<I> all = all(c);
        for (I p : all) if (p.id == id) {
            // Same n rule as use(). used is floored at 0, and last is left unchanged.
            p.used -= n > 0 ? n : 1;
            if (p.used < 0) p.used = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void finish(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) if (p.id == id) {
            // The stamp is today's midnight. trim() and goneList() measure from it.
            p.done = todayStart();
            save(c, all);
            return;
        }
    }

    /** 取消用完标记，还原为在用 */
    public static synchronized void undo(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) if (p.id == id) {
            // Clearing done makes alive() true again, so the ticket returns to list().
            p.done = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        // Stops at the first match. save() runs even when no id matched.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    /** 标记用完 >KEEP_GONE 天的真删；返回删了几张 */
    public static synchronized int trim(Context c) {
        List<I> all = all(c);
        int n = 0;
        // Walking backwards keeps indices not yet visited valid while removing.
        for (int i = all.size() - 1; i >= 0; i--) {
            I p = all.get(i);
            if (p.alive()) continue;
            if (dayNo(System.currentTimeMillis()) - dayNo(p.done) > KEEP_GONE) { all.remove(i); n++; }
        }
        // Writes only when something was deleted.
        if (n > 0) save(c, all);
        return n;
    }

    /** 查东西 — 找 名字/备注 含 key 的（未用完 + 已用完都查） */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        // A null or blank key returns an empty list instead of matching every ticket.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I p : all(c)) {
            // Searches finished tickets too, because it walks all() rather than list().
            if (contains(p.name, k) || contains(p.note, k)) out.add(p);
        }
        return out;
    }

    // ---------- 开口时要不要提 ----------

    /**
     * 当天已报过就不再报。
     * 返回最该提醒的一张：<=EXP 天到期最紧的 > 快用完 > null
     */
    public static I dueSay(Context c) {
        // The result does not mark the day. The caller must call markTold() after speaking, or the
        // same ticket comes back on the next call.
        if (toldToday(c)) return null;
        List<I> l = list(c);
        I near = null;
        for (I p : l) {
            if (!p.hasDay()) continue;
            int d = p.leftDays();
            if (d <= EXP) {
                // Picks the smallest day count. An expired ticket has a negative count and so wins
                // over one that is only near.
                if (near == null || d < near.leftDays()) near = p;
            }
        }
        if (near != null) return near;
        for (I p : l) {
            // list() is sorted by uses left, so the first match is the ticket with the fewest uses
            // remaining.
            if (p.left() <= LOW) return p;
        }
        return null;
    }

    /**
     * 提醒文案：剩几次、到期几天、上次哪天用的。
     */
    public static String alertText(I p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("「"); sb.append(p.nameVal()); sb.append("」");
        // The total is shown only when the count is above LOW.
        if (p.left() <= LOW) {
            sb.append("还剩 "); sb.append(p.left()); sb.append(" 次");
        } else {
            sb.append("还剩 "); sb.append(p.left());
            sb.append(" 次，一共 "); sb.append(p.total); sb.append(" 次");
        }
        if (p.hasDay()) { sb.append("，"); sb.append(p.dayText()); }
        sb.append("。"); sb.append(p.lastText()); sb.append("。");
        if (p.note != null && !p.note.isEmpty()) { sb.append("当时还写着「"); sb.append(p.note); sb.append("」。"); }
        return sb.toString();
    }

    public static void markTold(Context c) {
        // Stored as "<today>_<millis>". toldToday() tests the prefix with the underscore, so day 1
        // does not match a stored day 11.
        prefs(c).edit().putString("ticket_told", today() + "_" + System.currentTimeMillis()).apply();
    }

    /** 一句总览；没有在用的就给一段说明。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return "这页是给「买了三十次」这种东西留的。用了几次就记几次，剩下的数它替你看着 —— 至于去不去用，那是你的钱，它一句也不劝。";
        int left = 0, low = 0, exp = 0;
        for (I p : l) {
            left += p.left();
            if (p.left() <= LOW) low++;
            // Counts expired tickets as well, since their leftDays() is negative.
            if (p.hasDay() && p.leftDays() <= EXP) exp++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("手里 "); sb.append(l.size()); sb.append(" 张没用完的，一共还剩 "); sb.append(left); sb.append(" 次");
        // The expiry count takes precedence. The low count is mentioned only when no ticket is
        // near expiry.
        if (exp > 0) { sb.append("，有 "); sb.append(exp); sb.append(" 张快到日子了"); }
        else if (low > 0) { sb.append("，有 "); sb.append(low); sb.append(" 张快用完了"); }
        sb.append("。剩得最少的是");
        // Index 0 is the ticket with the fewest uses left, because of list()'s sort order.
        sb.append(l.get(0).nameVal()); sb.append("，"); sb.append(l.get(0).valueText()); sb.append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<I> l = list(c);
        // Returns null, not an explainer, when no ticket is live.
        if (l.isEmpty()) return null;
        int left = 0;
        for (I p : l) left += p.left();
        StringBuilder s = new StringBuilder();
        s.append(l.size()); s.append(" 张在用，共剩 "); s.append(left); s.append(" 次");
        return s.toString();
    }

    private static boolean toldToday(Context c) {
        String s = prefs(c).getString("ticket_told", "");
        return s.startsWith(today() + "_");
    }

    // ---------- 时间工具 ----------

    public static long todayStart() {
        // Local midnight of the current day, in epoch milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // Adding the zone and DST offsets before dividing by a day's milliseconds turns local
        // midnight into a local day index. Two instants on the same local day therefore give the
        // same number.
        return (int) ((cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET)
                + cal.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        StringBuilder s = new StringBuilder();
        s.append(cal.get(Calendar.YEAR)); s.append('-');
        // Calendar months start at 0, hence +1. Parts are not zero-padded.
        s.append(cal.get(Calendar.MONTH) + 1); s.append('-');
        s.append(cal.get(Calendar.DAY_OF_MONTH));
        return s.toString();
    }

    private static boolean contains(String s, String k) {
        // A null or empty field never matches. Both sides are lowercased, so the match ignores
        // case.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }

    /**
     * Last id handed out; it lives in memory only.
     */
    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception e) {}
        // Forces ids to increase strictly: two calls at the same millisecond t return t and t+1.
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Separators become spaces, then the ends are trimmed. null becomes "".
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }
    /**
     * Any parse failure, null included, returns the given default.
     */
    private static long parseLong(String s, long d) { try { return Long.parseLong(s); } catch (Exception e) { return d; } }
    private static int parseInt(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }
}

/*
 * Keeps a local ledger of money paid out and still expected back, stored as one delimited string
 * in private SharedPreferences. Every edit reads the whole list with all(), changes it in memory
 * and writes it back whole with save(). list() sorts the outstanding entries for display and for
 * dueSay(), which returns at most one late entry that has proof, or null. dueSay() records nothing
 * itself: markTold() must be called afterwards so that toldToday() and toldSince() hold back
 * further alerts. phrase() and stats() summarize outstanding entries, adding up numbers pulled out
 * of free-text amounts.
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
 * 付出去、还等着回来的钱——的账本。
 *
 * 只存本机（SharedPreferences），不外传。
 */
public final class Due {
    private Due() {}

    /** 过了约定日子这么多天，才提一嘴。 */
    public static final int LATE1 = 3;
    /** 同一笔债，隔这么多天才再提。 */
    public static final int AGAIN = 7;
    /** 拿回来的债留多久再收，期间可以撤回。 */
    public static final int KEEP_BACK = 30;

    /**
     * The same preferences file also holds the due_told and due_told_<id> keys written by
     * markTold().
     */
    private static final String NAME = "nova_pet_due";
    private static final String LIST = "list";
    /** 用控制字符作分隔，clean() 会把它们从输入里去掉。 */
    private static final String FIELD_SEP = Character.toString((char) 2);
    /**
     * Splits records, while FIELD_SEP splits the fields inside one record.
     */
    private static final String RECORD_SEP = Character.toString((char) 3);

    /**
     * One ledger entry. at, back and got are epoch milliseconds, and 0 in back or got means unset.
     */
    public static final class D {
        public long id;
        /** 什么钱：「新干线往返车票」「演唱会垫的」 */
        public String what = "";
        /** 多少：「凑 200 块」「大概 2000」 */
        public String amount = "";
        /** 该找谁要：「房东」「室友」 */
        public String from = "";
        /** 要钱时能拿出来的凭据：聊天记录、收款截图、转账备注之类。
            可以不填；少于两个字不算凭据。 */
        public String handle = "";
        /** 什么时候往外掏的 */
        public long at;
        /** 对方答应哪天还。0=没给日子。 */
        public long back;
        /** 拿到手的日子。0=还在外面。 */
        public long got;

        /**
         * back() sets got, and undo() resets it to 0, which moves the entry between list() and
         * gotList().
         */
        public boolean out() { return got <= 0; }

        public boolean proof() {
            // The length is checked after trimming, so " a " does not count.
            return handle != null && handle.trim().length() >= 2;
        }

        /** 显示用，空了顶上一句话。 */
        public String whatVal() { return (what == null || what.isEmpty()) ? "没写是什么钱" : what; }
        public String fromVal() { return (from == null || from.isEmpty()) ? "不知道该管谁要" : from; }
        public String amountVal() {
            String s = amount == null ? "" : amount.trim();
            return s.isEmpty() ? "没写多少" : s;
        }

        /** 垫出去多少天了。 */
        public int days() {
            // Compares calendar day numbers rather than raw milliseconds, so something paid at
            // 23:59 reads as 1 day at 00:01 the next day. A future at is clamped to 0.
            int d = dayNo(System.currentTimeMillis()) - dayNo(at);
            return d < 0 ? 0 : d;
        }

        public String agoText() {
            int d = days();
            if (d <= 0) return "今天刚付出去";
            if (d == 1) return "昨天付的";
            if (d < 30) return d + " 天前付的";
            // Integer division truncates, so 59 days shows as 1 month and 400 days as 1 year.
            if (d < 365) return (d / 30) + " 个月前付的";
            return (d / 365) + " 年多了";
        }

        /** 约定还钱的日子超过今天多少天。0=没过期；没给日子或已拿回也算 0。 */
        public int late() {
            // Entries with no promised day, or already returned, report 0, so list() ordering and
            // dueSay() treat them as not late.
            if (back <= 0 || !out()) return 0;
            int d = dayNo(System.currentTimeMillis()) - dayNo(back);
            return d > 0 ? d : 0;
        }

        public boolean hasDay() { return back > 0; }

        /** 还没到 / 今天到 / 过去多少天。 */
        public String dayText() {
            if (!hasDay()) return "对方没给日子";
            // A positive d means the day is still ahead and a negative d means it has passed; a
            // returned entry is reported before d is used.
            int d = dayNo(back) - dayNo(System.currentTimeMillis());
            if (!out()) return "钱已经拿回来了";
            if (d == 0) return "说好今天到";
            if (d == 1) return "说明天到";
            if (d > 0) return "说好还有 " + d + " 天到";
            return "已经晚了 " + (-d) + " 天";
        }

        public String line() {
            StringBuilder sb = new StringBuilder();
            sb.append(whatVal()).append(' ').append(amountVal())
              .append("，该管 ").append(fromVal()).append(" 要");
            if (hasDay()) sb.append("，").append(dayText());
            if (proof()) sb.append("\n凭据：").append(handle.trim());
            return sb.toString();
        }
    }

    // ── 读写 ──

    private static android.content.SharedPreferences prefs(Context c) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The field order here must match the indexes read back in all(). clean() strips both
     * separators so that no text field can break a record apart.
     */
    private static synchronized void save(Context c, List<D> all) {
        StringBuilder sb = new StringBuilder();
        for (D d : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(d.id).append(FIELD_SEP)
              .append(clean(d.what)).append(FIELD_SEP)
              .append(clean(d.amount)).append(FIELD_SEP)
              .append(clean(d.from)).append(FIELD_SEP)
              .append(clean(d.handle)).append(FIELD_SEP)
              .append(d.at).append(FIELD_SEP)
              .append(d.back).append(FIELD_SEP)
              .append(d.got);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following all() already sees the new list.
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<D> all(Context c) {
        List<D> out = new ArrayList<D>();
        String raw = prefs(c).getString(LIST, "");
        // Returns early because splitting an empty string would yield one empty record.
        if (raw.isEmpty()) return out;
        // String.split takes a regex, and a single control character has no special meaning in
        // one, so this splits on the literal separator.
        for (String s : raw.split(RECORD_SEP)) {
            // A limit of -1 keeps trailing empty fields, so the field count stays stable when the
            // last text fields are empty.
            String[] f = s.split(FIELD_SEP, -1);
            // Records with fewer than five fields, or a non-numeric id, are dropped. Missing back
            // and got fields load as 0.
            if (f.length < 5) continue;
            D d = new D();
            try { d.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            d.what = f[1];
            d.amount = f[2];
            d.from = f[3];
            d.handle = f[4];
            d.at = parseLong(f[5], 0);
            d.back = f.length > 6 ? parseLong(f[6], 0) : 0;
            d.got = f.length > 7 ? parseLong(f[7], 0) : 0;
            out.add(d);
        }
        return out;
    }

    /** 还在外面的那些，最该提的排最前。 */
    public static List<D> list(Context c) {
        List<D> out = new ArrayList<D>();
        for (D d : all(c)) if (d.out()) out.add(d);
        // Late entries come first, ordered by more days late. Among equally late or non-late
        // entries, those with proof come first, then older at, then larger id. For example, late 5
        // against late 2 gives 2 - 5 = -3, so the 5-day entry sorts first.
        Collections.sort(out, new Comparator<D>() {
            @Override
            public int compare(D a, D b) {
                // 过期的排前，晚得多的更靠前
                int la = a.late(), lb = b.late();
                if (la > 0 || lb > 0) {
                    if (la != lb) return lb - la;
                }
                // 有凭据的排前
                if (a.proof() != b.proof()) return a.proof() ? -1 : 1;
                if (a.at != b.at)
                    return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 拿回来的。 */
    public static List<D> gotList(Context c) {
        List<D> out = new ArrayList<D>();
        for (D d : all(c)) if (!d.out()) out.add(d);
        Collections.sort(out, new Comparator<D>() {
            @Override
            public int compare(D a, D b) {
                // Most recently returned first.
                return Long.valueOf(b.got).compareTo(a.got);
            }
        });
        return out;
    }

    // ── 改 ──

    public static synchronized D add(Context c, String what, String amount,
                                     String from, String handle, long backDay) {
        // Synchronized on the class, so this read-modify-write cannot interleave with the other
        // synchronized edits.
        D d = new D();
        d.id = newId();
        d.what = clean(what);
        d.amount = clean(amount);
        d.from = clean(from);
        d.handle = clean(handle);
        // Uses the start of today rather than the current instant, which keeps days() a whole-day
        // count.
        d.at = todayStart();
        // Zero or negative input is stored as 0, meaning no promised day.
        d.back = backDay > 0 ? backDay : 0;
        d.got = 0;
        List<D> all = all(c);
        all.add(d);
        save(c, all);
        // Any exception from Bus.good is swallowed, so the saved entry is still returned.
        try { Bus.good(c, "due_add", 1); } catch (Exception ignored) {}
        return d;
    }

    public static synchronized void back(Context c, long id) {
        // An unknown id saves nothing. got is set to the start of today, the date trim() counts
        // from.
        List<D> all = all(c);
        for (D d : all) if (d.id == id) {
            d.got = todayStart();
            save(c, all);
            try { Bus.good(c, "due_back", 1); } catch (Exception ignored) {}
            return;
        }
    }

    /** 撤回「已拿回」，重新算作还在外面。 */
    public static synchronized void undo(Context c, long id) {
        // Makes the entry outstanding again. Unlike back(), nothing is passed to Bus here.
        List<D> all = all(c);
        for (D d : all) if (d.id == id) {
            d.got = 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        // Saves even when no entry matched, which rewrites the same list.
        List<D> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id == id) { all.remove(i); break; }
        save(c, all);
    }

    /** 拿回来太久的收掉，列表别越记越长。 */
    public static synchronized int trim(Context c) {
        List<D> all = all(c);
        int n = 0;
        // Walks backwards so that removing index i does not shift entries still to be checked.
        for (int i = all.size() - 1; i >= 0; i--) {
            D d = all.get(i);
            if (!d.out() && dayNo(System.currentTimeMillis()) - dayNo(d.got) > KEEP_BACK) {
                all.remove(i);
                n++;
            }
        }
        // Writes only when something was removed. The return value is the number of entries
        // removed.
        if (n > 0) save(c, all);
        return n;
    }

    /** 按事、对方或凭据搜，不分大小写。 */
    public static List<D> find(Context c, String needle) {
        // A blank needle returns an empty list, not every entry. Returned entries are searched
        // too, but amount is not.
        List<D> out = new ArrayList<D>();
        String n = needle == null ? "" : needle.trim();
        if (n.isEmpty()) return out;
        for (D d : all(c)) {
            if (contains(d.what, n) || contains(d.from, n) || contains(d.handle, n))
                out.add(d);
        }
        return out;
    }

    // ── 说 ──

    /** 现在该不该开口、开口提哪一笔。 */
    public static D dueSay(Context c) {
        // Once anything was told today, nothing more is said until tomorrow.
        if (toldToday(c)) return null;
        // list() is already sorted, so the first entry that passes these checks is the latest one
        // that has proof.
        for (D d : list(c)) {
            if (!d.proof()) continue;                 // 没凭据的不提
            if (d.late() < LATE1) continue;
            if (toldSince(c, d.id, AGAIN)) continue;
            return d;
        }
        return null;
    }

    /** 提醒这一下怎么说。 */
    public static String alertText(D d) {
        // The no-proof branch is never reached from dueSay(), which skips entries without proof.
        if (d == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(d.whatVal()).append("」").append(d.amountVal())
          .append("，说好该回来了，已经晚了 ").append(d.late()).append(" 天。");
        if (d.proof()) {
            sb.append("凭据还在这儿：").append(d.handle.trim()).append("。");
        } else {
            sb.append("当时没留下凭据，所以要不要问，全看你。");
        }
        return sb.toString();
    }

    public static void markTold(Context c, long id) {
        // due_told stores today's date plus the id, for toldToday(). due_told_<id> stores the
        // exact time, for toldSince().
        prefs(c).edit()
            .putString("due_told", today() + "_" + id)
            .putString("due_told_" + id, String.valueOf(System.currentTimeMillis()))
            .apply();
    }

    // ── 面板上那一段 ──

    /** 面板顶上那一句，空着也给句话。 */
    public static String phrase(Context c) {
        // Counts only outstanding entries.
        List<D> all = list(c);
        if (all.isEmpty())
            return "没有还搁在外面的钱。押金、报销、退款，付出去那天就记一笔。";
        double sum = 0;
        int withProof = 0, late = 0;
        for (D d : all) {
            // Amounts with no readable number add 0, and the total is shown only when it is above
            // 0.
            sum += numOf(d.amount);
            if (d.proof()) withProof++;
            if (d.late() > 0) late++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("还有 ").append(all.size()).append(" 笔钱在外面");
        if (sum > 0) sb.append("，加起来 ").append(fmt(sum));
        sb.append("。");
        if (late > 0) sb.append("其中 ").append(late).append(" 笔已经过了说好的日子。");
        sb.append(withProof > 0 ? "揪得住的是有凭据的那 " + withProof + " 笔。"
                                : "眼下这几笔都没留凭据，所以它一句话都不提。");
        return sb.toString();
    }

    /** 一行概要；没有在外面的钱时为 null。 */
    public static String stats(Context c) {
        List<D> all = list(c);
        if (all.isEmpty()) return null;
        double sum = 0;
        for (D d : all) sum += numOf(d.amount);
        String s = all.size() + " 笔还搁在外面";
        if (sum > 0) s += "，共 " + fmt(sum);
        return s;
    }

    // ── 内部 ──

    private static boolean toldToday(Context c) {
        String m = prefs(c).getString("due_told", "");
        // The trailing "_" matters: without it, the key for day 1 of a month would be a prefix of
        // the key for day 11.
        return m.startsWith(today() + "_");
    }

    private static boolean toldSince(Context c, long id, int days) {
        String ts = prefs(c).getString("due_told_" + id, "");
        if (ts.isEmpty()) return false;
        long t = parseLong(ts, 0);
        if (t <= 0) return false;
        // True while fewer than days calendar days have passed since the entry was told.
        return dayNo(System.currentTimeMillis()) - dayNo(t) < days;
    }

    /** 「凑200块」「大概 2000」「1500左右」都折成数，只给合计用。 */
    private static double numOf(String s) {
        if (s == null) return 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= '0' && ch <= '9') || ch == '.') sb.append(ch);
        }
        if (sb.length() == 0) return 0;
        try { return Double.parseDouble(sb.toString()); } catch (Exception e) { return 0; }
    }

    private static String fmt(double v) {
        // Values within 0.005 of a whole number print as integers, so 200.001 prints "200".
        // Otherwise the value is rounded to two places, so 12.3456 prints 12.35.
        if (Math.abs(v - (long) v) < 0.005) return String.valueOf((long) v);
        return String.valueOf(Math.round(v * 100) / 100.0);
    }

    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Adds the zone and DST offsets to local midnight, so dividing by the milliseconds in a day
     * gives a whole local day index. Subtracting two of these counts calendar days.
     */
    private static int dayNo(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)
                + c.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    private static boolean contains(String s, String n) {
        // Both sides are lowercased. Null or empty fields never match.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(n.toLowerCase());
    }

    private static long lastId = 0;
    /**
     * Based on the clock, and bumped past lastId so that ids increase strictly within one process.
     * lastId starts again from 0 on each launch.
     */
    private static synchronized long newId() {
        long id = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignored) {}
        if (id <= lastId) id = lastId + 1;
        lastId = id;
        return id;
    }

    private static String clean(String s) {
        // Null becomes "", and separator characters become spaces before trimming. Used both on
        // input in add() and again in save().
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence the +1. The parts are not zero-padded.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

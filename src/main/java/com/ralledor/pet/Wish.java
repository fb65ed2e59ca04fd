/*
 * Keeps savings wishes in one private SharedPreferences string, with fields and records separated
 * by control characters. list parses that string into sorted W objects. Each mutator does a
 * read-modify-write: it calls list, edits the copy and rewrites everything through saveAll. The
 * mutators are synchronized on the class, so concurrent edits do not overwrite each other. deposit
 * also logs a Trace entry and, when a wish first reaches its target, sends a Bus reward. perDay
 * and eta turn the deposit history into a forecast, and nearest, brief and phrase build short
 * lines for the pet to say.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 心愿引擎。本地持久化，备忘 + 攒钱一体。
 *   list/add/remove/rename/deposit  CRUD 与入账，入账自动记一笔动态
 *   budgetLeftover          本月预算还剩多少
 *   perDay(w)               最近 30 天平均每天攒多少
 *   eta(ctx,w)              预计几天攒够，第一人称话术（null=不好算）
 *   phrase/brief            给桌宠用的短句
 */
public final class Wish {
    private Wish() {}
    /**
     * Every wish lives in the single "list" key of this file.
     */
    private static final String NAME = "nova_pet_wish";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 单条心愿。 */
    public static final class W {
        /**
         * Set by add from the current millisecond and bumped until unique, so it doubles as a
         * creation stamp.
         */
        public long id;
        public String name = "";
        public String emoji = "⭐";
        /**
         * target and saved share the unit that Ledger.fmt formats; the PRESET comment calls it 分.
         */
        public long target;
        public long saved;
        public long createdAt;
        public long doneAt;                       // 0=进行中
        /** [time, cents]，存入记录。 */
        public List<long[]> hist = new ArrayList<>();

        /**
         * For example, saved 250 of target 1000 gives 25. The result is clamped to 0..100, so an
         * overfunded wish reads 100 and a nonpositive target reads 0.
         */
        public int percent() {
            if (target <= 0) return 0;
            int p = (int) ((saved * 100L) / target);
            return Math.max(0, Math.min(100, p));
        }
        public long left() { return Math.max(0L, target - saved); }
        /**
         * A wish is never done while its target is 0 or less, however much is saved.
         */
        public boolean done() { return target > 0 && saved >= target; }
        public String money() { return Ledger.fmt(saved); }
        public String targetText() { return Ledger.fmt(target); }
    }

    /** 取全部心愿。 */
    public static synchronized List<W> list(Context c) {
        List<W> out = new ArrayList<>();
        String raw = prefs(c).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        String[] lines = raw.split(SEP2);
        for (String line : lines) {
            if (line.isEmpty()) continue;
            String[] f = line.split(SEP1, -1);   // 保留空字段
            // Records with fewer than six fields or a non-numeric id are dropped; other bad
            // numbers fall back to 0.
            if (f.length < 6) continue;
            W w = new W();
            try { w.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            w.name = f[1];
            w.emoji = (f[2] != null && !f[2].isEmpty()) ? f[2] : "⭐";
            try { w.target = Long.parseLong(f[3]); } catch (Exception e) { w.target = 0; }
            try { w.saved = Long.parseLong(f[4]); } catch (Exception e) { w.saved = 0; }
            try { w.createdAt = Long.parseLong(f[5]); } catch (Exception e) { w.createdAt = 0; }
            if (f.length > 6) { try { w.doneAt = Long.parseLong(f[6]); } catch (Exception e) {} }
            if (f.length > 7 && f[7] != null && !f[7].isEmpty()) {
                // History entries are separated by SEP3, and time and amount by SEP4; malformed
                // entries are skipped one by one.
                String[] hv = f[7].split(SEP3);
                for (String h : hv) {
                    if (h.isEmpty()) continue;
                    String[] hp = h.split(SEP4, -1);
                    if (hp.length < 2) continue;
                    try { w.hist.add(new long[]{Long.parseLong(hp[0]), Long.parseLong(hp[1])}); }
                    catch (Exception ignore) {}
                }
            }
            out.add(w);
        }
        // Unfinished wishes come before finished ones, and within each group newer createdAt comes
        // first; nearest relies on this order.
        Collections.sort(out, new Comparator<W>() {
            @Override public int compare(W a, W b) {
                if (a.done() != b.done()) return a.done() ? 1 : -1;
                return (int) Math.signum(b.createdAt - a.createdAt);
            }
        });
        return out;
    }

    /** 写回全部。 */
    private static void saveAll(Context c, List<W> items) {
        StringBuilder sb = new StringBuilder();
        for (W w : items) {
            if (sb.length() > 0) sb.append(SEP2);
            // Separators in the name become spaces so a name cannot split a record. The SEP1 after
            // doneAt always puts history in field 7, even when history is empty.
            sb.append(w.id).append(SEP1)
              .append(w.name.replace(SEP1, " ").replace(SEP2, " ")).append(SEP1)
              .append(w.emoji).append(SEP1)
              .append(w.target).append(SEP1)
              .append(w.saved).append(SEP1)
              .append(w.createdAt).append(SEP1)
              .append(w.doneAt).append(SEP1);
            // 历史：最多 80 条，超出丢最早的
            StringBuilder hs = new StringBuilder();
            // With 100 entries, from is 20 and only the newest 80 are written, so older history is
            // lost on every save.
            int from = Math.max(0, w.hist.size() - 80);
            for (int i = from; i < w.hist.size(); i++) {
                long[] h = w.hist.get(i);
                if (hs.length() > 0) hs.append(SEP3);
                hs.append(h[0]).append(SEP4).append(h[1]);
            }
            sb.append(hs.toString());
        }
        prefs(c).edit().putString("list", sb.toString()).apply();
    }

    /** 新增心愿。 */
    public static synchronized W add(Context c, String name, String emoji, long target) {
        // A blank or null name creates nothing and returns null.
        if (name == null || name.trim().isEmpty()) return null;
        List<W> all = list(c);
        W w = new W();
        w.id = System.currentTimeMillis();
        // 避免重复 ID
        while (idTaken(all, w.id)) w.id++;
        w.name = name.trim();
        w.emoji = (emoji == null || emoji.isEmpty()) ? "⭐" : emoji;
        // A target of 0 or below is raised to 1, so a new wish always has a positive target.
        w.target = Math.max(1L, target);
        w.createdAt = System.currentTimeMillis();
        all.add(w);
        saveAll(c, all);
        return w;
    }

    private static boolean idTaken(List<W> items, long id) {
        for (W x : items) if (x.id == id) return true;
        return false;
    }

    /** 删除。 */
    public static synchronized void remove(Context c, long id) {
        List<W> out = new ArrayList<>();
        // An unknown id leaves the contents unchanged, but the list is still rewritten.
        for (W w : list(c)) if (w.id != id) out.add(w);
        saveAll(c, out);
    }

    /** 改名/改目标。改目标会影响进度百分比，上层应提示。 */
    public static synchronized void rename(Context c, long id, String newName, long newTarget) {
        List<W> all = list(c);
        for (W w : all) {
            if (w.id != id) continue;
            if (newName != null && !newName.trim().isEmpty()) w.name = newName.trim();
            // A newTarget of 0 or below keeps the old target.
            if (newTarget > 0) w.target = newTarget;
            // 调目标后如果反正已经达标但没标 doneAt，补上
            if (w.done() && w.doneAt <= 0) w.doneAt = System.currentTimeMillis();
            break;
        }
        saveAll(c, all);
    }

    /**
     * 给心愿存入（cents>0）或扣回（cents<0）。返回 W 便于上层拿到最新进度。
     * cents=0 直接返回 null；只有存入才写历史。
     */
    public static synchronized W deposit(Context c, long id, long cents) {
        // For example, saved 900 of 1000 plus a deposit of 200 gives 1100: doneAt is set and the
        // bonus fires. A later withdrawal of 300 gives 800 and resets doneAt to 0. Withdrawals
        // leave history untouched, so perDay ignores them.
        if (cents == 0) return null;
        List<W> all = list(c);
        W hit = null;
        for (W w : all) if (w.id == id) { hit = w; break; }
        if (hit == null) return null;
        boolean wasDone = hit.done();
        hit.saved += cents;
        // 扣回后不低于 0
        if (hit.saved < 0) hit.saved = 0;
        if (cents > 0) {
            hit.hist.add(new long[]{System.currentTimeMillis(), cents});
        }
        if (hit.done() && hit.doneAt <= 0) hit.doneAt = System.currentTimeMillis();
        if (!hit.done()) hit.doneAt = 0;
        saveAll(c, all);
        // 记一条动态
        try {
            // The wish is already saved before the log entry, so a failed Trace call does not undo
            // the deposit.
            Trace.add(c, hit.emoji,
                (cents > 0 ? "往「" + hit.name + "」存了 " : "从「" + hit.name + "」取回了 ")
                    + Ledger.fmt(Math.abs(cents)));
        } catch (Exception ignore) {}
        // 首次达成 → 给小红利
        if (!wasDone && hit.done()) {
            // wasDone was read before the change, so the bonus fires only when a wish crosses into
            // done, not on later deposits.
            try { Bus.good(c, "wish_done", 5); } catch (Exception ignore) {}
        }
        return hit;
    }

    /** 本月预算还剩多少。没设预算 / 预算已花完 返回 0。 */
    public static long budgetLeftover(Context c) {
        try {
            long b = Ledger.budget(c);
            if (b <= 0) return 0L;
            // Subtracts the first value returned by Ledger.month from the budget and clamps the
            // result at zero; any exception also gives 0.
            long left = b - Ledger.month(c)[0];
            return left > 0 ? left : 0L;
        } catch (Exception e) { return 0L; }
    }

    /** 最近 30 天平均每天攒多少（只看正向存入；至少 1 天避免分母 0）。 */
    public static double perDay(W w) {
        if (w == null || w.hist.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        long cutoff = now - 30L * 86400000L;
        long sum = 0;
        // firstTs starts at now and moves back to the oldest entry inside the 30-day window, so
        // the divisor covers only the span actually used.
        long firstTs = now;
        for (long[] h : w.hist) {
            if (h[0] < cutoff) continue;
            if (h[1] > 0) sum += h[1];
            if (h[0] < firstTs) firstTs = h[0];
        }
        if (sum <= 0) return 0;
        // For example, 3000 saved across entries whose oldest is 10 days old gives 300 per day; a
        // span under one day counts as one day.
        double days = Math.max(1, (now - firstTs) / 86400000D);
        return (double) sum / days;
    }

    /**
     * 预计几天攒够目标。返回 null 表示算不出（没在存/速度为 0）。
     * 返回值是人话字符串，上层直接贴到句子里用。
     */
    public static String eta(Context c, W w) {
        if (w == null || w.done()) return null;
        double perDay = perDay(w);
        long left = w.left();
        if (perDay <= 0 || left <= 0) return null;
        // For example, 1000 left at 300 per day gives ceil(3.33) = 4 days, and the date is four
        // days from today.
        int days = (int) Math.ceil(left / perDay);
        if (days <= 0) return null;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        SimpleDateFormat s = new SimpleDateFormat("M 月 d 日", Locale.CHINA);
        String date = s.format(cal.getTime());
        if (days <= 14) return "照现在的速度，再有 " + days + " 天就够了（约 " + date + "）";
        if (days <= 400) {
            // Integer division, so 45 days shows as 1 month.
            int mon = days / 30;
            return "照现在的速度，还要 " + mon + " 个月左右（约 " + date + "）";
        }
        return "照现在的速度要三年以上了，要不把目标调小一点？";
    }

    public static long totalTarget(Context c) {
        // totalTarget adds targets of unfinished wishes only, while totalSaved adds savings from
        // every wish.
        long s = 0; for (W w : list(c)) if (!w.done()) s += w.target; return s;
    }
    public static long totalSaved(Context c) {
        long s = 0; for (W w : list(c)) s += w.saved; return s;
    }

    /** 未完成中百分比最高的一条；都已完成时返回第一条，列表为空返回 null。 */
    public static W nearest(Context c) {
        List<W> all = list(c);
        if (all == null || all.isEmpty()) return null;
        W best = null;
        for (W w : all) {
            if (w == null || w.done()) continue;
            // Strict greater-than, so on a tie the wish earlier in list order (the newer one)
            // wins.
            if (best == null || w.percent() > best.percent()) best = w;
        }
        // When every wish is done, this is the first finished wish in sorted order.
        return best != null ? best : all.get(0);
    }

    public static String brief(Context c) {
        List<W> all = list(c);
        if (all == null || all.isEmpty()) return "还没立过心愿";
        W w = nearest(c);
        if (w == null) return all.size() + " 个心愿";
        return w.emoji + " " + w.name + " " + w.percent() + "%";
    }

    public static String phrase(Context c) {
        List<W> all = list(c);
        if (all == null || all.isEmpty()) return "还没给自己立过一个心愿。想攒钱的时候告诉我一声。";
        W w = nearest(c);
        if (w == null || w.done()) return "心愿都攒够了，厉害。";
        String base = "「" + w.name + "」已经攒了 " + w.money()
            + "，占目标的 " + w.percent() + "%，还差 " + Ledger.fmt(w.left()) + "。";
        String eta = eta(c, w);
        // eta has no final period, so one is added here.
        return eta != null ? base + eta + "。" : base;
    }

    /** 常用图标，UI 给下拉用。 */
    public static final String[] EMOJIS = {
        "⭐", "✈️", "📷", "🎧", "⌚", "🚲", "🖥", "🎸", "🧥", "📚", "🍲", "🏠", "🚗", "🎁"
    };

    /** 心愿预设：emoji / 名字 / 默认目标（分） */
    public static final String[][] PRESET = {
        {"✈️", "去一趟想去的地方", "400000"},
        {"📷", "一台相机", "300000"},
        {"🎧", "一副好耳机", "120000"},
        {"⌚", "一块表", "200000"},
        {"🚲", "一辆自行车", "150000"},
        {"🖥", "换个显示器", "180000"}
    };

    // 序列化分隔符：ASCII 控制字符
    private static final String SEP1 = Character.toString((char) 0x01);
    /**
     * Names may contain none of SEP1 or SEP2, because saveAll replaces them with spaces.
     */
    private static final String SEP2 = Character.toString((char) 0x02);
    private static final String SEP3 = Character.toString((char) 0x03);
    private static final String SEP4 = Character.toString((char) 0x04);
}

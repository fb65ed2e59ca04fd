/*
 * Stores decisions as one string in SharedPreferences; each decision has options, criteria, 1-5
 * weights per criterion and an option-by-criterion score grid, and is turned into a weighted
 * ranking and a verdict in words. Every mutator first reloads the whole list through all, then
 * changes one record and merges it back by id with allWith. It then rewrites the full string
 * through save, while holding the class lock. result computes weighted totals, the lead over the
 * runner-up and the first criterion whose removal changes the winner, and phrase(D) puts that into
 * words without numbers. User text passes through clean before storage, so it can never contain
 * the separators the stored format is split on.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 纠结清算账本：把“选哪个”的犹豫摊成表。
 * phrase 只讲定性结论，不输出分数、权重、总分、百分数这些内部数值。
 */
public final class Decide {

    /**
     * Score range; setScore and fillScore clamp every stored score into MIN..MAX.
     */
    public static final int MIN = 0;
    public static final int MAX = 10;
    /** 打分缺省值，落在 MIN 与 MAX 中间。 */
    public static final int MID = 5;

    private static final String NAME = "nova_pet_decide";
    /**
     * Control characters separate fields, records and list items; clean replaces them in user text
     * with spaces.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String RECORD_SEP = Character.toString((char) 3);
    private static final String ITEM_SEP = Character.toString((char) 4);

    private static final String LIST = "list";
    /**
     * Last id handed out by newId; it is static, so it lasts only as long as the process.
     */
    private static long LAST_ID = 0;

    private Decide() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 一桩事 = 一个选题 + 几个选项 + 几把尺子。score[k][s] 是第 k 个选项对第 s 条的契合 0-10，weight[s] 是 1-5 点重要性；picked 是采纳了哪个选项（-1 没定）。 */
    public static final class D {
        public long id;
        public String question = "";
        public List<String> opts = new ArrayList<>();
        public List<String> crits = new ArrayList<>();
        public List<Integer> weights = new ArrayList<>();
        /**
         * Rows follow opts and columns follow crits, but the grid may be larger (ensure and
         * growRow make it at least 1x1) or smaller; readers go through scoreOf, so missing cells
         * count as MID.
         */
        public int[][] score = new int[0][0];
        /**
         * all resets a stored index that is out of range for opts back to -1.
         */
        public int picked = -1;
        public long madeAt;
        public boolean done() { return picked >= 0; }
        public String questionText() { return question == null || question.isEmpty() ? "还没写是什么事" : question; }
    }

    /** 清算结果。win 是领跑选项，second 是第二名；gapPct 是两者的领跑差距（百分比）。 */
    public static final class R {
        public int win = -1;
        public int second = -1;
        public int[] total = new int[0];
        /**
         * The lead is taken as a percent of the larger of the winner's total and the runner-up's
         * absolute total, with a floor of 1.
         */
        public double gapPct = 0;
        public int swing = -1;    // 拿掉胜负翻转的那一把尺子：它其实才是你的命门
        public int swingWin = -1; // 拿掉它之后谁接着赢
    }

    /**
     * Record layout: id, question, options, criteria, weights, packed scores, madeAt, picked, in
     * that order; load in all depends on this order and on there being exactly eight fields.
     */
    private static synchronized void save(Context ctx, List<D> all) {
        StringBuilder sb = new StringBuilder();
        for (D d : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(d.id).append(FIELD_SEP)
              .append(clean(d.question)).append(FIELD_SEP)
              .append(join(d.opts)).append(FIELD_SEP)
              .append(join(d.crits)).append(FIELD_SEP)
              .append(joinInt(d.weights)).append(FIELD_SEP)
              .append(packScore(d)).append(FIELD_SEP)
              .append(d.madeAt).append(FIELD_SEP)
              .append(d.picked);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(ctx).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<D> all(Context ctx) {
        List<D> out = new ArrayList<>();
        String raw = prefs(ctx).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String rec : raw.split(RECORD_SEP)) {
            // The -1 limit keeps trailing empty fields, so a record with an empty last field still
            // has 8 parts; a record with fewer parts is skipped.
            String[] p = rec.split(FIELD_SEP, -1);
            if (p.length < 8) continue;
            D d = new D();
            try { d.id = Long.parseLong(p[0]); } catch (Exception e) { continue; }
            d.question = p[1];
            d.opts = new ArrayList<>(split(p[2]));
            d.crits = new ArrayList<>(split(p[3]));
            d.weights = new ArrayList<>();
            for (String w : split(p[4])) {
                // A weight that cannot be parsed becomes 1; the list is then padded with 1 up to
                // the criterion count.
                try { d.weights.add(Integer.parseInt(w)); } catch (Exception e) { d.weights.add(1); }
            }
            while (d.weights.size() < d.crits.size()) d.weights.add(1);
            // The grid is sized from the loaded lists, not from the stored rows; fillScore then
            // fits the stored values into it.
            d.score = new int[d.opts.size()][d.crits.size()];
            fillScore(d, p[5]);
            try { d.madeAt = Long.parseLong(p[6]); } catch (Exception e) { d.madeAt = 0; }
            try { d.picked = Integer.parseInt(p[7]); } catch (Exception e) { d.picked = -1; }
            if (d.picked >= d.opts.size()) d.picked = -1;
            out.add(d);
        }
        // Undecided records come first, and within each group the newest madeAt comes first.
        Collections.sort(out, new Comparator<D>() {
            @Override public int compare(D a, D b) {
                if (a.done() != b.done()) return a.done() ? 1 : -1;
                return a.madeAt < b.madeAt ? 1 : (a.madeAt > b.madeAt ? -1 : 0);
            }
        });
        return out;
    }

    /**
     * Reloads and parses the whole list on each call; returns null when no record has that id.
     */
    public static D get(Context ctx, long id) {
        for (D d : all(ctx)) if (d.id == id) return d;
        return null;
    }

    public static List<D> open(Context ctx) {
        List<D> res = new ArrayList<>();
        for (D d : all(ctx)) if (!d.done()) res.add(d);
        return res;
    }

    /**
     * Items that are blank after cleaning are dropped; each weight starts at 1 and each score at
     * MID. The new record is appended and saved, and that same object is returned.
     */
    public static synchronized D add(Context ctx, String question,
                                     List<String> opts, List<String> crits) {
        D d = new D();
        d.id = newId();
        d.question = clean(question);
        if (opts != null) for (String o : opts) if (!clean(o).isEmpty()) d.opts.add(clean(o));
        if (crits != null) for (String c : crits) if (!clean(c).isEmpty()) d.crits.add(clean(c));
        d.weights.clear();
        for (int i = 0; i < d.crits.size(); i++) d.weights.add(1);
        d.score = new int[d.opts.size()][d.crits.size()];
        for (int k = 0; k < d.opts.size(); k++) for (int s = 0; s < d.crits.size(); s++) d.score[k][s] = MID;
        d.madeAt = System.currentTimeMillis();
        d.picked = -1;
        List<D> all = all(ctx);
        all.add(d);
        save(ctx, all);
        return d;
    }

    public static synchronized void addOpt(Context ctx, long id, String opt) {
        D d = get(ctx, id);
        if (d == null) return;
        d.opts.add(clean(opt));
        // growRow keeps the existing cells and fills the new row with MID.
        d.score = growRow(d.score, d.opts.size(), d.crits.size());
        save(ctx, allWith(ctx, d));
    }

    public static synchronized void addCrit(Context ctx, long id, String crit) {
        D d = get(ctx, id);
        if (d == null) return;
        d.crits.add(clean(crit));
        d.weights.add(1);
        // The new column is filled with MID in every row.
        d.score = growRow(d.score, d.opts.size(), d.crits.size());
        save(ctx, allWith(ctx, d));
    }

    /**
     * A pick after the removed option moves down one place: picked 3 with idx 1 becomes 2. Picking
     * the removed option itself resets picked to -1.
     */
    public static synchronized void removeOpt(Context ctx, long id, int idx) {
        D d = get(ctx, id);
        if (d == null || idx < 0 || idx >= d.opts.size()) return;
        d.opts.remove(idx);
        if (d.picked == idx) d.picked = -1;
        else if (d.picked > idx) d.picked--;
        // 去掉该选项那一行分数，后面的行随选项一起前移
        if (d.score != null && idx < d.score.length) {
            int[][] rest = new int[d.score.length - 1][];
            for (int k = 0, j = 0; k < d.score.length; k++) if (k != idx) rest[j++] = d.score[k];
            d.score = rest;
        }
        // Reshapes the grid to the current sizes, filling any gaps with MID through scoreOf.
        d.score = rebuild(d);
        save(ctx, allWith(ctx, d));
    }

    public static synchronized void removeCrit(Context ctx, long id, int idx) {
        D d = get(ctx, id);
        if (d == null || idx < 0 || idx >= d.crits.size()) return;
        d.crits.remove(idx);
        // The guard covers a weights list shorter than crits.
        if (idx < d.weights.size()) d.weights.remove(idx);
        // 去掉每行里该条的那一列分数，与权重保持对齐
        if (d.score != null) for (int k = 0; k < d.score.length; k++) {
            int[] row = d.score[k];
            if (row == null || idx >= row.length) continue;
            int[] rest = new int[row.length - 1];
            for (int s = 0, j = 0; s < row.length; s++) if (s != idx) rest[j++] = row[s];
            d.score[k] = rest;
        }
        d.score = rebuild(d);
        save(ctx, allWith(ctx, d));
    }

    public static synchronized void setWeight(Context ctx, long id, int crit, int w) {
        D d = get(ctx, id);
        if (d == null || crit < 0 || crit >= d.crits.size()) return;
        while (d.weights.size() <= crit) d.weights.add(1);
        // Weights are clamped to 1..5: 9 is stored as 5 and 0 as 1.
        d.weights.set(crit, Math.max(1, Math.min(5, w)));
        save(ctx, allWith(ctx, d));
    }

    public static synchronized void setScore(Context ctx, long id, int opt, int crit, int v) {
        D d = get(ctx, id);
        if (d == null) return;
        if (opt < 0 || opt >= d.opts.size() || crit < 0 || crit >= d.crits.size()) return;
        // ensure reshapes the grid first, so the cell being written exists even if the stored grid
        // was smaller.
        d.score = ensure(d);
        d.score[opt][crit] = Math.max(MIN, Math.min(MAX, v));
        save(ctx, allWith(ctx, d));
    }

    public static synchronized void pick(Context ctx, long id, int optIndex) {
        D d = get(ctx, id);
        if (d == null || optIndex < 0 || optIndex >= d.opts.size()) return;
        d.picked = optIndex;
        save(ctx, allWith(ctx, d));
        // Both calls run after save, and any exception they throw is swallowed, so the pick stays
        // stored either way.
        try { Bus.good(ctx, "decide_pick", 1); } catch (Exception e) {}
        try { Trace.add(ctx, "\uD83E\uDDE0", "定下来了：" + d.questionText() + "　选了「" + d.opts.get(optIndex) + "」"); } catch (Exception e) {}
    }

    public static synchronized void unpick(Context ctx, long id) {
        D d = get(ctx, id);
        if (d == null) return;
        d.picked = -1;
        save(ctx, allWith(ctx, d));
    }

    /**
     * An unknown id leaves the list unchanged, but the list is still rewritten.
     */
    public static synchronized void remove(Context ctx, long id) {
        List<D> all = all(ctx); List<D> keep = new ArrayList<>();
        for (D d : all) if (d.id != id) keep.add(d);
        save(ctx, keep);
    }

    /** 清算：total[k] = 100·Σ_s w[s]*score[k][s] / Σw；win=total 最大。 */
    public static R result(D d) {
        R o = new R();
        int K = d.opts.size(); int S = d.crits.size();
        // With no options the empty R is returned, with win and second both -1.
        if (K == 0) return o;
        o.total = new int[K];
        int wSum = 0; for (int s = 0; s < S; s++) wSum += weightOf(d, s);
        // Only reached when there are no criteria or the stored weights are not positive; then
        // every total is 0 and win is index 0.
        if (wSum <= 0) wSum = 1;
        // Example: weights 2 and 1, scores 8 and 5 give v = 16 + 5 = 21 and wSum = 3, so the total
        // is 2100 / 3 = 700.
        for (int k = 0; k < K; k++) {
            long v = 0;
            for (int s = 0; s < S; s++) v += (long) scoreOf(d, k, s) * weightOf(d, s);
            // 按权重归一化到 0-1000
            o.total[k] = (int) (v * 100 / wSum);
        }
        // The strict greater-than comparison gives a tie to the lowest index; passing -1 means no
        // index is skipped.
        o.win = argMaxExcept(o.total, -1);
        // 领跑差距：用来分辨是险赢还是碾压
        o.second = -1; int best2 = Integer.MIN_VALUE;
        for (int k = 0; k < K; k++) if (k != o.win && o.total[k] > best2) { best2 = o.total[k]; o.second = k; }
        if (o.second >= 0) {
            // Example: totals 700 and 650 give 50 * 100 / 700, about 7.1.
            int denom = Math.max(1, Math.max(o.total[o.win], Math.abs(best2)));
            o.gapPct = (o.total[o.win] - o.total[o.second]) * 100.0 / denom;
        }
        // 命门：逐条把一把尺子拿掉，看胜负是否翻转。翻了 -> 记下那条尺子和拿掉后谁赢。
        for (int drop = 0; drop < S; drop++) {
            int w = winWithout(d, drop);
            // Only the first criterion in list order that flips the winner is recorded.
            if (w >= 0 && w != o.win) { o.swing = drop; o.swingWin = w; break; }
        }
        return o;
    }

    /** 拿掉一把尺子后的赢家；找不着返回 -1。 */
    private static int winWithout(D d, int drop) {
        int K = d.opts.size(); int S = d.crits.size();
        if (K == 0) return -1;
        int wSum = 0;
        for (int s = 0; s < S; s++) { if (s == drop) continue; wSum += weightOf(d, s); }
        // Dropping the only criterion leaves wSum at 0, so a decision with one criterion never
        // reports a swing.
        if (wSum <= 0) return -1;
        int bestV = Integer.MIN_VALUE, bestIdx = -1;
        for (int k = 0; k < K; k++) {
            long v = 0;
            for (int s = 0; s < S; s++) { if (s == drop) continue; v += (long) scoreOf(d, k, s) * weightOf(d, s); }
            // Uses the same scaling as result, so the winners it finds can be compared with
            // result's winner.
            int vv = (int) (v * 100 / wSum);
            if (vv > bestV) { bestV = vv; bestIdx = k; }
        }
        return bestIdx;
    }

    /** 对外：讲人话。只用定性词汇；不输出任何数值。 */
    public static String phrase(D d) {
        int K = d.opts.size(); int S = d.crits.size();
        // This guard makes sure that both win and second are valid indices below.
        if (K < 2) return "至少要有两个选的，才比得出东西。";
        if (S == 0) return "还没写下要看哪几条——先别急，打完分往往就知道该看什么了。";
        R o = result(d);
        StringBuilder sb = new StringBuilder();
        // The near-tie test (a lead under 5) is checked before the swing, so a close race is
        // reported even when a swing criterion exists.
        sb.append("按眼下这几条，「").append(d.opts.get(o.win)).append("」占上风。");
        // 险赢还是碾压：由领跑差距决定，但话里不带数字
        if (o.second >= 0 && Math.abs(o.gapPct) < 5.0) {
            sb.append("不过它和「").append(d.opts.get(o.second)).append("」几乎是平的——真正在起作用的多半不在这几行里。");
        } else if (o.swing >= 0) {
            sb.append("不过要是把「").append(d.crits.get(o.swing))
              .append("」这一条拿掉，赢的就变成「").append(d.opts.get(o.swingWin)).append("」了。你纠结的其实是这一条。");
        } else {
            sb.append("去掉其中任何一条，赢的都还是它——这说明结论是稳的。");
        }
        return sb.toString();
    }

    /** 简短概览：悬着几件，以及最近的一件。 */
    public static String phrase(Context ctx) {
        // open keeps the sort order of all, so the first entry is the newest undecided record.
        List<D> open = open(ctx);
        if (open.isEmpty()) return "这会儿没有悬着的事。";
        D d = open.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("还有 ").append(open.size()).append(" 件事悬着。");
        sb.append("最近的一件：").append(d.questionText()).append("。");
        return sb.toString();
    }

    public static String stats(Context ctx) {
        List<D> all = all(ctx);
        // Returns null rather than a zero count when nothing is stored.
        if (all.isEmpty()) return null;
        int open = 0, done = 0;
        for (D d : all) { if (d.done()) done++; else open++; }
        return "悬着 " + open + " 件　拍了 " + done + " 件";
    }

    // ── 数值访问（带默认） ──
    private static int scoreOf(D d, int k, int s) {
        // Any cell outside the grid reads as MID, so an undersized grid acts as if it held default
        // scores.
        if (d.score == null || k >= d.score.length) return MID;
        if (s >= d.score[k].length) return MID;
        return d.score[k][s];
    }
    private static int weightOf(D d, int s) {
        // A missing or null weight counts as 1.
        if (s < 0 || s >= d.weights.size()) return 1;
        Integer w = d.weights.get(s); return w == null ? 1 : w;
    }
    /**
     * Returns -1 for an empty array or when every index is skipped.
     */
    private static int argMaxExcept(int[] a, int except) {
        int bi = -1; int bv = Integer.MIN_VALUE;
        for (int i = 0; i < a.length; i++) { if (i == except) continue; if (a[i] > bv) { bv = a[i]; bi = i; } }
        return bi;
    }

    // ── 内部 ──
    private static java.util.List<D> allWith(Context ctx, D keep) {
        // Replaces the record with the same id, or appends it if no record has that id.
        List<D> all = all(ctx);
        for (int i = 0; i < all.size(); i++) if (all.get(i).id == keep.id) { all.set(i, keep); return all; }
        all.add(keep); return all;
    }
    private static int[][] ensure(D d) {
        // The result is at least 1x1 even when there are no options or criteria.
        int[][] out = new int[Math.max(1, d.opts.size())][Math.max(1, d.crits.size())];
        for (int k = 0; k < out.length; k++) for (int s = 0; s < out[k].length; s++) out[k][s] = scoreOf(d, k, s);
        return out;
    }
    private static int[][] rebuild(D d) {
        // Same reshape as ensure; here it runs after a row or column has been cut out.
        int[][] out = new int[Math.max(1, d.opts.size())][Math.max(1, d.crits.size())];
        for (int k = 0; k < out.length; k++) for (int s = 0; s < out[k].length; s++) out[k][s] = scoreOf(d, k, s);
        return out;
    }
    private static int[][] growRow(int[][] old, int K, int S) {
        // Cells copied from old keep their values; cells beyond old's bounds get MID.
        int[][] out = new int[Math.max(1, K)][Math.max(1, S)];
        for (int k = 0; k < out.length; k++) for (int s = 0; s < out[k].length; s++) {
            out[k][s] = old != null && k < old.length && s < old[k].length ? old[k][s] : MID;
        }
        return out;
    }
    private static void fillScore(D d, String raw) {
        // Sets every cell to MID first, so missing, short or unparseable stored rows leave MID in
        // place; rows or columns beyond the grid are ignored.
        for (int k = 0; k < d.score.length; k++) for (int s = 0; s < d.score[k].length; s++) d.score[k][s] = MID;
        if (raw == null || raw.isEmpty()) return;
        String[] rows = raw.split(";");
        for (int k = 0; k < rows.length && k < d.score.length; k++) {
            String[] cols = rows[k].split(",");
            for (int s = 0; s < cols.length && s < d.score[k].length; s++) {
                try {
                    int v = Integer.parseInt(cols[s].trim());
                    d.score[k][s] = Math.max(MIN, Math.min(MAX, v));
                } catch (Exception e) {}
            }
        }
    }
    /**
     * Writes exactly opts by crits cells through scoreOf, so grid padding is never stored; 2
     * options and 3 criteria give "5,5,5;5,5,5".
     */
    private static String packScore(D d) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < d.opts.size(); k++) {
            if (k > 0) sb.append(";");
            for (int s = 0; s < d.crits.size(); s++) {
                if (s > 0) sb.append(",");
                sb.append(scoreOf(d, k, s));
            }
        }
        return sb.toString();
    }
    /**
     * Each item is cleaned again, so an item added without cleaning still cannot break the format.
     */
    private static String join(List<String> a) { StringBuilder sb = new StringBuilder(); for (int i=0;i<a.size();i++){ if(i>0) sb.append(ITEM_SEP); sb.append(clean(a.get(i))); } return sb.toString(); }
    private static String joinInt(List<Integer> a) { StringBuilder sb = new StringBuilder(); for (int i=0;i<a.size();i++){ if(i>0) sb.append(ITEM_SEP); sb.append(a.get(i)); } return sb.toString(); }
    private static java.util.List<String> split(String s) {
        java.util.List<String> r = new ArrayList<>();
        if (s == null || s.isEmpty()) return r;
        // The -1 limit keeps empty items, so positions stay aligned with the other lists.
        for (String x : s.split(ITEM_SEP, -1)) r.add(x);
        return r;
    }
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        // Ids increase strictly within the process: two calls in the same millisecond 1000 return
        // 1000 and 1001.
        if (t <= LAST_ID) t = LAST_ID + 1;
        LAST_ID = t; return t;
    }
    private static String clean(String s) {
        if (s == null) return "";
        // Also replaces the score grid's ';' delimiter with a space and the ASCII comma with a
        // full-width comma, then trims.
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ")
                .replace(ITEM_SEP, " ").replace(";", " ").replace(",", "，").trim();
    }
}

/*
 * Turns the user's daily mood check-ins into a short list of comparison cards by setting them
 * against other per-day records: focus, steps, water, diary, breathing, screen limit, self-scores,
 * stopwatch, contacts, meds, weekday, weekly trend, pet bond and weight. Every source is folded
 * into a map keyed by an eight-digit yyyyMMdd day string, so it can be joined with the mood map.
 * Most cards go through compareGroups and decide, which split mood days into two groups and keep a
 * card only when both groups are big enough and far enough apart. A lower mood level is read as
 * the better mood throughout, as decide, trend, weekdayPattern and scoreMismatch all show.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 关联洞察：按天把心情打卡和各类记录对照，看「心情明显不同」的事，说给用户听。
 *  只陈述两组的差别，不下因果结论。
 *  拉得不够开（<0.5 档）就不出卡片。 */
public final class Insight {
    /**
     * Smallest gap in mean mood level, in levels, that makes a card; shared by decide, trend and
     * hiLoDiff.
     */
    private static final double MIN_DIFF = 0.5;
    /**
     * Each group must hold at least this many mood days before any mean is compared.
     */
    private static final int MIN_N = 3;

    public static final class Card {
        public final String emoji;
        public final int color;
        public final String title;
        public final String detail;
        /**
         * The tip is null when a card has no suggestion; oneLine then appends nothing after the
         * title.
         */
        public final String tip; // 可空
        public Card(String e, int c, String t, String d, String tip) {
            emoji = e; color = c; title = t; detail = d; this.tip = tip;
        }
    }

    private Insight() {}

    /** 攒攒此刻的几条发现。拎不出真拉开的差距就返回空列表。 */
    public static List<Card> all(Context c) {
        // Cards are added in the order they are tried, so the first card here is what oneLine
        // shows.
        List<Card> out = new ArrayList<>();
        Map<String, Integer> mood = userMoodMap(c);
        // With no check-ins there is nothing to join against, so every card is skipped.
        if (mood.isEmpty()) return out;
        // Each card is built in its own try, so a failing data source drops only that card and the
        // rest still appear.
        try { Card k = compareGroups("🍅", Pal.c(0xFFFF8FA3),
                mood, focusMap(c), "你专注过的日子，心情明显更好",
                "专注过的 %d 天 vs 没专注的 %d 天", "要不要把今天也算上？摸摸它就能开一段专注");
            if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Card k = compareBySteps(c, mood); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Card k = weekdayPattern(mood); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Card k = trend(c, mood); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Card k = bondMood(c); if (k != null) out.add(k); } catch (Exception ignored) {}
        // Only days where the first history value is positive enter the map, carrying the second
        // value; a day whose second value is 0 still falls into the "no" group in compareGroups.
        try { Map<String, Integer> wm = new java.util.HashMap<>();
            for (Map.Entry<String, int[]> w : Water.history(c).entrySet()) {
                int[] wd = w.getValue();
                if (wd != null && wd[0] > 0) wm.put(w.getKey(), wd[1]);
            }
            Card k = compareGroups("💧", Pal.c(0xFF4BB3FD),
                    mood, wm, "水喝够的那几天，你的心情明显更好",
                    "喝够了的 %d 天 vs 没喝够的 %d 天", "喝水和心情谁的因果不好说，但先把今天这几杯喝了吧");
            if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Map<String, Integer> dd = new java.util.HashMap<>();
            // Non-empty diary entries mark their day with 1; several entries on one day still
            // count as one day.
            for (Diary.E e : Diary.list(c)) if (e != null && !e.empty()) dd.put(e.day, 1);
            Card k = compareGroups("📖", Pal.c(0xFFFFA940),
                    mood, dd, "写下那篇的日子，心情比没写的日子更好",
                    "写了的 %d 天 vs 没写的 %d 天", "不一定是谁带动了谁，但把一天写下来这件事本身，就像在替自己理清楚"); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Map<String, Integer> bm = new java.util.HashMap<>();
            for (Map.Entry<String, ?> e : spMap(c, "nova_pet_breathe").entrySet()) {
                String bk = e.getKey();
                // Only keys of the form "n_" plus an eight-character suffix are read; the suffix
                // becomes the day key, and days with a zero count are left out.
                if (bk != null && bk.startsWith("n_") && bk.length() == 10) {
                    int n = intOf(c, "nova_pet_breathe", bk);
                    if (n > 0) bm.put(bk.substring(2), n);
                }
            }
            Card k = compareGroups("🌪", Pal.c(0xFF9B7BFF),
                    mood, bm, "跟着它呼吸过的日子，心情明显更好",
                    "呼吸过的 %d 天 vs 没呼吸的 %d 天", "急的时候不用做一整组，跟着圆环走一分钟也算数"); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Map<String, Integer> ol = Limit.history(c);
            Map<String, Integer> nol = new java.util.HashMap<>();
            // The map is inverted: a mood day with no limit record, or a value of zero or less, is
            // marked 1, so the "yes" group is the days that stayed under the limit.
            for (String dk : mood.keySet()) { Integer v = ol.get(dk); if (v == null || v <= 0) nol.put(dk, 1); }
            Card k = compareGroups("⏳", Pal.c(0xFFFF6B6B),
                    mood, nol, "刷超的那几天，心情明显更差",
                    "没超的 %d 天 vs 超了线的 %d 天", "不一定是谁带动了谁，但给自己划的那条线，确实划得值"); if (k != null) out.add(k); } catch (Exception ignored) {}

        try { Map<String, Integer> hi = new java.util.HashMap<>(); Map<String, Integer> lo = new java.util.HashMap<>();
            for (Map.Entry<String, Integer> s : Score.allMap(c).entrySet()) {
                if (s.getValue() == null) continue;
                // Scores of 8 and up count as high and 4 and down as low; 5 to 7 join neither
                // group.
                if (s.getValue() >= 8) hi.put(s.getKey(), 1);
                else if (s.getValue() <= 4) lo.put(s.getKey(), 1);
            }
            Card k = hiLoDiff("🌟", Pal.c(0xFF5AC8A8), mood, hi, lo,
                    "给自己打高分的日子，当时记得也是好的",
                    "高分的 %d 天 vs 低分的 %d 天",
                    "你的自评和当时的打卡差不太多——这种时候，分是可信的"); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Card mk = scoreMismatch(c, mood); if (mk != null) out.add(mk); } catch (Exception ignored) {}
        try { Map<String, Integer> sm = new java.util.HashMap<>();
            java.text.SimpleDateFormat sf = new java.text.SimpleDateFormat("yyyyMMdd",
                    java.util.Locale.CHINA);
            for (Stopwatch.R r : Stopwatch.records(c)) {
                if (r == null) continue;
                // Records are bucketed by the day their end time falls on in the device's default
                // time zone, counting records per day.
                String dk = sf.format(new java.util.Date(r.end));
                Integer n = sm.get(dk);
                sm.put(dk, n == null ? 1 : n + 1);
            }
            Card k = compareGroups("⏱️", Pal.c(0xFF7C9CFF),
                    mood, sm, "掐过表的那些天，回头想得起自己做了什么",
                    "掐过表的 %d 天 vs 没掐的 %d 天",
                    "把时间记下来的日子，心里也更踏实"); if (k != null) out.add(k); } catch (Exception ignored) {}
        try { Card wt = weightTrend(c); if (wt != null) out.add(wt); } catch (Exception ignored) {}
        try { Card kc = compareGroups("💑", Pal.c(0xFFFF8FA3),
                mood, Keep.dayMap(c), "跟人说过话的那些天，心情明显更好",
                "联络过的 %d 天 vs 没联络的 %d 天",
                "不一定非得是长聊——一句「在吗」也算。要不要今天发一条？"); if (kc != null) out.add(kc); } catch (Exception ignored) {}
        try { Card md = compareGroups("💊", Pal.c(0xFF5AC8A8),
                mood, Meds.dayMap(c), "药记上了的那些日子，整个人也松快点",
                "记过药的 %d 天 vs 没记的 %d 天",
                "噜噜不知道那是什么药，它只知道你记齐的那些天不太一样"); if (md != null) out.add(md); } catch (Exception ignored) {}
        return out;
    }

    /** 体重七天平线和 30 天前比，拎到卡片上。 */
    private static Card weightTrend(Context c) {
        // Fewer than 14 weight entries is treated as too little history for a month-on-month
        // comparison.
        if (Weight.count(c) < 14) return null;
        int l = Weight.line7(c), l30 = Weight.line7Before(c, 30);
        // Either average coming back as -1 means no usable line for that window, so no card.
        if (l == -1 || l30 == -1) return null;
        int d = l - l30;
        // A change of less than 5 in the units line7 returns is treated as no change.
        if (Math.abs(d) < 5) return null; // 半公斤内算没动
        boolean down = d < 0;
        return new Card("⚖️", Pal.c(down ? 0xFF5AC8A8 : 0xFFFF8FA3),
                down ? "这一个月往下走了 " + Weight.fmtKg(-d) + " 公斤" : "这一个月往回走了 " + Weight.fmtKg(d) + " 公斤",
                "七天平线 " + Weight.fmtKg(l30) + " → " + Weight.fmtKg(l) + " 公斤",
                "一个月在半公斤以内都算「没动」。过了这条线，才是真的在变——接着做就是了");
    }

    private static Map<String, ?> spMap(Context c, String n) {
        return c.getSharedPreferences(n, Context.MODE_PRIVATE).getAll();
    }

    /**
     * If the stored value is not an int, getInt throws and this returns 0, which callers treat as
     * "not done".
     */
    private static int intOf(Context c, String n, String k) {
        try { return c.getSharedPreferences(n, Context.MODE_PRIVATE).getInt(k, 0); } catch (Exception e) { return 0; }
    }

    /** 一句话版本，没有卡片时返回 null */
    public static String oneLine(Context c) {
        List<Card> all = all(c);
        if (all.isEmpty()) return null;
        // Only the first card from all is used; the title and tip are joined with "。", and a null
        // tip leaves the title alone.
        return all.get(0).title + "。" + (all.get(0).tip == null ? "" : all.get(0).tip);
    }

    /** 「有该事 vs 无该事」两组的均心情，差 ≥MIN_DIFF 才出卡片 */
    private static Card compareGroups(String emoji, int color,
                                      Map<String, Integer> mood, Map<String, Integer> thing,
                                      String titleHi, String detailFmt, String tipLow) {
        // Every mood day lands in exactly one group; days that appear only in the thing map are
        // ignored.
        List<Integer> yes = new ArrayList<>();
        List<Integer> no = new ArrayList<>();
        for (Map.Entry<String, Integer> e : mood.entrySet()) {
            Integer t = thing.get(e.getKey());
            // A thing value that is null, zero or negative puts the day in the "no" group.
            if (t != null && t > 0) yes.add(e.getValue()); else no.add(e.getValue());
        }
        return decide(emoji, color, yes, no, titleHi, detailFmt, tipLow);
    }

    private static Card decide(String emoji, int color,
                               List<Integer> yes, List<Integer> no,
                               String titleHi, String detailFmt, String tipLow) {
        // Both groups need at least MIN_N days, or the averages are too thin to compare.
        if (yes.size() < MIN_N || no.size() < MIN_N) return null;
        double a = avg(yes), b = avg(no);
        double diff = b - a; // 正数=没做这事的日子心情更差
        // Example: yes levels 1,1,2 average 1.33, no levels 2,3,2 average 2.33, so diff is 1.0 and
        // the detail ends with "心情差 1.0 档".
        if (diff < MIN_DIFF) return null; // 差距不大或反向，不下结论
        String detail = String.format(Locale.CHINA, detailFmt, yes.size(), no.size())
                + "，心情差 " + String.format(Locale.CHINA, "%.1f", Math.abs(diff)) + " 档";
        // diff>0：有该事的日子心情更好，才附上建议
        // 反向时不出卡片
        return new Card(emoji, color, titleHi, detail, diff > 0 ? tipLow : null);
    }

    // ---- 各维度的「有该事」数据拼装 ----

    /** 走路步数中位数切高低组，看「动得多 vs 动得少」两组的心情差 */
    private static Card compareBySteps(Context c, Map<String, Integer> mood) {
        List<PetLog.Day> hist;
        try { hist = new PetLog(c).history(); } catch (Exception e) { return null; }
        if (hist == null || hist.isEmpty()) return null;
        // The median is taken only over days with a positive step count, so days with no steps
        // recorded do not drag it down.
        List<Integer> stepsAll = new ArrayList<>();
        for (PetLog.Day d : hist) if (d != null && d.steps > 0) stepsAll.add(d.steps);
        if (stepsAll.size() < 6) return null;
        int med = median(stepsAll);
        if (med <= 0) return null;
        java.util.Map<String, Integer> thing = new java.util.HashMap<>();
        for (PetLog.Day d : hist) {
            if (d == null || d.steps <= 0) continue;
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA);
            // The key is built from the day's own year, month and day fields, zero-padded to match
            // the mood map's eight-digit format.
            String k = String.format(java.util.Locale.CHINA, "%04d%02d%02d", d.year, d.month, d.day);
            // Days at or above the median go to the "yes" group (1); days below it are stored as 0
            // and so join the "no" group with the unmatched days.
            thing.put(k, d.steps >= med ? 1 : 0);
        }
        return compareGroups("👣", Pal.c(0xFF5AC8A8),
                mood, thing, "走得多那天，你的心情也更亮",
                "步数偏多的 %d 天 vs 偏少的 %d 天",
                "要不要现在出去走一圈？它陪你数着");
    }

    /** 按星期几分组看心情均值——最好和最累的两天差够大（≥0.8 档）才说，只点不怪 */
    private static Card weekdayPattern(Map<String, Integer> mood) {
        // Fewer than 10 check-ins in total is too few to spread across seven weekdays.
        if (mood.size() < 10) return null;
        double[] sum = new double[7]; int[] cnt = new int[7];
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd",
                Locale.CHINA);
        for (Map.Entry<String, Integer> e : mood.entrySet()) {
            try {
                java.util.Date d = f.parse(e.getKey());
                if (d == null) continue;
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(d);
                // Calendar numbers Sunday as 1 and Monday as 2, so (2+5)%7 gives 0 for Monday and
                // (1+5)%7 gives 6 for Sunday, matching the wd labels below.
                int dow = (cal.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7; // 周一=0
                sum[dow] += e.getValue();
                cnt[dow]++;
            } catch (Exception ignored) {}
        }
        int low = -1, high = -1;
        // The starting values lie outside any real mean, so the first weekday counted sets both
        // extremes.
        double lo = 99, hi = -1;
        for (int i = 0; i < 7; i++) {
            // A weekday needs at least two check-ins before its mean counts.
            if (cnt[i] < 2) continue;
            double avg = sum[i] / cnt[i];
            if (avg < lo) { lo = avg; low = i; }
            if (avg > hi) { hi = avg; high = i; }
        }
        // low is the weekday with the lowest mean level, which this code reads as the best mood,
        // and high is the one with the highest mean, read as the most tired.
        if (low < 0 || high < 0 || hi - lo < 0.8 || low == high) return null;
        String[] wd = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        return new Card("📆", Pal.c(0xFF7C9CFF),
                "你" + wd[low] + "状态最好，" + wd[high] + "最容易累",
                String.format(Locale.CHINA, "%s 平均 %.1f 档，%s 平均 %.1f 档",
                        wd[low], lo, wd[high], hi),
                wd[high] + "别把事情排太满，留点空给它");
    }

    /** 近一周 vs 上一周心情均值：只点趋势不归因 */
    private static Card trend(Context c, Map<String, Integer> mood) {
        // Keys in yyyyMMdd form sort as strings in date order, so plain compareTo gives the
        // windows: recent covers today and the six days before it, and prev covers the seven days
        // before those.
        String today = keyOf(0), wk1 = keyOf(-7), wk2 = keyOf(-14);
        List<Integer> recent = new ArrayList<>(), prev = new ArrayList<>();
        for (Map.Entry<String, Integer> e : mood.entrySet()) {
            String k = e.getKey();
            if (k.compareTo(wk1) > 0 && k.compareTo(today) <= 0) recent.add(e.getValue());
            else if (k.compareTo(wk2) > 0 && k.compareTo(wk1) <= 0) prev.add(e.getValue());
        }
        if (recent.size() < MIN_N || prev.size() < MIN_N) return null;
        double a = avg(recent), b = avg(prev);
        double d = a - b;
        if (Math.abs(d) < MIN_DIFF) return null;
        // A negative difference means the recent mean level dropped, which is read as a happier
        // week.
        if (d < 0) return new Card("📈", Pal.c(0xFF5AC8A8),
                "这一周比上一周开心了些",
                String.format(Locale.CHINA, "近 %d 天均 %.1f 档，之前 %d 天均 %.1f 档",
                        recent.size(), a, prev.size(), b), "挺好的势头，继续呀");
        return new Card("📉", Pal.c(0xFF9B7BFF),
                "这一周比上一周累了些",
                String.format(Locale.CHINA, "近 %d 天均 %.1f 档，之前 %d 天均 %.1f 档",
                        recent.size(), a, prev.size(), b), "要不要跟它说说？说出来会好受一点");
    }

    /** 陪伴热度高于中位数的日子 vs 其余日子：比较它的心情，差距够大才说 */
    private static Card bondMood(Context c) {
        List<PetLog.Day> hist;
        try { hist = new PetLog(c).history(); } catch (Exception e) { return null; }
        // At least six logged pet days are needed before a median split means anything.
        if (hist == null || hist.size() < 6) return null;
        List<Integer> hot = new ArrayList<>(), cold = new ArrayList<>(), ms = new ArrayList<>();
        for (PetLog.Day d : hist) if (d != null) ms.add(d.heat());
        int med = median(ms);
        if (med <= 0) return null;
        for (PetLog.Day d : hist) {
            if (d == null) continue;
            (d.heat() > med ? hot : cold).add(d.mood);
        }
        if (hot.size() < MIN_N || cold.size() < MIN_N) return null;
        double diff = avg(hot) - avg(cold);
        // This compares the pet's own mood score, where higher is better, and needs a gap of at
        // least 8 points, not the MIN_DIFF used for the user's mood levels.
        if (diff < 8) return null;
        return new Card("🧸", Pal.c(0xFFFFB86C),
                "你陪它多的那些天，它也更精神",
                String.format(Locale.CHINA, "陪得多的 %d 天 vs 少的 %d 天，它心情高 %.0f 分",
                        hot.size(), cold.size(), Math.abs(diff)),
                "它不缺别的，就缺你多看两眼");
    }

    private static Map<String, Integer> userMoodMap(Context c) {
        Map<String, Integer> m = new HashMap<>();
        // If two check-ins share a day, the later one in the list overwrites the earlier.
        try { for (Mood.M r : Mood.all(c)) if (r != null && r.day != null) m.put(r.day, r.level); }
        catch (Exception ignored) {}
        return m;
    }

    private static Map<String, Integer> focusMap(Context c) {
        Map<String, Integer> m = new HashMap<>();
        try { for (FocusLog.Rec r : FocusLog.all(c)) if (r != null && r.day != null)
            // FocusLog writes yyyy-MM-dd; the mood days this is matched with are yyyyMMdd.
            m.merge(r.day.replace("-", ""), r.min, Integer::sum); }
        catch (Exception ignored) {}
        return m;
    }

    private static double avg(List<Integer> l) {
        if (l.isEmpty()) return 0;
        long s = 0; for (int x : l) s += x; return (double) s / l.size();
    }

    /**
     * Returns the upper middle element when the size is even: 1,2,3,4 gives 3, since index 4/2 is
     * 2.
     */
    private static int median(List<Integer> l) {
        if (l.isEmpty()) return 0;
        List<Integer> s = new ArrayList<>(l);
        java.util.Collections.sort(s);
        return s.get(s.size() / 2);
    }

    /** 给自己打高分的日子 vs 打低分的日子：低分日心情比高分日差够多才说——说明自评和当时的打卡对得上 */
    private static Card hiLoDiff(String emoji, int color, Map<String, Integer> mood,
                                 Map<String, Integer> hi, Map<String, Integer> lo,
                                 String titleGood, String detailFmt, String tip) {
        List<Integer> hv = new ArrayList<>(), lv = new ArrayList<>();
        for (String k : hi.keySet()) { Integer m = mood.get(k); if (m != null) hv.add(m); }
        for (String k : lo.keySet()) { Integer m = mood.get(k); if (m != null) lv.add(m); }
        if (hv.size() < MIN_N || lv.size() < MIN_N) return null;
        // The low-score days must have a mean mood level at least MIN_DIFF higher, meaning worse,
        // than the high-score days for the self-score to count as agreeing with the check-ins.
        double diff = avg(lv) - avg(hv);
        if (diff < MIN_DIFF) return null;
        return new Card(emoji, color, titleGood,
                String.format(Locale.CHINA, detailFmt, hv.size(), lv.size()), tip);
    }

    /** 心情打卡偏差（≥3 档）而自评却在 7 分以上的天数，满 3 天才说——纯陈述，不归因 */
    private static Card scoreMismatch(Context c, Map<String, Integer> mood) {
        int n = 0;
        for (Map.Entry<String, Integer> e : Score.allMap(c).entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            Integer t = mood.get(e.getKey());
            // A day counts when its check-in level is 3 or more and that day's self-score is 7 or
            // more; days without a check-in are skipped.
            if (t != null && t >= 3 && e.getValue() >= 7) n++;
        }
        if (n < 3) return null;
        return new Card("🤔", Pal.c(0xFF9B7BFF),
                "有 " + n + " 天当时糟透了，回头却给了高分",
                "那些天的心情打卡是「低落」或「糟透了」，可那天结束时你给的分在 7 分以上",
                "当下那个数和回头那个数都不是错的，但它们量的不是一件事");
    }

    private static String keyOf(int delta) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // A negative delta moves back that many calendar days from now in the default time zone;
        // the result is the eight-digit key used by trend.
        c.add(java.util.Calendar.DAY_OF_YEAR, delta);
        return f.format(c.getTime());
    }
}

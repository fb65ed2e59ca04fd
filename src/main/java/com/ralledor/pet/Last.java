package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
  末班车提醒。

  时刻一律"分钟"口径:整天按分钟走,跨午夜靠+1440的同余环,过零不会断裂。
*/
public class Last {

    public static final int NUDGE = 5;       // 每错过一次,提前多出的分钟数
    public static final int LEAD = 20;       // 新建时默认"提前说"分钟
    public static final int NIGHT = 20;      // 几点后才把"动身"挂嘴上

    public static final class I {
        public long id;
        public String line = "";             // 哪一班
        public String spot = "";             // 在哪上车,可空
        public int when = 1380;              // 平日末班,分钟,默认23:00
        public int mask = 0xFE;              // 按星期逐位(Calendar的星期值),默认每天
        public int weShift = 0;              // 周末较平日推迟(+)/提前(-)的分钟
        public int lead = LEAD;              // 提前播报分钟,每漏一次+NUDGE,封90
        public int miss = 0;                 // 错过次数
        public String note = "";             // 备注,可空

        public boolean on(int dow) { return (mask & (1 << dow)) != 0; }

        // 今天这班的发车时刻(分钟),没排这天返-1;周末加上weShift
        public int todayMin() {
            Calendar c = Calendar.getInstance();
            int dow = c.get(Calendar.DAY_OF_WEEK);
            if (!on(dow)) return -1;
            int v = when;
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) v += weShift;
            return norm(v);
        }

        // 距末班车还有几分钟,负数=已经走了或今天没有
        public int leftMin() {
            int t = todayMin();
            if (t < 0) return -1;
            Calendar c = Calendar.getInstance();
            int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            int d = t - now;
            if (d < -720) d += 1440;   // 早了超过半天按跨午夜算
            return d;
        }

        public boolean shouldGo() {
            int L = leftMin();
            return L >= 0 && L <= lead;
        }

        public boolean gone() { return leftMin() < 0; }

        public String daysText() {
            if (mask == 0xFE) return "每天都有";
            if (mask == 0)    return "没定哪天";
            String[] nm = {"", "周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            StringBuilder sb = new StringBuilder();
            for (int d = 1; d <= 7; d++) if (on(d)) {
                if (sb.length() > 0) sb.append("、");
                sb.append(nm[d]);
            }
            return sb.toString();
        }

        public String stateText() {
            int L = leftMin();
            if (L < 0)        return "今天这班已经走了";
            if (shouldGo())   return "再有 " + L + " 分钟就得动身";
            return Reach.hhmm(todayMin()) + "发车";
        }

        public String weText() {
            if (weShift == 0) return "周末和平日一样";
            return "周末" + (weShift > 0 ? "晚 " + weShift : "提前 " + (-weShift)) + " 分钟";
        }

        public String leadText() {
            return "提前 " + lead + " 分钟说" + (miss > 0 ? "（改过 " + miss + " 次）" : "");
        }
    }

    // ---------- 规范化:跨午夜靠同余,过零不裂 ----------
    public static int norm(int t) {
        int m = t % 1440;
        return m < 0 ? m + 1440 : m;
    }

    // ---------- 持久化:整个列表存进一个SP键 ----------
    private static final String fieldSep  = Character.toString('\u0002');
    private static final String recordSep = Character.toString('\u0003');
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("nova_pet_last", Context.MODE_PRIVATE);
    }

    private static String enc(I d) {
        return d.id + fieldSep + clean(d.line) + fieldSep + clean(d.spot) + fieldSep
                + d.when + fieldSep + d.mask + fieldSep + d.weShift + fieldSep
                + d.lead + fieldSep + d.miss + fieldSep + clean(d.note);
    }

    public static List<I> all(Context ctx) {
        List<I> out = new ArrayList<>();
        if (ctx == null) return out;
        String raw = sp(ctx).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String rec : raw.split(recordSep)) {
            String[] p = rec.split(fieldSep, -1);
            if (p.length < 9) continue;
            I d = new I();
            d.id = parseLong(p[0], 0);
            d.line = p[1]; d.spot = p[2];
            d.when = parseInt(p[3], 1380); d.mask = parseInt(p[4], 0xFE);
            d.weShift = parseInt(p[5], 0);
            d.lead = parseInt(p[6], LEAD);
            d.miss = parseInt(p[7], 0);
            d.note = p[8];
            if (!d.line.isEmpty()) out.add(d);
        }
        return out;
    }

    /** 按"今日剩余分钟"升序,已走的(或今天没有的)沉底;沉底的按发车时刻排。 */
    public static List<I> list(Context ctx) {
        List<I> out = all(ctx);
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                int la = a.leftMin(), lb = b.leftMin();
                boolean ga = (la < 0), gb = (lb < 0);
                if (ga != gb) return ga ? 1 : -1;
                if (ga) return a.when - b.when;
                return la - lb;
            }
        });
        return out;
    }

    private static void save(Context ctx, List<I> list) {
        StringBuilder sb = new StringBuilder();
        for (I d : list) {
            if (sb.length() > 0) sb.append(recordSep);
            sb.append(enc(d));
        }
        sp(ctx).edit().putString("list", sb.toString()).apply();
    }

    // ---------- 新增 ----------
    public static synchronized I add(Context ctx, String line, String spot,
                                     int when, int mask, int weShift, int lead, String note) {
        List<I> list = all(ctx);
        I d = new I();
        d.id = newId(); d.line = clean(line); d.spot = clean(spot);
        d.when = norm(when); d.mask = mask; d.weShift = weShift;
        d.lead = lead > 0 ? lead : LEAD;
        d.note = clean(note);
        list.add(d);
        save(ctx, list);
        try { Bus.notify(ctx, "last_add"); } catch (Exception ignore) {}
        return d;
    }

    /** 学习:没赶上(caught为false)就多提前NUDGE分钟,封顶90分钟,并记一次错过;赶上了不变。 */
    public static synchronized void learn(Context ctx, long id, boolean caught) {
        List<I> list = all(ctx);
        for (I d : list) {
            if (d.id != id) continue;
            if (!caught) {
                d.lead += NUDGE;
                if (d.lead > 90) d.lead = 90;
                d.miss += 1;
            }
            break;
        }
        save(ctx, list);
        try { Bus.notify(ctx, "last_caught"); } catch (Exception ignore) {}
    }

    public static synchronized void setWhen(Context ctx, long id, int when) {
        List<I> list = all(ctx);
        for (I d : list) {
            if (d.id != id) continue;
            d.when = norm(when);
            break;
        }
        save(ctx, list);
    }

    public static synchronized void setBasic(Context ctx, long id, int mask, int weShift, int lead) {
        List<I> list = all(ctx);
        for (I d : list) {
            if (d.id != id) continue;
            d.mask = mask; d.weShift = weShift; d.lead = lead;
            break;
        }
        save(ctx, list);
    }

    public static synchronized void setNote(Context ctx, long id, String note) {
        List<I> list = all(ctx);
        for (I d : list) {
            if (d.id != id) continue;
            d.note = clean(note);
            break;
        }
        save(ctx, list);
    }

    public static synchronized void remove(Context ctx, long id) {
        List<I> list = all(ctx);
        List<I> keep = new ArrayList<>();
        for (I d : list) if (d.id != id) keep.add(d);
        save(ctx, keep);
    }

    public static I get(Context ctx, long id) {
        for (I d : all(ctx)) if (d.id == id) return d;
        return null;
    }

    // ---------- 找:按线路/上车点/备注搜 ----------
    public static List<I> find(Context ctx, String key) {
        List<I> out = new ArrayList<>();
        if (key == null || key.isEmpty()) return out;
        String k = key.toLowerCase();
        for (I d : all(ctx)) {
            if (contains(d.line, k) || contains(d.spot, k) || contains(d.note, k)) out.add(d);
        }
        return out;
    }

    // ---------- 当日防抖:每班每天只说一次 ----------
    public static boolean toldToday(Context ctx, I d) {
        return sp(ctx).getString("t" + d.id, "").equals(today());
    }

    public static void markTold(Context ctx, I d) {
        sp(ctx).edit().putString("t" + d.id, today()).apply();
    }

    // ---------- 夜窗 ----------
    public static boolean night() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= NIGHT;
    }

    /** 夜里、该动身且今天还没说过的班次中剩余分钟最少的那班;这里不标记已说。 */
    public static I dueSay(Context ctx) {
        if (!night()) return null;
        I best = null;
        for (I d : list(ctx)) {
            if (!d.shouldGo() || toldToday(ctx, d)) continue;
            if (best == null || d.leftMin() < best.leftMin()) best = d;
        }
        return best;
    }

    /** 提醒正文:线路(上车点)末班 时刻,再有 N 分钟。 */
    public static String alertText(I d) {
        if (d == null) return null;
        int L = d.leftMin();
        StringBuilder t = new StringBuilder();
        t.append(d.line);
        if (!d.spot.isEmpty()) t.append("（").append(d.spot).append("）");
        t.append("末班 ").append(Reach.hhmm(d.todayMin())).append("，");
        if (L <= 0) t.append("现在就得走");
        else        t.append("再有 ").append(L).append(" 分钟");
        t.append("。");
        return t.toString();
    }

    /** 夜里有该动身的班次时给一句提示。 */
    public static String phrase(Context ctx) {
        List<I> l = all(ctx);
        if (l.isEmpty() || !night()) return null;
        for (I d : l) if (d.shouldGo()) return "有一趟末班车该动身了";
        return null;
    }

    public static String stats(Context ctx) {
        List<I> l = all(ctx);
        if (l.isEmpty()) return null;
        StringBuilder s = new StringBuilder(l.size() + " 趟末班车记着");
        int miss = 0; for (I d : l) miss += d.miss;
        if (miss > 0) s.append("　错过过 ").append(miss).append(" 次");
        return s.toString();
    }

    // ================= 内部 =================
    private static long lastId = 0;
    private static synchronized long newId() {
        long v = System.currentTimeMillis();
        // 保证id单调递增
        try { Thread.sleep(1); } catch (Exception ign) {}
        if (v <= lastId) v = lastId + 1;
        lastId = v;
        return v;
    }
    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(fieldSep, " ").replace(recordSep, " ").trim();
    }
    private static long parseLong(String s, long d) {
        try { return Long.parseLong(s); } catch (Exception e) { return d; }
    }
    private static int parseInt(String s, int d) {
        try { return Integer.parseInt(s); } catch (Exception e) { return d; }
    }
    private static boolean contains(String v, String k) { return v != null && !v.isEmpty() && v.toLowerCase().contains(k); }
    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

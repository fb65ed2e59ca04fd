package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 收在哪儿了：一样东西只记一个地方，挪了地方旧的那条退到「以前放在那儿」。
 *
 * 只存在本机（SharedPreferences，文件名 nova_pet_stash，键 list）。
 * 一条记录 = 一样东西放在一个地方；记录之间用 RS（字符 3）隔开，段之间用 FS（字符 2）隔开，
 * 段的顺序是 id、什么东西、放在哪儿、什么时候用、备注、收进去那天、state、找到过几回。
 *
 * 挪地方不改旧记录的地方，而是新添一条，旧的 state 改成 1 留着，好查「以前放在哪儿」。
 */
public final class Stash {

    private static final String NAME = "nova_pet_stash";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从各段文字里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    // 「什么时候用」没写的东西都归到这一组
    private static final String NO_WHEN = "没说什么时候用";

    /** 一样东西放在一个地方。 */
    public static final class P {
        public long id;            // 唯一（创建时刻，毫秒）；越大越新
        public String what = "";   // 什么东西；挪地方时靠它（不分大小写）认出是同一样
        public String where = "";  // 放在哪儿
        public String when = "";   // 什么时候用（随手写，比如「过年」「天冷」）；空 = 没说，分组时归 NO_WHEN
        public String note = "";   // 备注（可空）
        /** 收进去那天 0 点。 */
        public long at;
        /** 0 = 现在就在这儿；1 = 挪走了，这是旧地方。 */
        public int state;
        /** 找到过几回。 */
        public int hit;            // 挪了地方时带到新的那条上

        public String whatVal() { return (what == null || what.isEmpty()) ? "没写是什么" : what; }

        public String whereVal() { return (where == null || where.isEmpty()) ? "没写放在哪儿" : where; }

        /** 什么时候用；没写时是 NO_WHEN，也就是分组的名字 */
        public String whenVal() { return (when == null || when.isEmpty()) ? NO_WHEN : when; }

        /** 收了多久的说法：一个月按 30 天、一年按 365 天算，都往下取整 */
        public String agoText() {
            int d = Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(at));
            if (d == 0) return "今天收的";
            if (d < 30) return d + " 天前收的";
            if (d < 365) return (d / 30) + " 个月前收的";
            return (d / 365) + " 年多以前收的";
        }
    }

    private Stash() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<P> list) {
        StringBuilder sb = new StringBuilder();
        for (P p : list) {
            if (sb.length() > 0) sb.append(RS);
            // Field order must match all(): id, what, where, when, note, at, state, hit.
            sb.append(p.id).append(FS).append(clean(p.what)).append(FS).append(clean(p.where)).append(FS)
              .append(clean(p.when)).append(FS).append(clean(p.note)).append(FS).append(p.at).append(FS)
              .append(p.state).append(FS).append(p.hit);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部记录，旧地方也在内，按记下的先后。 */
    public static List<P> all(Context c) {
        List<P> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // The -1 limit keeps empty text fields; a record needs all 8 fields or it is skipped.
            String[] f = part.split(FS, -1);
            if (f.length < 8) continue;
            P p = new P();
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.what = f[1];
            p.where = f[2];
            p.when = f[3];
            p.note = f[4];
            p.at = parseLong(f[5], 0);
            // Any state other than 0 counts as an old place.
            p.state = parseInt(f[6], 0);
            p.hit = parseInt(f[7], 0);
            out.add(p);
        }
        return out;
    }

    /** 现在的地方：找得多的在前，同样多的新收的在前。 */
    public static List<P> live(Context c) {
        List<P> out = new ArrayList<>();
        for (P p : all(c)) if (p.state == 0) out.add(p);
        Collections.sort(out, (a, b) -> a.hit != b.hit ? Integer.compare(b.hit, a.hit) : Long.compare(b.id, a.id));
        return out;
    }

    /** 挪走之前的旧地方，新的在前。 */
    public static List<P> moved(Context c) {
        List<P> out = new ArrayList<>();
        for (P p : all(c)) if (p.state != 0) out.add(p);
        Collections.sort(out, (a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /** 按「什么时候用」分组，组内顺序同 live。 */
    public static LinkedHashMap<String, List<P>> groups(Context c) {
        LinkedHashMap<String, List<P>> out = new LinkedHashMap<>();
        // Groups come in the order their first thing appears in live(), so the group holding
        // the most-found thing is first.
        for (P p : live(c)) {
            List<P> l = out.get(p.whenVal());
            if (l == null) out.put(p.whenVal(), l = new ArrayList<>());
            l.add(p);
        }
        return out;
    }

    /** 在现在的地方里找：东西、地方、什么时候用、备注。key 为空时给空列表；不分大小写。 */
    public static List<P> find(Context c, String key) {
        List<P> out = new ArrayList<>();
        String k = key == null ? "" : key.trim().toLowerCase();
        if (k.isEmpty()) return out;
        for (P p : live(c)) {
            // Joined with FS, which no field holds, so a key cannot match across two fields.
            if ((p.what + FS + p.where + FS + p.when + FS + p.note).toLowerCase().contains(k)) out.add(p);
        }
        return out;
    }

    /** 收一样。同名的东西已经在别处时，那条退成旧地方，这条上位。 */
    public static synchronized P put(Context c, String what, String where, String when, String note) {
        P p = new P();
        p.id = newId();
        p.what = clean(what);
        p.where = clean(where);
        p.when = clean(when);
        p.note = clean(note);
        p.at = todayStart();
        boolean moved = false;
        List<P> all = all(c);
        // Only current places are retired; old places of the same thing stay as they are.
        for (P o : all) {
            if (o.state == 0 && o.what.equalsIgnoreCase(p.what)) {
                o.state = 1;
                // The thing is the same, so how often it was found carries over.
                p.hit = Math.max(p.hit, o.hit);
                moved = true;
            }
        }
        all.add(p);
        save(c, all);
        try { Bus.good(c, moved ? "stash_move" : "stash_add", 1); } catch (Exception ignored) {}
        Trace.add(c, "📦", (moved ? "挪了地方：" : "收起来了：") + p.whatVal() + " → " + p.whereVal());
        return p;
    }

    /** 就地改地方、什么时候用、备注（东西和收的日子不动）；要挪地方留旧记录请用 put。 */
    public static synchronized void edit(Context c, long id, String where, String when, String note) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            p.where = clean(where);
            p.when = clean(when);
            p.note = clean(note);
        }
        save(c, all);
    }

    /** 找着了：记一回。 */
    public static synchronized void found(Context c, long id) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            p.hit++;
            save(c, all);
            try { Bus.good(c, "stash_find", 1); } catch (Exception ignored) {}
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<P> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 一句话，不会是 null。 */
    public static String phrase(Context c) {
        List<P> l = live(c);
        if (l.isEmpty()) return "还没收进来什么。换季收起来的、一年才用一次的，记一句放哪儿，找的时候问我。";
        // live() puts the most-found first, so a top hit of 0 means nothing was ever found and
        // the top one is simply the newest.
        P p = l.get(0);
        return "收着 " + l.size() + " 样东西。" + (p.hit > 0 ? "最常找的是" : "最近收的是")
                + "「" + p.whatVal() + "」，在" + p.whereVal() + "。";
    }

    // ---- 内部 ----

    /** 今天 0 点（本地时间） */
    private static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** 本地日历上的第几天；两天相减就是隔了几个整天 */
    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // The zone and DST offsets keep local midnights on whole day numbers.
        return (int) ((ms + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86_400_000L);
    }

    // 同毫秒多次创建时保证 id 唯一（单调递增，只在本进程内）
    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    // ============== 小工具 ==============
    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FS, " ").replace(RS, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}

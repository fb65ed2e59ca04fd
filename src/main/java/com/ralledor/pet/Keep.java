package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 别忘了联络：每个人隔几天该说上一句话，替你数着多久没联络了。
 *
 * 只存在本机（SharedPreferences，文件名 nova_pet_keep）。
 * 全部人存成一个字符串（键 list）：人与人之间用 RS（字符 3）隔开，一个人的各段用 FS（字符 2）隔开，
 * 段的顺序是 id、名字、备注、几天一次、上次联络那天、再上一次那天、停没停（1/0）。
 * 同一个文件里还有按天的计数：键 c_yyyyMMdd = 那天点了几回「联络过了」，给 dayMap 用。
 *
 * 日子全按本地的整天算，记下的都是当天 0 点。
 */
public final class Keep {

    private static final String NAME = "nova_pet_keep";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从名字和备注里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 一个要常联络的人。 */
    public static final class P {
        public long id;            // 唯一（创建时刻，毫秒）
        public String name = "";   // 名字或称呼；空的显示时用 nameText() 兜底
        public String note = "";   // 备注（可空），比如「周末打电话」
        /** 多少天联络一次。 */
        public int every = 14;
        public long last;          // 上次联络那天 0 点；刚记下的人算今天联络过
        /** 上一次联络的日子，记错了人时退回去用。 */
        public long prev;          // 0 = 没有可退的（没点过，或刚退过一次）
        public boolean off;        // true = 先停一阵：不算到日子，也不催

        /** 名字（为空时给个兜底） */
        public String nameText() {
            return (name == null || name.isEmpty()) ? "没写名字" : name;
        }
    }

    private Keep() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<P> list) {
        StringBuilder sb = new StringBuilder();
        for (P p : list) {
            if (sb.length() > 0) sb.append(RS);
            // Field order must match all(): id, name, note, every, last, prev, off.
            sb.append(p.id).append(FS).append(clean(p.name)).append(FS).append(clean(p.note)).append(FS)
              .append(p.every).append(FS).append(p.last).append(FS).append(p.prev).append(FS)
              .append(p.off ? 1 : 0);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部的人，按记下的先后；没有时是空列表。坏掉的记录跳过。 */
    public static List<P> all(Context c) {
        List<P> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // The -1 limit keeps an empty trailing field; a record needs all 7 fields.
            String[] f = part.split(FS, -1);
            if (f.length < 7) continue;
            P p = new P();
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.name = f[1];
            p.note = f[2];
            p.every = parseInt(f[3], 14);
            p.last = parseLong(f[4], 0);
            p.prev = parseLong(f[5], 0);
            p.off = "1".equals(f[6]);
            out.add(p);
        }
        return out;
    }

    /** 到了日子还没联络的人，拖得最久的在最前。 */
    public static List<P> overdueList(Context c) {
        List<P> out = new ArrayList<>();
        for (P p : all(c)) if (overdue(p)) out.add(p);
        // Sorts by days past the person's own interval, not by raw days since; ties keep the
        // stored order.
        Collections.sort(out, (a, b) -> Integer.compare(daysSince(b) - b.every, daysSince(a) - a.every));
        return out;
    }

    /** 离上次联络几天；记下那天算联络过。 */
    public static int daysSince(P p) {
        // Whole local days, so contact today gives 0; a last day in the future also gives 0.
        return Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(p.last));
    }

    /** 到日子了没：停着的永远不算；正好满 every 天那天就算到了。 */
    public static boolean overdue(P p) {
        return !p.off && daysSince(p) >= p.every;
    }

    /** 记一个人，从今天起数。every<=0 时按 14 天；同名不查重。 */
    public static synchronized P add(Context c, String name, int every, String note) {
        P p = new P();
        p.id = newId();
        p.name = clean(name);
        p.note = clean(note);
        p.every = every > 0 ? every : 14;
        // A new person counts as contacted today, so the first reminder comes every days later.
        p.last = todayStart();
        List<P> all = all(c);
        all.add(p);
        save(c, all);
        return p;
    }

    /** 联络过了：从今天起重新数。 */
    public static synchronized void touch(Context c, P who) {
        List<P> all = all(c);
        for (P p : all) if (p.id == who.id) {
            // Only one step is kept for undo: the old last becomes prev.
            p.prev = p.last;
            p.last = todayStart();
            save(c, all);
            // Per-day count for dayMap; the key is c_ plus yyyyMMdd (Ui.dayKey).
            String k = "c_" + Ui.dayKey();
            sp(c).edit().putInt(k, sp(c).getInt(k, 0) + 1).apply();
            try { Bus.good(c, "keep_touch", 1); } catch (Exception ignored) {}
            Trace.add(c, "💑", "联络了 " + p.nameText());
            return;
        }
    }

    /** 记错了人：把那一次退回去。prev 为 0（没得退）时什么也不做。 */
    public static synchronized void undo(Context c, long id) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id && p.prev > 0) {
            // Today's count is taken back only when the undone contact was today's; it never
            // goes below 0.
            if (p.last == todayStart()) {
                String k = "c_" + Ui.dayKey();
                sp(c).edit().putInt(k, Math.max(0, sp(c).getInt(k, 0) - 1)).apply();
            }
            p.last = p.prev;
            p.prev = 0;
            save(c, all);
            return;
        }
    }

    /** 改几天一次、备注、停没停。every<=0 时天数不动；备注照给的整个换掉。 */
    public static synchronized void edit(Context c, long id, int every, String note, boolean off) {
        List<P> all = all(c);
        for (P p : all) if (p.id == id) {
            if (every > 0) p.every = every;
            p.note = clean(note);
            p.off = off;
        }
        save(c, all);
    }

    public static synchronized void remove(Context c, long id) {
        List<P> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** yyyyMMdd → 那天联络过几次。 */
    public static Map<String, Integer> dayMap(Context c) {
        Map<String, Integer> out = new HashMap<>();
        for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
            // Days whose count was undone back to 0 are left out, as if never contacted.
            if (e.getKey().startsWith("c_") && e.getValue() instanceof Integer && (Integer) e.getValue() > 0)
                out.put(e.getKey().substring(2), (Integer) e.getValue());
        }
        return out;
    }

    /** 一句话：记着几个人、谁该联络了；一个人都没记时为 null。 */
    public static String phrase(Context c) {
        List<P> all = all(c);
        if (all.isEmpty()) return null;
        List<P> od = overdueList(c);
        if (od.isEmpty()) return "记着 " + all.size() + " 个人，都还在日子里，没有掉队的。";
        P p = od.get(0);
        return "记着 " + all.size() + " 个人，" + od.size() + " 个到日子了。最久的是" + p.nameText()
                + "，" + daysSince(p) + " 天没联络了——发一句「在吗」也算。";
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

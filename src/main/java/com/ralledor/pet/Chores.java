package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 家里这些事：换床单、洗滤网这种隔几天一回的家务，欠了几天、还有几天。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_chores，键 list）。
 * 字段之间用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；一条记录的字段顺序：
 *   id、名字、几天一回、上次做的那天、再上一次、停没停（1/0）
 * 从上次做完那天往后数，不看日历上的礼拜几；日子全按本地的"天"算。
 */
public final class Chores {

    private static final String NAME = "nova_pet_chores";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从名字里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    public static final class C {
        public long id;       // 唯一（创建时刻，毫秒）
        public String name = "";   // 什么事；空的显示成"没写是什么事"
        /** 几天一回。 */
        public int every = 7;
        /** 上次做的那天 0 点；<= 0 是还没做过。 */
        public long lastAt;
        /** 再上一次，记错了时挪回去用。 */
        public long prevAt;    // 0 = 没有；挪回一次后也清成 0
        public boolean off;    // 先停一阵：停着的排在最后，不算到日子，也不催

        public String nameText() { return (name == null || name.isEmpty()) ? "没写是什么事" : name; }
    }

    private Chores() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void save(Context c, List<C> list) {
        StringBuilder sb = new StringBuilder();
        for (C k : list) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(k.id).append(FS).append(clean(k.name)).append(FS).append(k.every).append(FS)
              .append(k.lastAt).append(FS).append(k.prevAt).append(FS).append(k.off ? 1 : 0);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部，欠得最多的在前，停了的垫底。 */
    public static List<C> list(Context c) {
        List<C> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // All six fields are needed; a record without a readable id is dropped.
            if (f.length < 6) continue;
            C k = new C();
            try { k.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            k.name = f[1];
            // An unreadable period falls back to 7 days, the same default as add().
            k.every = parseInt(f[2], 7);
            k.lastAt = parseLong(f[3], 0);
            k.prevAt = parseLong(f[4], 0);
            k.off = "1".equals(f[5]);
            out.add(k);
        }
        // Paused ones sink to the bottom whatever their balance; the rest go by balance, largest
        // (most overdue) first.
        Collections.sort(out, (a, b) -> a.off != b.off ? (a.off ? 1 : -1) : Integer.compare(balance(b), balance(a)));
        return out;
    }

    /** 到了日子的（没停的、balance >= 0），欠得最多的在前。 */
    public static List<C> dueList(Context c) {
        List<C> out = new ArrayList<>();
        for (C k : list(c)) if (!k.off && balance(k) >= 0) out.add(k);
        return out;
    }

    /** 最该做的那件；没有到日子的为 null。 */
    public static C worst(Context c) {
        List<C> l = dueList(c);
        return l.isEmpty() ? null : l.get(0);
    }

    /** 离上次几天减去周期：0 今天到日子，>0 欠了几天，<0 还有几天。没做过的算今天到日子。 */
    public static int balance(C k) {
        if (k.lastAt <= 0) return 0;
        // Whole local days since lastAt, never negative, so a lastAt in the future reads as done
        // today. With every = 7 and lastAt 9 days ago the balance is 2.
        return Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(k.lastAt)) - k.every;
    }

    /** 周期的说法；1 天及以下都说"每天一回"，7、14、30 有专门的叫法。 */
    public static String everyText(int every) {
        if (every <= 1) return "每天一回";
        if (every == 7) return "每周一回";
        if (every == 14) return "两周一回";
        if (every == 30) return "每月一回";
        return every + " 天一回";
    }

    /** lastAt 是上次做的那天（0 = 还没做过）。 */
    public static synchronized C add(Context c, String name, int every, long lastAt) {
        C k = new C();
        k.id = newId();
        k.name = clean(name);
        // A period of 0 or less becomes 7 days. lastAt is stored as given; the page passes
        // today's or a week-ago midnight, or 0.
        k.every = every > 0 ? every : 7;
        k.lastAt = lastAt;
        List<C> all = list(c);
        all.add(k);
        save(c, all);
        return k;
    }

    /** 做完了：从今天起重新数。 */
    public static synchronized void done(Context c, C which) {
        List<C> all = list(c);
        for (C k : all) if (k.id == which.id) {
            // The old date moves to prevAt so one mistaken tap can be undone. A paused chore is
            // marked done the same way.
            k.prevAt = k.lastAt;
            k.lastAt = todayStart();
            save(c, all);
            try { Bus.good(c, "chore_done", 1); } catch (Exception ignored) {}
            Trace.add(c, "🧹", "做完了：" + k.nameText());
            return;
        }
    }

    /** 记错了：挪回上一次。 */
    public static synchronized void undo(Context c, long id) {
        List<C> all = list(c);
        for (C k : all) if (k.id == id) {
            // Only one step is kept. A second undo finds prevAt = 0 and leaves the chore as never
            // done.
            k.lastAt = k.prevAt;
            k.prevAt = 0;
        }
        save(c, all);
    }

    /** 改周期和停/走；every <= 0 时周期不动。 */
    public static synchronized void edit(Context c, long id, int every, boolean off) {
        List<C> all = list(c);
        for (C k : all) if (k.id == id) {
            if (every > 0) k.every = every;
            k.off = off;
        }
        save(c, all);
    }

    public static synchronized void remove(Context c, long id) {
        List<C> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 一句话；一件都没记时为 null。 */
    public static String phrase(Context c) {
        List<C> all = list(c);
        if (all.isEmpty()) return null;
        // The "记着 N 件" count includes paused chores; only the due count leaves them out.
        List<C> due = dueList(c);
        if (due.isEmpty()) return "家里记着 " + all.size() + " 件事，都还没到日子";
        C w = due.get(0);
        int b = balance(w);
        return "家里记着 " + all.size() + " 件事，" + due.size() + " 件到日子了，最该做的是「" + w.nameText() + "」"
                + (w.lastAt <= 0 ? "（还没做过）" : b > 0 ? "（欠了 " + b + " 天）" : "（今天到日子）");
    }

    // ---- 内部 ----

    private static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // Shifting by the zone and DST offset at that moment makes the division cut days at
        // local midnight rather than UTC midnight.
        return (int) ((ms + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86_400_000L);
    }

    // 同毫秒多次创建时保证 id 唯一（单调递增）
    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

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

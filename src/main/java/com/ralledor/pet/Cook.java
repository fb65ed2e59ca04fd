package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 这道菜上次：同一道菜一次记一趟——怎么做的、下次想改什么。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_cook，键 list）。
 * 一条记录是做过的一趟，字段用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；字段顺序：
 *   id、菜名、那天 0 点、怎么做的、下次想改的
 * 不单独存"菜"：菜名相同（不分大小写）的几趟就算同一道菜，times 读的时候现数。
 */
public final class Cook {

    private static final String NAME = "nova_pet_cook";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从菜名和两句话里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 做一趟菜的记录；dishes() 里每道菜给的是最近那一趟，times 是一共做过几趟。 */
    public static final class C {
        public long id;       // 唯一（创建时刻，毫秒）；也用来排先后
        public String name = "";   // 菜名；空的显示成"没写菜名"
        /** 那天 0 点。 */
        public long at;
        /** 这趟怎么做的。 */
        public String how = "";    // 空 = 没写
        /** 下次想改的。 */
        public String twist = "";  // 空 = 没写，dueSay 不会挑它
        public int times = 1;  // 不存；只在 dishes() 里数过，别处读出来的都是 1

        public String nameVal() { return (name == null || name.isEmpty()) ? "没写菜名" : name; }

        /** 离那天几天（按本地日子算，今天 = 0）；不会是负数。 */
        public int days() { return Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(at)); }

        public String agoText() {
            int d = days();
            // Months are fixed 30-day blocks and years 365 days, e.g. 45 gives "1 个月前做的".
            if (d == 0) return "今天做的";
            if (d == 1) return "昨天做的";
            if (d < 30) return d + " 天前做的";
            if (d < 365) return (d / 30) + " 个月前做的";
            return (d / 365) + " 年多以前做的";
        }
    }

    private Cook() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void save(Context c, List<C> list) {
        StringBuilder sb = new StringBuilder();
        for (C k : list) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(k.id).append(FS).append(clean(k.name)).append(FS).append(k.at).append(FS)
              .append(clean(k.how)).append(FS).append(clean(k.twist));
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 每一趟，新的在前。 */
    private static List<C> all(Context c) {
        List<C> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // All five fields are needed; a record without a readable id is dropped.
            if (f.length < 5) continue;
            C k = new C();
            try { k.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            k.name = f[1];
            k.at = parseLong(f[2], 0);
            k.how = f[3];
            k.twist = f[4];
            out.add(k);
        }
        // Ordered by id, i.e. by when the trip was logged, not by at.
        Collections.sort(out, (a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /** 每道菜最近那一趟，最近做的菜在前。 */
    public static List<C> dishes(Context c) {
        LinkedHashMap<String, C> m = new LinkedHashMap<>();
        for (C k : all(c)) {
            // Trips come newest first, so the first trip seen for a name is kept and every later
            // (older) one only adds to its times. The map keeps that first-seen order.
            C top = m.get(k.name.toLowerCase());
            if (top == null) m.put(k.name.toLowerCase(), k);
            else top.times++;
        }
        return new ArrayList<>(m.values());
    }

    /** 这道菜做过的每一趟，新的在前。 */
    public static List<C> history(Context c, String name) {
        List<C> out = new ArrayList<>();
        for (C k : all(c)) if (k.name.equalsIgnoreCase(clean(name))) out.add(k);
        return out;
    }

    /** 记一趟。 */
    public static synchronized C log(Context c, String name, String how, String twist) {
        C k = new C();
        k.id = newId();
        k.name = clean(name);
        k.how = clean(how);
        k.twist = clean(twist);
        k.at = todayStart();
        List<C> all = all(c);
        all.add(k);
        save(c, all);
        try { Bus.good(c, "cook_log", 1); } catch (Exception ignored) {}
        Trace.add(c, "🍽", "做了一趟 " + k.nameVal());
        return k;
    }

    /** 删一趟。 */
    public static synchronized void remove(Context c, long id) {
        List<C> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 最近做的、留了「下次想改」的那道菜；没有为 null。 */
    public static C dueSay(Context c) {
        // Only each dish's latest trip counts: a twist left on an older trip is not picked up.
        for (C k : dishes(c)) if (!k.twist.isEmpty()) return k;
        return null;
    }

    /** dueSay 挑出的那道菜要说的话：上次什么时候、怎么做的、想改什么。k 不能为 null。 */
    public static String alertText(C k) {
        return "「" + k.nameVal() + "」上次是" + k.agoText() + (k.how.isEmpty() ? "" : "，那回是：" + k.how)
                + "。你说过下次想改：" + k.twist + "。";
    }

    /** 一句话，不会是 null：想不起吃什么时，提一道好久没做的。 */
    public static String phrase(Context c) {
        List<C> l = dishes(c);
        if (l.isEmpty()) return "还没记过菜。做完一道记一句怎么做的、下次想改什么，下回就不用从头摸索。";
        // dishes() runs newest first, so the last one is the dish left longest.
        C old = l.get(l.size() - 1);
        return "记着 " + l.size() + " 道菜。好久没做的是「" + old.nameVal() + "」，" + old.agoText()
                + (old.twist.isEmpty() ? "。" : "，上回说下次想改：" + old.twist + "。");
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
}

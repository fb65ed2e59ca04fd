package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/** 这道菜上次：同一道菜一次记一趟——怎么做的、下次想改什么。 */
public final class Cook {

    private static final String NAME = "nova_pet_cook";
    private static final String K_LIST = "list";
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 做一趟菜的记录；dishes() 里每道菜给的是最近那一趟，times 是一共做过几趟。 */
    public static final class C {
        public long id;
        public String name = "";
        /** 那天 0 点。 */
        public long at;
        /** 这趟怎么做的。 */
        public String how = "";
        /** 下次想改的。 */
        public String twist = "";
        public int times = 1;

        public String nameVal() { return (name == null || name.isEmpty()) ? "没写菜名" : name; }

        public int days() { return Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(at)); }

        public String agoText() {
            int d = days();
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
            if (f.length < 5) continue;
            C k = new C();
            try { k.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            k.name = f[1];
            k.at = parseLong(f[2], 0);
            k.how = f[3];
            k.twist = f[4];
            out.add(k);
        }
        Collections.sort(out, (a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /** 每道菜最近那一趟，最近做的菜在前。 */
    public static List<C> dishes(Context c) {
        LinkedHashMap<String, C> m = new LinkedHashMap<>();
        for (C k : all(c)) {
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
        for (C k : dishes(c)) if (!k.twist.isEmpty()) return k;
        return null;
    }

    public static String alertText(C k) {
        return "「" + k.nameVal() + "」上次是" + k.agoText() + (k.how.isEmpty() ? "" : "，那回是：" + k.how)
                + "。你说过下次想改：" + k.twist + "。";
    }

    /** 一句话，不会是 null：想不起吃什么时，提一道好久没做的。 */
    public static String phrase(Context c) {
        List<C> l = dishes(c);
        if (l.isEmpty()) return "还没记过菜。做完一道记一句怎么做的、下次想改什么，下回就不用从头摸索。";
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
        return (int) ((ms + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86_400_000L);
    }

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

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 出门带上：一趟一张单子，带走的、留下的各记一栏，勾一样少一样。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_pack，键 list）。
 * 一条记录是一趟，字段之间用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；字段顺序：
 *   id、名字、状态、出发时刻、单子
 * 单子这一段里一样一样用 IS（char 4）隔开，每一样再用 IF（char 5）分成：
 *   写的什么、留下的（1/0）、勾了没（1/0）
 * 存的顺序是开单的先后（老的在前）；单子里的某一样按它在单子里的位置（下标）找。
 */
public final class Pack {

    private static final String NAME = "nova_pet_pack";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3, items char 4, item fields char 5; clean() strips all four. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final String IS = Character.toString((char) 4);
    private static final String IF = Character.toString((char) 5);

    // 一趟的三个状态，存的就是这个数；BACK 了就收起来，不再出现在 openTrips 里
    public static final int PACKING = 0, GONE = 1, BACK = 2;

    private Pack() {}

    /** 单子上的一样。 */
    public static final class Item {
        public String text = "";   // 写的什么，比如"充电器"
        /** true：留下的（出门前要安顿好的），false：带走的。 */
        public boolean leave;
        /** 勾上了：带走的是收进包里了，留下的是安顿好了。 */
        public boolean got;
    }

    /** 一趟。 */
    public static final class T {
        public long id;       // 唯一（创建时刻，毫秒）
        public String name = "";   // 去哪儿；空的叫"这一趟"
        /** 0 收拾中，1 已经出发了，2 回来了。 */
        public int state = PACKING;
        /** 点"出发了"的时刻，毫秒；0 = 还没出发过。 */
        public long goAt;
        public List<Item> items = new ArrayList<>();   // 单子，按加进来的先后

        public String nameVal() { return name == null || name.isEmpty() ? "这一趟" : name; }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static List<T> all(Context c) {
        List<T> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // All five fields are needed; a record without a readable id is dropped. An
            // unreadable state reads as PACKING and an unreadable goAt stays 0.
            if (f.length < 5) continue;
            T t = new T();
            try { t.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            t.name = f[1];
            t.state = parseInt(f[2]);
            try { t.goAt = Long.parseLong(f[3]); } catch (Exception ignored) {}
            // An empty list field means no items; an item with fewer than three parts is skipped.
            if (!f[4].isEmpty()) for (String is : f[4].split(IS)) {
                String[] g = is.split(IF, -1);
                if (g.length < 3) continue;
                Item it = new Item();
                it.text = g[0];
                it.leave = "1".equals(g[1]);
                it.got = "1".equals(g[2]);
                t.items.add(it);
            }
            out.add(t);
        }
        return out;
    }

    /** 还没回来的那几趟，新的在前。 */
    public static List<T> openTrips(Context c) {
        List<T> out = new ArrayList<>();
        // Stored oldest first; adding each at index 0 turns that into newest first.
        for (T t : all(c)) if (t.state != BACK) out.add(0, t);
        return out;
    }

    /** 还没勾的（带走的没收、留下的没安顿）。 */
    public static int leftCount(Context c, T t) {
        int n = 0;
        if (t != null) for (Item it : t.items) if (!it.got) n++;
        return n;
    }

    /** 最该提一句的那趟：收拾中还差几样，或者人在外面、回来前数一遍。没有就是 null。 */
    public static String alertText(Context c) {
        // Packing trips come first: the newest one still missing something wins. Only if none
        // is found does a trip already under way get its "count before you come back" line.
        for (T t : openTrips(c)) {
            int left = leftCount(c, t);
            if (t.state == PACKING && left > 0) {
                StringBuilder sb = new StringBuilder();
                for (Item it : t.items) if (!it.got) {
                    // Once the text is over 24 chars, any item still left becomes a single "…".
                    if (sb.length() > 24) { sb.append("…"); break; }
                    sb.append(sb.length() > 0 ? "、" : "").append(it.text);
                }
                return "「" + t.nameVal() + "」还差 " + left + " 样没弄好：" + sb;
            }
        }
        for (T t : openTrips(c)) {
            if (t.state != GONE) continue;
            // This counts every item to take along, ticked or not.
            int take = 0;
            for (Item it : t.items) if (!it.leave) take++;
            if (take > 0) return "「" + t.nameVal() + "」带出去 " + take + " 样，回来前数一遍，别落下";
        }
        return null;
    }

    /** 一句话，不会是 null：说最新那一趟；没有在收拾的也有一句。 */
    public static String phrase(Context c) {
        List<T> l = openTrips(c);
        if (l.isEmpty()) return "没有要收拾的行程。出门前在那页列一下带走的和留下的，勾一样少一样。";
        T t = l.get(0);
        int left = leftCount(c, t);
        String s = "「" + t.nameVal() + "」" + (t.state == GONE ? "已经出发了"
                : (left > 0 ? "还差 " + left + " 样" : "要带的都勾齐了"));
        return l.size() > 1 ? l.size() + " 趟在收拾，最新的" + s + "。" : s + "。";
    }

    // ---- 写 ----

    /** 开一张新单子，状态是收拾中，单子是空的。 */
    public static synchronized T add(Context c, String name) {
        T t = new T();
        t.id = newId();
        t.name = clean(name);
        List<T> all = all(c);
        all.add(t);
        save(c, all);
        return t;
    }

    /** 往那一趟的单子末尾加一样（没勾）；leave 为 true 是留下的。找不到这一趟就什么也不做。 */
    public static synchronized void addItem(Context c, long id, String text, boolean leave) {
        List<T> all = all(c);
        for (T t : all) if (t.id == id) {
            Item it = new Item();
            it.text = clean(text);
            it.leave = leave;
            t.items.add(it);
            save(c, all);
            return;
        }
    }

    /** 勾上 / 取消第 idx 样（从 0 数）；下标越界就什么也不做。 */
    public static synchronized void toggle(Context c, long id, int idx) {
        List<T> all = all(c);
        for (T t : all) if (t.id == id && idx >= 0 && idx < t.items.size()) {
            t.items.get(idx).got = !t.items.get(idx).got;
            save(c, all);
            return;
        }
    }

    /** 删掉第 idx 样（从 0 数）；后面的往前挪一位。 */
    public static synchronized void removeItem(Context c, long id, int idx) {
        List<T> all = all(c);
        for (T t : all) if (t.id == id && idx >= 0 && idx < t.items.size()) {
            t.items.remove(idx);
            save(c, all);
            return;
        }
    }

    /** 出发了。 */
    public static synchronized void go(Context c, long id) {
        List<T> all = all(c);
        for (T t : all) if (t.id == id) {
            // Nothing checks that the list is all ticked; a trip may set off with items left.
            t.state = GONE;
            t.goAt = System.currentTimeMillis();
            save(c, all);
            try { Bus.good(c, "pack_go", 1); } catch (Exception ignored) {}
            try { Trace.add(c, "🧳", "收拾好出门了：" + t.nameVal()); } catch (Exception ignored) {}
            return;
        }
    }

    /** 回来了：这一趟收起来。 */
    public static synchronized void back(Context c, long id) {
        List<T> all = all(c);
        for (T t : all) if (t.id == id) {
            // The trip stays in storage; openTrips simply stops listing it.
            t.state = BACK;
            save(c, all);
            try { Bus.good(c, "pack_back", 1); } catch (Exception ignored) {}
            try { Trace.add(c, "🏠", "出门回来了：" + t.nameVal()); } catch (Exception ignored) {}
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<T> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    // ---- 内部 ----

    private static void save(Context c, List<T> all) {
        StringBuilder sb = new StringBuilder();
        for (T t : all) {
            if (sb.length() > 0) sb.append(RS);
            StringBuilder items = new StringBuilder();
            for (Item it : t.items) {
                if (items.length() > 0) items.append(IS);
                items.append(clean(it.text)).append(IF).append(it.leave ? 1 : 0).append(IF).append(it.got ? 1 : 0);
            }
            sb.append(t.id).append(FS).append(clean(t.name)).append(FS).append(t.state).append(FS)
              .append(t.goAt).append(FS).append(items);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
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
        return s.replace(FS, " ").replace(RS, " ").replace(IS, " ").replace(IF, " ").trim();
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
}

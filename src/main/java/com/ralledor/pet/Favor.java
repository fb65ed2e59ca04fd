package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 人情账本：一条条分开记下收进来、给出去的人情，存在 SharedPreferences 里。
 */
public final class Favor {

    private static final String NAME = "nova_pet_favor";
    private static final String LIST = "list";
    private static final String fieldSeparator = Character.toString('\u0002');   // STX
    private static final String recordSeparator = Character.toString('\u0003');  // ETX

    /** 挂多久才算「旧了」。 */
    public static final int OPEN_DAYS = 30;
    /** 已了结的保留多久。 */
    public static final int KEEP_DONE = 180;

    public static final int K_GET = 0;   // 别人给你的
    public static final int K_GIVE = 1;  // 你给别人的

    private Favor() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ═══ 存放结构 ════════════════════════════════════════════
    /** 一笔人情。 */
    public static final class I {
        public long id;
        /** 这是谁。 */
        public String who = "";
        /** 什么事。 */
        public String thing = "";
        public int kind = K_GET;
        /** 具体的数。 */
        public int amount = 0;
        /** 什么时候。 */
        public long day;
        /** 了结时间；0 = 还没了结。 */
        public long done = 0;
        /** 备注。 */
        public String note = "";

        public boolean has() { return done <= 0; }
        public String whoVal() { return who != null && !who.isEmpty() ? who : "没写是谁"; }
        public String thingVal() { return thing != null && !thing.isEmpty() ? thing : "（没写是什么事）"; }

        /** 挂了多少天了。 */
        public int days() {
            int d = dayNo(System.currentTimeMillis()) - dayNo(day);
            return d < 0 ? 0 : d;
        }

        /** 挂得是不是已经「旧了」。 */
        public boolean open() { return has() && kind == K_GET && days() >= OPEN_DAYS; }

        /** 别人给你的。 */
        public boolean get() { return kind == K_GET; }

        /** 距今多久的说法。 */
        public String agoText() {
            int d = days();
            if (d <= 0) return "今天的";
            if (d == 1) return "昨天的";
            if (d < 30) return d + " 天前";
            if (d < 365) return (d / 30) + " 个月前";
            return "一年多以前了";
        }

        /** 收还是给。 */
        public String dirText() { return get() ? "收" : "给"; }

        /** 状态文字。 */
        public String valueText() {
            return has() ? (get() ? "还没回" : "给了") : "了结了";
        }

        /** 一行概要。 */
        public String line() {
            return whoVal() + "，" + thingVal() + "，" + dirText() + "了" + amount + "，" + agoText();
        }
    }

    // ═══ 读写 ════════════════════════════════════════════════
    private static synchronized void save(Context c, List<I> all) {
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            if (sb.length() > 0) sb.append(recordSeparator);
            sb.append(p.id).append(fieldSeparator)
              .append(clean(p.who)).append(fieldSeparator)
              .append(clean(p.thing)).append(fieldSeparator)
              .append(p.kind).append(fieldSeparator)
              .append(p.amount).append(fieldSeparator)
              .append(p.day).append(fieldSeparator)
              .append(p.done).append(fieldSeparator)
              .append(clean(p.note));
        }
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(recordSeparator)) {
            String[] f = r.split(fieldSeparator, -1);
            if (f.length < 5) continue;
            try {
                I p = new I();
                p.id = Long.parseLong(f[0]);
                p.who = f[1];
                p.thing = f[2];
                p.kind = parseInt(f[3], 0);
                p.amount = parseInt(f[4], 0);
                p.day = f.length > 5 ? parseLong(f[5], 0) : 0;
                p.done = f.length > 6 ? parseLong(f[6], 0) : 0;
                p.note = f.length > 7 ? f[7] : "";
                out.add(p);
            } catch (Exception e) { /* 有一条脏不能淹没整页 */ }
        }
        return out;
    }

    /** 还挂着的。 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) if (p.has()) out.add(p);
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                // 旧了的排前面；其余按挂得久的排前面。
                boolean oa = a.open(), ob = b.open();
                if (oa != ob) return oa ? -1 : 1;
                if (!oa || a.days() == b.days()) {
                    if (a.day != b.day) return a.day < b.day ? -1 : (a.day > b.day ? 1 : 0);
                    return Long.valueOf(b.id).compareTo(a.id);
                }
                return a.days() < b.days() ? 1 : (a.days() > b.days() ? -1 : 0);
            }
        });
        return out;
    }

    /** 已了结的。 */
    public static List<I> doneList(Context c) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) if (!p.has()) out.add(p);
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                return Long.valueOf(b.done).compareTo(a.done);
            }
        });
        return out;
    }

    // ═══ 基础操作 ═════════════════════════════════════════════
    /** 记下新的一笔。 */
    public static synchronized I add(Context c, String who, String thing,
                                     int kind, int amount, String note) {
        I p = new I();
        p.id = newId();
        p.who = clean(who);
        p.thing = clean(thing);
        p.kind = kind == K_GIVE ? K_GIVE : K_GET;
        p.amount = amount > 0 ? amount : 0;
        p.note = clean(note);
        p.day = todayStart();
        p.done = 0;

        List<I> all = all(c);
        all.add(p);
        save(c, all);
        try { Bus.good(c, "favor_add", 1); } catch (Exception ignored) {}
        return p;
    }

    /** 了结，不删除条目。 */
    public static synchronized void settle(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) {
            if (p.id == id) {
                p.done = todayStart();
                save(c, all);
                try { Bus.good(c, "favor_back", 1); } catch (Exception ignored) {}
                return;
            }
        }
    }

    /** 撤销了结——误按。 */
    public static synchronized void undo(Context c, long id) {
        List<I> all = all(c);
        for (I p : all) {
            if (p.id == id) { p.done = 0; save(c, all); return; }
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    /** 清掉了结超过 KEEP_DONE 天的，返回清掉的条数。 */
    public static synchronized int trim(Context c) {
        List<I> all = all(c);
        int n = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            I p = all.get(i);
            if (!p.has() && dayNo(System.currentTimeMillis()) - dayNo(p.done) > KEEP_DONE) {
                all.remove(i); n++;
            }
        }
        if (n > 0) save(c, all);
        return n;
    }

    // ═══ 查询 ════════════════════════════════════════════════
    /** 按人名查（忽略大小写），最近的在前。 */
    public static List<I> history(Context c, String who) {
        List<I> out = new ArrayList<>();
        String w = who == null ? "" : who.trim();
        if (w.isEmpty()) return out;
        for (I p : all(c)) {
            if (p.who != null && p.who.trim().equalsIgnoreCase(w)) out.add(p);
        }
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                if (a.day != b.day) return Long.valueOf(b.day).compareTo(a.day);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    /** 这人最近的一笔。 */
    public static I lastOf(Context c, String who) {
        List<I> h = history(c, who);
        return h.isEmpty() ? null : h.get(0);
    }

    /** 给登记页上的名字写一句「上次」提示：没记录就说是头一回，
     *  有记录就说上次是什么时候、什么事、谁给了多少，以及是否还没回。 */
    public static String hintText(Context c, String who) {
        I p = lastOf(c, who);
        if (p == null) {
            return "「" + who + "」这一页上还没有过记录 —— 这是头一回，你自己拿主意就好。";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("上一次是 ").append(p.agoText()).append(p.agoText().endsWith("的") ? "" : "的").append(p.thingVal())
          .append("，那时候").append(p.get() ? "他给过来 " : "你给过去 ")
          .append(p.amount).append("。");
        if (p.get() && p.has()) sb.append("这一笔到现在还没回过。");
        return sb.toString();
    }

    /** 页面顶上的一行概貌：记了多少人、多少笔、几笔还没回。 */
    public static String stats(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return null;
        int open = 0;
        for (I p : l) if (p.open()) open++;
        int people = people(c);
        return people + " 个人、共 " + l.size() + " 笔"
                + (open > 0 ? "，" + open + " 笔还没回" : "");
    }

    /** 记过的人数（忽略大小写去重）。 */
    public static int people(Context c) {
        List<String> names = new ArrayList<>();
        for (I p : all(c)) {
            String w = p.who == null ? "" : p.who.trim();
            if (w.isEmpty()) continue;
            boolean seen = false;
            for (String s : names) if (s.equalsIgnoreCase(w)) { seen = true; break; }
            if (!seen) names.add(w);
        }
        return names.size();
    }

    /** 搜。 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I p : all(c)) {
            if (contains(p.who, k) || contains(p.thing, k) || contains(p.note, k)) out.add(p);
        }
        return out;
    }

    /** 今天还没提醒过、且排在最前的一笔已经旧了时返回它，否则 null。 */
    public static I dueSay(Context c) {
        if (toldToday(c)) return null;
        List<I> l = list(c);
        if (l.isEmpty()) return null;
        I top = l.get(0);
        return top.open() ? top : null;
    }

    public static void markTold(Context c) {
        sp(c).edit().putString("favor_told", today() + "_" + System.currentTimeMillis()).apply();
    }

    private static boolean toldToday(Context c) {
        String s = sp(c).getString("favor_told", "");
        return s.startsWith(today() + "_");
    }

    // ═══ 提醒文案 ════════════════════════════════════════════
    /** 提醒的一段话，不带金额。 */
    public static String alertText(I p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(p.whoVal()).append("」那边的").append(p.thingVal())
          .append("，").append(p.agoText()).append("，到现在还没回过。");
        sb.append("挂了 ").append(p.days()).append(" 天了 —— 这种事越拖越难开口，")
          .append("越难开口就越容易一直挂着。");
        sb.append("具体的数这儿不说：浮窗旁边可能有别人，")
          .append("打开那一页你自己看一眼就好。");
        return sb.toString();
    }

    /** 页面上的一句概述，不带金额。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) {
            return "这页是给收进来、给出去的那些红包留的。它最值钱的一件事不是记账，"
                    + "是下次站在同一个柜台前的时候，能告诉你「上一回」是多少。";
        }
        int open = 0;
        for (I p : l) if (p.open()) open++;
        StringBuilder sb = new StringBuilder();
        sb.append("人情上记了 ").append(people(c)).append(" 个人、").append(l.size()).append(" 笔");
        if (open > 0) sb.append("，其中 ").append(open).append(" 笔挂了 ")
                        .append(OPEN_DAYS).append(" 天以上还没回");
        I old = l.get(0);
        for (I p : l) if (p.day < old.day) old = p;
        sb.append("。最久的那笔挂在").append(old.whoVal()).append("那儿，")
                .append(old.agoText());
        sb.append("。金额在这儿一律不出口，你们俩的事自己看。");
        return sb.toString();
    }

    // ═══ 杂项 ════════════════════════════════════════════════
    private static boolean contains(String s, String k) {
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }

    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignored) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(fieldSeparator, " ").replace(recordSeparator, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    public static long todayStart() {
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
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) ((cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET)
                + cal.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1)
                + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 未来的你。
 *
 * 你现在写下一句、说一件事，封起来，几个月或一年后拆开。
 *
 * 存：SharedPreferences，纯本地，最多留 60 封。
 */
public final class Capsule {

    private static final String NAME = "nova_pet_capsule";
    private static final String SEP1 = "\u0001";   // 行内字段分隔，极少出现在用户正文里。
    private static final String SEP2 = "\u0002";   // 封間分隔

    // 最多保留 60 封，超出时丢掉最早的。
    private static final int MAX = 60;

    private Capsule() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static final class C {
        public long id;             // 创建时间戳（毫秒），也是它的稳定主键
        public long at;             // 写信的那天
        public long open;           // 计划拆开的那天
        public String text = "";
        public boolean read;        // 已拆

        public int daysLeft() {
            long d = open - System.currentTimeMillis();
            if (d <= 0) return 0;
            return (int) Math.ceil(d / 86400000.0);
        }

        public boolean due() {
            return open <= System.currentTimeMillis();
        }

        public String openText() {
            return new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(open));
        }

        public String atText() {
            return new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(at));
        }

        public String waitText() {
            int d = daysLeft();
            if (d <= 0) return "今天就能拆了";
            if (d == 1) return "明天拆";
            if (d < 30) return "还要等 " + d + " 天";
            if (d < 365) return "还要等 " + (d / 30) + " 个月";
            double y = d / 365.0;
            return "还要等 " + new DecimalFormat("0.#").format(y) + " 年";
        }
    }

    public static synchronized List<C> list(Context c) {
        List<C> out = new ArrayList<>();
        String raw = sp(c).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String rec : raw.split(SEP2)) {
            if (rec.isEmpty()) continue;
            String[] f = rec.split(SEP1, -1);
            if (f.length < 5) continue;
            C x = new C();
            try {
                x.id = Long.parseLong(f[0]);
                x.at = Long.parseLong(f[1]);
                x.open = Long.parseLong(f[2]);
            } catch (Exception e) { continue; }
            x.text = f[3];
            x.read = "1".equals(f[4]);
            out.add(x);
        }
        return out;
    }

    private static void save(Context c, List<C> l) {
        StringBuilder sb = new StringBuilder();
        for (C x : l) {
            if (sb.length() > 0) sb.append(SEP2);
            sb.append(x.id).append(SEP1).append(x.at).append(SEP1).append(x.open)
                    .append(SEP1).append(x.text.replace(SEP1, " ").replace(SEP2, " ").replace("\n", " "))
                    .append(SEP1).append(x.read ? "1" : "0");
        }
        sp(c).edit().putString("list", sb.toString()).apply();
    }

    /** 没拆的在前，按拆信日升序；拆开的在后。 */
    public static List<C> sorted(Context c) {
        List<C> all = list(c);
        List<C> wait = new ArrayList<>();
        List<C> done = new ArrayList<>();
        for (C x : all) (x.read ? done : wait).add(x);
        Collections.sort(wait, new Comparator<C>() {
            @Override public int compare(C a, C b) { return Long.compare(a.open, b.open); }
        });
        // read 的按约定拆开日倒序。
        Collections.sort(done, new Comparator<C>() {
            @Override public int compare(C a, C b) { return Long.compare(b.open, a.open); }
        });
        List<C> out = new ArrayList<>();
        out.addAll(wait);
        out.addAll(done);
        return out;
    }

    public static synchronized long add(Context c, String text, long openAt) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return 0L;
        if (t.length() > 500) t = t.substring(0, 500);
        List<C> l = list(c);
        C x = new C();
        x.id = System.currentTimeMillis();
        x.at = x.id;
        x.open = openAt;
        x.text = t;
        l.add(x);
        while (l.size() > MAX) l.remove(0);
        save(c, l);
        try { Bus.good(c, "capsule_write", 2); } catch (Exception ignored) {}
        return x.id;
    }

    public static synchronized void remove(Context c, long id) {
        List<C> l = list(c);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).id == id) { l.remove(i); break; }
        }
        save(c, l);
    }

    /** 已到日子的、还没拆的信，约定日期最早的排前面。 */
    public static List<C> dueToday(Context c) {
        List<C> out = new ArrayList<>();
        for (C x : list(c)) if (!x.read && x.due()) out.add(x);
        Collections.sort(out, new Comparator<C>() {
            @Override public int compare(C a, C b) { return Long.compare(a.open, b.open); }
        });
        return out;
    }

    /** 拆开——标为已读，返回它的正文；并写进痕迹。 */
    public static synchronized String open(Context c, long id) {
        List<C> l = list(c);
        for (C x : l) {
            if (x.id != id) continue;
            x.read = true;
            save(c, l);
            try { Bus.good(c, "capsule_open", 6); } catch (Exception ignored) {}
            try { Trace.add(c, "\u2709\ufe0f", "拆开了一年前的自己写给今天的信"); } catch (Exception ignored) {}
            return x.text;
        }
        return null;
    }

    /** 一句摘要：还有几封没拆。 */
    public static String brief(Context c) {
        List<C> wait = new ArrayList<>();
        for (C x : list(c)) if (!x.read) wait.add(x);
        if (wait.isEmpty()) return "还没有寄给未来的话";
        Collections.sort(wait, new Comparator<C>() {
            @Override public int compare(C a, C b) { return Long.compare(a.open, b.open); }
        });
        C first = wait.get(0);
        String s = wait.size() + " 封没拆";
        if (first.due()) s += " · 有封能拆了";
        else s += " · 最近一封 " + first.waitText();
        return s;
    }

    /** 有到期的信时说的一句话；没有则返回 null。 */
    public static String dueSay(Context c) {
        List<C> d = dueToday(c);
        if (d.isEmpty()) return null;
        C x = d.get(0);
        long days = (System.currentTimeMillis() - x.at) / 86400000L;
        String howLong;
        if (days >= 365) howLong = (days / 365) + " 年前";
        else if (days >= 30) howLong = (days / 30) + " 个月前";
        else howLong = days + " 天前";
        String tail = d.size() > 1 ? "（还有 " + (d.size() - 1) + " 封也到日子了）" : "";
        return "\u2709\ufe0f " + howLong + "的你自己写了封信，约好今天拆。要打开看看吗？" + tail;
    }

    /** 早上的一句：有信到了，或还有几封在路上；都没有则返回 null。 */
    public static String morningLine(Context c) {
        List<C> d = dueToday(c);
        if (!d.isEmpty()) return "有一封信到了，是你自己写的。";
        List<C> all = list(c);
        int wait = 0;
        for (C x : all) if (!x.read) wait++;
        if (wait == 0) return null;
        return "还有 " + wait + " 封信在寄往未来的路上。";
    }
}

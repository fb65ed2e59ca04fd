package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 人情账：谁的钱还在谁那儿。正数是我垫的（他还没给），负数是他垫的（我还没给）。 */
public class Split {

    private static final String NAME = "nova_pet_split";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3; clean() strips both from user text. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 一笔。 */
    public static final class R {
        public long id;
        public long time;
        public String who = "";
        /** 分；正数我垫的，负数他垫的。 */
        public long cents;
        public boolean done;
        public String note = "";

        public String dirText() { return cents > 0 ? "我垫了" : "他垫了"; }
    }

    /** 一个人还没结的合计。 */
    public static final class Person {
        public String who = "";
        public long cents;
        public int count;

        public String head() { return who == null || who.isEmpty() ? "没写是谁" : who; }
    }

    private final Context ctx;

    public Split(Context c) { ctx = c; }

    /** 全部，新的在前。 */
    public List<R> all() { return read(ctx); }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static List<R> read(Context c) {
        List<R> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            if (f.length < 6) continue;
            R r = new R();
            try {
                r.id = Long.parseLong(f[0]);
                r.time = Long.parseLong(f[1]);
                r.cents = Long.parseLong(f[3]);
            } catch (Exception e) { continue; }
            r.who = f[2];
            r.done = "1".equals(f[4]);
            r.note = f[5];
            out.add(0, r);
        }
        return out;
    }

    private static void save(Context c, List<R> newestFirst) {
        StringBuilder sb = new StringBuilder();
        for (int i = newestFirst.size() - 1; i >= 0; i--) {
            R r = newestFirst.get(i);
            if (sb.length() > 0) sb.append(RS);
            sb.append(r.id).append(FS).append(r.time).append(FS).append(clean(r.who)).append(FS)
              .append(r.cents).append(FS).append(r.done ? 1 : 0).append(FS).append(clean(r.note));
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 按人合计还没结的，差得多的在前；两清的人不列。 */
    public static List<Person> people(Context c) {
        Map<String, Person> m = new LinkedHashMap<>();
        for (R r : read(c)) {
            if (r.done) continue;
            Person p = m.get(r.who);
            if (p == null) { p = new Person(); p.who = r.who; m.put(r.who, p); }
            p.cents += r.cents;
            p.count++;
        }
        List<Person> out = new ArrayList<>();
        for (Person p : m.values()) if (p.cents != 0) out.add(p);
        Collections.sort(out, new Comparator<Person>() {
            public int compare(Person a, Person b) { return Long.compare(Math.abs(b.cents), Math.abs(a.cents)); }
        });
        return out;
    }

    /** 别人还欠我的总数（分）。 */
    public static long oweMe(Context c) {
        long s = 0;
        for (Person p : people(c)) if (p.cents > 0) s += p.cents;
        return s;
    }

    /** 还欠我钱的有几个人。 */
    public static int openCount(Context c) {
        int n = 0;
        for (Person p : people(c)) if (p.cents > 0) n++;
        return n;
    }

    /** 一句话说清楚；谁也不欠谁时为 null。 */
    public static String summary(Context c) {
        long in = 0, out = 0;
        int nIn = 0, nOut = 0;
        for (Person p : people(c)) {
            if (p.cents > 0) { in += p.cents; nIn++; } else { out -= p.cents; nOut++; }
        }
        if (nIn == 0 && nOut == 0) return null;
        StringBuilder sb = new StringBuilder();
        if (nIn > 0) sb.append(nIn).append(" 个人还欠你 ").append(Ledger.fmt(in));
        if (nOut > 0) sb.append(sb.length() > 0 ? "，" : "").append("你还欠 ").append(nOut)
                .append(" 个人 ").append(Ledger.fmt(out));
        return sb.toString();
    }

    // ---- 写 ----

    /** 记一笔：mePaid 为 true 是我垫的。 */
    public static synchronized R add(Context c, String who, long cents, boolean mePaid, String note) {
        R r = new R();
        r.id = newId();
        r.time = r.id;
        r.who = clean(who);
        r.cents = mePaid ? Math.abs(cents) : -Math.abs(cents);
        r.note = clean(note);
        List<R> all = read(c);
        all.add(0, r);
        save(c, all);
        try { Trace.add(c, "🤝", r.who + " " + r.dirText() + " " + Ledger.fmt(Math.abs(r.cents))); } catch (Exception ignored) {}
        return r;
    }

    /** 跟这个人两清：他名下没结的都算结了。 */
    public static synchronized void settle(Context c, String who) {
        List<R> all = read(c);
        int n = 0;
        for (R r : all) if (!r.done && r.who.equals(who)) { r.done = true; n++; }
        if (n == 0) return;
        save(c, all);
        try { Bus.good(c, "split_settle", 1); } catch (Exception ignored) {}
        try { Trace.add(c, "🤝", "跟" + who + "的账两清了"); } catch (Exception ignored) {}
    }

    public static synchronized void remove(Context c, long id) {
        List<R> all = read(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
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
}

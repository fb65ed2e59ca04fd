package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 人情账：谁的钱还在谁那儿。正数是我垫的（他还没给），负数是他垫的（我还没给）。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_split，键 list）。
 * 字段之间用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；一条记录的字段顺序：
 *   id、记下的时刻、谁、多少分（带正负）、结了没（1/0）、为了什么
 * 存的是老的在前，读进来翻成新的在前；钱一律按"分"存，显示时用 Ledger.fmt 换成元。
 * 按人合计时名字要一字不差（区分大小写）才算同一个人。
 */
public class Split {

    private static final String NAME = "nova_pet_split";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3; clean() strips both from user text. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 一笔。 */
    public static final class R {
        public long id;       // 唯一（创建时刻，毫秒）
        /** 记下这一笔的时刻，毫秒；add 时就等于 id。 */
        public long time;
        public String who = "";    // 跟谁；按人合计时就按这个名字
        /** 分；正数我垫的，负数他垫的。 */
        public long cents;
        /** 结了：两清时整个人名下的都标上，结了的不再算进合计，但留着看。 */
        public boolean done;
        public String note = "";   // 为了什么，可空

        /** 谁垫的；cents 为 0 时也说"他垫了"。 */
        public String dirText() { return cents > 0 ? "我垫了" : "他垫了"; }
    }

    /** 一个人还没结的合计。 */
    public static final class Person {
        public String who = "";
        /** 没结的合计，分；正数他还欠我，负数我还欠他。people() 里不会是 0。 */
        public long cents;
        public int count;      // 算进来的笔数（两个方向都算）

        public String head() { return who == null || who.isEmpty() ? "没写是谁" : who; }
    }

    private final Context ctx;

    // 实例只是为了 all()；其余读写都是静态的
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
            // All six fields are needed, and id, time and cents must be readable numbers.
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
            // Stored oldest first; adding at index 0 gives newest first.
            out.add(0, r);
        }
        return out;
    }

    // Writes back to front so the stored order stays oldest first, the order read() expects.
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
        // Both directions are netted per person: I paid 50 and they paid 30 leaves +20. A person
        // who nets to exactly 0 is left out even with open entries.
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
        // Only people who net positive are added; what I owe others is not subtracted. 0 when
        // nobody owes me.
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
        // The sign comes from mePaid alone; the sign of cents is ignored.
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
        // Marks both directions done, not only what they owe me. Nothing is written, and no
        // event is sent, when the person had nothing open.
        for (R r : all) if (!r.done && r.who.equals(who)) { r.done = true; n++; }
        if (n == 0) return;
        save(c, all);
        try { Bus.good(c, "split_settle", 1); } catch (Exception ignored) {}
        try { Trace.add(c, "🤝", "跟" + who + "的账两清了"); } catch (Exception ignored) {}
    }

    /** 删一笔（结没结都能删）；没有这一笔时原样存回去。 */
    public static synchronized void remove(Context c, long id) {
        List<R> all = read(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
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
}

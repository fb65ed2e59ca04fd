package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 忌口：谁碰不得哪一口，按轻重分三档。
 *
 * 只存在本机（SharedPreferences，文件名 nova_pet_taboo，键 list）。
 * 一条记录 = 谁 + 什么 + 哪一档；记录之间用 RS（字符 3）隔开，段之间用 FS（字符 2）隔开，
 * 段的顺序是 id、谁、什么、档位（LV_NAME 的下标）。
 *
 * 不带日子，也不记「说过没」：最重的一条每次问都会拿出来。
 */
public final class Taboo {

    private static final String NAME = "nova_pet_taboo";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从谁和什么里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    // The level is stored as the index, so the order here is also the order of weight.
    /** 档位：0 不爱吃、1 不能吃、2 过敏。LV_COLOR 是每档的 emoji。 */
    public static final String[] LV_NAME = {"不爱吃", "不能吃", "过敏"};
    public static final String[] LV_COLOR = {"🟡", "🟠", "🔴"};

    /** 一条忌口。 */
    public static final class I {
        public long id;            // 唯一（创建时刻，毫秒）
        public String who = "";    // 谁；显示时原样用，没有兜底
        public String what = "";   // 碰不得的是什么，比如「花生」
        public int level;          // 档位 0..2，读、添、改时都会夹到这个范围里
    }

    private Taboo() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<I> list) {
        StringBuilder sb = new StringBuilder();
        for (I t : list) {
            if (sb.length() > 0) sb.append(RS);
            // Field order must match list(): id, who, what, level.
            sb.append(t.id).append(FS).append(clean(t.who)).append(FS).append(clean(t.what)).append(FS).append(t.level);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部忌口，重的在前，同档按人。 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // A record needs all 4 fields; a bad id drops it, a bad level reads as 0.
            String[] f = part.split(FS, -1);
            if (f.length < 4) continue;
            I t = new I();
            try { t.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            t.who = f[1];
            t.what = f[2];
            t.level = lv(parseInt(f[3], 0));
            out.add(t);
        }
        // "By person" is plain String order (char codes), not pinyin; equal entries keep the
        // stored order. dueSay() relies on the heaviest being first.
        Collections.sort(out, (a, b) -> a.level != b.level ? b.level - a.level : a.who.compareTo(b.who));
        return out;
    }

    /** 记一条。level 超出 0..2 时夹到最近的一档；同一个人同一样不查重。 */
    public static synchronized I add(Context c, String who, String what, int level) {
        I t = new I();
        t.id = newId();
        t.who = clean(who);
        t.what = clean(what);
        t.level = lv(level);
        List<I> all = list(c);
        all.add(t);
        save(c, all);
        try { Bus.good(c, "taboo_add", 1); } catch (Exception ignored) {}
        return t;
    }

    /** 改档位，同样夹到 0..2。 */
    public static synchronized void setLevel(Context c, long id, int level) {
        List<I> all = list(c);
        for (I t : all) if (t.id == id) t.level = lv(level);
        save(c, all);
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 最重的那条（不能吃或过敏）；只是不爱吃的不提。不记说没说过。 */
    public static I dueSay(Context c) {
        List<I> l = list(c);
        return !l.isEmpty() && l.get(0).level >= 1 ? l.get(0) : null;
    }

    /** 提醒的一句：过敏的叫你点菜前跟店家说，其余的叫你留个心。t 不能是 null。 */
    public static String alertText(I t) {
        return "记着：" + t.who + "「" + t.what + "」" + LV_NAME[t.level]
                + (t.level == 2 ? "——一起吃饭时，点菜前先跟店家说一声。" : "——同一桌的时候留个心。");
    }

    /** 一句话，不会是 null。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return "还没记过谁忌什么。过敏的、不能吃的，记一句，一起吃饭前我提醒你。";
        int hard = 0;
        for (I t : l) if (t.level == 2) hard++;
        I t = l.get(0);
        return "记着 " + l.size() + " 条忌口" + (hard > 0 ? "，" + hard + " 条是过敏" : "") + "。最要紧的是"
                + t.who + "「" + t.what + "」" + LV_NAME[t.level] + "。";
    }

    // ---- 内部 ----

    /** 夹到 0 .. LV_NAME.length-1，好当下标用 */
    private static int lv(int level) {
        return Math.max(0, Math.min(LV_NAME.length - 1, level));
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

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}

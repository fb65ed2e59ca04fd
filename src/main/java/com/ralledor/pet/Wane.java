package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 开封多久了：从开口那天起才算数的东西，开了几天、还能放几天。
 *
 * 只存在本机（SharedPreferences，文件名 nova_pet_wane）。
 * 全部东西存成一个字符串（键 list）：记录之间用 RS（字符 3）隔开，段之间用 FS（字符 2）隔开，
 * 段的顺序是 id、是什么、开封后能放几天、开封那天。
 * 同一个文件里键 told 记着「今天已经提醒过」的日子（yyyyMMdd），一天只催一次。
 *
 * 日子按本地的整天算：开封那天是第 0 天，第 keep 天是最后一天，再往后才算过了日子。
 */
public final class Wane {

    private static final String NAME = "nova_pet_wane";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从名字里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 看过一眼说还好，往后再宽限几天。 */
    public static final int OK_MORE = 3;

    /** 一样开了口的东西。 */
    public static final class I {
        public long id;            // 唯一（创建时刻，毫秒）
        public String what = "";   // 是什么，比如「番茄酱」
        /** 开封后能放几天。 */
        public int keep = 7;       // 从 opened 算起；点过「还好」后会被改写（见 ok）
        /** 开封那天 0 点。 */
        public long opened;        // 就是记下的那天，之后不再改

        public String whatVal() { return (what == null || what.isEmpty()) ? "没写是什么" : what; }

        /** 开了几个整天；今天开的是 0。 */
        public int days() { return Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(opened)); }

        /** 还能放几天；0 = 今天是最后一天，负数 = 过了几天。 */
        public int left() { return keep - days(); }

        /** 过了日子：最后一天当天还不算。 */
        public boolean late() { return left() < 0; }

        public String agoText() {
            int d = days();
            return d == 0 ? "今天刚开" : "开了 " + d + " 天";
        }

        /** 还能放几天 / 今天最后一天 / 过了几天 的说法 */
        public String valueText() {
            int l = left();
            if (l > 0) return "还能放 " + l + " 天";
            return l == 0 ? "今天是最后一天" : "过了 " + (-l) + " 天";
        }
    }

    private Wane() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<I> list) {
        StringBuilder sb = new StringBuilder();
        for (I t : list) {
            if (sb.length() > 0) sb.append(RS);
            // Field order must match list(): id, what, keep, opened.
            sb.append(t.id).append(FS).append(clean(t.what)).append(FS).append(t.keep).append(FS).append(t.opened);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 开着的东西，剩得最少（过得最久）的在前。 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // A record needs all 4 fields; a bad id drops it, a bad keep falls back to 7 days.
            if (f.length < 4) continue;
            I t = new I();
            try { t.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            t.what = f[1];
            t.keep = parseInt(f[2], 7);
            t.opened = parseLong(f[3], 0);
            out.add(t);
        }
        // dueSay() looks only at the first entry, so this order decides what gets told.
        Collections.sort(out, (a, b) -> Integer.compare(a.left(), b.left()));
        return out;
    }

    /** 记一样刚开的，从今天起数；keep<=0 时按 7 天。 */
    public static synchronized I add(Context c, String what, int keep) {
        I t = new I();
        t.id = newId();
        t.what = clean(what);
        t.keep = keep > 0 ? keep : 7;
        t.opened = todayStart();
        List<I> all = list(c);
        all.add(t);
        save(c, all);
        try { Bus.good(c, "wane_add", 1); } catch (Exception ignored) {}
        return t;
    }

    /** 打开看了一眼，还好：从今天起再宽限 OK_MORE 天。 */
    public static synchronized void ok(Context c, long id) {
        List<I> all = list(c);
        for (I t : all) if (t.id == id) {
            // opened stays, so keep is rewritten to end OK_MORE days after today; left() then
            // reads OK_MORE again.
            t.keep = t.days() + OK_MORE;
            save(c, all);
            try { Bus.good(c, "wane_ok", 1); } catch (Exception ignored) {}
            return;
        }
    }

    /** 用完了或扔了：从清单里拿掉。 */
    public static synchronized void out(Context c, long id) {
        // Only a real removal counts as used up on the Bus.
        if (drop(c, id)) try { Bus.good(c, "wane_out", 1); } catch (Exception ignored) {}
    }

    /** 记错了的，直接删。 */
    public static synchronized void remove(Context c, long id) {
        drop(c, id);
    }

    /** 删掉这个 id 的；返回真删了没有。 */
    private static boolean drop(Context c, long id) {
        List<I> all = list(c);
        boolean hit = false;
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) { all.remove(i); hit = true; }
        save(c, all);
        return hit;
    }

    /** 过了日子的那件；今天已经说过就不再说。 */
    public static I dueSay(Context c) {
        // Returns null when already told today, when the list is empty, or when even the first
        // (least left) is not late yet. It does not mark: the caller calls markTold once it speaks.
        if (sp(c).getString("told", "").equals(Ui.dayKey())) return null;
        List<I> l = list(c);
        return !l.isEmpty() && l.get(0).late() ? l.get(0) : null;
    }

    /** 记下今天已经提醒过（存 yyyyMMdd）。 */
    public static void markTold(Context c) {
        sp(c).edit().putString("told", Ui.dayKey()).apply();
    }

    /** 过了日子的提醒。t 不能是 null。 */
    public static String alertText(I t) {
        return "「" + t.whatVal() + "」" + t.agoText() + "了，你说开了能放 " + t.keep + " 天，已经" + t.valueText()
                + "。闻一闻、看一眼，不对劲就别吃了。";
    }

    /** 一句话，不会是 null。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return "没记着开了口的东西。酱料、牛奶、药水，开的那天记一下，我替你数着。";
        int late = 0;
        for (I t : l) if (t.late()) late++;
        I t = l.get(0);
        return "开着 " + l.size() + " 样" + (late > 0 ? "，" + late + " 样过了日子" : "") + "。最该看的是「"
                + t.whatVal() + "」，" + t.agoText() + "，" + t.valueText() + "。";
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

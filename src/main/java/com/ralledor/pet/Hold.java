package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 别人搁在你这儿的东西：谁的、什么、哪天收下、说好哪天来拿、备注。
 *  提醒两路：到了说好的日子还在手上的，每天最多提醒一次；放太久没人提的，隔些天问一次。
 *
 *  存储：SharedPreferences("nova_pet_hold") 里一个串，U+0003 分条、U+0002 分字段。 */
public final class Hold {
    private Hold() {}

    private static final String NAME = "nova_pet_hold";
    private static final String LIST = "list";
    private static final String fieldSep = "\u0002";
    private static final String recordSep = "\u0003";
    private static long lastId = 0;

    public static final int KEEP_GONE = 30;   // 带走超过这么多天的留档，trim 时删
    public static final int IDLE = 60;        // 这么久没提，温柔问一次

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 一条登记单。gone>0 表示"人来拿过了"（留档不删）。 */
    public static final class I {
        public long id;
        public String who = "";
        public String what = "";
        public long at;     // 收到那天（本地零点）
        public long back;   // 说好哪天来拿（0=没说）
        public String note = "";
        public long gone;   // 0=还在；否则为带走那天

        public boolean has() { return gone <= 0; }
        public String whoVal() { return who == null || who.isEmpty() ? "不知道是谁的" : who; }
        public String whatVal() { return what == null || what.isEmpty() ? "没写是什么" : what; }
        public int days() {
            int d = dayNo(System.currentTimeMillis()) - dayNo(at);
            return d < 0 ? 0 : d;
        }
        public String agoText() {
            int d = days();
            if (d <= 0) return "今天刚到手";
            if (d == 1) return "昨天拿到的";
            if (d < 30) return "放了 " + d + " 天";
            if (d < 365) return "放了 " + (d / 30) + " 个月";
            return "放了 " + (d / 365) + " 年多了";
        }
        /** 距"说好来拿"还差几天：0=今天，<0=过了日子，-9999=没说好哪天 */
        public int left() {
            if (back <= 0) return -9999;
            return dayNo(back) - dayNo(System.currentTimeMillis());
        }
        public boolean hasDay() { return back > 0; }
        public boolean overdue() { return hasDay() && left() < 0; }
        public String dayText() {
            if (!hasDay()) return "没说哪天来拿";
            int l = left();
            if (l == 0) return "说好今天来拿";
            if (l == 1) return "说好明天来拿";
            if (l > 0) return "说好还有 " + l + " 天来拿";
            if (l == -1) return "昨天就该拿走了";
            return "过了日子 " + (-l) + " 天了";
        }
        /** 一句话描述这件东西 */
        public String line() {
            String s = whoVal() + "的" + whatVal() + "，在我这儿" + agoText();
            if (hasDay()) s += "，" + dayText();
            return s;
        }
    }

    private static synchronized void save(Context c, List<I> v) {
        StringBuilder sb = new StringBuilder();
        for (I h : v) {
            if (sb.length() > 0) sb.append(recordSep);
            sb.append(h.id).append(fieldSep)
                    .append(clean(h.who)).append(fieldSep)
                    .append(clean(h.what)).append(fieldSep)
                    .append(h.at).append(fieldSep)
                    .append(h.back).append(fieldSep)
                    .append(clean(h.note)).append(fieldSep)
                    .append(h.gone);
        }
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<I> all(Context c) {
        List<I> v = new ArrayList<>();
        String s = prefs(c).getString(LIST, "");
        if (s.isEmpty()) return v;
        for (String rec : s.split(recordSep)) {
            String[] f = rec.split(fieldSep, -1);
            if (f.length < 5) continue;
            I h = new I();
            try { h.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            h.who = f[1];
            h.what = f[2];
            h.at = parseLong(f[3], 0);
            h.back = parseLong(f[4], 0);
            h.note = f.length > 5 ? f[5] : "";
            h.gone = f.length > 6 ? parseLong(f[6], 0) : 0;
            v.add(h);
        }
        return v;
    }

    /** 在手上的 = 还没人来拿的，有"说好哪天来拿"的排前（日子早的更前），
     *  没说哪天的按放得久的排前。 */
    public static List<I> list(Context c) {
        List<I> v = new ArrayList<>();
        for (I h : all(c)) if (h.has()) v.add(h);
        Collections.sort(v, new Comparator<I>() {
            public int compare(I a, I b) {
                boolean da = a.hasDay(), db = b.hasDay();
                if (da != db) return da ? -1 : 1;
                if (da) return Long.valueOf(a.back).compareTo(b.back);
                if (a.at != b.at) return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return v;
    }

    /** 留档：已经带走的，最近带走的排前。 */
    public static List<I> goneList(Context c) {
        List<I> v = new ArrayList<>();
        for (I h : all(c)) if (!h.has()) v.add(h);
        Collections.sort(v, new Comparator<I>() {
            public int compare(I a, I b) {
                return Long.valueOf(b.gone).compareTo(a.gone);
            }
        });
        return v;
    }

    public static synchronized I add(Context c, String who, String what, String note, long back) {
        I h = new I();
        h.id = newId();
        h.who = clean(who);
        h.what = clean(what);
        h.note = clean(note);
        h.at = todayStart();
        h.back = back > 0 ? back : 0;
        h.gone = 0;
        List<I> v = all(c);
        v.add(h);
        save(c, v);
        try { Bus.good(c, "hold_in", 1); } catch (Exception ignored) {}
        return h;
    }

    /** 标记"人来拿过了"：留档不删。 */
    public static synchronized void gone(Context c, long id) {
        List<I> v = all(c);
        for (I h : v) {
            if (h.id != id) continue;
            h.gone = todayStart();
            save(c, v);
            try { Bus.good(c, "hold_back", 1); } catch (Exception ignored) {}
            return;
        }
    }

    /** 取消"带走了"，放回手上 */
    public static synchronized void undo(Context c, long id) {
        List<I> v = all(c);
        for (I h : v) {
            if (h.id != id) continue;
            h.gone = 0;
            save(c, v);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> v = all(c);
        for (int i = v.size() - 1; i >= 0; i--) {
            if (v.get(i).id == id) { v.remove(i); break; }
        }
        save(c, v);
    }

    /** 收纳：删掉已带走超过 KEEP_GONE 天的留档，返回删掉几条。 */
    public static synchronized int trim(Context c) {
        List<I> v = all(c);
        int n = 0;
        for (int i = v.size() - 1; i >= 0; i--) {
            I h = v.get(i);
            if (h.has()) continue;
            if (dayNo(System.currentTimeMillis()) - dayNo(h.gone) > KEEP_GONE) {
                v.remove(i);
                n++;
            }
        }
        if (n > 0) save(c, v);
        return n;
    }

    /** 按谁的、什么、备注查（不分大小写），已带走的也算 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I h : all(c)) {
            if (contains(h.who, k) || contains(h.what, k) || contains(h.note, k)) out.add(h);
        }
        return out;
    }

    /** 到了或过了说好的日子还在手上的：今天已提醒过就不说 */
    public static I dueSay(Context c) {
        if (toldToday(c)) return null;
        for (I h : list(c)) {
            if (h.hasDay() && h.left() <= 0) return h;
        }
        return null;
    }

    /** 放太久没人提的：上次提醒不到 7 天就不问，挑没说哪天来里放得最久的 */
    public static I idleSay(Context c) {
        if (toldRecently(c, 7)) return null;
        I pick = null;
        for (I h : list(c)) {
            if (h.hasDay()) continue;
            if (h.days() < IDLE) continue;
            if (pick == null || h.at < pick.at) pick = h;
        }
        return pick;
    }

    /** 提醒文案 */
    public static String alertText(I h) {
        if (h == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(h.whoVal()).append("的").append(h.whatVal()).append("」");
        if (h.hasDay()) {
            sb.append("，").append(h.dayText()).append("，还在你这儿。");
        } else {
            sb.append("在你这儿已经 ").append(h.days()).append(" 天了。");
        }
        if (h.note != null && !h.note.isEmpty()) sb.append("当时说的是「").append(h.note).append("」。");
        return sb.toString();
    }

    public static void markTold(Context c) {
        prefs(c).edit().putString("hold_told", today() + "_" + System.currentTimeMillis()).apply();
    }

    /** 一句话概括手上搁着的东西 */
    public static String phrase(Context c) {
        List<I> v = list(c);
        if (v.isEmpty()) return "眼下没有搁在你这儿的东西。谁把东西落下了、托你收着了，都记在这儿。";
        int late = 0, longAgo = 0;
        for (I h : v) if (h.overdue()) late++;
        for (I h : v) if (!h.hasDay() && h.days() >= IDLE) longAgo++;
        StringBuilder sb = new StringBuilder();
        sb.append("手上搁着 ").append(v.size()).append(" 样别人的东西");
        if (late > 0) sb.append("，其中 ").append(late).append(" 样已经过了说好的日子");
        else if (longAgo > 0) sb.append("，有 ").append(longAgo).append(" 样放了很久没人提");
        I old = v.get(0);
        for (I h : v) if (h.at < old.at) old = h;
        sb.append("。放得最久的是").append(old.whoVal()).append("的")
                .append(old.whatVal()).append("，").append(old.agoText()).append("。");
        return sb.toString();
    }

    /** 简短统计；手上没东西时返回 null */
    public static String stats(Context c) {
        List<I> v = list(c);
        if (v.isEmpty()) return null;
        int late = 0;
        for (I h : v) if (h.overdue()) late++;
        return "" + v.size() + " 样在手上" + (late > 0 ? "，" + late + " 样过了日子" : "");
    }

    // ---- 内部 ----

    private static boolean toldToday(Context c) {
        String s = prefs(c).getString("hold_told", "");
        return s.startsWith(today() + "_");
    }

    private static boolean toldRecently(Context c, int days) {
        String s = prefs(c).getString("hold_told", "");
        int u = s.indexOf('_');
        if (u < 0) return false;
        long ts = parseLong(s.substring(u + 1), 0);
        if (ts <= 0) return false;
        return dayNo(System.currentTimeMillis()) - dayNo(ts) < days;
    }

    /** 当天零点的 ms */
    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)
                + c.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        return "" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(fieldSep, " ").replace(recordSep, " ").trim();
    }

    private static boolean contains(String hay, String k) {
        if (hay == null || hay.isEmpty()) return false;
        return hay.toLowerCase().contains(k.toLowerCase());
    }

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignored) {}   // 保证同一毫秒内两次 add 也不撞 id
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 用户亲手记下的一串串流程：名字、编号的步骤、走过几趟、最近一次哪天走的、一行备注。
 * 全部存在本机的 SharedPreferences 里。
 */
public final class Loop {
    private Loop() {}

    public static final class L {
        public long id;
        public String name = "";
        /** 这一串步骤，用 STEP_SEP 拼起来存 */
        public String steps = "";
        public String note = "";
        public long at;
        public long last;   // 0 没走过
        public int runs;    // 走过几趟

        public String nameVal() { return (name == null || name.isEmpty()) ? "没名字的那一套" : name; }

        public List<String> stepList() {
            List<String> r = new ArrayList<>();
            if (steps == null || steps.isEmpty()) return r;
            for (String s : steps.split(STEP_SEP)) {
                if (s != null && !s.trim().isEmpty()) r.add(s.trim());
            }
            return r;
        }
        public int count() { return stepList().size(); }
        public String countText() {
            int n = count();
            if (n == 0) return "连第一步都还没写";
            return n + " 步";
        }
        public String runsText() {
            if (runs <= 0) return "一趟也没走过";
            if (runs == 1) return "走过 1 趟";
            return "走过 " + runs + " 趟";
        }
        public int sinceLast() { // -1 没走过
            if (last <= 0) return -1;
            int d = dayNo(System.currentTimeMillis()) - dayNo(last);
            return d < 0 ? 0 : d;
        }
        public String lastText() {
            int d = sinceLast();
            if (d < 0) return "还没走过";
            if (d == 0) return "今天刚走过";
            if (d == 1) return "昨天走了一趟";
            if (d < 30) return d + " 天前走过";
            if (d < 365) return (d / 30) + " 个月前走过";
            return (d / 365) + " 年多没走了";
        }
        /** 每步一行，带编号： "1. 关总阀\n2. 拧掉滤芯\n3. 换上新的" */
        public String line() {
            StringBuilder sb = new StringBuilder();
            List<String> l = stepList();
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append("\n");
                sb.append(i + 1).append(". ").append(l.get(i));
            }
            return sb.toString();
        }
    }

    private static final String NAME = "nova_pet_loop";
    private static final String LIST = "list";

    private static final String ITEM_SEP = "\u0003";
    private static final String FIELD_SEP = "\u0002";
    private static final String STEP_SEP = "\u0004";

    public static final int WEAR = 6; // 走过这么多趟还没挂备注的那一套，才值得提一句

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void save(Context c, List<L> all) {
        StringBuilder sb = new StringBuilder();
        for (L r : all) {
            if (sb.length() > 0) sb.append(ITEM_SEP);
            sb.append(r.id).append(FIELD_SEP)
              .append(clean(r.name)).append(FIELD_SEP)
              .append(r.steps).append(FIELD_SEP)
              .append(r.at).append(FIELD_SEP)
              .append(r.last).append(FIELD_SEP)
              .append(r.runs).append(FIELD_SEP)
              .append(clean(r.note));
        }
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    /** 在库里的顺序，和渲染无关 */
    public static List<L> all(Context c) {
        List<L> r = new ArrayList<>();
        String s = prefs(c).getString(LIST, "");
        if (s.isEmpty()) return r;
        for (String item : s.split(ITEM_SEP)) {
            String[] f = item.split(FIELD_SEP, -1);
            if (f.length < 3) continue;
            L x = new L();
            try { x.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            x.name = f[1];
            x.steps = f[2];
            x.at = parseLong(f[3], 0);
            x.last = f.length > 4 ? parseLong(f[4], 0) : 0;
            x.runs = f.length > 5 ? parseInt(f[5], 0) : 0;
            x.note = f.length > 6 ? f[6] : "";
            r.add(x);
        }
        return r;
    }

    /** 常走的那几套先出来：走得多排前，其次最近走过的压前，再按名字 */
    public static List<L> list(Context c) {
        List<L> r = all(c);
        Collections.sort(r, new Comparator<L>() {
            @Override
            public int compare(L x, L y) {
                if (x.runs != y.runs) return y.runs - x.runs;
                if (x.last != y.last) return x.last < y.last ? 1 : (x.last > y.last ? -1 : 0);
                return x.nameVal().compareTo(y.nameVal());
            }
        });
        return r;
    }

    public static synchronized L add(Context c, String name, String firstStep) {
        L x = new L();
        x.id = newId();
        x.name = clean(name);
        String s = clean(firstStep);
        if (!s.isEmpty()) x.steps = s; else x.steps = "";
        x.at = todayStart();
        x.last = 0;
        x.runs = 0;
        x.note = "";
        List<L> all = all(c);
        all.add(x);
        save(c, all);
        try { Bus.good(c, "loop_add", 1); } catch (Exception e) {}
        return x;
    }

    public static synchronized void rename(Context c, long id, String name) {
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            x.name = clean(name);
            save(c, all);
            return;
        }
    }

    public static synchronized void addStep(Context c, long id, String step) {
        String s = clean(step);
        if (s.isEmpty()) return;
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            x.steps = (x.steps == null || x.steps.isEmpty()) ? s : x.steps + STEP_SEP + s;
            save(c, all);
            return;
        }
    }

    public static synchronized void setStep(Context c, long id, int n, String step) {
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            List<String> l = x.stepList();
            if (n < 0 || n >= l.size()) return;
            l.set(n, clean(step));
            x.steps = join(l);
            save(c, all);
            return;
        }
    }

    public static synchronized void dropStep(Context c, long id, int n) {
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            List<String> l = x.stepList();
            if (n < 0 || n >= l.size()) return;
            l.remove(n);
            x.steps = join(l);
            save(c, all);
            return;
        }
    }

    public static synchronized void moveUp(Context c, long id, int n) {
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            List<String> l = x.stepList();
            if (n <= 0 || n >= l.size()) return;
            String t = l.get(n);
            l.set(n, l.get(n - 1));
            l.set(n - 1, t);
            x.steps = join(l);
            save(c, all);
            return;
        }
    }

    // 走一趟累计加一，并记下今天
    public static synchronized void runOnce(Context c, long id) {
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            x.last = todayStart();
            x.runs++;
            save(c, all);
            try { Bus.good(c, "loop_run", 1); } catch (Exception e) {}
            return;
        }
    }

    /** 给这一套挂一行备注 */
    public static synchronized void note(Context c, long id, String text) {
        List<L> all = all(c);
        for (L x : all) if (x.id == id) {
            x.note = clean(text);
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<L> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) { all.remove(i); break; }
        save(c, all);
    }

    public static List<L> find(Context c, String kw) {
        List<L> r = new ArrayList<>();
        String k = kw == null ? "" : kw.trim();
        if (k.isEmpty()) return r;
        for (L x : all(c)) {
            if (contains(x.name, k) || contains(x.steps, k)) r.add(x);
        }
        return r;
    }

    /** 手表上提一句的那一套：走过至少 WEAR 趟、还没挂备注的第一套。
     *  今年已经提过就返回 null。 */
    public static L wearSay(Context c) {
        if (toldThisYear(c)) return null;
        for (L x : list(c)) {
            if (x.runs >= WEAR && (x.note == null || x.note.isEmpty())) return x;
        }
        return null;
    }

    public static String wearText(L r) {
        if (r == null) return null;
        return "「" + r.nameVal() + "」已经走过 " + r.runs + " 趟了，一次也没改过——是真的顺手，还是每次都在忍？";
    }

    public static void markWear(Context c) {
        prefs(c).edit().putString("loop_wear_told", today()).apply();
    }

    public static String phrase(Context c) {
        List<L> l = list(c);
        if (l.isEmpty()) return "还没存下哪一套。报销要贴几张票、换滤芯先关哪个阀，这种都记在这儿。";
        int steps = 0, runs = 0;
        for (L x : l) { steps += x.count(); runs += x.runs; }
        StringBuilder sb = new StringBuilder();
        sb.append("存着 ").append(l.size()).append(" 套，一共 ").append(steps).append(" 步");
        if (runs > 0) sb.append("，加起来走过 ").append(runs).append(" 趟");
        sb.append("。走得最多的是").append(l.get(0).nameVal()).append("，").append(l.get(0).countText()).append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<L> l = list(c);
        if (l.isEmpty()) return null;
        int steps = 0, runs = 0;
        for (L x : l) { steps += x.count(); runs += x.runs; }
        return l.size() + " 套 " + steps + " 步，走过 " + runs + " 趟";
    }

    // ===== 内部 =====

    private static boolean toldThisYear(Context c) {
        String last = prefs(c).getString("loop_wear_told", "");
        String t = today();
        return last.startsWith(t.substring(0, t.indexOf('-')));
    }

    private static String join(List<String> l) {
        StringBuilder sb = new StringBuilder();
        for (String s : l) {
            if (sb.length() > 0) sb.append(STEP_SEP);
            sb.append(s);
        }
        return sb.toString();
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

    private static boolean contains(String s, String k) {
        if (s == null || s.isEmpty()) return false;
        return s.toLowerCase().contains(k.toLowerCase());
    }

    private static long lastId = 0;
    private static synchronized long newId() {
        long v = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception e) {}
        if (v <= lastId) v = lastId + 1;
        lastId = v;
        return v;
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(ITEM_SEP, " ").replace(STEP_SEP, " ").trim();
    }
    private static long parseLong(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
    private static String today() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }
}

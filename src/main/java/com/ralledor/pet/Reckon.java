package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** 后来呢：把当时那句判断钉下来，隔些天原样拿回来，对照一次。 */
public final class Reckon {

    private static final String NAME = "nova_pet_reckon";
    private static final String K_LIST = "list";
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 回头看的结论；0 是还没回头看。 */
    public static final String[] VERDICT = {"还没回头看", "对了一半", "还成立", "当时想错了", "想不起当时怎么想的"};

    public static final class R {
        public long id;
        public String saying = "";
        /** 隔几天拿回来。 */
        public int span = 30;
        /** 钉下那天 0 点。 */
        public long at;
        public int verdict;
        /** 回头看时补的一句。 */
        public String note = "";

        public String sayingVal() { return (saying == null || saying.isEmpty()) ? "没写那句话" : saying; }

        public boolean answered() { return verdict > 0; }

        public int left() { return span - Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(at)); }

        public boolean due() { return !answered() && left() <= 0; }

        public String verdictText() {
            if (answered()) return VERDICT[Math.min(verdict, VERDICT.length - 1)];
            return due() ? "到日子了，该回头看" : "还有 " + left() + " 天拿回来";
        }

        public String atDateText() {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(at);
            return cal.get(Calendar.YEAR) + " 年 " + (cal.get(Calendar.MONTH) + 1) + " 月 " + cal.get(Calendar.DAY_OF_MONTH) + " 日";
        }
    }

    private Reckon() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void save(Context c, List<R> list) {
        StringBuilder sb = new StringBuilder();
        for (R r : list) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(r.id).append(FS).append(clean(r.saying)).append(FS).append(r.span).append(FS)
              .append(r.at).append(FS).append(r.verdict).append(FS).append(clean(r.note));
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部，新钉的在前。 */
    public static List<R> all(Context c) {
        List<R> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            if (f.length < 6) continue;
            R r = new R();
            try { r.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            r.saying = f[1];
            r.span = parseInt(f[2], 30);
            r.at = parseLong(f[3], 0);
            r.verdict = parseInt(f[4], 0);
            r.note = f[5];
            out.add(r);
        }
        Collections.sort(out, (a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /** 到了日子、还没回头看的，钉得最早的在前。 */
    public static List<R> pending(Context c) {
        List<R> out = new ArrayList<>();
        for (R r : all(c)) if (r.due()) out.add(0, r);
        return out;
    }

    public static synchronized R pin(Context c, String saying, int span) {
        R r = new R();
        r.id = newId();
        r.saying = clean(saying);
        r.span = span > 0 ? span : 30;
        r.at = todayStart();
        List<R> all = all(c);
        all.add(r);
        save(c, all);
        try { Bus.good(c, "reckon_pin", 1); } catch (Exception ignored) {}
        Trace.add(c, "📌", "钉下一句：" + r.sayingVal());
        return r;
    }

    /** 回头看了：verdict 取 VERDICT 的下标（2 还成立、3 当时想错了、4 想不起）。 */
    public static synchronized void answer(Context c, long id, int verdict, String note) {
        List<R> all = all(c);
        for (R r : all) if (r.id == id) {
            r.verdict = verdict;
            r.note = clean(note);
            save(c, all);
            try { Bus.good(c, "reckon_back", 1); } catch (Exception ignored) {}
            Trace.add(c, "🔄", "回头看了那句：" + r.sayingVal() + "　" + r.verdictText());
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<R> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    public static R dueSay(Context c) {
        List<R> l = pending(c);
        return l.isEmpty() ? null : l.get(0);
    }

    public static String alertText(R r) {
        return "「" + r.sayingVal() + "」——这是你 " + r.atDateText() + " 钉下的，说好隔 " + r.span
                + " 天拿回来。现在看，它还成立吗？还是当时想错了？";
    }

    /** 一句话，不会是 null。 */
    public static String phrase(Context c) {
        List<R> all = all(c);
        if (all.isEmpty()) return "还没钉下过什么。拿不准的判断写一句，过些天我原样拿回来，你再看看当时想得对不对。";
        int open = 0;
        R soon = null;
        for (R r : all) if (!r.answered()) {
            open++;
            if (soon == null || r.left() < soon.left()) soon = r;
        }
        if (open == 0) return "钉过 " + all.size() + " 句，都回头看过了。";
        int due = pending(c).size();
        if (due > 0) return "钉着 " + open + " 句，有 " + due + " 句到了回头看的日子。";
        return "钉着 " + open + " 句，最近的一句还要 " + soon.left() + " 天才拿回来。";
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

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}

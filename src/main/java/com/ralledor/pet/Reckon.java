package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 后来呢：把当时那句判断钉下来，隔些天原样拿回来，对照一次。
 *
 * 只存在本机（SharedPreferences，文件名 nova_pet_reckon，键 list）。
 * 一句一条记录，记录之间用 RS（字符 3）隔开，段之间用 FS（字符 2）隔开，
 * 段的顺序是 id、那句话、隔几天、钉下那天、结论（VERDICT 的下标）、回头看时补的一句。
 *
 * 日子按本地的整天算：钉下那天算第 0 天，满 span 天那天起就该回头看。
 * 不记「今天说过没」：到了日子、还没回头看的，每次问都会拿出来。
 */
public final class Reckon {

    private static final String NAME = "nova_pet_reckon";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从那句话和补的一句里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 回头看的结论；0 是还没回头看。下标 1 对了一半、2 还成立、3 当时想错了、4 想不起。存的是下标，别改顺序。 */
    public static final String[] VERDICT = {"还没回头看", "对了一半", "还成立", "当时想错了", "想不起当时怎么想的"};

    /** 钉下的一句话。 */
    public static final class R {
        public long id;            // 唯一（创建时刻，毫秒）；越大钉得越晚
        public String saying = ""; // 当时的原话
        /** 隔几天拿回来。 */
        public int span = 30;      // 页面上给 7 / 30 / 90 / 180 / 365
        /** 钉下那天 0 点。 */
        public long at;
        public int verdict;        // VERDICT 的下标；0 = 还没回头看
        /** 回头看时补的一句。 */
        public String note = "";   // 空 = 没补，或还没回头看

        public String sayingVal() { return (saying == null || saying.isEmpty()) ? "没写那句话" : saying; }

        public boolean answered() { return verdict > 0; }

        /** 还有几天到日子；0 = 就是今天，负数 = 过了几天。回头看过之后也照算。 */
        public int left() { return span - Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(at)); }

        /** 该回头看了：还没回头看，且到了日子（当天就算）。 */
        public boolean due() { return !answered() && left() <= 0; }

        /** 回头看过的给结论；没看过的说到没到日子。 */
        public String verdictText() {
            // An out-of-range verdict reads as the last one rather than throwing.
            if (answered()) return VERDICT[Math.min(verdict, VERDICT.length - 1)];
            return due() ? "到日子了，该回头看" : "还有 " + left() + " 天拿回来";
        }

        /** 钉下那天，写成「2024 年 3 月 5 日」这样，月和日不补 0。 */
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

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<R> list) {
        StringBuilder sb = new StringBuilder();
        for (R r : list) {
            if (sb.length() > 0) sb.append(RS);
            // Field order must match all(): id, saying, span, at, verdict, note.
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
            // The -1 limit keeps an empty trailing note; a record needs all 6 fields.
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
        // all() is newest first; adding each at index 0 turns that into oldest first.
        for (R r : all(c)) if (r.due()) out.add(0, r);
        return out;
    }

    /** 钉一句，从今天起数 span 天；span<=0 时按 30 天。 */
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
            // verdict is stored as given; callers pass 1 to 4, and 0 would make it unanswered again.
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

    /** 该拿回来的那句：钉得最早的一条；没有到日子的为 null。不记说没说过。 */
    public static R dueSay(Context c) {
        List<R> l = pending(c);
        return l.isEmpty() ? null : l.get(0);
    }

    /** 到日子的提醒：原话、钉下的日子和隔的天数。r 不能是 null。 */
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
        // soon is the unanswered one with the fewest days left; it is named only when none is due.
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

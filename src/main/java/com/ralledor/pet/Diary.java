package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 日记本：一天一篇，第一次写下时带上当时的天气和步数。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_diary，键 list）。
 * 字段之间用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；一条记录的字段顺序：
 *   日子（yyyyMMdd）、正文、天气和步数、最后写下的时刻
 * 没有单独的 id：日子本身就是这一篇的身份，同一天再写就是改写那一篇。
 */
public final class Diary {

    private static final String NAME = "nova_pet_diary";
    private static final String K_LIST = "list";
    /** Fields are split by char 2 and records by char 3; clean() strips both from user text. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private Diary() {}

    public static final class E {
        /** yyyyMMdd */
        public String day = "";    // 本地日子，8 位；也是这一篇的身份
        public String text = "";   // 正文，可以有换行；空 = 这一篇不算数
        /** 当时的天气和步数，可能为空。 */
        public String snap = "";
        /** 最后一次写下（或改写）的时刻，毫秒；老记录没有这一段时为 0。 */
        public long at;

        public boolean empty() { return text == null || text.trim().isEmpty(); }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 全部日记，新的一天在最前。 */
    public static List<E> list(Context c) {
        List<E> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // A record needs at least the day and the text, and the day key must be 8 digits
            // long; snap and at may be missing from older records.
            if (f.length < 2 || f[0].length() != 8) continue;
            E e = new E();
            e.day = f[0];
            e.text = f[1];
            e.snap = f.length > 2 ? f[2] : "";
            e.at = f.length > 3 ? parseLong(f[3]) : 0;
            out.add(e);
        }
        // yyyyMMdd keys sort as strings in date order, so this puts the newest day first.
        Collections.sort(out, new Comparator<E>() {
            public int compare(E a, E b) { return b.day.compareTo(a.day); }
        });
        return out;
    }

    /** 那一天（yyyyMMdd）的那篇；没写过为 null。拿到的也可能是空的一篇。 */
    public static E of(Context c, String day) {
        for (E e : list(c)) if (e.day.equals(day)) return e;
        return null;
    }

    /** 写下的篇数（空的不算）。 */
    public static int count(Context c) {
        int n = 0;
        for (E e : list(c)) if (!e.empty()) n++;
        return n;
    }

    /** 今天（按 Ui.dayKey 的本地日子）写了、且不是空的。 */
    public static boolean wroteToday(Context c) {
        E e = of(c, Ui.dayKey());
        return e != null && !e.empty();
    }

    /** 写下（或改写）某一天那篇；新的一篇带上当时的天气和步数。 */
    public static synchronized E put(Context c, String day, String text) {
        List<E> all = list(c);
        E e = null;
        for (E x : all) if (x.day.equals(day)) e = x;
        boolean today = day.equals(Ui.dayKey());
        // The snapshot is taken only when the entry is first created, and only for today; an
        // older day gets none and a rewrite keeps the one it already has.
        if (e == null) {
            e = new E();
            e.day = day;
            e.snap = today ? snapNow(c) : "";
            all.add(e);
        }
        e.text = clean(text);
        e.at = System.currentTimeMillis();
        save(c, all);
        // Every write to today's entry, a rewrite included, sends diary_write again.
        if (today) {
            try { Bus.good(c, "diary_write", 1); } catch (Exception ignored) {}
            try { Trace.add(c, "📖", "写下了今天这篇日记"); } catch (Exception ignored) {}
        }
        return e;
    }

    /** 删掉那一天的那篇；没有时原样存回去。 */
    public static synchronized void remove(Context c, String day) {
        List<E> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).day.equals(day)) all.remove(i);
        save(c, all);
    }

    /** "3月5日 周二"；不是今年的带上年份。 */
    public static String titleLine(String day) {
        try {
            Calendar cal = Calendar.getInstance();
            int thisYear = cal.get(Calendar.YEAR);
            cal.setTime(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).parse(day));
            String s = (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日 "
                    + WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1];
            // DAY_OF_WEEK runs 1 (Sunday) to 7, hence the - 1 into WEEK.
            return cal.get(Calendar.YEAR) == thisYear ? s : cal.get(Calendar.YEAR) + "年" + s;
        } catch (Exception e) {
            return day == null ? "" : day;
        }
    }

    /** 现在的天气（只用缓存，不联网）和今天的步数，用 " · " 连起来；都没有时为空串。 */
    private static String snapNow(Context c) {
        StringBuilder sb = new StringBuilder();
        try {
            if (Weather.hasCache(c)) {
                String w = Weather.fromCache(c).shortLine;
                if (w != null) sb.append(w.trim());
            }
        } catch (Exception ignored) {}
        try {
            int st = Steps.savedToday(c);
            // Zero steps are left out rather than written as "0 步".
            if (st > 0) sb.append(sb.length() > 0 ? " · " : "").append(st).append(" 步");
        } catch (Exception ignored) {}
        return clean(sb.toString());
    }

    private static void save(Context c, List<E> all) {
        StringBuilder sb = new StringBuilder();
        for (E e : all) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(e.day).append(FS).append(clean(e.text)).append(FS)
              .append(clean(e.snap)).append(FS).append(e.at);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FS, " ").replace(RS, " ").trim();
    }

    /** 读不出数时给 0。 */
    private static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }
}

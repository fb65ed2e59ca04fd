package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 倒数日：生日、纪念日、Deadline，还剩几天（过了的是负数）。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_days，键 list）。
 * 字段之间用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；一条记录的字段顺序：
 *   id、emoji、名字、年、月、日
 * 年写 0 就是每年重复；yearly 和 remain 不存，每次读出来时现算。
 * 最多 MAX 个，超了 add 不记。
 */
public final class Days {

    private static final String NAME = "nova_pet_days";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从图标和名字里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    /** 最多记这么多个。 */
    public static final int MAX = 30;

    public static final class D {
        public long id;       // 唯一（创建时刻，毫秒）
        public String emoji = "🎁";   // 列表里显示的图标；add 传 null 时存成空串
        public String name = "";   // 日子的名字，说话时放在「」里
        /** year 0 = 每年重复。month 1..12。 */
        public int year, month, day;
        public boolean yearly;  // 每年重复；读出来时由 year <= 0 推出，不单独存
        /** 0 今天，>0 还有几天，<0 已经过了几天；每年重复的总是数到下一回。 */
        public int remain;
    }

    private Days() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void save(Context c, List<D> list) {
        StringBuilder sb = new StringBuilder();
        for (D d : list) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(d.id).append(FS).append(clean(d.emoji)).append(FS).append(clean(d.name)).append(FS)
              .append(d.year).append(FS).append(d.month).append(FS).append(d.day);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部日子，离今天最近的在最上面（同样近的，没到的在前）。 */
    public static List<D> list(Context c) {
        List<D> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // All six fields are needed; a record without a readable id is dropped.
            if (f.length < 6) continue;
            D d = new D();
            try { d.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            // An unreadable year falls back to 0, which makes the day yearly; month and day fall
            // back to 1.
            d.emoji = f[1];
            d.name = f[2];
            d.year = parseInt(f[3], 0);
            d.month = parseInt(f[4], 1);
            d.day = parseInt(f[5], 1);
            d.yearly = d.year <= 0;
            d.remain = remainOf(d);
            out.add(d);
        }
        // Sorted by distance from today either way. On a tie (3 days ahead vs 3 days ago) the
        // larger remain wins, so the one still to come is listed first.
        Collections.sort(out, (a, b) -> Math.abs(a.remain) != Math.abs(b.remain)
                ? Math.abs(a.remain) - Math.abs(b.remain) : b.remain - a.remain);
        return out;
    }

    /** 今天该提醒的：剩 7、3、1 天和当天的。有的话当天头一回问到时发 days_near。 */
    public static List<D> dueToday(Context c) {
        List<D> out = new ArrayList<>();
        for (D d : list(c)) if (d.remain == 7 || d.remain == 3 || d.remain == 1 || d.remain == 0) out.add(d);
        Prefs p = new Prefs(c);
        // The told-day key is yyyyMMdd (Ui.dayKey), so the event goes out at most once a local
        // day however often this is called; the list itself is returned every time.
        if (!out.isEmpty() && !Ui.dayKey().equals(p.daysToldDay())) {
            p.daysToldDay(Ui.dayKey());
            try { Bus.notify(c, "days_near"); } catch (Exception ignored) {}
        }
        return out;
    }

    /** 记一个日子；已经有 MAX 个时不记，返回 null。 */
    public static synchronized D add(Context c, String emoji, String name, int year, int month, int day) {
        List<D> all = list(c);
        if (all.size() >= MAX) return null;
        D d = new D();
        d.id = newId();
        d.emoji = clean(emoji);
        d.name = clean(name);
        // A negative year is stored as 0, i.e. yearly. Month and day are stored as given; a
        // date that does not exist rolls over when counted (see dayNo).
        d.year = Math.max(0, year);
        d.month = month;
        d.day = day;
        d.yearly = d.year == 0;
        d.remain = remainOf(d);
        all.add(d);
        save(c, all);
        return d;
    }

    /** 按 id 删；没有这一条时原样存回去。 */
    public static synchronized void remove(Context c, long id) {
        List<D> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 一句话，不会是 null。 */
    public static String phrase(D d) {
        if (d.remain == 0) return "今天就是「" + d.name + "」！";
        if (d.remain > 0) return "离「" + d.name + "」还有 " + d.remain + " 天";
        return "「" + d.name + "」已经过去 " + (-d.remain) + " 天了";
    }

    // ---- 内部 ----

    /** 今天到这个日子差几天（见 D.remain）；每年重复的按今年算，今年已过就算到明年。 */
    private static int remainOf(D d) {
        Calendar today = Calendar.getInstance();
        int y = d.yearly ? today.get(Calendar.YEAR) : d.year;
        int r = dayNo(y, d.month, d.day) - dayNo(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        // A yearly day already gone this year counts to next year's.
        if (d.yearly && r < 0) r = dayNo(y + 1, d.month, d.day) - dayNo(y, today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        return r;
    }

    /** Days since the epoch for a calendar date; UTC keeps every day exactly 24 h long. */
    private static int dayNo(int y, int m, int d) {
        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        cal.clear();
        // The calendar is lenient, so a date that does not exist rolls forward: Feb 29 counts
        // as Mar 1 in a year without one.
        cal.set(y, m - 1, d);
        return (int) (cal.getTimeInMillis() / 86_400_000L);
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

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}

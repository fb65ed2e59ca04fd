package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 它的成长日志：每天摸了几下、说了几句、一起走了多少步、当天的亲密等级，还有一辈子的总数。
 * 存法：nova_pet_log 里每天每样一个 &lt;key&gt;_yyyyMMdd 计数，&lt;key&gt;_all 是总数，first 是认识那天。
 * key 是 plays（摸）、talks（说话）、steps（步数）；bond_yyyyMMdd 是那天最后一回记一笔时的亲密等级，
 * seen_yyyyMMdd 标着那天已经清过一回旧键。first 也是 yyyyMMdd 字符串。日期都按本地时区算。
 */
public final class PetLog {
    private static final String NAME = "nova_pet_log";
    /** history() 最多往回数这么多天。 */
    private static final int SPAN = 366;
    private static final DateTimeFormatter KEY = DateTimeFormatter.BASIC_ISO_DATE;   // yyyyMMdd

    /** 一天。month 从 1 起；mood 0-100，0 是那天没见面、没有心情可记。 */
    public static final class Day {
        // bond: 亲密等级（至少 1）；plays / talks / steps: 那天摸的次数、说的句数、走的步数
        public int year, month, day, bond, plays, talks, steps, mood;

        /** 那天见过面：摸过或者说过话。 */
        public boolean active() { return plays > 0 || talks > 0; }

        /** 那天有多热闹：摸一下、说一句各算 1，走 2000 步算 1。 */
        public int heat() { return plays + talks + steps / 2000; }
    }

    private final Context ctx;
    private final SharedPreferences sp;

    public PetLog(Context c) {
        ctx = c;
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // The first time anything asks, today becomes the day they met.
        if (!sp.contains("first")) sp.edit().putString("first", today()).apply();
    }

    // Today's local date as yyyyMMdd: the suffix of every per-day key.
    private static String today() { return LocalDate.now().format(KEY); }

    /** 认识那天；存的日子在未来或读不出来，就当今天。 */
    private LocalDate first() {
        try {
            LocalDate f = LocalDate.parse(sp.getString("first", today()), KEY);
            return f.isAfter(LocalDate.now()) ? LocalDate.now() : f;
        } catch (Exception e) {
            return LocalDate.now();
        }
    }

    /** 记一笔：key 是 plays / talks / steps，n 加到今天和总数上。 */
    public synchronized void bump(String key, int n) {
        if (key == null || key.isEmpty() || n <= 0) return;
        String d = today();
        SharedPreferences.Editor e = sp.edit();
        e.putInt(key + "_" + d, sp.getInt(key + "_" + d, 0) + n);
        e.putInt(key + "_all", sp.getInt(key + "_all", 0) + n);
        // The day's bond is rewritten on every bump, so it ends as the last level seen that day.
        try { e.putInt("bond_" + d, new Bond(ctx).level()); } catch (Exception ignored) {}
        // The first write of a day drops per-day keys older than the span history() reads.
        if (!sp.contains("seen_" + d)) {
            String cut = LocalDate.now().minusDays(SPAN + 30).format(KEY);
            for (String k : sp.getAll().keySet()) {
                int u = k.lastIndexOf('_');
                String tail = u < 0 ? "" : k.substring(u + 1);
                // Any key ending in an 8-digit date before the cut goes, seen_ and bond_ ones too;
                // the _all totals and first have no such suffix and stay.
                if (tail.length() == 8 && tail.compareTo(cut) < 0 && Character.isDigit(tail.charAt(0))) e.remove(k);
            }
            e.putBoolean("seen_" + d, true);
        }
        e.apply();
    }

    /** 从认识那天（最多往回一年）到今天，一天一条，旧的在前。 */
    public List<Day> history() {
        Map<String, ?> all = sp.getAll();
        LocalDate end = LocalDate.now();
        LocalDate d = first();
        // At most SPAN days: an earlier first day is clipped to SPAN - 1 days before today.
        if (d.isBefore(end.minusDays(SPAN - 1))) d = end.minusDays(SPAN - 1);
        List<Day> out = new ArrayList<>();
        int bond = 0;
        for (; !d.isAfter(end); d = d.plusDays(1)) {
            String k = d.format(KEY);
            Day x = new Day();
            x.year = d.getYear();
            x.month = d.getMonthValue();
            x.day = d.getDayOfMonth();
            x.plays = num(all.get("plays_" + k));
            x.talks = num(all.get("talks_" + k));
            x.steps = num(all.get("steps_" + k));
            // A day with no record keeps the level of the day before.
            int b = num(all.get("bond_" + k));
            if (b > 0) bond = b;
            x.bond = bond > 0 ? bond : 1;
            // Mood is 0 on a day without contact, else 60 plus 4 per heat point, at most 100.
            x.mood = x.active() ? Math.min(100, 60 + x.heat() * 4) : 0;
            out.add(x);
        }
        return out;
    }

    private static int num(Object o) {
        return o instanceof Integer ? (Integer) o : 0;
    }

    /** 陪我一起的第几天：认识那天算第 1 天。 */
    public int daysTogether() {
        return (int) ChronoUnit.DAYS.between(first(), LocalDate.now()) + 1;
    }

    /** 连续见面几天：数到今天；今天还没见面就从昨天往回数。 */
    public int streak() {
        List<Day> h = history();
        int i = h.size() - 1;
        if (i >= 0 && !h.get(i).active()) i--;
        int n = 0;
        for (; i >= 0 && h.get(i).active(); i--) n++;
        return n;
    }

    /** 一辈子一共走的步数、说过的话：读 _all 总数，不受 history() 一年的限制。 */
    public int stepsAll() { return total("steps"); }

    public int talksAll() { return total("talks"); }

    private int total(String key) { return sp.getInt(key + "_all", 0); }

    /** 今天的心情，一个词。 */
    public String moodWord() {
        List<Day> h = history();
        int m = h.isEmpty() ? 0 : h.get(h.size() - 1).mood;
        if (m == 0) return "平平";
        if (m >= 90) return "超好";
        if (m >= 75) return "很好";
        return "不错";
    }

    /** 最近 days 天里一共摸了几下（含今天）。 */
    public int recentPlays(int days) {
        List<Day> h = history();
        int n = 0;
        for (int i = Math.max(0, h.size() - days); i < h.size(); i++) n += h.get(i).plays;
        return n;
    }

    /** 徽章的五条线，和 bars() 一一对应。 */
    public static final String[] BADGE = {"认识天数", "连续见面", "说过的话", "摸摸", "走路"};

    /** 每条线 {现在的数, 一道道坎…}：认识天数、连续见面、说话、摸摸、走路。 */
    public long[][] bars() {
        return new long[][]{
                {daysTogether(), 7, 30, 100, 365},
                {streak(), 3, 7, 30},
                {talksAll(), 10, 100, 1000},
                {total("plays"), 10, 100, 1000},
                {stepsAll(), 10000, 100000, 1000000},
        };
    }

    /** 拿到了几枚徽章：每条线上迈过的坎各算一枚。 */
    public int achCount() {
        int n = 0;
        for (long[] b : bars()) for (int i = 1; i < b.length; i++) if (b[0] >= b[i]) n++;
        return n;
    }
}

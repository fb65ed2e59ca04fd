/*
 * Stores one 1-to-10 rating per calendar day in a private SharedPreferences file, keyed by
 * yyyyMMdd strings with values of the form score|note. put writes or removes entries, and get and
 * note split a value at its first bar. recent, count, avg, streak and allMap are built on get, so
 * malformed or out-of-range values read as unscored everywhere. comment combines the day's score
 * with the previous week's average, that day's Mood entry, the note and the current streak into
 * one sentence.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Score {
    private static final String NAME = "nova_pet_score";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Offset is in days from today, negative for the past; Calendar handles month and year
     * rollover.
     */
    public static String dayKey(int offsetDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offsetDays);
        return fmtDay(c);
    }

    public static String todayKey() { return Ui.dayKey(); }

    private static String fmtDay(Calendar c) {
        return String.format(Locale.CHINA, "%04d%02d%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // 写入：score 为 0 或负数时删掉这天的分，也不计入日志。范围夹在 1~10
    public static void put(Context c, String day, int score, String note) {
        if (c == null || day == null) return;
        // Zero or negative deletes the day and returns before logging. Only the upper bound is
        // clamped here, and get rejects anything below 1.
        if (score <= 0) { sp(c).edit().remove(day).apply(); return; }
        if (score > 10) score = 10;
        // Bars in the note become spaces, so the first bar in the stored value always separates
        // score from note.
        String n = note == null ? "" : note.replace("|", " ").trim();
        sp(c).edit().putString(day, score + "|" + n).apply();
        try { Trace.add(c, "🌟", score > 0 ? "给这天打了 " + score + " 分" : "把那天的分撤了"); } catch (Exception ignored) {}
    }

    // -1 表示没打
    public static int get(Context c, String day) {
        String v = sp(c).getString(day, "");
        if (v == null || v.isEmpty()) return -1;
        int i = v.indexOf('|');
        // Only the text before the first bar is parsed; anything unparsable or outside 1 to 10
        // yields -1.
        try { int s = Integer.parseInt(i < 0 ? v : v.substring(0, i)); return (s < 1 || s > 10) ? -1 : s; }
        catch (Exception e) { return -1; }
    }

    public static String note(Context c, String day) {
        String v = sp(c).getString(day, "");
        if (v == null) return "";
        int i = v.indexOf('|');
        // No bar, or a bar as the last character, gives an empty note.
        return i < 0 || i >= v.length() - 1 ? "" : v.substring(i + 1);
    }

    public static int today(Context c) { return get(c, todayKey()); }

    // 最近 n 天的分数，按从远到近，没打分的是 -1
    public static int[] recent(Context c, int n) {
        // n must not be negative, since new int[n] would throw. With n of 3, the slots hold the
        // day before yesterday, yesterday and today.
        int[] out = new int[n];
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -(n - 1));
        for (int i = 0; i < n; i++) {
            out[i] = get(c, fmtDay(cal));
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    public static int count(Context c) {
        int n = 0;
        try {
            for (String k : sp(c).getAll().keySet()) {
                // Only eight-character keys with a valid score are counted.
                if (k != null && k.length() == 8 && get(c, k) > 0) n++;
            }
        } catch (Exception ignored) {}
        return n;
    }

    public static double avg(Context c, int days) {
        int[] a = recent(c, days);
        int s = 0, n = 0;
        for (int v : a) if (v > 0) { s += v; n++; }
        // Returns -1 when no day in the window is scored; unscored days are left out of the mean
        // rather than counted as zero.
        return n == 0 ? -1 : (s * 1.0 / n);
    }

    public static int streak(Context c) {
        int k = 0;
        // An unscored today does not break the streak, because counting then starts from
        // yesterday. The loop stops at the first unscored day and looks back at most 400 days.
        int off = today(c) > 0 ? 0 : -1;
        while (off > -400) {
            if (get(c, dayKey(off)) > 0) k++; else break;
            off--;
        }
        return k;
    }

    // 一句话点评：比近况、比心情，再带上备注和连续天数
    public static String comment(Context c, String day) {
        int s = get(c, day);
        if (s < 0) return "还没打分呢。睡前给它一个数字，回头看的时候最有用。";

        String note = note(c, day);
        double avg = -1;
        int n = 0;
        int sum = 0, cnt = 0;
        // 前 7 天（不含当天）的平均分，出错就不算平均
        int off = -7;
        while (true) {
            if (off > -1) {
                if (cnt >= 3) { avg = sum * 1.0 / cnt; n = cnt; }
                break;
            }
            try {
                Calendar k = Calendar.getInstance();
                k.clear();
                k.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1,
                        Integer.parseInt(day.substring(6, 8)) + off);
                int v = get(c, fmtDay(k));
                if (v > 0) { sum += v; cnt++; }
            } catch (Exception ignored) {
                break;
            }
            off++;
        }

        StringBuilder sb = new StringBuilder();
        if (cnt >= 3) {
            double d = s - avg;
            // With a prior average of 6.0, a score of 8 gives a difference of 2 and the
            // higher-than-usual remark, while 5 gives -1 and the about-the-same remark.
            if (d >= 1.5) sb.append("比之前那 ").append(n).append(" 天高出不少。");
            else if (d <= -1.5) sb.append("低了，最近有点难熬？");
            else sb.append("跟最近差不多。");
        } else sb.append("先攒几天，之后就能看出起伏了。");

        // 分数和心情日记记的心情放一起看，差太大就点一句
        try {
            Mood.M m = Mood.of(c, day);
            if (m != null && m.level >= 0 && m.level <= 4) {
                // Levels 3 and 4 count as low mood. The remark appears only when score and mood
                // disagree: 7 or more against low mood, or 4 or less against mood that is not low.
                boolean bad = m.level >= 3;
                if (bad && s >= 7) sb.append("那天心情记的是「").append(Mood.NAME5[m.level]).append("」——但这一天你还是给了 ").append(s).append(" 分，说明不止心情这一件事。");
                else if (!bad && s <= 4) sb.append("心情不差，可这一天只给了 ").append(s).append(" 分，多半是别的东西在拖着。");
            }
        } catch (Exception ignored) {}

        if (!note.isEmpty()) sb.append("你写的是：").append(note).append("。");
        // streak counts back from today, not from the day being commented on.
        int st = streak(c);
        if (st >= 3) sb.append("已经连着 ").append(st).append(" 天记下来了。");
        return sb.toString();
    }

    public static Map<String, Integer> allMap(Context c) {
        Map<String, Integer> m = new HashMap<>();
        try {
            for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
                String k = e.getKey();
                // Keys of other lengths are skipped, as are stored values that get rejects.
                if (k == null || k.length() != 8) continue;
                int s = get(c, k);
                if (s > 0) m.put(k, s);
            }
        } catch (Exception ignored) {}
        return m;
    }

    // 分数对应的颜色：低分暖色，高分冷色
    public static int color(int s) {
        // Bands are 9 and up, 7-8, 5-6, 3-4, and below 3; -1 falls into the last band.
        if (s >= 9) return Pal.c(0xFF5AC8A8);
        if (s >= 7) return Pal.c(0xFF7CC36E);
        if (s >= 5) return Pal.c(0xFFFFB86C);
        if (s >= 3) return Pal.c(0xFFFF9F5C);
        return Pal.c(0xFFFF8FA3);
    }
}

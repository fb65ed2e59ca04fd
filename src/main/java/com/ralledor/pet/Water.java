/*
 * Tracks cups of water drunk each day in a private SharedPreferences file, with a daily goal that
 * starts at 8 cups. Cached weather and today's step count raise that goal, unless the user pins a
 * fixed number. Each read of the day's state first calls roll(), which on the first call of a new
 * day archives the old day's count and a met/unmet flag into a pipe-separated history string, then
 * resets the counter. drink() snapshots the goal as it stands under a per-day "g_" key, and goal()
 * prefers that snapshot. checkSay() turns the same state into an occasional reminder line, keeping
 * its own "said" timestamp.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * 喝水追踪：点「喝了一杯」才算；每日目标从 8 杯起，按天气和步数往上加，也可以自己钉死；
 * 在提醒时段内未达标会在对话里轻声提醒。
 */
public final class Water {
    private Water() {}

    private static final String NAME = "nova_pet_water";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String key(long ms) {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(ms));
    }

    public static int cupMl(Context context) {
        int ml = prefs(context).getInt("cup", 250);
        // A stored value of zero or below falls back to 250 ml, because setCupMl stores whatever
        // it is given.
        return ml > 0 ? ml : 250;
    }

    public static void setCupMl(Context context, int ml) {
        prefs(context).edit().putInt("cup", ml).apply();
    }

    /** 0=按天气/活动自动定；>0=你自己钉的每日目标杯数。*/
    public static int fixedGoal(Context context) {
        return prefs(context).getInt("goal", 0);
    }

    public static void setFixedGoal(Context context, int cups) {
        // Dropping today's goal snapshot makes goal() fall back to goalNow(), so the new pinned
        // value takes effect at once instead of after the next drink.
        prefs(context).edit().putInt("goal", cups)
                .remove("g_" + key(System.currentTimeMillis())).apply();
    }

    public static int gapMin(Context context) {
        // A value of 0 means reminders are off; setGapMin clamps negatives to 0, and enabled() and
        // checkSay both test for it.
        return prefs(context).getInt("gap", DEFAULT_GAP);
    }

    public static boolean enabled(Context context) {
        return gapMin(context) > 0;
    }

    public static void setGapMin(Context context, int gapMinutes) {
        prefs(context).edit().putInt("gap", Math.max(0, gapMinutes)).apply();
    }

    /**
     * Detects a new day by comparing the stored "day" key with today's. On the very first call
     * "day" is empty, so nothing is archived. "last" is reset, but "said" is not; checkSay covers
     * that by flooring at midnight.
     */
    private static void roll(Context context) {
        SharedPreferences p = prefs(context);
        String today = key(System.currentTimeMillis());
        String day = p.getString("day", "");
        if (today.equals(day)) return;
        if (!day.isEmpty()) {
            int cnt = p.getInt("cnt", 0);
            // The archived goal is the old day's snapshot, or today's live goal if nothing was
            // drunk that day.
            pushHist(context, day, cnt, goalOfDay(context, day));
        }
        p.edit().putString("day", today).putInt("cnt", 0).putLong("last", 0).apply();
    }

    private static int goalOfDay(Context context, String yyyyMMdd) {
        // The clamp applies only to the archived target. A pinned goal of 20 is used as 20 by
        // goal(), but here it is recorded as 14, so 15 cups on such a day archive as met.
        return Math.max(4, Math.min(14, prefs(context).getInt("g_" + yyyyMMdd, goalNow(context))));
    }

    /**
     * Rows have the form day:count:flag, where the flag is 1 when count >= goal. For example, 7
     * cups against a goal of 8 stores flag 0. A row for the same day is replaced in place rather
     * than duplicated.
     */
    private static void pushHist(Context context, String day, int count, int goal) {
        String raw = prefs(context).getString("hist", "");
        List<String> rows = new ArrayList<>();
        for (String one : raw.split("\\|")) if (!one.isEmpty()) rows.add(one);
        boolean done = false;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(day + ":")) {
                rows.set(i, day + ":" + count + ":" + (count >= goal ? "1" : "0"));
                done = true;
            }
        }
        if (!done) rows.add(day + ":" + count + ":" + (count >= goal ? "1" : "0"));
        while (rows.size() > 90) rows.remove(0);
        StringBuilder sb = new StringBuilder();
        for (String one : rows) {
            if (sb.length() > 0) sb.append("|");
            sb.append(one);
        }
        prefs(context).edit().putString("hist", sb.toString()).apply();
    }

    public static int today(Context context) {
        roll(context);
        return prefs(context).getInt("cnt", 0);
    }

    public static long lastAt(Context context) {
        roll(context);
        return prefs(context).getLong("last", 0);
    }

    /**
     * synchronized serialises the read-increment-write within this process. The goal snapshot is
     * rewritten on every drink, so later weather or step changes do show up in today's target.
     */
    public static synchronized int drink(Context context) {
        roll(context);
        SharedPreferences p = prefs(context);
        int n = p.getInt("cnt", 0) + 1;
        p.edit().putInt("cnt", n).putLong("last", System.currentTimeMillis())
                .putInt("g_" + key(System.currentTimeMillis()), goalNow(context)).apply();
        // goal() reads the snapshot just written, because apply() updates the in-memory map
        // immediately. The event fires only when the count lands exactly on the goal, so drinking
        // past it does not repeat it.
        if (n == goal(context)) {
            try {
                Bus.good(context, "water_goal", 3);
            } catch (Exception ignored) {
            }
        }
        // A failure in Bus or Trace is swallowed, so the count is still returned.
        try {
            Trace.add(context, "💧", "喝了一杯水");
        } catch (Exception ignored) {
        }
        return n;
    }

    public static synchronized void undo(Context context) {
        roll(context);
        SharedPreferences p = prefs(context);
        int n = p.getInt("cnt", 0);
        // The count never goes below zero, and "last" keeps the time of the undone drink.
        if (n <= 0) return;
        p.edit().putInt("cnt", n - 1).apply();
    }

    /**
     * Worked example: tMax 33 gives +2, feels 35 gives +1 and 7000 steps gives +1, so the goal is
     * 12. With no pin, base can only range from 8 to 13.
     */
    public static int goalNow(Context context) {
        int fixed = fixedGoal(context);
        if (fixed > 0) return fixed;
        int base = 8;
        try {
            Weather.Data w = Weather.fromCache(context);
            if (w != null) {
                // A tMax of zero or below is treated as missing, and the current temperature is
                // used instead.
                double t = w.tMax > 0 ? w.tMax : w.temp;
                if (t >= 32) base += 2; else if (t >= 27) base += 1;
                if (w.feels >= 34) base += 1;
            }
        } catch (Exception ignored) {
        }
        try {
            int steps = Steps.savedToday(context);
            if (steps >= 12000) base += 2; else if (steps >= 6000) base += 1;
        } catch (Exception ignored) {
        }
        return Math.max(4, Math.min(14, base));
    }

    public static int goal(Context context) {
        roll(context);
        int saved = prefs(context).getInt("g_" + key(System.currentTimeMillis()), 0);
        return saved > 0 ? saved : goalNow(context);
    }

    /**
     * Repeats goalNow's thresholds to explain them, so both methods must change together. For
     * example, 29 degrees and 13000 steps yield a one-cup temperature part and a two-cup steps
     * part, joined by a Chinese semicolon.
     */
    public static String why(Context context) {
        if (fixedGoal(context) > 0) return "你自己钉的，每天都是这一个数";
        List<String> parts = new ArrayList<>();
        int base = 8;
        try {
            Weather.Data w = Weather.fromCache(context);
            if (w != null) {
                double t = w.tMax > 0 ? w.tMax : w.temp;
                if (t >= 32) {
                    parts.add("今天 " + Math.round(t) + " 度，多两杯");
                    base += 2;
                } else if (t >= 27) {
                    parts.add("今天 " + Math.round(t) + " 度，多一杯");
                    base += 1;
                }
                if (w.feels >= 34) {
                    parts.add("体感更热，再多一杯");
                    base += 1;
                }
            }
        } catch (Exception ignored) {
        }
        try {
            int steps = Steps.savedToday(context);
            if (steps >= 12000) {
                parts.add("走了 " + Steps.human(steps) + " 步，多两杯");
                base += 2;
            } else if (steps >= 6000) {
                parts.add("走了 " + Steps.human(steps) + " 步，多一杯");
                base += 1;
            }
        } catch (Exception ignored) {
        }
        if (parts.isEmpty()) return "八杯起步；天热或走得多会自动往上加";
        StringBuilder sb = new StringBuilder("八杯起步，");
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append("；");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * The result is ordered oldest first, and the last slot is today's live count. Days without a
     * history row read as 0, and a days value of 0 gives an empty array.
     */
    public static int[] recent(Context context, int days) {
        roll(context);
        int[] out = new int[days];
        LinkedHashMap<String, int[]> hist = history(context);
        Calendar c = Calendar.getInstance();
        // With days = 7, the walk starts six days back, so index 0 is six days ago and index 6 is
        // today.
        c.add(Calendar.DAY_OF_YEAR, -(days - 1));
        for (int i = 0; i < days; i++) {
            String k = key(c.getTimeInMillis());
            int[] row = i == days - 1 ? new int[]{today(context), 0} : hist.get(k);
            out[i] = row == null ? 0 : row[0];
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    /**
     * Malformed rows, or rows with non-numeric counts, are skipped. Today's live entry is added
     * last and overrides any stored row for today.
     */
    public static LinkedHashMap<String, int[]> history(Context context) {
        LinkedHashMap<String, int[]> out = new LinkedHashMap<>();
        String raw = prefs(context).getString("hist", "");
        if (raw != null && !raw.isEmpty()) {
            for (String one : raw.split("\\|")) {
                if (one.isEmpty()) continue;
                String[] f = one.split(":");
                if (f.length < 3) continue;
                try {
                    out.put(f[0], new int[]{Integer.parseInt(f[1]), "1".equals(f[2]) ? 1 : 0});
                } catch (Exception ignored) {
                }
            }
        }
        String tk = key(System.currentTimeMillis());
        // Today's flag compares against goal() unclamped, unlike the archived rows.
        out.put(tk, new int[]{today(context), today(context) >= goal(context) ? 1 : 0});
        return out;
    }

    /**
     * Walks back from today for at most 120 days. An unmet, empty or missing today is skipped, so
     * an unfinished day does not break the run, but any such earlier day ends it. Example: today 3
     * of 8, the two previous days met, and the day before those missing gives 2.
     */
    public static int streak(Context context) {
        roll(context);
        LinkedHashMap<String, int[]> hist = history(context);
        int s = 0;
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 120; i++) {
            String k = key(c.getTimeInMillis());
            int[] row = hist.get(k);
            c.add(Calendar.DAY_OF_YEAR, -1);
            if (row == null) { if (i == 0) continue; break; }
            if (row[0] <= 0) { if (i == 0) continue; break; }
            if (row[1] == 1) s++;
            else { if (i == 0) continue; break; }
        }
        return s;
    }

    public static String brief(Context context) {
        int count = today(context);
        int goal = goal(context);
        int ml = count * cupMl(context);
        if (count <= 0) return "一杯还没喝，目标 " + goal + " 杯";
        // 5 cups of 250 ml is 1250 ml, shown as 1.25 litres. Below 1000 ml it is shown in
        // millilitres.
        return count + "/" + goal + " 杯 · 约 " + (ml >= 1000 ? (ml / 1000f) + " 升" : ml + " 毫升");
    }

    public static String phrase(Context context) {
        int count = today(context);
        int goal = goal(context);
        int ml = count * cupMl(context);
        if (count <= 0) return "今天还没喝水呢。定的是 " + goal + " 杯，" + why(context) + "。";
        if (count >= goal) return "今天的水够了，喝了 " + count + " 杯。别撑着。";
        int left = goal - count;
        // One or two cups left uses the "last one" wording, and three or more uses the "don't
        // forget" wording.
        String tail = left >= 3
                ? "还差 " + left + " 杯，别忘了。"
                : "就差最后 " + left + " 杯了。";
        return "今天喝了 " + count + " 杯，大约 " + ml + " 毫升。" + tail;
    }

    private static final int DEFAULT_GAP = 60;
    private static final int START_HOUR = 7;
    private static final int START_MIN = 30;
    private static final int END_HOUR = 21;
    private static final int END_MIN = 30;

    /**
     * Local midnight of the day containing now, used to ignore timestamps from earlier days.
     */
    private static long dayStartMs(long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * 提醒时段（07:30–21:30）内、未达标且离上一次事件超过间隔时，返回一句劝喝水的话；
     * 否则返回 null。间隔从喝水本身（last）和上一次劝喝（said）中较新的那个算起，
     * 最早不早于当天零点。
     */
    public static String checkSay(Context context) {
        int gap = gapMin(context);
        if (gap <= 0) return null;
        try {
            // An exception from the quiet check is ignored, so the reminder still proceeds.
            if (Mind.isQuiet(context)) return null;
        } catch (Exception ignored) {
        }
        Calendar cal = Calendar.getInstance();
        int hh = cal.get(Calendar.HOUR_OF_DAY);
        int mm = cal.get(Calendar.MINUTE);
        // Minutes since midnight, so the window is 450 to 1290 inclusive, and 21:30 itself still
        // counts.
        int now = hh * 60 + mm;
        int from = START_HOUR * 60 + START_MIN;
        int to = END_HOUR * 60 + END_MIN;
        if (now < from || now > to) return null;

        roll(context);
        if (today(context) >= goal(context)) return null;
        SharedPreferences p = prefs(context);
        long nowMs = System.currentTimeMillis();
        long last = Math.max(Math.max(p.getLong("last", 0), p.getLong("said", 0)),
                dayStartMs(nowMs));
        if (p.getLong("last", 0) <= 0 && p.getLong("said", 0) <= 0
                && (nowMs - dayStartMs(nowMs)) < 30 * 60000L) return null;
        // With a gap of 60, a last drink at 10:00 and the time now 10:45, only 45 minutes have
        // passed, so nothing is said.
        if (nowMs - last < gap * 60000L) return null;

        // The "said" time is stored before the line is built, so the next reminder waits another
        // full gap even if the user does not drink.
        p.edit().putLong("said", nowMs).apply();
        int cur = today(context);
        int goal = goal(context);
        String[] lines = {
                "喝口水吧，别等你渴了才想起我。",
                "距离上一杯已经过去 " + (gap >= 60 ? (gap / 60) + " 个小时" : gap + " 分钟") + "了，去接杯水。",
                "接一杯水，就当是中场休息。",
                "我在数着呢，今天还差 " + (goal - cur) + " 杯就达标了。",
        };
        // The line is picked by the current minute count modulo 4, so reminders rotate through the
        // four lines over time.
        return "💧 " + lines[(int) (System.currentTimeMillis() / 60000L) % lines.length];
    }
}

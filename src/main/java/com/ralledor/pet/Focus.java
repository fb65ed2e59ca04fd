/*
 * Focus mode is a single end time in Prefs: active while that time is in the future, ended by
 * writing 0; start and cancel also log to Trace, ignoring any failure there.
 */
package com.ralledor.pet;

import android.content.Context;

/** 专注模式。 */
public class Focus {

    public static boolean active(Context c) {
        return new Prefs(c).focusEnd() > System.currentTimeMillis();
    }

    public static long remaining(Context c) {
        long ms = new Prefs(c).focusEnd() - System.currentTimeMillis();
        return Math.max(0, ms);
    }

    public static int remainingMin(Context c) {
        // Adding 59000 before dividing rounds up: 61000 ms left gives 2 minutes; 0 gives 0.
        return (int) ((remaining(c) + 59000) / 60000);
    }

    public static void start(Context c, int min) {
        // Minutes below 1 are raised to 1, so start always sets a future end.
        if (min < 1) min = 1;
        new Prefs(c).setFocusEnd(System.currentTimeMillis() + min * 60_000L);
        try { Trace.add(c, "🎯", "开始一段 " + min + " 分钟的专注"); } catch (Exception e) {}
    }

    public static void cancel(Context c) {
        new Prefs(c).setFocusEnd(0L);
        try { Trace.add(c, "🛑", "提前结束了专注"); } catch (Exception e) {}
    }

    /** 设置了专注时安静、且正在专注中。 */
    public static boolean quiet(Context c) {
        return new Prefs(c).focusQuiet() && active(c);
    }
}

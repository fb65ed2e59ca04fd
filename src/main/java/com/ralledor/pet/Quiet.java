/*
 * Static helpers for quiet hours that read and write through Prefs: whether the quiet period is
 * active (delegated to Mind.isQuiet), whether it should also hide, a per-day marker that the hide
 * already happened, and text for the configured range.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.Calendar;

/**
 * 安静时段：时段的显示，以及「顺便收起」当天是否已收过的记录。
 */
public final class Quiet {

    private Quiet() {}

    /** 现在是不是在安静时段里。 */
    public static boolean now(Context c) {
        return Mind.isQuiet(c);
    }

    /** 安静时段内且开了「顺便收起」时，该收起。 */
    public static boolean wantHide(Context c) {
        // Outside quiet hours this is false whatever the quietHide setting says.
        if (!now(c)) return false;
        return new Prefs(c).quietHide();
    }

    /** 今天是不是已经顺手收过一次了。 */
    public static boolean hiddenToday(Context c) {
        Prefs p = new Prefs(c);
        return p.quietHideDay().equals(p.todayKey());
    }

    public static void markHidden(Context c) {
        Prefs p = new Prefs(c);
        // Stores today's key so hiddenToday() returns true until the key changes on a new day.
        p.quietHideDay(p.todayKey());
    }

    public static void clearHidden(Context c) { new Prefs(c).quietHideDay(""); }

    /** 一天中的分钟数 → HH:mm。 */
    public static String clock(int min) {
        // Minutes past a full day wrap the hour: 1445 becomes 00:05, while 545 becomes 09:05.
        int h = (min / 60) % 24;
        int m = min % 60;
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    public static int nowMin() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** 时段一句话。 */
    public static String rangeText(Context c) {
        Prefs p = new Prefs(c);
        return clock(p.quietFrom()) + " — " + clock(p.quietTo());
    }

    /** 一行近况。 */
    public static String describe(Context c) {
        Prefs p = new Prefs(c);
        if (!p.quietOn()) return "关着";
        return rangeText(c) + (p.quietHide() ? " · 顺便收起" : " · 只闭嘴");
    }
}

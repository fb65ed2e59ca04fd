package com.ralledor.pet;

import android.content.Context;

/** 久坐提醒：连着坐满多少分钟，噜噜叫你起来动一动（开关和分钟数都在 Prefs）。 */
public final class Sit {
    private Sit() {}

    public static String summary(Context c) {
        return "连着坐满 " + new Prefs(c).sitMin() + " 分钟就叫你起来动一动";
    }

    /**
     * 到点就返回一句，否则 null。sinceMs 是这一段连着用手机的起点（亮屏那一刻）；
     * 叫过一次就从叫的那一刻重新算。
     */
    public static String checkSay(Context c, long sinceMs) {
        Prefs p = new Prefs(c);
        if (!p.sitOn()) return null;
        long now = System.currentTimeMillis();
        long from = Math.max(sinceMs, p.sitNagAt());
        if (now - from < p.sitMin() * 60_000L) return null;
        p.sitNagAt(now);
        try { Bus.notify(c, Bus.E_SIT); } catch (Exception ignored) {}
        return "已经连着坐了 " + ScreenCare.human((int) ((now - from) / 60_000L)) + "，起来走两步、伸个懒腰吧";
    }
}

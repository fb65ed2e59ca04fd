package com.ralledor.pet;

import android.content.Context;

/**
 * 久坐提醒：连着坐满多少分钟，噜噜叫你起来动一动（开关和分钟数都在 Prefs）。
 *
 * Prefs 里：sit_on 开关（默认关）；sit_min 坐满几分钟（默认 60，设置页可选 30/45/60/90/120）；
 * sit_nag_at 上回叫起来的时刻（毫秒，0=没叫过）。一段「坐」的起点是亮屏那一刻，由 PetService 记下传进来。
 */
public final class Sit {
    private Sit() {}

    /** 设置页卡片和开关回话里的一句说明，只读 Prefs，不管开没开。 */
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
        // A screen-on after the last nag starts a fresh sitting. Until the service sees a
        // screen-on, sinceMs is the time the service was created.
        long from = Math.max(sinceMs, p.sitNagAt());
        if (now - from < p.sitMin() * 60_000L) return null;
        p.sitNagAt(now);
        // E_SIT only feeds Auto rules; it is not logged as play (see Bus.notify).
        try { Bus.notify(c, Bus.E_SIT); } catch (Exception ignored) {}
        return "已经连着坐了 " + ScreenCare.human((int) ((now - from) / 60_000L)) + "，起来走两步、伸个懒腰吧";
    }
}

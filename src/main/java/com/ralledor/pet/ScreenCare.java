package com.ralledor.pet;

import android.content.Context;

/** 今天玩了多久手机：系统「使用情况」里各应用今天在前台的分钟数加起来，没给权限就是 0。 */
public final class ScreenCare {
    private ScreenCare() {}

    public static int minutesToday(Context c) {
        int n = 0;
        try {
            for (Integer m : Limit.todayMap(c).values()) if (m != null) n += m;
        } catch (Exception ignored) {}
        return n;
    }

    /**
     * 今天玩得超过设定的分钟数就念叨一句：头一次到线时说，之后每过一小时再说，一天最多三次。
     * 没到、没开或说够了返回 null。
     */
    public static String nagSay(Context c) {
        Prefs p = new Prefs(c);
        if (!p.screenOn()) return null;
        int min = minutesToday(c);
        if (min < p.screenMin()) return null;
        String day = Ui.dayKey();
        if (!day.equals(p.screenNagDay())) { p.screenNagDay(day); p.screenNagN(0); }
        long now = System.currentTimeMillis();
        if (p.screenNagN() >= 3 || (p.screenNagN() > 0 && now - p.screenNagAt() < 3_600_000L)) return null;
        p.screenNagN(p.screenNagN() + 1);
        p.screenNagAt(now);
        return "今天已经玩了 " + human(min) + " 手机了，让眼睛歇一会儿吧";
    }

    /** 分钟读成人话：45 分钟、2 小时、1 小时 30 分钟。 */
    public static String human(int minutes) {
        if (minutes < 60) return Math.max(0, minutes) + " 分钟";
        int h = minutes / 60, m = minutes % 60;
        return h + " 小时" + (m > 0 ? " " + m + " 分钟" : "");
    }
}

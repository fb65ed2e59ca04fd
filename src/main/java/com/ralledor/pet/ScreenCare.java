package com.ralledor.pet;

import android.content.Context;

/**
 * 今天玩了多久手机：系统「使用情况」里各应用今天在前台的分钟数加起来，没给权限就是 0。
 *
 * 自己不存记录，念叨的状态放在 Prefs：
 *   screen_care_on  开关（默认开）
 *   screen_care_min 到线的分钟数（默认 120）
 *   screen_nag_day  计数属于哪天（yyyyMMdd，Ui.dayKey），screen_nag_n 那天念过几次
 *   screen_nag_at   上回念叨的时刻（毫秒）
 */
public final class ScreenCare {
    private ScreenCare() {}

    /** 今天各应用前台分钟数之和（每个应用先各自截成整分钟，见 Limit.todayMap）；没权限或读不到为 0。 */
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
        if (!p.screenCareOn()) return null;
        int min = minutesToday(c);
        if (min < p.screenMin()) return null;
        // A stored day other than today starts the count over, so the cap of three resets at
        // local midnight.
        String day = Ui.dayKey();
        if (!day.equals(p.screenNagDay())) { p.screenNagDay(day); p.screenNagN(0); }
        long now = System.currentTimeMillis();
        // The hour gap counts only after the first nag of the day; the first crossing speaks at once.
        if (p.screenNagN() >= 3 || (p.screenNagN() > 0 && now - p.screenNagAt() < 3_600_000L)) return null;
        // Counted as soon as the line is handed back; PetService says any non-null line that tick.
        p.screenNagN(p.screenNagN() + 1);
        p.screenNagAt(now);
        return "今天已经玩了 " + human(min) + " 手机了，让眼睛歇一会儿吧";
    }

    /** 分钟读成人话：45 分钟、2 小时、1 小时 30 分钟。 */
    public static String human(int minutes) {
        // Only this branch clamps, so a negative count reads as "0 分钟".
        if (minutes < 60) return Math.max(0, minutes) + " 分钟";
        int h = minutes / 60, m = minutes % 60;
        return h + " 小时" + (m > 0 ? " " + m + " 分钟" : "");
    }
}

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

    /** 分钟读成人话：45 分钟、2 小时、1 小时 30 分钟。 */
    public static String human(int minutes) {
        if (minutes < 60) return Math.max(0, minutes) + " 分钟";
        int h = minutes / 60, m = minutes % 60;
        return h + " 小时" + (m > 0 ? " " + m + " 分钟" : "");
    }
}

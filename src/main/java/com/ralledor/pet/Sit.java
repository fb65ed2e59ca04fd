package com.ralledor.pet;

import android.content.Context;

/** 久坐提醒：连着坐满多少分钟，噜噜叫你起来动一动（开关和分钟数都在 Prefs）。 */
public final class Sit {
    private Sit() {}

    public static String summary(Context c) {
        return "连着坐满 " + new Prefs(c).sitMin() + " 分钟就叫你起来动一动";
    }
}

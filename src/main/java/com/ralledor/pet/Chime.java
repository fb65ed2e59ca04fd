package com.ralledor.pet;

import android.content.Context;

/** 整点报时：几点到几点之间，每到整点噜噜报一次（开关和时段都在 Prefs）。 */
public final class Chime {
    private Chime() {}

    public static String summary(Context c) {
        Prefs p = new Prefs(c);
        return "每天 " + p.chimeFrom() + " 点到 " + p.chimeTo() + " 点，整点报一次";
    }
}

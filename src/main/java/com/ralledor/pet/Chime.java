package com.ralledor.pet;

import android.content.Context;

import java.util.Calendar;

/** 整点报时：几点到几点之间，每到整点噜噜报一次（开关和时段都在 Prefs）。 */
public final class Chime {
    private Chime() {}

    /** The hour already chimed, as yyyyMMddHH, so a tick in the same hour stays silent. */
    private static long chimed;

    public static String summary(Context c) {
        Prefs p = new Prefs(c);
        return "每天 " + p.chimeFrom() + " 点到 " + p.chimeTo() + " 点，整点报一次";
    }

    /** 整点后的头几分钟里、在时段内、这个钟头还没报过，就返回一句报时；否则 null。 */
    public static String checkSay(Context c) {
        Prefs p = new Prefs(c);
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        if (!p.chimeOn() || h < p.chimeFrom() || h > p.chimeTo() || now.get(Calendar.MINUTE) >= 5) return null;
        long key = Long.parseLong(Ui.dayKey()) * 100 + h;
        if (key == chimed) return null;
        chimed = key;
        return "🕐 " + h + " 点整啦";
    }
}

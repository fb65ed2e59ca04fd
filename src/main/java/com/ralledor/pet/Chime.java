package com.ralledor.pet;

import android.content.Context;

import java.util.Calendar;

/**
 * 整点报时：几点到几点之间，每到整点噜噜报一次（开关和时段都在 Prefs）。
 *
 * Prefs 里：chime_on 开关（默认关）；chime_from / chime_to 起止的钟头（默认 8 和 22，两头都报）。
 * 这个钟头报没报过只记在内存（chimed），不落盘。
 */
public final class Chime {
    private Chime() {}

    /** The hour already chimed, as yyyyMMddHH, so a tick in the same hour stays silent. */
    private static long chimed;  // 0=进程起来后还没报过；只在内存，整点头五分钟里重启可能再报一次

    /** 时段说明（设置页卡片和开关回话里用），只读 Prefs，不管开没开。 */
    public static String summary(Context c) {
        Prefs p = new Prefs(c);
        return "每天 " + p.chimeFrom() + " 点到 " + p.chimeTo() + " 点，整点报一次";
    }

    /** 整点后的头几分钟里、在时段内、这个钟头还没报过，就返回一句报时；否则 null。 */
    public static String checkSay(Context c) {
        Prefs p = new Prefs(c);
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        // Both ends are inclusive and there is no wrap past midnight; RemindActivity offers 5 to 11
        // for the start and 18 to 23 for the end. Minutes 0 to 4 give the one-minute tick several
        // tries, in case an earlier line takes the first one.
        if (!p.chimeOn() || h < p.chimeFrom() || h > p.chimeTo() || now.get(Calendar.MINUTE) >= 5) return null;
        // yyyyMMdd times 100 plus the hour, e.g. 2024051308 for 08:00 that day.
        long key = Long.parseLong(Ui.dayKey()) * 100 + h;
        if (key == chimed) return null;
        chimed = key;
        return "🕐 " + h + " 点整啦";
    }
}

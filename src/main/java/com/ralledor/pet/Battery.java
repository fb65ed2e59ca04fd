/*
 * Wraps the current charge level and charging flag and keeps a per-day charging tally in Prefs.
 * onPlug stores the plug-in time, and onUnplug turns it into a duration that is added to today's
 * count and total. rollDay runs before every read or write of the tally, so a new calendar day
 * zeroes it and also re-arms the once-a-day full and low alerts that checkSay gives. The text
 * helpers turn these numbers into short display lines.
 */
package com.ralledor.pet;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 电池：电量、是不是在充电，以及每天充了几次、一共充了多久。
 * 充电时长靠插电时记下的时刻，拔电时一减得出。
 */
public final class Battery {

    private Battery() {}

    public static int pct(Context c) { return Eco.battery(c); }
    public static boolean charging(Context c) { return Eco.charging(c); }

    // ===================== 充电时长：插电时记时刻，拔电时算 =====================

    /** 插电时调：记插电时刻 + 顺手给统计跨天。 */
    public static void onPlug(Context c) {
        if (c == null) return;
        Prefs p = new Prefs(c);
        // Only the first plug event sets the time, so repeated plug broadcasts keep the original
        // start.
        if (p.plugAt() <= 0) p.plugAt(System.currentTimeMillis());
        rollDay(c, p);
    }

    /**
     * 拔电时调：插电到现在的时长 = 这次充的电。
     * 顺手累计到“今天充电统计”。返回这次充了多久（毫秒），没记到插电记录或不到一分钟就返回 0。
     */
    public static long onUnplug(Context c) {
        if (c == null) return 0;
        Prefs p = new Prefs(c);
        long plug = p.plugAt();
        // The stored time is cleared before any check, so a stale start can never be used by a
        // later unplug or by the duration in checkSay and advice.
        p.plugAt(0);
        if (plug <= 0) return 0;
        long dur = System.currentTimeMillis() - plug;
        if (dur < 60 * 1000L) return 0;   // 不到一分钟不算一次充电

        // The tally rolls before adding, so a charge that runs past midnight is counted in full on
        // the new day.
        rollDay(c, p);
        p.setBattCnt(p.battCnt() + 1);
        p.setBattMs(p.battMs() + dur);
        return dur;
    }

    /** 跨天归零的统计。 */
    private static void rollDay(Context c, Prefs p) {
        // The date key is only compared for equality, so any fixed pattern works; changing it
        // resets the tally once.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        if (!today.equals(p.battDay())) {
            p.battDay(today);
            p.setBattCnt(0);
            p.setBattMs(0);
            // 新的一天，充满/低电的提醒也重新来
            p.fullToldDay("");
            p.lowToldDay("");
        }
    }

    /** 今天充了几次电。 */
    public static int todayCount(Context c) {
        Prefs p = new Prefs(c);
        rollDay(c, p);
        return p.battCnt();
    }

    /** 今天一共充了多久（毫秒）。 */
    public static long todayMs(Context c) {
        Prefs p = new Prefs(c);
        rollDay(c, p);
        return p.battMs();
    }

    /** 时长转成人话：不到一分钟 / 12 分钟 / 2 小时 / 1 小时 5 分。 */
    public static String durText(long millis) {
        // Whole minutes, rounded down: 59,999 ms gives 0 and the "under a minute" text, and
        // 3,900,000 ms gives 65 min, so h=1 and m=5.
        long min = millis / 60000L;
        if (min <= 0) return "不到一分钟";
        long h = min / 60, m = min % 60;
        if (h <= 0) return m + " 分钟";
        if (m == 0) return h + " 小时";
        return h + " 小时 " + m + " 分";
    }

    /**
     * 充满了 / 电快没了，各提醒当天一次。没开电量提醒 / 拿不到电量 → null 不说话。
     * 返回要说的话。
     */
    public static String checkSay(Context c) {
        if (c == null) return null;
        Prefs p = new Prefs(c);
        if (!p.lowBatCare()) return null;
        rollDay(c, p);

        int pct = pct(c);
        if (pct < 0) return null;   // 拿不到电量就不说
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());

        // Only one alert can fire per call: while charging, only the full check runs, and
        // otherwise only the low check.
        if (charging(c)) {
            // 充满了：当天只提醒一次
            if (pct >= p.batteryFullAt() && !today.equals(p.fullToldDay())) {
                // The day is marked before the message is built, so the full alert is said at most
                // once a day even if the caller never shows it.
                p.fullToldDay(today);
                long dur = p.plugAt() <= 0 ? 0 : System.currentTimeMillis() - p.plugAt();
                String s = "🔌 充满了，" + pct + "% 了";
                if (dur > 0) s += "，这会儿已经插了 " + durText(dur);
                return s + "。拔了我吧，一直插着电池会累";
            }
        } else {
            // 电快没了：当天只提醒一次
            if (pct <= p.batteryLowAt() && !today.equals(p.lowToldDay())) {
                p.lowToldDay(today);
                return "🧪 还剩 " + pct + "%，该找地方充电了，别等到自动关机";
            }
        }
        return null;
    }

    /** 电池状态一行：充电中就带上“充电中”，再加电量。拿不到电量返回空串。 */
    public static String statusText(Context c) {
        int pct = pct(c);
        if (pct < 0) return "";
        String s = charging(c) ? "充电中 " : "";
        return s + pct + "%";
    }

    /** 今日充电一行：“今天充了 3 次，共 1 小时 20 分”。 */
    public static String todayText(Context c) {
        int n = todayCount(c);
        long ms = todayMs(c);
        if (n <= 0 && ms <= 0) return "今天还没充过电";
        return "今天充了 " + n + " 次，共 " + durText(ms);
    }

    /** 养电提示。不该说就 null。 */
    public static String advice(Context c) {
        Prefs p = new Prefs(c);
        rollDay(c, p);
        int pct = pct(c);
        if (pct < 0) return null;

        // 正在充：已经满了还插着很久 → 提醒拔
        if (charging(c)) {
            long dur = p.plugAt() <= 0 ? 0 : System.currentTimeMillis() - p.plugAt();
            // Fires only at 95% or more after more than 3 hours (10,800,000 ms) on the charger;
            // the time comes from the plug-in time that onPlug stored.
            if (pct >= 95 && dur > 3 * 60 * 60 * 1000L) {
                return "已经满了还插着 " + durText(dur) + " 了，长时间这样电池老得快";
            }
            return null;
        }
        // 没在充：电很低（<= 20%）而提醒线低于 20% → 提示可以把提醒线调高
        if (pct <= 20 && p.batteryLowAt() < 20) {
            return "提醒线定在 " + p.batteryLowAt() + "%，快到底才说——想早点知道可以调高";
        }
        // 夜里电不多 → 提醒明早可能不够用
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if ((h >= 23 || h <= 5) && pct < 30 && !charging(c)) {
            return "夜里 " + pct + "%，明早怕是不够用";
        }
        return null;
    }
}

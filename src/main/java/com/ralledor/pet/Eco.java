/*
 * Reads the sticky battery broadcast to get the charge percentage and charging state, and combines
 * them with the power-saving switch and threshold saved in Prefs. should() uses them to decide
 * whether power saving applies right now, and summary() builds a one-line status text. Both call
 * battery(), and both replace a stored threshold below 5 with 20.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * 省电模式：只读电量。
 * 告诉你省电模式开着没有、电量还剩多少，并按开关、充电状态和电量档位判断该不该省电。
 */
public final class Eco {
    /** 可选的电量档位（百分比）。 */
    public static final int[] PCTS = {10, 15, 20, 30, 40};

    private Eco() {}

    /** 电量 0-100；-1 表示拿不到。 */
    public static int battery(Context c) {
        try {
            // A null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything, so there is nothing to unregister afterwards.
            Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return -1;
            int l = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int s = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (l < 0 || s <= 0) return -1;
            // The level is scaled to a percentage and rounded, e.g. level 37 of scale 50 gives
            // round(74.0) = 74.
            return Math.round(100f * l / s);
        } catch (Throwable t) { return -1; }
    }

    /** 是否在充电（含已充满）；充电时不省电。 */
    public static boolean charging(Context c) {
        try {
            Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return false;
            int st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return st == BatteryManager.BATTERY_STATUS_CHARGING
                    || st == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Throwable t) { return false; }
    }

    /** 该不该省电：开关开着 + 没在充电 + 电量到了档位。 */
    public static boolean should(Context c) {
        try {
            Prefs p = new Prefs(c);
            if (!p.ecoOn()) return false;
            if (charging(c)) return false;
            // Thresholds below 5, e.g. 0, become 20, so a zero setting cannot turn the rule off.
            int pct = p.ecoPct(); if (pct < 5) pct = 20;
            int b = battery(c);
            // An unknown level counts as not low, so saving stays off.
            if (b < 0) return false;
            return b <= pct;
        } catch (Throwable t) { return false; }
    }

    /** 省电状态的一行说明。 */
    public static String summary(Context c) {
        Prefs p = new Prefs(c);
        if (!p.ecoOn()) return "没开";
        int b = battery(c);
        String st = p.ecoState() ? "正在省电" : "待命";
        int pct = p.ecoPct(); if (pct < 5) pct = 20;
        return "电量 ≤" + pct + "% 自动 · "
                + (b < 0 ? st : st + "（现在 " + b + "%）");
    }
}

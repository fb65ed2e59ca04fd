package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 呼吸一下：跟着圆环走完一轮记一轮，按天存在 n_yyyyMMdd（Insight 直接读这个文件）。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_breathe）：每天一个 int 键 "n_" + yyyyMMdd（本地日期），
 * 值是那天走完的轮数；没有这个键 = 那天 0 轮。旧日子的键一直留着，不清理。
 */
public final class Breathe {

    private static final String NAME = "nova_pet_breathe";
    /** 一轮的节奏：吸、停、呼各几毫秒。 */
    public static final long IN_MS = 4000, HOLD_MS = 4000, OUT_MS = 6000;   // 一轮共 14 秒

    private Breathe() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 今天走完了几轮。 */
    public static int today(Context c) {
        return sp(c).getInt("n_" + Ui.dayKey(), 0);
    }

    /** 走完一轮。 */
    public static synchronized void done(Context c) {
        // BreatheActivity calls this when an out-breath ends, so once per full round.
        String k = "n_" + Ui.dayKey();
        int n = sp(c).getInt(k, 0) + 1;
        sp(c).edit().putInt(k, n).apply();
        try { Bus.good(c, "breathe_done", 1); } catch (Exception ignored) {}
        // Only the day's first round goes into Trace: one line a day, not one per round.
        if (n == 1) try { Trace.add(c, "🌪", "跟着圆环呼吸了一会儿"); } catch (Exception ignored) {}
    }

    /** 今天呼吸了几轮；今天还没有就是 null。 */
    public static String phrase(Context c) {
        int n = today(c);
        if (n <= 0) return null;
        return "今天跟着它呼吸了 " + n + " 轮";
    }
}

/*
 * Keeps a companion level and experience in its own SharedPreferences file, along with daily and
 * total visit counts. add awards points, gives a once-a-day bonus and carries overflow through as
 * many level-ups as it covers, reporting the last one as an Up. Titles and unlocked tricks are not
 * stored; they are computed from the level each time through the two lookup tables. touch counts a
 * visit without experience, and reset wipes everything.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

/**
 * 亲密成长：等级、经验、称号和解锁的招式，全是它自己的状态。
 * 每天头一次亲近额外多给点，每次亲近都记今天和总共的次数。
 */
public class Bond {

    private static final String NAME = "nova_pet_bond";

    /** 称号：每两级换一个，到头就停在最后一个。 */
    private static final String[] TITLES = {
            "刚认识", "有点熟", "好朋友", "铁哥们",
            "黏人精", "形影不离", "一家人", "命中注定",
            "灵魂伴侣", "噜噜本噜"
    };

    /** 解锁表：每升一级多会一招。 */
    private static final String[] UNLOCK = {"wave", "jump", "trick1", "eat", "trick2",
            "backflip", "spinAround", "hula", "playdead", "moonwalk"};
    private static final String[] UNLOCK_NAME = {"招手", "跳一跳", "翻跟头", "吃东西",
            "打滚", "后空翻", "转圈圈", "呼啦圈", "装死", "太空步"};

    private final SharedPreferences sp;

    public Bond(Context c) {
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 一次升级的结果：升到几级、新称号、新解锁的招式。 */
    public static class Up {
        public final int level;
        public final String title;
        public final String unlock;   // null=没新解锁
        Up(int l, String t, String u) { level = l; title = t; unlock = u; }
    }

    /**
     * A missing or corrupt level below 1 is read as 1, so the need and title arithmetic never sees
     * level 0.
     */
    public int level() { return Math.max(1, sp.getInt("lv", 1)); }
    public int exp() { return sp.getInt("exp", 0); }
    public int need() { return needOf(level()); }
    /** 升一级需要的点数 = 60 + (等级-1)×40：一级 60、二级 100、三级 140… */
    public static int needOf(int lv) { return 60 + Math.max(0, lv - 1) * 40; }
    public int percent() {
        int n = need();
        // The long multiply keeps exp×100 from overflowing, and the clamp holds the result to
        // 0–100 even if stored exp is already past need.
        return n <= 0 ? 100 : Math.max(0, Math.min(100, (int) (exp() * 100L / n)));
    }
    public String title() {
        int lv = level();
        // Levels 1–2 map to index 0, levels 3–4 to index 1, and so on; level 19 and above stay on
        // the last title.
        return TITLES[Math.min(TITLES.length - 1, (lv - 1) / 2)];
    }
    /** 已经解锁了几招（该等级之前都算会了）。 */
    public int unlocked() { return Math.min(UNLOCK.length, level() + 1); }
    /** 最近学会的一招名字。 */
    public String lastUnlockName() {
        int u = unlocked();
        if (u <= 0) return null;
        return UNLOCK_NAME[Math.min(UNLOCK_NAME.length - 1, u - 1)];
    }

    /** 今天碰过几次。 */
    public int todayCount() {
        return isToday(sp.getLong("day", 0)) ? sp.getInt("today", 0) : 0;
    }
    public int totalCount() { return sp.getInt("total", 0); }

    /** 记一笔亲近。升级了返回 Up，否则 null。每天头一下额外多给 10 点。 */
    public Up add(int amount) {
        if (amount <= 0) return null;
        SharedPreferences.Editor e = sp.edit();
        long now = System.currentTimeMillis();
        // With no visit recorded for today, the count starts from 0, so it restarts at 1 on the
        // first visit of a new day.
        int today = 0;
        if (!isToday(sp.getLong("day", 0))) {
            // 今天头一次：记下日子，多给 10 点
            e.putLong("day", now);
            amount += 10;
        } else {
            today = sp.getInt("today", 0);
        }
        e.putInt("today", today + 1);
        e.putInt("total", sp.getInt("total", 0) + 1);

        int lv = level();
        int ex = exp() + amount;
        Up up = null;
        // One large award can cross several levels. For example, at level 1 with 50 exp, add(20)
        // on the first visit of the day gives 80; after 60 is spent, the result is level 2 with 20
        // exp, which is under the 100 that level needs.
        while (ex >= needOf(lv)) {
            ex -= needOf(lv);
            lv++;
            // Only the last level reached is reported; from level 10 up, unlockNameOf returns
            // null, so unlock is null.
            up = new Up(lv, titleOf(lv), unlockNameOf(lv));
        }
        // Level, exp and the counters are written in one editor commit, so they stay consistent
        // with each other.
        e.putInt("lv", lv).putInt("exp", ex).apply();
        return up;
    }

    /** 单纯记今天来过，不加经验。 */
    public void touch() {
        SharedPreferences.Editor e = sp.edit();
        long now = System.currentTimeMillis();
        if (!isToday(sp.getLong("day", 0))) {
            e.putLong("day", now).putInt("today", 1);
        } else {
            e.putInt("today", sp.getInt("today", 0) + 1);
        }
        e.putInt("total", sp.getInt("total", 0) + 1).apply();
    }

    /** 清零。 */
    public void reset() { sp.edit().clear().apply(); }

    // ----------------- 工具 -----------------

    private static boolean isToday(long t) {
        if (t <= 0) return false;
        // Uses android.text.format.Time in local time: the same year and day-of-year counts as
        // today, whatever the hour.
        Time a = new Time(); a.set(t);
        Time b = new Time(); b.set(System.currentTimeMillis());
        return a.year == b.year && a.yearDay == b.yearDay;
    }
    private static String titleOf(int lv) {
        return TITLES[Math.min(TITLES.length - 1, Math.max(0, (lv - 1) / 2))];
    }
    private static String unlockNameOf(int lv) {
        return lv >= 0 && lv < UNLOCK_NAME.length ? UNLOCK_NAME[lv] : null;
    }
}

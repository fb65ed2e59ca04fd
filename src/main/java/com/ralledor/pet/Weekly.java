/*
 * Summarises the newest windowDays entries of PetLog history into a Stat and turns that Stat into
 * short Chinese sentences. stat pulls the window through recent and totals the plays, talks and
 * steps. It tracks mood only over days that have a recorded mood, picks the day with the highest
 * heat, and counts the run of active entries at the end of the window. headline and moodLine only
 * read a Stat that stat has already filled, while heatWord and todayKey stand alone.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 周报统计：从 PetLog 的日记录里算出最近 N 天的汇总——
 *   亲密度在那几天怎么走的、心情平不平、哪天最热闹、一共互动了几次。
 */
public final class Weekly {
    private Weekly() {}

    /** 一段时间的体检结果。 */
    public static class Stat {
        public int days = 0;            // 实际有记录的天数
        public int activeDays = 0;
        public int plays = 0, talks = 0, steps = 0;
        public int avgMood = 70;
        public int moodMax = 0, moodMin = 100;
        public int bondStart = 1, bondEnd = 1;
        public int bestHeat = 0;
        public String bestDay = "";
        public int streak = 0;          // 期内连续天数
        public int totalDays = 0;       // 认识到今天的总天数
    }

    /** 取 history 末尾最多 n 条记录。 */
    public static List<PetLog.Day> recent(Context ctx, int n) {
        List<PetLog.Day> all = new PetLog(ctx).history();
        if (all.isEmpty()) return new ArrayList<>();
        // The result is always a new list, so callers can change it without touching the history
        // list.
        if (all.size() <= n) return new ArrayList<>(all);
        return new ArrayList<>(all.subList(all.size() - n, all.size()));
    }

    public static Stat stat(Context ctx, int windowDays) {
        Stat s = new Stat();
        List<PetLog.Day> arr = recent(ctx, windowDays);
        // An empty window returns the defaults: avgMood 70, moodMin 100 above moodMax 0, and
        // totalDays 0.
        if (arr.isEmpty()) return s;

        PetLog log = new PetLog(ctx);
        s.totalDays = log.daysTogether();
        s.days = arr.size();
        // The code treats the last entry of the window as the newest, so the bond change runs from
        // the first entry to the last.
        s.bondStart = arr.get(0).bond;
        s.bondEnd = arr.get(arr.size() - 1).bond;

        int sumM = 0, hiM = 0, loM = 100, mCount = 0;
        for (PetLog.Day d : arr) {
            s.plays += d.plays;
            s.talks += d.talks;
            s.steps += d.steps;
            if (d.active()) s.activeDays++;
            // A mood of 0 or less counts as unrecorded and is left out of the average and the
            // range.
            if (d.mood > 0) {
                sumM += d.mood;
                mCount++;
                if (d.mood > hiM) hiM = d.mood;
                if (d.mood < loM) loM = d.mood;
            }
            int h = d.heat();
            // The strict comparison keeps the earliest of tied days, and if every heat is 0 then
            // bestDay stays empty.
            if (h > s.bestHeat) {
                s.bestHeat = h;
                s.bestDay = d.month + "月" + d.day + "日";
            }
        }
        // Integer division truncates, so moods 70 and 75 give an average of 72.
        s.avgMood = mCount > 0 ? sumM / mCount : 70;
        s.moodMax = hiM;
        s.moodMin = loM;
        // If no day had a mood, lo stays 100 and hi stays 0, so both collapse to the average of
        // 70.
        if (s.moodMin > s.moodMax) { s.moodMin = s.avgMood; s.moodMax = s.avgMood; }

        // 期内连续天数（从最后一条倒着数）
        for (int i = arr.size() - 1; i >= 0; i--) {
            PetLog.Day d = arr.get(i);
            // The count stops at the first inactive entry walking backwards, so an inactive newest
            // entry gives a streak of 0.
            if (!d.active()) break;
            s.streak++;
        }
        return s;
    }

    /** 一句话体检摘要。空数据时返回引导。 */
    public static String headline(Context ctx, Stat s, int days) {
        if (s.days == 0) return "还没有足够的记录，多陪噜噜几天就有周报啦";
        StringBuilder b = new StringBuilder();
        b.append("最近 ").append(s.days).append(" 天，你们互动了 ")
                .append(s.activeDays).append(" 天");
        if (s.totalDays > 0) b.append("（认识已经 ").append(s.totalDays).append(" 天了）");
        b.append("。");
        // A streak of 1 or 2 adds no extra sentence.
        if (s.streak >= 3) {
            b.append("已经连续陪了 ").append(s.streak).append(" 天，噜噜记得很清楚。");
        } else if (s.streak == 0) {
            b.append("今天还没互动过，摸摸它吧。");
        }
        return b.toString();
    }

    /** 心情一句话。 */
    public static String moodLine(Stat s) {
        int avg = s.avgMood;
        String tone;
        // The checks run from the top band down, so an average of 84 lands in 心情不错.
        if (avg >= 85) tone = "心情一直很好";
        else if (avg >= 70) tone = "心情不错";
        else if (avg >= 55) tone = "心情一般";
        else if (avg >= 40) tone = "有点低落";
        else tone = "心情不太好";
        return "平均心情 " + avg + " 分，" + tone
                + "（最高 " + s.moodMax + "，最低 " + s.moodMin + "）";
    }

    /** 热度换算成"有多热闹"的词。 */
    public static String heatWord(int heat) {
        // The bands are half-open: a heat of 8 gives 热闹, and 16 or more gives 玩疯了.
        if (heat <= 0) return "没互动";
        if (heat < 3) return "轻轻";
        if (heat < 8) return "还行";
        if (heat < 16) return "热闹";
        return "玩疯了";
    }

    /** 今天的 yyyyMMdd 整数键（自然日）。 */
    public static int todayKey() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1. year*10000 + month*100 + day packs the
        // date into one int that sorts in date order.
        return c.get(Calendar.YEAR) * 10000
                + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
    }
}

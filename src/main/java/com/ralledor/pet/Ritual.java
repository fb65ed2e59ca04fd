/*
 * Decides when the once-a-day morning and night messages are due and builds their text. A due
 * check passes only when the feature is on, the current hour equals the configured hour, and the
 * stored ritualDay differs from today's key with an "m" or "n" suffix. The mark methods write that
 * suffixed key. Morning and night share that one stored value. The message builders read several
 * other stores, each guarded so that a failure drops just its own line.
 */
package com.ralledor.pet;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 早晚仪式：
 *  早：问候 + 天气（有缓存就用）+ 今日日历 + 剩余天数提醒 + 未打卡习惯 + 睡眠 + 待办 + 时间胶囊 + 心愿。
 *  晚：晚安一句（凌晨催睡，未写日记就提一句）。
 *
 * 每天早晚各只发一次，靠 ritualDay（日期 + m/n 后缀）防重。
 */
public final class Ritual {
    private Ritual() {}

    /**
     * An hour that passes without a send is not made up later. For example, with a morning hour of
     * 7, a check at 07:40 on an unmarked day is true, while a check at 08:05 is false.
     */
    public static boolean morningDue(Context ctx) {
        Prefs p = new Prefs(ctx);
        if (!p.morningOn()) return false;
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h != p.morningHour()) return false; // 错过整点就跳过，不补过期问候
        // ritualDay holds one value, so a night mark replaces the morning mark for the same day.
        return !(Mood.todayKey() + "m").equals(p.ritualDay());
    }

    public static boolean nightDue(Context ctx) {
        Prefs p = new Prefs(ctx);
        if (!p.nightOn()) return false;
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h != p.nightHour()) return false;
        return !(Mood.todayKey() + "n").equals(p.ritualDay());
    }

    /**
     * After this write, morningDue returns false while ritualDay still holds today's "m" key.
     */
    public static void markMorning(Context ctx) {
        new Prefs(ctx).ritualDay(Mood.todayKey() + "m");
    }

    public static void markNight(Context ctx) {
        new Prefs(ctx).ritualDay(Mood.todayKey() + "n");
    }

    /** 早安内容行（各段独立容错，任何一段出错都不影响其余）。 */
    public static List<String> morningLines(Context ctx) {
        List<String> out = new ArrayList<>();
        // Picks the greeting by hour: 0–5 teases an early riser, 6–10 is a plain morning greeting,
        // and 11 onward is a noon greeting. For example, hour 10 gives the second one.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        out.add(h < 6 ? "你起得也太早了吧…早上好呀"
                : h < 11 ? "早上好呀 ☀️" : "中午好，起晚啦？");

        // Each section sits in its own try block, so an exception only omits that section's line.
        try {
            Weather.Data w = Weather.fromCache(ctx);
            if (w != null && w.ok) {
                // Prefers the cached short line. When it is null or empty, it builds the
                // description plus the rounded minimum and maximum joined by "~".
                out.add(w.shortLine != null && !w.shortLine.isEmpty()
                        ? w.shortLine
                        : Weather.descOf(w.code) + "，" + Weather.round0(w.tMin)
                          + "~" + Weather.round0(w.tMax) + "℃");
            }
        } catch (Exception ignored) {}

        try {
            // The calendar section is skipped entirely unless Sched.granted is true. With the
            // permission and no events, it still adds a "free day" line.
            if (Sched.granted(ctx)) {
                List<Sched.Ev> today = Sched.today(ctx);
                if (!today.isEmpty()) {
                    StringBuilder sb = new StringBuilder("今天有 " + today.size() + " 件事");
                    // Treats the first event in the returned list as the earliest one.
                    Sched.Ev first = today.get(0);
                    sb.append("，最早一件 ").append(first.timeText()).append(" ").append(first.title);
                    out.add(sb.toString());
                } else {
                    out.add("今天日历上没安排，自由的一天");
                }
            }
        } catch (Exception ignored) {}

        try { // 剩余 0~7 天的，只捎带第一个
            // Only the first entry in list order with 0–7 days remaining is mentioned. Entries at
            // -1 or 8 are passed over.
            for (Days.D d : Days.list(ctx)) {
                if (d.remain >= 0 && d.remain <= 7) {
                    out.add(Days.phrase(d));
                    break;
                }
            }
        } catch (Exception ignored) {}

        try { // 习惯今日未打卡
            List<String> undone = Habit.undoneToday(ctx);
            if (!undone.isEmpty()) {
                // Names only the first unfinished habit and appends a count when there are more.
                // For example, ["A","B","C"] becomes 「A 等 3 件」.
                out.add("别忘了今天还要「" + undone.get(0)
                        + (undone.size() > 1 ? " 等 " + undone.size() + " 件" : "") + "」");
            }
        } catch (Exception ignored) {}

        try { // 昨夜睡眠小结（phrase 返回 null 时跳过）
            String sl = Sleep.phrase(ctx);
            if (sl != null) out.add(sl);
        } catch (Exception ignored) {}

        try { // 今天到期的待办
            int today = 0; Todo.T first = null;
            for (Todo.T t : Todo.undone(ctx)) {
                if (t.today()) { today++; if (first == null) first = t; }
            }
            if (first != null) {
                out.add(today > 1
                        ? "今天有 " + today + " 件事要办，先说一件：" + first.text
                        : "今天有一件：" + first.text);
            }
        } catch (Exception ignored) {}

        try { // 时间胶囊的早安一句
            String cap = Capsule.morningLine(ctx);
            if (cap != null) out.add(cap);
        } catch (Exception ignored) {}

        try { // 心愿攒到 60 以上时提一句，能估出时间就附上
            Wish.W w = Wish.nearest(ctx);
            // Mentions the wish only if it is not done and is at least 60 percent. The ETA text is
            // appended only when Wish.eta returns non-null.
            if (w != null && !w.done() && w.percent() >= 60) {
                String eta = Wish.eta(ctx, w);
                out.add("「" + w.name + "」攒到 " + w.percent() + " 了"
                        + (eta != null ? "，" + eta : ""));
            }
        } catch (Exception ignored) {}

        // The greeting is added before any try block, so the list always has at least one line.
        return out;
    }

    /** 晚间把手机调成静音，成功返回 1，否则返回 0。 */
    public static int quietPhone(Context ctx) {
        // The return value is a count of 0 or 1. A null audio service or any exception from
        // setRingerMode leaves it at 0.
        int done = 0;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                done++;
            }
        } catch (Exception ignored) {}
        return done;
    }

    /** 晚安一句：凌晨 1~5 点催睡，有日记但今天没写就提一句，否则直接说晚安。 */
    public static String nightLine(Context ctx) {
        // From 1:00 to 4:59 the sleep nudge returns at once and skips the diary check. An
        // exception in the diary check falls through to the plain goodnight.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 1 && h < 5) return "都这个点儿了…快去睡吧，我守着你 🌙";
        try {
            // The diary reminder fires only when at least one entry exists and none was written
            // today.
            if (Diary.count(ctx) > 0 && !Diary.wroteToday(ctx)) {
                return "晚安啦。今天这篇还没写——趁记得，写上两句再睡？";
            }
        } catch (Exception ignored) {}
        return "晚安啦，今天也辛苦了，明天见 🌙";
    }

    /** 早晚设置的一行小结。 */
    public static String summary(Context ctx) {
        // For example, morning on at 7 with night off gives "早 7 点 · 晚：关".
        Prefs p = new Prefs(ctx);
        StringBuilder sb = new StringBuilder();
        sb.append(p.morningOn() ? "早 " + p.morningHour() + " 点" : "早：关");
        sb.append(" · ");
        sb.append(p.nightOn() ? "晚 " + p.nightHour() + " 点" : "晚：关");
        return sb.toString();
    }
}

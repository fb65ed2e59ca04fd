/*
 * Keeps a daily set of up to three tasks drawn at random from a fixed pool. The set lives in
 * SharedPreferences as four keys: a yyyyMMdd day key, a pipe-joined id list, a pipe-joined
 * progress list and a reward flag. Each progress entry sits at the same position as its id. Both
 * list and bump compare today's date with the stored day and redraw first when they differ, which
 * resets progress and the flag. bump adds to matching positions and writes the whole progress list
 * back, while allDone, doneCount and summary all read through list.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 每日任务：每天从任务池里随机抽 3 个不同的小任务。
 *
 * 任务池里的每一项是「唯一 id + 目标次数 + 标题 + emoji」。日期一变就重新抽一组。
 * 进度通过 {@link #bump(Context, String, int)} 累加，按 id 精确匹配当天的任务。
 *
 * 任务、进度和奖励标记都存在 SharedPreferences 里。
 */
public final class Quest {

    public static final class Q {
        public String id;       // 唯一键，bump 用它定位
        public String title;
        public String emoji;
        public int goal;
        public int prog;        // 运行时填充
        public boolean done;    // 运行时填充
        /**
         * Progress is clamped to the goal, so a prog of 5 against a goal of 3 reads "3 / 3".
         */
        public String progText() { return Math.min(prog, goal) + " / " + goal; }
        /**
         * Integer division truncates: prog 1 against goal 3 gives 33. A goal of zero or less
         * returns 0 instead of dividing.
         */
        public int percent() { return goal <= 0 ? 0 : Math.min(100, prog * 100 / goal); }
    }

    // id，目标次数，标题，emoji
    private static final String[][] POOL = {
            {"pat",  "3", "摸摸噜噜的头",   "🖐"},
            {"play", "2", "逗噜噜玩一下",   "🧸"},
            {"feed", "1", "喂噜噜吃一口",   "🍙"},
            {"walk", "180", "陪噜噜走 180 步", "🚶"},
            {"talk", "3", "和噜噜说 3 句话", "💬"},
            {"plug", "1", "给噜噜充一次电", "⚡"},
    };

    private Quest() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("nova_pet_quest", Context.MODE_PRIVATE);
    }
    private static String today() {
        // Formats with the device's default time zone, so the day boundary follows local midnight.
        // Any change of this string, even backwards, triggers a redraw.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    /** 取今天的任务列表（跨天自动重抽）。 */
    public synchronized static List<Q> list(Context c) {
        SharedPreferences p = prefs(c);
        String today = today();
        if (!today.equals(p.getString("day", ""))) roll(p, today);
        // 万一存档被清了而 day 没清，这里兜底一次
        String ids = p.getString("ids", "");
        String progs = p.getString("progs", "");
        // Rolls again when the id list is empty although the day matched, then rereads both lists
        // so they stay aligned.
        if (ids.isEmpty()) { roll(p, today); ids = p.getString("ids", ""); progs = p.getString("progs", ""); }

        String[] idArr = ids.split("\\|");
        String[] prArr = progs.split("\\|");
        List<Q> out = new ArrayList<>();
        for (int i = 0; i < idArr.length; i++) {
            Q t = make(idArr[i]);
            // Ids no longer in POOL are skipped, but i still indexes prArr, so the remaining tasks
            // keep their own progress.
            if (t == null) continue;
            // Missing or unparsable entries count as 0.
            t.prog = i < prArr.length ? parseInt(prArr[i]) : 0;
            t.done = t.prog >= t.goal;
            out.add(t);
        }
        return out;
    }

    /** 某个动作发生了 n 次。{@code actionId} 传 POOL 里的唯一 id（pat/play/feed/walk/talk/plug）。 */
    public synchronized static String bump(Context c, String actionId, int n) {
        if (actionId == null || actionId.isEmpty()) return null;
        SharedPreferences p = prefs(c);
        String today = today();
        if (!today.equals(p.getString("day", ""))) roll(p, today);
        String[] idArr = p.getString("ids", "").split("\\|");
        String[] prArr = p.getString("progs", "").split("\\|");

        boolean matched = false;
        boolean allDone = true;
        StringBuilder sb = new StringBuilder();
        // Every position is rewritten, not only the matching one, so an unparsable entry is saved
        // back as 0.
        for (int i = 0; i < idArr.length; i++) {
            int cur = i < prArr.length ? parseInt(prArr[i]) : 0;
            // If the same id appeared twice, each occurrence would get n.
            if (idArr[i].equals(actionId)) { cur += n; matched = true; }
            Q t = make(idArr[i]);
            // Ids absent from POOL produce null here and never block allDone.
            if (t != null && cur < t.goal) allDone = false;
            if (i > 0) sb.append('|');
            sb.append(cur);
        }
        // Progress is saved even when no id matched; the unchanged values are written back.
        p.edit().putString("progs", sb.toString()).apply();
        if (!matched) return null;

        // 全做完了：直接回一句鼓励（每天只说一次）
        if (allDone && !p.getBoolean("reward", false)) {
            p.edit().putBoolean("reward", true).apply();
            return "今天的任务都做完啦！";
        }
        return null;
    }

    /** 今天的任务是不是全做完了。 */
    public static boolean allDone(Context c) {
        List<Q> ts = list(c);
        // An empty list is reported as not done.
        if (ts.isEmpty()) return false;
        for (Q t : ts) if (!t.done) return false;
        return true;
    }

    public static int doneCount(Context c) {
        int n = 0;
        for (Q t : list(c)) if (t.done) n++;
        return n;
    }

    public static String summary(Context c) {
        List<Q> ts = list(c);
        int done = 0;
        for (Q t : ts) if (t.done) done++;
        if (ts.isEmpty()) return "今天没有任务";
        if (done >= ts.size()) return "全部完成 ✓";
        return done + " / " + ts.size() + " 完成";
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static Q make(String id) {
        for (String[] p : POOL) {
            if (p[0].equals(id)) {
                Q t = new Q();
                t.id = id;
                t.goal = Integer.parseInt(p[1]);
                t.title = p[2];
                t.emoji = p[3];
                return t;
            }
        }
        return null;
    }

    private static void roll(SharedPreferences p, String today) {
        int n = POOL.length;
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < n; i++) idx.add(i);
        // After shuffling, the first three indices give three distinct tasks.
        Collections.shuffle(idx);
        StringBuilder ids = new StringBuilder(), progs = new StringBuilder();
        int take = Math.min(3, n);
        for (int i = 0; i < take; i++) {
            if (i > 0) { ids.append('|'); progs.append('|'); }
            ids.append(POOL[idx.get(i)][0]);
            progs.append('0');
        }
        // All four keys go in one editor commit. apply writes to disk asynchronously, but later
        // reads in this process already see the new values.
        p.edit()
         .putString("day", today)
         .putString("ids", ids.toString())
         .putString("progs", progs.toString())
         .putBoolean("reward", false)
         .apply();
    }
}

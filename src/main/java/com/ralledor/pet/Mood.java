package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 每日心情：每天记一次，附一句回应。
 * 一天一条（同一天再次记录则覆盖当天）。
 */
public final class Mood {

    private Mood() {}

    /** 五级心情：0(最好)~4(最差) */
    public static final int GREAT = 0, GOOD = 1, OK = 2, DOWN = 3, BAD = 4;
    public static final String[] EMOJI = {"😄", "🙂", "😐", "😔", "😢"};
    public static final String[] NAME5 = {"超好", "还不错", "一般", "有点低落", "糟透了"};
    /** 每级一个颜色（用于网格格子与按钮） */
    public static final int[] COLOR = new int[5];
    static {
        COLOR[GREAT] = Pal.c(0xFFFFB86C);
        COLOR[GOOD]  = Pal.c(0xFF5AC8A8);
        COLOR[OK]    = Pal.c(0xFF7C9CFF);
        COLOR[DOWN]  = Pal.c(0xFF9B7BFF);
        COLOR[BAD]   = Pal.c(0xFFFF8FA3);
    }

    /** 记录 */
    public static final class M {
        public String day;   // yyyyMMdd（本地日期）
        public int level;    // 0..4
        public String note; // 可空，一句话
    }

    private static final String NAME = "nova_pet_mood";
    /** 字段分隔符 */
    private static final String SEP1 = "\u0001";
    /** 记录分隔符 */
    private static final String SEP2 = "\u0002";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String todayKey() {
        return Ui.dayKey();
    }

    /** 全量读取，保持原顺序（新的在最前） */
    public static synchronized List<M> all(Context c) {
        List<M> out = new ArrayList<>();
        String raw = sp(c).getString("log", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String rec : raw.split(SEP2)) {
            if (rec.isEmpty()) continue;
            String[] f = rec.split(SEP1, -1);
            if (f.length < 2) continue;
            M m = new M();
            m.day = f[0];
            try { m.level = Integer.parseInt(f[1]); } catch (Exception e) { continue; }
            if (m.level < 0 || m.level > 4) continue;
            m.note = f.length > 2 ? f[2] : "";
            out.add(m);
        }
        return out;
    }

    /** 查指定日 */
    public static M of(Context c, String day) {
        for (M m : all(c)) if (m.day.equals(day)) return m;
        return null;
    }

    /** 读今日 */
    public static M today(Context c) { return of(c, todayKey()); }

    /** 写回 */
    private static void save(Context c, List<M> l) {
        StringBuilder sb = new StringBuilder();
        for (M m : l) {
            if (sb.length() > 0) sb.append(SEP2);
            sb.append(m.day).append(SEP1).append(m.level).append(SEP1)
              .append(m.note == null ? "" : m.note.replace(SEP1, " ").replace(SEP2, " ").replace("\n", " "));
        }
        sp(c).edit().putString("log", sb.toString()).apply();
    }

    /** 写今天的心情；当天已有则直接覆盖，新记一天时留一条足迹 */
    public static synchronized void put(Context c, int level, String note) {
        String day = todayKey();
        List<M> l = all(c);
        for (M m : l) {
            if (m.day.equals(day)) {        // 今天已记过 → 更新
                m.level = level;
                m.note = note == null ? "" : (note.length() > 60 ? note.substring(0, 60) : note.trim());
                save(c, l);
                return;
            }
        }
        M m = new M();
        m.day = day;
        m.level = level;
        m.note = note == null ? "" : (note.length() > 60 ? note.substring(0, 60) : note.trim());
        l.add(0, m);                     // 新的在最前
        while (l.size() > 400) l.remove(l.size() - 1); // 最多留 400 条
        save(c, l);
        try { Trace.add(c, EMOJI[level], "记了一次心情：" + NAME5[level]); } catch (Exception ignored) {}
    }

    /** 删除某一天 */
    public static synchronized void remove(Context c, String day) {
        List<M> l = all(c);
        for (int i = 0; i < l.size(); i++) if (l.get(i).day.equals(day)) { l.remove(i); break; }
        save(c, l);
    }

    /** 最近 n 天（返回 int[n]，下标 0 为 n-1 天前，最后一个为今天），没记的天填 -1，用于画网格 */
    public static int[] recent(Context c, int n) {
        int[] out = new int[n];
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -(n - 1)); // 从 n-1 天前到今天
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        for (int i = 0; i < n; i++) {
            M m = of(c, f.format(cal.getTime()));
            out[i] = m == null ? -1 : m.level;
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    public static int count(Context c) { return all(c).size(); }

    /** 最近 30 天的平均心情等级（0好~4差，无记录天不计），没有记录时返回 -1 */
    public static double avg30(Context c) {
        int[] r = recent(c, 30);
        int sum = 0, n = 0;
        for (int v : r) if (v >= 0) { sum += v; n++; }
        return n == 0 ? -1 : (double) sum / n;
    }

    /** 心情回应文案 */
    public static String reply(Context c, int level) {
        switch (level) {
            case GREAT: return "听见你今天超好，我也跟着开心起来啦 🎉";
            case GOOD:  return "还不错的样子，那我也可以放心撒欢了";
            case OK:    return "平平淡淡的一天，也是好好过完的一天";
            case DOWN:  return "有点低落呀…要不要我陪你坐一会儿？不想说话也没关系";
            default:    return "今天过得糟透了是吗…我在呢，哪儿也不去 🐾";
        }
    }

    /** 摘要：今天的心情emoji+名字，未记则提示 */
    public static String summary(Context c) {
        M t = today(c);
        if (t == null) {
            int n = count(c);
            return n == 0 ? "还没记过" : "今天还没记 · 已记 " + n + " 天";
        }
        return "今天：" + EMOJI[t.level] + " " + NAME5[t.level];
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 这一整天的流水账：各个工具存完一笔顺手记一行「几点 · 做了什么」，只留最近 7 天。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_trace）：每天一个字符串键 "d_" + yyyyMMdd（本地日期）。
 * 一天里的各行用 RS（char 3）隔开，一行里的三段用 FS（char 2）隔开，顺序是：
 *   时刻（HH:mm） FS 表情 FS 文字
 * 行按记下的先后接在后面；表情可以是空串，文字不会是空的（空的不记）。
 */
public final class Trace {
    private Trace() {}

    private static final String NAME = "nova_pet_trace";
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final int KEEP_DAYS = 7;   // today and the 6 days before

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 去掉两种分隔符和头尾空白；null 当空串。 */
    private static String clean(String s) {
        return s == null ? "" : s.replace(FS, " ").replace(RS, " ").trim();
    }

    /** 记一行；出什么错都不往外抛。 */
    public static synchronized void add(Context c, String emoji, String text) {
        try {
            if (c == null) return;
            String t = clean(text);
            if (t.isEmpty()) return;
            SharedPreferences p = sp(c);
            // Each line is filed under the day it is written; a new day starts at local midnight.
            String key = "d_" + Ui.dayKey();
            String old = p.getString(key, "");
            String line = new SimpleDateFormat("HH:mm", Locale.US).format(new Date()) + FS + clean(emoji) + FS + t;
            SharedPreferences.Editor e = p.edit();
            // New lines are appended, so a day's lines stay in the order they happened.
            e.putString(key, old == null || old.isEmpty() ? line : old + RS + line);
            // Day keys are yyyyMMdd, so a string compare finds the days older than the window.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -(KEEP_DAYS - 1));
            String oldest = "d_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(cal.getTime());
            for (String k : p.getAll().keySet()) if (k.startsWith("d_") && k.compareTo(oldest) < 0) e.remove(k);
            e.apply();
        } catch (Exception ignored) {
        }
    }

    /** 今天的每一行 {"HH:mm", 表情, 文字}，早的在前。 */
    public static List<String[]> today(Context c) {
        List<String[]> out = new ArrayList<>();
        String raw = sp(c).getString("d_" + Ui.dayKey(), "");
        if (raw == null || raw.isEmpty()) return out;
        for (String r : raw.split(RS)) {
            String[] f = r.split(FS, -1);
            // A line missing one of its three parts is skipped.
            if (f.length >= 3) out.add(new String[]{f[0], f[1], f[2]});
        }
        return out;
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class Todo {
    private static final String NAME = "nova_pet_todo";
    private static final String SEP1 = "\u0001";
    private static final String SEP2 = "\u0002";
    private static final int MAX = 300;

    private Todo() {
    }

    public static final class T {
        public long id;
        public long time;
        public String text;
        public boolean done;
        public long due;   // 0=不定时
        public long doneAt;

        public String dueText() {
            if (due <= 0) return "";
            Calendar d = Calendar.getInstance();
            Calendar n = Calendar.getInstance();
            d.setTimeInMillis(due);
            String day;
            int diff = dayDiff(d, n);
            if (diff == 0) day = "今天";
            else if (diff == 1) day = "明天";
            else if (diff == 2) day = "后天";
            else if (diff == -1) day = "昨天";
            else day = new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(due));
            String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(due));
            return day + " " + hm;
        }

        public boolean overdue() {
            return due > 0 && !done && due < System.currentTimeMillis();
        }

        public boolean today() {
            if (due <= 0 || done) return false;
            Calendar d = Calendar.getInstance();
            Calendar n = Calendar.getInstance();
            d.setTimeInMillis(due);
            return dayDiff(d, n) == 0 || due < System.currentTimeMillis();
        }
    }

    private static int dayDiff(Calendar a, Calendar b) {
        int y1 = a.get(Calendar.YEAR), y2 = b.get(Calendar.YEAR);
        int d1 = a.get(Calendar.DAY_OF_YEAR), d2 = b.get(Calendar.DAY_OF_YEAR);
        if (y1 == y2) return d1 - d2;
        int lo = Math.min(y1, y2), hi = Math.max(y1, y2), days = 0;
        Calendar c = (Calendar) a.clone();
        c.set(Calendar.DAY_OF_YEAR, 1);
        for (int y = lo; y < hi; y++) {
            c.set(Calendar.YEAR, y);
            days += c.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return d1 - d2 + (y1 > y2 ? days : -days);
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized List<T> list(Context ctx) {
        List<T> out = new ArrayList<T>();
        String raw = sp(ctx).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String rec : raw.split(SEP2)) {
            if (rec.isEmpty()) continue;
            String[] f = rec.split(SEP1, -1);
            if (f.length < 6) continue;
            T t = new T();
            try {
                t.id = Long.parseLong(f[0]);
                t.time = Long.parseLong(f[1]);
            } catch (Exception e) {
                continue;
            }
            t.text = f[2];
            t.done = "1".equals(f[3]);
            try {
                t.due = Long.parseLong(f[4]);
            } catch (Exception e) {
                t.due = 0;
            }
            try {
                t.doneAt = Long.parseLong(f[5]);
            } catch (Exception e) {
                t.doneAt = 0;
            }
            if (!t.text.isEmpty()) out.add(t);
        }
        Collections.sort(out, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                if (a.done != b.done) return a.done ? 1 : -1;
                if (!a.done && !b.done) {
                    // 定时的优先，且最近的靠前
                    long da = a.due > 0 ? a.due : Long.MAX_VALUE;
                    long db = b.due > 0 ? b.due : Long.MAX_VALUE;
                    if (da != db) return da < db ? -1 : (da == db ? 0 : 1);
                } else if (a.done && b.done) {
                    // 已完成：最近完成的靠前
                    if (a.doneAt != b.doneAt) return a.doneAt >= b.doneAt ? (a.doneAt > b.doneAt ? -1 : 0) : 1;
                }
                return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
            }
        });
        return out;
    }

    public static List<T> undone(Context ctx) {
        List<T> out = new ArrayList<T>();
        for (T t : list(ctx)) if (!t.done) out.add(t);
        return out;
    }

    public static int doneToday(Context ctx) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        int n = 0;
        for (T t : list(ctx)) {
            if (!t.done || t.doneAt <= 0) continue;
            String k = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(t.doneAt));
            if (today.equals(k)) n++;
        }
        return n;
    }

    private static void save(Context ctx, List<T> l) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (T t : l) {
            if (n++ >= MAX) break;
            if (sb.length() > 0) sb.append(SEP2);
            sb.append(t.id).append(SEP1).append(t.time).append(SEP1)
                    .append(t.text.replace(SEP1, " ").replace(SEP2, " ").replace("\n", " "))
                    .append(SEP1).append(t.done ? "1" : "0").append(SEP1).append(t.due)
                    .append(SEP1).append(t.doneAt);
        }
        sp(ctx).edit().putString("list", sb.toString()).apply();
    }

    public static synchronized long add(Context ctx, String text, long dueMillis) {
        if (ctx == null || text == null) return -1;
        String t = text.trim();
        if (t.isEmpty()) return -1;
        if (t.length() > 200) t = t.substring(0, 200);
        List<T> l = list(ctx);
        T it = new T();
        it.id = System.currentTimeMillis();
        it.time = it.id;
        it.text = t;
        it.done = false;
        it.due = dueMillis;
        it.doneAt = 0;
        l.add(0, it);
        save(ctx, l);
        return it.id;
    }

    public static long add(Context ctx, String text) {
        return add(ctx, text, 0);
    }

    public static synchronized boolean toggle(Context ctx, long id) {
        List<T> l = list(ctx);
        boolean nowDone = false;
        for (T t : l) {
            if (t.id == id) {
                t.done = !t.done;
                t.doneAt = t.done ? System.currentTimeMillis() : 0;
                nowDone = t.done;
                break;
            }
        }
        save(ctx, l);
        if (nowDone) {
            try {
                Bus.good(ctx, "todo_done", 2);
            } catch (Exception ignored) {
            }
            try {
                // 记进足迹
                String doneText = "";
                for (T x : l) if (x.id == id) { doneText = x.text; }
                Trace.add(ctx, "\u2705", "\u529e\u5b8c\u4e86\u300c" + doneText + "\u300d");
            } catch (Exception ignored) {
            }
        }
        return nowDone;
    }

    public static synchronized void rename(Context ctx, long id, String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return;
        List<T> l = list(ctx);
        for (T x : l) {
            if (x.id == id) {
                x.text = t.length() > 200 ? t.substring(0, 200) : t;
                break;
            }
        }
        save(ctx, l);
    }

    public static synchronized void setDue(Context ctx, long id, long dueMillis) {
        List<T> l = list(ctx);
        for (T x : l) {
            if (x.id == id) {
                x.due = dueMillis;
                break;
            }
        }
        save(ctx, l);
    }

    public static synchronized void remove(Context ctx, long id) {
        List<T> l = list(ctx);
        List<T> keep = new ArrayList<T>();
        for (T t : l) if (t.id != id) keep.add(t);
        save(ctx, keep);
    }

    public static synchronized int clearDone(Context ctx) {
        List<T> l = list(ctx);
        List<T> keep = new ArrayList<T>();
        int n = 0;
        for (T t : l) {
            if (t.done) n++;
            else keep.add(t);
        }
        if (n > 0) save(ctx, keep);
        return n;
    }

    /** 到点且该说的：返回一件还没提过的定时待办并记账，避免反复唠叨。没有返回 null。 */
    public static synchronized T dueNow(Context ctx) {
        Prefs p = new Prefs(ctx);
        long now = System.currentTimeMillis();
        for (T t : undone(ctx)) {
            if (t.due <= 0 || t.due > now) continue;
            if (now - t.due > 6 * 3600_000L) continue; // 过期6小时内才提
            if (p.todoTold(t.id)) continue;
            p.todoTold(t.id, true);
            return t;
        }
        return null;
    }

    /** 一句话摘要。 */
    public static String brief(Context ctx) {
        int un = undone(ctx).size();
        if (un == 0) return "待办清空了";
        int today = 0;
        for (T t : undone(ctx)) if (t.today()) today++;
        String s = "还剩 " + un + " 件";
        if (today > 0) s += "（今天 " + today + " 件）";
        return s;
    }
}

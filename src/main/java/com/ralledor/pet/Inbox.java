package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 收件盒：别处分享过来的文字，看没看过、要不要过会儿再提。 */
public final class Inbox {

    private static final String NAME = "nova_pet_inbox";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3; clean() strips both from the text. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final int MAX = 300;

    private Inbox() {}

    public static final class I {
        public long id;
        public long ts;
        public String text = "";
        public boolean done;
        /** >0：到这个时刻就算该看了。 */
        public long remindAt;

        public String timeText() {
            return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(ts));
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 全部，新的在前。 */
    public static List<I> list(Context c) {
        List<I> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            if (f.length < 5) continue;
            I it = new I();
            try {
                it.id = Long.parseLong(f[0]);
                it.ts = Long.parseLong(f[1]);
                it.remindAt = Long.parseLong(f[4]);
            } catch (Exception e) { continue; }
            it.text = f[2];
            it.done = "1".equals(f[3]);
            out.add(it);
        }
        return out;
    }

    private static void save(Context c, List<I> all) {
        while (all.size() > MAX) all.remove(all.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (I it : all) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(it.id).append(FS).append(it.ts).append(FS).append(clean(it.text)).append(FS)
              .append(it.done ? 1 : 0).append(FS).append(it.remindAt);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 收进来一条；空的不收，返回 null。 */
    public static synchronized I add(Context c, String text) {
        String t = clean(text);
        if (t.isEmpty()) return null;
        I it = new I();
        it.id = newId();
        it.ts = it.id;
        it.text = t;
        List<I> all = list(c);
        all.add(0, it);
        save(c, all);
        try { Bus.good(c, "inbox_add", 1); } catch (Exception ignored) {}
        try { Trace.add(c, "📥", "收进收件盒：" + (t.length() > 20 ? t.substring(0, 20) + "…" : t)); } catch (Exception ignored) {}
        return it;
    }

    public static synchronized void setDone(Context c, long id, boolean done) {
        List<I> all = list(c);
        for (I it : all) if (it.id == id) {
            it.done = done;
            if (done) it.remindAt = 0;
            save(c, all);
            return;
        }
    }

    /** 挂个提醒；at 为 0 就撤掉。 */
    public static synchronized void remind(Context c, long id, long at) {
        List<I> all = list(c);
        for (I it : all) if (it.id == id) {
            it.remindAt = Math.max(0, at);
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<I> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 提醒时间到了、还没看的条数。 */
    public static int pending(Context c) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (I it : list(c)) if (!it.done && it.remindAt > 0 && it.remindAt <= now) n++;
        return n;
    }

    /** 一句话；空的时候为 null。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return null;
        int unread = 0;
        for (I it : l) if (!it.done) unread++;
        String first = l.get(0).text.replace("\n", " ");
        if (first.length() > 16) first = first.substring(0, 16) + "…";
        return "收件盒里 " + l.size() + " 条" + (unread > 0 ? "，" + unread + " 条还没看" : "，都看过了")
                + "，最新一条是「" + first + "」";
    }

    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FS, " ").replace(RS, " ").trim();
    }
}

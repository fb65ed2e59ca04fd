package com.ralledor.pet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 一会儿之后：从现在算起的倒计时，能好几个一起走；到点由 TimerReceiver 接。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_timer，键 list）。
 * 字段之间用控制字符 FS（char 2）隔开，记录之间用 RS（char 3）；一条记录的字段顺序：
 *   id、名字、总长（毫秒）、到点的时刻（毫秒）
 * 只有一个系统闹钟，永远对着最早到点的那个；到点的记录由 takeDue 取走删掉，不留历史。
 */
public final class Timer {

    private static final String NAME = "nova_pet_timer";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3; clean() strips both from the name. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    // PendingIntent 的请求码；scheduleNext 每回都用同一个，所以新对的闹钟总是顶掉旧的
    private static final int REQ = 7080;

    private Timer() {}

    public static final class T {
        public long id;       // 唯一（创建时刻，毫秒）
        public String name = "";   // 叫什么；空的叫"计时"
        /** 总长，毫秒。 */
        public long ms;       // add 时至少 1000
        /** 到点的时刻。 */
        public long end;      // System.currentTimeMillis 的毫秒；<= 现在就是已经到点了

        public String nameText() { return name == null || name.isEmpty() ? "计时" : name; }

        /** 还剩多久，"4:05" 或 "1:02:03"。 */
        public String clockText() {
            // Rounds up to whole seconds, so a timer with 0.2 s left still shows 0:01, not 0:00.
            long s = Math.max(0, (end - System.currentTimeMillis() + 999) / 1000);
            long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
            return h > 0 ? String.format(Locale.CHINA, "%d:%02d:%02d", h, m, sec)
                    : String.format(Locale.CHINA, "%d:%02d", m, sec);
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static List<T> all(Context c) {
        List<T> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // All four fields are needed, and id, ms and end must be readable numbers.
            if (f.length < 4) continue;
            T t = new T();
            try {
                t.id = Long.parseLong(f[0]);
                t.ms = Long.parseLong(f[2]);
                t.end = Long.parseLong(f[3]);
            } catch (Exception e) { continue; }
            t.name = f[1];
            out.add(t);
        }
        Collections.sort(out, new Comparator<T>() {
            public int compare(T a, T b) { return Long.compare(a.end, b.end); }
        });
        return out;
    }

    private static void save(Context c, List<T> all) {
        StringBuilder sb = new StringBuilder();
        for (T t : all) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(t.id).append(FS).append(clean(t.name)).append(FS).append(t.ms).append(FS).append(t.end);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 还在走的，最先到点的在前。 */
    public static List<T> running(Context c) {
        long now = System.currentTimeMillis();
        List<T> out = new ArrayList<>();
        // A timer past its end that takeDue has not collected yet is left out.
        for (T t : all(c)) if (t.end > now) out.add(t);
        return out;
    }

    /** 起一个，从现在开始走 ms 毫秒（不到 1 秒按 1 秒），并重新对闹钟。 */
    public static synchronized T add(Context c, String name, long ms) {
        T t = new T();
        t.id = newId();
        t.name = clean(name);
        t.ms = Math.max(1000, ms);
        t.end = System.currentTimeMillis() + t.ms;
        List<T> all = all(c);
        all.add(t);
        save(c, all);
        scheduleNext(c);
        try { Bus.good(c, "timer_start", 1); } catch (Exception ignored) {}
        try { Trace.add(c, "⏱️", "起了个计时：" + t.nameText()); } catch (Exception ignored) {}
        return t;
    }

    /** 停掉一个。 */
    public static synchronized void remove(Context c, long id) {
        List<T> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
        scheduleNext(c);
    }

    /** 取走已经到点的（先到的在前），并把闹钟续到下一个。 */
    public static synchronized List<T> takeDue(Context c) {
        long now = System.currentTimeMillis();
        List<T> all = all(c), due = new ArrayList<>();
        for (T t : all) if (t.end <= now) due.add(t);
        // One event and one trace line per batch, however many are due; the trace names only
        // the first.
        if (!due.isEmpty()) {
            all.removeAll(due);
            save(c, all);
            try { Bus.good(c, "timer_ring", 1); } catch (Exception ignored) {}
            try { Trace.add(c, "⏰", due.get(0).nameText() + " 到点了"); } catch (Exception ignored) {}
        }
        scheduleNext(c);
        return due;
    }

    /** 把 TimerReceiver 的闹钟对到最近那个；一个都没有就撤掉。 */
    public static void scheduleNext(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(c, REQ, new Intent(c, TimerReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // This reads all(), not running(): a timer already past its end (but not yet taken)
        // gives an alarm time in the past, which the system fires right away.
        List<T> all = all(c);
        if (all.isEmpty()) { am.cancel(pi); return; }
        long at = all.get(0).end;
        // From Android 12 (API 31) exact alarms need the user's permission; without it the
        // inexact idle alarm is used and may ring somewhat late.
        try {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    /** 给它念的一句，不会是 null。 */
    public static String sayText(Context c) {
        List<T> l = running(c);
        if (l.isEmpty()) return "现在没有在走的倒计时。要掐个时间就去那页起一个。";
        T t = l.get(0);
        if (l.size() == 1) return "「" + t.nameText() + "」还有 " + t.clockText() + "。";
        return l.size() + " 个在走，最近的是「" + t.nameText() + "」，还有 " + t.clockText() + "。";
    }

    // 同毫秒多次创建时保证 id 唯一（单调递增）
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

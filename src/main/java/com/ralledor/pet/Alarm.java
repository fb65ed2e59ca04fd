package com.ralledor.pet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 闹钟：交给系统 AlarmManager.setAlarmClock 的那种，熄屏锁屏也照响。
 * 到点打开 AlarmActivity，带 long 型 extra {@link #EXTRA_ID}（"alarm_id"）= 响的那个闹钟的 id；
 * 没有这个 extra 时 AlarmActivity 是闹钟列表。系统里只挂最近的一个，响过、改过、开机后都由 reschedule 续上。
 */
public final class Alarm {
    public static final String EXTRA_ID = "alarm_id";
    /** nextText(Context) 在没有开着的闹钟时原样返回这句，调用方拿它比对。 */
    public static final String NONE = "没有开着的闹钟";

    private static final String NAME = "nova_pet_alarm";
    private static final String K_LIST = "list";
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final int REQ_RING = 7301, REQ_SHOW = 7302;
    private static final String[] WEEK = {"一", "二", "三", "四", "五", "六", "日"};
    private static long lastId = 0;

    /** 一个闹钟。days 的第 0..6 位是周一..周日，127 = 每天，0 = 只响一次。 */
    public static final class A {
        public long id;
        public int hh, mm;
        public String label = "";
        public int days = 127;
        public boolean on = true;

        public String timeText() {
            return String.format(Locale.CHINA, "%02d:%02d", hh, mm);
        }

        public String repeatText() {
            if (days == 0) return "只响一次";
            if (days == 127) return "每天";
            if (days == 31) return "工作日";
            if (days == 96) return "周末";
            StringBuilder sb = new StringBuilder("每周");
            for (int i = 0; i < 7; i++) if ((days & (1 << i)) != 0) sb.append(sb.length() > 2 ? "、" : "").append(WEEK[i]);
            return sb.toString();
        }

        public String name() {
            return label == null || label.isEmpty() ? "闹钟" : label;
        }

        /** now 之后它下一次响的时刻。 */
        public long nextAt(long now) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, hh);
            c.set(Calendar.MINUTE, mm);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < 8; i++) {
                // DAY_OF_WEEK runs Sunday = 1 .. Saturday = 7; bit 0 is Monday.
                int bit = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if (c.getTimeInMillis() > now && (days == 0 || (days & (1 << bit)) != 0)) return c.getTimeInMillis();
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            return Long.MAX_VALUE;
        }
    }

    private final Context ctx;
    private final SharedPreferences sp;

    public Alarm(Context c) {
        ctx = c;
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace(FS, " ").replace(RS, " ").trim();
    }

    /** 全部闹钟，按一天里的钟点排。 */
    public List<A> all() {
        List<A> out = new ArrayList<>();
        String raw = sp.getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            if (f.length < 6) continue;
            try {
                A a = new A();
                a.id = Long.parseLong(f[0]);
                a.hh = Integer.parseInt(f[1]);
                a.mm = Integer.parseInt(f[2]);
                a.days = Integer.parseInt(f[3]) & 127;
                a.on = "1".equals(f[4]);
                a.label = f[5];
                out.add(a);
            } catch (Exception ignored) {}
        }
        Collections.sort(out, (x, y) -> (x.hh * 60 + x.mm) - (y.hh * 60 + y.mm));
        return out;
    }

    private synchronized void save(List<A> list) {
        StringBuilder sb = new StringBuilder();
        for (A a : list) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(a.id).append(FS).append(a.hh).append(FS).append(a.mm).append(FS)
              .append(a.days).append(FS).append(a.on ? "1" : "0").append(FS).append(clean(a.label));
        }
        sp.edit().putString(K_LIST, sb.toString()).commit();
    }

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private A find(List<A> list, long id) {
        for (A a : list) if (a.id == id) return a;
        return null;
    }

    /** 排一个，开着的。调用方接着 reschedule。 */
    public synchronized A add(int hh, int mm, String label, int daysMask) {
        A a = new A();
        a.id = newId();
        a.hh = Math.max(0, Math.min(23, hh));
        a.mm = Math.max(0, Math.min(59, mm));
        a.label = clean(label);
        a.days = daysMask & 127;
        List<A> list = all();
        list.add(a);
        save(list);
        return a;
    }

    public synchronized void setOn(long id, boolean on) {
        List<A> list = all();
        A a = find(list, id);
        if (a == null) return;
        a.on = on;
        save(list);
        reschedule(ctx);
    }

    public synchronized void remove(long id) {
        List<A> list = all();
        A a = find(list, id);
        if (a == null) return;
        list.remove(a);
        save(list);
        reschedule(ctx);
    }

    /** 响铃页打开时调：只响一次的关掉，把下一个挂上。返回响的那个（可能已被删，是 null）。 */
    public synchronized A rang(long id) {
        List<A> list = all();
        A a = find(list, id);
        if (a != null && a.days == 0 && a.on) {
            a.on = false;
            save(list);
        }
        reschedule(ctx);
        return a;
    }

    /** 最近要响的那一下：{时刻, id}；没有就是 null。 */
    private long[] next() {
        long now = System.currentTimeMillis();
        long at = Long.MAX_VALUE, id = 0;
        for (A a : all()) {
            if (!a.on) continue;
            long t = a.nextAt(now);
            if (t < at) { at = t; id = a.id; }
        }
        return at == Long.MAX_VALUE ? null : new long[]{at, id};
    }

    /** 把最近要响的那一个交给系统；一个都没开就撤掉。 */
    public static void reschedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long[] n = new Alarm(c).next();
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent ring = new Intent(c, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (n == null) {
            am.cancel(PendingIntent.getActivity(c, REQ_RING, ring, flags));
            return;
        }
        PendingIntent pi = PendingIntent.getActivity(c, REQ_RING, ring.putExtra(EXTRA_ID, n[1]), flags);
        PendingIntent show = PendingIntent.getActivity(c, REQ_SHOW,
                new Intent(c, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        try {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) throw new SecurityException();
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(n[0], show), pi);
        } catch (SecurityException e) {
            // Without the exact-alarm grant the system may ring a little late, but it still rings.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n[0], pi);
        }
    }

    /** 下一次：「名字：明天 07:20，还有 8 小时 5 分」；一个都没开时正好是 {@link #NONE}。 */
    public static String nextText(Context c) {
        Alarm m = new Alarm(c);
        long[] n = m.next();
        if (n == null) return NONE;
        A a = m.find(m.all(), n[1]);
        // Talk reads what follows the first full-width colon, so the name must not hold one.
        String name = a == null ? "闹钟" : a.name().replace("：", " ");
        return name + "：" + whenText(n[0]) + "，" + leftText(n[0]);
    }

    /** 说这一个，放在句子中间：「离下一次响还有 8 小时 5 分」。 */
    public static String nextText(A a) {
        if (a == null || !a.on) return "它现在关着";
        return "离下一次响" + leftText(a.nextAt(System.currentTimeMillis()));
    }

    private static String whenText(long at) {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(at);
        Calendar d = Calendar.getInstance();
        String day;
        if (same(d, t)) day = "今天";
        else {
            d.add(Calendar.DAY_OF_MONTH, 1);
            day = same(d, t) ? "明天" : "周" + WEEK[(t.get(Calendar.DAY_OF_WEEK) + 5) % 7];
        }
        return day + " " + String.format(Locale.CHINA, "%02d:%02d",
                t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
    }

    private static boolean same(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private static String leftText(long at) {
        long min = Math.max(1, (at - System.currentTimeMillis() + 59999) / 60000);
        long h = min / 60, m = min % 60;
        return "还有 " + (h > 0 ? h + " 小时" + (m > 0 ? " " + m + " 分" : "") : m + " 分钟");
    }
}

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
 *
 * 只存在本机（SharedPreferences "nova_pet_alarm"，键 "list"），整张表一个字符串：
 * 记录之间用 RS（字符 3）隔开，一条记录里的字段用 FS（字符 2）隔开，顺序是
 *   id FS 时 FS 分 FS 星期掩码 FS 开关（"1"/"0"）FS 标签
 * 少于 6 段、或数字读不出来的记录读的时候直接跳过。
 */
public final class Alarm {
    public static final String EXTRA_ID = "alarm_id";
    /** nextText(Context) 在没有开着的闹钟时原样返回这句，调用方拿它比对。 */
    public static final String NONE = "没有开着的闹钟";

    private static final String NAME = "nova_pet_alarm";
    private static final String K_LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从标签里换成空格
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final int REQ_RING = 7301, REQ_SHOW = 7302;   // PendingIntent 请求码：响铃页 / 列表页
    // 下标 0 = 周一 … 6 = 周日，和 days 的位序一致
    private static final String[] WEEK = {"一", "二", "三", "四", "五", "六", "日"};
    private static long lastId = 0;   // 同毫秒多次创建时保证 id 唯一（单调递增）

    /** 一个闹钟。days 的第 0..6 位是周一..周日，127 = 每天，0 = 只响一次。 */
    public static final class A {
        public long id;         // 唯一（创建时刻，毫秒）；响铃页靠它认是哪一个
        public int hh, mm;     // 几点几分：时 0–23，分 0–59（add 时夹住）
        public String label = "";   // 叫你做什么，可空
        public int days = 127;      // 星期掩码，见上；读进来只留低 7 位
        public boolean on = true;   // 关着的不挂到系统上，列表里还在

        /** 两位补零的「HH:mm」，如 07:05。 */
        public String timeText() {
            return String.format(Locale.CHINA, "%02d:%02d", hh, mm);
        }

        /** 哪几天响的说法：0、127、工作日、周末有固定说法，其余列出「每周一、三、五」。 */
        public String repeatText() {
            if (days == 0) return "只响一次";
            if (days == 127) return "每天";
            // 31 = bits 0–4 (Monday to Friday); 96 = bits 5–6 (Saturday and Sunday).
            if (days == 31) return "工作日";
            if (days == 96) return "周末";
            StringBuilder sb = new StringBuilder("每周");
            // sb starts as the two characters of 每周, so every day but the first gets a 、 before it.
            for (int i = 0; i < 7; i++) if ((days & (1 << i)) != 0) sb.append(sb.length() > 2 ? "、" : "").append(WEEK[i]);
            return sb.toString();
        }

        /** 标签；没写时叫「闹钟」。 */
        public String name() {
            return label == null || label.isEmpty() ? "闹钟" : label;
        }

        /** now 之后它下一次响的时刻。 */
        public long nextAt(long now) {
            // Strictly after now: at exactly hh:mm:00 this returns next time, not now. A one-shot
            // (days 0) lands today or tomorrow; Long.MAX_VALUE means no day matched.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, hh);
            c.set(Calendar.MINUTE, mm);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Eight tries cover today and the same weekday a week later, for when today is the only
            // day set and today's time has already passed.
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
        // Nothing stored gives an empty list, never null.
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // The -1 limit keeps a trailing empty label, so a whole record splits into 6 parts.
            String[] f = part.split(FS, -1);
            if (f.length < 6) continue;
            try {
                A a = new A();
                a.id = Long.parseLong(f[0]);
                a.hh = Integer.parseInt(f[1]);
                a.mm = Integer.parseInt(f[2]);
                a.days = Integer.parseInt(f[3]) & 127;
                // Only "1" is on; any other value reads as off.
                a.on = "1".equals(f[4]);
                a.label = f[5];
                out.add(a);
            } catch (Exception ignored) {}
        }
        // Minutes since midnight; the sort is stable, so alarms at the same time keep the order
        // they were added in.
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
        // Written with commit(), not apply(), so the list is on disk by the time save returns.
        sp.edit().putString(K_LIST, sb.toString()).commit();
    }

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        // Bumping past lastId keeps ids strictly increasing within the process, even for two adds
        // in the same millisecond.
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    /** list 里这个 id 的那一个；没有就是 null。 */
    private A find(List<A> list, long id) {
        for (A a : list) if (a.id == id) return a;
        return null;
    }

    /** 排一个，开着的。调用方接着 reschedule。 */
    public synchronized A add(int hh, int mm, String label, int daysMask) {
        A a = new A();
        a.id = newId();
        // Out-of-range hours and minutes are clamped rather than refused; only the low 7 bits of
        // the mask are kept, so 0 stays a one-shot.
        a.hh = Math.max(0, Math.min(23, hh));
        a.mm = Math.max(0, Math.min(59, mm));
        a.label = clean(label);
        a.days = daysMask & 127;
        List<A> list = all();
        list.add(a);
        save(list);
        return a;
    }

    /** 开或关一个，马上重新挂系统闹钟；没有这个 id 就什么也不做。 */
    public synchronized void setOn(long id, boolean on) {
        List<A> list = all();
        A a = find(list, id);
        if (a == null) return;
        a.on = on;
        save(list);
        reschedule(ctx);
    }

    /** 删掉一个，马上重新挂系统闹钟；没有这个 id 就什么也不做。 */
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
        // Repeating alarms stay on and reschedule arms their next time after now. Rescheduling
        // runs even when the id is gone.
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
            // A strict < keeps the first in all() order on a tie, so when two alarms are due at the
            // same moment only one system alarm is armed and the ring page gets that one's id.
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
        // Fixed request codes with FLAG_UPDATE_CURRENT: each call replaces the one armed before
        // instead of adding another. Extras do not count when intents are matched, so the cancel
        // below finds the armed one without knowing its id.
        Intent ring = new Intent(c, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (n == null) {
            am.cancel(PendingIntent.getActivity(c, REQ_RING, ring, flags));
            return;
        }
        PendingIntent pi = PendingIntent.getActivity(c, REQ_RING, ring.putExtra(EXTRA_ID, n[1]), flags);
        // What the system opens from its own next-alarm display: the list page, with no EXTRA_ID.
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

    /** 「今天 07:20」「明天 07:20」，再往后是「周三 07:20」。 */
    private static String whenText(long at) {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(at);
        Calendar d = Calendar.getInstance();
        String day;
        if (same(d, t)) day = "今天";
        else {
            d.add(Calendar.DAY_OF_MONTH, 1);
            // Only the weekday is named past tomorrow; nextAt is never more than seven days ahead.
            day = same(d, t) ? "明天" : "周" + WEEK[(t.get(Calendar.DAY_OF_WEEK) + 5) % 7];
        }
        return day + " " + String.format(Locale.CHINA, "%02d:%02d",
                t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
    }

    /** 是不是本地日历上的同一天。 */
    private static boolean same(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** 「还有 8 小时 5 分」；不到一小时是「还有 N 分钟」，整点的小时不带分。 */
    private static String leftText(long at) {
        // Rounds up to whole minutes and never says less than 1, so 30 seconds left reads as 1 分钟.
        long min = Math.max(1, (at - System.currentTimeMillis() + 59999) / 60000);
        long h = min / 60, m = min % 60;
        return "还有 " + (h > 0 ? h + " 小时" + (m > 0 ? " " + m + " 分" : "") : m + " 分钟");
    }
}

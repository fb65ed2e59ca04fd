/*
 * Reads the device calendar through the CalendarContract Instances table and turns it into
 * reminders and one-line texts. query is the single reader: today, tomorrow, dueNow and summary
 * only choose its hour window, and each returned Ev is a flat copy of one cursor row. dueNow picks
 * at most one event per call and records it in a told list kept in Prefs, so repeated polling
 * speaks each occurrence once; phrase then renders that event. Every reader returns an empty
 * result when READ_CALENDAR is not granted.
 */
package com.ralledor.pet;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class Sched {

    private Sched() {}

    /**
     * Column order here fixes the indexes 0 to 5 read in query; adding or reordering a column
     * means changing those getters too.
     */
    private static final String[] PROJ = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
    };

    /**
     * One event occurrence; begin and end are epoch milliseconds, and where can be null when the
     * provider has no location.
     */
    public static final class Ev {
        public long id;
        public String title;
        public String where;
        public long begin, end;
        public boolean allDay;

        /**
         * Formats begin as 24-hour clock time in the device time zone; all-day events get a fixed
         * label because their begin carries no meaningful clock time.
         */
        public String timeText() {
            if (allDay) return "全天";
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.CHINA);
            return f.format(new Date(begin));
        }

        /**
         * Inclusive on both ends, so an event counts as current from its begin millisecond through
         * its end millisecond.
         */
        public boolean isNow() {
            long now = System.currentTimeMillis();
            return now >= begin && now <= end;
        }
    }

    /**
     * Any exception from the permission check is treated as not granted.
     */
    public static boolean granted(Context c) {
        try {
            return c.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    /**
     * fromHourAgo and withinHours are hours relative to now, and a negative fromHourAgo moves the
     * window start into the future, which tomorrow relies on. Instances with begin and end
     * appended returns occurrences overlapping that range, with recurring events expanded, sorted
     * by begin.
     */
    public static List<Ev> query(Context c, int fromHourAgo, int withinHours) {
        List<Ev> out = new ArrayList<>();
        if (!granted(c)) return out;
        Cursor cur = null;
        try {
            long now = System.currentTimeMillis();
            long beg = now - fromHourAgo * 3600_000L;
            long end = now + withinHours * 3600_000L;
            Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(b, beg);
            ContentUris.appendId(b, end);
            cur = c.getContentResolver().query(b.build(), PROJ, null, null,
                    CalendarContract.Instances.BEGIN + " ASC");
            // A null cursor or any exception leaves out with whatever rows were collected so far;
            // the cursor is closed in finally either way.
            if (cur == null) return out;
            while (cur.moveToNext()) {
                Ev e = new Ev();
                e.id = cur.getLong(0);
                e.title = cur.getString(1);
                e.begin = cur.getLong(2);
                e.end = cur.getLong(3);
                e.allDay = "1".equals(cur.getString(4));
                e.where = cur.getString(5);
                // Untitled events are dropped; of the rest, timed events that already ended are
                // dropped, while all-day ones are kept regardless of their end.
                if (e.title == null || e.title.trim().isEmpty()) continue;
                if (e.end > now || e.allDay) out.add(e);
            }
        } catch (Exception ignore) {
        } finally {
            if (cur != null) try { cur.close(); } catch (Exception ignore) {}
        }
        return out;
    }

    /**
     * At 15:20 hoursPassed is 16 and hoursLeft is 9, so the window runs from about 23:20 yesterday
     * to 00:20 tomorrow, covering all of today with some slack on both sides.
     */
    public static List<Ev> today(Context c) {
        Calendar cal = Calendar.getInstance();
        int hoursPassed = cal.get(Calendar.HOUR_OF_DAY) + 1;
        int hoursLeft = 24 - cal.get(Calendar.HOUR_OF_DAY);
        return query(c, hoursPassed, hoursLeft);
    }

    /**
     * At 15:20 hoursLeft is 9, so the start is now plus 9 hours, about 00:20 tomorrow, and the end
     * is now plus 33 hours, about 00:20 the day after.
     */
    public static List<Ev> tomorrow(Context c) {
        Calendar cal = Calendar.getInstance();
        // 从明天零点左右开始，到明天结束
        int hoursLeft = 24 - cal.get(Calendar.HOUR_OF_DAY);
        return query(c, -hoursLeft, 48 - cal.get(Calendar.HOUR_OF_DAY));
    }

    // ── 提醒调度 ──

    private static String toldKey(Ev e) {
        // Including begin makes each occurrence of a recurring event a separate key.
        return e.id + "|" + e.begin;
    }

    /**
     * Matches the bracketed key as a substring of the stored told list.
     */
    private static boolean told(Context c, Ev e) {
        String s = new Prefs(c).schedTold();
        return !s.isEmpty() && s.contains("[" + toldKey(e) + "]");
    }

    /**
     * Appends the key and keeps only the newest 40. Splitting on ] yields entries like [id|begin
     * without the closing bracket, so the bracket is added back when rebuilding. With 41 keys, the
     * oldest one is dropped.
     */
    private static void markTold(Context c, Ev e) {
        Prefs p = new Prefs(c);
        String s = p.schedTold();
        String key = "[" + toldKey(e) + "]";
        if (s.contains(key)) return;
        StringBuilder sb = new StringBuilder(s).append(key);
        String[] all = sb.toString().split("]");
        if (all.length > 40) {
            StringBuilder keep = new StringBuilder();
            for (int i = all.length - 40; i < all.length; i++) keep.append(all[i]).append("]");
            p.schedTold(keep.toString());
        } else {
            p.schedTold(sb.toString());
        }
    }

    // 这条日程现在该提醒吗？返回要念的那条；平时 null
    public static Ev dueNow(Context c) {
        // Returns the first not-yet-told event in begin order that falls inside its window, and
        // marks it told before returning so the next call skips it. The query looks one hour back
        // and 24 hours ahead.
        Prefs p = new Prefs(c);
        if (!p.schedOn()) return null;
        if (!granted(c)) return null;
        int ahead = p.schedAhead();
        List<Ev> evs = query(c, 1, 24);
        for (Ev e : evs) {
            if (told(c, e)) continue;
            if (e.allDay) {
                // 全天事件：早上 7~10 点点到即可，别追一整天
                Calendar cal = Calendar.getInstance();
                int hr = cal.get(Calendar.HOUR_OF_DAY);
                // Hours 7 through 10 inclusive, so 10:59 still qualifies.
                if (hr < 7 || hr > 10) continue;
                // All-day begins are UTC midnights; skip those starting after today's date.
                Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                u.clear();
                u.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // Compares against midnight UTC of the local date, so an all-day event starting
                // tomorrow is skipped while today's passes.
                if (e.begin > u.getTimeInMillis()) continue;
                markTold(c, e);
                return e;
            }
            long left = e.begin - System.currentTimeMillis();
            // With ahead at 10, an event 8 minutes away (480000 ms) fires. One that began 6
            // minutes ago (-360000 ms) is past the 5-minute grace and is skipped, though it stays
            // untold.
            if (left <= ahead * 60_000L && left > -5 * 60_000L) {
                markTold(c, e);
                return e;
            }
        }
        return null;
    }

    // 一条日程念出来是什么样
    public static String phrase(Ev e) {
        // All-day events return this calendar-style line; timed events return only the countdown
        // or arrival text built below.
        StringBuilder sb = new StringBuilder();
        sb.append("📅 ").append(e.timeText()).append("\u3000").append(e.title);
        if (e.where != null && !e.where.trim().isEmpty())
            sb.append("（").append(e.where.trim()).append("）");
        if (e.allDay) return sb.toString();
        long left = e.begin - System.currentTimeMillis();
        if (left > 60_000L) {
            // Minutes are truncated, and at 60 or more only whole hours are shown, so 95 minutes
            // reads as 1 hour. One minute or less goes to the arrival text.
            int min = (int) (left / 60_000L);
            StringBuilder s = new StringBuilder();
            s.append("⏰ ");
            if (min >= 60) s.append(min / 60).append(" 小时");
            else s.append(min).append(" 分钟");
            s.append("后有：").append(e.title);
            if (e.where != null && !e.where.trim().isEmpty())
                s.append("（").append(e.where.trim()).append("）");
            return s.toString();
        }
        return "⏰ 到点了：" + e.title;
    }

    // 一句话概括今天（首页行用）
    public static String summary(Context c) {
        Prefs p = new Prefs(c);
        if (!p.schedOn()) return "关着";
        if (!granted(c)) return "还没给日历权限";
        List<Ev> evs = today(c);
        if (evs.isEmpty()) return "今天没有安排";
        Ev next = null;
        for (Ev e : evs) {
            // today returns events sorted by begin, so the first one starting no earlier than a
            // minute ago is the next; all-day events count toward the size too.
            if (e.begin >= System.currentTimeMillis() - 60_000L) { next = e; break; }
        }
        if (next == null) return "今天 " + evs.size() + " 件事，接下来没有新的了";
        return evs.size() + " 件 · 下一件 " + next.timeText() + " " + next.title;
    }

    /**
     * Relative day wording such as today or tomorrow, at a resolution of one day.
     */
    public static String dayLabel(long ms) {
        return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
    }
}

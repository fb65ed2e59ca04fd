package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 收件盒：别处分享过来的文字，看没看过、要不要过会儿再提。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_inbox，键 list），最多留 MAX 条，新的在前。
 * 记录之间用 RS（char 3）隔开，一条记录里的字段用 FS（char 2）隔开，顺序是：
 *   id FS 收进来的时刻 FS 文字 FS 看过没（1/0） FS 提醒时刻
 * 文字里的换行照原样留着（分享时带的标题正文里没有的，标题放在第一行）。
 * 条目从 InboxActivity 进来：别的应用「分享」给它，或在那页自己记一条。
 */
public final class Inbox {

    private static final String NAME = "nova_pet_inbox";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3; clean() strips both from the text. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final int MAX = 300;   // 超过就丢最旧的（表尾）

    private Inbox() {}

    public static final class I {
        public long id;   // 唯一（创建时刻，毫秒）
        public long ts;   // 收进来的时刻（毫秒）；add 里就等于 id
        public String text = "";   // 收进来的文字；add 不收空的，可以有换行
        public boolean done;   // true = 看过了；标成看过会顺手撤掉提醒
        /** >0：到这个时刻就算该看了。 */
        public long remindAt;   // 毫秒；0 = 没挂提醒

        /** 收进来的时刻，如「3月5日 14:07」（24 小时制）。 */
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
        // No sort here: the stored order is already newest first, since add() inserts at index 0.
        for (String part : raw.split(RS)) {
            String[] f = part.split(FS, -1);
            // A record short of 5 fields, or with a number that doesn't parse, is dropped.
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
        // Items are newest first, so trimming from the end drops the oldest.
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
        // Index 0 is the newest; phrase() quotes it as the latest item.
        all.add(0, it);
        save(c, all);
        try { Bus.good(c, "inbox_add", 1); } catch (Exception ignored) {}
        try { Trace.add(c, "📥", "收进收件盒：" + (t.length() > 20 ? t.substring(0, 20) + "…" : t)); } catch (Exception ignored) {}
        return it;
    }

    /** 标成看过 / 没看；标成看过时连提醒一起撤掉。找不到 id 就什么都不做。 */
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
            // A negative time is stored as 0 (no reminder). A time already past counts as due
            // straight away in pending().
            it.remindAt = Math.max(0, at);
            save(c, all);
            return;
        }
    }

    /** 按 id 删掉这一条；找不到就原样存回。 */
    public static synchronized void remove(Context c, long id) {
        List<I> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 提醒时间到了、还没看的条数。 */
    public static int pending(Context c) {
        long now = System.currentTimeMillis();
        int n = 0;
        // Items already marked done never count, whatever their reminder time.
        for (I it : list(c)) if (!it.done && it.remindAt > 0 && it.remindAt <= now) n++;
        return n;
    }

    /** 一句话；空的时候为 null。 */
    public static String phrase(Context c) {
        List<I> l = list(c);
        if (l.isEmpty()) return null;
        int unread = 0;
        for (I it : l) if (!it.done) unread++;
        // The newest item's text on one line, cut to 16 characters plus "…".
        String first = l.get(0).text.replace("\n", " ");
        if (first.length() > 16) first = first.substring(0, 16) + "…";
        return "收件盒里 " + l.size() + " 条" + (unread > 0 ? "，" + unread + " 条还没看" : "，都看过了")
                + "，最新一条是「" + first + "」";
    }

    // Ids are creation millis, bumped by one when two items arrive in the same millisecond.
    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    /** 去掉两种分隔符和头尾空白（换行留着）；null 当空串。 */
    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FS, " ").replace(RS, " ").trim();
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reach — 「什么时候方便给谁打电话」小本本。
 *
 * <p>每个人一条「什么时候方便」，离线可读；{@link #dueSay} 挑出当前最该提醒的一条，
 * {@link #alertText(I)} 生成桌宠说的话。
 *
 * <p>时间存成一天里的分钟数（hh*60+mm），加上对方与本机相差的小时数 {@code diff}。
 *
 * <p>存储：{@code nova_pet_reach} 用 {@link SharedPreferences} + ASCII 控制字符分隔。
 * 自由文本先清掉这些控制字符，保证能按原样拆回来。
 */
public class Reach {

    /** 窗口剩余不超过这么多分钟——升级为「快打了」。 */
    public static final int CLOSING = 30;
    /** 距窗口开始不超过这么多分钟——升级为「快方便了」。 */
    public static final int SOON = 60;
    /** 上一次说话超过这么多天，算很久没说话。 */
    public static final int STALE = 21;
    /** 午间避让时段：12:30 到 14:00（分钟数）。 */
    public static final int NOON_FROM = 12 * 60 + 30;
    /**
     * The end is exclusive, because rel tests now < NOON_TO, so 14:00 itself counts as available
     * again.
     */
    public static final int NOON_TO   = 14 * 60;

    /**
     * Control characters 2 and 3 split fields and records. clean strips them from free text, and
     * numeric fields can't contain them, so split recovers each record intact.
     */
    private static final String FIELD_SEP = Character.toString((char) 2);
    private static final String RECORD_SEP = Character.toString((char) 3);

    /** 一个人的「方便时间」窗口。 */
    public static final class I {
        /**
         * newId keeps ids strictly increasing within one process. The id is also part of the told
         * marker key.
         */
        public long id;            // 创建毫秒数，当主键
        public String who = "";    // 被联系人称呼
        public int from = 19 * 60;      // 窗口起始：一天里的分钟（19:00）
        public int to   = 22 * 60;      // 窗口结束（22:00）；to<=from 表示跨夜
        /**
         * Bits 1..7 line up with Calendar.DAY_OF_WEEK values, so on(dow) tests 1 << dow directly
         * and bit 0 is never consulted.
         */
        public int mask = 0x7E;         // 哪几天方便：bit1=周日…bit7=周六
        public int diff = 0;            // 这边+diff 小时=对方时间
        public boolean noon = true;     // 是否避开午间（12:30–14:00）
        public long last = 0;           // 跟这人说过话的绝对毫秒
        public String note = "";        // 备注：「通常周日晚上能打通」「先发语音」等

        /** 对方当前时间的 Calendar（本机时间加 diff 小时）。 */
        public Calendar his() {
            // diff may be negative, and the add rolls the date over. For example, diff -8 at local
            // 03:00 gives 19:00 on the previous day.
            Calendar c = Calendar.getInstance();          // 本机时区
            c.add(Calendar.HOUR_OF_DAY, diff);
            return c;
        }
        /**
         * Minute of day on the other side, in the range 0..1439, used by rel, waitMin and
         * alertText.
         */
        public int nowMin() {
            Calendar c = his();
            return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        }

        /** 对方那边「今天」是周几：1=周日…7=周六。跨夜窗口落在中午以前时，算前一天的。 */
        public int todayDow() {
            Calendar c = his();
            // 跨夜窗口（to<from）在上午时，属于「前一天晚上」的窗口
            if (from > to && c.get(Calendar.HOUR_OF_DAY) < 12) {
                c.add(Calendar.DAY_OF_YEAR, -1);
            }
            return c.get(Calendar.DAY_OF_WEEK);
        }

        public boolean on(int dow) { return (mask & (1 << dow)) != 0; }

        /** 窗口总长（分钟）。跨夜 = to + 1440 - from，同日 = to - from。 */
        public int len() {
            // from == to also takes the overnight branch and yields 1440, a whole day.
            return from < to ? (to - from) : (to + 1440 - from);
        }

        /**
         * 现在已进入当前窗口多少分钟；不在窗口里（含不方便的日子、午间避让）则 -1。
         * 跨夜分两段：[from..24:00) + 次日 [0..to)。
         */
        public int rel() {
            // Overnight example: from 1320, to 120, now 30. Now is below from but below to, so the
            // result is 30 + 1440 - 1320 = 150.
            int now = nowMin();
            if (!on(todayDow())) return -1;
            // The noon break is measured on the other side's clock and cuts a hole even in a
            // window that spans midday.
            if (noon && now >= NOON_FROM && now < NOON_TO) return -1;
            return (from < to)
                   ? (now >= from && now < to ? now - from : -1)
                   : (now >= from ? now - from
                      : now <  to  ? now + 1440 - from : -1);
        }

        /**
         * 现在落在窗口里时，窗口还剩几分钟。
         * 不在窗口时返回 -1。
         */
        public int leftMin() {
            final int e = rel();
            // Example: 19:00–22:00 at 21:40 gives rel 160, len 180, so 20 minutes are left.
            return e < 0 ? -1 : (len() - e);
        }

        /**
         * 还没开始时还要等多少分钟；已在窗口里返回 0；今天不方便或已过起点返回 -1。
         */
        public int waitMin() {
            // Only today's from is measured. A window already over today gives -1 rather than the
            // wait until tomorrow.
            if (!on(todayDow())) return -1;
            if (rel() >= 0)   return 0;   // 已开始
            final int now = nowMin();
            // A moment inside the noon break of an open window lands here. Being past from, it
            // gives -1.
            return now < from ? (from - now) : -1;
        }

        /**
         * 把当下分成几档
         * <ul>
         *   <li>4=「快打了」：在窗口里且剩余 ≤30 分钟</li>
         *   <li>3=「现在能打」：在窗口里</li>
         *   <li>2=「快方便了」：距开始 ≤60 分钟</li>
         *   <li>0=「现在不行」</li>
         * </ul>
         */
        public int level() {
            final int l = leftMin();
            // With the 21:40 example, 20 ≤ CLOSING, so the level is 4. At 20:00 there are 120
            // minutes left, so it is 3.
            if (l >= 0) return l <= CLOSING ? 4 : 3;
            final int w = waitMin();
            // Example: from 19:00 and now 18:10 gives w = 50, which is within SOON, so the level
            // is 2.
            if (w >= 0 && w <= SOON) return 2;
            return 0;
        }

        /** 距上次说话有几天；没记过返回 -1。 */
        public int agoDays() {
            if (last <= 0) return -1;
            // Integer division floors, so 47 hours ago counts as 1 day.
            return (int) ((System.currentTimeMillis() - last) / 86400000L);
        }

        public String agoText() {
            final int d = agoDays();
            if (d < 0)        return "还没记过什么时候说过话";
            if (d == 0)       return "今天说过话了";
            if (d == 1)       return "昨天才说过";
            if (d >= 90)      return "上一次说话是三个月前了";
            return "上一次说话是 " + d + " 天前";
        }

        public String winText() {
            // to == from is labeled overnight too, matching len.
            return hhmm(from) + " 到 " + hhmm(to) +
                   (to <= from ? "（跨夜）" : "");
        }

        public String daysText() {
            if (mask == 0)   return "没定哪天";
            // All of bits 1..7 set; bit 0 is ignored by the mask 0xFE.
            if ((mask & 0xFE) == 0xFE) return "每天都方便";
            final String[] w = {"","周日","周一","周二","周三","周四","周五","周六"};
            final StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= 7; i++) {
                if (on(i)) {
                    if (sb.length() > 0) sb.append("、");
                    sb.append(w[i]);
                }
            }
            // Reached empty when only bit 0 or bits above 7 are set.
            return sb.length() > 0 ? sb.toString() : "没定哪天";
        }

        public String stateText() {
            final int lv = level();
            if (lv == 4) { final int l = leftMin();
                return "快打了，还剩 " + l + " 分钟"; }
            if (lv == 3) return "现在能打";
            if (lv == 2) return waitMin() + " 分钟后方便";
            return "今天这一会儿不行";
        }
    }

    // ── CRUD ─────────────────────────────────────────────────────────────────

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("nova_pet_reach", Context.MODE_PRIVATE);
    }

    /** 单条编码串。自由文本先过滤控制字符，避免拆分出错。 */
    private static String enc(I p) {
        // Field order must match the indexes read back in all(). noon is written as 1 or 0.
        return p.id + FIELD_SEP + clean(p.who) + FIELD_SEP + p.from + FIELD_SEP + p.to +
               FIELD_SEP + p.mask + FIELD_SEP + p.diff + FIELD_SEP +
               (p.noon ? 1 : 0) + FIELD_SEP + p.last + FIELD_SEP + clean(p.note);
    }

    public static List<I> all(Context c) {
        final List<I> out = new ArrayList<>();
        if (c == null) return out;
        // The single key "list" holds every record.
        final String raw = prefs(c).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String seg : raw.split(RECORD_SEP)) {
            // The -1 limit keeps trailing empty strings, so an empty note still yields nine
            // fields.
            final String[] f = seg.split(FIELD_SEP, -1);
            if (f.length < 9) continue;
            final I p = new I();
            p.id   = parseLong(f[0], 0);
            p.who  = f[1];
            p.from = parseInt(f[2], 19 * 60);
            p.to   = parseInt(f[3], 22 * 60);
            p.mask = parseInt(f[4], 0x7E);
            p.diff = parseInt(f[5], 0);
            p.noon = parseInt(f[6], 1) == 1;
            p.last = parseLong(f[7], 0);
            p.note = f[8];
            // Records with an empty who are dropped on load.
            if (!p.who.isEmpty()) out.add(p);
        }
        return out;
    }

    /** 全部条目按档位降序，同档按称呼排。 */
    public static List<I> list(Context c) {
        final List<I> l = all(c);
        // level is computed against the current time during the sort, so the order changes as
        // windows open and close.
        Collections.sort(l, new Comparator<I>() {
            @Override public int compare(I a, I b) {
                final int da = a.level(), db = b.level();
                // Levels range from 0 to 4, so the subtraction can't overflow.
                if (da != db) return db - da;     // 高档在前
                return a.who.compareTo(b.who);
            }
        });
        return l;
    }

    private static void save(Context c, List<I> l) {
        final StringBuilder sb = new StringBuilder();
        for (I p : l) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(enc(p));
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(c).edit().putString("list", sb.toString()).apply();
    }

    public static synchronized I add(Context c, String who, int from, int to,
                                     int mask, int diff, boolean noon, String note) {
        final List<I> l = all(c);
        final I p = new I();
        p.id = newId(); p.who = clean(who);
        p.from = from; p.to = to; p.mask = mask; p.diff = diff; p.noon = noon;
        p.note = clean(note);
        l.add(p); save(c, l);
        // An exception from Bus.notify is swallowed, so the already-saved add is still returned.
        try { Bus.notify(c, "reach_add"); } catch (Exception e) {}
        return p;
    }

    public static synchronized void remove(Context c, long id) {
        final List<I> l = all(c);
        final List<I> nl = new ArrayList<>();
        // An unknown id just rewrites the same list unchanged.
        for (I p : l) if (p.id != id) nl.add(p);
        save(c, nl);
    }

    public static synchronized void markCalled(Context c, long id) {
        final List<I> l = all(c);
        // Ids are unique from newId, so break stops at the only match.
        for (I p : l) if (p.id == id) { p.last = System.currentTimeMillis(); break; }
        save(c, l);
        try { Bus.notify(c, "reach_called"); } catch (Exception e) {}
    }

    public static synchronized void setWindow(Context c, long id, int from, int to,
                                              int mask, int diff, boolean noon) {
        final List<I> l = all(c);
        for (I p : l) if (p.id == id) {
            p.from = from; p.to = to; p.mask = mask; p.diff = diff; p.noon = noon; break;
        }
        save(c, l);
    }

    public static synchronized void setNote(Context c, long id, String note) {
        final List<I> l = all(c);
        for (I p : l) if (p.id == id) { p.note = clean(note); break; }
        save(c, l);
    }

    public static I get(Context c, long id) {
        // The result is freshly parsed from storage. Changing its fields persists nothing unless
        // it goes through the setters.
        for (I p : all(c)) if (p.id == id) return p;
        return null;
    }

    /** 按称呼/备注/时段文字子串搜（不分大小写）。 */
    public static List<I> find(Context c, String key) {
        final List<I> out = new ArrayList<>();
        if (key == null || key.isEmpty()) return out;
        // The key is lowercased once here. contains lowercases each field it checks.
        final String k = key.toLowerCase();
        for (I p : all(c)) {
            // winText is searched too, so a time phrase such as the overnight tag can match.
            if (contains(p.who, k) || contains(p.note, k) || contains(p.winText(), k))
                out.add(p);
        }
        return out;
    }

    // ── 桌宠语（离线，不依赖网络）──────────────────────────────────────────────

    /** 当天告知标记——用 SharedPreferences 记「今天提醒过谁」，每人每天最多提醒一次。 */
    public static boolean toldToday(Context c, I p) {
        // A person never marked has no date stored under this key, so they are not counted as
        // told.
        return prefs(c).getString("told" + p.id, "")
                .equals(today());
    }
    public static void markTold(Context c, I p) {
        prefs(c).edit().putString("told" + p.id, today()).apply();
    }

    /** 给一条候选：当前最该主动说的（level>=3 且今天没提醒过）；没有返回 null。 */
    public static I dueSay(Context c) {
        // The list is sorted by level and then by name. best changes only on a strictly higher
        // level, so ties go to the earlier name. With A and B both at level 3, A wins.
        final List<I> l = list(c);
        I best = null;
        for (I p : l) {
            if (p.level() < 3) continue;          // 只主动说「现在能打 / 快打了」
            if (toldToday(c, p)) continue;
            if (best == null || p.level() > best.level()) best = p;
        }
        return best;
    }

    /**
     * 档位 4「快打了」→「还有 N 分钟就过了 Y 方便的钟点」；
     * 其他 →「Y 那边现在是 HH:MM，这个点能打通」；
     * 再视情况带上多久没说话。
     */
    public static String alertText(I p) {
        if (p == null) return null;
        final StringBuilder sb = new StringBuilder();
        if (p.level() == 4) {
            sb.append("还有 ").append(p.leftMin()).append(" 分钟就过了")
              .append(p.who).append("方便的钟点");
        } else {
            sb.append(p.who).append("那边现在是").append(hhmm(p.nowMin()));
            sb.append("，这个点能打通");
        }
        // 顺手带上多久没说话
        final int d = p.agoDays();
        // d > STALE means 22 days or more. Days 0 and 2..21 add nothing, and -1 (never recorded)
        // also adds nothing.
        if (d > STALE) sb.append("。上一次通电话是 ").append(d).append(" 天前");
        else if (d == 1) sb.append("。昨天才说过话");
        sb.append("。");
        return sb.toString();
    }

    /** 现在方便接电话（level>=3）的人数说法；没有则返回 null。 */
    public static String phrase(Context c) {
        final List<I> l = list(c);
        if (l.isEmpty()) return null;
        int can = 0;
        // Counts levels 3 and 4 only; level 2 "soon" does not count.
        for (I p : l) if (p.level() >= 3) can++;
        if (can == 0) return null;
        return "这会儿有 " + can + " 个人方便接电话";
    }

    /** 摘要：记了几个人，几个很久没说话；没有记录返回 null。 */
    public static String stats(Context c) {
        final List<I> l = all(c);
        if (l.isEmpty()) return null;
        final StringBuilder sb = new StringBuilder();
        sb.append(l.size()).append(" 个人记着什么时候方便");
        int stale = 0;
        // People never recorded give -1 and are not counted as stale.
        for (I p : l) if (p.agoDays() > STALE) stale++;
        if (stale > 0) sb.append("　").append(stale).append(" 个很久没说话了");
        return sb.toString();
    }

    // ── 小工具 ───────────────────────────────────────────────────────────────

    private static boolean contains(String s, String k) {
        // k arrives already lowercased from find.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k);
    }

    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        // The sleep plus the lastId + 1 guard make two calls in the same millisecond still get
        // distinct, increasing ids.
        try { Thread.sleep(1); } catch (Exception e) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // '|' is replaced as well, and the result is trimmed, so surrounding spaces are lost.
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").replace("|", " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String today() {
        final Calendar c = Calendar.getInstance();   // 本机日期——够用（不必跨时区精确）
        // Calendar months start at 0, hence the +1. The parts are unpadded, and only equality with
        // a stored value is ever tested.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DATE);
    }

    /** 把分钟数变成中文说法，如「晚上7点30分」「中午12点」。 */
    public static String hhmm(int min) {
        // Example: 1170 gives hh 19 and mm 30, which renders as "晚上7点30分". The % 24 maps 1440 back
        // to hour 0.
        int hh = (min / 60) % 24, mm = min % 60;
        String tag = hh < 6 ? "凌晨" : hh < 11 ? "早上" : hh < 13 ? "中午" : hh < 18 ? "下午" : hh < 23 ? "晚上" : "夜里";
        // Hours 0 and 12 both display as 12.
        int h12 = hh % 12; if (h12 == 0) h12 = 12;
        return tag + h12 + (mm == 0 ? "点" : "点" + mm + "分");
    }

    /** 解析 "19:30" / "19：30" / "7点30" 这类写法，返回一天里的分钟数；失败返回 -1。 */
    public static int parseClock(String s) {
        if (s == null) return -1;
        final String t = s.trim();
        int hh = -1, mm = 0;
        final Matcher m = Pattern
                .compile("(\\d{1,2})\\s*[:：点]\\s*(\\d{1,2})?").matcher(t);
        if (m.find()) {
            hh = Integer.parseInt(m.group(1));
            if (m.group(2) != null) mm = Integer.parseInt(m.group(2));
        }
        if (hh < 0) return -1;
        // 带「下午/晚上/夜里」的 12 点以前的钟点按下半天算
        if (hh < 12 && (t.contains("下午") || t.contains("晚上") || t.contains("夜里")))
            hh += 12;
        // hh 24 passes this check and gives 1440.
        if (hh > 24 || mm > 59) return -1;
        return hh * 60 + mm;
    }
}

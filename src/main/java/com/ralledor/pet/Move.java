/*
 * Keeps an inventory of numbered moving boxes in one private SharedPreferences file, with all
 * boxes stored as a single string. Every read goes through all(), which parses that string fresh.
 * Each change (add, setOpened, remove) reads the whole list, edits it and writes it all back
 * through save(). The first add stores a move day, and dayIndex uses it to limit dueSay's evening
 * reminder to the first week. toldToday and markTold keep that reminder to once a day, and the
 * caller must call markTold after speaking. The text helpers build their display strings from the
 * same stored data.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 【搬家纸箱盘点 · Moving Inventory】
 *
 * 老人搬家时的救命功能 —— 箱子一多就全忘了：1 号装碗、2 号装锅盖，6 号呢？
 * 找一样东西要拆十箱。这个模块给每个箱子编号，记清"几号箱装了什么 / 先开哪几个"，
 * 会主动提醒"还有几箱没拆、里头有没有第一周要用的"，以及"5 号失踪"。
 *
 * 设计要点（老人用的）：
 *   - 每箱三件事：号码、房间、里头装了什么。
 *   - 是否第一周要用 → 优先级：头三天要用 / 这一周用得上 / 不急。
 *   - 每天傍晚提醒一次，只说重点（有没有第一周要用的），不刷屏。
 */
public class Move {

    // ---------------- 持久化 ----------------
    private static final String FIELD_SEP  = String.valueOf((char) 2);
    /**
     * Control characters 2 and 3 separate fields and records. clean() turns them into spaces in
     * user text, so a room or item string can never split a record.
     */
    private static final String RECORD_SEP = String.valueOf((char) 3);

    /** 优先级 */
    public static final int P_NOW  = 1;   // 头三天要用
    public static final int P_WEEK = 2;   // 这一周用得上
    public static final int P_LATE = 3;   // 不急

    /**
     * dueSay uses this: reminders only fire while dayIndex is between 1 and 7.
     */
    public static final int FRESH_DAYS = 7;  // 搬家后 N 天内算"新地方"，先拆第一周要用的

    /**
     * Key "list" holds the boxes, "move" the move day and "told" the date of the last reminder.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("nova_pet_move", Context.MODE_PRIVATE);
    }

    /**
     * The seven fields must stay in this order, because all() reads them by position. room and
     * items are cleaned again here in case a caller set the public fields directly.
     */
    private static String enc(I p) {
        return p.id + FIELD_SEP + p.no + FIELD_SEP + clean(p.room) + FIELD_SEP
                + clean(p.items) + FIELD_SEP + p.pri + FIELD_SEP
                + (p.opened ? 1 : 0) + FIELD_SEP + p.openAt;
    }

    /** 一口箱子：编号、所在房间、装了什么、优先级、是否拆过 */
    public static final class I {
        /**
         * Comes from newId(). setOpened and remove find boxes by id rather than by no, because a
         * number may be recorded more than once.
         */
        public long    id;
        public int     no       = 1;    // 箱子号码
        public String  room     = "";   // 所在房间
        public String  items    = "";   // 装的东西（顿号隔开，如 "碗、锅盖"）
        public int     pri      = P_NOW;
        public boolean opened   = false;
        public long    openAt   = 0L;   // 拆开的时间

        public String priText() {
            if (pri == P_NOW)  return "头三天要用";
            if (pri == P_WEEK) return "这一周用得上";
            return "不急";
        }
        public String[] itemList() {
            // An empty string gives an empty array, not split's single empty element, so itemCount
            // is 0.
            return items.isEmpty() ? new String[0] : items.split("、");
        }
        public int itemCount() { return itemList().length; }
        /** 箱子内容的简短说明：不超过三样就全写，多了只写前两样和总数。 */
        public String headText() {
            if (items.isEmpty()) return "没写里面装了什么";
            String[] a = itemList();
            if (a.length <= 3) return items;
            // Example: "碗、锅盖、筷子、勺子" has four entries, so this returns "碗、锅盖 等 4 样".
            return a[0] + "、" + a[1] + " 等 " + a.length + " 样";
        }
        public String stateText() {
            return opened ? "拆过了" : priText();
        }
    }

    /** 读全部箱子（按存储顺序） */
    public static List<I> all(Context ctx) {
        List<I> out = new ArrayList<>();
        if (ctx == null) return out;
        String raw = sp(ctx).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEP)) {
            // The -1 limit keeps trailing empty fields, so a record with an empty room or items
            // still has seven fields.
            String[] f = r.split(FIELD_SEP, -1);
            // A short record is skipped; the rest of the list still loads.
            if (f.length < 7) continue;
            I p = new I();
            p.id     = parseLong(f[0], 0);
            // Unparseable values fall back: no to 0, pri to P_NOW, opened to false.
            p.no     = parseInt(f[1], 0);
            p.room   = f[2];
            p.items  = f[3];
            p.pri    = parseInt(f[4], P_NOW);
            p.opened = parseInt(f[5], 0) == 1;
            p.openAt = parseLong(f[6], 0);
            out.add(p);
        }
        return out;
    }

    /** 没拆的在前（按优先级，再按号码），拆过的在后（按号码） */
    public static List<I> list(Context ctx) {
        List<I> out = all(ctx);
        Collections.sort(out, new Comparator<I>() {
            public int compare(I a, I b) {
                // Unopened boxes come before opened ones. Unopened boxes sort by pri, lowest
                // first, then by number; opened boxes sort by number only. Example: unopened {4,
                // P_WEEK}, unopened {2, P_NOW} and opened {1} sort as 2, 4, 1.
                if (a.opened != b.opened) return a.opened ? 1 : -1;
                if (!a.opened && a.pri != b.pri) return a.pri - b.pri;
                return a.no - b.no;
            }
        });
        return out;
    }

    private static void save(Context ctx, List<I> xs) {
        StringBuilder sb = new StringBuilder();
        for (I p : xs) {
            // Separators go only between records, so an empty list saves "", which all() reads
            // back as no boxes.
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(enc(p));
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // all() already sees the change.
        sp(ctx).edit().putString("list", sb.toString()).apply();
    }

    // ============================================================
    // 记入
    // ============================================================

    /** 记一口箱子。同一号码可以重复记。 */
    public static synchronized I add(Context ctx, int no, String room,
                                     String items, int pri) {
        // This read-modify-write is synchronized on the class, so concurrent adds, opens and
        // removes in this process do not overwrite each other.
        List<I> xs = all(ctx);
        I p = new I();
        p.id    = newId();
        p.no    = no;
        p.room  = clean(room);
        p.items = clean(items);
        p.pri   = pri;
        xs.add(p);
        save(ctx, xs);
        // 第一口箱落地就当作"搬家日"开始计数
        if (moveDay(ctx) == null) setMoveDay(ctx);
        // A failing notification is swallowed, so the box is still saved and returned.
        try { Bus.notify(ctx, "move_add"); } catch (Exception e) {}
        return p;
    }

    /** 标记开/未开 */
    public static synchronized void setOpened(Context ctx, long id, boolean opened) {
        List<I> xs = all(ctx);
        // Only the first box with this id changes. An unknown id changes nothing, but the list is
        // still rewritten.
        for (I p : xs) if (p.id == id) {
            p.opened = opened;
            // Unmarking resets openAt to 0, so cartonText only looks at times from boxes that are
            // currently opened.
            p.openAt = opened ? System.currentTimeMillis() : 0L;
            break;
        }
        save(ctx, xs);
        if (opened) try { Bus.notify(ctx, "move_open"); } catch (Exception e) {}
    }

    /** 删 */
    public static synchronized void remove(Context ctx, long id) {
        List<I> xs = all(ctx);
        List<I> out = new ArrayList<>();
        // Removing the last box keeps the move day; only finish clears it.
        for (I p : xs) if (p.id != id) out.add(p);
        save(ctx, out);
    }

    /** 搬完了：清清爽爽 */
    public static synchronized void finish(Context ctx) {
        // Clears the boxes and the move day, so the next add starts a new day count. "told" is
        // left as it is.
        sp(ctx).edit().putString("list", "").putString("move", "").apply();
    }

    // ============================================================
    // 搬家日
    // ============================================================

    public static String moveDay(Context ctx) {
        if (ctx == null) return null;
        String d = sp(ctx).getString("move", "");
        // A stored empty string counts as no move ever started.
        return (d == null || d.isEmpty()) ? null : d;
    }

    public static void setMoveDay(Context ctx) {
        // Overwrites any stored day; add only calls this when none is stored.
        sp(ctx).edit().putString("move", today()).apply();
    }

    /** 搬家第几天（从 1 起）。没开始过就返回 -1 */
    public static int dayIndex(Context ctx) {
        String d = moveDay(ctx);
        if (d == null) return -1;
        long delta = parseDay(today()) - parseDay(d);
        // Both the move day and today are anchored at noon and the gap is rounded to whole days,
        // so the time of day does not matter: the move day is day 1 and any time the next day is
        // day 2. If parseDay fails it returns 0, the index becomes huge, and dueSay stays silent.
        int dd = (int) Math.round(delta / 86400000.0);
        return dd + 1;  // 当天是第 1 天
    }

    /**
     * Parses the unpadded year-month-day format from today(). Setting the hour to noon keeps a
     * daylight-saving shift from changing the rounded day count.
     */
    private static long parseDay(String s) {
        try {
            String[] f = s.split("-");
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(java.util.Calendar.YEAR, Integer.parseInt(f[0]));
            // Calendar months start at zero, so one is subtracted from the stored month.
            c.set(java.util.Calendar.MONTH, Integer.parseInt(f[1]) - 1);
            c.set(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(f[2]));
            c.set(java.util.Calendar.HOUR_OF_DAY, 12);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Exception e) { return 0L; }
    }

    public static int count(Context ctx) { return all(ctx).size(); }

    public static int openedCount(Context ctx) {
        int n = 0; for (I p : all(ctx)) if (p.opened) n++; return n;
    }

    /**
     * Only unopened P_NOW boxes count. phrase uses this as the "needed soon" figure.
     */
    public static int needCount(Context ctx) {
        int n = 0; for (I p : all(ctx)) if (!p.opened && p.pri == P_NOW) n++; return n;
    }

    /** 还没拆的 */
    public static List<I> unopened(Context ctx) {
        List<I> out = new ArrayList<>();
        // Drawn from list(), so the result comes in priority-then-number order.
        for (I p : list(ctx)) if (!p.opened) out.add(p);
        return out;
    }

    // ============================================================
    // 查
    // ============================================================

    /** 先按房间 / 装的东西找，找不到再按号码找 */
    public static List<I> find(Context ctx, String kw) {
        List<I> out = whereIs(ctx, kw);
        if (!out.isEmpty()) return out;
        // Only reached when no room or item matched. The keyword is then tried against box
        // numbers.
        String k = kw.trim().toLowerCase();
        for (I p : all(ctx)) {
            // This is a substring match on the number's text, so "1" finds boxes 1, 10 and 12.
            if (contains(String.valueOf(p.no), k)) out.add(p);
        }
        return out;
    }

    /** 按关键字找"装的东西"或房间（"厨房那边还有哪几箱"），按号码排 */
    public static List<I> whereIs(Context ctx, String item) {
        List<I> out = new ArrayList<>();
        if (item == null || item.isEmpty()) return out;
        String k = item.trim().toLowerCase();
        for (I p : all(ctx)) {
            // The match ignores case and trims the keyword, but not the box text.
            if (p.items.toLowerCase().contains(k) || p.room.toLowerCase().contains(k)) out.add(p);
        }
        Collections.sort(out, new Comparator<I>() {
            public int compare(I a, I b) { return a.no - b.no; }
        });
        return out;
    }

    /** 失踪号码：自报了几口，号码却不全的 */
    public static List<Integer> missing(Context ctx) {
        // Gives the numbers from 1 up to the highest recorded one that no box carries. Example:
        // boxes 1, 2, 4 and 6 give [3, 5]. Numbers of 0 or below never raise max.
        List<Integer> out = new ArrayList<>();
        List<I> xs = all(ctx);
        if (xs.isEmpty()) return out;
        int max = 0;
        for (I p : xs) if (p.no > max) max = p.no;
        for (int i = 1; i <= max; i++) {
            boolean has = false;
            for (I p : xs) if (p.no == i) { has = true; break; }
            if (!has) out.add(i);
        }
        return out;
    }

    public static String missingText(Context ctx) {
        List<Integer> m = missing(ctx);
        if (m.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            // Example: [3, 5] becomes "3、5".
            if (i > 0) sb.append("、");
            sb.append(m.get(i));
        }
        return sb.toString();
    }

    /**
     * One more than the highest number, so gaps are never reused; an empty list gives 1.
     */
    public static int nextNo(Context ctx) {
        int max = 0;
        for (I p : all(ctx)) if (p.no > max) max = p.no;
        return max + 1;
    }

    // ============================================================
    // 主动提醒（每天傍晚一次，只说重点）
    // ============================================================

    public static boolean toldToday(Context ctx) {
        // Only compares the dates; nothing here records that a reminder was given.
        return sp(ctx).getString("told", "").equals(today());
    }
    public static void markTold(Context ctx) {
        sp(ctx).edit().putString("told", today()).apply();
    }

    /** 该不该在傍晚提醒：搬家第 1-7 天、没提醒过、还有重点箱子没拆 */
    public static List<I> dueSay(Context ctx) {
        // The checks run in order: before 18:00 local time, already told today, outside days 1 to
        // 7, no urgent unopened boxes. Any failing check returns null, never an empty list.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18) return null;
        if (toldToday(ctx)) return null;
        int d = dayIndex(ctx);
        if (d < 1 || d > FRESH_DAYS) return null;  // 只在搬家后第一周、重点盯着
        List<I> need = new ArrayList<>();
        // Keeps unopened()'s order, so these P_NOW boxes come sorted by number.
        for (I p : unopened(ctx)) if (p.pri == P_NOW) need.add(p);
        return need.isEmpty() ? null : need;
    }

    /** "还有 X 箱没拆，其中 N 箱是这几天要用的" */
    public static String phrase(Context ctx) {
        List<I> un = unopened(ctx);
        if (un.isEmpty()) return null;
        // Example: with 5 unopened boxes, 2 of them P_NOW, this returns "还有 5 箱没拆，其中 2 箱是这几天要用的".
        return "还有 " + un.size() + " 箱没拆，其中 " + needCount(ctx) + " 箱是这几天要用的";
    }

    /** 汇总行：拆了几箱 / 总箱数、搬家第几天、失踪的号码 */
    public static String stats(Context ctx) {
        List<I> xs = all(ctx);
        if (xs.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        // openedCount and missingText each read the preferences again instead of reusing xs.
        sb.append(openedCount(ctx)).append("/").append(xs.size()).append(" 箱拆过了");
        int d = dayIndex(ctx);
        // When no move day is stored, dayIndex is -1 and the day part is left out.
        if (d > 0) sb.append("　搬到第 ").append(d).append(" 天");
        String miss = missingText(ctx);
        if (!miss.isEmpty()) sb.append("　没见着：").append(miss);
        return sb.toString();
    }

    /**
     * 全部箱子都已拆开，且最晚拆开时刻距今 ≥ CARTON_WEEKS 周 → 返回「纸箱可处理掉」文案；
     * 否则返回 null。
     */
    public static final int CARTON_WEEKS = 3;
    public static String cartonText(Context ctx) {
        List<I> xs = all(ctx);
        if (xs.isEmpty()) return null;
        for (I p : xs) if (!p.opened) return null;  // 全部拆完才算
        long lastOpen = 0;
        for (I p : xs) if (p.openAt > lastOpen) lastOpen = p.openAt;
        if (lastOpen <= 0) return null;
        // Integer division rounds down: 20 days gives 2 weeks and null, 21 days gives 3 weeks and
        // the text.
        long days = (System.currentTimeMillis() - lastOpen) / 86400000L;
        int weeks = (int) (days / 7);
        if (weeks < CARTON_WEEKS) return null;
        return xs.size() + " 个箱子都拆完了，堆了 " + weeks
                + " 个星期的纸箱可以处理掉了 —— 卖给收废品的，或者留给下一个要搬家的人。";
    }

    /** 重点箱子的提醒文案：一箱时说清里面装了什么，多箱时最多列出前三箱 */
    public static String alertText(List<I> need) {
        if (need == null || need.isEmpty()) return null;
        if (need.size() == 1) {
            return "第 " + need.get(0).no + " 号箱里有这几样头几天就要用的东西："
                    + need.get(0).headText();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("还有 ").append(need.size()).append(" 箱没拆，都是这几天要用的");
        // The header states the full count, but at most three boxes are listed. "：" comes before
        // the first and "；" between the others. Example: four boxes give "4 箱" followed by the
        // first three.
        for (int i = 0; i < need.size() && i < 3; i++) {
            sb.append(i == 0 ? "：" : "；");
            sb.append(need.get(i).no).append(" 号是").append(need.get(i).headText());
        }
        sb.append("。");
        return sb.toString();
    }

    // ---------------- 工具 ----------------
    private static boolean contains(String s, String k) {
        // A null or empty s never matches. The callers pass k already lowercased.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k);
    }
    private static long lastId = 0;
    /**
     * Ids are millisecond timestamps. The 1 ms sleep and the bump past lastId keep two quick adds
     * from sharing an id. lastId lives only in memory, so after a restart ids depend on the clock
     * alone.
     */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception e) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }
    private static String clean(String s) {
        if (s == null) return "";
        s = s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ");
        // Full-width commas become 、, the single separator itemList splits on.
        s = s.replace("，", "、");
        return s.trim();
    }
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
    /**
     * Month and day are not zero-padded. parseDay and toldToday rely on this exact format.
     */
    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
                + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

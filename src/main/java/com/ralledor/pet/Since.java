/*
 * Keeps a per-device list of day counters in SharedPreferences and derives day counts, milestones
 * and spoken lines from them. Every change reads the whole list through all, edits the entry whose
 * id matches and rewrites the whole list with save as one delimited string; the changing methods
 * are synchronized on the class. S holds one record and counts days between local midnights, and
 * every stored time is first normalised by dayZero. A separate "told" key records which calendar
 * day a line was already said.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 数日子：记下从哪天开始，已经过了多少天。
 *
 * 只存在本机（SharedPreferences）。
 * 一条记录 = 叫什么 + 从哪天开始数 + 是坚持还是接龙。
 *   KEEP  坚持：从第一天起一直往上数
 *   CHAIN 接龙：可以记一笔"断了"，接龙天数从最近一回断的日子起算
 *
 * 日子全按"天"算。每条还自带一个 id（创建时刻），用它来精确定位这一条（避免同名传错）。
 */
public final class Since {

    private Since() {}

    /** 坚持：从第一天起一直往上数 */
    public static final int KEEP = 0;
    /** 接龙：断了从断的那天起重新数 */
    public static final int CHAIN = 1;

    private static final String NAME = "nova_pet_since";
    private static final String LIST = "list";
    // 字段/记录分隔用控制字符，clean() 会把它们从名字和备注里去掉
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);

    // 同毫秒多次创建时保证 id 唯一（单调递增）
    private static long lastId = 0;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============== 数据模型 ==============
    public static final class S {
        public long id;       // 唯一（创建时刻，毫秒）
        public String name = "";   // 显示的名字
        public long from;     // 从哪天开始数（存当天 0 点）
        public int kind;      // KEEP=坚持;CHAIN=接龙
        public long brokeAt;  // 接龙专用：最近一回断的日子。0=从没断
        public String note = "";   // 一句小叮嘱 / 备注（可空）

        /** 名字（为空时给个兜底） */
        public String nameVal() { return (name == null || name.isEmpty()) ? "没写名字" : name; }

        /** 从 from 到今天过了多少天（第 N 天；当天就是第 1 天） */
        public int days() {
            // Rounds the span between local midnights to whole days. Example: from yesterday's midnight
            // gives diff 86400000, so d = 1 and the result is day 2. A future from is clamped to
            // day 1.
            long diff = todayStart() - from;
            // Rounding rather than truncating absorbs 23- or 25-hour days around daylight-saving
            // changes: a 23-hour span gives 0.958, which rounds to 1.
            int d = (int) Math.round(diff / 86400000.0);
            if (d < 0) d = 0;
            return d + 1;
        }

        /** 接龙续的天数（从最近一回断的日子起）；坚持/没断过=就是 days() */
        public int chainDays() {
            // Unlike days(), this count starts at 0: broken today gives 0, broken yesterday gives
            // 1. A brokeAt after today falls back to days(). KEEP ignores brokeAt, so switching
            // the kind back to CHAIN reuses the old value.
            if (kind == CHAIN && brokeAt > 0) {
                int d = (int) Math.round((todayStart() - brokeAt) / 86400000.0);
                return d < 0 ? days() : d;
            }
            return days();
        }

        /** "第 N 天" —— 短口语 */
        public String daysText() { return "第 " + days() + " 天"; }

        /** 长一点的说法（满 31 天才分月，满 365 天分年） */
        public String longText() {
            int d = days();
            // Months are counted as 30 days. Examples: 45 gives "1 个月零 15 天"; 400 gives y = 1, r =
            // 35, so "1 年零 1 个月"; 730 gives "2 年".
            if (d < 31) return d + " 天";
            if (d < 365) return (d / 30) + " 个月零 " + (d % 30) + " 天";
            int y = d / 365, r = d % 365;
            return y + " 年" + (r > 0 ? "零 " + (r / 30) + " 个月" : "");
        }

        /** 下一个里程碑（天），正好到了就是它 */
        public int nextGoal() {
            int d = days();
            int[] g = {7, 30, 100, 365, 1000, 2000, 3000, 3650, 5000, 10000};
            // The table is ascending and matched with >=, so a day count equal to a milestone
            // returns that milestone and daysToGoal is 0.
            for (int x : g) if (x >= d) return x;
            // 过了一万天，就每满 1000 天再定一个
            int step = (d + 999) / 1000;
            return step * 1000;
        }

        /** 离下一个里程碑还差几天；0 = 今天就到了 */
        public int daysToGoal() {
            int r = nextGoal() - days();
            return r < 0 ? 0 : r;
        }

        /** 估算的"会到那天"的日期（M月d日） */
        public String dateOfGoal() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(from);                 // 第1天 = from 那天
            // From counts as day 1, so one less is added: a goal of 7 lands 6 days after from.
            c.add(Calendar.DAY_OF_YEAR, nextGoal() - 1);
            SimpleDateFormat f = new SimpleDateFormat("M 月 d 日", Locale.CHINA);
            return f.format(new Date(c.getTimeInMillis()));
        }
    }

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<S> all) {
        // Record layout is id, name, from, kind, brokeAt, note joined by FS, with records joined
        // by RS. clean() strips both separators from the text fields so the split in all() lines
        // up.
        StringBuilder sb = new StringBuilder();
        for (S s : all) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(s.id).append(FS)
                    .append(clean(s.name)).append(FS)
                    .append(s.from).append(FS)
                    .append(s.kind).append(FS)
                    .append(s.brokeAt).append(FS)
                    .append(clean(s.note));
        }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next all() already sees the change.
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<S> all(Context c) {
        List<S> out = new ArrayList<>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        // Both separators are single characters that are not regex metacharacters, so split treats
        // them literally. The -1 limit keeps trailing empty fields, so an empty note still yields
        // six fields.
        for (String rec : raw.split(RS)) {
            String[] f = rec.split(FS, -1);
            // Records with fewer than four fields are skipped; an unparsable from or kind becomes
            // 0, and an unparsable id drops the record.
            if (f.length < 4) continue;
            S s = new S();
            try {
                s.id = Long.parseLong(f[0]);
            } catch (Exception e) {
                continue; // id 都没有，这条坏数据弃掉
            }
            s.name = f[1];
            s.from = parseLong(f[2], 0);
            s.kind = parseInt(f[3], 0);
            // 只有 4 段的记录没有 brokeAt/note，按 brokeAt=0、空备注处理
            s.brokeAt = f.length > 4 ? parseLong(f[4], 0) : 0;
            s.note = f.length > 5 ? f[5] : "";
            out.add(s);
        }
        // 开始得早的（天数多的）在前；同一天按创建先后（id 早的在前）
        Collections.sort(out, new Comparator<S>() {
            @Override public int compare(S a, S b) {
                // Compares explicitly instead of subtracting, so large long values cannot overflow
                // the int result.
                if (a.from != b.from) return a.from < b.from ? -1 : (a.from > b.from ? 1 : 0);
                return Long.valueOf(a.id).compareTo(Long.valueOf(b.id));
            }
        });
        return out;
    }

    /** 新数一个。from<=0 则从今天开始数。note 可空。 */
    public static synchronized S add(Context c, String name, long from, int kind, String note) {
        S s = new S();
        s.id = newId();
        s.name = clean(name);
        // A given time is moved to the midnight of its day. Any kind other than CHAIN is stored as
        // KEEP.
        s.from = from > 0 ? dayZero(from) : todayStart();
        s.kind = (kind == CHAIN) ? CHAIN : KEEP;
        s.brokeAt = 0;
        s.note = clean(note);
        List<S> all = all(c);
        all.add(s);
        save(c, all);
        // 顺手通知 Bus 记一笔，失败不影响添加
        try { Bus.good(c, "since_add", 0); } catch (Exception ignored) {}
        return s;
    }

    /** 接龙专用：记一笔"断了" —— 把断的日子记到今天，然后从今天起继续攒 */
    public static synchronized void broke(Context c, long id) {
        // Read-modify-write of the whole list; an unknown id returns without writing anything.
        List<S> all = all(c);
        for (S s : all) {
            if (s.id == id) {
                s.brokeAt = todayStart();
                save(c, all);
                return;
            }
        }
    }

    /** 改第一天（修正从哪天开始数） */
    public static synchronized void setFrom(Context c, long id, long newFrom) {
        List<S> all = all(c);
        for (S s : all) {
            if (s.id == id) {
                s.from = dayZero(newFrom);
                save(c, all);
                return;
            }
        }
    }

    /** 改规则（坚持 / 接龙）。brokeAt 保留不动。 */
    public static synchronized void setKind(Context c, long id, int kind) {
        List<S> all = all(c);
        for (S s : all) {
            if (s.id == id) {
                s.kind = (kind == CHAIN) ? CHAIN : KEEP;
                save(c, all);
                return;
            }
        }
    }

    /** 改名。from 不动 → 日子照旧。 */
    public static synchronized void rename(Context c, long id, String name) {
        List<S> all = all(c);
        for (S s : all) {
            if (s.id == id) {
                s.name = clean(name);
                save(c, all);
                return;
            }
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<S> all = all(c);
        // Scans from the end and removes only the first match found. save runs even when nothing
        // matched.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) {
                all.remove(i);
                break;
            }
        }
        save(c, all);
    }

    // ============== 一天只在意一次 ==============

    /** 今天正好到某个里程碑的第一条；没有则 null */
    public static S dueSay(Context c) {
        // The list is sorted by from, so the earliest-started record that hits a milestone exactly
        // today wins.
        for (S s : all(c)) if (s.daysToGoal() == 0) return s;
        return null;
    }

    /** 到期提醒的旁白 */
    public static String alertText(S s) {
        if (s == null) return null;
        int g = s.nextGoal();
        // Integer division picks the unit: 1000 gives "2 年", 3650 gives "10 年", 100 gives "3 个月".
        String n = (g >= 365) ? (g / 365) + " 年" : (g >= 30) ? (g / 30) + " 个月" : g + " 天";
        return "「" + s.nameVal() + "」到今天正好 " + n + "。";
    }

    /** 名字和日子 —— 挑天数最长的一条说一句，再带上其余还有几条。 */
    public static String phrase(Context c) {
        List<S> all = all(c);
        if (all.isEmpty()) return "还没数着什么日子。";
        S top = all.get(0);
        // Strict > keeps the earlier list entry when day counts tie.
        for (S s : all) if (s.days() > top.days()) top = s;   // 哪条最长，就说它
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(top.nameVal()).append("」今天是").append(top.daysText()).append("。");
        if (all.size() > 1) sb.append("另外还有 ").append(all.size() - 1).append(" 个在数着。");
        return sb.toString();
    }

    /** 「数据」交代。无记录 → null。有记录 → 最长那条的名字和天数。 */
    public static String stats(Context c) {
        List<S> all = all(c);
        if (all.isEmpty()) return null;
        S top = all.get(0);
        for (S s : all) if (s.days() > top.days()) top = s;
        return top.nameVal() + "　" + top.daysText();
    }

    // ============== 今天说过了没 ==============
    public static boolean toldToday(Context c) {
        // today() builds an unpadded year-month-day string; the same function writes and reads it,
        // so the comparison stays consistent.
        return today().equals(sp(c).getString("told", ""));
    }
    public static void markTold(Context c) {
        sp(c).edit().putString("told", today()).apply();
    }

    // ============== 日期小工具 ==============
    public static long todayStart() { return dayZero(System.currentTimeMillis()); }

    /** 往前推 n 天那天的 0 点 */
    public static long daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(todayStart());
        c.add(Calendar.DAY_OF_YEAR, -n);
        return c.getTimeInMillis();
    }

    /**
     * Uses the default time zone, so day boundaries follow the device's local midnight.
     */
    private static long dayZero(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        // Sleeping 1 ms pushes the next call to a later clock value; the lastId check covers a
        // clock that has not advanced or has gone backwards.
        try { Thread.sleep(1); } catch (Exception ignored) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    // ============== 小工具 ==============
    private static String clean(String s) {
        if (s == null) return "";
        // Separators become spaces so user text can never split a record or field; the result is
        // trimmed and null becomes empty.
        return s.replace(FS, " ").replace(RS, " ").trim();
    }
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

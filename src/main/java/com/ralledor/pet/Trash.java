/*
 * Keeps a household trash schedule in SharedPreferences and builds the evening reminder and chat
 * lines from it. All records are stored as one string under "list": records are separated by char
 * 3, and fields by char 2. Each change reads the whole list with all, edits it and writes it back
 * with save. dueSay only reads the "told" date and markTold is what sets it, so within the evening
 * window dueSay keeps answering until markTold runs that day. guess sorts a name into a category
 * by substring match against DICT.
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
 * 家里的垃圾本子。
 *
 * 一条垃圾 = 名字 + 哪几天丢。晚上到点时给出"今晚这趟要拎出去的是 …"一句提醒，
 * 并记着今天说过没有。另有本地字典把名字归到四类（有害/厨余/可回收/其他）。
 */
public class Trash {

    /** 晚上提醒的时间窗：17 点到 22 点之间才算"到点"。 */
    public static final int PM_FROM = 17;
    /**
     * The end hour is exclusive, so the window runs from 17:00 to 21:59.
     */
    public static final int PM_TO   = 22;

    /**
     * clean strips these control characters from user text, so a name or note can never split a
     * record or a field.
     */
    private static final String FIELD_SEP  = Character.toString((char) 2);
    private static final String RECORD_SEP = Character.toString((char) 3);

    /** 内置类别字典：关键词|类别。 */
    private static final String[] DICT = new String[] {
        "电池|有害", "灯管|有害", "灯泡|有害", "药品|有害", "过期药|有害", "指甲油|有害", "杀虫剂|有害", "油漆|有害", "水银温度计|有害", "打印机墨盒|有害", "农药|有害",
        "菜叶|厨余", "果皮|厨余", "剩饭|厨余", "剩菜|厨余", "茶叶渣|厨余", "咖啡渣|厨余", "鱼刺|厨余", "鸡骨|厨余", "蛋壳|厨余", "面包|厨余", "花草|厨余", "宠物粮|厨余",
        "塑料瓶|可回收", "易拉罐|可回收", "纸箱|可回收", "报纸|可回收", "玻璃瓶|可回收", "旧衣服|可回收", "牛奶盒|可回收", "铁锅|可回收", "泡沫|可回收", "旧手机|可回收",
        "纸巾|其他", "烟头|其他", "陶瓷|其他", "一次性餐具|其他", "尿不湿|其他", "猫砂|其他", "大骨头|其他", "贝壳|其他", "污损塑料袋|其他",
    };

    /** 同一毫秒里生成的 id 别撞成一个。 */
    private static long lastId = 0;

    /**
     * Mode 0 is MODE_PRIVATE; the file holds only the "list" and "told" keys.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("nova_pet_trash", 0);
    }

    // === 记录 ===

    public static final class I {
        public long id;
        public String name = "";
        /** bit 1..7 = 周日..周六，置位表示这天要丢。 */
        public int mask = 0;
        public String note = "";

        /**
         * dow uses Calendar numbering (Sunday = 1 … Saturday = 7), so bit 0 is unused; e.g. mask
         * 68 has bits 2 and 6 set, meaning Monday and Friday.
         */
        public boolean on(int dow) {
            return (mask & (1 << dow)) != 0;
        }

        public boolean daily() {
            // 254 is bits 1..7 all set (2 + 4 + … + 128).
            return mask == 254;
        }

        public String daysText() {
            if (daily()) return "每天都收";
            String[] w = new String[] { "", "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
            StringBuilder b = new StringBuilder();
            // Days are listed Sunday first, whatever order they were added in.
            for (int d = 1; d <= 7; d++) {
                if (on(d)) {
                    if (b.length() > 0) b.append("、");
                    b.append(w[d]);
                }
            }
            return b.length() > 0 ? b.toString() : "还没定哪天";
        }

        public int times() {
            int n = 0;
            for (int d = 1; d <= 7; d++) if (on(d)) n++;
            return n;
        }
    }

    private static String encode(I t) {
        // Field order id, name, mask, note must match the indexes read in all.
        return t.id + FIELD_SEP + clean(t.name) + FIELD_SEP + t.mask + FIELD_SEP + clean(t.note);
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<I>();
        // A null context or an empty store both give an empty list, never null.
        if (c == null) return out;
        String raw = prefs(c).getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEP)) {
            // Limit -1 keeps a trailing empty note, so a record with an empty note still yields
            // four fields.
            String[] f = r.split(FIELD_SEP, -1);
            if (f.length < 4) continue;
            I t = new I();
            // Unparsable numbers fall back to 0, and records with an empty name are dropped.
            t.id   = parseLong(f[0], 0);
            t.name = f[1];
            t.mask = parseInt(f[2], 0);
            t.note = f[3];
            if (!t.name.isEmpty()) out.add(t);
        }
        return out;
    }

    /** 一览：丢弃次数少的排前面，次数相同按名字。 */
    public static List<I> list(Context c) {
        List<I> out = all(c);
        Collections.sort(out, new Comparator<I>() {
            @Override
            public int compare(I a, I b) {
                // Example: an item collected on one day sorts before one collected on three days;
                // ties use String.compareTo, which is UTF-16 code order, not pinyin.
                if (a.times() != b.times()) return a.times() - b.times();
                return a.name.compareTo(b.name);
            }
        });
        return out;
    }

    private static void save(Context c, List<I> list) {
        StringBuilder b = new StringBuilder();
        for (I t : list) {
            if (b.length() > 0) b.append(RECORD_SEP);
            b.append(encode(t));
        }
        // apply updates the in-memory prefs at once and writes to disk in the background.
        prefs(c).edit().putString("list", b.toString()).apply();
    }

    /**
     * add, setDays and remove hold the class lock around their read-modify-write, so two of them
     * cannot overwrite each other's change.
     */
    public static synchronized I add(Context c, String name, int mask, String note) {
        List<I> list = all(c);
        I t = new I();
        t.id   = newId();
        t.name = clean(name);
        t.mask = mask;
        t.note = clean(note);
        list.add(t);
        save(c, list);
        // Exceptions from Bus.notify are swallowed, so the record is still saved and returned.
        try { Bus.notify(c, "trash_add"); } catch (Exception ignore) {}
        return t;
    }

    /**
     * An unknown id leaves every mask unchanged, but the list is still rewritten.
     */
    public static synchronized void setDays(Context c, long id, int dow, boolean on) {
        List<I> list = all(c);
        for (I t : list) {
            if (t.id != id) continue;
            if (on) t.mask |=  (1 << dow);
            else    t.mask &= ~(1 << dow);
            break;
        }
        save(c, list);
    }

    public static synchronized void remove(Context c, long id) {
        List<I> list = all(c);
        List<I> kept = new ArrayList<I>();
        for (I t : list) if (t.id != id) kept.add(t);
        save(c, kept);
    }

    /** 按名字 / 备注 / 哪天 模糊查。 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<I>();
        if (key == null || key.isEmpty()) return out;
        // Only the key is lowercased here; contains lowercases each field, so "周一" finds Monday
        // items and "每天" finds daily ones.
        String k = key.toLowerCase();
        for (I t : all(c)) {
            if (contains(t.name, k) || contains(t.note, k) || contains(t.daysText(), k)) out.add(t);
        }
        return out;
    }

    // === 按星期 ===

    /** 今天是星期几（1..7，Calendar 的 DAY_OF_WEEK 规矩）。 */
    public static int dowToday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public static int dowTomorrow() {
        Calendar cal = Calendar.getInstance();
        // Adding a day wraps Saturday (7) to Sunday (1).
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /** 今天要丢的。 */
    public static List<I> todayList(Context c) {
        int d = dowToday();
        List<I> out = new ArrayList<I>();
        for (I t : list(c)) if (t.on(d)) out.add(t);
        return out;
    }

    /** 今晚要拎出去的 = 今天丢或明天丢的，按一览的顺序。 */
    public static List<I> tonight(Context c) {
        int d0 = dowToday();
        int d1 = dowTomorrow();
        List<I> out = new ArrayList<I>();
        for (I t : list(c)) {
            // An item collected on Tuesday shows up on both Monday and Tuesday evening.
            if (t.on(d0) || t.on(d1)) out.add(t);
        }
        return out;
    }

    /** 距下一次丢还有几天（从明天数起，最多看 14 天）。-1 = 哪天都不丢。 */
    public static int gapDays(I t) {
        // Example: today is Wednesday and the mask holds only Monday; Thursday through Monday
        // gives 5. A mask holding only today's weekday gives 7.
        if (t.mask == 0) return -1;
        Calendar cal = Calendar.getInstance();
        for (int i = 1; i <= 14; i++) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            if (t.on(cal.get(Calendar.DAY_OF_WEEK))) return i;
        }
        return -1;
    }

    public static String gapText(I t) {
        int g = gapDays(t);
        if (g < 0) return "还没定哪天";
        if (g == 1) return "明天还收";
        // A gap of 7 means the item is collected only on today's weekday.
        if (g >= 7) return "再等一周";
        return "再等 " + g + " 天";
    }

    // === 提醒 ===

    /** 现在是不是"到点"：17 点到 22 点之间。 */
    public static boolean eveningNow() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h >= PM_FROM && h < PM_TO;
    }

    /**
     * 主动开口的内容。现在不是时候、今天已经说过、或者今晚一样都不丢，就返回 null。
     */
    public static List<I> dueSay(Context c) {
        // Outside the window the "told" key is never read.
        if (!eveningNow()) return null;
        if (toldToday(c)) return null;
        List<I> due = new ArrayList<I>();
        for (I t : tonight(c)) {
            // 天天要收的不算。
            if (t.daily()) continue;
            due.add(t);
        }
        return due.isEmpty() ? null : due;
    }

    /** 一句话：这趟要拎出去的是哪些。 */
    public static String alertText(List<I> due) {
        if (due == null || due.isEmpty()) return null;
        StringBuilder b = new StringBuilder("今晚这趟要拎出去的是 ");
        StringBuilder skip = new StringBuilder();
        int maxGap = 0;
        for (int i = 0; i < due.size(); i++) {
            I t = due.get(i);
            if (i > 0) b.append("、");
            b.append(t.name);
            // Items also collected tomorrow are left out of the skip note; among the rest, the
            // largest gap wins, and on a tie the first item is kept.
            if (!t.on(dowTomorrow()) && !t.daily()) {
                int g = gapDays(t);
                if (g > maxGap) { maxGap = g; skip.setLength(0); skip.append(t.name); }
            }
        }
        b.append("。");
        if (maxGap >= 7) {
            b.append("其中 ").append(skip).append(" 一周就这一趟，今晚不去就得再等一周。");
        } else if (maxGap > 0) {
            b.append("其中 ").append(skip).append(" 过了今晚 ").append(maxGap).append(" 天后再来。");
        }
        return b.toString();
    }

    public static boolean toldToday(Context c) {
        // Compares against today() as unpadded year-month-day text, so a stored value from any
        // earlier day never matches.
        return prefs(c).getString("told", "").equals(today());
    }

    public static void markTold(Context c) {
        prefs(c).edit().putString("told", today()).apply();
    }

    // === 归类 ===

    /** 字典里有匹配的就返回类别；否则本子里有同名的就返回它的名字；都没有返回 null。 */
    public static String guess(Context c, String line) {
        if (line == null || line.isEmpty()) return null;
        String key = line.trim().toLowerCase();
        if (key.isEmpty()) return null;
        // DICT is scanned in order and the first match wins in either direction: input "药" hits
        // "药品" because the keyword contains it.
        for (String row : DICT) {
            String[] f = row.split("\\|");
            if (key.contains(f[0]) || f[0].contains(key)) return f[1];
        }
        // 字典没命中时，看本子里有没有同名的。
        for (I t : all(c)) {
            // This fallback returns the stored name, not a category.
            if (t.name.equalsIgnoreCase(line.trim())) return t.name;
        }
        return null;
    }

    // === 陪聊句子 ===

    /** 今晚要拎出去的，念一句。 */
    public static String phrase(Context c) {
        // Unlike dueSay, daily items are included and the told flag is not checked.
        List<I> due = tonight(c);
        if (due.isEmpty()) return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < due.size(); i++) {
            if (i > 0) b.append("、");
            b.append(due.get(i).name);
        }
        return "今晚收 " + b.toString();
    }

    public static String stats(Context c) {
        List<I> all = all(c);
        if (all.isEmpty()) return null;
        // n counts items due today or tomorrow, as tonight does.
        int n = tonight(c).size();
        return all.size() + " 类垃圾　今晚 " + n + " 类要拎出去";
    }

    // === 工具 ===

    private static boolean contains(String s, String k) {
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k);
    }

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignore) {}
        // If two calls fall in the same millisecond t, the second gets t + 1, so ids keep rising
        // within the process.
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Separators become spaces before trimming, so a name made only of separators ends up
        // empty.
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    private static long parseLong(String s, long d) {
        try { return Long.parseLong(s); } catch (Exception e) { return d; }
    }

    private static int parseInt(String s, int d) {
        try { return Integer.parseInt(s); } catch (Exception e) { return d; }
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1.
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }
}

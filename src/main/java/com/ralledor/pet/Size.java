package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 各种尺寸：鞋码、戒指、裤长、腰围、孩子的身高体重……
 *
 * 记下给谁用的、量的是什么、量出来是多少、记在哪儿，以及写下的日子，
 * 需要时给主人翻出来；记满一年没动的，问一声还准不准。
 * 每把尺子另记自己被取用过几次。
 */
public final class Size {

    /** 没写给谁用的，按「我自己」归。 */
    public static final String ME = "我自己";

    /** 一尺子记满这么久（约一年），底下夹一声「还准不准？」。不删，只在账页夹一声。 */
    public static final int STALE = 365;

    /**
     * NAME is the preferences file name, and LIST is the single key that holds every record.
     */
    private static final String NAME = "nova_pet_size";
    private static final String LIST = "list";

    // 分隔符用不可见控制字符，免得哪个字段真写了顿号也撞边界。
    private static final String FIELD_SEPARATOR = Character.toString((char) 2);  // 字段间
    /**
     * clean strips both separators from every text field before saving, so the splits in all()
     * never cut inside a field.
     */
    private static final String RECORD_SEPARATOR = Character.toString((char) 3); // 记录间

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Size() {}

    // ===================== 模块 record =====================

    /**
     * 一把尺子。
     * who：给谁用的（空即「我自己」）；what：尺子叫什么
     * （鞋码/腰围/裤长）；value：量出来是多少，照录的那串字；
     * note：备注（如记在哪儿）；at：写下日；used：这把尺子被取出来用过几回。
     */
    public static final class I {
        /**
         * Comes from newId and is the key that used, remove and markStale look records up by.
         */
        public long id;
        /**
         * Stored as empty when the person is ME (see put); whoVal maps empty back to ME.
         */
        public String who = "";
        public String what = "";
        public String value = "";
        public String note = "";
        /**
         * Local midnight of the day the record was written or last updated, as returned by
         * todayStart.
         */
        public long at;
        public int used;

        /** 给谁用的，显示用 */
        public String whoVal() { return who == null || who.isEmpty() ? ME : who; }
        /** 尺子叫什么 */
        public String whatVal() { return what == null || what.isEmpty() ? "不知道记的什么" : what; }
        /** 量出来是多少，照录 */
        public String valueText() { return value == null || value.isEmpty() ? "没写数" : value; }

        /** 记录至今过了几天 */
        public int ageDays() {
            long now = System.currentTimeMillis();
            // Counts calendar days rather than 24-hour spans: a record written at 23:00 yesterday
            // reads as 1 at 00:30 today. An at later than now would give a negative number, which
            // is clamped to 0.
            return Math.max(0, dayNo(now) - dayNo(at));
        }

        /** 记录至今如何 */
        public String ageText() {
            int d = ageDays();
            // A month counts as 30 days and a year as 365, so 45 days gives 1 month and 400 days
            // gives 1 year.
            if (d <= 0) return "今天刚改的";
            if (d == 1) return "昨天写下的";
            if (d < 30) return d + " 天前写下的";
            if (d < 365) return (d / 30) + " 个月前写下的";
            return "已经放了 " + (d / 365) + " 年没动";
        }

        /** 记满一年没动 */
        public boolean stale() { return ageDays() >= STALE; }

        /** 一行说词 */
        public String line() {
            // The note is appended in full-width parentheses only when it is non-empty.
            String s = whoVal() + "的" + whatVal() + "：" + valueText();
            if (note != null && !note.isEmpty()) s += "（" + note + "）";
            return s;
        }
    }



    // ===================== 尺子读写 =====================

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shares the class lock with put, used and remove. apply() updates the in-memory preferences
     * at once, so the next all() already sees the new list.
     */
    private static synchronized void save(Context c, List<I> all) {
        StringBuilder sb = new StringBuilder();
        for (I p : all) {
            // Separators go only between records, so an empty list saves "", which all() reads
            // back as no records.
            if (sb.length() > 0) sb.append(RECORD_SEPARATOR);
            // Field order is id, who, what, value, note, at, used; all() reads them back by these
            // indices.
            sb.append(p.id).append(FIELD_SEPARATOR)
                    .append(clean(p.who)).append(FIELD_SEPARATOR)
                    .append(clean(p.what)).append(FIELD_SEPARATOR)
                    .append(clean(p.value)).append(FIELD_SEPARATOR)
                    .append(clean(p.note)).append(FIELD_SEPARATOR)
                    .append(p.at).append(FIELD_SEPARATOR)
                    .append(p.used);
        }
        prefs(c).edit().putString(LIST, sb.toString()).apply();
    }

    /** 全部尺子，不分给谁。 */
    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        String raw = prefs(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(RECORD_SEPARATOR)) {
            // A limit of -1 keeps empty fields, so "5␂␂鞋码␂42␂␂0␂3" splits into 7 parts, with empty
            // who and note.
            String[] f = r.split(FIELD_SEPARATOR, -1);
            // Records with fewer than six fields are skipped. A missing seventh field means used
            // is 0.
            if (f.length < 6) continue;
            I p = new I();
            // A record with an unparsable id is dropped, while a bad at or used value falls back
            // to 0.
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.who = f[1]; p.what = f[2]; p.value = f[3]; p.note = f[4];
            p.at = parseLong(f[5], 0L);
            p.used = f.length > 6 ? parseInt(f[6], 0) : 0;
            out.add(p);
        }
        return out;
    }

    /** 按「给谁用的」列出；who 为 null 则全部。新量的排前面。 */
    public static List<I> list(Context c, String who) {
        List<I> out = new ArrayList<>();
        for (I p : all(c)) {
            // Matching ignores case and surrounding spaces, and passing ME matches records whose
            // stored who is empty.
            if (who != null && !equalsTrimmedIgnoreCase(p.whoVal(), who)) continue;
            out.add(p);
        }
        Collections.sort(out, new Comparator<I>() {
            public int compare(I a, I b) {
                // Newest day first. Within the same day, the larger id comes first, so the
                // later-created record leads.
                if (a.at != b.at) return a.at < b.at ? 1 : (a.at > b.at ? -1 : 0);
                return Long.valueOf(b.id).compareTo(Long.valueOf(a.id));
            }
        });
        return out;
    }

    /** 有几拨人被量过，谁的尺子最多排前面；一样多时「我自己」排前面。 */
    public static List<String> whos(Context c) {
        // Counts by display name, so empty who and ME fall into the same group.
        final LinkedHashMap<String, Integer> cnt = new LinkedHashMap<>();
        for (I p : all(c)) {
            String w = p.whoVal();
            Integer n = cnt.get(w);
            cnt.put(w, n == null ? 1 : n + 1);
        }
        List<String> out = new ArrayList<>(cnt.keySet());
        Collections.sort(out, new Comparator<String>() {
            public int compare(String a, String b) {
                // Sorts by descending count: with counts A:2, ME:2, B:3 the order is B, ME, A.
                int d = cnt.get(b) - cnt.get(a);
                if (d != 0) return d;
                if (ME.equals(a)) return -1;
                if (ME.equals(b)) return 1;
                // Any remaining ties are ordered by String.compareTo.
                return a.compareTo(b);
            }
        });
        return out;
    }

    // ===================== 记一把 =====================

    /**
     * 记一把尺子。同给谁用的、同叫这个的，不另开一把——记账而已，不成单子一堆。
     * 重量的直接改，日填成今天。who 给空算「我自己」。
     */
    public static synchronized I put(Context c, String who, String what,
                                     String value, String note) {
        // A blank or null who becomes ME after separators are stripped and spaces trimmed.
        who = clean(who).isEmpty() ? ME : clean(who);
        List<I> all = all(c);
        for (I p : all) {
            // On a match, value and note are overwritten even if empty and at is reset to today.
            // id and used are kept, and Bus is not called.
            if (equalsTrimmedIgnoreCase(p.whoVal(), who) && equalsTrimmedIgnoreCase(p.whatVal(), clean(what))) {
                p.value = clean(value);
                p.note = clean(note);
                p.at = todayStart();
                save(c, all);
                return p;
            }
        }
        I p = new I();
        p.id = newId();
        // ME is stored as empty, matching how whoVal reads it back.
        p.who = who.equals(ME) ? "" : who;
        p.what = clean(what);
        p.value = clean(value);
        p.note = clean(note);
        p.at = todayStart();
        p.used = 0;
        all.add(p);
        save(c, all);
        // Only new records are reported. Any exception from the call is swallowed, so the save
        // above stands.
        try { Bus.good(c, "size_add", 1); } catch (Exception ignored) {}
        return p;
    }

    /**
     * 取用一把：记下这笔账，并通知一声。
     */
    public static synchronized void used(Context c, long id) {
        // An unknown id saves nothing and sends no notification.
        List<I> all = all(c);
        for (I p : all) {
            if (p.id != id) continue;
            // Per-record count; stats adds these counts across all records.
            p.used++;
            save(c, all);
            try { Bus.notify(c, "size_use"); } catch (Exception ignored) {}
            return;
        }
    }

    /** 丢掉一把。 */
    public static synchronized void remove(Context c, long id) {
        List<I> all = all(c);
        // Stops at the first match found from the end. The list is saved even when nothing was
        // removed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    // ===================== 翻找 =====================

    /** 在所有尺子里找含关键字的（给谁用的 / 叫什么 / 多少 / 备注都算），不分大小写。 */
    public static List<I> find(Context c, String key) {
        List<I> out = new ArrayList<>();
        // A blank or null key returns an empty list, not every record.
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return out;
        for (I p : all(c)) {
            // Tests the stored who, which is empty for ME records, so searching for ME's name does
            // not match them.
            if (contains(p.who, k) || contains(p.what, k) || contains(p.value, k) || contains(p.note, k)) {
                out.add(p);
            }
        }
        return out;
    }

    // ===================== 夹一声「还准不准」 =====================

    /**
     * 记满一年没动的里最早写下的那把——「腰围，记满一年了，还准不准？」
     * 今天已问过就别再烦；没找着或今天问过的返回 null。
     */
    public static I staleSay(Context c) {
        I first = null;
        for (I p : all(c)) {
            if (!p.stale()) continue;
            // Keeps the smallest at; on equal days the record that comes first in stored order
            // wins.
            if (first == null || p.at < first.at) first = p;
        }
        if (first == null) return null;
        // toldToday checks only that the stored marker starts with today's date.
        if (toldToday(c, first.id)) return null;
        return first;
    }

    /**
     * Stores "date_id" and overwrites the previous marker. Call it after showing the prompt so
     * that staleSay returns null for the rest of the day.
     */
    public static void markStale(Context c, long id) {
        prefs(c).edit().putString("stale_told", today() + "_" + id).apply();
    }

    public static String staleText(I p) {
        // Accepts null so that staleText(staleSay(c)) needs no check.
        if (p == null) return null;
        return "「" + p.whoVal() + "的" + p.whatVal() + "」记的是 " + p.valueText()
                + "，这个数" + p.ageText() + "——还准吗？";
    }

    // ===================== 说句话 =====================

    public static String phrase(Context c) {
        List<I> all = all(c);
        if (all.isEmpty()) {
            return "还没有存下一个数。鞋码、床的尺寸、孩子的身高，都能丢在这儿。";
        }
        // whos is sorted largest group first, so the first four names are the biggest groups. Six
        // groups give four names plus " 等".
        List<String> ws = whos(c);
        StringBuilder sb = new StringBuilder();
        sb.append("存着 ").append(all.size()).append(" 个数");
        if (ws.size() > 1) {
            sb.append("，按人分成 ").append(ws.size()).append(" 摞：");
            for (int i = 0; i < ws.size() && i < 4; i++) {
                if (i > 0) sb.append("、");
                sb.append(ws.get(i));
            }
            if (ws.size() > 4) sb.append(" 等");
        } else {
            // ws is non-empty here because all is non-empty.
            sb.append("，都在「").append(ws.get(0)).append("」名下");
        }
        sb.append("。");
        return sb.toString();
    }

    public static String stats(Context c) {
        List<I> all = all(c);
        // Returns null for no records, where phrase returns a prompt instead.
        if (all.isEmpty()) return null;
        int use = 0;
        for (I p : all) use += p.used;
        return all.size() + " 个数，取用过 " + use + " 次";
    }

    // ===================== 工具 =====================

    private static boolean toldToday(Context c, long id) {
        String s = prefs(c).getString("stale_told", "");
        return s.startsWith(today() + "_");
    }

    private static boolean equalsTrimmedIgnoreCase(String a, String b) {
        // A null value compares as empty.
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        return x.trim().equalsIgnoreCase(y.trim());
    }

    private static boolean contains(String s, String k) {
        // Lower-cases both strings with the default locale. An empty field never matches.
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase());
    }

    public static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The absolute value is only used through differences, where local midnights one day apart
        // differ by 1.
        return (int) (cal.getTimeInMillis() / (1000L * 60 * 60 * 24));
    }

    private static long lastId = 0L;
    private static synchronized long newId() {
        // 毫秒粒度太粗，主人连记两把间隔比毫秒短，id 会撞——留点余量，且严格递增。
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignored) {}
        // Keeps ids strictly increasing within the process, even when the clock has not advanced
        // or has gone back.
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }
    private static String clean(String s) {
        if (s == null) return "";
        // Separators become spaces, and then the ends are trimmed.
        return s.replace(FIELD_SEPARATOR, " ").replace(RECORD_SEPARATOR, " ").trim();
    }
    /**
     * Both parsers return def on any parse failure, including null.
     */
    private static long parseLong(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. There is no zero padding, so March 5 gives a
        // "-3-5" suffix.
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }
}

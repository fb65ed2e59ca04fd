/*
 * Keeps a per-person list of "like" and "don't give" entries, stored as one serialized string
 * under a single key in a private SharedPreferences file. Every query and change first rebuilds
 * the whole list through all(), and each change writes the full list back through save(), so every
 * update is a read-modify-write of the entire set. The changing methods are synchronized on the
 * class, but the read-only queries are not. put and used also notify Bus and swallow any exception
 * it throws.
 */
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
 * 按人记下的「喜欢 / 别给」档案，存在独立的 SharedPreferences 文件「nova_pet_taste」里。
 */
public final class Taste {

    public static final int LIKE = 0; // 喜欢
    /**
     * remove() refuses entries of this kind, and whos() weights each one at 10 points instead of
     * 1.
     */
    public static final int NO   = 1; // 别给：不能删除

    private static final String NAME = "nova_pet_taste";
    private static final String LIST = "list";
    /**
     * These characters delimit fields and records in the saved string. clean() replaces both with
     * spaces in user text, so stored values cannot shift the positional split in all().
     */
    private static final String fieldSeparator = Character.toString((char) 0x02);
    private static final String recordSeparator = Character.toString((char) 0x03);
    /**
     * Holds the last id handed out by newId(). It starts at zero when the class loads, so it only
     * keeps ids increasing within one process.
     */
    private static long lastId = 0;

    public static final class T {
        public long id;
        public String who = "";   // 人（清理后）
        public int kind;          // LIKE / NO
        public String what = "";  // 内容（清理后）
        /**
         * The value comes from todayStart(), so agoText() counts whole calendar days.
         */
        public long at;           // 添加日 0 点
        public int used;          // 使用次数
        public boolean isNo() { return kind == NO; }
        public String whoVal() { return who == null || who.isEmpty() ? "没写是谁" : who; }
        public String whatVal() { return what == null || what.isEmpty() ? "还没写内容" : what; }
        /** 距今多久（天 / 月 / 年）。 */
        public String agoText() {
            // Difference of local day numbers. For example, 45 days gives 45/30, shown as "1
            // 个月前添的", and 400 days gives "1 年多了". A zero or negative gap counts as today.
            int d = dayNo(System.currentTimeMillis()) - dayNo(at);
            if (d <= 0) return "今天刚添的";
            if (d < 30) return d + " 天前添的";
            if (d < 365) return (d / 30) + " 个月前添的";
            return (d / 365) + " 年多了";
        }
        /** 叙述性一行：喜欢→「他会高兴的是…」 / 别给→「别给…」。 */
        public String line() {
            return (isNo() ? "别给" : "他会高兴的是") + whatVal();
        }
    }

    private Taste(){}

    private static SharedPreferences sp(Context c){ return c.getSharedPreferences(NAME, Context.MODE_PRIVATE); }

    // ===== 持久化 =====

    private static synchronized void save(Context c, List<T> all) {
        // Fields are written in a fixed order: id, who, kind, what, at, used. all() reads them
        // back purely by this position.
        StringBuilder sb = new StringBuilder();
        for (T p : all) {
            if (sb.length() > 0) sb.append(recordSeparator);
            sb.append(p.id).append(fieldSeparator)
                    .append(clean(p.who)).append(fieldSeparator)
                    .append(p.kind).append(fieldSeparator)
                    .append(clean(p.what)).append(fieldSeparator)
                    .append(p.at).append(fieldSeparator)
                    .append(p.used);
        }
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<T> all(Context c) {
        List<T> out = new ArrayList<T>();
        // An empty string means nothing has been saved yet, so it returns before splitting.
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(recordSeparator)) {
            // The limit of -1 keeps trailing empty fields, so an empty who or what still occupies
            // its slot.
            String[] f = r.split(fieldSeparator, -1);
            if (f.length < 4) continue;
            T p = new T();
            // A record whose id fails to parse is dropped whole. Other bad fields fall back to
            // defaults instead.
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.who = f[1];
            p.kind = parseInt(f[2], LIKE);
            p.what = f[3];
            p.at = parseLong(f[4], 0);
            // The sixth field is optional and defaults to 0.
            p.used = f.length > 5 ? parseInt(f[5], 0) : 0;
            out.add(p);
        }
        return out;
    }

    /** 某人的某类档案（NO / LIKE），按 at 降序，最新的在前。 */
    public static List<T> list(Context c, String who, int kind){
        List<T> out = new ArrayList<T>();
        // Matching goes through whoVal(), so passing the placeholder text selects entries with a
        // blank who. The comparison trims both sides and ignores case.
        for (T p : all(c)) if(eq(p.whoVal(), who) && p.kind==kind) out.add(p);
        Collections.sort(out, new Comparator<T>(){@Override public int compare(T a, T b){
            // Sorts by newer day first. Within the same day, the larger id comes first, which is
            // the later one issued by newId().
            if(a.at!=b.at) return a.at<b.at?1:(a.at>b.at?-1:0);
            return Long.valueOf(b.id).compareTo(Long.valueOf(a.id));
        }});
        return out;
    }

    /** 全部出现过的人（去重，按分数降序：「别给」记 10 分，其余记 1 分）。 */
    public static List<String> whos(Context c){
        final LinkedHashMap<String,Integer> score = new LinkedHashMap<String,Integer>();
        for (T p : all(c)) {
            String w = p.whoVal();
            Integer n = score.get(w);
            // For example, one NO entry and two LIKE entries for the same person score 10+1+1 =
            // 12.
            score.put(w, (n==null?0:n) + (p.isNo()?10:1));
        }
        List<String> out = new ArrayList<String>(score.keySet());
        Collections.sort(out, new Comparator<String>(){@Override public int compare(String a, String b){
            // Equal scores are ordered alphabetically.
            int d = score.get(b) - score.get(a); if(d!=0) return d; return a.compareTo(b);
        }});
        return out;
    }

    /** 给某人加一条（同一人同内容同 kind 去重）。 */
    public static synchronized T put(Context c, String who, int kind, String what) {
        List<T> all = all(c);
        // Compares cleaned input with stored values, trimmed and ignoring case. A match returns
        // the existing entry without saving or notifying Bus.
        for (T p : all) if(p.kind==kind && eq(p.who,clean(who)) && eq(p.what,clean(what))) return p;
        T p = new T();
        p.id = newId(); p.who = clean(who); p.kind = kind; p.what = clean(what); p.at = todayStart(); p.used = 0;
        all.add(p); save(c, all);
        try { Bus.good(c,"taste_add",1); } catch(Exception ignore){}
        return p;
    }

    /** 改一条的内容（内容为空时不改）和 kind。 */
    public static synchronized void edit(Context c, long id, String what, int kind) {
        List<T> all = all(c);
        for (T p : all) if(p.id==id){
            // Blank text keeps the old content. kind is always overwritten, even for a NO entry.
            if(what!=null && !what.trim().isEmpty()) p.what = clean(what);
            p.kind = kind; save(c, all); return;
        }
    }

    /** 删一条。「别给」删不掉。 */
    public static synchronized boolean remove(Context c, long id) {
        List<T> all = all(c);
        // Scans from the end and acts only on the first entry with this id. Removing by index then
        // needs no iterator.
        for(int i=all.size()-1;i>=0;i--){
            if(all.get(i).id!=id) continue;
            if(all.get(i).isNo()) return false;
            all.remove(i); save(c, all); return true;
        }
        return false;
    }

    /** 使用次数 +1。 */
    public static synchronized void used(Context c, long id) {
        List<T> all = all(c);
        for (T p : all) if(p.id==id){
            p.used++; save(c, all);
            try{Bus.notify(c,"taste_use");}catch(Exception ignore){}
            return;
        }
    }

    /** 模糊查：人或内容里含 key 的全找出来（不分大小写）。 */
    public static List<T> find(Context c, String key) {
        List<T> out = new ArrayList<T>();
        String k = key==null ? "" : key.trim();
        // A blank key yields an empty result instead of every entry.
        if(k.isEmpty()) return out;
        for (T p : all(c)) if(contains(p.who,k) || contains(p.what,k)) out.add(p);
        return out;
    }

    /** 摘要：「记着 N 个人……」一句话。 */
    public static String phrase(Context c) {
        List<T> all = all(c);
        if(all.isEmpty()) return "还没记住谁的什么。别人不吃什么、偷偷喜欢什么，写在这儿最合适。";
        int no=0; for(T p:all) if(p.isNo()) no++;
        List<String> ws = whos(c);
        StringBuilder sb = new StringBuilder();
        sb.append("记着 ").append(ws.size()).append(" 个人，一共 ").append(all.size()).append(" 句");
        if(no>0) sb.append("，其中 ").append(no).append(" 句「别给」");
        // The list of people cannot be empty here, because every entry contributes at least the
        // placeholder name. Index 0 is the highest-scored person.
        sb.append("。最上面是").append(ws.get(0)).append("。");
        return sb.toString();
    }

    /** 统计文字；没有档案时为 null。 */
    public static String stats(Context c) {
        List<T> all = all(c);
        // Returning null, rather than text, lets callers tell that no entries exist.
        if(all.isEmpty()) return null;
        int no=0; for(T p:all) if(p.isNo()) no++;
        return whos(c).size()+" 个人，"+all.size()+" 句（"+no+" 句是「别给」）";
    }

    // ===== helpers =====

    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY,0); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
        return c.getTimeInMillis();
    }
    private static int dayNo(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY,0); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
        // Local midnight divided by one day's milliseconds. Callers only use the difference
        // between two such numbers.
        return (int)(c.getTimeInMillis() / 86_400_000L);
    }
    private static boolean eq(String a, String b){ return (a==null?"":a).trim().equalsIgnoreCase((b==null?"":b).trim()); }
    private static boolean contains(String s, String k){ return s!=null && !s.isEmpty() && s.toLowerCase().contains(k.toLowerCase()); }
    /**
     * Sleeps 1 ms and lifts the clock value above lastId, so ids issued within the same
     * millisecond still differ. For example, t = 1000 with lastId 1000 becomes 1001.
     */
    private static synchronized long newId(){ long t=System.currentTimeMillis(); try{Thread.sleep(1);}catch(Exception ignore){} if(t<=lastId) t=lastId+1; lastId=t; return t; }
    /**
     * Null becomes empty. Separators become spaces, then the result is trimmed.
     */
    private static String clean(String s) { if (s == null) return ""; return s.replace(fieldSeparator, " ").replace(recordSeparator, " ").trim(); }
    /**
     * Any failure, including a null string, returns the default.
     */
    private static long parseLong(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
}

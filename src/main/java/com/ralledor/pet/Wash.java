package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 在洗篮子 —— 洗衣。
 *
 * 一件衣服从泡着(0)→进机器(1)→等着晾(2)→晾着(3)，每件记下进这一步的时间，按耽搁了多久
 * 判断该不该提醒、提醒得多狠。
 *
 * 这里没有定时器。"多久没动" 是每次被问到的时候算的。
 *
 * 每件衣服记它的状态（泡着/洗/等着晾/晾着）、自己标的规矩、进这一步之后的时间戳。
 * 标的规矩记一次，下回同名的衣服自动带出来。
 */
public class Wash {

    // 泡着超过这个小时数就该捞了。
    public static final double SOAK_OVER  = 2.0;
    // 洗完没晾：留意一下 / 大概忘了 / 多半闷坏了。
    public static final double WAIT_ASK   = 1.0;
    public static final double WAIT_BAD   = 6.0;
    public static final double WAIT_RUIN  = 12.0;
    // 晾着没收。
    public static final double DRY_ASK    = 18.0;
    public static final double DRY_DUST   = 48.0;
    // 洗衣机里转太久。
    public static final double DRUM_OVER  = 1.5;

    public static final int SOAK = 0, DRUM = 1, WAIT = 2, DRY = 3;
    public static final String[] STAGE_NAME  = {"泡着", "洗衣机里", "等着晾", "晾着"};
    public static final String[] STAGE_EMOJI = {"🪤", "🌪️", "🧺", "🌦️"};

    private static final String KEY = "list", FIELD_SEP = "\u0002", RECORD_SEP = "\u0003";

    /** 一件衣服。 */
    public static final class I {
        public long   id;
        public String name    = "";
        public int    stage   = DRUM;
        public long   at      = 0;     // 进这一步的时间
        public String tags    = "";    // 标的规矩
        public String note    = "";
        public long   ever    = 0;

        /** 进这一步到现在过了几小时。 */
        public double hours() {
            if (at <= 0) return 0;
            return (System.currentTimeMillis() - at) / 3600000.0;
        }

        /** 按当前步骤该不该喊、几级狠。0 不喊。 */
        public int level() {
            double h = hours();
            switch (stage) {
                case SOAK: if (h >= SOAK_OVER) return 2; if (h >= 1.0) return 1; return 0;
                case DRUM: if (h >= DRUM_OVER) return 2; if (h >= DRUM_OVER/2) return 1; return 0;
                case WAIT: if (h >= WAIT_RUIN) return 3; if (h >= WAIT_BAD) return 2; if (h >= WAIT_ASK) return 1; return 0;
                case DRY:  if (h >= DRY_DUST) return 2; if (h >= DRY_ASK) return 1; return 0;
                default: return 0;
            }
        }

        /** 给用户看的：泡/洗/等/晾 这一步过了多久。 */
        public String hoursText() {
            double h = hours();
            if (h < 1) return (int) Math.max(1, Math.round(h * 60)) + " 分钟";
            if (h < 24) return (int) Math.round(h) + " 小时";
            return (int) (h / 24) + " 天";
        }

        /** 在洗篮子里的副文字：状态、在这个状态里耽搁了多久、标的规矩。 */
        public String subText() {
            StringBuilder sb = new StringBuilder(STAGE_NAME[stage]).append("　").append(hoursText());
            if (tags != null && !tags.isEmpty()) sb.append("　").append(tags);
            return sb.toString();
        }

        public String valueText() {
            switch (stage) {
                case SOAK: return "泡了 " + hoursText();
                case DRUM: return "转 " + hoursText();
                case WAIT: return "放着 " + hoursText();
                default:   return "晾 " + hoursText();
            }
        }
    }

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("nova_pet_wash", Context.MODE_PRIVATE);
    }

    /* ================= 读写 ================= */

    private static String enc(I x) {
        return x.id + FIELD_SEP + clean(x.name) + FIELD_SEP + x.stage + FIELD_SEP + x.at + FIELD_SEP + clean(x.tags) + FIELD_SEP + clean(x.note) + FIELD_SEP + x.ever;
    }

    public static List<I> all(Context c) {
        List<I> out = new ArrayList<I>();
        if (c == null) return out;
        String s = p(c).getString(KEY, "");
        if (s == null || s.isEmpty()) return out;
        for (String rec : s.split(RECORD_SEP)) {
            String[] f = rec.split(FIELD_SEP, -1);
            if (f.length < 6) continue;
            I x = new I();
            x.id = parseLong(f[0], 0);
            x.name = f[1];
            x.stage = Math.min(DRY, Math.max(SOAK, parseInt(f[2], DRUM)));
            x.at = parseLong(f[3], System.currentTimeMillis());
            x.tags = f[4];
            x.note = f[5];
            x.ever = parseLong(get(f, 6), 0);
            if (!x.name.isEmpty()) out.add(x);
        }
        return out;
    }

    /** 级别高的在前；同级里等着晾的靠前；再按进这一步的时间，早的在前。 */
    public static List<I> list(final Context c) {
        List<I> out = all(c);
        Collections.sort(out, new Comparator<I>() {
            public int compare(I a, I b) {
                if (a.level() != b.level()) return b.level() - a.level();
                int wa = (a.stage == WAIT) ? 0 : 1;
                int wb = (b.stage == WAIT) ? 0 : 1;
                if (wa != wb) return wa - wb;
                return Long.compare(a.at, b.at);
            }
        });
        return out;
    }

    /** 写回整张表：拿刚读出来的表改完再整批存。 */
    private static void save(Context c, List<I> list) {
        StringBuilder sb = new StringBuilder();
        for (I x : list) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(enc(x));
        }
        p(c).edit().putString(KEY, sb.toString()).apply();
    }

    /* ================= 增删改 ================= */

    /** 放进去一件。 */
    public static synchronized I add(Context c, String name, int stage, String tags, String note) {
        List<I> L = all(c);
        I x = new I();
        x.id = newId();
        x.name = clean(name);
        x.stage = Math.min(DRY, Math.max(SOAK, stage));
        x.at = System.currentTimeMillis();
        x.tags = clean(tags);
        x.note = clean(note);
        x.ever = 0;
        L.add(x);
        save(c, L);
        try { Bus.notify(c, "wash_add"); } catch (Exception e) {}
        return x;
    }

    /** 用户说"做完这步了"：往下一步推；晾着的再推一步就从列表里收走。 */
    public static boolean advance(Context c, long id) {
        synchronized (Wash.class) {
            List<I> L = all(c);
            for (int i = 0; i < L.size(); i++) {
                I x = L.get(i);
                if (x.id != id) continue;
                if (x.stage >= DRY) {            // 晾完了 = 收走
                    L.remove(i);
                    bumpEver(c, x.name);
                    save(c, L);
                    try { Bus.notify(c, "wash_done"); } catch (Exception e) {}
                    return true;
                }
                x.stage++;
                x.at = System.currentTimeMillis();
                save(c, L);
                try { Bus.notify(c, "wash_step"); } catch (Exception e) {}
                return true;
            }
            return false;
        }
    }

    /** 退一步，重新计时。 */
    public static synchronized void back(Context c, long id) {
        List<I> L = all(c);
        for (I x : L) if (x.id == id) {
            x.stage = Math.max(SOAK, x.stage - 1);
            x.at = System.currentTimeMillis();
            break;
        }
        save(c, L);
    }

    /** 把计时重新归零。 */
    public static synchronized void rewind(Context c, long id) {
        List<I> L = all(c);
        for (I x : L) if (x.id == id) { x.at = System.currentTimeMillis(); break; }
        save(c, L);
    }

    /** 重来一遍：回到进机器这一步，重新计时。 */
    public static synchronized void redo(Context c, long id) {
        List<I> L = all(c);
        for (I x : L) if (x.id == id) {
            x.stage = DRUM;
            x.at = System.currentTimeMillis();
            break;
        }
        save(c, L);
    }

    /** 从列表里拿走一件。 */
    public static synchronized void remove(Context c, long id) {
        List<I> L = all(c);
        List<I> keep = new ArrayList<I>();
        for (I x : L) if (x.id != id) keep.add(x);
        save(c, keep);
    }

    /** 按名字记这件衣服洗完过几回。 */
    private static void bumpEver(Context c, String name) {
        try {
            p(c).edit().putLong("ever_" + clean(name), p(c).getLong("ever_" + clean(name), 0) + 1).apply();
        } catch (Exception e) {}
    }

    /* ================= 标的规矩：记一次，下回自动带 ================= */

    /** 同名的衣服上一件定下的规矩；列表里没有就用记下来的。 */
    public static String suggest(Context c, String name) {
        if (name == null) return "";
        String key = clean(name).toLowerCase();
        if (key.isEmpty()) return "";
        for (I x : all(c)) {
            if (x.name.toLowerCase().equals(key) && x.tags != null && !x.tags.isEmpty()) return x.tags;
        }
        return p(c).getString("tags_" + key, "");
    }

    private static void rememberTags(Context c, String name, String tags) {
        try {
            String key = clean(name).toLowerCase();
            if (key.isEmpty() || tags == null || tags.isEmpty()) return;
            p(c).edit().putString("tags_" + key, tags).apply();
        } catch (Exception e) {}
    }

    public static synchronized void setTags(Context c, long id, String tags) {
        List<I> L = all(c);
        for (I x : L) if (x.id == id) {
            x.tags = clean(tags);
            rememberTags(c, x.name, x.tags);
            break;
        }
        save(c, L);
    }

    /* ================= 盯：该不该说 ================= */

    /**
     * 现在该不该开口、说哪件：级别最高的那件；同级取排序靠前的。
     */
    public static I dueSay(Context c) {
        List<I> L = list(c);
        I best = null; int blv = 0;
        for (I x : L) {
            int lv = x.level();
            if (lv <= 0) continue;
            if (best != null && lv <= blv) continue;     // 严格大于才换 —— 同级靠前的赢
            best = x; blv = lv;
        }
        if (best == null) return null;
        // 今天已经说过的话，二级以下不再说。
        if (blv < 2 && toldToday(c)) return null;
        return best;
    }

    /** 这件该喊得怎么狠。 */
    public static String alertText(I x) {
        if (x == null) return null;
        double h = x.hours();
        StringBuilder sb = new StringBuilder();
        switch (x.stage) {
            case SOAK:
                if (h >= SOAK_OVER) sb.append("「").append(x.name).append("」泡了 ").append(x.hoursText())
                    .append(" —— 再泡下去掉色的是它，去捞一下吧。");
                else sb.append("「").append(x.name).append("」还泡着，").append(x.hoursText()).append("了。");
                break;
            case DRUM:
                if (h >= DRUM_OVER) sb.append("洗衣机早就转完了，「").append(x.name).append("」在里头躺了 ")
                    .append(x.hoursText()).append("。");
                else sb.append("「").append(x.name).append("」还在洗衣机里转，").append(x.hoursText()).append("了。");
                break;
            case WAIT:
                if (h >= WAIT_RUIN) sb.append("「").append(x.name).append("」在桶里闷了 ").append(x.hoursText())
                    .append(" —— 这个样子晾上去多半是馊的，再来一遍吧。");
                else if (h >= WAIT_BAD) sb.append("「").append(x.name).append("」洗完已经 ").append(x.hoursText()).append("了，你大概是忘了。现在晾出去还来得及。");
                else sb.append("「").append(x.name).append("」洗好了，").append(x.hoursText()).append("没动 —— 晾出去了没？");
                break;
            default:
                if (h >= DRY_DUST) sb.append("「").append(x.name).append("」在外面挂了 ").append(x.hoursText()).append("，落的全是灰，收进来吧。");
                else if (h >= DRY_ASK) sb.append("「").append(x.name).append("」晾了 ").append(x.hoursText()).append("，该干了 —— 收了没？");
                else sb.append("「").append(x.name).append("」正在晾着。");
                break;
        }
        if (x.tags != null && !x.tags.isEmpty() && x.stage != WAIT) sb.append("（它的规矩：").append(x.tags).append("）");
        return sb.toString();
    }

    /** 挑出级别最高的一件。 */
    public static I worst(Context c) {
        List<I> L = list(c);
        if (L.isEmpty()) return null;
        I best = null; int blv = -1;
        for (I x : L) {
            int lv = x.level();
            if (best == null || lv > blv) { best = x; blv = lv; }
        }
        return best;
    }

    /* ---- 今天说过没 ---- */

    public static boolean toldToday(Context c) {
        return p(c).getString("told", "").equals(today());
    }

    public static void markTold(Context c) {
        p(c).edit().putString("told", today()).apply();
    }

    /* ================= 小结 ================= */

    /**
     * 一行小结：几桶等着晾、几件等着收；都没有就返回 null。
     */
    public static String phrase(Context c) {
        List<I> L = list(c);
        if (L.isEmpty()) return null;
        int wait = 0, dry = 0;
        for (I x : L) {
            if (x.stage == WAIT && x.hours() >= 1) wait++;
            else if (x.stage == DRY && x.hours() >= DRY_ASK) dry++;
        }
        StringBuilder sb = new StringBuilder("洗衣：");
        if (wait > 0) sb.append(wait).append(" 桶等着晾");
        if (dry > 0) sb.append(wait > 0 ? "，" : "").append(dry).append(" 件等着收");
        if (wait == 0 && dry == 0) return null;
        return sb.toString();
    }

    /** 一行统计。 */
    public static String stats(Context c) {
        List<I> L = all(c);
        if (L.isEmpty()) return null;
        int wait = 0;
        for (I x : L) if (x.stage == WAIT) wait++;
        return L.size() + " 件在半路　" + wait + " 桶等着晾";
    }

    /** 按名字、规矩、备注查，不分大小写。 */
    public static List<I> find(Context c, String q) {
        List<I> out = new ArrayList<I>();
        if (q == null || q.isEmpty()) return out;
        String k = q.toLowerCase();
        for (I x : all(c)) {
            if (contains(x.name, k) || contains(x.tags, k) || contains(x.note, k)) out.add(x);
        }
        return out;
    }
    private static boolean contains(String s, String k) {
        return s != null && !s.isEmpty() && s.toLowerCase().contains(k);
    }

    /* ================= 工具 ================= */

    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception e) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }
    private static String get(String[] f, int i) { return i < f.length ? f[i] : ""; }
    private static long parseLong(String s, long d) { try { return Long.parseLong(s); } catch (Exception e) { return d; } }
    private static int parseInt(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }

    private static String today() {
        java.util.Calendar e = java.util.Calendar.getInstance();
        return e.get(Calendar.YEAR) + "-" + (e.get(Calendar.MONTH) + 1) + "-" + e.get(Calendar.DAY_OF_MONTH);
    }
}

package com.ralledor.pet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// 正在看(追剧/补番/读书/课程)
//
// 记录你在「看」的东西走到哪一处。
//  - 存 SharedPreferences「nova_pet_watch」
public final class Watch {
    public static final int READING = 0;      // 在看
    public static final int QUIT = 1;         // 不看了
    public static final int DONE = 2;         // 已看完

    public static final int BOOK = 0;
    public static final int SHOW = 1;         // 追剧
    public static final int ANIME = 2;       // 补番
    public static final int COURSE = 3;       // 课程视频
    public static final int OTHER = 4;

    private static final String NAME = "nova_pet_watch";
    private static final String LIST = "list";
    private static final String FIELD_SEP = "\u0002";   // 字段分隔
    private static final String ITEM_SEP = "\u0003";    // 条分隔

    private Watch() {}

    private static android.content.SharedPreferences sp(android.content.Context c) {
        return c.getSharedPreferences(NAME, android.content.Context.MODE_PRIVATE);
    }

    public static final class W {
        public long id;
        public String title = "";
        public int kind;
        public String unit = "";     // 「集」「Ep」「页」
        public int cur;              // 当前看到
        public int total;            // 总数(0=未知,追番可不填)
        public int state;
        public long createAt;
        public long updateAt;
        public String hist = "";    // day:cur,day:cur (最近20记录)

        public String titleVal() { return (title == null || title.isEmpty()) ? "没写标题" : title; }
        public String unitVal() { return (unit == null || unit.isEmpty()) ? "集" : unit; }

        public String progressText() {
            if (cur <= 0) return "还没开始";
            if (total > 0) return cur + " / " + total + " " + unitVal();
            return "第 " + cur + " " + unitVal();
        }

        /** 还剩多少(已知) */
        public int remain() { return total > 0 ? total - cur : -1; }

        public String remainText() {
            int r = remain();
            if (r < 0) return "不知道还有多少";
            if (r <= 0) return "到头了";
            return "还剩 " + r + " " + unitVal();
        }

        /** 百分比(0-100,-1=未知) */
        public int percent() {
            if (total <= 0 || cur <= 0) return -1;
            int p = cur * 100 / total;
            return p > 100 ? 100 : (p < 0 ? 0 : p);
        }

        /** 已多少天没动 */
        public int staleDays() {
            int d = (int) Math.ceil((nowZero() - updateAt) / 86400000.0);
            return d < 0 ? 0 : d;
        }

        public String staleText() {
            int d = staleDays();
            if (d <= 0) return "今天刚动过";
            if (d == 1) return "昨天看过";
            if (d < 30) return d + " 天没动";
            if (d < 365) return (d / 30) + " 个月没动";
            return "一年多没动";
        }

        public boolean reading() { return state == READING; }
    }

    public static List<W> all(android.content.Context c) {
        List<W> out = new ArrayList<W>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String r : raw.split(ITEM_SEP)) {
            String[] f = r.split(FIELD_SEP, -1);
            if (f.length < 8) continue;
            W w = new W();
            try { w.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            w.title = f[1];
            w.kind = parseInt(f[2], 1);
            w.unit = f[3];
            w.cur = parseInt(f[4], 0);
            w.total = parseInt(f[5], 0);
            w.state = parseInt(f[6], 0);
            w.updateAt = parseLong(f[7], 0);
            w.createAt = f.length > 8 ? parseLong(f[8], 0) : w.updateAt;
            w.hist = f.length > 9 ? f[9] : "";
            out.add(w);
        }
        Collections.sort(out, new Comparator<W>() {
            @Override
            public int compare(W a, W b) {
                if (a.updateAt != b.updateAt) return a.updateAt < b.updateAt ? 1 : (a.updateAt > b.updateAt ? -1 : 0);
                return Long.valueOf(a.id).compareTo(b.id);
            }
        });
        return out;
    }

    private static synchronized void save(android.content.Context c, List<W> all) {
        StringBuilder sb = new StringBuilder();
        for (W w : all) {
            if (sb.length() > 0) sb.append(ITEM_SEP);
            sb.append(w.id).append(FIELD_SEP).append(clean(w.title)).append(FIELD_SEP)
                    .append(w.kind).append(FIELD_SEP).append(clean(w.unit)).append(FIELD_SEP)
                    .append(w.cur).append(FIELD_SEP).append(w.total).append(FIELD_SEP)
                    .append(w.state).append(FIELD_SEP).append(w.updateAt).append(FIELD_SEP)
                    .append(w.createAt).append(FIELD_SEP).append(hist(w));
        }
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<W> reading(android.content.Context c) {
        List<W> r = new ArrayList<W>();
        for (W w : all(c)) if (w.reading()) r.add(w);
        return r;
    }

    public static List<W> quit(android.content.Context c) {
        List<W> r = new ArrayList<W>();
        for (W w : all(c)) if (w.state == QUIT) r.add(w);
        return r;
    }

    public static List<W> done(android.content.Context c) {
        List<W> r = new ArrayList<W>();
        for (W w : all(c)) if (w.state == DONE) r.add(w);
        return r;
    }

    public static synchronized W add(android.content.Context c, String title,
                                                int kind, String unit, int cur, int total) {
        W w = new W();
        w.id = newId();
        w.title = clean(title);
        w.kind = kind;
        w.unit = clean(unit);
        w.cur = cur < 0 ? 0 : cur;
        w.total = total < 0 ? 0 : total;
        w.state = READING;
        w.createAt = System.currentTimeMillis();
        w.updateAt = w.createAt;
        List<W> all = all(c);
        all.add(w);
        pushHist(w, w.cur);   // 记第一笔
        save(c, all);
        try { Bus.good(c, "seen_move", 0); } catch (Exception e) {}
        return w;
    }

    /** 往前/往后推进 n(正数=多看几集,负数=往回) */
    public static synchronized void advance(android.content.Context c, long id, int n) {
        List<W> all = all(c);
        for (W w : all) {
            if (w.id != id) continue;
            w.cur += n;
            if (w.cur < 0) w.cur = 0;
            if (w.total > 0 && w.cur > w.total) w.cur = w.total;
            w.updateAt = System.currentTimeMillis();
            if (w.state == QUIT) w.state = READING; // 重新开始
            pushHist(w, w.cur);
            save(c, all);
            try { Bus.good(c, "seen_move", n > 0 ? n : 0); } catch (Exception e) {}
            return;
        }
    }

    /** 直接设进度(「我看到第 5 集了」) */
    public static synchronized void setCur(android.content.Context c, long id, int cur) {
        List<W> all = all(c);
        for (W w : all) {
            if (w.id != id) continue;
            w.cur = cur < 0 ? 0 : cur;
            w.updateAt = System.currentTimeMillis();
            pushHist(w, w.cur);
            save(c, all);
            return;
        }
    }

    /** 改总数(「这部有 12 集」) */
    public static synchronized void setTotal(android.content.Context c, long id, int total) {
        List<W> all = all(c);
        for (W w : all) {
            if (w.id != id) continue;
            w.total = total < 0 ? 0 : total;
            save(c, all);
            return;
        }
    }

    /** 看完/读完 */
    public static synchronized void finish(android.content.Context c, long id) {
        List<W> all = all(c);
        for (W w : all) {
            if (w.id != id) continue;
            if (w.total > 0) w.cur = w.total;
            w.state = DONE;
            w.updateAt = System.currentTimeMillis();
            save(c, all);
            try { Bus.good(c, "seen_done", 1); } catch (Exception e) {}
            return;
        }
    }

    /** 不看了 → 移去「不看了」 */
    public static synchronized void drop(android.content.Context c, long id) {
        List<W> all = all(c);
        for (W w : all) {
            if (w.id != id) continue;
            w.state = QUIT;
            w.updateAt = System.currentTimeMillis();
            save(c, all);
            return;
        }
    }

    /** 重新开始(从不看了拉回在看) */
    public static synchronized void resume(android.content.Context c, long id) {
        List<W> all = all(c);
        for (W w : all) {
            if (w.id != id) continue;
            w.state = READING;
            w.updateAt = System.currentTimeMillis();
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(android.content.Context c, long id) {
        List<W> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    /** 这部还要多少天看得完(简陋线性,-1=已到头/总数未知/无速度/超过十年) */
    public static int etaDays(android.content.Context c, W w) {
        if (w.total <= 0 || w.cur >= w.total) return -1;
        double per = speedPerDay(c, w);
        if (per <= 0.0001) return -1;
        int left = w.total - w.cur;
        int d = (int) Math.ceil(left / per);
        if (d > 3650) return -1;
        return d;
    }

    /** 进度/天 速率(最早一条到最新一条,至少相隔两天,否则 -1) */
    public static double speedPerDay(android.content.Context c, W w) {
        String h = hist(w);
        if (h.isEmpty()) return -1;
        String[] items = h.split(",");
        if (items.length < 2) return -1;
        // 最早一条到最新一条
        String first = items[0];
        String last = items[items.length - 1];
        int dFirst = dayOfItem(first);
        int cFirst = valOfItem(first);
        int dLast = dayOfItem(last);
        int cLast = valOfItem(last);
        int days = dLast - dFirst;
        if (days < 2) return -1;  // 歷史太短
        double per = (double) (cLast - cFirst) / days;
        if (per <= 0) return -1;
        return per;
    }

    public static String etaText(android.content.Context c, W w) {
        int d = etaDays(c, w);
        if (d < 0) return null;
        if (d <= 1) return "照这个速度今天就能看到头";
        return "照这个速度还有 " + d + " 天看得到头";
    }

    /** 最久没动的在看(取最旧的) */
    public static W dueSay(android.content.Context c) {
        W best = null;
        for (W w : reading(c)) {
            if (w.staleDays() < 45) continue;   // 45 天没动才提
            if (best == null || w.updateAt < best.updateAt) best = w;
        }
        return best;
    }

    public static String alertText(W w) {
        if (w == null) return null;
        return "「" + w.titleVal() + "」" + w.staleText() + "，看到第 " + w.cur + " " + w.unitVal() + "。要不要干脆标成不看了？";
    }

    public static String phrase(android.content.Context c) {
        List<W> rd = reading(c);
        if (rd.isEmpty()) return "眼下没有在看的。";
        W w = rd.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("在看的一共 ").append(rd.size()).append(" 部，")
                .append("最近动过的是「").append(w.titleVal()).append("」，")
                .append(w.progressText()).append("。");
        return sb.toString();
    }

    /** 按标题找某一部看到哪了 */
    public static String where(android.content.Context c, String key) {
        if (key == null || key.trim().isEmpty()) return null;
        String k = key.trim().toLowerCase();
        for (W w : all(c)) {
            if (w.title.toLowerCase().contains(k)) {
                return "「" + w.titleVal() + "」看到 " + w.progressText() + (w.reading() ? "，" + w.staleText() : (w.state == QUIT ? "，不看了" : "，已经到头了"));
            }
        }
        return null;
    }

    /** 最近 N 天动过几部、看完几部、往前几次 */
    public static String stats(android.content.Context c, int days) {
        long since = System.currentTimeMillis() - (long) days * 86400000L;
        int touched = 0, done = 0, advances = 0;
        for (W w : all(c)) {
            if (w.updateAt >= since) touched++;
            if (w.state == DONE && w.updateAt >= since) done++;
            String h = hist(w);
            if (!h.isEmpty()) {
                for (String it : h.split(",")) {
                    if (!it.isEmpty() && (long) dayOfItem(it) * 86400000L >= since) advances++;
                }
            }
        }
        if (touched == 0 && done == 0) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("动过 ").append(touched).append(" 部");
        if (done > 0) sb.append("，看完 ").append(done).append(" 部");
        if (advances > 0) sb.append("，一共往前 ").append(advances).append(" 次");
        return sb.toString();
    }

    // ---- 最近记录:day:cur ----

    private static String hist(W w) { return w == null || w.hist == null ? "" : w.hist; }

    private static void pushHist(W w, int cur) {
        int today = dayKey(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        String old = hist(w);
        if (!old.isEmpty()) {
            for (String it : old.split(",")) {
                if (!it.isEmpty() && dayOfItem(it) != today) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(it);
                }
            }
        }
        if (sb.length() > 0) sb.append(",");
        sb.append(today).append(":").append(cur);
        // 只留最近 20 项
        String[] items = sb.toString().split(",");
        if (items.length > 20) {
            StringBuilder n = new StringBuilder();
            for (int i = items.length - 20; i < items.length; i++) {
                if (n.length() > 0) n.append(",");
                n.append(items[i]);
            }
            sb.setLength(0);
            sb.append(n.toString());
        }
        w.hist = sb.toString();
    }

    // ---- toldToday ----

    public static boolean toldToday(android.content.Context c) {
        return today().equals(sp(c).getString("told", ""));
    }
    public static void markTold(android.content.Context c) {
        sp(c).edit().putString("told", today()).apply();
    }

    // ---- helpers ----

    private static int dayKey(long ms) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(ms);
        cl.set(Calendar.HOUR_OF_DAY, 0); cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0); cl.set(Calendar.MILLISECOND, 0);
        return (int) (cl.getTimeInMillis() / 86400000L);
    }

    private static int dayOfItem(String it) {
        String[] f = it.split(":");
        return f.length > 0 ? parseInt(f[0], 0) : 0;
    }

    private static int valOfItem(String it) {
        String[] f = it.split(":");
        return f.length > 1 ? parseInt(f[1], 0) : 0;
    }

    private static long nowZero() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(ITEM_SEP, " ").replace(",", "，").trim();
    }

    private static long lastId = 0L;

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1L); } catch (Exception e) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private static long parseLong(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
}

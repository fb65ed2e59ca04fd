package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 「等回音」本子：记下发出去、还在等回话的事，按等了多少天分台阶提醒追问。
 *
 * <p>存档格式：记录间 \u0003 分隔，字段间 \u0002 分隔；文本字段先 clean() 再拼接。
 */
public final class Await {

    private Await() { }

    private static final String NAME = "nova_pet_await";
    public static final int OPEN = 0;     // 还没回音
    public static final int GOT = 1;      // 等到了
    public static final int DROP = 2;     // 算了，放下

    public static final int ASK_AFTER = 7;     // 第一个台阶：第 7 天
    public static final int AGAIN = 14;        // 第二个台阶
    public static final int GIVE_UP = 30;      // 建议放下

    /** 一件等回音的事。what/who/next 落库前先剥字段分隔符，读时不会串条。 */
    public static final class W {
        public long id;
        public String what = "";
        public String who = "";
        public long at;          // 发出/入册的那天 0 点（毫秒）
        public String next = ""; // 回来后打算做什么（空=没记，话里就不提）
        public long remind;      // 下次再提的日子（0 点毫秒）
        public int asked;        // 已经往后推过几次
        public int state;        // 0 还在等 / 1 等到了 / 2 放下了
        public long closeAt;     // 了结的时刻（毫秒；还在等时为 0）
        public String result = ""; // 等到时记下的一句话

        public boolean open() { return state == OPEN; }
        /** what 空时展示「没写在等什么」。 */
        public String whatVal() { return (what == null || what.isEmpty()) ? "没写在等什么" : what; }
        public String whoVal() { return (who == null || who.isEmpty()) ? "没写向谁发出" : who; }

        /** 等了几天了（按日历日相减，今天发出=0）。 */
        public int waitedDays() {
            long now = todayStart();
            int d = dayNo(now) - dayNo(at);
            return Math.max(0, d);
        }
        /** 当前该几级台阶：0 沉默 / 1 第7天 / 2 第14天 / 3 第30天起建议放下。 */
        public int ladder() {
            int d = waitedDays();
            if (d >= GIVE_UP) return 3;
            if (d >= AGAIN) return 2;
            if (d >= ASK_AFTER) return 1;
            return 0;
        }
        /** 「等了 N 天」的人话（今天发出的说「今天发出的」）。 */
        public String waitedText() {
            int d = waitedDays();
            if (d <= 0) return "今天发出的";
            if (d == 1) return "昨天发出的";
            return "等了 " + d + " 天";
        }
    }

    private static final String FIELD_SEP = String.valueOf('\u0002');
    private static final String RECORD_SEP = String.valueOf('\u0003');
    private static final String LIST = "list";

    private static long lastId = 0;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ==================== 读 ====================

    /** 全部等回音的事（含已了结的）。 */
    public static List<W> all(Context c) {
        List<W> out = new ArrayList<>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String rec : raw.split(RECORD_SEP)) {
            String[] f = rec.split(FIELD_SEP, -1);
            if (f.length < 8) continue;
            W p = new W();
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.what = f[1];
            p.who = f[2];
            p.at = parseLong(f[3], 0);
            p.next = f[4];
            p.remind = parseLong(f[5], 0);
            p.asked = parseInt(f[6], 0);
            p.state = parseInt(f[7], 0);
            // 旧存档可能没有 closeAt，按 0
            p.closeAt = f.length > 8 ? parseLong(f[8], 0) : 0;
            // 旧存档可能没有 result，按空串
            p.result = f.length > 9 ? f[9] : "";
            out.add(p);
        }
        return out;
    }

    /** 还在等的，按发出日期从早到晚。 */
    public static List<W> openList(Context c) {
        List<W> out = new ArrayList<>();
        for (W p : all(c)) if (p.open()) out.add(p);
        Collections.sort(out, new Comparator<W>() {
            @Override public int compare(W a, W b) {
                if (a.at != b.at) return a.at < b.at ? -1 : 1;
                return Long.valueOf(a.id).compareTo(b.id);
            }
        });
        return out;
    }

    /** 已了结的（等到或放下），按了结时间倒序。 */
    public static List<W> closed(Context c) {
        List<W> out = new ArrayList<>();
        for (W p : all(c)) if (!p.open()) out.add(p);
        Collections.sort(out, new Comparator<W>() {
            @Override public int compare(W a, W b) {
                if (a.closeAt != b.closeAt) return a.closeAt < b.closeAt ? 1 : -1;
                return Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return out;
    }

    // ==================== 写 ====================

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    private static synchronized void save(Context c, List<W> all) {
        StringBuilder sb = new StringBuilder();
        for (W p : all) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(p.id).append(FIELD_SEP)
                    .append(clean(p.what)).append(FIELD_SEP)
                    .append(clean(p.who)).append(FIELD_SEP)
                    .append(p.at).append(FIELD_SEP)
                    .append(clean(p.next)).append(FIELD_SEP)
                    .append(p.remind).append(FIELD_SEP)
                    .append(p.asked).append(FIELD_SEP)
                    .append(p.state).append(FIELD_SEP)
                    .append(p.closeAt).append(FIELD_SEP)
                    .append(clean(p.result));
        }
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    /** 入册一件等回音的事，第 7 天开始提醒。 */
    public static synchronized W add(Context c, String what, String who, String next) {
        W p = new W();
        p.id = newId();
        p.what = clean(what);
        p.who = clean(who);
        p.at = todayStart();
        p.next = clean(next);
        p.remind = dayAfter(ASK_AFTER);
        p.asked = 0;
        p.state = OPEN;
        p.result = "";
        List<W> all = all(c);
        all.add(p);
        save(c, all);
        try { Bus.good(c, "await_wait", 1); } catch (Exception e) { }
        return p;
    }

    /** 等到了：记下一句话并了结。 */
    public static synchronized void got(Context c, long id, String result) {
        List<W> all = all(c);
        for (W p : all) {
            if (p.id != id) continue;
            p.state = GOT;
            p.result = clean(result);
            p.closeAt = System.currentTimeMillis();
            save(c, all);
            try { Bus.good(c, "await_got", 1); } catch (Exception e) { }
            return;
        }
    }

    /** 算了，放下。 */
    public static synchronized void drop(Context c, long id) {
        List<W> all = all(c);
        for (W p : all) {
            if (p.id != id) continue;
            p.state = DROP;
            p.closeAt = System.currentTimeMillis();
            save(c, all);
            return;
        }
    }

    /** 下次再提：提醒日往后推，并记一次。 */
    public static synchronized void snooze(Context c, long id) {
        List<W> all = all(c);
        for (W p : all) {
            if (p.id != id) continue;
            p.remind = dayAfter(Math.max(p.waitedDays(), 0) + ASK_AFTER);
            p.asked++;
            save(c, all);
            return;
        }
    }

    /** 只改三个文本字段，台阶/计时一概不动。 */
    public static synchronized void rename(Context c, long id, String what, String who, String next) {
        List<W> all = all(c);
        for (W p : all) {
            if (p.id != id) continue;
            p.what = clean(what);
            p.who = clean(who);
            p.next = clean(next);
            save(c, all);
            return;
        }
    }

    /** 直接从本子里删掉（任何状态都行）。 */
    public static synchronized void remove(Context c, long id) {
        List<W> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    // ==================== 提醒 ====================

    /** 第一件提醒日已到的事；没有返回 null。 */
    public static W dueSay(Context c) {
        List<W> l = openList(c);
        for (W p : l) {
            long today = todayStart();
            long due = p.remind > 0 ? p.remind : dayAfter(ASK_AFTER);
            if (due <= today) return p;
        }
        return null;
    }

    /** 追问的那句话，按台阶变语气。null=没东西可说。 */
    public static String alertText(W p) {
        if (p == null) return null;
        int d = p.waitedDays();
        switch (p.ladder()) {
            case 1:
                return "「" + p.whatVal() + "」发给 " + p.whoVal() + " 已经 " + d + " 天没有回话了，"
                        + "可以问一句了。";
            case 2:
                return "「" + p.whatVal() + "」那边等了 " + d + " 天还没有下文——"
                        + "这种时候多半不是忘了，是那边还没定下来。";
            default:
                return "「" + p.whatVal() + "」挂着 " + d + " 天了。要不要把它放下来——"
                        + "不是催的意思，是它已经不能算还在等了。";
        }
    }

    // ==================== 汇总 ====================

    /** 「还在等 N 个回音，等得最久的是「X」……」；没有在等的事时说一句都有回音了。 */
    public static String phrase(Context c) {
        List<W> l = openList(c);
        if (l.isEmpty()) return "手上没有悬着的事，发出去的都有回音了。";
        W top = l.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("还在等 ").append(l.size()).append(" 个回音");
        sb.append("，等得最久的是「").append(top.whatVal()).append("」，").append(top.waitedText());
        if (top.next != null && !top.next.isEmpty()) {
            sb.append("。它回来之后你打算做的是：").append(top.next);
        } else {
            sb.append("。");
        }
        return sb.toString();
    }

    /** 最近 days 天里等到回音的件数和平均等待天数；不足 3 件返回 null。 */
    public static String stats(Context c, int days) {
        long since = System.currentTimeMillis() - (long) days * 86_400_000L;
        int n = 0;
        int sumDays = 0;
        for (W p : all(c)) {
            if (p.state != GOT || p.closeAt < since || p.closeAt <= 0) continue;
            int d = dayNo(p.closeAt) - dayNo(p.at);
            if (d < 0) continue;
            n++;
            sumDays += d;
        }
        if (n < 3) return null;   // 样本不足不出数
        int avg = sumDays / n;
        return "等到回音的 " + n + " 件，平均等了 " + avg + " 天";
    }

    // ==================== 每天只说一回 ====================

    /** 今天是否已经说过一回追问。 */
    public static boolean toldToday(Context c) {
        return today().equals(sp(c).getString("told", ""));
    }

    /** 记：今天已经说过了。 */
    public static void markTold(Context c) {
        sp(c).edit().putString("told", today()).apply();
    }

    // ==================== 日期小工具 ====================

    public static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long dayAfter(int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(todayStart());
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis();
    }

    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) (cal.getTimeInMillis() / 86_400_000L);
    }

    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception ignored) { }
        long id = Math.max(t, lastId + 1);
        lastId = id;
        return id;
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String today() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        return cal.get(java.util.Calendar.YEAR) + "-"
                + (cal.get(java.util.Calendar.MONTH) + 1) + "-"
                + cal.get(java.util.Calendar.DAY_OF_MONTH);
    }
}

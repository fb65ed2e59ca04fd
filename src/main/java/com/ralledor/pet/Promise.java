package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 答应别人的事 ／ 别人答应自己的事，两份清单存在同一个 SharedPreferences 里。
 *
 * 状态只三种——记着／做完／放下。
 */
public final class Promise {
    private Promise() {}

    public static final int MINE = 0;     // 自己答应别人的
    public static final int THEIRS = 1;   // 别人答应自己的

    public static final int OPEN = 0;     // 还记着
    public static final int DONE = 1;     // 做完/兑现了
    public static final int DROP = 2;     // 放下了

    private static final String NAME = "nova_pet_promise";
    private static final String LIST = "list";
    private static final String FIELD_SEP = Character.toString('\u0002');
    private static final String ITEM_SEP = Character.toString('\u0003');

    public static final class P {
        public long id;
        public String text = "";
        public String who = "";
        public int kind;
        public long due;
        public long at;
        public int state;
        public long closeAt;
        public String note = "";

        public boolean open() { return state == OPEN; }
        public boolean mine() { return kind == MINE; }
        public String textVal() {
            return text == null || text.isEmpty() ? "没写是什么事" : text;
        }
        public String whoVal() {
            return who == null || who.isEmpty() ? "没写是对谁" : who;
        }

        // 距截止的天数：负数为已过期，没定截止日返回 Integer.MAX_VALUE
        public int daysToDue() {
            if (due <= 0) return Integer.MAX_VALUE;
            return dayNo(due) - dayNo(System.currentTimeMillis());
        }
        public int overDays() {
            if (due <= 0) return 0;
            int t = -daysToDue();
            return t > 0 ? t : 0;
        }
        public int heldDays() {
            return dayNo(System.currentTimeMillis()) - dayNo(at);
        }
        public String dueText() {
            if (due <= 0) return "没说什么时候";
            int d = daysToDue();
            if (d == 0) return "就是今天";
            if (d > 0) return d < 30 ? "还有 " + d + " 天" : "还有一阵";
            int o = -d;
            return o < 60 ? "过了 " + o + " 天" : "过了很久";
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static synchronized void save(Context c, List<P> all) {
        StringBuilder sb = new StringBuilder();
        for (P p : all) {
            if (sb.length() > 0) sb.append(ITEM_SEP);
            sb.append(p.id).append(FIELD_SEP)
                    .append(clean(p.text)).append(FIELD_SEP)
                    .append(clean(p.who)).append(FIELD_SEP)
                    .append(p.kind).append(FIELD_SEP)
                    .append(p.due).append(FIELD_SEP)
                    .append(p.at).append(FIELD_SEP)
                    .append(p.state).append(FIELD_SEP)
                    .append(p.closeAt).append(FIELD_SEP)
                    .append(clean(p.note));
        }
        sp(c).edit().putString(LIST, sb.toString()).apply();
    }

    public static List<P> all(Context c) {
        List<P> out = new ArrayList<>();
        String raw = sp(c).getString(LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(ITEM_SEP)) {
            String[] f = part.split(FIELD_SEP, -1);
            if (f.length < 7) continue;
            P p = new P();
            try { p.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            p.text = f[1];
            p.who = f[2];
            p.kind = parseInt(f[3], MINE);
            p.due = parseLong(f[4], 0);
            p.at = parseLong(f[5], 0);
            p.state = parseInt(f[6], OPEN);
            p.closeAt = f.length > 7 ? parseLong(f[7], 0) : 0;
            p.note = f.length > 8 ? f[8] : "";
            out.add(p);
        }
        return out;
    }

    public static List<P> openList(Context c) {
        List<P> out = new ArrayList<>();
        List<P> nodue = new ArrayList<>();
        for (P p : all(c)) {
            if (!p.open()) continue;
            if (p.due <= 0) nodue.add(p); else out.add(p);
        }
        sortByDay(out);
        // 不定期的倒过来排，新记的在前
        Collections.reverse(nodue);
        out.addAll(nodue);
        return out;
    }

    public static List<P> mine(Context c) {
        List<P> out = new ArrayList<>();
        for (P p : openList(c)) if (p.mine()) out.add(p);
        return out;
    }

    public static List<P> theirs(Context c) {
        List<P> out = new ArrayList<>();
        for (P p : openList(c)) if (!p.mine()) out.add(p);
        return out;
    }

    public static synchronized P add(Context c, String text, String who,
                                     int kind, long due, String note) {
        P p = new P();
        p.id = newId();
        p.text = clean(text);
        p.who = clean(who);
        p.kind = kind == THEIRS ? THEIRS : MINE;
        p.due = due > 0 ? dayStartMs(due) : 0;
        p.at = System.currentTimeMillis();
        p.state = OPEN;
        p.note = clean(note);
        List<P> all = all(c);
        all.add(p);
        save(c, all);
        try { Bus.good(c, p.kind == THEIRS ? "promise_take" : "promise_make", 1); }
        catch (Exception e) { /* 忽略 */ }
        return p;
    }

    public static synchronized void close(Context c, long id, int state) {
        List<P> all = all(c);
        for (P p : all) {
            if (p.id != id) continue;
            p.state = state == DROP ? DROP : DONE;
            p.closeAt = System.currentTimeMillis();
            save(c, all);
            try { Bus.good(c, "promise_kept", p.state == DONE ? 1 : 0); }
            catch (Exception e) { /* 忽略 */ }
            return;
        }
    }

    public static synchronized void setDue(Context c, long id, long due) {
        List<P> all = all(c);
        for (P p : all) {
            if (p.id != id) continue;
            p.due = due > 0 ? dayStartMs(due) : 0;
            save(c, all);
            return;
        }
    }

    public static synchronized void rename(Context c, long id, String text, String who) {
        List<P> all = all(c);
        for (P p : all) {
            if (p.id != id) continue;
            p.text = clean(text);
            p.who = clean(who);
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, long id) {
        List<P> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id == id) { all.remove(i); break; }
        save(c, all);
    }

    // 挑一件该提的事：答应别人的，今天或明天到期、或已过期的；
    // 别人答应的，过期一天以上没动静、或不定期的记下满 7 天。都没有返回 null。
    public static P dueSay(Context c) {
        // 先答应别人的：紧的先说
        List<P> m = mine(c);
        for (P p : m) {
            int d = p.daysToDue();
            if (d <= 1 && d > -1000) return p;
        }
        // 再别人答应的：过期一天了还没动静
        for (P p : theirs(c)) {
            if (p.due <= 0) {
                // 不定期的，说了一周没下文就提一句
                if (p.heldDays() >= 7) return p;
            } else if (p.overDays() >= 1) {
                return p;
            }
        }
        return null;
    }

    // 这件事该说什么话——null=不说。
    public static String alertText(P p) {
        if (p == null) return null;
        if (p.mine()) {
            int d = p.daysToDue();
            if (d == 0) return "答应给 " + p.whoVal() + " 的「" + p.textVal() + "」就是今天。";
            if (d == 1) return "答应给 " + p.whoVal() + " 的「" + p.textVal() + "」是明天。";
            if (d < 0) return "「" + p.textVal() + "」说好给 " + p.whoVal()
                    + " 的，已经过了 " + (-d) + " 天——这事儿你自己最清楚，噜噜不催。";
            return null;
        }
        if (p.due <= 0)
            return p.whoVal() + " 那儿那句「" + p.textVal() + "」，说了 "
                    + p.heldDays() + " 天还没有下文。可以问一句了。";
        return p.whoVal() + " 答应了「" + p.textVal() + "」，过了一天没动静——要不要问一声。";
    }

    // 一句话概括手上还没了结的答应
    public static String phrase(Context c) {
        List<P> m = mine(c);
        List<P> t = theirs(c);
        if (m.isEmpty() && t.isEmpty())
            return "手上没有没兑现的话，说话算话。";
        StringBuilder sb = new StringBuilder();
        if (!m.isEmpty()) {
            sb.append("你答应别人的还有 ").append(m.size()).append(" 件");
            P near = m.get(0);
            if (near.due > 0)
                sb.append("，最近的是「").append(near.textVal()).append("」，")
                        .append(near.dueText());
            sb.append("。");
        }
        if (!t.isEmpty()) {
            sb.append("别人答应你的有 ").append(t.size()).append(" 件没收口");
            sb.append("。");
        }
        return sb.toString();
    }

    // 最近 days 天的小结：答应别人的兑现了几件、没做成几件；都没有返回 null。
    public static String stats(Context c, int days) {
        long from = System.currentTimeMillis() - days * 86400000L;
        int done = 0, drop = 0;
        for (P p : all(c)) {
            if (!p.mine()) continue;
            if (p.closeAt >= from && p.closeAt > 0) {
                if (p.state == DONE) done++;
                else if (p.state == DROP) drop++;
            }
        }
        if (done + drop == 0) return null;
        return "答应别人的事兑现了 " + done + " 件，没做成 " + drop + " 件";
    }

    // 今天是否已经提过一次
    public static boolean toldToday(Context c) {
        return today().equals(sp(c).getString("told", ""));
    }

    public static void markTold(Context c) {
        sp(c).edit().putString("told", today()).apply();
    }

    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long dayAfter(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(todayStart());
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    private static void sortByDay(List<P> list) {
        Collections.sort(list, new Comparator<P>() {
            @Override
            public int compare(P a, P b) {
                int da = dayNo(a.due), db = dayNo(b.due);
                if (da != db) return da < db ? -1 : (da > db ? 1 : 0);
                if (a.at != b.at) return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
                return Long.valueOf(a.id).compareTo(b.id);
            }
        });
    }

    private static int dayNo(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)
                + c.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    // 当地当天零点的毫秒数
    private static long dayStartMs(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long lastId = 0;
    private static synchronized long newId() {
        long now = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception e) { /* 无所谓 */ }
        if (now <= lastId) now = lastId + 1;
        lastId = now;
        return now;
    }

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(ITEM_SEP, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
                + c.get(Calendar.DAY_OF_MONTH);
    }
}

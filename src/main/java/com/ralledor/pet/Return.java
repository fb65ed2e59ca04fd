package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 网购退货窗口记录：记下哪天到的货、能退几天、保修几个月、多少钱，
 * 盯着退货窗口还剩几天，快关窗 / 保修快到期时给出一句提醒。数据只存在本地 SharedPreferences。
 *
 * 数据：一条 = [id,name,shop,atMs(收货时刻),win(退货天数),war(保修月数),
 *             cents(金额分),state(0等/1留/2退/3过),note]。
 *  字段之间用 \u0002 分隔，条目之间用 \u0003 分隔；atMs 统一归到当天中午；
 *  cents 按「分」存，避免浮点误差。
 */
public class Return {

    public static final class I {
        public long id;
        public String name = "";   // 货名
        public String shop = "";   // 哪买的（可空）
        public long at;            // 收货时刻（已归到当天中午）
        public int win = 7;        // 退货窗口（天）
        public int war = 0;        // 保修/三包（月），0 = 没保修
        public int cents;          // 金额（分），0 = 没记价
        public int state = 0;      // 0 等着决定，1 留下了，2 退掉了，3 过期了
        public String note = "";   // 旁注（可空）

        public long deadline() { return at + (long) win * 86400000L; }

        public int daysLeft() {            // 退货窗口还剩几天（负=已过）
            if (at <= 0) return 99;
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
            return (int) Math.floor((deadline() - now.getTimeInMillis()) / (double) 86400000L);
        }

        public boolean over() { return at > 0 && daysLeft() < 0; }

        /** 保修到期的时间戳（收货时刻 + war 个月），war=0 返回 0 */
        public long warrantyEnd() {
            if (war <= 0) return 0;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(at);
            c.add(Calendar.MONTH, war);
            return c.getTimeInMillis();
        }

        /** 保修到期还剩几天（负=已过期）。没保修返回 0。 */
        public int warDaysLeft() {
            long e = warrantyEnd();
            if (e <= 0) return 0;
            return (int) ((e - System.currentTimeMillis()) / 86400000L);
        }

        public boolean keep()  { return state == S_KEEP; }
        public boolean back()  { return state == S_BACK; }

        public String stateText() {
            if (state == S_KEEP) return "留下了";
            if (state == S_BACK) return "退掉了";
            if (over()) return "过窗口了";
            int d = daysLeft();
            if (d <= 0) return "今天最后一天";
            if (d == 1) return "还剩明天一天";
            return "还剩 " + d + " 天";
        }

        public String moneyText() { return cents <= 0 ? "" : fmt(cents); }

        public String shopText() { return (shop == null || shop.isEmpty()) ? "没写在哪买的" : shop; }

        /** 「N 天前到的」之类 */
        public String agoText() {
            if (at <= 0) return "没写到手那天";
            int days = (int) Math.round((noon(System.currentTimeMillis()) - at) / (double) 86400000L);
            if (days <= 0) return "今天到的";
            if (days == 1) return "昨天到的";
            return days + " 天前到的";
        }
    }

    public static final class Say {
        public int kind = 1;       // 1 退货窗口，2 保修到期
        public I item;
        public Say(I it, int k) { item = it; kind = k; }
    }

    public static final int S_WAIT = 0, S_KEEP = 1, S_BACK = 2, S_GONE = 3;
    public static final int RUN_YUAN = 30;   // 不超过此金额（元）时，专门跑一趟退货大概不值
    public static final int URGE_DAYS = 2;   // 退货窗口剩余天数不超过此值且仍未决定 → 提醒
    public static final int WAR_DAYS = 30;   // 保修在这么些天内到期 → 提醒（kind 2）

    private static final String FIELD_SEP = Character.toString((char) 0x02);
    private static final String RECORD_SEP = Character.toString((char) 0x03);

    // ============ 金额：分 → 元 ============
    public static String fmt(int cents) {
        boolean neg = cents < 0;
        int c = Math.abs(cents);
        String n = (c % 100 == 0) ? ("" + c / 100)
                : (c / 100 + "." + (c % 100 < 10 ? "0" : "") + (c % 100));
        return (neg ? "-" : "") + "¥" + n;
    }

    // ============ 存储 ============
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("nova_pet_return", Context.MODE_PRIVATE);
    }

    private static String enc(I r) {
        return r.id + FIELD_SEP + clean(r.name) + FIELD_SEP + clean(r.shop) + FIELD_SEP
                + r.at + FIELD_SEP + r.win + FIELD_SEP + r.war + FIELD_SEP + r.cents + FIELD_SEP
                + r.state + FIELD_SEP + clean(r.note);
    }

    /** 存的原始顺序（不排序） */
    public static List<I> all(Context c) {
        List<I> out = new ArrayList<>();
        if (c == null) return out;
        String s = sp(c).getString("list", "");
        if (s == null || s.isEmpty()) return out;
        for (String rec : s.split(RECORD_SEP)) {
            String[] p = rec.split(FIELD_SEP, -1);
            if (p.length < 9) continue;
            I r = new I();
            r.id = parseLong(p[0], 0); r.name = p[1]; r.shop = p[2]; r.at = parseLong(p[3], 0);
            r.win = parseInt(p[4], 7); r.war = parseInt(p[5], 0); r.cents = parseInt(p[6], 0);
            r.state = parseInt(p[7], 0); r.note = p[8];
            if (r.name.isEmpty()) continue;
            if (r.state == S_WAIT && r.over()) r.state = S_GONE;   // 过窗口了自动归过期
            out.add(r);
        }
        return out;
    }

    /** 给人看的顺序：等的在上（按剩天数），已决定的往下沉 */
    public static List<I> list(Context c) {
        List<I> out = all(c);
        final List<I> raw = new ArrayList<>(); raw.addAll(out);
        Collections.sort(out, new Comparator<I>() {
            @Override public int compare(I a, I b) {
                int ka = a.state == S_WAIT ? 0 : 1, kb = b.state == S_WAIT ? 0 : 1;
                if (ka != kb) return ka - kb;
                if (ka == 0) return a.daysLeft() - b.daysLeft();           // 等的：快关窗的在前
                return Long.compare(b.at, a.at);                            // 已决定：新的在前
            }
        });
        return out;
    }

    private static void save(Context c, List<I> rs) {
        StringBuilder sb = new StringBuilder();
        for (I r : rs) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(enc(r));
        }
        sp(c).edit().putString("list", sb.toString()).apply();
    }

    /** 归到当天中午 12 点；ms<=0 时用当前时刻 */
    private static long noon(long ms) {
        if (ms <= 0) return System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 12); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 记一笔收货。win<=0 归 7，war<0 归 0 */
    public static synchronized I add(Context c, String name, String shop,
                                     long atMs, int win, int warMonths, int cents, String note) {
        List<I> rs = all(c);
        I r = new I();
        r.id = newId(); r.name = clean(name); r.shop = clean(shop);
        r.at = noon(atMs);
        r.win = win > 0 ? win : 7;
        r.war = warMonths < 0 ? 0 : warMonths;
        r.cents = cents;
        r.note = clean(note);
        rs.add(r);
        save(c, rs);
        try { Bus.notify(c, "return_add"); } catch (Exception e) {}
        return r;
    }

    /** 改收货时间，归到当天中午，与新建口径一致；退货天从新时间往后算。 */
    public static synchronized void setAt(Context c, long id, long atMs) {
        List<I> rs = all(c);
        for (I r : rs) if (r.id == id) { r.at = noon(atMs); break; }
        save(c, rs);
    }

    /** 决定后记一笔结局（留下了 / 退掉了）。 */
    public static synchronized void settle(Context c, long id, boolean back) {
        List<I> rs = all(c);
        for (I r : rs) if (r.id == id) { r.state = back ? S_BACK : S_KEEP; break; }
        save(c, rs);
        try { Bus.notify(c, "return_done"); } catch (Exception e) {}
    }

    /** 撤销决定，重新等着（已过窗口的归过期） */
    public static synchronized void reopen(Context c, long id) {
        List<I> rs = all(c);
        for (I r : rs) if (r.id == id) { r.state = r.over() ? S_GONE : S_WAIT; break; }
        save(c, rs);
    }

    public static synchronized void remove(Context c, long id) {
        List<I> rs = all(c);
        List<I> out = new ArrayList<>();
        for (I r : rs) if (r.id != id) out.add(r);
        save(c, out);
    }

    public static I get(Context c, long id) {
        for (I r : all(c)) if (r.id == id) return r;
        return null;
    }

    /** 按名字/在哪买的/旁注找（不区分大小写）。 */
    public static List<I> find(Context c, String q) {
        List<I> out = new ArrayList<>();
        if (q == null || q.isEmpty()) return out;
        String k = q.toLowerCase();
        for (I r : all(c)) {
            if (contains(r.name, k) || contains(r.shop, k) || contains(r.note, k)) out.add(r);
        }
        return out;
    }

    // ============ 提醒 ============

    /** 今天是否已经提醒过这件——每件货每天最多一次 */
    public static boolean toldToday(Context c, I r) {
        return sp(c).getString("t" + r.id, "").equals(today());
    }

    public static void markTold(Context c, I r) {
        sp(c).edit().putString("t" + r.id, today()).apply();
    }

    /** 现在该不该提醒，挑最急的一件。
     *  ① 退货窗口还剩 0~URGE_DAYS 天、仍未决定 → kind 1（优先）
     *  ② war>0 且没退掉的，保修在 WAR_DAYS 天内到期 → kind 2
     *  今天已提醒过的跳过；都没有返回 null。 */
    public static Say dueSay(Context c) {
        // ① 退货窗口
        I bestRet = null;
        for (I r : list(c)) {
            if (r.state != S_WAIT) continue;
            int d = r.daysLeft();
            if (d < 0 || d > URGE_DAYS) continue;
            if (toldToday(c, r)) continue;
            if (bestRet == null || d < bestRet.daysLeft()) bestRet = r;
        }
        if (bestRet != null) return new Say(bestRet, 1);

        // ② 保修到期
        I bestWar = null; int bestWarD = 999;
        for (I r : all(c)) {
            if (r.war <= 0 || r.state == S_BACK) continue;   // 没保修 / 已退掉 → 不提醒
            int d = r.warDaysLeft();
            if (d < 0 || d > WAR_DAYS) continue;   // 还远着或已过期 → 静默
            if (toldToday(c, r)) continue;
            if (d < bestWarD) { bestWar = r; bestWarD = d; }
        }
        return bestWar != null ? new Say(bestWar, 2) : null;
    }

    /** 提醒的那一句话；s 或其货为空时返回 null。 */
    public static String alertText(Say s) {
        if (s == null || s.item == null) return null;
        I r = s.item;
        if (s.kind == 2) {
            int d = r.warDaysLeft();
            return r.name + " 的保修还有 " + Math.max(0, d) + " 天到期 —— 这阵子想想它有没有什么小毛病，过保之后再修就得自己掏钱了。";
        }
        int d = r.daysLeft();
        StringBuilder sb = new StringBuilder();
        sb.append(r.name).append("（").append(r.shopText()).append("）");
        if (d <= 0) sb.append("今天是能退的最后一天");
        else sb.append("还能退 ").append(d).append(" 天");
        // 快关窗且金额不大时，劝别专门跑一趟；否则催着现在就退
        int yuan = (int) ((r.cents + 99L) / 100);
        if (d <= 1 && r.cents > 0 && yuan <= RUN_YUAN) {
            sb.append("。不过它 ").append(fmt(r.cents)).append("，专门跑一趟大概不值 —— 记着下次在")
            .append(r.shopText()).append("买东西当场决定就好。");
        } else {
            sb.append("。要退现在就得下单叫快递了");
            if (r.cents > 0) sb.append("，").append(fmt(r.cents)).append(" 还是不小的一笔");
            sb.append("。");
        }
        return sb.toString();
    }

    /** 一句自然话：有哪些快过退货期，没有就 null。 */
    public static String phrase(Context c) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (I r : list(c)) {
            if (r.state != S_WAIT || r.daysLeft() > URGE_DAYS || r.daysLeft() < 0) continue;
            if (n++ > 0) sb.append("、");
            sb.append(r.name);
        }
        if (n == 0) return null;
        return "有 " + n + " 样东西快过退货期了：" + sb.toString();
    }

    /** 一句自然总结。没记就返回 null。 */
    public static String stats(Context c) {
        List<I> rs = all(c);
        if (rs.isEmpty()) return null;
        int wait = 0, back = 0, backCents = 0;
        for (I r : rs) {
            if (r.state == S_WAIT && !r.over()) wait++;
        }
        for (I r : rs) {
            if (r.state == S_BACK) { back++; backCents += r.cents; }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(wait).append(" 样还没定要不要退");
        if (back > 0) sb.append("　退掉过 ").append(back).append(" 样")
                .append(backCents > 0 ? "（一共 " + fmt(backCents) + "）" : "");
        return sb.toString();
    }

    // ============ 工具 ============
    private static boolean contains(String hay, String k) {
        return hay != null && !hay.isEmpty() && hay.toLowerCase().contains(k);
    }

    /** 毫秒时间戳做 id，同一毫秒内连续调用时顺延，保证不重复 */
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        try { Thread.sleep(1); } catch (Exception e) {}
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    private static long lastId = 0;

    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").trim();
    }

    private static long parseLong(String s, long d) { try { return Long.parseLong(s); } catch (Exception e) { return d; } }
    private static int parseInt(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }

    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}

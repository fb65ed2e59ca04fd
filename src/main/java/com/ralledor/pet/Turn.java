package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 轮到谁了：洗碗倒垃圾这些轮着来的事，记着这一回该谁。
 *
 * 只存在本机（SharedPreferences，文件名 nova_pet_turn，键 list）。
 * 一件事一条记录，记录之间用 RS（字符 3）隔开，段之间用 FS（字符 2）隔开，
 * 段的顺序是 id、事的名字、轮的人、几天一换、idx、since、停没停（1/0）。
 * 轮的人在一段里用 MS（字符 4）拼起来，按轮的先后。
 *
 * 「现在是谁」不存：由 idx、since 和 every 当场算出来（见 cur）。
 */
public final class Turn {

    private static final String NAME = "nova_pet_turn";
    private static final String K_LIST = "list";
    /** Fields split by char 2, records by char 3, the member list inside a record by char 4. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final String MS = Character.toString((char) 4);

    /** 一件轮着来的事。 */
    public static final class G {
        public long id;            // 唯一（创建时刻，毫秒）
        public String name = "";   // 什么事；空的显示时用 nameText() 兜底
        /** 轮的人，用 MS 拼起来存。 */
        public String members = "";
        /** 几天换一个人；0 = 做完一次才换（由 next 推）。 */
        public int every;
        /** idx 是 since 那天轮到的人。 */
        public int idx;            // memberArray() 里的下标，从 0 起；刚添的是第一个人
        public long since;         // 从哪天起是 idx 这个人（当天 0 点）；添的时候和每次换人都改成今天
        public boolean off;        // true = 先停一阵：不进提醒，也不会被「轮下一个」挑中

        /** 事的名字（为空时给个兜底） */
        public String nameText() {
            return (name == null || name.isEmpty()) ? "没写是什么事" : name;
        }

        /** 轮的人，按先后；去掉空的。一个人都没有时是空数组，不是 null。 */
        public String[] memberArray() {
            List<String> out = new ArrayList<>();
            if (members != null) for (String m : members.split(MS)) if (!m.trim().isEmpty()) out.add(m.trim());
            return out.toArray(new String[0]);
        }
    }

    private Turn() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ============== 持久化 ==============
    private static synchronized void save(Context c, List<G> list) {
        StringBuilder sb = new StringBuilder();
        for (G g : list) {
            if (sb.length() > 0) sb.append(RS);
            // members is written as is: add() already cleaned each name and joined them with MS.
            sb.append(g.id).append(FS).append(clean(g.name)).append(FS).append(g.members).append(FS)
              .append(g.every).append(FS).append(g.idx).append(FS).append(g.since).append(FS)
              .append(g.off ? 1 : 0);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    /** 全部的事，按添的先后；没有时是空列表。坏掉的记录跳过。 */
    public static List<G> all(Context c) {
        List<G> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // The -1 limit keeps empty fields; a record needs all 7 of them.
            String[] f = part.split(FS, -1);
            if (f.length < 7) continue;
            G g = new G();
            try { g.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            g.name = f[1];
            g.members = f[2];
            g.every = parseInt(f[3], 0);
            g.idx = parseInt(f[4], 0);
            g.since = parseLong(f[5], 0);
            g.off = "1".equals(f[6]);
            out.add(g);
        }
        return out;
    }

    /** 现在轮到谁；一个人都没有时为 null。 */
    public static String who(G g) {
        String[] m = g.memberArray();
        if (m.length == 0) return null;
        return m[cur(g, m.length)];
    }

    /** 换到下一个人，从今天起算；返回新轮到的人。不发 turn_next，调用的地方自己发。 */
    public static synchronized String next(Context c, G g) {
        return step(c, g, 1);
    }

    /** 退一格：人弄错了的时候用。返回退回去的那个人；没有人时为 null。 */
    public static synchronized String back(Context c, G g) {
        return step(c, g, -1);
    }

    /** 从现在轮到的人往前或往后挪 by 格，并把 g 本身也改好；没有人时为 null，什么也不存。 */
    private static String step(Context c, G g, int by) {
        int n = g.memberArray().length;
        if (n == 0) return null;
        // Steps from the current person, days already passed included, and wraps both ways.
        int to = ((cur(g, n) + by) % n + n) % n;
        List<G> all = all(c);
        // since is reset too, so a timed turn counts its period afresh from today.
        for (G t : all) if (t.id == g.id) { t.idx = to; t.since = todayStart(); }
        save(c, all);
        g.idx = to;
        g.since = todayStart();
        return who(g);
    }

    /** 添一件事。members 按轮的先后，空名字丢掉，第一个人就是这回的；every<0 按 0（做完一次换人）。 */
    public static synchronized G add(Context c, String name, String[] members, int every) {
        G g = new G();
        g.id = newId();
        g.name = clean(name);
        StringBuilder sb = new StringBuilder();
        for (String m : members) {
            String s = clean(m);
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(MS);
            sb.append(s);
        }
        g.members = sb.toString();
        g.every = Math.max(0, every);
        g.since = todayStart();
        List<G> all = all(c);
        all.add(g);
        save(c, all);
        return g;
    }

    /** 停一阵 / 接着轮。只改 off：idx 和 since 不动，所以按天换人的事，停着的那些天照样算进换人里。 */
    public static synchronized void setOff(Context c, long id, boolean off) {
        List<G> all = all(c);
        for (G g : all) if (g.id == id) g.off = off;
        save(c, all);
    }

    public static synchronized void remove(Context c, long id) {
        List<G> all = all(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id == id) all.remove(i);
        save(c, all);
    }

    /** 怎么换人的说法：0（或更小）= 做完一次换，1 = 每天，7 = 每周，其余 = 每 N 天。 */
    public static String everyText(int every) {
        if (every <= 0) return "做完一次换人";
        if (every == 1) return "每天换人";
        if (every == 7) return "每周换人";
        return "每 " + every + " 天换人";
    }

    /** 每件在轮的事这回轮到谁；一件都没有时为 null。 */
    public static String phrase(Context c) {
        StringBuilder sb = new StringBuilder();
        for (G g : all(c)) {
            // Paused groups and groups with nobody in them are left out.
            if (g.off || who(g) == null) continue;
            if (sb.length() > 0) sb.append("；");
            sb.append(g.nameText()).append("这回轮到 ").append(who(g));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // ---- 内部 ----

    /** With every > 0 the turn moves on by itself once per period counted from since. */
    private static int cur(G g, int n) {
        // Whole periods only: with every = 7 the turn moves on day 7 after since, not before. A
        // since in the future counts as 0 days.
        int shift = g.every > 0 ? Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(g.since)) / g.every : 0;
        return ((g.idx + shift) % n + n) % n;
    }

    /** 今天 0 点（本地时间） */
    private static long todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** 本地日历上的第几天；两天相减就是隔了几个整天 */
    private static int dayNo(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // The zone offset keeps local midnights on whole day numbers.
        return (int) ((ms + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86_400_000L);
    }

    // 同毫秒多次创建时保证 id 唯一（单调递增，只在本进程内）
    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    // ============== 小工具 ==============
    // All three separators are taken out, since a name may end up inside the member list.
    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FS, " ").replace(RS, " ").replace(MS, " ").trim();
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}

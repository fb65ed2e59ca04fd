package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 轮到谁了：洗碗倒垃圾这些轮着来的事，记着这一回该谁。 */
public final class Turn {

    private static final String NAME = "nova_pet_turn";
    private static final String K_LIST = "list";
    /** Fields split by char 2, records by char 3, the member list inside a record by char 4. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final String MS = Character.toString((char) 4);

    public static final class G {
        public long id;
        public String name = "";
        /** 轮的人，用 MS 拼起来存。 */
        public String members = "";
        /** 几天换一个人；0 = 做完一次才换（由 next 推）。 */
        public int every;
        /** idx 是 since 那天轮到的人。 */
        public int idx;
        public long since;
        public boolean off;

        public String nameText() {
            return (name == null || name.isEmpty()) ? "没写是什么事" : name;
        }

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

    private static synchronized void save(Context c, List<G> list) {
        StringBuilder sb = new StringBuilder();
        for (G g : list) {
            if (sb.length() > 0) sb.append(RS);
            sb.append(g.id).append(FS).append(clean(g.name)).append(FS).append(g.members).append(FS)
              .append(g.every).append(FS).append(g.idx).append(FS).append(g.since).append(FS)
              .append(g.off ? 1 : 0);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    public static List<G> all(Context c) {
        List<G> out = new ArrayList<>();
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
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

    /** 退一格：人弄错了的时候用。 */
    public static synchronized String back(Context c, G g) {
        return step(c, g, -1);
    }

    private static String step(Context c, G g, int by) {
        int n = g.memberArray().length;
        if (n == 0) return null;
        int to = ((cur(g, n) + by) % n + n) % n;
        List<G> all = all(c);
        for (G t : all) if (t.id == g.id) { t.idx = to; t.since = todayStart(); }
        save(c, all);
        g.idx = to;
        g.since = todayStart();
        return who(g);
    }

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
            if (g.off || who(g) == null) continue;
            if (sb.length() > 0) sb.append("；");
            sb.append(g.nameText()).append("这回轮到 ").append(who(g));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // ---- 内部 ----

    /** With every > 0 the turn moves on by itself once per period counted from since. */
    private static int cur(G g, int n) {
        int shift = g.every > 0 ? Math.max(0, dayNo(System.currentTimeMillis()) - dayNo(g.since)) / g.every : 0;
        return ((g.idx + shift) % n + n) % n;
    }

    private static long todayStart() {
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
        // The zone offset keeps local midnights on whole day numbers.
        return (int) ((ms + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86_400_000L);
    }

    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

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

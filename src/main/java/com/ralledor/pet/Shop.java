/*
 * Keeps a shopping list in one SharedPreferences string, with rows split by character 1 and fields
 * by character 2. Every change loads the full list with all(), edits it and saves the whole list
 * back. Checking an item off keeps it on the list and bumps its purchase count and time, which
 * often() uses to rank items bought often. dueSay() gives at most one evening reminder a day,
 * tracked by a stored date key.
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
 * 采购单 —— 还没买的东西。
 *
 * 名字下一个，买到了勾一下。
 */
public final class Shop {

    private Shop() {}

    private static final String NAME = "nova_pet_shop";
    private static final String ROW_SEP = Character.toString((char) 1);
    private static final String FIELD_SEP = Character.toString((char) 2);

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String clean(String s) {
        // Trims the text, turns separators and newlines into spaces, then cuts it to 20
        // characters. save() runs this again on every name it writes.
        String t = s == null ? "" : s.trim();
        t = t.replace(ROW_SEP, " ").replace(FIELD_SEP, " ").replace("\n", " ");
        if (t.length() > 20) t = t.substring(0, 20);
        return t;
    }

    /**
     * One list item. done marks it checked off, and bought and lastBuy build up across checks.
     */
    public static final class G {
        public long id;
        public String name = "";
        /** 大概价格，分。 0=没写。 */
        public long cents = 0;
        public boolean done = false;
        /** 累计买了几次。0 = 还没买过。 */
        public int bought = 0;
        /** 上次买的时间戳。 */
        public long lastBuy = 0;

        public String nameText() {
            return name.isEmpty() ? "（没写名字）" : name;
        }
    }

    public static List<G> all(Context c) {
        List<G> out = new ArrayList<>();
        String s = sp(c).getString("list", "");
        if (s == null || s.isEmpty()) return out;
        for (String one : s.split(ROW_SEP)) {
            if (one.isEmpty()) continue;
            // Without a -1 limit, trailing empty fields are dropped. A row needs id, name and
            // cents, and any parse failure skips the whole row.
            String[] f = one.split(FIELD_SEP);
            if (f.length < 3) continue;
            try {
                G g = new G();
                g.id = Long.parseLong(f[0]);
                g.name = f[1];
                g.cents = Long.parseLong(f[2]);
                if (f.length > 3) g.done = "1".equals(f[3]);
                if (f.length > 4) g.bought = Integer.parseInt(f[4]);
                if (f.length > 5) g.lastBuy = Long.parseLong(f[5]);
                out.add(g);
            } catch (Exception ignore) {
            }
        }
        return out;
    }

    private static void save(Context c, List<G> l) {
        StringBuilder sb = new StringBuilder();
        for (G g : l) {
            if (sb.length() > 0) sb.append(ROW_SEP);
            sb.append(g.id).append(FIELD_SEP)
                    .append(clean(g.name)).append(FIELD_SEP)
                    .append(g.cents).append(FIELD_SEP)
                    .append(g.done ? "1" : "0").append(FIELD_SEP)
                    .append(g.bought).append(FIELD_SEP)
                    .append(g.lastBuy);
        }
        sp(c).edit().putString("list", sb.toString()).apply();
    }

    public static long add(Context c, String name, long cents) {
        List<G> l = all(c);
        G g = new G();
        // The id is the clock time in milliseconds, and it is returned to the caller.
        g.id = System.currentTimeMillis();
        g.name = clean(name);
        g.cents = cents;
        l.add(g);
        save(c, l);
        return g.id;
    }

    public static void update(Context c, G g) {
        List<G> l = all(c);
        // Replaces every row with a matching id. An unknown id saves the list unchanged.
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).id == g.id) l.set(i, g);
        }
        save(c, l);
    }

    public static void remove(Context c, long id) {
        List<G> l = all(c);
        for (int i = l.size() - 1; i >= 0; i--) {
            // Removes every row with this id and saves even when none matched.
            if (l.get(i).id == id) l.remove(i);
        }
        save(c, l);
    }

    public static G find(Context c, long id) {
        for (G g : all(c)) if (g.id == id) return g;
        return null;
    }

    public static List<G> todo(Context c) {
        List<G> out = new ArrayList<>();
        for (G g : all(c)) if (!g.done) out.add(g);
        return out;
    }

    public static List<G> doneList(Context c) {
        List<G> out = new ArrayList<>();
        for (G g : all(c)) if (g.done) out.add(g);
        return out;
    }

    /** 勾去 —— 买了。 */
    public static void check(Context c, G g) {
        // Changes the caller's object before saving, so the caller sees the new count and time as
        // well.
        g.done = true;
        g.bought++;
        g.lastBuy = System.currentTimeMillis();
        update(c, g);
        Bus.notify(c, "shop_done");
        Trace.add(c, "🛒", "买到了 " + g.nameText());
    }

    /** 反勾 —— 刚才点错了。 */
    public static void uncheck(Context c, G g) {
        g.done = false;
        // The count never drops below 0, and lastBuy keeps the time of the undone check.
        g.bought = Math.max(0, g.bought - 1);
        update(c, g);
    }

    /** 清空勾去的（别一直堆着）。 */
    public static int clearDone(Context c) {
        // Always rewrites storage and returns how many checked items were removed.
        List<G> l = all(c);
        int n = 0;
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).done) {
                l.remove(i);
                n++;
            }
        }
        save(c, l);
        return n;
    }

    /** 买过的，按次数多、最近买的排前，最多 14 样 —— 拿来建议常买的。 */
    public static List<G> often(Context c) {
        List<G> out = new ArrayList<>();
        for (G g : all(c)) if (g.bought > 0) out.add(g);
        Collections.sort(out, new Comparator<G>() {
            @Override
            public int compare(G a, G b) {
                // More purchases come first, then the more recent purchase, then the name.
                // Example: items bought 3, 3 and 1 times are ordered by lastBuy for the two 3s,
                // with the 1 last.
                if (a.bought != b.bought) return b.bought - a.bought;
                if (a.lastBuy != b.lastBuy) return a.lastBuy < b.lastBuy ? 1 : (a.lastBuy > b.lastBuy ? -1 : 0);
                return a.nameText().compareTo(b.nameText());
            }
        });
        // Keeps a copy of the top 14 only.
        if (out.size() > 14) out = new ArrayList<>(out.subList(0, 14));
        return out;
    }

    /** 大概一共要花多少 —— 价格之和。 0=都没写。 */
    public static long estimate(Context c, List<G> l) {
        long t = 0;
        // Items with no price add 0, so a total of 0 can also mean that no prices were given.
        for (G g : l) t += g.cents;
        return t;
    }

    /** 一句就够了。 */
    public static String phrase(Context c) {
        List<G> t = todo(c);
        if (t.isEmpty()) return null;
        long money = estimate(c, t);
        // The estimate is shown only when it is above zero.
        return "清单上还有 " + t.size() + " 样" + (money > 0 ? "，估摸 " + Ledger.fmt(money) : "");
    }

    /** 傍晚顺口提一句，一天一次。 */
    public static String dueSay(Context c) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Speaks only from 17:00 to 19:59 local time.
        if (hour < 17 || hour >= 20) return null;
        List<G> t = todo(c);
        if (t.isEmpty()) return null;
        int d = todayKey();
        if (sp(c).getInt("said", 0) == d) return null;
        // The day is recorded before the text is built, so a second call on the same day returns
        // null.
        sp(c).edit().putInt("said", d).apply();
        String p = phrase(c);
        if (p == null) return null;
        return p + "。路过顺手就能带回来。";
    }

    private static int todayKey() {
        Calendar cal = Calendar.getInstance();
        // Packs the date into one int as year*10000 + month*100 + day. Calendar months start at 0,
        // hence the +1.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }
}

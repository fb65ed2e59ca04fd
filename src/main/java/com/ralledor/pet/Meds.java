package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 按时吃药的轻记录：只记名字、剂量、一天几次、可选的提醒时刻和库存，
 * 每天记了几次存进 SP，到点时给一句提醒。
 */
public final class Meds {
    private Meds() {
    }

    private static final String NAME = "nova_pet_meds";

    // 记录和字段用控制字符分隔，药名、剂量里的普通标点不会撞上。
    private static final String RECORD_SEP = String.valueOf('\u0001');
    private static final String FIELD_SEP = String.valueOf('\u0002');

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 去掉分隔符、换行，逗号换成全角，最多留 20 个字。 */
    private static String clean(String s) {
        String t = s == null ? "" : s.trim();
        t = t.replace(RECORD_SEP, " ").replace(FIELD_SEP, " ").replace("\n", " ").replace(",", "，");
        if (t.length() > 20) {
            t = t.substring(0, 20);
        }
        return t;
    }

    /** 提醒时刻串：去掉分隔符，全角逗号换回半角，最多留 60 个字。 */
    private static String cleanAt(String s) {
        String t = s == null ? "" : s.trim().replace(RECORD_SEP, " ").replace(FIELD_SEP, " ").replace("，", ",");
        if (t.length() > 60) {
            t = t.substring(0, 60);
        }
        return t;
    }

    /** 一种药。times=每天几次，at=提醒时刻（逗号分隔 "8:00,12:00,20:00"，可为空）。 */
    public static final class M {
        public long id;
        public String name = "";
        public String dose = "";
        public int times = 1; // 每天几次
        public String at = ""; // 提醒时刻，逗号分隔 H:mm；空串=不限时刻
        public int stock = -1; // 还剩几顿，-1=没记库存
        public boolean off = false; // 停了，留着记录不删

        public String nameText() {
            return name.isEmpty() ? "（没起名字）" : name;
        }

        public int slotCount() {
            return slotsOf(this).size();
        }
    }

    public static List<M> all(Context c) {
        List<M> out = new ArrayList<>();
        String s = sp(c).getString("list", "");
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String one : s.split(RECORD_SEP)) {
            if (one.isEmpty()) {
                continue;
            }
            String[] f = one.split(FIELD_SEP);
            if (f.length < 4) {
                continue;
            }
            try {
                M m = new M();
                m.id = Long.parseLong(f[0]);
                m.name = f[1];
                m.dose = f[2];
                m.times = Integer.parseInt(f[3]);
                if (f.length > 4) {
                    m.at = f[4];
                }
                if (f.length > 5) {
                    m.stock = Integer.parseInt(f[5]);
                }
                if (f.length > 6) {
                    m.off = "1".equals(f[6]);
                }
                out.add(m);
            } catch (Exception e) { /* 一条烂了别拖垮整张单子 */ }
        }
        return out;
    }

    private static void save(Context c, List<M> l) {
        StringBuilder sb = new StringBuilder();
        for (M m : l) {
            if (sb.length() > 0) {
                sb.append(RECORD_SEP);
            }
            sb.append(m.id).append(FIELD_SEP).append(clean(m.name)).append(FIELD_SEP)
                    .append(clean(m.dose)).append(FIELD_SEP).append(m.times).append(FIELD_SEP)
                    .append(cleanAt(m.at)).append(FIELD_SEP).append(m.stock).append(FIELD_SEP)
                    .append(m.off ? "1" : "0");
        }
        sp(c).edit().putString("list", sb.toString()).apply();
    }

    public static long add(Context c, String name, String dose, int times, String at, int stock) {
        M m = new M();
        m.id = System.currentTimeMillis();
        m.name = clean(name);
        m.dose = clean(dose);
        m.times = Math.max(1, Math.min(12, times));
        m.at = cleanAt(at);
        m.stock = stock;
        List<M> l = all(c);
        l.add(m);
        save(c, l);
        Trace.add(c, "💊", "添了一种要按时吃的：" + m.nameText());
        return m.id;
    }

    public static void update(Context c, M m) {
        List<M> l = all(c);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).id == m.id) {
                l.set(i, m);
            }
        }
        save(c, l);
    }

    public static void remove(Context c, long id) {
        List<M> l = all(c);
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).id == id) {
                l.remove(i);
            }
        }
        save(c, l);
    }

    public static M find(Context c, long id) {
        for (M m : all(c)) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    public static int count(Context c) {
        int n = 0;
        for (M m : all(c)) {
            if (!m.off) {
                n++;
            }
        }
        return n;
    }

    // —— 每日已记次数：一个 SP key（c_yyyyMMdd）存当天的 id:次数 ——

    /** 清理旧记录时先往回退的天数 */
    private static final int TRIM_DAYS = 16;

    private static int todayKey() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /** 某天这种药记了几次 */
    public static int takenOn(Context c, long id, int dayKey) {
        String s = sp(c).getString("c_" + dayKey, "");
        if (s == null || s.isEmpty()) {
            return 0;
        }
        for (String one : s.split(",")) {
            int p = one.indexOf(':');
            if (p > 0) {
                try {
                    if (Long.parseLong(one.substring(0, p)) == id) {
                        return Integer.parseInt(one.substring(p + 1));
                    }
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /** 今天这种药记了几次 */
    public static int takenToday(Context c, long id) {
        return takenOn(c, id, todayKey());
    }

    private static void setTaken(Context c, long id, int dayKey, int n) {
        String key = "c_" + dayKey;
        String s = sp(c).getString(key, "");
        StringBuilder sb = new StringBuilder();
        boolean hit = false;
        if (s != null && !s.isEmpty()) {
            for (String one : s.split(",")) {
                int p = one.indexOf(':');
                if (p > 0) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    try {
                        if (Long.parseLong(one.substring(0, p)) == id) {
                            sb.append(id).append(':').append(n);
                            hit = true;
                        } else {
                            sb.append(one);
                        }
                    } catch (Exception e) {
                        sb.append(one);
                    }
                }
            }
        }
        if (!hit) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id).append(':').append(n);
        }
        sp(c).edit().putString(key, sb.toString()).apply();
        trim(c);
    }

    /** 库存已是 0、没扣到的那几次（按 日:id 记在内存里），撤回它们时不加回。 */
    private static final Map<String, Integer> UNCUT = new HashMap<>();

    /** 记吃了一次，有库存就顺手扣一顿。返回今天已记几次。 */
    public static int take(Context c, M m) {
        int d = todayKey();
        int n = takenOn(c, m.id, d) + 1;
        setTaken(c, m.id, d, n);
        if (m.stock > 0) {
            m.stock--;
            update(c, m);
        } else if (m.stock == 0) {
            UNCUT.merge(d + ":" + m.id, 1, Integer::sum);
        }
        Bus.notify(c, "meds_take");
        Trace.add(c, "💊", m.nameText() + " 记了一次");
        return n;
    }

    /** 撤回今天的一次记录，那次扣过库存就加回一顿。今天没记过就不动。 */
    public static void undo(Context c, M m) {
        int d = todayKey();
        int n = takenOn(c, m.id, d);
        if (n <= 0) {
            return;
        }
        setTaken(c, m.id, d, n - 1);
        Integer uncut = UNCUT.get(d + ":" + m.id);
        if (uncut != null && uncut > 0) {
            UNCUT.put(d + ":" + m.id, uncut - 1);
        } else if (m.stock >= 0) {
            m.stock++;
            update(c, m);
        }
    }

    /** 今天这种药还差几次 */
    public static int leftToday(Context c, M m) {
        return Math.max(0, m.times - takenToday(c, m.id));
    }

    /** 今天还没吃完的在用药 */
    public static List<M> pending(Context c) {
        List<M> out = new ArrayList<>();
        for (M m : all(c)) {
            if (m.off) {
                continue;
            }
            if (leftToday(c, m) > 0) {
                out.add(m);
            }
        }
        return out;
    }

    /** 记了库存、且只剩 0～3 顿的在用药 */
    public static List<M> lowStock(Context c) {
        List<M> out = new ArrayList<>();
        for (M m : all(c)) {
            if (m.off) {
                continue;
            }
            if (m.stock >= 0 && m.stock <= 3) {
                out.add(m);
            }
        }
        return out;
    }

    /** 按现在的库存还够几天（-1 = 没记库存） */
    public static int stockDays(M m) {
        if (m.stock < 0 || m.times <= 0) {
            return -1;
        }
        return m.stock / m.times;
    }

    /** 解析 at 串成 [h, mi] 列表（按时刻升序），格式不对的一段跳过。 */
    public static List<int[]> slotsOf(M m) {
        List<int[]> out = new ArrayList<>();
        if (m == null || m.at == null || m.at.isEmpty()) {
            return out;
        }
        for (String one : m.at.split(",")) {
            String t = one.trim();
            if (t.isEmpty()) {
                continue;
            }
            int p = t.indexOf(':');
            if (p <= 0) {
                continue;
            }
            try {
                int h = Integer.parseInt(t.substring(0, p).trim());
                int mi = Integer.parseInt(t.substring(p + 1).trim());
                if (h >= 0 && h <= 23 && mi >= 0 && mi <= 59) {
                    out.add(new int[]{h, mi});
                }
            } catch (Exception e) {
                // 一段烂了跳过
            }
        }
        Collections.sort(out, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return (a[0] * 60 + a[1]) - (b[0] * 60 + b[1]);
            }
        });
        return out;
    }

    /**
     * 现在是不是落在该吃的那一次的时刻。
     *
     * 第 taken 次（从 0 起）对应时刻序列里第 taken 个（超出取最后一个）；
     * 已到该时刻、且没超过 150 分钟才算到点。没设时刻就不卡。
     */
    private static boolean timeOk(M m, int taken) {
        List<int[]> slots = slotsOf(m);
        if (slots.isEmpty()) {
            return true;
        }
        int idx = Math.min(taken, slots.size() - 1);
        int want = slots.get(idx)[0] * 60 + slots.get(idx)[1];
        Calendar now = Calendar.getInstance();
        int cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return cur >= want && cur - want < 150;
    }

    /** 一句话状态；没有在用药时返回 null。 */
    public static String phrase(Context c) {
        List<M> all = all(c);
        List<M> live = new ArrayList<>();
        for (M m : all) {
            if (!m.off) {
                live.add(m);
            }
        }
        if (live.isEmpty()) {
            return null;
        }
        int waiting = 0;
        StringBuilder names = new StringBuilder();
        for (M m : live) {
            if (leftToday(c, m) > 0) {
                waiting++;
                if (names.length() > 0) {
                    names.append("、");
                }
                names.append(m.nameText());
            }
        }
        if (waiting == 0) {
            return live.size() + " 种都按数吃完了，今天齐了";
        }
        return names + " 今天还剩 " + howManyToday(c, live) + " 顿没记";
    }

    /** 今天还剩几顿要记 */
    private static String howManyToday(Context c, List<M> live) {
        int tot = 0;
        for (M m : live) {
            tot += leftToday(c, m);
        }
        return String.valueOf(tot);
    }

    /**
     * 到点提醒（只在 7 点到 22 点之间）。
     *  - 有药到点、这一次还没记 → 提醒它，并记下今天已提过；
     *  - 否则若有库存见底 → 提醒补药，每天一次。
     * 没什么可说时返回 null。
     */
    public static String dueSay(Context c) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 7 || hour >= 22) {
            return null;
        }
        int d = todayKey();
        if (sp(c).getInt("said", 0) != d) {
            for (M m : all(c)) {
                if (m.off) {
                    continue;
                }
                int taken = takenToday(c, m.id);
                if (m.times - taken > 0 && timeOk(m, taken)) {
                    sp(c).edit().putInt("said", d).apply();
                    String tail = m.dose.isEmpty() ? "" : "，" + m.dose;
                    return m.nameText() + tail + "——这一顿还没记上，吃了就点一下。";
                }
            }
        }
        if (sp(c).getInt("saidlow", 0) != d) {
            List<M> low = lowStock(c);
            if (!low.isEmpty()) {
                sp(c).edit().putInt("saidlow", d).apply();
                M m = low.get(0);
                int days = stockDays(m);
                return m.nameText() + " 只剩 " + m.stock + " 顿"
                        + (days > 0 ? "（大概还够 " + days + " 天）" : "")
                        + "，别忘了提前补上。";
            }
        }
        return null;
    }

    // —— 日历：每天记了几次 ——

    /** "yyyyMMdd" → 当天记了几次（只含记过的日子）。停用的药也照算。 */
    public static Map<String, Integer> dayMap(Context c) {
        Map<String, Integer> out = new HashMap<>();
        try {
            for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
                String k = e.getKey();
                if (k == null || !k.startsWith("c_")) {
                    continue;
                }
                Object v = e.getValue();
                if (!(v instanceof String)) {
                    continue;
                }
                int sum = 0;
                for (String one : ((String) v).split(",")) {
                    int p = one.indexOf(':');
                    if (p > 0 && p < one.length() - 1) {
                        try {
                            sum += Integer.parseInt(one.substring(p + 1));
                        } catch (Exception e2) {
                        }
                    }
                }
                if (sum > 0) {
                    out.put(k.substring(2), sum);
                }
            }
        } catch (Exception e) {
        }
        return out;
    }

    /** 删掉 TRIM_DAYS 天之前那 10 天的每日 key */
    private static void trim(Context c) {
        try {
            SharedPreferences p = sp(c);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -TRIM_DAYS);
            for (int i = 0; i < 10; i++) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
                String k = "c_" + String.format(Locale.CHINA, "%04d%02d%02d",
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                if (p.contains(k)) {
                    p.edit().remove(k).apply();
                }
            }
        } catch (Exception e) { /* 清理失败不影响记录 */ }
    }
}

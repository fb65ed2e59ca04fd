package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 小便签 · 随手记。
 *
 * 最小形态：一条一条短便签（文本 + 时间 + 可钉住），持久化到 SharedPreferences。
 * 超过 {@link #MAX} 条时从尾部删一个非钉住项。
 */
public final class Note {

    private Note() {}

    private static final String NAME = "nova_pet_note";
    private static final int MAX = 100;
    private static final String SEP1 = "\u0001";
    private static final String SEP2 = "\u0002";

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 便签实体。pin=置顶。时间为毫秒时间戳。 */
    public static final class N {
        public long id;
        public String text;
        public long time;
        public boolean pin;

        /** 时间格式化为 MM-dd HH:mm。 */
        public String timeText() {
            SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            return f.format(new Date(time));
        }
    }

    /** 按存储顺序读出全部便签。 */
    public static synchronized List<N> list(Context c) {
        List<N> out = new ArrayList<N>();
        String all = p(c).getString("list", "");
        if (all == null || all.isEmpty()) return out;
        for (String rec : all.split(SEP2)) {
            if (rec.isEmpty()) continue;
            String[] f = rec.split(SEP1, -1);
            if (f.length < 3) continue;
            N it = new N();
            try {
                it.id = Long.parseLong(f[0]);
                it.time = Long.parseLong(f[1]);
            } catch (Exception e) { continue; }
            it.text = f[2];
            if (f.length > 3) it.pin = "1".equals(f[3]);
            out.add(it);
        }
        return out;
    }

    private static void save(Context c, List<N> list) {
        StringBuilder sb = new StringBuilder();
        for (N it : list) {
            if (sb.length() > 0) sb.append(SEP2);
            sb.append(it.id).append(SEP1).append(it.time).append(SEP1)
              .append(it.text.replace(SEP1, " ").replace(SEP2, " ").replace("\n", " "))
              .append(SEP1).append(it.pin ? "1" : "0");
        }
        p(c).edit().putString("list", sb.toString()).apply();
    }

    /** 加一条，返回新便签；text 空则返回 null。 */
    public static synchronized N add(Context c, String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return null;
        if (t.length() > 200) t = t.substring(0, 200);
        List<N> all = list(c);
        N it = new N();
        it.id = System.currentTimeMillis();
        it.text = t;
        it.time = it.id;
        int pos = 0;
        while (pos < all.size() && all.get(pos).pin) pos++;
        all.add(pos, it);                                 // 新的在前（钉住项之后）
        while (all.size() > MAX) {
            // 从尾删一个非钉住的；全钉住就删最末
            int idx = -1;
            for (int i = all.size() - 1; i >= 0; i--) if (!all.get(i).pin) { idx = i; break; }
            if (idx < 0) idx = all.size() - 1;
            all.remove(idx);
        }
        save(c, all);
        return it;
    }

    public static synchronized void remove(Context c, long id) {
        List<N> all = list(c);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == id) { all.remove(i); break; }
        }
        save(c, all);
    }

    public static synchronized void togglePin(Context c, long id) {
        List<N> all = list(c);
        N hit = null;
        for (N it : all) if (it.id == id) { hit = it; break; }
        if (hit == null) return;
        hit.pin = !hit.pin;
        // 重新排序：钉住的在前，其余保持原顺序
        List<N> pinned = new ArrayList<N>();
        List<N> rest = new ArrayList<N>();
        for (N it : all) (it.pin ? pinned : rest).add(it);
        pinned.addAll(rest);
        save(c, pinned);
    }

    /** 一句话摘要：条数 + 第一条便签的开头。 */
    public static String summary(Context c) {
        List<N> all = list(c);
        if (all.isEmpty()) return "还没有便签";
        N top = null;
        for (N it : all) { top = it; break; }            // 取第一条
        String s = top.text.length() > 10 ? top.text.substring(0, 10) + "…" : top.text;
        return all.size() + " 条 · 最近：" + s;
    }
}

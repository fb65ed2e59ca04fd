package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景模式：一个名字底下一串动作 token，点一下按顺序全跑一遍。
 *
 * 只存在本机（SharedPreferences 文件 nova_pet_scene，键 list）。
 * 记录之间用 RS（char 3）隔开，一条记录里的字段用 FS（char 2）隔开，顺序是：
 *   id FS 名字 FS emoji FS 步骤
 * 步骤是一串动作 token（交给 Actions.runToken），彼此用 SS（char 4）隔开；一步都没有就是空串。
 * 头一回读（还没有 list 这个键）时先放进 BUILT_IN 那四个并存下；之后全删光也不会再补回来。
 * 别处用 "__scene_" + id 这个 token 来跑某个情景（见 Actions.run、Omni、PickerActivity）。
 */
public final class Scene {

    private static final String NAME = "nova_pet_scene";
    private static final String K_LIST = "list";
    /** Fields char 2, records char 3, steps char 4; clean() strips all three. */
    private static final String FS = Character.toString((char) 2);
    private static final String RS = Character.toString((char) 3);
    private static final String SS = Character.toString((char) 4);

    /** 第一次用时就在的几个：{id, emoji, 名字, 步骤…}。 */
    private static final String[][] BUILT_IN = {
            {"b1", "😴", "睡觉", "__night", "__alarmnext"},
            {"b2", "🎯", "专心", "__focus"},
            {"b3", "🚪", "出门", "__weather", "__packsay"},
            {"b4", "🏠", "到家", "__today"},
    };

    private Scene() {}

    public static final class S {
        public String id = "";   // 自带的是 "b1"…"b4"（Talk 按 id 叫 b3/b4）；新建的是创建毫秒数
        public String name = "";   // 显示的名字
        public String emoji = "🎬";   // 图标；新建时没给就用 🎬
        public List<String> steps = new ArrayList<>();   // 动作 token，按这个顺序跑；一步都没有就是空表

        /** 步骤连成一句，如「看天气、这一趟带齐了没有」。 */
        public String stepText(Context c) {
            if (steps.isEmpty()) return "还没有步骤";
            StringBuilder sb = new StringBuilder();
            for (String t : steps) sb.append(sb.length() > 0 ? "、" : "").append(Actions.tokenLabel(c, t));
            return sb.toString();
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 全部情景，按存的顺序（新建的在末尾）；一个都没有就是空表，不会是 null。 */
    public static List<S> list(Context c) {
        List<S> out = new ArrayList<>();
        // Seeds the built-ins only while the key has never been written; a saved empty list
        // stays empty.
        if (!sp(c).contains(K_LIST)) {
            for (String[] b : BUILT_IN) {
                S s = new S();
                // BUILT_IN rows are {id, emoji, name, steps…}; a stored record puts the name
                // before the emoji.
                s.id = b[0]; s.emoji = b[1]; s.name = b[2];
                for (int i = 3; i < b.length; i++) s.steps.add(b[i]);
                out.add(s);
            }
            save(c, out);
            return out;
        }
        String raw = sp(c).getString(K_LIST, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(RS)) {
            // The -1 limit keeps an empty steps field, so a scene with no steps still splits
            // into 4 parts.
            String[] f = part.split(FS, -1);
            if (f.length < 4 || f[0].isEmpty()) continue;
            S s = new S();
            s.id = f[0]; s.name = f[1]; s.emoji = f[2];
            if (!f[3].isEmpty()) for (String t : f[3].split(SS)) s.steps.add(t);
            out.add(s);
        }
        return out;
    }

    /** 按 id 找；找不到是 null。 */
    public static S byId(Context c, String id) {
        for (S s : list(c)) if (s.id.equals(id)) return s;
        return null;
    }

    // How many run() calls are nested right now: a step may be another scene's "__scene_" token.
    private static int depth = 0;

    /** 按顺序跑一遍这个情景；找不到返回 false。 */
    public static boolean run(Context c, String id) {
        S s = byId(c, id);
        if (s == null) return false;
        // A scene may hold another scene's token; the depth cap stops a loop between them.
        // Up to four nested levels run; a fifth is skipped but still reports true.
        if (depth > 3) return true;
        depth++;
        try {
            for (String t : s.steps) {
                // A failing step is skipped; the steps after it still run.
                try { Actions.runToken(c, t); } catch (Exception ignored) {}
            }
        } finally {
            depth--;
        }
        // Counted and traced even when every step failed.
        try { Bus.good(c, "scene_run", 1); } catch (Exception ignored) {}
        try { Trace.add(c, s.emoji, "切到了情景「" + s.name + "」"); } catch (Exception ignored) {}
        return true;
    }

    // ---- 写 ----

    /** 新建一个没有步骤的情景，放在最后并返回它；emoji 为空就用 🎬。 */
    public static synchronized S add(Context c, String name, String emoji) {
        List<S> all = list(c);
        S s = new S();
        s.id = String.valueOf(newId());
        s.name = clean(name);
        s.emoji = emoji == null || emoji.isEmpty() ? "🎬" : clean(emoji);
        all.add(s);
        save(c, all);
        return s;
    }

    /** 往情景末尾加一步；token 是空白、或找不到这个 id，就什么都不做。 */
    public static synchronized void addStep(Context c, String id, String token) {
        if (token == null || token.trim().isEmpty()) return;
        List<S> all = list(c);
        for (S s : all) if (s.id.equals(id)) {
            s.steps.add(clean(token));
            save(c, all);
            return;
        }
    }

    /** 删掉第 idx 步（从 0 数）；越界或找不到 id 就什么都不做。 */
    public static synchronized void removeStep(Context c, String id, int idx) {
        List<S> all = list(c);
        for (S s : all) if (s.id.equals(id) && idx >= 0 && idx < s.steps.size()) {
            s.steps.remove(idx);
            save(c, all);
            return;
        }
    }

    /** 删掉这个 id 的情景；自带的也删得掉，删了不会再补回来。 */
    public static synchronized void remove(Context c, String id) {
        List<S> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        save(c, all);
    }

    private static void save(Context c, List<S> all) {
        StringBuilder sb = new StringBuilder();
        for (S s : all) {
            if (sb.length() > 0) sb.append(RS);
            // Name, emoji and every token go through clean(), so no separator can land inside
            // a field.
            StringBuilder st = new StringBuilder();
            for (String t : s.steps) st.append(st.length() > 0 ? SS : "").append(clean(t));
            sb.append(s.id).append(FS).append(clean(s.name)).append(FS).append(clean(s.emoji)).append(FS).append(st);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
    }

    // Ids are creation millis, bumped by one when two scenes are made in the same millisecond.
    private static long lastId = 0;
    private static synchronized long newId() {
        long t = System.currentTimeMillis();
        if (t <= lastId) t = lastId + 1;
        lastId = t;
        return t;
    }

    /** 去掉三种分隔符和头尾空白；null 当空串。 */
    private static String clean(String s) {
        if (s == null) return "";
        return s.replace(FS, " ").replace(RS, " ").replace(SS, " ").trim();
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** 情景模式：一个名字底下一串动作 token，点一下按顺序全跑一遍。 */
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
        public String id = "";
        public String name = "";
        public String emoji = "🎬";
        public List<String> steps = new ArrayList<>();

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

    public static List<S> list(Context c) {
        List<S> out = new ArrayList<>();
        if (!sp(c).contains(K_LIST)) {
            for (String[] b : BUILT_IN) {
                S s = new S();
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
            String[] f = part.split(FS, -1);
            if (f.length < 4 || f[0].isEmpty()) continue;
            S s = new S();
            s.id = f[0]; s.name = f[1]; s.emoji = f[2];
            if (!f[3].isEmpty()) for (String t : f[3].split(SS)) s.steps.add(t);
            out.add(s);
        }
        return out;
    }

    public static S byId(Context c, String id) {
        for (S s : list(c)) if (s.id.equals(id)) return s;
        return null;
    }

    private static int depth = 0;

    /** 按顺序跑一遍这个情景；找不到返回 false。 */
    public static boolean run(Context c, String id) {
        S s = byId(c, id);
        if (s == null) return false;
        // A scene may hold another scene's token; the depth cap stops a loop between them.
        if (depth > 3) return true;
        depth++;
        try {
            for (String t : s.steps) {
                try { Actions.runToken(c, t); } catch (Exception ignored) {}
            }
        } finally {
            depth--;
        }
        try { Bus.good(c, "scene_run", 1); } catch (Exception ignored) {}
        try { Trace.add(c, s.emoji, "切到了情景「" + s.name + "」"); } catch (Exception ignored) {}
        return true;
    }

    // ---- 写 ----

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

    public static synchronized void addStep(Context c, String id, String token) {
        if (token == null || token.trim().isEmpty()) return;
        List<S> all = list(c);
        for (S s : all) if (s.id.equals(id)) {
            s.steps.add(clean(token));
            save(c, all);
            return;
        }
    }

    public static synchronized void removeStep(Context c, String id, int idx) {
        List<S> all = list(c);
        for (S s : all) if (s.id.equals(id) && idx >= 0 && idx < s.steps.size()) {
            s.steps.remove(idx);
            save(c, all);
            return;
        }
    }

    public static synchronized void remove(Context c, String id) {
        List<S> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        save(c, all);
    }

    private static void save(Context c, List<S> all) {
        StringBuilder sb = new StringBuilder();
        for (S s : all) {
            if (sb.length() > 0) sb.append(RS);
            StringBuilder st = new StringBuilder();
            for (String t : s.steps) st.append(st.length() > 0 ? SS : "").append(clean(t));
            sb.append(s.id).append(FS).append(clean(s.name)).append(FS).append(clean(s.emoji)).append(FS).append(st);
        }
        sp(c).edit().putString(K_LIST, sb.toString()).apply();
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
        return s.replace(FS, " ").replace(RS, " ").replace(SS, " ").trim();
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 备份：把噜噜存下的一切（所有 nova_pet 开头的 shared_prefs 文件）打成一个 JSON 文本文件，记事本也能打开。
 * 格式 {"lulu":1, "at":…, "files":{文件名:{键:{"type":…, "value":…}}}}；老版本的 .json 只有 {文件名:{键:值}}，也认。
 * "lulu" 是格式版本（现在是 1，读的时候不看）；
 * "at" 是打包时刻（yyyy-MM-dd HH:mm，本地时间，只给人看）。
 * type 是 string / int / long / float / boolean / set 之一；float 存成 JSON 数字，set 存成字符串数组。
 * 文件放到哪由调用方定（LuluStore、AutoBackup、BackupActivity），这里只管打包和解包。
 */
public final class Backup {
    private Backup() {}

    private static final String PREFIX = "nova_pet";   // 只认这个开头的 prefs 文件（nova_pet 本身也算）

    /** 新备份的文件名，如「Lulu备份-2024-05-01-0930.lu」（本地时间，到分钟）。 */
    public static String fileName() {
        return "Lulu备份-" + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.CHINA).format(new Date()) + ".lu";
    }

    /** 给人看的一句：备份里装着什么（BackupActivity 显示）。 */
    public static String whatInside() {
        return "噜噜的成长和它记住的一切——待办、账本、心情、日记、闹钟这些你记下的东西，还有全部设置";
    }

    /** 这台手机上所有 nova_pet* 的文件名（不带 .xml）。 */
    private static Set<String> names(Context c) {
        Set<String> out = new HashSet<>();
        // One NAME.xml per preferences file; an unreadable folder gives an empty set.
        String[] fs = new File(c.getApplicationInfo().dataDir, "shared_prefs").list();
        if (fs != null) for (String f : fs) {
            if (f.startsWith(PREFIX) && f.endsWith(".xml")) out.add(f.substring(0, f.length() - 4));
        }
        return out;
    }

    /** 打一份；失败返回 null。后台线程里调。 */
    public static byte[] exportBytes(Context c) {
        try {
            JSONObject files = new JSONObject();
            for (String n : names(c)) {
                JSONObject keys = new JSONObject();
                for (Map.Entry<String, ?> e : c.getSharedPreferences(n, Context.MODE_PRIVATE).getAll().entrySet()) {
                    Object v = e.getValue();
                    // Each value is tagged with one of the six types SharedPreferences holds; any
                    // other is skipped.
                    String type = v instanceof String ? "string" : v instanceof Integer ? "int"
                            : v instanceof Long ? "long" : v instanceof Float ? "float"
                            : v instanceof Boolean ? "boolean" : v instanceof Set ? "set" : null;
                    if (type == null) continue;
                    JSONObject one = new JSONObject().put("type", type);
                    // A Set becomes a JSON array of strings; a float is written as a double and
                    // decode() turns it back into a float.
                    one.put("value", v instanceof Set ? new JSONArray((Set<?>) v)
                            : v instanceof Float ? (double) (Float) v : v);
                    keys.put(e.getKey(), one);
                }
                files.put(n, keys);
            }
            JSONObject root = new JSONObject();
            root.put("lulu", 1);
            root.put("at", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
            root.put("files", files);
            // A one-space indent keeps the file readable in a plain text editor.
            return root.toString(1).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** 用一份备份整个换掉现在的数据；不是噜噜的备份就什么都不动，返回 false。后台线程里调。 */
    public static boolean importBytes(Context c, byte[] data) {
        Map<String, Map<String, Object>> got = new HashMap<>();
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8).trim());
            JSONObject files = root.optJSONObject("files");
            // An old backup has no "files" object: its root maps file names to their keys directly.
            if (files == null) files = root;
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String n = it.next();
                JSONObject keys = files.optJSONObject(n);
                // Only PREFIX files are taken, so a backup can't write any other preferences file.
                if (!n.startsWith(PREFIX) || keys == null) continue;
                Map<String, ?> cur = c.getSharedPreferences(n, Context.MODE_PRIVATE).getAll();
                Map<String, Object> m = new HashMap<>();
                for (Iterator<String> ki = keys.keys(); ki.hasNext(); ) {
                    String k = ki.next();
                    // A value that cannot be read back is left out; the rest of the file still counts.
                    try {
                        Object v = decode(keys.get(k), cur.get(k));
                        if (v != null) m.put(k, v);
                    } catch (Exception ignored) {}
                }
                got.put(n, m);
            }
        } catch (Exception e) {
            return false;
        }
        // No nova_pet file in it: return before anything on the phone is cleared.
        if (got.isEmpty()) return false;
        boolean ok = true;
        // Every nova_pet file on the phone is cleared too, even one the backup lacks, so
        // afterwards the phone holds exactly what the backup holds.
        Set<String> all = names(c);
        all.addAll(got.keySet());
        for (String n : all) {
            SharedPreferences.Editor e = c.getSharedPreferences(n, Context.MODE_PRIVATE).edit().clear();
            Map<String, Object> m = got.get(n);
            if (m != null) for (Map.Entry<String, Object> kv : m.entrySet()) put(e, kv.getKey(), kv.getValue());
            // commit(), not apply(): the result says whether every file was really written.
            ok &= e.commit();
        }
        return ok;
    }

    /** 一个值：新格式带 type；老格式只有值，照现在同名键的类型放回去，不然按 JSON 的类型。 */
    private static Object decode(Object raw, Object now) throws Exception {
        String type = null;
        Object v = raw;
        if (raw instanceof JSONObject && ((JSONObject) raw).has("type")) {
            type = ((JSONObject) raw).getString("type");
            v = ((JSONObject) raw).get("value");
        } else if (now != null) {
            type = now instanceof String ? "string" : now instanceof Integer ? "int" : now instanceof Long ? "long"
                    : now instanceof Float ? "float" : now instanceof Boolean ? "boolean" : "set";
        }
        // A JSON null drops the key.
        if (v == JSONObject.NULL) return null;
        // Old format with no such key on the phone now: whole numbers, booleans and strings keep
        // their JSON type, other numbers become floats, arrays become string sets.
        if (type == null) {
            if (v instanceof Integer || v instanceof Long || v instanceof Boolean || v instanceof String) return v;
            if (v instanceof Number) return ((Number) v).floatValue();
            type = v instanceof JSONArray ? "set" : "string";
        }
        switch (type) {
            case "int": return ((Number) v).intValue();
            case "long": return ((Number) v).longValue();
            case "float": return ((Number) v).floatValue();
            case "boolean": return (Boolean) v;
            case "set": {
                Set<String> s = new HashSet<>();
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
                return s;
            }
            default: return String.valueOf(v);
        }
    }

    /** 按值的 Java 类型放回编辑器；认不出的当字符串放。 */
    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor e, String k, Object v) {
        if (v instanceof Integer) e.putInt(k, (Integer) v);
        else if (v instanceof Long) e.putLong(k, (Long) v);
        else if (v instanceof Float) e.putFloat(k, (Float) v);
        else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
        else if (v instanceof Set) e.putStringSet(k, (Set<String>) v);
        else e.putString(k, String.valueOf(v));
    }
}

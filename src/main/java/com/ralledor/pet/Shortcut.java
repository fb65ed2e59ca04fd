package com.ralledor.pet;

import org.json.JSONObject;

/**
 * 一个快捷动作：id、类型（Actions.TYPES 之一）、显示名、应用包名；整张表以 JSON 存在 Actions 里。
 *
 * 整张表是一个 JSON 数组，存在 SharedPreferences 文件 nova_pet 的 actions 键下（Actions.load / save），
 * 每项 {"id", "type", "label", "pkg"}，四个都是字符串。类型不在 Actions.TYPES 里的，读的时候丢掉。
 */
public final class Shortcut {
    // id: 默认四个是 "a1"…"a4"，自己加的是 "s_" 或 "app_" 加毫秒数；type: Actions.TYPES 之一；
    // label: 自己起的名，空串 = 显示类型名（见 Actions.displayLabel）；
    // pkg: 只有 app 类型用，空串 = 还没选应用。
    public String id, type, label, pkg;   // 构造时 null 一律换成空串

    public Shortcut(String id, String type, String label, String pkg) {
        this.id = id == null ? "" : id;
        this.type = type == null ? "" : type;
        this.label = label == null ? "" : label;
        this.pkg = pkg == null ? "" : pkg;
    }

    /** 读一条；null、没有 id 或没有类型的都返回 null，由调用方丢掉。 */
    public static Shortcut fromJson(JSONObject o) {
        if (o == null) return null;
        String id = o.optString("id", "");
        String type = o.optString("type", "");
        if (id.isEmpty() || type.isEmpty()) return null;
        return new Shortcut(id, type, o.optString("label", ""), o.optString("pkg", ""));
    }

    /** 存表用的一项；四个键都写，null 写成空串。 */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id == null ? "" : id);
            o.put("type", type == null ? "" : type);
            o.put("label", label == null ? "" : label);
            o.put("pkg", pkg == null ? "" : pkg);
        } catch (Exception ignored) {}
        return o;
    }
}

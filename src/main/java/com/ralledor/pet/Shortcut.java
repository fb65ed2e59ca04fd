package com.ralledor.pet;

import org.json.JSONObject;

/** 一个快捷动作：id、类型（Actions.TYPES 之一）、显示名、应用包名；整张表以 JSON 存在 Actions 里。 */
public final class Shortcut {
    public String id, type, label, pkg;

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

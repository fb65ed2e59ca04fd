/*
 * Maps ambient kind strings to display names and emoji, and decides which kind to show. The
 * decision reads prefs: mode 2 means off, mode 1 uses the manual choice, and any other mode uses a
 * cached weather code if it was fetched within six hours. Failing that, the kind comes from the
 * hour of day. Null or unknown kinds, including "off", get the off label and icon.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.Calendar;

/**
 * 桌面环境氛围：种类枚举、显示名与 emoji，以及按设置、天气缓存和时段判定当前应呈现的种类。
 */
public final class Ambient {

    /**
     * Only static members; never instantiated.
     */
    private Ambient() {}

    /** 全部氛围种类。 */
    public static final String[] KINDS = {"sun", "cloud", "rain", "storm", "snow", "fog", "dawn", "dusk", "night",
            "firefly", "petal"};

    /** 种类 → 显示名。 */
    public static String nameOf(String kind) {
        // "off" and any unlisted value fall to the default branch with the same label as null.
        if (kind == null) return "关";
        switch (kind) {
            case "sun":     return "晴天 · 阳光";
            case "cloud":   return "多云 · 云影";
            case "rain":    return "下雨";
            case "storm":   return "雷雨";
            case "snow":    return "下雪";
            case "fog":     return "起雾";
            case "dawn":    return "清晨";
            case "dusk":    return "黄昏";
            case "night":   return "夜晚 · 萤火";
            case "firefly": return "夏夜萤火";
            case "petal":   return "花瓣飘落";
            default:        return "关";
        }
    }

    /** 种类 → emoji。未知/关 → 🚫。 */
    public static String emojiOf(String kind) {
        if (kind == null) return "\ud83d\udeab";
        switch (kind) {
            case "sun":     return "\u2600\ufe0f";   // ☀️
            case "cloud":   return "\u2601\ufe0f";   // ☁️
            case "rain":    return "\ud83c\udf27";   // 🌧
            case "storm":   return "\u26c8";         // ⛈
            case "snow":    return "\u2744\ufe0f";   // ❄️
            case "fog":     return "\ud83c\udf2b";   // 🌫
            case "dawn":    return "\ud83c\udf05";   // 🌅
            case "dusk":    return "\ud83c\udf07";   // 🌇
            case "night":   return "\ud83c\udf19";   // 🌙
            case "firefly": return "\u2728";         // ✨ 夏夜萤火
            case "petal":   return "\ud83c\udf38";   // 🌸 花瓣飘落
            default:        return "\ud83d\udeab";
        }
    }

    /**
     * 当前应呈现的氛围种类；"off" 表示不装饰。
     * 优先级：模式关 → 手动指定 → 6 小时内的天气缓存 → 按时段推断。
     */
    public static String kind(Context ctx) {
        Prefs p = new Prefs(ctx);
        int mode = p.ambMode();
        // Mode values: 2 is off, 1 is manual, and every other value means weather mode.
        if (mode == 2) return "off";                            // 关 → 不装饰
        if (mode == 1) {                                         // 手动固定某一种
            String k = p.ambManual();
            // An empty manual choice yields off rather than falling back to weather.
            return (k != null && !k.isEmpty()) ? k : "off";
        }
        // 天气模式：仅拿到过且在新鲜窗口内才用天气推断。
        long age = System.currentTimeMillis() - p.weatherAt();
        // 21600000 ms is 6 hours, and weatherAt 0 means never fetched. Example: a fetch 7 hours
        // ago gives age 25200000, which is outside the window, so the hour decides.
        if (p.weatherAt() > 0 && age < 21600000L) {
            String w = fromCode(p.weatherCode());
            if (w != null) return w;
        }
        // 没有可用天气 → 按时段：21 点到 5 点为夜晚，5–8 点清晨，17 点后黄昏，其余晴天。
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 21 || h < 5) return "night";
        if (h < 8)  return "dawn";
        if (h >= 17) return "dusk";
        return "sun";
    }

    /**
     * WMO 天气码 → 氛围种类：
     * <pre>3=cloud 45/48=fog 51-67/80-82=rain 71-77/85/86=snow 95+=storm 其余=null</pre>
     */
    private static String fromCode(int code) {
        // A negative code means no usable weather value.
        if (code < 0) return null;            // 取不动 → 交给时段兜底
        if (code >= 95) return "storm";       // 雷暴
        // Example: code 81 gives rain; code 2 matches nothing and returns null, so kind() falls
        // back to the hour.
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return "rain";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "snow";
        if (code == 45 || code == 48) return "fog";
        if (code == 3) return "cloud";        // 阴
        return null;                          // 晴(0-2)等晴好 → 交时段兜底
    }

}

package com.ralledor.pet;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 统一的"主题色板"——浅色 / 深色 两套配色，由设置里的外观模式决定。
 * 各个窗口构建视图时不写死颜色，而是调这里取当前主题的颜色。
 * 调 apply(ctx) 重新读取当前主题。
 *
 * 工具方法 c(raw)：浅色模式下原样返回；深色模式下把颜色映射成深色背景上可读的调子，
 * 这样现有的硬编码颜色也能跟着主题变。
 */
public final class Pal {
    private Pal() {
    }

    public static final int AUTO = 0;
    public static final int LIGHT = 1;
    public static final int DARK = 2;

    /**
     * Shared by every caller and changed only by apply/applyForced. Colors are read when a view is
     * built, so views built earlier keep the old palette.
     */
    private static boolean IS_DARK = false;

    /**
     * 读取当前外观模式并更新 IS_DARK。ctx 用任意 Context 即可（只读 prefs 和 uiMode）。
     */
    public static void apply(Context ctx) {
        if (ctx == null) return;
        int mode;
        try {
            mode = new Prefs(ctx).themeMode();
        } catch (Exception e) {
            return;
        }
        if (mode == LIGHT) {
            IS_DARK = false;
        } else if (mode == DARK) {
            IS_DARK = true;
        } else {
            // AUTO, and any value other than LIGHT or DARK, follows the system night flag. If that
            // cannot be read, the light palette is used.
            try {
                int nm = ctx.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                IS_DARK = (nm == Configuration.UI_MODE_NIGHT_YES);
            } catch (Exception e) {
                IS_DARK = false;
            }
        }
    }

    /**
     * 强制按用户选的 浅色 / 深色 应用（选"跟随"时仍按系统）。
     */
    public static void applyForced(Context ctx) {
        if (ctx == null) return;
        try {
            int mode = new Prefs(ctx).themeMode();
            if (mode == DARK) IS_DARK = true;
            else if (mode == LIGHT) IS_DARK = false;
            else apply(ctx);
        } catch (Exception ignore) {
        }
    }

    public static boolean dark() {
        return IS_DARK;
    }

    // ---- 常用颜色 ----
    public static int bg() {
        return IS_DARK ? 0xFF0F131A : 0xFFF6F8FB;
    }  // 页面底色
    public static int soft() {
        return IS_DARK ? 0xFF1A2029 : 0xFFEDF2F8;
    } // 灰底块/输入框底
    public static int card() {
        return IS_DARK ? 0xFF1E242E : 0xFFFFFFFF;
    } // 卡片底
    public static int line() {
        return IS_DARK ? 0xFF2C3440 : 0xFFE7EDF6;
    } // 分割线/描边
    public static int track() {
        return IS_DARK ? 0xFF2C3440 : 0xFFEDF1F6;
    } // 开关轨道
    public static int text() {
        return IS_DARK ? 0xFFE9EEF6 : 0xFF3B4A5A;
    }  // 主文字
    public static int sub() {
        return IS_DARK ? 0xFF9AA9BC : 0xFF93A2B5;
    }  // 副文字
    public static int weak() {
        return IS_DARK ? 0xFF8A99AB : 0xFFA9B7C8;
    }  // 弱文字
    public static int arrow() {
        return IS_DARK ? 0xFF5A6878 : 0xFFC3CEDC;
    }  // 箭头
    public static int accent() {
        return IS_DARK ? 0xFFFFB95C : 0xFFFFA940;
    } // 暖橙强调
    public static int input() {
        return IS_DARK ? 0xFF222932 : 0xFFFFFFFF;
    } // 输入框底

    /**
     * 功能项图标底块：取颜色的 RGB 配固定透明度（浅色 0x26，深色 0x4D）；
     * 深色下先把颜色映射成浅色调。
     */
    public static int iconBg(int raw) {
        int c = IS_DARK ? c(raw) : raw;
        // Example: raw 0xFF4A90E2 in light mode gives 0x264A90E2, about 15% opacity. Dark mode
        // uses 0x4D, about 30%.
        return (c & 0x00FFFFFF) | (IS_DARK ? 0x4D000000 : 0x26000000);
    }

    /**
     * 放在浅底上的颜色：浅色模式下过亮（亮度 > 0.5）的颜色压到亮度 0.42 以保证可读，
     * 结果不透明；深色模式下交给 c()。
     */
    public static int onLight(int raw) {
        if (IS_DARK) return c(raw);
        int r = (raw >> 16) & 0xFF, g = (raw >> 8) & 0xFF, b = raw & 0xFF;
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        // (max+min)/510 is the HSL lightness. White gives 1.0 and is pulled down to 0.42. Colors
        // that stay unchanged keep their original alpha.
        if ((mx + mn) / 510f <= 0.5f) return raw;
        float[] h = rgbToHsl(r, g, b);
        return hslToRgb(h[0], h[1], 0.42f) | 0xFF000000;
    }

    /**
     * 深色模式下等同 c()，浅色模式下原样返回。
     */
    public static int onDark(int raw) {
        if (!IS_DARK) return raw;
        return c(raw);
    }

    /**
     * 深色模式下的颜色映射，结果不透明：
     * - 灰阶按亮度对到固定层级：很亮 → soft，较亮 → line，中灰 → sub，深灰 → text，近黑 → 主文字色
     * - 低饱和的深色 → 饱和度最多 0.4、亮度 0.62
     * - 其余彩色 → 饱和度略降、亮度 0.64
     */
    public static int c(int raw) {
        if (!IS_DARK) return raw;
        int a = raw >>> 24;
        // 完全透明（alpha=0）原样返回，否则会被映射成不透明的颜色。
        if (a == 0) return raw;
        return map(raw);
    }

    /**
     * 保留原 alpha 的版本。
     */
    public static int cA(int raw) {
        if (!IS_DARK) return raw;
        int a = raw >>> 24;
        if (a == 0) return raw;
        // 先剥离 alpha 再映射，避免 map 强制 0xFF 抹掉原 alpha
        return map(0xFF000000 | (raw & 0x00FFFFFF)) & 0x00FFFFFF | (a << 24);
    }

    private static int map(int raw) {
        int r = (raw >> 16) & 0xFF, g = (raw >> 8) & 0xFF, b = raw & 0xFF;
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        float light = (mx + mn) / 510f;
        // This is chroma, not HSL saturation. Below 0.09, which is a channel spread under about
        // 23, the color counts as gray.
        float sat = (mx - mn) / 255f;
        // 灰阶：无饱和，按亮度对到深色的固定层级
        if (sat < 0.09f) {
            if (light >= 0.88f) return soft();
            if (light >= 0.5f) return line();
            if (light >= 0.28f) return sub();
            if (light >= 0.1f) return text();
            // Same value as text() in dark mode, so the two darkest gray tiers look alike.
            return 0xFFE9EEF6;
        }
        // 有饱和度：HSL 式——提亮（约 0.64），略降饱和不至刺眼；低饱和的深色
        // 压饱和到 0.4 以内、亮度 0.62。
        float[] h = rgbToHsl(r, g, b);
        if (sat < 0.2f && light < 0.3f) {
            return hslToRgb(h[0], Math.min(h[1], 0.4f), 0.62f) | 0xFF000000;
        }
        float newL = 0.64f;
        float newS = Math.min(h[1] * 0.94f, 0.85f);
        return hslToRgb(h[0], newS, newL) | 0xFF000000;
    }

    // ---- HSL 工具 ----
    private static float[] rgbToHsl(int ri, int gi, int bi) {
        float r = ri / 255f, g = gi / 255f, b = bi / 255f;
        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        float h = 0, s, l = (mx + mn) / 2f;
        if (mx == mn) {
            h = 0;
            s = 0;
        } else {
            float d = mx - mn;
            // The mx == mn branch above keeps d non-zero, so these divisions are defined.
            s = l > 0.5f ? d / (2f - mx - mn) : d / (mx + mn);
            // Adding 6 when g < b wraps a negative red-sector hue, so h stays in [0, 1).
            if (mx == r) h = ((g - b) / d + (g < b ? 6 : 0)) / 6f;
            else if (mx == g) h = ((b - r) / d + 2) / 6f;
            else h = ((r - g) / d + 4) / 6f;
        }
        return new float[]{h, s, l};
    }

    private static int hslToRgb(float h, float s, float l) {
        float r, g, b;
        if (s <= 0) {
            r = g = b = l;
        } else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hue(p, q, h + 1f / 3f);
            g = hue(p, q, h);
            b = hue(p, q, h - 1f / 3f);
        }
        // Float rounding can land slightly outside 0..255, so each channel is clamped.
        int ri = Math.round(r * 255), gi = Math.round(g * 255), bi = Math.round(b * 255);
        ri = ri < 0 ? 0 : ri > 255 ? 255 : ri;
        gi = gi < 0 ? 0 : gi > 255 ? 255 : gi;
        bi = bi < 0 ? 0 : bi > 255 ? 255 : bi;
        // There is no alpha byte here. Callers OR in 0xFF000000.
        return (ri << 16) | (gi << 8) | bi;
    }

    private static float hue(float p, float q, float t) {
        // h ± 1/3 ranges over [-1/3, 4/3], so t is wrapped back into [0, 1].
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f / 6f) return p + (q - p) * 6 * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6;
        return p;
    }
}

package com.ralledor.pet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/** 顶部小卡片：一句话浮在屏幕上方，点一下做对应的事，到时间自己收起。 */
public final class BubbleCard {
    private BubbleCard() {}

    private static final Handler H = new Handler(Looper.getMainLooper());
    private static WindowManager wm;
    private static TextView root;
    private static final Runnable AUTO_HIDE = BubbleCard::hide;

    public static boolean showing() {
        return root != null;
    }

    /**
     * Shows one card; a newer card replaces the one on screen. With keep the card stays until it
     * is tapped, otherwise it goes after ms. Throws when the window cannot be added, so callers can
     * fall back to a notification.
     */
    public static void show(final Context c, final String text, final long ms, final boolean keep, final Runnable onTap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            H.post(() -> { try { show(c, text, ms, keep, onTap); } catch (Exception ignored) {} });
            return;
        }
        hide();
        Pal.apply(c);
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextSize(14);
        v.setTextColor(Pal.text());
        v.setMaxLines(3);
        v.setBackground(FloatUi.bg(c, 18, Pal.card(), Pal.line(), 1));
        v.setElevation(FloatUi.dp(c, 8));
        int p = FloatUi.dp(c, 14);
        v.setPadding(p, FloatUi.dp(c, 11), p, FloatUi.dp(c, 11));
        v.setOnClickListener(x -> {
            hide();
            if (onTap != null) try { onTap.run(); } catch (Exception ignored) {}
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                Math.min(FloatUi.dp(c, 360), c.getResources().getDisplayMetrics().widthPixels - FloatUi.dp(c, 24)),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = PetService.insTop() + FloatUi.dp(c, 8);
        wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(v, lp);
        root = v;
        FloatUi.popIn(v);
        if (!keep) H.postDelayed(AUTO_HIDE, Math.max(1500L, ms));
    }

    private static void hide() {
        H.removeCallbacks(AUTO_HIDE);
        final View r = root;
        final WindowManager m = wm;
        root = null;
        if (r == null || m == null) return;
        r.setOnClickListener(null);
        FloatUi.fadeOut(r, () -> { try { m.removeView(r); } catch (Exception ignored) {} });
    }
}

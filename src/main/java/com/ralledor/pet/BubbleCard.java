package com.ralledor.pet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 顶部小卡片：一句话浮在屏幕上方，点一下做对应的事，到时间自己收起。
 *
 * 什么也不存，同一时刻最多一张（root）。现在叫它的是好友申请提醒（NovaMsg）；
 * MsgBubble 看它在不在屏上，在的话把自己的气泡往下让。
 */
public final class BubbleCard {
    private BubbleCard() {}

    private static final Handler H = new Handler(Looper.getMainLooper());
    private static WindowManager wm;     // 加卡片用的那个，收起时拿它移除
    private static TextView root;        // 屏上的那张；null=没有
    // One shared Runnable, so hide() can cancel a pending auto-hide with removeCallbacks.
    private static final Runnable AUTO_HIDE = BubbleCard::hide;

    /** 卡片在屏上为 true；一开始淡出就算不在了。 */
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
            // Re-posted to the main thread, where a failure is dropped: such a caller sees no
            // exception and gets no fallback.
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
        // At most 360 dp wide, and 12 dp clear of each side on a narrow screen. Not focusable and
        // not touch-modal, so keys and touches outside the card still reach the app below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                Math.min(FloatUi.dp(c, 360), c.getResources().getDisplayMetrics().widthPixels - FloatUi.dp(c, 24)),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // 8 dp under the status bar or cutout; insTop is 0 before API 30 or when the service is
        // not running.
        lp.y = PetService.insTop() + FloatUi.dp(c, 8);
        wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(v, lp);
        root = v;
        FloatUi.popIn(v);
        // Stays at least 1.5 s whatever ms asks.
        if (!keep) H.postDelayed(AUTO_HIDE, Math.max(1500L, ms));
    }

    /** 收起屏上的卡片（淡出后再移除窗口）；没有卡片就什么也不做。 */
    private static void hide() {
        H.removeCallbacks(AUTO_HIDE);
        final View r = root;
        final WindowManager m = wm;
        // root is cleared before the fade, so a new card can be added while the old one fades out.
        root = null;
        if (r == null || m == null) return;
        r.setOnClickListener(null);
        FloatUi.fadeOut(r, () -> { try { m.removeView(r); } catch (Exception ignored) {} });
    }
}

/*
 * Static helpers for the floating window: dp-to-pixel conversion, rounded solid, gradient and
 * pressed-state backgrounds, a small translucent button, and enter and exit animations. The
 * animations all use View.animate(), cancel any running animation on the view first, and the exit
 * ones run an optional callback when they finish. Exit animations leave the view faded and offset;
 * slideIn and popIn set their own starting values, so either can bring it back.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 浮窗用的圆角底色、小按钮和进出动画。 */
public final class FloatUi {

    private FloatUi() {}

    public static int dp(Context c, float v) {
        // Adding 0.5 before the int cast rounds to nearest: at density 2.75, 30dp is 82.5 + 0.5 →
        // 83 px.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 圆角底色 */
    public static GradientDrawable bg(Context c, float rDp, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(c, rDp)); g.setColor(color); return g;
    }

    public static GradientDrawable bg(Context c, float rDp, int color, int stroke, float sDp) {
        GradientDrawable g = bg(c, rDp, color);
        g.setStroke(dp(c, sDp), stroke); return g;
    }

    /** 从上到下的两色圆角渐变 */
    public static GradientDrawable grad(Context c, float rDp, int top, int bottom) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        g.setCornerRadius(dp(c, rDp)); return g;
    }

    /** 按下（或获得焦点）/平时两套底色 */
    public static StateListDrawable press(Context c, float rDp, int normal, int pressed) {
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so pressed and focused go first
        // and the empty set, which matches anything, is the fallback last.
        s.addState(new int[]{android.R.attr.state_pressed}, bg(c, rDp, pressed));
        s.addState(new int[]{android.R.attr.state_focused}, bg(c, rDp, pressed));
        s.addState(new int[]{}, bg(c, rDp, normal));
        return s;
    }

    /** 按下/平时两套现成的底色；c 和 rDp 不参与。 */
    public static StateListDrawable pressD(Context c, float rDp,
                                           GradientDrawable normal, GradientDrawable pressed) {
        StateListDrawable s = new StateListDrawable();
        // Unlike press(), there is no focused state here; focus shows the normal background.
        s.addState(new int[]{android.R.attr.state_pressed}, pressed);
        s.addState(new int[]{}, normal);
        return s;
    }

    /** 30dp 见方的半透明圆角小按钮 */
    public static TextView glassBtn(Context c, String text, int color) {
        TextView b = new TextView(c);
        b.setText(text); b.setTextSize(12); b.setTextColor(color);
        b.setGravity(Gravity.CENTER);
        int s = dp(c, 30);
        b.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        // A 15dp radius on a 30dp square makes a circle, with a 1dp translucent white outline.
        b.setBackground(bg(c, 15, 0x26FFFFFF, 0x30FFFFFF, 1));
        return b;
    }

    /** 滑进来：从一侧平移、淡入，并从略小放大到原尺寸。 */
    public static void slideIn(final View v, boolean fromRight) {
        final float d = dp(v.getContext(), 28);
        // Cancelling first keeps a running exit animation from ending with its own values or end
        // action over this one.
        v.animate().cancel();
        v.setAlpha(0f); v.setTranslationX(fromRight ? d : -d);
        v.setScaleX(0.94f); v.setScaleY(0.94f);
        v.animate().alpha(1f).translationX(0f).scaleX(1f).scaleY(1f)
                .setDuration(210).setInterpolator(new DecelerateInterpolator(1.4f)).start();
    }

    /** 滑出去，比滑进来快；结束后跑 after。 */
    public static void slideOut(final View v, boolean toRight, final Runnable after) {
        final float d = dp(v.getContext(), 24);
        v.animate().cancel();
        // The view ends at alpha 0 and offset; nothing here resets it, and after runs only if
        // non-null.
        v.animate().alpha(0f).translationX(toRight ? d : -d).scaleX(0.96f).scaleY(0.96f)
                .setDuration(140).setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() { @Override public void run() { if (after != null) after.run(); } }).start();
    }

    /** 弹出：菜单、气泡。用 OvershootInterpolator 带一点回弹地放大、淡入。 */
    public static void popIn(final View v) {
        v.animate().cancel();
        v.setAlpha(0f); v.setScaleX(0.82f); v.setScaleY(0.82f); v.setTranslationY(dp(v.getContext(), 10));
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setDuration(230).setInterpolator(new OvershootInterpolator(1.3f)).start();
    }

    public static void fadeOut(final View v, final Runnable after) {
        v.animate().cancel();
        v.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f).setDuration(120)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() { @Override public void run() { if (after != null) after.run(); } }).start();
    }
}

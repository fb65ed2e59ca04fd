package com.ralledor.pet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 功能面板：贴在屏幕左侧或右侧的无焦点浮层窗口，纵向列出天气、逗一下、
 * 各快捷项和"添加"入口，超过高度上限时可滚动。显示 10 秒后自动隐藏，
 * 点到面板外也会关闭。
 */
public final class PanelWindow {
    private PanelWindow() {
    }

    /**
     * Main-looper handler. All static state here assumes it is touched only on the main thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static WindowManager wm;
    private static View root;
    private static LinearLayout listBox;
    private static Runnable autoHide;
    private static final long AUTO_HIDE_MS = 10000L;

    private static final int ICON = 46;
    private static final int CARD_PAD = 7;
    private static final int LABEL_W = ICON + 22;
    private static final int CENTER = 11;

    private static long shownAt = 0;

    public static boolean showing() {
        return root != null;
    }

    public static boolean isYoung() {
        // True for the first 1.2 s after show.
        return root != null && System.currentTimeMillis() - shownAt < 1200;
    }

    public static void show(Context ctx) {
        // Theme is read before any view is built, so Pal colors used in itemView match the current
        // mode.
        Pal.apply(ctx);
        try {
            // Already open: only the list is rebuilt. The auto-hide timer and shownAt are not
            // reset.
            if (root != null) {
                refresh(ctx);
                return;
            }
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

            // 面板整体一个白色圆角底 + 阴影，内部直接填功能项
            LinearLayout panel = new LinearLayout(ctx);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackground(FloatUi.bg(ctx, 20, 0xEEFFFFFF, 0x14000000, 1));
            panel.setElevation(FloatUi.dp(ctx, 12));
            int pad = FloatUi.dp(ctx, 7);
            panel.setPadding(pad, pad, pad, pad);

            // 顶部一个短横条（装饰）
            android.view.View handle = new android.view.View(ctx);
            android.graphics.drawable.GradientDrawable hb =
                    new android.graphics.drawable.GradientDrawable();
            hb.setCornerRadius(FloatUi.dp(ctx, 2));
            hb.setColor(0x33000000);
            handle.setBackground(hb);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    FloatUi.dp(ctx, 26), FloatUi.dp(ctx, 3));
            hlp.gravity = Gravity.CENTER_HORIZONTAL;
            hlp.setMargins(0, 0, 0, FloatUi.dp(ctx, 5));
            panel.addView(handle, hlp);

            // 内容高度上限：屏幕短边的 74%，至少 160dp。
            final int visibleH = Math.min(PetService.curScreenW(), PetService.curScreenH());
            // Example: a 1080x2400 px screen at density 2.75 gives max(440, 799) = 799 px.
            final int maxBody = Math.max(dp(ctx, 160), (int) (visibleH * 0.74f));
            // 列表：纵向单列，超过上限高度时可滚动
            ScrollView scroll = new ScrollView(ctx) {
                @Override
                protected void onMeasure(int wSpec, int hSpec) {
                    // The parent's spec is replaced, so the scroll view wraps its content up to
                    // maxBody and scrolls beyond that.
                    hSpec = MeasureSpec.makeMeasureSpec(maxBody, MeasureSpec.AT_MOST);
                    super.onMeasure(wSpec, hSpec);
                }
            };
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            listBox = new LinearLayout(ctx);
            listBox.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(listBox, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            panel.addView(scroll, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            // Only 1 means left. Any other value puts the panel on the right.
            boolean left = new Prefs(ctx).panelSide() == 1;
            lp.gravity = (left ? Gravity.START : Gravity.END) | Gravity.TOP;
            // 侧边间距极小（紧贴屏缘），仍让出刘海/手势区
            int sideGap = dp(ctx, 6);
            lp.x = sideGap + (left ? PetService.insLeft() : PetService.insRight());
            // y：可视区顶端往下约 14%，但要给面板留出足够的向下空间，取两者较小值。
            int visTop = PetService.insTop();
            int visBot = PetService.curScreenH() - PetService.insBottom();
            int nominalTop = visTop + (int) (Math.max(dp(ctx, 60),
                    visBot - visTop) * 0.14f);
            int minTop = Math.max(dp(ctx, 8) + visTop, visBot - maxBody - dp(ctx, 80));
            // Example at density 2.75 with visTop 100 and visBot 2300: nominal is 100 + 2200*0.14
            // = 408, minTop is max(122, 2300-799-220) = 1281, so y = 408.
            lp.y = Math.min(nominalTop, minTop);

            // 点到面板外（ACTION_OUTSIDE）时关闭面板
            panel.setOnTouchListener((v, ev) -> {
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_OUTSIDE) {
                    hide(ctx);
                }
                return false;   // 永远返回 false，不吞、不截任何触摸
            });
            // Set before addView. If addView throws, the catch clears it so showing() stays false.
            root = panel;
            wm.addView(panel, lp);
            refresh(ctx);
            FloatUi.slideIn(root, !left);   // 沿侧边推入
            shownAt = System.currentTimeMillis();
            autoHide = () -> hide(ctx);
            // hide() removes this callback, so a manual close does not leave a stale timer.
            H.postDelayed(autoHide, AUTO_HIDE_MS);
        } catch (Exception e) {
            android.util.Log.e("PanelWindow", "show failed: " + e);
            root = null;
        }
    }

    private static void refresh(Context ctx) {
        if (listBox == null) return;
        listBox.removeAllViews();
        java.util.List<Shortcut> all = Actions.load(ctx);
        java.util.List<Shortcut> builtin = new java.util.ArrayList<>();
        java.util.List<Shortcut> apps = new java.util.ArrayList<>();
        for (Shortcut s : all) {
            // App entries with an empty package fall into builtin and get the non-app icon.
            if ("app".equals(s.type) && s.pkg != null && !s.pkg.isEmpty()) apps.add(s);
            else builtin.add(s);
        }
        // APP 交给 UsageRank 排序
        UsageRank.sortShortcuts(ctx, apps);
        java.util.List<Shortcut> list = new java.util.ArrayList<>();
        list.addAll(builtin);
        list.addAll(apps);

        int col = 0, maxCols = 14;
        listBox.addView(itemView(ctx, new Shortcut("__weather", "weather", "看天气", "")));
        listBox.addView(itemView(ctx, new Shortcut("__play", "play", "逗一下", "")));
        col += 2;
        // Weather and play count toward the 14, so at most 12 list entries appear, builtins before
        // apps. Manage is always added last.
        for (Shortcut s : list) {
            listBox.addView(itemView(ctx, s));
            if (++col >= maxCols) break;
        }
        listBox.addView(itemView(ctx, new Shortcut("__manage", "manage", "添加", "")));
    }

    private static String iconOf(Shortcut s) {
        if ("__weather".equals(s.id)) return "🌤";
        if ("__play".equals(s.id)) return "🧸";
        if ("__manage".equals(s.id)) return "➕";
        return Actions.typeIcon(s.type);
    }

    private static View itemView(Context ctx, Shortcut s) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(dp(ctx, 4), dp(ctx, 5), dp(ctx, 4), dp(ctx, 5));
        item.setClickable(true);
        item.setBackground(FloatUi.press(ctx, 13, 0x00000000, 0x18000000)); // 点击波纹

        // 图标：应用用其系统图标，取不到时用默认图标；其余类型用文字图标加浅色圆角底。
        boolean isApp = "app".equals(s.type) && s.pkg != null && !s.pkg.isEmpty();
        android.view.View iconView;
        if (isApp) {
            ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                android.graphics.drawable.Drawable d =
                        ctx.getPackageManager().getApplicationIcon(s.pkg);
                img.setImageDrawable(d);
            } catch (Exception e) {
                img.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            iconView = img;
        } else {
            TextView ic = new TextView(ctx);
            ic.setText(iconOf(s));
            ic.setTextSize(26);
            ic.setGravity(Gravity.CENTER);
            ic.setBackground(FloatUi.bg(ctx, 16, 0x12000000));
            iconView = ic;
        }
        item.addView(iconView, new LinearLayout.LayoutParams(dp(ctx, ICON), dp(ctx, ICON)));

        TextView lab = new TextView(ctx);
        lab.setText(Actions.displayLabel(ctx, s));
        lab.setTextSize(11);
        // In dark mode this low-saturation dark gray becomes a light tone at lightness 0.62.
        lab.setTextColor(Pal.c(0xFF2B3542));  // 自动反色
        lab.setGravity(Gravity.CENTER);
        lab.setSingleLine(true);
        lab.setEllipsize(android.text.TextUtils.TruncateAt.END);
        lab.setPadding(0, dp(ctx, 3), 0, 0);
        item.addView(lab, new LinearLayout.LayoutParams(
                dp(ctx, LABEL_W), LinearLayout.LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(v -> {
            // hide runs first, so the panel is already treated as closed when the action starts.
            hide(ctx);
            Actions.run(ctx, s.id);
        });
        return item;
    }

    public static void hide(Context ctx) {
        H.removeCallbacks(autoHide);
        final View r = root;
        final android.view.WindowManager m = wm;
        // 立刻置 null，退出动画期间面板已视为关闭
        root = null;
        listBox = null;
        if (r == null || m == null) return;
        boolean toRight = true;
        // Same direction value that show passed to slideIn. Falls back to true if the side cannot
        // be read.
        try { toRight = new Prefs(ctx).panelSide() != 1; } catch (Exception ignore) {}
        // The departing view no longer reacts to outside touches.
        try { r.setOnTouchListener(null); } catch (Exception ignore) {}
        FloatUi.slideOut(r, toRight, new Runnable() {
            @Override public void run() {
                // Removal waits for the slide-out to end. A failure, such as the view already
                // being gone, is ignored.
                try { m.removeView(r); } catch (Exception ignore) {}
            }
        });
    }

    /** 面板已打开时刷新内容；未打开则跳过。 */
    public static void reloadIfShowing(Context ctx) {
        if (root != null) refresh(ctx);
    }

    private static int dp(Context c, float v) {
        return FloatUi.dp(c, v);
    }
}

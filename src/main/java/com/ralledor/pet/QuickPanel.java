package com.ralledor.pet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 快捷面板：屏幕上方的浮层，按 Prefs.quickList 一格一个系统开关或小功能，点面板外就收起。 */
public final class QuickPanel {
    private QuickPanel() {}

    /** Switch tokens this panel knows, with their labels and icons (same order). */
    static final String[] SWITCHES = {"wifi", "bt", "torch", "dnd", "ringer", "rotate",
            "volumeSlider", "brightnessSlider", "hotspot", "data", "airplane"};
    private static final String[] NAMES = {"Wi-Fi", "蓝牙", "手电筒", "免打扰", "响铃/振动", "自动旋转",
            "音量", "亮度", "热点", "移动数据", "飞行模式"};
    private static final String[] ICONS = {"📶", "🔵", "🔦", "🌙", "🔔", "🔄",
            "🔊", "🔆", "📡", "📱", "✈️"};
    private static final int COLS = 4;

    /** Main-looper handler; the window state below is touched only on the main thread. */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static WindowManager wm;
    private static View root;

    private static int idx(String t) {
        for (int i = 0; i < SWITCHES.length; i++) if (SWITCHES[i].equals(t)) return i;
        return -1;
    }

    /** 开关的名字；不认识的标识原样返回。 */
    public static String funcName(String token) {
        int i = idx(token);
        return i < 0 ? token : NAMES[i];
    }

    static String icon(String token) {
        int i = idx(token);
        return i < 0 ? "✨" : ICONS[i];
    }

    /** 桌面上所有可启动的程序（MAIN/LAUNCHER），不会返回 null。 */
    public static List<ResolveInfo> launchableApps(Context c) {
        try {
            Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> l = c.getPackageManager().queryIntentActivities(it, 0);
            if (l != null) return l;
        } catch (Throwable ignored) {}
        return new ArrayList<>();
    }

    static boolean showing() {
        return root != null;
    }

    public static void show(final Context ctx) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            H.post(() -> show(ctx));
            return;
        }
        hide(ctx);
        Pal.apply(ctx);
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            LinearLayout panel = new LinearLayout(ctx);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackground(FloatUi.bg(ctx, 20, Pal.card(), Pal.line(), 1));
            panel.setElevation(FloatUi.dp(ctx, 12));
            int pad = FloatUi.dp(ctx, 10);
            panel.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(ctx);
            title.setText("快捷面板");
            title.setTextSize(13);
            title.setTextColor(Pal.sub());
            title.setPadding(FloatUi.dp(ctx, 4), 0, 0, FloatUi.dp(ctx, 6));
            panel.addView(title);

            LinearLayout body = new LinearLayout(ctx);
            body.setOrientation(LinearLayout.VERTICAL);
            LinearLayout line = null;
            int col = 0;
            for (String t : new Prefs(ctx).quickList()) {
                if ("volumeSlider".equals(t) || "brightnessSlider".equals(t)) {
                    body.addView(slider(ctx, t));
                    continue;
                }
                if (line == null || col == COLS) {
                    line = new LinearLayout(ctx);
                    body.addView(line);
                    col = 0;
                }
                line.addView(cell(ctx, t), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                col++;
            }
            // Pad the last line so its cells keep the same width as the others.
            while (line != null && col++ < COLS) line.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            ScrollView sc = new ScrollView(ctx);
            sc.setVerticalScrollBarEnabled(false);
            sc.addView(body);
            panel.addView(sc);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    Math.min(FloatUi.dp(ctx, 360), ctx.getResources().getDisplayMetrics().widthPixels - FloatUi.dp(ctx, 16)),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.y = PetService.insTop() + FloatUi.dp(ctx, 24);
            // A touch outside the panel closes it; touches are never consumed here.
            panel.setOnTouchListener((v, ev) -> {
                if (ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) hide(ctx);
                return false;
            });
            root = panel;
            wm.addView(panel, lp);
            FloatUi.popIn(panel);
        } catch (Exception e) {
            root = null;
            toast(ctx, "快捷面板出不来：要先允许「显示在其他应用上层」");
        }
    }

    public static void hide(Context ctx) {
        final View r = root;
        final WindowManager m = wm;
        root = null;
        if (r == null || m == null) return;
        try { r.setOnTouchListener(null); } catch (Exception ignore) {}
        FloatUi.fadeOut(r, () -> { try { m.removeView(r); } catch (Exception ignore) {} });
    }

    private static View cell(final Context ctx, final String t) {
        boolean fn = t.startsWith("__") || t.startsWith("app:") || t.startsWith("sc:") || t.startsWith("wd:");
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = FloatUi.dp(ctx, 4);
        item.setPadding(p, FloatUi.dp(ctx, 6), p, FloatUi.dp(ctx, 6));
        item.setClickable(true);
        item.setBackground(FloatUi.press(ctx, 13, 0x00000000, 0x18000000));

        TextView ic = new TextView(ctx);
        ic.setText(fn ? "✨" : icon(t));
        ic.setTextSize(22);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(FloatUi.bg(ctx, 16, Pal.soft()));
        int s = FloatUi.dp(ctx, 44);
        item.addView(ic, new LinearLayout.LayoutParams(s, s));

        TextView lab = new TextView(ctx);
        lab.setText(fn ? Actions.tokenLabel(ctx, t) : funcName(t));
        lab.setTextSize(11);
        lab.setTextColor(Pal.text());
        lab.setGravity(Gravity.CENTER);
        lab.setSingleLine(true);
        lab.setEllipsize(TextUtils.TruncateAt.END);
        lab.setPadding(0, FloatUi.dp(ctx, 3), 0, 0);
        item.addView(lab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(v -> {
            hide(ctx);
            if (fn) Actions.runToken(ctx, t); else execToken(ctx, t);
        });
        return item;
    }

    /** A labelled SeekBar for the music volume or the screen brightness. */
    private static View slider(final Context ctx, final String t) {
        final boolean vol = "volumeSlider".equals(t);
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(FloatUi.dp(ctx, 6), FloatUi.dp(ctx, 4), FloatUi.dp(ctx, 6), FloatUi.dp(ctx, 4));
        TextView ic = new TextView(ctx);
        ic.setText(icon(t));
        ic.setTextSize(18);
        row.addView(ic);
        SeekBar bar = new SeekBar(ctx);
        final AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (vol) {
                bar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                bar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            } else {
                bar.setMax(255);
                bar.setProgress(Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128));
            }
        } catch (Exception ignore) {}
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
                if (!user) return;
                try {
                    if (vol) am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                    else if (Settings.System.canWrite(ctx)) setBrightness(ctx, Math.max(1, v));
                } catch (Exception ignore) {}
            }
            @Override public void onStartTrackingTouch(SeekBar b) {
                // Brightness needs the write-settings grant; without it the touch asks for it.
                if (!vol && !Settings.System.canWrite(ctx)) { hide(ctx); askWrite(ctx); }
            }
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /** 执行一个开关：应用能做的直接做，做不了的打开对应的系统面板或设置页。 */
    public static void execToken(Context c, String token) {
        String t = token == null ? "" : token.trim();
        try {
            switch (t) {
                case "torch": {
                    CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
                    boolean on = !new Prefs(c).torchOn();
                    cm.setTorchMode(cm.getCameraIdList()[0], on);
                    new Prefs(c).torchOn(on);
                    toast(c, on ? "手电筒开了 🔦" : "手电筒关了");
                    return;
                }
                case "ringer": {
                    AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                    boolean normal = am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
                    am.setRingerMode(normal ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
                    toast(c, normal ? "改成振动了 📳" : "响铃回来了 🔔");
                    return;
                }
                case "dnd": {
                    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (!nm.isNotificationPolicyAccessGranted()) {
                        open(c, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                        toast(c, "先在列表里允许噜噜使用「勿扰」");
                        return;
                    }
                    boolean off = nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL;
                    nm.setInterruptionFilter(off ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            : NotificationManager.INTERRUPTION_FILTER_ALL);
                    toast(c, off ? "免打扰开了 🌙" : "免打扰关了");
                    return;
                }
                case "rotate": {
                    if (!Settings.System.canWrite(c)) { askWrite(c); return; }
                    boolean on = Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                    Settings.System.putInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 0 : 1);
                    toast(c, on ? "锁定竖屏了" : "自动旋转开了 🔄");
                    return;
                }
                case "brightnessSlider": {
                    if (!Settings.System.canWrite(c)) { askWrite(c); return; }
                    // One step through dim, half and full.
                    int cur = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                    int next = cur < 60 ? 128 : (cur < 200 ? 255 : 30);
                    setBrightness(c, next);
                    toast(c, "亮度 " + (next * 100 / 255) + "%");
                    return;
                }
                case "volumeSlider": {
                    AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                }
                case "wifi": {
                    if (Build.VERSION.SDK_INT >= 29) { open(c, new Intent(Settings.Panel.ACTION_WIFI)); return; }
                    WifiManager w = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    boolean on = !w.isWifiEnabled();
                    w.setWifiEnabled(on);
                    toast(c, on ? "Wi-Fi 开了" : "Wi-Fi 关了");
                    return;
                }
                case "bt": open(c, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); return;
                case "data":
                    open(c, new Intent(Build.VERSION.SDK_INT >= 29 ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY
                            : Settings.ACTION_DATA_ROAMING_SETTINGS));
                    return;
                case "hotspot": open(c, new Intent(Settings.ACTION_WIRELESS_SETTINGS)); return;
                case "airplane": open(c, new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)); return;
                default: toast(c, "这个开关噜噜还不认识：" + t);
            }
        } catch (Exception e) {
            toast(c, funcName(t) + "没弄成：" + e.getMessage());
        }
    }

    private static void setBrightness(Context c, int v) {
        Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, v);
    }

    private static void askWrite(Context c) {
        open(c, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + c.getPackageName())));
        toast(c, "亮度和旋转要先允许噜噜「修改系统设置」");
    }

    private static void open(Context c, Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    private static void toast(Context c, String s) {
        try { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
    }
}

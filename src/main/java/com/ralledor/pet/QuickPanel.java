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

/**
 * 快捷面板：屏幕上方的浮层，按 Prefs.quickList 一格一个系统开关或小功能，点面板外就收起。
 *
 * 读的设置都在 Prefs（SharedPreferences "nova_pet"）里：
 *   quick_list  逗号分隔的标识，顺序就是面板上的顺序（旧键 quick_kinds 和默认列表由 Prefs.quickList 接上）
 *   torch       手电筒的开关状态，是应用自己记的镜像，不是问系统要的
 * 标识分两种：SWITCHES 里的系统开关由本类的 execToken 执行；以 __、app:、sc:、wd: 开头的功能
 * 交给 Actions.runToken，名字用 Actions.tokenLabel。面板是 TYPE_APPLICATION_OVERLAY 浮窗，
 * 要先允许「显示在其他应用上层」；同一时间只有一个。
 */
public final class QuickPanel {
    private QuickPanel() {}

    /** Switch tokens this panel knows, with their labels and icons (same order). */
    // These strings are what quick_list stores, so renaming one orphans saved panels: the old
    // token then shows raw with a ✨ and only gets the "not known" toast. PickerActivity lists
    // them in this order under 系统开关.
    static final String[] SWITCHES = {"wifi", "bt", "torch", "dnd", "ringer", "rotate",
            "volumeSlider", "brightnessSlider", "hotspot", "data", "airplane"};
    // 显示的名字和格子上的图标，下标都和 SWITCHES 一一对应
    private static final String[] NAMES = {"Wi-Fi", "蓝牙", "手电筒", "免打扰", "响铃/振动", "自动旋转",
            "音量", "亮度", "热点", "移动数据", "飞行模式"};
    private static final String[] ICONS = {"📶", "🔵", "🔦", "🌙", "🔔", "🔄",
            "🔊", "🔆", "📡", "📱", "✈️"};
    private static final int COLS = 4;   // 每行几格；最后一行不满时用空白补齐

    /** Main-looper handler; the window state below is touched only on the main thread. */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static WindowManager wm;   // 加上面板时用的那个，hide 时拿它移除
    private static View root;   // 正在显示的面板；null = 没在显示

    /** 在 SWITCHES 里的下标；不认识是 -1。 */
    private static int idx(String t) {
        for (int i = 0; i < SWITCHES.length; i++) if (SWITCHES[i].equals(t)) return i;
        return -1;
    }

    /** 开关的名字；不认识的标识原样返回。 */
    public static String funcName(String token) {
        int i = idx(token);
        return i < 0 ? token : NAMES[i];
    }

    /** 开关的图标；不认识的标识给 ✨。 */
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

    /** 面板是不是开着；hide 一开始就算收起，不等淡出。 */
    static boolean showing() {
        return root != null;
    }

    /** 弹出面板，哪个线程调都行（会转到主线程）；开着时先收起旧的，按当下的 quick_list 重建。 */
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
                // A slider takes a full-width row of its own and no cell. It does not close the
                // current row, so cells after it keep filling the row above the slider.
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
                    // At most 360dp wide, and at least 16dp narrower than the screen.
                    Math.min(FloatUi.dp(ctx, 360), ctx.getResources().getDisplayMetrics().widthPixels - FloatUi.dp(ctx, 16)),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    // NOT_TOUCH_MODAL lets touches outside reach the app beneath;
                    // WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE, and the touch
                    // listener set below then hides the panel.
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // 24dp below the top system-bar inset (0 when the pet service is not running or below
            // API 30).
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
            // Mostly the overlay grant missing; root stays null so showing() is false.
            root = null;
            toast(ctx, "快捷面板出不来：要先允许「显示在其他应用上层」");
        }
    }

    /** 收起面板（淡出后移除）；没开着时什么也不做。 */
    public static void hide(Context ctx) {
        final View r = root;
        final WindowManager m = wm;
        root = null;
        if (r == null || m == null) return;
        try { r.setOnTouchListener(null); } catch (Exception ignore) {}
        FloatUi.fadeOut(r, () -> { try { m.removeView(r); } catch (Exception ignore) {} });
    }

    /** 一格：图标 + 一行名字，点了先收起面板再执行这个标识。 */
    private static View cell(final Context ctx, final String t) {
        // The same prefixes Actions.runToken dispatches itself; anything else is taken as a switch.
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
            // Hidden first, so a page or sheet the token opens is not left under the overlay.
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
                // Media volume, in the device's own steps (0 to its maximum).
                bar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                bar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            } else {
                // Screen brightness 0–255; 128 when the setting cannot be read.
                bar.setMax(255);
                bar.setProgress(Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128));
            }
        } catch (Exception ignore) {}
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
                if (!user) return;
                try {
                    // Only changes made by the user are written; brightness never goes below 1 and
                    // is switched to manual.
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
            // A null or blank token falls to default and is reported as unknown.
            switch (t) {
                case "torch": {
                    CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
                    // Flips the stored mirror, not the real state: after the torch was switched
                    // elsewhere the first tap can change nothing. Uses the first camera id.
                    boolean on = !new Prefs(c).torchOn();
                    cm.setTorchMode(cm.getCameraIdList()[0], on);
                    new Prefs(c).torchOn(on);
                    toast(c, on ? "手电筒开了 🔦" : "手电筒关了");
                    return;
                }
                case "ringer": {
                    AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                    // Only normal and vibrate: from silent a tap goes back to normal.
                    boolean normal = am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
                    am.setRingerMode(normal ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
                    toast(c, normal ? "改成振动了 📳" : "响铃回来了 🔔");
                    return;
                }
                case "dnd": {
                    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Without policy access the grant list opens and nothing is changed.
                    if (!nm.isNotificationPolicyAccessGranted()) {
                        open(c, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                        toast(c, "先在列表里允许噜噜使用「勿扰」");
                        return;
                    }
                    // Only FILTER_ALL counts as off; from any other filter a tap returns to ALL.
                    boolean off = nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL;
                    nm.setInterruptionFilter(off ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            : NotificationManager.INTERRUPTION_FILTER_ALL);
                    toast(c, off ? "免打扰开了 🌙" : "免打扰关了");
                    return;
                }
                case "rotate": {
                    if (!Settings.System.canWrite(c)) { askWrite(c); return; }
                    // 1 = auto-rotate on; a missing value reads as 0, locked.
                    boolean on = Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                    Settings.System.putInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 0 : 1);
                    toast(c, on ? "锁定竖屏了" : "自动旋转开了 🔄");
                    return;
                }
                // The two slider tokens reach here from tiles and shortcuts; on the panel they are
                // sliders.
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
                    // Only shows the system volume bar; the level is left as it is.
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    return;
                }
                case "wifi": {
                    // From API 29 apps can no longer switch Wi-Fi themselves, so the system Wi-Fi
                    // panel opens.
                    if (Build.VERSION.SDK_INT >= 29) { open(c, new Intent(Settings.Panel.ACTION_WIFI)); return; }
                    WifiManager w = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    boolean on = !w.isWifiEnabled();
                    w.setWifiEnabled(on);
                    toast(c, on ? "Wi-Fi 开了" : "Wi-Fi 关了");
                    return;
                }
                // These four only open a settings page or panel; the app never flips them itself.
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
            // Any failure (no camera, a missing service, a refused setting) ends in one toast.
            toast(c, funcName(t) + "没弄成：" + e.getMessage());
        }
    }

    /** 先关掉自动亮度，再把亮度写成 v（0–255）；要有「修改系统设置」权限。 */
    private static void setBrightness(Context c, int v) {
        Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, v);
    }

    /** 打开本应用的「修改系统设置」授权页，并提示一句。 */
    private static void askWrite(Context c) {
        open(c, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + c.getPackageName())));
        toast(c, "亮度和旋转要先允许噜噜「修改系统设置」");
    }

    private static void open(Context c, Intent i) {
        // Callers may hold a service or application context, so a new task is always asked for.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    private static void toast(Context c, String s) {
        // A toast that cannot be shown (e.g. on a thread without a looper) is dropped.
        try { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
    }
}

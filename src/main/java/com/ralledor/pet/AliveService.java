/*
 * Keeps the pet service running and reacting to the foreground app, and offers global actions. On
 * each accessibility event, it records the event's package through Avoid. When avoidance is on, it
 * forwards that package to PetService as an AVOID intent. Then, if both assist prefs allow it and
 * PetService is not alive, it sends a REVIVE intent at most once per 15 seconds. The connected
 * instance lives in a static field, set on connect and cleared on unbind or destroy, and the
 * static helpers act through it. Screenshots are captured on a background thread, saved as PNG
 * through MediaStore, and reported by toasts posted to the main thread.
 */
package com.ralledor.pet;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 无障碍辅助服务。
 *
 * <p>感知前台应用切换（给「避让」用），在桌宠应当运行却没在跑时尝试把它拉起；
 * 另外提供锁屏、下拉面板、整屏截图等全局动作。</p>
 *
 * <p>需要用户在系统设置里手动打开本无障碍服务。</p>
 */
public class AliveService extends AccessibilityService {

    /**
     * Volatile so that static helpers called from any thread see the latest connect or disconnect.
     */
    private static volatile AliveService INSTANCE = null;
    /**
     * Wall-clock time of the last revive attempt; 0 means none yet, so the first attempt passes
     * the 15-second check.
     */
    private long lastWake = 0;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        Prefs p = new Prefs(this);

        // 独立于保活开关的旁路：记录事件所属应用的包名（给「避让」用）。
        try {
            CharSequence spkg = event.getPackageName();
            if (spkg != null && spkg.length() > 0) {
                String sp = spkg.toString();
                Avoid.note(this, sp);
                // 避让开着 → 把包名交给桌宠服务处理
                if (Avoid.on(this)) {
                    Intent av = new Intent(this, PetService.class)
                            .setAction("com.ralledor.pet.AVOID").putExtra("pkg", sp);
                    // Android 8+ needs startForegroundService for a service started this way;
                    // older versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(av);
                    else startService(av);
                }
            }
        } catch (Throwable ignored) {}

        // The avoid forwarding above runs regardless of these prefs; only the revive step depends
        // on them.
        if (!p.aliveAssist() || !p.wantRunning()) return;
        if (PetService.isAlive()) return;
        long now = System.currentTimeMillis();
        // Example: lastWake 100000 and an event at 110000 gives 10000 < 15000, so it is skipped;
        // an event at 116000 passes and lastWake becomes 116000.
        if (now - lastWake < 15000) return;     // 15 秒内最多试一次，避免风暴
        lastWake = now;
        try {
            Intent i = new Intent(this, PetService.class).setAction("com.ralledor.pet.REVIVE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
            else startService(i);
        } catch (Exception ignored) { /* 启动失败就算了 */ }
    }

    @Override public void onInterrupt() { /* 无需处理 */ }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        INSTANCE = this;
        // Keeps the assist pref in step with the real service state; onUnbind sets it back to
        // false.
        new Prefs(this).aliveAssist(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 服务被解绑（如用户关掉无障碍服务）时把开关记为 false。
        INSTANCE = null;
        new Prefs(this).aliveAssist(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Also cleared here, covering destruction without a prior unbind.
        INSTANCE = null;
        super.onDestroy();
    }

    /** @return 无障碍服务当前是否已连接。 */
    public static boolean connected() { return INSTANCE != null; }

    /** 锁屏（GLOBAL_ACTION_LOCK_SCREEN，需 Android 9+）。未连通、或系统版本过低均返回 false。 */
    public static boolean lockScreen() {
        // Reads the volatile field once, so a concurrent clear between the null check and the call
        // cannot cause a null dereference.
        AliveService svc = INSTANCE;
        if (svc == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try { return svc.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN); }
        catch (Throwable t) { return false; }
    }

    /**
     * 弹出系统下拉面板：quick 为 true 时打开快捷设置（GLOBAL_ACTION_QUICK_SETTINGS），
     * 否则打开通知栏（GLOBAL_ACTION_NOTIFICATIONS）。未连通时返回 false。
     */
    public static boolean expandBar(boolean quick) {
        AliveService svc = INSTANCE;
        if (svc == null) return false;
        int a = quick ? GLOBAL_ACTION_QUICK_SETTINGS : GLOBAL_ACTION_NOTIFICATIONS;
        try { return svc.performGlobalAction(a); } catch (Throwable t) { return false; }
    }

    /** 截整屏并存入系统相册（需 Android 11+）；结果/失败以 Toast 告知。
     * @return true=已下发截屏（结果异步 Toast）；false=无障碍未连通 / 系统不支持 / 调用出错。 */
    public static boolean takeScreenshot() {
        AliveService svc = INSTANCE;
        if (svc == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        try {
            // The callback runs on BG, so savePng's disk I/O stays off the main thread and only
            // the toast is posted back to it.
            svc.takeScreenshot(Display.DEFAULT_DISPLAY, BG, new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult res) {
                    HardwareBuffer buf = res != null ? res.getHardwareBuffer() : null;
                    String msg;
                    if (buf == null) {
                        msg = "截屏失败：系统没返回画面";
                    } else if (savePng(svc, buf)) {
                        msg = "截屏已存到相册 NovaPet";
                    } else {
                        msg = "截屏失败：保存图片出错";
                    }
                    // The buffer is closed whatever the save outcome, and only after savePng has
                    // finished copying it.
                    try { if (buf != null) buf.close(); } catch (Exception ignored) {}
                    toast(svc, msg);
                }
                @Override public void onFailure(int errorCode) {
                    toast(svc, "截屏失败（错误码 " + errorCode + "）");
                }
            });
            // True means only that the request was issued; success or failure arrives later by
            // toast.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 在主线程弹短 Toast。 */
    private static void toast(final Context ctx, final String msg) {
        H.post(new Runnable() { @Override public void run() {
            try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
        } });
    }

    /** 把 HardwareBuffer 截屏以 PNG 存入系统相册 Pictures/NovaPet（MediaStore）。 */
    private static boolean savePng(Context ctx, HardwareBuffer buf) {
        // These start as null so that finally can release only what was actually created.
        Bitmap hw = null, sw = null;
        OutputStream os = null;
        Uri uri = null;
        boolean ok = false;
        try {
            hw = Bitmap.wrapHardwareBuffer(buf, null);
            if (hw == null) return false;
            // 硬件位图无法直接 compress → 拷到软件位图再存
            sw = hw.copy(Bitmap.Config.ARGB_8888, false);
            if (sw == null) return false;
            // The timestamp is month-day_hour-minute-second; Locale.US keeps the digits ASCII.
            String name = "噜噜截屏_" + new SimpleDateFormat("MMdd_HHmmss", Locale.US).format(new Date()) + ".png";
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/NovaPet");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A pending entry stays hidden from other apps until IS_PENDING is reset to 0
                // after writing.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return false;
            os = ctx.getContentResolver().openOutputStream(uri);
            if (os == null) return false;
            if (!sw.compress(Bitmap.CompressFormat.PNG, 100, os)) return false;
            os.flush();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                ctx.getContentResolver().update(uri, done, null, null);
            }
            // Set just before returning; any earlier return or exception leaves it false, and
            // finally then deletes the half-written entry.
            ok = true;
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            try { if (!ok && uri != null) ctx.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
            // The software copy is separate from the wrapped bitmap, so both are recycled.
            if (sw != null) sw.recycle();
            if (hw != null) hw.recycle();
        }
    }

    /**
     * Main-thread handler used by toast.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so screenshot callbacks and their saves run one at a time.
     */
    private static final Executor BG = Executors.newSingleThreadExecutor();
}

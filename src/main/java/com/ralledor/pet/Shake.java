/*
 * Detects shakes from the accelerometer. start() registers this listener at game rate, but only
 * when the preference allows it and a sensor exists. Each sample passes through onSensorChanged(),
 * which throttles it, measures how far the reading moved from the previous one and counts
 * consecutive strong samples. The callback fires once enough strong samples arrive outside the
 * cooldown. start() calls reset() after registering, so the first sample after any start only sets
 * a fresh baseline. The sensitivity level is read from Prefs on each sample that passes the
 * throttle, so a changed setting takes effect without a restart.
 */
package com.ralledor.pet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇——用加速度传感器。按灵敏度等级定阈值，轻轻一晃不算数。
 *
 * 算法：这次和上次三轴读数之差的绝对值之和（曼哈顿幅度），除以 Δt 再乘 10000，
 * 超过阈值算一次尖峰；连续 NEED 次尖峰、且距上次触发超过 COOLDOWN 才回调。
 *
 * 采样档位 SENSOR_DELAY_GAME，另用 MIN_INTERVAL 节流；不用时 stop() 反注册。
 */
public class Shake implements SensorEventListener {

    public interface Callback { void onShake(); }

    // 等级 → 阈值（与 onSensorChanged 里算出的强度比较）。越大越难摇。
    public static int threshold(int level) {
        if (level <= 0) return 2400;   // 轻：一晃轻松过
        if (level == 1) return 3400;   // 中：动作够幅度才过
        return 4600;                   // 重：得用力甩
    }
    public static String levelName(int level) {
        if (level <= 0) return "轻轻一晃";
        if (level == 1) return "适中（推荐）";
        return "得用力甩";
    }

    private static final int NEED = 2;                 // 要持续几个尖峰
    private static final long MIN_INTERVAL = 90L;      // 两次采样最小间隔 ms（节流）
    private static final long COOLDOWN = 3000L;        // 两次触发之间至少隔 3s（防连弹）

    private final Context ctx;
    private final Callback cb;
    private SensorManager sensorManager;

    private boolean running = false;
    private float lastX, lastY, lastZ;
    private long lastUpdate = 0L;
    private long lastShake = 0L;      // 上次触发回调的时刻
    private boolean hasPrev = false;
    private int hits = 0;

    public Shake(Context c, Callback cb) {
        // Keeps the application context rather than the caller's, because this object keeps it for
        // its whole life and builds Prefs from it on each sample.
        this.ctx = c.getApplicationContext();
        this.cb = cb;
    }

    public boolean isRunning() { return running; }

    /** 开始监听。已在跑 → 返回 true；开关没开 / 没传感器 / 注册失败 → 返回 false。 */
    public synchronized boolean start() {
        if (running) return true;
        try {
            Prefs p = new Prefs(ctx);
            if (!p.shakeOn()) return false;
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) return false;
            Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc == null) return false;
            boolean ok = sensorManager.registerListener(this, acc,
                    SensorManager.SENSOR_DELAY_GAME);
            // running follows the result of registerListener, so a refused registration leaves the
            // object stopped and a later start() can try again.
            running = ok;
            reset();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /** 彻底停掉——不监听就是不耗。 */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        try { if (sensorManager != null) sensorManager.unregisterListener(this); }
        catch (Exception ignored) {}
        sensorManager = null;
    }

    /** 停掉再按当前设置重新开始。 */
    public void restart() { stop(); start(); }

    private void reset() { hasPrev = false; hits = 0; lastUpdate = 0L; }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e == null || e.values == null || e.values.length < 3) return;
        long now = System.currentTimeMillis();
        // After reset() lastUpdate is 0, so the gap from the current clock is far above
        // MIN_INTERVAL and the first sample always passes.
        if (now - lastUpdate < MIN_INTERVAL) return;        // 节流
        // With no previous sample time, the elapsed time is taken as MIN_INTERVAL, so the division
        // below never uses the huge gap since 0.
        long dt = lastUpdate == 0L ? MIN_INTERVAL : (now - lastUpdate);
        lastUpdate = now;

        float x = e.values[0], y = e.values[1], z = e.values[2];
        // A change can only be measured against an earlier reading, so the first sample after a
        // reset only stores the baseline.
        if (!hasPrev) {
            lastX = x; lastY = y; lastZ = z; hasPrev = true;
            return;
        }
        float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        float mag = Math.abs(dx) + Math.abs(dy) + Math.abs(dz); // 曼哈顿幅度，省开方
        lastX = x; lastY = y; lastZ = z;
        if (dt <= 0) return;

        // Worked example: the axis changes sum to 30 over a 100 ms gap, giving 30/100*10000 =
        // 3000. That passes level 0 (2400) but not level 1 (3400).
        float intensity = (mag / dt) * 10000f;  // 放大到与阈值同一量级

        int level = new Prefs(ctx).shakeLevel();
        int need = threshold(level);
        if (intensity > need) {
            hits++;
            // Two spikes in a row fire once, and hits goes back to zero. Spikes during the 3 s
            // cooldown keep raising hits, so the first spike after the cooldown ends fires at
            // once.
            if (hits >= NEED && (now - lastShake) > COOLDOWN) {
                lastShake = now;
                hits = 0;
                // An exception thrown by the callback is swallowed, so sensor delivery keeps
                // going.
                try { if (cb != null) cb.onShake(); } catch (Exception ignored) {}
            }
        } else if (hits > 0) {
            hits = 0;  // 尖峰没连上，重新计数
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}

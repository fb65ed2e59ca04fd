/*
 * Turns the system step counter, which reports steps since boot, into a count for today. A
 * listener stores the first reading of each day as a base in Prefs and reports current minus base
 * to the callback. When the day changes it saves the previous day's total. Static helpers read the
 * same stored values without touching the sensor. start must succeed before any readings arrive,
 * and stop undoes it.
 */
package com.ralledor.pet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Locale;

// ── 步数 ── 用系统的计步传感器：它给的是开机以来的累计。
// 记住「今天开始算」时的那个数，当前 − 今天开始时 = 今天走了多少。换天时把「昨天」也记下。
public class Steps implements SensorEventListener {

	// 收到今天走了多少步
	public interface Callback {
		void onSteps(int today);
	}

	private final Context ctx;
	private final Callback cb;
	private SensorManager sm;
	/**
	 * Set only from registerListener's result, so it is true only after a successful registration.
	 */
	private boolean running = false;

	public Steps(Context c, Callback cb) {
		this.ctx = c.getApplicationContext();
		this.cb = cb;
	}

	// 是否正在监听传感器
	public boolean isRunning() {
		return running;
	}

	// 系统计步在：开着开关、设备有传感器。没有就别硬算。
	public synchronized boolean start() {
		// Calling start twice is a no-op, which avoids registering the same listener twice.
		if (running)
			return true;
		try {
			Prefs p = new Prefs(ctx);
			if (!p.stepsOn())
				return false;
			sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
			if (sm == null)
				return false;
			Sensor s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			if (s == null)
				return false; // 这机器没计步器
			// Returns false with nothing registered if the setting is off, the service or sensor
			// is missing, or anything throws.
			running = sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
			return running;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized void stop() {
		if (!running)
			return;
		running = false;
		try {
			if (sm != null)
				sm.unregisterListener(this);
		} catch (Exception ignored) {
		}
		sm = null;
	}

	// 重新注册一下监听
	public void restart() {
		stop();
		start();
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		if (e == null || e.values == null || e.values.length < 1)
			return;
		// The counter reports a float; the fractional part is dropped.
		long cur = (long) e.values[0]; // 开机以来的累计步数（整数部分）
		if (cur < 0)
			return;
		Prefs p = new Prefs(ctx);
		String day = todayKey();
		// 跨天了：把刚过去那天的总数存起来，并把今天的起点设成此刻
		if (!day.equals(p.stepBaseDay())) {
			long base0 = p.stepBase();
			long cur0 = p.stepCur();
			// Yesterday is left unchanged when no base was stored or no steps were taken.
			if (base0 >= 0 && cur0 > base0)
				p.stepsYesterday((int) (cur0 - base0));
			p.stepBaseDay(day);
			p.stepBase(cur);
			p.stepsPraised(0); // 新的一天，夸奖次数从零重开
		}
		long base = p.stepBase();
		// 起点还没立、或计步器被重启过（累计回到了比起点还小）：从此刻重新起算
		if (base < 0 || cur < base) {
			base = cur;
			p.stepBase(base);
		}
		p.stepCur(cur);
		try {
			if (cb != null)
				cb.onSteps((int) (cur - base));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onAccuracyChanged(Sensor s, int acc) {
	}

	/* ---------- 纯查询：不注册传感器、直接读已存的数 ---------- */

	public static String todayKey() {
		return Ui.dayKey();
	}

	// 今天已存的步数（存的不是今天的、或没起点就是 0）
	public static int savedToday(Context c) {
		Prefs p = new Prefs(c);
		// Values stored on an earlier day count as 0 until a reading arrives today.
		if (!todayKey().equals(p.stepBaseDay()))
			return 0; // 缓存是旧天的，今天还没累积过
		long base = p.stepBase();
		if (base < 0)
			return 0;
		long cur = p.stepCur();
		return cur > base ? (int) (cur - base) : 0;
	}

	// 昨天走了多少（换天时存的）
	public static int yesterday(Context c) {
		return new Prefs(c).stepsYesterday();
	}

	// 步数读成人话：今天还没走不读"0 步"，读成"今天还没走"。
	public static String human(int steps) {
		if (steps < 0)
			return "读不到步数";
		if (steps == 0)
			return "今天还没走";
		if (steps < 1000)
			return steps + " 步";
		// 1000 steps or more are shown in thousands with one decimal. For example, 2400 gives "2.4
		// 千步".
		return String.format(Locale.CHINA, "%.1f 千步", steps / 1000.0);
	}
}

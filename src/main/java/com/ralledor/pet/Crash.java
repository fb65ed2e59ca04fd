/*
 * Catches failures the app did not handle and keeps a record of them. An uncaught exception is
 * summarized by brief and stack, appended to a private log trimmed to its newest KEEP characters,
 * shown as a notification that opens the settings screen, and posted as a form body to a crash
 * endpoint before control returns to the previous handler. guardLoop re-enters the main Looper
 * after a message throws and logs the failure as a soft error. watchLag runs a daemon thread that
 * detects main-thread stalls and reports them with the foreground page and main-thread stack. read
 * and clear give other code access to the same log file.
 */
package com.ralledor.pet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 全局兜底：接住没人处理的异常 → 写本地日志 + 发通知 + 回报服务器，再交还给原来的 handler。
 * 另有主循环兜底（guardLoop）和主线程卡顿看门狗（watchLag）。
 */
public class Crash {

    /**
     * record, soft and reportLag all share this one file, and each of them reads the whole log,
     * appends, trims and rewrites it.
     */
    private static final String FILE = "crash.log";   // 最多留最近一段，够看不占地方
    /**
     * Counted in Java chars, not bytes: a 5,000-char log plus a 1,500-char entry makes 6,500, so
     * the first 500 chars are dropped.
     */
    private static final int KEEP = 6000;
    private static final String CH = "nova_crash";
    /**
     * Used both as the notification id and as the PendingIntent request code, so a later crash
     * replaces the earlier notification and its intent.
     */
    private static final int ID = 99001;

    /** 兜住没人处理的异常，记录、通知、回报后原样交给上一个 handler；没有就直接结束进程 */
    public static void install(final Context c) {
        if (c == null) return;
        // The application context lets the handler outlive any activity that was passed in.
        final Context app = c.getApplicationContext();
        // Captured before the replacement is installed, so the new handler can pass each exception
        // on down the chain.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // The summary is computed first, so send still has text if record throws before
                // returning its entry.
                String info = brief(e);
                try { info = record(app, e); } catch (Throwable ig) {}   // 落盘失败别阻止后面的事
                try { tell(app, e); } catch (Throwable ig) {}
                // This runs on the dying thread, and send joins its upload for up to 3 s, which
                // gives the report a chance to leave before the process ends.
                try { send(app, info, "crash"); } catch (Throwable ig) {}
                // Delegating lets the previous handler do its normal termination; with no previous
                // handler the process kills itself.
                if (old != null) old.uncaughtException(t, e);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            }
        });
    }

    /**
     * 主循环兜底：在主线程里自己跑 Looper.loop()，某条消息抛出的异常被接住并记为软错误，循环接着跑。
     * 8 秒内连崩超过 8 次就不再兜，直接结束进程。
     */
    public static void guardLoop(final Context c) {
        try {
            // Because the nested Looper.loop() runs inside a posted main-thread message, an
            // exception from any later message unwinds to the catch below instead of escaping the
            // outer loop.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    int burst = 0;      // 当前 8 秒窗口内的连崩次数
                    long first = 0;     // 当前窗口的起点
                    for (;;) {
                        try {
                            Looper.loop();
                            return;     // 正常 quit，照旧收工
                        } catch (Throwable e) {
                            long now = System.currentTimeMillis();
                            // first starts at 0, so the first crash always opens a new window; a
                            // crash 9 s after the window start resets the count to 1.
                            if (now - first > 8000) { first = now; burst = 0; }   // 超过 8 秒就开新窗口重新计数
                            // Example: nine crashes between 0 s and 7 s give burst values 1 to 8,
                            // which are logged and skipped, and the ninth falls through to the
                            // kill.
                            if (++burst <= 8) {
                                try { soft(c, "主线程某一步出岔子（已跳过）", e); } catch (Throwable ig) {}
                                continue;   // 重新进入 Looper.loop()
                            }
                            // 第 9 次了：不再兜，直接结束进程
                            try { soft(c, "主循环连崩 8 次，不再兜了", e); } catch (Throwable ig) {}
                            android.os.Process.killProcess(android.os.Process.myPid());
                            return;
                        }
                    }
                }
            });
        } catch (Throwable ignore) {}
    }

    /** 追加一段到日志文件（只留最新 KEEP 字），返回这一段 */
    private static String record(Context c, Throwable e) {
        // Local time with no year, matching the lag entries.
        String when = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
        String info = brief(e);
        String line = when + "  " + info + "\n" + stack(e) + "\n\n";
        try {
            String old = read(c);
            String next = (old == null ? "" : old) + line;
            // Keeps only the tail, so the oldest surviving entry may start mid-line.
            if (next.length() > KEEP) next = next.substring(next.length() - KEEP);
            // MODE_PRIVATE without append truncates the file; the earlier read is what keeps the
            // old content.
            FileOutputStream o = c.openFileOutput(FILE, Context.MODE_PRIVATE);
            try { o.write(next.getBytes("UTF-8")); o.flush(); } finally { o.close(); }
        } catch (Throwable ignore) {}
        // The entry is returned even if writing failed, so the caller still uploads it.
        return line;
    }

    private static void send(Context c, String info, final String type) {
        // Nothing is sent for empty text, which avoids blank reports.
        if (info == null || info.isEmpty()) return;
        final String dev = devLine(c);
        // Each field is URL-encoded into a form body, and a null type falls back to "crash".
        final String body = "dev=" + enc(dev) + "&log=" + enc(info) + "&type=" + enc(type == null ? "crash" : type);
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL("https://crash.example/nova_pet.php?a=np.crash").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Each timeout is 3 s, matching the join below, so a stalled server cannot
                    // hold the caller much longer.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.getOutputStream().write(body.getBytes("UTF-8"));
                    conn.getOutputStream().flush();
                    // Asking for the response code makes the request actually complete; the code
                    // itself is ignored.
                    conn.getResponseCode();
                } catch (Throwable ignore) {}
                if (conn != null) try { conn.disconnect(); } catch (Throwable ig) {}
            }
        });
        t.start();
        // 上传最多等 3s 就放行，赶在进程结束前把现场传出去
        try { t.join(3000); } catch (Throwable ignore) {}
    }

    /** 异步上传（不拖慢调用点，发完即忘） */
    private static void sendAsync(final Context c, final String info, final String type) {
        // Wrapping send in another thread means the caller never waits on send's 3 s join.
        if (c == null || info == null || info.isEmpty()) return;
        new Thread(new Runnable() { public void run() { send(c, info, type); } }).start();
    }

    private static String enc(String s) {
        // Any encoding failure becomes an empty field rather than aborting the report.
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Throwable e) { return ""; }
    }

    /** 机型 / 系统版本 / 本应用版本，拼成一行 */
    public static String devLine(Context c) {
        // The Build fields need no context; the package part is inside a try, so a lookup failure
        // leaves a device-only line.
        StringBuilder s = new StringBuilder();
        s.append(android.os.Build.MODEL).append(" / android ").append(android.os.Build.VERSION.RELEASE)
         .append(" (sdk ").append(android.os.Build.VERSION.SDK_INT).append(")");
        try {
            android.content.pm.PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            s.append(" / lulu ").append(pi.versionName).append("(").append(pi.versionCode).append(")")
             .append(" / target ").append(pi.applicationInfo.targetSdkVersion);
        } catch (Throwable ig) {}
        return s.toString();
    }

    /** 软上报：没崩但被跳过的错误，追加进 crash.log 并异步回报 */
    public static void soft(Context c, String where, Throwable e) {
        try {
            // A null context skips the local write, and sendAsync then returns at once, so the
            // call becomes a no-op.
            final Context app = (c == null) ? null : c.getApplicationContext();
            // Unlike record, this entry carries no timestamp; the bracketed prefix marks it as a
            // skipped step.
            String body = "[没崩，但这一步跳过了：" + where + "] "
                    + brief(e) + "\n" + stack(e) + "\n\n";
            // 落地：追加到 crash.log 末尾
            if (app != null) try {
                String old = read(app);
                String next = (old == null ? "" : old) + body;
                if (next.length() > KEEP) next = next.substring(next.length() - KEEP);
                java.io.FileOutputStream o = app.openFileOutput(FILE, Context.MODE_PRIVATE);
                try { o.write(next.getBytes("UTF-8")); o.flush(); } finally { o.close(); }
            } catch (Throwable ig) {}
            // Tagged "soft" so the server can tell these apart from real crashes.
            sendAsync(app == null ? c : app, body, "soft");   // 后台传，不拖调用点
        } catch (Throwable ignore) {}
    }

    // ========== 卡顿看门狗 ==========
    // 每 3 秒往主线程投一个「活着么」，主线程空闲时才会执行它并刷新 tickAt；
    // 距上次刷新超过 5 秒，就说明主线程被堵住了。

    private static final long LAG_TICK  = 3000L;
    /**
     * A stall counts only from 5 s, which is more than one LAG_TICK, so a single slow tick is not
     * reported.
     */
    private static final long LAG_BLOCK = 5000L;
    private static final long LAG_GAP   = 600000L;   // 两次卡顿上报的最小间隔，也是单次卡顿时长的上限
    private static final int  LAG_MAX   = 6;         // 每个进程最多报几次

    /**
     * uptimeMillis stops during deep sleep, so a sleeping device does not look like a blocked main
     * thread.
     */
    private static volatile long   tickAt  = 0;   // 主线程最后一次接话的时刻
    /**
     * Wall-clock time, compared against LAG_GAP in reportLag.
     */
    private static volatile long   lagAt   = 0;   // 上次上报卡顿的时刻
    private static volatile int    lagN    = 0;   // 已上报过几次
    private static volatile String page    = "";  // 当前在前台的 Activity
    private static volatile int    resumed = 0;   // 亮着的 Activity 数

    /**
     * 看门狗：主线程卡 ≥5 秒就记一笔（哪个页面 / 堵在哪句代码 / 卡了多久）。
     */
    public static void watchLag(final Context c) {
        if (c == null) return;
        final Context app = c.getApplicationContext();

        // 登记「哪个页面正亮着」，卡顿记录里要带上
        try {
            // Page tracking is registered only when the application context is an Application;
            // otherwise page stays empty and reportLag never reports.
            if (app instanceof android.app.Application)
                ((android.app.Application) app).registerActivityLifecycleCallbacks(
                        new android.app.Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity a, Bundle b) {}
                    public void onActivityStarted(Activity a) {}
                    // Counting resumes keeps page set while an overlapping transition pauses the
                    // old activity after the new one has resumed.
                    public void onActivityResumed(Activity a) { page = a.getClass().getSimpleName(); resumed++; }
                    // The clamp keeps the count from going negative, and page is cleared once
                    // nothing is resumed.
                    public void onActivityPaused(Activity a) { if (--resumed <= 0) { resumed = 0; page = ""; } }
                    public void onActivityStopped(Activity a) {}
                    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    public void onActivityDestroyed(Activity a) {}
                });
        } catch (Throwable ignore) {}

        final Handler main = new Handler(Looper.getMainLooper());
        // The one runnable is reused for every post; running it simply stamps the current time.
        final Runnable alive = new Runnable() { public void run() { tickAt = SystemClock.uptimeMillis(); } };

        Thread t = new Thread(new Runnable() {
            public void run() {
                for (;;) {
                    try {
                        Thread.sleep(LAG_TICK);
                        try {
                            // While the main thread is blocked, these posts pile up and tickAt
                            // stays frozen.
                            main.post(alive);   // 排到队尾：主线程空着才接，被堵着就不接
                            long now  = SystemClock.uptimeMillis();
                            // The first check only sets a baseline, because there is no earlier
                            // tick to compare with.
                            if (tickAt <= 0) { tickAt = now; continue; }   // 第一枪：先定基线
                            // Example: tickAt is 10,000 and now is 16,000, so the gap is 6,000 and
                            // is reported; a responsive thread keeps the gap near 3,000.
                            long gap  = now - tickAt;
                            if (gap < LAG_BLOCK || gap >= LAG_GAP) continue;   // 不到门槛或长得离谱的不报
                            // Resetting here means one long stall is not reported again on the
                            // next tick.
                            tickAt = now;        // 重新计时，同一次卡顿不连着报
                            reportLag(app, gap);
                        } catch (Throwable ig) {}   // 单次出错不能让看门狗停下
                    } catch (Throwable e) { return; }
                }
            }
        });
        // As a daemon, the watchdog never keeps the process alive by itself.
        t.setDaemon(true);
        t.setName("nova-lag");
        t.start();
    }

    /** 报一笔卡顿：哪个页面 + 堵在哪 + 卡了多久，外加主线程调用栈 */
    private static void reportLag(Context app, long gap) {
        long now = System.currentTimeMillis();
        // The limit, page and spacing gates are checked before any work, so a suppressed stall
        // costs nothing.
        if (lagN >= LAG_MAX) return;                     // 本进程已报够次数
        if (page == null || page.length() == 0) return;  // 没有前台页面就不报
        if (lagAt > 0 && now - lagAt < LAG_GAP) return;  // 间隔内已经报过
        // The slot is claimed before the slow formatting and file work, so a later tick cannot
        // report the same window.
        lagAt = now;
        lagN++;

        String when = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
        String at   = mainAt();
        StringBuilder sb = new StringBuilder();
        sb.append(when).append("  [卡顿] 页面点不动了 · ").append(page).append(" · ").append(at).append("\n");
        // A gap of 6,200 ms prints as 6.2.
        sb.append("卡了 ").append(gap / 1000f).append(" 秒\n");
        sb.append(mainStack()).append("\n\n");
        String line = sb.toString();

        try {
            String old = read(app);
            java.io.FileOutputStream o = app.openFileOutput(FILE, Context.MODE_PRIVATE);
            String next = (old == null ? "" : old) + line;
            if (next.length() > KEEP) next = next.substring(next.length() - KEEP);
            try { o.write(next.getBytes("UTF-8")); o.flush(); } finally { o.close(); }
        } catch (Throwable ignore) {}

        sendAsync(app, line, "lag");   // 后台发，不拖当前线程
    }

    /** 主线程当前正停在哪：优先第一个 com.ralledor.pet.* 帧 */
    private static String mainAt() {
        // This is sampled while the main thread may still be stuck, so it shows where the thread
        // is blocked.
        StackTraceElement[] st = Looper.getMainLooper().getThread().getStackTrace();
        if (st == null || st.length == 0) return "(拿不到栈)";
        for (StackTraceElement se : st) if (se != null && se.getClassName() != null && se.getClassName().startsWith("com.ralledor.pet"))
            return se.getClassName().substring(se.getClassName().lastIndexOf('.') + 1) + "." + se.getMethodName() + "(" + se.getLineNumber() + ")";
        StackTraceElement s0 = st[0];
        // With no app frame, it falls back to the top frame with its full class name.
        return s0.getClassName() + "." + s0.getMethodName() + "(" + s0.getLineNumber() + ")";
    }

    /** 主线程前 24 帧 —— 够看清堵在哪方法，不灌满 crash 日志 */
    private static String mainStack() {
        StackTraceElement[] st = Looper.getMainLooper().getThread().getStackTrace();
        if (st == null || st.length == 0) return "";
        StringBuilder o = new StringBuilder();
        o.append("--- 主线程卡在哪儿 ---\n");
        // Capped at 24 frames, whatever the depth.
        int n = Math.min(st.length, 24);
        for (int i = 0; i < n; i++) o.append("  ").append(st[i].toString()).append('\n');
        return o.toString();
    }

    /** 一句话出处：异常类：信息 @调用点.方法(行号) ← 第一层 com.ralledor.pet.* 帧，够一眼定位 */
    private static String brief(Throwable e) {
        if (e == null) return "(没有异常对象)";
        String msg = e.getMessage();
        // The message follows the class name after a full-width colon and is left out when null.
        String head = e.getClass().getName() + (msg == null ? "" : "：" + msg);
        // 抠第一层 com.ralledor.pet.* 帧当落点，没有就不带
        String at = "";
        StackTraceElement[] st = e.getStackTrace();
        if (st != null) for (StackTraceElement se : st) {
            if (se == null || se.getClassName() == null) continue;
            if (se.getClassName().startsWith("com.ralledor.pet")) {
                at = " @" + se.getClassName().substring(se.getClassName().lastIndexOf('.') + 1) + "." + se.getMethodName() + "(" + se.getLineNumber() + ")";
                break;
            }
        }
        return head + at;
    }

    private static String stack(Throwable e) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bo);
        // printStackTrace includes the chained causes, which is why the result can be long.
        e.printStackTrace(ps);
        ps.flush();
        String s = bo.toString();
        // Cut to 1,600 chars with an ellipsis, so that one entry cannot take over the KEEP-sized
        // log.
        return s.length() > 1600 ? s.substring(0, 1600) + "…" : s;
    }

    /** 发条通知，点开进设置看完整原因 */
    private static void tell(Context c, Throwable e) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist only from API 26; creating the same id again just updates it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH, "噜噜出了点问题", NotificationManager.IMPORTANCE_HIGH);
            // The channel is high-importance but silent, so the alert is visual only.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent that shares the
        // request code ID.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent it = new Intent(c, SettingsActivity.class);
        it.putExtra("show_crash", true);
        // NEW_TASK is needed because the intent may start from the application context rather than
        // an activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, ID, it, flags);
        String short_ = brief(e);   // 通知上也带出处，过长就截断
        // Example: a 120-char summary keeps its first 90 chars plus an ellipsis.
        if (short_.length() > 90) short_ = short_.substring(0, 90) + "…";
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(c, CH) : new Notification.Builder(c);
        b.setContentTitle("噜噜刚才闪退了").setContentText(short_)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentIntent(pi).setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText("点开设置可以看到完整原因：\n" + short_))
                .setPriority(Notification.PRIORITY_HIGH);
        nm.notify(ID, b.build());
    }

    /** 读整份日志，读不到返回 null */
    public static String read(Context c) {
        try {
            // A missing file throws here, and read returns null, which callers treat as an empty
            // log.
            FileInputStream in = c.openFileInput(FILE);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            // Decoded as UTF-8, matching how every writer encodes the log.
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable e) { return null; }
    }

    public static void clear(Context c) {
        // Deleting the file is enough to clear the log, since the next writer recreates it through
        // openFileOutput.
        try { File f = new File(c.getFilesDir(), FILE); if (f.exists()) f.delete(); } catch (Throwable ignore) {}
    }
}

/*
 * Handles the timer alarm broadcast. It first asks Timer for the timers that have come due. If
 * there are none, it only schedules the next alarm and stops. Otherwise it builds one sentence
 * from the first due timer's name and the total count. It posts that sentence as a high-importance
 * notification that opens TimerActivity, and sends the same text to PetService with the SAY
 * action. Every failure is caught and dropped, so the receiver never throws back to the system.
 */
package com.ralledor.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

/**
 * 倒计时到点时的闹钟接收器：发一条独立通知，顺带尝试唤醒服务把到点的事说出来。
 * 没有到点的计时就只把下一次闹钟续上。
 */
public class TimerReceiver extends BroadcastReceiver {
    /**
     * Channel id for API 26 and later; postNotice creates the channel before each post, so it
     * exists even on first run.
     */
    private static final String CH = "nova_timer";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null) return;
        List<Timer.T> due;
        try {
            // If reading the due timers throws, the receiver returns without notifying and without
            // scheduling the next alarm.
            due = Timer.takeDue(ctx);
        } catch (Exception e) {
            return;
        }
        if (due == null || due.isEmpty()) {
            // 没有到点的：把下一次闹钟续上
            try {
                Timer.scheduleNext(ctx);
            } catch (Exception ignored) {
            }
            return;
        }

        String body;
        // Only the first due timer is named. For example, with three due timers the text gives the
        // count 3 and then the first timer's name.
        Timer.T first = due.get(0);
        String name = first.nameText();
        body = name + " 到点了";
        if (due.size() > 1) body = "有 " + due.size() + " 个到点了，先是 " + name;

        // The notification is posted before the service start, so it still appears if the service
        // cannot be started.
        postNotice(ctx, body, due.size());
        try {
            Intent svc = new Intent(ctx, PetService.class)
                    .setAction("com.ralledor.pet.SAY")
                    .putExtra("text", body);
            // On API 26 and later the foreground variant is tried first. If it throws, the catch
            // retries a plain startService, and a failure there is ignored as well.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception ignored) {
            try {
                Intent svc = new Intent(ctx, PetService.class)
                        .setAction("com.ralledor.pet.SAY")
                        .putExtra("text", body);
                ctx.startService(svc);
            } catch (Exception ignored2) {
            }
        }
    }

    private void postNotice(Context ctx, String body, int n) {
        try {
            NotificationManager nm = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // A high-importance channel with its sound set to null, so the notice pops up without
            // a sound.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CH, "计时到点",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
            // FLAG_IMMUTABLE is required for PendingIntents from API 31 on. With the fixed request
            // code, each post reuses the same PendingIntent that opens TimerActivity.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent piOpen = PendingIntent.getActivity(ctx, 7081,
                    new Intent(ctx, TimerActivity.class), flags);

            Notification.Builder nb = android.os.Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, CH)
                    : new Notification.Builder(ctx);
            nb.setContentTitle(n > 1 ? (n + " 个计时到点了") : "计时到点了")
                    .setContentText(body)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentIntent(piOpen).setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH);
            // The fixed id makes each new alarm replace the previous notice rather than stacking
            // another one.
            nm.notify(70810, nb.build());
        } catch (Exception ignored) {
        }
    }
}

/*
 * Runs on boot and, only when the boot option in Prefs is on, starts PetService with the SHOW
 * action and then reschedules Alarm and Timer.
 */
package com.ralledor.pet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 开机：恢复本体显示，并重排定时器。
 * 只在用户开过“开机唤醒”时才拉活，没开就不动。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Prefs p = new Prefs(context);
        if (!p.boot()) return;

        Intent svc = new Intent(context, PetService.class).setAction("com.ralledor.pet.SHOW");
        try {
            // From Android O on, a receiver has to start the service as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Exception ignored) {}

        // Each step has its own try, so a failure in one still lets the later ones run.
        try { Alarm.reschedule(context); } catch (Exception ignored) {}
        // Timer's countdowns sit in AlarmManager too, which a reboot empties.
        try { Timer.scheduleNext(context); } catch (Exception ignored) {}
    }
}

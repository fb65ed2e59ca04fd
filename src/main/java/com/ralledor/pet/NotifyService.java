/*
 * Receives system callbacks once notification access is granted and forwards them to Notify:
 * connect and disconnect record the bound flag, posted notifications go to Notify.handle, removals
 * are ignored. Each call catches every Throwable so no error escapes the service.
 */
package com.ralledor.pet;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** 通知监听服务。需要用户在系统里给一次授权才能绑定成功；App 自己勾不了这个。*/
public class NotifyService extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        try { Notify.markBound(this, true); } catch (Throwable ignored) {}
    }

    @Override
    public void onListenerDisconnected() {
        try { Notify.markBound(this, false); } catch (Throwable ignored) {}
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try { Notify.handle(this, sbn); } catch (Throwable ignored) {}
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {}
}

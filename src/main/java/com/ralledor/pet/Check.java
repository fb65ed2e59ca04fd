/*
 * Builds the health-check list of permissions and settings the pet needs, and sends the user to
 * the system page that grants each one. scan queries each permission or setting once, in a fixed
 * order, and wraps every result in an Item through make. The Item's click listener calls go with
 * the item's kind key. go maps that key to a settings Intent and opens most of them through
 * PermGateActivity.start, showing a toast if launching fails. The kind strings written in scan
 * must match the branches in go, or that item's button does nothing.
 */
package com.ralledor.pet;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class Check {

    /**
     * Holds one checklist row. kind is the key go dispatches on, and level is one of 必修, 推荐 or 可选
     * and drives sorting. ok is true when the permission is already granted, sub is the line
     * chosen for the current state, and fix opens the matching settings page.
     */
    public static class Item {
        public String kind, title, sub, emoji, level;
        public int color;
        public boolean ok;
        public View.OnClickListener fix;
    }

    /**
     * The class has only static helpers, so it is never instantiated.
     */
    private Check() {}

    /**
     * Returns fifteen items in a fixed order and re-reads live system state on every call, so a
     * caller can rescan after the user comes back from settings. The value a throw leaves behind
     * differs per item: notifications, battery, DND and activity stay true (shown as done), while
     * the device-admin and assistant checks stay false.
     */
    public static List<Item> scan(final Activity a) {
        List<Item> list = new ArrayList<Item>();
        Prefs p = new Prefs(a);

        boolean ov = Settings.canDrawOverlays(a);
        list.add(make(a, "overlay", "必修", "🧳", Pal.c(0xFFFF8FA3), "悬浮窗权限", ov ? "已开启，噜噜能出现在别的界面上"
                : "没开的话噜噜完全出不来，这是最要紧的一项", ov));

        // Below API 24 areNotificationsEnabled is never called, so nf stays true; a null
        // NotificationManager also counts as enabled.
        boolean nf = true;
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                NotificationManager nm = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
                nf = nm == null || nm.areNotificationsEnabled();
            } catch (Throwable ign) {}
        }
        list.add(make(a, "notif", "推荐", "📢", Pal.c(0xFFFFB86C), "通知权限", nf ? "已开启（通知栏里能摸它、能开专注）"
                : "关了就看不见噜噜的常驻通知，也没法顺手召唤", nf));

        boolean lis = Notify.granted(a);
        // This is the only item whose level depends on a preference: it is 必修 when p.notifyOn() is
        // set and 可选 otherwise.
        list.add(make(a, "listen", p.notifyOn() ? "必修" : "可选", "📬", Pal.c(0xFF4BB3FD),
                "通知使用权", lis ? "噜噜听得见手机响了"
                : "开了「通知陪伴」才能替你瞄通知点开了念给你听", lis));

        boolean us = UsageRank.usageAccessGranted(a);
        list.add(make(a, "usage", "推荐", "📊", Pal.c(0xFF7C9CFF), "使用情况访问", us ? "已开启（智能避让、使用关怀都靠它）"
                : "不给就读不到「谁在最前面」和今天用了多久手机", us));

        boolean acc = accessibilityOn(a);
        list.add(make(a, "access", "可选", "🛡️", Pal.c(0xFF9B7BFF), "无障碍保活", acc ? "已开启，噜噜被掐了能自己爬回来"
                : "开着它噜噜最不容易被系统清掉（也会更费一点电）", acc));

        boolean batt = true;
        try {
            PowerManager pm = (PowerManager) a.getSystemService(Activity.POWER_SERVICE);
            // A null PowerManager gives false, but a throw from the call keeps the true default.
            batt = pm != null && pm.isIgnoringBatteryOptimizations(a.getPackageName());
        } catch (Throwable ign) {}
        list.add(make(a, "battery", "推荐", "🔋", Pal.c(0xFF5AC8A8), "电池优化白名单", batt ? "已加白名单，夜里不会被掐"
                : "没加的话系统省电策略可能半夜把噜噜掐掉", batt));

        // ok comes only from the app's own boot preference; no system autostart state is queried
        // here.
        boolean boot = p.boot();
        list.add(make(a, "autostart", "推荐", "🔄", Pal.c(0xFF4BB3FD), "开机自启动", boot ? "噜噜自己的开关已打开（厂商那里也要放行）"
                : "开机后噜噜不会自己出现，得手动打开 App", boot));

        boolean ws = Settings.System.canWrite(a);
        list.add(make(a, "writesettings", "可选", "🌙", Pal.c(0xFF7C9CFF), "修改系统设置", ws ? "已开启（亮度、自动旋转能手到擒来）"
                : "面板里的亮度滑杆、旋转开关要用它就缺不了", ws));

        boolean dnd = true;
        try {
            NotificationManager nm = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
            dnd = nm == null || nm.isNotificationPolicyAccessGranted();
        } catch (Throwable ign) {}
        list.add(make(a, "dnd", "可选", "🔇", Pal.c(0xFF9B7BFF), "勿扰访问", dnd ? "已开启（一键免打扰可用）"
                : "想用噜噜一键切免打扰就得先给它这个", dnd));

        // Defaults to false, so a missing service or any throw shows this item as not done. The
        // ComponentName must name the same AdminReceiver that go puts in its
        // ACTION_ADD_DEVICE_ADMIN request.
        boolean adm = false;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Activity.DEVICE_POLICY_SERVICE);
            ComponentName cn = new ComponentName(a, AdminReceiver.class);
            adm = dpm != null && dpm.isAdminActive(cn);
        } catch (Throwable ign) {}
        list.add(make(a, "admin", "可选", "💤", Pal.c(0xFFFFB86C), "设备管理器", adm ? "已激活，长按面板能一键熄屏"
                : "想让噜噜替你熄屏就得先激活它", adm));

        // Either fine or coarse location is enough to mark this item done.
        boolean loc = a.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || a.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        list.add(make(a, "location", "可选", "📍", Pal.c(0xFF5AC8A8), "定位权限", loc ? "已开启（噜噜知道你在哪儿，天气才准）"
                : "不给就只能自己填城市，天气不跟着人走", loc));

        // 相册写入权限（仅 Android 9 及以下需要）
        boolean photo = true;
        // On API 29 and up the check is skipped and photo stays true, and the subtitle below
        // switches to the not-needed text at the same SDK boundary.
        if (Build.VERSION.SDK_INT <= 28) {
            photo = a.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        list.add(make(a, "storage", "可选", "📷", Pal.c(0xFFFF8FA3), "相册写入权限", Build.VERSION.SDK_INT > 28
                ? "你的系统版本不需要这个，卡片直接存相册"
                : photo ? "已开启，陪伴卡片能存进相册" : "不给的话陪伴卡片存不下来", photo));

        // 系统助手键：当前的语音助理是否就是本应用
        boolean asst = false;
        // This secure setting names the chosen assistant component. A substring match on the
        // package name counts as selected, and a null value or a throw leaves asst false.
        String v = null;
        try {
            v = Settings.Secure.getString(a.getContentResolver(), "voice_interaction_service");
        } catch (Throwable ignore) {}
        asst = v != null && v.contains("com.ralledor.pet");
        list.add(make(a, "assist", "可选", "🎙", Pal.c(0xFF7C9CFF),
                "系统助手键（长按主页键）",
                asst ? "已经是它了：长按主页键就能直接开口"
                        : "把系统的「助理应用」选成噜噜，就能长按主页键直接说话。这是唯一一个待机时完全不碰麦克风的入口",
                asst));

        // 日历读取权限：给了才能帮你看今天的日程
        boolean cal = Sched.granted(a);
        list.add(make(a, "calendar", "可选", "📅", Pal.c(0xFF4BB3FD),
                "日历读取权限",
                cal ? "已开启，噜噜能提前提醒你今天的事"
                    : "不给就读不到日程，「今天有什么事」会是空的",
                cal));

        // 身体活动权限（计步数据，仅 Android 10+ 需要；给了才能帮你数今天走了多少）
        boolean act = true;
        // Below API 29 act stays true and the subtitle says the permission is not needed; an
        // exception from the check also leaves it true.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                act = a.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Exception ign) {}
        }
        list.add(make(a, "activity", "可选", "👣",
                Pal.c(0xFF5AC8A8),
                "身体活动权限（记步）",
                Build.VERSION.SDK_INT < 29
                    ? "你的系统版本不需要这个"
                    : (act
                        ? "已开启，噜噜能跟着你数今天走了多少步"
                        : "不给就读不到步数（其它功能不受影响）"),
                act));

        return list;
    }

    /**
     * Each call creates a new listener that captures the Activity and kind, so a click later runs
     * go(a, k) against that Activity. The listener is attached even when ok is true.
     */
    private static Item make(final Activity a, final String k, String lv, String em, int col,
                             String t, String s, boolean ok) {
        Item it = new Item();
        it.kind = k; it.level = lv; it.emoji = em; it.color = col; it.title = t; it.sub = s; it.ok = ok;
        it.fix = new View.OnClickListener() { @Override public void onClick(View v) { go(a, k); } };
        return it;
    }

    /** 直跳系统设置到对应那一页 */
    public static void go(Activity a, String kind) {
        // All branches share one try, so a launch failure in any of them becomes a short toast
        // with the exception message instead of a crash. A kind that matches no branch does
        // nothing.
        try {
            if ("overlay".equals(kind)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + a.getPackageName()));
                PermGateActivity.start(a, i);
            } else if ("notif".equals(kind)) {
                // API 26 and up use EXTRA_APP_PACKAGE, API 24 and 25 pass the package and uid
                // under raw extra names, and below 24 no page is opened.
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
                    PermGateActivity.start(a, i);
                } else if (Build.VERSION.SDK_INT >= 24) {
                    Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra("app_package", a.getPackageName())
                            .putExtra("app_uid", a.getApplicationInfo().uid);
                    PermGateActivity.start(a, i);
                }
            } else if ("listen".equals(kind)) {
                PermGateActivity.start(a, Notify.settingsIntent());
            } else if ("assist".equals(kind)) {
                PermGateActivity.start(a, NovaAssist.settingsIntent());
            } else if ("usage".equals(kind)) {
                UsageRank.openUsageAccess(a);
            } else if ("access".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } else if ("battery".equals(kind)) {
                // The direct request dialog is tried first. If starting it throws, the general
                // battery-optimization list opens instead, and only a failure there reaches the
                // outer toast.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.getPackageName()));
                try { PermGateActivity.start(a, i); }
                catch (Exception e2) { PermGateActivity.start(a, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            } else if ("autostart".equals(kind)) {
                // AutoStart.open returns a hint string; if it is null or empty, a generic hint is
                // shown instead.
                String tip = AutoStart.open(a);
                Toast.makeText(a, tip != null && !tip.isEmpty() ? tip : "试着打开自启动管理页", Toast.LENGTH_LONG).show();
            } else if ("writesettings".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } else if ("dnd".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } else if ("admin".equals(kind)) {
                Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(a, AdminReceiver.class))
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "给噜噜这个权限，它才能替你一键熄屏");
                PermGateActivity.start(a, i);
            } else if ("location".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } else if ("storage".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } else if ("calendar".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } else if ("activity".equals(kind)) {
                PermGateActivity.start(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            }
        } catch (Exception e) {
            Toast.makeText(a, "打不开设置页：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The setting is a colon-separated list of "package/class" entries. Each is compared
     * case-insensitively against e.g. "<package>/com.ralledor.pet.AliveService". A null or empty
     * value, or any throw, means off.
     */
    private static boolean accessibilityOn(Context c) {
        try {
            String want = c.getPackageName() + "/" + AliveService.class.getName();
            String s = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (s == null || s.isEmpty()) return false;
            for (String one : s.split(":")) if (one != null && one.equalsIgnoreCase(want)) return true;
        } catch (Throwable ign) {}
        return false;
    }
}

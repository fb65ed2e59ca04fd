/*
 * Picks a list of vendor settings screens for keeping the app alive in the background, based on
 * the device brand and manufacturer strings, and opens the first one that launches. pages()
 * returns an ordered array of Page entries, and open() walks that array, starting each entry as an
 * explicit component and returning the entry's tip text once a start succeeds. When every vendor
 * page fails, open() falls back to this app's system info page, then to the battery optimization
 * list, and returns null only if both fail too. brandName() separately supplies a display name for
 * the device brand.
 */
package com.ralledor.pet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 按品牌挑出系统的“自启动管理 / 电池”设置页，依次尝试打开，打开成功就返回给用户看的提示。
 */
public final class AutoStart {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private AutoStart() {}

    /**
     * One candidate screen: the package and activity class used to build an explicit
     * ComponentName, and the tip returned to the caller when that screen opens.
     */
    private static final class Page {
        final String pkg, cls, tip;
        Page(String pkg, String cls, String tip) { this.pkg=pkg; this.cls=cls; this.tip=tip; }
    }

    private static Page[] pages() {
        // A null brand or manufacturer becomes an empty string, so every contains test below fails
        // and the method reaches the generic battery optimization page at the end. Lowercasing
        // lets the tests match mixed-case values.
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String manu  = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();

        // Branches are tested top to bottom and the first match wins, so a device matching several
        // name strings gets only the earliest list. Within a list, order is the order open() tries
        // the entries.
        if (brand.contains("xiaomi") || brand.contains("redmi") || manu.contains("xiaomi")) {
            return new Page[]{
                new Page("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity",
                         "打开【自启动管理】→ 把「噜噜桌宠」设为允许自启动"),
                new Page("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity",
                         "打开【权限管理】→ 允许后台弹出界面 / 显示悬浮窗")
            };
        }
        // This branch comes before the next one, so a device matching both gets this list. Its
        // last entry points into the next branch's package as a further fallback.
        if (brand.contains("honor") || manu.contains("honor")) {
            return new Page[]{
                new Page("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                         "打开【应用启动管理】→ 找到「噜噜桌宠」→ 关掉「自动管理」，把三个开关全开"),
                new Page("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
                         "打开【启动管理】→ 允许「噜噜桌宠」后台活动"),
                new Page("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                         "打开【应用启动管理】→ 找到「噜噜桌宠」→ 关掉「自动管理」，三个开关全开")
            };
        }
        if (brand.contains("huawei") || manu.contains("huawei")) {
            return new Page[]{
                new Page("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                         "打开【应用启动管理】→ 噜噜桌宠关掉「自动管理」，三个开关全开"),
                new Page("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                         "打开【启动管理】→ 允许噜噜桌宠后台活动"),
                new Page("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity",
                         "打开【受保护应用】→ 勾上「噜噜桌宠」")
            };
        }
        // Matches on several brand strings but on fewer manufacturer strings, so some devices
        // reach the later single-entry branch only through their manufacturer value.
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") || manu.contains("oppo") || manu.contains("realme")) {
            return new Page[]{
                new Page("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」自启动"),
                new Page("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」自启动"),
                new Page("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」自启动"),
                new Page("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」自启动"),
                new Page("com.coloros.safecenter", "com.coloros.safecenter.StartUpAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」自启动"),
                new Page("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」")
            };
        }
        if (brand.contains("vivo") || brand.contains("iqoo") || manu.contains("vivo")) {
            return new Page[]{
                new Page("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                         "打开【后台启动管理】→ 允许「噜噜桌宠」自启动"),
                new Page("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                         "打开【白名单】→ 把「噜噜桌宠」加进去"),
                new Page("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                         "打开【后台启动管理】→ 允许「噜噜桌宠」")
            };
        }
        if (brand.contains("meizu") || manu.contains("meizu")) {
            return new Page[]{
                new Page("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC",
                         "打开【权限管理】→ 允许「噜噜桌宠」后台运行 / 自启动"),
                new Page("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity",
                         "打开【后台管理】→ 允许「噜噜桌宠」")
            };
        }
        if (brand.contains("samsung") || manu.contains("samsung")) {
            return new Page[]{
                new Page("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity",
                         "打开【电池】→ 噜噜桌宠设为「不受监控的应用」"),
                new Page("com.samsung.android.lool", "com.samsung.android.sm.ui.ram.AutoRunActivity",
                         "打开【自动运行应用】→ 允许「噜噜桌宠」")
            };
        }
        // A brand that contains this string is already caught by the multi-name branch above. This
        // branch is reached only when the manufacturer matches and nothing earlier did.
        if (brand.contains("oneplus") || manu.contains("oneplus")) {
            return new Page[]{
                new Page("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」")
            };
        }
        if (brand.contains("asus") || manu.contains("asus")) {
            return new Page[]{
                new Page("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity",
                         "打开【自启动管理】→ 允许「噜噜桌宠」")
            };
        }
        if (brand.contains("lenovo") || manu.contains("lenovo")) {
            return new Page[]{
                new Page("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity",
                         "打开【后台管理】→ 允许「噜噜桌宠」后台运行")
            };
        }
        // Returns the same single settings page as the final default, so these devices end up on
        // the standard battery optimization list.
        if (brand.contains("nokia") || brand.contains("motorola") || brand.contains("sony")
         || brand.contains("google") || brand.contains("pixel")) {
            return new Page[]{
                new Page("com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity",
                         "打开【电池优化】→ 找到噜噜桌宠，选「不优化」")
            };
        }
        // Default for any unmatched or empty brand: the system settings battery optimization
        // activity, addressed by its explicit inner-class name.
        return new Page[]{
            new Page("com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity",
                     "打开【电池优化】→ 找到噜噜桌宠，选「不优化」")
        };
    }

    /** 依次试这一组 Intent，能拉起就停。全试完还没成功，兜底弹“应用信息”。 */
    public static String open(Context ctx) {
        // 第一步：按品牌依次尝试厂商的设置页。
        Page[] pgs = pages();
        // Entries are tried strictly in array order. The loop stops at the first start that does
        // not throw, and later entries are never attempted.
        for (Page p : pgs) {
            try {
                Intent i = new Intent();
                // An explicit component that is not installed, or not startable, makes
                // startActivity throw. The empty catch then moves on to the next entry.
                i.setComponent(new ComponentName(p.pkg, p.cls));
                // NEW_TASK lets the start work when ctx is not an Activity, such as an application
                // or service context, where a start without this flag throws.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                // The tip describes only the screen that actually opened, so the caller always
                // gets instructions matching that screen.
                return p.tip;
            } catch (Exception ignore) {}
        }
        // 第二步：兜底。
        try {
            // The package: URI built from this app's own package name opens its app info page,
            // which exists on stock Android whatever the vendor pages do.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return "在应用信息里找「耗电管理 / 电池」→ 允许后台运行；有的机型还有「自启动」开关，一并打开";
        } catch (Exception ignore) {
            try {
                // Second fallback, tried only when the app info page also fails to start: the
                // generic battery optimization list, which carries no package URI.
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return "打开【电池优化】→ 噜噜桌宠选「不优化」（这只是保底，自启动请在应用信息里找）";
            } catch (Exception ignore2) {
                // Null means nothing could be opened, so callers must check for null before
                // showing the tip.
                return null;
            }
        }
    }

    /** 返回品牌名，取不到时返回「本机」。 */
    public static String brandName() {
        // Uses the brand as reported, with its original case, unlike the lowercased matching in
        // pages(). A null or empty value gives the fallback label.
        String b = Build.BRAND == null ? "" : Build.BRAND;
        return b.isEmpty() ? "本机" : b;
    }
}

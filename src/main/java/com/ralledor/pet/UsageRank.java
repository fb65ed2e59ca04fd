/*
 * Ranks apps by how recently and how often they were used, for sorting launcher lists. Each
 * comparator takes one snapshot of the system's per-package last-use times, then on every
 * comparison merges it with this app's own launch log in SharedPreferences, which noteLaunch
 * fills. The order is: any recorded use before none, newer before older, more local launches
 * before fewer, then name ignoring case. comparator handles generic objects through pkgOf and a
 * NameOf, while sortResolveInfos and sortShortcuts apply the same rules to concrete lists.
 */
package com.ralledor.pet;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UsageRank — "最近用过的排前面"。
 *
 * 优先级（高→低）：
 *   ① 系统「最近使用」（UsageStatsManager.lastTimeUsed，需用户授予「使用情况的访问权限」），取最近 7 天
 *   ② 本应用自己记的启动时间 + 点击次数（无需权限；由 noteLaunch() 写入）
 *   ③ 都没有 → 退到名称字母序（由调用方传入的 NameOf 提供名称）
 *
 * 用法：
 *   Collections.sort(list, UsageRank.comparator(this,
 *       o -> String.valueOf(((ResolveInfo) o).loadLabel(pm))));
 */
public final class UsageRank {

    /**
     * One preferences file holds two keys per package: "t_" with the last launch time in
     * milliseconds and "n_" with the launch count.
     */
    private static final String SP = "nova_pet_usage";

    private UsageRank() {}

    // 记一笔启动：时间与次数 —— 也是没权限时的 fallback。
    public static void noteLaunch(Context c, String pkg) {
        try {
            if (pkg == null || pkg.isEmpty()) return;
            SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
            // The count is read and written back plus one, so a first launch stores 1; any
            // failure, including a null context, is swallowed and nothing is recorded.
            sp.edit()
              .putLong("t_" + pkg, System.currentTimeMillis())
              .putInt ("n_" + pkg, sp.getInt("n_" + pkg, 0) + 1)
              .apply();
        } catch (Exception ignored) {}
    }

    private static long myTime(Context c, String pkg) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE).getLong("t_" + pkg, 0);
    }
    private static int  myCount(Context c, String pkg) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE).getInt ("n_" + pkg, 0);
    }

    // 是否已授权「使用情况的访问权限」。
    public static boolean usageAccessGranted(Context c) {
        try {
            AppOpsManager aom = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            if (aom == null) return false;
            // Only MODE_ALLOWED counts as granted; any other mode, a missing service or any
            // Throwable from the call all report false.
            int mode = aom.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), c.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) { return false; }
    }

    // 直接跳到系统「使用情况的访问权限」设置页。
    public static void openUsageAccess(Context c) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; a failed start is
        // ignored.
        try { c.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
    }

    // 包名 -> 系统记录的最近一次使用时间（毫秒，查询最近 7 天）。
    private static Map<String, Long> systemLastUsed(Context c) {
        Map<String, Long> out = new HashMap<>();
        try {
            UsageStatsManager um = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            if (um == null) return out;
            long end = System.currentTimeMillis();
            long beg = end - 7L * 24 * 60 * 60 * 1000; // 最近 7 天
            // Weekly buckets can list a package more than once, so the loop keeps the largest
            // lastTimeUsed per package and skips entries with no name or a non-positive time.
            List<UsageStats> list = um.queryUsageStats(UsageStatsManager.INTERVAL_WEEKLY, beg, end);
            if (list == null) return out;
            for (UsageStats u : list) {
                if (u == null || u.getPackageName() == null) continue;
                long t = u.getLastTimeUsed();
                if (t <= 0) continue;
                Long old = out.get(u.getPackageName());
                if (old == null || t > old) out.put(u.getPackageName(), t);
            }
        } catch (Throwable ignored) {} // 无权限等异常时返回已收集的结果 -> 走本地记录
        return out;
    }

    // 提供展示名，用于最后的字母序比较。
    public interface NameOf { String nameOf(Object o); }

    public static Comparator<Object> comparator(final Context c,
                                                 final NameOf namer) {
        // The system map is captured once here, so a comparator sees system usage as of its
        // creation, while local times and counts are re-read on every comparison.
        final Map<String, Long> sys = systemLastUsed(c);
        return new Comparator<Object>() {
            @Override public int compare(Object oa, Object ob) {
                String pa = pkgOf(oa), pb = pkgOf(ob);
                long ta = lastUsed(c, sys, pa), tb = lastUsed(c, sys, pb);
                // Example: a last used at 1000 and b never (0) gives ha true and hb false, so a
                // sorts first; with both at 0 and counts 3 and 5, nb - na is 2 and b sorts first.
                boolean ha = ta > 0, hb = tb > 0;
                if (ha != hb) return ha ? -1 : 1;        // 最近用过的整组排前面
                if (ha && hb && ta != tb) return ta < tb ? 1 : (ta > tb ? -1 : 0); // 越近用越靠前
                // 都没用过 / 同一时刻 -> 本地记的点击次数（多的在前）
                int na = myCount(c, pa), nb = myCount(c, pb);
                if (na != nb) return nb - na;
                // 最后退到字母序
                String la = namer.nameOf(oa), lb = namer.nameOf(ob);
                // String.valueOf turns a null name into "null", so this comparison does not throw
                // on a missing name.
                return String.valueOf(la).compareToIgnoreCase(String.valueOf(lb));
            }
        };
    }

    // 取某包名最晚使用时刻 = max(系统最近使用, 本地记录)
    private static long lastUsed(Context c, Map<String, Long> sys, String pkg) {
        // Takes the later of the system and local times; for example, system 500 and local 800
        // give 800, and a package in neither source gives 0.
        Long s = sys.get(pkg);
        long st = s == null ? 0 : s;
        long mt = myTime(c, pkg);
        return Math.max(st, mt);
    }

    // 取某包名最晚使用毫秒（0 = 从未）；会自己拉一次系统最近使用。
    public static long lastUsedOf(Context c, String pkg) {
        // A null or empty package returns 0 without a query; otherwise every call runs its own
        // system usage query.
        if (pkg == null || pkg.isEmpty()) return 0;
        Map<String, Long> sys = systemLastUsed(c);
        return lastUsed(c, sys, pkg);
    }

    // 从对象抽出包名：目前只认 ResolveInfo，其余返回空串。
    public static String pkgOf(Object o) {
        try {
            if (o instanceof ResolveInfo) {
                ResolveInfo ri = (ResolveInfo) o;
                // The activity's package is preferred, then the service's; objects that are not
                // ResolveInfo, or that carry neither, all map to one shared empty key and so tie
                // with each other on time and count.
                if (ri.activityInfo != null) return ri.activityInfo.packageName;
                if (ri.serviceInfo != null) return ri.serviceInfo.packageName;
                return "";
            }
        } catch (Throwable ignored) {}
        return "";
    }

    // 便捷包装：直接传 pm 即可（用 loadLabel 作为 name）。
    public static void sortResolveInfos(Context c, final PackageManager pm, List<ResolveInfo> list) {
        Collections.sort(list, comparator(c, new NameOf() {
            @Override public String nameOf(Object o) { return String.valueOf(((ResolveInfo) o).loadLabel(pm)); }
        }));
    }

    // 按同样规则排序快捷方式，名称用应用标签。
    public static void sortShortcuts(Context c, List<Shortcut> list) {
        final Map<String, Long> sys = systemLastUsed(c);
        Collections.sort(list, new Comparator<Shortcut>() {
            @Override public int compare(Shortcut a, Shortcut b) {
                // Applies the same rules as comparator to each Shortcut's pkg field and uses
                // Actions.appLabel for the final name tie-break.
                long ta = lastUsed(c, sys, a.pkg), tb = lastUsed(c, sys, b.pkg);
                boolean ha = ta > 0, hb = tb > 0;
                if (ha != hb) return ha ? -1 : 1;
                if (ha && hb && ta != tb) return ta < tb ? 1 : (ta > tb ? -1 : 0);
                int na = myCount(c, a.pkg), nb = myCount(c, b.pkg);
                if (na != nb) return nb - na;
                return String.valueOf(Actions.appLabel(c, a.pkg))
                        .compareToIgnoreCase(String.valueOf(Actions.appLabel(c, b.pkg)));
            }
        });
    }
}

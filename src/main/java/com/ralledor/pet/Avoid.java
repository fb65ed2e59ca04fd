/*
 * Keeps the list of packages the pet should avoid, along with the on/off switch, the last noted
 * foreground package and the hiding flag, all read and written through Prefs. The list is stored
 * as one comma-joined string. list() parses it, add() and remove() rebuild it through write(), and
 * shouldDodge() combines the switch with a membership test. Each call builds a new Prefs and
 * rereads the stored values, so nothing is cached here. foregroundFromUsage() estimates the
 * current foreground app from recent usage events.
 */
package com.ralledor.pet;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 躲避名单：记录需要让桌宠躲开的应用包名、最近的前台应用和隐藏状态，都存在 Prefs 里。
 */
public final class Avoid {

    private Avoid() {}

    public static boolean on(Context ctx)      { return new Prefs(ctx).avoidOn(); }
    public static void    on(Context ctx,boolean v){ new Prefs(ctx).avoidOn(v); }

    /**
     * Splits on commas, trims each part, and drops blanks and repeats while keeping first-seen
     * order. For example, " a, ,b,a" yields [a, b]. An empty stored string returns an empty list.
     */
    public static List<String> list(Context ctx) {
        List<String> r = new ArrayList<>();
        String s = new Prefs(ctx).avoidPkgs();
        if (s.isEmpty()) return r;
        for (String p : s.split(",")) { p=p.trim(); if (!p.isEmpty() && !r.contains(p)) r.add(p); }
        return r;
    }

    private static void write(Context ctx, List<String> l) {
        // The LinkedHashSet removes duplicates but keeps insertion order. The join puts commas
        // only between entries, so list() reads back the same sequence.
        Set<String> ordered = new LinkedHashSet<>(l);
        StringBuilder sb = new StringBuilder();
        for (String p : ordered) { if (sb.length()>0) sb.append(','); sb.append(p); }
        new Prefs(ctx).avoidPkgs(sb.toString());
    }

    public static void add(Context ctx, String pkg) {
        if (pkg==null || pkg.isEmpty()) return;
        // Writes only when the package is new, so a repeated add leaves the stored string
        // untouched.
        List<String> l = list(ctx); if (!l.contains(pkg)) { l.add(pkg); write(ctx,l); }
    }
    public static void remove(Context ctx, String pkg) {
        // Writes only when something was removed. Because list() never returns duplicates, one
        // remove call clears the package fully.
        if (pkg==null) return; List<String> l = list(ctx); if (l.remove(pkg)) write(ctx,l);
    }
    /**
     * The empty string is what list() treats as an empty list.
     */
    public static void clear(Context ctx) { new Prefs(ctx).avoidPkgs(""); }
    public static boolean contains(Context ctx, String pkg) {
        // A null or empty package returns false without reading the stored list.
        return pkg!=null && !pkg.isEmpty() && list(ctx).contains(pkg);
    }

    public static void note(Context ctx, String pkg)  {
        // Ignores a missing context or package, so a bad call never overwrites the last stored
        // foreground value.
        if (ctx==null || pkg==null || pkg.isEmpty()) return;
        new Prefs(ctx).avoidForeground(pkg);
    }
    public static String foreground(Context ctx)       { return new Prefs(ctx).avoidForeground(); }
    public static boolean hiding(Context ctx)          { return new Prefs(ctx).avoidHiding(); }
    public static void hiding(Context ctx, boolean v)  { new Prefs(ctx).avoidHiding(v); }

    /** 用最近两分钟的使用记录估算前台软件；取不到或报错就返回 null。 */
    public static String foregroundFromUsage(Context ctx) {
        try {
            UsageStatsManager usm = (UsageStatsManager)
                    ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return null;
            long now = System.currentTimeMillis();
            // The window is the last 120000 ms, which is two minutes, ending now.
            UsageEvents ev = usm.queryEvents(now-120000, now);
            if (ev == null) return null;
            // A single Event object is refilled by each getNextEvent call instead of allocating
            // one per event.
            UsageEvents.Event e = new UsageEvents.Event();
            String last = null; long lastT = -1;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                // Keeps the package with the latest resume timestamp. Because the comparison is
                // strict, an equal timestamp keeps the earlier event. With no resume events in the
                // window, the result stays null.
                if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED
                        && e.getTimeStamp() > lastT) { last = e.getPackageName(); lastT = e.getTimeStamp(); }
            }
            return last;
        } catch (Throwable t) { return null; }
    }

    public static String label(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            // Any failure, such as the package not being installed, falls back to returning the
            // package name itself.
            return String.valueOf(pm.getApplicationLabel(ai));
        } catch (Exception e) { return pkg; }
    }

    /** 躲避开关打开、且该包名在名单里（不是自己）时，桌宠应当闪开。 */
    public static boolean shouldDodge(Context ctx, String pkg) {
        // This app's own package never triggers a dodge, even when it is on the list.
        if (pkg==null || pkg.isEmpty() || pkg.equals(ctx.getPackageName())) return false;
        return on(ctx) && contains(ctx,pkg);
    }
}

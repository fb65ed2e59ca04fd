/*
 * Collects app shortcuts as an id and label, plus action and target class when known, from two
 * sources: each app's android.app.shortcuts meta-data XML, read by parseFromInfo, and LauncherApps
 * queries, available from API 25. fullMap merges the whole-device results of allStaticXml and
 * allManifest with mergeInto and caches them in static fields for three minutes; warmFullMap fills
 * that cache on a background thread, and invalidate drops it. of merges both sources for a single
 * package, launch falls back on it when LauncherApps cannot start a shortcut, and labelOf resolves
 * a display name from a map, then from of, then from the id itself.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.util.Log;

/**
 * 快捷方式枚举，两条来源：
 *  - allStaticXml：资源 XML（android.app.shortcuts 元数据），直接解析
 *  - allManifest：LauncherApps 查询到的快捷方式
 */
public final class AppShortcuts {
    /**
     * Namespace of the android: attributes read from shortcut XML.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** 一个快捷方式：id + 显示名 + 可选的 XML 直启信息(action/class) + 是否动态 */
    public static class SC { public String id; public String label; public String action; public String cls; public boolean dynamic; }
    private AppShortcuts() {}

    /** LauncherApps.ShortcutQuery 的查询标志 */
    private static final int Q_DYNAMIC  = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC;   // 动态快捷方式
    private static final int Q_MANIFEST = LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST;   // Manifest 静态快捷方式

    /**
     * 解析每个启动器应用「资源 XML」里声明的快捷方式（android.app.shortcuts）。返回 pkg -> 列表。
     */
    public static java.util.Map<String, java.util.List<SC>> allStaticXml(Context c) {
        java.util.Map<String, java.util.List<SC>> out = new java.util.HashMap<>();
        // Any failure is logged and whatever was collected so far is returned.
        try {
            PackageManager pm = c.getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // GET_META_DATA is needed so activityInfo.metaData is filled in for the key check
            // below.
            java.util.List<ResolveInfo> ris = pm.queryIntentActivities(main, PackageManager.GET_META_DATA);
            for (ResolveInfo ri : ris) {
                android.content.pm.ActivityInfo ai = (ri != null) ? ri.activityInfo : null;
                if (ai == null || ai.metaData == null) continue;
                if (!ai.metaData.containsKey("android.app.shortcuts")) continue;
                // Several launcher activities of one package share a single list keyed by package
                // name.
                java.util.List<SC> l = out.get(ai.packageName);
                if (l == null) l = new java.util.ArrayList<>();
                // The seen set starts with the ids already collected for this package, so
                // duplicates are dropped across all of its activities.
                java.util.Set<String> seen = new java.util.HashSet<>();
                for (SC e : l) seen.add(e.id);
                parseFromInfo(c, ai, l, seen);
                // Packages whose XML yields no shortcut get no entry.
                if (!l.isEmpty()) out.put(ai.packageName, l);
            }
        } catch (Throwable t) { Log.e("AppShortcuts", "allStaticXml failed: " + t); }
        return out;
    }

    /**
     * 通过 LauncherApps 全机枚举「Manifest 静态快捷方式」。返回 pkg -> 列表；API 25 以下为空。
     */
    public static java.util.Map<String, java.util.List<SC>> allManifest(Context c) {
        java.util.Map<String, java.util.List<SC>> out = new java.util.HashMap<>();
        // LauncherApps shortcut queries need API 25, so older devices get an empty map.
        if (Build.VERSION.SDK_INT < 25) return out;
        try {
            LauncherApps la = (LauncherApps) c.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (la == null) return out;
            LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
            // Manifest shortcuts only; dynamic ones are queried only by of, one package at a time.
            q.setQueryFlags(Q_MANIFEST);
            java.util.List<ShortcutInfo> list = la.getShortcuts(q, android.os.Process.myUserHandle());
            if (list == null) return out;
            for (ShortcutInfo si : list) {
                if (si == null || si.getId() == null) continue;
                SC s = new SC(); s.id = si.getId(); s.label = labelOf(si);
                java.util.List<SC> l = out.get(si.getPackage());
                // A list is created the first time a package is seen, so results from one query
                // are grouped by package.
                if (l == null) { l = new java.util.ArrayList<>(); out.put(si.getPackage(), l); }
                l.add(s);
            }
        } catch (Throwable t) { Log.e("AppShortcuts", "allManifest failed: " + t); }
        return out;
    }

    /**
     * fullMap returns this map itself, so every caller shares it and any change made to it is seen
     * by later callers until it is rebuilt.
     */
    private static java.util.Map<String, java.util.List<SC>> sFull;   // 合并缓存：pkg -> 快捷方式（XML+全机 Manifest）
    /**
     * Millisecond time of the last build; zero after invalidate.
     */
    private static long sFullAt;
    public static void invalidate() { sFull = null; sFullAt = 0; }

    /** 异步预热合并缓存，后续 fullMap 命中。 */
    public static void warmFullMap(final Context c) {
        // 180000 ms is three minutes, so a fresh cache starts no thread; the application context
        // keeps the thread from holding the caller's context.
        if (sFull != null && System.currentTimeMillis() - sFullAt < 180000) return;
        new Thread(new Runnable() { @Override public void run() { fullMap(c.getApplicationContext()); } }).start();
    }

    /**
     * 全机合并视图：XML（资源）+ Manifest（全机快捷方式）。缓存 3 分钟。
     */
    public static synchronized java.util.Map<String, java.util.List<SC>> fullMap(Context c) {
        // Synchronized, so concurrent callers build the map only once; a hit within three minutes
        // returns the cached map.
        if (sFull != null && System.currentTimeMillis() - sFullAt < 180000) return sFull;
        java.util.Map<String, java.util.List<SC>> out = allStaticXml(c);
        // XML entries are added first, so their action and class survive and manifest entries only
        // add new ids or fill in labels.
        mergeInto(out, allManifest(c));
        sFull = out; sFullAt = System.currentTimeMillis();
        return out;
    }

    /** 把 from 并入 into：同包同 id 不重复，原标签缺失或等于 id 时用新标签；新包整包追加。 */
    public static void mergeInto(java.util.Map<String, java.util.List<SC>> into,
                                 java.util.Map<String, java.util.List<SC>> from) {
        // Packages present in into but absent from from are left unchanged.
        if (from == null) return;
        for (java.util.Map.Entry<String, java.util.List<SC>> e : from.entrySet()) {
            java.util.List<SC> dst = into.get(e.getKey());
            // A new package gets a fresh list, but its SC objects are shared with from.
            if (dst == null) { into.put(e.getKey(), new java.util.ArrayList<>(e.getValue())); continue; }
            for (SC s : e.getValue()) {
                boolean found = false;
                for (SC d : dst) {
                    if (d.id.equals(s.id)) {
                        // A label equal to its id is the XML fallback, so it is replaced; if into
                        // has A with x labelled "x" and from has A with x labelled "Compose" plus
                        // y, x becomes "Compose" and y is appended.
                        if ((d.label == null || d.label.equals(d.id)) && s.label != null) d.label = s.label;
                        found = true; break;
                    }
                }
                if (!found) dst.add(s);
            }
        }
    }

    /** 某包的快捷方式：先解析其「资源XML」，再并入 LauncherApps 查到的「Manifest 静态」与「动态」。 */
    public static java.util.List<SC> of(Context c, String pkg) {
        java.util.List<SC> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // 1) 资源 XML（android.app.shortcuts）—— 能取出 action/class
        try {
            PackageManager pm = c.getPackageManager();
            // Only the launch activity's meta-data is parsed here, not that of other launcher
            // activities in the package.
            Intent main = pm.getLaunchIntentForPackage(pkg);
            if (main != null && main.getComponent() != null) {
                android.content.pm.ActivityInfo ai = pm.getActivityInfo(main.getComponent(), PackageManager.GET_META_DATA);
                if (ai != null) parseFromInfo(c, ai, out, seen);
            }
        } catch (Throwable t) { Log.e("AppShortcuts", "of(xml) " + pkg + ": " + t); }

        // 2) LauncherApps 并入 Manifest/动态（跳过 XML 里已有的 id）
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                LauncherApps la = (LauncherApps) c.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                if (la != null) {
                    LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
                    // Unlike allManifest, dynamic shortcuts are included and flagged through
                    // isDynamic.
                    q.setQueryFlags(Q_MANIFEST | Q_DYNAMIC);
                    q.setPackage(pkg);
                    java.util.List<ShortcutInfo> list = la.getShortcuts(q, android.os.Process.myUserHandle());
                    if (list != null) for (ShortcutInfo si : list) {
                        // Ids already taken from XML win, so those entries keep their action and
                        // class.
                        if (si == null || si.getId() == null || seen.contains(si.getId())) continue;
                        SC s = new SC(); s.id = si.getId(); s.label = labelOf(si); s.dynamic = si.isDynamic();
                        out.add(s); seen.add(s.id);
                    }
                }
            } catch (Throwable t) { Log.e("AppShortcuts", "of(launcher) " + pkg + ": " + t); }
        }
        return out;
    }

    /**
     * Tries the short label, then the long label, then falls back to the id.
     */
    private static String labelOf(ShortcutInfo si) {
        try {
            if (si.getShortLabel() != null) return si.getShortLabel().toString();
            if (si.getLongLabel() != null) return si.getLongLabel().toString();
        } catch (Throwable ignore) {}
        return si.getId();
    }

    /**
     * 启动快捷方式。优先用 LauncherApps.startShortcut；
     * 失败再退到「资源 XML」解析出的直接 Intent。
     */
    public static boolean launch(Context c, String pkg, String id) {
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                LauncherApps la = (LauncherApps) c.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                if (la != null) {
                    // A call that does not throw counts as success; a throw or a null service
                    // falls through to the XML intent.
                    la.startShortcut(pkg, id, null, null, android.os.Process.myUserHandle());
                    return true;
                }
            } catch (Throwable t) { Log.e("AppShortcuts", "startShortcut blocked: " + t); }
        }
        // Only XML entries carry cls, so a shortcut known only to LauncherApps cannot be started
        // this way.
        for (SC s : of(c, pkg)) {
            if (id.equals(s.id) && s.cls != null) {
                try {
                    Intent it = new Intent(s.action != null ? s.action : Intent.ACTION_VIEW);
                    it.setClassName(pkg, s.cls);
                    // NEW_TASK is required when c is not an Activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(it);
                    return true;
                } catch (Throwable t) { Log.e("AppShortcuts", "direct intent blocked: " + t); }
            }
        }
        // False means neither route started anything.
        return false;
    }

    /** 解析一个 ActivityInfo 的资源 XML（android.app.shortcuts），把其中声明且未见过的快捷方式追加到 out。 */
    private static void parseFromInfo(Context c, android.content.pm.ActivityInfo ai,
                               java.util.List<SC> out, java.util.Set<String> seen) {
        PackageManager pm = c.getPackageManager();
        if (ai.metaData == null || !ai.metaData.containsKey("android.app.shortcuts")) return;
        android.content.res.XmlResourceParser parser = null;
        // Errors are logged; shortcuts added before the error stay in out, and the finally block
        // closes the parser either way.
        try {
            parser = ai.loadXmlMetaData(pm, "android.app.shortcuts");
            if (parser == null) return;
            android.content.res.Resources res = pm.getResourcesForApplication(ai.packageName);
            // State of the shortcut element currently open; the id, action and class are reset at
            // each shortcut start tag.
            String curId = null, shortAction = null, targetClass = null; int labelRes = 0;
            int event = parser.next();
            while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                if (event == org.xmlpull.v1.XmlPullParser.START_TAG) {
                    String n = parser.getName();
                    if ("shortcut".equals(n)) {
                        curId = parser.getAttributeValue(ANDROID_NS, "shortcutId");
                        shortAction = null; targetClass = null;
                        labelRes = parser.getAttributeResourceValue(ANDROID_NS, "shortcutShortLabel", 0);
                    } else if ("intent".equals(n) && curId != null) {
                        // An intent is recorded only inside a shortcut that has an id; if there
                        // are several intents, the last one wins.
                        shortAction = parser.getAttributeValue(ANDROID_NS, "action");
                        targetClass = parser.getAttributeValue(ANDROID_NS, "targetClass");
                    }
                } else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && "shortcut".equals(parser.getName())) {
                    // The entry is emitted at the closing tag; empty ids and ids already in seen
                    // are skipped.
                    if (curId != null && curId.length() > 0 && !seen.contains(curId)) {
                        SC s = new SC();
                        s.id = curId; s.action = shortAction; s.cls = targetClass; s.label = curId;
                        // The label starts as the id and is replaced by the string resource when
                        // that resolves.
                        if (labelRes != 0) { try { s.label = res.getString(labelRes); } catch (Throwable ignore) {} }
                        out.add(s); seen.add(curId);
                    }
                    // Clearing curId keeps an intent outside any shortcut from being recorded.
                    curId = null;
                }
                event = parser.next();
            }
        } catch (Throwable t) { Log.e("AppShortcuts", "parse " + ai.packageName + ": " + t); }
        finally { if (parser != null) try { parser.close(); } catch (Exception ignore) {} }
    }

    /**
     * 取某快捷方式的显示名。优先查传入的 all（全机合并表），其次 of(pkg)，找不到才用原 id。
     */
    public static String labelOf(Context c, java.util.Map<String, java.util.List<SC>> all, String pkg, String id) {
        // A null map skips straight to of.
        if (all != null) {
            java.util.List<SC> l = all.get(pkg);
            if (l != null) for (SC s : l) if (s.id.equals(id)) return s.label;
        }
        // Falls back to of, which parses the XML again and queries LauncherApps for this package.
        for (SC s : of(c, pkg)) if (s.id.equals(id)) return s.label;
        return id;
    }
}

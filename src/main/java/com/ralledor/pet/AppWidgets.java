/*
 * Lists the home-screen widgets that installed apps provide, giving each a label and icon and
 * sorting them by label without regard to case. `list` caches the scan result in static fields for
 * two minutes under the class lock, and `invalidate` forces the next call to rescan. `find`,
 * `labelOf`, `pin`, `countByPkg` and `of` all go through `list`, so they share the cached snapshot
 * and may see data up to two minutes old. `pin` asks the launcher to show its add-widget dialog
 * and shows a toast with manual steps when it can't.
 */
package com.ralledor.pet;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 桌面小部件扫描：列出已安装应用提供的小部件。 */
public final class AppWidgets {
    private AppWidgets(){}

    /**
     * One record per widget provider, filled in by `scan`; `find` matches on `provider`, while
     * `pkg` and `cls` are kept as plain strings for grouping and display.
     */
    public static final class WD {
        public ComponentName provider;
        public String pkg, cls, label;
        public Drawable icon;
    }

    /**
     * The list handed to callers is this cached object itself, so every caller shares it until it
     * expires or `invalidate` clears it.
     */
    private static List<WD> sCache = null;
    private static long sCacheAt = 0;

    public static synchronized void invalidate(){ sCache=null; sCacheAt=0; }

    /** 列出所有已安装的桌面小部件（按名字排好序）。缓存 2 分钟。 */
    public static synchronized List<WD> list(Context c){
        // 120000 ms is two minutes: a scan at time t is reused by a call at t+90 s, and a call at
        // t+130 s rescans. An empty scan result is cached in the same way.
        if (sCache!=null && System.currentTimeMillis()-sCacheAt<120000) return sCache;
        sCache = scan(c); sCacheAt = System.currentTimeMillis(); return sCache;
    }

    private static List<WD> scan(Context c){
        List<WD> out = new ArrayList<>();
        // If the manager or the loop throws, the widgets gathered so far are still sorted and
        // returned, possibly as an empty list.
        try{
            AppWidgetManager awm = AppWidgetManager.getInstance(c);
            List<AppWidgetProviderInfo> infos = awm.getInstalledProviders();
            PackageManager pm = c.getPackageManager();
            for (AppWidgetProviderInfo info : infos){
                ComponentName cn = info.provider;
                if (cn==null) continue;
                WD w = new WD();
                w.provider = cn; w.pkg = cn.getPackageName(); w.cls = cn.getClassName();
                // Label fallbacks in order: the provider's own label; the short class name if
                // loading throws; the app label from `Actions` if the label is null or blank; and
                // the short class name again if that is still null.
                try{ CharSequence l = info.loadLabel(pm); w.label = l==null ? null : l.toString(); }catch(Exception e){ w.label = cn.getShortClassName(); }
                if (w.label==null || w.label.trim().isEmpty()) w.label = Actions.appLabel(c,w.pkg);
                if (w.label==null) w.label = cn.getShortClassName();
                // The icon is loaded at the screen's density. If that fails or gives null, the
                // app's icon is used, and the icon can still end up null.
                try{ w.icon = info.loadIcon(c, c.getResources().getDisplayMetrics().densityDpi); }catch(Exception e){}
                if (w.icon==null){ try{ w.icon = pm.getApplicationIcon(w.pkg); }catch(Exception e){} }
                out.add(w);
            }
        }catch(Exception e){}
        // Null labels compare as the empty string, so they sort to the front.
        Collections.sort(out, new Comparator<WD>(){
            public int compare(WD a, WD b){ return safe(a.label).compareToIgnoreCase(safe(b.label)); }
            private String safe(String s){ return s==null?"":s; }
        });
        return out;
    }

    /** 按包名+类名找回某个小部件（找不到返回 null —— 比如应用被卸载了）。 */
    public static WD find(Context c, String pkg, String cls){
        // Any exception, such as one from the `ComponentName` constructor, ends the search and
        // returns null.
        try{
            ComponentName cn = new ComponentName(pkg, cls);
            for (WD w : list(c)) if (cn.equals(w.provider)) return w;
        }catch(Exception e){}
        return null;
    }

    /** 友好名：找得到就用部件名，否则用应用名加「小部件」。 */
    public static String labelOf(Context c, String pkg, String cls){
        // When no widget is found, the result is the app label plus "小部件", or just "小部件" when the
        // app label is null.
        WD w = find(c,pkg,cls); if (w!=null) return w.label;
        String app = Actions.appLabel(c,pkg);
        return app!=null ? app+" 小部件" : "小部件";
    }

    /** 弹系统"添加到桌面"那个确认框；不支持时提示用户自己去桌面添加。 */
    public static boolean pin(Context c, String pkg, String cls){
        // This goes through the cached list, so a widget removed within the last two minutes can
        // still be found here.
        WD w = find(c,pkg,cls);
        if (w==null){
            Toast.makeText(c,"这个小部件已经不在了（应用可能卸载了）",Toast.LENGTH_SHORT).show();
            return false;
        }
        try{
            AppWidgetManager awm = AppWidgetManager.getInstance(c);
            // Pin requests exist only from API 26, and the short-circuit keeps older devices from
            // calling them. A false result or an exception from the launcher falls through to the
            // toast below.
            if (Build.VERSION.SDK_INT>=26 && awm.isRequestPinAppWidgetSupported()){
                if (awm.requestPinAppWidget(w.provider, null, null)) return true;
            }
        }catch(Exception e){}
        // 这台设备不支持一键固定 → 只好叫用户自己到桌面添加，至少告诉他去找什么
        Toast.makeText(c,"这个桌面不支持一键添加：长按桌面空白处 →「小部件」里找「"+w.label+"」",Toast.LENGTH_LONG).show();
        return false;
    }

    /** 每个包下有几个小部件。 */
    public static Map<String,Integer> countByPkg(Context c){
        // The map holds an entry only for packages that have at least one widget. For example, two
        // widgets from one package give that package a count of 2.
        Map<String,Integer> m = new HashMap<>();
        for (WD w : list(c)){
            Integer n = m.get(w.pkg);
            m.put(w.pkg, n==null?1:n+1);
        }
        return m;
    }

    /** 某个包下的全部小部件。 */
    public static List<WD> of(Context c, String pkg){
        List<WD> out = new ArrayList<>();
        // `pkg` must be non-null, because `equals` is called on it.
        for (WD w : list(c)) if (pkg.equals(w.pkg)) out.add(w);
        return out;
    }
}

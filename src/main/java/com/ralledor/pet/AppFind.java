/*
 * Turns a loosely spoken app name into the package of an installed launcher app, and then opens
 * the app, shows its settings page or starts its uninstall. all builds a list of every launcher
 * app, sorted by label and kept for 60 seconds in the shared static cache. find tidies the query,
 * looks it up in the alias table, scores each cached entry with score, adds a bonus for recent use
 * and returns the top entries by score. best accepts the top hit only when its score is high and
 * clearly ahead of the runner-up. stripCmd and tidy clean spoken input before it is matched.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模糊名字 → 包名。
 *
 * 返回带**置信分**的结果，方便上层做"高置信直接开、还不确定才问一句"：
 *   - best(c, raw) 只返回分数够高、且没歧义的那一个（null = 没把握）。
 *
 * 匹配规则：
 *   精确 > 别名 > 前缀 > 包含 > 反向包含（用户说更长名的子串）。
 */
public final class AppFind {

    /**
     * The threshold used by best. Package-name matches score 38, or 44 with the recency bonus, so
     * they never reach it. Every label-based match scores at least 64.
     */
    public static final int SURE = 55;  // 确定阈值
    private AppFind() {}

    /**
     * Entries held in the cache always have score 0. find puts its scores on new Hit objects, so
     * the shared cache entries are never changed.
     */
    public static final class Hit {
        public String pkg;
        public String name;
        public int score;
        public Hit(String p, String n, int s) { pkg = p; name = n; score = s; }
    }

    // 缓存（扫一次昂贵）
    private static final List<Hit> cache = new ArrayList<Hit>();
    /**
     * Time of the last scan in milliseconds. A value of 0 makes the next call to all rescan.
     */
    private static long builtAt = 0;
    /**
     * Filled lazily from ALIAS by aliasMap. Keys are lowercased and trimmed, and values are the
     * target app labels.
     */
    private static final Map<String, String> alias = new HashMap<String, String>();

    // 有名的别名
    private static final String[][] ALIAS = new String[][]{
        {"相机","相机"},{"拍照","相机"},{"照相","相机"},{"camera","相机"},
        {"微信","微信"},{"wechat","微信"},{"weixin","微信"},{"wx","微信"},
        {"支付宝","支付宝"},{"zhifubao","支付宝"},{"alipay","支付宝"},{"付款码","支付宝"},
        {"淘宝","淘宝"},{"taobao","淘宝"},{"京东","京东"},{"抖音","抖音"},
        {"douyin","抖音"},{"tiktok","抖音"},{"快手","快手"},{"qq","QQ"},
        {"购物","淘宝"},
        {"地图","地图"},{"导航","地图"},{"高德","高德"},{"百度地图","百度地图"},
        {"外卖","美团"},{"美团","美团"},{"饿了么","饿了么"},
        {"打车","滴滴"},{"滴滴","滴滴"},
        {"音乐","音乐"},{"music","音乐"},{"听歌","音乐"},{"视频","视频"},
        {"浏览器","浏览器"},{"browser","浏览器"},{"上网","浏览器"},
        {"相册","相册"},{"照片","相册"},{"我的照片","相册"},{"gallery","相册"},
        {"日历","日历"},{"calendar","日历"},{"时钟","时钟"},{"闹钟程式","时钟"},{"clock","时钟"},
        {"计算器","计算器"},{"calculator","计算器"},
        {"备忘录","备忘录"},{"笔记","备忘录"},{"记事","便签"},
        {"短信","短信"},{"信息","信息"},{"消息","短信"},{"message","短信"},
        {"电话","电话"},{"拨号","电话"},{"dial","电话"},{"联系人","联系人"},{"通讯录","联系人"},
        {"设置","设置"},{"settings","设置"},{"wifi","设置"},{"无线网","设置"},{"蓝牙","设置"},
        {"应用商店","应用商店"},{"商店","应用商店"},{"store","应用商店"},
        {"邮箱","邮箱"},{"邮件","邮箱"},{"mail","邮箱"},
        // 更多常见中文 app
        {"b站","哔哩哔哩"},{"bilibili","哔哩哔哩"},{"哔哩哔哩","哔哩哔哩"},
        {"知乎","知乎"},{"微博","微博"},{"小红书","小红书"},
        {"网易云","网易云音乐"},{"网易云音乐","网易云音乐"},
        {"书","阅读"},{"小说","阅读"},
        {"文件管理","文件管理"},{"我的文件","文件管理"},
        {"录音","录音机"},{"录音机","录音机"},
        {"健康","运动健康"},{"运动","运动健康"},
        {"游戏中心","游戏"},
        {"翻译","翻译"},{"fanyi","翻译"},
    };

    /**
     * Synchronized so the map is filled only once, even when two threads call it at the same time.
     */
    private static synchronized Map<String, String> aliasMap() {
        if (alias.isEmpty()) {
            for (String[] p : ALIAS) {
                String k = p[0].toLowerCase().trim();
                if (!k.isEmpty()) alias.put(k, p[1]);
            }
        }
        return alias;
    }

    /** 桌面上所有可启动的程序（缓存 60 秒）。 */
    public static synchronized List<Hit> all(Context c) {
        long now = System.currentTimeMillis();
        // An empty result is never served from the cache, so a scan that found nothing is retried
        // on the next call.
        if (!cache.isEmpty() && now - builtAt < 60000) return cache;

        List<Hit> out = new ArrayList<Hit>();
        try {
            PackageManager pm = c.getPackageManager();
            Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> ris = pm.queryIntentActivities(it, 0);
            Map<String, String> seen = new HashMap<String, String>();
            if (ris != null) {
                for (ResolveInfo ri : ris) {
                    if (ri == null || ri.activityInfo == null) continue;
                    String pk = ri.activityInfo.packageName;
                    // When one package has several launcher activities, only the first one is
                    // kept, together with its label.
                    if (pk == null || seen.containsKey(pk)) continue;
                    // Leaves this app out of its own list.
                    if (pk.equals(c.getPackageName())) continue;
                    String nm;
                    // If a label fails to load, that entry is skipped and the scan carries on.
                    try { nm = String.valueOf(ri.loadLabel(pm)); } catch (Throwable t) { continue; }
                    if (nm == null || nm.trim().isEmpty()) continue;
                    seen.put(pk, nm);
                    out.add(new Hit(pk, nm.trim(), 0));
                }
            }
        } catch (Throwable ignored) {}
        // Sorts by label without regard to case, so callers that list the apps get them in
        // alphabetical order.
        Collections.sort(out, new Comparator<Hit>() {
            public int compare(Hit a, Hit b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // The same list object is refilled and returned, so callers share it.
        cache.clear();
        cache.addAll(out);
        builtAt = now;
        return cache;
    }

    /** 桌面上有几个程序。 */
    public static int count(Context c) {
        try { return all(c).size(); } catch (Throwable t) { return 0; }
    }

    /**
     * Forces the next call to all to rescan, for example after an app is installed or removed.
     */
    public static void invalidate() {
        cache.clear();
        builtAt = 0;
    }

    /**
     * 按用户输入要找什么 → 返回候选，按分从高到低。
     */
    public static List<Hit> find(Context c, String raw, int max) {
        List<Hit> out = new ArrayList<Hit>();
        if (c == null || raw == null) return out;
        // If the query has no Chinese characters, ASCII letters or digits left after cleaning, the
        // result is empty.
        String q = tidy(raw);
        if (q.isEmpty()) return out;

        // The alias lookup uses the whole cleaned query. For example, "camera" maps to the camera
        // label.
        String mapped = aliasMap().get(q.toLowerCase());   // 别名替换

        // This is checked once per query and not once per app.
        boolean usageOk = UsageRank.usageAccessGranted(c);

        for (Hit h : all(c)) {
            int s = score(h, q, mapped);
            if (s <= 0) continue;
            if (usageOk) {
                try {
                    long t = UsageRank.lastUsedOf(c, h.pkg);
                    // Adds 6 points when the app was used within the last 3 days (259,200,000 ms).
                    // This can break close ties, but it never turns a score of 0 into a match.
                    if (t > 0 && System.currentTimeMillis() - t < 3 * 24 * 3600_000L) s += 6;
                } catch (Throwable ignored) {}
            }
            Hit s2 = new Hit(h.pkg, h.name, s);
            out.add(s2);
        }
        // Sorts by score, highest first. When two scores are equal, the shorter label comes first.
        Collections.sort(out, new Comparator<Hit>() {
            public int compare(Hit a, Hit b) {
                if (b.score != a.score) return b.score - a.score;
                return a.name.length() - b.name.length();   // 同分名字短的靠前
            }
        });
        // A max of zero or less means the 5 best results.
        if (max <= 0) max = 5;
        while (out.size() > max) out.remove(out.size() - 1);
        return out;
    }

    /**
     * 高置信版：只返回"确定"就是它的那一个；没把握返回 null。
     */
    public static Hit best(Context c, String raw) {
        // Only the top two results matter here.
        List<Hit> l = find(c, raw, 3);
        if (l.isEmpty()) return null;
        Hit h = l.get(0);
        if (h.score < SURE) return null;
        // For example, scores of 84 and 78 differ by 6, so best returns null. Scores of 100 and 70
        // return the first hit.
        if (l.size() >= 2 && h.score - l.get(1).score < 8) return null;  // 太接近 = 有歧义
        return h;
    }

    /**
     * The checks run in order and the first match wins. For example, the query "cal" against the
     * label "Calculator" fails the exact check and then passes the prefix check, giving 84.
     */
    private static int score(Hit h, String q, String mapped) {
        String nm = h.name.toLowerCase();
        String low = q.toLowerCase();
        if (nm.equals(low)) return 100;                                   // 精确
        if (mapped != null && nm.equals(mapped.toLowerCase())) return 94;  // 别名精确
        if (nm.startsWith(low)) return 84;                                // 前缀
        if (nm.contains(low)) return 70;                                  // 包含
        // This is the alias-contains check. The reverse check below gives 66, which is more than
        // 64, but it is only reached when both contains checks fail. For example, the label "maps"
        // and the query "mapsnavigation" score 66.
        if (mapped != null && nm.contains(mapped.toLowerCase())) return 64;
        // 反向包含：用户说了个更长的名字，其中一段匹上 app 名
        if (nm.length() >= 2 && low.startsWith(nm)) return 66;
        // 包名含关键字
        if (h.pkg != null && h.pkg.toLowerCase().contains(low) && low.length() >= 3) return 38;
        // No match at all, so find drops this app.
        return 0;
    }

    /** 真打开这个程序。 */
    public static boolean open(Context c, String pkg) {
        if (c == null || pkg == null || pkg.isEmpty()) return false;
        try {
            Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
            // A package with no launch intent goes to the catch, which shows a toast and returns
            // false.
            if (i == null) throw new Exception("这个应用没有桌面入口");
            // NEW_TASK is needed because c may be a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            c.startActivity(i);
            return true;
        } catch (Throwable t) {
            // A failure to show the toast is ignored, so the method still returns false.
            try { Toast.makeText(c, "打开不了：" + pkg, Toast.LENGTH_SHORT).show(); } catch (Throwable x) {}
            return false;
        }
    }

    /** 打开这个程序的系统详情页。 */
    public static boolean info(Context c, String pkg) {
        if (c == null || pkg == null || pkg.isEmpty()) return false;
        try {
            // A return of true only means the settings screen was started, not that anything was
            // changed there.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    public static boolean uninstall(Context c, String pkg) {
        if (c == null || pkg == null || pkg.isEmpty()) return false;
        try {
            // Opens the system uninstall prompt. A return of true does not mean the user confirmed
            // the uninstall.
            Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    public static String label(Context c, String pkg) {
        if (pkg == null) return "";
        try {
            // The cached launcher list is checked first. Actions.appLabel is asked only for
            // packages not found there.
            for (Hit h : all(c)) if (h.pkg.equals(pkg)) return h.name;
        } catch (Throwable ignored) {}
        // If there is no label, the package name is returned.
        String n = Actions.appLabel(c, pkg);
        return n == null ? pkg : n;
    }

    /** "帮我打开一下"、"打开QQ"、"启动微信" → 去指令词。 */
    public static String stripCmd(String s) {
        // Longer phrases come before their shorter forms, so the longest matching prefix is
        // stripped first.
        String[] pre = new String[]{"帮我打开一下","帮我打开","给我打开","打开一下","打开软件",
            "打开应用","帮我启动","启动一下","启动应用","启动","运行","打开","切到","切换到",
            "进一下","进入","open","start"};
        String[] suf = new String[]{"这个软件","这个应用","软件","应用","app","APP","的程序"};
        String t = s == null ? "" : s.trim();
        for (String p : pre) {
            // Only one prefix is removed, and only when some text is left after it.
            if (t.startsWith(p) && t.length() > p.length()) {
                t = t.substring(p.length());
                break;
            }
        }
        // Command words left anywhere in the text become spaces. tidy removes those spaces later.
        for (String p : pre) if (t.contains(p)) t = t.replace(p, " ");
        // Each suffix is tried in turn. For example, "open camera app" becomes " camera app" after
        // the prefix step, then " camera " after the suffix step, and then "camera" after tidy.
        for (String q : suf) {
            if (t.endsWith(q) && t.length() > q.length()) t = t.substring(0, t.length() - q.length());
        }
        // Removes filler words and then drops all other characters.
        return tidy(t.replace("吧","").replace("好吗","").replace("一下",""));
    }

    /** 只留中文、字母、数字。 */
    public static String tidy(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Keeps the CJK Unified Ideographs block, ASCII letters and digits. Spaces and
            // punctuation are removed, so the trim below has nothing left to remove.
            if (ch >= 0x4e00 && ch <= 0x9fff) b.append(ch);
            else if (ch >= 'a' && ch <= 'z') b.append(ch);
            else if (ch >= 'A' && ch <= 'Z') b.append(ch);
            else if (ch >= '0' && ch <= '9') b.append(ch);
        }
        return b.toString().trim();
    }
}

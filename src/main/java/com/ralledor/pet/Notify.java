/*
 * Relays system notifications to PetService as short speech lines. handle checks each one in
 * order: the on switch, its source, extracted text, quiet hours, the app-list and keyword filters,
 * a repeat and minimum-gap throttle, and a daily cap. Only then does it record the throttle state
 * in Prefs and call deliver. The picked-app list is stored in Prefs as one comma-joined string
 * that list, add and remove rewrite whole. granted reads the system listener setting to report
 * whether access was given.
 */
package com.ralledor.pet;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

// 通知摘要：靠 NotifyService 接到系统通知（需用户开「通知使用权」），经去重 + 日上限 + 深夜不播（Mind.isQuiet）后交给 PetService 冒气泡。
public final class Notify {
    private Notify() {}
    /**
     * Minimum gap after the last delivered notification, whatever its app or text.
     */
    private static final long SAME_WINDOW = 20_000L;
    /**
     * Longer window during which an identical app, title and body combination is not repeated.
     */
    private static final long DUP_WINDOW = 180_000L;
    /**
     * Daily delivery cap; the counter restarts when Prefs reports a new day key.
     */
    private static final int MAX_PER_DAY = 30;
    /**
     * Written only by markBound; bound does not read it.
     */
    private static final String PREF_BOUND = "noti_bound";

    /** 系统级判定：enabled_notification_listeners 里含本包 NotifyService 才算拿到了「通知使用权」。 */
    public static boolean granted(Context c) {
        try {
            // The setting holds flattened component names separated by colons.
            String flat = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
            if (flat == null || flat.isEmpty()) return false;
            String me = c.getPackageName();
            String svc = NotifyService.class.getName();
            for (String part : flat.split(":")) {
                if (part == null) continue;
                if (part.equals(me + "/" + svc)) return true;
                // Unflattening also matches entries written with the short class form, which the
                // exact string comparison above would miss.
                ComponentName cn = ComponentName.unflattenFromString(part);
                if (cn != null && me.equals(cn.getPackageName()) && svc.equals(cn.getClassName())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 把「已绑定」旗标写进 prefs。 */
    public static void markBound(Context c, boolean b) {
        try {
            c.getSharedPreferences("nova_pet", Context.MODE_PRIVATE).edit().putBoolean(PREF_BOUND, b).apply();
        } catch (Throwable ignored) {}
    }

    public static boolean bound(Context c) {
        // 不看 prefs 旗标，只认系统级判定。
        return granted(c);
    }

    public static android.content.Intent settingsIntent() { return new android.content.Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"); }

    public static java.util.List<String> list(Context c) { return split(new Prefs(c).notifyPkgs()); }
    public static boolean contains(Context c, String pkg) { return pkg != null && !pkg.isEmpty() && list(c).contains(pkg); }
    public static void add(Context c, String pkg) {
        if (pkg == null || pkg.isEmpty()) return;
        // Reads the stored list, appends only if absent so duplicates never arise here, then
        // writes the whole list back.
        java.util.List<String> l = list(c); if (!l.contains(pkg)) l.add(pkg); new Prefs(c).notifyPkgs(join(l));
    }
    public static void remove(Context c, String pkg) {
        // Removes the first matching entry; an unknown package just rewrites the list unchanged.
        java.util.List<String> l = list(c); l.remove(pkg); new Prefs(c).notifyPkgs(join(l));
    }
    public static String label(Context c, String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence n = pm.getApplicationLabel(ai);
            String s = n == null ? "" : n.toString();
            // Falls back to the package name when the label is empty or the lookup throws, for
            // example for an app that is not installed.
            return s.isEmpty() ? pkg : s;
        } catch (Throwable e) { return pkg; }
    }
    private static java.util.List<String> split(String s) {
        java.util.List<String> out = new java.util.ArrayList<>(); if (s == null || s.isEmpty()) return out;
        // Entries are trimmed and blanks dropped, so "a, ,b" yields [a, b].
        for (String p : s.split(",")) if (p != null && !p.trim().isEmpty()) out.add(p.trim()); return out;
    }
    private static String join(java.util.List<String> l) {
        StringBuilder sb = new StringBuilder();
        for (String s : l) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        return sb.toString();
    }
    public static String trimPkg(String s) { return s == null ? "" : s.trim(); }
    public static boolean blank(String s) { return TextUtils.isEmpty(s); }

    /** 处理一条系统通知：过滤、去重、日上限后交给 PetService 冒「App｜摘要」气泡。 */
    public static boolean handle(Context c, StatusBarNotification sbn) {
        if (c == null || sbn == null) return false;
        Prefs p = new Prefs(c);
        if (!p.notifyOn()) return false;
        String pkg = sbn.getPackageName();
        if (pkg == null || pkg.isEmpty()) return false;
        if (pkg.equals(c.getPackageName())) return false;     // 自己的通知不播
        if (sbn.isOngoing()) return false;                    // 常驻通知不播

        Notification n = sbn.getNotification(); if (n == null) return false;
        Bundle ex = n.extras;
        // Each call to first returns the first non-empty extra in the given key order, so the
        // plain title wins over the big title.
        String title = first(ex, Notification.EXTRA_TITLE, Notification.EXTRA_TITLE_BIG, Notification.EXTRA_TITLE,
                Notification.EXTRA_CONVERSATION_TITLE);
        String text = first(ex, Notification.EXTRA_BIG_TEXT, Notification.EXTRA_TEXT,
                Notification.EXTRA_TEXT_LINES, Notification.EXTRA_SUB_TEXT, Notification.EXTRA_TEXT);
        if (title == null) title = "";
        if (text == null) text = "";
        // A notification needs some text in either the title or the body to be spoken.
        if (title.isEmpty() && text.isEmpty()) return false;
        // If the quiet check throws, the notification is not blocked and carries on.
        try { if (Mind.isQuiet(c)) return false; } catch (Throwable ignored) {}

        // Computed once. It lets unpicked apps through in mode 0, gates keyword-only mode, and
        // becomes the important flag.
        boolean hit = keyword(title) || keyword(text);
        // 模式 0 只放行挑选过的 App，命中关键词的例外
        if (p.notifyMode() == 0 && !contains(c, pkg) && !hit) return false;
        // Keyword-only mode is stricter than the app list: even picked apps need a hit.
        if (p.notifyKeyword() && !hit) return false;

        String body = pick(title, text);
        String app = label(c, pkg);
        long now = System.currentTimeMillis();
        String key = pkg + "|" + title + "|" + body;
        // Example: last delivery at 0 s with key K. A different key at 15 s is dropped by the gap
        // check. K again at 60 s is dropped here. A different key at 60 s passes.
        if (key.equals(p.notifyLastKey()) && now - p.notifyLastAt() < DUP_WINDOW) return false;
        if (now - p.notifyLastAt() < SAME_WINDOW) return false;
        String today = new Prefs(c).todayKey();
        // A new day key resets the counter before the cap is compared.
        if (!today.equals(p.notifyTodayDay())) { p.notifyTodayDay(today); p.notifyTodayN(0); }
        if (p.notifyTodayN() >= MAX_PER_DAY) return false;
        // Throttle state is written only after every check passes, so dropped notifications never
        // extend the windows.
        p.notifyLastKey(key); p.notifyLastAt(now);
        p.notifyTodayN(p.notifyTodayN() + 1);
        deliver(c, app, body, hit);
        return true;
    }

    /**
     * Sends a fixed sample marked important straight to deliver, skipping the filters, the
     * throttle and the daily count.
     */
    public static void test(Context c) {
        deliver(c, "微信示例", "快递已到菜鸟驿站，取件码 8-3-2201", true);
    }

    private static void deliver(Context c, String app, String body, boolean important) {
        try {
            Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.NOTICE").putExtra("app", app)
                    .putExtra("line", body).putExtra("hot", important);
            if (Build.VERSION.SDK_INT >= 26) {
                // If the foreground start throws, it falls back to a plain startService; errors
                // from that are swallowed too.
                try { c.startForegroundService(i); return; } catch (Throwable ignored) {}
            }
            c.startService(i);
        } catch (Throwable ignored) {}
    }

    private static String pick(String title, String body) {
        String t = one(title), b = one(body);
        if (t.isEmpty()) return cut(b);
        if (b.isEmpty()) return cut(t);
        if (t.equals(b)) return cut(t);
        // The longer text is kept alone. Title "张三" with body "晚上吃饭吗" gives just the body, while a
        // title longer than its body is joined as "title：body".
        return b.length() >= t.length() ? cut(b) : cut(t + "：" + b);
    }
    private static String one(String s) { return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim(); }
    /**
     * Line breaks become spaces, then anything over 46 characters is cut: 50 characters become 46
     * plus an ellipsis.
     */
    private static String cut(String s) { s = one(s); return s.length() > 46 ? s.substring(0, 46) + "…" : s; }
    private static String first(Bundle ex, String... keys) {
        if (ex == null) return "";
        for (String k : keys) { CharSequence cs = ex.getCharSequence(k); if (cs != null && cs.length() > 0) return cs.toString(); }
        try {
            // Fallback when every key is empty: non-empty inbox-style lines are joined with single
            // spaces.
            CharSequence[] lines = ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                StringBuilder sb = new StringBuilder();
                for (CharSequence cs : lines) { if (cs != null && cs.length() > 0) { if (sb.length() > 0) sb.append(' '); sb.append(cs); } }
                if (sb.length() > 0) return sb.toString();
            }
        } catch (Throwable ignored) {}
        return "";
    }
    private static final String[] KEYWORDS = {"验证码","校验码","动态码","verification code","快递","取件","驿站","快递柜","物流","已发货","派送","签收","外卖","骑手","送达","出餐","到账","转账","收款","付款成功","余额不足","信用卡","还款","未接来电","来电","未接","语音留言","红包","中奖","抢票","候补","航班","列车","改签","退票","面试","预约","挂号","体检","会议提醒","明天","登录","异地登录","安全提醒","异常"};
    public static boolean keyword(String s) {
        if (s == null || s.isEmpty()) return false;
        // The match is a case-insensitive substring test, so "Verification Code" inside longer
        // text counts as a hit.
        String low = s.toLowerCase();
        for (String k : KEYWORDS) if (low.contains(k.toLowerCase())) return true;
        return false;
    }

    public static String summary(android.app.Activity a) {
        Prefs p = new Prefs(a);
        if (!p.notifyOn()) return "没开";
        if (!granted(a)) return "没授权";
        int n = list(a).size();
        String m = p.notifyMode() == 0 ? ("只念 " + n + " 个应用") : "全都念";
        // The keyword-only label overrides the mode label, matching how handle gives that setting
        // priority.
        if (p.notifyKeyword()) m = "只看重要的";
        return "开着 · " + m;
    }
}

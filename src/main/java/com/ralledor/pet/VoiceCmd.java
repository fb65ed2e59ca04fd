/*
 * Routes a spoken sentence to one of six installed-app actions and returns the first non-null
 * reply. The handlers are tried in a fixed order: delete, stop, usage time, count, ask, then open.
 * Most handlers find their trigger phrase by substring match and cut the app name from the words
 * around it with cleanTarget. They then resolve that name to installed apps through AppFind.
 * Uninstall and stop only bring up system screens, and usage time needs usage access before it
 * reads today's minutes. A null result means no handler claimed the sentence.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

/**
 * 把"动嘴做事"这件事能做的部分，全交出去。
 *
 * 分层：
 *   - tryOpen：真调起来，打不开就照实说
 *   - tryAsk ：只查不动，把候选名字报给人，点不点自己决定
 *   - tryDelete：只摆出卸载界面，永远不替人按「确定」
 *   - tryStop：别人的进程我关不了，老实引人去系统设置
 *   - tryUsage：别人跑了多久，得看「用量权限」这个只能人亲手开的闸
 *   - tryCount：这台机器一共装了多少，答个数
 */
public final class VoiceCmd {
    /**
     * Only static members are used, so instances are never created.
     */
    private VoiceCmd() {}

    /** 明确说要「（先）打开/启动/运行一下」——没这层意思的一律不进来撞墙 */
    private static final String[] OPEN_VERB = {
            "帮我打开一下", "帮我打开", "给我打开", "打开一下",
            "打开软件", "打开应用", "帮我启动", "启动一下", "启动应用",
            "帮我运行", "运行一下", "运行软件", "切换到", "切到",
            "进一下", "打开", "启动", "运行", "开启", "进入",
    };

    /** 「装没装」「有没有」这类——查得到就说，查不到就摊开 */
    private static final String[] ASK_VERB = {
            "有没有装", "有没有一个", "有没有", "搜一下", "搜搜",
            "找找", "找个", "找一个", "哪儿有", "装没装", "在哪",
            "藏哪儿了",
    };

    /** 卸载——只能摆出界面，绝不替人按确定 */
    private static final String[] DEL_VERB = {
            "卸载", "删掉", "删除", "把它卸了", "不要了",
    };

    /** 强行停止——只能把人引到系统的详情页 */
    private static final String[] STOP_VERB = {
            "关掉", "关闭", "停掉", "退出", "别让它跑了",
    };

    /** 这些是自己家的功能名，不当成应用去找 */
    private static final String[] NOT_APP = {
            "记账", "账本", "待办", "喝水", "天气", "睡眠", "日记",
            "心愿", "声音", "专注", "周报", "档案", "小红条", "情景", "限时",
            "呼吸", "收件盒", "闹钟", "人情账", "打分", "句子", "联络",
            "清单", "流量", "水表", "掐表", "体重", "导出", "面板",
            "桌面", "手势", "台词", "自动化",
    };

    /**
     * Unlike the other phrase lists, tryUsage first looks for the app name before these phrases,
     * as in "抖音玩了多久".
     */
    private static final String[] TIME_VERB = {
            "用了多久", "玩了多久", "看了多久", "刷了多久",
            "多长时间了", "多少时间",
    };

    /**
     * @param text 拿来匹配动词的那句话
     * @param raw  原话，为空就用 text
     */
    public static Talk.Reply handle(Context ctx, String text, String raw) {
        // A null context or text returns null right away, which callers see the same as an
        // unclaimed sentence.
        if (ctx == null || text == null) return null;
        // text 是拿来匹配动词的；打开和查找时从 raw 这句原话里切出名字
        if (raw == null) raw = text;

        // Order decides which handler wins when a sentence holds several trigger phrases. Any
        // sentence containing "删除" reaches tryDelete before tryOpen, even if it also says "打开".
        Talk.Reply r;
        if ((r = tryDelete(ctx, text)) != null) return r;
        if ((r = tryStop(ctx, text)) != null) return r;
        if ((r = tryUsage(ctx, text)) != null) return r;
        if ((r = tryCount(ctx, text)) != null) return r;
        if ((r = tryAsk(ctx, text, raw)) != null) return r;
        if ((r = tryOpen(ctx, text, raw)) != null) return r;
        return null;
    }

    /** 帮我开一下xx / 打开xx */
    private static Talk.Reply tryOpen(Context ctx, String text, String raw) {
        String v = hit(text, OPEN_VERB);
        if (v == null) return null;
        String who = cleanTarget(raw, v);
        if (who.isEmpty()) return new Talk.Reply("打开什么呀？说清楚名字，比如「打开相机」。");
        // An exact match on one of the app's own feature names, such as "天气", returns null, so
        // handle also returns null instead of searching installed apps.
        for (String n : NOT_APP) if (who.equals(n)) return null;   // 自己家的碗让自己家接
        AppFind.Hit best = AppFind.best(ctx, who);
        if (best != null) {
            boolean ok = AppFind.open(ctx, best.pkg);
            Bus.good(ctx, "app_open", 1);
            return new Talk.Reply(ok
                    ? "好，「" + best.name + "」给你打开了。"
                    : "「" + best.name + "」没能打开——也许它已经不在了，或者本来就没有桌面入口。");
        }
        // If there is no single best match, up to three candidates are listed and the reply links
        // to the app picker page.
        List<AppFind.Hit> c = AppFind.find(ctx, who, 3);
        if (!c.isEmpty()) {
            String names = "";
            for (int i = 0; i < c.size(); i++) names += (i == 0 ? "" : "、") + c.get(i).name;
            return new Talk.Reply("没确定你说的是哪个，最像的是：" + names + "。说清楚哪一个，我直接开。",
                    "page:com.ralledor.pet.AppPickActivity");
        }
        // A one-character name with no candidates returns null rather than a "not found" reply.
        return who.length() >= 2 ? new Talk.Reply("手机里没有叫「" + who + "」的应用。说全名我再试试。") : null;
    }

    /** xx有没有装 */
    private static Talk.Reply tryAsk(Context ctx, String text, String raw) {
        String v = hit(text, ASK_VERB);
        if (v == null) return null;
        String who = cleanTarget(raw, v);
        // Names shorter than two characters return null, so handle falls through to tryOpen with
        // the same sentence.
        if (who.length() < 2) return null;
        List<AppFind.Hit> c = AppFind.find(ctx, who, 3);
        if (c.isEmpty()) return new Talk.Reply("挨个看了一遍，手机里没有和「" + who + "」沾边的。");
        if (c.size() == 1) return new Talk.Reply("有，「" + c.get(0).name
                + "」。要我打开吗？说「打开" + c.get(0).name + "」就行。");
        String names = "";
        for (int i = 0; i < c.size(); i++) names += (i == 0 ? "" : "、") + c.get(i).name;
        return new Talk.Reply("有 " + names + "。说清楚哪一个，我直接给你打开。");
    }

    private static Talk.Reply tryDelete(Context ctx, String text) {
        String v = hit(text, DEL_VERB);
        if (v == null) return null;
        // Delete and stop cut the name from text, not raw, because they receive only text.
        String who = cleanTarget(text, v);
        if (who.isEmpty()) return null;
        AppFind.Hit best = AppFind.best(ctx, who);
        // The uninstall screen is opened only for a single best match. Otherwise the reply lists
        // the matching names, or says none were found.
        if (best == null) {
            List<AppFind.Hit> c = AppFind.find(ctx, who, 3);
            if (c.isEmpty()) return new Talk.Reply("没找到叫「" + who + "」的应用。");
            String names = "";
            for (int i = 0; i < c.size(); i++) names += (i == 0 ? "" : "、") + c.get(i).name;
            return new Talk.Reply("不敢乱删。里面有这些沾边的：" + names + "。说准哪一个我再带你过去。");
        }
        boolean ok = AppFind.uninstall(ctx, best.pkg);
        if (!ok) return new Talk.Reply("带不过去——这台机器不让噜噜发卸载请求。");
        return new Talk.Reply("「" + best.name + "」的卸载界面给你摆出来了。★最后那个「确定」我替你按不了，删之前自己再看一眼里面的东西都还在不在。");
    }

    private static Talk.Reply tryStop(Context ctx, String text) {
        String v = hit(text, STOP_VERB);
        if (v == null) return null;
        String who = cleanTarget(text, v);
        if (who.isEmpty()) return null;
        AppFind.Hit best = AppFind.best(ctx, who);
        if (best == null) return null;
        // When AppFind.info returns false, the reply tells the user to find the app in system
        // settings instead.
        boolean ok = AppFind.info(ctx, best.pkg);
        if (!ok) return new Talk.Reply("别人的应用我没法替它关门，那不是第三方能做的事。去系统设置里找到它，那里面有一个「强行停止」。");
        return new Talk.Reply("别人的应用我没法替它关门，那不是第三方能做的事。详情页给你打开了，里面有一个「强行停止」，按一下它就真停了。");
    }

    private static Talk.Reply tryUsage(Context ctx, String text) {
        String v = hit(text, TIME_VERB);
        if (v == null) return null;
        // The name is cut from the part before the time phrase, with "今天" removed. "抖音今天玩了多久"
        // becomes "抖音今天" and then "抖音". indexOf is safe here because hit already confirmed v is
        // present, and the null verb skips cutting inside cleanTarget.
        String who = cleanTarget(text.substring(0, text.indexOf(v)).replace("今天", ""), null);
        // If the part before is shorter than two characters or is just "手机", the text after the
        // phrase is used instead.
        if (who.length() < 2 || who.equals("手机")) who = cleanTarget(text, v);
        if (who.isEmpty()) return null;
        AppFind.Hit best = AppFind.best(ctx, who);
        if (best == null) return null;
        // Without usage access, the reply names the app and points to LimitActivity rather than
        // reporting a number.
        if (!UsageRank.usageAccessGranted(ctx)) {
            return new Talk.Reply("要数「" + best.name
                    + "」用了多久，得先知道谁在最前面——那个开关在系统设置里，噜噜自己拧不动。",
                    "page:com.ralledor.pet.LimitActivity");
        }
        int min = 0;
        // Any failure leaves min at 0, which is reported as the app not having been seen today.
        try { min = Limit.usedMin(ctx, best.pkg); } catch (Throwable ignored) {}
        if (min <= 0) return new Talk.Reply("今天还没见「" + best.name + "」跑到前面来过。");
        // 135 minutes gives "2 小时 15 分", and 45 gives "45 分钟".
        String span = min >= 60 ? (min / 60) + " 小时 " + (min % 60) + " 分" : min + " 分钟";
        String also = "";
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The note for 180 minutes or more takes priority over the late-hour note from 22:00 on.
        if (min >= 180) also = "不算少了——不是吓你，是让你自己也知道这个数。";
        else if (hr >= 22) also = "也不早了。";
        return new Talk.Reply("「" + best.name + "」今天 " + span + "。" + also,
                "page:com.ralledor.pet.LimitActivity");
    }

    private static Talk.Reply tryCount(Context ctx, String text) {
        // There is no verb cut here: any of these fixed phrases triggers a plain count.
        boolean hit = text.contains("装了多少") || text.contains("多少软件")
                || text.contains("多少个应用") || text.contains("几个应用")
                || text.contains("都装了什么") || text.contains("有哪些软件")
                || text.contains("软件清单") || text.contains("装了哪些");
        if (!hit) return null;
        int n = AppFind.count(ctx);
        // A count of zero or less is treated as an unreadable app list.
        if (n <= 0) return new Talk.Reply("没读到这台机器上的应用列表。");
        return new Talk.Reply("这台机器上有 " + n + " 个能点开的应用。", "page:com.ralledor.pet.AppPickActivity");
    }

    // ===== 小工具 =====

    private static String hit(String t, String[] lst) {
        // Returns the first entry, in array order, found anywhere in t, so the order of each list
        // sets which phrase is matched.
        for (String s : lst) if (t.contains(s)) return s;
        return null;
    }

    /** 动词后面那截，就是人想对谁动手——清一下口水词，最多留 12 个字 */
    private static String cleanTarget(String orig, String verb) {
        // A null input becomes an empty string, so the later cleanup works and can return "".
        String s = orig == null ? "" : orig;
        if (verb != null) {
            // The verb is searched in a lowercased copy. Text after its first occurrence is kept,
            // and the whole string is kept if it is absent.
            int i = s.toLowerCase().indexOf(verb);
            if (i >= 0) s = s.substring(i + verb.length());
        }
        s = s.replace("吧", "").replace("好吗", "").replace("一下", "")
             .replace("那个", "").replace("这个", "");
        // 再交给 AppFind 整理并剥掉命令词
        s = AppFind.stripCmd(AppFind.tidy(s));
        // The name is capped at 12 characters after cleanup.
        if (s.length() > 12) s = s.substring(0, 12);
        return s;
    }

    /** 帮助里列出的语音能力说明 */
    public static String capabilityLine() {
        // Help text listing three spoken examples: opening, searching, and usage time.
        return "· 说「打开相机」「帮我开微信」——它真的给你打开\n"
            + "· 说「有没有修图的」——它在本机找，拿不准就列出来让你选\n"
            + "· 说「抖音今天玩了多久」——需要那个使用情况的权限，没给它就照实告诉你";
    }
}

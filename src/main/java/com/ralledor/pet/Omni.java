/*
 * Collects everything the search box can find, ranks it against a query, and opens the chosen
 * result. Results come from three sources. staticHits turns AppScan built-ins and the PAGE table
 * into hits. contentHits turns each tool's stored records into hits that open that tool's page.
 * appsAsync lists launchable apps on a background thread and hands them over on the main thread.
 * search only filters and ranks whatever list the caller passes in, and run reads a hit's token
 * prefix to start a page, launch an app, or delegate to Actions.runToken. Apart from the constant
 * PAGE table no state is kept, so every call builds fresh lists.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 全能搜索 —— 找东西。<br>
 * <br>
 * 1) 功能和页面直达：AppScan.builtins() 加上下面的 PAGE 表。<br>
 * 2) <b>内容</b>：便签、倒数日、习惯、待办、账单、日记、心愿、收件盒、情景模式等
 *    各工具里的记录。<br>
 * 3) <b>已装应用</b>：PackageManager 的可启动应用列表在后台拉一次，点开就是 launch intent。<br>
 * <br>
 * 排序：子串命中按 标题开头（100）/ 标题包含（60）/ 副标题包含（25）打分，分高的在前。<br>
 * token 的约定见 {@link Hit}。读不到的段落直接跳过。
 */
public final class Omni {

    /**
     * Private and empty so the class is never instantiated; everything it offers is static.
     */
    private Omni() {}

    /** 一条搜索结果。token 前缀约定：<br>
     *  "app:包名" 启动外部 App / "page:com.ralledor.pet.XxxActivity" 打开内部功能页 /
     *  其它交给 Actions.runToken 执行。 */
    public static final class Hit {
        /**
         * One search result. All fields are final, so search builds a new Hit to attach a score
         * rather than changing the source one. title and sub are the text that search matches
         * against, and token decides what run does. score is 0 from every source except the
         * capsule reminder until search assigns 100, 60 or 25.
         */
        public final String emoji, title, sub, token;
        public final int score;
        /**
         * Stores the arguments without checking them; search treats a null title or sub as empty
         * text, and run returns false for a null token.
         */
        public Hit(String e, String t, String s, String tok, int sc) {
            emoji = e; title = t; sub = s; token = tok; score = sc;
        }
    }

    /** 内部功能页直达。 */
    private static final String[][] PAGE = {
        {"🔧", "一键体检", "把噜噜要用的权限一次查完", "CheckActivity"},
        {"💾", "备份噜噜", "把它的全部记忆存一份", "BackupActivity"},
        {"🌤", "天气与地点", "它在哪儿、那边什么天", "WeatherActivity"},
        {"📍", "常驻地", "家、公司、学校，进出了它会说", "PlacesActivity"},
        {"👣", "去过哪儿", "足迹地图和去过的地方", "FootprintActivity"},
        {"📖", "回忆录", "你们一起走过的日子", "StoryActivity"},
        {"🏅", "徽章墙", "解锁过的徽章和里程碑", "LogActivity"},
        {"📊", "周报", "这一周你们过得怎么样", "WeeklyActivity"},
        {"😊", "心情打卡", "今天过得怎么样，30 天格子", "MoodActivity"},
        {"🎯", "专注账本", "每一次专注的记录和柱状图", "FocusActivity"},
        {"⏰", "提醒", "到点让它喊你", "RemindActivity"},
        {"🤖", "自动化", "一件事发生就做另一件", "AutoActivity"},
        {"🚫", "智能避让", "这些应用打开时它躲开", "AvoidActivity"},
        {"💬", "台词", "它会说哪些话，自己加几句", "LinesActivity"},
        {"🤫", "安静时段", "几点之后它闭嘴", "MindActivity"},
        {"🔔", "通知陪伴", "手机响了该不该让它念", "NotifyActivity"},
        {"⌨️", "手势", "点、双击、长按分别做什么", "ActionsActivity"},
        {"🧭", "它的档案", "所有数据一页看完", "ProfileActivity"},
        {"✅", "待办清单", "一次性的事，办完就划掉", "TodoActivity"},
        {"💧", "喝水", "今天几杯了，目标怎么定的", "WaterActivity"},
        {"💸", "记账", "本月花到哪、预算还剩多少", "LedgerActivity"},
        {"📨", "写给以后", "寄给未来的那些信", "CapsuleActivity"},
        {"🕘", "这一整天", "按时间排下来的流水账", "TraceActivity"},
        {"💬", "跟噜噜说话", "聊过的那些话都留在那儿", "TalkActivity"},
        {"📔", "日记本", "一天一篇，写着写着就攒起来了", "DiaryActivity"},
        {"⭐", "心愿储蓄罐", "省下来的钱往哪儿去了", "WishActivity"},
        {"🔊", "旁边的声音", "六种环境音，全是实时算出来的", "SoundActivity"},
        {"🔎", "找东西", "什么都能搜的这个框", "OmniActivity"},
        {"🎬", "情景模式", "一串开关，一次摆好", "SceneActivity"},
        {"⏳", "这个能玩多久", "给应用划的那条线", "LimitActivity"},
        {"🌪", "呼吸一下", "跟着圆环吸停呼", "BreatheActivity"},
        {"📥", "收件盒", "别处分享过来的那些", "InboxActivity"},
        {"⏰", "叫我起来", "熄灭屏幕也照响的那种闹钟", "AlarmActivity"},
        {"🤝", "人情账", "谁的钱还在谁那儿", "SplitActivity"},
        {"🌟", "今天几分", "一天一次的回头看", "ScoreActivity"},
        {"📝", "句子本", "抄下来的那句话", "QuoteActivity"}, {"⏱️", "掐表", "一件事花了多久，掐一下就知道了", "StopwatchActivity"},
        {"📅", "每月这笔", "房租会员宽带这些固定要出去的钱", "SubsActivity"}, {"⚖️", "这几斤", "体重和那条七天平线", "WeightActivity"},
        {"📦", "导出去", "把这些数据带回去", "ExportActivity"}, {"💊", "吃药", "一天几次、还剩几顿", "MedsActivity"},
        {"💑", "别忘了联络", "多久没跟这个人说话了", "KeepActivity"}, {"🛒", "买点什么", "勾掉的东西会自己回到常买里", "ShopActivity"},
        {"📊", "水表", "这个月走了多少流量", "DataActivity"},
        {"⏱️", "一会儿之后", "从现在算起的倒计时，能好几个一起走", "TimerActivity"}, {"🧹", "家里这些事", "换床单洗滤网，隔一阵一次的家务", "ChoresActivity"}, {"📋", "常用那几句", "收货地址、手机号这些老要重打的字", "ClipActivity"},
        {"💾", "还剩多少地方", "地方够不够，看的是趋势", "SpaceActivity"}, {"🚗", "车停哪儿了", "楼层区号那几个字，比地图靠得住", "ParkActivity"}, {"🔄", "轮到谁了", "洗碗倒垃圾这些轮着来的事", "TurnActivity"}, {"📦", "还搁在那儿的", "柜子里、驿站上还没拿回来的", "ParcelActivity"}, {"🧠", "还没记住的那些", "快忘掉的那天，它替你捞回来", "ReviewActivity"}, {"🧳", "借出去的", "伞、书、工具，现在都在谁那儿", "BorrowActivity"}, {"🛡️", "还在保的那些", "保修、证件、票券这些有失效日的", "GuardActivity"}, {"📏", "还在变的那些数", "血糖、血压、身高，你自己立的尺", "MeterActivity"}, {"👑", "拿不定主意的时候", "摊开来比一比是哪一条在拖着你", "DecideActivity"}, {"🤝", "答应了的事", "两边的提醒时机是反的", "PromiseActivity"}, {"📅", "从那天起", "戒烟、搬到这儿，都是第几天了", "SinceActivity"}, {"📺", "看到哪儿了", "书和剧，上次到第几集第几页", "WatchActivity"},
        {"🔄", "后来呢", "把当时那句话钉下来，过些天原样拿回来", "ReckonActivity"},
        {"📨", "还在等回音", "发出去了、日子不在自己这边的事", "AwaitActivity"},
        {"🍽", "这道菜上次", "同一道菜，一次一趟", "CookActivity"},
        {"🧳", "出门带上", "带走的、留下的，两样都要记", "PackActivity"},
        {"📍", "什么时候开始", "不猜毛病，只把话说清楚", "AcheActivity"},
        {"📏", "这是个多少", "每次填之前都要重新找一遍的数", "SizeActivity"},
        {"🧴", "用完了才想起的", "滤芯、猫砂，间隔才是它的日历", "SupplyActivity"},
        {"📦", "收在哪儿了", "换季收进去的、一年用一次的", "StashActivity"},
        {"🧰", "撂下的那些", "读到一半、修到一半的那些事", "ShelfActivity"},
        {"🎁", "倒数日", "生日、纪念日，它替你数着", "DaysActivity"},
        {"🌟", "习惯打卡", "想坚持的几件小事，每天点一下", "HabitActivity"},
        {"📝", "快速便签", "脑子里闪过的那一句，马上记下来", "NoteActivity"},
        {"📅", "系统日程", "系统日历里今天明天的事", "SchedActivity"},
        {"📦", "搁我这儿的", "别人的东西在我手上", "HoldActivity"},
        {"💰", "还没回来的钱", "押金、报销、退款", "DueActivity"},
        {"🍰", "他会不会喜欢", "那个人忌什么、吃哪一套", "TasteActivity"},
        {"🔧", "每次这一套", "每次都要重新摸索一遍的流程", "LoopActivity"},
        {"🧴", "开封多久了", "从开的那天起才算数的事", "WaneActivity"},
        {"🎫", "还剩几次", "次卡、课时这种要用完的东西", "TicketActivity"},
        {"📦", "寄出去了", "从我手上出去的那些", "AwaitActivity#ship"},
        {"📍", "那边的讲究", "每个地方一小撮没人写的规矩", "QuirkActivity"},
        {"🌿", "该养护了", "活着的、没人管就慢慢坏掉的", "ChoresActivity#tend"},
        {"🛠️", "哪儿坏了", "报出去了却没了下文的那些", "AwaitActivity#mend"},
        {"🧧", "人情往来", "它记数，但一个数目都不出口", "FavorActivity"},
        {"🏷️", "上次买成多少", "同一个东西的旧价钱", "BargainActivity"},
        {"📄", "证件事", "有到期日的小本子", "GuardActivity#cred"},
        {"🗑️", "今晚扔什么", "哪一天有车来收才是答案", "TrashActivity"},
        {"🧺", "洗到一半", "洗衣服中间那几个钟头", "WashActivity"},
        {"🚨", "忌口", "碰不得的那一口", "TasteActivity#taboo"},
        {"📞", "什么时候能打给他", "记的是钟点，不是号码", "ReachActivity"},
        {"📦", "这批箱子", "搬家那几天和之后三十天", "MoveActivity"},
        {"↩️", "还能不能退", "七天是从签收那天起算", "GuardActivity#return"},
        {"🚆", "末班车几点", "入夜之后它才睁眼", "LastActivity"},
        {"💬", "噜噜好友", "加别的噜噜主人，互相发消息", "SocialActivity"}, {"⚙", "设置", "权限体检、关于噜噜、检查更新", "SettingsActivity"},
    };

    /**
     * Callback for appsAsync. ready is called once per appsAsync call with the sorted list, posted
     * through the main looper, and any exception it throws is swallowed there.
     */
    public interface AppsSink {
        /** 在主线程回调。 */
        void ready(List<Hit> apps);
    }

    // ========================= 搜索源 =========================

    /** 功能 + 页面直达。 */
    public static List<Hit> staticHits(Context c) {
        // Within this list the built-ins come first and the PAGE rows follow, which is the order
        // an empty query shows if the list reaches search unchanged.
        List<Hit> out = new ArrayList<>();
        try {
            // AppScan is read inside try, so a failure there still leaves the PAGE hits, which are
            // added outside it.
            List<AppScan.Item> bs = AppScan.builtins();
            if (bs != null) for (AppScan.Item it : bs) {
                // Header rows and items with a null or empty token are left out, so every built-in
                // hit carries a non-empty token for run.
                if (it == null || it.header || it.token == null || it.token.isEmpty()) continue;
                out.add(new Hit(it.emoji, it.name, it.desc, it.token, 0));
            }
        } catch (Exception ignored) {}
        for (String[] p : PAGE) {
            // Each row is {emoji, title, subtitle, activity}. The activity part may carry a
            // #section suffix such as AwaitActivity#ship, which run later splits off into the
            // section extra.
            out.add(new Hit(p[0], p[1], p[2], "page:com.ralledor.pet." + p[3], 0));
        }
        return out;
    }

    /** 内容搜索：各工具各自的数据。每一段独立 try-catch，读不到就空着。 */
    public static List<Hit> contentHits(Context c) {
        // Sections run in a fixed order and append to this one list. Each has its own try, so an
        // exception ends only the rest of that section and keeps every hit already added,
        // including earlier ones from the same section.
        List<Hit> out = new ArrayList<>();

        // 便签
        try {
            List<Note.N> ns = Note.list(c);
            if (ns != null) for (Note.N n : ns) {
                if (n == null || n.text == null) continue;
                // Trimming first and then turning line breaks into spaces makes a multi-line note
                // a one-line title; a whitespace-only note becomes empty and is skipped.
                String t = n.text.trim().replace("\n", " ");
                if (t.isEmpty()) continue;
                // Titles are cut to 20 characters plus an ellipsis, so a 25-character note becomes
                // its first 20 characters followed by …, 21 in all. search only ever matches
                // against this shortened text.
                if (t.length() > 20) t = t.substring(0, 20) + "…";
                out.add(new Hit("📝", t, "记在便签里", "page:com.ralledor.pet.NoteActivity", 0));
            }
        } catch (Exception ignored) {}

        // 倒数日
        try {
            List<Days.D> ds = Days.list(c);
            if (ds != null) for (Days.D d : ds) {
                if (d == null || d.name == null) continue;
                // A missing emoji falls back to a calendar icon so the hit always has one; the
                // subtitle is whatever Days.phrase produces for the entry.
                out.add(new Hit(d.emoji == null ? "🗓" : d.emoji,
                        d.name, Days.phrase(d), "page:com.ralledor.pet.DaysActivity", 0));
            }
        } catch (Exception ignored) {}

        // 习惯打卡
        try {
            List<Habit.H> hs = Habit.list(c);
            if (hs != null) for (Habit.H h : hs) {
                if (h == null || h.name == null) continue;
                // The subtitle spells out the streak and the total check-ins, so typing one of
                // those numbers can match here at the subtitle score of 25.
                out.add(new Hit(h.emoji == null ? "✅" : h.emoji,
                        h.name, "连击 " + h.streak + " 天，累计 " + h.total + " 次",
                        "page:com.ralledor.pet.HabitActivity", 0));
            }
        } catch (Exception ignored) {}

        // 待办
        try {
            List<Todo.T> ts = Todo.list(c);
            if (ts != null) for (Todo.T t : ts) {
                if (t == null || t.text == null) continue;
                // Done wins over everything else. An open item with due above 0 shows its due
                // text, and a due of 0 or less is treated as having no deadline.
                String sub = t.done ? "办完了" : (t.due > 0 ? "要在 " + t.dueText() : "还没办");
                // The icon follows the same priority: done first, then overdue, then plain open.
                String em = t.done ? "✅" : (t.overdue() ? "⚠️" : "⬜");
                String title = t.text.length() > 20 ? t.text.substring(0, 20) + "…" : t.text;
                out.add(new Hit(em, title, sub, "page:com.ralledor.pet.TodoActivity", 0));
            }
        } catch (Exception ignored) {}

        // 账本：最多 40 条有备注的
        try {
            List<Ledger.R> ls = Ledger.list(c);
            int n = 0;
            if (ls != null) for (Ledger.R r : ls) {
                if (r == null || r.note == null || r.note.isEmpty()) continue;
                // The counter rises only for records that have a note, and the check runs before
                // add, so exactly the first 40 noted records are kept: the 41st raises n to 41 and
                // ends the loop.
                if (++n > 40) break;
                // The category emoji and name are both looked up by r.cat, so cat has to be a
                // valid index into CAT_EM and CAT; an out-of-range value throws and ends this
                // section.
                out.add(new Hit(Ledger.CAT_EM[r.cat], r.note,
                        Ledger.CAT[r.cat] + " ¥" + Ledger.fmt(r.cents) + " · " + r.timeText(),
                        "page:com.ralledor.pet.LedgerActivity", 0));
            }
        } catch (Exception ignored) {}

        // 日记：最多 60 篇
        try {
            List<Diary.E> es = Diary.list(c);
            int n = 0;
            if (es != null) for (Diary.E e : es) {
                // Entries that report empty() are skipped before counting, so the 60-entry limit
                // applies only to non-empty diary days.
                if (e == null || e.empty()) continue;
                if (++n > 60) break;
                String first = e.text.trim().replace("\n", " ");
                if (first.length() > 22) first = first.substring(0, 22) + "…";
                // The snapshot suffix is appended only when it is present, so the subtitle never
                // ends in a bare separator.
                out.add(new Hit("📖", first, Diary.titleLine(e.day)
                        + (e.snap != null && !e.snap.isEmpty() ? " · " + e.snap : ""),
                        "page:com.ralledor.pet.DiaryActivity", 0));
            }
        } catch (Exception ignored) {}

        // 心愿
        try {
            List<Wish.W> ws = Wish.list(c);
            if (ws != null) for (Wish.W w : ws) {
                if (w == null) continue;
                // Wishes are added with only a null-entry check; the subtitle combines the saved
                // amount, the target and the percentage from the entry's own methods.
                out.add(new Hit(w.emoji, w.name,
                        "攒了 " + w.money() + " / " + w.targetText() + "，" + w.percent() + "%",
                        "page:com.ralledor.pet.WishActivity", 0));
            }
        } catch (Exception ignored) {}

        // 收件盒：最多 60 条
        try {
            List<Inbox.I> is = Inbox.list(c);
            int n = 0;
            if (is != null) for (Inbox.I it : is) {
                if (it == null || it.text == null) continue;
                // Same counting pattern as the ledger: only entries with text count, and the 61st
                // one stops the loop.
                if (++n > 60) break;
                String first = it.text.trim().replace("\n", " ");
                if (first.length() > 22) first = first.substring(0, 22) + "…";
                // Done items get the outgoing tray icon and open ones the incoming one; a positive
                // remindAt adds a note that a reminder is pending.
                out.add(new Hit(it.done ? "📤" : "📥", first,
                        "收件盒 · " + it.timeText() + (it.remindAt > 0 ? "（挂着提醒）" : ""),
                        "page:com.ralledor.pet.InboxActivity", 0));
            }
        } catch (Exception ignored) {}

        // 情景模式：token 直接执行
        try {
            List<Scene.S> ss = Scene.list(c);
            if (ss != null) for (Scene.S sc : ss) {
                if (sc == null) continue;
                // Scene hits carry a __scene_ token instead of page:, so run hands them to
                // Actions.runToken. The subtitle is built from the scene's steps and needs the
                // context.
                out.add(new Hit(sc.emoji, sc.name, sc.stepText(c),
                        "__scene_" + sc.id, 0));
            }
        } catch (Exception ignored) {}

        // 人情账：按人列出
        try {
            // Positive cents means the other person still owes. Zero or negative is worded as owed
            // by me, and the amount is passed through Math.abs, so -1250 reaches Ledger.fmt as
            // 1250 under the "我还没给" wording.
            for (Split.Person p : Split.people(c)) {
                if (p == null) continue;
                out.add(new Hit(p.cents > 0 ? "↗️" : "↘️", p.head(),
                        (p.cents > 0 ? "他还没给 " : "我还没给 ") + Ledger.fmt(Math.abs(p.cents))
                                + "，" + p.count + " 笔",
                        "page:com.ralledor.pet.SplitActivity", 0));
            }
        } catch (Exception ignored) {}

        // 每月这笔
        try {
            for (Subs.S sb : Subs.all(c)) {
                if (sb == null) continue;
                // Paused subscriptions still appear, with a sleep icon and a stopped suffix,
                // rather than being left out.
                out.add(new Hit(sb.off ? "💤" : "📅", sb.nameText(),
                        Ledger.fmt(sb.cents) + " · 下一次 " + Subs.whenText(sb)
                                + (sb.off ? "（停了）" : ""),
                        "page:com.ralledor.pet.SubsActivity", 0));
            }
        } catch (Exception ignored) {}

        // 掐表记录：按名字
        try {
            for (Stopwatch.R r : Stopwatch.records(c)) {
                if (r == null || r.name == null || r.name.isEmpty()) continue;
                // Only named records are listed, one hit per record, each showing that record's
                // duration.
                out.add(new Hit("⏱️", r.name,
                        "上次 " + Stopwatch.dur(r.ms) + " · 一共掐过这类好几趟",
                        "page:com.ralledor.pet.StopwatchActivity", 0));
            }
        } catch (Exception ignored) {}
        // 别忘了联络：没停掉的人
        try {
            for (Keep.P p : Keep.all(c)) {
                if (p == null || p.off) continue;
                // A d of zero or less reads as contacted today. For example, d = 5 gives "5
                // 天没联络了", followed by the chosen interval.
                int d = Keep.daysSince(p);
                out.add(new Hit(Keep.overdue(p) ? "💑" : "🙋", p.nameText(),
                        (p.note.isEmpty() ? "" : p.note + " · ")
                                + (d <= 0 ? "今天联络过" : d + " 天没联络了")
                                + " · 定的是 " + p.every + " 天",
                        "page:com.ralledor.pet.KeepActivity", 0));
            }
        } catch (Exception ignored) {}
        // 买点什么
        try {
            for (Shop.G g : Shop.all(c)) {
                if (g == null) continue;
                StringBuilder sb = new StringBuilder();
                // The subtitle is built piece by piece: a done marker, the price only when it is
                // above zero, then either the purchase count or never-bought, each joined by " ·
                // ".
                if (g.done) sb.append("买好了 · ");
                if (g.cents > 0) sb.append(Ledger.fmt(g.cents)).append(" · ");
                sb.append(g.bought > 0 ? "买过 " + g.bought + " 次" : "还没买过");
                out.add(new Hit(g.done ? "✅" : "🛒", g.nameText(), sb.toString(),
                        "page:com.ralledor.pet.ShopActivity", 0));
            }
        } catch (Exception ignored) {}
        // 吃药：名字 + 剂量
        try {
            for (Meds.M m : Meds.all(c)) {
                if (m == null || m.off) continue;
                // A negative stock leaves out the remaining-doses part, while a stock of 0 still
                // shows "剩 0 顿"; the dose part appears only when dose is non-empty.
                out.add(new Hit("💊", m.nameText(),
                        "一天 " + m.times + " 次"
                                + (m.dose.isEmpty() ? "" : " · 一次 " + m.dose)
                                + (m.stock >= 0 ? " · 剩 " + m.stock + " 顿" : ""),
                        "page:com.ralledor.pet.MedsActivity", 0));
            }
        } catch (Exception ignored) {}
        // 句子本：最多 80 条
        try {
            // Quotes come from a Quote instance rather than a static list call; the first 80 with
            // text are kept and cut to 24 characters.
            List<Quote.Q> qs = new Quote(c).all();
            int n = 0;
            for (Quote.Q q : qs) {
                if (q == null || q.text == null) continue;
                if (++n > 80) break;
                String title = q.text.trim().replace("\n", " ");
                if (title.length() > 24) title = title.substring(0, 24) + "…";
                out.add(new Hit("📝", title,
                        q.from.isEmpty() ? "句子本" : "句子本 · " + q.from,
                        "page:com.ralledor.pet.QuoteActivity", 0));
            }
        } catch (Exception ignored) {}
        // 家务：名字和轮到的天数
        try {
            for (Chores.C p : Chores.list(c)) {
                if (p == null || p.off) continue;
                // The sign of balance picks the wording. b = 2 gives "欠了 2 天", 0 gives "今天轮到", and
                // -3 gives "再过 3 天"; every case is followed by the interval text.
                int b = Chores.balance(p);
                out.add(new Hit(b >= 0 ? "🧹" : "📅", p.nameText(),
                        (b >= 0 ? (b == 0 ? "今天轮到" : "欠了 " + b + " 天")
                                : "再过 " + (-b) + " 天") + " · "
                        + Chores.everyText(p.every),
                        "page:com.ralledor.pet.ChoresActivity", 0));
            }
        } catch (Exception ignored) {}
        // 常用那几句：名字一条，正文另一条
        try {
            for (Clip.P p : Clip.list(c)) {
                if (p == null) continue;
                // Each clip yields a hit for its name, plus possibly a second hit for its body, so
                // either one can be found.
                out.add(new Hit("📋", p.nameText(),
                        p.brief() + (p.uses > 0 ? " · 贴过 " + p.uses + " 回" : ""),
                        "page:com.ralledor.pet.ClipActivity", 0));
                String body = p.body.trim().replace("\n", " ");
                // The body hit is added only when the flattened body is non-empty and differs from
                // the raw name, so an entry whose body equals its name yields one hit instead of
                // two.
                if (!body.isEmpty() && !body.equals(p.name)) {
                    if (body.length() > 24) body = body.substring(0, 24) + "…";
                    out.add(new Hit("📄", body, "常用那几句 · " + p.nameText(),
                            "page:com.ralledor.pet.ClipActivity", 0));
                }
            }
        } catch (Exception ignored) {}
        // 快递：还没取的
        try {
            for (Parcel.P p : Parcel.pending(c)) {
                if (p == null) continue;
                // Only pending parcels are listed; the who and pickup-code parts are appended only
                // when non-empty.
                out.add(new Hit("📦", p.nameText(),
                        p.hours() + " 小时"
                                + (p.who.isEmpty() ? "" : " · " + p.who)
                                + (p.code.isEmpty() ? "" : " · 取件码 " + p.code),
                        "page:com.ralledor.pet.ParcelActivity", 0));
            }
        } catch (Exception ignored) {}
        // 停车：停着的时候才有一条
        try {
            // Parking gives at most one hit, and only while Park.parked reports a parked car. The
            // note is fetched twice, once to test it and once to append it.
            if (Park.parked(c)) {
                out.add(new Hit("🚗", Park.whereText(c),
                        "停了 " + Park.durText(Park.minutes(c))
                                + (Park.note(c).isEmpty() ? "" : " · " + Park.note(c)),
                        "page:com.ralledor.pet.ParkActivity", 0));
            }
        } catch (Exception ignored) {}
        // 轮岗：名字和现在轮到谁
        try {
            for (Turn.G g : Turn.all(c)) {
                // Groups that are paused or have nobody on turn are skipped. The title joins the
                // group name and the current person with an arrow, so searching a person's name
                // matches at title level.
                if (g == null || g.off || Turn.who(g) == null) continue;
                out.add(new Hit("🔄", g.nameText() + " → " + Turn.who(g),
                        Turn.everyText(g.every) + " · " + g.memberArray().length + " 个人",
                        "page:com.ralledor.pet.TurnActivity", 0));
            }
        } catch (Exception ignored) {}
        // 间隔复习：正面和反面都搜得到
        try {
            for (Review.Q q : Review.all(c)) {
                if (q == null) continue;
                // Finished cards get a graduation icon. The back text is put before the stage only
                // when it is non-empty, so the back side is searchable at subtitle score.
                out.add(new Hit(q.done ? "🎓" : "🧠", q.frontText(),
                        q.back.isEmpty() ? q.stageText()
                                : q.back + " · " + q.stageText(),
                        "page:com.ralledor.pet.ReviewActivity", 0));
            }
        } catch (Exception ignored) {}
        // 借出去的：东西、在谁那儿
        try {
            for (Borrow.B b : Borrow.outList(c)) {
                if (b == null) continue;
                out.add(new Hit("🧳", b.nameText(),
                        "在 " + b.whoText() + " 那儿 · " + b.daysText()
                                + (b.note.isEmpty() ? "" : " · " + b.note),
                        "page:com.ralledor.pet.BorrowActivity", 0));
            }
        } catch (Exception ignored) {}
        // 保修/到期：名字和剩下的日子
        try {
            for (Guard.G g : Guard.live(c)) {
                if (g == null) continue;
                // The icon comes from KIND_EM indexed by kind, so kind has to be a valid index
                // into that array.
                out.add(new Hit(Guard.KIND_EM[g.kind], g.nameText(),
                        g.kindText() + " · " + g.leftText(),
                        "page:com.ralledor.pet.GuardActivity", 0));
            }
        } catch (Exception ignored) {}
        // 度量：名字和最近一个数
        try {
            for (Meter.S s : Meter.openSeries(c)) {
                if (s == null) continue;
                // Each open series costs one extra lookup for its latest value. A series with no
                // value gets a not-yet-recorded subtitle instead of a number.
                Meter.V v = Meter.latest(c, s.id);
                out.add(new Hit("📏", s.nameText(),
                        v == null ? "还没记过" : s.fmt(v.milli),
                        "page:com.ralledor.pet.MeterActivity", 0));
            }
        } catch (Exception ignored) {}
        // 待决：问题
        try {
            for (Decide.D d : Decide.open(c)) {
                if (d == null) continue;
                out.add(new Hit("🧠", d.questionText(), Decide.phrase(d),
                        "page:com.ralledor.pet.DecideActivity", 0));
            }
        } catch (Exception ignored) {}
        // 约定：约的是什么
        try {
            for (Promise.P p : Promise.openList(c)) {
                // mine() picks the direction: "你答应了 X" when true and "X 答应了你" otherwise, with the
                // full-width space separating the due text.
                String sub = p.mine() ? ("你答应了 " + p.whoVal() + "　" + p.dueText())
                        : (p.whoVal() + " 答应了你　" + p.dueText());
                out.add(new Hit("🤝", p.textVal(), sub,
                        "page:com.ralledor.pet.PromiseActivity", 0));
            }
        } catch (Exception ignored) {}
        // 从那天起：名字和天数
        try {
            for (Since.S s : Since.all(c)) {
                // Since, Watch and Reckon entries are added without null checks; their text comes
                // entirely from the entries' own methods.
                out.add(new Hit("📅", s.nameVal(),
                        "今天是" + s.daysText() + "　" + s.longText(),
                        "page:com.ralledor.pet.SinceActivity", 0));
            }
        } catch (Exception ignored) {}
        // 在看：书和剧
        try {
            for (Watch.W w : Watch.all(c)) {
                out.add(new Hit("📺", w.titleVal(),
                        w.progressText() + "　" + w.staleText(),
                        "page:com.ralledor.pet.WatchActivity", 0));
            }
        } catch (Exception ignored) {}
        // 复盘：那句话和判断
        try {
            for (Reckon.R r : Reckon.all(c)) {
                String sub = r.verdictText() + "　" + r.atDateText() + " 写下";
                // The span clause is added only once the entry is answered; for example, span 14
                // appends "，隔 14 天回头看过了".
                if (r.answered()) sub += "，隔 " + r.span + " 天回头看过了";
                out.add(new Hit("🔄", r.sayingVal(), sub,
                        "page:com.ralledor.pet.ReckonActivity", 0));
            }
        } catch (Exception ignored) {}
        // 等回音：事和人、回来之后的下一步
        try {
            for (Await.W w : Await.openList(c)) {
                String sub = w.whoVal() + "　" + w.waitedText();
                if (w.next != null && !w.next.isEmpty()) {
                    // The next step goes on a second line of the subtitle. search lowercases the
                    // whole sub, so words after the newline still match.
                    sub += "\n回来之后要做：" + w.next;
                }
                out.add(new Hit("📨", w.whatVal(), sub,
                        "page:com.ralledor.pet.AwaitActivity", 0));
            }
        } catch (Exception ignored) {}
        // 做菜：菜名和下次想改的
        try {
            for (Cook.C ck : Cook.dishes(c)) {
                String sub = ck.agoText();
                if (ck.twist != null && !ck.twist.isEmpty()) {
                    sub += "\n下次想改：" + ck.twist;
                }
                out.add(new Hit("🍽", ck.nameVal(), sub,
                        "page:com.ralledor.pet.CookActivity", 0));
            }
        } catch (Exception ignored) {}
        // 打包：名字和还差几样
        try {
            for (Pack.T t : Pack.openTrips(c)) {
                // leftCount is queried with the context for each open trip, so every trip costs
                // one extra lookup.
                int left = Pack.leftCount(c, t);
                // A trip in state GONE always shows as departed, whatever its unchecked count.
                String sub = t.state == Pack.GONE ? "已经出发了"
                        : (left > 0 ? "还差 " + left + " 样没收"
                            : "要带的都勾齐了");
                out.add(new Hit("🧳", t.nameVal(), sub,
                        "page:com.ralledor.pet.PackActivity", 0));
            }
        } catch (Exception ignored) {}
        // 不舒服：还在持续的
        try {
            for (Ache.A ac : Ache.ongoing(c)) {
                // Only ongoing entries are listed; the title is the location, and the subtitle
                // adds the count of days.
                out.add(new Hit("📍", ac.whereVal(),
                        ac.agoText() + "，已经 " + ac.days() + " 天",
                        "page:com.ralledor.pet.AcheActivity", 0));
            }
        } catch (Exception ignored) {}
        // 尺寸：东西和人
        try {
            for (Size.I si : Size.all(c)) {
                String sub = si.ageText();
                // A non-empty note is put on a second line. The title joins who and what with 的,
                // so searching either part matches the title.
                if (si.note != null && !si.note.isEmpty()) sub += "\n" + si.note;
                out.add(new Hit("📏", si.whoVal() + "的" + si.whatVal(), sub,
                        "page:com.ralledor.pet.SizeActivity", 0));
            }
        } catch (Exception ignored) {}
        // 耗材：名字和用完的日子
        try {
            for (Supply.S sy : Supply.list(c)) {
                String sub = sy.agoText() + "　" + sy.stockText();
                // lastVsPrev may return null, and then the comparison line is left off.
                String vs = Supply.lastVsPrev(sy);
                if (vs != null) sub += "\n" + vs;
                out.add(new Hit("🧴", sy.nameVal(), sub,
                        "page:com.ralledor.pet.SupplyActivity", 0));
            }
        } catch (Exception ignored) {}
        // 收纳：东西和放在哪儿
        try {
            for (Stash.P sp : Stash.live(c)) {
                out.add(new Hit("📦", sp.whatVal(),
                        sp.whereVal() + "　" + sp.agoText(),
                        "page:com.ralledor.pet.StashActivity", 0));
            }
        } catch (Exception ignored) {}
        // 撂下的事：事和下一步
        try {
            for (Shelf.P sh : Shelf.openList(c)) {
                String sub = sh.agoText();
                // The next step is added on its own line only when stepVal is non-empty.
                if (!sh.stepVal().isEmpty()) {
                    sub += "\n接着就能走的是：" + sh.stepVal();
                }
                out.add(new Hit("🧰", sh.whatVal(), sub,
                        "page:com.ralledor.pet.ShelfActivity", 0));
            }
        } catch (Exception ignored) {}
        // 搁我这儿的：谁的什么
        try {
            for (Hold.I hd : Hold.list(c)) {
                String sub = hd.agoText();
                // The day text is appended only when hasDay reports one.
                if (hd.hasDay()) sub += "　" + hd.dayText();
                out.add(new Hit("📦", hd.whoVal() + "的" + hd.whatVal(), sub,
                        "page:com.ralledor.pet.HoldActivity", 0));
            }
        } catch (Exception ignored) {}
        // 还没回来的钱：找谁要、哪天
        try {
            for (Due.D dd : Due.list(c)) {
                String sub = "该管 " + dd.fromVal() + " 要　" + dd.dayText();
                // The icon depends on proof(): a money bag when true and a speech icon when false.
                out.add(new Hit(dd.proof() ? "💰" : "🗣", dd.whatVal(), sub,
                        "page:com.ralledor.pet.DueActivity", 0));
            }
        } catch (Exception ignored) {}
        // 流程：名字、步骤数和跑过几次
        try {
            for (Loop.L lp : Loop.list(c)) {
                out.add(new Hit("🔧", lp.nameVal(),
                        lp.countText() + "　" + lp.runsText() + "　" + lp.lastText(),
                        "page:com.ralledor.pet.LoopActivity", 0));
            }
        } catch (Exception ignored) {}
        // 口味：按人列出
        try {
            for (String who : Taste.whos(c)) {
                // Each person gets one hit with a fixed subtitle, so only the name or that fixed
                // wording can match.
                out.add(new Hit("🍰", who, "记着撇清几句、几句别给",
                        "page:com.ralledor.pet.TasteActivity", 0));
            }
        } catch (Exception ignored) {}
        // 开封：东西和开了多久
        try {
            for (Wane.I wp : Wane.list(c)) {
                out.add(new Hit("🧴", wp.whatVal(),
                        wp.agoText() + "　" + wp.valueText(),
                        "page:com.ralledor.pet.WaneActivity", 0));
            }
        } catch (Exception ignored) {}
        // 次卡：名字和剩下的数
        try {
            for (Ticket.I tp : Ticket.list(c)) {
                out.add(new Hit("🎫", tp.nameVal(),
                        tp.valueText() + "　" + tp.dayText(),
                        "page:com.ralledor.pet.TicketActivity", 0));
            }
        } catch (Exception ignored) {}
        // 寄出：寄给谁、寄了什么
        try {
            for (Ship.I sp : Ship.list(c)) {
                // Shipments open AwaitActivity with section ship. Every title starts with 寄给, so
                // searching that word matches every shipment at the title-start score of 100.
                out.add(new Hit("📦", "寄给" + sp.toVal(),
                        sp.whatVal() + "　" + sp.ageText() + "　" + sp.valueText(),
                        "page:com.ralledor.pet.AwaitActivity#ship", 0));
            }
        } catch (Exception ignored) {}
        // 讲究：地方和那条规矩
        try {
            for (Quirk.I qp : Quirk.list(c)) {
                String qs = qp.ruleVal();
                if (qp.when != null && !qp.when.isEmpty()) {
                    // The when text is added in full-width brackets only when it is non-null and
                    // non-empty.
                    qs += "　（" + qp.when + "）";
                }
                out.add(new Hit("📍", qp.whereVal(), qs,
                        "page:com.ralledor.pet.QuirkActivity", 0));
            }
        } catch (Exception ignored) {}
        // 养护：养的什么、上次多久前
        try {
            for (Tend.I tp : Tend.list(c)) {
                // Care items open ChoresActivity at its tend section rather than a page of their
                // own.
                out.add(new Hit("🌿", tp.whatVal(),
                        tp.agoText() + "　" + tp.valueText(),
                        "page:com.ralledor.pet.ChoresActivity#tend", 0));
            }
        } catch (Exception ignored) {}
        // 维修：修的什么、结果
        try {
            for (Mend.I mp : Mend.list(c)) {
                out.add(new Hit("🛠️", mp.whatVal(),
                        mp.agoText() + "　" + mp.valueText(),
                        "page:com.ralledor.pet.AwaitActivity#mend", 0));
            }
        } catch (Exception ignored) {}
        // 人情往来：谁、什么
        try {
            for (Favor.I fp : Favor.list(c)) {
                out.add(new Hit("🧧", fp.whoVal(),
                        fp.thingVal() + "　" + fp.agoText(),
                        "page:com.ralledor.pet.FavorActivity", 0));
            }
        } catch (Exception ignored) {}
        // 旧价钱：买的什么、多少钱
        try {
            for (Bargain.I bp : Bargain.list(c)) {
                out.add(new Hit("🏷️", bp.fullVal(),
                        bp.moneyText() + "　在" + bp.shopVal(),
                        "page:com.ralledor.pet.BargainActivity", 0));
            }
        } catch (Exception ignored) {}
        // 证件：什么事、哪天到期
        try {
            for (Cred.I cp : Cred.list(c)) {
                // From here on several sources read public fields such as what, name, who and line
                // directly instead of value methods, and none of them check entries for null.
                out.add(new Hit("📄", cp.what,
                        cp.dateText() + "到期　" + cp.valueText(),
                        "page:com.ralledor.pet.GuardActivity#cred", 0));
            }
        } catch (Exception ignored) {}
        // 垃圾：扔什么、收垃圾日
        try {
            for (Trash.I tp : Trash.list(c)) {
                out.add(new Hit("🗑️", tp.name,
                        tp.daysText() + "　" + Trash.gapText(tp),
                        "page:com.ralledor.pet.TrashActivity", 0));
            }
        } catch (Exception ignored) {}
        // 洗衣：名字、阶段、标签
        try {
            for (Wash.I wp : Wash.list(c)) {
                // The stage emoji and stage name both come from arrays indexed by stage. The tags
                // suffix appears only when tags are non-null and non-empty.
                out.add(new Hit(Wash.STAGE_EMOJI[wp.stage], wp.name,
                        Wash.STAGE_NAME[wp.stage] + "　" + wp.hoursText()
                                + (wp.tags == null || wp.tags.isEmpty() ? "" : "　" + wp.tags),
                        "page:com.ralledor.pet.WashActivity", 0));
            }
        } catch (Exception ignored) {}
        // 忌口：谁、碰什么
        try {
            for (Taboo.I zp : Taboo.list(c)) {
                // Both the icon and the level name are indexed by level, so level has to fit
                // LV_COLOR and LV_NAME.
                out.add(new Hit(Taboo.LV_COLOR[zp.level], zp.who,
                        zp.what + "　" + Taboo.LV_NAME[zp.level],
                        "page:com.ralledor.pet.TasteActivity#taboo", 0));
            }
        } catch (Exception ignored) {}
        // 能打电话的钟点：名字和那段时间
        try {
            for (Reach.I rp : Reach.list(c)) {
                // A level() of 3 or more shows a phone icon, and anything lower a moon.
                out.add(new Hit(rp.level() >= 3 ? "📞" : "🌙", rp.who,
                        rp.winText() + "　" + rp.daysText(),
                        "page:com.ralledor.pet.ReachActivity", 0));
            }
        } catch (Exception ignored) {}
        // 搬家箱子：编号和房间
        try {
            for (Move.I mp : Move.all(c)) {
                out.add(new Hit("📦", "第 " + mp.no + " 号箱",
                        mp.headText() + (mp.room.isEmpty() ? "" : "　" + mp.room),
                        "page:com.ralledor.pet.MoveActivity", 0));
            }
        } catch (Exception ignored) {}
        // 退换：买的、店、进展
        try {
            for (Return.I bp : Return.list(c)) {
                out.add(new Hit("↩️", bp.name,
                        bp.shopText() + "　" + bp.stateText(),
                        "page:com.ralledor.pet.GuardActivity#return", 0));
            }
        } catch (Exception ignored) {}
        // 末班车：线路、几点
        try {
            for (Last.I lp : Last.list(c)) {
                // The departure time is formatted by Reach.hhmm, the same helper the call-window
                // tool owns.
                out.add(new Hit("🚆", lp.line,
                        Reach.hhmm(lp.when) + "　" + lp.daysText(),
                        "page:com.ralledor.pet.LastActivity", 0));
            }
        } catch (Exception ignored) {}
        // 闹钟：标签和几点
        try {
            for (Alarm.A a : new Alarm(c).all()) {
                if (a == null) continue;
                // When the label is null or empty the time text becomes the title, so such an
                // alarm is found by its time; disabled alarms get a muted icon and a "关着" suffix.
                out.add(new Hit(a.on ? "⏰" : "🔕",
                        a.label == null || a.label.isEmpty() ? a.timeText() : a.label,
                        a.timeText() + "　" + a.repeatText()
                                + (a.on ? "" : "（关着）"),
                        "page:com.ralledor.pet.AlarmActivity", 0));
            }
        } catch (Exception ignored) {}
        // 体重：最多 40 条
        try {
            int n = 0;
            for (Weight.W w : Weight.all(c)) {
                if (w == null) continue;
                if (++n > 40) break;
                // An eight-digit day value is split into year-month-day with dashes, and a day of
                // any other length is shown as it is.
                String d = String.valueOf(w.day);
                if (d.length() == 8) d = d.substring(0, 4) + "-"
                        + d.substring(4, 6) + "-" + d.substring(6, 8);
                // The title is the weight text, so typing digits that begin a reading's kg() text
                // matches it at the title-start score of 100.
                out.add(new Hit("⚖️", w.kg() + " kg",
                        d + (w.note == null || w.note.isEmpty() ? "" : "　" + w.note),
                        "page:com.ralledor.pet.WeightActivity", 0));
            }
        } catch (Exception ignored) {}
        // 专注：最多 40 条
        try {
            int n = 0;
            for (FocusLog.Rec r : FocusLog.all(c)) {
                if (r == null) continue;
                if (++n > 40) break;
                // Focus records put their day string straight into the subtitle; at most 40
                // non-null records are listed.
                out.add(new Hit("🔒", "专注 " + r.min + " 分钟", r.day,
                        "page:com.ralledor.pet.FocusActivity", 0));
            }
        } catch (Exception ignored) {}
        // 写给以后：今天有能拆的信就加一条
        try {
            // At most one capsule hit is added, and only when dueToday returns a non-empty result.
            // Its score of 3 survives only through the empty-query path of search, because a
            // non-empty query replaces every score.
            if (!Capsule.dueToday(c).isEmpty()) {
                out.add(new Hit("✉️", "有一封信能拆了", "是你自己写给今天的",
                        "page:com.ralledor.pet.CapsuleActivity", 3));
            }
        } catch (Exception ignored) {}

        // Nothing is sorted here, so if this list reaches search unchanged, an empty query shows
        // hits in section order.
        return out;
    }

    // ========================= 已装应用列表 =========================

    /**
     * 在后台线程过一遍 PackageManager 的可启动应用（不含自己），
     * 按名字排好后在主线程回调 sink。
     */
    public static void appsAsync(final Context c, final AppsSink sink) {
        // Only the application context is kept, so the worker thread holds no reference to the
        // caller's context while it runs.
        final Context app = c.getApplicationContext();
        // Every call starts a new thread and queries the package manager again; nothing is cached
        // in this class.
        new Thread(new Runnable() {
            @Override public void run() {
                List<Hit> out = new ArrayList<>();
                try {
                    PackageManager pm = app.getPackageManager();
                    // A MAIN plus LAUNCHER query lists launcher activities, so an app with several
                    // launcher entries appears once for each, all sharing the same package token.
                    Intent i = new Intent(Intent.ACTION_MAIN, null);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> rs = pm.queryIntentActivities(i, 0);
                    if (rs != null) for (ResolveInfo r : rs) {
                        // Each entry has its own try, so one unreadable entry is skipped without
                        // losing the rest.
                        try {
                            String pkg = r.activityInfo.packageName;
                            // This app's own package is skipped because its pages are already
                            // covered by staticHits.
                            if (pkg == null || pkg.equals(app.getPackageName())) continue;
                            CharSequence lb = r.loadLabel(pm);
                            // The label falls back to the package name, and the package is also
                            // the subtitle, so typing part of a package name finds the app at
                            // score 25.
                            out.add(new Hit("📦", lb == null ? pkg : lb.toString(),
                                    pkg, "app:" + pkg, 0));
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                // Sorted case-insensitively by title while still on the background thread, so the
                // sink gets a list that is ready to show.
                Collections.sort(out, new Comparator<Hit>() {
                    @Override public int compare(Hit a, Hit b) {
                        return a.title.compareToIgnoreCase(b.title);
                    }
                });
                // Posting through the main looper makes sink.ready run on the UI thread. If the
                // query fails, an empty list is still delivered.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // An exception thrown by the sink is swallowed so it cannot crash the main
                        // thread.
                        try { sink.ready(out); } catch (Exception ignored) {}
                    }
                });
            }
        }).start();
    }

    // ========================= 搜索 =========================

    /**
     * 纯内存搜索，只碰传进来的 src。<br>
     * 空 q：按 src 原顺序回前 max 条。<br>
     * 非空 q：大小写不敏感子串 —— 标题开头 100 / 标题包含 60 / 副标题包含 25，
     * 分数相同保持 src 原顺序。
     */
    public static List<Hit> search(List<Hit> src, String q, int max) {
        // Fresh output list; src itself is never modified.
        List<Hit> out = new ArrayList<>();
        // A null or blank query returns the first max entries of src as they are, scores included;
        // a max of 0 gives an empty list.
        if (q == null || q.trim().isEmpty()) {
            for (int i = 0; i < src.size() && out.size() < max; i++) out.add(src.get(i));
            return out;
        }
        // The key is trimmed and lowercased once, and each title and subtitle is lowercased per
        // hit, so "WA" and "wa" match alike.
        String key = q.trim().toLowerCase();
        for (Hit h : src) {
            String t = h.title == null ? "" : h.title.toLowerCase();
            String s = h.sub == null ? "" : h.sub.toLowerCase();
            int sc;
            // Only the highest matching tier counts. With key "wa", title "Water" scores 100,
            // "Drink water" 60, and a hit that matches only in sub 25; hits that match nowhere are
            // dropped.
            if (t.startsWith(key)) sc = 100;
            else if (t.contains(key)) sc = 60;
            else if (s.contains(key)) sc = 25;
            else continue;
            // A copy is made because Hit is immutable; src keeps its original scores.
            out.add(new Hit(h.emoji, h.title, h.sub, h.token, sc));
        }
        // Collections.sort is stable, so hits with equal scores keep their src order. Scores are
        // between 25 and 100, so the subtraction cannot overflow.
        Collections.sort(out, new Comparator<Hit>() {
            @Override public int compare(Hit a, Hit b) {
                return b.score - a.score;
            }
        });
        while (out.size() > max) out.remove(out.size() - 1);
        // Trimming to max happens after sorting, so the cut keeps the best-scored hits.
        return out;
    }

    /** 执行一条结果。"page:" 直达内部页、"app:" 启动外部应用，其它走内置 token。 */
    public static boolean run(Context c, Hit h) {
        // A null context, hit or token returns false without any attempt.
        if (c == null || h == null || h.token == null) return false;
        try {
            if (h.token.startsWith("page:")) {
                // substring(5) removes "page:" and leaves the full class name plus any #section.
                String cls = h.token.substring(5);
                Intent i = new Intent();
                // page:包名.XxxActivity#段名：# 后面作为 section 传给页面
                int hash = cls.indexOf('#');
                // For example, "page:com.ralledor.pet.GuardActivity#cred" gives section "cred" and
                // class com.ralledor.pet.GuardActivity; without a # no extra is set.
                if (hash >= 0) {
                    i.putExtra("section", cls.substring(hash + 1));
                    cls = cls.substring(0, hash);
                }
                // The activity is addressed by class name in this app's package, so it has to be
                // declared in the manifest, or startActivity throws into the catch below.
                i.setClassName(c, cls);
                // NEW_TASK lets the start succeed from a context that is not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
                return true;
            }
            if (h.token.startsWith("app:")) {
                String pkg = h.token.substring(4);
                // getLaunchIntentForPackage returns null for a package with no launch entry, such
                // as one removed since the list was built, and run then returns false without a
                // toast.
                Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
                if (i == null) return false;
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
                return true;
            }
            // Any other token, including __scene_ ones and AppScan built-ins, goes to
            // Actions.runToken; run reports true whenever that call does not throw.
            Actions.runToken(c, h.token);
            return true;
        } catch (Exception e) {
            // 权限没给、Activity 没声明 —— 提示一句，不让整体崩
            try { Toast.makeText(c, "打不开：可能这一页还没给它权限", Toast.LENGTH_SHORT).show(); }
            catch (Exception ignored) {}
            // Any exception while starting or running becomes a short toast and false. The toast
            // call is itself guarded, so a failure there cannot escape either.
            return false;
        }
    }
}

package com.ralledor.pet;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 噜噜的心思：安静时段、每小时能主动说几句、它会为了哪些事开口。
 * 宠物服务的 MIND 动作用 peek（只看不计数），定时自己搭话用 take（计入本小时额度）。
 *
 * 自己不开文件，设置和计数都在 Prefs（SharedPreferences，文件名 nova_pet）里：
 *   mind_on          总开关（默认开）
 *   mind_off / mind_on_extra  单项开关，里面用 |id| 标出关掉的、额外打开的；都没有时用 Idea.defOn
 *   mind_budget      每小时最多主动说几句（默认 3）
 *   idea_<id>        这条心思上回由 take 说出的时刻（毫秒），0 = 没说过
 *   slot_hour / slot_n  记到哪一小时（hourNo）、那一小时已经说了几句
 *   quiet_on / quiet_from / quiet_to  安静时段开关和起止（一天里的第几分钟，默认 23:00–7:30）
 */
public final class Mind {

    /** 同一条心思说过之后，隔这么久才会再说。 */
    private static final long COOL_MS = 3 * 3600_000L;

    /** 一种会让它开口的事（设置页上的一行开关）。 */
    public static final class Idea {
        // id：Prefs 里 idea_<id> 和单项开关用的键，也是 say() 认的名字；
        // label：设置页开关上的名字；note：开关下面的小字说明
        public final String id, emoji, label, note;
        public final boolean defOn;   // 用户没动过开关时开不开

        Idea(String id, String emoji, String label, String note, boolean defOn) {
            this.id = id;
            this.emoji = emoji;
            this.label = label;
            this.note = note;
            this.defOn = defOn;
        }
    }

    /** 想好要说的一句，带着它出自哪条心思。 */
    public static final class Thought {
        public final String id;       // 出自哪条 Idea（Idea.id）；take 用它记冷却
        private final String text;

        Thought(String id, String text) {
            this.id = id;
            this.text = text;
        }

        /** 它要说的那句话。 */
        public String line() { return text; }
    }

    /** Order is priority: the first idea with something to say wins. */
    private static final List<Idea> IDEAS = Arrays.asList(
            new Idea("days", "📆", "日子快到了", "生日、纪念日剩 7 / 3 / 1 天和当天", true),
            new Idea("reckon", "🔄", "该回头看的那句话", "钉下的判断到了拿回来的日子", true),
            new Idea("keep", "💑", "该联络谁了", "有人过了你定的天数还没联络", true),
            new Idea("chores", "🧹", "家务到日子了", "换床单、洗滤网这种隔一阵一次的", true),
            new Idea("greet", "🌅", "早安午安晚安", "早上、中午、夜里各打一声招呼", true),
            new Idea("chat", "🐾", "闲聊两句", "没什么事的时候也说句废话", false));

    private Mind() {}

    /** 全部心思，按优先的先后；是固定长度的列表，别往里加。 */
    public static List<Idea> ideas() {
        return IDEAS;
    }

    /** 现在在不在安静时段里（只看 Prefs，不经过 Quiet）。 */
    public static boolean isQuiet(Context c) {
        Prefs p = new Prefs(c);
        if (!p.quietOn()) return false;
        Calendar cal = Calendar.getInstance();
        // Minutes since local midnight; the start minute is inside the window, the end minute is not.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int from = p.quietFrom(), to = p.quietTo();
        // A window whose start is later than its end runs past midnight.
        return from <= to ? (now >= from && now < to) : (now >= from || now < to);
    }

    /** 这一小时已经主动说了几句。 */
    public static int usedThisHour(Context c) {
        Prefs p = new Prefs(c);
        // The count belongs to the hour stored with it; any other hour starts again from 0.
        return p.slotHour() == hourNo() ? p.slotUsed() : 0;
    }

    /** 现在最想说的一句（只看，不计数）；没什么可说为 null。 */
    public static Thought peek(Context c) {
        // Checks each idea's own switch and cool-down only; the main switch, quiet time and the
        // hourly budget are left to take().
        Prefs p = new Prefs(c);
        long now = System.currentTimeMillis();
        for (Idea i : IDEAS) {
            if (!p.mindOn(i.id, i.defOn)) continue;
            if (now - p.ideaAt(i.id) < COOL_MS) continue;
            // A due day is told once a day, as the Days page promises.
            if ("days".equals(i.id) && day(p.ideaAt(i.id)).equals(day(now))) continue;
            String s = null;
            // An idea whose source throws is treated as having nothing to say.
            try { s = say(c, i.id); } catch (Exception ignored) {}
            if (s != null && !s.isEmpty()) return new Thought(i.id, s);
        }
        return null;
    }

    /** 定时搭话用：开着、不在安静时段、本小时还有额度时才给一句，并计入额度。 */
    public static Thought take(Context c) {
        Prefs p = new Prefs(c);
        if (!p.mindOn() || isQuiet(c) || usedThisHour(c) >= p.mindBudget()) return null;
        Thought t = peek(c);
        // Nothing to say uses up nothing: neither the budget nor the idea's cool-down.
        if (t == null) return null;
        int used = usedThisHour(c);
        p.slotHour(hourNo());
        p.slotUsed(used + 1);
        // Only take() stamps the idea, so asking through peek() never starts its cool-down.
        p.ideaAt(t.id, System.currentTimeMillis());
        return t;
    }

    /** 某一时刻是本地哪一天，yyyyMMdd */
    private static String day(long t) {
        return new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date(t));
    }

    /** 这条心思现在要说的话；没什么可说（或不认得这个 id）时为 null。 */
    private static String say(Context c, String id) {
        switch (id) {
            case "days":
                List<Days.D> ds = Days.dueToday(c);
                return ds.isEmpty() ? null : Days.phrase(ds.get(0));
            case "reckon":
                Reckon.R r = Reckon.dueSay(c);
                return r == null ? null : Reckon.alertText(r);
            case "keep":
                List<Keep.P> od = Keep.overdueList(c);
                return od.isEmpty() ? null : od.get(0).nameText() + "，" + Keep.daysSince(od.get(0)) + " 天没联络了，要不要发一句过去？";
            case "chores":
                Chores.C w = Chores.worst(c);
                return w == null ? null : "「" + w.nameText() + "」到日子了，" + Chores.everyText(w.every) + "。";
            case "greet":
                // Outside the greeting hours (see Lines.greetingKey) the text is empty, so nothing is said.
                String g = Lines.greetingText(Lines.greetingKey());
                return g.isEmpty() ? null : g;
            case "chat":
                return Lines.play(c);
            default:
                return null;
        }
    }

    /** 现在这一小时的编号（本地整点那一刻的毫秒数 ÷ 1 小时），和 slot_hour 对照 */
    private static long hourNo() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 3600_000L;
    }
}

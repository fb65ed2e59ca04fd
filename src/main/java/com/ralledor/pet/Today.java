/*
 * Gathers today's prompts from many separate feature classes into Line rows, then turns them into
 * a single sentence. Each row has a priority number, an icon, text and an urgent flag. lines()
 * asks each source inside its own try block, so a source that throws loses only its own row. The
 * rows are then sorted by ascending sort and cut to max. brief() and speak() both call lines() and
 * use an hour-based default when it comes back empty. While building the list, lines() also calls
 * markTold on several sources.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 今天就绪——把今天各块的提示汇成若干行，再拼成一句简报（{@link #brief}）或一段带问候的话（{@link #speak}）。
 * 每一块各自包在 try 里，哪块出错都不影响别的块。
 */
public final class Today {

    /**
     * The private constructor blocks instances; every member is static and takes its Context per
     * call.
     */
    private Today() {}

    /**
     * 就绪清单的一行数据。
     * @param sort 排序用的数字，越小越靠前
     * @param emoji 前缀小图标
     * @param text 要说的话
     * @param urgent 是否硬提醒
     */
    public static final class Line {
        public final int sort;
        public final String emoji;
        public final String text;
        /**
         * Only carried on the row. brief() and speak() read text alone, so they drop this flag
         * along with emoji.
         */
        public final boolean urgent;
        public Line(int sort, String emoji, String text, boolean urgent) {
            this.sort = sort; this.emoji = emoji; this.text = text; this.urgent = urgent;
        }
    }

    /** 今天就绪的一串条目（按 {@link Line#sort} 从小到大）——上限 {@code max}。 */
    public static List<Line> lines(Context c, int max) {
        // Rows are added in block order and reordered only at the end. That insertion order
        // settles ties, because Collections.sort is stable.
        List<Line> out = new ArrayList<Line>();
        try {
            List<Days.D> reminders = Days.dueToday(c);
            if (reminders != null && !reminders.isEmpty()) {
                for (Days.D r : reminders) {
                    // remain <= 1 makes a reminder urgent at sort 0, ahead of every other row. Any
                    // larger remain goes to sort 6 with no urgent flag.
                    if (r.remain <= 1) out.add(new Line(0, "\uD83D\uDDD3", Days.phrase(r), true));
                    else out.add(new Line(6, "\uD83D\uDDD3", Days.phrase(r), false));
                }
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            List<Sched.Ev> events = Sched.today(c);
            if (events != null && !events.isEmpty()) {
                long now = System.currentTimeMillis();
                int upcoming = 0;
                for (Sched.Ev ev : events) {
                    // Events whose begin is already in the past are skipped before the window
                    // check, so msLeft below is never negative.
                    if (ev.begin < now) continue;                                            // 已开始/已结束
                    long msLeft = ev.begin - now;
                    // The window is 2 × 60 × 60 × 1000 = 7,200,000 ms. An event starting 90
                    // minutes from now passes; one starting 3 hours from now is skipped.
                    if (msLeft > 2L * 60 * 60 * 1000) continue;                              // 2 小时之外不提
                    // Only the first qualifying event in list order is urgent, because upcoming is
                    // still 0 at that point.
                    out.add(new Line(1, "\uD83D\uDCC5", Sched.dayLabel(ev.begin)+" "+safeTitle(ev), upcoming == 0));
                    upcoming++;
                    // At most two event rows are added; later qualifying events are ignored.
                    if (upcoming >= 2) break;
                }
                // This summary is used only when no event fell inside the two-hour window. It then
                // takes the place of the per-event rows.
                if (upcoming == 0) {
                    // n is the size of the whole list Sched.today returned, not a count of the
                    // events filtered above.
                    int n = events.size();
                    out.add(new Line(5, "\uD83D\uDCC5", "今天还有 "+n+" 件安排", false));
                }
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            List<String> undone = Habit.undoneToday(c);
            if (undone != null && !undone.isEmpty()) {
                String one = undone.get(0);
                // With three undone habits the text names the first and appends " 等 3 件". With
                // one, tail is empty.
                String tail = undone.size() > 1 ? (" 等 "+undone.size()+" 件") : "";
                out.add(new Line(3, "\u2705", "「"+one+tail+"」今天还没打卡", false));
            } else {
                // Reached when the undone list is null or empty. The completed-habit row then
                // appears only if at least one habit is marked done.
                int nDone = nDoneToday(c);
                if (nDone > 0) out.add(new Line(7, "\u2705", "今天的 "+nDone+" 个习惯都打完了", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            int todayMin = FocusLog.todayMin(c);
            if (todayMin > 0) out.add(new Line(4, "\uD83C\uDF45", "今天专注了 "+FocusLog.human(todayMin), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            int todaySteps = Steps.savedToday(c);
            if (todaySteps > 0) out.add(new Line(8, "\uD83D\uDC63", "今天走了 "+Steps.human(todaySteps)+" 步", false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Mood.M t = Mood.today(c);
            // t.level indexes both EMOJI and NAME5. A level outside either array throws, and the
            // catch drops the mood row. Levels 3 and up are urgent.
            if (t != null) out.add(new Line(2, Mood.EMOJI[t.level], "你今天的心情是「"+Mood.NAME5[t.level]+"」", t.level>=3));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            List<Todo.T> todos = Todo.undone(c);
            int todayCount = 0;
            Todo.T top = null;
            for (Todo.T t : todos) {
                // top stays the first today() item in list order, while todayCount keeps counting
                // the rest.
                if (t.today()) { todayCount++; if (top==null) top = t; }
            }
            if (top != null) {
                String topText = top.overdue() ? "过了点的「"+top.text+"」还没办" : "「"+top.text+"」今天要办";
                if (todayCount > 1) topText += "，还有 "+(todayCount-1)+" 件";
                out.add(new Line(2, "\u2705", topText, false));
            } else if (!todos.isEmpty()) {
                out.add(new Line(9, "\u2705", "清单上还压着 "+todos.size()+" 件事", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Sleep is reported only from 06:00 onward. Between midnight and 05:59 this block adds
            // nothing.
            if (h >= 6) {
                Sleep.S s = Sleep.lastNight(c);
                if (s != null) out.add(new Line(6, "\uD83D\uDCA4", Sleep.phrase(c), false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            List<Capsule.C> cap = Capsule.dueToday(c);
            // A null list from Capsule.dueToday throws here and the catch skips the row. An empty
            // list adds nothing.
            if (!cap.isEmpty()) {
                out.add(new Line(3, "\u2709\uFE0F", "有 "+cap.size()+" 封信到日子了，是你以前写给今天的", true));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 下午两点后还没喝到目标的一半——轻轻提一句
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (h >= 14 && Water.enabled(c)) {
                int got = Water.today(c), goal = Water.goal(c);
                // goal / 2 is integer division. With goal 7 the threshold is 3: 2 cups triggers
                // the row, 3 does not.
                if (got < goal / 2) out.add(new Line(8, "\uD83D\uDCA7", "今天才喝了 "+got+" 杯水，一半都不到", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 今天有支出才说；本月超了预算就再加一句
            long out2 = Ledger.todayOut(c), budget = Ledger.budget(c);
            if (out2 > 0) {
                // The month total is element 0 of the array Ledger.month returns.
                long month = Ledger.month(c)[0];
                String say = "今天花了 "+Ledger.fmt(out2)+"，本月一共 "+Ledger.fmt(month);
                // The over-budget clause needs a positive budget, so a budget of 0 or less never
                // adds it.
                if (budget > 0 && month > budget) say += "，已经超预算了";
                out.add(new Line(11, "\uD83D\uDCB8", say, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 写过日记、晚上七点后今天还没动笔就轻轻提一句
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Diary.count(c) > 0 keeps the prompt away from anyone who has never written an entry.
            if (h >= 19 && Diary.count(c) > 0 && !Diary.wroteToday(c)) {
                out.add(new Line(11, "\uD83D\uDCD6", "今天这篇还没写，趁没忘先记两句", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 最近那件存钱计划攒到七成以上就说一声
            Wish.W w = Wish.nearest(c);
            // A wish that is done, or is under 70 percent, is skipped. The ETA clause is added
            // only when Wish.eta returns non-null.
            if (w != null && !w.done() && w.percent() >= 70) {
                String say = "「"+w.name+"」攒到 "+w.percent()+"% 了，还差 "+Ledger.fmt(w.left());
                String eta = Wish.eta(c, w);
                if (eta != null) say += "，"+eta;
                out.add(new Line(12, "\u2B50", say, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 今天已经超线的限额——说第一项
            java.util.List<Limit.L> over = Limit.overToday(c);
            if (!over.isEmpty()) {
                Limit.L top = over.get(0);
                String say = "「"+top.name+"」今天已经 "+top.used+" 分钟，超了线";
                if (over.size() > 1) say += "（还有 "+(over.size()-1)+" 个也超了）";
                out.add(new Line(10, "\u23F3", say, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            int pend = Inbox.pending(c);
            if (pend > 0) out.add(new Line(9, "\uD83D\uDCE5", "收件盒里有 "+pend+" 条挂着提醒", false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            String gale = Breathe.phrase(c);
            if (gale != null) out.add(new Line(13, "\uD83C\uDF2A", gale, false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 晚上八点到凌晨三点之间提一下下一个闹钟；没开闹钟就不提
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The hour is tested with OR because the window crosses midnight: 20–23 and 0–2 both
            // pass, 3 through 19 do not.
            if (h >= 20 || h < 3) {
                String nextAlarm = Alarm.nextText(c);
                // Alarm.NONE is compared by value with equals, so a returned string equal to it is
                // treated as no alarm.
                if (nextAlarm != null && !Alarm.NONE.equals(nextAlarm)) {
                    out.add(new Line(12, "\u23F0", "下一次 "+nextAlarm, false));
                }
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 别人还欠你的钱——没欠就不提
            long owe = Split.oweMe(c);
            if (owe > 0) {
                int people = Split.openCount(c);
                // The person count is shown only when it is above 1.
                out.add(new Line(14, "\uD83E\uDD1D", "还有 "+Ledger.fmt(owe)+" 没收回来"+(people>1?("（"+people+" 个人）"):""), false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 晚上七点后今天还没打分就轻轻提一句；打了分就不提
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 19 && Score.today(c) < 0) {
                out.add(new Line(15, "\uD83C\uDF1F", "今天还没打分，睡前给自己一个数字", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 计时器有话就说；状态为 1 时算硬提醒
            String timer = Stopwatch.phrase(c);
            // Stopwatch.state is read separately from phrase, so the urgent flag reflects the
            // state at that second call.
            if (timer != null) out.add(new Line(16, "\u23F1\uFE0F", timer, Stopwatch.state(c) == 1));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 订阅续费提醒——只在早九点到晚九点之间说
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (h >= 9 && h < 21) {
                String subLine = Subs.phrase(c);
                // Both conditions are needed: a phrase from Subs.phrase is dropped while
                // Subs.pending is empty.
                if (subLine != null && !Subs.pending(c).isEmpty()) out.add(new Line(17, "\uD83D\uDCC5", subLine, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 今天还没称、且有七天平线时提一句
            int line7 = Weight.line7(c);
            // line7 == -1 means there is no seven-day line; a recorded weight today also
            // suppresses the row.
            if (Weight.today(c) == null && line7 != -1) {
                out.add(new Line(18, "\u2696\uFE0F", "今天还没称 · 七天平线 "+Weight.fmtKg(line7)+" 公斤", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 还有没吃的药就说一句
            String medsLine = Meds.phrase(c);
            if (medsLine != null && Meds.pending(c).size() > 0) out.add(new Line(7, "\uD83D\uDC8A", medsLine, false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 久没联络的人——只说列表里第一个
            java.util.List<Keep.P> overdue = Keep.overdueList(c);
            if (!overdue.isEmpty()) {
                Keep.P top = overdue.get(0);
                // When daysSince is 0 or less, the text says no contact today instead of a day
                // count.
                int ahead = Keep.daysSince(top);
                String tail = ahead > 0 ? (ahead+" 天没联络了") : "今天还没联络";
                out.add(new Line(19, "\uD83D\uDC91", top.nameText()+"，"+tail, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 购物提醒——只在上午十点到晚上八点之间说
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (h >= 10 && h < 20) {
                String shop = Shop.phrase(c);
                if (shop != null) out.add(new Line(20, "\uD83D\uDED2", shop, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 本月流量超过设定的上限就说一句；不支持或没设上限就不提
            if (Data.supported() && Data.capMb(c) > 0) {
                // sample runs before overCap and monthBytes, so both read what this call just
                // sampled. The size check with capMb comes first, so sampling is skipped when no
                // cap is set.
                Data.sample(c);
                if (Data.overCap(c)) {
                    out.add(new Line(8, "\uD83D\uDCCF", "这个月流量 "+Data.fmt(Data.monthBytes(c))+"，越过你定的线了", false));
                }
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 正在走的倒计时——说第一个
            java.util.List<Timer.T> running = Timer.running(c);
            if (!running.isEmpty()) {
                Timer.T top = running.get(0);
                // With one timer the row gives name and remaining time. With several it gives the
                // count, then the first timer's name and clock.
                String say = running.size() == 1 ? (top.nameText()+" 还有 "+top.clockText())
                        : (running.size()+" 个在走，最近的是「"+top.nameText()+"」"+top.clockText());
                out.add(new Line(6, "\u23F1\uFE0F", say, true));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 最该做的那件家务
            Chores.C worst = Chores.worst(c);
            if (worst != null) {
                int day = Chores.balance(worst);
                // A lastAt of 0 or less is read as never done. Otherwise a balance of 0 means it
                // is due today, and any other value is shown as days owed.
                String say = worst.lastAt <= 0 ? ("「"+worst.nameText()+"」还没做过")
                        : (day == 0 ? ("今天轮到「"+worst.nameText()+"」了") : ("「"+worst.nameText()+"」欠了 "+day+" 天了"));
                out.add(new Line(19, "\uD83E\uDDF9", say, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 存储空间不够了就说一句
            if (Space.low(c)) {
                // sample runs only after low() reports true, and before freeBytes is read for the
                // text.
                Space.sample(c);
                out.add(new Line(4, "\uD83D\uDCBE", "只剩 "+Space.fmt(Space.freeBytes())+" 的地方了，"
                        +"想想要不要把不用的东西挪一挪", false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 车停着——带上免费剩余时间和大概费用；免费时间过了就排前面
            if (Park.parked(c)) {
                int free = Park.freeLeft(c);
                long fee = Park.feeCents(c);
                // -9999 from freeLeft means no free-time figure: no tail is shown and the row
                // stays at sort 8. free = 0 says the free time is over and moves the row up to
                // sort 5.
                String tail = free == -9999 ? "" : (free > 0 ? ("，免费还剩 "+free+" 分钟") : "，免费的时间过了");
                String fm = fee > 0 ? ("，大概 "+Ledger.fmt(fee)) : "";
                // The sort number is picked from the same free value as the tail. For example,
                // free 25 gives sort 8, and free -3 gives sort 5.
                out.add(new Line(free == -9999 || free > 0 ? 8 : 5, "\uD83D\uDE97",
                        "车停在 "+Park.whereText(c)+"，"+Park.durText(Park.minutes(c))+tail+fm, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 今天该回头看的卡片
            List<Review.Q> rv = Review.todayList(c);
            if (!rv.isEmpty()) {
                out.add(new Line(15, "\uD83E\uDDE0", rv.size() == 1
                        ? ("有一条该回头看一眼：「"+rv.get(0).frontText()+"」")
                        : ("有 "+rv.size()+" 条到了该回头看的时候"), true));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 柜子里没取的件；放太久的换成警告
            List<Parcel.P> pend = Parcel.pending(c);
            if (!pend.isEmpty()) {
                List<Parcel.P> od = Parcel.overdue(c);
                // Overdue parcels take priority over the plain pending text. The icon below
                // switches on the same od.isEmpty() test.
                String say = od.isEmpty()
                        ? ("柜子里还有 "+pend.size()+" 件没取，最早的是「"+pend.get(0).nameText()+"」")
                        : ("有 "+od.size()+" 件放了太久没取，最早那件已经 "+od.get(0).hours()+" 小时了");
                out.add(new Line(17, od.isEmpty() ? "\uD83D\uDCE6" : "\u26A0\uFE0F", say, false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 轮值到谁了——只说第一件还开着、轮得上人的
            Turn.G g = null;
            for (Turn.G t : Turn.all(c)) {
                // The first group in Turn.all order that is not off and has a non-null who is
                // chosen. Turn.who is then called again to build the text.
                if (!t.off && Turn.who(t)!=null) { g = t; break; }
            }
            if (g != null) out.add(new Line(20, "\uD83D\uDD04",
                    g.nameText()+"这回轮到 "+Turn.who(g), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 快到期的那一项；剩三天以内换成警告图标
            Guard.G g = Guard.dueSay(c);
            // Three days left or fewer swaps in the alternate icon; otherwise the icon comes from
            // KIND_EM at g.kind.
            if (g != null) out.add(new Line(3, g.daysLeft()<=3 ? "\u26A0\uFE0F" : Guard.KIND_EM[g.kind],
                    g.kindText()+"「"+g.nameText()+"」"+g.leftText(), true));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 还悬着没定的事
            List<Decide.D> d = Decide.open(c);
            if (!d.isEmpty()) out.add(new Line(21, "\uD83E\uDDE0", d.size()==1
                    ? ("还有一件事悬着：「"+d.get(0).questionText()+"」")
                    : ("还有 "+d.size()+" 件事悬着，最近的是「"+d.get(0).questionText()+"」"), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 借出去的东西——说第一件
            List<Borrow.B> open = Borrow.outList(c);
            if (!open.isEmpty()) {
                Borrow.B top = open.get(0);
                out.add(new Line(24, "\uD83E\uDDF3",
                        "「"+top.nameText()+"」在 "+top.whoText()+" 那儿搁了 "+top.daysText(), false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Promise.P pe = Promise.dueSay(c);
            if (pe != null) out.add(new Line(2, "\uD83E\uDD1D", Promise.alertText(pe), true));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 天数最长的那一件，满 30 天才说
            Since.S top = null;
            // A later item replaces top only with strictly more days, so on a tie the first in
            // Since.all order is kept.
            for (Since.S s : Since.all(c)) if (top == null || s.days() > top.days()) top = s;
            // Only an item at 30 days or more is mentioned; for example, 29 adds nothing.
            if (top != null && top.days() >= 30) {
                out.add(new Line(22, "\uD83D\uDCC5",
                        "「"+top.nameVal()+"」今天是"+top.daysText(), false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 到了回头看日子的话
            List<Reckon.R> rc = Reckon.pending(c);
            if (!rc.isEmpty()) out.add(new Line(18, "\uD83D\uDD04",
                    rc.size() == 1 ? "有一句话到了回头看的日子"
                            : "有 "+rc.size()+" 句话到了回头看的日子", true));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Await.W ae = Await.dueSay(c);
            if (ae != null) out.add(new Line(4, "\uD83D\uDCE8", Await.alertText(ae), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Ache.A ac = Ache.dueSay(c);
            if (ac != null) out.add(new Line(5, "\u26A0\uFE0F", Ache.alertText(ac), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            String pk = Pack.alertText(c);
            if (pk != null) out.add(new Line(17, "\uD83E\uDDF3", pk, false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Cook.C ca = Cook.dueSay(c);
            if (ca != null) out.add(new Line(22, "\uD83C\uDF7D", Cook.alertText(ca), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Supply.S si = Supply.dueSay(c);
            if (si != null) out.add(new Line(4, "\uD83E\uDDF4", Supply.alertText(si), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Shelf.P sh = Shelf.dueSay(c);
            if (sh != null) out.add(new Line(21, "\uD83E\uDDF0", Shelf.alertText(sh), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Size.I sz = Size.staleSay(c);
            if (sz != null) out.add(new Line(23, "\uD83D\uDCCF", Size.staleText(sz), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 有到期的优先、排前面；没有才说久没动静的
            Hold.I h = Hold.dueSay(c);
            // A due item goes in at sort 5. Only when dueSay is null is idleSay asked, and that
            // row goes in at sort 24.
            if (h != null) out.add(new Line(5, "\uD83D\uDCE6", Hold.alertText(h), false));
            else {
                Hold.I idle = Hold.idleSay(c);
                if (idle != null) out.add(new Line(24, "\uD83D\uDCE6", Hold.alertText(idle), false));
            }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Due.D du = Due.dueSay(c);
            if (du != null) out.add(new Line(5, "\uD83D\uDCB0", Due.alertText(du), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Loop.L lp = Loop.wearSay(c);
            if (lp != null) out.add(new Line(26, "\uD83D\uDD27", Loop.wearText(lp), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Wane.I wn = Wane.dueSay(c);
            // markTold runs as soon as dueSay returns an item, before sorting and the max cut. So
            // an alert can be marked as told even when its row is trimmed later.
            if (wn != null) { Wane.markTold(c); out.add(new Line(27, "\uD83E\uDDF4", Wane.alertText(wn), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Ticket.I tk = Ticket.dueSay(c);
            if (tk != null) { Ticket.markTold(c); out.add(new Line(28, "\uD83C\uDFAB", Ticket.alertText(tk), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Ship.I sh = Ship.dueSay(c);
            if (sh != null) { Ship.markTold(c, sh.id); out.add(new Line(29, "\uD83D\uDCE6", Ship.alertText(sh), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Quirk.I qk = Quirk.dueSay(c);
            if (qk != null) { Quirk.markTold(c, qk.id); out.add(new Line(4, "\uD83D\uDCCD", Quirk.alertText(qk), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Tend.I tm = Tend.dueSay(c);
            if (tm != null) { Tend.markTold(c); out.add(new Line(30, "\uD83C\uDF3F", Tend.alertText(tm), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Mend.I md = Mend.dueSay(c);
            if (md != null) { Mend.markTold(c); out.add(new Line(31, "\uD83D\uDEE0\uFE0F", Mend.alertText(md), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Favor.I fv = Favor.dueSay(c);
            if (fv != null) { Favor.markTold(c); out.add(new Line(32, "\uD83E\uDDE7", Favor.alertText(fv), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Bargain.Rise br = Bargain.dueSay(c);
            if (br != null) { Bargain.markTold(c); out.add(new Line(33, "\uD83C\uDFF7\uFE0F", Bargain.alertText(br), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Cred.I cr = Cred.dueSay(c);
            if (cr != null) { Cred.markTold(c); out.add(new Line(34, "\uD83D\uDCC4", Cred.alertText(cr), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            List<Trash.I> tr = Trash.dueSay(c);
            // markTold runs whenever the list is non-null, even if alertText then returns null and
            // no row is added.
            if (tr != null) { Trash.markTold(c);
                String trTxt = Trash.alertText(tr);
                if (trTxt != null) out.add(new Line(35, "\uD83D\uDDD1\uFE0F", trTxt, false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Wash.I w = Wash.dueSay(c);
            if (w != null) { Wash.markTold(c); out.add(new Line(36, "\uD83E\uDDFA", Wash.alertText(w), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Taboo.I tb = Taboo.dueSay(c);
            if (tb != null) out.add(new Line(37, "\uD83D\uDEA8", Taboo.alertText(tb), false));
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Reach.I rc = Reach.dueSay(c);
            if (rc != null) { Reach.markTold(c, rc); out.add(new Line(38, "\uD83D\uDCDE", Reach.alertText(rc), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            java.util.List<Move.I> mv = Move.dueSay(c);
            // Like the trash block: markTold runs before alertText is checked for null.
            if (mv != null) { Move.markTold(c);
                String mvTxt = Move.alertText(mv);
                if (mvTxt != null) out.add(new Line(39, "\uD83D\uDCE6", mvTxt, false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            // 只说 kind 为 1 的那种
            Return.Say ar = Return.dueSay(c);
            // An item of any other kind is neither marked as told nor shown.
            if (ar != null && ar.kind == 1) { Return.markTold(c, ar.item); out.add(new Line(40, "\u21A9\uFE0F", Return.alertText(ar), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        try {
            Last.I ld = Last.dueSay(c);
            if (ld != null) { Last.markTold(c, ld); out.add(new Line(41, "\uD83D\uDE86", Last.alertText(ld), false)); }
        } catch (Exception e) { /* 不要炸 */ }
        // Subtracting is safe here because every sort value is a small literal, so the result
        // cannot overflow.
        Collections.sort(out, new Comparator<Line>() {
            @Override public int compare(Line a, Line b) { return a.sort - b.sort; }
        });
        while (out.size() > max) out.remove(out.size() - 1);
        return out;
    }

    /**
     * 把「今天就绪」压成一句：从 {@link #lines(Context, int)} 取最多 5 行、用分号串起来。
     * 没一件事就给按时段的默认话（跟 {@link #speak(Context)} 同一套）。
     */
    public static String brief(Context c) {
        // Calls lines() afresh, so all the side effects of building the rows happen again on each
        // call.
        List<Line> ls = lines(c, 5);
        // An empty list, including one where every source threw, gets the hour-based default
        // instead.
        if (ls.isEmpty()) return fallback(c);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<ls.size(); i++) {
            Line l = ls.get(i);
            // Texts are joined with a full-width semicolon and nothing else: no greeting, no
            // closing mark. Three rows A, B, C give A；B；C.
            if (i == 0) sb.append(l.text);
            else sb.append("；").append(l.text);
        }
        return sb.toString();
    }

    /**
     * 把今天就绪说成一串话：按时段问候开头，取最多 4 行串起来，句号结尾。
     * 没内容时返回按时段的默认话。
     */
    public static String speak(Context c) {
        // Takes one row fewer than brief() because a greeting is added in front.
        List<Line> ls = lines(c, 4);
        if (ls.isEmpty()) return fallback(c);
        String head = hourGreet();
        StringBuilder sb = new StringBuilder(head);
        for (int i=0; i<ls.size(); i++) {
            Line l = ls.get(i);
            // The first row follows the greeting after a full-width comma, the rest after
            // semicolons. At 08:00 with rows A and B the result is 早上好，A；B。
            sb.append(i==0 ? "，" : "；").append(l.text);
        }
        return sb.append("。").toString();
    }

    /**
     * The hour bands are 0–4, 5–10, 11–13, 14–17, 18–21 and 22–23, each checked with < against the
     * next boundary.
     */
    private static String hourGreet() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h <  5) return "夜深了";
        if (h < 11) return "早上好";
        if (h < 14) return "中午好";
        if (h < 18) return "下午好";
        if (h < 22) return "晚上好";
        return "这么晚啦";
    }

    /**
     * Uses the same hour boundaries as hourGreet, so the default text matches the greeting band
     * for that hour.
     */
    private static String fallback(Context c) {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 5) return "这会儿我都困了，你也早点睡呀";
        if (h < 11) return "今天还没什么安排的样子，先好好吃个早饭";
        if (h < 14) return "中午啦，今天到现在还挺悠闲的";
        if (h < 18) return "下午过了一半，今天暂时没什么事";
        if (h < 22) return "晚上啦，今天安安静静的";
        return "很晚了，今天什么都没记，要不要睡了？";
    }

    private static String safeTitle(Sched.Ev ev) {
        // A null or empty title gets a placeholder; any exception while reading the event gives a
        // generic word instead.
        try { return ev.title==null||ev.title.isEmpty() ? "（没写名字的安排）" : ev.title; }
        catch (Exception e) { return "安排"; }
    }

    /**
     * Counts habits whose done flag is set across the whole Habit.list, not only today's. It is
     * called only when no undone habit was found.
     */
    private static int nDoneToday(Context c) {
        try {
            List<Habit.H> all = Habit.list(c);
            // A null list, null entries and any exception all count as zero, so the caller simply
            // skips the row.
            if (all == null) return 0;
            int n = 0;
            for (Habit.H h : all) {
                if (h != null && h.done) n++;
            }
            return n;
        } catch (Exception e) { return 0; }
    }
}

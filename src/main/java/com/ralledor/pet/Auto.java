/*
 * Keeps user automation rules as a JSON array in Prefs and runs each rule's action token through
 * Actions.runToken when its trigger matches. Event triggers reach fire with a trigger key. The
 * three parameterised triggers (clock, battery, screentime) are polled through checkTimed, which
 * compares the current minute, battery percentage or today's screen minutes against each rule's at
 * value. Every change reads the whole list with list, edits it in memory and writes it all back
 * with save, so a rule index is its position in the stored array. A parameterised rule records the
 * day it fired in day, which limits it to one hit per calendar day.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自动化规则：触发器（手机状态 / 系统事件 / 带参的时间、电量、屏幕时间）→ 一个动作 token（交给 Actions 执行）。
 * 带参触发每天至多命中一次。
 */
public final class Auto {

    /** 一条自动化规则。trig=触发器；at=带参触发器的参数（clock 为当天分钟数，battery 为电量百分比，screentime 为分钟数）；
     *  act=要执行的动作 token；on=开关；day=上次命中日 yyyyMMdd。 */
    public static class Rule { public boolean on = true; public String trig = "charge"; public String act = ""; public int at = 0; public int day = 0; }

    private static final String KEY = "auto_rules";

    /** 全部触发器 {键, 中文名, emoji}。带参的（clock/battery/screentime）多一个可调参数 */
    public static final String[][] TRIGGERS = {
        {"charge","插上充电器","🔌"}, {"uncharge","拔掉充电器","🔋"},
        {"home","到家","🏠"}, {"leave","出门","🚪"},
        {"unlock","解锁手机","🔓"}, {"focus_start","开始专注","🤫"}, {"focus_end","专注结束","🎉"},
        {"clock","每天某个时间","⏰"}, {"battery","电量低于","🪫"}, {"screentime","今天玩手机超过","📱"},
        {"todo_done","待办划掉一条","✅"}, {"charge_full","电充满了","🔌"}, {"battery_low","电量见底了","🧪"},
        {"wake_up","早上醒来","🌅"}, {"water_goal","今天水喝够了","💧"}, {"money_spend","记了一笔账","💸"},
        {"capsule_open","拆开了一封信","✉️"}, {"diary_write","写下了今天这篇","📖"}, {"wish_done","一个心愿攒够了","⭐"},
        {"scene_run","切了一次情景","🎬"}, {"app_over","有个应用超时了","⏳"}, {"breathe_done","走完一组呼吸","🌪"},
        {"inbox_add","收进来一条","📥"}, {"alarm_ring","闹钟响了","⏰"}, {"split_settle","人情账结了一笔","🤝"},
        {"score_write","给这一天打了分","🌟"}, {"watch_stop","掐完一趟表","⏱️"}, {"subs_paid","每月那笔扣了","📅"},
        {"weight_log","称了一次体重","⚖️"}, {"export_out","导了一份数据","📦"},
        {"meds_take","药记了一次","💊"}, {"keep_touch","联络过一个人","💑"},
        {"shop_done","买到一样东西","🛒"}, {"data_cap","这个月流量到线","📊"},
        {"timer_start","起了个计时","⏱️"}, {"timer_ring","计时到点了","⏰"},
        {"chore_done","做完一件家务","🧹"}, {"clip_use","用了一句常用的","📋"},
        {"space_low","地方快不够了","💾"}, {"park_in","车停下了","🚗"},
        {"park_out","车开走了","🚨"}, {"turn_next","轮到下一位","🔄"},
        {"parcel_got","取回来一件","📦"}, {"review_done","过完一轮复习","🧠"},
        {"borrow_out","借出去一件","🧳"}, {"borrow_back","东西回来了","📥"},
        {"guard_add","记下一份期限","🛡️"}, {"meter_log","记了一个数","📏"},
        {"decide_pick","拍了一次板","👑"}, {"promise_make","答应了别人","🤝"},
        {"promise_kept","兑现了一句","✅"},
        {"seen_done","看完一部","📚"}, {"reckon_back","回头对照了一次","🔄"},
        {"await_wait","又多一个回音在等","📨"}, {"await_got","等到了一个回音","✅"},
        {"cook_log","记下一趟菜","🍽"}, {"pack_go","收拾好出门了","🧳"},
        {"ache_log","记了一处不舒服","📍"}, {"size_add","存下了一个数","📏"},
        {"size_use","抄走了一个数","📋"}, {"supply_add","添了一样耗材","🧴"},
        {"supply_change","换了一份耗材","✅"}, {"supply_out","耗材见底了","⚠️"},
        {"stash_add","收进了一样东西","📦"}, {"stash_move","挪了地方","🚚"},
        {"stash_find","找到了那样东西","🔎"},
        {"shelf_add","搁下了一件事","🧰"}, {"shelf_pick","又捡起来一次","✋"},
        {"shelf_let","写到就到这儿了","✅"},
        {"hold_in","收下一件别人的东西","📦"}, {"hold_back","把东西还回去了","✅"},
        {"due_add","一笔钱挂到外面了","💰"}, {"due_back","那笔钱回来了","💸"},
        {"due_late","有笔钱过了日子","⚠️"},
        {"taste_add","记下一句喜欢或忌讳","🍰"}, {"taste_use","翻了一眼那两栏","📋"},
        {"loop_add","存下了一套流程","🔧"}, {"loop_run","照着走完一趟","👣"},
        {"wane_add","记下一样刚开了口的","🧴"}, {"wane_ok","打开看了一眼，还好","👀"},
        {"wane_out","处理掉一样开着的","🗑"},
        {"ticket_add","添了一张还剩几次的卡","🎫"}, {"ticket_use","又用掉一次","🔴"},
        {"ticket_low","有一张快用完了","🔥"}, {"ticket_out","一张卡用完了","✅"},
        {"ship_add","寄出去一件","📦"}, {"ship_got","确认对方收到了","📤"},
        {"ship_late","有件寄出去的还没回音","🕒"},
        {"quirk_add","记下一处讲究","📍"}, {"quirk_near","走到那儿，浮出一条讲究","🗯"},
        {"tend_add","添一样要养的","🌿"}, {"tend_done","给它弄过了","✅"},
        {"tend_push","把它往后挪了几天","⏰"}, {"tend_gone","有样东西已经没了","🧴"},
        {"mend_add","记下一处坏了","🛠️"}, {"mend_report","把坏处报出去了","📡"},
        {"mend_fixed","有地方修好了","✅"},
        {"favor_add","记下一笔人情","🧧"}, {"favor_back","一笔人情回过了","🎉"},
        {"bargain_add","记下一个价钱","🏷️"}, {"bargain_up","发现买贵了一样东西","📈"},
        {"cred_add","记下一张证件","📄"}, {"cred_renew","有张证换好了","✅"},
        {"trash_add","登记了哪天收垃圾","🗑️"},
        {"wash_add","有一件衣服要洗","🧺"}, {"wash_step","洗衣往前走了一站","🔄"},
        {"wash_done","收好了一件衣服","✅"},
        {"taboo_add","记下一条忌口","🚨"},
        {"reach_add","添了一个方便的时间","📞"}, {"reach_called","跟谁通过了话","✅"},
        {"move_add","封好一只箱子","📦"}, {"move_open","拆开一只箱子","✅"},
        {"return_add","添一件还没定的东西","📦"}, {"return_done","定了它是退是留","✅"},
        {"last_add","记下一趟末班车","🚆"}, {"last_caught","赶没赶上车回了一次","🏧"},
        {"habit_done","习惯打了一次卡","✅"}, {"focus_done","一段专注走完了","🎯"},
        {"note_add","记了一条便签","📝"}, {"mood_log","记了一次心情","🙂"},
        {"steps_goal","步数到了一个坎","👣"}, {"sched_due","日程快到点了","📅"},
        {"days_near","有日子快到了","📆"}, {"sit_long","坐太久了","🧏"},
        {"level_up","噜噜升级了","⭐"},
        {"capsule_write","给未来写了封信","✉️"}, {"quote_add","抄下一句话","📖"},
        {"promise_take","收下别人一句承诺","🤝"}, {"since_add","开始数一段日子","📅"},
        {"seen_move","往前看了一段","📺"}, {"reckon_pin","钉下一句判断","📌"},
        {"pack_back","出一趟门回来了","🏠"},
        {"voice_wake","被喊了一声","👂"}, {"voice_bubble","对着气泡说了一句","💬"},
        {"voice_ask","对着它问了一句","🗣"}, {"app_open","替你打开了个应用","📦"},
        {"voice_call","你叫了它一声","💬"},
    };

    private Auto() {}

    /** 该触发器是否需要「带参」（时间 / 电量阈值 / 屏幕时间阈值） */
    public static boolean needsArg(String trig) {
        // Only these three keys give the at field a meaning, and they are the same three that
        // checkTimed evaluates.
        return "clock".equals(trig) || "battery".equals(trig) || "screentime".equals(trig);
    }
    public static String trigName(String trig) {
        // Linear scan of TRIGGERS. An unknown key falls back to the key itself, and null falls
        // back to an empty string.
        for (String[] t : TRIGGERS) if (t[0].equals(trig)) return t[1];
        return trig == null ? "" : trig;
    }
    public static String trigIcon(String trig) {
        // Unknown or null keys get the sparkle icon instead of failing.
        for (String[] t : TRIGGERS) if (t[0].equals(trig)) return t[2];
        return "✨";
    }
    /** 参数单位（clock 的参数是时间点，单独渲染；其余是阈值） */
    public static String argUnit(String trig) {
        if ("clock".equals(trig)) return "";              // 时间单独渲染
        if ("battery".equals(trig)) return "%";
        if ("screentime".equals(trig)) return " 分钟";
        return "";
    }
    /** 把参数渲染成人话（时间 460→"07:40"；阈值 50→"50%"） */
    public static String argText(String trig, int at) {
        if ("clock".equals(trig)) {
            // Clock values are minutes since midnight, so 460 gives h = 7 and m = 40.
            int h = at / 60, m = at % 60;
            // Each part is zero-padded to two digits, so 460 renders as 07:40 and 65 as 01:05.
            return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
        }
        // Thresholds just get the unit appended: battery 20 gives 20%, and screentime 90 gives 90
        // followed by a space and the minutes unit.
        return at + argUnit(trig);
    }

    /** 读全部自动化规则（解析出错时返回已读到的部分） */
    public static List<Rule> list(Context c) {
        List<Rule> out = new ArrayList<>();
        try {
            // An empty stored string means nothing has been saved yet, and it yields an empty
            // list.
            String s = new Prefs(c).autoRules();
            if (s.isEmpty()) return out;
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                // If an element is not an object, getJSONObject throws and the loop stops, so only
                // the rules parsed before it are returned.
                JSONObject o = a.getJSONObject(i);
                Rule r = new Rule();
                // Missing fields take the same defaults as a fresh Rule, so an entry lacking a
                // field still loads.
                r.on = o.optBoolean("on", true);
                r.trig = o.optString("trig", "charge");
                r.act = o.optString("act", "");
                r.at = o.optInt("at", 0);
                r.day = o.optInt("day", 0);
                out.add(r);
            }
        } catch (Exception ignored) {}
        return out;
    }
    public static void save(Context c, List<Rule> all) {
        try {
            JSONArray a = new JSONArray();
            for (Rule r : all) {
                JSONObject o = new JSONObject();
                // All five fields are written, including day, so the once-per-day mark persists
                // between checkTimed runs.
                o.put("on", r.on); o.put("trig", r.trig); o.put("act", r.act); o.put("at", r.at); o.put("day", r.day);
                a.put(o);
            }
            // The full array overwrites the stored string, so callers must pass every rule, not
            // just the changed ones.
            new Prefs(c).autoRules(a.toString());
        } catch (Exception ignored) {}
    }
    /**
     * Appends at the end, so the new rule's index equals the previous size.
     */
    public static void add(Context c, Rule r) { List<Rule> all = list(c); all.add(r); save(c, all); }
    public static void remove(Context c, int idx) {
        List<Rule> all = list(c);
        // Out-of-range indexes are ignored and nothing is written. A removal shifts later rules
        // down by one, so any index a caller still holds now points to the next rule.
        if (idx >= 0 && idx < all.size()) { all.remove(idx); save(c, all); }
    }
    public static void setOn(Context c, int idx, boolean on) {
        List<Rule> all = list(c);
        // Only the on flag changes and day is kept, so re-enabling a rule that already fired today
        // does not make it fire again today.
        if (idx >= 0 && idx < all.size()) { all.get(idx).on = on; save(c, all); }
    }
    public static boolean anyOn(Context c) {
        // Returns false both when there are no rules and when every rule is disabled.
        for (Rule r : list(c)) if (r.on) return true;
        return false;
    }

    // ====== 事件触发器 ======
    private static volatile long lastFire = 0;

    /** 事件触发点：执行匹配规则的动作。异常全部吞掉，不打断调用方；800ms 内只处理一次 */
    public static void fire(Context c, String trig) {
        if (c == null || trig == null) return;
        try {
            List<Rule> all = list(c);
            // With no rules at all, the debounce timestamp is left untouched.
            if (all.isEmpty()) return;
            long now = System.currentTimeMillis();
            // The 800 ms window is shared by all trigger keys. A different event arriving within
            // 800 ms of the last processed one is also dropped: events at t=1000 and t=1500 run
            // only the first.
            if (now - lastFire < 800) return;       // 短时间内重复的事件去重
            // The timestamp is set before any action runs, so further events within 800 ms are
            // skipped even while those actions are still executing.
            lastFire = now;
            for (Rule r : all) {
                // Every enabled rule with this key runs, in stored order, so duplicate rules each
                // run.
                if (!r.on || !trig.equals(r.trig)) continue;
                if (r.act == null || r.act.trim().isEmpty()) continue;
                // An exception from one action ends the loop, so later matching rules do not run
                // for this event.
                Actions.runToken(c, r.act);
            }
        } catch (Exception ignored) {}
    }

    // ====== 时间 / 电量 / 屏幕时间触发 ======
    /** 判定到点的带参规则，每条规则当天至多命中一次；命中则执行其动作 */
    public static void checkTimed(Context c) {
        if (c == null) return;
        try {
            List<Rule> all = list(c);
            if (all.isEmpty()) return;
            // The first pass only notes which parameterised kinds are enabled, so battery and
            // screen time are read only when some rule needs them.
            boolean needClock = false, needBat = false, needUse = false;
            for (Rule r : all) { if (!r.on) continue;
                if ("clock".equals(r.trig)) needClock = true;
                else if ("battery".equals(r.trig)) needBat = true;
                else if ("screentime".equals(r.trig)) needUse = true; }
            if (!needClock && !needBat && !needUse) return;     // 没有带参规则就不必计算
            Calendar cal = Calendar.getInstance();
            // The date is packed as a yyyyMMdd integer: month 3, day 7 of year Y gives Y*10000 +
            // 300 + 7. MONTH is zero-based, hence the +1.
            int today = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
            // Minutes since midnight, on the same scale as a clock rule's at value, so 07:45 gives
            // 465.
            int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            // When no battery rule is enabled, 0 is used, and it can never satisfy the bat > 0
            // test below.
            int bat = needBat ? batteryPct(c) : 0;
            // When no screentime rule is enabled, -1 is used, and it can never satisfy used >=
            // r.at combined with r.at > 0.
            int used = needUse ? ScreenCare.minutesToday(c) : -1;
            boolean dirty = false;
            for (Rule r : all) {
                if (!r.on || r.day == today) continue;          // 当天已命中就不再触发
                boolean hit = false;
                // A clock rule at 460 hits for nowMin 460 through 490; if no check runs in that
                // window, it waits for the next day. The window never wraps past midnight, since
                // nowMin peaks at 1439. A battery rule at 20 hits at 20% or lower, and a failed
                // reading of -1 never hits.
                if ("clock".equals(r.trig))            hit = nowMin >= r.at && nowMin - r.at <= 30;   // 到点后 30 分钟内都算命中
                else if ("battery".equals(r.trig))     hit = bat > 0 && bat <= r.at;
                else if ("screentime".equals(r.trig))  hit = used >= r.at && r.at > 0;
                if (hit) {
                    // day is marked before the action runs, so a hit counts as fired today even
                    // when act is blank.
                    r.day = today; dirty = true;
                    if (r.act != null && !r.act.trim().isEmpty())
                        Actions.runToken(c, r.act);
                }
            }
            // Saved only when some rule hit, and only once after the loop, so all of today's marks
            // are written together.
            if (dirty) save(c, all);
        } catch (Exception ignored) {}
    }
    /** 当前手机电量百分比（0~100；读不到返 -1）——供电量阈值触发器判定 */
    public static int batteryPct(Context c) {
        try {
            // With a null receiver, registerReceiver returns the last sticky battery broadcast
            // without registering anything.
            Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return -1;
            int lv = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int sc = i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
            // Missing extras or a non-positive scale give -1, and a battery rule never fires on
            // that value.
            if (lv < 0 || sc <= 0) return -1;
            // The level is scaled by EXTRA_SCALE: level 3 on scale 4 gives 300 / 4 = 75. The long
            // multiply keeps lv * 100 from overflowing an int.
            return (int) (lv * 100L / sc);
        } catch (Exception e) { return -1; }
    }

    /** 规则描述（列表行用）：「触发条件 → 动作」 */
    public static String describe(Context c, Rule r) {
        // Parameterised triggers show their value: clock through argText, battery with a % suffix,
        // and screentime through ScreenCare.human. Every other key shows its TRIGGERS name.
        String when = "clock".equals(r.trig) ? ("每天 " + argText(r.trig, r.at))
                    : "battery".equals(r.trig) ? ("电量低于 " + r.at + "%")
                    : "screentime".equals(r.trig) ? ("今天玩手机超过 " + ScreenCare.human(r.at))
                    : trigName(r.trig);
        // The action side comes from Actions.tokenLabel for the rule's act token.
        return when + " → " + Actions.tokenLabel(c, r.act);
    }
}

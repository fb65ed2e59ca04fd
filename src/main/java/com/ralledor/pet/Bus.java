/*
 * Passes named app events to the automation layer and maps event keys to Chinese display labels.
 * good() calls Auto.fire with the event, then bumps the "plays" counter through PetLog, and only
 * for a positive bondAdd calls Bond.add and returns what it gives back. notify() does only the
 * first of those steps. Each step runs in its own try block, so an exception in one is swallowed
 * and the later steps still run. name() reads the NAMES table, which is filled once in the static
 * initializer, and the E_ constants are the shared keys for both the event argument and that
 * table.
 */
package com.ralledor.pet;

import android.content.Context;

/**
 * 事件总线：把各能力发生的事通报给自动化，并可顺带记一笔统计、涨一点羁绊。
 */
public final class Bus {

    /**
     * A private constructor with every member static means the class is never instantiated;
     * callers use Bus.good, Bus.notify and Bus.name directly.
     */
    private Bus() {}

    // 自动化"触发"识别的事件名
    public static final String E_HABIT = "habit_done";
    /**
     * Only the string value of each constant reaches Auto.fire and the NAMES lookup. Renaming a
     * field leaves behaviour unchanged, but editing a value changes the key that is sent and
     * looked up.
     */
    public static final String E_FOCUS = "focus_done";
    public static final String E_NOTE = "note_add";
    public static final String E_MOOD = "mood_log";
    public static final String E_STEPS = "steps_goal";
    public static final String E_SCHED = "sched_due";
    public static final String E_DAYS = "days_near";
    public static final String E_SIT = "sit_long";
    public static final String E_LEVEL = "level_up";
    public static final String E_TODO = "todo_done";
    public static final String E_FULL = "charge_full";
    public static final String E_LOW = "battery_low";
    /**
     * "wake_up" and the later "voice_wake" are different keys, so Auto.fire and the NAMES labels
     * tell the two events apart.
     */
    public static final String E_WAKE = "wake_up";
    public static final String E_WATER = "water_goal";
    public static final String E_SPEND = "money_spend";
    public static final String E_CAPSULE_WRITE = "capsule_write";
    public static final String E_CAPSULE_OPEN = "capsule_open";
    public static final String E_DIARY = "diary_write";
    public static final String E_WISH = "wish_done";
    public static final String E_SCENE = "scene_run";
    public static final String E_LIMIT = "app_over";
    public static final String E_BREATHE = "breathe_done";
    public static final String E_INBOX = "inbox_add";
    public static final String E_ALARM = "alarm_ring";
    public static final String E_SPLIT = "split_settle";
    public static final String E_SCORE = "score_write";
    public static final String E_QUOTE = "quote_add";
    public static final String E_WATCH = "watch_stop";
    public static final String E_SUBS = "subs_paid";
    public static final String E_WEIGHT = "weight_log";
    public static final String E_EXPORT = "export_out";
    public static final String E_MEDS = "meds_take";
    public static final String E_KEEP = "keep_touch";
    public static final String E_SHOP = "shop_done";
    public static final String E_DATA = "data_cap";
    public static final String E_TIMER_START = "timer_start";
    public static final String E_TIMER = "timer_ring";
    public static final String E_CHORE = "chore_done";
    public static final String E_CLIP = "clip_use";
    public static final String E_SPACE = "space_low";
    public static final String E_PARK = "park_in";
    public static final String E_PARKOUT = "park_out";
    public static final String E_TURN = "turn_next";
    public static final String E_PARCEL = "parcel_got";
    public static final String E_REVIEW = "review_done";
    public static final String E_BORROW = "borrow_out";
    public static final String E_BORROW_BACK = "borrow_back";
    public static final String E_GUARD = "guard_add";
    public static final String E_METER = "meter_log";
    public static final String E_DECIDE = "decide_pick";
    public static final String E_PROMISE = "promise_make";
    public static final String E_PROMISE_TAKE = "promise_take";
    public static final String E_PROMISE_KEPT = "promise_kept";
    public static final String E_SINCE = "since_add";
    public static final String E_SEEN = "seen_move";
    public static final String E_SEEN_DONE = "seen_done";
    public static final String E_RECKON = "reckon_pin";
    public static final String E_RECKON_BACK = "reckon_back";
    public static final String E_AWAIT = "await_wait";
    public static final String E_AWAIT_BACK = "await_got";
    public static final String E_COOK = "cook_log";
    public static final String E_PACK = "pack_go";
    public static final String E_PACK_BACK = "pack_back";
    public static final String E_ACHE = "ache_log";
    public static final String E_SIZE = "size_add";
    public static final String E_SIZE_USE = "size_use";
    public static final String E_SUPPLY = "supply_add";
    public static final String E_SUPPLY_CHANGE = "supply_change";
    public static final String E_SUPPLY_OUT = "supply_out";
    public static final String E_STASH = "stash_add";
    public static final String E_STASH_MOVE = "stash_move";
    public static final String E_STASH_FIND = "stash_find";
    public static final String E_SHELF = "shelf_add";
    public static final String E_SHELF_PICK = "shelf_pick";
    public static final String E_SHELF_LET = "shelf_let";
    public static final String E_HOLD = "hold_in";
    public static final String E_HOLD_BACK = "hold_back";
    public static final String E_DUE = "due_add";
    public static final String E_DUE_BACK = "due_back";
    public static final String E_DUE_LATE = "due_late";
    public static final String E_TASTE = "taste_add";
    public static final String E_TASTE_USE = "taste_use";
    public static final String E_LOOP = "loop_add";
    public static final String E_LOOP_RUN = "loop_run";
    public static final String E_WANE = "wane_add";
    public static final String E_WANE_OK = "wane_ok";
    public static final String E_WANE_OUT = "wane_out";
    public static final String E_TICKET = "ticket_add";
    public static final String E_TICKET_USE = "ticket_use";
    public static final String E_TICKET_LOW = "ticket_low";
    public static final String E_TICKET_OUT = "ticket_out";
    public static final String E_SHIP = "ship_add";
    public static final String E_SHIP_GOT = "ship_got";
    public static final String E_SHIP_LATE = "ship_late";
    public static final String E_QUIRK = "quirk_add";
    public static final String E_QUIRK_NEAR = "quirk_near";
    public static final String E_TEND = "tend_add";
    public static final String E_TEND_DONE = "tend_done";
    public static final String E_TEND_PUSH = "tend_push";
    public static final String E_TEND_GONE = "tend_gone";
    public static final String E_CRED = "cred_add";
    public static final String E_CRED_RENEW = "cred_renew";
    public static final String E_TRASH = "trash_add";
    public static final String E_WASH = "wash_add";
    public static final String E_WASH_STEP = "wash_step";
    public static final String E_WASH_DONE = "wash_done";
    public static final String E_TABOO = "taboo_add";
    public static final String E_MEND = "mend_add";
    public static final String E_MEND_REPORT = "mend_report";
    public static final String E_MEND_FIXED = "mend_fixed";
    public static final String E_FAVOR = "favor_add";
    public static final String E_FAVOR_BACK = "favor_back";
    public static final String E_BARGAIN = "bargain_add";
    public static final String E_BARGAIN_UP = "bargain_up";
    public static final String E_REACH = "reach_add";
    public static final String E_REACH_CALL = "reach_called";
    public static final String E_MOVE = "move_add";
    public static final String E_MOVE_OPEN = "move_open";
    public static final String E_RETURN = "return_add";
    public static final String E_RETURN_DONE = "return_done";
    public static final String E_LAST = "last_add";
    public static final String E_LAST_CAUGHT = "last_caught";
    /**
     * The voice constants, plus E_APPOPEN, are ordinary keys like the rest. good and notify handle
     * them the same way, and their labels come from the static block below.
     */
    public static final String E_VOICE_WAKE = "voice_wake";
    public static final String E_VOICE_ASK = "voice_ask";
    public static final String E_APPOPEN = "app_open";
    public static final String E_VOICE_BUBBLE = "voice_bubble";
    public static final String E_VOICE_CALL = "voice_call";

    /**
     * Maps an event key to its human-readable label. Only the static initializer writes to it, and
     * no method adds to or removes from it afterwards, so after class initialization every name()
     * call reads the same fixed contents.
     */
    private static final java.util.Map<String, String> NAMES = new java.util.HashMap<>();
    static {
        // Each put pairs one constant with its label. A constant added above without a matching
        // put here still works with good and notify, because neither reads NAMES, but name() then
        // returns its raw key string instead of a label.
        NAMES.put(E_HABIT, "习惯打了一次卡");
        NAMES.put(E_FOCUS, "一段专注走完了");
        NAMES.put(E_NOTE, "记了一条便签");
        NAMES.put(E_MOOD, "记了一次心情");
        NAMES.put(E_STEPS, "步数到了一个坎");
        NAMES.put(E_SCHED, "日程快到点了");
        NAMES.put(E_DAYS, "有日子快到了");
        NAMES.put(E_SIT, "坐太久了");
        NAMES.put(E_LEVEL, "噜噜升级了");
        NAMES.put(E_TODO, "待办划掉一条");
        NAMES.put(E_FULL, "电充满了");
        NAMES.put(E_LOW, "电量见底了");
        NAMES.put(E_WAKE, "屏幕亮了（早上）");
        NAMES.put(E_WATER, "今天的水喝够了");
        NAMES.put(E_SPEND, "记了一笔账");
        NAMES.put(E_CAPSULE_WRITE, "给未来写了封信");
        NAMES.put(E_CAPSULE_OPEN, "拆开了过去的一封信");
        NAMES.put(E_DIARY,   "写下了今天这篇");
        NAMES.put(E_WISH,    "一个心愿攒够了");
        NAMES.put(E_SCENE,   "切了一次情景");
        NAMES.put(E_LIMIT,   "有个应用超时了");
        NAMES.put(E_BREATHE, "跟着它走完一组呼吸");
        NAMES.put(E_INBOX,   "收进来一条");
        NAMES.put(E_ALARM,   "闹钟响了");
        NAMES.put(E_SPLIT,   "人情账结了一笔");
        NAMES.put(E_SCORE,   "给这一天打了分");
        NAMES.put(E_QUOTE,   "抄下一句话");
        NAMES.put(E_WATCH,   "掐完一趟表");
        NAMES.put(E_SUBS,    "每月那笔扣了");
        NAMES.put(E_WEIGHT,  "称了一次体重");
        NAMES.put(E_EXPORT,  "导了一份数据出去");
        NAMES.put(E_MEDS,    "药记了一次");
        NAMES.put(E_KEEP,    "联络过一个人");
        NAMES.put(E_SHOP,    "买到一样东西");
        NAMES.put(E_DATA,    "这个月流量到线了");
        NAMES.put(E_TIMER_START, "起了个计时");
        NAMES.put(E_TIMER,   "计时到点了");
        NAMES.put(E_CHORE,   "做完一件家务");
        NAMES.put(E_CLIP,    "用了一句常用的");
        NAMES.put(E_SPACE,   "地方快不够了");
        NAMES.put(E_PARK,    "把车停下了");
        NAMES.put(E_PARKOUT, "车开走了");
        NAMES.put(E_TURN,    "轮到下一位了");
        NAMES.put(E_PARCEL,  "取回来一件");
        NAMES.put(E_REVIEW,  "过完一轮复习");
        NAMES.put(E_BORROW,  "借出去一件");
        NAMES.put(E_BORROW_BACK,    "东西回来了");
        NAMES.put(E_GUARD,   "记下一份有期限的");
        NAMES.put(E_METER,   "记了一个自己定的数");
        NAMES.put(E_DECIDE,  "拍了一次板");
        NAMES.put(E_PROMISE, "答应了别人一件事");
        NAMES.put(E_PROMISE_TAKE, "收下别人一句承诺");
        NAMES.put(E_PROMISE_KEPT, "兑现了一句承诺");
        NAMES.put(E_SINCE,   "开始数一段日子");
        NAMES.put(E_SEEN, "往前看了一段");
        NAMES.put(E_SEEN_DONE, "看完一部");
        NAMES.put(E_RECKON,  "钉下一句判断");
        NAMES.put(E_RECKON_BACK, "回头对照了一次");
        NAMES.put(E_AWAIT, "又多了一个回音在等");
        NAMES.put(E_AWAIT_BACK, "等到了一个回音");
        NAMES.put(E_COOK, "记下了这一趟菜");
        NAMES.put(E_PACK, "收拾好出一趟门");
        NAMES.put(E_PACK_BACK, "出一趟门回来了");
        NAMES.put(E_ACHE, "记下了一处不舒服");
        NAMES.put(E_SIZE, "存下了一个数");
        NAMES.put(E_SIZE_USE, "抄走了一个数");
        NAMES.put(E_SUPPLY, "添了一样耗材");
        NAMES.put(E_SUPPLY_CHANGE, "换了一份耗材");
        NAMES.put(E_SUPPLY_OUT, "有一样耗材见底了");
        NAMES.put(E_STASH, "收进了一样东西");
        NAMES.put(E_STASH_MOVE, "把一样东西挪了地方");
        NAMES.put(E_STASH_FIND, "找着了一样东西");
        NAMES.put(E_SHELF, "搁下了一件事");
        NAMES.put(E_SHELF_PICK, "又捡起搁下的事");
        NAMES.put(E_SHELF_LET, "写到「就到这儿了」");
        NAMES.put(E_HOLD, "收下一件别人的东西");
        NAMES.put(E_HOLD_BACK, "把托着的东西还回去了");
        NAMES.put(E_DUE, "一笔钱挂到外面了");
        NAMES.put(E_DUE_BACK, "那笔钱回来了");
        NAMES.put(E_DUE_LATE, "有笔钱过了日子还没回来");
        NAMES.put(E_TASTE, "记下一句喜欢或忌讳");
        NAMES.put(E_TASTE_USE, "翻了一眼那两栏");
        NAMES.put(E_LOOP, "存下了一套流程");
        NAMES.put(E_LOOP_RUN, "照着走完了一趟");
        NAMES.put(E_WANE, "记下一样刚开了口的");
        NAMES.put(E_WANE_OK, "打开看了一眼，还好");
        NAMES.put(E_WANE_OUT, "处理掉一样开着的");
        NAMES.put(E_TICKET, "添了一张还剩几次的卡");
        NAMES.put(E_TICKET_USE, "又用掉一次");
        NAMES.put(E_TICKET_LOW, "有一张快用完了");
        NAMES.put(E_TICKET_OUT, "一张卡用完了");
        NAMES.put(E_SHIP, "寄出去一件");
        NAMES.put(E_SHIP_GOT, "确认对方收到了");
        NAMES.put(E_SHIP_LATE, "有件寄出去的还没回音");
        NAMES.put(E_QUIRK, "记下一处讲究");
        NAMES.put(E_QUIRK_NEAR, "走到那儿，浮出一条讲究");
        NAMES.put(E_TEND, "添一样要养的");
        NAMES.put(E_TEND_DONE, "给它弄过了");
        NAMES.put(E_TEND_PUSH, "把它往后挪了几天");
        NAMES.put(E_TEND_GONE, "承认那样东西已经没了");
        NAMES.put(E_CRED, "记下一张证件");
        NAMES.put(E_CRED_RENEW, "有张证换好了");
        NAMES.put(E_TRASH, "登记了一类垃圾哪天收");
        NAMES.put(E_WASH, "有一件衣服进了洗衣机");
        NAMES.put(E_WASH_STEP, "洗衣往前走了一站");
        NAMES.put(E_WASH_DONE, "收好了一件衣服");
        NAMES.put(E_TABOO, "记下一条忌口");
        NAMES.put(E_MEND, "记下一处坏了的地方");
        NAMES.put(E_MEND_REPORT, "把坏处报出去了");
        NAMES.put(E_MEND_FIXED, "有地方修好了");
        NAMES.put(E_FAVOR, "记下一笔人情");
        NAMES.put(E_FAVOR_BACK, "一笔人情回过了");
        NAMES.put(E_BARGAIN, "记下一个价钱");
        NAMES.put(E_BARGAIN_UP, "发现有个东西买贵了");
        NAMES.put(E_REACH, "记下一个人什么时候方便");
        NAMES.put(E_REACH_CALL, "跟谁通过话了");
        NAMES.put(E_MOVE, "封好了一只箱子");
        NAMES.put(E_MOVE_OPEN, "拆开了一只箱子");
        NAMES.put(E_RETURN, "记下一件还没定的东西");
        NAMES.put(E_RETURN_DONE, "有件东西定了去留");
        NAMES.put(E_LAST, "记下一趟末班车");
        NAMES.put(E_LAST_CAUGHT, "回了一次赶没赶上车");
        NAMES.put(E_VOICE_WAKE, "被喊了一声");
        NAMES.put(E_VOICE_ASK, "对着它问了一句");
        NAMES.put(E_APPOPEN, "替你打开了个应用");
        NAMES.put(E_VOICE_BUBBLE, "对着气泡说了一句");
        NAMES.put(E_VOICE_CALL, "你叫了它一声");
    }

    /** 通用"好事发生"：联动自动化 + 记一笔统计 + 加一点羁绊。bondAdd ≤ 0 则不涨羁绊。
     * 返回涨羁绊的上报（若有）。 */
    public static Bond.Up good(Context c, String event, int bondAdd) {
        // A null context returns before any call is made, so nothing fires, nothing is counted and
        // no bond is added. The method also returns null when bondAdd is not positive or when Bond
        // throws, so a null result only means there is no bond result, not that the event failed.
        if (c == null) return null;
        // The automation call comes first, and its exception is caught here so the statistics and
        // bond steps below still run. Only Exception is caught; an Error thrown from Auto.fire
        // would still leave the method.
        try { Auto.fire(c, event); } catch (Exception ignored) {}
        // A new PetLog is built on each call, and "plays" goes up by exactly 1 whatever the event
        // or bondAdd value. For example, good(c, E_HABIT, 0) still fires the event and adds one to
        // the counter.
        try { new PetLog(c).bump("plays", 1); } catch (Exception ignored) {}
        // For example, bondAdd 0 or -3 returns null here after the fire and the count have already
        // happened, while bondAdd 2 goes on to call add(2) on a new Bond.
        if (bondAdd <= 0) return null;
        // The caller gets whatever Bond.add returns. If constructing Bond or calling add throws an
        // Exception, that is turned into a null return, so callers must handle null in every case.
        try { return new Bond(c).add(bondAdd); } catch (Exception ignored) { return null; }
    }

    /** 纯通知：联动自动化（不记统计不涨羁绊）。 */
    public static void notify(Context c, String event) {
        // The same null-context guard as in good. With no context the event is dropped without any
        // exception.
        if (c == null) return;
        // Only the automation call happens here. PetLog is not touched and Bond is not called, so
        // the "plays" counter does not change for events sent this way. Failures are swallowed, so
        // callers cannot tell whether the fire succeeded.
        try { Auto.fire(c, event); } catch (Exception ignored) {}
    }

    /** 事件名中文（没译到就原样）。 */
    public static String name(String event) {
        // Without this guard, HashMap.get(null) would return null and the fallback below would
        // return the null event itself. This line makes name always return a non-null string.
        if (event == null) return "某件事";
        // The lookup is an exact match on the key string, with case and underscores counting as
        // written, so name(E_PARK) returns the label stored for "park_in".
        String n = NAMES.get(event);
        // An unknown key comes back unchanged, for example name("foo_bar") returns "foo_bar".
        // Callers can therefore always display the result, even for an event string this class
        // does not define.
        return n != null ? n : event;
    }
}

/*
 * Builds the catalogue of built-in actions from the fixed GROUPS table. Each call to builtins()
 * walks the table in order and flattens it into a new list: one header Item per group, then one
 * Item per action token. A cell is split at its first colon into the emoji and a comma-separated
 * list of tokens, and every token in that cell shares the emoji. Each name comes from
 * Actions.tokenLabel, and each desc is the group's name. Nothing is cached between calls, so
 * callers may change the returned list freely.
 */
package com.ralledor.pet;

import java.util.ArrayList;
import java.util.List;

/**
 * 内置功能目录：Actions 能跑的每个 __ 动作，按几组排好（组头是 header 项），名字和 Actions.tokenLabel 一致。
 *
 * 什么也不存：目录直接写在 GROUPS 里，每次 builtins() 现拼一份。
 * Omni（搜索里的功能直达）和 PickerActivity（挑一个动作）都从这里取。
 * 一格写成「表情:动作,动作…」，冒号前是表情，后面是逗号隔开的 __ 动作名。
 */
public final class AppScan {
    /**
     * Only static members are used, so nothing creates an instance.
     */
    private AppScan() {}

    /** 一项：header 为 true 时是组头，只有 name。 */
    public static class Item {
        public boolean header;   // true=组头：name 是组名，token/emoji/desc 都空着
        // token：交给 Actions 去跑的 __ 动作名；emoji：那一格共用的表情；
        // name：tokenLabel 给的中文名（没登记的动作就是 token 原样）；desc：所在组名（搜索里当副标题）
        public String token = "", emoji = "", name = "", desc = "";
    }

    /** 每组：组名，然后「表情:动作,动作…」——同一件事的几个动作共用一个表情。 */
    // g[0] is the group name, the rest are cells. The order here is the order shown: Omni lists
    // builtins before its pages, and PickerActivity groups rows as they come. The same emoji may
    // appear in more than one cell.
    private static final String[][] GROUPS = {
            {"噜噜自己",
                    "🐾:__pat", "🍙:__feed", "🎾:__play", "🔍:__find", "📈:__level", "📒:__log", "🏃:__dash",
                    "🙈:__hide", "👋:__show", "💭:__mind", "🗣:__voice", "📣:__say", "🌅:__ambient", "🎯:__quest",
                    "✊:__rps", "🎲:__dice", "🍀:__luck", "🌞:__morning", "🌙:__night", "🌤:__weather",
                    "💬:__talk,__talkquick", "☀️:__today", "💡:__insight", "📖:__story", "🖼:__card",
                    "📊:__weekly", "🧭:__profile", "👣:__foot"},
            {"手机和设置",
                    "⚡:__qpanel", "📐:__panel", "🔔:__notify,__notifyset", "⚙️:__quickset", "🏠:__home",
                    "🔒:__screenoff", "➕:__manage", "🧩:__widget", "🔧:__checkup", "🔋:__eco,__battery",
                    "📳:__shake", "👟:__steps", "🪑:__sit", "🕐:__chime", "📱:__screen", "😴:__sleep",
                    "🔎:__omni", "🤖:__auto", "🎬:__scene", "⏳:__limit,__limitsay", "💾:__backup",
                    "📦:__export", "📍:__places", "⏰:__remind", "💌:__social,__quickreply",
                    "📶:__data,__datasay", "🗄:__space,__spacesay"},
            {"身体和专注",
                    "🎯:__focus,__focus15,__focus45,__focus60,__focuslog", "🌪:__breathe,__breathesay",
                    "🔊:__sound,__soundplay", "💧:__water,__waterstat", "💊:__meds,__medstake,__medssay",
                    "⚖️:__weight,__weightsay", "😊:__mood", "🌟:__score,__scoresay", "✔️:__habit",
                    "🩺:__ache,__achesay", "📏:__meter,__metersay"},
            {"记下来",
                    "📝:__note,__quicknote", "✅:__todo,__todoadd", "📔:__diary", "📨:__capsule",
                    "🔖:__quote,__quotesay", "📥:__inbox,__inboxsay", "📋:__clip,__clippaste", "🕘:__trace",
                    "🎁:__days", "📅:__sched", "🗓:__since,__sincesay", "🔄:__reckon,__reckonsay",
                    "🧠:__review,__reviewsay", "📺:__seen,__seensay", "👑:__decide", "🔧:__loop,__loopsay",
                    "📐:__size,__sizesay", "🗃:__stash,__stashsay", "🧰:__shelf,__shelfsay"},
            {"钱和东西",
                    "💸:__ledger,__ledgersay", "⭐:__wish,__wishsay", "🤝:__split,__splitsay",
                    "💳:__subs,__subssay", "🛒:__shop,__shopsay", "💰:__due,__duesay",
                    "🏷️:__bargain,__bargainsay", "📦:__parcel,__parcelsay", "🧳:__borrow,__borrowsay",
                    "🤲:__hold,__holdsay", "🛡️:__guard,__guardsay", "📄:__cred,__credsay",
                    "↩️:__return,__returnsay", "🎫:__ticket,__ticketsay", "📮:__ship,__shipsay",
                    "🧴:__supply,__supplysay", "🫙:__wane,__wanesay", "📦:__move,__movesay",
                    "🛠️:__mend,__mendsay"},
            {"日子和人",
                    "⏰:__alarm,__alarmnext", "⏲️:__timer,__timerquick,__timersay",
                    "⏱️:__watch,__watchstart,__watchstop", "💑:__keep,__keepsay", "🧹:__chore,__choresay",
                    "🌿:__tend,__tendsay", "🔁:__turn,__turnsay,__turnnext", "🤞:__promise,__promisesay",
                    "📨:__await,__awaitsay", "🧧:__favor,__favorsay", "🍰:__taste,__tastesay",
                    "🚨:__taboo,__taboosay", "📞:__reach,__reachsay", "🍽:__cook,__cooksay",
                    "🎒:__pack,__packsay", "🗑️:__trash,__trashsay", "🧺:__wash,__washsay",
                    "🚗:__park,__parksay", "📍:__quirk,__quirksay", "🚆:__last,__lastsay"},
    };

    /**
     * 整张目录摊平成一列：每组先一个组头项，再是组里每个动作各一项（同一格的几个动作共用表情）。
     * 每次都新建一份，从不为空，调用方随便改也不影响下一次。
     */
    public static List<Item> builtins() {
        // The list is built again on every call, and the static table is never touched, so changes
        // a caller makes to the result do not reach the next call.
        List<Item> out = new ArrayList<>();
        // Groups are emitted in table order, and each group's header comes straight before its own
        // actions, so consumers can group rows by tracking the last header they saw.
        for (String[] g : GROUPS) {
            Item h = new Item();
            h.header = true;
            h.name = g[0];
            out.add(h);
            // Index 0 holds the group name, so the loop over cells starts at 1.
            for (int i = 1; i < g.length; i++) {
                // The first colon splits emoji from tokens; no emoji here contains one.
                int colon = g[i].indexOf(':');
                // For example, "💬:__talk,__talkquick" yields two Items, __talk and __talkquick,
                // both with emoji 💬. A cell without a comma yields a single Item.
                for (String tok : g[i].substring(colon + 1).split(",")) {
                    Item it = new Item();
                    it.token = tok;
                    // The emoji is cut again for each token. It is the same substring for every
                    // token of the cell.
                    it.emoji = g[i].substring(0, colon);
                    // "__" tokens never touch the context inside tokenLabel.
                    it.name = Actions.tokenLabel(null, tok);
                    // The group name is stored in desc, so search results can show which group an
                    // action belongs to.
                    it.desc = g[0];
                    out.add(it);
                }
            }
        }
        return out;
    }
}

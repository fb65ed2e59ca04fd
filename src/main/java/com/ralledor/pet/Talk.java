/*
 * Reads one line the user types and answers it, fully offline: reply() normalises the text, logs
 * it, runs the keyword dispatcher think(), then logs the answer. think() tries keyword groups in a
 * fixed order and returns the first Reply it builds, so overlapping words go to whichever branch
 * comes earlier, and several conditions list excluded words to push a phrase on to a later
 * handler. Many branches also act on what they hear (book an expense, add a cup of water, set an
 * alarm, mark a chore done) through the store classes, and may attach an act target naming a page.
 * The whole chat log lives in one SharedPreferences string that is rewritten on every message and
 * capped at MAX entries; the public readers all go through history().
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 和它说话。
 *
 * 认出话里在说哪件事，就当场去办那件事；办完用一句人话说收到，不复述流水账。
 * 认不出就老实说，再给几句能用的说法。本地离线。
 */
public final class Talk {
    private Talk() {}

    /**
     * SharedPreferences file name; the log sits in this file under the single key "log".
     */
    private static final String NAME = "nova_pet_talk";
    /**
     * Most messages kept; push drops the oldest once the list grows past this, so at most 60
     * exchanges of user line plus reply survive.
     */
    private static final int MAX = 120;
    /**
     * Control characters 1 and 2 split fields and records in the stored string. push swaps them
     * out of any text before saving, so split() can never meet a stray separator, and neither is a
     * regex metacharacter, so split treats them literally.
     */
    private static final String FIELD_SEP = String.valueOf((char) 1);
    private static final String RECORD_SEP = String.valueOf((char) 2);

    /** 一条消息。me=我发的（用户） */
    public static final class Msg {
        /**
         * True for a line the user sent, false for the pet's reply; stored as "1" or "0".
         */
        public boolean me;
        public String text;
        /**
         * Epoch milliseconds taken when push ran; left at 0 if the stored number fails to parse.
         */
        public long ts;
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Parses the whole stored log on every call and returns a fresh list in oldest-first order. An
     * empty or missing log gives an empty list, never null.
     */
    public static synchronized List<Msg> history(Context c) {
        List<Msg> out = new ArrayList<>();
        String raw = sp(c).getString("log", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String rec : raw.split(RECORD_SEP)) {
            if (rec.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so a record with empty text still has
            // three parts and is not dropped by the length check below.
            String[] f = rec.split(FIELD_SEP, -1);
            if (f.length < 3) continue;
            Msg m = new Msg();
            m.me = "1".equals(f[0]);
            m.text = f[1];
            // A bad timestamp is swallowed so that one damaged record keeps its text instead of
            // breaking the whole history.
            try { m.ts = Long.parseLong(f[2]); } catch (Exception ignored) {}
            out.add(m);
        }
        return out;
    }

    /**
     * Appends by reading the full history, adding one message, trimming and writing the whole
     * string back. It calls history(), which is synchronized on the same class lock, and Java
     * locks are reentrant, so the nested call does not block.
     */
    private static synchronized void push(Context c, boolean me, String text) {
        if (text == null || text.isEmpty()) return;
        List<Msg> l = history(c);
        Msg m = new Msg();
        m.me = me;
        // Newlines become spaces too, so multi-line replies come back from history() as one line.
        // Only the stored copy is flattened; the Reply handed to the caller keeps its line breaks.
        m.text = text.replace(FIELD_SEP, " ").replace(RECORD_SEP, " ").replace("\n", " ");
        m.ts = System.currentTimeMillis();
        // Trimming removes from index 0, which is the oldest message, until the size is back to
        // MAX.
        l.add(m);
        while (l.size() > MAX) l.remove(0);
        StringBuilder sb = new StringBuilder();
        for (Msg x : l) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(x.me ? "1" : "0").append(FIELD_SEP).append(x.text).append(FIELD_SEP).append(x.ts);
        }
        // apply() writes asynchronously; a history() call right after still sees the new value
        // through the same SharedPreferences instance.
        sp(c).edit().putString("log", sb.toString()).apply();
    }

    /**
     * Removes the log key only; other keys in this preferences file are left alone.
     */
    public static synchronized void clear(Context c) { sp(c).edit().remove("log").apply(); }

    /**
     * Counts by parsing the full log, so the result is never larger than MAX.
     */
    public static int count(Context c) { return history(c).size(); }

    /** 用户自己说过多少句话 */
    public static int saidCount(Context c) {
        // Only lines flagged me are counted, so the result covers only messages still inside the
        // MAX window.
        int n = 0;
        for (Msg m : history(c)) {
            if (m == null) continue;
            if (m.me) n++;
        }
        return n;
    }

    /** 一次回话 */
    public static final class Reply {
        /**
         * The line shown to the user; it is also what push stores for the pet's side of the log.
         */
        public final String text;
        /** 可选的直达指令：点回复打开对应页 */
        public final String act;
        public Reply(String text) { this(text, null); }
        public Reply(String text, String act) { this.text = text; this.act = act; }
    }

    /** 发一句，真的听进去。认出是哪件事就当场去办；认不出有人味地回 */
    public static Reply reply(Context c, String raw) {
        // These early returns skip logging: a null or blank input never enters the history and
        // never bumps the talk counter.
        if (c == null || raw == null) return new Reply("嗯？我没听清。");
        String t = norm(raw);
        // A line made only of spaces and punctuation normalises to empty and gets this prompt.
        if (t.isEmpty()) return new Reply("说点什么吧，我听着呢。");
        // The raw, trimmed text is logged before think runs, so the user's line is kept even when
        // think throws.
        push(c, true, raw.trim());

        Reply r;
        try {
            // think gets both forms: t for keyword matching and raw for VoiceCmd. Any exception
            // inside a branch turns into a fixed apology reply instead of reaching the caller.
            r = think(c, t, raw);
        } catch (Exception e) {
            r = new Reply("刚才那句把我想卡住了……再说一遍？");
        }
        push(c, false, r.text);
        // The counter bump is best effort; a failure here still returns the reply.
        try { new PetLog(c).bump("talks", 1); } catch (Exception ignored) {}
        return r;
    }

    /** 转小写、去掉空格和常见标点，方便按关键词找 */
    private static String norm(String s) {
        // Lowercasing with the China locale lets English keywords such as help or kg match in any
        // case. Removing spaces and punctuation means "花了 25 块！" becomes "花了25块", so keywords and
        // the number patterns below see unbroken text.
        return s.toLowerCase(Locale.CHINA).trim().replace(" ", "").replace("，", "").replace(",", "")
                .replace("。", "").replace("！", "").replace("!", "").replace("？", "").replace("?", "")
                .replace("、", "").replace("~", "").replace("'", "");
    }

    /**
     * Plain substring test, true on the first keyword found; with no keywords it returns false.
     */
    private static boolean has(String s, String... ks) {
        for (String k : ks) if (s.contains(k)) return true;
        return false;
    }

    // ── 分流 ────────────────────────────────────────────────────────────

    private static Reply think(Context c, String t, String raw) {
        /* 它自己是谁 */
        if (has(t, "你叫什么", "你是谁", "你的名字", "介绍下自己", "自我介绍一下"))
            return new Reply("我是噜噜呀。住在你手机桌上的那只。\n不会走也不会饿，但会一直在这儿——你点开它就看得见。");
        // think answers with the first branch that matches, top to bottom, so a phrase that fits
        // two branches always gets the earlier one. That is why trySpend sits above the water and
        // mood checks and why several conditions carry exclusion lists.
        if (has(t, "你能干什么", "你会什么", "能做什么", "有什么功能", "怎么用", "帮助", "help", "怎么用你"))
            return new Reply("能干的事儿不多，但都是真的会用上的：\n"
                    + "· 问「今天怎么样」——我把今天所有事念给你听\n"
                    + "· 问我「天气」「电量」「失眠」「水喝了几杯」「花了多少钱」\n"
                    + "· 跟我说「喝了一杯水」「花了 20 块」「今天好累」——我真给你记上\n"
                    + VoiceCmd.capabilityLine() + "\n"
                    + "· 说「我要专心了」，我就闭嘴二十五分钟；说「我到家了」，一串开关一次摆好\n"
                    + "· 心乱的时候说「深呼吸」，我陪你跟着圆环走一组\n"
                    + "· 无聊了说「讲个故事」，或者干脆问不知道的，我会老实说不会");

        /* 问候 */
        if (has(t, "早上好", "早安", "起床了", "我醒了"))
            return new Reply(hourGreet() + "要不要听我把今天念一遍？说「今天怎么样」就行。");
        // Excludes sleep-length and bedtime questions so that something like 我睡不着 falls through to
        // the sleep branch below.
        if (has(t, "晚安", "我睡了", "去睡了", "要睡了", "该睡了", "goodnight") && !has(t, "多久", "几点", "睡不着", "睡不好"))
            return new Reply(pick("晚安。明天见——我会一直在这儿等你点开。",
                    "睡吧。我把今天记下来了，明天早上说给你听。",
                    "好梦。别忘了把手机放的离枕头远一点。"));
        // hi and hello match as substrings of the normalised text, so any line containing them
        // lands here unless an earlier branch took it.
        if (has(t, "你好", "哈喽", "hi", "hello", "嗨"))
            return new Reply(pick("在呢。", "嗯嗯，听着呢。", "你好呀。") + " " + smallTalk(c));

        /* 时间、日期 */
        if (has(t, "几点", "现在几点", "什么时间", "今天几号", "几号了", "星期几") && !has(t, "闹钟", "叫我", "几点醒", "几点睡", "末班车", "收班", "收垃圾", "关门", "他那边", "到点")) {
            Date d = new Date();
            String clock = new SimpleDateFormat("H点m分", Locale.CHINA).format(d);
            String date = new SimpleDateFormat("M月d日", Locale.CHINA).format(d);
            String[] wk = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes wk
            // from 周日 at 0.
            String w = wk[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
            return new Reply(clock + " 了，" + w + "，" + date + "。" + hourFeel());
        }

        /* 认识多久 */
        if (has(t, "认识多久", "我们认识", "陪我多久") || (has(t, "多久了", "多少天了") && has(t, "我们", "陪"))) {
            int d = 0;
            // If PetLog fails, d stays 0 and the "just moved in" line is used; only 100 days or
            // more adds the extra thanks.
            try { d = new PetLog(c).daysTogether(); } catch (Exception ignored) {}
            if (d <= 0) return new Reply("我才刚住进来呢。以后慢慢数。");
            return new Reply("到今天，我们认识 " + d + " 天了。" +
                    (d >= 100 ? "一百多天了，谢谢你还没把我删掉。" : ""));
        }

        /* 天气 */
        if (has(t, "天气", "下雨", "几度", "冷吗", "热吗", "温度", "带伞", "外面"))
            return weatherReply(c, t);

        /* 记账：说了金额就当场记——胡言乱语不会进账本，没金额就不记 */
        Reply spend = trySpend(c, t);
        // trySpend returns null unless spending words appear, so non-spending lines pass on; when
        // it does match it either books an expense or asks for the amount.
        if (spend != null) return spend;

        /* 喝水 */
        if (has(t, "喝了水", "喝了一杯", "喝水了", "刚才喝了", "我又喝了")) {
            // Water.drink adds one cup and returns today's running count. With goal 8 and count 5,
            // the reply says 3 more to go; at 8 or above it says enough.
            int n = Water.drink(c);
            int g = Water.goal(c);
            return new Reply("记上了，今天第 " + n + " 杯。" +
                    (n >= g ? "今天的量够了，挺好的。" : "离今天的 " + g + " 杯还差 " + (g - n) + " 杯。"));
        }
        if (has(t, "水喝了几杯", "几杯水了", "喝了多少水", "还要喝多少", "水够了吗"))
            return new Reply(Water.phrase(c));

        /* 心情、待办：说出来就记上 */
        Reply mood = tryMood(c, t);
        // tryMood and tryTodoAdd also write as soon as they match, so they come before the
        // read-only questions below.
        if (mood != null) return mood;

        Reply todo = tryTodoAdd(c, t);
        if (todo != null) return todo;

        /* ── 办事：认出来就当场去办 ─────────────────────── */
        /* 说「我要专心了」，它就一声不出陪你坐二十五分钟；到点再叫。 */
        if (has(t, "我要专心", "开始专注", "专注了", "别打扰我", "我要学习了", "番茄钟", "别烦我")) {
            // Starts a 25-minute focus session right away and answers with a fixed line.
            Focus.start(c, 25);
            return new Reply("好，二十五分钟。这段时间我不出声，到了会来叫你。");
        }

        /* 今日事项 */
        if (has(t, "今天怎么样", "今天有啥", "今天有什么", "今天的安排", "今天干嘛", "今天要做", "今天的事"))
            return new Reply(Today.speak(c));

        /* 待办：只念没做的 */
        if (has(t, "待办", "要做的事", "没做完", "还有什么事", "清单上")) {
            // Only undone items are counted; first is the earliest undone one in list order. With
            // items [done A, B, C] the reply says 2 left, first is B.
            List<Todo.T> l = Todo.list(c);
            int n = 0;
            String first = null;
            if (l != null) for (Todo.T x : l) {
                if (x == null || x.done) continue;
                n++;
                if (first == null) first = x.text;
            }
            if (n == 0) return new Reply("清单是空的。该办的都办完了，或者还没往里加。");
            String r = "还有 " + n + " 件没办";
            if (first != null) r += "，头一件是「" + first + "」";
            return new Reply(r + "。");
        }

        /* 今天走了多少步 */
        if (has(t, "步数", "走了多少", "多少步", "今天走了") && !has(t, "流量"))
            return new Reply(steps(c));

        /* 睡眠 */
        if (has(t, "失眠", "睡了多久", "昨晚睡", "几点睡的", "睡眠")) {
            // A null lastNight or any exception falls to the no-record message; phrase is called
            // only after lastNight returns a record.
            try {
                Sleep.S s = Sleep.lastNight(c);
                if (s != null) return new Reply(Sleep.phrase(c));
            } catch (Exception ignored) {}
            return new Reply("还没有睡眠记录。晚上把手机放在那儿熄屏，明早它就会告诉你。");
        }

        /* 电量 */
        if (has(t, "电量", "还有多少电", "充电", "电还剩") && !has(t, "充电器"))
            return new Reply(Battery.statusText(c) + "。" + Battery.todayText(c));

        /* 记账（问法） */
        if (has(t, "花了多少", "本月花了", "这个月花", "花了多少钱", "开销", "支出多少", "支出是多少")) {
            String p = Ledger.monthPhrase(c);
            return new Reply(p == null ? "还没记过一笔账呢。" : p);
        }

        /* 预算 */
        if (has(t, "预算", "还能花多少")) {
            // A budget of zero or below counts as unset and points to the ledger page.
            long b = Ledger.budget(c);
            if (b <= 0) return new Reply("还没设过预算。去记账那页设一个，月底就有个数了。", "page:com.ralledor.pet.LedgerActivity");
            long[] m = Ledger.month(c);
            // m[0] is used as this month's spending total, the same value catTotLine shows as the
            // month figure; a negative left means over budget and is shown as a positive amount.
            long left = b - m[0];
            if (left < 0) return new Reply("这个月已经超了 " + Ledger.fmt(-left) + "。");
            Calendar cal = Calendar.getInstance();
            // Days left counts today as well: on the 30th of a 31-day month it is 31 − 30 + 1 = 2.
            // The per-day figure uses integer division, and the max guards against dividing by
            // zero.
            int daysLeft = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) + 1;
            return new Reply("离月底还有 " + daysLeft + " 天，还剩 " + Ledger.fmt(left) + "，平均每天能花 " + Ledger.fmt(left / Math.max(1, daysLeft)) + "。");
        }

        // Scenes come after the ledger and budget branches; the first two helpers in tryScene run
        // multi-step routines, so arrival and leaving phrases only fire when nothing above
        // matched.
        Reply scene = tryScene(c, t);
        if (scene != null) return scene;

        /* ── 说一句，它替你办完 ─────────────────────────────────── */
        Reply sq = tryScoreQuoteAlarm(c, t);
        // The try* helpers below each return null when none of their phrases match, so the chain
        // moves on; their order sets which one wins when wording overlaps.
        if (sq != null) return sq;

        Reply s2 = tryStopwatchSubsWeight(c, t);
        if (s2 != null) return s2;

        Reply s3 = tryMedsShopChores(c, t);
        if (s3 != null) return s3;

        Reply s4 = tryParkTurnParcel(c, t);
        if (s4 != null) return s4;

        Reply s5 = tryBorrowGuardDecide(c, t);
        if (s5 != null) return s5;

        Reply s6 = tryPromiseWatchReckon(c, t);
        if (s6 != null) return s6;

        Reply s7 = tryAwaitCookAche(c, t);
        if (s7 != null) return s7;

        Reply s8 = trySizeSupplyShelf(c, t);
        if (s8 != null) return s8;

        Reply s9 = tryHoldDueTaste(c, t);
        if (s9 != null) return s9;

        Reply sa = tryWaneTicketShip(c, t);
        if (sa != null) return sa;

        Reply sb = tryTendMendFavor(c, t);
        if (sb != null) return sb;

        Reply sc = tryCredTrashWash(c, t);
        if (sc != null) return sc;

        Reply sd = tryReachMoveLast(c, t);
        if (sd != null) return sd;

        /* 快捷指令的说话版——用户不想逐页点的时候直接说 */
        Reply vc = VoiceCmd.handle(c, t, raw);
        // VoiceCmd gets the raw text as well as the normalised one, and any non-null answer ends
        // the search.
        if (vc != null) return vc;

        /* 让它去某页 */
        Reply go = tryOpen(t);
        // Page opening comes after every action handler, so a line with both 打开 and an action word
        // does the action instead.
        if (go != null) return go;

        /* 情感 */
        if (has(t, "喜欢你", "爱你", "好乖", "真棒", "你最好", "谢谢你", "谢谢啦", "厉害啊")) {
            // add(1) returns non-null only when the bond level changes, which adds the new title
            // to the reply.
            Bond.Up up = new Bond(c).add(1);
            return new Reply(pick("嘿嘿。", "被你这么说我耳朵都要红了。", "知道啦知道啦。") +
                    (up != null ? "（亲密度涨了，现在是「" + up.title + "」了）" : ""));
        }
        // No state changes on this branch; it only picks one of three quiet replies.
        if (has(t, "讨厌你", "你真烦", "走开", "滚")) {
            return new Reply(pick("……好吧，我先安静一会儿。",
                    "抱歉，那我不吵了。",
                    "嗯。需要我的时候再叫我。"));
        }

        /* 陪伴 */
        if (has(t, "抱抱", "陪我", "摸摸", "孤单", "寂寞", "陪陪我")) {
            // Counts as a play for the pet's log; a failure there still gives the comforting
            // reply.
            try { new PetLog(c).bump("plays", 1); } catch (Exception ignored) {}
            return new Reply(pick("我在呢。", "那就说说话吧，我反正哪儿也不去。", "来，给你顶顶。"));
        }

        /* 无聊 */
        if (has(t, "故事", "笑话", "无聊", "好无聊", "讲点什么", "有意思的")) {
            return new Reply(pick(STORIES));
        }

        /* 自己的状态 */
        if (has(t, "你怎么了", "你在干嘛", "什么状态", "你好吗"))
            return new Reply(status(c));

        // 谢谢你 and 谢谢啦 are already taken by the affection branch above, so this one is reached
        // through 多谢, thx or thanks.
        if (has(t, "谢谢你", "多谢", "thx", "thanks"))
            return new Reply(pick("不用谢。", "客气什么。", "这是我愿意做的事。"));

        /* 都不是 */
        return new Reply(miss(t));
    }

    // ── 各类 ────────────────────────────────────────────────────────────

    private static Reply weatherReply(Context c, String t) {
        // Uses only the cached reading, with no network call here; a missing cache or a failing
        // read both lead to the weather page.
        Weather.Data d = null;
        try { d = Weather.fromCache(c); } catch (Exception ignored) {}
        if (d == null) return new Reply("我还不知道外面什么天——要么没给它定位权限，要么天气还没取回来。", "page:com.ralledor.pet.WeatherActivity");
        StringBuilder sb = new StringBuilder();
        sb.append(Weather.emojiOf(d.code)).append(" ").append(Weather.descOf(d.code))
                .append("，").append(Weather.round0(d.temp)).append("度");
        // feels above −50 counts as a real value, and it is shown only when it differs from temp
        // by at least 2: temp 20.4 with feels 23.1 adds 体感 23度, feels 21.5 adds nothing.
        if (d.feels > -50 && Math.abs(d.feels - d.temp) >= 2.0)
            sb.append("，体感 ").append(Weather.round0(d.feels)).append("度");
        sb.append("。今天最高 ").append(Weather.round0(d.tMax))
                .append(" 度、最低 ").append(Weather.round0(d.tMin)).append(" 度。");
        // Rain or snow codes, or a precipitation chance of 60 or more, win over the heat and cold
        // notes; only one of the three tips is ever added.
        if (Weather.isRainOrSnow(d.code) || d.pop >= 60) {
            if (d.pop >= 0) sb.append("降水概率 ").append(d.pop).append("%，");
            sb.append("出门记得带伞。");
        } else if (d.tMax >= 32) {
            sb.append("今天热，多喝水。");
        } else if (d.tMin <= 5) {
            sb.append("今天冷，穿厚点。");
        }
        // Assumes city is non-null; an empty city adds no bracket.
        if (!d.city.isEmpty()) sb.append("（").append(d.city).append("）");
        return new Reply(sb.toString());
    }

    /**
     * Books an expense straight from speech. It returns null when the line has no spending word or
     * is a question about totals, asks for an amount when none is found, and otherwise writes one
     * ledger entry.
     */
    private static Reply trySpend(Context c, String t) {
        if (!has(t, "花了", "花了¥", "花了元", "记账", "付了", "买了", "消费", "开销", "支出", "花了二十", "记一笔")) return null;
        /* 只是问问，不是要记账 */
        if (has(t, "花了多少", "多少花了", "这个月花", "本月花", "总花", "开销多少", "支出多少", "开销是多少", "支出是多少")) return null;
        // Example: "花了25块买奶茶" gives 25.0 from parseMoney, guessCat picks C_FOOD from 奶茶, and 2500
        // cents are booked.
        double yuan = parseMoney(t);
        // With no usable amount nothing is written; act points to the quick entry page instead.
        if (yuan <= 0) return new Reply("记一笔啊——说清楚多少钱我就给你记上，比如「花了 25」。要不我打开那个框你自己填？", "page:com.ralledor.pet.QuickLedgerActivity");
        int cat = guessCat(t);
        // Rounding to cents avoids float error: 12.35 × 100 can come out a hair under 1235, and
        // round restores it.
        long cents = Math.round(yuan * 100);
        Ledger.add(c, cents, cat, "");
        // cat indexes both Ledger.CAT_EM and Ledger.CAT, so guessCat must only return indices
        // valid in those arrays.
        return new Reply(Ledger.CAT_EM[cat] + " 记上了：" + Ledger.CAT[cat] + " " + Ledger.fmt(cents) + "。" + catTotLine(c));
    }

    /** 记完账接一句今天和本月一共花了多少 */
    private static String catTotLine(Context c) {
        // Called right after Ledger.add, so both totals already include the entry just booked.
        long today = Ledger.todayOut(c);
        long[] m = Ledger.month(c);
        return " 今天一共 " + Ledger.fmt(today) + "，本月 " + Ledger.fmt(m[0]) + "。";
    }

    private static double parseMoney(String t) {
        // First pass: a number directly followed by a unit word, with up to two decimals, takes
        // priority over every other number in the line: "3个花了15块" gives 15.
        Matcher md = Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)\\s*(?:块|元|块钱|rmb)").matcher(t);
        if (md.find()) {
            try { return Double.parseDouble(md.group(1)); } catch (Exception ignored) {}
        }
        // Second pass without a unit: every number strictly between 0 and one million is
        // considered and the smallest one is kept.
        Matcher m = Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)").matcher(t);
        double best = 0;
        while (m.find()) {
            try {
                double v = Double.parseDouble(m.group(1));
                if (v > 0 && v < 1000000) best = best == 0 ? v : Math.min(best, v);
            } catch (Exception ignored) {}
        }
        if (best > 0) return best;
        /* 中文数字兜底；长的在前，免得「二十」先被「十」截走 */
        String[][] cn = {{"二十五", "25"}, {"三十五", "35"}, {"十五", "15"}, {"二十", "20"}, {"三十", "30"}, {"五十", "50"}, {"一百", "100"}, {"十", "10"}};
        for (String[] p : cn) if (t.contains(p[0])) { try { return Double.parseDouble(p[1]); } catch (Exception ignored) {} }
        return 0;
    }

    private static int guessCat(String t) {
        // The first row that matches wins, so a word that fits two rows counts for the earlier
        // one. The returned index selects from Ledger.CAT and CAT_EM, and C_OTHER is the fallback when
        // nothing matches.
        if (has(t, "饭", "吃", "外卖", "早餐", "午饭", "晚饭", "菜", "奶茶", "咖啡")) return Ledger.C_FOOD;
        // 票 alone would catch 门票, so 门票 is excluded here and lands on C_FUN two rows down.
        if (has(t, "打车", "车", "地铁", "公交", "油", "停车", "票") && !has(t, "门票")) return Ledger.C_MOVE;
        if (has(t, "药", "看病", "医院")) return Ledger.C_MED;
        if (has(t, "游戏", "电影", "玩", "演唱会", "门票")) return Ledger.C_FUN;
        if (has(t, "书", "学习", "课", "文具")) return Ledger.C_STUDY;
        if (has(t, "衣服", "鞋", "裤子", "剪头发")) return Ledger.C_WEAR;
        if (has(t, "红包", "礼物", "随礼", "请客")) return Ledger.C_GIFT;
        // 买了 is also a trigger word in trySpend, so a plain "买了…" with no other category word ends
        // up as daily goods.
        if (has(t, "超市", "日用", "纸", "买了")) return Ledger.C_DAILY;
        return Ledger.C_OTHER;
    }

    /** 「加个待办 交房租」——说进来就当场进清单 */
    private static Reply tryTodoAdd(Context c, String t) {
        String body = null;
        // Keys are tried in array order and the first one found in the text wins; the body is
        // everything after it.
        String[] keys = {"加个待办", "加一条待办", "加待办", "记个待办", "待办加", "提醒我", "帮我记住", "记得提醒我", "加入清单"};
        for (String k : keys) {
            int i = t.indexOf(k);
            if (i >= 0) { body = t.substring(i + k.length()); break; }
        }
        if (body == null) return null;
        // Strips leading filler characters: "提醒我要去交房租" leaves "交房租".
        body = body.replaceAll("^[要去的了就]+", "").trim();
        // Fewer than two characters counts as no item, and nothing is written.
        if (body.length() < 2) return new Reply("加待办啊，说清楚要办什么吧，比如「加个待办 交房租」。");
        // Bodies are cut to 40 characters before saving.
        if (body.length() > 40) body = body.substring(0, 40);
        // Example: "加个待办明天交房租" stores "明天交房租" with a due time of tomorrow at 9:00.
        Todo.add(c, body, dueFromText(body));
        return new Reply("记进清单了：「" + body + "」。办完了跟我说一声，我划掉它。");
    }

    /** 「今晚」「明天」「下午」顺手给个时间；没说或时间已过就不给 */
    private static long dueFromText(String body) {
        // Only the first matching word counts, in the order 今晚, 明天 or 明早, then 下午; each sets a
        // fixed hour on the current calendar with seconds zeroed.
        Calendar cal = Calendar.getInstance();
        if (body.contains("今晚")) { cal.set(Calendar.HOUR_OF_DAY, 20); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0); }
        else if (body.contains("明天") || body.contains("明早")) { cal.add(Calendar.DAY_OF_YEAR, 1); cal.set(Calendar.HOUR_OF_DAY, 9); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0); }
        else if (body.contains("下午")) { cal.set(Calendar.HOUR_OF_DAY, 15); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0); }
        else return 0;
        long ms = cal.getTimeInMillis();
        // A time already past returns 0, which is also the value for no time: saying 今晚 at 21:00
        // gives 20:00 today, which is past, so 0.
        return ms > System.currentTimeMillis() ? ms : 0;
    }

    /**
     * 听出心情就记下。等级 0 到 4，0 最好、4 最差。没说心情的时候不记，别替人猜。
     */
    private static Reply tryMood(Context c, String t) {
        int lv = -1;
        // explicit is checked before the level so it can be combined with the tier below.
        boolean explicit = has(t, "心情", "记一下心情", "我今天", "我觉得", "我感觉", "我有点");
        if (has(t, "不开心", "难过", "伤心", "糟透了", "崩溃", "想哭", "难受")) lv = 4;
        else if (has(t, "不太好", "有点累", "很累", "好累", "疲惫", "烦死了", "好烦", "低落", "没劲", "不想动", "焦虑", "压力")) lv = 3;
        else if (has(t, "一般般", "还行吧", "凑合")) lv = 2;
        else if (has(t, "挺好", "还不错", "还挺好", "心情不错", "挺好的")) lv = 1;
        else if (has(t, "超好", "非常好", "太棒", "开心", "高兴", "美滋滋", "今天很香")) lv = 0;
        // Tiers are tested worst first, so "不开心" gets level 4 before its substring "开心" could give
        // level 0.
        if (lv < 0) return null;
        /* 只有明说了心情才记 */
        boolean said = explicit || has(t, "累", "烦", "难过", "开心", "崩溃", "焦虑", "压力");
        if (!said) return null;
        String note = t;
        // The note is the normalised text cut to 24 characters, not the raw input.
        if (note.length() > 24) note = note.substring(0, 24);
        Mood.put(c, lv, note);
        String r = Mood.EMOJI[lv] + " 记上了，今天的心情是「" + Mood.NAME5[lv] + "」。";
        if (lv == 4) return new Reply(r + "\n我不太会讲道理，但我会一直待在这儿。要不要先做点不用动脑子的事——喝杯水，或者对着窗外发会儿呆。");
        if (lv == 3) return new Reply(r + "\n累了就别撑着。今天可以不那么有效率。");
        if (lv == 0 || lv == 1) return new Reply(r + "\n真高兴你今天还不错。我把它记下来了，以后回头看。");
        return new Reply(r + "\n平平的一天也是一天。");
    }

    /** 「给今天打分」「给我一句话」、人情账、闹钟 */
    private static Reply tryScoreQuoteAlarm(Context c, String t) {
        // Excludes 几分钟 so questions about minutes are not read as a score.
        if (has(t, "打分", "几分", "打几分", "给今天") && !has(t, "几分钟")) {
            int n = -1;
            // Tries 10 down to 1 so that "10分" matches 10 before its substring "0分"; the "1分" test
            // is never reached because 10 was already found.
            for (int i = 10; i >= 1; i--) if (t.contains(i + " 分") || t.contains(i + "分")) { n = i; break; }
            if (n > 0) {
                // Writes under today's key, so a second score on the same day goes to the same
                // key.
                Score.put(c, Score.todayKey(), n, "");
                Bus.good(c, "score_write", 1);
                return new Reply(n + " 分，记下了。" + Score.comment(c, Score.todayKey()));
            }
            return new Reply("去打分吧，十个数字点一下就行。", "page:com.ralledor.pet.ScoreActivity");
        }
        if (has(t, "给我一句", "来一句话", "读一句", "说句诗", "来句有劲的", "句子本")) {
            Quote.Q q = Quote.random(c);
            if (q == null) return new Reply("句子本还是空的。看到喜欢的句子就跟我说「抄下来 ……」，我替你收着。");
            return new Reply(q.quote() + (q.from.isEmpty() ? "" : "　——" + q.from));
        }
        if (has(t, "抄下来", "收下这句", "这句话记下来")) {
            String body = null;
            // The first key found decides where the body starts; "记下来这句话" appears only here, not
            // in the trigger list.
            for (String k : new String[]{"抄下来", "收下这句", "这句话记下来", "记下来这句话"}) {
                int i = t.indexOf(k);
                if (i >= 0) { body = t.substring(i + k.length()); break; }
            }
            // Strips leading particles and colons; a quote under two characters skips saving and
            // falls on to the checks below.
            body = body == null ? null : body.replaceAll("^[的：: ，,]+", "").trim();
            if (body != null && body.length() >= 2) {
                Quote.Q q = new Quote(c).add(body, "");
                Bus.good(c, "quote_add", 1);
                return new Reply(q == null ? "没存上，再试一次？" : "收好了：「" + q.quote() + "」。翻开句子本它就在。");
            }
        }
        // Excludes 人情还欠 so that wording reaches the gift-exchange handler in tryTendMendFavor.
        if (has(t, "谁欠我", "人情账", "没收回来", "还欠", "垫了") && !has(t, "人情还欠")) {
            String s = Split.summary(c);
            if (s == null) return new Reply("谁也不欠谁的，干净。");
            return new Reply(s + "。要不要看看是谁？", "page:com.ralledor.pet.SplitActivity");
        }
        /* 闹钟：下一次几点（在「排闹钟」前面，免得「闹钟」两个字先被那边接走） */
        if (has(t, "下次闹钟", "闹钟几点", "明天几点叫我", "明天几点醒")) {
            String n = Alarm.nextText(c);
            if (n == null || Alarm.NONE.equals(n)) return new Reply("这会儿没有开着的闹钟。");
            // Only the part after the first full-width colon is kept; with no colon, or a colon at
            // position 0, the whole text is used.
            int colon = n.indexOf("：");
            return new Reply("下一次 " + (colon > 0 ? n.substring(colon + 1) : n) + "。");
        }
        /* 闹钟：交给系统的那种 */
        if (has(t, "叫醒我", "叫我起床", "叫我起来", "喊我起来", "设个闹钟", "弄个闹钟", "排个闹钟", "闹钟")) {
            // hh −1 means no hour was found; mm stays 0 when only an hour is given.
            int hh = -1, mm = 0;
            try {
                // Digit forms come first: "7:20" and "7点20" set both fields, and a bare "7点" sets
                // only the hour.
                Matcher m = Pattern.compile("(\\d{1,2})[:：点](\\d{1,2})").matcher(t);
                if (m.find()) { hh = Integer.parseInt(m.group(1)); mm = Integer.parseInt(m.group(2)); }
                else { Matcher m2 = Pattern.compile("(\\d{1,2})\\s*点").matcher(t); if (m2.find()) hh = Integer.parseInt(m2.group(1)); }
                // Chinese times such as 七点二十 or 两点半: only a number right before 点 counts, so
                // 早一点 and 一刻 set nothing.
                if (hh < 0) { Matcher mc = Pattern.compile("(二十[一二三]?|十[一二三四五六七八九]?|[零二两三四五六七八九]|(?<![早晚快慢再差])一)点(?![一三]刻)(?:零?([一二三四五]?十[一二三四五六七八九]?|[一二三四五六七八九])分?)?").matcher(t);
                    if (mc.find()) { hh = cnNum(mc.group(1)); if (mc.group(2) != null) mm = cnNum(mc.group(2)); } }
            } catch (Exception ignored) {}
            // 半 anywhere in the line sets 30 minutes once an hour is known, overriding any minute
            // already read: "两点半" gives 2:30.
            if (hh >= 0 && t.contains("半")) mm = 30;
            // An hour outside 0–23 or minute outside 0–59, or no hour at all, points to the alarm
            // page and sets nothing.
            if (hh < 0 || hh > 23 || mm < 0 || mm > 59)
                return new Reply("几点叫你？说「七点二十叫我起来」我就能排。这是交给系统的闹钟，不是我自己在屏幕上念一句的那种。", "page:com.ralledor.pet.AlarmActivity");
            Alarm.A a = new Alarm(c).add(hh, mm, "", 127);
            // The new alarm is written first, then reschedule runs, so the system schedule
            // includes it.
            Alarm.reschedule(c);
            return new Reply("排好了，每天 " + a.timeText() + " 叫你。" + Alarm.nextText(a) + "。这是交给系统的那种，锁着屏也照响。");
        }
        return null;
    }

    /** 「二十三」→23、「两」→2，只给闹钟那条中文时刻用 */
    private static int cnNum(String s) {
        // v collects finished tens and cur holds the current digit. "二十三": 二 sets cur 2, 十 adds 20
        // and clears cur, 三 sets cur 3, giving 23. "十五": 十 with cur 0 adds 10, giving 15.
        int v = 0, cur = 0;
        for (char ch : s.toCharArray()) {
            if (ch == '十') { v += (cur == 0 ? 1 : cur) * 10; cur = 0; }
            else cur = ch == '两' ? 2 : "零一二三四五六七八九".indexOf(ch);
        }
        return v + cur;
    }

    /** 掐表、固定支出、体重、导出 */
    private static Reply tryStopwatchSubsWeight(Context c, String t) {
        if (has(t, "掐表", "开始计时", "掐一下", "开始掐", "记个时间")) {
            Stopwatch.start(c, "");
            // Timing starts at once; the page act is just a shortcut to the stopwatch.
            return new Reply("掐上了，走你的。回来说「停了」我就把这趟记下来。", "page:com.ralledor.pet.StopwatchActivity");
        }
        if (has(t, "停了", "到此为止", "结束了")) {
            // With no running stopwatch this returns null so 结束了 and similar words can still reach
            // later handlers.
            if (Stopwatch.state(c) == 0) return null;
            Stopwatch.R r = Stopwatch.stop(c);
            // A null result from stop is reported as too short to keep.
            if (r == null) return new Reply("太短了，这一趟没记。");
            return new Reply("这一趟 " + Stopwatch.dur(r.ms) + "。" + (r.name.isEmpty() ? "给它起个名字，以后这一类就能算了。" : r.nameText() + "。"));
        }
        // Shows fixed monthly payments; the reply states this never books money by itself.
        if (has(t, "房租", "会员费", "宽带费", "每月固定", "这个月的固定", "要到日子")) {
            String p = Subs.phrase(c);
            if (p == null) return new Reply("还没记过固定要付的钱。房租、会员、宽带这类，添一遍它就替你盯着日子——到时候问你一句，绝不自己替你记账。", "page:com.ralledor.pet.SubsActivity");
            return new Reply(p + "。", "page:com.ralledor.pet.SubsActivity");
        }
        if (has(t, "称了", "体重", "上秤", "重了多少", "瘦了没")) {
            // Takes two- or three-digit numbers with at most one decimal. The unit word is
            // optional; 斤 marks the value as jin.
            java.util.regex.Matcher mk = java.util.regex.Pattern.compile("([0-9]{2,3}(?:\\.[0-9])?)\\s*(公斤|kg|千克|斤)?").matcher(t);
            // tenths holds kilograms × 10 so 62.5 kg is stored as 625; −1 means no usable number.
            int tenths = -1;
            while (mk.find()) {
                try { double v = Double.parseDouble(mk.group(1));
                    // A 斤 unit, or a bare number between 200 and 600, is halved to kilograms:
                    // "120斤" gives 60.0, "250" gives 125.0, while "130" stays 130.
                    if ("斤".equals(mk.group(2)) || (v > 200 && v < 600)) v = v / 2;            // 斤→公斤
                    // The first value landing in 20–300 kg is used and the scan stops; "称了62.5"
                    // gives 625 tenths.
                    if (v >= 20 && v <= 300) { tenths = (int) Math.round(v * 10); break; }
                } catch (Exception ignored) {}
            }
            if (tenths > 0) {
                Weight.put(c, tenths, -1, "");
                Bus.notify(c, "weight_log");
                // −1 from line7 means no seven-day line, and the sentence about it is left out.
                int line = Weight.line7(c);
                return new Reply("记下了，" + Weight.fmtKg(tenths) + " 公斤。"
                        + (line != -1 ? "七天平线 " + Weight.fmtKg(line) + "——要说胖了瘦了，看的是这条。" : ""));
            }
            String p = Weight.phrase(c);
            if (p != null) return new Reply(p + "。");
            return new Reply("多重？说出来我给你记上，比如「今天称了 62.5」。一天记一次就够，记多了也没用——水和它的心情都在晃。", "page:com.ralledor.pet.WeightActivity");
        }
        // Only opens the export page; nothing is exported from here.
        if (has(t, "导出", "把数据给我", "备份成表格", "数据带走", "我的数据")) {
            return new Reply("行。它记得的这些都是你自己的——今天就导一次看看？先给你看清楚导的是什么，再决定发给谁。", "page:com.ralledor.pet.ExportActivity");
        }
        return null;
    }

    /** 吃药、联络、购物清单、流量、家务、倒计时、常用句子、存储空间 */
    private static Reply tryMedsShopChores(Context c, String t) {
        /* 「吃药了」：记在待吃的第一种上 */
        if (has(t, "吃药了", "药吃了", "记一次药", "维生素吃了", "刚吃过药")) {
            // The dose always goes to the first pending medicine; the reply asks the user to fix
            // it on the page if the wrong one was chosen.
            List<Meds.M> pend = Meds.pending(c);
            if (pend.isEmpty()) {
                // An empty pending list means either nothing is set up (count 0) or everything is
                // taken for today.
                return Meds.count(c) == 0
                        ? new Reply("还没添过要按时吃的东西，你先把常用的那几种告诉它。", "page:com.ralledor.pet.MedsActivity")
                        : new Reply("今天的都按数吃完了，不用记了。");
            }
            Meds.M m = pend.get(0);
            // take returns the new count for today, shown against m.times; stock below 0 is not
            // shown.
            int n = Meds.take(c, m);
            return new Reply(m.nameText() + " 记上了，今天第 " + n + " / " + m.times + " 次。"
                    + (m.stock >= 0 ? "剩 " + m.stock + " 顿。" : ""));
        }
        if (has(t, "还剩几顿", "药还有吗", "该买药了", "药够不够", "今天吃药了没")) {
            String md = Meds.phrase(c);
            return new Reply(md == null ? "还没添过要按时吃的东西。" : md + "。", "page:com.ralledor.pet.MedsActivity");
        }
        if (has(t, "联络过了", "联系过了", "打过电话了", "聊过了")) {
            // Like medicines, the contact is marked on the first overdue person in the list.
            List<Keep.P> od = Keep.overdueList(c);
            if (od.isEmpty()) return new Reply("好像没有到日子的人呀——要不你直接说说跟谁联络了？", "page:com.ralledor.pet.KeepActivity");
            Keep.P p = od.get(0);
            Keep.touch(c, p);
            return new Reply("给「" + p.nameText() + "」记上了。要是弄错了人，去那页把它改回来。");
        }
        if (has(t, "多久没联系", "该联系谁", "谁该联络", "有没有忘了联系的人", "没人说话")) {
            List<Keep.P> od = Keep.overdueList(c);
            if (od.isEmpty()) return new Reply("现在没有掉队的——记着的人都还在日子里。", "page:com.ralledor.pet.KeepActivity");
            Keep.P p = od.get(0);
            // Zero or fewer days reads as "not contacted today yet" instead of a day count.
            int d = Keep.daysSince(p);
            return new Reply(p.nameText() + "，" + (d <= 0 ? "今天还没联络" : d + " 天没联络了") + "。要不要发一句过去？", "page:com.ralledor.pet.KeepActivity");
        }
        if (has(t, "买点什么", "清单上", "还差什么没买", "购物清单", "要买什么")) {
            String sp = Shop.phrase(c);
            return new Reply(sp == null ? "清单是空的，想买什么添进去就行。" : sp + "。", "page:com.ralledor.pet.ShopActivity");
        }
        if (has(t, "流量", "水表", "用了多少 g", "走了多少流量", "还剩多少流量")) {
            // Checked first so an unsupported device gets a clear reason instead of an empty
            // reading.
            if (!Data.supported()) {
                return new Reply("这台机器读不到移动数据的计数，噜噜拿不到数——这不是没开权限，是它系统接口本身不支持。");
            }
            // A fresh sample is taken before phrase so the answer includes the latest count.
            Data.sample(c);
            String dt = Data.phrase(c);
            return new Reply(dt == null ? "这个月还没读到数，你在用它的时候这会自己往上走。" : dt + "。", "page:com.ralledor.pet.DataActivity");
        }
        /* 「做完了」：把排在最前的那件家务记成做完 */
        if (has(t, "做完了", "弄好了", "收拾好了", "擦完了", "洗完了") && !has(t, "了吗", "行李")) {
            List<Chores.C> due = Chores.dueList(c);
            if (due.isEmpty()) return new Reply("这会儿没有排队等着的事呀——是不是本来说的是另一件？", "page:com.ralledor.pet.ChoresActivity");
            Chores.C p = due.get(0);
            // Marks the head of the due list done; the reply tells the user how to undo a wrong
            // pick.
            Chores.done(c, p);
            return new Reply("「" + p.nameText() + "」记上了。要是记错了一件，去那页把它挪回去就好。");
        }
        if (has(t, "家里有什么事", "该做的家务", "家务", "还有什么没做", "到日子了没")) {
            String ph = Chores.phrase(c);
            return new Reply(ph == null ? "还没记过家里那些轮换着做的事。" : ph + "。", "page:com.ralledor.pet.ChoresActivity");
        }
        // Read-only: reports the timer state and links to its page.
        if (has(t, "还剩多久", "计时", "倒计时", "还有几分钟", "几点到点")) {
            return new Reply(Timer.sayText(c), "page:com.ralledor.pet.TimerActivity");
        }
        if (has(t, "收货地址", "抄一下地址", "那句话怎么说", "常用的句子", "贴一句")) {
            Clip.P p = Clip.top(c);
            if (p == null) return new Reply("还一句都没存。收货地址、开票信息这些，存一遍以后省心。", "page:com.ralledor.pet.ClipActivity");
            return new Reply("存着 " + Clip.count(c) + " 句，用得最多的是「" + p.nameText() + "」。要贴出去的话去那页点一下——噜噜不会替你粘贴。", "page:com.ralledor.pet.ClipActivity");
        }
        if (has(t, "存储空间", "内存还剩", "还剩多少空间", "手机满了", "没地方了")) {
            String ph = Space.phrase(c);
            return new Reply(ph == null ? "这会儿读不到这台机器还剩多少地方。" : ph + "。", "page:com.ralledor.pet.SpaceActivity");
        }
        return null;
    }

    /** 停车、轮值、快递柜、该回头看的 */
    private static Reply tryParkTurnParcel(Context c, String t) {
        if (has(t, "车停好了", "车停下了", "刚停好车", "把车停下了")) {
            // The spoken form carries no place or coordinates: both text fields are empty and both
            // coordinates NaN.
            double na = Double.NaN;
            Park.mark(c, "", "", na, na);
            Bus.good(c, "park_in", 0);
            return new Reply("记下了。在哪一层、靠着什么，现在补几个字给它会更好——到了电梯口那一下，靠的是你自己写的那句话。",
                    "page:com.ralledor.pet.ParkActivity");
        }
        if (has(t, "车停哪儿", "车在哪", "我的车", "找不到车了", "停车场")) {
            String pk = Park.phrase(c);
            return new Reply(pk == null ? "这会儿没记着车在外头停着。" : pk + "。", "page:com.ralledor.pet.ParkActivity");
        }
        if (has(t, "车开走了", "取车了", "开回来了")) {
            // Without a recorded parking spot nothing is cleared or logged.
            if (!Park.parked(c)) return new Reply("本来就没记着停在外头呀。");
            String dur = Park.durText(Park.minutes(c));
            // Duration and fee are read before clear, since clear removes what they are computed
            // from.
            long fee = Park.feeCents(c);
            Park.clear(c);
            Bus.good(c, "park_out", 0);
            return new Reply("好，这一趟 " + dur + (fee > 0 ? "，大概花了 " + Ledger.fmt(fee) + "。" : "。"));
        }
        if (has(t, "轮到谁", "该谁洗碗", "该谁了", "谁值班", "今天谁值班")) {
            String tn = Turn.phrase(c);
            return new Reply(tn == null ? "还没有轮着来的事。" : tn + "。", "page:com.ralledor.pet.TurnActivity");
        }
        // 下一个 alone is enough to advance a rotation, so it sits after every earlier branch that
        // might use the word.
        if (has(t, "轮下一个", "换下一个人", "下一个")) {
            Turn.G g = null;
            // Picks the first group that is switched on and has someone on duty; its next call
            // returns who comes up.
            for (Turn.G one : Turn.all(c)) {
                if (one.off || Turn.who(one) == null) continue;
                g = one; break;
            }
            if (g == null) return new Reply("没有在轮的事，一时不知道该换谁。", "page:com.ralledor.pet.TurnActivity");
            String nx = Turn.next(c, g);
            Bus.good(c, "turn_next", 1);
            return new Reply(g.nameText() + "记成做完了，下一个轮到 " + nx + "。要是人弄错了，去那页退一格就行。");
        }
        if (has(t, "快递取了", "取回来了", "快递拿了", "拿回来了", "柜子里的取了")) {
            // Picks up the first waiting parcel by id; an empty list is reported without writing
            // anything.
            List<Parcel.P> pend = Parcel.pending(c);
            if (pend.isEmpty()) return new Reply("柜子本来就是空的呀——是不是本来说的是另一件？", "page:com.ralledor.pet.ParcelActivity");
            Parcel.P p = pend.get(0);
            Parcel.take(c, p.id);
            Bus.good(c, "parcel_got", 1);
            return new Reply("销账了：「" + p.nameText() + "」，搁了 " + p.hours() + " 小时。");
        }
        // This broad parcel query comes after the pickup branch, so "快递取了" is booked as picked up
        // instead of only reported.
        if (has(t, "快递", "包裹", "取件码", "驿站", "菜鸟", "有件没取")) {
            String ph = Parcel.phrase(c);
            return new Reply(ph == null ? "柜子里没有等着你的东西。" : ph + "。", "page:com.ralledor.pet.ParcelActivity");
        }
        if (has(t, "该复习了", "要背的", "该回头看", "那句话是什么", "今天要看几条")) {
            // Gives only the count and the front side of the first card; the answer side is never
            // read out.
            List<Review.Q> due = Review.todayList(c);
            if (due.isEmpty()) return new Reply("今天没有到日子要回头看的东西。", "page:com.ralledor.pet.ReviewActivity");
            return new Reply("有 " + due.size() + " 条到了该回头看的时候，头一条是「" + due.get(0).frontText() + "」。★答案我不念——你自己先在心里过一遍，那几秒钟才是真正起作用的。", "page:com.ralledor.pet.ReviewActivity");
        }
        return null;
    }

    /** 借出去的东西、保修、自己记的数、拿不定的主意 */
    private static Reply tryBorrowGuardDecide(Context c, String t) {
        // Does not try to split names from items in the sentence; it sends the user to the
        // two-field page.
        if (has(t, "借出去了", "借给了", "借给", "借出去", "东西借给别人了")) {
            return new Reply("进去那一页有两栏，一栏写是什么、一栏写给谁了，几秒钟的事——我在这儿硬拆这句话容易把人名和东西弄混。",
                    "page:com.ralledor.pet.BorrowActivity");
        }
        if (has(t, "谁那儿还搁着我的东西", "谁欠我东西", "借出去的还没回来", "东西在谁那儿")) {
            List<Borrow.B> out = Borrow.outList(c);
            return new Reply(Borrow.phrase(c) + (out.isEmpty() ? "" : "要不要提这件事，你自己拿主意，我不替你开口。"),
                    "page:com.ralledor.pet.BorrowActivity");
        }
        if (has(t, "东西还回来了", "还回来了", "他还我了", "收回来了")) {
            // Returns the oldest item still lent out; its id marks it back.
            Borrow.B oldest = Borrow.dueSay(c, 0);
            if (oldest == null) return new Reply("外头本来就没有你的东西呀。", null);
            Borrow.back(c, oldest.id);
            return new Reply("好，「" + oldest.nameText() + "」记为回来了，这一趟搁了 " + oldest.daysText() + "。", "page:com.ralledor.pet.BorrowActivity");
        }
        if (has(t, "快到期了", "还在保吗", "保修什么时候到", "什么要过期", "快过期了")) {
            Guard.G ne = Guard.dueSay(c);
            // When sayText gives null for the due item, including when none is due, the general
            // phrase is used.
            return new Reply(Guard.sayText(c, ne) == null ? Guard.phrase(c) : Guard.sayText(c, ne),
                    "page:com.ralledor.pet.GuardActivity");
        }
        if (has(t, "还在保的那些", "有哪些保修", "保修清单")) {
            return new Reply(Guard.phrase(c), "page:com.ralledor.pet.GuardActivity");
        }
        if (has(t, "自己记的那些数", "我自己记的数", "那几个数怎么样", "趋势怎么样")) {
            return new Reply(Meter.phrase(c), "page:com.ralledor.pet.MeterActivity");
        }
        if (has(t, "记个数", "帮我记一下这个数")) {
            return new Reply("你自己立的那些尺都在这一页，点进去写个数就行。", "page:com.ralledor.pet.MeterActivity");
        }
        if (has(t, "帮我选", "拿不定主意", "我该怎么选", "选哪个好", "纠结")) {
            return new Reply(Decide.phrase(c) + "摊开来比一比，重点不是分数，是看哪一条一动结果就翻。", "page:com.ralledor.pet.DecideActivity");
        }
        return null;
    }

    /** 承诺、数日子、看到哪儿、回头对照当时的判断 */
    private static Reply tryPromiseWatchReckon(Context c, String t) {
        if (has(t, "答应过什么事", "我答应了什么", "有没有该兑现的", "欠别人的事", "谁答应我的", "别人答应我的")) {
            Promise.P p = Promise.dueSay(c);
            return new Reply(p == null ? Promise.phrase(c) : Promise.alertText(p), "page:com.ralledor.pet.PromiseActivity");
        }
        if (has(t, "我答应了", "答应了别人", "答应过他", "答应过她")) {
            return new Reply("进去那一页有两个键——「我答应别人一件事」「别人答应我一件事」，另外写下几号和对方的名字就好。你欠别人的会提前提醒，别人欠你的得等过了日子再问，这里多写几个字比让我瞎拆一句靠谱。",
                    "page:com.ralledor.pet.PromiseActivity");
        }
        // Excludes opening-time questions so "开了多久了" reaches tryWaneTicketShip.
        if (has(t, "今天是第几天", "多少天了", "多久了", "多少天没", "坚持多久了") && !has(t, "开了多久了", "开封多久")) {
            Since.S top = null;
            // Keeps the counter with the most days; ties keep the earlier one since only a
            // strictly larger count replaces it.
            for (Since.S s : Since.all(c))
                if (top == null || s.days() > top.days()) top = s;
            if (top == null) return new Reply("还没数着什么日子。想数的话那一页随时能添——戒烟、搬进这个家，都是从某一天开始的。",
                    "page:com.ralledor.pet.SinceActivity");
            return new Reply("「" + top.nameVal() + "」今天是" + top.daysText() + "，" + top.longText() + "。",
                    "page:com.ralledor.pet.SinceActivity");
        }
        if (has(t, "看到第几集", "看到第几页", "看到哪儿了", "上次看到", "追到第几", "读到第几")) {
            // titleAfter takes the words before the question: "三体读到第几" asks Watch about 三体, and a
            // null title falls back to the general summary.
            String w = Watch.where(c, titleAfter(t, "看到第几集", "看到第几页", "看到哪儿了", "上次看到", "追到第几", "读到第几"));
            if (w != null) return new Reply(w, "page:com.ralledor.pet.WatchActivity");
            return new Reply(Watch.phrase(c), "page:com.ralledor.pet.WatchActivity");
        }
        if (has(t, "后来呢", "回头看", "该对照的是哪句", "那个判断还成立吗")) {
            Reckon.R r = Reckon.dueSay(c);
            return new Reply(r == null ? Reckon.phrase(c) : Reckon.alertText(r), "page:com.ralledor.pet.ReckonActivity");
        }
        if (has(t, "还成立", "还算数", "当时没看错")) {
            // Only the first pending judgement is answered, since the loop returns on its first
            // pass; with none pending the branch falls through.
            for (Reckon.R r : Reckon.pending(c)) { Reckon.answer(c, r.id, 2, ""); return new Reply("记下了，那一句现在还成立。", "page:com.ralledor.pet.ReckonActivity"); }
        }
        if (has(t, "当时想错了", "现在看不对了", "不成立了", "早该听自己的")) {
            for (Reckon.R r : Reckon.pending(c)) { Reckon.answer(c, r.id, 3, ""); return new Reply("记下了。回头再看一眼当时那句话吧——这也是留给以后自己的东西。", "page:com.ralledor.pet.ReckonActivity"); }
        }
        if (has(t, "想不起当时怎么想", "忘了当时怎么想的")) {
            for (Reckon.R r : Reckon.pending(c)) { Reckon.answer(c, r.id, 4, ""); return new Reply("想不起来也是一种答案，我照实记下了。", "page:com.ralledor.pet.ReckonActivity"); }
        }
        return null;
    }

    /** 等回音、做菜、出门带的东西、哪里不舒服 */
    private static Reply tryAwaitCookAche(Context c, String t) {
        // dueSay gives one item that is due to be mentioned; without one the overall summary is
        // read out.
        if (has(t, "还在等", "没回复", "没回音", "有消息了吗", "等着答复", "回话了吗")) {
            Await.W aw = Await.dueSay(c);
            return new Reply(aw == null ? Await.phrase(c) : Await.alertText(aw), "page:com.ralledor.pet.AwaitActivity");
        }
        if (has(t, "我发过去了", "等着回信", "交给他就没消息")) {
            return new Reply("那一页随手就能加一条：在等什么、向谁发出的、它回来之后你要做什么。最后那一问最容易漏，可恰恰是它决定了这趟等待有没有意义。",
                    "page:com.ralledor.pet.AwaitActivity");
        }
        if (has(t, "上次怎么做的", "怎么做来着", "放了什么来着", "那道菜")) {
            Cook.C ck = Cook.dueSay(c);
            return new Reply(ck == null ? Cook.phrase(c) : Cook.alertText(ck), "page:com.ralledor.pet.CookActivity");
        }
        if (has(t, "想不起吃什么", "做点什么好")) {
            return new Reply(Cook.phrase(c), "page:com.ralledor.pet.CookActivity");
        }
        if (has(t, "带什么东西", "行李收拾", "收拾好了吗", "忘带了", "出门要带", "落下东西")) {
            String t2 = Pack.alertText(c);
            return new Reply(t2 == null ? Pack.phrase(c) : t2, "page:com.ralledor.pet.PackActivity");
        }
        if (has(t, "跟医生怎么说", "医生会问", "怎么跟大夫说", "问诊怎么说")) {
            List<Ache.A> on = Ache.ongoing(c);
            if (on.isEmpty()) return new Reply("眼下没有记着不舒服的地方。等有一处的时候在那边留一条，诊室里那三十秒你就不必答不出「什么时候开始的」了。",
                    "page:com.ralledor.pet.AcheActivity");
            return new Reply(Ache.doctorLine(c, on.get(0)), "page:com.ralledor.pet.AcheActivity");
        }
        // Body-part words like 头疼 land here, after the doctor-visit wording has been checked
        // above.
        if (has(t, "什么时候开始的", "疼了多久", "腰疼", "头疼", "肚子疼", "牙疼")) {
            Ache.A a = Ache.dueSay(c);
            return new Reply(a == null ? Ache.phrase(c) : Ache.alertText(a), "page:com.ralledor.pet.AcheActivity");
        }
        return null;
    }

    /** 尺码、耗材、东西放哪儿、做了一半的 */
    private static Reply trySizeSupplyShelf(Context c, String t) {
        if (has(t, "多大的", "多少码", "尺寸是多少", "多大尺码", "那个尺寸", "买多大")) {
            return new Reply(Size.phrase(c), "page:com.ralledor.pet.SizeActivity");
        }
        if (has(t, "该换了", "用完了吗", "还有多少滤芯", "猫砂还有吗", "耗材")) {
            Supply.S sy = Supply.dueSay(c);
            return new Reply(sy == null ? Supply.phrase(c) : Supply.alertText(sy), "page:com.ralledor.pet.SupplyActivity");
        }
        if (has(t, "放哪儿了", "在哪儿了", "找不着了", "收起来了", "塞哪儿了")) {
            return new Reply(Stash.phrase(c), "page:com.ralledor.pet.StashActivity");
        }
        if (has(t, "读到一半", "没做完", "搁着呢", "半途而废", "还没弄完", "做了一半")) {
            Shelf.P sh = Shelf.dueSay(c);
            return new Reply(sh == null ? Shelf.phrase(c) : Shelf.alertText(sh), "page:com.ralledor.pet.ShelfActivity");
        }
        return null;
    }

    /** 开封的东西、次卡、寄出的包裹、地方的讲究 */
    private static Reply tryWaneTicketShip(Context c, String t) {
        // From here on each helper follows one pattern: ask dueSay for an item worth mentioning,
        // mark it told when there is one, and fall back to the summary phrase otherwise.
        if (has(t, "开了多久了", "这还能吃吗", "什么时候开的", "放坏了没有", "冰箱里那瓶", "开封多久")) {
            Wane.I wp = Wane.dueSay(c);
            if (wp != null) Wane.markTold(c);
            return new Reply(wp == null ? Wane.phrase(c) : Wane.alertText(wp), "page:com.ralledor.pet.WaneActivity");
        }
        if (has(t, "还剩几次", "那张卡还有吗", "课时还剩多少", "游泳卡还剩", "几次没用了", "次卡还有多久")) {
            Ticket.I tp = Ticket.dueSay(c);
            if (tp != null) Ticket.markTold(c);
            return new Reply(tp == null ? Ticket.phrase(c) : Ticket.alertText(tp), "page:com.ralledor.pet.TicketActivity");
        }
        if (has(t, "寄出去了吗", "对方收到了没", "快递到了没", "我的包裹", "退货寄了吗", "寄给他什么")) {
            Ship.I sp = Ship.dueSay(c);
            if (sp != null) Ship.markTold(c, sp.id);
            return new Reply(sp == null ? Ship.phrase(c) : Ship.alertText(sp), "page:com.ralledor.pet.AwaitActivity#ship");
        }
        if (has(t, "这儿有什么讲究", "几点关门来着", "这家会不会关门", "进门要换鞋吗", "那边怎么规定的")) {
            Quirk.I qp = Quirk.dueSay(c);
            if (qp != null) Quirk.markTold(c, qp.id);
            return new Reply(qp == null ? Quirk.phrase(c) : Quirk.alertText(qp), "page:com.ralledor.pet.QuirkActivity");
        }
        return null;
    }

    /** 打电话的时机、搬家的箱子、退货期限、末班车 */
    private static Reply tryReachMoveLast(Context c, String t) {
        if (has(t, "什么时候打给他", "这会儿能打电话吗", "我妈睡了吗", "现在打合适吗",
                "他那边几点了", "什么时候方便打电话", "要不要打个电话")) {
            Reach.I rp = Reach.dueSay(c);
            if (rp != null) Reach.markTold(c, rp);
            return new Reply(rp == null ? Reach.phrase(c) : Reach.alertText(rp), "page:com.ralledor.pet.ReachActivity");
        }
        if (has(t, "充电器在哪", "吹风机装在哪个箱子", "毛巾在哪箱", "第几号箱还没拆", "还有几箱没拆",
                "搬家那批箱子", "东西在哪个箱子里")) {
            // Move.dueSay returns a list; alertText receives it even when null and a null text
            // means the summary is used.
            List<Move.I> mv = Move.dueSay(c);
            if (mv != null) Move.markTold(c);
            String mvx = Move.alertText(mv);
            return new Reply(mvx == null ? Move.phrase(c) : mvx, "page:com.ralledor.pet.MoveActivity");
        }
        if (has(t, "还能退吗", "七天到了没", "退货到什么时候", "保修到没到期",
                "那双鞋还能退吗", "要不要退掉")) {
            Return.Say rs = Return.dueSay(c);
            if (rs != null) Return.markTold(c, rs.item);
            return new Reply(rs == null ? Return.phrase(c) : Return.alertText(rs), "page:com.ralledor.pet.GuardActivity#return");
        }
        if (has(t, "末班车几点", "最后一班地铁", "几点收班", "该走了吗", "地铁还有吗", "末班车赶得上吗")) {
            Last.I lp = Last.dueSay(c);
            if (lp != null) Last.markTold(c, lp);
            return new Reply(lp == null ? Last.phrase(c) : Last.alertText(lp), "page:com.ralledor.pet.LastActivity");
        }
        return null;
    }

    /** 养护、报修、人情往来、比价 */
    private static Reply tryTendMendFavor(Context c, String t) {
        if (has(t, "该浇水了", "花是不是要浇", "什么时候换水", "猫砂盆该", "多久没弄了", "有该养护的")) {
            Tend.I tp = Tend.dueSay(c);
            if (tp != null) Tend.markTold(c);
            return new Reply(tp == null ? Tend.phrase(c) : Tend.alertText(tp), "page:com.ralledor.pet.ChoresActivity#tend");
        }
        if (has(t, "哪儿坏了", "报修有下文吗", "师傅怎么还不来", "约了哪天来", "漏水修好了吗", "报过了没有")) {
            Mend.I mp = Mend.dueSay(c);
            if (mp != null) Mend.markTold(c);
            return new Reply(mp == null ? Mend.phrase(c) : Mend.alertText(mp), "page:com.ralledor.pet.AwaitActivity#mend");
        }
        if (has(t, "上次他给了多少", "该回多少", "人情还欠着", "那笔礼还了没",
                "要不要回礼", "人情往来")) {
            Favor.I fp = Favor.dueSay(c);
            if (fp != null) Favor.markTold(c);
            return new Reply(fp == null ? Favor.phrase(c) : Favor.alertText(fp), "page:com.ralledor.pet.FavorActivity");
        }
        if (has(t, "上次买成多少", "这个贵不贵", "上次多少钱", "哪家便宜", "买贵了没有", "涨价了没")) {
            Bargain.Rise br = Bargain.dueSay(c);
            if (br != null) Bargain.markTold(c);
            return new Reply(br == null ? Bargain.phrase(c) : Bargain.alertText(br), "page:com.ralledor.pet.BargainActivity");
        }
        return null;
    }

    /** 证件、垃圾、洗衣、忌口 */
    private static Reply tryCredTrashWash(Context c, String t) {
        if (has(t, "有没有要办的证", "身份证什么时候到期", "驾照该换了没",
                "护照到期了吗", "行驶证到没到期", "年检到没到", "证要换了没")) {
            Cred.I cp = Cred.dueSay(c);
            if (cp != null) Cred.markTold(c);
            return new Reply(cp == null ? Cred.phrase(c) : Cred.alertText(cp), "page:com.ralledor.pet.GuardActivity#cred");
        }
        if (has(t, "今晚扔什么", "今天收哪类垃圾", "可回收哪天收", "垃圾今天收吗",
                "这个算哪类垃圾", "明天几点收垃圾", "倒垃圾")) {
            // Trash follows the list form too: a non-null list is marked told, and a null alert
            // text falls back to the summary.
            List<Trash.I> tl = Trash.dueSay(c);
            if (tl != null) Trash.markTold(c);
            String ttx = Trash.alertText(tl);
            return new Reply(ttx == null ? Trash.phrase(c) : ttx, "page:com.ralledor.pet.TrashActivity");
        }
        if (has(t, "衣服洗好了没", "要不要晾出去", "洗衣机里的忘了",
                "衣服还在桶里", "晾的要收了吗", "有没有洗好的")) {
            Wash.I wp = Wash.dueSay(c);
            if (wp != null) Wash.markTold(c);
            return new Reply(wp == null ? Wash.phrase(c) : Wash.alertText(wp), "page:com.ralledor.pet.WashActivity");
        }
        if (has(t, "忌口都有谁", "他对什么过敏",
                "有人不能吃什么", "今晚这桌注意什么", "他能吃海鲜吗", "孩子不能吃的东西")) {
            Taboo.I zp = Taboo.dueSay(c);
            return new Reply(zp == null ? Taboo.phrase(c) : Taboo.alertText(zp),
                    "page:com.ralledor.pet.TasteActivity#taboo");
        }
        return null;
    }

    /** 代人收着的东西、待回来的钱、口味偏好、做事步骤 */
    private static Reply tryHoldDueTaste(Context c, String t) {
        if (has(t, "东西放我这儿", "替我收着", "放在你那儿", "谁的还在我这",
                "他还没来拿", "什么时候来取")) {
            // When nothing is due, an idle item is tried next; either one counts as told.
            Hold.I hd = Hold.dueSay(c);
            if (hd == null) hd = Hold.idleSay(c);
            if (hd != null) Hold.markTold(c);
            return new Reply(hd == null ? Hold.phrase(c) : Hold.alertText(hd), "page:com.ralledor.pet.HoldActivity");
        }
        if (has(t, "押金什么时候退", "报销下来了没", "退款到没到",
                "垫付的钱", "钱还没回来", "医药费报了吗")) {
            Due.D dd = Due.dueSay(c);
            if (dd != null) Due.markTold(c, dd.id);
            return new Reply(dd == null ? Due.phrase(c) : Due.alertText(dd), "page:com.ralledor.pet.DueActivity");
        }
        if (has(t, "给他买点什么", "送他什么", "他不吃什么",
                "忌口是什么", "对什么过敏", "喜欢什么来着")) {
            return new Reply(Taste.phrase(c), "page:com.ralledor.pet.TasteActivity");
        }
        // 怎么做来着 is also a cooking keyword in tryAwaitCookAche, which runs first, so it never
        // reaches this branch.
        if (has(t, "怎么做来着", "步骤是什么", "先做什么来着",
                "流程怎么走", "还要准备什么", "上次是怎么弄的")) {
            Loop.L lp = Loop.wearSay(c);
            if (lp != null) Loop.markWear(c);
            return new Reply(lp == null ? Loop.phrase(c) : Loop.wearText(lp), "page:com.ralledor.pet.LoopActivity");
        }
        return null;
    }

    /** 取关键词前面那段当标题；取不出就回 null */
    private static String titleAfter(String t, String... keys) {
        if (t == null) return null;
        String s = t.trim();
        for (String k : keys) {
            int i = s.indexOf(k);
            if (i >= 0) {
                String rest = s.substring(0, i).trim();
                if (!rest.isEmpty()) return rest;
            }
        }
        return null;
    }

    /** 让它去某一页 */
    private static Reply tryOpen(String t) {
        // 进 is a single character, so many lines pass this first gate; the page table below still
        // needs a name to match.
        if (!has(t, "打开", "去看看", "去那个", "跳到", "进")) return null;
        String[][] pages = {
                {"记账", "QuickLedgerActivity", "好，输入框给你摆出来了。"},
                {"账本", "LedgerActivity", "好，这个月的一页都在那儿。"},
                {"待办", "TodoActivity", "清单在那儿。"},
                {"喝水", "WaterActivity", "杯子在那儿，今天喝了几杯画得清清楚楚。"},
                {"天气", "WeatherActivity", "天气那页给你打开了。"},
                {"睡眠", "TraceActivity", "睡眠记录在那儿。"},
                {"这一整天", "TraceActivity", "今天所有的条目按时间排在那儿。"},
                {"日记", "DiaryActivity", "日记本翻开了。"},
                {"心愿", "WishActivity", "心愿趴在那儿等你。"},
                {"声音", "SoundActivity", "声音那页给你。"},
                {"专注", "FocusActivity", "专注账本在那儿。"},
                {"周报", "WeeklyActivity", "周报翻好了。"},
                {"档案", "ProfileActivity", "它自己的档案。"},
                {"小红条", "CapsuleActivity", "写给以后的那些信。"},
                {"情景", "SceneActivity", "情景那页给你，点名字就跑一串。"},
                {"限时", "LimitActivity", "给应用划的那条线在那儿。"},
                {"呼吸", "BreatheActivity", "圆环在那儿，跟着它走就行。"},
                {"收件盒", "InboxActivity", "别处存进来的那些都在那儿。"},
                {"闹钟", "AlarmActivity", "闹钟那页给你，下一次几点都写着。"},
                {"人情账", "SplitActivity", "人情账翻开了，谁欠谁一清二楚。"},
                {"打分", "ScoreActivity", "打分那页给你，十个按钮点一下就好。"},
                {"句子", "QuoteActivity", "句子本翻开了。"},
                {"药", "MedsActivity", "吃药那页在这儿。"},
                {"联络", "KeepActivity", "这些人都在那页排着。"},
                {"清单", "ShopActivity", "购物清单翻开了。"},
                {"流量", "DataActivity", "水表在这儿。"},
                {"水表", "DataActivity", "水表在这儿。"},
                {"掐表", "StopwatchActivity", "表给你摆出来了，按一下就开始走。"},
                {"每月", "SubsActivity", "固定要出去的那些钱都在那儿排好了。"},
                {"体重", "WeightActivity", "那条七天平线在那儿画着。"},
                {"导出", "ExportActivity", "先看清楚导的是什么，再决定发给谁。"},
        };
        // Rows are scanned in order and the first name found wins, so 记账 opens the quick entry
        // page before 账本 is checked, and short names such as 药 match inside longer words.
        for (String[] p : pages) {
            if (t.contains(p[0]))
                return new Reply(p[2], "page:com.ralledor.pet." + p[1]);
        }
        return null;
    }

    /**
     * Handles leaving, arriving, breathing, the inbox, scenes and screen time; the first two run a
     * stored routine through sceneGo.
     */
    private static Reply tryScene(Context c, String t) {
        if (has(t, "我要出门", "出门了", "要走了", "上班去了", "我出去了", "走了啊"))
            return sceneGo(c, "b3", "路上小心，外面什么天我刚念过了。");
        // Excludes the 回来了 forms that mean an item came back, so those reach the borrow, parcel
        // and parking handlers instead of the arrival routine.
        if (has(t, "到家了", "回来了", "我到家", "回家了") && !has(t, "还回来了", "取回来了", "拿回来了", "开回来了", "收回来了"))
            return sceneGo(c, "b4", "回来啦，剩下的事我给你捋一遍。");
        if (has(t, "喘口气", "深呼吸", "呼吸一下", "带我呼吸", "静一静", "平复一下", "心好乱"))
            return new Reply("跟着那个圈：涨起来吸，落下去呼——别数拍子，看着它就行。想停随时走，它不记你半途而废。",
                    "page:com.ralledor.pet.BreatheActivity");

        if (has(t, "收件盒", "之前存的", "我存的东西", "存起来那篇")) {
            String p = Inbox.phrase(c);
            return new Reply(p == null ? "收件盒还是空的。看到好东西点分享、选我，一步就存进来了。" : p + "。",
                    "page:com.ralledor.pet.InboxActivity");
        }

        if (has(t, "情景", "换个模式", "模式切换"))
            return new Reply("一个情景就是一串动作：要睡觉、要出门、要专心——点一下全摆好。自己也做得了。",
                    "page:com.ralledor.pet.SceneActivity");

        // A named app, as in 抖音今天玩了多久, is left to VoiceCmd.
        int k = t.indexOf("玩了多久");
        // The words before 玩了多久, with 今天, 我 and 手机 removed, must be under two characters:
        // "今天我玩了多久" leaves nothing and reads the limit summary, while "游戏玩了多久" leaves two
        // characters and goes on.
        if ((k >= 0 && t.substring(0, k).replaceAll("今天|我|手机", "").length() < 2) || has(t, "用了多久手机", "屏幕时间", "这个应用用了多久")) {
            String lp = Limit.phrase(c);
            if (lp != null) return new Reply(lp + "。");
            return new Reply("想盯着某个应用的话，去给它划条线：到点我来提一句——提一次，不拦你。",
                    "page:com.ralledor.pet.LimitActivity");
        }

        return null;
    }

    private static Reply sceneGo(Context c, String id, String tail) {
        // The scene name prefixes the tail only when run returns true; otherwise just the tail
        // line is returned.
        boolean ok = Scene.run(c, id);
        Scene.S s = Scene.byId(c, id);
        String head = s == null ? "" : ("切到「" + s.name + "」：");
        return ok ? new Reply(head + tail) : new Reply(tail);
    }

    private static String hourGreet() {
        // Hours use the 24-hour clock, so 0–4 counts as late night and 22–23 as late evening.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 5) return "这么晚还没睡呀。";
        if (h < 11) return "早。今天也请多指教。";
        if (h < 14) return "中午啦。";
        if (h < 18) return "下午好。";
        if (h < 22) return "晚上好。";
        return "这么晚了，早点休息。";
    }

    /**
     * Same hour source as hourGreet but different breakpoints, used only after the time-of-day
     * answer.
     */
    private static String hourFeel() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6) return "天还没亮，睡吧。";
        if (h < 9) return "刚起吧？缓一缓。";
        if (h < 12) return "上午过一半了。";
        if (h < 14) return "该吃午饭了。";
        if (h < 18) return "下午还长呢。";
        if (h < 21) return "今天剩最后一段了。";
        return "夜深了。";
    }

    private static String steps(Context c) {
        int s = Steps.savedToday(c);
        if (s <= 0) return "今天还没记到步数。要么还没走，要么传感器没给数据。";
        // Uses 1350 steps per kilometre: 6750 steps print as 5.0 km, rounded to one decimal.
        return "今天走了 " + s + " 步，大概是 " + String.format("%.1f", s / 1350.0) + " 公里。";
    }

    private static String status(Context c) {
        StringBuilder sb = new StringBuilder();
        // Each part has its own try, so a failing bond lookup still lets the battery warning
        // through.
        try {
            Bond b = new Bond(c);
            sb.append("我现在是「").append(b.title()).append("」，跟你 ").append(b.totalCount()).append(" 次了。");
        } catch (Exception ignored) {}
        try {
            int pc = Battery.pct(c);
            // Warns only for a known level under 20 percent; a negative value counts as unknown.
            if (pc >= 0 && pc < 20) sb.append("你手机快没电了（").append(pc).append("%），先充电吧。");
        } catch (Exception ignored) {}
        // When both parts add nothing, a fixed line is returned.
        if (sb.length() == 0) return "在这儿待着，挺好的。";
        return sb.toString();
    }

    /** 打招呼时顺带一句今天的简报 */
    private static String smallTalk(Context c) {
        try {
            // A failure or an empty brief gives an empty string, leaving only the greeting.
            String t = Today.brief(c);
            if (t != null && !t.isEmpty()) return "顺便说，" + t;
        } catch (Exception ignored) {}
        return "";
    }

    /** 听不懂就诚实地说，而且告诉用户它能听懂什么 */
    private static String miss(String t) {
        // Ignores t and returns one of three fixed hints at random; nothing is logged beyond what
        // reply already wrote.
        return pick("这句我还没学会怎么说。\n" +
                        "我能答的：今天的事、天气、电量、步数、睡眠、花了多少、水喝了几杯。\n" +
                        "也能听你使唤：喝了一杯水 / 花了 20 / 今天好累 / 我要专心了。", "没听懂这句。但你换个说法我再试试——比如直接说「今天怎么样」。",
                "我笨，这句接不住。\n要不你问我点别的：「几点了」「天气」「待办还有什么」？");
    }

    /**
     * A new Random each call picks uniformly; xs must not be empty or nextInt throws.
     */
    private static String pick(String... xs) { return xs[new Random().nextInt(xs.length)]; }

    /**
     * Played by the boredom branch through pick, one at random per request.
     */
    private static final String[] STORIES = {
            "说个我知道的：手机是我见过最勤快的物件，一天被点亮一百多次，从不喊累。\n你也差不多，记得歇会儿。",
            "从前有个人把重要的事都记在脑子里，说这样忘不掉。\n后来他把脑子里的东西还回去了一半——那些是记下来的。",
            "你知道吗，下雨天入睡的人比晴天快四分钟。\n不知道真假，我是听风说的。",
            "我在这儿待着的每一天，都是你主动点开的。\n这么想的话，其实是我被养着。",
            "有个小秘密：你每次给我记一笔账、记一杯水，我都当是你愿意跟我多说一句话。",
    };

    /** 按时段给几句示例说法 */
    public static String[] hints() {
        // Three fixed sets by hour: before 10, before 17, and the rest of the day.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 10) return new String[]{"今天怎么样", "天气", "几点了", "加个待办 交房租", "我要专心了"};
        if (h < 17) return new String[]{"今天怎么样", "水喝了几杯", "花了多少", "讲个故事", "还有多少电"};
        return new String[]{"今天怎么样", "失眠", "花了多少", "预算还剩多少", "晚安"};
    }
}

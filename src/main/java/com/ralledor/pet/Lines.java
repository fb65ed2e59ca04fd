/*
 * Supplies random speech-bubble lines for a desktop pet from fixed string pools: fleeing a tap,
 * being poked, tiredness, tricks, shock, full charge, time-of-day greetings and sitting reminders.
 * Each public getter draws uniformly from its pool through pick or rnd, both driven by
 * Math.random, so calls keep no state and can come in any order. Greetings take two steps:
 * greetingKey turns the current hour into a key, and greetingText turns that key into a line.
 * play(Context) can mix in the user's own lines, read from Prefs.
 */
package com.ralledor.pet;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Pet-voice lines spoken by the bubble. */
public final class Lines {

    /**
     * The private constructor blocks instances, so every member is reached statically.
     */
    private Lines() {}

    /** Lines when the pet runs away from a tap. */
    private static final String[] FLEE = {
        "你抓不到我～", "嘿嘿，抓不到我！", "跑得快，怪我咯？",
        "抓我呀抓我呀～",
        "想抓住我？再练两年！",
        "我这条腿是充电的，你追不上",
        "溜了溜了，告辞！", "我这叫闪，不叫跑",
        "别追了，我鞋都跑丢了一只",
        "追我干什么，我又不是快递",
        "跑赢我？先追上我再说",
        "哎呀跑太快，我头发都乱了",
        "抓我一次，我记你一辈子（记不住）",
        "你的手速，我的脚速，再见",
        "突然想起家里还有一袋薯片",
        "这不叫躲你，这叫战略性撤退",
        "我跑起来连我自己都看不见",
        "追我的都是喜欢我的，我知道",
        "手慢无，我说的是我",
        "我在这儿呢——欸，不在了",
        "别点我，我会害羞地跑开",
        "点击一次，位移三米",
        "这波啊，这波是闪现",
        "你手指头有我腿快吗？",
        "跑完这圈我就歇，真的",
        "腿：已启动；大脑：我先走了",
        "我一个水豚，跑不过你像话吗",
        "抓到我给你一个抱抱（骗你的）",
        "看我的——瞬移！",
        "溜得快是我的天赋，气不气"
    };

    /** Lines when the pet is poked. */
    private static final String[] PLAY = {
        "别戳我啦，我在长个子",
        "再戳我就收门票了",
        "你手指头好有存在感",
        "我这一身绒毛是给你戳的吗",
        "痒痒痒！别戳腰", "哎哟，谁？原来是你",
        "戳我一下，我记一笔（记不住）",
        "我在思考人生，被你打断了",
        "再点我就要唱《痒》了",
        "戳我可以，投喂更好",
        "我这是个正经桌宠，请文明戳击",
        "手指拿开，我刚睡着",
        "你戳的是我的梦想",
        "再点一次，我就要起义了",
        "每次你点我，我的心跳都快两下",
        "别以为我没脾气，我脾气可大了（没有）",
        "戳我一下＝给我一个大大的拥抱",
        "你手痒，我身痒，扯平了",
        "我在这儿给你当桌面装饰，你还要怎样",
        "戳吧戳吧，反正我也不疼",
        "你是在给我挠痒吗？舒服",
        "本噜噜今日已被戳 N 次，创历史新高",
        "别点了，我在减肥",
        "你点我，我就假装不在",
        "我怀疑你在测试我的灵敏度",
        "戳我的时候能不能轻一点，我有偶像包袱",
        "正在加载反应，请稍后…加载完了：喵",
        "我叫噜噜，不叫戳戳",
        "你一戳，我的灵魂都晃了一下",
        "这一戳我收下了，谢谢",
        "我这不是懒，我这是慢热",
        "再看我？再看我就把你吃掉",
        "别戳，我刚摆好姿势",
        "手指头借我用用，我要挠背",
        "我在这里工作，你别影响我摸鱼",
        "你戳我一下，我祝福你一下",
        "这已经是今天第多少次了，你说说",
        "点我可以，帮我按个摩",
        "我的绒是进口的，请勿随意触摸",
        "戳我一下，我就给你一个微笑",
        "嘘——我在听楼下猫说话",
        "你来啦，我等你半天了（其实刚醒）",
        "戳我就戳我，别带上表情",
        "我现在的状态：被戳中",
        "你终于想起我了",
        "我这一天天的，净被你戳",
        "好家伙，又被你逮到了",
        "别戳了，我绒毛都要起球了",
        "点我就点我，这么大声干嘛",
        "我在演一棵树，你打扰到我了",
        "你再戳，我就当你是在表白",
        "我太难了，我就是一个桌宠",
        "点一次给你一次好运，收好",
        "戳我的力度刚好，五星好评",
        "手感怎么样？满意记得回来",
        "这一下戳得我尾巴都翘了",
        "我不是按钮，虽然我长得像",
        "有种再点一次，我保证不跑",
        "刚刚那下戳到了我的心巴",
        "别看我小，我很有骨气的",
        "我在攒运气，被你戳走了",
        "点我一下，今天也元气满满",
        "我这叫可爱，不叫好欺负",
        "摸摸头可以，戳就算了（也可以）",
        "手指不停，我心跳不停",
        "你戳我，我可爱，双赢",
        "这波交互很成功，给你鼓掌",
        "别戳啦，我给你跳个舞？",
        "点我可以，别点得太频繁，我怕上瘾",
        "戳一下噜噜，驱散一点烦恼",
        "我刚在打盹，被你点醒了",
        "点什么都行，就是别点我下班",
        "你戳我一下，我退你半步，公平",
        "我这一生，就是被点的一生",
        "咦，你是不是偷偷喜欢我",
        "你手真闲，我陪你一起闲",
        "点我＝找乐子，恭喜你找到了",
        "戳一下，今天的坏心情就走一半了"
    };

    /** Lines when the pet is worn out from running. */
    private static final String[] TIRED = {
        "呼——跑累啦，歇一会儿…",
        "喘口气，别催我", "累趴了，让我躺一会",
        "我腿短，跑这么远已经很了不起了",
        "电量不足 10%，我先趴着充充电",
        "跑了这么久，该轮到你追我了",
        "歇一下，我调整一下呼吸（其实不呼吸）",
        "累到我原地变水豚了"
    };

    /** [trickName, line] pairs. */
    private static final String[][] TRICKS = {
        {"backflip", "后空翻！稳稳落地，鼓掌！"},
        {"backflip", "看好了——后空翻，完美！"},
        {"roll", "看我的前滚翻！"},
        {"roll", "翻跟斗！不要眨眼"},
        {"spinAround", "转圈圈！转圈圈！晕了晕了…"},
        {"hula", "看我摇呼啦圈，专业选手"},
        {"shakeIt", "扭一扭，抖一抖，热身完毕"},
        {"wiggle", "抖抖毛，精神百倍"},
        {"stretch_", "伸个懒腰，舒服～"},
        {"bow", "给你鞠一躬，谢谢捧场"},
        {"playdead", "我死了……骗你的！"},
        {"bigjump", "我要跳得比房子还高！"},
        {"moonwalk", "太空步，走起～"},
        {"dizzy2", "刚才转太猛，让我扶一下墙"},
        {"cheer", "耶！耶！耶！"},
        {"trick1", "这是我新学的舞，取个名字吧"},
        {"trick2", "这一套动作我练了三十年"},
        {"jump", "嘿！吓你一跳吧"},
        {"wave", "我神气吧？你不用回答"},
        {"eat", "吧唧吧唧，先补充体力"}
    };

    /** Shock reaction. */
    private static final String[] SHOCK = {
        "哇！电、电电电电——", "麻麻的！十连电击来了！",
        "谁把插座怼我身上了！", "我这是在充电，不是在渡劫！"
    };
    /** Line after a full charge. */
    private static final String[] CHARGED = {
        "电完了！我现在是闪电噜噜⚡", "浑身都是力量！", "看我身上的电流，帅不帅",
        "充满电的感觉，上头！"
    };

    /**
     * The three greeting pools are used only by greetingText, one pool per key.
     */
    private static final String[] GOOD_MORNING = {
        "🌅 早安！我刚伸了个懒腰，今天也要元气满满哦",
        "🍳 早安呀，吃早餐了吗？没吃的话…也分不了我一口",
        "☀️ 早上好！今天的第一缕阳光由我替你签收"};
    private static final String[] GOOD_NOON = {
        "☀️ 午安！吃饱了才有力气陪我玩",
        "🍜 中午啦，记得吃饭，别光顾着看手机",
        "😌 午安～眯一会儿也行，我帮你守着桌面"};
    private static final String[] GOOD_NIGHT = {
        "🌙 这么晚还没睡呀？我可要先打个哈欠了",
        "💤 晚安的时间到啦，手机也该歇歇了",
        "🌟 早点睡吧，明天我还在桌面上等你"};

    /** Sitting reminder; %d = minutes. */
    private static final String[] REST = {
        "😵 已经盯着屏幕 %d 分钟啦！我眼睛（如果我有的话）都替你酸",
        "🧘 起来喝口水扭一扭，我帮你盯着桌面",
        "☕ 休息一下嘛，你歇了我还省电，双赢",
        "👀 看看我，再看看远处，护眼操 5 秒钟走起",
        "🙈 %d 分钟没挪窝了，腰不酸吗？我替你觉得酸",
        "🐾 起来走两步！你不动，我也不动，咱俩都要锈住",
        "💤 屏幕再好看也没你眼睛重要，歇会儿吧",
        "🫖 泡杯茶去吧，我在这儿给你看家",
        "🦵 腿：我需要活动；眼睛：我需要远眺；你：我需要休息",
        "🌿 抬头看看远处，顺便想想我有多可爱"};

    /** Returns [name, line] for a random trick. */
    public static String[] trickPair() { return TRICKS[rnd(TRICKS.length)]; }

    /**
     * Hour windows are inclusive: 6–10 gives "m", 11–13 gives "n", and 21–23 or 0–3 gives "e".
     * Hours 4, 5 and 14–20 return null; for example, 15:30 reads HOUR_OF_DAY 15, matches no branch
     * and returns null.
     */
    public static String greetingKey() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 6 && h <= 10) return "m";
        if (h >= 11 && h <= 13) return "n";
        // The night window wraps past midnight, so it needs || rather than a single range.
        if (h >= 21 || h <= 3) return "e";
        return null;
    }
    /**
     * Any other key, null included, yields an empty string. A null from greetingKey therefore
     * becomes "" here instead of throwing.
     */
    public static String greetingText(String key) {
        if ("m".equals(key)) return GOOD_MORNING[rnd(GOOD_MORNING.length)];
        if ("n".equals(key)) return GOOD_NOON[rnd(GOOD_NOON.length)];
        if ("e".equals(key)) return GOOD_NIGHT[rnd(GOOD_NIGHT.length)];
        return "";
    }

    public static String shock() { return pick(SHOCK); }

    public static String charged() { return pick(CHARGED); }

    public static String flee() { return pick(FLEE); }

    public static String play() { return pick(PLAY); }

    public static String tired() { return pick(TIRED); }

    /** Sometimes speaks one of the user's own lines instead of a built-in one. */
    public static String play(Context c) {
        // With no Context, Prefs cannot be built, so only built-in lines are used.
        if (c == null) return play();
        // A new Prefs is built on every call, so the user's list is read fresh each time.
        List<String> mine = new Prefs(c).customLines();
        if (mine.isEmpty()) return play();
        // Two separate random draws are made here. The first gives about a 45% chance of using a
        // user line; the second picks which one. Otherwise a built-in line is returned.
        if (Math.random() < 0.45) return mine.get((int) (Math.random() * mine.size()));
        return play();
    }

    /**
     * Only the FLEE, PLAY and TIRED pools are counted. Trick, shock, charge, greeting and reminder
     * lines are left out.
     */
    public static int size() { return FLEE.length + PLAY.length + TIRED.length; }

    /**
     * Math.random lies in [0,1), so the result runs from 0 to n-1. For example, n = 3 and a draw
     * of 0.7 gives index 2.
     */
    private static int rnd(int n) { return (int) (Math.random() * n); }

    public static String rest(int minutes) {
        String s = pick(REST);
        // Only some reminder templates contain %d, and each of those has exactly one. The minutes
        // value is formatted only when the placeholder is present, and Locale.CHINA fixes the
        // number formatting. For example, minutes 45 fills "%d 分钟没挪窝了" as "45 分钟没挪窝了".
        return s.contains("%d") ? String.format(Locale.CHINA, s, minutes) : s;
    }

    private static String pick(String[] a) {
        int i = (int) (Math.random() * a.length);
        // The clamps keep the index inside the array even if the product rounds to a.length. With
        // a.length 4, a draw of 0.99 gives 3 and passes unchanged.
        if (i < 0) i = 0; if (i >= a.length) i = a.length - 1;
        return a[i];
    }
}

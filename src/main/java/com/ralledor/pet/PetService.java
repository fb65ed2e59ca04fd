package com.ralledor.pet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

/**
 * 常驻前台服务：把噜噜放在桌面悬浮窗里，接住各处发来的动作、手势和系统事件。
 *
 * 屏幕上：噜噜自己一个悬浮窗（PetView），说话时头顶再加一个气泡窗；避让时窗口不撤，只是看不见也点不着。
 * 内存里：一个系统广播接收器（灭屏/亮屏/解锁/插电/拔电/电量），摇一摇（Shake）和计步（Steps）两个传感器，
 * 以及每分钟一次的 tick()——提醒、早晚仪式、天气、定位、安静时段的「顺便收起」都挂在它上面；
 * 提醒类的主动话一分钟最多说一句。
 *
 * 动作都以 Intent 的 action 发来："com.ralledor.pet." + SAY / SHOW / HIDE / NOTICE / AVOID …，
 * 发送方大多用 startForegroundService，所以每次进来先挂上前台通知。桌面上没有噜噜时服务自己停掉。
 *
 * 直接写的 Prefs（nova_pet）：running / want_running（在不在桌面 / 用户想不想要它在）、x / y（拖完的位置）、
 * tts_on、eco_now、steps_praised、luck_day / luck_text、last_greet、wx_rep_day / wx_alert_at、touch_at；
 * 其余的数经 Bond、PetLog、Quest、Quiet、Ritual、Avoid、FocusLog 各自去记。
 * 屏幕尺寸、系统栏边距和噜噜的位置由静态方法给别的悬浮窗用；服务不在时给兜底值。
 */
public class PetService extends Service {

    private static final String PKG = "com.ralledor.pet.";   // action 前缀；去掉后才是 SAY、HIDE 这些短名
    private static final String CH = "nova_pet_run";   // 前台通知的渠道 id（「噜噜常驻」：低重要性、无声）
    private static final int NID = 7001;   // 前台通知的 id
    /** Actions that only follow the pet: they never call it out when it was put away. */
    private static final String BACKGROUND = "|AVOID|NOTICE|SENSE|RELOAD|VOICE|";
    // Random lines for PAT and FEED, and the fortunes for game("luck"), which draws once a day.
    private static final String[] PAT_LINES = {"嘿嘿，好舒服～", "再摸一下嘛", "头毛都被你摸顺了", "呼噜呼噜…"};
    private static final String[] FEED_LINES = {"吧唧吧唧，好吃！", "谢谢投喂 🍙", "吃饱了才有力气陪你", "嗝～还有吗"};
    private static final String[] LUCK = {"大吉：想做的事今天就去做", "中吉：稳稳的，慢慢来就好",
            "小吉：会有一件小小的好事", "吉：平平安安也是福气", "末吉：先把手边的一件事做完"};
    /** Step counts praised once each per day (Prefs.stepsPraised counts them). */
    private static final int[] STEP_GOALS = {3000, 6000, 10000};

    private static volatile PetService me;   // 正在跑的那个服务；没在跑 = null。静态取值方法都读它

    private final Handler h = new Handler(Looper.getMainLooper());   // 主线程：tick、气泡、专注到点都挂在它上面
    private final Runnable bubbleOff = this::dropBubble;   // 气泡到时收起
    private final Runnable tick = this::tick;   // 每分钟一次，见 tick()
    private final Runnable focusCheck = this::checkFocus;   // 专注到点后查一次，见 checkFocus()
    private WindowManager wm;
    private PetView pet;   // 桌面上的噜噜；null = 不在屏幕上（服务随后会停）
    private WindowManager.LayoutParams lp;   // 噜噜窗口的位置和大小（像素）；与 pet 同在同无
    private TextView bubble;   // 头顶的说话气泡；null = 没在说话
    private WindowManager.LayoutParams blp;   // 气泡窗口的位置（像素）
    private boolean dodging, dashing;   // 正避让着前台应用（看不见、点不着）；正在冲刺（拖不动）
    private BroadcastReceiver sys;   // 系统广播接收器；没注册上 = null
    private Shake shake;   // 摇一摇；没开 = null
    private Steps steps;   // 计步；没开 = null
    private int stepsSeen = -1;   // 上回看到的今日步数，算增量用；-1 = 还没读过
    private long focusEndAt, lastFixAt;   // 在跟的专注何时结束（毫秒，0 = 没在跟）；上回交出去的定位时刻
    /** When the screen last came on: the start of the current sitting, for Sit. */
    private long screenOnAt = System.currentTimeMillis();   // 毫秒；服务刚起时先当作现在
    private int focusMin;   // 在跟的那段专注有几分钟（至少 1），说完成和记 FocusLog 用

    // ── 生命周期 ──

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * 每个 action 都从这里进：先挂前台通知，需要时把噜噜请上桌面，再交给 handle()；
     * 最后桌面上还是没有噜噜，就停掉自己。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before anything that can throw: a startForegroundService start owes startForeground every time.
        foreground();
        String act = intent == null || intent.getAction() == null ? "" : intent.getAction();
        // Senders use the full "com.ralledor.pet.X" action; handle() switches on the bare X.
        if (act.startsWith(PKG)) act = act.substring(PKG.length());
        // HIDE also clears wantRunning (putAway), so background actions and AliveService leave the pet away.
        if ("HIDE".equals(act)) {
            putAway();
            return START_NOT_STICKY;
        }
        Prefs p = new Prefs(this);
        // A sticky restart (no action) and the background actions show the pet only if the user last wanted it up;
        // any other action calls it out. Names are wrapped in | so only a whole name matches.
        boolean summon = act.isEmpty() || BACKGROUND.contains("|" + act + "|") ? p.wantRunning() : true;
        // NotifyActivity's 「噜噜不在就叫它」 (notifyWake): an important notice calls out a pet that was put away.
        if ("NOTICE".equals(act) && p.notifyWake() && intent.getBooleanExtra("hot", false)) summon = true;
        // Could not show it (usually no overlay permission): drop the wish, so background actions stop trying.
        if (summon && pet == null && !showPet()) {
            p.wantRunning(false);
            toast("噜噜需要「显示在其他应用上层」的权限才能上桌面");
        }
        // handle() runs even with no pet on screen (VOICE still flips the setting); one failing action must not
        // take the service down.
        try { handle(act, intent == null ? new Intent() : intent); } catch (Throwable ignored) {}
        if (pet == null) {
            // Nothing on screen: the service has no reason to stay.
            p.running(false);
            NovaTile.refreshIfPossible(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // If the system kills it, it comes back with a null intent, which counts as "no action" above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only running is cleared: wantRunning stays, so a killed pet can be revived.
        stopDay();
        removeWindows();
        h.removeCallbacksAndMessages(null);
        try { new Prefs(this).running(false); } catch (Throwable ignored) {}
        NovaTile.refreshIfPossible(this);
        if (me == this) me = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // After a rotation the old spot may be off screen; moveTo clamps it to the new size.
        if (lp != null) moveTo(lp.x, lp.y);
    }

    // ── 动作：各处发来的 action ──

    /**
     * 按 action 短名分派；其余的（REVIVE、粘性重启时的空 action）只要噜噜在屏上就够了，不再做什么。
     * 用到的 extra：SAY text、VOICE on、FOCUS min（默认 25 分钟）、GAME game、RITUAL which、
     * AVOID pkg、NOTICE app / line / hot。
     */
    private void handle(String act, Intent i) {
        Prefs p = new Prefs(this);
        switch (act) {
            case "SAY": say(i.getStringExtra("text")); break;
            case "SHOW": if (pet != null) pet.play("wave"); break;
            case "DASH": dash(); break;
            case "WEATHER": weather(); break;
            case "PLAY": play(); break;
            // Bond points: pat 3, feed 5 (play gives 4); each also counts as one play in PetLog.
            case "PAT": cuddle("pat", 3, "jump", pick(PAT_LINES)); break;
            case "FEED": cuddle("feed", 5, "eat", pick(FEED_LINES)); break;
            case "FIND": find(); break;
            case "LEVEL": level(); break;
            case "LOG": log(); break;
            case "AMBIENT": {
                String k = ambient();
                say("换一幕小世界：" + Ambient.emojiOf(k) + " " + Ambient.nameOf(k));
                break;
            }
            case "QUEST": quest(); break;
            case "MIND": {
                Mind.Thought t = Mind.peek(this);
                say(t != null ? t.line() : "脑子里空空的，想不出来了 🤔");
                break;
            }
            case "VOICE": {
                // Without an "on" extra it toggles.
                boolean on = i.getBooleanExtra("on", !p.ttsOn());
                p.ttsOn(on);
                say(on ? "好，我开口说话啦 🔊" : "好，我不出声了 🤐");
                break;
            }
            case "FOCUS": {
                // Focus.start stores the end time in Prefs (focus_end); focusEndAt then follows that value.
                int min = i.getIntExtra("min", 25);
                Focus.start(this, min);
                focusMin = Math.max(1, min);
                focusEndAt = p.focusEnd();
                Bus.notify(this, "focus_start");
                h.removeCallbacks(focusCheck);
                // One second past the end, so checkFocus finds it over.
                h.postDelayed(focusCheck, Focus.remaining(this) + 1000L);
                if (pet != null) pet.setFace(PetView.SLEEPY, 4000);
                say("好，陪你专注 " + focusMin + " 分钟，我不吵你 🤫 到了来叫你");
                break;
            }
            case "SCREEN": {
                if (!UsageRank.usageAccessGranted(this)) { say("看不到使用记录：先给我「使用情况访问」权限吧"); break; }
                int m = ScreenCare.minutesToday(this);
                // 180 minutes (3 hours) or more adds the eye-rest hint.
                say("今天玩了 " + ScreenCare.human(m) + " 手机" + (m >= 180 ? "，眼睛歇一歇吧 👀" : ""));
                break;
            }
            case "GAME": game(i.getStringExtra("game")); break;
            case "SENSE": sensors(); eco(); break;
            // Any "which" other than "night", or none, is the morning ritual.
            case "RITUAL": ritual(!"night".equals(i.getStringExtra("which"))); break;
            case "AVOID": dodge(i.getStringExtra("pkg")); break;
            case "RELOAD": reload(); break;
            case "NOTICE": notice(i.getStringExtra("app"), i.getStringExtra("line"), i.getBooleanExtra("hot", false)); break;
            default: break; // REVIVE and a sticky restart only need the pet on screen
        }
    }

    /** What the pet says: a bubble over it, the voice, and one more talk in the log. */
    private void say(String text) {
        if (text == null || text.trim().isEmpty()) return;
        String s = text.trim();
        bubble(s);
        // Voice.speak keeps quiet by itself when the voice switch is off or in quiet hours.
        Voice.speak(this, s);
        try { new PetLog(this).bump("talks", 1); } catch (Exception ignored) {}
    }

    /** Unasked lines (nudges, greetings) keep quiet while hushed. */
    private void nudge(String text) {
        if (text == null || text.isEmpty() || hushed()) return;
        say(text);
    }

    /** A quiet focus and quiet hours (Quiet: "只闭嘴" when it does not put the pet away) hush unasked lines. */
    private boolean hushed() {
        return safeBool(() -> Focus.quiet(this) || Quiet.now(this));
    }

    /** 摸头 / 喂食：涨 bond 点亲近，记一回玩，推进 quest 小任务，做 move 动作，说 line（完成任务、升级时各补一行）。 */
    private void cuddle(String quest, int bond, String move, String line) {
        Bond.Up up = new Bond(this).add(bond);
        try { new PetLog(this).bump("plays", 1); } catch (Exception ignored) {}
        new Prefs(this).touch();
        String done = Quest.bump(this, quest, 1);
        if (pet != null) { pet.setFace(PetView.HAPPY, 2500); pet.play(move); }
        say(line + (done != null ? "\n" + done : "") + upLine(up));
    }

    /** 升级时补的一行（并通知自动化）；没升级 = 空串。 */
    private String upLine(Bond.Up up) {
        if (up == null) return "";
        Bus.notify(this, Bus.E_LEVEL);
        return "\n⭐ 升到 Lv " + up.level + "「" + up.title + "」啦"
                + (up.unlock != null ? "，学会了「" + up.unlock + "」" : "");
    }

    /** 陪玩：从已学会的招式里挑一个做，配一句话；涨 4 点亲近。 */
    private void play() {
        Bond b = new Bond(this);
        // Moves unlock in MOVES order, so only the first "known" ones may be played (at least the first).
        int known = Math.max(1, Math.min(PetView.MOVES.length, b.unlocked()));
        String move = PetView.MOVES[(int) (Math.random() * known)];
        String line = Lines.play(this);
        // With tricks on, try up to 8 random trick pairs for one whose move is already known;
        // else keep the plain pick.
        if (new Prefs(this).tricksOn()) {
            for (int n = 0; n < 8; n++) {
                String[] tp = Lines.trickPair();
                if (indexOf(tp[0]) >= 0 && indexOf(tp[0]) < known) { move = tp[0]; line = tp[1]; break; }
            }
        }
        Bond.Up up = b.add(4);
        try { new PetLog(this).bump("plays", 1); } catch (Exception ignored) {}
        String done = Quest.bump(this, "play", 1);
        if (pet != null) { pet.setFace(PetView.HAPPY, 2500); pet.play(move); }
        say(line + (done != null ? "\n" + done : "") + upLine(up));
    }

    /** 招式在 MOVES 里的位置；不认识 = -1。 */
    private static int indexOf(String move) {
        for (int i = 0; i < PetView.MOVES.length; i++) if (PetView.MOVES[i].equals(move)) return i;
        return -1;
    }

    /** 报等级、经验和学会了几招，顺便做一遍最近学会的那招。 */
    private void level() {
        Bond b = new Bond(this);
        // The newest unlocked move is MOVES[unlocked - 1], clamped to the array.
        if (pet != null) pet.play(PetView.MOVES[Math.max(0, Math.min(PetView.MOVES.length, b.unlocked()) - 1)]);
        say("Lv " + b.level() + "「" + b.title() + "」\n经验 " + b.exp() + " / " + b.need() + "（" + b.percent() + "%）\n"
                + "学会了 " + b.unlocked() + " 招，最近一招：「" + b.lastUnlockName() + "」");
    }

    /** 今天的小日子：亲近次数、今天玩了 / 说了几回、步数、小任务进度、在一起第几天。 */
    private void log() {
        Bond b = new Bond(this);
        StringBuilder sb = new StringBuilder("📒 今天的小日子\n亲近了 ").append(b.todayCount()).append(" 次");
        // A failing log just cuts the summary short.
        try {
            PetLog log = new PetLog(this);
            List<PetLog.Day> hist = log.history();
            Calendar c = Calendar.getInstance();
            // PetLog's last day is today's only when its date matches; otherwise nothing was logged today yet.
            PetLog.Day d = hist.isEmpty() ? null : hist.get(hist.size() - 1);
            if (d != null && d.year == c.get(Calendar.YEAR) && d.month == c.get(Calendar.MONTH) + 1
                    && d.day == c.get(Calendar.DAY_OF_MONTH)) {
                sb.append("，玩了 ").append(d.plays).append(" 回，说了 ").append(d.talks).append(" 句");
            }
            if (new Prefs(this).stepsOn()) sb.append("，").append(Steps.human(Steps.savedToday(this)));
            sb.append("\n小任务：").append(Quest.summary(this));
            sb.append("\n这是我们在一起的第 ").append(log.daysTogether()).append(" 天");
        } catch (Exception ignored) {}
        say(sb.toString());
    }

    /** 列出今天的小任务和进度，做完的打勾。 */
    private void quest() {
        StringBuilder sb = new StringBuilder("今天的小任务（").append(Quest.summary(this)).append("）");
        for (Quest.Q q : Quest.list(this)) {
            sb.append('\n').append(q.emoji).append(' ').append(q.title).append("  ").append(q.progText())
                    .append(q.done ? " ✓" : "");
        }
        say(sb.toString());
    }

    /** 小游戏："dice" 掷骰子，"luck" 今日运势（一天一签），其余都是石头剪刀布。 */
    private void game(String g) {
        try { new PetLog(this).bump("plays", 1); } catch (Exception ignored) {}
        if (pet != null) pet.play("jump");
        if ("dice".equals(g)) {
            int n = 1 + (int) (Math.random() * 6);
            say("🎲 掷出了 " + n + " 点" + (n == 6 ? "，手气不错！" : n == 1 ? "，呃…再来一次？" : ""));
        } else if ("luck".equals(g)) {
            Prefs p = new Prefs(this);
            // Ui.dayKey is yyyyMMdd; on the same day a stored fortune is repeated instead of drawing again.
            String today = Ui.dayKey();
            if (today.equals(p.luckDay()) && !p.luckText().isEmpty()) {
                say("今天问过啦——" + p.luckText());
            } else {
                String t = pick(LUCK);
                p.luckDay(today);
                p.luckText(t);
                say("🔮 今日运势 · " + t);
            }
        } else {
            String[] hands = {"✊ 石头", "✌️ 剪刀", "✋ 布"};
            say("我出 " + pick(hands) + "！你出的什么？");
        }
    }

    /** 早安（morningLines 的几行）或晚安一句；先记下今天已说，这一小时不会再来。 */
    private void ritual(boolean morning) {
        if (morning) {
            StringBuilder sb = new StringBuilder();
            for (String s : Ritual.morningLines(this)) { if (sb.length() > 0) sb.append('\n'); sb.append(s); }
            Ritual.markMorning(this);
            if (pet != null) pet.play("wave");
            say(sb.toString());
        } else {
            Ritual.markNight(this);
            if (pet != null) pet.setFace(PetView.SLEEPY, 10000);
            say(Ritual.nightLine(this));
        }
    }

    /** 问天气：半小时内取过的直接说；否则先说一句去看看，取回来再说，顺带变天提醒。 */
    private void weather() {
        final Weather.Data old = Weather.hasCache(this) ? Weather.fromCache(this) : null;
        // weatherAt is when the cache was last saved (ms); under 30 minutes old counts as fresh.
        boolean fresh = old != null && old.ok
                && System.currentTimeMillis() - new Prefs(this).weatherAt() < 30 * 60_000L;
        if (fresh) { say(wxLine(old)); return; }
        say("我去窗边看看天… 🌤");
        // true = asked by the user, so the fetch skips Weather's rate limit.
        Weather.refreshAsync(this, true, d -> {
            if (d != null && d.ok) {
                say(wxLine(d));
                String a = Weather.alertIfChanged(this, d);
                // The change alert comes 6 s later so it does not replace the weather line at once;
                // nudge drops it when hushed.
                if (a != null && new Prefs(this).wxAlertOn()) h.postDelayed(() -> nudge(a), 6000);
            } else {
                // Fetch failed: fall back to the old cache, marked as such.
                say(old != null && old.ok ? wxLine(old) + "（上回看的）" : "天气没取回来：可能没网，或者还没给定位权限");
            }
        });
    }

    /** 一句天气（有 shortLine 就用它，否则 表情 + 描述 + 取整的温度），换行再一句建议。 */
    private static String wxLine(Weather.Data d) {
        String head = d.shortLine != null && !d.shortLine.isEmpty() ? d.shortLine
                : Weather.emojiOf(d.code) + " " + Weather.descOf(d.code) + " " + Weather.round0(d.temp) + "°C";
        return head + "\n" + Weather.adviceOf(d.code, d.temp);
    }

    /** 通知摘要冒成「App｜摘要」气泡，开了播报再念出来；hot = 重要通知，噜噜吃一惊、跳一下。 */
    private void notice(String app, String line, boolean hot) {
        if (line == null || line.trim().isEmpty()) return;
        String who = app == null || app.isEmpty() ? "通知" : app;
        // ... and out of hiding when it dodged the app in front (notifyWake).
        if (hot && dodging && new Prefs(this).notifyWake()) setDodge(false);
        bubble(who + "｜" + line.trim());
        // Spoken as "App：line"; Voice.speak still keeps quiet when the voice is off or in quiet hours.
        if (new Prefs(this).notifySpeak()) Voice.speak(this, who + "：" + line.trim());
        if (hot && pet != null) { pet.setFace(PetView.WOW, 2000); pet.play("jump"); }
    }

    /** 按 Ambient 此刻该有的氛围给噜噜换装饰（"off" = 不装饰），返回那个种类。 */
    private String ambient() {
        String k = Ambient.kind(this);
        if (pet != null) pet.setDeco("off".equals(k) ? "" : Ambient.emojiOf(k));
        return k;
    }

    /** 找噜噜：从避让里出来，回到屏幕正中，挥手。 */
    private void find() {
        if (pet == null) return;
        if (dodging) setDodge(false);
        moveTo((curScreenW() - lp.width) / 2, (curScreenH() - lp.height) / 2);
        pet.play("wave");
        say("我在这儿呢！👋");
    }

    /** 冲刺：跑到屏幕另一侧再跑回来（2.4 秒），累了说一句；冲刺中拖不动。 */
    private void dash() {
        if (pet == null || dashing) return;
        dashing = true;
        final int from = lp.x, y = lp.y;
        // Heads for the far side: the right edge when the pet's centre is in the left half, else x = 0.
        final int far = from + lp.width / 2 < curScreenW() / 2 ? curScreenW() - lp.width : 0;
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(2400);
        va.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            // k goes 0 -> 1 -> 0: the pet reaches the far side halfway and is back where it started at the end.
            float k = f < 0.5f ? f * 2 : (1 - f) * 2;
            moveTo(from + (int) ((far - from) * k), y);
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                dashing = false;
                if (pet == null) return;
                pet.play("");
                pet.setFace(PetView.TIRED, 3000);
                say(Lines.tired());
            }
        });
        // "run" loops until play("") in onAnimationEnd replaces it.
        pet.play("run", 2400);
        va.start();
    }

    /** RELOAD：设置改了——重新套外观、回到存下的位置、重启传感器，再刷新侧边工具条。 */
    private void reload() {
        if (pet != null) {
            Prefs p = new Prefs(this);
            applyLook();
            // With no saved spot, moveTo re-clamps the current one, since the size may have changed.
            if (p.hasPos()) moveTo(p.lastX(), p.lastY());
            else moveTo(lp.x, lp.y);
            sensors();
        }
        try { PanelWindow.reloadIfShowing(this); } catch (Throwable ignored) {}
    }

    /** AVOID：前台换了应用；在避让名单里就躲起来，不在就出来。 */
    private void dodge(String pkg) {
        if (pet == null || pkg == null || pkg.isEmpty()) return;
        boolean want = Avoid.shouldDodge(this, pkg);
        if (want != dodging) setDodge(want);
    }

    /** 躲起来 / 出来：躲时看不见、窗口点不着（点击落到下面的应用），窗口本身不撤；状态也记进 Avoid。 */
    private void setDodge(boolean hide) {
        dodging = hide;
        Avoid.hiding(this, hide);
        if (pet == null) return;
        pet.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            dropBubble();
        } else {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        try { wm.updateViewLayout(pet, lp); } catch (Throwable ignored) {}
    }

    // ── 悬浮窗：噜噜和它的气泡 ──

    /** 两个悬浮窗共用的窗口类型；API 26 以前只有 TYPE_PHONE。 */
    private static int overlayType() {
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /** Puts the pet on screen; false when the overlay can't be added. */
    private boolean showPet() {
        if (pet != null) return true;
        if (wm == null || !Settings.canDrawOverlays(this)) return false;
        Prefs p = new Prefs(this);
        PetView v = new PetView(this);
        // sizeIndex 0..4 gives 64, 76, 88, 100 or 112 dp; the window is 5/4 of it wide and 7/5 tall
        // (applyLook keeps the same sizes).
        int size = FloatUi.dp(this, 64 + 12 * Math.max(0, Math.min(4, p.sizeIndex())));
        WindowManager.LayoutParams l = new WindowManager.LayoutParams(
                size * 5 / 4, size * 7 / 5, overlayType(),
                // Not focusable, not touch-modal: keys and touches outside the pet go to the app below.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        l.gravity = Gravity.TOP | Gravity.START;
        // No saved spot yet: 8 dp in from the right edge, at 11/20 of the screen height.
        l.x = p.hasPos() ? p.lastX() : curScreenW() - l.width - FloatUi.dp(this, 8);
        l.y = p.hasPos() ? p.lastY() : curScreenH() * 11 / 20;
        try {
            wm.addView(v, l);
        } catch (Throwable t) {
            return false;
        }
        pet = v;
        lp = l;
        applyLook();
        moveTo(l.x, l.y);
        v.setOnTouchListener(new Touch());
        ambient();
        // Both on: it is up, and the user wants it up (background actions and revives may bring it back).
        p.running(true);
        p.wantRunning(true);
        NovaTile.refreshIfPossible(this);
        startDay();
        v.play("wave");
        return true;
    }

    /** 套上透明度（限在 0.2~1）、毛色和大小；大小变了才改窗口。 */
    private void applyLook() {
        Prefs p = new Prefs(this);
        pet.setAlpha(Math.max(0.2f, Math.min(1f, p.petAlpha())));
        String coat = "";
        try { coat = new PetData(this).coat(); } catch (Exception ignored) {}
        pet.setCoat(Ui.coatColor(coat));
        int size = FloatUi.dp(this, 64 + 12 * Math.max(0, Math.min(4, p.sizeIndex())));
        if (lp.width != size * 5 / 4) {
            lp.width = size * 5 / 4;
            lp.height = size * 7 / 5;
            try { wm.updateViewLayout(pet, lp); } catch (Throwable ignored) {}
        }
    }

    /** Moves the pet window, kept on screen, and the windows placed around it follow. */
    private void moveTo(int x, int y) {
        if (pet == null) return;
        // Clamped so the whole window stays on screen; system bars are not taken off.
        lp.x = Math.max(0, Math.min(curScreenW() - lp.width, x));
        lp.y = Math.max(0, Math.min(curScreenH() - lp.height, y));
        try { wm.updateViewLayout(pet, lp); } catch (Throwable ignored) {}
        placeBubble();
        try { MsgBubble.reposition(this); } catch (Throwable ignored) {}
        try { QuickCap.reposition(this); } catch (Throwable ignored) {}
    }

    /** 头顶冒气泡（点一下收起），新话替换旧话；噜噜不在屏幕上或正躲着就不冒。 */
    private void bubble(String text) {
        if (pet == null || dodging || wm == null) return;
        try {
            if (bubble == null) {
                TextView b = new TextView(this);
                b.setTextSize(14);
                b.setTextColor(0xFF2B2B33);
                b.setLineSpacing(FloatUi.dp(this, 2), 1f);
                b.setBackground(FloatUi.bg(this, 14, 0xF7FFFFFF, 0x22000000, 1));
                int px = FloatUi.dp(this, 12), py = FloatUi.dp(this, 8);
                b.setPadding(px, py, px, py);
                b.setMaxWidth(FloatUi.dp(this, 240));
                b.setElevation(FloatUi.dp(this, 6));
                b.setOnClickListener(v -> dropBubble());
                blp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                blp.gravity = Gravity.TOP | Gravity.START;
                // The bubble's size is unknown before its first layout: start 60 dp above,
                // then placeBubble once it is measured.
                blp.x = lp.x;
                blp.y = Math.max(0, lp.y - FloatUi.dp(this, 60));
                wm.addView(b, blp);
                bubble = b;
            }
            bubble.setText(text);
            FloatUi.popIn(bubble);
            bubble.post(this::placeBubble);
            h.removeCallbacks(bubbleOff);
            // Stays 2.6 s plus 110 ms per character, at most 9 s.
            h.postDelayed(bubbleOff, Math.min(9000L, 2600L + 110L * text.length()));
        } catch (Throwable ignored) {}
    }

    /** The bubble goes centred above the pet, or below it when there is no room above. */
    private void placeBubble() {
        if (bubble == null || pet == null) return;
        int bw = Math.max(1, bubble.getWidth()), bh = Math.max(1, bubble.getHeight());
        // Kept 6 dp from the screen's side edges, with a 2 dp gap to the pet.
        int edge = FloatUi.dp(this, 6);
        int x = lp.x + lp.width / 2 - bw / 2;
        blp.x = Math.max(edge, Math.min(curScreenW() - bw - edge, x));
        int y = lp.y - bh - FloatUi.dp(this, 2);
        // "No room above" means its top would go under the top system bar (insTop).
        blp.y = y < insTop() ? lp.y + lp.height + FloatUi.dp(this, 2) : y;
        try { wm.updateViewLayout(bubble, blp); } catch (Throwable ignored) {}
    }

    /** 收起气泡；没有气泡时调也无妨。 */
    private void dropBubble() {
        h.removeCallbacks(bubbleOff);
        TextView b = bubble;
        bubble = null;
        if (b != null) try { wm.removeView(b); } catch (Throwable ignored) {}
    }

    /** 撤掉两个窗口，回到「不在屏幕上」，避让状态也清掉。 */
    private void removeWindows() {
        dropBubble();
        if (pet != null) try { wm.removeView(pet); } catch (Throwable ignored) {}
        pet = null;
        lp = null;
        dodging = false;
    }

    /** HIDE: the pet leaves the screen and the service ends. */
    private void putAway() {
        removeWindows();
        try { MsgBubble.hideAll(); } catch (Throwable ignored) {}
        Prefs p = new Prefs(this);
        p.running(false);
        // wantRunning off: background actions and AliveService's revive leave it away until it is asked for.
        p.wantRunning(false);
        NovaTile.refreshIfPossible(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ── 手势 ──

    /** Drag moves the pet; tap, double tap and long press run the gesture tokens. */
    private final class Touch extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private final GestureDetector gd = new GestureDetector(PetService.this, this);
        private final int slop = ViewConfiguration.get(PetService.this).getScaledTouchSlop();   // 超过这段距离才算拖（像素）
        private float downX, downY;   // 按下时手指的屏幕坐标
        private int startX, startY;   // 按下时窗口的位置
        private boolean dragging;   // 这一下已经算拖了：松手要存位置，也不再算长按

        @Override public boolean onTouch(View v, MotionEvent e) {
            // Every event also goes to the detector, which spots taps, double taps and long presses.
            gd.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    startX = lp.x; startY = lp.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // A drag starts only past the touch slop, never while dashing or with the position locked.
                    if (!dragging && !dashing && !new Prefs(PetService.this).lockPos()
                            && dx * dx + dy * dy > slop * slop) dragging = true;
                    if (dragging) moveTo(startX + (int) dx, startY + (int) dy);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a real drag is saved as the pet's spot (Prefs x / y).
                    if (dragging) new Prefs(PetService.this).lastPos(lp.x, lp.y);
                    dragging = false;
                    break;
                default: break;
            }
            return true;
        }

        // true, or the detector would not see the rest of the gesture.
        @Override public boolean onDown(MotionEvent e) { return true; }

        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            String t = new Prefs(PetService.this).gestTap();
            // An empty token means the default: a poke.
            if (t.trim().isEmpty()) poke(); else gesture(t);
            return true;
        }

        @Override public boolean onDoubleTap(MotionEvent e) {
            String t = new Prefs(PetService.this).dblToken();
            if (!t.trim().isEmpty()) gesture(t);
            // No token: toggle the side strip. A strip shown under 1.2 s ago (isYoung) is not closed by this tap.
            else if (PanelWindow.showing() && !PanelWindow.isYoung()) PanelWindow.hide(PetService.this);
            else Actions.runToken(PetService.this, "__panel");
            return true;
        }

        @Override public void onLongPress(MotionEvent e) {
            // A long press after a drag started is ignored.
            if (dragging) return;
            String t = new Prefs(PetService.this).gestHold();
            // "长按噜噜就能记": with no token of its own, a long press opens the note bar.
            gesture(t.trim().isEmpty() ? "__note" : t);
        }
    }

    /** A plain tap: the pet answers with a poke line and a hop. */
    private void poke() {
        new Bond(this).touch();
        new Prefs(this).touch();
        if (pet != null) { pet.setFace(PetView.HAPPY, 1500); pet.play("jump"); }
        say(Lines.play(this));
    }

    /** 跑一个手势令牌：随手记一类（QuickCap 认得的）弹输入条，其余交给 Actions。 */
    private void gesture(String token) {
        try {
            String t = token.trim();
            if (QuickCap.supports(t)) QuickCap.show(this, t);
            else Actions.runToken(this, t);
        } catch (Throwable ignored) {}
    }

    // ── 它的一天：系统事件、传感器、每分钟的 tick ──

    /** 噜噜上了桌面才开始：订系统广播、开传感器、判一次省电、起消息轮询，一分钟后第一次 tick。 */
    private void startDay() {
        sys = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                try { onSystem(i.getAction()); } catch (Throwable ignored) {}
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        try {
            // From API 33 a runtime receiver must say whether other apps may reach it;
            // system broadcasts still arrive when it is not exported.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(sys, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(sys, f);
        } catch (Throwable t) { sys = null; }
        sensors();
        eco();
        try { NovaMsg.boot(this); } catch (Throwable ignored) {}
        h.removeCallbacks(tick);
        h.postDelayed(tick, 60_000L);
    }

    /** 与 startDay 相反：退订广播、停传感器和消息轮询、停 tick。 */
    private void stopDay() {
        if (sys != null) try { unregisterReceiver(sys); } catch (Throwable ignored) {}
        sys = null;
        if (shake != null) shake.stop();
        if (steps != null) steps.stop();
        shake = null;
        steps = null;
        h.removeCallbacks(tick);
        try { NovaMsg.stop(); } catch (Throwable ignored) {}
    }

    /** 系统广播：灭屏 / 亮屏给 Sleep 记、也定下「坐了多久」的起点；解锁打招呼；插拔电和电量提醒。 */
    private void onSystem(String a) {
        if (a == null) return;
        switch (a) {
            case Intent.ACTION_SCREEN_OFF: Sleep.noteOff(this); break;
            case Intent.ACTION_SCREEN_ON: Sleep.noteOn(this); screenOnAt = System.currentTimeMillis(); break;
            case Intent.ACTION_USER_PRESENT: {
                Bus.notify(this, "unlock");
                Auto.checkTimed(this);
                Prefs p = new Prefs(this);
                // One greeting per time-of-day slot per day: the stored key is the yyyyMMdd day plus m, n or e.
                String k = Lines.greetingKey();
                if (k != null && !hushed() && !(p.todayKey() + k).equals(p.lastGreet())) {
                    p.lastGreet(p.todayKey() + k);
                    nudge(Lines.greetingText(k));
                }
                break;
            }
            case Intent.ACTION_POWER_CONNECTED: {
                Battery.onPlug(this);
                Bus.notify(this, "charge");
                String done = Quest.bump(this, "plug", 1);
                if (pet != null) pet.play("shock");
                nudge(Lines.charged() + (done != null ? "\n" + done : ""));
                eco();
                break;
            }
            case Intent.ACTION_POWER_DISCONNECTED:
                Battery.onUnplug(this);
                Bus.notify(this, "uncharge");
                eco();
                break;
            case Intent.ACTION_BATTERY_CHANGED: {
                // Charging, it may tell of a full battery, else of a low one; Battery says each at most once a day.
                String s = Battery.checkSay(this);
                if (s != null) {
                    Bus.notify(this, Battery.charging(this) ? "charge_full" : "battery_low");
                    nudge(s);
                }
                break;
            }
            default: break;
        }
    }

    /** Restarts Shake and Steps as Prefs has them now. */
    private void sensors() {
        if (shake != null) shake.stop();
        if (steps != null) steps.stop();
        shake = null;
        steps = null;
        Prefs p = new Prefs(this);
        if (p.shakeOn()) {
            // A shake runs the gesture token set for it (Prefs g_shake).
            shake = new Shake(this, () -> gesture(new Prefs(this).shakeToken()));
            shake.start();
        }
        if (p.stepsOn()) {
            // Start from today's saved count, so only steps after this point are logged as new.
            stepsSeen = Steps.savedToday(this);
            steps = new Steps(this, this::onSteps);
            steps.start();
        }
    }

    /** 计步回调（today = 今天的总步数）：增量记进 PetLog 和走路小任务；跨过 3000 / 6000 / 10000 各夸一回。 */
    private void onSteps(int today) {
        // Nothing seen yet (-1) or a smaller count (a new day) gives no delta this time.
        int d = stepsSeen < 0 || today < stepsSeen ? 0 : today - stepsSeen;
        stepsSeen = today;
        if (d > 0) {
            try { new PetLog(this).bump("steps", d); } catch (Exception ignored) {}
            nudge(Quest.bump(this, "walk", d));
        }
        Prefs p = new Prefs(this);
        int n = p.stepsPraised();
        // stepsPraised counts the goals already praised today (Steps resets it on a new day); at most one per call.
        if (n < STEP_GOALS.length && today >= STEP_GOALS[n]) {
            p.stepsPraised(n + 1);
            Bus.good(this, Bus.E_STEPS, 2);
            nudge("今天走了 " + Steps.human(today) + " 啦，腿辛苦了 🐾");
        }
    }

    /** Eco: the pet stops its idle motion while the battery is low. */
    private void eco() {
        boolean on = Eco.should(this);
        Prefs p = new Prefs(this);
        if (on != p.ecoState()) p.ecoState(on);
        if (pet != null) pet.setCalm(on);
    }

    /** True when it said the end of a focus. */
    private boolean checkFocus() {
        long end = new Prefs(this).focusEnd(), now = System.currentTimeMillis();
        if (end > now) {
            if (end != focusEndAt) {
                // Started elsewhere (Talk): note it so its end is logged too.
                focusEndAt = end;
                focusMin = Math.max(1, Focus.remainingMin(this));
                Bus.notify(this, "focus_start");
            }
            return false;
        }
        // Over, and it is the focus being followed; a cancelled focus clears focus_end, so it is not logged.
        boolean ended = focusEndAt > 0 && end == focusEndAt;
        if (ended) {
            FocusLog.add(this, focusMin);
            Bus.notify(this, "focus_end");
            // Auto.fire drops a second event within 800 ms, so focus_done goes a moment later.
            h.postDelayed(() -> Bus.good(this, Bus.E_FOCUS, 5), 1000);
            if (pet != null) { pet.setFace(PetView.HAPPY, 3000); pet.play("jump"); }
            say("⏰ " + focusMin + " 分钟专注完成！起来走走吧");
        }
        focusEndAt = 0;
        return ended;
    }

    /** Once a minute: each hook keeps its own rules, this only calls them. */
    private void tick() {
        // Reposted first, so a hook that throws cannot break the chain; stopDay() removes it.
        h.postDelayed(tick, 60_000L);
        final Prefs p = new Prefs(this);
        safe(this::eco);
        // Quiet hours with 顺便收起 on put the pet away, once per day key: a pet called back out then stays.
        if (safeBool(() -> Quiet.wantHide(this) && !Quiet.hiddenToday(this))) {
            Quiet.markHidden(this);
            putAway();
            return;
        }
        // Besides the AVOID events from AliveService, the app in front is read from the usage log each minute.
        safe(() -> { if (Avoid.on(this)) dodge(Avoid.foregroundFromUsage(this)); });
        // A focus that just ended has spoken, and that is this minute's line.
        boolean spoke = safeBool(this::checkFocus);
        safe(() -> Auto.checkTimed(this));
        safe(() -> AutoBackup.maybeRun(this));
        // A quiet focus holds the rituals back (they stay due for the rest of their hour); quiet hours do not,
        // since the night one falls in them by default (23:00).
        spoke = spoke || !Focus.quiet(this) && safeBool(() -> {
            if (Ritual.morningDue(this)) { ritual(true); return true; }
            if (!Ritual.nightDue(this)) return false;
            ritual(false);
            if (p.nightQuiet()) Ritual.quietPhone(this);
            return true;
        });
        // One unasked line a minute: a second one would replace the bubble and cut the voice. Each hook marks
        // itself told only when it answers, so those not asked this minute stay due for the next tick.
        // The order is the priority: schedule and todos first, idle thoughts (Mind) last.
        if (!spoke && !hushed()) firstLine(
                () -> {
                    Sched.Ev e = Sched.dueNow(this);
                    if (e == null) return null;
                    Bus.notify(this, Bus.E_SCHED);
                    return "📅 " + e.timeText() + " " + e.title;
                },
                () -> { Todo.T t = Todo.dueNow(this); return t == null ? null : "⏰ 到点了：" + t.text; },
                () -> Chime.checkSay(this),
                () -> Meds.dueSay(this),
                () -> told(Park.dueSay(this), () -> Park.markTold(this)),
                () -> told(Parcel.dueSay(this), () -> Parcel.markTold(this)),
                () -> Shop.dueSay(this),
                () -> Subs.dueSay(this),
                () -> told(Review.dueSay(this), () -> Review.markTold(this)),
                () -> Data.dueSay(this),
                () -> {
                    // A private meter is never read out.
                    Meter.S m = Meter.toldToday(this) ? null : Meter.dueSay(this);
                    if (m == null || m.priv) return null;
                    Meter.markTold(this);
                    return Meter.sayText(this, m);
                },
                () -> { Bargain.Rise r = Bargain.dueSay(this); return told(Bargain.alertText(r), () -> Bargain.markTold(this)); },
                () -> Limit.checkSay(this),
                () -> Sit.checkSay(this, screenOnAt),
                () -> Water.checkSay(this),
                () -> ScreenCare.nagSay(this),
                () -> { Mind.Thought t = Mind.take(this); return t == null ? null : t.line(); });
        safe(() -> tickWeather(p));
        safe(() -> {
            // Places and Footprint: hand each new location fix (any app's, as the system caches it) to both.
            if (!p.geoFollow()) return;
            Loc.Fix f = Loc.cached(this);
            if (f == null || !f.valid() || f.time <= lastFixAt) return;
            lastFixAt = f.time;
            Places.onFix(this, f.lat, f.lon);
            // The footprint is kept under the place's name, which geoName asks the place server for.
            new Thread(() -> {
                String line = new Footprint(this).arrive(Loc.geoName(this, f.lat, f.lon), f.lat, f.lon);
                if (line != null) h.post(() -> nudge(line));
            }).start();
        });
        safe(this::ambient);
    }

    /** The morning weather report once a day, and a change check every 2 hours (wxAlertAt). */
    private void tickWeather(Prefs p) {
        if (!p.weatherOn() || Eco.should(this)) return;
        long now = System.currentTimeMillis();
        // Minutes since local midnight; wxReportMin defaults to 7:30.
        int m = Quiet.nowMin();
        // The report is due for 2 hours from its minute, once a day (wx_rep_day); missed by then, it is skipped.
        final boolean report = p.wxReportOn() && !p.wxReportToday() && m >= p.wxReportMin() && m - p.wxReportMin() < 120;
        boolean check = p.wxAlertOn() && now - p.wxAlertAt() >= 2 * 3600_000L;
        if (!report && !check) return;
        // Both are stamped before the fetch, so a failed fetch or a hushed nudge is not retried this turn.
        if (report) p.markWxReport();
        p.wxAlertAt(now);
        // Not a user tap: Weather's rate limit may answer from the cache.
        Weather.refreshAsync(this, d -> {
            if (d == null || !d.ok) return;
            String a = Weather.alertIfChanged(this, d);
            // The report carries the change alert; otherwise only the alert, if it is still switched on.
            if (report) nudge("今天的天气：" + wxLine(d) + (a != null ? "\n" + a : ""));
            else if (a != null && new Prefs(this).wxAlertOn()) nudge(a);
        });
    }

    // ── 小工具 ──

    /** 会抛异常的判断，交给 safeBool。 */
    private interface Cond { boolean get(); }

    /** 一个提醒钩子：有话返回那句；没话返回 null 或空串。 */
    private interface Line { String get(); }

    /** Says the first line a hook gives; the hooks after it are not asked. */
    private void firstLine(Line... lines) {
        for (Line l : lines) {
            String s = null;
            // A hook that throws counts as having nothing to say.
            try { s = l.get(); } catch (Throwable ignored) {}
            if (s != null && !s.isEmpty()) { say(s); return; }
        }
    }

    /** For the hooks whose caller marks the line told once it is said. */
    private static String told(String line, Runnable mark) {
        if (line != null) mark.run();
        return line;
    }

    /** 跑一下，出错就算了：一个钩子坏了不拖累其余的。 */
    private static void safe(Runnable r) {
        try { r.run(); } catch (Throwable ignored) {}
    }

    /** 同上，出错当 false。 */
    private static boolean safeBool(Cond c) {
        try { return c.get(); } catch (Throwable t) { return false; }
    }

    // ── 前台通知 ──

    /** Owed on every start: most senders use startForegroundService. */
    private void foreground() {
        Notification n;
        try {
            n = notification();
        } catch (Throwable t) {
            // The full notification failed: a bare one still lets startForeground go through.
            n = new Notification.Builder(this, CH).setSmallIcon(R.drawable.nova_pet_notif).build();
        }
        try {
            // From API 34 startForeground takes a service type; if that throws, the plain call is tried.
            if (Build.VERSION.SDK_INT >= 34) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NID, n);
        } catch (Throwable t) {
            try { startForeground(NID, n); } catch (Throwable ignored) {}
        }
    }

    /** 前台通知：「某某 在桌面上陪你」，点一下打开主页；常驻、不显示时间。 */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created once; low importance, no sound, no badge.
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "噜噜常驻", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        String name = "";
        try { name = new PetData(this).name(); } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) name = "噜噜";
        // A PendingIntent must state its mutability from API 31.
        int fl = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), fl);
        return new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.nova_pet_notif)
                .setContentTitle(name + " 在桌面上陪你")
                .setContentText("点一下打开噜噜的主页")
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void toast(String s) {
        try { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
    }

    private static String pick(String[] a) { return a[(int) (Math.random() * a.length)]; }

    // ── 静态取值（服务不在也能调） ──

    /** 服务在跑（噜噜不一定看得见）。 */
    public static boolean isAlive() { return me != null; }

    /** 噜噜看得见：服务在跑、窗口在、没在避让。 */
    public static boolean petOnScreen() {
        PetService s = me;
        return s != null && s.pet != null && !s.dodging;
    }

    /** 屏幕宽、高（像素，按当前方向）；服务不在就用系统的显示尺寸。 */
    public static int curScreenW() { return screen()[0]; }

    public static int curScreenH() { return screen()[1]; }

    /** Display size in the current rotation: the service's window metrics, else the system display. */
    private static int[] screen() {
        PetService s = me;
        if (s != null && s.wm != null && Build.VERSION.SDK_INT >= 30) {
            try {
                Rect b = s.wm.getCurrentWindowMetrics().getBounds();
                if (b.width() > 0 && b.height() > 0) return new int[]{b.width(), b.height()};
            } catch (Throwable ignored) {}
        }
        // Neither path gives less than 1, so callers may divide by it.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new int[]{Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels)};
    }

    /** 系统栏和刘海占掉的边距（像素）：左、上、右、下。 */
    public static int insLeft() { return inset(0); }

    public static int insTop() { return inset(1); }

    public static int insRight() { return inset(2); }

    public static int insBottom() { return inset(3); }

    /** System bars and cutout; 0 with no service or below API 30. */
    private static int inset(int side) {
        PetService s = me;
        if (s == null || s.wm == null || Build.VERSION.SDK_INT < 30) return 0;
        try {
            // Ignoring visibility: a hidden status or navigation bar still counts.
            android.graphics.Insets in = s.wm.getCurrentWindowMetrics().getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return side == 0 ? in.left : side == 1 ? in.top : side == 2 ? in.right : in.bottom;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 噜噜窗口左上角的 x、y 与宽、高（像素）；服务或窗口不在 = 0。 */
    public static int curX() { PetService s = me; return s != null && s.lp != null ? s.lp.x : 0; }

    public static int curY() { PetService s = me; return s != null && s.lp != null ? s.lp.y : 0; }

    public static int curW() { PetService s = me; return s != null && s.lp != null ? s.lp.width : 0; }

    public static int curH() { PetService s = me; return s != null && s.lp != null ? s.lp.height : 0; }
}

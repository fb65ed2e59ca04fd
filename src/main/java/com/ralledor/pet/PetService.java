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

/** 常驻前台服务：把噜噜放在桌面悬浮窗里，接住各处发来的动作、手势和系统事件。 */
public class PetService extends Service {

    private static final String PKG = "com.ralledor.pet.";
    private static final String CH = "nova_pet_run";
    private static final int NID = 7001;
    /** Actions that only follow the pet: they never call it out when it was put away. */
    private static final String BACKGROUND = "|AVOID|NOTICE|SENSE|RELOAD|VOICE|";
    private static final String[] PAT_LINES = {"嘿嘿，好舒服～", "再摸一下嘛", "头毛都被你摸顺了", "呼噜呼噜…"};
    private static final String[] FEED_LINES = {"吧唧吧唧，好吃！", "谢谢投喂 🍙", "吃饱了才有力气陪你", "嗝～还有吗"};
    private static final String[] LUCK = {"大吉：想做的事今天就去做", "中吉：稳稳的，慢慢来就好",
            "小吉：会有一件小小的好事", "吉：平平安安也是福气", "末吉：先把手边的一件事做完"};
    /** Step counts praised once each per day (Prefs.stepsPraised counts them). */
    private static final int[] STEP_GOALS = {3000, 6000, 10000};

    private static volatile PetService me;

    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable bubbleOff = this::dropBubble;
    private final Runnable tick = this::tick;
    private final Runnable focusCheck = this::checkFocus;
    private WindowManager wm;
    private PetView pet;
    private WindowManager.LayoutParams lp;
    private TextView bubble;
    private WindowManager.LayoutParams blp;
    private boolean dodging, dashing;
    private BroadcastReceiver sys;
    private Shake shake;
    private Steps steps;
    private int stepsSeen = -1;
    private long focusEndAt, lastFixAt;
    /** When the screen last came on: the start of the current sitting, for Sit. */
    private long screenOnAt = System.currentTimeMillis();
    private int focusMin;

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        foreground();
        String act = intent == null || intent.getAction() == null ? "" : intent.getAction();
        if (act.startsWith(PKG)) act = act.substring(PKG.length());
        if ("HIDE".equals(act)) {
            putAway();
            return START_NOT_STICKY;
        }
        Prefs p = new Prefs(this);
        boolean summon = act.isEmpty() || BACKGROUND.contains("|" + act + "|") ? p.wantRunning() : true;
        // NotifyActivity's 「噜噜不在就叫它」 (notifyWake): an important notice calls out a pet that was put away.
        if ("NOTICE".equals(act) && p.notifyWake() && intent.getBooleanExtra("hot", false)) summon = true;
        if (summon && pet == null && !showPet()) {
            p.wantRunning(false);
            toast("噜噜需要「显示在其他应用上层」的权限才能上桌面");
        }
        try { handle(act, intent == null ? new Intent() : intent); } catch (Throwable ignored) {}
        if (pet == null) {
            // Nothing on screen: the service has no reason to stay.
            p.running(false);
            NovaTile.refreshIfPossible(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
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
        if (lp != null) moveTo(lp.x, lp.y);
    }

    // ---------------- actions ----------------

    private void handle(String act, Intent i) {
        Prefs p = new Prefs(this);
        switch (act) {
            case "SAY": say(i.getStringExtra("text")); break;
            case "SHOW": if (pet != null) pet.play("wave"); break;
            case "DASH": dash(); break;
            case "WEATHER": weather(); break;
            case "PLAY": play(); break;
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
                boolean on = i.getBooleanExtra("on", !p.ttsOn());
                p.ttsOn(on);
                say(on ? "好，我开口说话啦 🔊" : "好，我不出声了 🤐");
                break;
            }
            case "FOCUS": {
                int min = i.getIntExtra("min", 25);
                Focus.start(this, min);
                focusMin = Math.max(1, min);
                focusEndAt = p.focusEnd();
                Bus.notify(this, "focus_start");
                h.removeCallbacks(focusCheck);
                h.postDelayed(focusCheck, Focus.remaining(this) + 1000L);
                if (pet != null) pet.setFace(PetView.SLEEPY, 4000);
                say("好，陪你专注 " + focusMin + " 分钟，我不吵你 🤫 到了来叫你");
                break;
            }
            case "SCREEN": {
                if (!UsageRank.usageAccessGranted(this)) { say("看不到使用记录：先给我「使用情况访问」权限吧"); break; }
                int m = ScreenCare.minutesToday(this);
                say("今天玩了 " + ScreenCare.human(m) + " 手机" + (m >= 180 ? "，眼睛歇一歇吧 👀" : ""));
                break;
            }
            case "GAME": game(i.getStringExtra("game")); break;
            case "SENSE": sensors(); eco(); break;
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

    private void cuddle(String quest, int bond, String move, String line) {
        Bond.Up up = new Bond(this).add(bond);
        try { new PetLog(this).bump("plays", 1); } catch (Exception ignored) {}
        new Prefs(this).touch();
        String done = Quest.bump(this, quest, 1);
        if (pet != null) { pet.setFace(PetView.HAPPY, 2500); pet.play(move); }
        say(line + (done != null ? "\n" + done : "") + upLine(up));
    }

    private String upLine(Bond.Up up) {
        if (up == null) return "";
        Bus.notify(this, Bus.E_LEVEL);
        return "\n⭐ 升到 Lv " + up.level + "「" + up.title + "」啦"
                + (up.unlock != null ? "，学会了「" + up.unlock + "」" : "");
    }

    private void play() {
        Bond b = new Bond(this);
        int known = Math.max(1, Math.min(PetView.MOVES.length, b.unlocked()));
        String move = PetView.MOVES[(int) (Math.random() * known)];
        String line = Lines.play(this);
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

    private static int indexOf(String move) {
        for (int i = 0; i < PetView.MOVES.length; i++) if (PetView.MOVES[i].equals(move)) return i;
        return -1;
    }

    private void level() {
        Bond b = new Bond(this);
        if (pet != null) pet.play(PetView.MOVES[Math.max(0, Math.min(PetView.MOVES.length, b.unlocked()) - 1)]);
        say("Lv " + b.level() + "「" + b.title() + "」\n经验 " + b.exp() + " / " + b.need() + "（" + b.percent() + "%）\n"
                + "学会了 " + b.unlocked() + " 招，最近一招：「" + b.lastUnlockName() + "」");
    }

    private void log() {
        Bond b = new Bond(this);
        StringBuilder sb = new StringBuilder("📒 今天的小日子\n亲近了 ").append(b.todayCount()).append(" 次");
        try {
            PetLog log = new PetLog(this);
            List<PetLog.Day> hist = log.history();
            Calendar c = Calendar.getInstance();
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

    private void quest() {
        StringBuilder sb = new StringBuilder("今天的小任务（").append(Quest.summary(this)).append("）");
        for (Quest.Q q : Quest.list(this)) {
            sb.append('\n').append(q.emoji).append(' ').append(q.title).append("  ").append(q.progText())
                    .append(q.done ? " ✓" : "");
        }
        say(sb.toString());
    }

    private void game(String g) {
        try { new PetLog(this).bump("plays", 1); } catch (Exception ignored) {}
        if (pet != null) pet.play("jump");
        if ("dice".equals(g)) {
            int n = 1 + (int) (Math.random() * 6);
            say("🎲 掷出了 " + n + " 点" + (n == 6 ? "，手气不错！" : n == 1 ? "，呃…再来一次？" : ""));
        } else if ("luck".equals(g)) {
            Prefs p = new Prefs(this);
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

    private void weather() {
        final Weather.Data old = Weather.hasCache(this) ? Weather.fromCache(this) : null;
        boolean fresh = old != null && old.ok
                && System.currentTimeMillis() - new Prefs(this).weatherAt() < 30 * 60_000L;
        if (fresh) { say(wxLine(old)); return; }
        say("我去窗边看看天… 🌤");
        Weather.refreshAsync(this, true, d -> {
            if (d != null && d.ok) {
                say(wxLine(d));
                String a = Weather.alertIfChanged(this, d);
                if (a != null && new Prefs(this).wxAlertOn()) h.postDelayed(() -> nudge(a), 6000);
            } else {
                say(old != null && old.ok ? wxLine(old) + "（上回看的）" : "天气没取回来：可能没网，或者还没给定位权限");
            }
        });
    }

    private static String wxLine(Weather.Data d) {
        String head = d.shortLine != null && !d.shortLine.isEmpty() ? d.shortLine
                : Weather.emojiOf(d.code) + " " + Weather.descOf(d.code) + " " + Weather.round0(d.temp) + "°C";
        return head + "\n" + Weather.adviceOf(d.code, d.temp);
    }

    private void notice(String app, String line, boolean hot) {
        if (line == null || line.trim().isEmpty()) return;
        String who = app == null || app.isEmpty() ? "通知" : app;
        // ... and out of hiding when it dodged the app in front (notifyWake).
        if (hot && dodging && new Prefs(this).notifyWake()) setDodge(false);
        bubble(who + "｜" + line.trim());
        if (new Prefs(this).notifySpeak()) Voice.speak(this, who + "：" + line.trim());
        if (hot && pet != null) { pet.setFace(PetView.WOW, 2000); pet.play("jump"); }
    }

    private String ambient() {
        String k = Ambient.kind(this);
        if (pet != null) pet.setDeco("off".equals(k) ? "" : Ambient.emojiOf(k));
        return k;
    }

    private void find() {
        if (pet == null) return;
        if (dodging) setDodge(false);
        moveTo((curScreenW() - lp.width) / 2, (curScreenH() - lp.height) / 2);
        pet.play("wave");
        say("我在这儿呢！👋");
    }

    private void dash() {
        if (pet == null || dashing) return;
        dashing = true;
        final int from = lp.x, y = lp.y;
        final int far = from + lp.width / 2 < curScreenW() / 2 ? curScreenW() - lp.width : 0;
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(2400);
        va.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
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
        pet.play("run", 2400);
        va.start();
    }

    private void reload() {
        if (pet != null) {
            Prefs p = new Prefs(this);
            applyLook();
            if (p.hasPos()) moveTo(p.lastX(), p.lastY());
            else moveTo(lp.x, lp.y);
            sensors();
        }
        try { PanelWindow.reloadIfShowing(this); } catch (Throwable ignored) {}
    }

    private void dodge(String pkg) {
        if (pet == null || pkg == null || pkg.isEmpty()) return;
        boolean want = Avoid.shouldDodge(this, pkg);
        if (want != dodging) setDodge(want);
    }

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

    // ---------------- the window ----------------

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
        int size = FloatUi.dp(this, 64 + 12 * Math.max(0, Math.min(4, p.sizeIndex())));
        WindowManager.LayoutParams l = new WindowManager.LayoutParams(
                size * 5 / 4, size * 7 / 5, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        l.gravity = Gravity.TOP | Gravity.START;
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
        p.running(true);
        p.wantRunning(true);
        NovaTile.refreshIfPossible(this);
        startDay();
        v.play("wave");
        return true;
    }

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
        lp.x = Math.max(0, Math.min(curScreenW() - lp.width, x));
        lp.y = Math.max(0, Math.min(curScreenH() - lp.height, y));
        try { wm.updateViewLayout(pet, lp); } catch (Throwable ignored) {}
        placeBubble();
        try { MsgBubble.reposition(this); } catch (Throwable ignored) {}
        try { QuickCap.reposition(this); } catch (Throwable ignored) {}
    }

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
                blp.x = lp.x;
                blp.y = Math.max(0, lp.y - FloatUi.dp(this, 60));
                wm.addView(b, blp);
                bubble = b;
            }
            bubble.setText(text);
            FloatUi.popIn(bubble);
            bubble.post(this::placeBubble);
            h.removeCallbacks(bubbleOff);
            h.postDelayed(bubbleOff, Math.min(9000L, 2600L + 110L * text.length()));
        } catch (Throwable ignored) {}
    }

    /** The bubble goes centred above the pet, or below it when there is no room above. */
    private void placeBubble() {
        if (bubble == null || pet == null) return;
        int bw = Math.max(1, bubble.getWidth()), bh = Math.max(1, bubble.getHeight());
        int edge = FloatUi.dp(this, 6);
        int x = lp.x + lp.width / 2 - bw / 2;
        blp.x = Math.max(edge, Math.min(curScreenW() - bw - edge, x));
        int y = lp.y - bh - FloatUi.dp(this, 2);
        blp.y = y < insTop() ? lp.y + lp.height + FloatUi.dp(this, 2) : y;
        try { wm.updateViewLayout(bubble, blp); } catch (Throwable ignored) {}
    }

    private void dropBubble() {
        h.removeCallbacks(bubbleOff);
        TextView b = bubble;
        bubble = null;
        if (b != null) try { wm.removeView(b); } catch (Throwable ignored) {}
    }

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
        p.wantRunning(false);
        NovaTile.refreshIfPossible(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Drag moves the pet; tap, double tap and long press run the gesture tokens. */
    private final class Touch extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private final GestureDetector gd = new GestureDetector(PetService.this, this);
        private final int slop = ViewConfiguration.get(PetService.this).getScaledTouchSlop();
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        @Override public boolean onTouch(View v, MotionEvent e) {
            gd.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    startX = lp.x; startY = lp.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    if (!dragging && !dashing && !new Prefs(PetService.this).lockPos()
                            && dx * dx + dy * dy > slop * slop) dragging = true;
                    if (dragging) moveTo(startX + (int) dx, startY + (int) dy);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) new Prefs(PetService.this).lastPos(lp.x, lp.y);
                    dragging = false;
                    break;
                default: break;
            }
            return true;
        }

        @Override public boolean onDown(MotionEvent e) { return true; }

        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            String t = new Prefs(PetService.this).gestTap();
            if (t.trim().isEmpty()) poke(); else gesture(t);
            return true;
        }

        @Override public boolean onDoubleTap(MotionEvent e) {
            String t = new Prefs(PetService.this).dblToken();
            if (!t.trim().isEmpty()) gesture(t);
            else if (PanelWindow.showing() && !PanelWindow.isYoung()) PanelWindow.hide(PetService.this);
            else Actions.runToken(PetService.this, "__panel");
            return true;
        }

        @Override public void onLongPress(MotionEvent e) {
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

    private void gesture(String token) {
        try {
            String t = token.trim();
            if (QuickCap.supports(t)) QuickCap.show(this, t);
            else Actions.runToken(this, t);
        } catch (Throwable ignored) {}
    }

    // ---------------- the pet's day: system events, sensors, the tick ----------------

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
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(sys, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(sys, f);
        } catch (Throwable t) { sys = null; }
        sensors();
        eco();
        try { NovaMsg.boot(this); } catch (Throwable ignored) {}
        h.removeCallbacks(tick);
        h.postDelayed(tick, 60_000L);
    }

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

    private void onSystem(String a) {
        if (a == null) return;
        switch (a) {
            case Intent.ACTION_SCREEN_OFF: Sleep.noteOff(this); break;
            case Intent.ACTION_SCREEN_ON: Sleep.noteOn(this); screenOnAt = System.currentTimeMillis(); break;
            case Intent.ACTION_USER_PRESENT: {
                Bus.notify(this, "unlock");
                Auto.checkTimed(this);
                Prefs p = new Prefs(this);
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
            shake = new Shake(this, () -> gesture(new Prefs(this).shakeToken()));
            shake.start();
        }
        if (p.stepsOn()) {
            stepsSeen = Steps.savedToday(this);
            steps = new Steps(this, this::onSteps);
            steps.start();
        }
    }

    private void onSteps(int today) {
        int d = stepsSeen < 0 || today < stepsSeen ? 0 : today - stepsSeen;
        stepsSeen = today;
        if (d > 0) {
            try { new PetLog(this).bump("steps", d); } catch (Exception ignored) {}
            nudge(Quest.bump(this, "walk", d));
        }
        Prefs p = new Prefs(this);
        int n = p.stepsPraised();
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
        h.postDelayed(tick, 60_000L);
        final Prefs p = new Prefs(this);
        safe(this::eco);
        if (safeBool(() -> Quiet.wantHide(this) && !Quiet.hiddenToday(this))) {
            Quiet.markHidden(this);
            putAway();
            return;
        }
        safe(() -> { if (Avoid.on(this)) dodge(Avoid.foregroundFromUsage(this)); });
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
        int m = Quiet.nowMin();
        final boolean report = p.wxReportOn() && !p.wxReportToday() && m >= p.wxReportMin() && m - p.wxReportMin() < 120;
        boolean check = p.wxAlertOn() && now - p.wxAlertAt() >= 2 * 3600_000L;
        if (!report && !check) return;
        if (report) p.markWxReport();
        p.wxAlertAt(now);
        Weather.refreshAsync(this, d -> {
            if (d == null || !d.ok) return;
            String a = Weather.alertIfChanged(this, d);
            if (report) nudge("今天的天气：" + wxLine(d) + (a != null ? "\n" + a : ""));
            else if (a != null && new Prefs(this).wxAlertOn()) nudge(a);
        });
    }

    private interface Cond { boolean get(); }

    private interface Line { String get(); }

    /** Says the first line a hook gives; the hooks after it are not asked. */
    private void firstLine(Line... lines) {
        for (Line l : lines) {
            String s = null;
            try { s = l.get(); } catch (Throwable ignored) {}
            if (s != null && !s.isEmpty()) { say(s); return; }
        }
    }

    /** For the hooks whose caller marks the line told once it is said. */
    private static String told(String line, Runnable mark) {
        if (line != null) mark.run();
        return line;
    }

    private static void safe(Runnable r) {
        try { r.run(); } catch (Throwable ignored) {}
    }

    private static boolean safeBool(Cond c) {
        try { return c.get(); } catch (Throwable t) { return false; }
    }

    // ---------------- foreground notification ----------------

    /** Owed on every start: every sender uses startForegroundService. */
    private void foreground() {
        Notification n;
        try {
            n = notification();
        } catch (Throwable t) {
            n = new Notification.Builder(this, CH).setSmallIcon(R.drawable.nova_pet_notif).build();
        }
        try {
            if (Build.VERSION.SDK_INT >= 34) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NID, n);
        } catch (Throwable t) {
            try { startForeground(NID, n); } catch (Throwable ignored) {}
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "噜噜常驻", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        String name = "";
        try { name = new PetData(this).name(); } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) name = "噜噜";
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

    // ---------------- static getters (safe with no service) ----------------

    public static boolean isAlive() { return me != null; }

    public static boolean petOnScreen() {
        PetService s = me;
        return s != null && s.pet != null && !s.dodging;
    }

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
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new int[]{Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels)};
    }

    public static int insLeft() { return inset(0); }

    public static int insTop() { return inset(1); }

    public static int insRight() { return inset(2); }

    public static int insBottom() { return inset(3); }

    /** System bars and cutout; 0 with no service or below API 30. */
    private static int inset(int side) {
        PetService s = me;
        if (s == null || s.wm == null || Build.VERSION.SDK_INT < 30) return 0;
        try {
            android.graphics.Insets in = s.wm.getCurrentWindowMetrics().getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return side == 0 ? in.left : side == 1 ? in.top : side == 2 ? in.right : in.bottom;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int curX() { PetService s = me; return s != null && s.lp != null ? s.lp.x : 0; }

    public static int curY() { PetService s = me; return s != null && s.lp != null ? s.lp.y : 0; }

    public static int curW() { PetService s = me; return s != null && s.lp != null ? s.lp.width : 0; }

    public static int curH() { PetService s = me; return s != null && s.lp != null ? s.lp.height : 0; }
}

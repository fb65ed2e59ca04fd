package com.ralledor.pet;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息轮询引擎：主线程 Handler + postDelayed 自续。
 * 亮屏且精灵在屏时走 25 秒长轮询，否则按间隔短轮询；失败按 BACKOFF 退避。
 */
public final class NovaMsg {

    private NovaMsg() {}

    /** 关系体系：0 好友 1 情侣 2 好兄弟 3 闺蜜 4 家人 5 同学同事 */
    public static final int REL_FRIEND = 0;
    public static final int REL_LOVER  = 1;
    public static final int REL_BRO    = 2;
    public static final int REL_SIS    = 3;
    public static final int REL_FAMILY = 4;
    public static final int REL_MATE   = 5;

    private static final String[] REL_NAME = {"好友","情侣","好兄弟","闺蜜","家人","同学同事"};
    private static final String[] REL_EMOJI = {"💬","💞","🤜","👯","🏠","🎒"};

    public static String relName(int r) { return (r >= 0 && r < REL_NAME.length) ? REL_NAME[r] : REL_NAME[0]; }
    public static String relEmoji(int r) { return (r >= 0 && r < REL_EMOJI.length) ? REL_EMOJI[r] : REL_EMOJI[0]; }
    public static int relCount() { return REL_NAME.length; }
    public static String[] relNames() { return REL_NAME; }
    /** 头像胶囊文案：好友不显示这个胶囊，其他显示「emoji 名字」 */
    public static String relTag(int r) {
        // Values 0 and below get no tag. Values above 5 fall back to the entry at index 0.
        if (r <= 0) return "";
        return relEmoji(r) + " " + relName(r);
    }

    private static final int WAIT_SEC = 25;            // 长轮询等待秒数
    private static final long GAP_FRONT = 15_000L;     // 亮屏且精灵在屏时的短轮询间隔
    private static final long GAP_BACK  = 25_000L;     // 亮屏但精灵不在屏时的间隔
    private static final long GAP_SLEEP = 90_000L;     // 息屏/锁屏时的慢间隔
    private static final long STUCK     = 70_000L;     // 在途超此视作网络卡死放行
    // 退避 5→10→20→40→80 封顶 120，无网不空转
    private static final long[] BACKOFF = {5_000L, 10_000L, 20_000L, 40_000L, 80_000L, 120_000L};

    private static int fails = 0;
    private static long startAt = 0L, lastOkAt = 0L, lastPoll = 0L, coolUntil = 0L;
    private static int longBad = 0;
    private static boolean longOff = false;      // 长轮询失效后本局不再重试，降级为短轮询
    private static boolean running = false;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Runnable loop = null;
    private static Context appCtx = null;
    private static final List<Runnable> ears = new ArrayList<Runnable>();

    /** 内容/角标变了：通知徽标 + 各耳朵刷新 */
    private static void fireChange() {
        if (appCtx != null) syncNotify(appCtx, new Prefs(appCtx));
        List<Runnable> snap;
        // Listeners run on a copy, so they may call offChange during the loop. A throwing listener
        // does not stop the others.
        synchronized (ears) {
            if (ears.isEmpty()) return;
            snap = new ArrayList<Runnable>(ears);
        }
        for (Runnable r : snap) { try { r.run(); } catch (Throwable ignored) {} }
    }

    /** 把未读数/申请数同步到系统通知徽标 */
    public static void syncNotify(final Context c, final Prefs p) {
        if (c == null || p == null) return;
        mainHandler.post(new Runnable() { @Override public void run() {
            try { NovaPush.unread(c, p.npUnread(), p.npApplies(), p.npLastFromNick()); } catch (Throwable ignored) {}
        }});
    }


    public static long lastOkAt() { return lastOkAt; }
    public static int failCount() { return fails; }

    /** 屏幕点亮且未上锁 = "盯着看" */
    private static boolean awake(Context c) {
        if (c == null) return false;
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isInteractive()) return false;
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            return km == null || !km.isKeyguardLocked();
        } catch (Throwable th) { return false; }
    }

    private static long nextGap(Context c) {
        if (!awake(c)) return GAP_SLEEP;
        return (PetService.isAlive() && PetService.petOnScreen()) ? GAP_FRONT : GAP_BACK;
    }

    /** 长轮询：亮屏且精灵在屏时让服务器挂住 25 秒，消息秒到 */
    private static boolean useLong(Context c) {
        if (longOff) return false;
        return awake(c) && PetService.isAlive() && PetService.petOnScreen();
    }

    private static long minGap(Context c) {
        // During a long poll the server holds the request, so only a 1 s gap is kept between
        // requests.
        return useLong(c) ? 1000L : nextGap(c);
    }

    /** 启动轮询循环（只点火一次） */
    public static void boot(Context c) {
        if (c == null) return;
        // The context is refreshed on every call, even when the loop is already running.
        appCtx = c.getApplicationContext();
        if (loop != null) return; // 主线程回调链自续，重复点火会多开
        loop = new Runnable() { @Override public void run() { try { tick(appCtx); } catch (Throwable ignored) {} } };
        mainHandler.postDelayed(loop, 4000L);
    }

    private static void schedule(final long delay) {
        if (loop == null) return;
        // Removing first keeps at most one pending loop. Delays under 1000 ms are raised to 1000
        // ms.
        mainHandler.removeCallbacks(loop);
        mainHandler.postDelayed(loop, delay >= 1000 ? delay : 1000L);
    }

    public static void stop() {
        // With loop null, schedule does nothing, and a later boot can start a new chain.
        if (loop != null) { mainHandler.removeCallbacks(loop); loop = null; }
    }

    /** 登记关系/消息变化的监听 */
    public static void onChange(Runnable r) {
        if (r == null) return;
        synchronized (ears) { if (!ears.contains(r)) ears.add(r); }
    }
    public static void offChange(Runnable r) {
        if (r == null) return;
        synchronized (ears) { ears.remove(r); }
    }

    public static void tick(final Context c) {
        if (c == null) return;
        // Only one request may be in flight. After STUCK (70 s, longer than the 25 s long-poll
        // wait) the request is presumed hung and a new one may start.
        if (running) {
            if (System.currentTimeMillis() - startAt < STUCK) return;
            running = false; // 卡死放行
        }
        final Prefs p = new Prefs(c);
        if (!p.npLoggedIn()) { schedule(30_000L); return; } // 未登录慢等（省电）
        long now = System.currentTimeMillis();
        long minGap = minGap(c);
        if (now < coolUntil) { schedule(coolUntil - now); return; }
        // lastPoll is set before the request starts, so the gap is measured from start to start.
        if (now - lastPoll < minGap) { schedule(minGap); return; }
        lastPoll = now;
        poll(c, p, useLong(c) ? WAIT_SEC : 0);
    }

    /** 主动刷新：force 时清掉退避，立即拉一次短轮询 */
    public static void checkNow(Context c, boolean force) {
        if (c == null) return;
        Prefs p = new Prefs(c);
        if (!p.npLoggedIn()) return;
        if (running) {
            if (System.currentTimeMillis() - startAt < STUCK) return;
            running = false;
        }
        // Setting lastPoll stops tick from firing a second request right after this one.
        if (force) { coolUntil = 0; fails = 0; lastPoll = System.currentTimeMillis(); }
        poll(c, p, 0);
    }

    private static void poll(final Context c, final Prefs p, final int wait) {
        running = true;
        startAt = System.currentTimeMillis();
        final long t0 = startAt;
        NovaNet.poll(p.npToken(), p.npLastId(), wait, new NovaNet.Cb() {
            @Override public void on(boolean ok, String msg, JSONObject d) {
                boolean got = false;
                try { got = handle(c, p, ok, msg, d); } catch (Throwable ignored) {}
                finish(c, ok, wait, t0, got);
            }
        });
    }

    /**
     * A request counts as a long poll only when wait > 0. Finishing in under 3000 ms with no new
     * message twice in a row sets longOff, and a slower empty return resets the streak. Nothing
     * here clears longOff once it is set.
     */
    private static void finish(Context c, boolean ok, int wait, long t0, boolean gotMsg) {
        running = false;
        long dt = System.currentTimeMillis() - t0;
        if (wait > 0 && !gotMsg) {
            if (dt < 3000) { // 长轮询连续 2 次 3 秒内无消息就返回：视为不支持，本局关掉
                if (++longBad >= 2) longOff = true;
            } else longBad = 0;
        }
        if (ok) {
            fails = 0; coolUntil = 0; lastOkAt = System.currentTimeMillis();
            schedule(minGap(c));
        } else if (wait > 0 && dt >= wait * 1000L) {
            schedule(2000L); // 长轮询自然到点 = 正常
        } else {
            // fails is read and then incremented, so the 1st failure waits 5 s, the 2nd 10 s, and
            // the 6th and later stay at 120 s. coolUntil makes tick honour the wait even if
            // something else schedules the loop sooner.
            int idx = Math.min(fails++, BACKOFF.length - 1);
            long b = BACKOFF[idx];
            coolUntil = System.currentTimeMillis() + b;
            schedule(b);
        }
    }

    /** 返回 true = 本轮真收到了新消息（长轮询判活靠这个） */
    private static boolean handle(Context c, Prefs p, boolean ok, String msg, JSONObject d) {
        if (d == null) return false;
        if (!ok) {
            // An expired login wipes the stored session and refreshes the badge, which then shows
            // the cleared counts.
            if (d.optBoolean("authExpired", false) || (msg != null && msg.contains("请先登录"))) {
                p.npClear(); syncNotify(c, p);
            }
            return false;
        }
        coolUntil = 0;
        int ap = d.optInt("applies", 0);
        int oldAp = p.npApplies();
        p.npApplies(ap);
        JSONArray arr = d.optJSONArray("messages");
        int last = p.npLastId(); int n = 0; JSONObject lastObj = null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            // The watermark is the largest id seen, so entries that arrive out of order cannot
            // move it backwards.
            int id = o.optInt("id", 0); if (id > last) last = id;
            n++; lastObj = o;
        }
        p.npLastId(last);
        // 首次 ok：只记水位不炸（装上不炸历史）
        if (!p.npPrimed()) { p.npPrimed(true); fireChange(); return false; }
        // 角标刷新（无论勿扰/打开聊天都刷——只是不弹）
        if (n > 0 && lastObj != null) {
            p.npLastFrom(lastObj.optInt("from", 0));
            p.npLastFromNick(lastObj.optString("nick", ""));
            recountUnread(p);
            fireChange();
        }
        if (n > 0 && lastObj != null) {
            // The watermark has already advanced, so messages swallowed during quiet time are not
            // delivered again.
            if (Quiet.now(c)) return true; // 勿扰吞掉，水位已进
            // 按发信人统计条数；简化通知每人每轮只发 1 条
            LinkedHashMap<Integer, JSONObject> byWho = new LinkedHashMap<Integer, JSONObject>();
            LinkedHashMap<Integer, Integer> cnt = new LinkedHashMap<Integer, Integer>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    int f = o.optInt("from", 0);
                    // put overwrites, so each sender keeps their latest message, in first-seen
                    // order. For senders 7, 9, 7 the result is byWho {7: third, 9: second} and cnt
                    // {7: 2, 9: 1}.
                    if (f > 0) { byWho.put(f, o); Integer cc = cnt.get(f); cnt.put(f, cc == null ? 1 : cc + 1); }
                }
            }
            if (!NovaPush.bubbleOk(c)) {
                // 简化模式：每人每轮只递 1 条通知
                for (Map.Entry<Integer, JSONObject> en : byWho.entrySet()) {
                    int uid = en.getKey(); if (ChatActivity.openUid() == uid) continue;
                    JSONObject o = en.getValue();
                    NovaPush.show(c, uid, o.optString("nick", ""), o.optString("content", ""),
                            cnt.get(uid) == null ? 1 : cnt.get(uid), o.optInt("rel", 0));
                }
                if (ap > oldAp) applyAlert(c, ap);
                return true;
            }
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                final int uid = o.optInt("from", 0);
                if (uid <= 0 || ChatActivity.openUid() == uid) continue; // 当前正聊着就别吵
                final String nick = o.optString("nick", "");
                String preview = o.optString("content", "");
                int rel = o.optInt("rel", 0);
                // Every bubble or notification for a sender carries that sender's total for this
                // round, not a running index.
                int count = cnt.get(uid) == null ? 1 : cnt.get(uid);
                if (!popReply(c, uid, nick, rel, preview)) NovaPush.show(c, uid, nick, preview, count, rel);
            }
            if (ap > oldAp) applyAlert(c, ap);
            return true;
        } else if (ap > oldAp) {
            fireChange(); // 有新的好友申请，刷新
            if (!Quiet.now(c)) applyAlert(c, ap);
        }
        return false;
    }

    /** 新消息优先弹气泡，点击打开回复卡片，打不开则进聊天页；没有气泡权限返回 false */
    private static boolean popReply(final Context c, final int uid, final String nick, final int rel, final String preview) {
        if (!NovaPush.bubbleOk(c)) return false;
        try {
            return MsgBubble.push(c, uid, nick, rel, preview, new Runnable() {
                @Override public void run() { if (!NovaMsg.openReply(c, uid, nick, rel, preview)) openChat(c, uid, nick, rel); }
            });
        } catch (Throwable th) { return false; }
    }

    /** 打开快速回复卡片，显示成功返回 true */
    public static boolean openReply(final Context c, final int uid, final String nick, final int rel, final String preview) {
        if (c == null || uid <= 0) return false;
        try {
            if (!NovaPush.bubbleOk(c)) return false; // 没权限：不假装有（调用方走兜底）
            ReplyCard.show(c, uid, nick, rel, preview);
            // Success is judged by whether the card is actually showing, not by show returning.
            return ReplyCard.showing();
        } catch (Throwable th) { return false; }
    }

    /** 用好友列表回算总未读（防角标漂移） */
    private static void recountUnread(final Prefs p) {
        // The callback is asynchronous, so the badge shows the new total only when the friend list
        // returns.
        NovaNet.friendList(p.npToken(), new NovaNet.Cb() {
            @Override public void on(boolean ok, String msg, JSONObject d) {
                if (!ok) return;
                JSONArray arr = d.optJSONArray("friends");
                int u = 0;
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject f = arr.optJSONObject(i); if (f != null) u += f.optInt("unread", 0);
                }
                p.npUnread(u); fireChange();
            }
        });
    }

    /** 好友申请提醒：优先气泡卡片，不可用再交给 NovaPush */
    private static void applyAlert(final Context c, final int count) {
        if (Quiet.now(c)) return;
        boolean bub = false;
        if (NovaPush.bubbleOk(c)) {
            try {
                BubbleCard.show(c, "👉 " + (count > 1 ? (count + " 个人想加你为好友") : "有人想加你为好友"),
                        9000L, false, new Runnable() { @Override public void run() { openSocial(c); } });
                bub = true;
            } catch (Throwable ignored) {}
        }
        // If the bubble card throws or bubbles are unavailable, the request alert falls back to a
        // notification.
        if (!bub) NovaPush.showApply(c, count);
    }

    private static void openSocial(Context c) {
        if (c == null) return;
        try {
            Intent it = new Intent(c, SocialActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(it);
        } catch (Exception ignored) {}
    }

    public static void openChat(Context c, int uid, String nick, int rel) {
        if (c == null || uid <= 0) return;
        try {
            Intent it = new Intent(c, ChatActivity.class);
            it.putExtra("uid", uid);
            it.putExtra("nick", nick != null ? nick : "");
            it.putExtra("rel", rel);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(it);
        } catch (Exception ignored) {}
    }
}

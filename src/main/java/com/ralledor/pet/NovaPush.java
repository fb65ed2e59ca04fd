/*
 * Posts and clears the app's status-bar notifications: one per chat peer for incoming messages and
 * send results, plus single shared entries for the unread summary, friend applications and
 * updates. Peer notifications use id BASE + uid, while the shared ids sit just below BASE, so the
 * two sets never collide for any uid above zero. Each poster gets the NotificationManager, makes
 * sure its channel exists, builds a tap intent into the right screen and notifies. Every public
 * method swallows all errors, so callers are never interrupted. The unread summary keeps the last
 * posted counts in static fields so it can skip reposting unchanged values.
 */
package com.ralledor.pet;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

/**
 * 噜噜好友消息通知。
 *
 * 用法：NovaPush.show(ctx, uid, nick, text, count, rel)
 */
public final class NovaPush {

    private NovaPush() {}

    /**
     * Channel shared by message, send-result, application and unread notifications; callers run
     * channel() first so it exists before builder() binds to it on API 26+.
     */
    private static final String CH = "nova_msg";
    private static final String CH_UP = "nova_update";
    /**
     * Base of per-peer notification ids and request codes: peer uid 42 maps to 70742. The fixed
     * ids ID_UNREAD, ID_UP and ID_APPLY are BASE-3 to BASE-1, out of reach of any uid above zero.
     */
    private static final int BASE = 70700;
    /** 统一入口未读（一条顶栏通知）。 */
    private static final int ID_UNREAD = 70697;
    /**
     * Used both as the update notification id and as its PendingIntent request code.
     */
    private static final int ID_UP = 70698;
    /**
     * Update-current lets a repeat with the same request code refresh the extras in place;
     * immutable states the mutability that API 31+ requires. The inline reply in addReply uses
     * mutable instead.
     */
    private static final int FLAG_PI = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /**
     * Counts last shown by unread(); -1 means nothing has been handled yet, so the first call
     * always posts or cancels.
     */
    private static int lastUnread = -1;
    private static int lastApplies = -1;

    /**
     * Creates the silent message channel on API 26+. Creating a channel whose id already exists
     * keeps it, so every poster can call this before notifying. Below 26 there are no channels and
     * nothing happens.
     */
    private static void channel(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel c = new NotificationChannel(CH, "噜噜好友的消息",
                NotificationManager.IMPORTANCE_DEFAULT);
        c.setSound(null, null);
        nm.createNotificationChannel(c);
    }

    private static Bitmap petIcon(Context ctx) {
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.nova_pet_notif);
    }

    /**
     * On API 26+ the builder is bound to channel ch; older versions have no channels, so ch is not
     * used.
     */
    private static Notification.Builder builder(Context ctx, String ch) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, ch)
                : new Notification.Builder(ctx);
    }

    /** 宠物在屏幕上、屏幕亮着且未锁屏时，才适合用气泡而不是通知。 */
    public static boolean bubbleOk(Context ctx) {
        // True only when every check passes: service alive, pet on screen, screen interactive and
        // keyguard not locked. A missing keyguard service counts as unlocked, and any thrown error
        // gives false.
        if (ctx == null) return false;
        if (!PetService.isAlive() || !PetService.petOnScreen()) return false;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isInteractive()) return false;
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            return km == null || !km.isKeyguardLocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 某个好友发来新消息：每个好友一条通知，带回复按钮。 */
    public static void show(Context ctx, int uid, String nick, String text, int count, int rel) {
        // uid must be positive because it forms the notification id and request code; uid -1 would
        // give 70699 and land on ID_APPLY.
        if (ctx == null || uid <= 0) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            channel(ctx, nm);
            // A null or empty nick falls back to a label built from the uid, and that same label
            // goes into the intent extras and the reply prompt.
            String n = (nick == null || nick.isEmpty()) ? ("噜噜号 " + uid) : nick;
            String tag = NovaMsg.relTag(rel);
            // The relation tag and the name are joined with a dot; when relTag returns empty, the
            // title is the name alone.
            String title = (tag.isEmpty() ? "" : tag + " · ") + n;
            Intent open = new Intent(ctx, ChatActivity.class);
            open.putExtra("uid", uid);
            open.putExtra("nick", n);
            open.putExtra("rel", rel);
            // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP drops anything
            // above an existing chat screen so the tap lands on it.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code BASE + uid gives each peer its own PendingIntent. Intents that differ
            // only in extras count as equal, so with a shared code FLAG_UPDATE_CURRENT would
            // overwrite another peer's uid.
            PendingIntent pi = PendingIntent.getActivity(ctx, BASE + uid, open, FLAG_PI);
            // With count 3 the text is prefixed by the count and a label; with a count of 0 or 1
            // the text is shown alone.
            String body = count > 1 ? (count + " 条新消息：" + text) : text;
            // 预览最多 80 个字
            if (body.length() > 80) body = body.substring(0, 80) + "…";
            Notification.Builder b = builder(ctx, CH);
            b.setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.nova_pet_notif)
                    .setLargeIcon(petIcon(ctx))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            b.setCategory(Notification.CATEGORY_MESSAGE);
            // Public visibility shows the full preview on the lock screen too.
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
            // Actions must be attached before build(), or the posted notification would not carry
            // them.
            addReply(ctx, b, uid, n, rel, body);
            // This reuses the peer's earlier id, so a new message replaces the old notification,
            // and setOnlyAlertOnce stops the replacement from alerting again.
            nm.notify(BASE + uid, b.build());
        } catch (Throwable ignored) {}
    }

    private static void addReply(Context ctx, Notification.Builder n,
                                 int uid, String nick, int rel, String preview) {
        // Notification actions with inline reply need API 24; below that the notification has no
        // buttons.
        if (Build.VERSION.SDK_INT < 24) return;
        try {
            // 1) 行内回复：点「回复」出输入框，回车直接发给对方（不用进 app）
            Intent ri = new Intent(ctx, ReplyReceiver.class);
            ri.putExtra("uid", uid);
            ri.putExtra("nick", nick);
            ri.putExtra("rel", rel);
            // The +500000 offset keeps this broadcast apart from the open intent (BASE + uid) for
            // the same peer. For uid 42 it is 570742.
            // RemoteInput writes the typed text into this intent, so it must be mutable (API 31+).
            PendingIntent rpi = PendingIntent.getBroadcast(ctx, BASE + uid + 500000, ri,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The typed text ends up in the reply intent's result bundle under this key.
            RemoteInput in = new RemoteInput.Builder("nova_reply_text")
                    .setLabel("回一句给 " + nick).build();
            Notification.Action a = new Notification.Action.Builder(
                    android.R.drawable.ic_menu_send, "回复", rpi).addRemoteInput(in).build();
            n.addAction(a);

            // 2) 快捷短语：点一下直接发，不弹键盘
            String[] qs = NovaReply.quicks(ctx).toArray(new String[0]);
            // Each quick action needs its own request code so that each keeps its own say extra.
            // For uid 42 the codes are 670742, 770742 and 870742. Only the first three phrases get
            // buttons.
            int[] codes = new int[]{BASE + uid + 600000, BASE + uid + 700000, BASE + uid + 800000};
            for (int i = 0; i < qs.length && i < codes.length; i++) {
                final String say = qs[i];
                Intent qi = new Intent(ctx, ReplyReceiver.class);
                qi.putExtra("uid", uid);
                qi.putExtra("nick", nick);
                qi.putExtra("rel", rel);
                // The say extra carries the fixed phrase; the inline reply intent above has none
                // and gets its text from RemoteInput.
                qi.putExtra("say", say);
                // The phrase is fixed before posting, so this intent can stay immutable, unlike
                // the inline reply.
                PendingIntent qp = PendingIntent.getBroadcast(ctx, codes[i], qi,
                        FLAG_PI);
                n.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_view, say, qp).build());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 消息发出后弹一条结果通知。
     *
     * @param ok  是否已成功提交（失败时显示原因）
     */
    public static void showSent(Context ctx, int uid, String nick, int rel,
                                String text, boolean ok, String err) {
        // Same guard as show(): a uid that is not positive would fall outside the per-peer id
        // range.
        if (ctx == null || uid <= 0) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            channel(ctx, nm);
            String n = (nick == null || nick.isEmpty()) ? ("噜噜号 " + uid) : nick;
            Intent open = new Intent(ctx, ChatActivity.class);
            open.putExtra("uid", uid);
            open.putExtra("nick", n);
            open.putExtra("rel", rel);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, BASE + uid, open, FLAG_PI);
            Notification.Builder b = builder(ctx, CH)
                    .setContentTitle(ok ? ("已发给 " + n) : ("没发给 " + n))
                    .setContentText(ok ? ("✓ " + text) : ("发不出去：" + err))
                    .setSmallIcon(ok ? android.R.drawable.stat_sys_upload_done
                            : android.R.drawable.stat_notify_error)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            // The result uses the peer's message id, so it replaces that peer's incoming-message
            // notification rather than adding a second one.
            final int id = BASE + uid;
            nm.notify(id, b.build());
            // 成功的那条 2.5 秒后自动收掉；失败那条留着。
            if (ok) {
                // The main looper is used so the delayed cancel runs even when the calling thread
                // has no looper of its own; nm and id are captured for the call 2500 ms later.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        try { nm.cancel(id); } catch (Throwable ignored) {}
                    }
                }, 2500);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Posts or replaces the single update notification on its own silent channel; a tap opens the
     * main screen with open_update set to true.
     */
    public static void showUpdate(Context ctx, String title, String text) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created here rather than through channel() because updates use CH_UP,
            // which has its own name.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel c = new NotificationChannel(CH_UP, "噜噜的版本更新",
                        NotificationManager.IMPORTANCE_DEFAULT);
                c.setSound(null, null);
                nm.createNotificationChannel(c);
            }
            Intent i = new Intent(ctx, MainActivity.class);
            i.putExtra("open_update", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, ID_UP, i, FLAG_PI);
            Notification.Builder b = builder(ctx, CH_UP)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            nm.notify(ID_UP, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Removes the notification posted under ID_UP; nothing happens if none is showing.
     */
    public static void cancelUpdate(Context ctx) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_UP);
        } catch (Throwable ignored) {}
    }

    /** 申请汇总：一条顶栏通知，点开进社交页看谁想加你。 */
    private static final int ID_APPLY = BASE - 1;

    /**
     * A count above 1 puts the number in the title, and 1 or less uses a generic title; repeat
     * calls replace the same ID_APPLY entry.
     */
    public static void showApply(Context ctx, int count) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            channel(ctx, nm);
            Intent i = new Intent(ctx, SocialActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, ID_APPLY, i, FLAG_PI);
            Notification.Builder b = builder(ctx, CH)
                    .setContentTitle(count > 1 ? (count + " 个人想加你为好友") : "有人想加你为好友")
                    .setContentText("点一下看看是谁，愿意就接受")
                    .setSmallIcon(R.drawable.nova_pet_notif)
                    .setLargeIcon(petIcon(ctx))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            if (Build.VERSION.SDK_INT >= 21) {
                b.setCategory(Notification.CATEGORY_MESSAGE);
                b.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            nm.notify(ID_APPLY, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * 统一入口：顶栏一条「噜噜好友消息」通知（未读 + 申请合并）。
     *
     * @param unread 未读消息总条数（0=无）
     * @param applies 待处理好友申请数（0=无）
     */
    public static void unread(Context ctx, int unread, int applies, String lastFromNick) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Both counts empty means nothing to show: the notification is cancelled once, and
            // later empty calls return early until a non-zero count arrives.
            if (unread <= 0 && applies <= 0) {
                if (lastUnread == 0 && lastApplies == 0) return;
                lastUnread = 0;
                lastApplies = 0;
                nm.cancel(ID_UNREAD);
                return;
            }
            // Unchanged counts skip the repost even if lastFromNick differs, so the named sender
            // stays as first shown for those counts.
            if (unread == lastUnread && applies == lastApplies) return;
            lastUnread = unread;
            lastApplies = applies;
            channel(ctx, nm);
            Intent i = new Intent(ctx, SocialActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, ID_UNREAD, i, FLAG_PI);
            String title;
            String text;
            // Unread messages take priority. With 3 unread and 2 applications, the title mentions
            // only the 3 messages; applications show only when unread is zero.
            if (unread > 0) {
                title = (unread + " 条未读消息");
                // A null or empty nick gives the generic prompt instead of naming a sender.
                String who = lastFromNick != null && !lastFromNick.isEmpty() ? lastFromNick : "";
                text = who.isEmpty() ? "点开看看是谁" : ("来自 " + who + " · 点开就能回");
            } else {
                title = (applies + " 个好友申请");
                text = "点开看看是谁，愿意就接受";
            }
            // The sound is also cleared on each notification, because before API 26 there is no
            // channel setting to keep it silent.
            Notification.Builder b = builder(ctx, CH)
                    .setContentTitle("噜噜 · " + title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.nova_pet_notif)
                    .setLargeIcon(petIcon(ctx))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSound(null, null)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            if (Build.VERSION.SDK_INT >= 21) {
                b.setCategory(Notification.CATEGORY_MESSAGE);
                b.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            nm.notify(ID_UNREAD, b.build());
        } catch (Throwable ignored) {}
    }

    public static void cancelUnread(Context ctx) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_UNREAD);
        } catch (Throwable ignored) {}
    }

    /** 好友申请已空：收掉顶栏那条，免得滞留。 */
    public static void cancelApply(Context ctx) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_APPLY);
        } catch (Throwable ignored) {}
    }

    /** 清掉某个好友的通知。 */
    public static void cancel(Context ctx, int peerUid) {
        // Cancelling BASE + peerUid removes whichever of that peer's message or send-result
        // notifications is currently shown, since both use this id.
        if (ctx == null || peerUid <= 0) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(BASE + peerUid);
        } catch (Throwable ignored) {}
    }

    public static void cancelAll(Context ctx) {
        if (ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Only ids from BASE to BASE + 2000000 are cancelled. That covers every peer
            // notification with uid up to 2000000, while ID_UNREAD, ID_UP and ID_APPLY sit below
            // BASE and are kept.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                int id = sbn.getId();
                if (id >= BASE && id <= BASE + 2000000) {
                    nm.cancel(id);
                }
            }
        } catch (Throwable ignored) {}
    }
}

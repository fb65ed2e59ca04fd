/*
 * Shows incoming messages as stacked preview cards in one overlay window beside the pet, using
 * static state shared by every call. push counts a uid's cards across the live and wait lists,
 * then either folds the message into that uid's last card, queues a new card, or attaches it to
 * the stack. Each attached card gets a LIFE timer; the timer, the close button and a card tap all
 * end in drop. drop fades the card out, and afterDrop promotes the oldest waiting card, refreshes
 * the waiting tip, and either repositions the window or tears it down once both lists are empty.
 * ensureWindow creates the window lazily, and position keeps it above or below the pet inside the
 * screen insets.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * MsgBubble — 宠物旁边的「消息预览气泡」。
 *
 * 多 uid 最多同屏堆叠 MAX 张卡片，超出的排队；同一 uid 累计到 PER_UID 张后，
 * 后续消息只累加到该 uid 最后一张卡的 more 计数。
 *
 * 交互：
 *  - 点卡片 → 关掉这张卡并执行 onTap 回调
 *  - 点 ✕ → 关当前这一张
 *  - LIFE 毫秒无操作 → 自动淡出
 */
public final class MsgBubble {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MsgBubble() {}

    /**
     * Counted from attach; merging further messages into a card in push does not restart it.
     */
    private static final long LIFE = 9000L;        // 9 秒自动消失
    /** 同屏最多 3 张；超出排队 */
    private static final int MAX = 3;
    /** 同 uid 集中最大堆积条目（防无限合并） */
    private static final int PER_UID = 5;

    /**
     * Reassigned each time ensureWindow creates a window, and not cleared by hideInternal.
     */
    private static WindowManager windowManager;
    /**
     * A null root means no window exists; hideInternal nulls root, stack and waitTip together.
     */
    private static View root;                       // 整个悬浮窗的根视图
    private static LinearLayout stack;              // 多张卡片垂直堆叠
    private static TextView waitTip;                // 「还有 N 条消息没显示」提示

    /**
     * Dismissal timers are posted here, so timer-driven drops run on the main thread.
     */
    private static final Handler M = new Handler(Looper.getMainLooper());

    /** 一张卡片的关键字段。 */
    private static final class Card {
        int uid;
        String nick;
        int rel;
        String text;             // 主条文本（最后一句）
        /**
         * Set from the uid's card count at creation, so it starts at 1; fill shows it in the
         * header only when it is above 1.
         */
        int seq;                 // 该 uid 的第几张卡（≥1）
        /**
         * Raised once the uid already has PER_UID cards; fill shows a footer line when it is above
         * 0.
         */
        int more;                // 还有几条没逐条贴出来
        Runnable onTap;
        /**
         * Stays null while the card waits in wait; it is built when the card is attached or when
         * ensureWindow re-adds live cards.
         */
        View view;
        /**
         * Pending dismissal for this card; drop sets it back to null.
         */
        Runnable timer;
    }

    /**
     * Kept in display order, and never more than MAX entries after push and afterDrop.
     */
    private static final List<Card> live = new ArrayList<Card>();      // 当前显示
    /**
     * First in, first out: afterDrop promotes index 0.
     */
    private static final List<Card> wait = new ArrayList<Card>();      // 同屏超限排队

    /** 当前是否有任何气泡在屏。 */
    public static boolean showing() { return root != null && !live.isEmpty(); }

    /**
     * 进入一条消息。
     *  - 同 uid 已有 PER_UID 张：累加到该 uid 最后一张卡的 more 计数
     *  - 已达 MAX：排队，等空位再上屏
     *  - 否则：新建一张卡
     */
    public static boolean push(Context c, int uid, String nick, int rel, String text, Runnable onTap) {
        // Returns false for a null context or a non-positive uid; no card is created.
        if (c == null || uid <= 0) return false;
        Pal.apply(c);
        try {
            // A null or empty nick falls back to a fixed label followed by the uid.
            String who = nick == null || nick.isEmpty() ? "\u565c\u565c\u53f7 " + uid : nick;
            String body = text == null ? "" : text;
            // —— 同 uid 累计 ——
            int existing = countOf(uid);
            // The count spans live and wait. With PER_UID = 5, a sixth message from uid 7, while
            // it has 5 cards, only raises that uid's last card's more to 1.
            if (existing >= PER_UID) {
                // 已堆到上限：找该 uid 最后一张卡（wait 优先，其次 live）
                Card tail = lastOf(uid);
                if (tail != null) {
                    tail.more++;
                    // 如果是 wait 卡，主条也换成最新（排到 live 时上屏）
                    if (wait.contains(tail)) { tail.text = body; tail.nick = who; tail.rel = rel; tail.onTap = onTap; }
                    // For a waiting card the view is null, so this fill does nothing until the
                    // card is attached.
                    fill(tail); return true;
                }
            }
            Card target = new Card();
            target.uid = uid; target.nick = who; target.rel = rel; target.text = body;
            // For example, with two cards already present for this uid, the new card gets seq 3.
            target.seq = existing + 1; target.onTap = onTap;
            // The queued card gets no view yet; ensureWindow still runs so the waiting tip can
            // appear.
            if (live.size() >= MAX) { wait.add(target); ensureWindow(c); refreshWaitTip(); return true; }
            // attach runs before ensureWindow. With no window, stack is null, so attach only
            // builds the view and adds it to live, and ensureWindow then puts every live view into
            // the new stack.
            attach(c, target); ensureWindow(c); refreshWaitTip(); return true;
        } catch (Throwable ignore) { return false; }
    }

    /** uid 在 live+wait 里有几张卡了 */
    private static int countOf(int uid) {
        int n = 0;
        for (int i = 0; i < live.size(); i++) if (live.get(i).uid == uid) n++;
        for (int i = 0; i < wait.size(); i++) if (wait.get(i).uid == uid) n++;
        return n;
    }

    /** 找该 uid 最后一张卡（优先 wait，否则 live） */
    private static Card lastOf(int uid) {
        // wait is searched first, newest to oldest, so a queued card wins over a live one.
        for (int i = wait.size() - 1; i >= 0; i--) if (wait.get(i).uid == uid) return wait.get(i);
        for (int i = live.size() - 1; i >= 0; i--) if (live.get(i).uid == uid) return live.get(i);
        return null;
    }

    /** 把一张卡贴进 stack 布局，并启动消失倒计时。 */
    private static void attach(Context c, Card card) {
        // The view is built before the card joins live; build fills it using the Holder it
        // attaches.
        card.view = build(c, card);
        live.add(card);
        if (stack != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // live already contains the card here, so only the first card gets no top margin.
            lp.topMargin = live.size() > 1 ? dp(c, 7) : 0;
            stack.addView(card.view, lp);
            FloatUi.popIn(card.view);
        }
        // The timer starts even when no window exists yet.
        restart(card);
    }

    private static void restart(final Card card) {
        // The old timer is removed first, so at most one dismissal is pending per card.
        if (card.timer != null) M.removeCallbacks(card.timer);
        card.timer = new Runnable() { @Override public void run() { drop(card); } };
        M.postDelayed(card.timer, LIFE);
    }

    private static void drop(final Card card) {
        // The timer is cancelled so that a manual close does not trigger a second drop later.
        if (card.timer != null) { M.removeCallbacks(card.timer); card.timer = null; }
        // The card leaves live before the fade, so the count that afterDrop checks already
        // excludes it.
        live.remove(card);
        if (stack != null && card.view != null) {
            final View v = card.view;
            FloatUi.fadeOut(v, new Runnable() {
                // stack is read when the fade callback runs; a failed removal is ignored, and
                // afterDrop still runs.
                @Override public void run() { try { stack.removeView(v); } catch (Throwable ignore) {} afterDrop(); }
            });
        } else afterDrop();
    }

    /** 一张卡消失后从 wait 上顶一张、刷新"还有 N 条"提示、必要时收回整个气泡。 */
    private static void afterDrop() {
        // Only one waiting card is promoted per dropped card, which keeps live within MAX.
        if (!wait.isEmpty() && live.size() < MAX) {
            Card next = wait.remove(0);
            Context c = root == null ? null : root.getContext();
            // The context comes from the current window; without one, the card goes back to the
            // head of wait.
            if (c != null) attach(c, next); else wait.add(0, next); // context 丢了就放回去等下一轮
        }
        refreshWaitTip();
        trim();
    }

    /** 没卡了就整窗折叠。 */
    private static void trim() {
        // The window is torn down only when nothing is shown or queued.
        if (live.isEmpty() && wait.isEmpty()) {
            hideInternal();
        } else if (root != null) {
            // 重新紧贴宠物（卡数变化会影响高度，需要重算）
            final View r = root;
            // Posted so position measures the window after the card count change has been laid
            // out.
            r.post(new Runnable() { @Override public void run() { position(r.getContext()); } });
        }
    }

    private static void refreshWaitTip() {
        // waitTip is null whenever no window exists.
        if (waitTip == null) return;
        int n = wait.size();
        if (n <= 0) { waitTip.setVisibility(View.GONE); return; }
        waitTip.setVisibility(View.VISIBLE);
        // For example, two queued cards make the tip read 还有 2 条消息没显示….
        waitTip.setText("还有 " + n + " 条消息没显示…");
    }

    /** 构建一张气泡卡片。 */
    private static View build(final Context c, final Card card) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(FloatUi.grad(c, 16, 0xF03A4657, 0xE6252F3C));
        box.setPadding(dp(c, 12), dp(c, 9), dp(c, 8), dp(c, 9));
        box.setElevation(dp(c, 10));

        // —— 顶栏：Emoji · Nickname · ✕ ——
        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Filled with the relation emoji by fill.
        TextView tag = new TextView(c);
        tag.setTextSize(13);
        head.addView(tag);

        TextView nick = new TextView(c);
        nick.setTextSize(13);
        nick.setTypeface(null, Typeface.BOLD);
        nick.setTextColor(0xFFFFFFFF);
        nick.setSingleLine(true);
        nick.setEllipsize(TextUtils.TruncateAt.END);
        // Long nicknames are cut at 168dp with a trailing ellipsis.
        nick.setMaxWidth(dp(c, 168));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.leftMargin = dp(c, 6);
        head.addView(nick, np);

        // 关闭按钮：放大触摸区 + 视觉清晰
        TextView close = new TextView(c);
        close.setText("✕");
        close.setTextSize(12.5f);
        close.setGravity(Gravity.CENTER);
        close.setBackground(FloatUi.bg(c, 15, 0x2AFFFFFF));
        close.setTextColor(0xCCFFFFFF);
        close.setContentDescription("关闭");
        // A fixed 28dp square gives the small glyph a larger touch target.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(c, 28), dp(c, 28));
        cp.leftMargin = dp(c, 6);
        head.addView(close, cp);
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                int a = ev.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
                // Returning false leaves the event unconsumed, so the press dimming does not block
                // the click listener.
                return false;
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            // Closes only this card; onTap is not run.
            @Override public void onClick(View v) { drop(card); }
        });

        // —— 正文：最后一句 ——
        TextView body = new TextView(c);
        body.setTextSize(13);
        body.setTextColor(0xF2FFFFFF);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setLineSpacing(dp(c, 2), 1f);
        body.setPadding(0, dp(c, 5), 0, 0);
        // 平板(>=560dp)加宽，手机紧凑
        boolean wide = PetService.curScreenW() / Math.max(0.5f, c.getResources().getDisplayMetrics().density) >= 560f;
        body.setMaxWidth(dp(c, wide ? 360 : 250));
        box.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // —— 底部矮字：还有 N 条 ——
        TextView more = new TextView(c);
        more.setTextSize(11);
        more.setTextColor(0xB3FFFFFF);
        more.setPadding(0, dp(c, 3), 0, 0);
        more.setVisibility(View.GONE);
        box.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 在 box 上挂字段（tag / Holder），外层只持 box
        Holder h = new Holder();
        h.face = tag; h.name = nick; h.body = body; h.more = more;
        // The Holder stored as the tag is how fill finds the text views again when the card is
        // updated.
        box.setTag(h);

        // 点卡：先关掉这张卡，再执行回调
        box.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Runnable go = card.onTap;
                // The card is dropped before the callback runs, so the callback sees it already
                // removed from live.
                drop(card);
                if (go != null) { try { go.run(); } catch (Throwable ignore) {} }
            }
        });

        // card.view is not assigned until attach, so the new box is passed directly.
        fill(card, box);
        return box;
    }

    /** 把卡片字段写到 View 里（新建 / 累积时各调一次同步文本）。 */
    private static void fill(Card card) { fill(card, card.view); }

    private static void fill(Card card, View v) {
        if (v == null) return;
        Object t = v.getTag();
        if (!(t instanceof Holder)) return;
        Holder h = (Holder) t;
        h.face.setText(NovaMsg.relEmoji(card.rel));
        // For example, seq 3 gives the nickname followed by · 第 3 句.
        h.name.setText(card.seq > 1 ? card.nick + " · 第 " + card.seq + " 句" : card.nick);
        String s = card.text == null ? "" : card.text;
        // Text over 60 characters is cut. A 75-character message shows its first 60 characters
        // plus an ellipsis.
        if (s.length() > 60) s = s.substring(0, 60) + "…";
        h.body.setText(s);
        if (card.more > 0) { h.more.setText("他后面还有 " + card.more + " 句"); h.more.setVisibility(View.VISIBLE); }
        else h.more.setVisibility(View.GONE);
    }

    /** fill 用的视图临时持有器 */
    private static final class Holder { TextView face; TextView name; TextView body; TextView more; }

    private static void ensureWindow(final Context c) {
        try {
            // When the window already exists, it is only repositioned after the next layout pass.
            if (root != null) { root.post(new Runnable() { @Override public void run() { position(c); } }); return; }
            windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            // Without a window service, root stays null and live cards keep their unattached
            // views.
            if (windowManager == null) return;
            LinearLayout box = new LinearLayout(c);
            box.setOrientation(LinearLayout.VERTICAL);
            stack = new LinearLayout(c);
            stack.setOrientation(LinearLayout.VERTICAL);
            box.addView(stack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            waitTip = new TextView(c);
            waitTip.setTextSize(11.5f);
            waitTip.setTextColor(0xE6FFFFFF);
            waitTip.setBackground(FloatUi.bg(c, 14, 0xCC3A4657));
            waitTip.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
            waitTip.setVisibility(View.GONE);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = dp(c, 6);
            box.addView(waitTip, tp);
            // 把已 attach 的卡重新贴回（窗新建时统一处理）
            for (int i = 0; i < live.size(); i++) {
                Card cd = live.get(i);
                if (cd.view == null) cd.view = build(c, cd);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = i > 0 ? dp(c, 7) : 0;
                stack.addView(cd.view, lp);
                FloatUi.popIn(cd.view);
            }
            // API 26 and later use the application overlay type; earlier versions use the system
            // alert type.
            int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            // These starting coordinates apply only until the posted position call moves the
            // window.
            lp.x = 60; lp.y = 120;
            root = box;
            windowManager.addView(root, lp);
            root.post(new Runnable() { @Override public void run() { position(c); } });
        } catch (Throwable ignore) {
            // On failure the window fields are reset, so the next push tries to create the window
            // again; cards stay in their lists.
            if (stack != null) stack.removeAllViews();
            root = null; stack = null; waitTip = null;
        }
    }

    /** 把气泡放在宠物上方居中；上方放不下就放到下方，并限制在安全区内。 */
    private static void position(Context c) {
        try {
            if (root == null || windowManager == null || c == null) return;
            // Each size is at least 1, so an unmeasured view or an unknown screen size never
            // yields zero.
            final int sw = Math.max(1, PetService.curScreenW());
            final int sh = Math.max(1, PetService.curScreenH());
            final int vw = Math.max(1, root.getWidth());
            final int vh = Math.max(1, root.getHeight());
            final int edge = dp(c, 8);
            final int safeL = PetService.insLeft() + edge;
            // safeR is at least safeL, so the clamp range is never inverted.
            final int safeR = Math.max(safeL, sw - PetService.insRight() - vw - edge);
            final int safeT = PetService.insTop() + dp(c, 6);
            final int safeB = Math.max(safeT, sh - PetService.insBottom() - vh - dp(c, 10));
            // Centres the window over the pet. With pet x 400, pet width 120 and window width 200,
            // x is 360.
            int x = PetService.curX() + PetService.curW() / 2 - vw / 2;
            x = Math.max(safeL, Math.min(safeR, x));

            int y = PetService.curY() - vh - dp(c, 8);
            // While BubbleCard is showing, the window moves down by 62dp.
            if (BubbleCard.showing()) y += dp(c, 62);
            // If the window would rise above the top safe line, it moves 8dp below the pet,
            // clamped to the bottom safe line.
            if (y < safeT) {
                y = PetService.curY() + PetService.curH() + dp(c, 8);
                if (y > safeB) y = Math.max(safeT, safeB);
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            lp.x = x; lp.y = y;
            windowManager.updateViewLayout(root, lp);
        } catch (Throwable ignore) {}
    }

    public static void reposition(final android.content.Context c) {
        // Does nothing without a window; the work is posted to the main handler.
        if (root == null) return;
        M.post(new Runnable() { @Override public void run() { position(c); } });
    }

    /** 手动隐藏某 uid 全部卡 */
    public static void hide(int uid) {
        // The loop runs backwards because drop removes the card from live.
        for (int i = live.size() - 1; i >= 0; i--) if (live.get(i).uid == uid) drop(live.get(i));
        // Waiting cards have no views, so they are removed outright.
        for (int i = wait.size() - 1; i >= 0; i--) if (wait.get(i).uid == uid) wait.remove(i);
        refreshWaitTip();
        trim();
    }

    /** 全部收起 */
    public static void hideAll() {
        // Timers are cancelled first, so none fires after the lists are cleared; the cards are not
        // faded one by one.
        for (int i = live.size() - 1; i >= 0; i--) {
            Card c = live.get(i);
            if (c.timer != null) { M.removeCallbacks(c.timer); c.timer = null; }
        }
        live.clear();
        wait.clear();
        hideInternal();
    }

    private static void hideInternal() {
        final View v = root;
        final WindowManager wm = windowManager;
        // The fields are cleared before the fade, so a push made during the fade builds a fresh
        // window.
        root = null;
        stack = null;
        waitTip = null;
        if (v == null || wm == null) return;
        // Listeners are removed and views disabled so the fading window ignores taps.
        try { dead(v); } catch (Throwable ignore) {}
        FloatUi.fadeOut(v, new Runnable() {
            @Override public void run() { try { wm.removeView(v); } catch (Throwable ignore) {} }
        });
    }

    private static void dead(View v) {
        if (v == null) return;
        // Applied recursively to every descendant through the ViewGroup branch below.
        v.setOnClickListener(null); v.setOnTouchListener(null);
        v.setClickable(false); v.setEnabled(false);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dead(g.getChildAt(i));
        }
    }

    /**
     * Delegates to FloatUi.dp for dp-to-pixel conversion.
     */
    private static int dp(Context c, float v) { return FloatUi.dp(c, v); }
}

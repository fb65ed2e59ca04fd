/*
 * Shows a single floating input card for an action token and saves the typed line into the store
 * that the token selects. The shared static state (window manager, root view, auto-hide runnable,
 * keyboard offsets) means only one card exists at a time, so show first hides any earlier card.
 * The window starts non-focusable so touches and keys pass to other apps. Tapping the text field
 * makes it focusable and requests the keyboard, while an outside touch or the keyboard closing
 * makes it non-focusable again. A layout listener raises the card by the keyboard's height, and
 * hide clears the state at once but removes the view only after its slide-out animation.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 速记小输入条：悬浮窗里只有一个文字框和「记下」按钮，按 token 把一行文字存进
 * 便签、待办、收纳、借出、欠款、购物、记账或人情。显示 45 秒后自动收起。
 */
public final class QuickCap {

    private QuickCap() { }

    /** 每项：token、标题、输入框提示。 */
    private static final String[][] SPECS = {
            {"__note",   "记一条便签",       "闪过脑子的事，一行记下…"},
            {"__todoadd","加一条待办",       "要办的事，写完就走…"},
            {"__stash",  "收在哪儿了",       "什么 放哪儿（例：羽绒服 次卧衣柜顶）"},
            {"__borrow", "借出去了",         "什么 借给谁（例：梯子 老王）"},
            {"__due",    "还没回来的钱",     "什么 多少 跟谁（例：押金 500 二房东）"},
            {"__shop",   "买点什么",         "要买的东西…"},
            {"__ledger", "随手记一笔",       "金额 分类（例：12.5 吃饭，只写金额也行）"},
            {"__favor",  "人情往来",         "谁 什么事 收/送 多少（例：老王 满月酒 送 500）"},
    };

    private static WindowManager windowManager;
    /**
     * Non-null exactly while a card is attached. hide sets it to null before the view is actually
     * removed.
     */
    private static View root;
    private static Runnable autoHide;
    /**
     * Bound to the main looper, so the keyboard request, the auto-hide timer and reposition all
     * run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 输入条是否正在显示。 */
    public static boolean showing() { return root != null; }
    public static boolean supports(String action) { return spec(action) != null; }

    private static String[] spec(String action) {
        if (action == null) return null;
        for (String[] s : SPECS) if (s[0].equals(action)) return s;
        return null;
    }

    public static void show(final Context context, final String action) {
        final String[] sp = spec(action);
        // A null context or an unknown token does nothing.
        if (context == null || sp == null) return;
        Pal.apply(context);
        // Removes any card already shown and cancels its timer before this one is built.
        hide(context);
        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return;

            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable card = new GradientDrawable();
            card.setCornerRadius(px(context, 18)); card.setColor(Pal.card());
            card.setStroke(Math.max(1, px(context, 1)), Pal.line());
            box.setBackgroundDrawable(card);
            box.setElevation(px(context, 12));
            int ip = px(context, 13); box.setPadding(ip, ip, ip, ip);
            box.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    // ACTION_OUTSIDE arrives only because of FLAG_WATCH_OUTSIDE_TOUCH below.
                    // Returning false leaves the touch unconsumed.
                    if (e.getAction() == MotionEvent.ACTION_OUTSIDE) focusable(true);
                    return false;
                }
            });

            // 顶行：标题 + 关闭
            LinearLayout head = new LinearLayout(context);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            // -1 is MATCH_PARENT, so the header spans the card's width.
            box.addView(head, weightedLayoutParams(-1));
            TextView title = new TextView(context);
            title.setText(sp[1]);
            title.setTextSize(13f); title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Pal.text());
            title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
            head.addView(title, weightedLayoutParams(1));
            TextView x = new TextView(context);
            x.setText("✕"); x.setTextSize(13f); x.setGravity(Gravity.CENTER);
            x.setBackground(FloatUi.bg(context, 15, 0x14000000));
            x.setTextColor(Pal.weak());
            x.setContentDescription("关闭");
            head.addView(x, lpFixed(px(context, 30), px(context, 30)));
            x.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { hide(context); }
            });

            // 第二行：文字框 + 记下按钮
            LinearLayout bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams bp = weightedLayoutParams(-1);
            bp.topMargin = px(context, 9);
            box.addView(bar, bp);

            final EditText et = new EditText(context);
            et.setHint(sp[2]);
            Ui.styleField(et);
            et.setSingleLine(false); et.setMaxLines(3);
            et.setImeOptions(EditorInfo.IME_ACTION_SEND);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            bar.addView(et, weightedLayoutParams(1));

            TextView jot = Ui.roundBtn(context, "记下", Pal.accent(), false);
            bar.addView(jot);
            // The same save path serves both the button and the keyboard's send action.
            final View.OnClickListener doSave = new View.OnClickListener() {
                @Override public void onClick(View v) { save(context, action, et.getText().toString()); }
            };
            jot.setOnClickListener(doSave);
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                    if (id == EditorInfo.IME_ACTION_SEND) { doSave.onClick(v); return true; }
                    return false;
                }
            });

            // 点文字框：让窗口可聚焦 → 取焦点 → 稍后弹出输入法
            et.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A window with FLAG_NOT_FOCUSABLE cannot receive keyboard input, so the flag
                    // is cleared before focusing. The 120 ms delay gives that window update time
                    // to take effect before the keyboard is requested.
                    focusable(false);
                    et.requestFocus();
                    mainHandler.postDelayed(new Runnable() { @Override public void run() {
                        try {
                            InputMethodManager imm = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Throwable ignore) { }
                    } }, 120);
                }
            });

            // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_TOUCH_MODAL lets touches outside the card reach the windows below.
            // WATCH_OUTSIDE_TOUCH reports those touches to the card as ACTION_OUTSIDE.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.width = cardW(context);
            // With BOTTOM gravity, y is the distance from the bottom edge.
            lp.y = baseY(context);

            // root is set before addView so that watchIme and focusable can find the window's
            // layout params.
            root = box;
            windowManager.addView(box, lp);
            watchIme(lp);
            root.post(new Runnable() { @Override public void run() {
                FloatUi.slideIn(box, false);
            } });
            mainHandler.removeCallbacks(autoHide);
            // 45 秒后自动收起
            mainHandler.postDelayed(autoHide = new Runnable() { @Override public void run() {
                hide(context);
            } }, 45000);
        } catch (Exception e) {
            // On failure the card is treated as not showing, though windowManager keeps its value.
            root = null;
        }
    }

    /** 按 token 把文字存进对应的工具，成功才收起。 */
    private static void save(Context ctx, String action, String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) { toast(ctx, "还没写呢"); return; }
        String done;
        try {
            if ("__note".equals(action)) { Note.add(ctx, s); done = "记下了 🗒"; }
            else if ("__todoadd".equals(action)) { Todo.add(ctx, s); done = "加上了 ✅"; }
            else if ("__stash".equals(action)) {
                // Splits into at most two parts: "羽绒服 次卧衣柜顶" gives item 羽绒服 and place 次卧衣柜顶. A
                // single word stores an empty place.
                String[] a = s.split("\\s+", 2);
                Stash.put(ctx, a[0], a.length > 1 ? a[1] : "", "", "");
                done = a.length > 1 ? "记下了：在 " + a[1] : "记下了 📦";
            } else if ("__borrow".equals(action)) {
                String[] a = s.split("\\s+", 2);
                Borrow.add(ctx, a[0], a.length > 1 ? a[1] : "", 0L, 0L, "");
                done = a.length > 1 ? "记下了：在 " + a[1] + " 那儿" : "记下了 🎁";
            } else if ("__due".equals(action)) {
                // "押金 500 二房东" gives what 押金, amount "500" and who 二房东, with who joined from all
                // later words. Two words set only the amount, and one word sets only what.
                String[] a = s.split("\\s+");
                String what = a[0], amount = "", who = "";
                if (a.length >= 3) { amount = a[1]; who = join(a, 2); }
                else if (a.length == 2) amount = a[1];
                Due.add(ctx, what, amount, who, "", 0L);
                done = "记下了 💰";
            } else if ("__shop".equals(action)) { Shop.add(ctx, s, 0L); done = "加进清单了 🛒"; }
            else if ("__ledger".equals(action)) {
                long cents = parseCents(s);
                // A non-positive amount shows a hint and leaves the card open for correction.
                if (cents <= 0) { toast(ctx, "没认出金额——开头写个数，比如「12.5 吃饭」"); return; }
                Ledger.add(ctx, cents, guessCat(s), tail(s));
                done = "记了一笔 💸";
            } else if ("__favor".equals(action)) {
                // 金额取第一个纯数字词；它之前的词（去掉送/给/随/收/进）是事由，之后的是备注
                String[] a = s.split("\\s+");
                String who = a[0], act = "";
                // "老王 满月酒 送 500" gives who 老王, amtAt 3, amount 500, act 满月酒 (送 dropped), an empty
                // note and dir 1.
                long amount = 0; int amtAt = -1;
                for (int i = 1; i < a.length; i++)
                    if (a[i].matches("\\d+")) { amtAt = i; amount = Long.parseLong(a[i]); break; }
                // act is filled only when at least one word lies between who and the amount. With
                // no amount (amtAt -1), act stays empty.
                if (amtAt > 1) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < amtAt; i++) {
                        String w = a[i];
                        if (w.equals("送") || w.equals("给") || w.equals("随") || w.equals("收") || w.equals("进")) continue;
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(w);
                    }
                    act = sb.toString();
                }
                // A note exists only when an amount was found and words follow it.
                String note = amtAt >= 0 && amtAt + 1 < a.length ? join(a, amtAt + 1) : "";
                // Only the words between who and the amount are checked, not who or the note.
                int dir = 1; // 无表态兜底=送出
                // With no amount, amtAt is -1 and the scan covers every word after who.
                for (int i = 1; i < (amtAt > 0 ? amtAt : a.length); i++)
                    if (a[i].equals("收") || a[i].equals("进")) { dir = 0; break; }
                // The amount is capped at 999999 before the int cast. A digit run too long for a
                // long throws in parseLong and ends in the error toast below.
                Favor.add(ctx, who, act, dir, (int) Math.min(amount, 999999L), note);
                done = "记下了 🤝" + (dir == 1 ? "（送出）" : "（收进）");
            } else return;
        } catch (Exception e) { toast(ctx, "没存上：" + e.getMessage()); return; }
        // The card closes only after a successful save.
        hide(ctx);
        toast(ctx, done);
    }

    /** 文字里第一个金额，单位为分：支持 12.5 和 3块5 这样的写法。 */
    private static long parseCents(String s) {
        if (s == null) return 0;
        String t = s.replace("￥", "").replace("¥", "");
        // Group 1 is the number, group 2 an optional 块 or 元, and group 3 a single trailing digit.
        // The lookahead rejects a second digit, so "3块50" falls back to matching just "3", giving
        // 300.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(块|元)?\\s*(\\d)?(?![0-9])").matcher(t);
        if (!m.find()) return 0;
        try {
            // "3块5" gives 3*100 + 5*10 = 350. After 元, or after a decimal number, the trailing
            // digit is ignored, so "3元5" gives 300.
            if ("块".equals(m.group(2)) && m.group(3) != null && !m.group(1).contains("."))
                return Long.parseLong(m.group(1)) * 100 + Long.parseLong(m.group(3)) * 10;
            double v = Double.parseDouble(m.group(1));
            // Adding 0.5 before truncating rounds to the nearest cent: "12.5 吃饭" gives 1250.
            return (long) (v * 100 + 0.5);
        } catch (Exception e) { return 0; }
    }

    /** 关键词粗判分类（收入 C_IN 的分类名不参与匹配）。 */
    private static int guessCat(String text) {
        // The first category name found in the text wins, with C_IN skipped. After that, fixed
        // keywords map to C_FOOD, C_MOVE and C_MED, and everything else falls to C_DAILY.
        for (int i = 0; i < Ledger.CAT.length; i++)
            if (i != Ledger.C_IN && text.contains(Ledger.CAT[i])) return i;
        if (text.contains("饭") || text.contains("面") || text.contains("外卖")) return Ledger.C_FOOD;
        if (text.contains("车") || text.contains("地铁") || text.contains("公交")) return Ledger.C_MOVE;
        if (text.contains("药") || text.contains("挂号")) return Ledger.C_MED;
        return Ledger.C_DAILY;
    }

    /** 文字开头去掉金额段，剩下当说明（没数字就原文）。 */
    private static String tail(String text) {
        String t = text.replace("￥", "").replace("¥", "");
        // Strips a leading amount, with an optional 块/元 and one digit, plus the spaces after it:
        // "12.5 吃饭" gives "吃饭".
        Matcher m = Pattern.compile("^(?:\\d+(?:\\.\\d+)?)(?:\\s*(?:块|元)\\s*\\d?)?\\s*").matcher(t);
        if (m.find()) return t.substring(m.end()).trim();
        // With no leading number, the original text is returned, currency signs included.
        return text.trim();
    }

    /**
     * Rejoins words with single spaces. A start index past the end gives "".
     */
    private static String join(String[] a, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < a.length; i++) { if (sb.length() > 0) sb.append(' '); sb.append(a[i]); }
        return sb.toString();
    }

    private static void toast(Context c, String msg) {
        // Failures to show the toast are ignored, and nothing is thrown back to the caller.
        try { Toast.makeText(c, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) { }
    }

    /** 切换窗口的 FLAG_NOT_FOCUSABLE；参数为真时窗口不可聚焦。 */
    private static void focusable(boolean blocked) {
        try {
            if (root == null || windowManager == null) return;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            boolean isBlocked = (lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0;
            // Skips the window update when the flag already matches.
            if (isBlocked == blocked) return;
            if (blocked) lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            else lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.updateViewLayout(root, lp);
        } catch (Throwable ignore) { }
    }

    /**
     * Adds a 10 dp gap to the bottom offset that PetService reports. The result is used as lp.y.
     */
    private static int baseY(Context c) { return PetService.insBottom() + px(c, 10); }

    /** 键盘弹出时，按可视区底边的变化把输入条抬高。 */
    private static int imeLift = 0;
    private static int imeBase = 0;
    private static void watchIme(final WindowManager.LayoutParams lp0) {
        try {
            if (root == null) return;
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    try {
                        if (root == null) return;
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        // The first pass only records the baseline.
                        if (imeBase == 0) { imeBase = r.bottom; return; }
                        // A baseline of 2000 with a visible bottom of 1200 gives a lift of 800.
                        int lift = imeBase - r.bottom;
                        // Changes under 48 dp count as no keyboard, so small shifts of the visible
                        // frame do not move the card.
                        if (lift < px(root.getContext(), 48)) lift = 0;
                        if (lift == imeLift) return;
                        imeLift = lift;
                        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                        lp.y = baseY(root.getContext()) + lift;
                        windowManager.updateViewLayout(root, lp);
                        // Once the keyboard is gone, the window stops taking focus again.
                        if (lift == 0) focusable(true);
                    } catch (Throwable ignore) { }
                }
            });
        } catch (Throwable ignore) { }
    }

    public static void hide(Context ctx) {
        // Clears the timer, offsets and root before anything else, so showing() reports false at
        // once and pending callbacks bail out. Local copies keep the view for removal.
        mainHandler.removeCallbacks(autoHide);
        imeLift = 0; imeBase = 0;
        final View v = root; final WindowManager w = windowManager;
        root = null;
        if (v == null || w == null) return;
        // Disables taps while the card animates out.
        try { dead(v); } catch (Throwable ignore) { }
        if (ctx != null) {
            try {
                InputMethodManager imm = (InputMethodManager)
                        ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (Throwable ignore) { }
        }
        // The view is removed from the window only when the slide-out finishes.
        FloatUi.slideOut(v, false, new Runnable() { @Override public void run() {
            try { w.removeView(v); } catch (Throwable ignore) { }
        } });
    }

    /** 递归停用整棵视图树，收起动画期间控件不再响应点击。 */
    private static void dead(View v) {
        if (v == null) return;
        v.setOnClickListener(null); v.setOnTouchListener(null);
        v.setClickable(false); v.setEnabled(false);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dead(g.getChildAt(i));
        }
    }

    /** 屏幕尺寸变化时在主线程重新摆放输入条。 */
    public static void reposition(final Context c) {
        if (root == null || windowManager == null) return;
        mainHandler.post(new Runnable() { @Override public void run() {
            try {
                // Checked again inside the posted runnable, since hide may run before it executes.
                if (root == null || windowManager == null) return;
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                lp.width = cardW(c); lp.y = baseY(c) + imeLift;
                windowManager.updateViewLayout(root, lp);
            } catch (Throwable ignore) { }
        } });
    }

    private static int cardW(Context c) {
        // Screen width is floored at 240 px, and the card is the screen width minus 24 dp, capped
        // at 420 dp. At 1080 px with 3 px per dp: min(1080-72, 1260) = 1008.
        int sw = Math.max(240, PetService.curScreenW());
        return Math.min(sw - px(c, 24), px(c, 420));
    }

    private static LinearLayout.LayoutParams weightedLayoutParams(int w) {
        // Weight 1 makes children share the row's spare width.
        return new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }
    private static LinearLayout.LayoutParams lpFixed(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    private static int px(Context c, float dp) { return FloatUi.dp(c, dp); }
}

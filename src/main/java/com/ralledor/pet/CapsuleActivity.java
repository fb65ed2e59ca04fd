/*
 * Builds a scrolling screen in code with three cards: a form for writing a letter and choosing its
 * open date, a list of unopened letters, and a list of opened ones. The chosen date lives in
 * `openAt`, which a preset sheet or a date picker sets, and `send` passes it to `Capsule.add`.
 * `refresh` rebuilds both lists from storage and runs after create, on resume, and after any send,
 * delete or open. Tapping a due letter opens it through `Capsule.open`. Tapping one that is not
 * yet due offers only deletion.
 */
package com.ralledor.pet;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 写给以后。
 * 三张卡：写一封新的；还没到日子的信；拆开过的，能重看（已读仍保留）。
 */
public class CapsuleActivity extends BaseActivity {

    private EditText et;
    /**
     * Planned open time in epoch milliseconds. `onCreate` sets it to one year ahead, and `send`
     * does not reset it, so letters sent one after another reuse the last chosen date.
     */
    private long openAt = 0L;
    /**
     * Kept so that `Ui.setValue` can replace the date text shown on this row after a new pick.
     */
    private View rowWhen;
    private LinearLayout waitBox, doneBox;
    private TextView emptyWait, emptyDone;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int m = Ui.dp(this, 14);
        box.setPadding(m, m, m, m);
        sv.addView(box);
        setContentView(sv);

        box.addView(Ui.pageHeader(this, "写给以后",
                "写好就封起来，那天之前连你自己也读不到。", v -> finish()));

        // ── 第一张：写一封新的。 ──
        Ui.Card k = Ui.card(this, "写一封", "最多 500 字，写什么都行");
        box.addView(k.root);

        et = new EditText(this);
        et.setHint("想对那天说的自己说什么？\n比如：不知道你有没有把那件事做完。反正今天你很有勇气。");
        Ui.styleField(et);
        et.setGravity(Gravity.TOP);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setSingleLine(false);
        et.setMaxLines(8);
        k.body.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 默认一年。用户可改。
        openAt = oneYear();
        // The row's value text is computed once here and must be updated by hand whenever `openAt`
        // changes.
        rowWhen = Ui.row(this, "📅", Pal.c(0xFF9B7BFF), "什么时候拆",
                "精确到哪一天就够了，时间到了它自己送回来", openText(openAt),
                v -> pickWhen());
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rl.topMargin = Ui.dp(this, 10);
        k.body.addView(rowWhen, rl);

        k.body.addView(Ui.row(this, "📪", Pal.c(0xFF5AC8A8), "封起来寄走",
                "寄出之后你这里也读不到了", "寄", v -> send()));

        // ── 第二张：等着拆的。 ──
        Ui.Card k2 = Ui.card(this, "还没到时候的", "到那天它自己会喊你");
        box.addView(k2.root);
        emptyWait = tip("还没有。给一年后的自己留一句？");
        k2.body.addView(emptyWait);
        waitBox = new LinearLayout(this);
        waitBox.setOrientation(LinearLayout.VERTICAL);
        k2.body.addView(waitBox);

        // ── 第三张：拆开过的。 ──
        Ui.Card k3 = Ui.card(this, "拆开过的", "它们一直留在这儿");
        box.addView(k3.root);
        emptyDone = tip("还没有拆开过的信。");
        k3.body.addView(emptyDone);
        doneBox = new LinearLayout(this);
        doneBox.setOrientation(LinearLayout.VERTICAL);
        k3.body.addView(doneBox);

        // Must run after every box and empty tip exists, because `refresh` dereferences all four
        // fields.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after `onCreate` on first start. Reloading here redraws rows whose
        // letters became due while the screen was away.
        refresh();
    }

    private TextView tip(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(Pal.c(0xFF93A2B5));
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 2));
        return t;
    }

    private void pickWhen() {
        // 四档预设，再给一个"自己挑一天"兜底。
        final String[] labels = {"三个月后", "半年后", "一年后", "三年后", "自己挑一天"};
        final java.util.Calendar now = java.util.Calendar.getInstance();
        String[] subs = new String[labels.length];
        // 把候选时间先算出来放进副标题。
        for (int i = 0; i < labels.length - 1; i++) subs[i] = openText(offset(i));
        subs[labels.length - 1] = "哪天都行，哪怕是下周三";
        Ui.pickSheet(this, "哪天拆", "时间到了那天，我把它念给你听",
                new String[]{"📅", "📅", "📅", "📅", "📅"}, labels, subs, idx -> {
                    // The last entry defers to the date dialog; `openAt` only changes if the
                    // picked day is in the future.
                    if (idx == labels.length - 1) {
                        pickDate();
                    } else {
                        openAt = offset(idx);
                        Ui.setValue(rowWhen, openText(openAt));
                    }
                }).show();
    }

    private long offset(int which) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        switch (which) {
            // Presets keep the current time of day, unlike `pickDate`, which fixes 9:00.
            case 0: c.add(java.util.Calendar.MONTH, 3); break;
            case 1: c.add(java.util.Calendar.MONTH, 6); break;
            case 2: c.add(java.util.Calendar.YEAR, 1); break;
            case 3: c.add(java.util.Calendar.YEAR, 3); break;
            default: c.add(java.util.Calendar.YEAR, 1); // 默认一年
        }
        return c.getTimeInMillis();
    }

    private long oneYear() {
        return offset(2);
    }

    private void pickDate() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int y0 = c.get(java.util.Calendar.YEAR);
        int m0 = c.get(java.util.Calendar.MONTH);
        int d0 = c.get(java.util.Calendar.DAY_OF_MONTH);
        DatePickerDialog dp = new DatePickerDialog(this, (v, y, m, d) -> {
            java.util.Calendar cc = java.util.Calendar.getInstance();
            // The month is zero-based from the dialog, matching `Calendar`. At 8:00, today at 9:00
            // is still accepted; at 10:00 it is rejected.
            cc.set(y, m, d, 9, 0, 0);
            // On rejection, the toast shows and the previous `openAt` is kept.
            if (cc.getTimeInMillis() <= System.currentTimeMillis()) {
                Toast.makeText(this, "得挑个将来的日子", Toast.LENGTH_SHORT).show();
                return;
            }
            openAt = cc.getTimeInMillis();
            Ui.setValue(rowWhen, openText(openAt));
        }, y0, m0, d0);
        try { dp.setTitle("选一个拆信的日子"); } catch (Exception ignored) {}
        dp.show();
    }

    /**
     * Uses the same pattern as `Capsule.C.openText`, so the date previewed here matches how the
     * letter's date appears later in the lists.
     */
    private static String openText(long ms) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        return f.format(new java.util.Date(ms));
    }

    private void send() {
        String s = String.valueOf(et.getText()).trim();
        // `Capsule.add` also trims the text, caps it at 500 characters and turns line breaks into
        // spaces when saving. This check only gives the user feedback, and the returned id is
        // ignored.
        if (s.isEmpty()) { Toast.makeText(this, "还没写呢", Toast.LENGTH_SHORT).show(); return; }
        Capsule.add(this, s, openAt);
        et.setText("");
        Toast.makeText(this, "封好了。那天之前，连你自己也读不到它。", Toast.LENGTH_LONG).show();
        refresh();
    }

    private void refresh() {
        // `Capsule.sorted` puts unread letters first, by open date ascending, then read ones by
        // open date descending. Splitting on `read` preserves each order within its box.
        List<Capsule.C> all = Capsule.sorted(this);
        waitBox.removeAllViews();
        doneBox.removeAllViews();
        int w = 0, d = 0;
        for (Capsule.C x : all) {
            if (!x.read) { w++; waitBox.addView(waitRow(x)); }
            else { d++; doneBox.addView(doneRow(x)); }
        }
        emptyWait.setVisibility(w == 0 ? View.VISIBLE : View.GONE);
        emptyDone.setVisibility(d == 0 ? View.VISIBLE : View.GONE);
    }

    /** 没拆的一行：到日子就显示"有一封能拆了"；没到就显示"还要等 X"。 */
    private View waitRow(Capsule.C x) {
        // Captured once when the row is built. The click handler re-checks `x.due()`, so a row
        // left on screen past its open time still opens even though its icon is stale.
        boolean due = x.due();
        View row = Ui.row(this, due ? "\u2709\ufe0f" : "📬",
                Pal.c(due ? 0xFFFFA940 : 0xFF9B7BFF),
                due ? "有一封能拆了" : (x.openText() + " 拆"),
                x.atText() + " 写的 · " + x.text.length() + " 字",
                x.waitText(),
                v -> {
                    if (x.due()) {
                        showOpen(x);
                    } else {
                        // A sheet with a single choice, so the callback ignores `idx`.
                        Ui.pickSheet(this, "还没到日子", x.waitText(),
                                new String[]{"🗑"}, new String[]{"不等了，删掉它"},
                                new String[]{"删了就再也读不到了"},
                                idx -> {
                                    // Deletes by id, the creation timestamp. Nothing happens if
                                    // the letter is already gone.
                                    Capsule.remove(this, x.id);
                                    Toast.makeText(this, "删了", Toast.LENGTH_SHORT).show();
                                    refresh();
                                }).show();
                    }
                });
        return row;
    }

    private View doneRow(Capsule.C x) {
        // Shows at most 24 characters, so a 30-character letter shows its first 24 plus "…".
        String preview = x.text.length() > 24 ? x.text.substring(0, 24) + "…" : x.text;
        return Ui.row(this, "📄", Pal.c(0xFF5AC8A8),
                x.openText() + " 拆开的", preview, "再看",
                v -> showText(x));
    }

    private void showOpen(Capsule.C x) {
        // Marks the letter read, saves it and fires its side effects. It returns null if no stored
        // letter has this id, in which case only the refresh happens and the letter moves to the
        // opened card.
        String text = Capsule.open(this, x.id);
        refresh();
        if (text == null) return;
        showSheet("\u2709\ufe0f 那天的你这样写",
                x.atText() + " 写下 · " + x.openText() + " 拆开",
                text, "收好");
    }

    private void showText(Capsule.C x) {
        // Reads the row's own snapshot of the text and never calls `Capsule.open`, so rereading
        // fires no further open events.
        showSheet(x.openText() + " 拆开的那封", x.atText() + " 写下", x.text, "好");
    }

    private void showSheet(String title, String sub, String content, String ok) {
        TextView tv = new TextView(this);
        tv.setText(content);
        tv.setTextSize(15.5f);
        tv.setTextColor(Pal.c(0xFF3B4A5A));
        tv.setLineSpacing(Ui.dp(this, 4), 1.15f);
        tv.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(tv);
        Ui.sheet(this, title, sub, wrap, ok, null, null, null).show();
    }
}

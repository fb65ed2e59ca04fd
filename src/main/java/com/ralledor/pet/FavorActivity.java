/*
 * Shows the favor ledger kept by Favor: a button to add an entry, a card of entries still pending,
 * a card of up to eight settled ones, and a footer of notes. Every change (add, settle, undo,
 * delete) goes through Favor and is followed by draw(), which rebuilds the whole page from Favor's
 * lists. A new entry is taken in a chain of sheets, askWho → askThing → askKind → askAmount, where
 * each step's callback opens the next and the last one saves. Tapping a pending entry opens a
 * sheet that can settle it, delete it or show the person's full history.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 人情往来：记一笔、也记到期该说的那一句话。 */
public class FavorActivity extends BaseActivity {

    /**
     * Container that draw() empties and refills; header and scroll view are built once in
     * onCreate.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);

        root.addView(Ui.pageHeader(this, "人情往来",
                "重点是「上一回是多少」，不是这次该给多少", new View.OnClickListener() {
                    @Override public void onClick(View v) { finish(); } }));

        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,40));
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        root.addView(box);
        // Runs once per creation, before the first draw, so the first render already sees the
        // trimmed list.
        Favor.trim(this);
        draw();
    }

    private void draw() {
        // draw() runs again after every change, so old cards must go or they would stack up below
        // the new ones.
        box.removeAllViews();

        /* 记一笔 */
        TextView add = Ui.roundBtn(this, "＋ 记一笔人情", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this,14);
        add.setLayoutParams(lp);
        add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askWho(); } });
        box.addView(add);

        /* 还挂着的 */
        List<Favor.I> open = Favor.list(this);
        if (open.isEmpty()) {
            Ui.Card c = Ui.card(this, "眼下没有挂着的", "下一次收到通知，就从这儿开始记");
            c.body.addView(Ui.row(this, "🧧", Pal.accent(),
                    "从最不好推算的那个人开始",
                    "结婚、满月、搬家、白事 —— 规矩都没写在纸上",
                    "记一笔", new View.OnClickListener() {
                        @Override public void onClick(View v) { askWho(); } }));
            box.addView(c.root);
        } else {
            int stuck = 0;
            // Counts entries whose open() is true for the subtitle; e.g. 5 entries with 2 open
            // gives "5 笔，2 笔挂了…", and with 0 open the suffix is left off.
            for (Favor.I f : open) if (f.open()) stuck++;
            Ui.Card c = Ui.card(this, "还挂着的",
                    Favor.people(this) + " 个人、" + open.size() + " 笔"
                            + (stuck > 0 ? "，" + stuck + " 笔挂了 30 天以上还没回" : ""));
            for (final Favor.I f : open) {
                // open() wins over direction and makes the row red; otherwise received entries use
                // the accent colour and given ones green.
                int col = f.open() ? Pal.c(0xFFFF6B6B)
                        : (f.get() ? Pal.accent() : Pal.c(0xFF5AC8A8));
                String pre = f.get() ? "🧧" : "🎉";
                c.body.addView(Ui.row(this, pre, col,
                        f.whoVal() + "　" + f.dirText() + " " + f.amount,
                        f.thingVal() + "　" + f.agoText() + (f.open() ? "　★还没回" : ""),
                        f.valueText(), new View.OnClickListener() {
                            @Override public void onClick(View v) { openSheet(f); } }));
            }
            box.addView(c.root);
        }

        /* 了结的留 180 天 */
        List<Favor.I> done = Favor.doneList(this);
        if (!done.isEmpty()) {
            Ui.Card c = Ui.card(this, "已经了结的",
                    "留 180 天 —— 几年之后回头看一眼，才知道这一家这些年是怎么走的");
            // Shows only the first eight settled entries; with 12 settled, rows 0–7 appear.
            for (int i = 0; i < Math.min(8, done.size()); i++) {
                final Favor.I f = done.get(i);
                c.body.addView(Ui.row(this, "✅", Pal.c(0xFF93A2B5),
                        f.whoVal() + "　" + f.dirText() + " " + f.amount,
                        f.thingVal() + "　" + f.agoText(), "还没回",
                        new View.OnClickListener() {
                            // Tapping a settled row undoes its settlement by id and redraws.
                            @Override public void onClick(View v) {
                                Favor.undo(FavorActivity.this, f.id);
                                Toast.makeText(FavorActivity.this, "又挂回去了。", Toast.LENGTH_SHORT).show();
                                draw();
                            } }));
            }
            box.addView(c.root);
        }

        /* 页底说明；有到期该提的一笔，就放在说明最前面 */
        String say =
                "★<b>它替你记「上次是多少」，但绝不替你决定「这次该给多少」。</b>要不要加、加多少，是你自己的家务事；它把那个旧数摆出来就停。\n\n"
                        + "★<b>噜噜说话的时候一个数字都不出口。</b>浮窗是在桌面上浮着的，旁边可能有同事、可能有家人 —— 所以它只会说「某笔挂得有点久了」，具体数目一律等着你自己打开这一页看。\n\n"
                        + "★<b>别人给的是债，自己给的是情。</b>所以催回礼的只有收进来那一半；噜噜从不替人去讨礼。\n\n"
                        + "★排在最前面的不是最大的一笔，<b>是挂得最久、最难开口的那一笔</b>：这种事每过去一天，开口的难度就变大一点。";
        Favor.I due = Favor.dueSay(this);
        // markTold is called as soon as a due entry is found, before the text is shown, so the
        // reminder counts as told on this render.
        if (due != null) { Favor.markTold(this); say = Favor.alertText(due) + "\n\n" + say; }
        box.addView(Ui.tipBlock(this, say));
    }

    private void askWho() {
        Ui.inputSheet(this, "是谁",
                "★随你怎么叫都行 —— 只你自己看得懂就够了", "谁", "", new Ui.OnText() {
                    @Override public void ok(String s) {
                        // A blank name ends the chain and nothing is recorded.
                        if (s.trim().isEmpty()) return;
                        askThing(s.trim());
                    } }).show();
    }

    private void askThing(final String who) {
        StringBuilder sub = new StringBuilder("结婚、满月、搬家、白事 —— 写清楚事由，以后才对得上");
        // Past entries under the same name add Favor's hint about them to the prompt.
        if (Favor.history(this, who).size() > 0) sub.append("\n\n").append(Favor.hintText(this, who));
        Ui.inputSheet(this, "是什么事", sub.toString(), "事由", "",
                new Ui.OnText() {
                    @Override public void ok(String s) { askKind(who, s.trim()); } }).show();
    }

    private void askKind(final String who, final String thing) {
        Ui.pickSheet(this, "是收的还是给的", "★只有收进来的那一半，它才会算日子",
                new String[]{"🧧", "🎉"},
                new String[]{"他给过来的", "我给过去的"},
                new String[]{"记下来之后它会替你数着还剩几天没回", "这种是情分，噜噜不会替你去讨"},
                new Ui.OnPick() {
                    // Index 0, the first option "他给过来的", maps to K_GET; any other index maps to
                    // K_GIVE.
                    @Override public void pick(int i) { askAmount(who, thing, i == 0 ? Favor.K_GET : Favor.K_GIVE); } }).show();
    }

    private void askAmount(final String who, final String thing, final int kind) {
        Ui.inputSheet(this, "是多少",
                "★只写整数，多少都行 —— 这一页只有你自己看得见", "元", "",
                new Ui.OnText() {
                    @Override public void ok(String s) {
                        int m = 0;
                        // Non-digits are removed before parsing, so "¥1,200" becomes 1200; an
                        // empty or too long digit string throws and leaves m at 0.
                        try { m = Integer.parseInt(s.trim().replaceAll("[^0-9]", "")); } catch (Exception e) {}
                        // Since only digits remain, m can only be 0 here; the toast warns but the
                        // entry is still saved below with amount 0.
                        if (m <= 0) Toast.makeText(FavorActivity.this, "没看懂数，先记成不知道了。", Toast.LENGTH_SHORT).show();
                        Favor.add(FavorActivity.this, who, thing, kind, m, "");
                        draw();
                    } }).show();
    }

    private void openSheet(final Favor.I f) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // The settle row is offered only while has() is true.
        if (f.has())
            body.addView(Ui.row(this, "✅", Pal.c(0xFF5AC8A8),
                    "回过了 / 了结了", "★了结之后不会删，几年后回头看才知道这一家是怎么走的",
                    "了了", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Favor.settle(FavorActivity.this, f.id);
                            Toast.makeText(FavorActivity.this, "记一笔了结。", Toast.LENGTH_SHORT).show();
                            draw();
                        } }));
        body.addView(Ui.row(this, "💰", Pal.accent(), "数目",
                f.dirText() + " " + f.amount + " 元", "", null));
        body.addView(Ui.row(this, "📅", Pal.c(0xFFFFA940), "什么时候的事",
                f.agoText() + (f.has() ? "，挂了 " + f.days() + " 天" : "，已经了结"), "", null));
        body.addView(Ui.row(this, "📋", Pal.c(0xFF7C9CFF), "什么事",
                f.thingVal(), "", null));

        /* 这个人的全部来往 */
        List<Favor.I> hist = Favor.history(this, f.who);
        // The history link appears only when this person has more than one entry.
        if (hist.size() > 1)
            body.addView(Ui.row(this, "📖", Pal.c(0xFF5AC8A8),
                    "这一个人的全部", "一共 " + hist.size() + " 笔，最上面是最近的一笔",
                    "看", new View.OnClickListener() {
                        @Override public void onClick(View v) { showHistory(f); } }));

        // The sheet's one extra action deletes this entry by id, then redraws.
        Ui.sheet(this, f.whoVal(), Favor.hintText(this, f.who), body, null, null, "删掉这条",
                new Runnable() { @Override public void run() {
                    Favor.remove(FavorActivity.this, f.id); Toast.makeText(FavorActivity.this, "删了。", Toast.LENGTH_SHORT).show(); draw(); } }).show();
    }

    private void showHistory(Favor.I f) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        for (Favor.I h : Favor.history(this, f.who))
            body.addView(Ui.row(this, h.get() ? "🧧" : "🎉",
                    h.get() ? Pal.accent() : Pal.c(0xFF5AC8A8),
                    h.dirText() + " " + h.amount + "　" + h.thingVal(),
                    h.agoText() + (h.has() ? "　还挂着" : "　已了结"), "", null));
        Ui.sheet(this, f.whoVal(), Favor.hintText(this, f.who), body, null, null, null, null).show();
    }
}

/*
 * Shows a scrollable page of saved step-by-step routines, each drawn as a card with its numbered
 * steps, its last note and buttons to run it or add a step. Every change goes through the Loop
 * helpers, keyed by the routine's id, and each handler that changes data then calls draw(), which
 * rebuilds the whole list from Loop.list. Creating a routine takes two sheets in a chain: askName
 * passes the trimmed name on to askFirst, which saves it together with its first step. Running a
 * routine chains runSheet into askTail, so finishing a run always leads to the prompt for a note.
 */
package com.ralledor.pet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class LoopActivity extends BaseActivity {

    /**
     * Container for the cards that draw() empties and refills; onCreate must assign it before the
     * first draw() call.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "每次这一套",
            "不是天天做、但每次都要重新摸索一遍的流程",
            new View.OnClickListener() { @Override public void onClick(View v) { finish(); } }));

        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        root.addView(box);
        draw();
    }

    private void draw() {
        // Clearing first means repeated draw() calls after each edit replace the cards instead of
        // stacking duplicates below the old ones.
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 添一套", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14); add.setLayoutParams(lp);
        add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askName(); } });
        box.addView(add);

        List<Loop.L> rs = Loop.list(this);
        // With no saved routines, a single starter card takes the place of the list, and its
        // button starts the same askName chain as the top button.
        if (rs.isEmpty()) {
            Ui.Card c = Ui.card(this, "还没存下哪一套", "报销要贴几张票、换滤芯先关哪个阀，这种都记在这儿");
            c.body.addView(Ui.row(this, "🔧", Pal.accent(),
                "从最近又要走一趟的那套开始", "★第一次只要一个名字和第一步", "添一套",
                new View.OnClickListener() { @Override public void onClick(View v) { askName(); } }));
            box.addView(c.root);
        } else for (final Loop.L r : rs) {
            Ui.Card c = Ui.card(this, r.nameVal(), r.countText() + "　" + r.runsText() + "　" + r.lastText());
            List<String> steps = r.stepList();
            for (int i = 0; i < steps.size(); i++) {
                // The loop counter is copied into a final local so each anonymous listener keeps
                // its own position; for example, the third row captures idx 2 and opens
                // stepSheet(r, 2).
                final int idx = i;
                c.body.addView(Ui.row(this, "📌", Pal.c(0xFF7C9CFF),
                    (i + 1) + ". " + steps.get(i), "", "改",
                    new View.OnClickListener() { @Override public void onClick(View v) { stepSheet(r, idx); } }));
            }
            // The note row appears only when the stored note is non-null and non-empty, so an
            // empty answer in askTail leaves no row.
            if (r.note != null && !r.note.isEmpty()) c.body.addView(Ui.row(this, "🗣",
                Pal.c(0xFF93A2B5), "上一趟留的那句", r.note, "", null));
            c.body.addView(Ui.row(this, "🔧", Pal.accent(), "照着走",
                "逐条念下来，走到底按一下", "开始", new View.OnClickListener() {
                    @Override public void onClick(View v) { runSheet(r); } }));
            c.body.addView(Ui.row(this, "➕", Pal.c(0xFF5AC8A8), "添一步",
                "★用完之后想到漏了哪步，就在那一刻补", "添", new View.OnClickListener() {
                    @Override public void onClick(View v) { askStep(r); } }));
            box.addView(c.root);
        }

        // When wearSay returns a routine, markWear is called and the text from wearText is put in
        // front of the fixed tip; a null result leaves the tip unchanged.
        Loop.L w = Loop.wearSay(this);
        String tip = "★<b>第一次只要一个名字和第一步。</b>对着空表单把六步写全，写出来的通常是一份错的表单；真正在用的流程都是走过一趟之后慢慢补出来的。\n\n"
            + "★<b>不存半途的进度。</b>走到第三步关掉，下次打开还是第一步——这不是偷懒：这套东西的价值就在于每一步都要被重新看一眼。\n\n"
            + "★也没有百分比。走一半不是 50%，是还没走完。\n\n"
            + "★<b>它唯一多嘴的地方是走完之后那句话</b>：「这趟有没有多一步、或者少一步」。改流程最好的时机永远是刚走完那一分钟——那时候手是热的，知道哪里卡了一下。";
        if (w != null) { Loop.markWear(this); tip = Loop.wearText(w) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private void askName() {
        Ui.inputSheet(this, "这套叫什么", "比如：报销要走的那一趟、换水先关哪个阀", "名字", "",
            new Ui.OnText() { @Override public void ok(String x) {
                // A blank or whitespace-only name closes the sheet without saving, and askFirst
                // receives the name already trimmed.
                if (x.trim().isEmpty()) return; askFirst(x.trim()); } }).show();
    }

    private void askFirst(final String name) {
        Ui.inputSheet(this, "第一步做什么", "★只写第一步就好，剩下的等走完一趟再补——那时候才知道漏了什么",
            "第一步", "", new Ui.OnText() { @Override public void ok(String x) {
                // Unlike the other sheets, this one has no emptiness check, so a blank answer
                // reaches Loop.add as an empty string.
                Loop.add(LoopActivity.this, name, x.trim());
                Toast.makeText(LoopActivity.this, "存下了，下次照着走。", Toast.LENGTH_SHORT).show();
                draw(); } }).show();
    }

    private void askStep(final Loop.L r) {
        Ui.inputSheet(this, "补上一步", "★写当时的说法，别写成说明书", "这一步", "",
            new Ui.OnText() { @Override public void ok(String x) {
                if (x.trim().isEmpty()) return;
                // The new step is stored by id rather than through r itself, and the list shown is
                // only refreshed because draw() reloads it.
                Loop.addStep(LoopActivity.this, r.id, x.trim()); draw(); } }).show();
    }

    private void runSheet(final Loop.L r) {
        List<String> steps = r.stepList();
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // These rows get a null listener, so the run sheet is read-only and does not track which
        // step has been reached.
        for (int i = 0; i < steps.size(); i++)
            body.addView(Ui.row(this, "📌", Pal.c(0xFF7C9CFF),
                (i + 1) + ". " + steps.get(i), "", "", null));
        // A routine with no steps still opens the sheet, and shows a placeholder row instead.
        if (steps.isEmpty()) body.addView(Ui.row(this, "➕", Pal.c(0xFF93A2B5),
            "这套连第一步都还没有", "先写第一步，走完再补", "", null));
        Ui.sheet(this, r.nameVal(), "照着念，走到底按一下", body, null, null, "走完了",
            new Runnable() { @Override public void run() { Loop.runOnce(LoopActivity.this, r.id); askTail(r); } }).show();
    }

    private void askTail(final Loop.L r) {
        Ui.inputSheet(this, "这趟有没有多一步、或者少一步",
            "★想起什么写什么。写不下就留个句号，它也照收——留下一句比什么都不留强得多。",
            "多出来的 / 其实不用做的", "", new Ui.OnText() { @Override public void ok(String x) {
                // The trimmed text is saved even when it is empty.
                Loop.note(LoopActivity.this, r.id, x.trim()); draw(); } }).show();
    }

    private void stepSheet(final Loop.L r, final int idx) {
        // The step text is read from r, the snapshot taken at the last draw(), and is also used as
        // the pre-filled value in the edit sheet.
        final String cur = r.stepList().get(idx);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "📌", Pal.c(0xFF7C9CFF), "第 " + (idx + 1) + " 步", cur, "", null));
        body.addView(Ui.row(this, "✏️", Pal.text(), "改这句",
            "顺序没错、话写岔了就用这个", "改", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.inputSheet(LoopActivity.this, "改成什么", "★写当时自己会说的那句话",
                        "这一步", cur, new Ui.OnText() { @Override public void ok(String x) {
                            if (x.trim().isEmpty()) return;
                            Loop.setStep(LoopActivity.this, r.id, idx, x.trim()); draw(); } }).show(); } }));
        // The move-up row is offered only when idx > 0, because the first step has nothing above
        // it.
        if (idx > 0) body.addView(Ui.row(this, "⬆️", Pal.c(0xFF5AC8A8),
            "往上挪一格", "★多半是顺序写反了，而不是这句错了", "挪", new View.OnClickListener() {
                @Override public void onClick(View v) { Loop.moveUp(LoopActivity.this, r.id, idx); draw(); } }));
        body.addView(Ui.row(this, "📋", Pal.c(0xFFFFA940), "抄出去",
            "要给别人的时候就不用重新打一遍", "复制",
            new View.OnClickListener() { @Override public void onClick(View v) { copyOut(r); } }));
        // The sheet's main button deletes the step at idx by position and then redraws, so the
        // positions of later steps shift down by one.
        Ui.sheet(this, "第 " + (idx + 1) + " 步", r.nameVal(), body, null, null,
            "删掉这一步", new Runnable() { @Override public void run() { Loop.dropStep(LoopActivity.this, r.id, idx); draw(); } }).show();
    }

    private void copyOut(Loop.L r) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The copied text is the routine name, a newline, and then whatever r.line() returns.
            cm.setPrimaryClip(ClipData.newPlainText("loop", r.nameVal() + "\n" + r.line()));
            Toast.makeText(this, "抄好了，发给要照着做的人就行。", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "这台手机不让抄，把它点开读一遍也行。", Toast.LENGTH_SHORT).show();
        }
    }
}

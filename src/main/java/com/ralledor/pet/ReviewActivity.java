package com.ralledor.pet;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 还没记住的那些：隔一天、两天、四天……快忘掉的那天，它替你捞回来。 */
public class ReviewActivity extends BaseActivity {
    private static final int[] CAPS = {10, 20, 30, 50};
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "还没记住的那些", "快忘掉的那天，它替你捞回来", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        List<Review.Q> due = Review.todayList(this);
        Set<Long> dueIds = new HashSet<>();
        for (Review.Q q : due) dueIds.add(q.id);
        int back = Review.backlog(this);
        Ui.Card today = Ui.card(this, "今天该回头看的", Review.dueList(this).size() + " 条到了日子"
                + (back > 0 ? "，一天最多看 " + Review.dailyCap(this) + " 条，另外 " + back + " 条挪到明天" : ""));
        if (due.isEmpty()) {
            Review.Q next = Review.soonest(this);
            today.body.addView(Ui.empty(this, "🌿", "今天不用看", next == null ? "添一条要记住的，它替你排日子"
                    : "下一条是「" + next.frontText() + "」，" + DateFormat.format("M 月 d 日", next.dueAt)));
        }
        for (final Review.Q q : due) today.body.addView(longDrop(Ui.row(this, "🧠", Pal.accent(), q.frontText(),
                q.stageText() + " · 先在心里过一遍再翻", "看", v -> quiz(q)), q));
        today.body.addView(Ui.row(this, "📏", Pal.c(0xFF8FA3C0), "一天最多看几条", "多出来的不丢，挪到后面几天",
                Review.dailyCap(this) + " 条", v -> askCap()));
        box.addView(today.root);

        Ui.Card rest = Ui.card(this, "还没到日子的", "长按删");
        Ui.Card done = Ui.card(this, "毕业了的", "连着七次都想起来了，往后不再问");
        int nRest = 0, nDone = 0;
        for (final Review.Q q : Review.all(this)) {
            if (dueIds.contains(q.id)) continue;
            if (q.done) {
                nDone++;
                done.body.addView(longDrop(Ui.row(this, "🎓", Pal.c(0xFF5AC8A8), q.frontText(), q.back, "", null), q));
            } else if (q.dueAt > System.currentTimeMillis()) {
                nRest++;
                rest.body.addView(longDrop(Ui.row(this, "🗓", Pal.c(0xFF93A2B5), q.frontText(), q.stageText(),
                        DateFormat.format("M 月 d 日", q.dueAt).toString(), null), q));
            }
        }
        if (nRest > 0) box.addView(rest.root);
        if (nDone > 0) box.addView(done.root);

        TextView add = Ui.pill(this, "＋ 添一条", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askFront());
        box.addView(add);

        String say = Review.dueSay(this);
        if (say != null) Review.markTold(this);
        String tip = "★答案我不念——你自己先在心里过一遍，那几秒钟才是真正起作用的。\n"
                + "★想起来了，下一次隔得更久：明天、两天、四天、八天……一直到六十天；没想起来，明天早上再见它一次。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private View longDrop(View r, final Review.Q q) {
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + q.frontText() + "」不记了？", null, new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { Review.remove(this, q.id); toast("删掉了"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void quiz(final Review.Q q0) {
        final Review.Q q = Review.get(this, q0.id);
        if (q == null) { draw(); return; }
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        final TextView ans = new TextView(this);
        ans.setText(q.back.isEmpty() ? "（背面没写）" : q.back); ans.setTextSize(16); ans.setTextColor(Pal.text());
        ans.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        ans.setVisibility(View.GONE);
        body.addView(Ui.row(this, "👀", Pal.c(0xFF9B7BFF), "翻开看答案", "想过了再翻", "", v -> ans.setVisibility(View.VISIBLE)));
        body.addView(ans);
        String gap = Review.gapText(q.stage + 1);
        Ui.sheet(this, q.frontText(), "毕业了".equals(gap) ? "这次想起来就毕业了" : "想起来了就" + gap + "再问你", body,
                "想起来了", () -> { toast(Review.answer(this, q, true)); draw(); },
                "没想起来", () -> { toast(Review.answer(this, q, false)); draw(); }).show();
    }

    private void askCap() {
        String[] em = new String[CAPS.length], la = new String[CAPS.length];
        for (int i = 0; i < CAPS.length; i++) { em[i] = "📏"; la[i] = CAPS[i] + " 条"; }
        Ui.pickSheet(this, "一天最多看几条", null, em, la, null, i -> { Review.setCap(this, CAPS[i]); draw(); }).show();
    }

    private void askFront() {
        Ui.inputSheet(this, "要记住什么", "正面：问题、单词、那个人的名字", "光速", "", f -> {
            final String front = f.trim();
            if (front.isEmpty()) return;
            Ui.inputSheet(this, "答案是", "背面：到时候先不给你看", "30 万公里每秒", "", bk -> {
                Review.add(this, front, bk.trim());
                toast("记下了，今天就先看一眼"); draw();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

/*
 * Lays out pending decisions as scoring tables: each option gets a 0–10 score per criterion and
 * each criterion a 1–5 weight, and Decide.result marks the leading option and, as the row text
 * says, a criterion whose removal would hand the lead to another option. draw() rebuilds every
 * card from Decide.all, so each sheet that changes data writes through Decide first and then calls
 * draw(). A new decision comes in through three chained input sheets, scores through optSheet and
 * askScore, and weights through critSheet. The sheets reload the decision by id, so they act on
 * stored data rather than on the card's copy.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 拿不定主意的时候：选项和看重的几条摊成一张表，看哪一条一动结果就翻。 */
public class DecideActivity extends BaseActivity {

    /**
     * Holds every card and the tip block; draw() empties and refills it.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "拿不定主意的时候", "摊开来比一比是哪一条在拖着你", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        draw();
    }

    private void draw() {
        // Cleared first so repeated draw() calls don't stack duplicate cards.
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 摊开一件事", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askQuestion());
        box.addView(add, lp);

        List<Decide.D> all = Decide.all(this);
        if (all.isEmpty()) box.addView(Ui.empty(this, "👑", "这会儿没有悬着的事", "拿不定的时候，把能选的和看重的几条写下来"));
        for (Decide.D d : all) box.addView(cardOf(d));

        box.addView(Ui.tipBlock(this,
                "★<b>重点不是分数，是看哪一条一动结果就翻。</b>标着★的那一条，拿掉它赢家就换了——你纠结的多半就是它。\n\n"
                + "★分数只是把感觉摆出来；摆完之后心里往哪边偏，比表上的结论要紧。\n\n"
                + "★定了就点那一项「就选它」，留个底，回头看得见当时是怎么想的。"));
    }

    private View cardOf(final Decide.D d) {
        // A picked decision shows its choice as the subtitle; an open one gets Decide.phrase
        // instead.
        Ui.Card c = Ui.card(this, d.questionText(), d.done() ? "定了：" + d.opts.get(d.picked) : Decide.phrase(d));
        if (d.done()) {
            c.body.addView(Ui.row(this, "✅", Pal.c(0xFF5AC8A8), "选了「" + d.opts.get(d.picked) + "」",
                    "点开可以再想想", "", v -> Ui.sheet(this, d.questionText(), "选了「" + d.opts.get(d.picked) + "」", null,
                            "再想想", () -> { Decide.unpick(this, d.id); draw(); },
                            "删掉这件", () -> { Decide.remove(this, d.id); toast("删了。"); draw(); }).show()));
            // Picked decisions stop here: no score rows, only unpick or delete.
            return c.root;
        }
        Decide.R r = Decide.result(d);
        // The leader is highlighted only with at least two options and one criterion; with one
        // option or no criteria there is nothing to rank.
        boolean ranked = d.opts.size() > 1 && !d.crits.isEmpty();
        for (int k = 0; k < d.opts.size(); k++) {
            final int kk = k;
            StringBuilder sub = new StringBuilder();
            for (int s = 0; s < d.crits.size(); s++)
                sub.append(s > 0 ? "　" : "").append(d.crits.get(s)).append(" ").append(d.score[k][s]);
            // Options are lettered A to Z by position (k = 2 gives "C"); from the 27th on they get
            // a bullet.
            c.body.addView(Ui.row(this, k < 26 ? String.valueOf((char) ('A' + k)) : "•",
                    ranked && k == r.win ? Pal.accent() : Pal.c(0xFF93A2B5), d.opts.get(k),
                    sub.length() == 0 ? "还没有要看的几条" : sub.toString(),
                    ranked && k == r.win ? "占上风" : "", v -> optSheet(d.id, kk)));
        }
        for (int s = 0; s < d.crits.size(); s++) {
            final int ss = s;
            // The star goes only on the swing criterion, and only when swingWin names an option
            // (>= 0).
            boolean swing = s == r.swing && r.swingWin >= 0;
            c.body.addView(Ui.row(this, swing ? "★" : "📏", swing ? Pal.c(0xFFFFA940) : Pal.c(0xFF7C9CFF), d.crits.get(s),
                    "看重 " + d.weights.get(s) + " / 5" + (swing ? "\n拿掉这一条，赢的就换成「" + d.opts.get(r.swingWin) + "」" : ""),
                    "", v -> critSheet(d.id, ss)));
        }
        c.body.addView(Ui.row(this, "➕", Pal.c(0xFF5AC8A8), "添一个能选的", "", "", v ->
                Ui.inputSheet(this, "还能选什么", "", "选项", "", x -> {
                    // Blank input is ignored; text is trimmed before storing.
                    if (x.trim().isEmpty()) return;
                    Decide.addOpt(this, d.id, x.trim()); draw(); }).show()));
        c.body.addView(Ui.row(this, "➕", Pal.c(0xFF5AC8A8), "添一条要看的", "价钱、离家远近、心里舒不舒服", "", v ->
                Ui.inputSheet(this, "还要看哪一条", "", "哪一条", "", x -> {
                    if (x.trim().isEmpty()) return;
                    Decide.addCrit(this, d.id, x.trim()); draw(); }).show()));
        c.body.addView(Ui.row(this, "🗑", Pal.c(0xFF93A2B5), "这件不比了", "连同打的分一起删", "", v ->
                Ui.pickSheet(this, "「" + d.questionText() + "」删掉？", null, new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, i -> {
                            if (i == 0) { Decide.remove(this, d.id); toast("删了。"); draw(); }
                        }).show()));
        return c.root;
    }

    /** One option: its score on each criterion (tap to change), pick it, or drop it. */
    private void optSheet(final long id, final int k) {
        Decide.D d = Decide.get(this, id);
        // The index may be stale if options were removed since the card was drawn, so the reloaded
        // decision is checked first.
        if (d == null || k >= d.opts.size()) return;
        // Single-slot holder: the row click handlers are built before the sheet exists, and ref[0]
        // is filled before show(), so a tap can dismiss the sheet.
        final Dialog[] ref = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        for (int s = 0; s < d.crits.size(); s++) {
            final int ss = s;
            // Tapping a score closes this sheet and opens the score picker, whose handler reopens
            // this sheet with fresh data.
            body.addView(Ui.row(this, "📏", Pal.c(0xFF7C9CFF), d.crits.get(s), "看重 " + d.weights.get(s) + " / 5",
                    d.score[k][s] + " 分", v -> { ref[0].dismiss(); askScore(id, k, ss, d.opts.get(k) + " · " + d.crits.get(ss)); }));
        }
        // With no criteria there is nothing to score; this placeholder row has no click action.
        if (d.crits.isEmpty()) body.addView(Ui.row(this, "📏", Pal.c(0xFF93A2B5), "还没写要看哪几条", "先添一条，才有分可打", "", null));
        ref[0] = Ui.sheet(this, d.opts.get(k), "在每一条上打几分（0–10），点一下改", body,
                "就选它", () -> { Decide.pick(this, id, k); toast("定了。"); draw(); },
                "去掉这一项", () -> { Decide.removeOpt(this, id, k); draw(); });
        ref[0].show();
    }

    private void askScore(final long id, final int k, final int s, String title) {
        // The arrays are indexed by score value, so the picked index i is itself the score passed
        // to setScore.
        String[] em = new String[Decide.MAX + 1], lb = new String[Decide.MAX + 1];
        for (int i = Decide.MIN; i <= Decide.MAX; i++) { em[i] = String.valueOf(i); lb[i] = i + " 分"; }
        // Only the two end points and the midpoint get words; the rest read "n 分".
        lb[Decide.MIN] = "0 分，完全不沾"; lb[Decide.MID] = "5 分，一般"; lb[Decide.MAX] = "10 分，正中";
        Ui.pickSheet(this, title, "凭第一感觉", em, lb, null, i -> {
            // Redraw the card, then reopen the option sheet so several scores can be set in a row.
            Decide.setScore(this, id, k, s, i); draw(); optSheet(id, k);
        }).show();
    }

    private void critSheet(final long id, final int s) {
        Decide.D d = Decide.get(this, id);
        if (d == null || s >= d.crits.size()) return;
        final Dialog[] ref = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "⚖️", Pal.c(0xFFFFA940), "看重几分", "1 到 5，越大越要紧", d.weights.get(s) + " / 5", v -> {
            ref[0].dismiss();
            Ui.pickSheet(this, "「" + d.crits.get(s) + "」看重几分", null, new String[]{"1", "2", "3", "4", "5"},
                    new String[]{"1 无所谓", "2 有点在意", "3 在意", "4 很在意", "5 最要紧"}, null, i -> {
                        // The picker gives index 0–4, stored as weight 1–5.
                        Decide.setWeight(this, id, s, i + 1); draw();
                    }).show();
        }));
        ref[0] = Ui.sheet(this, d.crits.get(s), null, body, null, null,
                "去掉这一条", () -> { Decide.removeCrit(this, id, s); draw(); });
        ref[0].show();
    }

    /* question → options → criteria */
    private void askQuestion() {
        // Question, then options, then criteria; only an empty question aborts, so empty option or
        // criterion lists are saved and can be filled in later from the card.
        Ui.inputSheet(this, "是什么事", "一句话：周末去哪、换不换工作", "什么事", "", q -> {
            if (q.trim().isEmpty()) return;
            final String question = q.trim();
            Ui.inputSheet(this, "有哪几个能选的", "用空格或顿号隔开", "A、B", "", o -> {
                final List<String> opts = parts(o);
                Ui.inputSheet(this, "看重哪几条", "用空格或顿号隔开；想不出可以先空着，打着打着就知道了", "价钱、远近", "", c -> {
                    Decide.add(this, question, opts, parts(c));
                    toast("摊开了，挨个打分吧。"); draw();
                }).show();
            }).show();
        }).show();
    }

    /**
     * Splits on runs of whitespace and 、，,/；; and drops empties: "A、 B,,C" gives [A, B, C], and a
     * leading separator yields no empty item.
     */
    private static List<String> parts(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.trim().split("[\\s、，,/；;]+")) if (!x.isEmpty()) out.add(x);
        return out;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

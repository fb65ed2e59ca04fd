/*
 * Records things lent out and marks them returned. onCreate builds the header and the entry card
 * once; everything below it lives in box, which draw() clears and rebuilds from Borrow after every
 * change (lend, back, unback, remove). The entry card offers a strip of name chips from
 * Borrow.people that fill the "who" field. The tip block at the bottom can carry one extra line a
 * day about an item Borrow.dueSay picks, with Borrow.toldToday and markTold keeping it to once per
 * day.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 借出去的：两栏，一栏写是什么、一栏写给谁了；回来了点一下。 */
public class BorrowActivity extends BaseActivity {

    private LinearLayout box;
    private EditText whatIn, whoIn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "借出去的", "伞、书、工具，现在都在谁那儿", v -> finish()));
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(page, new LinearLayout.LayoutParams(-1, -2));

        Ui.Card add = Ui.card(this, "借出去一件", "两栏就够：是什么、给谁了");
        whatIn = field("是什么：伞、充电宝、那本书");
        whoIn = field("给谁了");
        add.body.addView(whatIn);
        add.body.addView(whoIn);
        List<String> people = Borrow.people(this);
        // The chip strip appears only when Borrow.people returns at least one name; otherwise the
        // card has just the two fields and the button.
        if (!people.isEmpty()) {
            LinearLayout chips = new LinearLayout(this);
            for (final String p : people) {
                TextView t = Ui.pill(this, p, false);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
                cp.rightMargin = Ui.dp(this, 6);
                // A tap replaces whatever is already typed in whoIn; p is per-iteration, so each
                // chip fills its own name.
                t.setOnClickListener(v -> whoIn.setText(p));
                chips.addView(t, cp);
            }
            HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(chips);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.topMargin = Ui.dp(this, 8);
            add.body.addView(hs, hp);
        }
        add.body.addView(Ui.row(this, "🧳", Pal.accent(), "借出去了", "从现在开始算日子", "记", v -> lend()));
        page.addView(add.root);

        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        draw();
    }

    private EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setSingleLine(true); Ui.styleField(e);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 8);
        e.setLayoutParams(lp);
        return e;
    }

    private void lend() {
        String what = String.valueOf(whatIn.getText()).trim(), who = String.valueOf(whoIn.getText()).trim();
        // Only the item is required; an empty who is passed to Borrow.add as an empty string.
        if (what.isEmpty()) { toast("先写是什么东西"); return; }
        Borrow.add(this, what, who, 0, 0, "");
        // The fields are cleared only after Borrow.add, so a refused entry keeps what was typed.
        whatIn.setText(""); whoIn.setText("");
        toast("记下了，回来了记得点一下。");
        draw();
    }

    private void draw() {
        // Everything below the entry card is rebuilt here, so any change to the data must end with
        // draw() to show up.
        box.removeAllViews();
        List<Borrow.B> out = Borrow.outList(this);
        if (out.isEmpty()) {
            box.addView(Ui.empty(this, "🏠", "外头没有你的东西", "都在家"));
        } else {
            Ui.Card c = Ui.card(this, "还在外头的", out.size() + " 件，搁得最久的在上");
            for (Borrow.B r : out) c.body.addView(rowOf(r));
            box.addView(c.root);
        }
        List<Borrow.B> back = Borrow.taken(this);
        if (!back.isEmpty()) {
            Ui.Card c = Ui.card(this, "已经回来的", "点开可以标回「还在外头」");
            for (Borrow.B r : back) c.body.addView(rowOf(r));
            box.addView(c.root);
        }
        String tip = "★<b>人名和东西分开写</b>，它才不会把两样弄混。\n\n"
                + "★要不要开口去要，你自己拿主意；它只把日子数着，从不替你开口。";
        // markTold runs only when dueSay finds an item, so a day with nothing due does not use up
        // the day's line. If owedPhrase gives null, Borrow.phrase is used instead.
        if (!Borrow.toldToday(this)) {
            Borrow.B d = Borrow.dueSay(this, 30);
            if (d != null) {
                Borrow.markTold(this);
                String s = Borrow.owedPhrase(this, d.who);
                tip = (s == null ? Borrow.phrase(this) : s) + "\n\n" + tip;
            }
        }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View rowOf(final Borrow.B r) {
        String sub = "在 " + r.whoText() + " 那儿" + (r.out() ? "" : "，已经回来")
                + (r.overdueDays() > 0 ? "　过了说好的日子 " + r.overdueDays() + " 天" : "");
        View v = Ui.row(this, r.out() ? "🧳" : "📥", r.out() ? Pal.accent() : Pal.c(0xFF93A2B5),
                r.nameText(), sub, r.daysText(), x -> openSheet(r));
        // Returning true consumes the long press, so the tap that opens the sheet does not fire as
        // well.
        v.setOnLongClickListener(x -> {
            Ui.pickSheet(this, "「" + r.nameText() + "」这条删掉？", "删了就不记得借给过谁了",
                    new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { Borrow.remove(this, r.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return v;
    }

    private void openSheet(final Borrow.B r) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        List<Borrow.B> owed = Borrow.owedBy(this, r.who);
        // The per-person row is added only when owedBy lists more than one item for this person.
        if (owed.size() > 1)
            body.addView(Ui.row(this, "👤", Pal.c(0xFF7C9CFF), r.whoText() + " 那儿", Borrow.owedPhrase(this, r.who), "", null));
        // r.note must not be null here.
        if (!r.note.isEmpty()) body.addView(Ui.row(this, "📝", Pal.c(0xFF93A2B5), "当时那句", r.note, "", null));
        Dialog d;
        // Items still out offer 回来了, while returned ones offer to mark them as still out; every
        // action redraws so the item moves between the two cards.
        if (r.out()) {
            d = Ui.sheet(this, r.nameText(), "在 " + r.whoText() + " 那儿，搁了 " + r.daysText(), body,
                    "回来了", () -> { Borrow.back(this, r.id); toast("回来了就好。"); draw(); },
                    "删掉", () -> { Borrow.remove(this, r.id); toast("删了。"); draw(); });
        } else {
            d = Ui.sheet(this, r.nameText(), "在 " + r.whoText() + " 那儿搁了 " + r.daysText() + "，已经回来", body,
                    "其实还在外头", () -> { Borrow.unback(this, r.id); toast("标回去了。"); draw(); },
                    "删掉", () -> { Borrow.remove(this, r.id); toast("删了。"); draw(); });
        }
        d.show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

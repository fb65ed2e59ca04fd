/*
 * An Android screen that lists laundry items part-way through a wash and lets the user move each
 * one through the stages. onCreate builds a scrolling page with a header, and draw() fills the
 * inner container from Wash.list. Adding an item runs askName, then askStage, then Wash.add. A tap
 * calls step, and a long press opens openSheet with more actions, where askTags can replace the
 * sheet. Every change goes through a static Wash method and then calls draw() again, which
 * rebuilds the whole list; `cur` tracks the open action sheet so close() can dismiss it.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 洗到一半 —— 记下洗到半路的衣服：停在哪一站、停了多久、怎么往下走。
 */
public class WashActivity extends BaseActivity {

    /**
     * Container that draw() empties and refills on every refresh; it is created once in onCreate
     * and must exist before draw() runs.
     */
    private LinearLayout box;
    /**
     * The action sheet opened by openSheet, kept so close() can dismiss it; it is null when no
     * such sheet is open.
     */
    private Dialog cur;

    /**
     * Builds the fixed page frame once; only `box` below is rebuilt afterwards.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Pal.bg());
        // The ScrollView wraps the whole page, so a long item list scrolls together with the
        // header.
        ScrollView sv = new ScrollView(this);
        sv.addView(page);
        setContentView(sv);

        page.addView(Ui.pageHeader(this, "\u6d17\u5230\u4e00\u534a",
            "\u5728\u6876\u91cc\u3001\u5728\u6d17\u8863\u673a\u91cc\u3001\u5728\u667e\u8863\u67b6\u4e0a\u7684\u90a3\u4e9b",
            new View.OnClickListener() {
                public void onClick(View v) { finish(); }
            }));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // A 14dp inset on the top and sides, with 40dp at the bottom so the last row is not flush
        // with the screen edge.
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        page.addView(box);
        // The first fill of the list has to come after `box` is attached, because draw() writes
        // into it.
        draw();
    }

    /**
     * Rebuilds the list from Wash's current data: a tip block, the add button, then either an
     * empty-state card or one row per item, and finally an alert card for the item Wash.worst
     * picks.
     */
    private void draw() {
        // Clearing first lets draw() be called after any change without stacking duplicate views.
        box.removeAllViews();

        box.addView(Ui.tipBlock(this,
            "\u70b9\u4e00\u4e0b = \u5f80\u524d\u4e00\u7ad9\uff08\u6ce1\u597d\u4e86 \u2192 \u8fdb\u6d17\u8863\u673a \u2192 \u667e\u8d77\u6765 \u2192 \u6536\u597d\u4e86\uff09\uff1b\u957f\u6309 = \u6539\u589e\u5220\u6539\u5b83\u7684\u89c4\u77e9\u3002\n"
            + "\u2605\u771f\u6b63\u4f1a\u6bc1\u6389\u8863\u670d\u7684\u662f\u300c\u6d17\u5b8c\u4e86\u8fd8\u5f85\u5728\u6876\u91cc\u300d\u90a3\u4e00\u7ad9 \u2014\u2014 \u5b83\u5728\u8fd9\u4e00\u9875\u91cc\u6392\u5f97\u6700\u524d\u3001\u53d8\u5f97\u6700\u5feb\u3002"));

        TextView addBtn = Ui.roundBtn(this, "\uff0b \u6dfb\u4e00\u4ef6\u8fdb\u53bb", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        addBtn.setLayoutParams(lp);
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askName(); }
        });
        box.addView(addBtn);

        final List<Wash.I> items = Wash.list(this);
        // With no items, only the empty-state card is shown and the early return skips both the
        // list card and the alert card.
        if (items.isEmpty()) {
            Ui.Card c0 = Ui.card(this, "\u773c\u4e0b\u6ca1\u6709\u6d17\u5230\u4e00\u534a\u7684",
                "\u4e0b\u4e00\u6876\u8863\u670d\u8fdb\u53bb\u7684\u65f6\u5019\u987a\u624b\u8bb0\u4e00\u4e0b\uff0c\u5b83\u5c31\u66ff\u4f60\u76ef\u7740\u4e2d\u95f4\u90a3\u51e0\u4e2a\u949f\u5934");
            c0.body.addView(Ui.row(this, "\ud83e\uddfa", Pal.accent(), "\u4ece\u8fd9\u4e00\u6876\u5f00\u59cb",
                "\u767d\u8863\u670d\u3001\u5e8a\u5355\u3001\u5b69\u5b50\u7684\u6821\u670d \u2014\u2014 \u4e00\u4ef6\u5c31\u591f",
                "\u6dfb\u4e00\u4ef6", new View.OnClickListener() {
                public void onClick(View v) { askName(); }
            }));
            box.addView(c0.root);
            return;
        }

        Ui.Card c = Ui.card(this, "\u534a\u8def\u4e0a\u7684\u8fd9\u4e9b", "\u8d8a\u4e0a\u9762\u7684\u8d8a\u5df2\u7ecf\u665a\u4e86");
        for (final Wash.I p : items) {
            // The level from Wash decides the row colour in four bands: 3 or more, exactly 2,
            // exactly 1, and anything lower. For example, level 2 gets the second colour and keeps
            // its stage emoji.
            final int lv = p.level();
            int color;
            if (lv >= 3) color = Pal.c(0xFFD93025);
            else if (lv == 2) color = Pal.c(0xFFEF6D5A);
            else if (lv == 1) color = Pal.accent();
            else color = Pal.c(0xFF93A2B5);
            String em = Wash.STAGE_EMOJI[p.stage];
            // At level 3 or above, the stage emoji is replaced by a single warning emoji, whatever
            // the stage.
            if (lv >= 3) em = "\ud83d\udeab";

            View r = Ui.row(this, em, color, p.name, p.subText(), p.valueText(),
                new View.OnClickListener() {
                    public void onClick(View v) { step(p); }
                });
            // Returning true consumes the long press, so the tap listener does not also fire and
            // advance the item.
            r.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { openSheet(p); return true; }
            });
            c.body.addView(r);
        }
        box.addView(c.root);

        // Wash.worst may return null, and then no alert card is added.
        Wash.I due = Wash.worst(this);
        if (due != null) {
            Ui.Card sk = Ui.card(this, "\u5b83\u73b0\u5728\u4f1a\u8bf4\u7684\u4e00\u53e5",
                "\u540c\u6837\u4e00\u4ef6\u8863\u670d\uff0c\u653e\u591a\u4e45\u8bf4\u7684\u8bdd\u4e0d\u4e00\u6837");
            sk.body.addView(Ui.tipBlock(this, Wash.alertText(due)));
            box.addView(sk.root);
        }
    }

    /* 添一件。同名的会自动带上上次的规矩 */
    private void askName() {
        Ui.inputSheet(this, "\u8fd9\u4e00\u6876\u91cc\u662f\u4ec0\u4e48",
            "\u5199\u4e2a\u80fd\u8ba4\u51fa\u6765\u7684\u540d\u5b57\u5c31\u884c\uff0c\u4ee5\u540e\u540c\u540d\u4f1a\u81ea\u5e26\u4e0a\u6b21\u7684\u89c4\u77e9",
            "\u767d\u886c\u886b / \u5e8a\u5355 / \u6821\u670d", "",
            new Ui.OnText() {
                // Trims the input and drops blank names, so whitespace alone never creates an
                // item.
                public void ok(String s) {
                    s = s.trim();
                    if (s.isEmpty()) return;
                    // The toast only tells the user that a previous tag string was found for this
                    // name. The tags are applied later, when askStage calls Wash.add with a fresh
                    // suggest lookup.
                    String tag = Wash.suggest(WashActivity.this, s);
                    if (tag != null && !tag.isEmpty())
                        Toast.makeText(WashActivity.this,
                            "\u8fd9\u4ef6\u4e0a\u4e00\u6b21\u7684\u89c4\u77e9\u662f\u300c" + tag
                            + "\u300d\uff0c\u7167\u65e7\u5e26\u4e0a", Toast.LENGTH_LONG).show();
                    askStage(s);
                }
            }).show();
    }

    private void askStage(final String name) {
        Ui.pickSheet(this, "\u73b0\u5728\u5230\u4e86\u54ea\u4e00\u7ad9",
            "\u9009\u4e0d\u51c6\u5c31\u9009\u7b2c\u4e00\u9879\uff0c\u4e4b\u540e\u968f\u65f6\u6539",
            Wash.STAGE_EMOJI, Wash.STAGE_NAME,
            new String[]{
                "\u5148\u6ce1\u4e00\u6ce1\uff08\u8fd9\u4e2a\u5b9a\u8bed\u5355\u4e2a\u949f\u5c31\u8be5\u53bb\u770b\uff09",
                "\u5df2\u7ecf\u4e22\u8fdb\u6d17\u8863\u673a\u4e86",
                "\u8f6c\u5b8c\u4e86\uff0c\u8fd8\u5728\u6876\u91cc \u2014\u2014 \u2605\u8fd9\u4e00\u7ad9\u6700\u6015\u62d6",
                "\u5df2\u7ecf\u5728\u667e\u8863\u67b6\u4e0a\u6302\u7740\u4e86"
            }, new Ui.OnPick() {
                public void pick(int idx) {
                    // `idx` is the position chosen in the picker, passed straight through as the
                    // stage. The last argument is always an empty string here.
                    Wash.add(WashActivity.this, name, idx,
                        Wash.suggest(WashActivity.this, name), "");
                    draw();
                }
            }).show();
    }

    /* 点一下 = 往前一站 */
    private void step(final Wash.I p) {
        // The stage name is read before the advance call so the toast can show where the item came
        // from.
        String from = Wash.STAGE_NAME[p.stage];
        // Items at DRY or beyond get a separate message after advancing; the other branch names
        // the next stage.
        if (p.stage >= Wash.DRY) {
            Wash.advance(this, p.id);
            Toast.makeText(this, "\u300c" + p.name
                + "\u300d\u6536\u597d\u4e86 \u2014\u2014 \u4ece\u8fd9\u4e00\u9875\u4e0b\u6765\u4e86", Toast.LENGTH_SHORT).show();
        } else {
            Wash.advance(this, p.id);
            // The next stage name comes from STAGE_NAME[p.stage + 1] using this row's stage value.
            // WAIT uses its own fixed text instead of a table entry.
            if (p.stage == Wash.WAIT)
                Toast.makeText(this, from + " \u2192 \u667e\u8d77\u6765\u4e86", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, from + " \u2192 " + Wash.STAGE_NAME[p.stage + 1], Toast.LENGTH_SHORT).show();
        }
        // Redraws so the list and the level colours reflect the change made above.
        draw();
    }

    private void openSheet(final Wash.I p) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this);
        t.setText(Wash.alertText(p));
        t.setTextSize(13.5f);
        t.setTextColor(Pal.text());
        t.setLineSpacing(Ui.dp(this, 3), 1.15f);
        col.addView(t);

        LinearLayout ops = new LinearLayout(this);
        ops.setOrientation(LinearLayout.HORIZONTAL);
        ops.setPadding(0, Ui.dp(this, 12), 0, 0);

        // The forward button only appears before DRY. Each action closes this sheet before acting,
        // so `cur` is cleared before step or draw runs.
        if (p.stage < Wash.DRY) {
            TextView s1 = Ui.roundBtn(this, "\u5f80\u524d\u4e00\u7ad9", Pal.c(0xFF5C6B7A), false);
            s1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { close(); step(p); }
            });
            ops.addView(s1);
        }
        // The redo action is offered only while the item is at WAIT.
        if (p.stage == Wash.WAIT) {
            TextView s2 = Ui.roundBtn(this, "\u95f7\u574f\u4e86\uff0c\u91cd\u6d17", Pal.c(0xFF5C6B7A), false);
            s2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Wash.redo(WashActivity.this, p.id);
                    close();
                    Toast.makeText(WashActivity.this,
                        "\u56de\u5230\u6d17\u8863\u673a\u90a3\u4e00\u7ad9\u91cd\u65b0\u6765\u8fc7", Toast.LENGTH_SHORT).show();
                    draw();
                }
            });
            ops.addView(s2);
        }
        // The rewind action is shown at every stage.
        TextView s3 = Ui.roundBtn(this, "\u8fd9\u4e00\u7ad9\u91cd\u65b0\u8ba1\u65f6", Pal.c(0xFF5C6B7A), false);
        s3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Wash.rewind(WashActivity.this, p.id); close(); draw(); }
        });
        ops.addView(s3);
        col.addView(ops);

        col.addView(mkRow("\u5b83\u7684\u89c4\u77e9\uff08\u624b\u6d17 / \u4e0d\u80fd\u70d8\u5e72 / \u9634\u5e72\uff09", new View.OnClickListener() {
            public void onClick(View v) { askTags(p); }
        }));
        col.addView(mkRow(Wash.STAGE_NAME[p.stage] + " \u2192 \u5f80\u56de\u4e00\u7ad9", new View.OnClickListener() {
            public void onClick(View v) { Wash.back(WashActivity.this, p.id); close(); draw(); }
        }));
        col.addView(mkRow("\u5220\u6389\u8fd9\u4e00\u4ef6", new View.OnClickListener() {
            public void onClick(View v) { Wash.remove(WashActivity.this, p.id); close(); draw(); }
        }));

        // The sheet is stored in `cur` so that close() can dismiss it from any action. Its
        // button's Runnable only redraws.
        cur = Ui.sheet(this, p.name, p.subText(), col, "\u5173\u6389", new Runnable() {
            public void run() { draw(); }
        }, null, null);
        cur.show();
    }

    /* 规矩 —— 多选 */
    private void askTags(final Wash.I p) {
        final String[] opts = {"\u53ea\u80fd\u624b\u6d17", "\u4e0d\u80fd\u70d8\u5e72", "\u8981\u9634\u5e72",
            "\u7ffb\u8fc7\u6765\u667e", "\u6df1\u8272\u5206\u5f00", "\u7f8a\u6bdb"};
        boolean[] bs = new boolean[opts.length];
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        final CheckBox[] cbs = new CheckBox[opts.length];
        // A null tag string is treated as empty, so every checkbox starts unchecked.
        String cur0 = p.tags == null ? "" : p.tags;
        for (int i = 0; i < opts.length; i++) {
            CheckBox cb = new CheckBox(this);
            cb.setText(opts[i]);
            // Pre-checking uses a substring test on the saved string. The string built below joins
            // option labels, so it round-trips back to the same boxes.
            cb.setChecked(cur0.contains(opts[i]));
            cb.setTextSize(14);
            cb.setTextColor(Pal.text());
            cb.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
            cbs[i] = cb;
            col.addView(cb);
        }
        // The action sheet is dismissed before the tag sheet opens. The tag sheet is not stored in
        // `cur`.
        close();
        Ui.sheet(this, "\u8fd9\u4ef6\u8863\u670d\u7684\u89c4\u77e9",
            "\u2605\u9009\u4e00\u6b21\u5c31\u8bb0\u4f4f\u4e86 \u2014\u2014 \u4e0b\u6b21\u6d17\u540c\u540d\u7684\u4e00\u4ef6\u4f1a\u81ea\u52a8\u5e26\u4e0a",
            col, "\u597d\u4e86", new Runnable() {
                public void run() {
                    // Joins the checked labels in option order with a separator between them. For
                    // example, if boxes 0 and 2 are checked the result is opts[0], the separator,
                    // then opts[2]; if none are checked it is an empty string, which clears the
                    // tags.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < opts.length; i++)
                        if (cbs[i].isChecked()) {
                            if (sb.length() > 0) sb.append("\u3001");
                            sb.append(opts[i]);
                        }
                    Wash.setTags(WashActivity.this, p.id, sb.toString());
                    draw();
                }
            }, null, null).show();
    }

    /**
     * A plain clickable text row for the secondary actions, with extra top padding to space it
     * from the buttons above.
     */
    private View mkRow(String label, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(13);
        t.setTextColor(Pal.c(0xFF5C6B7A));
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 4));
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Swallows any exception from dismiss and always resets `cur`, so calling close() twice, or
     * with no sheet open, does nothing.
     */
    private void close() { try { if (cur != null) cur.dismiss(); } catch (Exception e) {} cur = null; }
}

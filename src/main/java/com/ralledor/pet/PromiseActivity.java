/*
 * Shows promises in two groups, mine and theirs, under a card for adding a new one. Below them
 * come up to ten closed ones and a tip block. Each action calls a Promise static method and then
 * draw, which rebuilds the whole box. Adding chains three sheets: the text, then the name, then
 * the date. Tapping an open row opens a sheet to change, drop, close or delete it, and
 * long-pressing any row offers deletion. The day's alert line is fetched only until markTold has
 * been called that day.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/** 答应了的事：我答应别人的、别人答应我的，两边的提醒时机是反的。 */
public class PromiseActivity extends BaseActivity {
    /**
     * WHEN and DAYS are read at the same index from askWhen's pick.
     */
    private static final String[] WHEN = {"今天", "明天", "三天内", "一周内", "一个月内", "不说日子"};
    /**
     * In days from today. For example, picking "三天内" (index 2) gives 3 and then
     * Promise.dayAfter(3); -1 means no date and is stored as due 0.
     */
    private static final int[] DAYS = {0, 1, 3, 7, 30, -1};
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "答应了的事", "两边的提醒时机是反的", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        // This is drawn only here and after this page's own actions, not on resume.
        draw();
    }

    private void draw() {
        box.removeAllViews();
        Ui.Card add = Ui.card(this, "记一件", "写下是什么事、几号、对方的名字");
        add.body.addView(Ui.row(this, "🤝", Pal.accent(), "我答应别人一件事", "到期前一天它提醒你", "", v -> askText(Promise.MINE)));
        add.body.addView(Ui.row(this, "🙏", Pal.c(0xFF5AC8A8), "别人答应我一件事", "过了日子还没动静，它才问你要不要问一声", "", v -> askText(Promise.THEIRS)));
        box.addView(add.root);

        // list returns early for an empty group, so that group's card is left out.
        list("我答应别人的", Promise.mine(this), "🤝");
        list("别人答应我的", Promise.theirs(this), "🙏");

        Ui.Card closed = Ui.card(this, "了结了的", "最近十件，长按删掉");
        int n = 0;
        // Walks Promise.all from its end backwards. It skips open entries and stops after ten
        // closed ones.
        List<Promise.P> all = Promise.all(this);
        for (int i = all.size() - 1; i >= 0 && n < 10; i--) {
            final Promise.P p = all.get(i);
            if (p.open()) continue;
            n++;
            closed.body.addView(longDrop(Ui.row(this, p.state == Promise.DONE ? "✅" : "🕊", Pal.c(0xFF93A2B5), p.textVal(),
                    p.whoVal() + " · " + (p.state == Promise.DONE ? (p.mine() ? "做到了" : "兑现了") : "放下了"), "", null), p));
        }
        // The closed card is added only when at least one entry went into it.
        if (n > 0) box.addView(closed.root);

        String say = null;
        // markTold runs only when alertText gave a line. A draw with nothing to say therefore does
        // not use up the day's alert, and later draws that day show only the tip.
        if (!Promise.toldToday(this)) {
            Promise.P due = Promise.dueSay(this);
            say = Promise.alertText(due);
            if (say != null) Promise.markTold(this);
        }
        String tip = "★答应别人的：到期前一天和当天提醒你，过了也只说一句，不催。\n"
                + "★别人答应你的：过了日子一天还没动静才提；没说日子的，记下满一周问一句。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private void list(String title, List<Promise.P> ps, String emoji) {
        if (ps.isEmpty()) return;
        Ui.Card k = Ui.card(this, title, ps.size() + " 件，点一下了结或改日子");
        for (final Promise.P p : ps) {
            // A due of 0 means no date, so only dated promises can be late. A negative daysToDue
            // turns the row red.
            boolean late = p.due > 0 && p.daysToDue() < 0;
            k.body.addView(longDrop(Ui.row(this, emoji, Pal.c(late ? 0xFFFF6B6B : 0xFF7C9CFF), p.textVal(),
                    p.whoVal() + " · " + p.dueText(), "", v -> openSheet(p)), p));
        }
        box.addView(k.root);
    }

    private View longDrop(View r, final Promise.P p) {
        // Returning true consumes the long press, so the row's tap action does not also fire.
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + p.textVal() + "」不记了？", null, new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        // Only the first choice deletes; "留着" just closes the sheet.
                        if (i == 0) { Promise.remove(this, p.id); toast("删掉了"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Promise.P p) {
        // A one-slot array lets the row actions below dismiss a dialog created later, at d[0] =
        // Ui.sheet. It is assigned before show, so it is set by the time a row can be tapped.
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "📅", Pal.accent(), "改日子", p.dueText(), "改", v -> {
            d[0].dismiss();
            askWhen(i -> { Promise.setDue(this, p.id, due(i)); toast("改好了"); draw(); });
        }));
        body.addView(Ui.row(this, "✏️", Pal.c(0xFF8FA3C0), "改一下", "是什么事、对谁", "", v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "是什么事", null, "还书", p.text, t -> {
                // A blank text ends the edit with nothing saved; a blank name is still saved.
                if (t.trim().isEmpty()) return;
                Ui.inputSheet(this, p.mine() ? "答应了谁" : "谁答应的", null, "小王", p.who, w -> {
                    Promise.rename(this, p.id, t.trim(), w.trim()); toast("改好了"); draw();
                }).show();
            }).show();
        }));
        body.addView(Ui.row(this, "🕊", Pal.c(0xFF93A2B5), "放下了", "不做了，或者不等了", "", v -> {
            d[0].dismiss();
            Promise.close(this, p.id, Promise.DROP); toast("放下了"); draw();
        }));
        // The main button closes the promise as DONE, and the second button deletes it.
        d[0] = Ui.sheet(this, p.textVal(), p.whoVal() + " · " + p.dueText(), body,
                p.mine() ? "做到了" : "兑现了", () -> {
                    Promise.close(this, p.id, Promise.DONE); toast("了结了一件"); draw();
                }, "删掉", () -> { Promise.remove(this, p.id); toast("删掉了"); draw(); });
        d[0].show();
    }

    private static long due(int i) {
        // The stored due is 0 when no date was picked, and Promise.dayAfter(days) otherwise.
        return DAYS[i] < 0 ? 0 : Promise.dayAfter(DAYS[i]);
    }

    private void askWhen(Ui.OnPick then) {
        // The icons are parallel to WHEN, so the picked index also indexes DAYS.
        Ui.pickSheet(this, "什么时候", null, new String[]{"📍", "🌅", "3", "7", "30", "—"}, WHEN, null, then).show();
    }

    private void askText(final int kind) {
        Ui.inputSheet(this, kind == Promise.MINE ? "答应了什么" : "别人答应了什么", null, "还书", "", t -> {
            final String text = t.trim();
            // A blank text stops the flow before the name sheet; a blank name is accepted.
            if (text.isEmpty()) return;
            Ui.inputSheet(this, kind == Promise.MINE ? "答应了谁" : "谁答应的", "写个名字", "小王", "", w -> {
                final String who = w.trim();
                // Promise.add runs only from the date-pick callback.
                askWhen(i -> {
                    Promise.add(this, text, who, kind, due(i), "");
                    toast("记下了"); draw();
                });
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

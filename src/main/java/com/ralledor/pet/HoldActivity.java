/*
 * Builds a scrolling page of things the user is holding for other people, and redraws all of it
 * into the one container box whenever the search text changes or the Hold store is changed. The
 * key field picks the mode: with search text, draw shows only the matches from Hold.find; without
 * it, draw shows an add button, the items still held, the items already taken back and a tip
 * block. Each row opens an action sheet when tapped and asks to delete when long-pressed. Adding
 * an item runs through a chain of nested input sheets before save, and every action that changes
 * Hold ends by calling draw.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

/** 搁我这儿的：别人落下、托我收着的东西，谁的、什么、说好哪天来拿。 */
public class HoldActivity extends BaseActivity {

    private LinearLayout box;
    /**
     * Empty means no search; it starts as "" rather than null because draw calls isEmpty on it.
     */
    private String key = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "搁我这儿的", "别人的东西在我手上", v -> finish()));
        EditText s = Ui.searchBox(this, "搜：谁的、什么、备注");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = sp.rightMargin = sp.topMargin = Ui.dp(this, 14);
        // Each edit stores the new text and redraws at once, so the results follow typing.
        Ui.onChange(s, t -> { key = t; draw(); });
        root.addView(s, sp);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        Hold.trim(this);
        draw();
    }

    private void draw() {
        // Everything is rebuilt from scratch, so repeated redraws never stack duplicate cards.
        box.removeAllViews();
        // Search mode returns early: there is no add button and no tip, and markTold is not
        // called.
        if (!key.isEmpty()) {
            List<Hold.I> hit = Hold.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 样对得上");
            for (Hold.I h : hit) c.body.addView(rowOf(h));
            box.addView(c.root);
            return;
        }
        TextView add = Ui.roundBtn(this, "＋ 收下一样", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askWhat());
        box.addView(add, lp);

        List<Hold.I> l = Hold.list(this);
        if (l.isEmpty()) {
            box.addView(Ui.empty(this, "📦", "手上没有别人的东西", "谁落下了、托你收着了，记在这儿"));
        } else {
            Ui.Card c = Ui.card(this, "还在我手上", l.size() + " 样，说好日子的在前");
            for (Hold.I h : l) c.body.addView(rowOf(h));
            box.addView(c.root);
        }
        List<Hold.I> gone = Hold.goneList(this);
        if (!gone.isEmpty()) {
            Ui.Card c = Ui.card(this, "已经拿走了的", "留 " + Hold.KEEP_GONE + " 天，点错了点开能撤回");
            for (Hold.I h : gone) c.body.addView(rowOf(h));
            box.addView(c.root);
        }
        String tip = "★<b>说好哪天来拿的</b>，到了那天还在你这儿，它提一句。\n\n"
                + "★没说哪天的，放过 " + Hold.IDLE + " 天它才温柔地问一次——东西是别人的，日子是你的。";
        // Only one alert is shown: idleSay is asked only when dueSay has nothing.
        Hold.I due = Hold.dueSay(this);
        if (due == null) due = Hold.idleSay(this);
        // markTold runs every time an alert is shown, including on redraws after an edit.
        if (due != null) { Hold.markTold(this); tip = Hold.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View rowOf(final Hold.I h) {
        // For example, a held item with a day and a note gives the age text, two spaces, the day
        // text, then the note on a second line. A returned item leaves out the day.
        String sub = h.agoText() + (h.hasDay() && h.has() ? "　" + h.dayText() : "") + (h.note.isEmpty() ? "" : "\n" + h.note);
        // A held and overdue item shows an alarm icon in red, a held item shows a box in the
        // accent colour, and a returned item shows a grey check with the label 拿走了.
        View r = Ui.row(this, h.has() ? (h.overdue() ? "⏰" : "📦") : "✅",
                h.has() ? (h.overdue() ? Pal.c(0xFFFF6B6B) : Pal.accent()) : Pal.c(0xFF93A2B5),
                h.whoVal() + "的" + h.whatVal(), sub, h.has() ? "" : "拿走了", v -> openSheet(h));
        // Returning true consumes the long press, so the tap action does not also open the sheet.
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + h.whatVal() + "」这条删掉？", "删了就不记得是谁的了",
                    new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        // Only choice 0 deletes; the second choice just closes.
                        if (i == 0) { Hold.remove(this, h.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Hold.I h) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // The day row is always added, even when no day was agreed.
        body.addView(Ui.row(this, "📅", Pal.c(0xFFFFA940), "说好哪天来拿", h.dayText(), "", null));
        if (!h.note.isEmpty()) body.addView(Ui.row(this, "📝", Pal.c(0xFF93A2B5), "当时说的", h.note, "", null));
        // A held item offers marking it taken back; a returned item offers undo instead. Both
        // offer delete.
        if (h.has()) {
            Ui.sheet(this, h.whoVal() + "的" + h.whatVal(), h.agoText(), body,
                    "人来拿走了", () -> { Hold.gone(this, h.id); toast("物归原主了。"); draw(); },
                    "删掉", () -> { Hold.remove(this, h.id); toast("删了。"); draw(); }).show();
        } else {
            Ui.sheet(this, h.whoVal() + "的" + h.whatVal(), "已经拿走了", body,
                    "其实还在我这儿", () -> { Hold.undo(this, h.id); toast("放回手上了。"); draw(); },
                    "删掉", () -> { Hold.remove(this, h.id); toast("删了。"); draw(); }).show();
        }
    }

    /* what → who → note → back day; a blank thing ends the chain */
    private void askWhat() {
        Ui.inputSheet(this, "是什么", "一把伞、一箱书、钥匙", "东西", "", s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "谁的", "名字或者称呼", "谁的", "", w -> {
                // The owner may be left blank; only a blank thing stops the chain.
                final String who = w.trim();
                Ui.inputSheet(this, "当时怎么说的", "「过两天来拿」「帮我收着」——空着也行", "那句话", "", n -> {
                    final String note = n.trim();
                    Ui.pickSheet(this, "说好哪天来拿", null, new String[]{"❔", "📅"},
                            new String[]{"没说哪天", "说好了一天"}, null, i -> {
                                // A back value of 0 stands for no agreed day.
                                if (i == 0) { save(who, what, note, 0); return; }
                                // The day picker is offered the current year and the next one.
                                int y = Calendar.getInstance().get(Calendar.YEAR);
                                Ui.pickDay(this, new int[]{y, y + 1}, ms -> save(who, what, note, ms));
                            }).show();
                }).show();
            }).show();
        }).show();
    }

    private void save(String who, String what, String note, long back) {
        Hold.add(this, who, what, note, back);
        toast("记下了，在你这儿。"); draw();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

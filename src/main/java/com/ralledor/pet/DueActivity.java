/*
 * Shows money that has been paid out and is expected back, under a search box, and lets the user
 * add, mark as back, undo or delete each entry. Each change goes through the static Due helpers
 * and then calls draw(), which rebuilds the whole list area from what Due returns. The search text
 * is held in key. When key is not empty, draw() shows only the matches. Adding an entry is a chain
 * of sheets: each sheet's callback opens the next one and keeps the earlier answers in final
 * locals until save() runs.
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

/** 还没回来的钱：押金、报销、退款，付出去那天记一笔，凭据一起记。 */
public class DueActivity extends BaseActivity {

    /**
     * Container that draw() empties and refills, so it always matches Due's current data.
     */
    private LinearLayout box;
    /**
     * Starts empty, so the first draw() shows the full page rather than search results.
     */
    private String key = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "还没回来的钱", "押金、报销、退款", v -> finish()));
        EditText s = Ui.searchBox(this, "搜：什么钱、找谁要、凭据");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = sp.rightMargin = sp.topMargin = Ui.dp(this, 14);
        // Every edit to the search box replaces key and redraws; clearing the box brings back the
        // add button, both lists and the tip.
        Ui.onChange(s, t -> { key = t; draw(); });
        root.addView(s, sp);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // Called once per creation, before the first draw(), so the first list comes from Due's
        // data after this call.
        Due.trim(this);
        draw();
    }

    private void draw() {
        // Clearing first makes each draw() a full rebuild; without it every change would stack a
        // second copy of the cards.
        box.removeAllViews();
        // Search mode returns early, so it shows no add button, no lists and no tip, and
        // dueSay/markTold are not reached while searching.
        if (!key.isEmpty()) {
            List<Due.D> hit = Due.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 笔对得上");
            for (Due.D d : hit) c.body.addView(rowOf(d));
            box.addView(c.root);
            return;
        }
        TextView add = Ui.roundBtn(this, "＋ 记一笔付出去的", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askWhat());
        box.addView(add, lp);

        List<Due.D> out = Due.list(this);
        if (out.isEmpty()) {
            box.addView(Ui.empty(this, "💰", "没有还搁在外面的钱", "押金、报销、退款，付出去那天就记一笔"));
        } else {
            Ui.Card c = Ui.card(this, "还在外面的", Due.phrase(this));
            for (Due.D d : out) c.body.addView(rowOf(d));
            box.addView(c.root);
        }
        List<Due.D> got = Due.gotList(this);
        if (!got.isEmpty()) {
            Ui.Card c = Ui.card(this, "拿回来了的", "留 " + Due.KEEP_BACK + " 天，点错了点开能撤回");
            for (Due.D d : got) c.body.addView(rowOf(d));
            box.addView(c.root);
        }
        String tip = "★<b>凭据那一格最值钱</b>：聊天记录、收款截图、转账备注——开口要的时候拿得出来。没凭据的那几笔，它一句都不提。\n\n"
                + "★说好的日子过了 " + Due.LATE1 + " 天它才提一嘴，同一笔隔 " + Due.AGAIN + " 天才再提。";
        Due.D due = Due.dueSay(this);
        // The alert is marked as told in the same draw() that puts it above the tip.
        if (due != null) { Due.markTold(this, due.id); tip = Due.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View rowOf(final Due.D d) {
        // The proof line is added only when proof() is true, and the handle is trimmed for
        // display.
        String sub = "该管 " + d.fromVal() + " 要　" + d.agoText() + (d.proof() ? "\n凭据：" + d.handle.trim() : "");
        // Icon and colour come from state: an outstanding entry with late() > 0 gets the alarm in
        // red, an outstanding entry that isn't late gets the money bag in the accent colour, and
        // an entry that is back gets the grey check. The right-hand text is the agreed day only
        // when hasDay() is true.
        View r = Ui.row(this, d.out() ? (d.late() > 0 ? "⏰" : "💰") : "✅",
                d.out() ? (d.late() > 0 ? Pal.c(0xFFFF6B6B) : Pal.accent()) : Pal.c(0xFF93A2B5),
                d.whatVal() + "　" + d.amountVal(), sub, d.out() ? (d.hasDay() ? d.dayText() : "") : "拿回来了", v -> openSheet(d));
        // Returning true consumes the long press, so the row's tap handler doesn't also open the
        // detail sheet.
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + d.whatVal() + "」这笔删掉？", "删了就没人替你记着了",
                    new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        // Only the first choice deletes; the second just closes the sheet.
                        if (i == 0) { Due.remove(this, d.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Due.D d) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "👤", Pal.c(0xFF7C9CFF), "该管谁要", d.fromVal(), "", null));
        if (d.out()) body.addView(Ui.row(this, "📅", Pal.c(0xFFFFA940), "说好哪天", d.dayText(), "", null));
        body.addView(Ui.row(this, "🧾", Pal.c(0xFF5AC8A8), "凭据", d.proof() ? d.handle.trim() : "没留", "", null));
        // Outstanding entries get "mark as back" as the main action, and returned entries get
        // "undo" instead. Both variants also offer delete.
        if (d.out()) {
            Ui.sheet(this, d.whatVal() + "　" + d.amountVal(), d.agoText(), body,
                    "拿回来了", () -> { Due.back(this, d.id); toast("回来了就好。"); draw(); },
                    "删掉", () -> { Due.remove(this, d.id); toast("删了。"); draw(); }).show();
        } else {
            Ui.sheet(this, d.whatVal() + "　" + d.amountVal(), "已经拿回来了", body,
                    "其实还没回来", () -> { Due.undo(this, d.id); toast("挂回去了。"); draw(); },
                    "删掉", () -> { Due.remove(this, d.id); toast("删了。"); draw(); }).show();
        }
    }

    /* what → amount → from → handle → back day; a blank name ends the chain */
    private void askWhat() {
        // Only a blank name stops the chain; amount, from and handle may be blank and are stored
        // trimmed.
        Ui.inputSheet(this, "什么钱", "押金、垫付的车票、等着退的款", "什么钱", "", s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "多少", "照你认得的写：200、大概两千", "多少", "", a -> {
                final String amount = a.trim();
                Ui.inputSheet(this, "该找谁要", "房东、公司财务、室友", "谁", "", f -> {
                    final String from = f.trim();
                    Ui.inputSheet(this, "凭据", "★聊天记录、收款截图、转账备注——开口要的时候拿得出来的那个", "凭据", "", h -> {
                        final String handle = h.trim();
                        Ui.pickSheet(this, "对方说哪天还", null, new String[]{"❔", "📅"},
                                new String[]{"没给日子", "说好了一天"}, null, i -> {
                                    // The first choice saves 0 as the back day, which is how this
                                    // screen records "no agreed day".
                                    if (i == 0) { save(what, amount, from, handle, 0); return; }
                                    // The day picker offers only the current year and the next
                                    // one.
                                    int y = Calendar.getInstance().get(Calendar.YEAR);
                                    Ui.pickDay(this, new int[]{y, y + 1}, ms -> save(what, amount, from, handle, ms));
                                }).show();
                    }).show();
                }).show();
            }).show();
        }).show();
    }

    private void save(String what, String amount, String from, String handle, long back) {
        Due.add(this, what, amount, from, handle, back);
        toast("记下了。"); draw();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

/*
 * Lists recorded spots of discomfort in two groups, those still going and those already healed,
 * and lets the user add one through a chain of input sheets. Each row opens a sheet where the user
 * can mark the entry healed, reopen it, edit the medicine note or delete it. All data is read and
 * written through Ache's static calls. After every change the page calls draw(), which rebuilds
 * the whole content box from Ache rather than patching single rows. draw() also puts a once-a-day
 * alert from Ache.dueSay in front of the tip text.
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

/** 什么时候开始：哪儿不舒服记一行，诊室里答得出「什么时候开始的」。 */
public class AcheActivity extends BaseActivity {

    /**
     * Everything below the header goes in here, so it must exist before the first draw().
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "什么时候开始", "不猜毛病，只把话说清楚", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // There is no onResume redraw, so the page reflects changes only when an action on this
        // page calls draw().
        draw();
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 记一处不舒服", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askWhere());
        box.addView(add, lp);

        List<Ache.A> on = Ache.ongoing(this);
        // With nothing ongoing, a placeholder takes the card's place; the healed card below is
        // simply left out when it is empty.
        if (on.isEmpty()) {
            box.addView(Ui.empty(this, "🌿", "眼下没有记着不舒服的地方",
                    "哪儿不对劲的那天写一行，比事后回想靠得住"));
        } else {
            // The subtitle carries the count, for example three open entries read "3 处…".
            Ui.Card c = Ui.card(this, "还没好的", on.size() + " 处，点开是给医生的那一句");
            for (Ache.A e : on) c.body.addView(rowOf(e));
            box.addView(c.root);
        }
        List<Ache.A> healed = Ache.healed(this);
        if (!healed.isEmpty()) {
            Ui.Card c = Ui.card(this, "已经好了的", "留着，下回同一处又来的时候数得出是第几趟");
            for (Ache.A e : healed) c.body.addView(rowOf(e));
            box.addView(c.root);
        }

        String tip = "★<b>它不猜是什么病。</b>只替你记下哪儿、什么感觉、多厉害、什么时候更明显——这几样正是医生开口要问的。\n\n"
                + "★同一处 " + Ache.THIRD_WINDOW + " 天里来了第 " + Ache.THIRD_TIMES + " 回，它会提一句要不要挂号；挂哪个科它不替你猜。\n\n"
                + "★好了就点一下「好了」：起止两头都在，「疼了几天」才答得上来。";
        Ache.A due = Ache.dueSay(this);
        // Both marks are written as soon as the alert is built, before the user has read it; the
        // toldToday check is what keeps later redraws on the same day from repeating it.
        if (due != null && !Ache.toldToday(this)) {
            Ache.markTold(this, due.where); Ache.markToldToday(this);
            tip = Ache.alertText(due) + "\n\n" + tip;
        }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View rowOf(final Ache.A e) {
        // Open entries read "已经 N 天" and healed ones read "前后 N 天"; the feeling gets its own line
        // only when one was recorded.
        String sub = e.agoText() + "，" + (e.ongoing() ? "已经 " : "前后 ") + e.days() + " 天"
                + (e.feel.isEmpty() ? "" : "\n" + e.feel) + "　" + e.levelText();
        // The badge appears from the second time in the window onward, so a first occurrence shows
        // none.
        int n = Ache.timesIn(this, e.where, Ache.THIRD_WINDOW);
        View r = Ui.row(this, e.ongoing() ? "📍" : "✅", e.ongoing() ? Pal.c(0xFFFF8A65) : Pal.c(0xFF93A2B5),
                e.whereVal() + (e.who.isEmpty() ? "" : "　" + e.who),
                sub, n > 1 ? "近 30 天第 " + n + " 回" : "", v -> openSheet(e));
        // Returning true consumes the long press, so the row's click handler does not also open
        // the sheet.
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + e.whereVal() + "」这条删掉？", "删了就数不出这是第几回了",
                    new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        // Only choice 0 deletes; the other choice just closes the sheet.
                        if (i == 0) { Ache.remove(this, e.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Ache.A e) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "🩺", Pal.accent(), "给医生的那一句", Ache.doctorLine(this, e), "", null));
        if (!e.factor.isEmpty())
            body.addView(Ui.row(this, "⏱", Pal.c(0xFFFFA940), "什么时候更明显", e.factor, "", null));
        body.addView(Ui.row(this, "💊", Pal.c(0xFF7C9CFF), "吃过什么药",
                e.meds.isEmpty() ? "没吃 / 没记" : e.meds, "改", v -> askMeds(e)));
        // The two sheets differ only in their main action, heal for open entries and reopen for
        // healed ones; both offer delete and both redraw afterwards.
        if (e.ongoing()) {
            Ui.sheet(this, e.whereVal(), e.agoText(), body, "好了", () -> {
                Ache.heal(this, e.id); toast("好了就好，这一趟记下了。"); draw();
            }, "删掉这条", () -> { Ache.remove(this, e.id); toast("删了。"); draw(); }).show();
        } else {
            Ui.sheet(this, e.whereVal(), "已经好了", body, "其实还没好", () -> {
                Ache.reopen(this, e.id); toast("又挂回「还没好的」里了。"); draw();
            }, "删掉这条", () -> { Ache.remove(this, e.id); toast("删了。"); draw(); }).show();
        }
    }

    private void askMeds(final Ache.A e) {
        // The answer is stored trimmed; a blank answer stores an empty string, which the sheet
        // shows as 没吃 / 没记.
        Ui.inputSheet(this, "吃过什么药", "药名和量；没吃就空着", "布洛芬 一片", e.meds, s -> {
            Ache.setMeds(this, e.id, s.trim()); toast("记上了。"); draw();
        }).show();
    }

    /* where → feel → level → factor → who; a blank place ends the chain */
    private void askWhere() {
        Ui.inputSheet(this, "哪儿不舒服", "照你会跟医生说的那样写：左边膝盖、右下腹", "哪儿", "", s -> {
            // A blank place stops the chain and saves nothing; every later question may be left
            // blank.
            if (s.trim().isEmpty()) return;
            final String where = s.trim();
            Ui.inputSheet(this, "什么感觉", "胀、刺、一跳一跳、酸——想不好可以空着", "感觉", "", f -> askLevel(where, f.trim())).show();
        }).show();
    }

    private void askLevel(final String where, final String feel) {
        String[] em = {"1", "2", "3", "4", "5", "❔"};
        String[] lb = {"1 轻轻的", "2 有点烦", "3 影响做事", "4 很难受", "5 受不了", "说不上来"};
        Ui.pickSheet(this, "有多厉害", "5 为最厉害", em, lb, null, i -> {
            // Choices 0–4 map to levels 1–5 and 说不上来 (index 5) maps to 0; picking "3 影响做事" gives i
            // = 2, so level 3.
            final int level = i < 5 ? i + 1 : 0;
            Ui.inputSheet(this, "什么时候更明显", "上楼、饭后、夜里——没发现就空着", "什么时候", "", f -> {
                final String factor = f.trim();
                Ui.inputSheet(this, "是谁不舒服", "空着就是你自己", "谁", "", w -> {
                    // The entry is saved only at the last step, so leaving any sheet in between
                    // records nothing.
                    Ache.add(this, w.trim(), where, feel, level, factor, "");
                    toast("记下了，从今天算起。"); draw();
                }).show();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

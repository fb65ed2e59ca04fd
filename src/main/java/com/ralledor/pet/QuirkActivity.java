/*
 * Shows the saved place-bound rules from Quirk on one scrolling page, split into a card of those
 * reported as nearby and a card of the rest, and lets the user add, edit or delete them. draw()
 * rebuilds everything under the header from Quirk's current data and is called again after every
 * add, edit or delete so the page matches storage. Adding is a chain of input sheets, askWhere to
 * askRule to askWhen to askPos, each passing its trimmed answers to the next, and only the last
 * step writes. Tapping a row opens a detail sheet whose edit and delete actions also end in
 * draw().
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class QuirkActivity extends BaseActivity {
    /**
     * Holds every view below the header; it must be created in onCreate before the first draw(),
     * which empties and refills it.
     */
    private LinearLayout box;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Pal.bg());
        ScrollView sc = new ScrollView(this); sc.addView(root); setContentView(sc);

        root.addView(Ui.pageHeader(this, "那边的讲究", "只有去过才知道的那些规矩", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }));

        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        root.addView(box);
        draw();
    }

    private void draw() {
        // Clearing first lets draw() run any number of times without stacking duplicate cards or
        // buttons.
        box.removeAllViews();

        TextView add = Ui.roundBtn(this, "＋ 添一条讲究", Pal.c(-10720390), false);
        LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(-2, -2); lpa.gravity = Gravity.CENTER_HORIZONTAL; lpa.topMargin = Ui.dp(this, 14); add.setLayoutParams(lpa);
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askWhere(); } });
        box.addView(add);

        // near is what Quirk reports as close by; all is the full list, used both for the empty
        // check and to derive the second card.
        List<Quirk.I> near = Quirk.around(this);
        List<Quirk.I> all = Quirk.list(this);
        boolean geo = Quirk.canGeo(this);

        if (all.isEmpty()) {
            Ui.Card c = Ui.card(this, "还没存过什么讲究", "吃过一次亏的那些，最值得写下来 —— 它不会再让你吃第二次");
            c.body.addView(Ui.row(this, "📍", Pal.accent(), "从最近那次开始",
                "楼下快递点几点下班、门诊周三下午打不打针", "添", new View.OnClickListener() { public void onClick(View v) { askWhere(); } }));
            box.addView(c.root);
        } else {
            if (!near.isEmpty()) {
                Ui.Card c = Ui.card(this, "你现在就在这一带", "这几条是走到这儿才浮出来的");
                for (final Quirk.I r : near) row(c, r, true);
                box.addView(c.root);
            }
            List<Quirk.I> rest = new ArrayList<Quirk.I>();
            // Matching by id drops every entry already shown in the nearby card, so no rule is
            // listed twice; with all ids 1,2,3 and near id 2, rest becomes 1,3 in all's order.
            for (Quirk.I r : all) { boolean in = false; for (Quirk.I n : near) if (n.id == r.id) in = true; if (!in) rest.add(r); }
            if (!rest.isEmpty()) {
                Ui.Card c = Ui.card(this, "别的各处", rest.size() + " 条，最近记的在上");
                for (Quirk.I r : rest) row(c, r, false);
                box.addView(c.root);
            }
        }

        StringBuilder tip = new StringBuilder();
        tip.append("★<b>它是你自己的经历簿，不是黄页。</b>噜噜不联网也不会替你补它没见过的半句 —— 上面写的每一条，都得是你站在那儿亲耳听见、或者亲身吃亏换来的。\n\n");
        tip.append("★<b>只有到了那儿它才提。</b>在别的场合，一句「那边周三下午不打针」纯属噪音。所以添的时候记得把它<b>记在你正站着的那个地方</b>。\n\n");
        tip.append("★<b>同一条一天最多浮一次。</b>天天被同一句话迎面撞上的人，三天之内就会学会无视这一页。\n\n");
        // The last tip says whether a position is available and states the fixed radius, appended
        // as the number 1.2.
        tip.append(geo ? "★眼下定位是通的。" : "★眼下拿不到位置，这一页暂时是一张普通清单。").append(1.2).append(" 公里以内才算「到了那儿」。");

        // A rule picked by dueSay is marked as told before it is shown, and its alert text is
        // placed above the tips in the same block.
        Quirk.I due = Quirk.dueSay(this);
        if (due != null) {
            Quirk.markTold(this, due.id);
        }
        if (due != null) {
            String alert = Quirk.alertText(due);
            String msg = alert + "\n\n" + tip;
            box.addView(Ui.tipBlock(this, msg));
        } else {
            box.addView(Ui.tipBlock(this, tip.toString()));
        }
    }

    /**
     * Builds one list row: the rule text plus the when text in full-width parentheses if set;
     * nearby rows get the pin icon, accent color and distance, others a page icon and no distance,
     * and tapping either opens the detail sheet.
     */
    private void row(Ui.Card c, final Quirk.I r, boolean here) {
        String sub = r.ruleVal();
        if (r.when != null && !r.when.isEmpty()) sub += "　（" + r.when + "）";
        c.body.addView(Ui.row(this,
            here ? "📍" : "📄",
            here ? Pal.accent() : Pal.c(-7101771),
            r.whereVal(), sub,
            here ? r.distText() : "",
            new View.OnClickListener() { public void onClick(View v) { openSheet(r); } }));
    }

    /**
     * A blank or whitespace-only answer ends the chain silently; otherwise the trimmed place goes
     * on to askRule.
     */
    private void askWhere() {
        Ui.inputSheet(this, "这是哪儿的规矩",
            "★写地名也行、写称呼也行：楼下快递点、陈叔家",
            "地方", "", new Ui.OnText() { public void ok(String t) { if (t.trim().isEmpty()) return; askRule(t.trim()); } }).show();
    }

    private void askRule(final String where) {
        Ui.inputSheet(this, "那句规矩是",
            "★照你当时听到的那个说法写：九点就下班、周三下午不打针",
            "那句话", "", new Ui.OnText() { public void ok(String t) { if (t.trim().isEmpty()) return; askWhen(where, t.trim()); } }).show();
    }

    /**
     * Unlike the earlier steps, an empty answer is accepted here and stored as an empty when.
     */
    private void askWhen(final String where, final String rule) {
        Ui.inputSheet(this, "什么时候才管用",
            "可以不写。写了的到时候会一起浮出来：周三下午、夜里十点后",
            "什么时候", "", new Ui.OnText() { public void ok(String t) { askPos(where, rule, t.trim()); } }).show();
    }

    private void askPos(final String where, final String rule, final String when) {
        // Any exception while reading the cached fix is swallowed and treated the same as having
        // no position.
        Loc.Fix f = null; try { f = Loc.cached(this); } catch (Exception e) {}
        boolean ok = f != null && f.valid();
        // fix is non-null only for a valid cached fix, so the pick handler needs to check nothing
        // else.
        final Loc.Fix fix = ok ? f : null;

        String[] txt = { "就在这儿", "没有位置" };
        String[] sub = { ok ? "拿现在的位置（" + f.accText() + "）" : "眼下没有位置可用，先按没位置的存",
            "★不用位置也能存，只是它不会再自己浮出来" };
        String[] emo = { "📍", "📄" };

        Ui.pickSheet(this, "把这条记在哪儿",
            "★「就在这儿」的意思是：以后走到这一带它才会出来",
            emo, txt, sub, new Ui.OnPick() {
                public void pick(int i) {
                    // Picking the second option, or having no fix, stores 0 and 0 as the position.
                    double lat = 0, lon = 0;
                    if (i == 0 && fix != null) { lat = fix.lat; lon = fix.lon; }
                    Quirk.add(QuirkActivity.this, where, rule, when, lat, lon);
                    Toast.makeText(QuirkActivity.this, "记住了。", Toast.LENGTH_SHORT).show();
                    draw();
                }
            }).show();
    }

    private void openSheet(final Quirk.I r) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);

        body.addView(Ui.row(this, "💬", Pal.accent(), "那句话", r.ruleVal(), "", null));
        body.addView(Ui.row(this, "🕒", Pal.c(-7101771), "什么时候才管用",
            r.when != null && !r.when.isEmpty() ? r.when : "没写（那就是任何时候）", "", null));
        body.addView(Ui.row(this, "📍", Pal.c(r.hasPos() ? -8610561 : -7101771),
            "位置", r.hasPos() ? "记过位置，走到那一带会浮出来" : "没记位置，只有搜才能找到它", "", null));

        body.addView(Ui.row(this, "✏️", Pal.c(-10827608),
            "改一下", "规矩变了、又打听清楚了、或者当时漏了半句",
            "改", new View.OnClickListener() { public void onClick(View v) { edit(r); } }));

        // The distance subtitle appears only when dist is zero or more; otherwise null is passed.
        Ui.sheet(this, r.whereVal(), r.dist >= 0 ? "离这儿" + r.distText() : null, body,
            null, null, "删掉这条", new Runnable() { public void run() {
                Quirk.remove(QuirkActivity.this, r.id);
                Toast.makeText(QuirkActivity.this, "删了。", Toast.LENGTH_SHORT).show();
                draw();
            }}).show();
    }

    private void edit(final Quirk.I r) {
        Ui.inputSheet(this, "那句话改成", "照现在的说法写", "那句话", r.rule, new Ui.OnText() {
            public void ok(String t) {
                // where and when are passed back unchanged, so only the rule text changes.
                Quirk.edit(QuirkActivity.this, r.id, r.where, t.trim(), r.when);
                Toast.makeText(QuirkActivity.this, "改好了。", Toast.LENGTH_SHORT).show(); draw();
            }
        }).show();
    }
}

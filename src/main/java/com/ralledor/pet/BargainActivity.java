/*
 * Records what a thing cost each time it was bought, and shows the older prices for the same
 * thing. onCreate builds the header and a search box, trims Bargain once, and draws. draw() shows
 * only the search hits while the search text is non-empty. Otherwise it shows an add button, every
 * record, and a tip that may carry a price-rise alert. Tapping a row opens a sheet comparing that
 * record with the previous one, the cheapest one, and the others Bargain.same returns. Adding a
 * record goes through four chained input sheets.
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

import java.util.List;

/** 上次买成多少：买完记一笔价钱，下回站在同一个货架前把旧数拿出来。 */
public class BargainActivity extends BaseActivity {

    private LinearLayout box;
    /**
     * Holds the current search text; an empty string means the normal list view.
     */
    private String key = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "上次买成多少", "同一个东西的旧价钱", v -> finish()));
        EditText s = Ui.searchBox(this, "搜：东西、店、单位");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = sp.rightMargin = sp.topMargin = Ui.dp(this, 14);
        Ui.onChange(s, t -> { key = t; draw(); });
        root.addView(s, sp);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // The trim runs before the first draw, so the list never shows records from before the
        // trim.
        Bargain.trim(this);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        // In search mode the add button, the full list and the tip are all skipped.
        if (!key.isEmpty()) {
            List<Bargain.I> hit = Bargain.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 笔对得上");
            for (Bargain.I p : hit) c.body.addView(rowOf(p));
            box.addView(c.root);
            return;
        }
        TextView add = Ui.roundBtn(this, "＋ 记一笔价钱", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askWhat());
        box.addView(add, lp);

        List<Bargain.I> all = Bargain.list(this);
        if (all.isEmpty()) {
            box.addView(Ui.empty(this, "🏷️", "还没记过价钱", "买完顺手记一笔：多少钱、在哪儿、多大一份"));
        } else {
            Ui.Card c = Ui.card(this, "记过的价", all.size() + " 笔，新记的在上；点开看同一件的旧价");
            for (Bargain.I p : all) c.body.addView(rowOf(p));
            box.addView(c.root);
        }

        String tip = "★<b>同名又同单位才算同一件。</b>「鸡蛋 30个」和「鸡蛋 10个」各算各的，不然比出来的只是份量。\n\n"
                + "★比上一次贵出两成以上它才吭声；几分钱的起落天天都有，天天喊就成了噪音。\n\n"
                + "★记过的价留 " + Bargain.KEEP_DAYS / 365 + " 年。";
        Bargain.Rise rise = Bargain.riseSay(this);
        // When riseSay returns a rise, markTold is called and the rise text is put above the
        // standing tip.
        if (rise != null) { Bargain.markTold(this); tip = Bargain.riseText(rise) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View rowOf(final Bargain.I p) {
        View r = Ui.row(this, "🏷️", Pal.accent(), p.fullVal(), p.shopVal() + "　" + p.agoText(),
                "¥" + Bargain.fmt(p.price), v -> openSheet(p));
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + p.whatVal() + "」这一笔删掉？", "¥" + p.moneyText() + "，" + p.shopVal(),
                    new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { Bargain.remove(this, p.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Bargain.I p) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        Bargain.I prev = Bargain.prev(this, p), low = Bargain.best(this, p);
        body.addView(Ui.row(this, "⏮", Pal.c(0xFF7C9CFF), "上一次",
                prev == null ? "这是头一回记它" : prev.shopVal() + "　" + prev.agoText(),
                prev == null ? "" : "¥" + prev.moneyText(), null));
        // The cheapest record is listed only when it is a different record, compared by id; when
        // this purchase is itself the cheapest, that row is left out.
        if (low != null && low.id != p.id)
            body.addView(Ui.row(this, "⬇️", Pal.c(0xFF5AC8A8), "记过最便宜的一次",
                    low.shopVal() + "　" + low.agoText(), "¥" + low.moneyText(), null));
        List<Bargain.I> same = Bargain.same(this, p);
        for (Bargain.I o : same)
            body.addView(Ui.row(this, "•", Pal.c(0xFF93A2B5), o.shopVal(), o.agoText(), "¥" + o.moneyText(), null));
        if (!p.note.isEmpty()) body.addView(Ui.row(this, "📝", Pal.c(0xFF93A2B5), "当时那句", p.note, "", null));
        // The sheet has no primary button, only "删掉这一笔".
        Ui.sheet(this, p.fullVal() + "　¥" + p.moneyText(),
                same.isEmpty() ? "同一件只记过这一笔" : "同一件另外还有 " + same.size() + " 笔", body,
                null, null, "删掉这一笔", () -> { Bargain.remove(this, p.id); toast("删了。"); draw(); }).show();
    }

    /* what → price → unit → shop; a blank name ends the chain, a price that is not a number stops it */
    private void askWhat() {
        Ui.inputSheet(this, "买的什么", "★名字写得和上回一样，才对得上", "鸡蛋", "", s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "花了多少钱", "写元，可以带小数", "12.5", "", m -> {
                final double yuan;
                // Text that does not parse as a number ends the chain with a toast, and so does a
                // negative number; 0 is accepted.
                try { yuan = Double.parseDouble(m.trim()); } catch (Exception e) { toast("没看懂这个数，这笔没记。"); return; }
                if (yuan < 0) { toast("没看懂这个数，这笔没记。"); return; }
                Ui.inputSheet(this, "多大一份", "30个、12卷、500ml——★单位不同不拿来比", "单位", "", u -> {
                    final String unit = u.trim();
                    Ui.inputSheet(this, "在哪儿买的", "可以空着", "哪家", "", h -> {
                        // The shop name is trimmed and may be empty, and the note is always saved
                        // as an empty string.
                        Bargain.add(this, what, h.trim(), yuan, unit, "");
                        toast("记下了。"); draw();
                    }).show();
                }).show();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 撂下的那些：读到一半、修到一半的事，连同接上就能走的那一步。 */
public class ShelfActivity extends BaseActivity {
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "撂下的那些", "读到一半、修到一半的那些事", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        List<Shelf.P> open = Shelf.openList(this);
        Ui.Card k = Ui.card(this, "还搁着的", "最久没动的在上面；点一下接着走或者就到这儿");
        if (open.isEmpty()) k.body.addView(Ui.empty(this, "🧰", "没有搁着的事", "停下来之前，把下一步写下来再走"));
        for (final Shelf.P p : open) k.body.addView(longDrop(Ui.row(this, "🧰", Pal.c(p.days() >= Shelf.ASK_AFTER ? 0xFFFFB86C : 0xFF7C9CFF),
                p.whatVal(), p.agoText() + (p.stepVal().isEmpty() ? "" : " · 下一步：" + p.stepVal()),
                p.pick > 0 ? "捡起来过 " + p.pick + " 次" : "", v -> openSheet(p)), p));
        box.addView(k.root);

        List<Shelf.P> let = Shelf.letList(this);
        if (!let.isEmpty()) {
            Ui.Card l = Ui.card(this, "就到这儿了的", "放下也是一种结尾；点一下还能再捡起来");
            for (final Shelf.P p : let) l.body.addView(longDrop(Ui.row(this, "🍂", Pal.c(0xFF93A2B5), p.whatVal(),
                    p.ending.isEmpty() ? "没写结尾" : p.ending, "", v ->
                            Ui.sheet(this, p.whatVal(), p.ending, null, "再捡起来", () -> {
                                Shelf.reopen(this, p.id); toast("又搁回架子上了"); draw();
                            }, "删掉", () -> { Shelf.remove(this, p.id); toast("删掉了"); draw(); }).show()), p));
            box.addView(l.root);
        }

        TextView add = Ui.pill(this, "＋ 搁下一件", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askWhat());
        box.addView(add);

        Shelf.P due = Shelf.dueSay(this);
        if (due != null) Shelf.markTold(this, due.id);
        String tip = "★搁下的时候写一句「接上就能往下走的是哪一步」，回来时就不用从头想。\n"
                + "★搁了 " + Shelf.ASK_AFTER + " 天以上，它会问起最久的那件，同一件 " + Shelf.ASK_EVERY + " 天里只问一次。";
        box.addView(Ui.tipBlock(this, due == null ? tip : Shelf.alertText(due) + "\n\n" + tip));
    }

    private View longDrop(View r, final Shelf.P p) {
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + p.whatVal() + "」不记了？", null, new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { Shelf.remove(this, p.id); toast("删掉了"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Shelf.P p) {
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        if (!p.whyVal().isEmpty()) body.addView(Ui.row(this, "💭", Pal.c(0xFF8FA3C0), "当时停下的那句", p.whyVal(), "", null));
        body.addView(Ui.row(this, "✏️", Pal.accent(), "改一下", p.stepVal().isEmpty() ? "还没写下一步" : "下一步：" + p.stepVal(), "改", v -> {
            d[0].dismiss();
            ask(p.what, p.step, p.why, (w, s, y) -> { Shelf.edit(this, p.id, w, s, y); toast("改好了"); draw(); });
        }));
        body.addView(Ui.row(this, "🍂", Pal.c(0xFF93A2B5), "就到这儿了", "不再接着做，写一句结尾", "", v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "就到这儿了", "写一句结尾；可以不写", "读到第三章，够了", "", e -> {
                Shelf.letGo(this, p.id, e.trim()); toast("放下了"); draw();
            }).show();
        }));
        d[0] = Ui.sheet(this, p.whatVal(), p.agoText(), body, "今天又动了一下", () -> {
            Shelf.touch(this, p.id); toast("接上了"); draw();
        }, "删掉", () -> { Shelf.remove(this, p.id); toast("删掉了"); draw(); });
        d[0].show();
    }

    private interface OnThree { void got(String what, String step, String why); }

    private void ask(String what, final String step, final String why, final OnThree then) {
        Ui.inputSheet(this, "撂下的是什么", "读到一半的书、修到一半的柜子", "《百年孤独》", what, w -> {
            final String wh = w.trim();
            if (wh.isEmpty()) return;
            Ui.inputSheet(this, "接上就能往下走的是哪一步", "可以不写", "从第 7 章开头读", step, s -> {
                final String st = s.trim();
                Ui.inputSheet(this, "当时为什么停", "可以不写", "人名太多记不住", why, y -> then.got(wh, st, y.trim())).show();
            }).show();
        }).show();
    }

    private void askWhat() {
        ask("", "", "", (w, s, y) -> { Shelf.add(this, w, s, y); toast("搁下了，下一步也记着"); draw(); });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

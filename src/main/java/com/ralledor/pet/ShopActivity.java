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

/** 买点什么：想买的写下来，买到了勾掉，勾掉的会自己回到常买里。 */
public class ShopActivity extends BaseActivity {
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "买点什么", "勾掉的东西会自己回到常买里", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        List<Shop.G> todo = Shop.todo(this);
        long money = Shop.estimate(this, todo);
        Ui.Card k = Ui.card(this, "要买的", todo.size() + " 样" + (money > 0 ? "，估摸 " + Ledger.fmt(money) + " 元" : "") + "；点一下勾掉");
        if (todo.isEmpty()) k.body.addView(Ui.empty(this, "🛒", "清单是空的", "想买什么添进去，买过的会回到常买里"));
        for (final Shop.G g : todo) {
            View r = Ui.row(this, "🛒", Pal.c(0xFF7C9CFF), g.nameText(), g.cents > 0 ? "大概 " + Ledger.fmt(g.cents) + " 元" : "",
                    "", v -> openSheet(g.id));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "「" + g.nameText() + "」不买了？", null, new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, i -> {
                            if (i == 0) { Shop.remove(this, g.id); toast("删掉了"); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(r);
        }
        box.addView(k.root);

        TextView add = Ui.pill(this, "＋ 添一样", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.bottomMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askName());
        box.addView(add);

        List<Shop.G> often = Shop.often(this);
        if (!often.isEmpty()) {
            Ui.Card o = Ui.card(this, "常买的", "买过的都在这儿；点一下放回清单");
            for (final Shop.G g : often) o.body.addView(Ui.row(this, g.done ? "↩️" : "🛒", Pal.c(g.done ? 0xFF5AC8A8 : 0xFF93A2B5),
                    g.nameText(), "买过 " + g.bought + " 次", g.done ? "再买" : "在单子上", !g.done ? null : v -> {
                        Shop.G cur = Shop.find(this, g.id); if (cur == null) return;
                        Shop.uncheck(this, cur); toast("放回清单了"); draw();
                    }));
            box.addView(o.root);
        }
        final int nDone = Shop.doneList(this).size();
        if (nDone > 0) {
            box.addView(Ui.row(this, "🧹", Pal.c(0xFF8FA3C0), "清掉勾过的 " + nDone + " 样", "清掉的就不在常买里了", "", v ->
                    Ui.pickSheet(this, "清掉勾过的 " + nDone + " 样？", "它们买过几次也一起忘掉", new String[]{"🧹", "🙅"},
                            new String[]{"清掉", "留着"}, null, i -> {
                                if (i == 0) { toast("清掉了 " + Shop.clearDone(this) + " 样"); draw(); }
                            }).show()));
        }

        String say = Shop.dueSay(this);
        String tip = "★价钱可以不写；写了的，上面替你加一加大概要带多少钱。\n"
                + "★傍晚五点到八点之间，清单上还有东西的话，它顺口提一句，一天一次。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private void openSheet(long id) {
        final Shop.G g = Shop.find(this, id);
        if (g == null) { draw(); return; }
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "💰", Pal.c(0xFFFFB86C), "大概多少钱", g.cents > 0 ? Ledger.fmt(g.cents) + " 元" : "没写", "改", v -> {
            d[0].dismiss();
            askPrice(g.cents > 0 ? Ledger.fmt(g.cents) : "", c -> { g.cents = c; Shop.update(this, g); toast("改好了"); draw(); });
        }));
        d[0] = Ui.sheet(this, g.nameText(), g.bought > 0 ? "买过 " + g.bought + " 次" : null, body, "买到了", () -> {
            Shop.check(this, g); toast("勾掉了"); draw();
        }, "删掉", () -> { Shop.remove(this, g.id); toast("删掉了"); draw(); });
        d[0].show();
    }

    private interface OnCents { void got(long cents); }

    private void askPrice(String init, final OnCents then) {
        Ui.inputSheet(this, "大概多少钱", "单位是元；可以不写", "12.5", init, s -> {
            long cents = 0;
            if (!s.trim().isEmpty()) {
                try { cents = Math.round(Double.parseDouble(s.trim()) * 100); } catch (Exception e) { toast("价钱写个数字，比如 12.5"); return; }
            }
            then.got(Math.max(0, cents));
        }).show();
    }

    private void askName() {
        Ui.inputSheet(this, "买什么", null, "牛奶", "", n -> {
            final String name = n.trim();
            if (name.isEmpty()) return;
            askPrice("", c -> { Shop.add(this, name, c); toast("加进清单了"); draw(); });
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 人情账：谁的钱还在谁那儿。 */
public class SplitActivity extends BaseActivity {

    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        page.setPadding(pad, pad, pad, pad);
        sv.addView(page);
        setContentView(sv);
        page.addView(Ui.pageHeader(this, "人情账", "谁的钱还在谁那儿", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★一笔一笔记：谁、谁垫的、多少。同一个人的会自己合起来，两边一抵剩多少就是多少。\n"
              + "★点一个人可以「两清」，他名下没结的就都算结了；记过的还留着，长按能删。"));
        draw();
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 记一笔", Pal.accent(), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(add, lp);
        add.setOnClickListener(v -> askWho());

        List<Split.Person> ps = Split.people(this);
        String sum = Split.summary(this);
        Ui.Card k = Ui.card(this, "还没结的", sum == null ? "谁也不欠谁的" : sum);
        if (ps.isEmpty()) k.body.addView(Ui.empty(this, "🤝", "干干净净", "替人垫了钱、或者别人先垫了，记一笔"));
        for (final Split.Person p : ps) {
            k.body.addView(Ui.row(this, p.cents > 0 ? "↗️" : "↘️", p.cents > 0 ? Pal.c(0xFFFFA940) : Pal.c(0xFF7C9CFF),
                    p.head(), (p.cents > 0 ? "他还没给" : "我还没给") + "，" + p.count + " 笔",
                    Ledger.fmt(Math.abs(p.cents)), v -> Ui.sheet(this, p.head(),
                            (p.cents > 0 ? "他还没给你 " : "你还没给他 ") + Ledger.fmt(Math.abs(p.cents)),
                            null, "两清了", () -> {
                                Split.settle(this, p.who);
                                Toast.makeText(this, "两清了", Toast.LENGTH_SHORT).show();
                                draw();
                            }, null, null).show()));
        }
        box.addView(k.root);

        List<Split.R> all = new Split(this).all();
        if (!all.isEmpty()) {
            Ui.Card h = Ui.card(this, "记过的", all.size() + " 笔，长按删掉");
            SimpleDateFormat f = new SimpleDateFormat("M月d日", Locale.CHINA);
            for (final Split.R r : all) {
                View row = Ui.row(this, r.done ? "✅" : "🧾", r.done ? Pal.c(0xFFB6C2D0) : Pal.c(0xFF5AC8A8),
                        r.who + " · " + r.dirText() + (r.done ? "（已结）" : ""),
                        f.format(new Date(r.time)) + (r.note.isEmpty() ? "" : " · " + r.note),
                        Ledger.fmt(Math.abs(r.cents)), null);
                row.setOnLongClickListener(v -> {
                    Ui.pickSheet(this, "这一笔不要了？", r.who + " " + r.dirText() + " " + Ledger.fmt(Math.abs(r.cents)),
                            new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, w -> {
                                if (w == 0) { Split.remove(this, r.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); draw(); }
                            }).show();
                    return true;
                });
                h.body.addView(row);
            }
            box.addView(h.root);
        }
    }

    private void askWho() {
        Ui.inputSheet(this, "跟谁", "名字或者称呼", "小王 / 室友", "", s -> {
            final String who = s == null ? "" : s.trim();
            if (who.isEmpty()) return;
            Ui.pickSheet(this, "谁垫的", who, new String[]{"↗️", "↘️"},
                    new String[]{"我垫的", "他垫的"}, new String[]{"他还没给我", "我还没给他"}, w ->
                    askAmount(who, w == 0)).show();
        }).show();
    }

    private void askAmount(final String who, final boolean mePaid) {
        Ui.inputSheet(this, "多少钱", who + (mePaid ? " · 我垫的" : " · 他垫的"), "比如 36.5", "", s -> {
            String x = s == null ? "" : s.trim();
            if (x.isEmpty()) return;
            long cents;
            try { cents = Math.round(Double.parseDouble(x) * 100); } catch (Exception e) { cents = 0; }
            if (cents <= 0) {
                Toast.makeText(this, "写个大于 0 的数", Toast.LENGTH_SHORT).show();
                return;
            }
            final long amount = cents;
            Ui.inputSheet(this, "为了什么", "不写也行，直接点好", "午饭 AA / 代买", "", n -> {
                Split.add(this, who, amount, mePaid, n == null ? "" : n.trim());
                Toast.makeText(this, "记下了", Toast.LENGTH_SHORT).show();
                draw();
            }).show();
        }).show();
    }
}

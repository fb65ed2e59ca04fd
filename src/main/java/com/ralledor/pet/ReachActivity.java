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

/** 什么时候能打给他：记的是对方方便的钟点，不是号码。 */
public class ReachActivity extends BaseActivity {
    private static final String[] DAYS = {"每天", "周一到周五", "周末", "除了周六"};
    // Bit n is Calendar.DAY_OF_WEEK n (1 = Sunday), so every day is bits 1..7.
    private static final int[] MASK = {0xFE, 0x7C, 0x82, 0x7E};
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "什么时候能打给他", "记的是钟点，不是号码", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        List<Reach.I> all = Reach.list(this);
        Ui.Card k = Ui.card(this, "这些人", "现在能打的排在前面；点一下看细节，长按删");
        if (all.isEmpty()) k.body.addView(Ui.empty(this, "📞", "还没记谁", "记下他什么时候方便，到点它提醒你"));
        for (final Reach.I p : all) {
            int lv = p.level();
            View r = Ui.row(this, lv == 4 ? "⏳" : lv == 3 ? "📞" : lv == 2 ? "🕐" : "🌙",
                    Pal.c(lv >= 3 ? 0xFF5AC8A8 : lv == 2 ? 0xFFFFB86C : 0xFF93A2B5), p.who,
                    p.winText() + " · " + p.daysText() + (p.diff == 0 ? "" : " · 那边" + (p.diff > 0 ? "快 " : "慢 ") + Math.abs(p.diff) + " 小时")
                            + " · " + p.agoText(),
                    p.stateText(), v -> openSheet(p.id));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "不记「" + p.who + "」了？", null, new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, i -> {
                            if (i == 0) { Reach.remove(this, p.id); toast("删掉了"); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(r);
        }
        box.addView(k.root);

        TextView add = Ui.pill(this, "＋ 记一个人", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askWho());
        box.addView(add);

        Reach.I due = Reach.dueSay(this);
        if (due != null) Reach.markTold(this, due);
        String tip = "★钟点按对方那边算：在外地、在国外的，写上那边比这边快几个小时。\n"
                + "★午饭后那一个半小时（12:30 到 14:00）默认不算方便，点开可以关掉。\n"
                + "★到了能打的钟点，它一天只提一次同一个人。";
        box.addView(Ui.tipBlock(this, due == null ? tip : Reach.alertText(due) + "\n\n" + tip));
    }

    private void openSheet(long id) {
        final Reach.I p = Reach.get(this, id);
        if (p == null) { draw(); return; }
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "🕐", Pal.accent(), "方便的钟点", p.winText() + " · " + p.daysText(), "改", v -> {
            d[0].dismiss();
            askWindow(p.who, (from, to, mask, diff) -> {
                Reach.I cur = Reach.get(this, p.id);
                Reach.setWindow(this, p.id, from, to, mask, diff, cur == null ? p.noon : cur.noon); toast("改好了"); draw();
            });
        }));
        body.addView(Ui.switchRow(this, "🍱", Pal.c(0xFFFFB86C), "午饭后别打", "12:30 到 14:00 不算方便", p.noon,
                (v, on) -> { Reach.setWindow(this, p.id, p.from, p.to, p.mask, p.diff, on); draw(); }));
        body.addView(Ui.row(this, "📝", Pal.c(0xFF8FA3C0), "备注", p.note.isEmpty() ? "先发语音、周日晚上好打通…" : p.note, "写", v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "备注", null, "先发语音", p.note, s -> { Reach.setNote(this, p.id, s.trim()); toast("记下了"); draw(); }).show();
        }));
        d[0] = Ui.sheet(this, p.who, p.stateText() + " · " + p.agoText(), body, "刚打过", () -> {
            Reach.markCalled(this, p.id); toast("记下了，今天说过话了"); draw();
        }, "删掉", () -> { Reach.remove(this, p.id); toast("删掉了"); draw(); });
        d[0].show();
    }

    private interface OnWindow { void got(int from, int to, int mask, int diff); }

    private void askWindow(String who, final OnWindow then) {
        Ui.inputSheet(this, who + "几点起方便", "按他那边的钟点写", "19:30", "", f -> {
            if (f.trim().isEmpty()) return;
            final int from = Reach.parseClock(f);
            if (from < 0) { toast("没看懂这个钟点，写成 19:30 这样"); return; }
            Ui.inputSheet(this, "到几点为止", "过了半夜就写第二天的钟点，比如 1:00", "22:00", "", t -> {
                if (t.trim().isEmpty()) return;
                final int to = Reach.parseClock(t);
                if (to < 0) { toast("没看懂这个钟点，写成 22:00 这样"); return; }
                Ui.pickSheet(this, "哪几天方便", null, new String[]{"📅", "💼", "🛋", "📆"}, DAYS, null, i ->
                        Ui.inputSheet(this, "那边比这边快几个小时", "同一个时区写 0，慢就写负数", "0", "0", h -> {
                            int diff = 0;
                            try { diff = Integer.parseInt(h.trim()); } catch (Exception ignored) {}
                            then.got(from, to, MASK[i], Math.max(-23, Math.min(23, diff)));
                        }).show()).show();
            }).show();
        }).show();
    }

    private void askWho() {
        Ui.inputSheet(this, "打给谁", "写个称呼", "妈妈", "", w -> {
            final String who = w.trim();
            if (who.isEmpty()) return;
            askWindow(who, (from, to, mask, diff) -> {
                Reach.add(this, who, from, to, mask, diff, true, "");
                toast("记下了"); draw();
            });
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

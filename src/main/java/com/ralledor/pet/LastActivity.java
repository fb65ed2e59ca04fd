package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 末班车几点：记下那一班几点走，入夜之后该动身了它才开口。 */
public class LastActivity extends BaseActivity {

    /** Bit n is Calendar day-of-week n (SUNDAY = 1 … SATURDAY = 7), so every day is bits 1..7. */
    private static final int EVERY = 0xFE;

    private LinearLayout box;
    private String key = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "末班车几点", "入夜之后它才睁眼", v -> finish()));
        EditText s = Ui.searchBox(this, "搜：线路、上车的地方、备注");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = sp.rightMargin = sp.topMargin = Ui.dp(this, 14);
        Ui.onChange(s, t -> { key = t; draw(); });
        root.addView(s, sp);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        draw();
    }

    private void draw() {
        box.removeAllViews();
        if (!key.isEmpty()) {
            List<Last.I> hit = Last.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 趟对得上");
            for (Last.I d : hit) c.body.addView(rowOf(d));
            box.addView(c.root);
            return;
        }
        TextView add = Ui.roundBtn(this, "＋ 记一趟末班车", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askLine());
        box.addView(add, lp);

        List<Last.I> l = Last.list(this);
        if (l.isEmpty()) {
            box.addView(Ui.empty(this, "🚆", "还没记过末班车", "常坐的那一班几点走，记一次就行"));
        } else {
            Ui.Card c = Ui.card(this, "记着的末班车", "离发车最近的在上，今天已经走了的沉底");
            for (Last.I d : l) c.body.addView(rowOf(d));
            box.addView(c.root);
        }
        String tip = "★<b>晚上 " + Last.NIGHT + " 点以后它才开口</b>，白天提末班车只是噪音。"
                + (Last.night() ? "" : "眼下还早，它闭着眼。") + "\n\n"
                + "★没赶上就点一下「没赶上」：下回它提前 " + Last.NUDGE + " 分钟说，最多提前 90 分钟。\n\n"
                + "★周末常常晚一点或早一点收班，可以单独调。";
        Last.I due = Last.dueSay(this);
        if (due != null) { Last.markTold(this, due); tip = Last.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View rowOf(final Last.I d) {
        String sub = d.daysText() + "　" + d.weText() + "\n" + d.leadText() + (d.note.isEmpty() ? "" : "\n" + d.note);
        View r = Ui.row(this, "🚆", d.shouldGo() ? Pal.c(0xFFFF6B6B) : d.gone() ? Pal.c(0xFF93A2B5) : Pal.accent(),
                d.line + (d.spot.isEmpty() ? "" : "（" + d.spot + "）"), sub,
                Last.toldToday(this, d) ? "今天说过了" : d.stateText(), v -> openSheet(d));
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + d.line + "」不记了？", null, new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { Last.remove(this, d.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Last.I d) {
        final Dialog[] ref = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(act(ref, "🏃", Pal.c(0xFFFF6B6B), "没赶上", "下回提前 " + Last.NUDGE + " 分钟说", () -> {
            Last.learn(this, d.id, false);
            Last.I n = Last.get(this, d.id);
            toast(n == null ? "记下了。" : "记下了，下回提前 " + n.lead + " 分钟说。"); draw(); }));
        body.addView(act(ref, "🕚", Pal.c(0xFF7C9CFF), "发车时间改了", "现在记的是平日 " + Reach.hhmm(d.when), () ->
                askClock(d.line, m -> { Last.setWhen(this, d.id, m); toast("改好了。"); draw(); })));
        body.addView(act(ref, "📆", Pal.c(0xFF5AC8A8), "哪几天、周末、提前多久", d.daysText() + "　" + d.weText(), () -> askBasic(d)));
        body.addView(act(ref, "📝", Pal.c(0xFF93A2B5), "备注", d.note.isEmpty() ? "换乘、哪个口进站" : d.note, () ->
                Ui.inputSheet(this, "备注", "换乘、哪个口进站", "备注", d.note, s -> {
                    Last.setNote(this, d.id, s.trim()); draw(); }).show()));
        ref[0] = Ui.sheet(this, d.line, d.stateText(), body,
                "赶上了", () -> { Last.learn(this, d.id, true); toast("赶上了就好。"); draw(); },
                "删掉", () -> { Last.remove(this, d.id); toast("删了。"); draw(); });
        ref[0].show();
    }

    private void askBasic(final Last.I d) {
        final int[] masks = {EVERY, 0x7C, 0x82};
        Ui.pickSheet(this, "哪几天有", null, new String[]{"7", "5", "2"}, new String[]{"每天", "工作日", "周末"}, null, mi -> {
            final int[] shifts = {0, 30, 60, -30};
            Ui.pickSheet(this, "周末和平日比", null, new String[]{"=", "+", "+", "-"},
                    new String[]{"一样", "晚 30 分钟", "晚 60 分钟", "提前 30 分钟"}, null, si -> {
                        final int[] leads = {10, 15, 20, 30, 45};
                        Ui.pickSheet(this, "提前多久说", null, new String[]{"10", "15", "20", "30", "45"},
                                new String[]{"10 分钟", "15 分钟", "20 分钟", "30 分钟", "45 分钟"}, null, li -> {
                                    Last.setBasic(this, d.id, masks[mi], shifts[si], leads[li]);
                                    toast("改好了。"); draw();
                                }).show();
                    }).show();
        }).show();
    }

    private interface OnMin { void min(int m); }

    /** Asks a clock time; one that does not parse stops with a toast. */
    private void askClock(String line, final OnMin cb) {
        Ui.inputSheet(this, line + " 几点发车", "平日那一班，写成 23:10", "23:10", "", s -> {
            int m = Reach.parseClock(s);
            if (m < 0) { toast("没看懂几点，写成 23:10 这样"); return; }
            cb.min(Last.norm(m));
        }).show();
    }

    /* line → spot → clock */
    private void askLine() {
        Ui.inputSheet(this, "哪一班", "地铁 2 号线、夜班 N12", "线路", "", s -> {
            if (s.trim().isEmpty()) return;
            final String line = s.trim();
            Ui.inputSheet(this, "在哪上车", "可以空着", "站名", "", p -> {
                final String spot = p.trim();
                askClock(line, m -> {
                    Last.add(this, line, spot, m, EVERY, 0, Last.LEAD, "");
                    toast("记下了，入夜之后它盯着。"); draw();
                });
            }).show();
        }).show();
    }

    /** 底部卡里的一行动作：先关卡，再做事。 */
    private View act(final Dialog[] d, String emoji, int color, String title, String sub, final Runnable r) {
        return Ui.row(this, emoji, color, title, sub, "", v -> { if (d[0] != null) d[0].dismiss(); r.run(); });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

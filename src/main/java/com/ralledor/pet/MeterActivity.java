/*
 * Shows each self-made measurement series as a card with its trend phrase and streak, a row to
 * record today's value, an optional goal row, the latest five values and a settings row. Values
 * are the longs that Meter.parseMilli returns, and they are formatted back with fmt/fmtNum. Each
 * day holds one value, so recording again on the same day replaces it. Every edit writes through
 * Meter and redraws. The spoken note is shown at most once a day through toldToday/markTold.
 */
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

/** 还在变的那些数：你自己立的尺，一天记一个数，看它往哪走。 */
public class MeterActivity extends BaseActivity {
    /**
     * Holds the series cards and the add button; the header stays outside it.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "还在变的那些数", "血糖、血压、身高，你自己立的尺", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        List<Meter.S> all = Meter.series(this);
        if (all.isEmpty()) box.addView(Ui.empty(this, "📏", "还没立过尺", "想盯着哪个数，就先立一把尺"));
        for (final Meter.S s : all) {
            int streak = Meter.streakDays(this, s.id);
            Ui.Card k = Ui.card(this, s.nameText() + (s.priv ? " 🔒" : ""),
                    Meter.trendPhrase(this, s) + (streak > 1 ? "已经连着记了 " + streak + " 天。" : ""));
            Meter.V t = Meter.today(this, s.id);
            // Once today has a value, the hint says that recording again changes it, and the right
            // side shows today's formatted value.
            k.body.addView(Ui.row(this, "✏️", Pal.accent(), "记今天的数", t == null ? "点进去写个数就行" : "再记就是改今天的",
                    t == null ? "记" : s.fmt(t.milli), v -> askValue(s)));
            // A goal of 0 means no goal, and clearing the goal input stores 0.
            if (s.goal != 0) {
                boolean ok = Meter.reached(this, s);
                k.body.addView(Ui.row(this, ok ? "🎉" : "🎯", Pal.c(ok ? 0xFF5AC8A8 : 0xFFFFB86C), "你定的线",
                        ok ? "已经到了" : s.higherBetter ? "往上够" : "往下降", s.fmt(s.goal), null));
            }
            List<Meter.V> vs = Meter.values(this, s.id);
            // Walks back from the last stored value, at most five: with 8 values it shows indices
            // 7, 6, 5, 4 and 3.
            for (int i = vs.size() - 1; i >= 0 && i >= vs.size() - 5; i--) {
                final Meter.V v0 = vs.get(i);
                View r = Ui.row(this, "•", Pal.c(0xFF93A2B5), dayText(v0.day), v0.note, s.fmt(v0.milli), null);
                r.setOnLongClickListener(v -> {
                    Ui.pickSheet(this, dayText(v0.day) + "那个数不要了？", s.fmt(v0.milli), new String[]{"🗑", "🙅"},
                            new String[]{"删掉", "留着，我点错了"}, null, i2 -> {
                                // Only index 0 deletes that day's value.
                                if (i2 == 0) { Meter.dropDay(this, s.id, v0.day); toast("删掉了"); draw(); }
                            }).show();
                    return true;
                });
                k.body.addView(r);
            }
            k.body.addView(Ui.row(this, "⚙️", Pal.c(0xFF8FA3C0), "这把尺", "改名字、单位、目标，或者收起来", "", v -> openSheet(s)));
            box.addView(k.root);
        }

        TextView add = Ui.pill(this, "＋ 立一把尺", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askName());
        box.addView(add);

        String say = null;
        // markTold is called only when a series is due, so a day with nothing to say does not use
        // up the once-a-day note.
        if (!Meter.toldToday(this)) {
            Meter.S due = Meter.dueSay(this);
            if (due != null) { Meter.markTold(this); say = Meter.sayText(this, due); }
        }
        String tip = "★一天一个数，同一天再记就是改。比的是这七天和上一个七天的中位数，偶尔一天高低不算数。\n"
                + "★单位只是一串字，不换算。上了锁的尺，它在别处不提。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private static String dayText(int day) {
        // Reads an int in yyyyMMdd form: day / 100 % 100 is the month and day % 100 is the day of
        // the month.
        return (day / 100 % 100) + " 月 " + (day % 100) + " 日";
    }

    private void askValue(final Meter.S s) {
        Meter.V t = Meter.today(this, s.id);
        Ui.inputSheet(this, s.nameText() + "今天是多少", s.unit.isEmpty() ? null : "单位：" + s.unit, "65.3",
                t == null ? "" : s.fmtNum(t.milli), x -> {
                    if (x.trim().isEmpty()) return;
                    long milli = Meter.parseMilli(x);
                    // parseMilli returns Long.MIN_VALUE for text it cannot read.
                    if (milli == Long.MIN_VALUE) { toast("这不像个数，写成 65.3 这样"); return; }
                    // Writes under today's key and keeps the note of today's existing entry, so
                    // recording again overwrites only the number.
                    Meter.put(this, s.id, Meter.todayKey(), milli, t == null ? "" : t.note);
                    toast("记下了"); draw();
                }).show();
    }

    private void openSheet(final Meter.S s) {
        // The same one-element array lets the rows dismiss a dialog that is created at the end of
        // this method.
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "✏️", Pal.accent(), "名字和单位", s.nameText(), s.unit, v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "叫什么", null, "血糖", s.name, n -> {
                // A blank name stops the edit, while the unit that follows may be left blank.
                if (n.trim().isEmpty()) return;
                Ui.inputSheet(this, "单位", "可以不写", "mmol/L", s.unit, u -> {
                    // The series object is changed in place and then saved as a whole.
                    s.name = n.trim(); s.unit = u.trim(); Meter.saveOne(this, s); toast("改好了"); draw();
                }).show();
            }).show();
        }));
        body.addView(Ui.row(this, "🎯", Pal.c(0xFFFFB86C), "目标", s.goal == 0 ? "没定" : s.fmt(s.goal), "改", v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "想到哪条线", "清空就是不定目标", "6.1", s.goal == 0 ? "" : s.fmtNum(s.goal), g -> {
                // Blank input becomes 0, which clears the goal.
                long milli = g.trim().isEmpty() ? 0 : Meter.parseMilli(g);
                if (milli == Long.MIN_VALUE) { toast("这不像个数"); return; }
                s.goal = milli; Meter.saveOne(this, s); toast("记下了"); draw();
            }).show();
        }));
        body.addView(Ui.switchRow(this, "📈", Pal.c(0xFF5AC8A8), "越高越好", "关掉就是越低越好", s.higherBetter,
                (v, on) -> { s.higherBetter = on; Meter.saveOne(this, s); draw(); }));
        body.addView(Ui.switchRow(this, "🔒", Pal.c(0xFF9B7BFF), "上锁", "它在别处不提这把尺", s.priv,
                (v, on) -> { s.priv = on; Meter.saveOne(this, s); draw(); }));
        // This sheet passes null for the main action and its label, so delete, which also removes
        // every value, is its only action.
        d[0] = Ui.sheet(this, s.nameText(), null, body, null, null, "连数一起删掉", () -> {
            Meter.removeSeries(this, s.id); toast("删掉了"); draw();
        });
        d[0].show();
    }

    private void askName() {
        Ui.inputSheet(this, "想记什么数", "血糖、血压、身高，什么都行", "血糖", "", n -> {
            final String name = n.trim();
            if (name.isEmpty()) return;
            Ui.inputSheet(this, "单位", "可以不写，只是一串字", "mmol/L", "", u -> {
                final String unit = u.trim();
                Ui.pickSheet(this, "记到几位小数", null, new String[]{"0", "1", "2"},
                        new String[]{"整数", "一位小数", "两位小数"}, null, dec -> {
                            Ui.pickSheet(this, "往哪头走算好", null, new String[]{"📈", "📉"},
                                    new String[]{"越高越好", "越低越好"}, null, dir -> {
                                        // dec is the picked index 0–2, used as the number of
                                        // decimal places; dir 0 means higher is better. A new
                                        // series starts with goal 0 and is not locked.
                                        Meter.addSeries(this, name, unit, dec, dir == 0, 0, false, "");
                                        toast("立好了，今天就记一个吧"); draw();
                                    }).show();
                        }).show();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

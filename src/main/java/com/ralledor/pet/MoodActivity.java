/*
 * Lets the user pick one of five mood levels, add an optional note and save them as today's entry
 * through Mood.put, then shows a reply toast and refreshes a 30-day grid and the average line.
 * onCreate builds a scrolling column of cards and prefills the selection and note from today's
 * stored entry, if there is one. The picked field links the chip clicks, repaintChips and save.
 * The grid keeps its own copy of the 30 levels, so save must call reload after writing.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 心情日记：点心情（同一天再点覆盖）+ 一句话 + 回应 + 最近30天网格 + 30天平均
 *  以 day=yyyyMMdd 为键，每天一条，覆盖由 Mood.put 按 day 完成。 */
public class MoodActivity extends BaseActivity {
    private MoodGrid grid;
    private TextView sum;
    private final View[] chips = new View[Mood.NAME5.length];
    private LinearLayout pickBox;
    private EditText et;
    /**
     * -1 means nothing is chosen yet and makes save refuse; a chip click sets it to that chip's
     * level, 0 to 4.
     */
    private int picked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);
        sv.addView(box);
        setContentView(sv);

        box.addView(Ui.pageHeader(this, "今天过得怎么样",
                "一天记一次，再记就是改。噜噜会照你说的回应你。", v -> finish()));

        // Read once so the chips and the note field open showing what was already saved for today.
        Mood.M today = Mood.today(this);
        picked = today == null ? -1 : today.level;

        // 心情选择卡（5个，点谁选谁）
        Ui.Card moodCard = Ui.card(this, "今天的心情", "点一下就选好了");
        box.addView(moodCard.root);
        pickBox = new LinearLayout(this);
        pickBox.setOrientation(LinearLayout.HORIZONTAL);
        pickBox.setGravity(Gravity.CENTER);
        moodCard.body.addView(pickBox, new LinearLayout.LayoutParams(-1, -2));
        // Chip i stands for level i, so the same index works in EMOJI, NAME5, COLOR and picked.
        for (int i = 0; i < Mood.NAME5.length; i++) {
            final int lv = i;
            chips[i] = chip(lv);
            // Zero width with weight 1 splits the row evenly among the five chips.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.leftMargin = Ui.dp(this, 4); lp.rightMargin = Ui.dp(this, 4);
            chips[i].setLayoutParams(lp);
            pickBox.addView(chips[i]);
            chips[i].setOnClickListener(v -> { picked = lv; repaintChips(); });
        }
        // Runs once before any click so that a level prefilled from today's entry already shows as
        // selected.
        repaintChips();

        // 说一句（可选）
        Ui.Card noteCard = Ui.card(this, "再写一句（可以不写）", "想说点什么就留下来，明天看会很有意思");
        box.addView(noteCard.root);
        et = new EditText(this);
        et.setHint("今天发生了什么？");
        Ui.styleField(et);
        et.setGravity(Gravity.TOP);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setSingleLine(false);
        et.setMaxLines(3);
        // Prefilling the saved note means saving again without editing keeps it, since Mood.put
        // replaces today's note.
        if (today != null && today.note != null) et.setText(today.note);
        noteCard.body.addView(et, new LinearLayout.LayoutParams(-1, -2));

        noteCard.body.addView(Ui.row(this, "💾", Pal.c(0xFF5AC8A8), "记下来",
                "今天就定这个了", "存", v -> save()));

        // 最近30天网格
        Ui.Card trendCard = Ui.card(this, "最近 30 天", "一格一天，没记的日子留白");
        box.addView(trendCard.root);
        grid = new MoodGrid(this);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 120));
        trendCard.body.addView(grid, glp);

        sum = new TextView(this);
        sum.setTextSize(13f);
        sum.setTextColor(Pal.c(0xFF5A6B80));
        sum.setPadding(0, Ui.dp(this, 8), 0, 0);
        trendCard.body.addView(sum);
        showAvg();
    }

    /** 30 天平均那一行；存过一次就重算。 */
    private void showAvg() {
        double avg = Mood.avg30(this);
        if (avg < 0) {
            sum.setText("还没记过心情");
        } else {
            // Rounds to the nearest level: an average of 1.5 becomes 2 (OK) and 1.4 becomes 1
            // (GOOD); the clamp keeps the array index within 0 to 4.
            int lvl = (int) Math.round(avg);
            if (lvl < 0) lvl = 0; if (lvl > 4) lvl = 4;
            sum.setText("这 30 天平均：" + Mood.EMOJI[lvl] + " " + Mood.NAME5[lvl]
                    + " · 一共记了 " + Mood.count(this) + " 天");
        }
    }

    private void save() {
        // Without a chosen level there is nothing to store, and the -1 would be out of range for
        // Mood.reply's arrays.
        if (picked < 0) { Toast.makeText(this, "先选一个心情呀", Toast.LENGTH_SHORT).show(); return; }
        // Only trimmed here; Mood.put cuts anything over 60 characters.
        String note = String.valueOf(et.getText()).trim();
        // Mood.put 写今天，覆盖
        Mood.put(this, picked, note);
        Toast.makeText(this, Mood.reply(this, picked), Toast.LENGTH_LONG).show();
        // Rereads the 30 days so today's cell and the average show the new level.
        grid.reload();
        showAvg();
    }

    private void repaintChips() {
        for (int i = 0; i < chips.length; i++) {
            boolean on = (i == picked);
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(Ui.dp(this, 14));
            // Masking with 0xFFFFFF drops the level color's alpha, and OR with 0x33000000 sets a
            // low alpha, giving a light tint of the same hue for the selected chip.
            g.setColor(on ? (Mood.COLOR[i] & 0xFFFFFF | 0x33000000) : 0xFFFFFFFF);
            g.setStroke(Ui.dp(this, 2), on ? Mood.COLOR[i] : 0x1A3B4A5A);
            chips[i].setBackground(g);
            ((TextView) chips[i]).setTextColor(Pal.c(on ? 0xFF2B3850 : 0xFF8A98A8));
        }
    }
    private TextView chip(int lv) {
        TextView t = new TextView(this);
        t.setText(Mood.EMOJI[lv] + "\n" + Mood.NAME5[lv]);
        t.setTextSize(12f);
        t.setGravity(Gravity.CENTER);
        int vp = Ui.dp(this, 10), hp = Ui.dp(this, 4);
        t.setPadding(hp, vp, hp, vp);
        return t;
    }

    /** 最近30天网格：一格一天，无记录天留白，今天底部标"今天" */
    private static class MoodGrid extends View {
        private int[] data;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Loads the 30 levels at construction; later changes appear only after reload.
         */
        MoodGrid(Context c) { super(c); data = Mood.recent(c, 30); }
        /** 重新读取最近30天并重画 */
        void reload() { data = Mood.recent(getContext(), 30); invalidate(); }
        @Override protected void onDraw(Canvas cv) {
            super.onDraw(cv);
            int n = data.length;
            int w = getWidth() - getPaddingLeft() - getPaddingRight();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            if (w <= 0 || h <= 0) return;
            // Square cells must fit n across the width without exceeding the height: for w=600,
            // h=120, n=30, cell=20, gap=3.2, side=16.8, total=596.8, so x0 is shifted 1.6 px to
            // center the row.
            float cell = Math.min((float) w / n, (float) h);
            float gap = Math.max(1f, cell * 0.16f), side = Math.max(2f, cell - gap);
            float total = n * side + (n - 1) * gap;
            float x0 = getPaddingLeft() + (w - total) / 2f, y0 = getPaddingTop();
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                float x = x0 + i * (side + gap);
                // Days with no entry come back from Mood.recent as -1 and are drawn as a faint
                // outline instead of a filled square.
                if (data[i] < 0) {
                    p.setColor(0x1A3B4A5A); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f);
                } else {
                    p.setColor(Mood.COLOR[data[i]]); p.setStyle(Paint.Style.FILL);
                }
                float rr = side * 0.28f;
                cv.drawRoundRect(x, y0, x + side, y0 + side, rr, rr, p);
            }
            p.setStyle(Paint.Style.FILL); p.setColor(Pal.c(0xFFA9B7C8));
            p.setTextSize(side * 0.62f); p.setTextAlign(Paint.Align.CENTER);
            // Centers the label under the last cell, which is today because Mood.recent puts today
            // at the final index.
            float cx = x0 + (n - 1) * (side + gap) + side / 2f;
            cv.drawText("今天", cx, y0 + side + side * 0.8f, p);
        }
    }
}

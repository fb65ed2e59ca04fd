/*
 * Builds a scrollable water-tracking screen entirely in code: a today card with the cup count, a
 * millilitre line, a progress bar, a cup grid and buttons to log or undo a cup; a seven-day bar
 * chart; and rows that set the goal, the cup size and the reminder gap through pick sheets. Every
 * figure is read from Water, and every action writes through Water and then calls refresh().
 * refresh() rereads today's count and the goal, rebuilds the progress bar, cup grid and chart, and
 * updates the goal and gap row values. onCreate must create all the fields before its final
 * refresh(), because refresh dereferences each of them.
 */
package com.ralledor.pet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Drink water：today + recommended goal + big buttons + recent 7-day bars + goal sheet / gap reminder. */
public class WaterActivity extends BaseActivity {

    private TextView tvNum, tvSub;
    /**
     * Holds whichever bar view is currently on screen, because redrawProgress swaps in a new view
     * on every refresh instead of updating this one.
     */
    private View progress;     // widget (root of the bar)
    private LinearLayout cupGrid, barsBox;
    private View rowGoal, rowGap;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView sc = new ScrollView(this); sc.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14); page.setPadding(p, p, p, p);
        sc.addView(page);
        setContentView(sc);

        page.addView(Ui.pageHeader(this, "喝水", "目标不是死的：天热、走得多，它就往上加。", v -> finish()));

        // ---- today ----
        Ui.Card today = Ui.card(this, "今天喝了几杯", Water.why(this));
        page.addView(today.root);

        tvNum = new TextView(this); tvNum.setTextSize(38); tvNum.setTextColor(Pal.c(0xFF3B4A5A));
        tvNum.getPaint().setFakeBoldText(true); tvNum.setGravity(Gravity.CENTER); today.body.addView(tvNum);
        tvSub = new TextView(this); tvSub.setTextSize(12.5f); tvSub.setTextColor(Pal.c(0xFF93A2B5));
        tvSub.setGravity(Gravity.CENTER); today.body.addView(tvSub);

        // Created at 0 percent only as a placeholder; the refresh() at the end of onCreate
        // replaces it with the real value.
        progress = Ui.progressBar(this, 0, Pal.c(0xFF4BB3FD));
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(-1, Ui.dp(this, 8));
        pb.topMargin = Ui.dp(this, 10); pb.bottomMargin = Ui.dp(this, 4);
        today.body.addView(progress, pb);

        cupGrid = new LinearLayout(this); cupGrid.setOrientation(LinearLayout.VERTICAL); cupGrid.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = Ui.dp(this, 10);
        today.body.addView(cupGrid, cp);

        // buttons row
        LinearLayout btns = new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL); btns.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = Ui.dp(this, 12);
        today.body.addView(btns, bp);
        TextView bAdd = bigBtn(this, "💧 喝了一杯", Pal.c(0xFF4BB3FD));
        bAdd.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1f)); btns.addView(bAdd);
        // The value Water.drink returns is compared with the goal to pick the toast. With a goal
        // of 8, a result of 6 says two cups are still missing, 8 says the day is done, and 9 warns
        // about going over.
        bAdd.setOnClickListener(v -> {
            int n = Water.drink(this); int g = Water.goal(this);
            if (n == g) Toast.makeText(this, "今天的水够了 ✅ 这样就可以了", Toast.LENGTH_SHORT).show();
            else if (n < g) Toast.makeText(this, "记一杯 · 还差 " + (g - n) + " 杯", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "超出目标了，别撑着", Toast.LENGTH_SHORT).show();
            refresh();
        });
        TextView bUndo = bigBtn(this, "撤一杯", Pal.card()); bUndo.setTextColor(Pal.c(0xFF93A2B5));
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 46)); up.leftMargin = Ui.dp(this, 10);
        bUndo.setLayoutParams(up); btns.addView(bUndo);
        bUndo.setOnClickListener(v -> {
            // Returns before Water.undo when today's count is already zero or less, so undo is
            // only reached with at least one cup logged.
            if (Water.today(this) <= 0) { Toast.makeText(this, "今天还没记过呢", Toast.LENGTH_SHORT).show(); return; }
            Water.undo(this); Toast.makeText(this, "撤掉一杯", Toast.LENGTH_SHORT).show(); refresh();
        });

        // ---- recent 7 days ----
        Ui.Card week = Ui.card(this, "最近七天", "亮的是当天喝够了目标");
        page.addView(week.root);
        barsBox = new LinearLayout(this); barsBox.setOrientation(LinearLayout.VERTICAL);
        week.body.addView(barsBox);
        // The streak text is computed once here and is not touched by refresh(). It stays stale
        // until the screen is recreated. Streaks of 0 or 1 get the encouragement line, 2 to 6 say
        // keep going, and 7 or more get praise.
        TextView st = new TextView(this); int sk = Water.streak(this);
        st.setText(sk >= 2 ? ("连着 " + sk + " 天都喝够了，" + (sk >= 7 ? "真不错。" : "接着来。")) : "还没连上；连着两三天你会发现它真的会提醒你。");
        st.setTextSize(12.5f); st.setTextColor(Pal.c(0xFF93A2B5));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = Ui.dp(this, 8);
        week.body.addView(st, sp);

        // ---- settings ----
        Ui.Card set = Ui.card(this, "怎么定这个数", "都是可以改的");
        page.addView(set.root);
        // The subtitle shows the pinned number only when fixedGoal is above 0. Otherwise it says
        // the goal is calculated automatically. The value always shows Water.goal, which refresh()
        // keeps current.
        rowGoal = Ui.row(this, "🎯", Pal.c(0xFFFFA940), "每天的目标",
                Water.fixedGoal(this) > 0 ? ("钉在 " + Water.fixedGoal(this) + " 杯") : "让噜噜自己算", Water.goal(this) + " 杯",
                v -> pickGoal());
        set.body.addView(rowGoal);
        {
            // capLabels and capMl are parallel arrays, so the index chosen in the sheet picks both
            // the label and the millilitre amount.
            String[] capLabels = {"150 毫升（小杯）","200 毫升","250 毫升（常见纸杯）","300 毫升","350 毫升","500 毫升（瓶装）"};
            int[] capMl = {150,200,250,300,350,500};
            set.body.addView(Ui.row(this, "🥣", Pal.c(0xFF5AC8A8), "一杯算多少",
                "换成你手边那个杯子", Water.cupMl(this) + " 毫升", v -> {
                String[] em = new String[capLabels.length]; String[] st2 = new String[capLabels.length];
                for (int i = 0; i < capLabels.length; i++) { em[i] = "🥣"; st2[i] = capMl[i] + " 毫升"; }
                Ui.pickSheet(this, "一杯算多少毫升", "按你常喝的那个杯子来，量才准", em, capLabels, st2, idx -> {
                    // Cup size feeds the millilitre figures that refresh() redraws, and this row's value.
                    Water.setCupMl(this, capMl[idx]); Ui.setValue(v, capMl[idx] + " 毫升"); refresh();
                }).show();
            }));
        }
        // This row's value comes from gapText(), and refresh() rewrites it after each change so it
        // follows Water.gapMin.
        rowGap = Ui.row(this, "⏰", Pal.c(0xFF7C9CFF), "多久提醒一次",
                "从上一杯（或上一次提醒）起算", gapText(), v -> pickGap());
        set.body.addView(rowGap);
        set.body.addView(Ui.tipBlock(this,
                "这个提醒的规矩是从你上一次喝水开始数的：你刚喝过它就闭嘴重新计时，你一直没动它才过来。晚上九点半以后不催——睡前灌水只会让你起夜。"));

        refresh();
    }

    /**
     * All views showing today's numbers are updated from one fresh read of Water. Call this after
     * any write to Water so the count, progress bar, cups, chart and row values stay consistent.
     */
    private void refresh() {
        int cur = Water.today(this), g = Water.goal(this);
        tvNum.setText(cur + " / " + g);
        // With 3 cups of 250 ml and a goal of 8, this reads "约 750 毫升 · 还差 5 杯". Once the count
        // reaches or passes the goal it switches to the "enough" suffix.
        tvSub.setText("约 " + (cur * Water.cupMl(this)) + " 毫升" + (cur >= g ? " · 今天够了" : " · 还差 " + (g - cur) + " 杯"));
        redrawProgress(); redrawCups(cur, g); redrawBars();
        Ui.setValue(rowGoal, g + " 杯");
        Ui.setValue(rowGap, gapText());
    }

    private void redrawProgress() {
        int cur = Water.today(this), g = Water.goal(this);
        // A new bar is built and swapped into the same slot, keeping the old index and layout
        // params so height and margins are preserved. If the bar is detached and has no parent,
        // nothing is redrawn.
        LinearLayout parent = (LinearLayout) progress.getParent();
        if (parent == null) return;
        int idx = parent.indexOfChild(progress);
        // Integer percent capped at 100. For example, 3 of 8 gives 300 / 8 = 37. Math.max(1, g)
        // avoids division by zero when the goal is 0. The colour turns green once the goal is met.
        View np = Ui.progressBar(this, Math.min(100, cur * 100 / Math.max(1, g)),
                Pal.c(cur >= g ? 0xFF5AC8A8 : 0xFF4BB3FD));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progress.getLayoutParams();
        parent.removeView(progress); parent.addView(np, idx, lp); progress = np;
    }

    /**
     * Draws g icons in centred rows of 7, and the first cur of them are solid drops. A goal of 10
     * with 3 cups gives one row of 7 and one of 3, with 3 lit. A goal of 0 or less draws nothing,
     * and cups beyond the goal are not shown.
     */
    private void redrawCups(int cur, int g) {
        cupGrid.removeAllViews();
        int per = 7, sz = Ui.dp(this, 26);
        LinearLayout row = null;
        for (int i = 0; i < g; i++) {
            // i starts at 0, so a row is always created before the first addView below and row is
            // never null there.
            if (i % per == 0) {
                row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.topMargin = Ui.dp(this, 4);
                cupGrid.addView(row, rp);
            }
            TextView c = new TextView(this); c.setText(i < cur ? "💧" : "🧪");
            c.setTextSize(21); c.setGravity(Gravity.CENTER); c.setAlpha(i < cur ? 1f : 0.35f);
            row.addView(c, new LinearLayout.LayoutParams(sz, sz));
        }
    }

    /**
     * The calendar starts six days back and steps forward, so index 6 is today. Each day's met
     * flag is read from history under its yyyyMMdd key using the second array element, and is 0
     * when the day has no entry. Labels add 1 to MONTH because Calendar months start at 0.
     */
    private void redrawBars() {
        barsBox.removeAllViews();
        int[] vals = Water.recent(this, 7);
        int goal = Water.goal(this);
        java.util.LinkedHashMap<String, int[]> hist = Water.history(this);
        java.util.Calendar c = java.util.Calendar.getInstance(); c.add(java.util.Calendar.DAY_OF_YEAR, -6);
        String[] days = new String[7]; int[] met = new int[7];
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA);
        for (int i = 0; i < 7; i++) {
            String ds = f.format(c.getTimeInMillis());
            int[] t = hist.get(ds); met[i] = (t == null) ? 0 : t[1];
            java.util.Calendar d = java.util.Calendar.getInstance(); d.setTimeInMillis(c.getTimeInMillis());
            days[i] = (i == 6) ? "今天" : (d.get(java.util.Calendar.MONTH) + 1) + "/" + d.get(java.util.Calendar.DATE);
            c.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        // The scale is at least 6 cups, so small goals do not stretch low counts into full-height
        // bars. A goal of 4 still scales to 6.
        BarsView b = new BarsView(this, vals, met, Math.max(6, goal), days);
        barsBox.addView(b, new LinearLayout.LayoutParams(-1, Ui.dp(this, 112)));
    }

    /** Tiny hand-drawn bars: each day's cups + a month/day label below; days that met the goal accented. */
    static class BarsView extends android.view.View {
        /**
         * vals, met and days are indexed together per day, so met and days need at least as many
         * entries as vals.
         */
        private final int[] vals, met; private final int max; private final String[] days;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        BarsView(android.content.Context c, int[] v, int[] m, int max, String[] days) { super(c); vals = v; met = m; this.max = max; this.days = days; }
        @Override protected void onDraw(Canvas cv) {
            super.onDraw(cv); int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            if (vals == null) return;
            int n = vals.length; if (n == 0) return;
            float pad = Ui.dp(getContext(), 6), bot = Ui.dp(getContext(), 18);
            // Each day gets an equal slot of (w - 2 * pad) / n, and the bar fills 56% of it,
            // centred. At w = 700 px, pad = 12 px and n = 7, the slot is about 98 px and the bar
            // about 55 px wide.
            float bw = (w - pad * 2) / n * 0.56f, gap = (w - pad * 2) / n;
            int top = Ui.dp(getContext(), 6);
            float usable = h - bot - top;
            for (int i = 0; i < n; i++) {
                float cx = pad + i * gap + gap / 2f;
                // Height is proportional to cups / max, capped at the usable height, with a 3 dp
                // minimum so empty days still show a stub. With max 8 and 4 cups, the bar takes
                // half the usable height.
                float bh = Math.max(Ui.dp(getContext(), 3), usable * Math.min(1f, (float) vals[i] / max));
                GradientDrawable g = new GradientDrawable(); g.setCornerRadius(Ui.dp(getContext(), 4));
                // Only met[i] == 1 gets the accent colour; any other value is drawn as a pale bar.
                g.setColor(Pal.c(met[i] == 1 ? 0xFF4BB3FD : 0xFFD7E3F2));
                g.setBounds((int) (cx - bw / 2), (int) (h - bot - bh), (int) (cx + bw / 2), (int) (h - bot));
                g.draw(cv);
                // The count label sits 3 dp above the bar top and is skipped on days with 0 cups.
                if (vals[i] > 0) {
                    paint.setColor(met[i] == 1 ? Pal.c(0xFF3B4A5A) : Pal.c(0xFF93A2B5));
                    paint.setTextSize(Ui.dp(getContext(), 9.5f)); paint.setTextAlign(Paint.Align.CENTER);
                    cv.drawText(String.valueOf(vals[i]), cx, h - bot - bh - Ui.dp(getContext(), 3), paint);
                }
                paintText.setColor(Pal.c(0xFF93A2B5));
                paintText.setTextSize(Ui.dp(getContext(), 9.5f)); paintText.setTextAlign(Paint.Align.CENTER);
                cv.drawText(days[i], cx, h - Ui.dp(getContext(), 4), paintText);
            }
            paint.setColor(0);
        }
    }

    /**
     * Formats the stored gap. 0 or less means reminders are off, 90 becomes "1 小时30 分", 120
     * becomes "2 小时", and 45 becomes "45 分钟".
     */
    private String gapText() {
        int l = Water.gapMin(this); if (l <= 0) return "不提醒";
        if (l >= 60) { int h = l / 60, m = l % 60; return h + " 小时" + (m > 0 ? m + " 分" : ""); }
        return l + " 分钟";
    }

    private void pickGap() {
        // mins and lab are parallel arrays. 0 is the off option, so its subtitle gets explanatory
        // text instead of a duration.
        int[] mins = {30, 45, 60, 90, 120, 0};
        String[] lab = {"半小时", "45 分钟", "一小时", "一个半小时", "两小时", "别催我"};
        String[] sub = new String[mins.length];
        for (int i = 0; i < mins.length; i++) sub[i] = mins[i] == 0 ? "只在打开app时自己看" : gapOf(mins[i]);
        String[] em = new String[mins.length]; for (int i = 0; i < mins.length; i++) em[i] = "⏰";
        Ui.pickSheet(this, "多久提醒一次", "从上一杯起算，不是闹钟", em, lab, sub, idx -> {
            Water.setGapMin(this, mins[idx]); refresh();
        }).show();
    }

    /**
     * Uses the same hour/minute formatting as gapText, but for a given minute count instead of the
     * stored one.
     */
    private String gapOf(int m) { if (m >= 60) { int h = m / 60, rm = m % 60; return h + " 小时" + (rm > 0 ? rm + " 分" : ""); } return m + " 分钟"; }

    /**
     * Index 0 stores 0 to clear the pin and return to the automatic goal. Indexes 1 to 4 map
     * through idx - 1 onto 6, 8, 10 and 12. Index 5 opens the number input. refresh() runs right
     * away even for index 5, and the input's own callback refreshes again once a number is saved.
     */
    private void pickGoal() {
        String[] lab = {"让噜噜自己算", "钉成 6 杯", "钉成 8 杯", "钉成 10 杯", "钉成 12 杯", "自己填一个数"};
        String[] sub = {Water.why(this), "1500ml", "2000ml", "2500ml", "3000ml", "4~14 杯之间随便多少"};
        String[] em = {"🎯","🎯","🎯","🎯","🎯","🎯"};
        Ui.pickSheet(this, "目标怎么定", "钉死了就不看天气和活动量了", em, lab, sub, idx -> {
            if (idx == 0) Water.setFixedGoal(this, 0);
            else if (idx == 5) askGoal();
            else Water.setFixedGoal(this, new int[]{6, 8, 10, 12}[idx - 1]);
            refresh();
        }).show();
    }

    /**
     * Numbers outside 4 to 14 are rejected with a toast and nothing is saved. Text that does not
     * parse as a number lands in the catch block and shows a different toast.
     */
    private void askGoal() {
        Ui.inputSheet(this, "钉成多少杯", "4 到 14 之间，写数字就行", "比如 9", "", text -> {
            try { int n = Integer.parseInt(text.trim()); if (n < 4 || n > 14) { Toast.makeText(this, "4 到 14 之间比较靠谱", Toast.LENGTH_SHORT).show(); return; }
                Water.setFixedGoal(this, n); refresh();
            } catch (Exception e) { Toast.makeText(this, "写个数字吧", Toast.LENGTH_SHORT).show(); }
        }).show();
    }

    /**
     * fg doubles as the background colour. When it equals Pal.card(), the button is drawn as an
     * outline with grey text and a thin translucent stroke. Any other colour gives a filled button
     * with white text.
     */
    private static TextView bigBtn(android.content.Context c, String s, int fg) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(15.5f); 
        t.setTextColor(fg == Pal.card() ? Pal.c(0xFF93A2B5) : 0xFFFFFFFF);
        t.getPaint().setFakeBoldText(true); t.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(Ui.dp(c, 14));
        if (fg == Pal.card()) { g.setColor(Pal.card()); g.setStroke(Ui.dp(c, 1), 0x1A3B4A5A); }
        else g.setColor(fg);
        t.setBackground(g); return t;
    }
}

/*
 * Builds a screen showing the user's ledger, meaning the money they have spent and received: this
 * month's total, progress against a monthly budget, a seven-day bar chart, per-category rankings
 * and a list of recent records that can be deleted. onCreate builds the view tree once and keeps
 * the views that change in fields. refresh() then fills those views from Ledger. It runs again on
 * every resume, after each deletion and after each budget change, so every section is rebuilt from
 * current data. Amounts arrive as longs in hundredths and are divided by 100 for whole-yuan
 * display.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LedgerActivity extends BaseActivity {

    private TextView tvMonth;
    private TextView tvToday;
    /**
     * Replaced by a fresh view inside refresh() whenever a budget is set, so this field always
     * points at the bar currently in the layout.
     */
    private View progBudget;
    private TextView tvBudget;
    /**
     * Kept so its trailing value text can be switched between the budget amount and the "set one"
     * prompt.
     */
    private View rowBudget;
    private LinearLayout bars7;
    private LinearLayout catBox;
    private LinearLayout listBox;
    /**
     * Placeholder shown instead of listBox when there are no records at all.
     */
    private View empty;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);
        sv.addView(box);
        setContentView(sv);

        box.addView(Ui.pageHeader(this, "记账",
                "掏出手机一抖就能记一笔；这里只看账。", v -> finish()));

        // —— 快记入口
        Ui.Card k0 = Ui.card(this, "记一笔", "金额 + 分类，两下搞定");
        box.addView(k0.root);
        // Opens QuickLedgerActivity. New records appear here because onResume refreshes when the
        // user comes back.
        k0.body.addView(Ui.row(this, "➕", Pal.c(0xFF5AC8A8),
                "现在就记", "不用翻到这里，把它挂到摇一摇上更快", "记", v ->
                startActivity(new Intent(this, QuickLedgerActivity.class))));

        // —— 本月
        Ui.Card k1 = Ui.card(this, "这个月", "");
        box.addView(k1.root);
        tvMonth = new TextView(this);
        tvMonth.setTextSize(34);
        tvMonth.setTextColor(Pal.c(0xFF3B4A5A));
        tvMonth.getPaint().setFakeBoldText(true);
        tvMonth.setGravity(Gravity.CENTER);
        k1.body.addView(tvMonth);
        tvToday = new TextView(this);
        tvToday.setTextSize(12.5f);
        tvToday.setTextColor(Pal.c(0xFF93A2B5));
        tvToday.setGravity(Gravity.CENTER);
        k1.body.addView(tvToday);
        progBudget = Ui.progressBar(this, 0, Pal.c(0xFFFF6B6B));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 8));
        pp.topMargin = Ui.dp(this, 10);
        k1.body.addView(progBudget, pp);
        tvBudget = new TextView(this);
        tvBudget.setTextSize(12);
        tvBudget.setTextColor(Pal.c(0xFF93A2B5));
        tvBudget.setGravity(Gravity.CENTER);
        tvBudget.setPadding(0, Ui.dp(this, 4), 0, 0);
        k1.body.addView(tvBudget);
        rowBudget = Ui.row(this, "📋", Pal.c(0xFFFFA940),
                "每月预算", "设了多少用多少，超了噜噜会说", "设一个", v -> askBudget());
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(this, 8);
        k1.body.addView(rowBudget, rp);

        // —— 七天柱状
        Ui.Card k2 = Ui.card(this, "最近七天花了多少", "");
        box.addView(k2.root);
        bars7 = new LinearLayout(this);
        bars7.setOrientation(LinearLayout.VERTICAL);
        k2.body.addView(bars7);

        // —— 分类
        Ui.Card k3 = Ui.card(this, "钱都去哪了", "按这个月的类别排个序");
        box.addView(k3.root);
        catBox = new LinearLayout(this);
        catBox.setOrientation(LinearLayout.VERTICAL);
        k3.body.addView(catBox);

        // —— 流水
        Ui.Card k4 = Ui.card(this, "一笔笔看", "点一条可以删掉");
        box.addView(k4.root);
        empty = Ui.empty(this, "💸", "还没有记过一笔",
                "把「记一笔」挂到长按面板上，不用打开 app 也能记");
        k4.body.addView(empty);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        k4.body.addView(listBox);

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads everything after returning from another screen, such as the quick-entry screen,
        // so data changed elsewhere is shown.
        refresh();
    }

    private void refresh() {
        // mm[0] is used as this month's spending and mm[1] as income, which is shown only when
        // positive.
        long[] mm = Ledger.month(this);
        long today = Ledger.todayOut(this);
        tvMonth.setText("¥ " + Ledger.fmt(mm[0]));
        String td = "今天花了 ¥" + Ledger.fmt(today);
        if (mm[1] > 0) td += " · 本月进账 ¥" + Ledger.fmt(mm[1]);
        tvToday.setText(td);

        long bud = Ledger.budget(this);
        LinearLayout parent = (LinearLayout) progBudget.getParent();
        if (bud > 0) {
            // Percentage of budget used, capped at 120. For example, spent 250000 against a budget
            // of 300000 gives 83, which is orange. Spending 330000 exceeds the budget and gives
            // red, even though the bar is drawn at 100.
            int pct = (int) Math.min(120, mm[0] * 100 / bud);
            // The bar is rebuilt with the new fill and swapped in at the same index with the old
            // layout params, so it keeps its place and 10dp top margin in the card.
            int pi = parent.indexOfChild(progBudget);
            View nv = Ui.progressBar(this, Math.min(100, pct),
                    Pal.c(mm[0] > bud ? 0xFFFF6B6B
                            : pct >= 80 ? 0xFFFFA940 : 0xFF5AC8A8));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progBudget.getLayoutParams();
            parent.removeView(progBudget);
            parent.addView(nv, pi, lp);
            progBudget = nv;
            long left = bud - mm[0];
            int dl = daysLeft();
            // The per-day hint is skipped when daysLeft() is 0, on the month's last day, which
            // also avoids dividing by zero.
            tvBudget.setText(left >= 0
                    ? "预算还剩 ¥" + Ledger.fmt(left) + (dl > 0 ? "，平均下来每天还能花 ¥" + Ledger.fmt(left / dl) : "")
                    : "已经超了 ¥" + Ledger.fmt(-left) + "，剩下的日子收着点");
            Ui.setValue(rowBudget, "¥" + Ledger.fmt(bud));
        } else {
            // With no budget the existing bar is hidden rather than removed, so the swap above can
            // still find its parent and index later.
            progBudget.setVisibility(View.GONE);
            tvBudget.setText("没设预算。设一个，快超的时候它会提前告诉你。");
            Ui.setValue(rowBudget, "设一个");
        }

        redraw7();
        redrawCats(mm[0]);
        redrawList();
    }

    /**
     * Days after today in the current month, not counting today. For example, the 28th of a 30-day
     * month gives 2.
     */
    private int daysLeft() {
        Calendar c = Calendar.getInstance();
        int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        return Math.max(0, last - c.get(Calendar.DAY_OF_MONTH));
    }

    private void redraw7() {
        bars7.removeAllViews();
        // vals is read as oldest-first: index 0 is six days ago and index 6 is today, matching the
        // labels built below.
        long[] vals = Ledger.recent(this, 7);
        Calendar cal = Calendar.getInstance();
        // Starts the calendar six days back so the loop can step forward one day per label.
        cal.add(Calendar.DAY_OF_YEAR, -6);
        SimpleDateFormat df = new SimpleDateFormat("M/d", Locale.CHINA);
        String[] days = new String[7];
        // Starting at 1 keeps the chart's divisor non-zero when all seven days are empty.
        long max = 1;
        for (long v : vals) max = Math.max(max, v);
        for (int i = 0; i < 7; i++) {
            days[i] = (i == 6) ? "今天"
                    : df.format(new Date(cal.getTimeInMillis()));
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        int[] yuan = new int[7];
        // Converts hundredths to whole yuan with rounding, so 1250 becomes 13 and 49 becomes 0,
        // which draws as an empty stub.
        for (int i = 0; i < 7; i++) yuan[i] = (int) Math.round(vals[i] / 100.0);
        int maxYuan = (int) Math.max(1, Math.round(max / 100.0));
        Bars7 bc = new Bars7(this, yuan, maxYuan, days);
        bars7.addView(bc, new LinearLayout.LayoutParams(-1, Ui.dp(this, 108)));
    }

    private void redrawCats(long total) {
        catBox.removeAllViews();
        long[] cs = Ledger.catStats(this);
        List<int[]> order = new ArrayList<>();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] <= 0) continue;
            // Each entry pairs a category index with its rounded yuan amount. Categories with no
            // spending are dropped.
            order.add(new int[]{i, (int) Math.round(cs[i] / 100.0)});
        }
        // Sorts by rounded yuan, largest first, so order.get(0) holds the biggest category.
        Collections.sort(order, (a, c) -> c[1] - a[1]);
        if (order.isEmpty()) {
            catBox.addView(Ui.empty(this, "📊", "这个月还没有账",
                    "记一笔之后，这儿会按类别排出你花的钱"));
            return;
        }
        int mx = order.get(0)[1];
        for (int[] o : order) {
            int ci = o[0];
            int yuan = o[1];
            // Share of the month total, computed from the unrounded hundredths and truncated. For
            // example, 12345 out of 50000 gives 24%.
            int pct = total > 0 ? (int) (cs[ci] * 100 / total) : 0;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, -2);
            ll.topMargin = Ui.dp(this, 9);
            row.setLayoutParams(ll);

            TextView em = new TextView(this);
            em.setText(Ledger.CAT_EM[ci]);
            em.setTextSize(16);
            row.addView(em, new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26)));

            LinearLayout mid = new LinearLayout(this);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            TextView nm = new TextView(this);
            nm.setText(Ledger.CAT[ci]);
            nm.setTextSize(13.5f);
            nm.setTextColor(Pal.c(0xFF3B4A5A));
            top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            TextView pc = new TextView(this);
            pc.setText(pct + "%");
            pc.setTextSize(11.5f);
            pc.setTextColor(Pal.c(0xFF93A2B5));
            top.addView(pc);
            mid.addView(top);

            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(Ui.dp(this, 3));
            fill.setColor(Pal.c(0xFF7C9CFF));
            GradientDrawable track = new GradientDrawable();
            track.setCornerRadius(Ui.dp(this, 3));
            track.setColor(Pal.c(0xFFE7EDF5));
            // Bar length is relative to the top category, not to the total. With yuan 50 and a top
            // of 200, the fill weight is 25 and the track weight is 75. The top category gets 100
            // against a track of 1.
            int w1 = Math.max(1, mx > 0 ? yuan * 100 / mx : 1);
            bar.addView(barPart(this, fill, w1));
            bar.addView(barPart(this, track, Math.max(1, 100 - w1)));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, Ui.dp(this, 6));
            bl.topMargin = Ui.dp(this, 4);
            mid.addView(bar, bl);
            row.addView(mid);

            TextView money = new TextView(this);
            money.setText("¥" + yuan);
            money.setTextSize(13.5f);
            money.setTextColor(Pal.c(0xFF3B4A5A));
            money.getPaint().setFakeBoldText(true);
            money.setPadding(Ui.dp(this, 8), 0, 0, 0);
            row.addView(money);

            catBox.addView(row);
        }
    }

    /**
     * Makes one weighted segment of a horizontal bar. The weight floor of 0.01 keeps a segment
     * from getting zero weight.
     */
    private static View barPart(Context c, Drawable bg, int weight) {
        View v = new View(c);
        v.setBackground(bg);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, -1, Math.max(0.01f, weight)));
        return v;
    }

    private void redrawList() {
        listBox.removeAllViews();
        List<Ledger.R> l = Ledger.list(this);
        // The empty placeholder and the list are toggled together, so exactly one of them shows.
        empty.setVisibility(l.isEmpty() ? View.VISIBLE : View.GONE);
        int n = 0;
        for (Ledger.R r : l) {
            // Only the first 60 records are rendered; any others in the list are not shown.
            if (++n > 60) break;  // 最多渲染 60 条
            // Income (C_IN) gets the green tint; all others get blue.
            View row = Ui.row(this, Ledger.CAT_EM[r.cat],
                    Pal.c(r.cat == Ledger.C_IN ? 0xFF5AC8A8 : 0xFF7C9CFF),
                    r.note.isEmpty() ? Ledger.CAT[r.cat] : r.note,
                    Ledger.CAT[r.cat] + " · " + r.timeText(),
                    (r.income() ? "+" : "-") + Ledger.fmt(r.cents),
                    v -> Ui.pickSheet(this, "这笔账",
                            Ledger.fmt(r.cents) + " · " + Ledger.CAT[r.cat],
                            new String[]{"🗑"}, new String[]{"删掉这一笔"},
                            new String[]{"删了就找不回来了"},
                            idx -> {
                                // The sheet offers a single action, so its index is not checked.
                                // After removal, a full refresh updates the totals, chart,
                                // categories and list together.
                                Ledger.remove(this, r.id);
                                Toast.makeText(this, "删了", Toast.LENGTH_SHORT).show();
                                refresh();
                            }).show());
            listBox.addView(row);
        }
    }

    private void askBudget() {
        // The prompt is prefilled with the current budget in whole yuan, or left blank when none
        // is set.
        long bud = Ledger.budget(this);
        Ui.inputSheet(this, "每月预算", "写个数就行，比如 3000",
                "3000", bud > 0 ? String.valueOf(Math.round(bud / 100.0)) : "",
                s -> {
                    try {
                        // Accepts decimals. Input "3000" is stored as 300000, and "12.345" rounds
                        // to 1235.
                        double v = Double.parseDouble(s.trim());
                        // Zero or a negative number clears the budget instead of storing it, and
                        // no confirmation toast is shown.
                        if (v <= 0) {
                            Ledger.setBudget(this, 0);
                            refresh();
                            return;
                        }
                        Ledger.setBudget(this, Math.round(v * 100));
                        Toast.makeText(this, "预算记下了", Toast.LENGTH_SHORT).show();
                        refresh();
                    } catch (Exception e) {
                        Toast.makeText(this, "写个数字吧", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /** 七天柱状自绘 */
    static class Bars7 extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Whole-yuan values, one bar per entry. The last entry is drawn highlighted as today.
         */
        private final int[] vals;
        /**
         * Scale ceiling, at least 1 as passed from redraw7, so the height division below cannot
         * divide by zero.
         */
        private final int max;
        private final String[] days;
        Bars7(Context c, int[] vals, int max, String[] days) {
            super(c);
            this.vals = vals; this.max = max; this.days = days;
        }
        @Override protected void onDraw(Canvas cv) {
            super.onDraw(cv);
            int w = getWidth(), h = getHeight();
            // Skips drawing until the view has been laid out with a real size.
            if (w <= 0 || h <= 0 || vals == null) return;
            final int n = vals.length;
            float pad = Ui.dp(getContext(), 6);
            // Each bar gets an equal slot across the padded width, and the bar fills 56% of its
            // slot, centred at cx.
            float gap = (w - pad * 2) / n;
            float bw = gap * 0.56f;
            // Reserves 18dp at the bottom for the day labels and 14dp at the top so the value text
            // above the tallest bar stays inside the view.
            float bot = Ui.dp(getContext(), 18);
            float usable = h - bot - Ui.dp(getContext(), 14);
            for (int i = 0; i < n; i++) {
                float cx = i * gap + pad + gap / 2;
                // Bar height scales with vals[i] / max over the usable height. A non-zero day is
                // at least 4dp tall, and a zero day still shows a 2dp stub.
                float bh = Math.max(vals[i] > 0 ? Ui.dp(getContext(), 4) : Ui.dp(getContext(), 2),
                        (float) vals[i] / max * usable);
                GradientDrawable g = new GradientDrawable();
                g.setCornerRadius(Ui.dp(getContext(), 4));
                g.setColor(Pal.c(i == n - 1 ? 0xFFFFA940 : 0xFFC6D6EA));
                g.setBounds((int) (cx - bw / 2), (int) (h - bot - bh),
                        (int) (cx + bw / 2), (int) (h - bot));
                g.draw(cv);
                // The amount label is drawn only for non-zero days, 3dp above the bar's top.
                if (vals[i] > 0) {
                    p.setColor(Pal.c(0xFF7C8CA0));
                    p.setTextSize(Ui.dp(getContext(), 9));
                    p.setTextAlign(Paint.Align.CENTER);
                    cv.drawText(new DecimalFormat("0").format(vals[i]), cx,
                            h - bot - bh - Ui.dp(getContext(), 3), p);
                }
                p.setColor(Pal.c(0xFF93A2B5));
                p.setTextSize(Ui.dp(getContext(), 9.5f));
                p.setTextAlign(Paint.Align.CENTER);
                // The day label sits on a baseline 4dp above the bottom edge, inside the reserved
                // 18dp strip.
                cv.drawText(days[i], cx, h - Ui.dp(getContext(), 4), p);
            }
        }
    }
}

/*
 * Builds the scrolling focus-ledger screen from records kept by FocusLog. The screen has a stats
 * card, a seven-day bar chart, the latest 20 records, a summary line and a tip. onCreate assembles
 * the views once and keeps the stat box, list box, placeholder, summary and chart in fields.
 * render() fills those fields from fresh FocusLog reads, so it must run only after onCreate has
 * assigned them. clearAll() empties the stored log and calls render() again.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 专注账本：今日/本周/累计（专注分钟）+ 连续天数 + 最近记录 + 7 天柱状图 */
public class FocusActivity extends BaseActivity {

    /**
     * Summary line under the list card. render() leaves it blank when there are no records;
     * otherwise it shows the record count and total time.
     */
    private TextView sum;
    /**
     * Both boxes are emptied at the top of each render(), so repeated calls replace rows instead
     * of stacking duplicates.
     */
    private LinearLayout statBox, listBox;
    /**
     * Placeholder inside the list card, visible only while FocusLog.all returns no records.
     */
    private View empty;
    private BarChart chart;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);

        box.addView(Ui.pageHeader(this, "专注账本",
                "每一段真的坐下来的时间，噜噜都记着", v -> finish()));

        // 统计卡
        Ui.Card cs = Ui.card(this, "这段时间", "");
        statBox = new LinearLayout(this);
        statBox.setOrientation(LinearLayout.VERTICAL);
        cs.body.addView(statBox);
        box.addView(cs.root);

        // 7 天柱状图
        Ui.Card cw = Ui.card(this, "最近 7 天", "每根柱子是一天里专注的总时长");
        chart = new BarChart(this);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 132));
        clp.topMargin = Ui.dp(this, 6);
        cw.body.addView(chart, clp);
        box.addView(cw.root);

        Ui.Card cl = Ui.card(this, "逐笔记账", "最近 20 段");
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        cl.body.addView(listBox);
        box.addView(cl.root);

        empty = Ui.empty(this, "⏰", "还没有记过账", "回主界面开一段专注，到时间才算数");
        cl.body.addView(empty);

        sum = new TextView(this);
        sum.setTextSize(12.5f);
        sum.setTextColor(Pal.c(0xFF93A2B5));
        sum.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        box.addView(sum);

        box.addView(Ui.tipBlock(this,
                "一段专注到时间才会记账；中途手动结束的不算 —— 免得你把 2 分钟也算进去。\n"
                        + "记录存在噜噜的记忆里，备份时一起带走；恢复出厂会把它清掉。"));

        sv.addView(box);
        setContentView(sv);
        // render() must run after every field above is assigned, because it dereferences statBox,
        // listBox and chart without null checks.
        render();
    }

    private void render() {
        statBox.removeAllViews();
        listBox.removeAllViews();

        // Each FocusLog getter re-reads and re-parses the whole stored string, so every figure
        // here comes from its own pass over the same prefs value.
        int tMin = FocusLog.todayMin(this), tN = FocusLog.todayCount(this);
        int wMin = FocusLog.weekMin(this), total = FocusLog.totalMin(this);
        int streak = FocusLog.streak(this), best = FocusLog.bestOne(this);

        LinearLayout r1 = new LinearLayout(this);
        r1.setOrientation(LinearLayout.HORIZONTAL);
        r1.addView(cell("🎯", "今天", FocusLog.human(tMin), Pal.c(0xFF5AC8A8)), cellLp());
        r1.addView(cell("🕐", "今天几段", tN + " 段", Pal.c(0xFF4BB3FD)), cellLp());
        statBox.addView(r1);

        LinearLayout r2 = new LinearLayout(this);
        r2.setOrientation(LinearLayout.HORIZONTAL);
        // weekMin sums last7, so this figure always equals the total of the seven chart bars.
        r2.addView(cell("📅", "最近 7 天", FocusLog.human(wMin), Pal.c(0xFF7C9CFF)), cellLp());
        // streak counts back from today, or from yesterday when today has no minutes. For example,
        // records only yesterday and the day before give 2.
        r2.addView(cell("🔥", "连续", streak + " 天", Pal.c(0xFFFF8FA3)), cellLp());
        statBox.addView(r2);

        LinearLayout r3 = new LinearLayout(this);
        r3.setOrientation(LinearLayout.HORIZONTAL);
        r3.addView(cell("🏆", "最长一段", FocusLog.human(best), Pal.c(0xFFFFB86C)), cellLp());
        r3.addView(cell("📚", "累计", FocusLog.human(total), Pal.c(0xFF9B7BFF)), cellLp());
        statBox.addView(r3);

        // Index 0 is six days ago and index 6 is today, which is the order BarChart draws from
        // left to right.
        int[] vals = FocusLog.last7(this);
        chart.setValues(vals);

        List<FocusLog.Rec> all = FocusLog.all(this);
        if (empty != null) empty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
        if (sum != null)
            sum.setText(all.isEmpty() ? "" :
                    "一共 " + FocusLog.totalCount(this) + " 段，" + FocusLog.human(total));

        // all() sorts by day only, and the sort is stable. Same-day records therefore keep their
        // stored order, which add() writes newest first. The label is a rank in this list, not a
        // count within a day.
        int n = Math.min(all.size(), 20);
        for (int i = 0; i < n; i++) {
            FocusLog.Rec rc = all.get(i);
            listBox.addView(Ui.row(this, "🕒",
                    Pal.c(0xFF5AC8A8),
                    rc.day,
                    FocusLog.human(rc.min),
                    "第 " + (i + 1) + " 段", null));
        }
    }

    /**
     * Zero width with weight 1 makes the two cells in each row share the width equally.
     */
    private LinearLayout.LayoutParams cellLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
        return lp;
    }

    /**
     * Builds a rounded card holding a small grey icon-and-title line above a larger value drawn in
     * valColor.
     */
    private View cell(String ico, String title, String val, int valColor) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        GradientDrawable g = new GradientDrawable();
        g.setColor(Pal.card());
        g.setCornerRadius(Ui.dp(this, 12));
        v.setBackground(g);

        TextView t1 = new TextView(this);
        t1.setText(ico + " " + title);
        t1.setTextSize(11.5f);
        t1.setTextColor(Pal.c(0xFF93A2B5));
        v.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText(val);
        t2.setTextSize(17f);
        t2.setTextColor(valColor);
        t2.setPadding(0, Ui.dp(this, 2), 0, 0);
        v.addView(t2);
        return v;
    }

    /**
     * Only the focus log is wiped. After render(), the stats read zero, the chart is flat and the
     * empty placeholder shows again.
     */
    public void clearAll() {
        FocusLog.clear(this);
        render();
        Toast.makeText(this, "账本清掉了（噜噜的等级和亲密度不受影响）", Toast.LENGTH_SHORT).show();
    }

    /** 简单的 7 根柱子，vals[0] 最左边 6 天前，最右边今天 */
    private static class BarChart extends View {
        /**
         * Starts as seven zeros, so a draw before setValues shows only background strips. onDraw
         * reads indices 0 to 6, so any array passed in needs at least seven entries.
         */
        private int[] vals = new int[7];
        private final Paint pBar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pTxt = new Paint(Paint.ANTI_ALIAS_FLAG);

        BarChart(Context c) {
            super(c);
            pBase.setColor(Pal.c(0xFFE9EFF6));
            pBar.setColor(Pal.c(0xFF5AC8A8));
            pTxt.setColor(Pal.c(0xFF93A2B5));
            pTxt.setTextAlign(Paint.Align.CENTER);
        }

        void setValues(int[] v) {
            vals = v == null ? new int[7] : v;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            // Skips drawing until layout has given the view a real size.
            if (w <= 0 || h <= 0) return;
            int pad = Ui.dp(getContext(), 8);
            int top = Ui.dp(getContext(), 10);
            int bot = Ui.dp(getContext(), 16);
            // Bar area height is the view height minus a 10dp top margin and a 16dp label band at
            // the bottom.
            float maxH = h - top - bot;
            // Scale floor is 60 minutes. With a peak of 45, max stays 60 and a 30-minute day fills
            // half of maxH. With a peak of 120, max becomes 120.
            int max = 60;  // 纵轴至少到 1 小时
            for (int v : vals) if (v > max) max = v;
            float colW = (w - pad * 2f) / 7f;
            // Bar width is 56% of the column, capped at 22dp so bars stay narrow on wide screens.
            float bw = Math.min(colW * 0.56f, Ui.dp(getContext(), 22));
            pTxt.setTextSize(Ui.dp(getContext(), 9.5f));
            for (int i = 0; i < 7; i++) {
                float cx = pad + i * colW + colW / 2f;
                float hh = max <= 0 ? 0 : maxH * vals[i] / (float) max;
                float y = top + maxH - hh;
                // 背景薄条
                c.drawRect(cx - bw / 2, top, cx + bw / 2, top + maxH, pBase);
                if (hh > 0) {
                    // pBar is shared across all bars, so its colour is set on every pass. Today's
                    // bar is orange and earlier days are green.
                    pBar.setColor(Pal.c(i == 6 ? 0xFFFFB86C : 0xFF5AC8A8));
                    c.drawRect(cx - bw / 2, y, cx + bw / 2, top + maxH, pBar);
                }
                // 底下说明
                String lab = i == 6 ? "今天" : (6 - i) + "天前";
                // Label baseline sits 3dp above the bottom edge of the label band.
                c.drawText(lab, cx, top + maxH + bot - Ui.dp(getContext(), 3), pTxt);
            }
            // 右上角标最大值
            pTxt.setTextAlign(Paint.Align.RIGHT);
            pTxt.setTextSize(Ui.dp(getContext(), 9.5f));
            pTxt.setColor(Pal.c(0xFFB6C2D0));
            // Prints the current axis maximum in minutes at the top-right corner.
            c.drawText(max <= 0 ? "" : max + "分",
                    w - pad, Ui.dp(getContext(), 11), pTxt);
            // Restores the centre alignment and label colour, because pTxt is reused on the next
            // draw and the constructor sets them only once.
            pTxt.setTextAlign(Paint.Align.CENTER);
            pTxt.setColor(Pal.c(0xFF93A2B5));
        }
    }
}

package com.ralledor.pet;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 这一整天：今天按钟点排下来的流水账，外加最近几晚睡了多久。 */
public class TraceActivity extends BaseActivity {
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "这一整天", "按时间排下来的流水账", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★喝水、记账、打卡、心情……各个工具存下一笔，这里就按钟点留一行。\n"
              + "★只看今天；过了零点就翻到新的一页，旧的最多留 7 天。\n"
              + "★睡眠按<b>灭屏到亮屏</b>算：夜里灭屏 45 分钟以上记一觉，中午 15 分钟到 3 小时记一次小憩。"));
    }

    // Other tools write the journal while this page is away, so it is rebuilt on every return.
    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    private void draw() {
        box.removeAllViews();

        List<String[]> lines = Trace.today(this);
        Ui.Card day = Ui.card(this, "今天", lines.isEmpty() ? "" : lines.size() + " 条，早的在上面");
        if (lines.isEmpty()) {
            day.body.addView(Ui.empty(this, "🕘", "今天还没记下什么", "喝一杯水、记一笔账，这里就会多一行"));
        }
        for (String[] l : lines) {
            day.body.addView(Ui.row(this, l[1].isEmpty() ? "•" : l[1], Pal.c(0xFF7C9CFF), l[2], "", l[0], null));
        }
        box.addView(day.root);

        long avg = Sleep.avg(this, 7);
        Ui.Card sl = Ui.card(this, "睡眠", avg > 0 ? "最近 7 晚平均 " + Sleep.durText(avg) : "灭屏到亮屏之间，自动记下来的");
        Sleep.S last = Sleep.lastNight(this);
        sl.body.addView(Ui.row(this, "🌙", Pal.c(0xFF9B7BFF), "最近那一觉",
                last == null ? "还没记到一觉" : last.startText() + " 睡 · " + last.endText() + " 醒",
                Sleep.statusText(this), null));
        long nap = Sleep.todayNapMs(this);
        if (nap > 0) sl.body.addView(Ui.row(this, "☀️", Pal.c(0xFFFFB86C), "今天的小憩", "", Sleep.durText(nap), null));
        long[] r = Sleep.recent(this, 7);
        boolean any = false;
        for (long v : r) any |= v > 0;
        Calendar cal = Calendar.getInstance();
        // Seven empty nights say nothing the first row has not said already.
        for (int i = r.length - 1; any && i >= 0; i--) {
            // recent() runs from the oldest day to today; the page lists today first.
            Calendar d = (Calendar) cal.clone();
            d.add(Calendar.DAY_OF_YEAR, -(r.length - 1 - i));
            String label = i == r.length - 1 ? "今天醒来" : String.format(Locale.CHINA, "%d 月 %d 日",
                    d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
            boolean full = r[i] >= Sleep.GOAL_MS;
            sl.body.addView(Ui.row(this, r[i] > 0 ? (full ? "😴" : "🛌") : "·",
                    Pal.c(full ? 0xFF5AC8A8 : 0xFF4BB3FD), label, "",
                    r[i] > 0 ? Sleep.durText(r[i]) : "没记到", null));
        }
        box.addView(sl.root);
    }
}

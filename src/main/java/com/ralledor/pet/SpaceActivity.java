package com.ralledor.pet;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** 还剩多少地方：剩余空间一天记一个数，看的是趋势。 */
public class SpaceActivity extends BaseActivity {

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
        page.addView(Ui.pageHeader(this, "还剩多少地方", "地方够不够，看的是趋势", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★一天记一个数，每次打开这页、或者它说起这件事时顺手记。\n"
              + "★剩多少不要紧，要紧的是<b>一天少多少</b>：照最近的速度算，多少天见底。\n"
              + "★不到 2 GB、或者不到总量的 5%，它会提一句。"));
    }

    @Override protected void onResume() {
        super.onResume();
        Space.sample(this);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        long free = Space.freeBytes(), total = Space.totalBytes();
        if (free < 0) {
            box.addView(Ui.empty(this, "💾", "读不到", "这台机器不让看还剩多少地方"));
            return;
        }
        boolean low = Space.low(this);
        int color = low ? Pal.c(0xFFFF6B6B) : Pal.c(0xFF5AC8A8);
        Ui.Card k = Ui.card(this, "现在", total > 0 ? "一共 " + Space.fmt(total) : "");
        k.body.addView(Ui.row(this, "💾", color, "还剩 " + Space.fmt(free), low ? "地方不够了，挪一挪吧" : "还够用", "", null));
        if (total > 0) k.body.addView(Ui.progressBar(this, (int) ((total - free) * 100 / total), color));
        long d = Space.perDay(this);
        k.body.addView(Ui.row(this, "📉", Pal.c(0xFF7C9CFF), "趋势",
                d > 0 ? "最近一天少 " + Space.fmt(d) : "还看不出在往下掉",
                d > 0 ? "约 " + (free / d) + " 天见底" : "", null));
        box.addView(k.root);

        List<Space.Day> days = Space.recent(this, 14);
        Ui.Card h = Ui.card(this, "最近记下的", days.size() + " 天");
        for (int i = days.size() - 1; i >= 0; i--) {
            Space.Day x = days.get(i);
            h.body.addView(Ui.row(this, "📅", Pal.c(0xFFB6C2D0), Diary.titleLine(x.day), "", "剩 " + Space.fmt(x.free), null));
        }
        box.addView(h.root);
    }
}

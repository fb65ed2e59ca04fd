package com.ralledor.pet;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 提醒：到点让它喊你——久坐、整点报时、早安晚安，开关和时间都在这一页。 */
public class RemindActivity extends BaseActivity {

    private LinearLayout box;

    /** An int setter for one Prefs value, so each value row shares one picker. */
    private interface Set { void to(int v); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        root.setPadding(p, p, p, p);
        sv.addView(root);
        setContentView(sv);
        root.addView(Ui.pageHeader(this, "提醒", "到点让它喊你", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box);
        root.addView(Ui.tipBlock(this, "★ 提醒都由桌面上的噜噜来喊，把它收起来的时候就不喊了。\n"
                + "★ 安静时段里它不出声，去「安静时段」那页改。"));
        draw();
    }

    private void draw() {
        box.removeAllViews();
        Prefs p = new Prefs(this);
        Ui.Card sit = Ui.card(this, "久坐提醒", Sit.summary(this));
        box.addView(sit.root);
        sit.body.addView(Ui.switchRow(this, "🪑", Pal.c(0xFF4BB3FD), "坐久了叫我起来", "", p.sitOn(),
                (t, on) -> { p.sitOn(on); draw(); }));
        sit.body.addView(valueRow("⏱", "坐满多久", p.sitMin() + " 分钟", new int[]{30, 45, 60, 90, 120}, " 分钟", p::sitMin));

        Ui.Card chime = Ui.card(this, "整点报时", Chime.summary(this));
        box.addView(chime.root);
        chime.body.addView(Ui.switchRow(this, "🕐", Pal.c(0xFFFFA940), "整点报一次", "", p.chimeOn(),
                (t, on) -> { p.chimeOn(on); draw(); }));
        chime.body.addView(valueRow("🌅", "从几点开始", p.chimeFrom() + " 点", hours(5, 12), " 点", p::chimeFrom));
        chime.body.addView(valueRow("🌙", "到几点为止", p.chimeTo() + " 点", hours(18, 24), " 点", p::chimeTo));

        Ui.Card rit = Ui.card(this, "早安和晚安", Ritual.summary(this));
        box.addView(rit.root);
        rit.body.addView(Ui.switchRow(this, "☀️", Pal.c(0xFFFFB86C), "早上跟我打招呼", "", p.morningOn(),
                (t, on) -> { p.morningOn(on); draw(); }));
        rit.body.addView(valueRow("⏰", "早上几点", p.morningHour() + " 点", hours(5, 12), " 点", p::morningHour));
        rit.body.addView(Ui.switchRow(this, "🌙", Pal.c(0xFF9B7BFF), "晚上催我睡觉", "", p.nightOn(),
                (t, on) -> { p.nightOn(on); draw(); }));
        rit.body.addView(valueRow("🛏", "晚上几点", p.nightHour() + " 点", hours(20, 24), " 点", p::nightHour));

        Ui.Card water = Ui.card(this, "喝水", Water.brief(this));
        box.addView(water.root);
        water.body.addView(Ui.row(this, "💧", Pal.c(0xFF4BB3FD), "喝水提醒", "几杯、多久一杯在喝水那页定", "去看看",
                v -> startActivity(new Intent(this, WaterActivity.class))));
    }

    private static int[] hours(int from, int to) {
        int[] h = new int[to - from];
        for (int i = 0; i < h.length; i++) h[i] = from + i;
        return h;
    }

    private android.view.View valueRow(String emoji, String title, String now, int[] vals, String unit, Set set) {
        return Ui.row(this, emoji, Pal.c(0xFFA9B7C8), title, "", now, v -> {
            String[] em = new String[vals.length], lb = new String[vals.length];
            for (int i = 0; i < vals.length; i++) { em[i] = emoji; lb[i] = vals[i] + unit; }
            Ui.pickSheet(this, title, "", em, lb, null, i -> { set.to(vals[i]); draw(); }).show();
        });
    }
}

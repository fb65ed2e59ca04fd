package com.ralledor.pet;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** 周报：这一周你们过得怎么样——最近 7 天的互动、心情和最热闹的那天。 */
public class WeeklyActivity extends BaseActivity {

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

        Weekly.Stat st = Weekly.stat(this, 7);
        root.addView(Ui.pageHeader(this, "周报", Weekly.headline(this, st, 7), v -> finish()));
        if (st.days == 0) {
            root.addView(Ui.empty(this, "📊", "还没有周报", "多陪噜噜几天，这里就会有一周的小结"));
            return;
        }
        Ui.Card sum = Ui.card(this, "这 " + st.days + " 天", Weekly.moodLine(st));
        root.addView(sum.root);
        sum.body.addView(Ui.row(this, "🐾", Pal.c(0xFFFFA940), "摸摸玩耍", "", st.plays + " 次", null));
        sum.body.addView(Ui.row(this, "💬", Pal.c(0xFF4BB3FD), "说过的话", "", st.talks + " 句", null));
        sum.body.addView(Ui.row(this, "👟", Pal.c(0xFF5AC8A8), "一起走的路", "", st.steps + " 步", null));
        sum.body.addView(Ui.row(this, "💞", Pal.c(0xFFFF8FA3), "亲密等级",
                "从 " + st.bondStart + " 级到 " + st.bondEnd + " 级", "Lv." + st.bondEnd, null));
        if (!st.bestDay.isEmpty())
            sum.body.addView(Ui.row(this, "🎉", Pal.c(0xFFFFB86C), "最热闹的一天", st.bestDay, Weekly.heatWord(st.bestHeat), null));

        Ui.Card days = Ui.card(this, "每一天", "");
        root.addView(days.root);
        List<PetLog.Day> arr = Weekly.recent(this, 7);
        for (int i = arr.size() - 1; i >= 0; i--) {
            PetLog.Day d = arr.get(i);
            days.body.addView(Ui.row(this, d.active() ? "🌟" : "·", Pal.c(0xFF9B7BFF), d.month + "月" + d.day + "日",
                    "摸 " + d.plays + " · 说 " + d.talks + " · 走 " + d.steps + " 步", Weekly.heatWord(d.heat()), null));
        }
    }
}

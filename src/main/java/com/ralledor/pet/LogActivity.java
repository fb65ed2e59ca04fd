package com.ralledor.pet;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 徽章墙：解锁过的徽章和里程碑，还有它跟你亲到几级、学会了几招。 */
public class LogActivity extends BaseActivity {

    private static final String[] EMOJI = {"🌱", "🔥", "💬", "🐾", "👟"};
    private static final String[] UNIT = {" 天", " 天", " 句", " 下", " 步"};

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

        PetLog log = new PetLog(this);
        root.addView(Ui.pageHeader(this, "徽章墙", "拿到了 " + log.achCount() + " 枚徽章", v -> finish()));
        Ui.Card wall = Ui.card(this, "徽章", "每迈过一道坎就亮一枚");
        root.addView(wall.root);
        long[][] bars = log.bars();
        for (int i = 0; i < bars.length; i++) {
            long[] b = bars[i];
            int got = 0;
            long next = -1;
            for (int k = 1; k < b.length; k++) {
                if (b[0] >= b[k]) got++;
                else if (next < 0) next = b[k];
            }
            String sub = "现在 " + b[0] + UNIT[i] + (next < 0 ? " · 全亮了" : " · 下一枚在 " + next + UNIT[i]);
            View row = Ui.row(this, EMOJI[i], Pal.c(got > 0 ? 0xFFFFB86C : 0xFFA9B7C8), PetLog.BADGE[i], sub,
                    got + "/" + (b.length - 1), null);
            wall.body.addView(row);
            if (next > 0) wall.body.addView(Ui.progressBar(this, (int) Math.min(100, b[0] * 100 / next), Pal.c(0xFFFFB86C)));
        }

        Bond bond = new Bond(this);
        Ui.Card lv = Ui.card(this, "亲密", bond.title());
        root.addView(lv.root);
        lv.body.addView(Ui.row(this, "💞", Pal.c(0xFFFF8FA3), "Lv." + bond.level(),
                "再攒 " + Math.max(0, Bond.needOf(bond.level()) - bond.exp()) + " 点升下一级", bond.percent() + "%", null));
        String move = bond.lastUnlockName();
        lv.body.addView(Ui.row(this, "✨", Pal.c(0xFF9B7BFF), "学会的招式", move == null ? "还没学会" : "最近学会：" + move,
                bond.unlocked() + " 招", null));
    }
}

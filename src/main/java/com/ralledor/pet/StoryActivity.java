package com.ralledor.pet;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** 回忆录：你们一起走过的日子——认识多久、亲到几级、去过哪儿、写给以后的信。 */
public class StoryActivity extends BaseActivity {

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
        String name = new PetData(this).name();
        if (name == null || name.isEmpty()) name = "噜噜";
        root.addView(Ui.pageHeader(this, "回忆录", "你和" + name + "一起的第 " + log.daysTogether() + " 天", v -> finish()));

        Ui.Card us = Ui.card(this, "我们俩", "");
        root.addView(us.root);
        List<PetLog.Day> h = log.history();
        if (!h.isEmpty()) {
            PetLog.Day d = h.get(0);
            us.body.addView(Ui.row(this, "🌱", Pal.c(0xFF5AC8A8), "认识那天", d.year + "年" + d.month + "月" + d.day + "日", "", null));
        }
        us.body.addView(Ui.row(this, "🔥", Pal.c(0xFFFF8FA3), "连续见面", "", log.streak() + " 天", null));
        us.body.addView(Ui.row(this, "💬", Pal.c(0xFF4BB3FD), "说过的话", "", log.talksAll() + " 句", null));
        us.body.addView(Ui.row(this, "👟", Pal.c(0xFF5AC8A8), "一起走过", "", log.stepsAll() + " 步", null));
        us.body.addView(Ui.row(this, "🏅", Pal.c(0xFFFFB86C), "徽章", "", log.achCount() + " 枚", null));

        Bond b = new Bond(this);
        Ui.Card bond = Ui.card(this, "亲密", b.title());
        root.addView(bond.root);
        bond.body.addView(Ui.row(this, "💞", Pal.c(0xFFFF8FA3), "Lv." + b.level() + " " + b.title(),
                "亲近过 " + b.totalCount() + " 次", b.percent() + "%", null));
        String move = b.lastUnlockName();
        if (move != null) bond.body.addView(Ui.row(this, "✨", Pal.c(0xFF9B7BFF), "最近学会", move, "会 " + b.unlocked() + " 招", null));

        Footprint f = new Footprint(this);
        if (f.count() > 0) {
            Ui.Card foot = Ui.card(this, "去过的地方", "");
            root.addView(foot.root);
            foot.body.addView(Ui.row(this, "👣", Pal.c(0xFF4BB3FD), f.count() + " 个地方", "一共到过 " + f.totalTimes() + " 次",
                    String.format(java.util.Locale.US, "%.1f 公里", f.km()), null));
        }

        List<Capsule.C> letters = Capsule.sorted(this);
        if (!letters.isEmpty()) {
            Ui.Card cap = Ui.card(this, "写给以后的信", "");
            root.addView(cap.root);
            for (Capsule.C c : letters)
                cap.body.addView(Ui.row(this, c.read ? "📭" : "✉️", Pal.c(0xFFFFA940), c.atText() + " 写的",
                        c.read ? c.text : c.waitText(), c.read ? "拆过了" : c.openText(), null));
        }
    }
}

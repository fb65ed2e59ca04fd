package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 出门带上：一趟一张单子，带走的、留下的，两样都要记。 */
public class PackActivity extends BaseActivity {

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
        page.addView(Ui.pageHeader(this, "出门带上", "带走的、留下的，两样都要记", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 新的一趟", Pal.accent(), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(add, lp);
        add.setOnClickListener(v -> askTrip());

        List<Pack.T> open = Pack.openTrips(this);
        if (open.isEmpty()) box.addView(Ui.empty(this, "🧳", "没有要收拾的行程", "出门前列一张：带走什么、家里留下什么"));
        for (final Pack.T t : open) {
            int left = Pack.leftCount(this, t);
            Ui.Card k = Ui.card(this, "🧳 " + t.nameVal(), t.state == Pack.GONE ? "已经出发了"
                    : (left > 0 ? "还差 " + left + " 样" : "都勾齐了"));
            for (int i = 0; i < t.items.size(); i++) {
                final int idx = i;
                final Pack.Item it = t.items.get(i);
                View r = Ui.row(this, it.leave ? "🏠" : "🎒", it.got ? Pal.c(0xFF5AC8A8) : Pal.c(0xFFB6C2D0),
                        it.text, it.leave ? "留下的" : "带走的", it.got ? "✓" : "", v -> {
                            Pack.toggle(this, t.id, idx);
                            draw();
                        });
                r.setOnLongClickListener(v -> {
                    Ui.pickSheet(this, "这一样不要了？", it.text, new String[]{"🗑", "🙅"},
                            new String[]{"删掉", "留着，我点错了"}, null, w -> {
                                if (w == 0) { Pack.removeItem(this, t.id, idx); draw(); }
                            }).show();
                    return true;
                });
                k.body.addView(r);
            }
            k.body.addView(Ui.row(this, "➕", Pal.accent(), "加一样", "带走的，或者出门前要安顿好、留下的", "", v -> askItem(t)));
            View go = Ui.row(this, t.state == Pack.GONE ? "🏠" : "🚪", Pal.c(0xFFFFA940),
                    t.state == Pack.GONE ? "回来了" : "出发了",
                    t.state == Pack.GONE ? "回来前数一遍带出去的，别落下" : (left > 0 ? "还差 " + left + " 样，也能先走" : "都齐了"),
                    "", v -> {
                        if (t.state == Pack.GONE) {
                            Pack.back(this, t.id);
                            Toast.makeText(this, "回来啦，这一趟收起来了", Toast.LENGTH_SHORT).show();
                        } else {
                            Pack.go(this, t.id);
                            Toast.makeText(this, "路上小心", Toast.LENGTH_SHORT).show();
                        }
                        draw();
                    });
            go.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "整趟删掉？", t.nameVal(), new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, w -> {
                            if (w == 0) { Pack.remove(this, t.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(go);
            box.addView(k.root);
        }

        String tip = "★<b>带走的</b>是要装进包里的；<b>留下的</b>是出门前要安顿好的——给猫留的粮、给邻居的钥匙。\n"
                + "★勾一样少一样，点一下勾上，再点一下取消；长按删掉。\n"
                + "★出发之后它只提一句：回来前把带出去的数一遍。";
        String a = Pack.alertText(this);
        box.addView(Ui.tipBlock(this, a == null ? tip : a + "\n\n" + tip));
    }

    private void askTrip() {
        Ui.inputSheet(this, "这一趟去哪儿", "比如：回老家 / 周末露营 / 出差三天", "这一趟", "", s -> {
            String n = s == null ? "" : s.trim();
            if (n.isEmpty()) return;
            Pack.add(this, n);
            Toast.makeText(this, "开了一张单子", Toast.LENGTH_SHORT).show();
            draw();
        }).show();
    }

    private void askItem(final Pack.T t) {
        Ui.pickSheet(this, "加一样", t.nameVal(), new String[]{"🎒", "🏠"},
                new String[]{"带走的", "留下的"}, new String[]{"要装进包里", "出门前要安顿好"}, w ->
                Ui.inputSheet(this, w == 0 ? "带上什么" : "留下什么", t.nameVal(),
                        w == 0 ? "充电器 / 身份证" : "给猫留粮 / 钥匙给邻居", "", s -> {
                            String x = s == null ? "" : s.trim();
                            if (x.isEmpty()) return;
                            Pack.addItem(this, t.id, x, w == 1);
                            draw();
                        }).show()).show();
    }
}

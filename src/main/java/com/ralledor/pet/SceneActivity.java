package com.ralledor.pet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 情景模式：一串开关，一次摆好；点名字就跑一串。 */
public class SceneActivity extends BaseActivity {

    private static final int REQ_STEP = 41;
    private static final String[] EMOJI = {"🎬", "😴", "🎯", "🚪", "🏠", "🚗", "📚", "🍳"};

    private LinearLayout box;
    /** The scene waiting for a step from PickerActivity. */
    private String pendId;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (b != null) pendId = b.getString("pend");
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        page.setPadding(pad, pad, pad, pad);
        sv.addView(page);
        setContentView(sv);
        page.addView(Ui.pageHeader(this, "情景模式", "一串开关，一次摆好", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★一个情景就是一串动作：要睡觉、要出门、要专心——点名字就按顺序全跑一遍。\n"
              + "★跟它说「我要出门了」「到家了」，它会跑「出门」「到家」这两个。\n"
              + "★每一步能挑噜噜的功能、系统开关、应用；长按一步删掉这一步，长按名字删掉整个情景。"));
        draw();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pend", pendId);
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 新情景", Pal.accent(), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(add, lp);
        add.setOnClickListener(v -> askName());

        List<Scene.S> all = Scene.list(this);
        if (all.isEmpty()) box.addView(Ui.empty(this, "🎬", "一个情景都没有", "新建一个，再一步步往里加"));
        for (final Scene.S s : all) {
            Ui.Card k = Ui.card(this, s.emoji + " " + s.name, s.steps.size() + " 步");
            View run = Ui.row(this, "▶️", Pal.c(0xFF5AC8A8), s.name, s.stepText(this), "跑一遍", v -> {
                Scene.run(this, s.id);
                Toast.makeText(this, "切到「" + s.name + "」", Toast.LENGTH_SHORT).show();
            });
            run.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "整个情景删掉？", s.name, new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, w -> {
                            if (w == 0) { Scene.remove(this, s.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(run);
            for (int i = 0; i < s.steps.size(); i++) {
                final int idx = i;
                View r = Ui.row(this, "📌", Pal.c(0xFF7C9CFF), (i + 1) + ". " + Actions.tokenLabel(this, s.steps.get(i)),
                        "", "", null);
                r.setOnLongClickListener(v -> {
                    Ui.pickSheet(this, "这一步不要了？", Actions.tokenLabel(this, s.steps.get(idx)), new String[]{"🗑", "🙅"},
                            new String[]{"删掉", "留着，我点错了"}, null, w -> {
                                if (w == 0) { Scene.removeStep(this, s.id, idx); draw(); }
                            }).show();
                    return true;
                });
                k.body.addView(r);
            }
            k.body.addView(Ui.row(this, "➕", Pal.accent(), "加一步", "挑一件要做的事", "", v -> pickStep(s)));
            box.addView(k.root);
        }
    }

    private void askName() {
        Ui.inputSheet(this, "这个情景叫什么", "比如：上班路上 / 看电影", "名字", "", s -> {
            final String n = s == null ? "" : s.trim();
            if (n.isEmpty()) return;
            Ui.pickSheet(this, "挑个图标", n, EMOJI, EMOJI, null, w -> {
                Scene.S sc = Scene.add(this, n, EMOJI[w]);
                Toast.makeText(this, "建好了，往里加几步吧", Toast.LENGTH_SHORT).show();
                draw();
                pickStep(sc);
            }).show();
        }).show();
    }

    private void pickStep(Scene.S s) {
        pendId = s.id;
        try {
            startActivityForResult(new Intent(this, PickerActivity.class).putExtra("mode", 1)
                    .putExtra("target", "scene").putExtra("title", "这一步做——")
                    .putExtra("sub", "「" + s.name + "」里按顺序跑"), REQ_STEP);
        } catch (Exception e) {
            Toast.makeText(this, "打不开选择页：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_STEP || res != RESULT_OK || data == null || pendId == null) return;
        String tok = data.getStringExtra("token");
        if (tok == null || tok.isEmpty()) return;
        Scene.addStep(this, pendId, tok);
        pendId = null;
        Toast.makeText(this, "加上了：" + Actions.tokenLabel(this, tok), Toast.LENGTH_SHORT).show();
        draw();
    }
}

package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 常用那几句：收货地址、手机号这些老要重打的字，点一下抄进剪贴板。 */
public class ClipActivity extends BaseActivity {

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
        page.addView(Ui.pageHeader(this, "常用那几句", "收货地址、手机号这些老要重打的字", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★点一下就抄进剪贴板，去要填的地方长按粘贴——噜噜只抄，不会替你粘贴。\n"
              + "★用得多的自己排到上面。长按一句删掉。"));
        draw();
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 存一句", Pal.accent(), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(add, lp);
        add.setOnClickListener(v -> askName());

        List<Clip.P> all = Clip.list(this);
        Ui.Card k = Ui.card(this, "存着的", all.isEmpty() ? "" : all.size() + " 句，点一下就抄走");
        if (all.isEmpty()) k.body.addView(Ui.empty(this, "📋", "还一句都没存", "收货地址、开票信息这些，存一遍以后省心"));
        for (final Clip.P p : all) {
            View r = Ui.row(this, "📋", Pal.c(0xFF7C9CFF), p.nameText(), p.brief(),
                    p.uses > 0 ? "贴过 " + p.uses + " 回" : "", v -> { Clip.copy(this, p); draw(); });
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "这句不要了？", p.nameText(), new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, w -> {
                            if (w == 0) { Clip.remove(this, p.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(r);
        }
        box.addView(k.root);
    }

    private void askName() {
        Ui.inputSheet(this, "叫它什么", "自己认得就行", "收货地址 / 手机号 / 开票信息", "", s -> {
            final String n = s == null ? "" : s.trim();
            if (n.isEmpty()) return;
            Ui.inputSheet(this, "要抄的那段字", n, "原样写进来", "", body -> {
                String x = body == null ? "" : body.trim();
                if (x.isEmpty()) return;
                Clip.add(this, n, x);
                Toast.makeText(this, "存好了，点一下就抄走", Toast.LENGTH_SHORT).show();
                draw();
            }).show();
        }).show();
    }
}

package com.ralledor.pet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 台词：它会说哪些话，自己加几句；戳它的时候有时会说你写的。 */
public class LinesActivity extends BaseActivity {
    private Prefs prefs;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "台词", "它会说哪些话，自己加几句", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        Ui.Card own = Ui.card(this, "它自带的", "被戳、跑开、跑累了的时候说，一共 " + Lines.size() + " 句");
        own.body.addView(Ui.switchRow(this, "🤸", Pal.c(0xFF9B7BFF), "会耍把戏", "后空翻、转圈圈，边做边说一句",
                prefs.tricksOn(), (v, on) -> { prefs.tricksOn(on); toast(on ? "把戏开了" : "不耍了"); }));
        own.body.addView(Ui.row(this, "🎲", Pal.c(0xFF5AC8A8), "让它说一句", "戳它时会说的那种，你写的也在里面", "说",
                v -> say(Lines.play(this))));
        box.addView(own.root);

        final List<String> mine = prefs.customLines();
        Ui.Card k = Ui.card(this, "你给它写的", mine.size() + " / 60 句，每句 40 字以内；点一下改，长按删");
        if (mine.isEmpty()) k.body.addView(Ui.empty(this, "💬", "还没写过", "写一句你想听它说的话"));
        for (int i = 0; i < mine.size(); i++) {
            final int idx = i;
            final String line = mine.get(i);
            View r = Ui.row(this, "💬", Pal.c(0xFF7C9CFF), line, "", "", v -> edit(mine, idx));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "这句不要了？", line, new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, w -> {
                            if (w == 0) { prefs.removeCustomLine(line); toast("删掉了"); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(r);
        }
        box.addView(k.root);

        TextView add = Ui.pill(this, "＋ 加一句", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askAdd());
        box.addView(add);

        box.addView(Ui.tipBlock(this, "★你写的那几句不会每次都出来：戳它的时候，大概一半的时候说你的，另一半说它自己的。\n"
                + "★一样的话只收一句。"));
    }

    private void askAdd() {
        Ui.inputSheet(this, "加一句", "用它的口气写，40 字以内", "今天也要好好吃饭哦", "", s -> {
            String t = s.trim();
            if (t.isEmpty()) return;
            if (t.length() > 40) { toast("太长了，40 字以内"); return; }
            if (!prefs.addCustomLine(t)) { toast("这句已经有了，或者已经满 60 句"); return; }
            toast("记下了，下回戳它说不定就是这句"); draw();
        }).show();
    }

    private void edit(final List<String> mine, final int idx) {
        Ui.inputSheet(this, "改一下这句", "40 字以内；清空就是删掉", "", mine.get(idx), s -> {
            String t = s.trim();
            if (t.length() > 40) { toast("太长了，40 字以内"); return; }
            if (t.isEmpty()) mine.remove(idx); else mine.set(idx, t);
            prefs.customLines(mine);
            toast("改好了"); draw();
        }).show();
    }

    // The pet speaks through PetService's SAY, the way SayActivity sends it.
    private void say(String text) {
        try {
            Intent i = new Intent(this, PetService.class).setAction("com.ralledor.pet.SAY").putExtra("text", text);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
            toast("它这就去说～");
        } catch (Exception e) {
            toast(text);
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

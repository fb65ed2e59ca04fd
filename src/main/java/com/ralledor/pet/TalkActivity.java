package com.ralledor.pet;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 跟噜噜说话：聊过的那些话都留在那儿，认出是哪件事的回复点一下就去那一页。 */
public class TalkActivity extends BaseActivity {

    private LinearLayout root, list;
    private ScrollView scroll;
    private EditText input;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        int p = Ui.dp(this, 14);
        root.setPadding(p, p, p, p);
        setContentView(root);
        root.addView(header());

        scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Example sayings for this time of day; a tap sends one.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout hints = new LinearLayout(this);
        for (String h : Talk.hints()) {
            TextView pill = Ui.pill(this, h, false);
            pill.setOnClickListener(v -> send(h));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = Ui.dp(this, 6);
            hints.addView(pill, lp);
        }
        hs.addView(hints);
        root.addView(hs);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, Ui.dp(this, 8), 0, 0);
        input = new EditText(this);
        input.setHint("想说什么都行");
        input.setSingleLine(true);
        Ui.styleField(input);
        bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView go = Ui.roundBtn(this, "说", Pal.accent(), false);
        go.setOnClickListener(v -> send(String.valueOf(input.getText())));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this, 8);
        bar.addView(go, glp);
        TextView clear = Ui.roundBtn(this, "清空", Pal.c(0xFFA9B7C8), false);
        clear.setOnClickListener(v -> Ui.pickSheet(this, "把聊过的都清掉？", "它不会因此忘了你记的那些事",
                new String[]{"🗑", "🙅"}, new String[]{"清空聊天", "留着，我点错了"}, null, i -> {
                    if (i == 0) { Talk.clear(this); draw(null); }
                }).show());
        bar.addView(clear, glp);
        root.addView(bar);
        draw(null);
    }

    private void send(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) { Toast.makeText(this, "还没说话呢", Toast.LENGTH_SHORT).show(); return; }
        input.setText("");
        Talk.Reply r = Talk.reply(this, text);
        // The pet says the answer too, the way QuickTalkActivity hands it over.
        try {
            Intent say = new Intent(this, PetService.class).setAction("com.ralledor.pet.SAY").putExtra("text", r.text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(say);
            else startService(say);
        } catch (Exception ignored) {}
        draw(r.act);
    }

    /** act: the page the latest answer points at, shown as a tappable line under it. */
    private void draw(String act) {
        root.removeViewAt(0);
        root.addView(header(), 0);
        list.removeAllViews();
        List<Talk.Msg> h = Talk.history(this);
        if (h.isEmpty()) list.addView(Ui.empty(this, "💬", "还没聊过", "说句话试试，比如「加个待办 交房租」"));
        for (Talk.Msg m : h) list.addView(bubble(m.text, m.me));
        if (act != null) {
            TextView open = Ui.pill(this, "去那一页看看 →", true);
            open.setOnClickListener(v -> Omni.run(this, new Omni.Hit("", "", "", act, 0)));
            list.addView(open);
        }
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View header() {
        return Ui.pageHeader(this, "跟噜噜说话", "聊过 " + Talk.count(this) + " 句；认出是哪件事，它当场去办", v -> finish());
    }

    private View bubble(String text, boolean me) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(me ? 0xFFFFFFFF : Pal.text());
        int p = Ui.dp(this, 10);
        t.setPadding(p, Ui.dp(this, 7), p, Ui.dp(this, 7));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(Ui.dp(this, 14));
        g.setColor(me ? Pal.accent() : Pal.card());
        t.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = me ? Gravity.END : Gravity.START;
        lp.topMargin = Ui.dp(this, 6);
        t.setLayoutParams(lp);
        return t;
    }
}

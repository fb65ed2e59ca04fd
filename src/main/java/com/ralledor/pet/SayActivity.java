/*
 * Screen where the user types a line or taps a preset phrase so the pet says it. Every send goes
 * through fire, which trims the text, caps it, stores it as the last-said line, and starts
 * PetService with the SAY action and a "text" extra. The screen closes only when that start
 * succeeds. A separate preview row speaks the typed text locally through Voice.say without
 * involving the service. The input field is prefilled from the stored last-said line.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/**
 * 「替你说」——写一句话，让噜噜用气泡说出来，还会念出来。
 */
public class SayActivity extends BaseActivity {
    // 快捷词——懒得打字，一点就能让气泡说出去
    private static final String[][] PHRASES = {
            {"🍚", "饭好了，快来吃饭～"},
            {"🌙", "该睡觉啦，明天还要早起哦"},
            {"📱", "别看手机了，陪我玩一会儿好不好"},
            {"🏠", "我在等你，早点回来呀"},
            {"🎂", "生日快乐！又长大一岁啦"},
            {"💪", "今天辛苦啦，早点休息"},
            {"❤️", "我爱你呀"},
            {"🐾", "你好呀，我是噜噜"},
            {"☕", "喝口水吧，别忙坏了"},
            {"🌧️", "外面下雨了，记得带伞"},
    };
    // 快捷词行按顺序轮用的配色
    private static final int[] COLORS = {
            Pal.c(-18325),
            Pal.c(-9663233),
            Pal.c(-6587393),
            Pal.c(-10827608),
            Pal.c(-28765)
    };

    /**
     * Read at click time by both the send row and the preview row, so they always use the field's
     * current text.
     */
    private EditText et;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        root.setPadding(p, p, p, p);
        sv.addView(root);
        setContentView(sv);

        // 页头：标题 + 一句说明 + 返回
        root.addView(Ui.pageHeader(this, "替你说", "写一句话，噜噜用气泡说完，还会念出来", v -> finish()));

        Ui.Card inCard = Ui.card(this, "让噜噜替你说", "写一句话，它用气泡说完，还会念出来");
        root.addView(inCard.root);

        et = new EditText(this);
        et.setHint("想让它说什么？");
        et.setText(new Prefs(this).lastSaid()); // 预填上次说过的那句
        // Puts the cursor after the prefilled text so typing continues at the end.
        et.setSelection(et.getText().length());
        Ui.styleField(et);
        et.setGravity(Gravity.TOP);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setSingleLine(false);
        et.setMaxLines(4);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inCard.body.addView(et, flp);

        // 写好直接说
        inCard.body.addView(Ui.row(this, "🗣️", Pal.c(-9663233), "就这句，让它去说", "气泡 + 念出来", "说",
                v -> fire(et.getText().toString())));

        // 就地试听：只在本地念一遍，不发给噜噜
        inCard.body.addView(Ui.row(this, "🔊", Pal.c(-6587393), "先听一遍",
                "只在本地试听，不打扰噜噜", "听", v -> {
                    String t = et.getText().toString().trim();
                    if (t.isEmpty()) { Toast.makeText(this, "先写点什么呀", Toast.LENGTH_SHORT).show(); return; }
                    Voice.say(this, t);
                }));

        // 快捷词：点了就直接让噜噜说出去
        Ui.Card qCard = Ui.card(this, "懒得打字？挑一句", "点一下直接发，也能改完再发");
        root.addView(qCard.root);
        // Row colors cycle through COLORS by index modulo its five entries, so phrase 7 uses
        // COLORS[2]. Each iteration captures its own txt, so every row sends its own phrase.
        for (int i = 0; i < PHRASES.length; i++) {
            String txt = PHRASES[i][1];
            qCard.body.addView(Ui.row(this, PHRASES[i][0], COLORS[i % COLORS.length], txt,
                    "", "说", v -> fire(txt)));
        }

        // Posting defers the focus request until after onCreate returns and the view is attached.
        et.post(() -> et.requestFocus());
    }

    /** 统一发话流程：校验→记下来→交给 PetService 去说→关闭页面。写的和点的走同一条路。 */
    private void fire(String raw) {
        // A null input becomes empty, and a whitespace-only input is rejected with a toast.
        String t = raw == null ? "" : raw.trim();
        if (t.isEmpty()) {
            Toast.makeText(this, "还没写要说的话呢", Toast.LENGTH_SHORT).show();
            return;
        }
        // The cap counts UTF-16 units, so a 150-unit input keeps its first 120, and an emoji uses
        // two units.
        if (t.length() > 120) t = t.substring(0, 120); // 最多 120 字
        // The text is saved before the service start, so even a failed attempt is prefilled next
        // time.
        new Prefs(this).lastSaid(t); // 记下来，下次打开时预填
        try {
            Intent i = new Intent(this, PetService.class).setAction("com.ralledor.pet.SAY").putExtra("text", t);
            // API 26 and above require startForegroundService for this start. On any exception the
            // page stays open with its text, and the error message is shown.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
            else startService(i);
        } catch (Exception e) {
            Toast.makeText(this, "没能叫动它：" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "好，它这就去说～", Toast.LENGTH_SHORT).show();
        finish();
    }

}

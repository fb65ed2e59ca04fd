package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** 今天几分：一天一次的回头看，十个数字点一下就行。 */
public class ScoreActivity extends BaseActivity {
    private static final int DAYS = 14;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "今天几分", "一天一次的回头看", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        final String today = Score.dayKey(0);
        int now = Score.get(this, today);
        Ui.Card k = Ui.card(this, "给今天打个分", now > 0 ? "打了 " + now + " 分，再点就是改" : "十个数字点一下就行");
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER);
            line.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
            for (int i = 1; i <= 5; i++) {
                final int n = row * 5 + i;
                TextView p = Ui.pill(this, n + " 分", n == now);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                lp.leftMargin = lp.rightMargin = Ui.dp(this, 3); p.setGravity(Gravity.CENTER);
                p.setOnClickListener(v -> put(today, n));
                line.addView(p, lp);
            }
            k.body.addView(line);
        }
        String note = Score.note(this, today);
        k.body.addView(Ui.row(this, "📝", Pal.c(0xFF8FA3C0), "写一句", note.isEmpty() ? "为什么是这个分，可以不写" : note, "", v -> askNote(today)));
        box.addView(k.root);

        double avg = Score.avg(this, 30);
        Ui.Card h = Ui.card(this, "最近两周", Score.count(this) == 0 ? "还没打过分"
                : (avg < 0 ? "" : String.format(Locale.CHINA, "30 天平均 %.1f 分 · ", avg))
                + "连着 " + Score.streak(this) + " 天 · 一共打了 " + Score.count(this) + " 天");
        int[] rec = Score.recent(this, DAYS);
        for (int i = DAYS - 1; i >= 0; i--) {
            if (rec[i] <= 0) continue;
            final String day = Score.dayKey(i - (DAYS - 1));
            h.body.addView(Ui.row(this, "🌟", Score.color(rec[i]), day.substring(4, 6) + " 月 " + day.substring(6) + " 日",
                    Score.note(this, day), rec[i] + " 分", v -> askRescore(day)));
        }
        box.addView(h.root);

        box.addView(Ui.tipBlock(this, "★睡前给今天一个数字。单独一天的分没什么意思，攒一阵回头看，起伏自己就出来了。\n"
                + "★它会把分数和那天记的心情放在一起看，差得远了会点一句。"));
    }

    private void put(String day, int n) {
        Score.put(this, day, n, Score.note(this, day));
        try { Bus.good(this, "score_write", 1); } catch (Exception ignored) {}
        Toast.makeText(this, n + " 分，记下了。" + Score.comment(this, day), Toast.LENGTH_LONG).show();
        draw();
    }

    private void askNote(final String day) {
        if (Score.get(this, day) <= 0) { toast("先打个分"); return; }
        Ui.inputSheet(this, "写一句", "这一天为什么是这个分", "见到了老朋友", Score.note(this, day), s -> {
            Score.put(this, day, Score.get(this, day), s.trim()); toast("记下了"); draw();
        }).show();
    }

    private void askRescore(final String day) {
        String[] em = new String[11], la = new String[11];
        for (int i = 0; i < 10; i++) { em[i] = "🌟"; la[i] = (i + 1) + " 分"; }
        em[10] = "🗑"; la[10] = "撤掉这天的分";
        Ui.pickSheet(this, "改成几分", null, em, la, null, i -> {
            if (i == 10) { Score.put(this, day, 0, ""); toast("撤掉了"); draw(); } else put(day, i + 1);
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

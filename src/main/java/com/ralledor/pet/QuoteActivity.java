package com.ralledor.pet;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 句子本：抄下来的那句话，新抄的在上面。 */
public class QuoteActivity extends BaseActivity {
    private Quote book;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        book = new Quote(this);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "句子本", "抄下来的那句话", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.pill(this, "＋ 抄一句", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.bottomMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askText());
        box.addView(add);

        List<Quote.Q> all = book.all();
        Ui.Card k = Ui.card(this, "抄过的", Quote.count(this) + " 句，点一下看全，长按删");
        if (all.isEmpty()) k.body.addView(Ui.empty(this, "📝", "还是空的", "看到喜欢的句子，抄一句进来"));
        for (final Quote.Q q : all) {
            View r = Ui.row(this, "📝", Pal.c(0xFF7C9CFF), q.quote(),
                    (q.from.isEmpty() ? "" : q.from + " · ") + DateFormat.format("yyyy-MM-dd", q.time), "", v -> openSheet(q.id));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "这句不要了？", q.quote(), new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, i -> {
                            if (i == 0) { book.remove(q.id); toast("删掉了"); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(r);
        }
        box.addView(k.root);

        box.addView(Ui.tipBlock(this, "★一模一样的一句只收一次，最多留 300 句，再多就挤掉最早的。\n"
                + "★跟它说「抄下来 ……」也能收进来；问它「给我一句」，它从这里挑。"));
    }

    private void openSheet(long id) {
        final Quote.Q q = book.byId(id);
        if (q == null) { draw(); return; }
        TextView t = new TextView(this);
        t.setText(q.quote()); t.setTextSize(16); t.setTextColor(Pal.text()); t.setTextIsSelectable(true);
        t.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        Ui.sheet(this, q.from.isEmpty() ? "这一句" : q.from, "抄于 " + DateFormat.format("yyyy-MM-dd", q.time), t,
                null, null, "删掉这句", () -> { book.remove(q.id); toast("删掉了"); draw(); }).show();
    }

    private void askText() {
        Ui.inputSheet(this, "抄一句", "原样抄下来就好", "慢慢来，比较快", "", s -> {
            final String text = s.trim();
            if (text.isEmpty()) return;
            Ui.inputSheet(this, "出自哪儿", "书名、人名；可以不写", "", "", f -> {
                if (book.add(text, f.trim()) == null) { toast("没存上，再试一次？"); return; }
                try { Bus.good(this, "quote_add", 1); } catch (Exception ignored) {}
                toast("收好了"); draw();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

/*
 * Shows the diary as a card for today's entry and a card listing every non-empty entry, newest
 * first as Diary.list sorts them. draw() rebuilds both cards from storage after each write or
 * delete. Writing goes through one input sheet prefilled with the existing text; reading opens a
 * sheet whose edit button returns to that same writer, and a long press asks before deleting.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 日记本：一天一篇，写着写着就攒起来了。 */
public class DiaryActivity extends BaseActivity {

    /**
     * Holds the two cards; the header and tips sit outside it so draw() can clear it alone.
     */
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
        page.addView(Ui.pageHeader(this, "日记本", "一天一篇，写着写着就攒起来了", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★一天只有一篇，再写就是接着改今天这篇。\n"
              + "★第一次落笔时，它顺手记下当时的天气和步数——过些日子回头翻，比字还能勾起那天。\n"
              + "★长按一篇可以删掉。"));
        draw();
    }

    private void draw() {
        box.removeAllViews();
        // Today's key is read on each draw and the same key goes to write(), so today's card
        // always edits that day's entry.
        final String today = Ui.dayKey();
        final Diary.E te = Diary.of(this, today);
        Ui.Card k = Ui.card(this, "今天这篇", Diary.titleLine(today));
        // An entry that is missing or blank counts as unwritten and shows the prompt; otherwise
        // its first 30 characters.
        k.body.addView(Ui.row(this, "✏️", Pal.c(0xFFFFA940),
                te == null || te.empty() ? "写下今天" : "接着写",
                te == null || te.empty() ? "两句也行" : first(te.text), "写", v -> write(today, te)));
        box.addView(k.root);

        List<Diary.E> all = Diary.list(this);
        // Diary.count skips blank entries the same way the loop below does, so the header number
        // matches the rows.
        Ui.Card h = Ui.card(this, "写过的", Diary.count(this) + " 篇");
        int n = 0;
        for (final Diary.E e : all) {
            if (e.empty()) continue;
            n++;
            View r = Ui.row(this, "📖", Pal.c(0xFF7C9CFF), Diary.titleLine(e.day),
                    first(e.text), e.snap, v -> read(e));
            // Returning true consumes the long press so the row's click doesn't also open the
            // reader.
            r.setOnLongClickListener(v -> { askRemove(e); return true; });
            h.body.addView(r);
        }
        if (n == 0) h.body.addView(Ui.empty(this, "📖", "还一篇都没有", "从今天开始，写两句就行"));
        box.addView(h.root);
    }

    private void write(final String day, Diary.E cur) {
        Ui.inputSheet(this, Diary.titleLine(day), "今天怎么样，想到什么写什么", "今天…",
                cur == null ? "" : cur.text, s -> {
                    String t = s == null ? "" : s.trim();
                    // Blank input is not saved, so this sheet can't empty an entry; removal is
                    // only through the long-press delete.
                    if (t.isEmpty()) return;
                    Diary.put(this, day, t);
                    Toast.makeText(this, "写下了", Toast.LENGTH_SHORT).show();
                    draw();
                }).show();
    }

    private void read(final Diary.E e) {
        TextView t = new TextView(this);
        t.setText(e.text);
        t.setTextSize(15);
        t.setTextColor(Pal.text());
        t.setLineSpacing(0, 1.3f);
        // The edit action passes this entry, so the writer opens with its day and current text.
        Ui.sheet(this, Diary.titleLine(e.day), e.snap, t, "改一改", () -> write(e.day, e),
                null, null).show();
    }

    private void askRemove(final Diary.E e) {
        Ui.pickSheet(this, "这篇不要了？", Diary.titleLine(e.day), new String[]{"🗑", "🙅"},
                new String[]{"删掉", "留着，我点错了"}, null, i -> {
                    // Only the first choice deletes; the other closes without change.
                    if (i != 0) return;
                    Diary.remove(this, e.day);
                    Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show();
                    draw();
                }).show();
    }

    /**
     * Flattens newlines and cuts to 30 characters plus "…": a 45-character text shows its first
     * 30.
     */
    private static String first(String s) {
        String t = s == null ? "" : s.trim().replace("\n", " ");
        return t.length() > 30 ? t.substring(0, 30) + "…" : t;
    }
}

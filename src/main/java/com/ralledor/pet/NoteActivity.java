/*
 * Shows a quick-note screen whose input card saves trimmed, non-empty text through Note.add, and
 * whose list card is rebuilt by refresh from Note.list. A tap on a row toggles its pin. A long
 * press asks for confirmation before Note.remove. Every change ends in refresh, so the rows always
 * mirror what Note returns.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

// 快速便签：把脑子里随手闪过的小事记下来。
public class NoteActivity extends BaseActivity {
    /**
     * Body of the list card. refresh clears and refills it, so it must be assigned before the
     * first refresh call.
     */
    private LinearLayout listBox;
    /**
     * Placeholder built once and reused; removeAllViews detaches it on each refresh, which lets it
     * be added again when the list is empty.
     */
    private View empty;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);

        page.addView(Ui.pageHeader(this, "快速便签", "闪过脑子的事马上记下，别指望记性。置顶的总在最上面。", v -> finish()));

        Ui.Card addCard = Ui.card(this, "记一条", "一句话就行，最多 200 字");
        page.addView(addCard.root);
        EditText input = new EditText(this);
        input.setHint("比如：周四交电费 / 灵感：给噜噜加个天气预报");
        Ui.styleField(input);
        input.setGravity(Gravity.TOP); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setSingleLine(false); input.setMaxLines(3);
        addCard.body.addView(input, new LinearLayout.LayoutParams(-1, -2));
        addCard.body.addView(Ui.row(this, "📝", Pal.c(0xFF5AC8A8), "记下来", "", "存", v -> {
            // Trimming means whitespace-only input is treated as empty and gets the reminder toast
            // instead of being saved.
            String t = String.valueOf(input.getText()).trim();
            if (t.isEmpty()) { android.widget.Toast.makeText(this, "还没写呢", android.widget.Toast.LENGTH_SHORT).show(); return; }
            // The field is cleared only after a successful save, so rejected input stays for
            // editing.
            Note.add(this, t); input.setText("");
            android.widget.Toast.makeText(this, "记下了", android.widget.Toast.LENGTH_SHORT).show();
            refresh();
        }));

        Ui.Card listCard = Ui.card(this, "都记了些什么", "点一下置顶/取消置顶；长按删掉");
        page.addView(listCard.root);
        listBox = listCard.body;

        empty = Ui.empty(this, "📝", "还没有便签", "想到什么随手写一条，长按噜噜就能记");
        page.addView(Ui.tipBlock(this,
                "更快的记法：把「记一条便签」挂到手势或摇一摇上（在手势/摇一摇设置里挑），\n任何界面甩一下就弹出输入框，写完自动回到刚才的界面。"));
        // First fill runs last, once both listBox and empty exist.
        refresh();
    }

    private void refresh() {
        listBox.removeAllViews();
        java.util.List<Note.N> all = Note.list(this);
        if (all.isEmpty()) { listBox.addView(empty); return; }
        for (Note.N it : all) {
            View row = Ui.row(this, it.pin ? "📌" : "🗒", Pal.c(it.pin ? 0xFFFFB86C : 0xFF7C9CFF),
                    it.text, it.timeText(), it.pin ? "已置顶" : "", v -> {
                        Note.togglePin(this, it.id);
                        // it.pin is the value captured when the row was built, before the toggle,
                        // so a pinned note reports being unpinned.
                        android.widget.Toast.makeText(this, it.pin ? "取消置顶了" : "置顶了", android.widget.Toast.LENGTH_SHORT).show();
                        refresh();
                    });
            row.setOnLongClickListener(v -> {
                // Long notes are shortened for the prompt: a 35-character note shows its first 30
                // characters plus an ellipsis.
                Ui.pickSheet(this, "这条便签不要了？", it.text.length() > 30 ? it.text.substring(0, 30) + "…" : it.text,
                        new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, which -> {
                            // Index 0 is the delete option; any other choice or dismissal leaves
                            // the note untouched.
                            if (which == 0) { Note.remove(this, it.id); android.widget.Toast.makeText(this, "删掉了", android.widget.Toast.LENGTH_SHORT).show(); refresh(); }
                        }).show();
                // Returning true consumes the long press, so the tap handler does not also toggle
                // the pin.
                return true;
            });
            listBox.addView(row);
        }
    }
}

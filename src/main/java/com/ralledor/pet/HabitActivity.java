/*
 * Builds a scrollable habit check-in screen with two cards. The add card takes a name and one
 * emoji and passes them to Habit.add. The list card is rebuilt from Habit.list by refresh. A tap
 * on a row calls Habit.toggle and picks its message and reward from the result, and a long press
 * can delete the habit through Habit.remove. Every successful change ends in refresh, which needs
 * listBox and empty to be set in onCreate before its first call.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 习惯打卡：每个习惯一行，点一下就是今天做到了。 */
public class HabitActivity extends BaseActivity {
    /**
     * Body of the list card; refresh empties and refills it on every call.
     */
    private LinearLayout listBox;
    /**
     * Placeholder built once; refresh puts it back into listBox whenever Habit.list is empty.
     */
    private View empty;

    // 候选图标，一排 10 个
    private static final String[] EMOJI = {
            "💧","📖","🏃","🧘","🦷","🌙","✍️","🍎","💪","🎸"};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Pal.bg());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        box.setPadding(pad, pad, pad, pad);
        scroll.addView(box);
        setContentView(scroll);

        box.addView(Ui.pageHeader(this, "习惯打卡",
                "想坚持的小事记下来，每天做到点一下，噜噜帮你数连击。",
                v -> finish()));

        // 添加卡
        Ui.Card add = Ui.card(this, "添一个习惯", "别贪多，一两件能坚持的就够了");
        box.addView(add.root);
        EditText inp = new EditText(this);
        inp.setHint("比如：喝水 / 背 20 个词 / 俯卧撑 30 个");
        Ui.styleField(inp);
        inp.setInputType(InputType.TYPE_CLASS_TEXT);
        inp.setSingleLine(true);
        add.body.addView(inp, new LinearLayout.LayoutParams(-1, -2));

        // 图标选择：一排 10 个，点哪个就选哪个
        int[] picked = {0};
        final TextView emojiLabel = new TextView(this);
        emojiLabel.setTextSize(15);
        emojiLabel.setTextColor(Pal.c(-10851456));
        emojiLabel.setText("挑个图标：" + EMOJI[0]);
        emojiLabel.setPadding(0, Ui.dp(this, 10), 0, 0);
        add.body.addView(emojiLabel);
        LinearLayout emojiRow = new LinearLayout(this);
        emojiRow.setOrientation(LinearLayout.HORIZONTAL);
        add.body.addView(emojiRow);
        for (int i = 0; i < EMOJI.length; i++) {
            // Per-iteration copy so each click lambda keeps its own emoji index.
            final int idx = i;
            TextView e = new TextView(this);
            e.setText(EMOJI[i]);
            e.setTextSize(22);
            e.setGravity(Gravity.CENTER);
            int s = Ui.dp(this, 40);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            emojiRow.addView(e, lp);
            e.setOnClickListener(v -> {
                picked[0] = idx;
                emojiLabel.setText("挑个图标：" + EMOJI[idx]);
            });
        }
        add.body.addView(Ui.row(this, "➕",
                Pal.c(-10827608),
                "就这个，开始坚持",
                "一天打一次卡，断了从零再数", "添", v -> {
            // Trimming means a name made only of spaces is rejected by the empty check below.
            String name = String.valueOf(inp.getText()).trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "先给习惯起个名呀", Toast.LENGTH_SHORT).show();
                return;
            }
            // A null result from Habit.add is reported as a full list, and the typed name stays in
            // the field.
            if (Habit.add(this, EMOJI[picked[0]], name) == null) {
                Toast.makeText(this, "习惯太多了（最多 20 个），先删几个", Toast.LENGTH_SHORT).show();
                return;
            }
            // The field is cleared only after a successful add.
            inp.setText("");
            Toast.makeText(this, "加上了，今天就开始第一天！", Toast.LENGTH_SHORT).show();
            refresh();
        }));

        // 列表卡
        Ui.Card list = Ui.card(this, "我的习惯", "点「打卡」记今天；再点一次是手滑了取消");
        box.addView(list.root);
        listBox = list.body;
        empty = Ui.empty(this, "🌱", "还没有习惯",
                "挑一件每天都做的事，坚持下来的日子会连成一串");
        box.addView(Ui.tipBlock(this,
                "连击规则：今天打了从今天往回数，今天还没打从昨天往回数——一天没过完不算断。\n"
                        + "每天晚上噜噜会看一眼：还没打卡的，提醒你一次（只提醒一次，不烦人）。"));
        // First fill; it needs listBox and empty, which are assigned just above.
        refresh();
    }

    private void refresh() {
        // A full rebuild, so every row and its closures come from the latest Habit.list snapshot;
        // the old rows and their captured h are dropped.
        listBox.removeAllViews();
        List<Habit.H> all = Habit.list(this);
        if (all.isEmpty()) { listBox.addView(empty); return; }
        for (final Habit.H h : all) {
            // Done and not-done rows get different colours and button labels, chosen from h.done.
            View row = Ui.row(this, h.emoji,
                    Pal.c(h.done ? -10827608 : -5654584),
                    h.name,
                    (h.done ? "今天已打卡 ✅" : "今天还没打") + " · 连击 "
                            + h.streak + " 天 · 累计 " + h.total + " 次",
                    h.done ? "已打" : "打卡", v -> {
                        // Negative means nothing was recorded and gives no feedback, 0 means
                        // today's check-in was undone, and a positive value is the new streak
                        // length.
                        int s = Habit.toggle(this, h.id);
                        if (s < 0) return;   // 没打成，不提示
                        if (s == 0) {
                            Toast.makeText(this, "取消了今天的打卡", Toast.LENGTH_SHORT).show();
                        } else {
                            // 连击越长好感越多，封顶 20
                            try { new Bond(this).add(Math.min(s + 5, 20)); } catch (Exception ignored) {}
                            Toast.makeText(this, s > 1
                                            ? "打卡！连击 " + s + " 天，噜噜都佩服你"
                                            : "打卡！第一天总是最难的",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The captured h is stale after toggle, so the row must be rebuilt to show
                        // the new state.
                        refresh();
                    });
            // Returning true consumes the long press, so the row's tap action does not also run.
            row.setOnLongClickListener(v -> {
                String msg = "连击 " + h.streak + " 天、累计 " + h.total + " 次的记录会一起删掉";
                Ui.pickSheet(this, "「" + h.name + "」不要了？", msg,
                        new String[]{"🗑", "🙅"}, new String[]{"删掉这个习惯", "留着，我点错了"},
                        null, idx -> {
                            // Only option 0 deletes; option 1 does nothing.
                            if (idx == 0) { Habit.remove(this, h.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); refresh(); }
                        }).show();
                return true;
            });
            listBox.addView(row);
        }
    }
}

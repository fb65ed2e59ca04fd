package com.ralledor.pet;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 待办清单：加、划、改时间、删。
 */
public class TodoActivity extends BaseActivity {
    /**
     * Parallel arrays indexed by the sheet's pick position. Index 0 means no due time, and
     * dueMillisFor turns 1–3 into timestamps. syncDueRow and both pick sheets index the two arrays
     * together, so they must keep the same length and order.
     */
    private static final String[] DUE_LABEL = {"不催我，先记着", "今晚八点前", "明天早上九点", "后天早上九点"};
    private static final String[] DUE_EMOJI = {"\u231b", "\uD83C\uDF19", "\u2600\uFE0F", "\uD83D\uDCC6"};

    private LinearLayout openBox;
    private LinearLayout doneBox;
    private View empty;
    /**
     * Kept so syncDueRow can update this row's emoji and value in place.
     */
    private View rowDue;
    /** 给新任务拣的时刻，0=不定时 */
    private long dueChoice = 0;
    /**
     * Index matching dueChoice. It is kept separately because a timestamp cannot be mapped back to
     * its label.
     */
    private int duePick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ScrollView holds a single child, so every section goes into one vertical LinearLayout.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);
        setContentView(sv);

        root.addView(Ui.pageHeader(this, "\u5f85\u529e\u6e05\u5355",
                "\u4e00\u6b21\u6027\u7684\u4e8b\uff1a\u529e\u5b8c\u5c31\u5212\u6389\u3002\u60f3\u6bcf\u5929\u575a\u6301\u7684\u90a3\u79cd\u53bb\u300c\u4e60\u60ef\u6253\u5361\u300d\u3002", v -> finish()));

        Ui.Card add = Ui.card(this, "\u52a0\u4e00\u6761", "\u4e00\u53e5\u8bdd\u5c31\u884c\uff0c\u65f6\u95f4\u53ef\u52a0\u53ef\u4e0d\u52a0");
        root.addView(add.root);
        // The field is declared further down. It must be assigned here, before the add row's
        // listener can read it.
        input = new EditText(this);
        input.setHint("\u6bd4\u5982\uff1a\u5468\u56db\u524d\u4ea4\u7535\u8d39 / \u7ed9\u5988\u5988\u5bc4\u5feb\u9012");
        input.setHintTextColor(Pal.c(0xFFB4C0CE));
        input.setTextColor(Pal.c(0xFF2B3850));
        input.setTextSize(15);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setBackgroundResource(R.drawable.bg_search);
        input.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13), Ui.dp(this, 11));
        add.body.addView(input, new LinearLayout.LayoutParams(-1, -2));
        // The row starts on index 0 to match the initial dueChoice of 0.
        rowDue = Ui.row(this, DUE_EMOJI[0], Pal.c(0xFFFFB86C),
                "\u4ec0\u4e48\u65f6\u5019\u8981\u529e", "\u70b9\u4e86\u6362\u4e00\u4e2a", DUE_LABEL[0], v -> pickDue());
        add.body.addView(rowDue);
        add.body.addView(Ui.row(this, "\u2795", Pal.c(0xFF5AC8A8), "\u52a0\u8fdb\u6e05\u5355",
                "\u5199\u597d\u4e86\u5c31\u70b9\u8fd9\u513f", "\u52a0", v -> {
                    // String.valueOf guards against null text. Input that is blank after trimming
                    // shows a toast and adds nothing.
                    String text = String.valueOf(input.getText()).trim();
                    if (text.isEmpty()) {
                        Toast.makeText(this, "\u5148\u5199\u70b9\u4ec0\u4e48\u5427", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Todo.add(this, text, dueChoice);
                    input.setText("");
                    // 时刻是盯着这一条记的，落库了就撤掉——别把上一条的时刻带给下一条
                    dueChoice = 0;
                    duePick = 0;
                    syncDueRow();
                    Toast.makeText(this, "\u8bb0\u4e0b\u4e86", Toast.LENGTH_SHORT).show();
                    refresh();
                }));

        // 还没办的：点一下就划掉，长按改时间或删掉
        Ui.Card okOpen = Ui.card(this, "\u8fd8\u6ca1\u529e\u7684", "\u70b9\u4e00\u4e0b\u5c31\u5212\u6389\uff1b\u957f\u6309\u6539\u65f6\u95f4\u6216\u5220\u6389");
        root.addView(okOpen.root);
        openBox = okOpen.body;
        // Created once and re-added by refresh whenever no open item is left. It is never attached
        // twice, because refresh clears openBox first.
        empty = Ui.empty(this, "\u2705", "\u90fd\u529e\u5b8c\u4e86",
                "\u4e0a\u9762\u7684\u6846\u91cc\u5199\u4e00\u6761\uff0c\u529e\u5b8c\u70b9\u4e00\u4e0b\u5c31\u5212\u6389");

        // 已经干完的：收在下面，留个数算是心里有底；不想看了就一键清掉
        Ui.Card okDone = Ui.card(this, "\u5df2\u7ecf\u529e\u5b8c\u7684", "\u7559\u7740\u5fc3\u91cc\u6709\u4e2a\u6570\uff1b\u4e0d\u60f3\u770b\u5c31\u6e05\u6389");
        root.addView(okDone.root);
        // The done list gets a box of its own, which refresh() empties; the clear row stays below it.
        doneBox = new LinearLayout(this);
        doneBox.setOrientation(LinearLayout.VERTICAL);
        okDone.body.addView(doneBox);
        okDone.body.addView(Ui.row(this, "\uD83E\uDDF9", Pal.c(0xFF93A2B5),
                "\u6e05\u6389\u5df2\u5b8c\u6210\u7684", "\u53ea\u5220\u8fd9\u4e9b\uff0c\u6ca1\u529e\u7684\u4e0d\u52a8", "", v -> {
                    // clearDone returns how many items it removed, and saves only when that count
                    // is above zero.
                    int n = Todo.clearDone(this);
                    Toast.makeText(this, n == 0 ? "\u6ca1\u6709\u529e\u5b8c\u7684\u53ef\u6e05" : "\u6e05\u6389\u4e86 " + n + " \u6761",
                            Toast.LENGTH_SHORT).show();
                    refresh();
                }));

        root.addView(Ui.tipBlock(this,
                "更快的加法的：把「加一条待办」挂到长按面板或手势上，\n任何界面弹出来就能写，写完自动回到刚才的地方。"));

        // Runs only after openBox, doneBox and empty are all set, because refresh uses all three.
        refresh();
    }

    private EditText input;

    /** 加新任务时拣的时刻——只管加，不碰列表里已有任务的时刻 */
    private void pickDue() {
        Ui.pickSheet(this, "\u4ec0\u4e48\u65f6\u5019\u4e4b\u524d\uff1f", "\u5b9a\u4e86\u65f6\u95f4\u7684\uff0c\u5230\u70b9\u565c\u565c\u4f1a\u558a\u4f60\u4e00\u58f0",
                DUE_EMOJI, DUE_LABEL, null,
                which -> {
                    // Both fields are updated together, so the label shown always matches the time
                    // that will be saved.
                    duePick = which;
                    dueChoice = dueMillisFor(which);
                    syncDueRow();
                }).show();
    }

    private void syncDueRow() {
        Ui.setEmoji(rowDue, DUE_EMOJI[duePick]);
        Ui.setValue(rowDue, DUE_LABEL[duePick]);
    }

    /** 短选 index → 真的时间；今天晚上过了就推到明天。 */
    private static long dueMillisFor(int which) {
        // Fields not set below, including milliseconds, keep the values of the current moment.
        Calendar c = Calendar.getInstance();
        switch (which) {
            case 1: // 今晚八点前
                c.set(Calendar.HOUR_OF_DAY, 20);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                // Example: at 21:30, 20:00 today is already past, so the result becomes 20:00
                // tomorrow. At 19:00 it stays today.
                if (c.getTimeInMillis() < System.currentTimeMillis()) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
                break;
            case 2: // 明天早上九点
                // The day is added before the hour is set, so these cases never depend on the
                // current time of day.
                c.add(Calendar.DAY_OF_YEAR, 1);
                c.set(Calendar.HOUR_OF_DAY, 9);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                break;
            case 3: // 后天早上九点
                c.add(Calendar.DAY_OF_YEAR, 2);
                c.set(Calendar.HOUR_OF_DAY, 9);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                break;
            default: return 0L;
        }
        return c.getTimeInMillis();
    }

    private void refresh() {
        // Both boxes are emptied first; otherwise each refresh would append duplicate rows.
        openBox.removeAllViews();
        doneBox.removeAllViews();
        List<Todo.T> list = Todo.list(this);

        int n = 0;
        for (Todo.T t : list) {
            if (t.done) continue;
            n++;
            String sub;
            if (t.due > 0) {
                sub = t.overdue() ? "\u8fc7\u4e86\u70b9\u4e86 \u00b7 " + t.dueText() : t.dueText();
            } else {
                sub = "\u6ca1\u5b9a\u65f6\u95f4\uff0c\u4e0d\u7740\u6025";
            }
            // Each listener captures this pass's item. Every action ends in refresh, which
            // replaces the rows, so old captures are never reused.
            View row = Ui.row(this, t.overdue() ? "\u26a0\uFE0F" : "\u2B1C",
                    Pal.c(t.overdue() ? 0xffff6b6b : 0xFF7C9CFF),
                    t.text, sub, "",
                    v -> {
                        // For an open item, toggle marks it done with a timestamp, and also
                        // reports to Bus and adds a Trace entry.
                        Todo.toggle(this, t.id);
                        Toast.makeText(this, "\u529e\u5b8c\u4e00\u4ef6\uff0c\u597d\uff01", Toast.LENGTH_SHORT).show();
                        refresh();
                    });
            // Returning true consumes the long press, so the row's tap action does not fire as
            // well.
            row.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "\u300c" + cut(t.text) + "\u300d", "\u5212\u6389\u3001\u6539\u65f6\u95f4\u8fd8\u662f\u5220\u6389\uff1f",
                        new String[]{"\u2705", "\u23F0", "\uD83D\uDDD1"},
                        new String[]{"\u529e\u5b8c\u4e86\uff0c\u5212\u6389", "\u6539\u4e2a\u65f6\u95f4", "\u8fd9\u6761\u4e0d\u8981\u4e86"}, null,
                        idx -> {
                            if (idx == 0) {
                                Todo.toggle(this, t.id);
                                Toast.makeText(this, "\u5212\u6389\u4e86", Toast.LENGTH_SHORT).show();
                            } else if (idx == 1) {
                                // This opens a second sheet. The refresh just below runs at once,
                                // and pickDueFor refreshes again after a choice is made.
                                pickDueFor(t.id);
                            } else {
                                Todo.remove(this, t.id);
                                Toast.makeText(this, "\u5220\u6389\u4e86", Toast.LENGTH_SHORT).show();
                            }
                            refresh();
                        }).show();
                return true;
            });
            openBox.addView(row);
        }
        if (n == 0) openBox.addView(empty);

        int dn = 0;
        for (Todo.T t : list) {
            if (!t.done) continue;
            dn++;
            // Because done items are sorted by completion time, only the 12 most recent are shown.
            // dn is counted before the check, so the 13th item stops the loop.
            if (dn > 12) break;
            View row = Ui.row(this, "\u2705", Pal.c(0xFF93A2B5), t.text, "\u529e\u5b8c\u4e86", "",
                    v -> {
                        // Toggling a done item reopens it and resets doneAt to 0.
                        Todo.toggle(this, t.id);
                        Toast.makeText(this, "\u53c8\u653e\u56de\u5f85\u529e\u4e86", Toast.LENGTH_SHORT).show();
                        refresh();
                    });
            doneBox.addView(row);
        }
        if (dn == 0) {
            doneBox.addView(Ui.empty(this, "\u2B1C", "\u8fd8\u6ca1\u6709\u529e\u5b8c\u7684",
                    "\u529e\u5b8c\u7684\u4f1a\u6c89\u5230\u8fd9\u513f\u6765\uff0c\u7559\u7740\u5fc3\u91cc\u6709\u4e2a\u6570"));
        }
    }

    /** 改已有任务的时刻。 */
    private void pickDueFor(final long id) {
        Ui.pickSheet(this, "\u6539\u5230\u4ec0\u4e48\u65f6\u5019\uff1f", "\u9009\u300c\u4e0d\u50ac\u6211\u300d\u5c31\u662f\u628a\u65f6\u95f4\u64a4\u6389",
                DUE_EMOJI, DUE_LABEL, null,
                which -> {
                    // Uses the same mapping as new items, so index 0 clears an existing due time.
                    // An id that is no longer present leaves the list as it was.
                    Todo.setDue(this, id, dueMillisFor(which));
                    Toast.makeText(this, DUE_LABEL[which], Toast.LENGTH_SHORT).show();
                    refresh();
                }).show();
    }

    private static String cut(String s) {
        // Example: a 20-character text is shown as its first 16 characters followed by an
        // ellipsis.
        return s.length() > 16 ? s.substring(0, 16) + "\u2026" : s;
    }
}

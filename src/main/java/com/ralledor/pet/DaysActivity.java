/*
 * Screen for recording a named, emoji-tagged day, either repeating yearly or on one specific date,
 * and listing every saved day with its remaining count. Date choice runs as a chain of sheets:
 * month, then day, then year (only for one-time days). The chain writes selMonth, selDay and
 * selYear, which dateText() and the save button read. Saving goes through Days.add, and refresh()
 * rebuilds the list from Days.list after each add or delete.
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

import java.util.Calendar;
import java.util.List;

/** 倒数日：记下生日/纪念日/Deadline，并列出还剩几天。 */
public class DaysActivity extends BaseActivity {

    /**
     * Icons offered in the picker row; the chosen index is kept in emo and defaults to the first
     * entry.
     */
    private static final String[] EMOJI = {"🎂", "💍", "✈️", "📚", "🏖", "🎓", "💼", "❤️", "🏠", "🎁"};
    /**
     * selYear of 0 means no year was picked; saving and dateText() then fall back to the current
     * year. selMonth is 1-based (1–12).
     */
    private int selYear = 0, selMonth, selDay;
    /** Month picked on the month sheet; it becomes selMonth only once a day is picked too. */
    private int pickedMonth;
    /**
     * true means yearly; a yearly day is saved with year 0.
     */
    private final boolean[] every = {true};     // 默认每年重复——生日不用年年记

    private TextView dateLabel;
    private View empty;
    private LinearLayout listBox;
    private View rowYearly;   // 切换「每年重复」/「只这一次」的那一行

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so add 1 to match the 1-based months used everywhere else
        // here.
        selMonth = now.get(Calendar.MONTH) + 1;
        selDay = now.get(Calendar.DAY_OF_MONTH);

        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14); root.setPadding(p, p, p, p);
        sv.addView(root); setContentView(sv);

        root.addView(Ui.pageHeader(this, "倒数日",
                "生日、纪念日、Deadline 都交给噜噜数，剩 7 / 3 / 1 天和当天它主动提醒你。", v -> finish()));

        Ui.Card form = Ui.card(this, "记一个日子", "每年重复的（生日/纪念日）不用管年份");
        root.addView(form.root);
        EditText name = new EditText(this);
        name.setHint("比如：妈妈生日 / 在一起的日子 / 考研");
        Ui.styleField(name); name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setSingleLine(true);
        form.body.addView(name, new LinearLayout.LayoutParams(-1, -2));

        // One-element array so the click lambdas below can overwrite the chosen index.
        int[] emo = {0};
        TextView emoTip = new TextView(this);
        emoTip.setTextSize(15);
        emoTip.setTextColor(Pal.c(0xFF5A6B80));
        emoTip.setText("挑个图标：" + EMOJI[0]);
        emoTip.setPadding(0, Ui.dp(this, 10), 0, 0);
        form.body.addView(emoTip);
        LinearLayout emoRow = new LinearLayout(this);
        emoRow.setOrientation(LinearLayout.HORIZONTAL);
        form.body.addView(emoRow);
        for (int i = 0; i < EMOJI.length; i++) {
            final int idx = i;
            TextView t = new TextView(this);
            t.setText(EMOJI[i]); t.setTextSize(22); t.setGravity(Gravity.CENTER);
            int sz = Ui.dp(this, 40);
            emoRow.addView(t, new LinearLayout.LayoutParams(sz, sz));
            t.setOnClickListener(x -> { emo[0] = idx; emoTip.setText("挑个图标：" + EMOJI[idx]); });
        }

        // 每年重复还是只这一次；切换后日期说明跟着变
    rowYearly = Ui.row(this, "🔁", Pal.c(0xFF9B7BFF), "每年都来一次？",
                "生日/纪念日选「每年」；考试/旅行选「只这一次」", "每年重复",
            v -> Ui.pickSheet(this, "这个日子怎么算", "",
                        new String[]{"🔁", "1️⃣"},
                        new String[]{"每年重复", "只这一次"},
                        new String[]{"生日、纪念日，过了自动数下一年", "有具体年月日的 Deadline"}, c -> {
                    // A negative choice is ignored, leaving the current mode unchanged.
                    if (c < 0) return;
                    // Choice 0 is the first option, "每年重复".
                    every[0] = (c == 0);
                    Ui.setValue(rowYearly, every[0] ? "每年重复" : "只这一次");
                    // This lambda only runs on a tap after onCreate has finished, so dateLabel
                    // (assigned below) is already set.
                    dateLabel.setText(dateText());
                }).show());
        form.body.addView(rowYearly);
        dateLabel = new TextView(this);
        dateLabel.setTextSize(15); dateLabel.setTextColor(Pal.c(0xFF2B3850));
        dateLabel.setPadding(0, Ui.dp(this, 8), 0, 0);
        dateLabel.setText(dateText());
        form.body.addView(dateLabel);
        form.body.addView(Ui.row(this, "📅", Pal.c(0xFF4BB3FD), "选日子", "",
                "选", v -> pickDate()));

        form.body.addView(Ui.row(this, "➕", Pal.c(0xFF5AC8A8), "就这天，开始倒数", "",
                "记", v -> {
                    String nm = String.valueOf(name.getText()).trim();
                    if (nm.isEmpty()) { Toast.makeText(this, "先给这个日子起个名呀", Toast.LENGTH_SHORT).show(); return; }
                    // Yearly days get year 0. One-time days use the picked year, or the current
                    // year if none was picked.
                    int y = every[0] ? 0 : (selYear > 0 ? selYear : Calendar.getInstance().get(Calendar.YEAR));
                    // A null result is treated as the store refusing the entry, reported as the
                    // 30-day limit.
                    if (Days.add(this, EMOJI[emo[0]], nm, y, selMonth, selDay) == null) {
                        Toast.makeText(this, "日子太多了（最多 30 个）", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The name is cleared only after a successful add, so a rejected entry keeps
                    // the typed text.
                    name.setText("");
                    Toast.makeText(this, "记下了，快到的时候噜噜会说", Toast.LENGTH_SHORT).show();
                    refresh();
                }));

        Ui.Card list = Ui.card(this, "在数的日子", "按远近排，最近的在最上面；长按可以删");
        root.addView(list.root); listBox = list.body;
        empty = Ui.empty(this, "📅", "还没记日子", "在上面添一个，快到了噜噜会数着日子提醒你");
        root.addView(Ui.tipBlock(this,
                "播报时机：剩 7 天、3 天、1 天和当天，噜噜各提醒一次（安静时段不打扰）。\n「每年重复」的过了自动数下一年，不用每年重记。"));
        refresh();
    }

    /** 当前选中日期的说明；只这一次且没选年份时按今年算。 */
    private String dateText() {
        // For example, yearly with month 3 and day 5 gives "3 月 5 日（每年）". One-time adds the year
        // first.
        String date = every[0]
                ? (selMonth + " 月 " + selDay + " 日（每年）")
                : (((selYear > 0) ? selYear : Calendar.getInstance().get(Calendar.YEAR)) + " 年 "
                        + selMonth + " 月 " + selDay + " 日");
        return "日子定在：" + date;
    }

    private void pickDate() {
        // Sheet index mi maps to month mi + 1, so index 0 is January.
        String[] months = new String[12]; String[] monthLabels = new String[12];
        for (int i = 0; i < 12; i++) { months[i] = String.valueOf(i + 1); monthLabels[i] = (i + 1) + " 月"; }
        Ui.pickSheet(this, "哪个月", "",
                months, monthLabels, null, mi -> {
                    if (mi < 0) return;
                    // The month is held in pickedMonth, so dismissing the day sheet leaves
                    // selMonth and selDay unchanged.
                    pickedMonth = mi + 1;
                    pickDay();
                }).show();
    }

    private void pickDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);    // 避免从 31 号切到短月时滚到下个月
        c.set(Calendar.MONTH, pickedMonth - 1);
        // The day count uses the current year, so February shows 29 days only in a leap current
        // year; pickYear clamps later if the chosen year is shorter.
        int dim = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] days = new String[dim]; String[] dayLabels = new String[dim];
        for (int i = 0; i < dim; i++) { days[i] = String.valueOf(i + 1); dayLabels[i] = (i + 1) + " 日"; }
        Ui.pickSheet(this, pickedMonth + " 月几日", "", days, dayLabels, null, di -> {
                    if (di < 0) return;
                    selMonth = pickedMonth;
                    selDay = di + 1;
                    // For one-time days, the label is updated at the end of the year sheet
                    // instead.
                    if (!every[0]) pickYear();    // 只这一次才需要年份
                    else dateLabel.setText(dateText());
                }).show();
    }

    private void pickYear() {
        int now = Calendar.getInstance().get(Calendar.YEAR);
        // Offers the current year and the five after it; yi indexes straight into ys.
        int[] ys = new int[6]; String[] em = new String[6]; String[] yl = new String[6];
        for (int i = 0; i < 6; i++) { ys[i] = now + i; em[i] = "📅"; yl[i] = ys[i] + " 年"; }
        Ui.pickSheet(this, "哪一年", "",
                em, yl, null, yi -> {
                    if (yi < 0) return;
                    selYear = ys[yi];
                    Calendar c = Calendar.getInstance();
                    // Day 1 is set so the month cannot roll over while measuring its length.
                    c.set(selYear, selMonth - 1, 1);
                    int dim = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // For example, 29 February picked in a leap current year, then a non-leap year
                    // chosen, becomes 28 February.
                    if (selDay > dim) selDay = dim;
                    dateLabel.setText(dateText());
                }).show();
    }

    private void refresh() {
        // Clears old rows first, because each add or delete rebuilds the whole list.
        listBox.removeAllViews();
        List<Days.D> list = Days.list(this);
        if (list.isEmpty()) { listBox.addView(empty); return; }
        for (Days.D d : list) {
            // Yearly days show no year, since their stored year is 0.
            String date = (d.yearly ? "每年 " : d.year + " 年 ") + d.month + " 月 " + d.day + " 日";
            String state; int tint;
            // remain is 0 today, positive before the day and negative after it. Days within a week
            // get a warmer tint.
            if (d.remain == 0) { state = "就是今天！🎉"; tint = Pal.c(0xFFFF8FA3); }
            else if (d.remain > 0) { state = "还有 " + d.remain + " 天"; tint = Pal.c(d.remain <= 7 ? 0xFFFFB86C : 0xFF4BB3FD); }
            else { state = "已经过了 " + (-d.remain) + " 天"; tint = Pal.c(0xFFA9B7C8); }
            View row = Ui.row(this, d.emoji, tint, d.name, date + " · " + state, "", null);
            // Returning true consumes the long press so no plain click follows.
            row.setOnLongClickListener(x -> {
                Ui.pickSheet(this, "「" + d.name + "」不数了？", date,
                        new String[]{"🗑", "🙅"},
                        new String[]{"删掉这个日子", "留着，我点错了"}, null, i -> {
                            // Only the first option deletes; after removal the list is rebuilt so
                            // the row disappears.
                            if (i == 0) { Days.remove(this, d.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); refresh(); }
                        }).show();
                return true;
            });
            listBox.addView(row);
        }
    }
}

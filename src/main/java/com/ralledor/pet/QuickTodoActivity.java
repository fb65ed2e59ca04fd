package com.ralledor.pet;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 加一条待办的面板：一行字、选一个「到时候怎么提醒」、确认，就记进待办。
 */
public class QuickTodoActivity extends BaseActivity {

    /** 几个现成的提醒时机；0=不催我。 */
    private static final String[] WHEN = {"不催我", "今晚八点前", "明早九点"};
    /**
     * Index into WHEN and pills; starts at 0, the no-reminder option, and is what dueMillis
     * receives on confirm.
     */
    private int pick = 0;
    /**
     * Filled in order by the pill loop in onCreate, so pills[i] always shows WHEN[i].
     */
    private final TextView[] pills = new TextView[WHEN.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.BOTTOM);
        wrap.setBackgroundColor(0x66000000);
        // Taps on the dim backdrop close the sheet without saving; the sheet itself is clickable
        // so taps inside it don't reach this.
        wrap.setOnClickListener(v -> finish());

        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Pal.bg());
        bg.setCornerRadii(new float[]{Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), 0, 0, 0, 0});
        sheet.setBackground(bg);
        int p = Ui.dp(this, 16);
        sheet.setPadding(p, p, p, p);
        sheet.setClickable(true);
        wrap.addView(sheet, new LinearLayout.LayoutParams(-1, -2));

        setContentView(wrap);

        TextView title = new TextView(this);
        title.setText("✅ 加一条待办");
        title.setTextSize(16);
        title.setTextColor(Pal.c(0xFF2B3850));
        title.getPaint().setFakeBoldText(true);
        sheet.addView(title);

        EditText et = new EditText(this);
        et.setHint("要办的一件事…");
        et.setHintTextColor(Pal.c(0xFFB4C0CE));
        et.setTextColor(Pal.c(0xFF2B3850));
        et.setTextSize(15);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setSingleLine(true);
        et.setBackground(null);
        int ep = Ui.dp(this, 8);
        et.setPadding(0, ep, 0, ep);
        sheet.addView(et, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < WHEN.length; i++) {
            // Copied into a final local so each click lambda captures its own index.
            final int idx = i;
            TextView t = Ui.pill(this, WHEN[i], false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    -2, -2);
            lp.rightMargin = Ui.dp(this, 8);
            t.setOnClickListener(v -> { pick = idx; sync(); });
            pills[i] = t;
            row.addView(t, lp);
        }
        sheet.addView(row, new LinearLayout.LayoutParams(-1, -2));

        TextView ok = new TextView(this);
        ok.setText("加进清单");
        ok.setTextSize(15);
        ok.setTextColor(0xFFFFFFFF);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable og = new GradientDrawable();
        og.setCornerRadius(Ui.dp(this, 12));
        og.setColor(Pal.c(0xFF5AC8A8));
        ok.setBackground(og);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        olp.topMargin = Ui.dp(this, 12);
        sheet.addView(ok, olp);

        ok.setOnClickListener(v -> {
            String text = String.valueOf(et.getText()).trim();
            // Whitespace-only text counts as empty: a toast is shown, nothing is stored and the
            // sheet stays open.
            if (text.isEmpty()) {
                Toast.makeText(this, "还没写呢", Toast.LENGTH_SHORT).show();
                return;
            }
            Todo.add(this, text, dueMillis(pick));
            // The toast names the chosen option only when a reminder was picked.
            Toast.makeText(this,
                    pick == 0 ? "记下了 ✅" : "记下了 ✅ " + WHEN[pick] + "提醒你", Toast.LENGTH_SHORT).show();
            finish();
        });

        // Applies the initial highlight once all pills exist, so option 0 appears selected on
        // open.
        sync();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        et.requestFocus();
    }

    /** 高亮当前选中的时机。 */
    private void sync() {
        for (int i = 0; i < pills.length; i++) {
            TextView t = pills[i];
            if (t == null) continue;
            t.setText(WHEN[i]);
            // The selected pill is fully opaque and bold; the others are dimmed to 55% alpha.
            t.setAlpha(i == pick ? 1f : 0.55f);
            t.getPaint().setFakeBoldText(i == pick);
            t.invalidate();
        }
    }

    /** 选中项换成毫秒时刻；0 = 不提醒。 */
    private static long dueMillis(int which) {
        if (which == 0) return 0;
        // The calendar starts at the current moment; only hour, minute and second are overwritten
        // below.
        java.util.Calendar c = java.util.Calendar.getInstance();
        if (which == 1) {
            c.set(java.util.Calendar.HOUR_OF_DAY, 20);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            // If 20:00 today has already passed, it rolls to tomorrow: at 21:30 the result is the
            // next day's 20:00, at 15:00 it is today's.
            if (c.getTimeInMillis() < System.currentTimeMillis())
                c.add(java.util.Calendar.DAY_OF_YEAR, 1);
        } else {
            // Every index other than 0 and 1 lands here: one day ahead at 09:00:00, whatever the
            // current hour.
            c.add(java.util.Calendar.DAY_OF_YEAR, 1);
            c.set(java.util.Calendar.HOUR_OF_DAY, 9);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
        }
        return c.getTimeInMillis();
    }
}

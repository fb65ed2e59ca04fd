/*
 * Shows the texts stored by Inbox and lets the user add, mark as read, set a reminder on, or
 * delete entries. A text shared from another app arrives in the launching intent and is stored
 * once, on first creation, before the list is drawn. The draw method rebuilds box from Inbox.list
 * after every change. Tapping a row opens a sheet for toggling read or choosing a reminder, and
 * askRemind turns the chosen option into a local clock time.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

/** 收件盒：别处分享过来的那些；在别的应用里点分享、选噜噜就存进来。 */
public class InboxActivity extends BaseActivity {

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
        page.addView(Ui.pageHeader(this, "收件盒", "别处分享过来的那些", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★看到好东西点「分享」，选噜噜就存进来了，不用切过来。\n"
              + "★点一条能标成看过，或者挂个提醒：到点了它在「今天」里提一句。\n"
              + "★长按删掉。"));
        // A saved state means the page was recreated, so taking the intent again would store the
        // same shared text a second time.
        if (b == null) take(getIntent());
        draw();
    }

    /** A shared text arrives as ACTION_SEND with EXTRA_TEXT (and maybe a subject). */
    private void take(Intent in) {
        if (in == null || !Intent.ACTION_SEND.equals(in.getAction())) return;
        CharSequence t = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String sub = in.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = t == null ? "" : t.toString().trim();
        // The subject goes in front on its own line unless the text already contains it. For
        // example, subject A with text B is stored as A, a newline, then B.
        if (sub != null && !sub.trim().isEmpty() && !text.contains(sub.trim())) text = sub.trim() + "\n" + text;
        // Inbox.add returns null when the cleaned text is empty, and the toast then says nothing
        // was stored.
        Inbox.I it = Inbox.add(this, text);
        Toast.makeText(this, it == null ? "分享过来的是空的，没存" : "收进收件盒了", Toast.LENGTH_SHORT).show();
    }

    private void draw() {
        box.removeAllViews();
        TextView add = Ui.roundBtn(this, "＋ 自己记一条", Pal.accent(), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(add, lp);
        add.setOnClickListener(v -> Ui.inputSheet(this, "记一条", "链接、一段话都行", "粘贴在这儿", "", s -> {
            // Blank input is dropped with no toast and no redraw.
            if (Inbox.add(this, s) == null) return;
            Toast.makeText(this, "收进来了", Toast.LENGTH_SHORT).show();
            draw();
        }).show());

        List<Inbox.I> all = Inbox.list(this);
        Ui.Card k = Ui.card(this, "收进来的", all.isEmpty() ? "" : all.size() + " 条");
        if (all.isEmpty()) k.body.addView(Ui.empty(this, "📥", "还是空的", "看到好东西点分享，选噜噜就存进来了"));
        // One instant is read for all rows, so every reminder is judged against the same now.
        long now = System.currentTimeMillis();
        for (final Inbox.I it : all) {
            // The row title is the text on one line, cut to 40 characters plus an ellipsis.
            String first = it.text.replace("\n", " ");
            if (first.length() > 40) first = first.substring(0, 40) + "…";
            View r = Ui.row(this, it.done ? "📤" : "📥", it.done ? Pal.c(0xFFB6C2D0) : Pal.c(0xFF5AC8A8), first,
                    it.timeText() + (it.remindAt > 0 ? (it.remindAt <= now ? " · 提醒到了" : " · 挂着提醒") : ""),
                    it.done ? "看了" : "", v -> open(it));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "这条不要了？", first(it.text), new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, w -> {
                            if (w == 0) { Inbox.remove(this, it.id); Toast.makeText(this, "删掉了", Toast.LENGTH_SHORT).show(); draw(); }
                        }).show();
                return true;
            });
            k.body.addView(r);
        }
        box.addView(k.root);
    }

    private void open(final Inbox.I it) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this);
        t.setText(it.text);
        t.setTextSize(15);
        t.setTextColor(Pal.text());
        t.setTextIsSelectable(true);
        body.addView(t);
        // The one-element array lets the row's click action reach the dialog, which is created
        // after the row. The action closes the dialog before opening the reminder picker.
        final android.app.Dialog[] d = new android.app.Dialog[1];
        body.addView(Ui.row(this, "⏰", Pal.c(0xFFFFA940), it.remindAt > 0 ? "换个提醒时间" : "过会儿提醒我",
                "到点了在「今天」里提一句", "", v -> { if (d[0] != null) d[0].dismiss(); askRemind(it); }));
        d[0] = Ui.sheet(this, it.done ? "看过了" : "还没看", it.timeText(), body,
                it.done ? "标成没看" : "看过了", () -> {
                    // This toggles the done value captured when the sheet opened; Inbox.setDone
                    // also clears the reminder when marking an entry as read.
                    Inbox.setDone(this, it.id, !it.done);
                    draw();
                }, null, null);
        d[0].show();
    }

    private void askRemind(final Inbox.I it) {
        Ui.pickSheet(this, "什么时候提醒", first(it.text), new String[]{"🌙", "🌅", "📅", "🚫"},
                new String[]{"今晚八点", "明早九点", "三天后", "不用提醒了"}, null, w -> {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    // Tonight at 20:00; if that has already passed, the same hour tomorrow. For
                    // example, choosing it at 21:30 gives 20:00 the next day.
                    if (w == 0) { cal.set(Calendar.HOUR_OF_DAY, 20); if (cal.getTimeInMillis() < System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1); }
                    else if (w == 1) { cal.add(Calendar.DAY_OF_YEAR, 1); cal.set(Calendar.HOUR_OF_DAY, 9); }
                    else if (w == 2) { cal.add(Calendar.DAY_OF_YEAR, 3); cal.set(Calendar.HOUR_OF_DAY, 9); }
                    // The fourth choice passes 0, which removes the reminder.
                    Inbox.remind(this, it.id, w == 3 ? 0 : cal.getTimeInMillis());
                    Toast.makeText(this, w == 3 ? "提醒撤了" : "好，到点提你", Toast.LENGTH_SHORT).show();
                    draw();
                }).show();
    }

    /**
     * Used for sheet subtitles: null becomes empty, newlines become spaces, and anything past 30
     * characters is cut and ends in an ellipsis.
     */
    private static String first(String s) {
        String t = s == null ? "" : s.replace("\n", " ");
        return t.length() > 30 ? t.substring(0, 30) + "…" : t;
    }
}

/*
 * Serves as two pages. One is the alarm list, where alarms are added, switched and deleted. The
 * other is the full-screen ring page that Alarm.reschedule opens with EXTRA_ID. onCreate picks the
 * mode, and only the list mode creates box, so the null check in onResume keeps the ring page from
 * drawing a list. List actions go through Alarm: setOn and remove rearm the system alarm
 * themselves, while add is followed here by an explicit Alarm.reschedule. The ring page shows over
 * the lock screen, runs Alarm.rang once per fresh launch, and loops the default alarm tone until 停
 * is pressed, RING_MS passes or the activity is destroyed.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 叫我起来：闹钟列表；带 Alarm.EXTRA_ID 打开时是锁屏上也能亮起来的响铃页。 */
public class AlarmActivity extends BaseActivity {

    /** 没人理的话，响这么久自己停。 */
    private static final long RING_MS = 10 * 60000L;
    /**
     * These run parallel to the four choices in the repeat picker: 127 every day, 31
     * Monday–Friday, 96 Saturday–Sunday, 0 once.
     */
    private static final int[] MASKS = {127, 31, 96, 0};

    /**
     * Stays null on the ring page.
     */
    private LinearLayout box;
    /**
     * Set only on the ring page; quiet() stops it and clears it.
     */
    private Ringtone tone;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        // A ring reopened from the recents list is only the list page.
        if (in.hasExtra(Alarm.EXTRA_ID) && (in.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // b == null means a first launch rather than a rebuild after rotation, and it is
            // passed on as fresh.
            ring(in.getLongExtra(Alarm.EXTRA_ID, 0), b == null);
            // Returning here skips the list layout, leaving box null.
            return;
        }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg()); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "叫我起来", "熄灭屏幕也照响的那种闹钟", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        draw();
    }

    @Override protected void onResume() {
        super.onResume();
        if (box != null) draw();
    }

    // ───── 列表 ─────

    private void draw() {
        box.removeAllViews();
        TextView next = new TextView(this);
        String n = Alarm.nextText(this);
        // NONE comes back unchanged from nextText and is matched by equals; any other text gets
        // the 下一次 prefix.
        next.setText(Alarm.NONE.equals(n) ? n : "下一次 " + n);
        next.setTextSize(15); next.setTextColor(Pal.text()); next.setGravity(Gravity.CENTER);
        box.addView(next, new LinearLayout.LayoutParams(-1, -2));

        TextView add = Ui.roundBtn(this, "＋ 排一个闹钟", Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        add.setOnClickListener(v -> askTime());
        box.addView(add, lp);

        List<Alarm.A> all = new Alarm(this).all();
        if (all.isEmpty()) {
            box.addView(Ui.empty(this, "⏰", "还没有闹钟", "排一个，到点了锁着屏也会亮起来叫你"));
        } else {
            Ui.Card c = Ui.card(this, "排好的闹钟", "拨开关就开 / 关；长按可以删");
            for (Alarm.A a : all) c.body.addView(rowOf(a));
            box.addView(c.root);
        }
        box.addView(Ui.tipBlock(this,
                "★<b>这是交给系统的闹钟</b>：熄了屏、锁着屏、噜噜没在桌面上，到点都照响。\n"
                + "★响的时候点「停」就安静。\n"
                + "★「只响一次」的那种，响过就自己关上，留在列表里下次拨开就能再用。"));
    }

    private View rowOf(final Alarm.A a) {
        String title = a.timeText() + (a.label.isEmpty() ? "" : "　" + a.label);
        // The time left is added only for alarms that are switched on.
        String sub = a.repeatText() + (a.on ? "，" + Alarm.nextText(a) : "");
        View r = Ui.switchRow(this, a.on ? "⏰" : "🔕", a.on ? Pal.c(0xFFFFA940) : Pal.c(0xFFA9B7C8),
                title, sub, a.on, (t, on) -> {
                    // setOn saves and rearms the system alarm by itself, so the page only needs to
                    // redraw.
                    new Alarm(this).setOn(a.id, on);
                    toast(on ? "开了，" + a.timeText() + " 叫你" : "关掉了");
                    draw();
                });
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, a.timeText() + " 这个闹钟删掉？", a.repeatText(),
                    new String[]{"🗑", "🙅"}, new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { new Alarm(this).remove(a.id); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    /* time → label → repeat; a blank time ends the chain, a blank label is fine */
    private void askTime() {
        Ui.inputSheet(this, "几点叫你", "写成 7:20、07:20 或者 7点20", "7:20", "", s -> {
            String t = s.trim();
            if (t.isEmpty()) return;
            // The hour is 1–2 digits, then one of : ： 点 ., with optional minutes and an optional
            // 分: "7:20" gives 7:20, "7点" gives 7:00, "07.05" gives 7:05.
            Matcher m = Pattern.compile("^(\\d{1,2})\\s*[:：点.]\\s*(\\d{1,2})?\\s*分?$").matcher(t);
            int hh = -1, mm = 0;
            if (m.find()) {
                hh = Integer.parseInt(m.group(1));
                if (m.group(2) != null) mm = Integer.parseInt(m.group(2));
            } else if (t.matches("\\d{1,2}")) hh = Integer.parseInt(t);
            // Input like "25:00" or "7:75" is rejected here rather than clamped by Alarm.add;
            // minutes cannot be negative because only digits match.
            if (hh < 0 || hh > 23 || mm > 59) { toast("没看懂几点，写成 7:20 这样试试"); return; }
            final int fh = hh, fm = mm;
            Ui.inputSheet(this, "叫你做什么", "起床、吃药、出门……不写也行，直接点好", "起床", "", l -> {
                final String label = l.trim();
                Ui.pickSheet(this, "哪几天响", String.format(java.util.Locale.CHINA, "%02d:%02d", fh, fm),
                        new String[]{"📅", "💼", "🛋", "1️⃣"},
                        new String[]{"每天", "工作日", "周末", "只响一次"},
                        new String[]{"天天都叫", "周一到周五", "周六、周日", "响过就自己关上"}, i -> {
                            // Alarm.add only saves the alarm, so the reschedule on the next line
                            // is what arms the system alarm.
                            Alarm.A a = new Alarm(this).add(fh, fm, label, MASKS[i]);
                            Alarm.reschedule(this);
                            toast("排好了，" + Alarm.nextText(a));
                            draw();
                        }).show();
            }).show();
        }).show();
    }

    // ───── 响铃 ─────

    private void ring(long id, boolean fresh) {
        // From API 27 the activity methods are used; older versions get the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Alarm.A a = null;
        // The alarm is looked up before rang() can switch a one-shot off; an unknown id leaves a
        // null, and the page then shows generic text.
        for (Alarm.A x : new Alarm(this).all()) if (x.id == id) a = x;
        // Turning a one-shot off and arming the next happen once per ring,
        // not again when the screen is rebuilt after a rotation.
        if (fresh) {
            // This runs only on a fresh launch, so a rotation does not switch the alarm off or
            // rearm it a second time.
            new Alarm(this).rang(id);
            // A failure in notify is ignored so the ring still goes ahead.
            try { Bus.notify(this, Bus.E_ALARM); } catch (Exception ignored) {}
            // The trim removes the trailing space left by an empty label, for example "闹钟响了：07:20
            // " becomes "闹钟响了：07:20".
            Trace.add(this, "⏰", "闹钟响了" + (a == null ? "" : "：" + a.timeText() + " " + a.label).trim());
        }

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg()); root.setGravity(Gravity.CENTER);
        int p = Ui.dp(this, 24); root.setPadding(p, p, p, p);
        setContentView(root);
        TextView big = new TextView(this);
        big.setText(a == null ? "⏰" : "⏰ " + a.timeText());
        big.setTextSize(48); big.setTextColor(Pal.text()); big.setGravity(Gravity.CENTER);
        root.addView(big);
        TextView what = new TextView(this);
        what.setText(a == null ? "到点了" : a.name());
        what.setTextSize(20); what.setTextColor(Pal.sub()); what.setGravity(Gravity.CENTER);
        what.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 40));
        root.addView(what);

        TextView stop = Ui.roundBtn(this, "停", Pal.c(0xFFFF8A65), false);
        stop.setTextSize(22);
        stop.setOnClickListener(v -> { quiet(); finish(); });
        root.addView(stop, new LinearLayout.LayoutParams(Ui.dp(this, 200), -2));

        try {
            // Any failure while getting or playing the tone is swallowed, leaving a silent page
            // that still shows the time and the 停 button.
            tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (tone != null) {
                tone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                // Looping is only available from API 28; on older versions the tone plays through
                // once.
                if (Build.VERSION.SDK_INT >= 28) tone.setLooping(true);
                tone.play();
            }
        } catch (Exception ignored) {}
        // After ten minutes the tone stops, but the page stays open.
        root.postDelayed(this::quiet, RING_MS);
    }

    private void quiet() {
        // Repeated calls are harmless, because tone is null after the first one.
        try { if (tone != null) tone.stop(); } catch (Exception ignored) {}
        tone = null;
    }

    @Override protected void onDestroy() {
        // A rotation also destroys the activity; the new instance's ring() starts the tone and the
        // ten-minute timer again.
        quiet();
        super.onDestroy();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}

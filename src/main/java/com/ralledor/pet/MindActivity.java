/*
 * Builds, entirely in code, one scrolling settings page for when the pet speaks on its own: a live
 * status card, voice controls, per-idea switches with an hourly budget, and a quiet-hours window.
 * Each control writes straight to the Prefs held in p, and where the status could change it calls
 * refreshNow, which re-reads p and Mind into the top card. The speak-now button and the voice
 * switch reach PetService through start intents. The budget and quiet rows are kept in fields
 * because later picker callbacks rewrite their shown values.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 「噜噜的心思」—— 它什么时候开口、说什么。
 *
 * <p>每条心思单独能关、有每小时配额、有安静时段、能调语音，
 * 并且随时看得见“它现在在想什么”。
 */
public class MindActivity extends BaseActivity {
      /**
       * Created first in onCreate, because every card reads its saved values while it is being
       * built.
       */
      private Prefs p;
     /**
      * Written only by refreshNow, which returns early while this is still null.
      */
     private TextView tvNow;
     /**
      * rowBudget, rowQuiet and quietSwitch are kept so picker and switch callbacks can update
      * their shown value or checked state after the page is built.
      */
     private View rowNow, rowBudget, rowQuiet, quietSwitch;

    @Override protected void onCreate(Bundle save) {
        super.onCreate(save);
        p = new Prefs(this);

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);

        root.addView(Ui.pageHeader(this, "噜噜的心思",
                "它什么时候开口、说什么、说多少，都在这儿", v -> finish()));

        // Cards are added in this fixed order. The status text in the first card is filled in by
        // onResume, not here.
        root.addView(nowCard());
        root.addView(voiceCard());
        root.addView(ideaCard());
        root.addView(quietCard());
        root.addView(Ui.tipBlock(this,
                "噜噜不是定时器。它每条心思都有自己的优先级和冷却：同一件事不会翻来覆去说，"
                        + "更重要的事会插到前面。「一小时最多说几句」是总的注意力配额——"
                        + "用完它就自己安静下来了。"));

        scroll.addView(root);
        setContentView(scroll);
    }

    // ── 此刻它在想 ──────────────────────────────────
    private View nowCard() {
        Ui.Card c = Ui.card(this, "此刻它在想", "随时可以催它说一句");
        tvNow = new TextView(this);
        tvNow.setTextSize(13f);
        tvNow.setTextColor(Pal.c(0xFF5C6B80));
        tvNow.setLineSpacing(Ui.dp(this, 3), 1.2f);
        tvNow.setPadding(Ui.dp(this, 6), Ui.dp(this, 2),
                Ui.dp(this, 6), Ui.dp(this, 8));
        c.body.addView(tvNow);

        rowNow = Ui.row(this, "💬", Pal.c(0xFF7C9CFF),
                "现在就说一句", "挑一句最合适的话让它说（不计入额度）", "催它",
                v -> {
                    // The MIND action is sent with no extras. The toast appears right away because
                    // send swallows any failure, so it does not confirm that anything was said.
                    send("com.ralledor.pet.MIND");
                    Toast.makeText(this, "噜噜张了张嘴…", Toast.LENGTH_SHORT).show();
                });
        c.body.addView(rowNow);

        c.body.addView(Ui.switchRow(this, "🧐", Pal.c(0xFFFFA940),
                "让噜噜自己搭话", "关掉之后它就只回答，不主动找你说话",
                p.mindOn(), (v, on) -> {
                    // The setting is saved before refreshNow runs, so the status card reflects the
                    // new state.
                    p.mindOn(on);
                    refreshNow();
                    Toast.makeText(this, on ? "它会时不时找你说话了" : "噜噜会安静一些",
                            Toast.LENGTH_SHORT).show();
                }));
        return c.root;
    }

    private void refreshNow() {
        if (tvNow == null) return;
        try {
            // Checks run in priority order: master switch off, then quiet hours, then no pending
            // thought, then the thought itself.
            if (!p.mindOn()) {
                tvNow.setText("🙌 现在它一句话都不会主动说。");  return;
            }
            Mind.Thought t = Mind.peek(this);
            int used = Mind.usedThisHour(this);
            int cap = p.mindBudget();
            // The used count is clamped to the cap, so 4 used against a cap of 3 shows "本小时 3 / 3
            // 句".
            String usage = "本小时 " + Math.min(used, cap) + " / " + cap + " 句";
            if (Mind.isQuiet(this)) {
                    tvNow.setText("🌚 安静时间里，它正待着不说话。（" + usage + "）");
             } else if (t == null) {
                    tvNow.setText("👀 现在没什么特别想说的。（" + usage + "）");
             } else {
                    tvNow.setText(t.line() + "\n📌 来自「" + labelOf(t.id) + "」　" + usage);
             }
        } catch (Exception e) { tvNow.setText(""); }
    }

    // ── 声音（TTS） ────────────────────────────────
    private View voiceCard() {
        Ui.Card c = Ui.card(this, "噜噜的声音", "用的是手机自带的语音引擎，不联网");
        c.body.addView(Ui.switchRow(this, "🔊", Pal.c(0xFF5AC8A8),
                "让噜噜念出来", "气泡照出，话也跟着念出来", p.ttsOn(), (v, on) -> {
                    p.ttsOn(on);
                    // Besides saving the choice, the service is told the new state through a
                    // boolean extra named "on".
                    send("com.ralledor.pet.VOICE", "on", on);
                    Toast.makeText(this, on ? "噜噜开口啦" : "噜噜不出声了", Toast.LENGTH_SHORT).show();
                }));
        c.body.addView(slider("说话快慢", "嘟嘟嘟太快、慢慢吞吞也不好",
                p.ttsRate(), 0.6f, 1.6f, v -> p.ttsRate(v)));
        c.body.addView(slider("声音高低", "高一点更像小朋友",
                p.ttsPitch(), 0.6f, 1.6f, v -> p.ttsPitch(v)));
        c.body.addView(slider("音量", "别太大声吵到自己",
                p.ttsVolume(), 0.2f, 1.0f, v -> p.ttsVolume(v)));
        c.body.addView(Ui.row(this, "🎧", Pal.c(0xFF9B7BFF),
                "念一段给你听", "确认这台手机的中文语音能不能用", "试听", v -> {
                    // Turns TTS on just for the sample, so the test works even when it was switched
                    // off, then puts the saved choice back.
                    boolean wasOn = p.ttsOn();
                    p.ttsOn(true);
                    Voice.warm(this);
                    Voice.speak(this, "你好呀，我是噜噜。从今往后，我说的话你都听得到啦");
                    p.ttsOn(wasOn);
                    Toast.makeText(this, "如果听不到，说明这台手机没装中文语音包", Toast.LENGTH_LONG).show();
                }));
        return c.root;
    }

    /**
     * Callback a slider uses to hand back the chosen value.
     */
    private interface OnVal { void set(float value); }

    /**
     * 简单滑条：用 11 段点击条选值，点到哪段就取哪段的值。
     */
    private View slider(String title, String gloss, float cur,
                        float lo, float hi, OnVal set) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 10), Ui.dp(this, 7),
                Ui.dp(this, 10), Ui.dp(this, 7));
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        TextView tt = new TextView(this);
        tt.setText(title); tt.setTextSize(13.5f);
        tt.setTextColor(Pal.c(0xFF2B3A4A));
        tt.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(tt);
        TextView nv = new TextView(this);
        // Locale.CHINA keeps a dot as the decimal separator, so 1.0 shows as "1.00".
        nv.setText(String.format(java.util.Locale.CHINA, "%.2f", cur));
        nv.setTextSize(12f);
        nv.setTextColor(Pal.c(0xFF93A2B5));
        head.addView(nv);
        box.addView(head);

        // 11 段点击条，落在当前值就高亮到它
        final float[] vals = new float[11];
        for (int i = 0; i < vals.length; i++)
            vals[i] = lo + (hi - lo) * i / (vals.length - 1);
        int pick = 0;
        for (int i = 1; i < vals.length; i++)
            if (Math.abs(vals[i] - cur) < Math.abs(vals[pick] - cur)) pick = i;

        for (int i = 0; i < vals.length; i++) {
            final int idx = i;
            View seg = new View(this);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    0, Ui.dp(this, 26), 1);
            sp.leftMargin = Ui.dp(this, 2); sp.rightMargin = Ui.dp(this, 2);
            seg.setLayoutParams(sp);
            // Highlights every segment from the first up to the chosen one, like a filled bar.
            seg.setBackgroundColor(i <= pick
                    ? Pal.c(0xFF5AC8A8) : Pal.line());
            seg.setOnClickListener(v -> {
                // The saved value snaps to one of the eleven grid values, even if the stored value
                // was between steps.
                set.set(vals[idx]);
                nv.setText(String.format(java.util.Locale.CHINA, "%.2f", vals[idx]));
                 // 简单重绘高亮：所有段刷新（第 0 个子视图是标题行）
                LinearLayout parent = (LinearLayout) v.getParent();
                // This relies on the box's child order: the header at 0, segments at 1 to 11, the
                // gloss at 12. The gloss is never touched, but adding a view before the segments
                // would shift the indexes.
                for (int j = 0; j < vals.length; j++)
                    parent.getChildAt(j + 1)
                            .setBackgroundColor(j <= idx
                                    ? Pal.c(0xFF5AC8A8) : Pal.line());
            });
            box.addView(seg);
        }

        TextView gl = new TextView(this);
        gl.setText(gloss); gl.setTextSize(11f);
        gl.setTextColor(Pal.c(0xFFA8B4C4));
        gl.setPadding(0, Ui.dp(this, 4), 0, 0);
        box.addView(gl);
        return box;
    }

    // ── 心思清单 ────────────────────────────────────
    private View ideaCard() {
        Ui.Card c = Ui.card(this, "它会为了什么事找你",
                "不想听哪一条，单独关掉就行");
        List<Mind.Idea> ideas = Mind.ideas();
        for (Mind.Idea i : ideas) {
            // The idea's declared default is passed along with its id when reading the saved
            // switch state.
            boolean on = p.mindOn(i.id, defOnOf(i.id));
            c.body.addView(Ui.switchRow(this, i.emoji, Pal.c(0xFF7C9CFF),
                    labelOf(i.id), i.note, on, (v, b) -> {
                        // Saves only this idea's switch. The refresh may change which thought the
                        // status card shows.
                        p.mindSet(i.id, b);
                        refreshNow();
                    }));
        }
        // 频率：一小时最多说几句（0 = 完全不主动）
        rowBudget = Ui.row(this, "⏳", Pal.c(0xFFFFA940),
                "一小时最多说几句", "说完这些它就自己安静下来，0 = 一句都不主动说",
                budgetText(), v -> pickBudget());
        c.body.addView(rowBudget);
        return c.root;
    }

    private String budgetText() {
        int b = p.mindBudget();
        // Zero or less reads as fully silent. Any other value shows as a count, so the sixth
        // choice shows as "99 句".
        return b <= 0 ? "完全不主动" : b + " 句";
    }

    private void pickBudget() {
        String[] e = {"\ud83d\uddd8", "1", "2", "3", "5", "🧐"};
        String[] t = {"完全不主动说", "一句", "两句", "三句", "五句", "不限（不太推荐）"};
        String[] s = {"只在你要它说时才开口", "一个小时一句", "默认偏安静",
                "适中", "有点话痨", "想说就说"};
        // Parallel to e, t and s: picking index i stores vals[i], and the sixth choice stores 99.
        int[] vals = {0, 1, 2, 3, 5, 99};

        Ui.pickSheet(this, "一小时最多说几句", "再贴心也不该变成噪音",
                e, t, s, i -> {
                    // A negative index makes the callback return without saving anything.
                    if (i < 0) return;
                    p.mindBudget(vals[i]);
                    Ui.setValue(rowBudget, budgetText());
                    refreshNow();
                }).show();
    }

    // ── 安静时段 ────────────────────────────────────
    private View quietCard() {
        Ui.Card c = Ui.card(this, "别打扰我", "这段时间里噜噜一句都不主动说");
        // The callback refers to rowQuiet before it is assigned below. This works because the
        // callback only runs on a later toggle.
        c.body.addView(quietSwitch = Ui.switchRow(this, "🌚", Pal.c(0xFF4BB3FD),
                "开安静时段", "睡觉 / 开会 / 上课的时候按下它",
                p.quietOn(), (v, on) -> {
                    p.quietOn(on);
                    Ui.setValue(rowQuiet, quietText());
                    refreshNow();
                    Toast.makeText(this,
                            on ? "这段时间为 " + quietText() : "随时都能跟你说话了",
                            Toast.LENGTH_SHORT).show();
                }));
        rowQuiet = Ui.row(this, "🕑", Pal.c(0xFF4BB3FD),
                "安静时段", "默认晚上 23:00 到早上 7:30", quietText(),
                v -> pickQuiet());
        c.body.addView(rowQuiet);
        return c.root;
    }

    private String quietText() {
        return timeText(p.quietFrom()) + " — " + timeText(p.quietTo());
    }

    private static String timeText(int minOfDay) {
        // Splits minutes since midnight into hours and minutes, so 450 becomes "07:30" and 1380
        // becomes "23:00".
        return String.format(java.util.Locale.CHINA, "%02d:%02d",
                minOfDay / 60, minOfDay % 60);
    }

    private void pickQuiet() {
        String[] e = {"🌙", "🌞", "💼", "✏️"};
        String[] t = {"晚上睡觉得安宁", "白天工作学习", "作息反过来（白天睡）", "自己填两个时间"};
        String[] s = {"23:00 — 07:30", "09:00 — 18:00", "08:00 — 16:00", "精确到任意时刻"};
        // Start and end as minutes since midnight. The first preset runs from 1380 to 450.
        final int[][] preset = {{23 * 60, 7 * 60 + 30}, {9 * 60, 18 * 60}, {8 * 60, 16 * 60}};
        Ui.pickSheet(this, "哪段时间别说话", "", e, t, s, i -> {
            if (i < 0) return;
            if (i < 3) {
                // Choosing a preset also turns quiet hours on and ticks the switch to match.
                p.quietFrom(preset[i][0]); p.quietTo(preset[i][1]); p.quietOn(true);
                Ui.setChecked(quietSwitch, true);
                Ui.setValue(rowQuiet, quietText());
                refreshNow();
                Toast.makeText(this, "安静时段：" + quietText(), Toast.LENGTH_SHORT).show();
            } else {
                Ui.inputSheet(this, "填两个时间", "格式：23:00-07:30",
                        "比如 23:00-07:30",
                        timeText(p.quietFrom()) + "-" + timeText(p.quietTo()),
                        new Ui.OnText() {
                            @Override public void ok(String vv) {
                                try {
                                    // Full-width colon, full-width hyphen, tilde and em dash
                                    // become ASCII, so "23：00~07:30" becomes "23:00-07:30".
                                    String norm = vv.replace("：", ":").replace("－", "-")
                                            .replace("~", "-").replace("—", "-").trim();
                                    String[] parts = norm.split("-");
                                    // With fewer than two parts the input is rejected. Parts after
                                    // the second are ignored.
                                    if (parts.length < 2) throw new Exception();
                                    String[] a = parts[0].trim().split(":");
                                    String[] b = parts[1].trim().split(":");
                                    // A time without a colon leaves a[1] missing. The resulting
                                    // index exception falls into the catch below and shows the
                                    // format hint.
                                    int from = Integer.parseInt(a[0]) * 60 + Integer.parseInt(a[1]);
                                    int to = Integer.parseInt(b[0]) * 60 + Integer.parseInt(b[1]);
                                    // Both ends must lie within 0 to 1439, so "24:00" is rejected.
                                    // Equal ends are also refused, because the window would be
                                    // empty. "23:00-07:30" passes with from 1380 and to 450.
                                    if (from < 0 || from > 1439 || to < 0 || to > 1439 || from == to)
                                        throw new Exception();
                                    p.quietFrom(from); p.quietTo(to); p.quietOn(true);
                                    Ui.setChecked(quietSwitch, true);
                                    Ui.setValue(rowQuiet, quietText());
                                    refreshNow();
                                    Toast.makeText(MindActivity.this,
                                            "安静时段：" + quietText(), Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    Toast.makeText(MindActivity.this,
                                            "看不懂这个写法，用「23:00-07:30」这种格式",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();
            }
        }).show();
    }

    private String labelOf(String id) {
        // Linear scan over the idea list. An unknown id is shown as the raw id.
        for (Mind.Idea i : Mind.ideas()) if (i.id.equals(id)) return i.label;
        return id;
    }

    private boolean defOnOf(String id) {
        // An unknown id counts as on by default.
        for (Mind.Idea i : Mind.ideas()) if (i.id.equals(id)) return i.defOn;
        return true;
    }

    private void send(String action) {
        try {
            Intent intent = new Intent(this, PetService.class).setAction(action);
            // From API 26, startForegroundService is used. Any exception, including a refused
            // start, is swallowed silently.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
            else startService(intent);
        } catch (Exception e) { }
    }
    private void send(String action, String k, boolean v) {
        try {
            Intent intent = new Intent(this, PetService.class)
                    .setAction(action).putExtra(k, v);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
            else startService(intent);
        } catch (Exception e) { }
    }

    /**
     * Refreshing here keeps the status card current each time the page comes back to the front,
     * including right after onCreate.
     */
    @Override protected void onResume() { super.onResume(); refreshNow(); }
}

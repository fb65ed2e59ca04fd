/*
 * Lists medicines in two cards, those being taken and those stopped, with today's count against
 * the times per day, the set clock times and the remaining stock. Every change, whether take,
 * undo, edit, stop, delete or add, writes through Meds and then calls draw(), which rebuilds the
 * whole list. Each action in the sheet looks the medicine up again by id before writing, so it
 * works on the stored record rather than on the snapshot the row was drawn from, and it does
 * nothing if that record is gone. Adding is a chain of three prompts: name, dose and times per
 * day.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 吃药：一天几次、还剩几顿，吃了点一下。 */
public class MedsActivity extends BaseActivity {
    /**
     * Index i in this array is saved as i + 1 times a day by askName.
     */
    private static final String[] TIMES = {"一天一次", "一天两次", "一天三次", "一天四次"};
    /**
     * Only this part is rebuilt; the page header above it stays in place.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "吃药", "一天几次、还剩几顿", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        // Ui.dayKey() must be all digits, or parseInt throws here.
        int today = Integer.parseInt(Ui.dayKey());
        Set<Long> low = new HashSet<>();
        // Low-stock ids go into a set so that each row can be checked for the red colour without
        // searching the list again.
        for (Meds.M m : Meds.lowStock(this)) low.add(m.id);

        List<Meds.M> all = Meds.all(this);
        Ui.Card on = Ui.card(this, "在吃的", "吃了就点一下，今天记几次它就数几次");
        Ui.Card off = Ui.card(this, "停了的", "记录留着，想接着吃就点开");
        int nOff = 0;
        for (final Meds.M m : all) {
            int taken = Meds.takenOn(this, m.id, today);
            int left = Meds.leftToday(this, m);
            // With times 3, one dose taken, slots 8:00 and 20:00 and stock 12, this gives "今天 1/3
            // 次 · 8:00、20:00 · 还剩 12 顿". A stock below 0 means it is not recorded, so that part is
            // left out.
            String sub = "今天 " + taken + "/" + m.times + " 次" + slotText(m)
                    + (m.stock >= 0 ? " · 还剩 " + m.stock + " 顿" : "");
            // The checks run in order: stopped wins over low stock, and low stock wins over done.
            // A stopped medicine is grey even if its stock is low.
            View r = Ui.row(this, m.off ? "⏸" : left == 0 ? "✅" : "💊",
                    Pal.c(m.off ? 0xFF93A2B5 : low.contains(m.id) ? 0xFFFF6B6B : left == 0 ? 0xFF5AC8A8 : 0xFF7C9CFF),
                    m.nameText() + (m.dose.isEmpty() ? "" : " · " + m.dose), sub,
                    m.off ? "停了" : left == 0 ? "齐了" : "差 " + left + " 次", v -> openSheet(m));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "「" + m.nameText() + "」不记了？", "每天记过的次数也一起删掉", new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, i -> {
                            // Only the first choice, index 0, deletes. The other choice just
                            // closes the sheet.
                            if (i == 0) { Meds.remove(this, m.id); toast("删掉了"); draw(); }
                        }).show();
                return true;
            });
            // Stopped rows are counted to decide below whether to show the empty placeholder and
            // the stopped card.
            if (m.off) { off.body.addView(r); nOff++; } else on.body.addView(r);
        }
        // Holds both when nothing is stored (0 == 0) and when every medicine is stopped.
        if (all.size() == nOff) on.body.addView(Ui.empty(this, "💊", "还没有在吃的药", "添一种，写清一天几次就行"));
        box.addView(on.root);
        if (nOff > 0) box.addView(off.root);

        TextView add = Ui.pill(this, "＋ 添一种药", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askName());
        box.addView(add);

        // dueSay records that it has spoken today, so the page shows it once.
        String say = Meds.dueSay(this);
        String tip = "★写了几点吃，到点之后两个半小时里它会提醒一次；没写就不卡钟点。\n"
                + "★记了还剩几顿的，每吃一次自动扣一顿，剩三顿以内会变红，提醒你去补。";
        // With nothing due, say is null and only the fixed tip is shown.
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private static String slotText(Meds.M m) {
        StringBuilder sb = new StringBuilder();
        // The first slot gets " · " and later ones get "、", so slots {8,0},{20,30} give " ·
        // 8:00、20:30"; with no slots the result is empty.
        for (int[] s : Meds.slotsOf(m)) sb.append(sb.length() == 0 ? " · " : "、").append(String.format(Locale.CHINA, "%d:%02d", s[0], s[1]));
        return sb.toString();
    }

    private void openSheet(final Meds.M m0) {
        // A one-element array lets the row taps, which are built first, dismiss the dialog that is
        // only created at the end of this method.
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "↩️", Pal.c(0xFF93A2B5), "撤回一次", "刚才点多了", "", v -> {
            d[0].dismiss();
            // If the medicine was removed in the meantime, the tap does nothing.
            Meds.M m = Meds.find(this, m0.id); if (m == null) return;
            Meds.undo(this, m); toast("撤回了一次"); draw();
        }));
        body.addView(Ui.row(this, "⏰", Pal.accent(), "几点吃", m0.at.isEmpty() ? "没写，不卡钟点" : m0.at, "改", v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "几点吃", "用逗号隔开；清空就是不卡钟点", "8:00,20:00", m0.at, s -> {
                Meds.M m = Meds.find(this, m0.id); if (m == null) return;
                m.at = s.trim(); Meds.update(this, m); toast("改好了"); draw();
            }).show();
        }));
        body.addView(Ui.row(this, "📦", Pal.c(0xFFFFB86C), "还剩几顿", m0.stock < 0 ? "没记" : m0.stock + " 顿", "改", v -> {
            d[0].dismiss();
            Ui.inputSheet(this, "还剩几顿", "清空就是不记库存", "30", m0.stock < 0 ? "" : String.valueOf(m0.stock), s -> {
                // Blank input stays -1, meaning stock is not recorded. Input that is not an
                // integer toasts and keeps the old value.
                int n = -1;
                if (!s.trim().isEmpty()) {
                    try { n = Integer.parseInt(s.trim()); } catch (Exception e) { toast("写个整数，比如 30"); return; }
                }
                Meds.M m = Meds.find(this, m0.id); if (m == null) return;
                // Negative numbers are clamped, so an input of -5 is stored as -1, which means not
                // recorded.
                m.stock = Math.max(-1, n); Meds.update(this, m); toast("记下了"); draw();
            }).show();
        }));
        body.addView(Ui.row(this, m0.off ? "▶️" : "⏸", Pal.c(0xFF9B7BFF), m0.off ? "接着吃" : "停了",
                m0.off ? "回到在吃的里" : "记录留着，只是不再提醒", "", v -> {
                    d[0].dismiss();
                    Meds.M m = Meds.find(this, m0.id); if (m == null) return;
                    // Flips the stored flag, so the same row stops or resumes the medicine.
                    m.off = !m.off; Meds.update(this, m); toast(m.off ? "停了" : "接着吃"); draw();
                }));
        // A stopped medicine passes null in place of the take label. Meds.take returns today's
        // count, which is used in the toast.
        d[0] = Ui.sheet(this, m0.nameText(), m0.dose, body, m0.off ? null : "吃了这一顿", () -> {
            Meds.M m = Meds.find(this, m0.id); if (m == null) return;
            int n = Meds.take(this, m);
            toast("记上了，今天第 " + n + " 次"); draw();
        }, "删掉", () -> { Meds.remove(this, m0.id); toast("删掉了"); draw(); });
        d[0].show();
    }

    private void askName() {
        Ui.inputSheet(this, "什么药", "写你自己认得出的名字", "降压药", "", n -> {
            final String name = n.trim();
            // A blank name abandons the whole chain before any record is made.
            if (name.isEmpty()) return;
            Ui.inputSheet(this, "一次吃多少", "可以不写", "一片", "", ds -> {
                final String dose = ds.trim();
                String[] em = {"1", "2", "3", "4"};
                Ui.pickSheet(this, "一天几次", null, em, TIMES, null, i -> {
                    // The picked index is 0-based, so +1 gives times per day. A new medicine
                    // starts with no clock times and a stock of -1.
                    Meds.add(this, name, dose, i + 1, "", -1);
                    toast("记下了，点开还能写几点吃、还剩几顿"); draw();
                }).show();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

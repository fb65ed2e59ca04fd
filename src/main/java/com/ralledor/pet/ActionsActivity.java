/*
 * Settings page for the shortcuts in the pet's side toolbar, for what each of four gestures on the
 * pet triggers, and for how hard a shake must be. The shortcut list comes from Actions.load and is
 * saved back whole after a removal. Gesture tokens are read and written through Prefs by index
 * 0–3, following the order of the G_ arrays. A gesture is chosen by starting PickerActivity for a
 * result, with a request code that encodes the gesture index. After a change to shortcuts or
 * gestures it sends a RELOAD action to PetService and then redraws.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/** 快捷动作和手势：侧边工具条里放哪些，点、双击、长按、摇一摇噜噜分别做什么。 */
public class ActionsActivity extends BaseActivity {
    /**
     * These three arrays run in parallel by gesture index (0 tap, 1 double tap, 2 long press, 3
     * shake), and gesture()/setGesture() switch in the same order; G_DEF is shown when the stored
     * token is empty.
     */
    private static final String[] G_NAME = {"点一下", "双击", "长按", "摇一摇"};
    private static final String[] G_EMOJI = {"👆", "✌️", "✋", "📳"};
    private static final String[] G_DEF = {"默认", "默认：侧边工具条", "默认", "默认"};
    /** Request code of gesture i is REQ + i. */
    private static final int REQ = 41;
    private Prefs prefs;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);
        sv.addView(box);
        // onCreate only builds the empty container; draw() runs from onResume, so rows added in
        // AppPickActivity or PickerActivity show up on return.
        setContentView(sv);
    }

    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    private void draw() {
        box.removeAllViews();
        box.addView(Ui.pageHeader(this, "快捷动作和手势", "点、双击、长按分别做什么", v -> finish()));

        Ui.Card k = Ui.card(this, "快捷动作", "双击噜噜弹出的侧边工具条里放这些");
        // The row handlers capture this list, and remove() edits it in place and saves it, so each
        // removal works from what the last draw loaded.
        final List<Shortcut> all = Actions.load(this);
        for (final Shortcut s : all) {
            final String name = Actions.displayLabel(this, s);
            View r = Ui.row(this, Actions.typeIcon(s.type), Pal.c(0xFF7C9CFF), name, Actions.typeName(s.type), "",
                    v -> Ui.sheet(this, name, Actions.typeName(s.type), null, "试一下", () -> Actions.run(this, s.id),
                            "删掉", () -> remove(all, s)).show());
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "删掉「" + name + "」？", null, new String[]{"🗑", "↩️"},
                        new String[]{"删掉", "留着，我点错了"}, null, i -> { if (i == 0) remove(all, s); }).show();
                return true;
            });
            k.body.addView(r);
        }
        k.body.addView(Ui.row(this, "➕", Pal.c(0xFF5AC8A8), "添加", "内置功能或手机上的应用", "",
                v -> startActivity(new Intent(this, AppPickActivity.class).putExtra("new", true))));
        box.addView(k.root);

        Ui.Card g = Ui.card(this, "手势", "点一行换一件事，长按恢复默认");
        for (int i = 0; i < G_NAME.length; i++) {
            final int gi = i;
            String t = gesture(i);
            View r = Ui.row(this, G_EMOJI[i], Pal.c(0xFFFF8FA3), G_NAME[i] + "噜噜", null,
                    t.isEmpty() ? G_DEF[i] : Actions.tokenLabel(this, t), v -> choose(gi));
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, G_NAME[gi] + "恢复默认？", null, new String[]{"↩️", "✋"},
                        new String[]{"恢复默认", "留着"}, null, i2 -> {
                            // Restoring the default stores an empty token; setGesture then reloads
                            // the pet and redraws.
                            if (i2 == 0) setGesture(gi, "");
                        }).show();
                return true;
            });
            g.body.addView(r);
        }
        g.body.addView(Ui.row(this, "💪", Pal.c(0xFFFFB84D), "摇的力度", "摇多大劲才算数",
                Shake.levelName(prefs.shakeLevel()), v -> Ui.pickSheet(this, "摇的力度", null,
                        new String[]{"🍃", "👌", "💪"},
                        new String[]{Shake.levelName(0), Shake.levelName(1), Shake.levelName(2)}, null, i -> {
                            // The picked index 0–2 is stored as the level, in the same order as
                            // Shake.levelName(0..2).
                            prefs.shakeLevel(i);
                            draw();
                        }).show()));
        box.addView(g.root);

        box.addView(Ui.tipBlock(this,
                "★ 侧边工具条最多放 12 项，应用会按你常用的排在后面\n"
                        + "★ 手势能挑的和「自动化」一样多：噜噜的功能、系统开关、应用、应用里的功能、小部件、情景\n"
                        + "★ 「摇一摇」要先在功能里打开，它才会去听手机晃没晃"));
    }

    private String gesture(int i) {
        switch (i) {
            case 0: return prefs.gestTap();
            case 1: return prefs.dblToken();
            case 2: return prefs.gestHold();
            // Index 3 (shake) and any other index fall to the default branch.
            default: return prefs.shakeToken();
        }
    }

    private void setGesture(int i, String t) {
        switch (i) {
            case 0: prefs.gestTap(t); break;
            case 1: prefs.dblToken(t); break;
            case 2: prefs.gestHold(t); break;
            default: prefs.shakeToken(t);
        }
        // The pet reloads before the page redraws, so the toast reports a setting that is already
        // live.
        reloadPet();
        draw();
        Toast.makeText(this, G_NAME[i] + "：" + (t.isEmpty() ? G_DEF[i] : Actions.tokenLabel(this, t)), Toast.LENGTH_SHORT).show();
    }

    private void choose(int i) {
        Intent it = new Intent(this, PickerActivity.class).putExtra("mode", 1).putExtra("target", "gesture")
                .putExtra("title", G_NAME[i] + "噜噜的时候——").putExtra("sub", "挑一件它要做的事");
        // If the picker cannot start, a toast shows the reason instead of the page crashing.
        try { startActivityForResult(it, REQ + i); }
        catch (Exception e) { Toast.makeText(this, "打不开选择页：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // With four gestures only codes 41–44 pass; a cancelled pick or missing data is ignored,
        // and for example 43 maps back to gesture 2, long press.
        if (req < REQ || req >= REQ + G_NAME.length || res != RESULT_OK || data == null) return;
        String t = data.getStringExtra("token");
        // A null or empty token leaves the setting as it was; resetting is done only through the
        // long press.
        if (t != null && !t.isEmpty()) setGesture(req - REQ, t);
    }

    private void remove(List<Shortcut> all, Shortcut s) {
        all.remove(s);
        Actions.save(this, all);
        reloadPet();
        draw();
        Toast.makeText(this, "拿掉了", Toast.LENGTH_SHORT).show();
    }

    /** Tells the pet to reload its gestures and shortcut list. */
    private void reloadPet() {
        // Exceptions are swallowed so the page still saves and redraws if the service cannot be
        // started.
        try { startForegroundService(new Intent(this, PetService.class).setAction("com.ralledor.pet.RELOAD")); }
        catch (Exception ignore) {}
    }
}

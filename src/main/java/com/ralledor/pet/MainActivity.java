/*
 * Builds the home screen as one vertical list inside a scroll view, and draw() rebuilds all of it
 * from current Prefs on every resume. onCreate only sets up the empty container, and it may also
 * open the welcome page or the stored update sheet. The pet row goes through toggle(), which may
 * ask for the overlay permission and otherwise sends a show or hide action to PetService. It then
 * redraws after a short delay so the row can show the state that the service wrote.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 噜噜的主页：叫它出来或收起、今天要紧的几件事、所有页面一览，还有搜索和设置的入口。 */
public class MainActivity extends BaseActivity {
    /**
     * Created once in onCreate and shared by draw(), toggle() and showUpdate().
     */
    private Prefs prefs;
    /**
     * Holds everything below the scroll view; it stays null until onCreate sets it, which is why
     * onResume checks it before drawing.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // First run goes to the welcome page, the only place that opens it; this page stays beneath it.
        if (prefs.firstRun()) startActivity(new Intent(this, WelcomeActivity.class));
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);
        sv.addView(box);
        setContentView(sv);
        // The update sheet can open here before any card exists, because the first draw() only
        // happens in onResume, which runs after onCreate.
        if (getIntent().getBooleanExtra("open_update", false)) showUpdate();
    }

    @Override protected void onResume() {
        super.onResume();
        // Redrawing on every resume refreshes the cards after a return from the welcome, settings
        // or any other page.
        if (box != null) draw();
    }

    private void draw() {
        // Clearing first keeps repeated draws from stacking duplicate cards.
        box.removeAllViews();
        box.addView(Ui.pageHeader(this, "噜噜", "陪着你的小桌宠", null));

        Ui.Card pet = Ui.card(this, "噜噜", "");
        // The state is read once per draw and captured by the tap, so a tap on the shown pet hides
        // it and a tap on the hidden pet shows it.
        final boolean on = prefs.running();
        pet.body.addView(Ui.row(this, on ? "🙈" : "🐶", Pal.c(0xFF5AC8A8), on ? "收起噜噜" : "叫噜噜出来",
                on ? "它正待在桌面上" : "它现在没在桌面上", "", v -> toggle(on)));
        pet.body.addView(Ui.row(this, "🔎", Pal.c(0xFF7C9CFF), "找东西", "功能、页面、记下的东西、应用，一个框搜", "",
                v -> startActivity(new Intent(this, OmniActivity.class))));
        pet.body.addView(Ui.row(this, "⚙", Pal.c(0xFF93A2B5), "设置", "权限体检、关于噜噜、检查更新", "",
                v -> startActivity(new Intent(this, SettingsActivity.class))));
        box.addView(pet.root);

        Ui.Card today = Ui.card(this, "今天", "要紧的排在前面");
        List<Today.Line> lines = null;
        // An exception from Today.lines leaves lines null, so a failure shows the same sunny row
        // as an empty day.
        try { lines = Today.lines(this, 6); } catch (Exception ignored) {}
        if (lines == null || lines.isEmpty()) {
            today.body.addView(Ui.row(this, "☀️", Pal.c(0xFFFFB84D), "今天没什么要惦记的", "", "", null));
        } else for (Today.Line l : lines) {
            // Urgent lines get a red dot, and all other lines get amber.
            today.body.addView(Ui.row(this, l.emoji, l.urgent ? Pal.c(0xFFFF6B6B) : Pal.c(0xFFFFB84D), l.text, "", "", null));
        }
        box.addView(today.root);

        Ui.Card pages = Ui.card(this, "所有页面", "点一下就进去");
        for (final Omni.Hit h : Omni.staticHits(this)) {
            // Only static hits whose token starts with "page:" become rows here; tapping a row
            // hands that hit back to Omni.run.
            if (!h.token.startsWith("page:")) continue;
            pages.body.addView(Ui.row(this, h.emoji, Pal.accent(), h.title, h.sub, "", v -> Omni.run(this, h)));
        }
        box.addView(pages.root);
    }

    /** Calls the pet out (after the overlay grant) or puts it away. */
    private void toggle(boolean hide) {
        // Only showing needs the overlay grant. Without it the user is sent to this package's
        // system setting and the method returns, so the pet appears only after a second tap once
        // the grant is given.
        if (!hide && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请允许「显示在其他应用上层」", Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } catch (Exception ignore) {}
            return;
        }
        // A failure to start the service is swallowed, so the toast below still shows either way.
        try {
            startForegroundService(new Intent(this, PetService.class)
                    .setAction(hide ? "com.ralledor.pet.HIDE" : "com.ralledor.pet.SHOW"));
        } catch (Exception ignore) {}
        Toast.makeText(this, hide ? "噜噜先躲起来了" : "噜噜来啦～", Toast.LENGTH_SHORT).show();
        // The service writes running() itself; the row is repainted a moment later.
        box.postDelayed(() -> { if (!isFinishing()) draw(); }, 800);
    }

    /** The update that the last check stored, with download and skip. */
    private void showUpdate() {
        // A stored code of 0 or below means the last check found nothing newer.
        final int code = prefs.npNewCode();
        if (code <= 0) {
            Toast.makeText(this, "已经是最新版了", Toast.LENGTH_SHORT).show();
            return;
        }
        // Marks this code as seen and cancels the update notification before the sheet appears.
        prefs.npUpSeen(code);
        NovaPush.cancelUpdate(this);
        TextView note = new TextView(this);
        note.setText(prefs.npNewNote());
        note.setTextSize(14);
        note.setTextColor(Pal.text());
        long size = prefs.npNewSize();
        // The size is in bytes, so 5242880 bytes gives "5.0 MB"; a size of 0 or less drops the
        // size part. Locale.US keeps a dot as the decimal mark.
        String sub = prefs.npNewTime() + (size > 0 ? "  ·  " + String.format(java.util.Locale.US, "%.1f MB", size / 1048576f) : "");
        // Download opens the stored URL in a viewer and shows the exception message if nothing can
        // open it. A forced update passes null in place of the skip label, and skip stores the
        // code through npUpSkip.
        Ui.sheet(this, "新版本 " + prefs.npNewName(), sub, note, "去下载", () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.npNewUrl())));
            } catch (Exception e) {
                Toast.makeText(this, "下载页打不开：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, prefs.npNewForce() ? null : "跳过这一版", () -> {
            prefs.npUpSkip(code);
            Toast.makeText(this, "这一版不再提醒", Toast.LENGTH_SHORT).show();
        }).show();
    }
}

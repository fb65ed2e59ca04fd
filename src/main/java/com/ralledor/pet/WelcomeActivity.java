/*
 * Shows a first-run welcome page whose scrollable layout is built entirely in code, and then gets
 * the pet onto the screen. The start button calls begin, which checks the overlay permission. If
 * the permission is missing, begin opens the system settings screen under REQ_OVERLAY, and
 * onActivityResult checks again when the user returns. Once the permission is granted, summon
 * starts PetService with the SHOW action and closes the page. Both buttons clear the first-run
 * flag in Prefs.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 首次启动的欢迎页：一句话说清它是什么，用户点「开始使用」即引导授权悬浮窗并召唤上桌。 */
public class WelcomeActivity extends BaseActivity {
    /**
     * Request code sent with the overlay settings intent; onActivityResult reacts only to results
     * carrying this value.
     */
    private static final int REQ_OVERLAY = 2001;
    private Prefs prefs;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p);
        c.addView(Ui.pageHeader(this, "欢迎认识噜噜", "一只会陪你、记得你的小桌宠", null));

        Ui.Card card = Ui.card(this, "它能做什么", "三件它一直在做的事");
        card.body.addView(Ui.row(this, "🐶", Pal.c(0xFFFF8FA3), "陪着你", "待在桌面角落，你忙它就在，你逗它就来精神", "", null));
        card.body.addView(Ui.row(this, "🐻", Pal.c(0xFF5AC8A8), "跟你互动", "点它逗玩、摸头、喂食，亲密度会一点点涨", "", null));
        card.body.addView(Ui.row(this, "📝", Pal.c(0xFF7C9CFF), "记得你", "陪了你多少天、去过哪儿、今天心情如何，它都记着", "", null));
        c.addView(card.root);

        c.addView(Ui.tipBlock(this,
            "噜噜需要「显示在其他应用上层」的权限，才能待在你的桌面上。下面点一下，在系统里允许它，回来就自动召唤出来。"));

        TextView go = Ui.roundBtn(this, "开始使用 →", 0xFFFFFFFF, false);
        go.setBackgroundColor(Pal.c(0xFF5AC8A8)); go.setGravity(Gravity.CENTER);
        go.setTextSize(15); go.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        go.setOnClickListener(v -> begin());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = Ui.dp(this, 14); go.setLayoutParams(gp);
        c.addView(go);

        TextView skip = new TextView(this); skip.setText("暂不授权，先看看设置"); skip.setTextSize(12.5f);
        skip.setTextColor(Pal.c(0xFF9B7BFF)); skip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = Ui.dp(this, 10); skip.setLayoutParams(sp);
        // Clears the first-run flag and closes the page without asking for the permission.
        skip.setOnClickListener(v -> { prefs.firstRun(false); finish(); });
        c.addView(skip);
        sv.addView(c); setContentView(sv);
    }

    private void begin() {
        // The flag is cleared before the permission check, so it stays cleared whether or not the
        // user later grants the permission.
        prefs.firstRun(false);
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请允许「显示在其他应用上层」", Toast.LENGTH_LONG).show();
            try {
                // The package: URI opens the settings entry for this app; if the intent cannot be
                // started, the error is swallowed and only the toast remains.
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, REQ_OVERLAY);
            } catch (Exception ignore) {}
            // Returns without summoning; the pet is summoned later from onActivityResult, once the
            // permission has been granted.
            return;
        }
        summon();
    }
    private void summon() {
        try {
            Intent i = new Intent(this, PetService.class).setAction("com.ralledor.pet.SHOW");
            // From API 26 a service started this way must go through startForegroundService. Any
            // failure is swallowed, and the toast and finish still run.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Exception ignore) {}
        Toast.makeText(this, "噜噜来啦～", Toast.LENGTH_SHORT).show();
        finish();
    }
    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        if (req == REQ_OVERLAY) {
            // The result code is not used; the permission is checked again directly, because that
            // check is the only reliable signal that access was granted.
            if (Settings.canDrawOverlays(this)) summon();
            else Toast.makeText(this, "没有悬浮窗权限，噜噜没法上桌面。后面在设置里随时能开", Toast.LENGTH_LONG).show();
        }
    }
}

package com.ralledor.pet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 设置：外观、开机自启动、权限体检、关于噜噜、检查更新；从崩溃通知进来时还给看那份日志。 */
public class SettingsActivity extends BaseActivity {

    private static final String[] MODE = {"跟随系统", "浅色", "深色"};
    private LinearLayout root;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        draw();
    }

    private void draw() {
        Prefs p = new Prefs(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);
        setContentView(sv);
        root.addView(Ui.pageHeader(this, "设置", "权限体检、关于噜噜、检查更新", v -> finish()));

        if (getIntent().getBooleanExtra("show_crash", false)) crashCard();

        Ui.Card look = Ui.card(this, "外观", "");
        root.addView(look.root);
        // Pal.AUTO, LIGHT and DARK are 0, 1 and 2, the same order as MODE.
        look.body.addView(Ui.row(this, "🎨", Pal.c(0xFF9B7BFF), "浅色 / 深色", "每一页都跟着换", MODE[p.themeMode()],
                v -> Ui.pickSheet(this, "外观", "", new String[]{"🌗", "☀️", "🌙"}, MODE, null, i -> {
                    p.themeMode(i);
                    Pal.applyForced(this);
                    draw();
                }).show()));

        Ui.Card app = Ui.card(this, "噜噜自己", "");
        root.addView(app.root);
        app.body.addView(Ui.switchRow(this, "🔁", Pal.c(0xFF5AC8A8), "开机自启动", "手机重启后自己回到桌面上",
                p.boot(), (t, on) -> p.boot(on)));
        app.body.addView(Ui.row(this, "🔧", Pal.c(0xFF4BB3FD), "权限体检", "它要用的权限一次查完", "",
                v -> startActivity(new Intent(this, CheckActivity.class))));
        app.body.addView(Ui.row(this, "🐾", Pal.c(0xFFFFA940), "关于噜噜", Crash.devLine(this), version(), null));
        View up = Ui.row(this, "⬆️", Pal.c(0xFFFF8FA3), "检查更新", "看看有没有新版本", "", null);
        up.setOnClickListener(v -> checkUpdate(up));
        app.body.addView(up);
    }

    private String version() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return "v" + pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private void checkUpdate(View row) {
        Ui.setValue(row, "问一下…");
        NovaNet.update((ok, msg, d) -> {
            if (!ok) { Ui.setValue(row, ""); Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); return; }
            int code = d.optInt("code", 0);
            int mine = 0;
            try { mine = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) {}
            if (code <= mine) { Ui.setValue(row, "已是最新"); return; }
            new Prefs(this).npNewSave(code, d.optString("name"), d.optString("note"), d.optString("time"),
                    d.optString("url"), d.optLong("size"), d.optBoolean("force"));
            Ui.setValue(row, "有新版 " + d.optString("name"));
            Ui.sheet(this, "新版本 " + d.optString("name"), d.optString("note"), null, "知道了", null, null, null).show();
        });
    }

    private void crashCard() {
        String log = Crash.read(this);
        Ui.Card c = Ui.card(this, "上次出的错", log == null ? "" : "可以复制下来发给我们");
        root.addView(c.root);
        TextView t = new TextView(this);
        t.setText(log == null ? "没有崩溃记录" : log);
        t.setTextSize(12);
        t.setTextColor(Pal.sub());
        t.setTextIsSelectable(true);
        c.body.addView(t);
        if (log == null) return;
        c.body.addView(Ui.row(this, "📋", Pal.c(0xFF4BB3FD), "复制日志", "", "", v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("crash", log));
            Toast.makeText(this, "复制好了", Toast.LENGTH_SHORT).show();
        }));
        c.body.addView(Ui.row(this, "🧹", Pal.c(0xFFA9B7C8), "清掉日志", "", "", v -> {
            Crash.clear(this);
            Toast.makeText(this, "清掉了", Toast.LENGTH_SHORT).show();
            getIntent().removeExtra("show_crash");
            draw();
        }));
    }
}

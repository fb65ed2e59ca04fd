/*
 * Builds a notification settings screen entirely in code and keeps it in step with Notify and
 * Prefs. onCreate lays out a permission gate, a card of switches backed by Prefs, a list of
 * already selected packages and a searchable list of launchable apps, then fills them in the order
 * refreshGate, refreshSel, loadApps. The selection lives in Notify, not in this activity: adding,
 * removing and toggling write there, and the affected lists are rebuilt from it. loadApps reads
 * apps on a background thread and hands the finished list back on the UI thread before renderApps
 * draws it. onResume checks the gate again so it updates after the user returns from system
 * settings.
 */
package com.ralledor.pet;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class NotifyActivity extends BaseActivity {
    private Prefs prefs;
    private View rowMode, rowKw;
    private LinearLayout gateBox, selBox, appBox;
    private EditText search;
    private TextView status;
    /**
     * Starts empty, so a render before loading finishes shows the empty-list text; it is replaced
     * as a whole on the UI thread and never added to in place.
     */
    private List<AppInfo> apps = new ArrayList<>();
    /**
     * Caps how many matching rows one render builds; with 250 apps and an empty query only the
     * first 100 get rows.
     */
    private static final int MAX_SHOW = 100;

    /**
     * Pairs a package name with the label read once while loading, so searching never queries
     * PackageManager again.
     */
    private static class AppInfo { String pkg, name; AppInfo(String p, String n){pkg=p;name=n;} }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must exist before the switch rows below, since each reads its starting state from Prefs.
        prefs = new Prefs(this);

        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        page.setPadding(pad, pad, pad, pad);

        page.addView(Ui.pageHeader(this, "\u901a\u77e5\u966a\u4f34",
            "\u624b\u673a\u54cd\u4e86\u4f60\u6ca1\u770b\u89c1\uff0c\u565c\u565c\u66ff\u4f60\u7784\u4e00\u773c",
            new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { NotifyActivity.this.finish(); }
            }));

        // 权限闸门（没给会一直哑巴，必须可见）
        gateBox = new LinearLayout(this);
        // Left empty here; refreshGate fills it and rebuilds it on every call, so it sits at the
        // top whatever the permission state.
        gateBox.setOrientation(LinearLayout.VERTICAL);
        page.addView(gateBox);

        // 怎么念
        Ui.Card k0 = Ui.card(this, "\u600e\u4e48\u5ff5", "\u5b81\u53ef\u5c11\u8bf4\u4e24\u53e5\uff0c\u4e5f\u522b\u5435\u7740\u4f60");
        k0.body.addView(Ui.switchRow(this, "\ud83d\udcec", Pal.c(0xFF4BB3FD),
            "\u901a\u77e5\u966a\u4f34", "\u6709\u91cd\u8981\u901a\u77e5\u65f6\uff0c\u565c\u565c\u7528\u6c14\u6ce1\u544a\u8bc9\u4f60\u2014\u2014\u8fd8\u4f1a\u5ff5\u51fa\u6765",
            prefs.notifyOn(), (v, on) -> {
                // The new value is stored first, then a short toast confirms it.
                prefs.notifyOn(on);
                Toast.makeText(NotifyActivity.this, on ? "\u565c\u565c\u5e2e\u4f60\u7559\u610f\u7740\u5462" : "\u5173\u6389\u4e86", Toast.LENGTH_SHORT).show();
            }));
        // Kept as a field so pickMode can rewrite its value text after a choice without rebuilding
        // the card.
        rowMode = Ui.row(this, "\ud83d\udccb", Pal.c(0xFF7C9CFF),
            "\u5ff5\u54ea\u4e9b\u5e94\u7528", "\u53ea\u5ff5\u4f60\u6311\u7684\u5e94\u7528\uff0c\u8fd8\u662f\u5168\u90fd\u7784\u4e00\u773c",
            modeText(), new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { pickMode(); }
            });
        k0.body.addView(rowMode);
        rowKw = Ui.switchRow(this, "\ud83d\udd25", Pal.c(0xFFFF8FA3),
            "\u53ea\u770b\u91cd\u8981\u7684", "\u9a8c\u8bc1\u7801 / \u5feb\u9012 / \u5916\u5356 / \u5230\u8d26\u8fd9\u7c7b\uff0c\u62a2\u7740\u4e5f\u8981\u544a\u8bc9\u4f60",
            prefs.notifyKeyword(), (v, on) -> prefs.notifyKeyword(on));
        k0.body.addView(rowKw);
        k0.body.addView(Ui.switchRow(this, "\ud83d\udde3\ufe0f", Pal.c(0xFF5AC8A8),
            "\u5ff5\u51fa\u58f0", "\u5173\u6389\u5c31\u53ea\u5269\u6c14\u6ce1\uff0c\u5f00\u4f1a\u65f6\u5f88\u5b9e\u7528",
            prefs.notifySpeak(), (v, on) -> prefs.notifySpeak(on)));
        k0.body.addView(Ui.switchRow(this, "\u2728", Pal.c(0xFFFFB86C),
            "\u565c\u565c\u4e0d\u5728\u5c31\u53eb\u5b83", "\u5b83\u8eb2\u8d77\u6765/\u88ab\u6536\u8d77\u65f6\uff0c\u91cd\u8981\u901a\u77e5\u4e5f\u80fd\u628a\u5b83\u53eb\u51fa\u6765",
            prefs.notifyWake(), (v, on) -> prefs.notifyWake(on)));
        k0.body.addView(Ui.row(this, "\ud83e\uddea", Pal.c(0xFF9B7BFF),
            "\u8bd5\u4e00\u542c", "\u5047\u88c5\u6765\u4e86\u4e00\u6761\u5feb\u9012\u901a\u77e5\uff0c\u770b\u5b83\u600e\u4e48\u62a5",
            "\u8bd5\u8bd5", new android.view.View.OnClickListener() {
                // Notify.test is handed this activity as its context; nothing on this screen
                // changes.
                @Override public void onClick(android.view.View v) { Notify.test(NotifyActivity.this); }
            }));
        page.addView(k0.root);

        // 要留意的应用
        Ui.Card k1 = Ui.card(this, "\u8981\u7559\u610f\u7684\u5e94\u7528", "\u70b9\u4e00\u4e0b\u5c31\u52a0\u8fdb\u6765\uff1b\u6ca1\u6311\u5c31\u662f\u8c01\u90fd\u4e0d\u5ff5");
        // Rebuilt by refreshSel, which runs again after every add or remove.
        selBox = new LinearLayout(this);
        selBox.setOrientation(LinearLayout.VERTICAL);
        k1.body.addView(selBox);
        page.addView(k1.root);

        // 从手机挑
        Ui.Card k2 = Ui.card(this, "\u4ece\u624b\u673a\u4e0a\u6311", "\u5e38\u7528\u7684\u6392\u5728\u524d\u9762");
        search = new EditText(this);
        search.setHint("\u641c\u5e94\u7528\u540d");
        search.setTextSize(13);
        search.setSingleLine(true);
        search.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the search field fills the card width.
        k2.body.addView(search, new LinearLayout.LayoutParams(-1, -2));
        appBox = new LinearLayout(this);
        appBox.setOrientation(LinearLayout.VERTICAL);
        k2.body.addView(appBox);
        page.addView(k2.root);

        status = new TextView(this);
        status.setTextSize(12);
        status.setTextColor(Pal.c(0xFF93A2B5));
        status.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 10));
        page.addView(status);

        page.addView(Ui.tipBlock(this,
            "\u8981\u7ed9\u565c\u565c\u5ff5\u901a\u77e5\uff0c\u5f97\u5148\u5728\u7cfb\u7edf\u91cc\u7ed9\u5b83\u4e00\u6b21\u300c\u901a\u77e5\u4f7f\u7528\u6743\u300d\uff0c\u8fd9\u662f\u5b89\u5353\u7684\u89c4\u77e9\uff0c\n"
            + "App \u81ea\u5df1\u52fe\u4e0d\u4e86\u3002\u5f00\u4e86\u4e4b\u540e\u624b\u673a\u4eae\u7740\u7684\u65f6\u5019\u624d\u5ff5\uff0c\u9501\u5c4f\u548c\u5b89\u9759\u65f6\u6bb5\u4e00\u53e5\u90fd\u4e0d\u51fa\u58f0\u3002\n"
            + "\u540c\u4e00\u6761\u5185\u5bb9 3 \u5206\u949f\u5185\u4e0d\u91cd\u590d\uff0c\u4e00\u5929\u6700\u591a 30 \u53e5 \u2014\u2014 \u4e0d\u80fd\u8ba9\u5b83\u53d8\u6210\u8bdd\u75e8\u3002"));

        sc.addView(page);
        setContentView(sc);

        // Attached only after every view exists, because each keystroke calls renderApps, which
        // rebuilds the whole app list from apps.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { renderApps(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Gate and selection are built synchronously; loadApps comes last and needs status, which
        // is created above.
        refreshGate();
        refreshSel();
        loadApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so on first start the gate is built twice; the second
        // build reflects any access granted in settings.
        refreshGate();
    }

    private void refreshGate() {
        // Guards against a call before onCreate has created the container.
        if (gateBox == null) return;
        gateBox.removeAllViews();
        // When access is granted only a short tip is shown and the settings card is skipped.
        if (Notify.granted(this)) {
            gateBox.addView(Ui.tipBlock(this, "\u2705 \u901a\u77e5\u4f7f\u7528\u6743\u5df2\u7ecf\u7ed9\u4e86\u565c\u565c\uff0c\u5b83\u73b0\u5728\u542c\u5f97\u89c1\u624b\u673a\u54cd\u4e86\u3002"));
            return;
        }
        Ui.Card g = Ui.card(this, "\u8fd8\u5dee\u4e00\u6b65\uff1a\u7ed9\u565c\u565c\u901a\u77e5\u4f7f\u7528\u6743", "\u8fd9\u662f\u5b89\u5353\u7684\u786c\u6027\u8981\u6c42\uff0cApp \u6ca1\u6cd5\u66ff\u4f60\u52fe");
        g.body.addView(Ui.row(this, "\ud83d\udd10", Pal.c(0xFFFF8FA3),
            "\u53bb\u6388\u6743", "\u8bbe\u7f6e \u2192 \u901a\u77e5 \u2192 \u901a\u77e5\u4f7f\u7528\u6743 \u2192 \u52fe\u4e0a\u300c\u565c\u565c\u300d",
            "\u53bb\u8bbe\u7f6e", new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    // If starting the settings page throws, a toast with the exception message is
                    // shown instead of letting the error escape.
                    try { startActivity(Notify.settingsIntent()); } catch (Exception e) {
                        Toast.makeText(NotifyActivity.this, "\u6253\u4e0d\u5f00\u8bbe\u7f6e\u9875\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }));
        g.body.addView(Ui.tipBlock(this,
            "\u987a\u624b\u63d0\u4e00\u53e5\uff1a\u6709\u7684\u624b\u673a\u628a\u8fd9\u4e2a\u5f00\u5173\u85cf\u5728\u300c\u901a\u77e5\u7ba1\u7406 \u2192 \u66f4\u591a\u8bbe\u7f6e\u300d\u91cc\uff0c\n"
            + "\u8fd8\u6709\u7684\u53eb\u300c\u8bfb\u53d6\u901a\u77e5\u6743\u9650\u300d\u3002\u627e\u4e0d\u5230\u5c31\u56de\u4e3b\u754c\u9762\u7528\u300c\u4e00\u952e\u4f53\u68c0\u300d\uff0c\u4f1a\u76f4\u63a5\u628a\u4f60\u9001\u5230\u5730\u65b9\u3002"));
        gateBox.addView(g.root);
    }

    private String modeText() {
        // Mode 0 gets the first label; any other stored value gets the second.
        return prefs.notifyMode() == 0 ? "\u53ea\u5ff5\u6311\u51fa\u6765\u7684" : "\u5168\u90fd\u7784\u4e00\u773c";
    }

    private void pickMode() {
        Ui.pickSheet(this, "\u5ff5\u54ea\u4e9b\u5e94\u7528", "\u6311\u9519\u4e5f\u4e0d\u4f1a\u6f0f\u6389\u9a8c\u8bc1\u7801\u8fd9\u7c7b\u91cd\u8981\u4e8b",
            new String[]{"\ud83d\udccb", "\ud83d\udce1"}, new String[]{"\u53ea\u5ff5\u6311\u51fa\u6765\u7684", "\u5168\u90fd\u7784\u4e00\u773c"},
            new String[]{"\u4e0b\u9762\u90a3\u4efd\u540d\u5355\u8bf4\u4e86\u7b97", "\u6240\u6709\u901a\u77e5\u90fd\u779f\u4e00\u773c\uff08\u614e\u7528\uff09"},
            index -> {
                // A negative index is ignored, leaving the stored mode unchanged.
                if (index < 0) return;
                // Any index other than 1 is stored as 0, so only 0 or 1 is ever written here.
                prefs.notifyMode(index == 1 ? 1 : 0);
                if (rowMode != null) Ui.setValue(rowMode, modeText());
            }).show();
    }

    private void refreshSel() {
        if (selBox == null) return;
        selBox.removeAllViews();
        // Notify is the source of the selected packages; nothing is cached in the activity.
        List<String> list = Notify.list(this);
        // An empty selection shows a single hint line instead of rows.
        if (list.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("\u8fd8\u6ca1\u6311\u3002\u4ece\u4e0b\u9762\u8fd9\u51e0\u4e2a\u5e38\u7528\u7684\u5f00\u59cb\u5427\uff5e");
            t.setTextSize(12.5f);
            t.setTextColor(Pal.c(0xFF93A2B5));
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            selBox.addView(t);
            return;
        }
        // pkg is final so each remove button's listener captures its own package.
        for (final String pkg : list) {
            selBox.addView(Ui.row(this, "\ud83d\udcec", Pal.c(0xFF4BB3FD),
                Notify.label(this, pkg), pkg, "\u79fb\u51fa",
                new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        Notify.remove(NotifyActivity.this, pkg);
                        // Both lists are rebuilt so the removed app's row below loses its selected
                        // mark as well.
                        refreshSel(); renderApps();
                        Toast.makeText(NotifyActivity.this, "\u79fb\u51fa\u5566", Toast.LENGTH_SHORT).show();
                    }
                }));
        }
    }

    private void loadApps() {
        status.setText("\u6b63\u5728\u8bfb\u4f60\u624b\u673a\u4e0a\u7684\u5e94\u7528\u2026");
        // Package queries and label loading run on a plain thread so they stay off the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                // out is local and published only through runOnUiThread, so the background thread
                // never writes the apps field.
                final List<AppInfo> out = new ArrayList<>();
                try {
                    PackageManager pm = NotifyActivity.this.getPackageManager();
                    List<ResolveInfo> ris = QuickPanel.launchableApps(NotifyActivity.this);
                    for (ResolveInfo ri : ris) {
                        try {
                            // Entries without activity info or package name are skipped; the inner
                            // catch drops only the one failing app, the outer catch leaves out
                            // empty and the status shows the empty text.
                            if (ri == null || ri.activityInfo == null) continue;
                            String pkg = ri.activityInfo.packageName;
                            if (pkg == null || pkg.isEmpty()) continue;
                            // String.valueOf turns a null label into the text "null" rather than
                            // throwing.
                            out.add(new AppInfo(pkg, String.valueOf(ri.loadLabel(pm))));
                        } catch (Exception ignored) {}
                    }
                } catch (Throwable ignored) {}
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Swapped in on the UI thread, where renderApps also reads it, so the list
                        // is never read half-built.
                        apps = out;
                        status.setText(out.isEmpty() ? "\u6ca1\u8bfb\u5230\u5e94\u7528\u5217\u8868" : "\u5171 " + out.size() + " \u4e2a\u5e94\u7528");
                        renderApps();
                    }
                });
            }
        }).start();
    }

    private void renderApps() {
        if (appBox == null) return;
        appBox.removeAllViews();
        // The query is trimmed and lowercased; with no search field it is empty and every app
        // matches.
        String q = search == null ? "" : String.valueOf(search.getText()).trim().toLowerCase();
        int shown = 0;
        for (final AppInfo a : apps) {
            // Checked before filtering, so the loop stops once MAX_SHOW rows exist even if more
            // would match.
            if (shown >= MAX_SHOW) break;
            // Matches the query as a substring of label or package, ignoring case: query "map"
            // matches package "com.x.maps" even if the label differs.
            if (q.length() > 0 && !a.name.toLowerCase().contains(q) && !a.pkg.toLowerCase().contains(q)) continue;
            shown++;
            // Each row's selected state is read from Notify on every render, so it reflects
            // changes made elsewhere.
            boolean on = Notify.contains(this, a.pkg);
            android.view.View row = Ui.row(this, on ? "\u2705" : "\ud83d\udcf1",
                Pal.c(on ? 0xFF5AC8A8 : 0xFF7C9CFF), a.name, a.pkg,
                on ? "\u5df2\u52a0" : "\u52a0",
                new android.view.View.OnClickListener() {
                    // The row view itself is passed so toggle can restyle that row in place.
                    @Override public void onClick(android.view.View v) { toggle(a, v); }
                });
            appBox.addView(row);
        }
        // The empty text tells apart nothing loaded from nothing matching the query.
        if (shown == 0) {
            TextView t = new TextView(this);
            t.setText(apps.isEmpty() ? "\u6ca1\u8bfb\u5230\u5e94\u7528\u5217\u8868" : "\u6ca1\u5339\u914d\u5230\u5e94\u7528");
            t.setTextSize(12.5f);
            t.setTextColor(Pal.c(0xFF93A2B5));
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            appBox.addView(t);
        }
    }

    private void toggle(AppInfo a, android.view.View row) {
        // Flips the package in Notify, then restyles this one row in place instead of rebuilding
        // the whole list, and finally rebuilds the selected list above.
        boolean on = Notify.contains(this, a.pkg);
        if (on) Notify.remove(this, a.pkg); else Notify.add(this, a.pkg);
        on = !on;
        Ui.setValue(row, on ? "\u5df2\u52a0" : "\u52a0");
        Ui.setEmoji(row, on ? "\u2705" : "\ud83d\udcf1");
        Ui.setTint(row, Pal.c(on ? 0xFF5AC8A8 : 0xFF7C9CFF));
        refreshSel();
    }
}

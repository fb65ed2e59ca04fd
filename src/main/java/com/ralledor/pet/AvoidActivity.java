/*
 * Builds the smart-avoid settings screen: a master switch, the saved list of packages to avoid,
 * and a searchable list of the phone's launchable apps that adds or removes packages on tap. The
 * saved state lives in Avoid, and refreshSel and renderApps both redraw from it, so each change
 * calls the relevant redraw. loadApps reads the app list on a background thread and hands the
 * result to the UI thread before the first renderApps that can show apps.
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

/**
 * 智能避让页：总开关、已选的要躲开的应用、从手机上挑应用，以及前台识别方式的说明。
 */
public class AvoidActivity extends BaseActivity {

    private LinearLayout selBox;     // 已加入的「要躲开的应用」
    private LinearLayout appBox;     // 手机上的应用，点一下加进上面
    private EditText search;
    private TextView status;
    /**
     * Empty until loadApps finishes, then replaced whole on the UI thread; until then renderApps
     * shows the "no app list" placeholder.
     */
    private List<AppInfo> apps = new ArrayList<>();
    /**
     * Caps matching rows, not scanned apps: with 200 apps and an empty query only the first 80 get
     * rows.
     */
    private static final int MAX_SHOW = 80;

    private static class AppInfo { String pkg; String name; AppInfo(String a, String b) { pkg = a; name = b; } }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);

        root.addView(Ui.pageHeader(this, "智能避让", "这些应用在最前面时，噜噜自己躲开", v -> finish()));

        // 主开关
        Ui.Card cardOn = Ui.card(this, "开关", "躲开时不销毁噜噜，切走立刻回来");
        // Initial switch state comes from Avoid.on(this); the listener writes the new value
        // straight back.
        cardOn.body.addView(Ui.switchRow(this, "🙈", Pal.c(0xFF9B7BFF), "智能避让", "打开后，下面这些应用一在前台噜噜就让路",
                Avoid.on(this), (b2, on) -> {
                    Avoid.on(this, on);
                    Toast.makeText(this, on ? "已打开" : "已关掉", Toast.LENGTH_SHORT).show();
                }));
        root.addView(cardOn.root);

        // 要躲开的应用（已加入 + 从手机上挑）
        Ui.Card cardList = Ui.card(this, "要躲开的应用", "点一下就加进来");
        selBox = new LinearLayout(this); selBox.setOrientation(LinearLayout.VERTICAL);
        cardList.body.addView(selBox);
        root.addView(cardList.root);

        Ui.Card cardApps = Ui.card(this, "从手机上挑", "按你用得多少排的序，常用的在前面");
        search = new EditText(this); search.setHint("搜应用名"); search.setTextSize(13);
        search.setSingleLine(true); search.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        cardApps.body.addView(search, new LinearLayout.LayoutParams(-1, -2));
        appBox = new LinearLayout(this); appBox.setOrientation(LinearLayout.VERTICAL);
        cardApps.body.addView(appBox);
        root.addView(cardApps.root);

        status = new TextView(this);
        status.setTextSize(12); status.setTextColor(Pal.c(0xFF93A2B5));
        status.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 10));
        root.addView(status);

        root.addView(Ui.tipBlock(this, "噜噜怎么知道现在谁在最前面？两条路，有一条能用就行：\n"
                + "① 无障碍（推荐）：主界面 → 保活 → 打开「无障碍保活」，切应用的瞬间就知道；\n"
                + "② 使用记录：没开无障碍时，噜噜每分钟拿系统使用记录兜底问一次（慢半分钟，但能用）。\n"
                + "两条都开着以无障碍为准。躲开期间噜噜不算被收起，你随时能叫它回来。"));

        sv.addView(root);
        setContentView(sv);

        // Each keystroke re-filters the in-memory apps list; nothing is re-read from the system.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) { renderApps(); }
            @Override public void afterTextChanged(Editable s) { }
        });

        // The selected list can draw at once from storage, while loadApps returns immediately and
        // fills the lower card later.
        refreshSel();
        loadApps();
    }

    private void refreshSel() {
        if (selBox == null) return;
        selBox.removeAllViews();
        List<String> pkgs = Avoid.list(this);
        if (pkgs.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("还没挑。下面从手机上选几个吧～");
            t.setTextSize(12.5f); t.setTextColor(Pal.c(0xFF93A2B5));
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            selBox.addView(t);
            return;
        }
        // After a removal both lists are redrawn, so the matching app row below goes back to the
        // "加" label.
        for (final String pkg : pkgs) {
            selBox.addView(Ui.row(this, "🙈", Pal.c(0xFF9B7BFF), Avoid.label(this, pkg),
                    pkg, "移出", v -> {
                        Avoid.remove(this, pkg);
                        refreshSel();
                        renderApps();
                        Toast.makeText(this, "移出啦", Toast.LENGTH_SHORT).show();
                    }));
        }
    }

    private void loadApps() {
        status.setText("正在读你手机上的应用…");
        // The app query and label loading run off the UI thread; results reach views only through
        // runOnUiThread.
        new Thread(new Runnable() { @Override public void run() {
            List<AppInfo> out = new ArrayList<>();
            try {
                PackageManager pm = getPackageManager();
                List<ResolveInfo> ris = QuickPanel.launchableApps(AvoidActivity.this);
                for (ResolveInfo ri : ris) {
                    try {
                        // The inner try skips a single bad entry, and the outer Throwable catch
                        // leaves out empty, which the status text reports.
                        if (ri == null || ri.activityInfo == null) continue; // 跳过空项
                        String pkg = ri.activityInfo.packageName;
                        if (pkg == null || pkg.isEmpty()) continue;
                        out.add(new AppInfo(pkg, String.valueOf(ri.loadLabel(pm))));
                    } catch (Exception ignore) { /* 跳过异常项，不崩 */ }
                }
            } catch (Throwable ignore) { }
            runOnUiThread(new Runnable() { @Override public void run() {
                // out is built locally and swapped in whole here, so renderApps never iterates a
                // list that is still filling.
                apps = out;
                status.setText(out.isEmpty() ? "没读到应用列表，换用「使用记录」方式也能生效"
                        : ("共 " + out.size() + " 个应用"));
                renderApps();
            } });
        } }).start();
    }

    private void renderApps() {
        if (appBox == null) return;
        appBox.removeAllViews();
        // Trimmed and lowercased, then matched as a substring of the name or the package, so "Chat
        // " matches a package containing "chat".
        String q = search == null ? "" : String.valueOf(search.getText()).trim().toLowerCase();
        int shown = 0;
        for (final AppInfo a : apps) {
            // The limit is checked before filtering, and shown counts only rows that pass the
            // filter.
            if (shown >= MAX_SHOW) break;
            if (q.length() > 0 && !a.name.toLowerCase().contains(q) && !a.pkg.toLowerCase().contains(q)) continue;
            shown++;
            boolean on = Avoid.contains(this, a.pkg);
            View row = Ui.row(this, on ? "✅" : "📱", Pal.c(on ? 0xFF5AC8A8 : 0xFF7C9CFF),
                    a.name, a.pkg, on ? "已加" : "加", v -> toggle(a, v));
            appBox.addView(row);
        }
        // Zero rows means either nothing was loaded or nothing matched the query; the text tells
        // which.
        if (shown == 0) {
            TextView t = new TextView(this);
            t.setText(apps.isEmpty() ? "没读到应用列表" : "没匹配到应用");
            t.setTextSize(12.5f); t.setTextColor(Pal.c(0xFF93A2B5));
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            appBox.addView(t);
        }
    }

    /**
     * Flips based on the stored state, not the row's label, then patches only this row so the list
     * and its scroll position stay put; refreshSel updates the selected list above.
     */
    private void toggle(AppInfo a, View row) {
        boolean on = Avoid.contains(this, a.pkg);
        if (on) Avoid.remove(this, a.pkg); else Avoid.add(this, a.pkg);
        boolean nowOn = !on;
        Ui.setValue(row, nowOn ? "已加" : "加");
        Ui.setEmoji(row, nowOn ? "✅" : "📱");
        Ui.setTint(row, Pal.c(nowOn ? 0xFF5AC8A8 : 0xFF7C9CFF));
        refreshSel();
    }
}

package com.ralledor.pet;

import android.app.Dialog;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 这个能玩多久：给应用划的那条线，今天用了多少、还剩多少。 */
public class LimitActivity extends BaseActivity {
    private static final int[] MINS = {15, 30, 45, 60, 90, 120};
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "这个能玩多久", "给应用划的那条线", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
    }

    // Usage access is granted in system settings, so the page is rebuilt each time it comes back.
    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    private void draw() {
        box.removeAllViews();
        if (!Limit.granted(this)) {
            Ui.Card g = Ui.card(this, "先开「使用情况」权限", "不开就读不到每个应用今天用了多久，线划了也不会响");
            g.body.addView(Ui.row(this, "🔑", Pal.c(0xFFFF8FA3), "去打开", "在列表里找到噜噜，打开就行", "去",
                    v -> UsageRank.openUsageAccess(this)));
            box.addView(g.root);
        }

        List<Limit.L> all = Limit.list(this);
        if (all.isEmpty()) {
            box.addView(Ui.empty(this, "⏳", "还没给哪个应用划线", "挑一个最容易停不下来的，先划一条"));
        } else {
            Limit.L near = Limit.nearest(this);
            Ui.Card k = Ui.card(this, "划了线的", Limit.count(this) + " / 30 个"
                    + (near == null ? "" : "，离线最近的是「" + near.name + "」，还剩 " + near.left + " 分钟"));
            for (final Limit.L l : all) {
                String val = !l.on ? "关着" : l.used < 0 ? "" : l.over ? "超了" : "剩 " + l.left + " 分";
                View r = Ui.row(this, !l.on ? "💤" : l.over ? "⛔" : "⏳",
                        Pal.c(!l.on ? 0xFF93A2B5 : l.over ? 0xFFFF6B6B : 0xFF7C9CFF),
                        l.name, l.usedText() + " · 线 " + l.limit + " 分钟", val, v -> openSheet(l));
                r.setOnLongClickListener(v -> {
                    Ui.pickSheet(this, "「" + l.name + "」的线不要了？", null, new String[]{"🗑", "🙅"},
                            new String[]{"删掉", "留着，我点错了"}, null, i -> {
                                if (i == 0) { Limit.remove(this, l.pkg); toast("删掉了"); draw(); }
                            }).show();
                    return true;
                });
                k.body.addView(r);
            }
            box.addView(k.root);
        }

        TextView add = Ui.pill(this, "＋ 划一条线", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askApp());
        box.addView(add);

        // checkSay marks the app as told for today itself, so the page shows each scold once.
        String say = Limit.checkSay(this);
        String tip = "★线是你自己划的：到线的那一刻它说一句，一天只说一次，不锁应用。\n"
                + "★用时从今天零点算起，半分钟读一次系统的使用记录。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private void openSheet(final Limit.L l) {
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "⏱", Pal.accent(), "每天的线", "到这儿就该歇了", l.limit + " 分钟", v -> {
            d[0].dismiss();
            askMinutes("「" + l.name + "」一天玩多久", m -> { Limit.setLimit(this, l.pkg, m); toast("线改好了"); draw(); });
        }));
        body.addView(Ui.switchRow(this, "🔔", Pal.c(0xFF5AC8A8), "到线说一声", "关掉就只记着不出声", l.on,
                (v, on) -> { Limit.setOn(this, l.pkg, on); draw(); }));
        d[0] = Ui.sheet(this, l.name, l.usedText(), body, null, null, "删掉这条线", () -> {
            Limit.remove(this, l.pkg); toast("删掉了"); draw();
        });
        d[0].show();
    }

    private void askApp() {
        final List<String> pkgs = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        final List<String> subs = new ArrayList<>();
        Set<String> have = new HashSet<>();
        for (Limit.L l : Limit.list(this)) have.add(l.pkg);
        have.add(getPackageName());
        // Apps used today come first, most minutes on top; then the rest of the launcher.
        List<Map.Entry<String, Integer>> used = new ArrayList<>(Limit.todayMap(this).entrySet());
        Collections.sort(used, (x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> e : used) {
            if (!have.add(e.getKey())) continue;
            String n = Actions.appLabel(this, e.getKey());
            pkgs.add(e.getKey()); names.add(n == null ? e.getKey() : n); subs.add("今天 " + e.getValue() + " 分钟");
        }
        try {
            for (ResolveInfo ri : QuickPanel.launchableApps(this)) {
                if (ri == null || ri.activityInfo == null || !have.add(ri.activityInfo.packageName)) continue;
                String p = ri.activityInfo.packageName, n = Actions.appLabel(this, p);
                pkgs.add(p); names.add(n == null ? String.valueOf(ri.loadLabel(getPackageManager())) : n); subs.add("");
            }
        } catch (Exception ignored) {}
        if (pkgs.isEmpty()) { toast("没读到能划线的应用"); return; }
        String[] em = new String[pkgs.size()];
        java.util.Arrays.fill(em, "📱");
        Ui.pickSheet(this, "给哪个应用划线", "今天用得多的排在前面", em,
                names.toArray(new String[0]), subs.toArray(new String[0]), i -> {
                    final String pkg = pkgs.get(i);
                    askMinutes("「" + names.get(i) + "」一天玩多久", m -> {
                        if (!Limit.add(this, pkg, m)) { toast("最多划 30 条线，先删几条"); return; }
                        toast("线划好了"); draw();
                    });
                }).show();
    }

    private interface OnMin { void got(int m); }

    private void askMinutes(String title, final OnMin then) {
        String[] em = new String[MINS.length], la = new String[MINS.length];
        for (int i = 0; i < MINS.length; i++) { em[i] = "⏱"; la[i] = MINS[i] + " 分钟"; }
        Ui.pickSheet(this, title, "从今天零点算起", em, la, null, i -> then.got(MINS[i])).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
